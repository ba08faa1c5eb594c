package app;

import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.GameScreen;
import unnamed.MainCanvas;

/**
 * Runs app.App in MicroEmulator's headless host, in this JVM, and drives it with key presses as the
 * emulator delivers them to MainCanvas. Headless keeps the record store in memory, so every launch
 * starts with no saved record. The MIDlet is a singleton: launch() ends the running one first.
 */
public final class Midlet
{
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT1 = -6, SOFT2 = -7;

    /** Starts the MIDlet afresh and waits for its first screen, the language list (phase 2). */
    public static GameScreen launch()
    {
        if(MainCanvas.instance != null)
        {
            // the platform's way to end a MIDlet: destroyApp(true), which joins the loop thread
            try
            {
                MIDletBridge.getMIDletAccess().destroyApp(true);
            }
            catch(Exception e)
            {
                throw new AssertionError(e);
            }
            // a loop that died in an earlier test leaves it set, and startApp would then start nothing
            MainCanvas.instance = null;
        }
        // This is set before Headless.main, so AWT opens no window.
        System.setProperty("java.awt.headless", "true");
        // A 240×320 screen. The MIDlet loads through the system class loader, so the App statics
        // read by the tests are those of the running game.
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "app.App"});
        // menuItems is checked too, because phase 2 alone can come before the language list is
        // filled.
        waitUntil("language list", () -> MainCanvas.instance != null && MainCanvas.instance.scene == App.mainScreen
                && App.mainScreen.phase == 2 && App.mainScreen.menuItems != null);
        return App.mainScreen;
    }

    /** Launches and picks English; returns on the sound question (phase 3). */
    public static GameScreen soundQuestion()
    {
        GameScreen s = launch();
        // Español is row 0, so DOWN moves to English.
        press(DOWN);
        press(SELECT);
        waitUntil("sound question", () -> s.phase == 3);
        return s;
    }

    /** Launches and answers as a player would: English, sound yes, skip the logos and the title. */
    public static GameScreen mainMenu()
    {
        GameScreen s = soundQuestion();
        // SOFT1 answers yes, and SOFT2 answers no.
        press(SOFT1);
        waitUntil("logos", () -> s.phase == 6);
        press(SELECT);
        waitUntil("title", () -> s.phase == 7);
        press(SELECT);
        waitUntil("main menu", () -> s.phase == 8 && s.labels[0] != null);
        return s;
    }

    /** Moves the main-menu style list to row and selects it; returns once the blink has run out. */
    public static void choose(GameScreen s, int row)
    {
        // The selection only ever moves down. The list wraps, so any of its rows is reached.
        while(s.selected != row)
            press(DOWN);
        press(SELECT);
        // step counts the blink down and reaches 0 when it ends.
        waitUntil("selection", () -> s.step == 0);
        // the update that ends the blink acts on the row
        frames(1);
    }

    /**
     * From a fresh launch, plays world w, level l (0-based) as a player: Play, world w in the world list
     * (unlocked for the test), the intro comic skipped, a key on the level banner; returns in play (state 7).
     * The world list always starts at a world's first level, so l is set when the world's first screen
     * (the intro comic or the game) comes in: the level is built two updates after the game's.
     */
    public static GameScreen startLevel(int w, int l)
    {
        GameScreen m = mainMenu();
        // Math.max keeps a world that is already unlocked.
        App.highestWorld = Math.max(App.highestWorld, w);
        GameScreen.world = w;
        choose(m, 0);
        press(SELECT);
        waitUntil("the world's first screen", () -> MainCanvas.instance.scene != m);
        GameScreen.level = l;
        // The intro comic, when shown, is skipped with SOFT2.
        if(MainCanvas.instance.scene != App.gameScreen)
            press(SOFT2);
        waitUntil("the game", () -> MainCanvas.instance.scene == App.gameScreen);
        GameScreen g = App.gameScreen;
        waitUntil("the banner", () -> GameScreen.state == 6 && g.selected == 2);
        press(SELECT);
        waitUntil("play", () -> GameScreen.state == 7);
        return g;
    }

    /** Holds the key across two engine frames, starting just after an update. */
    public static void press(int keyCode)
    {
        // Waiting one update first makes the press start just after an update. Holding it for two
        // ensures at least one update sees the key down.
        frames(1);
        MainCanvas.instance.keyPressed(keyCode);
        frames(2);
        MainCanvas.instance.keyReleased(keyCode);
    }

    /** Waits n engine updates (App.frameCount counts them), at most 0.5 s each. */
    public static void frames(int n)
    {
        int end = App.frameCount + n;
        // The deadline lets press and frames return when the loop is paused or dead instead of
        // hanging.
        long deadline = System.currentTimeMillis() + 500L * n;
        while(App.frameCount < end && System.currentTimeMillis() < deadline)
            sleep(5);
    }

    /** Waits for the condition with the engine running flat out (no sleep between frames). */
    public static void fastForward(String what, BooleanSupplier condition)
    {
        MainCanvas c = MainCanvas.instance;
        // The finally block restores the 62 ms delay even when waitUntil throws. StartTest checks
        // 62 as the value at start.
        c.frameDelay = 0;
        try
        {
            waitUntil(what, condition);
        }
        finally
        {
            c.frameDelay = 62;
        }
    }

    public static void waitUntil(String what, BooleanSupplier condition)
    {
        // Ten seconds per condition.
        long deadline = System.currentTimeMillis() + 10000;
        while(!condition.getAsBoolean())
        {
            if(System.currentTimeMillis() > deadline)
                throw new AssertionError("timed out waiting for " + what);
            sleep(5);
        }
    }

    /** The settings record as saved: {flags, volume, best score, highest world}, or null. */
    public static int[] savedSettings()
    {
        byte[][] r = MainCanvas.readRecords("AMY_PUMPKIN");
        // A record whose first entry is not 64 bytes counts as none. The four fields are ints at
        // offsets 0, 4, 8 and 12.
        if(r == null || r[0].length != 64)
            return null;
        return new int[] {MainCanvas.readInt(r[0], 0), MainCanvas.readInt(r[0], 4), MainCanvas.readInt(r[0], 8),
            MainCanvas.readInt(r[0], 12)};
    }

    private static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch(InterruptedException e)
        {
            throw new AssertionError(e);
        }
    }
}
