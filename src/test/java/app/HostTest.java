package app;

import static app.Midlet.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Player;

import org.junit.Test;

import unnamed.GameScreen;
import unnamed.MainCanvas;

/** Pause, texts, music. */
public class HostTest
{
    @Test
    public void hidingPausesAndStopsMusicUntilFireIsPressed()
    {
        GameScreen s = mainMenu();
        assertEquals("/menu.mid", App.musicName);
        // The emulator calls hideNotify when the canvas leaves the screen. Here it is called
        // directly, and it must both pause the game and drop the music player.
        MainCanvas.instance.hideNotify();
        assertTrue(App.paused);
        assertNull(App.musicPlayer);
        MainCanvas.instance.showNotify();
        int f = App.frameCount;
        // While paused, frameCount stays still, so each frames() wait inside press runs to its 0.5
        // s limit. This press takes about 1.5 s.
        press(DOWN);
        assertTrue("other keys leave the pause", App.paused);
        assertEquals(f, App.frameCount);
        assertEquals(0, s.selected);
        press(SELECT);
        waitUntil("resume", () -> !App.paused);
        assertEquals("/menu.mid", App.musicName);
        assertNotNull(App.musicPlayer);
        // Ten updates after resuming, the SELECT that resumed must not have started a blink or
        // moved the selection.
        frames(10);
        assertEquals("fire only resumes", 0, s.step);
        assertEquals(8, s.phase);
        assertEquals(0, s.selected);
    }

    @Test
    public void textsWrapByWidthInSingleByteOrUtf16() throws Exception
    {
        if(MainCanvas.instance == null)
            launch();
        // The ñ is one byte in ISO-8859-1. The newline forces a break of its own.
        String text = "Espa\u00f1ol: knock them away with your attacks\nand pick up what they leave behind.";
        String[] lines = App.loadTextFile(new ByteArrayInputStream(text.getBytes("ISO-8859-1")), App.font, 100);
        assertTrue(lines.length > 4);
        for(int i = 0; i < lines.length; i++)
            assertTrue(lines[i], App.font.textWidth(lines[i]) <= 100);
        // only the spaces and newlines at the breaks are dropped
        assertEquals(text.replaceAll("[ \n]", ""), String.join("", lines).replace(" ", ""));
        int k = 0;
        while(!lines[k].endsWith("attacks"))
            k++;
        assertTrue("a newline ends the line", lines[k + 1].startsWith("and"));
        // A byte-order mark followed by big-endian UTF-16 must give exactly the lines of the
        // single-byte text.
        byte[] utf16 = ("\ufeff" + text).getBytes("UTF-16BE");
        assertArrayEquals(lines, App.loadTextFile(new ByteArrayInputStream(utf16), App.font, 100));
        // a word wider than the width is split where it overflows
        String word = "WWWWWWWWWWWWWWWWWWWW";
        String[] split = App.loadTextFile(new ByteArrayInputStream(word.getBytes("ISO-8859-1")), App.font, 60);
        assertTrue(split.length > 1);
        // Joining the pieces gives the word back, so the split neither drops nor adds a character.
        assertEquals(word, String.join("", split));
    }

    /**
     * MicroEmulator's MIDI player exists even with no audio device (its sequencer then fails to
     * open and it plays nothing), and its VolumeControl ignores the level; vibrate does nothing.
     * So the players are checked, not the sound or the level.
     */
    @Test
    public void musicKeepsTheTrackPlayingAndSwitchesTracks()
    {
        mainMenu();
        Player menu = (Player)App.musicPlayer;
        assertEquals(Player.STARTED, menu.getState());
        App.playMusic("/menu.mid", -1);
        // Asking for the track already playing keeps the same Player instead of restarting it.
        assertSame(menu, App.musicPlayer);
        App.playMusic("/game.mid", -1);
        // Switching tracks closes the previous player before the new one starts.
        assertEquals(Player.CLOSED, menu.getState());
        assertEquals("/game.mid", App.musicName);
        assertEquals(Player.STARTED, ((Player)App.musicPlayer).getState());
    }
}
