package app;

import static app.GameTest.*;
import static app.Midlet.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import unnamed.GameScreen;
import unnamed.MainCanvas;
import unnamed.Sprite;

/**
 * Bosses: worlds 1-5 end on the bosses 1, 1 (alternate: thrown runners), 2, 2 (alternate: orbit) and 3.
 * The player is kept from harm (as a timed action does) so that the fights can run fast.
 */
public class BossTest
{
    /**
     * Keeps the player from harm with a timed action lasting 30000, then returns the boss's body
     * from layer 1.
     */
    static Sprite body(GameScreen g)
    {
        g.actors[0].setAction(1, 30000);
        return g.layers[1].children[g.bossIndex];
    }

    /**
     * Positions carry 8 fraction bits: 72 << 8 = 18432 reads back as 72 px.
     */
    static int[] at(Sprite s)
    {
        return new int[] {s.x >> 8, s.y >> 8};
    }

    /** The player strikes from the boss's middle; the strike hits in an update where the blinking player shows. */
    static void strike(GameScreen g, Sprite b)
    {
        // Placing and pressing just after an update lets both take effect in the next update; the
        // wait lets the next strike start only once the player can move again.
        frames(1);
        g.actors[0].setPos(b.x, b.y);
        press(SELECT);
        waitUntil("the strike over", g.actors[0]::canMove);
    }

    /** An enemy knocked over inside the boss. */
    static Sprite knockedInto(GameScreen g, Sprite b)
    {
        frames(1);
        // An enemy of kind 2 is spawned on the boss and knocked over at once, and two updates let
        // the boss take it.
        Sprite a = g.actors[g.spawnActor((short)2, b.x, b.y)];
        a.fall();
        frames(2);
        return a;
    }

    @Test
    public void bossFollowsItsScriptShootsTakesHitsAndFallsAndTheLevelClears()
    {
        GameScreen g = startLevel(0, 4);
        Sprite b = body(g);
        assertEquals(1, g.bossId);
        // lv15's way-points 1 and 2 are the tiles (4, 12) and (10, 12): it comes in on the first
        assertArrayEquals(new int[] {72, 200}, at(b));
        assertEquals(100, g.phase);
        run(2, "moving", () -> b.vx != 0);
        // 768 is 3 << 8.
        assertEquals("3 px an update", 768, b.vx);
        run(2, "at the second way-point", () -> b.vx == 0);
        // Tiles are 16 px and positions are tile middles: 10 * 16 + 8 = 168, 12 * 16 + 8 = 200,
        // and the first way-point gives 4 * 16 + 8 = 72.
        assertArrayEquals(new int[] {168, 200}, at(b));
        run(2, "a thrown egg hatches into the boss's kind", () -> actor(7) != null);
        strike(g, b);
        // One strike takes 5 from the phase's 100.
        assertEquals(95, g.phase);
        // This skips most of the fight: the next strike's 5 brings the phase to 0.
        g.phase = 5;
        strike(g, b);
        assertEquals(0, g.phase);
        assertEquals("falls", 768, b.kind);
        // its thrown enemies are gone, and the companion jumps off as an enemy
        assertNull(actor(7));
        Sprite c = actor(2);
        assertEquals(1, c.health);
        run(2, "below the map", () -> g.bossId == 0);
        // State 7 is play: the level goes on while the companion stands.
        assertEquals("the companion is left", 7, GameScreen.state);
        knockAll();
        run(2, "level clear", () -> GameScreen.state == 8);
        // World 1 (index 0) is cleared, so world 2 is unlocked.
        assertEquals("the world's last level unlocks the next", 1, savedSettings()[3]);
    }

    @Test
    public void alternateModesThrowRunnersAndSpinAnOrbitAndMovesAreScaledToTheSpeed()
    {
        int[] v = {3 << 8, -4 << 8};
        Sprite.rotate(v, 768);
        // (3, -4) px is 5 px long; scaled to 3 px in the same direction it is (1.8, -2.4) px, or
        // (460, -614) in fixed point.
        assertArrayEquals(new int[] {460, -614}, v);
        GameScreen g = startLevel(1, 4);
        body(g);
        assertEquals(1, g.bossId);
        assertTrue(g.altMode);
        run(2, "a throw", () -> actor(11) != null);
        assertNull("no egg", actor(4));
        Sprite r = actor(11);
        int from = x(r);
        run(2, "the runner lands", () -> r.state == 0);
        // The runner drifts more than 40 px before it lands.
        assertTrue("it keeps the throw's speed until it lands", Math.abs(x(r) - from) > 40);
        g = startLevel(3, 4);
        Sprite b = body(g);
        assertEquals(2, g.bossId);
        assertTrue(g.altMode);
        GameScreen h = g;
        run(2, "the orbit widens", () -> h.step > 100);
        frames(1);
        // seven balls on an ellipse half as high as wide, 51 degrees apart
        double[] a = new double[7];
        for(int i = 0; i < 7; i++)
        {
            Sprite s = g.layers[1].children[i];
            // The shift binds after the minus, so the difference is taken in fixed point and then
            // turned into px; dy is flipped to point up and doubled, which turns the ellipse into
            // a circle of radius step.
            int dx = s.x - b.x >> 8, dy = 2 * (b.y - s.y >> 8);
            assertEquals(g.step, Math.hypot(dx, dy), 3);
            a[i] = Math.toDegrees(Math.atan2(dy, dx));
            // 360 / 7 is about 51.4; adding 720 keeps the difference positive before the modulo.
            if(i > 0)
                assertEquals(51, (a[i - 1] - a[i] + 720) % 360, 3);
        }
        int speed = g.orbitSpeed;
        // One update turns ball 0 by orbitSpeed degrees.
        frames(1);
        Sprite s = g.layers[1].children[0];
        double turned = Math.toDegrees(Math.atan2(2 * (b.y - s.y >> 8), s.x - b.x >> 8)) - a[0];
        assertEquals(speed, (turned + 360) % 360, 3);
    }

    @Test
    public void lastBossFiresASpreadTurnsTakesKnockedEnemiesAndItsFallOpensTheEnding()
    {
        GameScreen g = startLevel(4, 4);
        Sprite b = body(g);
        assertEquals(3, g.bossId);
        run(2, "the spread", () -> g.bossAction == 3);
        frames(1);
        // The shots are layer 0's sprites with state 2 and tag -3; sorted, their kinds must read
        // -v, 0, v with v over 400 (about 1.6 px).
        int[] vy = Arrays.stream(g.layers[0].children).filter(c -> c.state == 2 && c.tag == -3).mapToInt(c -> c.kind)
            .sorted().toArray();
        assertEquals(3, vy.length);
        assertArrayEquals(new int[] {-vy[2], 0}, new int[] {vy[0], vy[1]});
        assertTrue(vy[2] > 400);
        // way-point 3 of lv55 is right of the middle: every part turns, the body in slot 0 with no companion
        fastForward("at the third way-point", () -> b.facing == 1 && b.vx == 0);
        Sprite a = knockedInto(g, b);
        // Each enemy taken costs 10 of the phase.
        assertEquals(90, g.phase);
        assertEquals(-1, a.kind);
        // This skips ahead: the next enemy's 10 brings the phase to 0.
        g.phase = 10;
        knockedInto(g, b);
        assertEquals(0, g.phase);
        fastForward("the bonus counted", () -> GameScreen.state == 8 && GameScreen.sub == 5);
        press(SELECT);
        waitUntil("the ending", () -> MainCanvas.instance.scene != g);
        GameScreen e = (GameScreen)MainCanvas.instance.scene;
        assertSame(GameScreen.endingScript, e.script);
        fastForward("the main menu", () -> MainCanvas.instance.scene == App.mainScreen);
        assertEquals(8, App.mainScreen.phase);
        frames(2);
    }

    @Test
    public void lastBossGameOverKeepsRunningWithNoKeyAndAKeyThenOpensTheMainMenu()
    {
        startLevel(4, 4);
        fastForward("game over", () -> GameScreen.state == 10);
        // the boss keeps firing: more updates than its spreads take to fill layer 0's 32 slots
        int end = App.frameCount + 1000;
        fastForward("1000 updates", () -> App.frameCount >= end);
        press(SELECT);
        waitUntil("the main menu", () -> MainCanvas.instance.scene == App.mainScreen);
        frames(2);
    }
}
