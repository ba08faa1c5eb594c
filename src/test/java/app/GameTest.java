package app;

import static app.Midlet.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import unnamed.GameScreen;
import unnamed.MainCanvas;
import unnamed.Sprite;

/**
 * World select, comics, play, level clear, game over, the in-game menu and the map's rules. A test
 * ending on a screen switch waits two frames: a launch that ends the MIDlet while a screen starts
 * fails (the screen's music starts after destroyApp stopped it).
 */
public class GameTest
{
    /**
     * Bit 16 of a sprite's flags, set on the player while it carries an item.
     */
    static final int CARRIES = 0x10000;

    /**
     * Returns the first live actor of the kind, or null. Kinds change as sprites change: an egg
     * becomes kind 5 and a knocked enemy becomes -1.
     */
    static Sprite actor(int kind)
    {
        for(Sprite a : App.gameScreen.actors)
            if(a != null && a.kind == kind)
                return a;
        return null;
    }

    /**
     * The anchor's x in px, without the 8 fraction bits.
     */
    static int x(Sprite a)
    {
        return a.anchor.x >> 8;
    }

    /** Places an item of the type on the player's body, just after an update. */
    static int giveItem(int type)
    {
        frames(1);
        Sprite p = App.gameScreen.actors[0];
        // 11 px up is half the body's 22 px height, so the item appears on the body's middle.
        return App.gameScreen.spawnItem(x(p), (p.anchor.y >> 8) - 11, 0, 0, type, 0);
    }

    /** A key while the game menu is open: the frozen game counts no frames, and the menu clears the keys it reads. */
    static void tap(int... keys)
    {
        for(int k : keys)
        {
            MainCanvas.instance.keyPressed(k);
            // Each key is released only after the menu has read it, so each tap counts exactly
            // once.
            waitUntil("the menu to read the key", () -> MainCanvas.instance.keys == 0);
            MainCanvas.instance.keyReleased(k);
        }
    }

    static void hold(int key, String what, BooleanSupplier until)
    {
        MainCanvas.instance.keyPressed(key);
        waitUntil(what, until);
        MainCanvas.instance.keyReleased(key);
    }

    /** Waits with a frame every ms milliseconds: faster than real time, slow enough to see short states. */
    static void run(int ms, String what, BooleanSupplier until)
    {
        MainCanvas.instance.frameDelay = ms;
        waitUntil(what, until);
        // Back to the normal 62 ms a frame: five frames take 310 ms, the wait the menu test uses.
        MainCanvas.instance.frameDelay = 62;
    }

    static void untilFalling(Sprite p)
    {
        // An array, so the lambda can update the last y; y grows downwards, so a larger y means
        // falling.
        int[] last = {p.anchor.y};
        waitUntil("falling", () -> {
            frames(1);
            // The left operand is read before the assignment, so the old y is compared with the
            // new one.
            return last[0] < (last[0] = p.anchor.y);
        });
    }

    /** Knocks every live enemy as a worn-out spawner is knocked over. */
    static void knockAll()
    {
        frames(1);
        // Kinds 1 and below and actors with no health left are skipped.
        for(Sprite a : App.gameScreen.actors)
            if(a != null && a.kind > 1 && a.health != 0)
                a.fall();
    }

    @Test
    public void worldListShowsTheUnlockedWorldsAndWorldOneOpensTheIntro()
    {
        GameScreen m = mainMenu();
        // World index 1 unlocked means two worlds are listed.
        App.highestWorld = 1;
        choose(m, 0);
        assertEquals(Arrays.asList("Level 1", "Level 2", null), Arrays.asList(m.labels).subList(0, 3));
        // Going up from the first world wraps to the last unlocked one, index 1.
        press(UP);
        assertEquals("wraps to the last unlocked world", 1, GameScreen.world);
        press(SELECT);
        waitUntil("world 2", () -> MainCanvas.instance.scene != m);
        // World 2 skips the comic and opens the game at once.
        assertSame(App.gameScreen, MainCanvas.instance.scene);
        assertEquals(0, GameScreen.level);
        waitUntil("the level", () -> GameScreen.state == 6);
        GameScreen m2 = mainMenu();
        choose(m2, 0);
        assertNull("only world 1 when none is unlocked", m2.labels[1]);
        press(SELECT);
        waitUntil("world 1", () -> MainCanvas.instance.scene != m2);
        GameScreen c = (GameScreen)MainCanvas.instance.scene;
        // Screen type 1 is the comic, and the game follows it.
        assertEquals(1, c.screenType);
        assertSame(App.gameScreen, c.nextScreen);
        frames(2);
    }

    @Test
    public void introComicShowsPanelsCaptionsAndOverlaysAKeyHurriesItAndTheSoftKeySkipsIt()
    {
        GameScreen m = mainMenu();
        choose(m, 0);
        press(SELECT);
        waitUntil("the intro", () -> MainCanvas.instance.scene != m);
        GameScreen c = (GameScreen)MainCanvas.instance.scene;
        // index is 0 until the comic starts, so the first panel is waited for too
        waitUntil("the first caption", () -> c.messageEnd == 1 && c.index == 0);
        // the caption waits 48 updates; a key shows the next at once
        press(DOWN);
        assertEquals(1, c.index);
        int[] v = c.vecBuf;
        run(2, "an overlay", () -> v[5] != 0);
        run(2, "the overlay in place", () -> v[6] == 80);
        run(2, "the overlay gone", () -> v[5] == 0);
        run(2, "the second panel", () -> c.messageEnd == 2);
        hold(SOFT2, "the game", () -> MainCanvas.instance.scene == App.gameScreen);
        assertEquals("skipped before the last panel", 2, c.messageEnd);
        frames(2);
    }

    /** A comic may show a panel frame out of order: its caption sits on that frame, and nothing is drawn before it. */
    @Test
    public void comicCaptionSitsOnThePanelShownAndPaintingWaitsForTheFirst()
    {
        soundQuestion();
        GameScreen c = new GameScreen("/intro", new short[] {1, 1, 3, 0, 1, 48}, App.mainScreen);
        Image img = Image.createImage(240, 320);
        c.load();
        c.start();
        // Painting before the first panel is shown must draw nothing and must not fail.
        c.paint(img.getGraphics());
        MainCanvas.instance.setScreen(c);
        waitUntil("the caption", () -> c.index == 0);
        c.paint(img.getGraphics());
        // frame 1 is 90 px high, and the caption's bottom border is its last row
        int[] px = new int[1];
        // The mask drops alpha, so a black border pixel reads 0.
        img.getRGB(px, 0, 1, c.savedCount + 100, c.posY + 89, 1, 1);
        assertEquals(0, px[0] & 0xffffff);
        frames(2);
    }

    @Test
    public void playerStrikesAnEnemyWalksToTheWallAndJumpsTwice()
    {
        GameScreen g = startLevel(0, 0);
        Sprite p = g.actors[0], f = actor(5);
        waitUntil("the walker near", () -> x(f) - x(p) <= 26);
        press(SELECT);
        assertEquals(30, p.frameIndex);
        assertEquals(0, f.health);
        assertEquals(100, f.frameIndex);
        // The player keeps moving right until its x reaches 218 px and then stops.
        hold(RIGHT, "the right wall", () -> x(p) == 218);
        int y0 = p.anchor.y;
        press(UP);
        assertTrue(p.anchor.y < y0);
        untilFalling(p);
        int y1 = p.anchor.y;
        press(UP);
        assertTrue("the second jump rises", p.anchor.y < y1);
        untilFalling(p);
        int y2 = p.anchor.y;
        press(UP);
        // Only two jumps are allowed before landing, so the third press does not lift the player.
        assertTrue("no third jump", p.anchor.y > y2);
        waitUntil("landed", () -> p.state == 0);
        assertEquals(y0, p.anchor.y);
        assertEquals(218, x(p));
        waitUntil("the knocked enemy lands", () -> f.kind == -1);
        assertTrue(GameScreen.score >= 100);
        // An item's type sits in the tag's top 16 bits; types 10 to 23 are the ones items use.
        assertTrue("it leaves an item", Arrays.stream(g.layers[2].children).anyMatch(i -> i.tag >>> 16 >= 10 && i.tag >>> 16 <= 23));
    }

    @Test
    public void itemsGiveTheirEffectAndAGrabbingEnemyIsStruckOffAndItsItemFreesThePlayer()
    {
        GameScreen g = startLevel(0, 0);
        Sprite p = g.actors[0], f = actor(5);
        for(int t : new int[] {19, 20, 21, 23})
            giveItem(t);
        waitUntil("picked up", () -> GameScreen.score == 550);
        assertEquals(4, g.lives);
        g.lives = 9;
        int i = giveItem(19);
        waitUntil("picked up", () -> g.layers[2].children[i].state == 0);
        // Lives stop at 9: the extra life from item 19 is dropped.
        assertEquals("at most 9 lives", 9, g.lives);
        waitUntil("grabbed", () -> (p.flags & CARRIES) != 0);
        assertEquals(8, f.flags & 8);
        Sprite held = g.layers[2].children[g.heldItem];
        // Bit 0x80 on the type marks the held item as not to be picked up; it is cleared when the
        // grabber is knocked off.
        assertEquals("item 22, not to be picked up", 22 | 0x80, held.tag >>> 16);
        // above the head, clear of the body (top -22) by the item's half size
        waitUntil("carried above the head", () -> held.x == p.anchor.x && held.y < p.anchor.y - (28 << 8));
        waitUntil("the knock-back over", p::canMove);
        press(SELECT);
        waitUntil("knocked off", () -> (f.flags & 8) == 0);
        assertEquals(1, f.health);
        assertEquals(22, held.tag >>> 16);
        assertEquals("still carrying until the item is picked up", CARRIES, p.flags & CARRIES);
        waitUntil("the item lands", () -> held.kind == 0 && held.vx == 0);
        // Walks toward the landed item, and picking it up frees the player.
        hold(held.x < p.anchor.x ? LEFT : RIGHT, "freed", () -> (p.flags & CARRIES) == 0);
        assertEquals(0, held.state);
    }

    @Test
    public void flyerWeavesUpAndDownAsItCrosses()
    {
        startLevel(1, 0);
        Sprite f = actor(10);
        int y = f.anchor.y, end = App.frameCount + 36;
        int[] span = {0};
        run(5, "a whole weave", () -> {
            span[0] = Math.max(span[0], Math.abs(f.anchor.y - y));
            return App.frameCount >= end;
        });
        // Over 36 updates the flyer moves at least 4 px from its starting height.
        assertTrue(span[0] >> 8 >= 4);
    }

    @Test
    public void spawnerThrowsEggsThatHatchWearsDownAndFallsToAStrike()
    {
        GameScreen g = startLevel(1, 1);
        Sprite p = g.actors[0], s = actor(3);
        frames(1);
        // the player stands by the spawner on its platform, kept safe from what hatches meanwhile
        p.setPos(s.anchor.x - (16 << 8), s.anchor.y);
        p.setAction(1, 30000);
        press(SELECT);
        assertEquals("a strike does not hurt it", 100, s.health);
        // Each throw takes 33 of the health: 100, 67, 34, then 1 after the third throw.
        run(2, "the first throw", () -> s.health <= 67);
        assertEquals(67, s.health);
        Sprite egg = actor(4);
        run(2, "the egg hatches", () -> egg.kind == 5);
        fastForward("worn down", () -> s.health == 1);
        frames(1);
        // Checks the first entry of each of the queue's five pairs.
        for(int j = 0; j < 10; j += 2)
            assertEquals("no throw after the third", 0, GameScreen.spawnQueue[j]);
        press(SELECT);
        waitUntil("knocked over", () -> s.health == 0 && s.frameIndex == 100);
    }

    @Test
    public void clearingALevelCountsTheBonusAndScrollsOnToTheNext()
    {
        GameScreen g = startLevel(0, 0);
        frames(8);
        knockAll();
        waitUntil("level clear", () -> GameScreen.state == 8 && GameScreen.sub > 0);
        int elapsed = g.elapsed;
        run(2, "the bonus", () -> GameScreen.sub >= 3);
        // Each bonus point adds 10 to the score.
        int total = GameScreen.score + 10 * g.bonus;
        // The bonus falls from 100 to 0 over 960 updates: after 96 updates it is 90.
        assertTrue(g.bonus > 90 && Math.abs(g.bonus - (100 - elapsed * 100.0 / 960)) < 1);
        run(2, "counted", () -> GameScreen.sub == 5);
        assertEquals(total, GameScreen.score);
        assertEquals("only a world's last level unlocks", 0, App.highestWorld);
        press(SELECT);
        waitUntil("the next level", () -> GameScreen.state == 6);
        assertEquals(1, GameScreen.level);
        // The view is scrolled back to y 0, so it first shows the level just cleared.
        assertTrue("the view starts on the old level", g.stageMap.y > 160);
        fastForward("scrolled on", () -> g.stageMap.y == 0 && g.selected == 2);
        assertEquals(20, g.stageMap.kind);
        assertEquals("1-2", new String(g.levelName));
        press(SELECT);
        waitUntil("play", () -> GameScreen.state == 7);
        // the clock stops at the par time, so the bonus ends at 0
        frames(1);
        // Two updates short of the par time; four more updates must stop the clock at 960, not
        // 962.
        g.elapsed = 958;
        frames(4);
        assertEquals(960, g.elapsed);
        knockAll();
        run(2, "the bonus", () -> GameScreen.sub >= 3);
        assertEquals(0, g.bonus);
    }

    @Test
    public void livesAreLostAndTheLastEndsTheGameSavingTheBestScore()
    {
        GameScreen g = startLevel(0, 0);
        Sprite p = g.actors[0];
        fastForward("grabbed", () -> (p.flags & CARRIES) != 0);
        frames(1);
        // another enemy touching a player who carries one takes a life
        g.spawnActor((short)2, p.anchor.x, p.anchor.y);
        // The level starts with three lives.
        waitUntil("a life lost", () -> g.lives == 2);
        assertTrue(g.respawnTimer > 0);
        assertEquals(2, p.state);
        waitUntil("respawned", () -> g.respawnTimer == 0);
        assertEquals(1, p.health);
        assertEquals(g.startX, p.anchor.x);
        assertEquals(0, p.flags & CARRIES);
        giveItem(10);
        // Item 10 turns the shield on as mode 10.
        waitUntil("the shield", () -> g.mode == 10);
        frames(1);
        g.spawnActor((short)10, p.anchor.x, p.anchor.y);
        run(2, "the shield takes a touch", () -> g.mode == 0);
        assertEquals(2, g.lives);
        assertEquals(1, p.health);
        // The score is set above the best, so game over must save it.
        GameScreen.score = App.bestScore + 5;
        // the flyer kills at a touch
        fastForward("game over", () -> GameScreen.state == 10);
        assertEquals(0, g.lives);
        assertEquals(GameScreen.score, App.bestScore);
        assertEquals(App.bestScore, savedSettings()[2]);
        fastForward("the game-over prompt", () -> GameScreen.sub == 3 && g.selected == 2);
        assertNotNull(g.picture);
        press(SELECT);
        waitUntil("the main menu", () -> MainCanvas.instance.scene == App.mainScreen);
        frames(2);
    }

    @Test
    public void gameMenuFreezesContinuesSelectsALevelSetsTheVolumeAndLeaves()
    {
        // another test may have left the level row on
        App.levelSelect = false;
        // keyStep is reset as well, so the key sequence tapped below turns the level row on.
        App.keyStep = 0;
        try
        {
            GameScreen g = startLevel(0, 0);
            Sprite f = actor(5);
            press(SOFT2);
            assertEquals(3, g.menuItemCount);
            int fx = f.anchor.x, e = g.elapsed;
            long t = System.currentTimeMillis();
            // 310 ms is five frames at 62 ms each.
            waitUntil("five frames' time", () -> System.currentTimeMillis() - t > 310);
            assertEquals("frozen", fx, f.anchor.x);
            assertEquals(e, g.elapsed);
            tap(SELECT);
            assertNull(g.menuItems);
            frames(2);
            assertNotEquals(fx, f.anchor.x);
            press(SOFT2);
            tap(UP, DOWN, UP, DOWN, LEFT, RIGHT);
            assertTrue(App.levelSelect);
            assertEquals(4, g.menuItemCount);
            // Left from level 0 wraps to 24, the last of 25 levels; two presses right then wrap
            // through 0 to 1.
            tap(DOWN, DOWN, DOWN, LEFT);
            assertEquals(24, g.selectedLevel);
            tap(RIGHT, RIGHT);
            assertEquals(1, g.selectedLevel);
            tap(SELECT);
            waitUntil("the banner", () -> GameScreen.state == 6 && g.selected == 2);
            assertEquals("1-2", g.message2);
            assertEquals(1, GameScreen.level);
            press(SELECT);
            waitUntil("play", () -> GameScreen.state == 7);
            press(SOFT2);
            // The volume item sets 100 and leaves the menu open.
            tap(DOWN, SELECT);
            assertEquals(100, App.volume);
            assertNotNull(g.menuItems);
            tap(DOWN, SELECT);
            waitUntil("the main menu", () -> MainCanvas.instance.scene == App.mainScreen);
            assertEquals(100, savedSettings()[1]);
            frames(2);
        }
        finally
        {
            App.levelSelect = false;
        }
    }

    @Test
    public void mapStopsRectsAtWallsFloorsAndPlatformsAndKeepsTheViewInside()
    {
        launch();
        Sprite map = new Sprite(0, 0, 0, 0, 0, 0, 0, 0, 0);
        map.onLoad();
        // lv15: walls in columns 0 and 14, the floor in row 19, platforms in row 16 at columns 1-2 and 12-13
        map.loadLevel(1, 5);
        // left, top, right, bottom, dx, dy (px), pass platforms; the sides hit; left, top after the move
        int[][] cases = {
            {20, 100, 30, 110, -10, 0, 0, 1, 16, 100}, // left wall
            {210, 100, 220, 110, 10, 0, 0, 2, 214, 100}, // right wall
            {100, 290, 110, 300, 0, 10, 0, 8, 100, 294}, // floor
            {100, 322, 110, 332, 0, -10, 0, 4, 100, 320}, // the floor from below is a ceiling
            {210, 290, 220, 300, 10, 10, 0, 10, 214, 294}, // a corner: across, then down
            {20, 240, 30, 250, 0, 10, 0, 8, 20, 246}, // a platform holds from above
            {20, 240, 30, 250, 0, 10, 1, 0, 20, 250}, // unless passing platforms
            {20, 275, 30, 285, 0, -10, 0, 0, 20, 265}, // and not from below
            {2, 100, 8, 110, -4, 0, 0, 1, 0, 100}, // beyond the left side is a wall
            {232, 100, 238, 110, 4, 0, 0, 2, 234, 100}, // beyond the right side too
            {100, 321, 110, 335, 0, 10, 0, 0, 100, 331}, // below the map is open
            {100, -30, 110, -20, 0, -10, 0, 0, 100, -40}}; // above too
        for(int[] c : cases)
        {
            // The cases are in px and shifted into the map's fixed point.
            int[] r = {c[0] << 8, c[1] << 8, c[2] << 8, c[3] << 8};
            String at = Arrays.toString(c);
            // The result has one bit per side hit: 1 left, 2 right, 4 top, 8 bottom, so the corner
            // returns 2 | 8 = 10.
            assertEquals(at, c[7], map.moveRect(r, c[4] << 8, c[5] << 8, c[6] != 0));
            assertArrayEquals(at, new int[] {c[8] << 8, c[9] << 8}, new int[] {r[0], r[1]});
        }
        map.setViewport(100, 100);
        map.setScroll(-50, -50, false, true);
        assertArrayEquals(new int[] {0, 0}, new int[] {map.scrollX, map.y});
        map.setScroll(999, 999, false, true);
        // The map is 15 × 16 = 240 px wide and 20 × 16 = 320 px high, so a 100 px view scrolls at
        // most 140 and 220.
        assertArrayEquals(new int[] {140, 220}, new int[] {map.scrollX, map.y});
        // eased: a quarter of the way plus 1
        map.setScroll(0, 0, true, false);
        // From (140, 220): 140 - (35 + 1) = 104 and 220 - (55 + 1) = 164.
        assertArrayEquals(new int[] {104, 164}, new int[] {map.scrollX, map.y});
        // A view larger than the map keeps the scroll at 0.
        map.setViewport(300, 400);
        map.setScroll(50, 50, false, true);
        assertArrayEquals(new int[] {0, 0}, new int[] {map.scrollX, map.y});
    }
}
