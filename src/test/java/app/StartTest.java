package app;

import static app.Midlet.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.EOFException;

import org.junit.Test;

import unnamed.GameScreen;
import unnamed.MainCanvas;

/** Start, language, sound question, splash and title; each from a fresh launch. */
public class StartTest
{
    @Test
    public void startCreatesEngineLoadsDataAndRunsTheLoop()
    {
        GameScreen s = launch();
        assertSame(App.mainScreen, MainCanvas.instance.scene);
        // 62 ms between updates.
        assertEquals(62, MainCanvas.instance.frameDelay);
        // no record yet: the defaults stand
        assertEquals(55, App.volume);
        assertTrue(App.vibration);
        assertEquals(10000, App.bestScore);
        // the sine table is read as signed big-endian shorts
        assertEquals(256, App.sin(90));
        assertEquals(-256, App.sin(-90));
        assertEquals(256, App.cos(0));
        assertEquals(16, App.font.x);
        assertNotNull(App.cornerImage);
        assertArrayEquals(new String[] {"Espa\u00f1ol", "es", "English", "en"}, s.menuItems);
        int f = App.frameCount;
        long t = System.currentTimeMillis();
        frames(10);
        assertTrue(App.frameCount >= f + 10);
        // Ten updates span at least nine full delays. The bound uses 55 ms, below the 62 ms delay.
        assertTrue("paced by frameDelay", System.currentTimeMillis() - t >= 9 * 55);
        // asking for the screen already shown keeps it running
        MainCanvas.instance.setScreen(s);
        f = App.frameCount;
        frames(3);
        assertTrue(App.frameCount >= f + 3);
    }

    /** The loaders read an embedded PNG through readFully: a stream that ends early is an error. */
    @Test(expected = EOFException.class)
    public void readFullyFailsOnAStreamThatEndsEarly() throws Exception
    {
        // Two bytes are available and four are asked for.
        MainCanvas.readFully(new ByteArrayInputStream(new byte[2]), new byte[4], 0, 4);
    }

    @Test
    public void languageListMovesWithinItsEntriesAndLoadsTheChosenTexts()
    {
        GameScreen s = launch();
        // Before any choice, the path follows the first entry, Español.
        assertEquals("/es", App.basePath);
        // Unlike the main menu, this list does not wrap: UP stays at 0, and a second DOWN stays at
        // 1.
        press(UP);
        assertEquals(0, s.index);
        press(DOWN);
        press(DOWN);
        assertEquals(1, s.index);
        press(SELECT);
        waitUntil("sound question", () -> s.phase == 3);
        assertEquals("/en", App.basePath);
        assertEquals("Enable sound?", App.appTexts[10]);
    }

    @Test
    public void soundQuestionNoSavesVolumeZeroAndStartsNoMusic()
    {
        GameScreen s = soundQuestion();
        // Nothing is saved until the sound question is answered.
        assertNull(savedSettings());
        press(SOFT2);
        waitUntil("logos", () -> s.phase == 6);
        assertEquals(0, App.volume);
        assertEquals(0, savedSettings()[1]);
        fastForward("the logos to end by themselves", () -> s.phase == 7);
        assertNull(App.musicPlayer);
    }

    @Test
    public void logosThenTitleSlidesInThenAKeyOpensTheMainMenu()
    {
        GameScreen s = soundQuestion();
        press(SOFT1);
        waitUntil("logos", () -> s.phase == 6);
        assertEquals(55, App.volume);
        waitUntil("both logos", () -> s.previewImage != null && s.previewImage2 != null);
        waitUntil("menu music", () -> "/menu.mid".equals(App.musicName) && App.musicPlayer != null);
        // the logos give way to the title by themselves
        waitUntil("title, characters out of view", () -> s.phase == 7 && s.scrollPosY > 0);
        waitUntil("characters in place", () -> s.scrollPosY == 0);
        assertEquals(7, s.phase);
        // A character key, not only a game key, leaves the title.
        press('2');
        waitUntil("main menu", () -> s.phase == 8);
        assertEquals(0, s.selected);
        assertEquals(5, s.counter);
    }

    /** The record layout every save and the start share: each field must come back as written. */
    @Test
    public void settingsRecordKeepsEveryField()
    {
        launch();
        App.musicMode = 2;
        App.vibration = false;
        App.volume = 20;
        App.bestScore = 123456;
        App.highestWorld = 3;
        App.saveSettings();
        // The in-memory values are cleared first, so every checked field must come back from the
        // record.
        App.resetSettings();
        App.loadSettings();
        assertEquals(2, App.musicMode);
        assertFalse(App.vibration);
        assertEquals(20, App.volume);
        assertEquals(123456, App.bestScore);
        assertEquals(3, App.highestWorld);
    }
}
