/*
 * Drives the main menu and its Options, Help and Best score pages from a fresh launch, using the
 * Midlet helpers to press keys and wait on GameScreen fields. Each test starts with mainMenu(),
 * which relaunches the MIDlet with an empty record store, so no setting or score carries over
 * between tests. Labels are rebuilt by the game loop after a choice acts, so tests wait for the
 * new text rather than asserting it at once.
 */
package app;

import static app.Midlet.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import unnamed.GameScreen;
import unnamed.MainCanvas;

/** Main menu, options, help, best score; each from a fresh launch at the main menu. */
public class MenuTest
{
    @Test
    public void mainMenuWrapsWithUpDownAndExitEndsTheMidlet()
    {
        GameScreen s = mainMenu();
        assertEquals(Arrays.asList("Play", "Best score", "Options", "Help", "Exit"), Arrays.asList(s.labels).subList(0, 5));
        // Up from row 0 wraps to Exit (row 4), and Down from there wraps back to row 0.
        press(UP);
        assertEquals(4, s.selected);
        press(DOWN);
        assertEquals(0, s.selected);
        // Kept before Exit because ending the MIDlet clears MainCanvas.instance, and the loop
        // thread must be seen to stop.
        Thread loop = MainCanvas.instance.thread;
        choose(s, 4);
        waitUntil("the MIDlet to end", () -> MainCanvas.instance == null && !loop.isAlive());
        assertNull(App.musicPlayer);
    }

    @Test
    public void optionsCycleVolumeToggleVibrationSaveBothAndGoBack()
    {
        GameScreen s = mainMenu();
        choose(s, 2);
        waitUntil("options", () -> s.labels[0] != null);
        assertEquals("Volume Medium", s.labels[0]);
        // Each choice advances the cycle from the default Medium (55): High 100, Off 0, Low 20,
        // then Medium again.
        int[] volumes = {100, 0, 20, 55};
        String[] names = {"High", "Off", "Low", "Medium"};
        for(int i = 0; i < 4; i++)
        {
            choose(s, 0);
            assertEquals(volumes[i], App.volume);
            assertEquals(volumes[i], savedSettings()[1]);
            assertEquals("music only when audible", volumes[i] != 0, App.musicPlayer != null);
            String label = "Volume " + names[i];
            waitUntil(label, () -> label.equals(s.labels[0]));
        }
        choose(s, 1);
        assertFalse(App.vibration);
        // Bit 4 of the saved flags field holds vibration.
        assertEquals(0, savedSettings()[0] & 4);
        waitUntil("Vibration Off", () -> "Vibration Off".equals(s.labels[1]));
        choose(s, 1);
        assertTrue(App.vibration);
        assertEquals(4, savedSettings()[0] & 4);
        waitUntil("Vibration On", () -> "Vibration On".equals(s.labels[1]));
        choose(s, 2);
        // Back returns to the main menu (counter 5, as after the title) with Options still
        // selected.
        assertEquals(5, s.counter);
        assertEquals(2, s.selected);
    }

    @Test
    public void helpTextsAreWrappedScrollAndReturn()
    {
        GameScreen s = mainMenu();
        choose(s, 3);
        waitUntil("help list", () -> s.labels[3] != null);
        assertEquals(Arrays.asList("Objective", "Controls", "About", "Back"), Arrays.asList(s.labels).subList(0, 4));
        choose(s, 0);
        assertEquals(10, s.phase);
        assertTrue(App.lineCount > 1);
        for(int i = 0; i < App.lineCount; i++)
            assertTrue(App.lines[i], App.font.textWidth(App.lines[i]) <= App.screenWidth - 4);
        assertTrue("the objective must be longer than the text area", s.targetScrollX < 0);
        // Held, not pressed, so the text keeps scrolling across frames until delay reaches
        // targetScrollX.
        MainCanvas.instance.keyPressed(DOWN);
        waitUntil("scrolled to the end", () -> s.delay == s.targetScrollX);
        MainCanvas.instance.keyReleased(DOWN);
        MainCanvas.instance.keyPressed(UP);
        waitUntil("scrolled to the top", () -> s.delay == 0);
        MainCanvas.instance.keyReleased(UP);
        press(SOFT2);
        waitUntil("help list", () -> s.phase == 8);
        choose(s, 2);
        // about.txt is UTF-16
        assertEquals("A platform game", App.lines[0]);
        int y = s.delay;
        frames(3);
        assertTrue("about scrolls by itself", s.delay < y);
        // The About text ends on its own, clearing lineCount, and the page returns to the help
        // list.
        fastForward("about to end by itself", () -> s.phase == 8);
        assertEquals(0, App.lineCount);
        press(SOFT2);
        waitUntil("main menu", () -> s.counter == 5);
        assertEquals(3, s.selected);
    }

    @Test
    public void bestScoreShowsTheSavedScore()
    {
        GameScreen s = mainMenu();
        choose(s, 1);
        assertEquals(10, s.phase);
        // 10000 is the default best score, since a fresh launch has no saved record.
        assertArrayEquals(new String[] {"Best score", "10000"}, App.lines);
        press(SOFT2);
        waitUntil("main menu", () -> s.phase == 8);
        assertEquals(1, s.selected);
    }
}
