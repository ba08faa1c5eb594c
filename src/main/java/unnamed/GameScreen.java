/*
 * Runs three different screens in one class, chosen by screenType: 1 plays a scripted comic, -1
 * drives the title and options menus, and any other value (0 from the no-argument constructor)
 * runs the platform game. Each lifecycle entry point (load, start, update, paint, keyPressed,
 * hideNotify, setFocus, stop, unload) first splits off the comic role and then the menu role, so
 * each role keeps its own update, paint and load code. The game steps through the static state
 * field: it builds a level, then each frame moves five sprite layers, up to sixteen actor slots
 * and a boss driven by per-world byte scripts, and resolves collisions against the player. Many
 * fields are shared between roles with different meanings; for example phase is boss health in the
 * game, the menu stage in the menu and the playback stage in the comic, so read a field's use in
 * its role's own methods.
 */
package unnamed;

import app.App;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Screen
{
	/**
	 * Game state, static so every game instance shares it: 0 until the first paint, 2 waiting to
	 * load, 3 and 4 loading a level, 6 showing its title, 7 playing, 8 level cleared, 10 game
	 * over.
	 */
	public static byte state;
	/**
	 * Step counter inside states 8 and 10, reset to 0 when either state is entered.
	 */
	public static byte sub;
	public String[] menuTexts;
	public Sprite font;
	public Sprite[] layers;
	/**
	 * Child capacity of each of the five layers created in loadGame, indexed by layer number.
	 */
	public static final int[] layerSizes = { 32, 32, 16, 5, 10 };
	public Image bg;
	public int bgScroll;
	public int scrollAccel;
	public Image picture;
	public Sprite sheet;
	public Sprite tiles;
	public static int world;
	public static int level;
	public char[] levelName;
	public byte counter;
	public byte mode;
	public byte lives;
	public static int score;
	public int elapsed;
	public Sprite stageMap;
	public Sprite[] actors;
	public boolean jumpQueued;
	public byte comboMax;
	public byte comboCount;
	public int spawnTimer;
	public byte spawnCount;
	public boolean canInput;
	public boolean canUpdate;
	/**
	 * One x,y pair per boss id, read at bossId*2: the pixel offset from the boss body to its
	 * companion sprite, with x mirrored when the boss faces the other way.
	 */
	public static final short[] BOSS_POSITIONS = { 0, 0, -14, -31, -12, -80, 0, 0 };
	/**
	 * Four values per boss id, read at bossId*4: the x range and then the y range, in pixels
	 * around the falling boss, where defeat effects appear.
	 */
	public static final int[] BOSS_ENEMY_RULES = { 0, 0, 0, 0, -35, 35, -30, 30, -20, 20, -80, 20, -20, 20, -50, 30 };
	public Sprite bossSprite;
	public Sprite bossBullets;
	public byte bossId;
	public boolean altMode;
	/**
	 * Boss health in the game (100 at the start of a fight, 0 once defeated), the menu stage in
	 * the menu role, and the playback stage in the comic role.
	 */
	public byte phase;
	public short bossIndex;
	public byte index;
	public int bossSpeed;
	public byte bossAction;
	public int timer;
	/**
	 * Jump targets and loop counters for boss scripts, five slots each, chosen by script operands;
	 * they are static, so values carry over between fights.
	 */
	public static final short[] scriptLabels = new short[5];
	public static final short[] scriptCounters = new short[5];
	public short scriptPos;
	public boolean scriptRun;
	public int attackTimer;
	public int delay;
	public boolean canHitBoss;
	public int step;
	public int orbitTarget;
	public int orbitAngle;
	public int orbitSpeed;
	/**
	 * Orbit radii in pixels, chosen by boss script opcode 101.
	 */
	public static final int[] speedTable = { 80, 160 };
	/**
	 * runScript reads these scripts from position 0 as opcodes followed by their operands; the
	 * opcodes are listed at runScript.
	 */
	public static final byte[] world1Script = { 7, 1, 1, 4, 1, 3, 3, 2, 2, 11, 1, 8, 1, 12, 2, 1, 11, 1, 8, 1, 12, 5, 1 };
	public static final byte[] world2Script = { 7, 1, 1, 4, 1, 3, 3, 2, 2, 8, 3, 3, 5, 2, 3, 11, 1, 8, 2, 12, 8, 2, 2, 2, 8, 1, 3, 3, 2, 1, 5, 1 };
	public static final byte[] world3Script = { 7, 1, 1, 11, 4, 4, 1, 3, 3, 2, 2, 2, 1, 5, 1 };
	public static final byte[] world4Script = { 7, 1, 1, 4, 1, 3, 3, 2, 2, 2, 3, 8, 2, 2, 2, 8, 2, 3, 6, 101, 1, 100, 10, 2, 6, 2, 2, 101, 0,
		100, 5, 8, 2, 3, 3, 2, 3, 8, 2, 3, 6, 2, 4, 8, 2, 3, 3, 2, 5, 2, 6, 2, 4, 8, 2, 2, 6, 8, 2, 3, 6, 101, 1, 100, 10, 2, 2, 2, 6, 101, 0,
		100, 5, 8, 2, 3, 3, 2, 4, 8, 2, 3, 6, 2, 3, 8, 2, 3, 3, 2, 1, 5, 1 };
	public static final byte[] world5Script = { 7, 1, 1, 4, 1, 3, 3, 2, 2, 11, 1, 8, 3, 12, 2, 1, 8, 1, 3, 2, 13, 2, 2, 2, 14, 3, 3, 8,
		1, 2, 1, 2, 3, 13, 1, 8, 5, 14, 5, 1 };
	// boss movement script per world
	public static final byte[][] scripts = { world1Script, world2Script, world3Script, world4Script, world5Script };
	/**
	 * Scratch vector for Sprite.rotate in the game role; in the comic role it is replaced by 25
	 * ints, five overlay slots of five values each (mode, x, y, frame, sheet entry index).
	 */
	public int[] vecBuf;
	public int panelWidth;
	public int posY;
	/**
	 * Scratch boxes that Sprite.getBox fills in checkHit, shared by every call.
	 */
	public static short[] cv1 = new short[4];
	public static short[] cv2 = new short[4];
	/**
	 * Pixel widths of the ten digits, filled on the first drawNumber call from the font passed
	 * then and reused afterwards.
	 */
	public static byte[] digitSizes = null;
	public boolean needsResize;
	public int mapOfsX;
	public int mapOfsY;
	public boolean autoScroll;
	public int startX;
	public int startY;
	public int respawnTimer;
	/**
	 * Pending spawns as five pairs of (frames left, type); a zero count marks a free pair.
	 */
	public static final byte[] spawnQueue = new byte[10];
	public int savedCount;
	public int savedRows;
	public int levelRows;
	public int scrollPosX;
	public int scrollPosY;
	public int targetScrollX;
	public int targetScrollY;
	public boolean keepMap;
	public int countdown;
	public int bonus;
	/**
	 * Frames of screen shake left; paintGame counts it down and offsets drawing by up to shakeFx
	 * and shakeFy pixels.
	 */
	public static byte shakeTime = 0;
	public static byte shakeFx;
	public static byte shakeFy;
	public int heldItem;
	/**
	 * Scratch item hitbox in 8.8 fixed point, passed to stageMap.moveRect by updateItems.
	 */
	public static int[] tmpRect = new int[4];
	public byte selected;
	public int messageY;
	public int messageX;
	public int messageEnd;
	public String message1;
	public String message2;
	public int messageDelay;
	public int messageSpan;
	public int selectedRow;
	public int menuItemCount;
	public String[] menuItems;
	public int menuCols;
	public int menuRows;
	public int selectedLevel;
	public int screenType;
	public Image previewImage;
	public Image previewImage2;
	public byte[] itemMap;
	public String[] labels;
	public Image yesButton;
	public Image noButton;
	public String centerPrompt;
	public String rightPrompt;
	/**
	 * Comic script for the intro, read by updateComic as opcodes followed by their operands.
	 */
	public static short[] introScript = { 1, 0, 3, 0, 0, 48, 3, 1, 0, 48, 8, 6, 1, 20, 2, 1, 3, 2, 1, 32, 8, 6, 0, 10, 6, 2, 30, 2, 1, 3, 3,
		0, 48, 3, 4, 1, 48, 3, 5, 0, 48, 8, 7, 0, 7, 1, 7, 2, 2, 16, 3, 7, 0, 48, 2, 16, 6, 0, 100, 2, 16, 6, 1, 101, 2, 16, 6, 2, 102, 2, 8,
		6, 3, 103, 2, 4, 6, 4, 104, 2, 48, 7, 0, 7, 1, 7, 2, 7, 3, 7, 4, 2, 16, 1, 1, 2, 64, 1, 2, 3, 9, 1, 48 };
	public static short[] endingScript = { 1, 0, 3, 0, 1, 48, 1, 1, 2, 32, 3, 1, 0, 48, 8, 2, 16, 3, 2, 1, 32, 8, 2, 32, 6, 0, 100, 2, 32,
		6, 1, 101, 2, 16, 6, 2, 102, 2, 16 };
	public short[] script;
	public Screen nextScreen;

	/**
	 * Loads the boss's sprite data and animations from files named after the id, then the sprite
	 * templates the fight uses: 2 and 4 always, 11 for boss 1 in altMode, and one per boss kept in
	 * index (7, 8 or 2 for ids 1 to 3; any other id leaves index unchanged). A failing load is
	 * caught and ignored.
	 */
	private void loadBoss(byte id)
	{
		bossId = id;
		try
		{
			bossSprite = new Sprite(0, 0, 0, 0).readData("/boss" + id + ".s");
			bossBullets = new Sprite().loadAnim("/boss" + id + ".a", bossSprite);
		} catch(Exception e)
		{
		}
		Sprite.loadTemplate(2);
		switch(id)
		{
		case 1:
			index = 7;
			if(altMode)
				Sprite.loadTemplate(11);
			break;
		case 2:
			index = 8;
			break;
		case 3:
			index = 2;
			break;
		default:
			break;
		}
		Sprite.loadTemplate(4);
		Sprite.loadTemplate(index);
	}

	/**
	 * Each field is released only when set and is then nulled, so a second call does nothing.
	 */
	private void releaseBoss()
	{
		if(bossBullets != null)
		{
			bossBullets.dispose();
			bossBullets = null;
		}
		if(bossSprite != null)
		{
			bossSprite.unloadData();
			bossSprite = null;
		}
	}

	/**
	 * Sets the frame number and the frame it selects from the owner's frame table together, so the
	 * two stay in step.
	 */
	private static void setActorFrame(Sprite a, int i)
	{
		a.frame = a.owner.frames[a.frameIndex = (short) i];
	}

	/**
	 * Starts the fight: clears layer 1, adds the boss parts at the map centre and runs the first
	 * script step. For boss 2 in altMode, seven orbiting pieces take children 0 to 6 first, so the
	 * other parts come after them.
	 */
	private void beginBossFight()
	{
		if(bossId == 0)
			return;
		layers[1].clear();
		// Map centre in pixels; stageMap.vx is the map width and height its height.
		int centerX = stageMap.vx >> 1;
		int centerY = stageMap.height >> 1;
		if(bossId == 2 && altMode)
		{
			orbitTarget = 80;
			step = 80;
			orbitAngle = 0;
			orbitSpeed = 5;
			for(int i = 0; i < 7; i++)
			{
				layers[1].addActor(bossSprite, i, 4, 0, 0, 0, -4);
				setActorFrame(layers[1].children[i], i);
			}
			updateOrbit();
		}
		Sprite[] ents = bossBullets.entries;
		// Walks the sheet entries up to the first with an id of 100 or more; ids 100, 101 and 200
		// are used later as hit, defeat and bullet animations.
		for(int i = 0; i < ents.length && ents[i].frameIndex < 100; i++)
		{
			// Entry 10 is the boss body, and its layer index is kept in bossIndex. For bosses
			// other than 3 the companion sprite is added just before it, which is why the code
			// treats bossIndex - 1 as the companion.
			if(ents[i].frameIndex == 10)
			{
				if(bossId != 3)
					layers[1].addSprite(Sprite.loadTemplate(2), -1, 500, centerX + BOSS_POSITIONS[bossId * 2], centerY + BOSS_POSITIONS[bossId * 2 + 1], 0, -2, 1);
				bossIndex = layers[1].addSprite(bossBullets, -1, ents[i].frameIndex, centerX, centerY, 0, -2, 1);
			} else
			{
				layers[1].addSprite(bossBullets, -1, ents[i].frameIndex, centerX, centerY, 0, -2, 1);
			}
		}
		// phase 100 is full health, and scriptRun makes the runScript call below execute script
		// ops at once.
		bossAction = 1;
		timer = 16;
		scriptPos = 0;
		scriptRun = true;
		phase = 100;
		canHitBoss = true;
		runScript();
	}

	/**
	 * Zeroes the velocity of every layer-1 child; on these sprites vx is the horizontal speed and
	 * kind is reused as the vertical speed.
	 */
	private void clearActorSpeeds()
	{
		Sprite[] b = layers[1].children;
		for(int i = 0; i < b.length; i++)
		{
			b[i].kind = 0;
			b[i].vx = 0;
		}
	}

	/**
	 * Takes d from the boss's health in phase. Projectiles deal 10 and direct hits 5, so from 100
	 * a boss survives nine projectile hits or nineteen direct hits. While health stays above 0
	 * only hit effects play; at 0 the defeat sequence below runs.
	 */
	private void handleBossHit(int d)
	{
		Sprite a = layers[1].children[bossIndex];
		if((phase -= d) > 0)
		{
			// Flash on the companion, which sits just before the boss in layer 1.
			if(bossId != 3)
				layers[1].addEffect(bossIndex - 1, Sprite.loadTemplate(2), 501, a.facing, -2, 1);
			layers[1].addSprite(bossBullets, -1, 100, a.x >> 8, a.y >> 8, a.facing, -2, 1);
			return;
		}
		// defeated
		bossAction = 1;
		// Every part stops, then the boss alone drifts right and falls (vx 512, vertical 768); the
		// defeat branch of runScript keeps it moving and negates vx each frame.
		clearActorSpeeds();
		a.vx = 512;
		a.kind = 768;
		phase = 0;
		// Actor slots 1 to 15: kinds above 1 are removed with an effect and kinds 0 and 1 are only
		// stopped; slot 0 is the player and is left alone.
		for(int i = 1; i < 16; i++)
		{
			Sprite s;
			if((s = actors[i]) != null && s.kind != -1)
			{
				if(s.kind > 1)
				{
					playActorEffect(s, 100);
					s.kind = -1;
					s.owner.removeActor(s.tag);
				} else
					s.stop();
			}
		}
		layers[1].addSprite(bossBullets, -1, 101, a.x >> 8, a.y >> 8, a.facing, -2, 1);
		// The companion is replaced by actor type 2 thrown up and to the right, and its layer
		// sprite is removed.
		if(bossId != 3)
		{
			Sprite b = layers[1].children[bossIndex - 1];
			int i = spawnActor((short) 2, b.x, b.y);
			actors[i].setVelocity(1280, -2560, 32);
			layers[1].removeActor(bossIndex - 1);
		}
	}

	/**
	 * Moves every active part by the offset that would put the boss at (x, y) in 8.8 fixed point,
	 * so the boss lands exactly there and the others keep their spacing.
	 */
	private void moveBossGroup(int x, int y)
	{
		Sprite a = layers[1].children[bossIndex];
		int pdx = x - a.x;
		int pdy = y - a.y;
		Sprite[] b = layers[1].children;
		for(int i = 0; i < b.length; i++)
			if(b[i].state == 2)
			{
				b[i].x += pdx;
				b[i].y += pdy;
			}
	}

	/**
	 * Places the seven orbit pieces on an ellipse around the boss. The radius step eases toward
	 * orbitTarget by 2 per call and the angle advances orbitSpeed degrees, wrapping at 360. Pieces
	 * sit 51 degrees apart, so the seven span 357. sinTable[angle + 90] gives the cosine for x,
	 * and y is halved to flatten the ring. The frame is 4 plus y*5/2/step, so a piece at y equal
	 * to step gets frame 6 and one at -step gets frame 2.
	 */
	private void updateOrbit()
	{
		if(!altMode)
			return;
		Sprite b;
		Sprite a = (b = layers[1]).children[bossIndex];
		step = App.approach(step, orbitTarget, 2);
		if((orbitAngle += orbitSpeed) >= 360)
			orbitAngle -= 360;
		int angle = orbitAngle;
		for(int i = 6; i >= 0; i--)
		{
			Sprite c = b.children[i];
			int x = step * App.sinTable[angle + 90] >> 8;
			int y = step * App.sinTable[angle] >> 8;
			c.x = a.x + (x << 8);
			c.y = a.y - (y / 2 << 8);
			setActorFrame(c, 4 + y * 5 / 2 / step);
			angle += 51;
			if(angle >= 360)
				angle -= 360;
		}
	}

	/**
	 * Runs one boss frame: steps the world's script while scriptRun is set, turns the parts to
	 * face the map centre, handles the fall after defeat, copies the boss velocity to every part
	 * and fires attacks. Opcodes: 1 yield, 2 fly to a cell and wait until there, 7 jump there at
	 * once, 3 speed operand*256, 4 store label, 5 jump to label, 8 stop and wait operand*16
	 * frames, 9 set counter, 10 loop while counter non-zero, 11 and 13 start attack 2 or 3, 12 and
	 * 14 stop attacking, 100 orbit speed, 101 orbit radius.
	 */
	private void runScript()
	{
		if(bossId == 0)
			return;
		Sprite[] objs;
		Sprite a = (objs = layers[1].children)[bossIndex];
		if(phase != 0)
		{
			byte[] stt = scripts[world];
			while(scriptRun)
			{
				byte op;
				switch(op = stt[scriptPos++])
				{
				case 2:
				case 7:
				{
					int pos;
					// The operand indexes Sprite.posTable to get a tile cell number;
					// stageMap.flags is the column count, and the cell's centre is taken in 8.8.
					// For example, cell 21 on a 10-column map is column 1, row 2, so fx is 24 << 8
					// and fy is 40 << 8.
					int fx = (pos = Sprite.posTable[stt[scriptPos++]]) % stageMap.flags * 16 + 8 << 8;
					int fy = pos / stageMap.flags * 16 + 8 << 8;
					if(op == 2)
					{
						int dx = fx - a.x;
						int dy = fy - a.y;
						vecBuf[0] = dx;
						vecBuf[1] = dy;
						// Sprite.rotate turns the offset in vecBuf into the velocity for a move at
						// bossSpeed.
						Sprite.rotate(vecBuf, bossSpeed);
						a.vx = vecBuf[0];
						a.kind = vecBuf[1];
						// The flight time in frames is the distance over the speed on the longer
						// axis; for example, dx 6400 at vx 256 gives 25. When the timer runs out
						// below, the script resumes.
						if(Math.abs(dx) > Math.abs(dy))
							timer = dx / a.vx;
						else
							timer = dy / a.kind;
						scriptRun = false;
						break;
					}
					moveBossGroup(fx, fy);
					break;
				}
				case 3:
					bossSpeed = stt[scriptPos++] * 256;
					break;
				case 4:
					// Stores the position after the operand, so a later op 5 resumes at the op
					// that follows this one.
					scriptLabels[stt[scriptPos++]] = scriptPos;
					break;
				case 5:
					// The operand is not skipped because scriptPos is overwritten.
					scriptPos = scriptLabels[stt[scriptPos]];
					break;
				case 8:
					clearActorSpeeds();
					timer = stt[scriptPos++] * 16;
					scriptRun = false;
					break;
				case 9:
					// The operands are the counter slot and then its value.
					scriptCounters[stt[scriptPos++]] = stt[scriptPos++];
					break;
				case 10:
				{
					byte f1 = stt[scriptPos++];
					byte f2 = stt[scriptPos++];
					// Jumps back while the counter, tested before it is decremented, is non-zero,
					// so a counter set to 2 runs the loop body three times.
					if(scriptCounters[f1]-- != 0)
						scriptPos = scriptLabels[f2];
					break;
				}
				case 11:
				case 13:
					attackTimer = 0;
					// The operand counts 16-frame units, as for op 8.
					delay = stt[scriptPos++] * 16;
					bossAction = op == 11 ? (byte) 2 : (byte) 3;
					break;
				case 12:
				case 14:
					bossAction = 1;
					break;
				case 100:
					orbitSpeed = stt[scriptPos++];
					break;
				case 101:
					orbitTarget = speedTable[stt[scriptPos++]];
					break;
				default:
					break;
				}
				// Op 1 ends this frame's script run; scriptRun stays true, so the next call
				// continues from the following op.
				if(op == 1)
					break;
			}
			int d;
			// Facing 1 means the boss is right of the map centre, half the width in 8.8 being vx
			// << 7. On a change every part is flipped and the companion moves to the mirrored
			// offset.
			if((d = a.x > stageMap.vx << 7 ? 1 : 0) != a.facing)
			{
				for(int i = 0; i < objs.length; i++)
				{
					objs[i].flip ^= 1;
					objs[i].facing ^= 1;
					if(i == bossIndex && bossId != 3)
					{
						if(d == 0)
							objs[i - 1].x = a.x + (BOSS_POSITIONS[bossId << 1] << 8);
						else
							objs[i - 1].x = a.x - (BOSS_POSITIONS[bossId << 1] << 8);
						objs[i - 1].y = a.y + (BOSS_POSITIONS[(bossId << 1) + 1] << 8);
					}
				}
			}
			// A zero timer means no wait is pending; a wait that reaches 0 lets the script run
			// again on the next call.
			if(timer != 0 && --timer == 0)
				scriptRun = true;
		}
		// After defeat, effect 100 or 101 appears at a random spot in about half the frames and
		// the horizontal speed flips each frame, so the boss sways as it falls. Once it is 40
		// pixels below the map, bossId 0 ends the fight.
		if(phase == 0)
		{
			if(App.randomBelow(2) == 0)
			{
				int rule = bossId * 4;
				int ex = (a.x >> 8) + App.randomInt(BOSS_ENEMY_RULES[rule], BOSS_ENEMY_RULES[rule + 1]);
				int ey = (a.y >> 8) + App.randomInt(BOSS_ENEMY_RULES[rule + 2], BOSS_ENEMY_RULES[rule + 3]);
				int animId = App.randomInt(100, 101);
				layers[4].addSprite(tiles, -1, animId, ex, ey, 0, 0, 1);
			}
			a.vx = -a.vx;
			if(a.y >> 8 > stageMap.height + 40)
			{
				bossId = 0;
				layers[1].clear();
			}
		}
		// The parts share the boss's velocity, so the group moves as one.
		for(int i = 0; i < objs.length; i++)
		{
			objs[i].vx = a.vx;
			objs[i].kind = a.kind;
		}
		if(bossId == 2)
			updateOrbit();
		// Attacks fire when attackTimer is 0, and the timer wraps after reaching delay, so a delay
		// of 16 fires every 17 frames. Shots head toward the centre: d is -1 when the boss is on
		// the right half.
		if(bossAction == 2 || bossAction == 3)
		{
			if(attackTimer == 0)
			{
				int d = a.x > stageMap.vx << 7 ? -1 : 1;
				if(bossAction == 2)
				{
					// Attack 2 lobs one projectile upward with a random sideways speed from 1280
					// to 2560; boss 1 in altMode throws actor type 11 instead.
					int speed = d * App.randomInt(1280, 2560);
					int height = App.randomInt(3840, 5120);
					if(bossId == 1 && altMode)
					{
						int i;
						if((i = spawnActor((short) 11, a.x, a.y)) != -1)
							actors[i].launch(speed, -height);
					} else
						spawnProjectile(-2, a.x, a.y, speed, -height);
				} else
				{
					// Attack 3 adds three bullets on layer 0 tagged -3: one straight, one 20
					// degrees above and one 20 degrees below the horizontal.
					Sprite back;
					short i2 = (back = layers[0]).addSprite(bossBullets, -1, 200, a.x >> 8, a.y >> 8, a.flip, -3, 1);
					back.moveBullet(i2, d * 1280, 0);
					back.moveBullet(back.addSprite(bossBullets, -1, 200, a.x >> 8, a.y >> 8, a.flip, -3, 1), d * (1280 * App.cos(20)) >> 8,
							-(1280 * App.sin(20)) >> 8);
					back.moveBullet(back.addSprite(bossBullets, -1, 200, a.x >> 8, a.y >> 8, a.flip, -3, 1), d * (1280 * App.cos(340)) >> 8,
							-(1280 * App.sin(340)) >> 8);
				}
			}
			if(attackTimer++ == delay)
				attackTimer = 0;
		}
	}

	/**
	 * Game role: screenType stays 0. The static state is reset to 0 so the first paint starts the
	 * level flow.
	 */
	public GameScreen()
	{
		levelName = new char[] { '0', '-', '0' };
		vecBuf = new int[2];
		startX = 0;
		startY = 0;
		state = 0;
	}

	/**
	 * A state left from an earlier game becomes 2, so the next update reloads the level; a fresh
	 * game stays at 0 until paintGame moves it on. Lives and the static score restart each time.
	 */
	public boolean startGame()
	{
		if(state != 0)
			state = 2;
		if(App.musicMode == 1)
			App.playMusic("/game.mid", -1);
		App.layoutReady = false;
		lives = 3;
		score = 0;
		return true;
	}

	public void stopGame()
	{
		App.stopMusic();
	}

	/**
	 * Creates the game's resources, the same set that unloadGame releases; a failing sprite sheet
	 * load is caught and ignored.
	 */
	public void loadGame()
	{
		super.load();
		System.gc();
		stageMap = new Sprite(0, 0, 0, 0, 0, 0, 0, 0, 0);
		stageMap.onLoad();
		menuTexts = App.loadTextFile(App.basePath + "/gmen.txt", null, 0);
		System.gc();
		font = App.font;
		try
		{
			sheet = new Sprite(0, 0, 0, 0).readData("/game.s");
			tiles = new Sprite().loadAnim("/game.a", sheet);
		} catch(Exception e)
		{
		}
		// Five layers, as this class uses them: 0 actors and their bullets, 1 boss parts, 2 items,
		// 3 player parts, 4 effects.
		layers = new Sprite[5];
		for(int i = 0; i < 5; i++)
			layers[i] = new Sprite(layerSizes[i], 0, 0);
		Sprite.initPool();
		// Slot 0 is the player; slots 1 to 15 hold other actors and are reused once their kind is
		// -1.
		actors = new Sprite[16];
	}

	public void unloadGame()
	{
		super.unload();
		stageMap.onUnload();
		stageMap = null;
		App.clearArray(menuTexts);
		menuTexts = null;
		tiles.dispose();
		tiles = null;
		sheet.unloadData();
		sheet = null;
		bg = null;
		for(int i = 0; i < 5; i++)
			layers[i].unload();
		App.clearArray(layers);
		layers = null;
		Sprite.freePool();
		System.gc();
	}

	public void setGameFocus(boolean focused)
	{
		App.setFocus(focused);
	}

	/**
	 * Handles the in-game menu while menuItems is set: 0x3010 confirms the row, 0x101 and 0x202
	 * move the selection, 0x4000 closes the menu, and 0x404 and 0x808 change the level on row 3
	 * when level select is on. With no menu open, 0x4000 during play opens one. Returns false only
	 * when row 3 starts a level, so updateGame loads it in the same frame.
	 */
	private boolean processMenuInput()
	{
		boolean cont = true;
		short k = MainCanvas.instance.keys;
		if(menuItems != null)
		{
			if((k & 0x3010) != 0)
			{
				switch(selectedRow)
				{
				case 0:
					consumeSelection();
					break;
				case 1:
					// Volume steps 0, 20, 55, 100 and back to 0; any other value is left as it is.
					switch(App.volume)
					{
					case 0:
						App.volume = 20;
						break;
					case 20:
						App.volume = 55;
						break;
					case 55:
						App.volume = 100;
						break;
					case 100:
						App.volume = 0;
						break;
					default:
						break;
					}
					// At 0 the music stops; otherwise it restarts when music mode is 1 and the
					// player takes the new volume.
					if(App.volume == 0)
					{
						App.stopMusic();
						break;
					}
					if(App.musicMode == 1)
						App.playMusic("/game.mid", -1);
					if(App.musicPlayer != null)
						MainCanvas.setVolume(App.musicPlayer, App.volume);
					break;
				case 2:
					consumeSelection();
					App.saveSettings();
					MainCanvas.instance.setScreen(App.mainScreen);
					break;
				case 3:
					consumeSelection();
					// selectedLevel runs 0 to 24 over five worlds of five levels; for example, 13
					// is world index 2, level index 3, and shows as 3-4.
					world = selectedLevel / 5;
					level = selectedLevel % 5;
					// A level chosen here loads with a fresh map view rather than the scrolled
					// hand-over.
					keepMap = false;
					state = 3;
					cont = false;
					break;
				default:
					break;
				}
			} else if((k & 0x101) != 0)
				selectPrev();
			else if((k & 0x202) != 0)
				selectNext();
			else if((k & 0x4000) != 0)
			{
				consumeSelection();
				App.saveSettings();
			} else if(App.levelSelect)
			{
				if((k & 0x404) != 0)
				{
					switch(selectedRow)
					{
					case 3:
						if(--selectedLevel < 0)
							selectedLevel = 24;
						break;
					default:
						break;
					}
				} else if((k & 0x808) != 0)
				{
					switch(selectedRow)
					{
					case 3:
						if(++selectedLevel > 24)
							selectedLevel = 0;
						break;
					default:
						break;
					}
				}
			}
			// Every key is cleared after the menu has looked at them, so none reaches the game
			// this frame.
			MainCanvas.instance.keys = 0;
		} else if((k & 0x4000) != 0 && state == 7)
		{
			// With level select on, a fourth row shows the level to play.
			setMenu(menuTexts, !App.levelSelect ? 3 : 4);
			MainCanvas.instance.keys = 0;
		}
		return cont;
	}

	/**
	 * Tests box set idx1 of a1 against set idx2 of a2; if either sprite is inactive (state not 2)
	 * or lacks that set, the result is false. Each set is a flat list of four shorts per box,
	 * compared as left, top, right and bottom. The sprites hit when any pair of boxes overlaps,
	 * and boxes that only touch on an edge also count as a hit.
	 */
	private static boolean checkHit(Sprite a1, int idx1, Sprite a2, int idx2)
	{
		if(a1.state != 2 || a2.state != 2)
			return false;
		if(a1.frame == null || a2.frame == null)
			return false;
		if(a1.frame.boxes == null || a2.frame.boxes == null)
			return false;
		short[] b1 = a1.frame.boxes[idx1];
		short[] b2 = a2.frame.boxes[idx2];
		if(b1 == null || b2 == null)
			return false;
		for(int i = b1.length - 4; i >= 0; i -= 4)
		{
			Sprite.getBox(a1, idx1, i, cv1);
			for(int j = b2.length - 4; j >= 0; j -= 4)
			{
				Sprite.getBox(a2, idx2, j, cv2);
				if(cv1[0] > cv2[2] || cv1[2] < cv2[0] || cv1[1] > cv2[3] || cv1[3] < cv2[1])
					continue;
				return true;
			}
		}
		return false;
	}

	/**
	 * Key presses arrive here as well as through the key state read in update. With the menu open
	 * a key may switch level select, and the menu is then rebuilt with its fourth row shown or
	 * hidden. Four mapped keys queue a jump for updatePlayerInput.
	 */
	public void keyGame(int key)
	{
		if(App.paused)
			return;
		if(menuItems != null)
		{
			boolean b = App.levelSelect;
			App.updateLevelSelect();
			if(b != App.levelSelect)
				setMenu(menuTexts, !App.levelSelect ? 3 : 4);
		}
		int[] km = MainCanvas.instance.keyCodes;
		if(key == km[0] || key == km[8] || key == km[15] || key == km[16])
			jumpQueued = true;
	}

	private void loadBackground(String name)
	{
		bg = MainCanvas.instance.loadImage(name);
	}

	/**
	 * Draws num right-aligned so its last digit ends at x, writing digits from the right and
	 * padding with zeros to at least digits places; 1234 with digits 6 shows 001234. The clip is
	 * saved first and restored after the drawChar calls.
	 */
	private static void drawNumber(Graphics g, int num, int digits, int x, int y, Sprite f)
	{
		if(digitSizes == null)
		{
			digitSizes = new byte[10];
			for(int ic = 0; ic < 10; ic++)
				digitSizes[ic] = (byte) f.charWidth((char) ('0' + ic));
		}
		int sx = g.getClipX(), sy = g.getClipY(), sw = g.getClipWidth(), sh = g.getClipHeight();
		int n = num, nx = x, k = digits;
		do
		{
			int d = n % 10;
			nx -= digitSizes[d];
			f.drawChar(g, (char) ('0' + d), nx, y, 0);
			n /= 10;
		} while(--k > 0 || n != 0);
		g.setClip(sx, sy, sw, sh);
	}

	/**
	 * Hiding the screen forces a relayout; during game over it also goes back to the main screen.
	 */
	public void hideGame()
	{
		App.layoutReady = false;
		if(state == 10)
			MainCanvas.instance.setScreen(App.mainScreen);
	}

	/**
	 * Paints the level in states 6, 7, 8 and 10: backdrop, tiles, the five layers, HUD, boss bar,
	 * bonus banner, the falling game-over picture and the sliding message. State 0 becomes 2 here,
	 * so the first frame drawn starts level loading. The menu, corner image and pause overlay are
	 * drawn last, over everything.
	 */
	public void paintGame(Graphics g)
	{
		if(!App.layoutReady)
		{
			App.updateLayout(0, 0);
			App.applyClip(g, 1, 1);
			g.setColor(0x00243b);
			g.fillRect(0, 0, App.screenWidth, App.screenHeight);
			needsResize = true;
		}
		App.applyClip(g, 2, 2);
		// Each paint uses up one frame of shake; while frames remain, drawing is offset by a
		// random amount up to shakeFx and shakeFy.
		if(shakeTime != 0 && --shakeTime != 0)
			g.translate(shakeFx != 0 ? App.randomInt(1, shakeFx) : 0, shakeFy != 0 ? App.randomInt(1, shakeFy) : 0);
		switch(state)
		{
		case 0:
			App.layoutReady = false;
			state = 2;
			return;
		case 2:
			return;
		case 6:
		case 7:
		case 8:
		case 10:
		{
			g.drawImage(bg, App.centerX, App.centerY, Graphics.VCENTER | Graphics.HCENTER);
			// mapOfsX and mapOfsY centre a map smaller than the view, and the bands around it are
			// filled.
			if(mapOfsX != 0 || mapOfsY != 0)
			{
				g.setColor(0x00243b);
				g.fillRect(0, 0, App.viewWidth, mapOfsY);
				g.fillRect(0, App.viewHeight - mapOfsY, App.viewWidth, mapOfsY);
				g.fillRect(0, 0, mapOfsX, App.viewHeight);
				g.fillRect(App.viewWidth - mapOfsX, 0, mapOfsX, App.viewHeight);
			}
			stageMap.drawBackdrop(g, mapOfsX, mapOfsY);
			stageMap.drawTiles(g, mapOfsX, mapOfsY);
			for(int j = 0; j < 5; j++)
			{
				layers[j].draw(g, -stageMap.scrollX + mapOfsX, -stageMap.y + mapOfsY);
				// Health bars go above layer 0 and below the other layers. An actor of kind 3 with
				// more than 1 health gets a 23-pixel bar; health 50 gives 11 yellow and 12 red
				// pixels.
				if(j == 0)
					for(int i = 0; i < 16; i++)
					{
						Sprite a;
						if((a = actors[i]) != null && a.kind == 3 && a.health > 1)
						{
							// health bar above the actor
							int x1 = (a.anchor.x >> 8) - stageMap.scrollX + mapOfsX - 12;
							int y1 = (a.anchor.y >> 8) - stageMap.y + mapOfsY - 50;
							int p = 23 * a.health / 100;
							g.setColor(0);
							g.drawRect(x1, y1, 24, 3);
							g.setColor(0xffff00);
							g.fillRect(x1 + 1, y1 + 1, p, 2);
							if(p != 23)
							{
								g.setColor(0xff0000);
								g.fillRect(x1 + p + 1, y1 + 1, 23 - p, 2);
							}
						}
					}
			}
			// The HUD is drawn without the shake offset.
			if(shakeTime != 0)
				g.translate(-g.getTranslateX(), -g.getTranslateY());
			sheet.drawFrame(g, 0, 0, 0, 0);
			font.drawChar(g, (char) ('0' + lives), 36, 7, 0);
			// levelName starts as '0-0' and gets the 1-based world and level digits.
			levelName[0] = (char) ('1' + world);
			levelName[2] = (char) ('1' + level);
			font.drawChars(g, levelName, App.centerX, 7, Graphics.HCENTER);
			drawNumber(g, score, 6, App.viewWidth - 4, 7, font);
			if(bossId != 0 && phase != 0 && state == 7)
			{
				// The boss bar is 160 pixels wide and centred; health 100 fills the 156-pixel
				// inside and health 50 fills 78.
				int barX = App.viewWidth - 160 >> 1;
				int pw = phase * 156 / 100;
				g.setColor(0);
				g.drawRect(barX, 30, 159, 9);
				g.drawRect(barX + 1, 31, 157, 7);
				g.setColor(0xffff00);
				g.fillRect(barX + 2, 32, pw, 6);
			}
			if(state == 8 && sub >= 3)
			{
				// A font's x field serves as its line height throughout this class.
				int bh = font.x + 4 >> 1;
				g.setColor(0x25418e);
				g.fillRect(0, App.centerY - bh, App.viewWidth, bh << 1);
				g.setColor(0x162d5a);
				g.fillRect(0, App.centerY - bh, App.viewWidth, 1);
				g.fillRect(0, App.centerY + bh, App.viewWidth, 1);
				font.drawString(g, App.appTexts[15] + ": " + bonus + "%", App.centerX, App.centerY, Graphics.HCENTER | Graphics.TOP);
				// The prompt blinks, shown for 8 frames of every 16.
				if(sub == 5 && (App.frameCount & 0xf) > 7)
					font.drawString(g, App.appTexts[0], App.centerX, App.viewHeight - 2, Graphics.HCENTER | Graphics.BOTTOM);
			}
			// bgScroll is the picture's bottom edge in 8.8, and the area above the picture is
			// blacked out.
			if(state == 10 && picture != null)
			{
				g.setColor(0);
				g.fillRect(0, 0, App.viewWidth, (bgScroll >> 8) - picture.getHeight() + 2);
				g.drawImage(picture, App.centerX, bgScroll >> 8, Graphics.HCENTER | Graphics.BOTTOM);
			}
			drawMessage(g);
			break;
		}
		default:
			break;
		}
		App.applyClip(g, 1, 1);
		g.drawImage(App.cornerImage, App.screenWidth - 1, App.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
		drawMenu(g);
		App.drawPauseOverlay(g, font, 0);
	}

	/**
	 * Keeps layer-3 children 0 to 4 on child 2, the player's anchor, by copying its position and
	 * facing; child 4 follows only while its frameIndex is -1 and otherwise keeps its own place.
	 */
	private void updatePlayerParts()
	{
		Sprite[] a;
		Sprite b = (a = layers[3].children)[2];
		for(int j = 4; j >= 0; j--)
		{
			if(a[j].state == 2 && (j != 4 || a[j].frameIndex == -1))
			{
				a[j].x = b.x;
				a[j].y = b.y;
				a[j].facing = b.facing;
			}
		}
	}

	/**
	 * Places the player at the start point in action 0. If the player was holding (flag 0x10000),
	 * each actor marked with flag 8 is unmarked, and the held item plays effect 110 and is
	 * removed.
	 */
	private void resetPlayer()
	{
		layers[3].children[1].state = 1;
		if(actors[0] == null)
			actors[0] = new Sprite(0, 0, 0, 0, 0, 0, 0, 0);
		Sprite a = actors[0];
		layers[3].children[3].state = 1;
		if((a.flags & 0x10000) != 0)
		{
			for(int i = 1; i < 16; i++)
				if(actors[i] != null && actors[i].kind != -1 && (actors[i].flags & 8) != 0)
					actors[i].flags &= ~8;
			playEffect(layers[2].children[heldItem], 110);
			layers[2].removeActor(heldItem);
		}
		a.attach(0, layers[3], 2);
		actors[0].setPos(startX, startY);
		setPlayerAction(0);
	}

	/**
	 * Sets the power-up mode after removing layer-3 children 0 and 4. Mode 10 adds animation 300
	 * as child 0. Mode 13 resets counter, which updateGame uses to give the player a second step
	 * each frame.
	 */
	private void setPlayerAction(int i)
	{
		layers[3].removeActor(0);
		layers[3].removeActor(4);
		switch(mode = (byte) i)
		{
		case 10:
			layers[3].addSprite(Sprite.loadTemplate(0), 0, 300, 0, 0, 0, 0, 1);
			return;
		case 13:
			counter = 0;
			break;
		default:
			break;
		}
	}

	/**
	 * Turns keys into player moves each frame. With canInput off, keys and a queued jump are
	 * dropped, but the rest still runs, so the player stops.
	 */
	private void updatePlayerInput()
	{
		Sprite a;
		if((a = actors[0]).health == 0)
			return;
		short k = MainCanvas.instance.keys;
		if(!canInput)
		{
			k = 0;
			jumpQueued = false;
		}
		if(!a.canMove())
			return;
		// scrollX is the horizontal speed, 1024 in 8.8 or 4 pixels; setMove gets 20 when a.state
		// is 0 and -1 otherwise.
		if((k & 0x404) != 0)
		{
			a.scrollX = -1024;
			if(a.state == 0)
				a.setMove(20, 1, 0);
			else
				a.setMove(-1, 1, -1);
		} else if((k & 0x808) != 0)
		{
			a.scrollX = 1024;
			if(a.state == 0)
				a.setMove(20, 0, 0);
			else
				a.setMove(-1, 0, -1);
		} else
		{
			// Letting go of the direction in state 0 while speed is left plays move 10 once.
			if(a.state == 0 && a.scrollX != 0)
				a.setMove(10, -1, 0);
			a.scrollX = 0;
		}
		// Jump allowance: in state 0 comboCount rests at comboMax - 1, a jump from state 0 sets it
		// to comboMax, and each jump uses one. With comboMax 2, a jump from state 0 leaves 1,
		// which allows one more jump before the count runs out.
		if(a.state == 0)
			comboCount = (byte) (comboMax - 1);
		if(a.frameIndex == 40 && (k & 0x101) != 0)
			jumpQueued = true;
		if(jumpQueued)
		{
			if(a.state == 0)
				comboCount = comboMax;
			if(comboCount != 0)
			{
				a.jump(3328);
				comboCount--;
			}
			jumpQueued = false;
		} else if((k & 0x202) != 0 && a.isGrounded(stageMap))
		{
			a.attack();
			MainCanvas.instance.keys &= ~0x202;
		}
		// This key re-arms canHitBoss, so each press can hurt the boss once; in mode 11 without a
		// held item it also adds animation 301 as child 4.
		if((k & 0x1010) != 0)
		{
			canHitBoss = true;
			a.stopMove();
			if(mode == 11 && (a.flags & 0x10000) == 0)
			{
				Sprite anc = actors[0].anchor;
				layers[3].addSprite(Sprite.loadTemplate(0), 4, 301, anc.x >> 8, anc.y >> 8, anc.facing, 0, 1);
			}
			MainCanvas.instance.keys &= ~0x1010;
		}
		// While the player stays on frame 10, spawnTimer counts down and at 0 plays move 200, 210
		// or 220; on any other frame, and after that move, the timer restarts at 64 to 96 frames.
		if(a.frameIndex == 10)
		{
			if(--spawnTimer != 0)
				return;
			a.setMove(200 + 10 * App.randomBelow(3), -1, -1);
		}
		spawnTimer = App.randomInt(64, 96);
	}

	/**
	 * Every live actor except the player thinks, in slot order.
	 */
	private void updateActorAi()
	{
		for(int i = 1; i < actors.length; i++)
		{
			Sprite a;
			if((a = actors[i]) != null && a.kind != -1)
				a.think(stageMap);
		}
	}

	/**
	 * Slot 0 is reserved for the player. Searches 1..15 for an empty or released (kind -1) slot
	 * and reuses its Sprite; returns -1 when all 15 are in use or layer 0 has no free child.
	 */
	public final int spawnActor(short id, int x, int y)
	{
		int i;
		for(i = 1; i < 16 && actors[i] != null && actors[i].kind != -1; i++)
			;
		if(i < 16)
		{
			Sprite spawnSpr;
			if((spawnSpr = actors[i]) == null)
				actors[i] = spawnSpr = new Sprite(0, 0, 0, 0, 0, 0, 0, 0);
			if(spawnSpr.create(id, layers[0], -1) == null)
				return -1;
			spawnSpr.setPos(x, y);
			// The layer sprite's tag holds the slot, which resolveCollisions uses to reach the
			// actor.
			spawnSpr.anchor.tag = i;
			// Actors spawned right of the map centre face direction 1.
			if(x > stageMap.vx << 7)
				spawnSpr.setFacing(1);
			return i;
		}
		return -1;
	}

	/**
	 * Adds effect animId at the centre of the actor's bounds. frameBounds is indexed by the
	 * actor's kind and is in 8.8, so the sum is shifted down to pixels afterwards.
	 */
	public final void playActorEffect(Sprite a, int animId)
	{
		int[] box = Sprite.frameBounds[a.kind];
		int x = a.anchor.x + (box[0] + box[2] >> 1) >> 8;
		int y = a.anchor.y + (box[1] + box[3] >> 1) >> 8;
		layers[4].addSprite(tiles, -1, animId, x, y, 0, 0, 1);
	}

	/**
	 * Works like playActorEffect but for a layer sprite, whose first hitbox is already in pixels
	 * and is added after the position is shifted.
	 */
	private void playEffect(Sprite a, int animId)
	{
		short[] ab = a.frame.boxes[0];
		int x = (a.x >> 8) + (ab[0] + ab[2] >> 1);
		int y = (a.y >> 8) + (ab[1] + ab[3] >> 1);
		layers[4].addSprite(tiles, -1, animId, x, y, 0, 0, 1);
	}

	private static void clearQueue()
	{
		for(int i = 9; i >= 0; i--)
			spawnQueue[i] = 0;
	}

	/**
	 * Spawns actor type 4 at (sx, sy) with the given speed. health 0 keeps it out of updateGame's
	 * count of enemies left, and shotDelay stores type: the owner's slot or a negative code.
	 * Returns the slot, or -1 when none is free.
	 */
	private int spawnProjectile(int type, int sx, int sy, int vx, int vy)
	{
		int idx;
		if((idx = spawnActor((short) 4, sx, sy)) != -1)
		{
			Sprite a;
			(a = actors[idx]).setVelocity(vx, vy, 32);
			a.health = 0;
			a.shotDelay = (byte) type;
		}
		return idx;
	}

	/**
	 * Spawns a projectile with a random speed: 1280 to 2560 sideways in either direction and 3840
	 * to 5120 upward. A type of 0 or more names the owner slot, which must still be kind 3 or
	 * nothing spawns. A negative type spawns at the top centre of the map, x being half the width
	 * in 8.8.
	 */
	private int spawnWave(int type)
	{
		int vx = App.randomInt(1280, 2560);
		int vy = App.randomInt(-5120, -3840);
		if(App.randomBelow(2) == 0)
			vx = -vx;
		if(type >= 0)
		{
			// spawn at the owner actor
			Sprite a;
			if((a = actors[type]).kind != 3)
				return -1;
			return spawnProjectile(type, a.anchor.x, a.anchor.y, vx, vy);
		}
		return spawnProjectile(type, stageMap.vx << 8 >> 1, 0, vx, vy);
	}

	/**
	 * Queues type t in the first free pair, to spawn after 32 to 80 frames; when all five pairs
	 * are busy the request is dropped.
	 */
	public static void queueSpawn(int t)
	{
		int qpos;
		for(qpos = 0; qpos < spawnQueue.length && spawnQueue[qpos] != 0; qpos += 2)
			;
		if(qpos < spawnQueue.length)
		{
			spawnQueue[qpos] = (byte) App.randomInt(32, 80);
			spawnQueue[qpos + 1] = (byte) t;
		}
	}

	/**
	 * While canUpdate is on, counts down each pending spawn and fires it at 0, which also frees
	 * its pair.
	 */
	private void tickQueuedSpawns()
	{
		if(!canUpdate)
			return;
		for(int j = 0; j < spawnQueue.length; j += 2)
			if(spawnQueue[j] != 0 && --spawnQueue[j] == 0)
				spawnWave(spawnQueue[j + 1]);
	}

	/**
	 * Applies the player's hit to actors[idx]. A kind-3 actor falls only at health 1 when the
	 * player holds nothing; otherwise it is left as it is. Other actors are knocked in the
	 * player's direction with a random jolt of up to 512.
	 */
	private void hitActor(int idx)
	{
		Sprite a;
		switch((a = actors[idx]).kind)
		{
		case 3:
			if(a.health == 1 && (actors[0].flags & 0x10000) == 0)
			{
				a.fall();
				return;
			}
			break;
		default:
		{
			int d = actors[0].getDirection();
			int jerk = App.randomInt(-512, 512);
			// While the player is holding, the push is half as hard and health is kept. If this
			// was the held actor (flag 8), the held item is unlocked by clearing 0x800000, which
			// is bit 0x80 of the item type, and thrown off. Near a wall it goes away from the
			// wall: within 32 pixels of the left edge it moves right, within 32 of the right edge
			// it moves left.
			if((actors[0].flags & 0x10000) != 0 && a.kind != 10)
			{
				a.setVelocity(d * 10 * 256 + jerk, -2048 + jerk, 32);
				if((a.flags & 8) != 0)
				{
					Sprite b = layers[2].children[heldItem];
					b.tag &= ~0x800000;
					if(b.x < 8192)
						d = -1;
					else if(b.x > stageMap.vx - 32 << 8)
						d = 1;
					b.vx = -d * 4 * 256;
					b.kind = -3072;
					a.flags &= ~8;
				}
				break;
			}
			// A full hit knocks the actor 20 pixels (times 256) sideways and sets health 0; kind
			// 10 also loses flag 4.
			a.setVelocity(d * 20 * 256 + jerk, -3584 + jerk, 32);
			a.health = 0;
			if(a.kind == 10)
			{
				a.flags &= ~4;
				return;
			}
			break;
		}
		}
	}

	/**
	 * Checks the player against layers 0 to 2. Layers 0 and 1 can hurt and be hit only in state 7,
	 * and layer 1 is skipped once the boss is down; layer 2 holds pickups. Children are walked
	 * from the last one, and the checks stop if the player loses its hitbox. On layer 0 a tag of 0
	 * or more is an actor's slot, and negative tags are handled by value.
	 */
	private void resolveCollisions()
	{
		Sprite mc = actors[0].anchor;
		Sprite boss = bossId != 0 ? layers[1].children[bossIndex] : null;
		if(mc.frame.boxes == null)
			return;
		for(int i = 0; i < 5; i++)
		{
			if(i == 1 && phase == 0)
				continue;
			Sprite[] list = layers[i].children;
			int hit = 0;
			switch(i)
			{
			case 0:
			case 1:
				if(state == 7)
					hit = 3;
				break;
			case 2:
				hit = 4;
				break;
			default:
				break;
			}
			if(hit == 0)
				continue;
			for(int j = list.length - 1; j >= 0; j--)
			{
				Sprite b2;
				if((b2 = list[j]).state != 2)
					continue;
				int idx = b2.tag;
				if(i == 0)
				{
					if(b2.tag >= 0)
					{
						// An actor on frame 100 touching the boss body is removed and deals 10.
						if(bossId != 0 && phase != 0 && actors[idx].frameIndex == 100 && checkHit(b2, 0, boss, 0))
						{
							playEffect(b2, 100);
							actors[idx].kind = -1;
							layers[0].removeActor(j);
							handleBossHit(10);
						}
					} else if(b2.tag == -3 && (b2.x >> 8 < -16 || b2.x >> 8 > stageMap.vx + 16))
					{
						layers[i].removeActor(j);
						continue;
					}
				}
				if(b2.frame == null || b2.frame.boxes == null)
					continue;
				// Hurt test: the player's box set 0 against the sprite's set 1, skipped while the
				// player's flip is 1.
				if((hit & 1) != 0 && actors[0].flip != 1 && checkHit(mc, 0, b2, 1))
				{
					Sprite mg = actors[0];
					int side = mc.x - b2.x > 0 ? 1 : -1;
					int duration = 0;
					if(idx >= 0)
					{
						int m = actors[idx].kind;
						// Outside mode 10, touching an actor other than kinds 10 and 11 while
						// empty-handed grabs it: the player gets flag 0x10000, the actor gets flag
						// 8, and an item of type 150 is placed at it. Type 150 has bit 0x80 set,
						// so it is neither picked up nor moved until hitActor clears that bit. Any
						// other touch sets the player's health to 0.
						if(mode != 10)
						{
							if((mg.flags & 0x10000) == 0 && m != 10 && m != 11)
							{
								mg.flags |= 0x10000;
								actors[idx].flags |= 8;
								heldItem = spawnItem(actors[idx].anchor.x >> 8, actors[idx].anchor.y >> 8, 0, 0, 150, 0);
							} else
								mg.health = 0;
							duration = 16;
						}
					} else
						switch(b2.tag)
						{
						case -4:
						case -2:
							duration = 16;
							mg.health = 0;
							break;
						case -3:
							duration = 16;
							layers[4].addSprite(tiles, -1, 110, (b2.x >> 8) + b2.anchorDx, (b2.y >> 8) + b2.anchorDy, 0, 0, 1);
							layers[i].removeActor(j);
							side = b2.vx > 0 ? 1 : -1;
							if(mode != 10)
								mg.health = 0;
							break;
						default:
							break;
						}
					// Knockback away from the source is (8, -6) times 256 if the player survives
					// and (16, -12) if not. Any hit ends the power-up mode.
					if(mode != 10)
						mg.setVelocity((mg.health != 0 ? 8 : 16) * side * 256, (mg.health != 0 ? -6 : -12) * 256, duration);
					else
						mg.setAction(1, 32);
					setPlayerAction(0);
					// The action change can leave the player without hitboxes, and that ends the
					// checks.
					if(mc.frame == null || mc.frame.boxes == null)
						return;
				}
				// Hit test: the player's box set 1, or that of layer-3 child 4, against the
				// sprite's set 0.
				if((hit & 2) != 0 && (checkHit(mc, 1, b2, 0) || checkHit(layers[3].children[4], 1, b2, 0)))
				{
					switch(i)
					{
					case 0:
						if(idx >= 0 && actors[idx].health != 0)
							hitActor(idx);
						break;
					case 1:
						// The boss body (tag -2) takes 5 only when the player holds nothing and
						// canHitBoss is set; it then needs a re-arm.
						if(b2.tag == -2 && (actors[0].flags & 0x10000) == 0 && canHitBoss)
						{
							handleBossHit(5);
							canHitBoss = false;
						}
						break;
					default:
						break;
					}
				}
				int p;
				// item pickup
				if((hit & 4) != 0 && checkHit(mc, 0, b2, 0) && i == 2 && ((p = b2.tag >>> 16) & 0x80) == 0)
				{
					playEffect(b2, 110);
					layers[2].removeActor(j);
					switch(p)
					{
					case 10:
						setPlayerAction(10);
						break;
					case 11:
						setPlayerAction(11);
						break;
					case 12:
						// Each live actor of kind 5 or more, other than kinds 3 and 10, is tossed
						// upward, and the screen shakes vertically for 5 frames.
						for(int slot = 0; slot < 16; slot++)
						{
							Sprite s;
							if((s = actors[slot]) != null && s.kind >= 5 && s.health != 0 && s.kind != 3 && s.kind != 10)
								s.setVelocity(0, App.randomInt(-3840, -2560), 48);
						}
						setShake(5, 0, 4);
						break;
					case 13:
						setPlayerAction(13);
						break;
					case 19:
						if(lives < 9)
							lives++;
						break;
					case 20:
						score += 200;
						break;
					case 21:
						score += 300;
						break;
					case 22:
						actors[0].flags &= ~0x10000;
						actors[0].resetState();
						break;
					default:
						score += 50;
						break;
					}
				}
			}
		}
	}

	/**
	 * Before a level that uses the scrolled hand-over (keepMap), saves the camera and copies the
	 * current map's cells, columns times rows, to the end of the 1024-cell tile buffer, so loading
	 * the next map at the start leaves them intact. The copy runs from the last cell down. The old
	 * and new maps together must fit in 1024 cells.
	 */
	void saveScroll()
	{
		if(!keepMap)
			return;
		scrollPosX = stageMap.scrollX;
		scrollPosY = stageMap.y;
		savedRows = stageMap.kind;
		savedCount = stageMap.flags * stageMap.kind;
		// keep the current tiles at the end of the buffer
		for(int i = savedCount - 1, d = 1023; i >= 0; i--, d--)
		{
			stageMap.tiles[d] = stageMap.tiles[i];
			stageMap.tileFlags[d] = stageMap.tileFlags[i];
		}
	}

	/**
	 * Aims the camera at the player start, half a view left of it and clamped. Without keepMap it
	 * jumps there. With keepMap the saved cells are appended after the new map's rows, the map
	 * grows by the saved rows, and the camera starts at the old position moved down by the new
	 * height, so the old view shows unchanged and scrollMap then moves up. For example, a 10-row
	 * new map and an old camera y of 40 start the camera at 200.
	 */
	private void applyScroll()
	{
		targetScrollX = stageMap.clampScroll((startX >> 8) - (stageMap.x >> 1));
		targetScrollY = stageMap.scrollY;
		if(!keepMap)
		{
			stageMap.setScroll(targetScrollX, targetScrollY, false, true);
			return;
		}
		for(int i = stageMap.flags * stageMap.kind, d = 1024 - savedCount; d < 1024; i++, d++)
		{
			stageMap.tiles[i] = stageMap.tiles[d];
			stageMap.tileFlags[i] = stageMap.tileFlags[d];
		}
		scrollPosY += stageMap.height;
		levelRows = stageMap.kind;
		stageMap.kind += savedRows;
		stageMap.height = stageMap.kind * 16;
		stageMap.setViewport(stageMap.x, stageMap.tag);
		stageMap.setScroll(scrollPosX, scrollPosY, false, true);
	}

	/**
	 * Moves the camera 8 pixels per axis each call toward the target. On arrival the map is cut
	 * back to the new level's rows and keepMap is cleared. Returns true when no hand-over is
	 * running.
	 */
	private boolean scrollMap()
	{
		if(!keepMap)
			return true;
		scrollPosX = App.approach(scrollPosX, targetScrollX, 8);
		scrollPosY = App.approach(scrollPosY, targetScrollY, 8);
		stageMap.setScroll(scrollPosX, scrollPosY, false, false);
		if(stageMap.scrollX == targetScrollX && stageMap.y == targetScrollY)
		{
			stageMap.kind = levelRows;
			stageMap.height = stageMap.kind * 16;
			stageMap.setViewport(stageMap.x, stageMap.tag);
			stageMap.setScroll(scrollPosX, scrollPosY, false, true);
			keepMap = false;
			return true;
		}
		return false;
	}

	/**
	 * Runs one game frame. An open menu takes the whole frame. Otherwise state picks the step: 2
	 * and 3 free the old level and load the backdrop, 4 builds the level and its spawns, 6 plays
	 * the title message while the hand-over scrolls, and 7, 8 and 10 run the world, with level
	 * clear and game over as sub-steps counted by sub.
	 */
	public void updateGame()
	{
		if(App.updatePauseState())
			return;
		// The menu returns false only when a level was picked, which falls through into state 3
		// below.
		if(menuItems != null && processMenuInput())
			return;
		short k = MainCanvas.instance.keys;
		switch(state)
		{
		case 0:
			return;
		case 2:
			keepMap = false;
			state = 3;
			return;
		case 3:
			// Frees everything the previous level loaded before the new backdrop loads; updates
			// and input stay off until the title message ends.
			Sprite.clearAll();
			releaseBoss();
			System.gc();
			canUpdate = false;
			canInput = false;
			loadBackground("/bg" + (world + 1));
			state = 4;
			break;
		case 4:
			// bossId and spawnCount are zeroed, so they are non-zero below only if they are set
			// while the level loads.
			bossId = 0;
			spawnCount = 0;
			for(int i = 0; i < 5; i++)
				layers[i].clear();
			// Slots are marked free (kind -1) rather than dropped, so their Sprites get reused.
			for(int i = 0; i < 16; i++)
				if(actors[i] != null)
					actors[i].kind = -1;
			actors[1] = new Sprite(0, 0, 0, 0, 0, 0, 0, 0).attach(1, layers[0], 0);
			elapsed = 0;
			saveScroll();
			stageMap.loadLevel(world + 1, level + 1);
			stageMap.setViewport(App.viewWidth, App.viewHeight);
			applyScroll();
			if(!keepMap)
			{
				// A map smaller than the view is centred; a 160-pixel map in a 240-pixel view gets
				// an offset of 40. During a hand-over the offsets from the previous level stay.
				mapOfsX = stageMap.vx < App.viewWidth ? App.viewWidth - stageMap.vx >> 1 : 0;
				mapOfsY = stageMap.height < App.viewHeight ? App.viewHeight - stageMap.height >> 1 : 0;
			}
			resetPlayer();
			actors[1].setPos(startX, startY);
			clearQueue();
			// Each kind-3 actor gets one queued projectile after the level starts.
			for(int i = 0; i < 16; i++)
				if(actors[i] != null && actors[i].kind == 3)
					queueSpawn(i);
			if(bossId != 0)
			{
				// The high nibble of bossId turns on altMode and the low one is the boss number;
				// for example, 0x12 is boss 2 with altMode.
				altMode = (bossId & 0xf0) != 0;
				bossId &= 0xf;
				loadBoss(bossId);
				beginBossFight();
			}
			// spawnCount queues that many top-centre projectiles, with their templates loaded
			// first.
			if(spawnCount != 0)
			{
				Sprite.loadTemplate(4);
				Sprite.loadTemplate(5);
				for(int i = 0; i < spawnCount; i++)
					queueSpawn(-3);
			}
			jumpQueued = false;
			// comboMax 2 allows two jumps before landing.
			comboMax = 2;
			spawnTimer = App.randomInt(64, 96);
			setMessage(App.appTexts[12], (world + 1) + "-" + (level + 1), 0, App.centerY);
			MainCanvas.instance.keys = 0;
			state = 6;
			break;
		case 6:
			processMenuInput();
			stageMap.advance();
			for(int i = 0; i < 5; i++)
				layers[i].update();
			updatePlayerParts();
			// Play starts only when the hand-over has finished and the title message has slid
			// away.
			if(scrollMap() && !updateMessage(true))
			{
				canUpdate = true;
				canInput = true;
				MainCanvas.instance.keys = 0;
				state = 7;
			}
			// falls through
		case 5:
			if(needsResize)
			{
				stageMap.setViewport(App.viewWidth, App.viewHeight);
				stageMap.setScroll(stageMap.scrollX, stageMap.y, false, true);
				needsResize = false;
			}
			break;
		case 7:
		case 8:
		case 10:
		{
			// A set respawnTimer brings the player back at the start, with action 1 and an effect,
			// when it runs out.
			if(respawnTimer != 0 && --respawnTimer == 0)
			{
				resetPlayer();
				actors[0].setAction(1, 32);
				playActorEffect(actors[0], 100);
			}
			processMenuInput();
			stageMap.advance();
			updateItems();
			runScript();
			for(int i = 0; i < 5; i++)
				layers[i].update();
			updatePlayerInput();
			updateActorAi();
			// Live enemies are actors not of kind 0 or 1 that have health left, plus one for an
			// active boss; a count of zero ends the level.
			int acount = 0;
			for(int i = 0; i < actors.length; i++)
			{
				Sprite a;
				if((a = actors[i]) != null && a.kind != -1)
				{
					a.moveIn(stageMap);
					if(a.kind != 0 && a.kind != 1 && a.health != 0)
						acount++;
				}
			}
			if(bossId != 0)
				acount++;
			resolveCollisions();
			updatePlayerParts();
			// In mode 13 counter is always 0 here, so the player moves and is checked for
			// collisions twice every frame.
			if(mode == 13 && ++counter == 1)
			{
				updatePlayerInput();
				actors[0].moveIn(stageMap);
				resolveCollisions();
				counter = 0;
			}
			// The camera centres on the player, with different setScroll flags right after a
			// resize.
			if(needsResize)
			{
				stageMap.setViewport(App.viewWidth, App.viewHeight);
				needsResize = false;
				stageMap.setScroll((actors[0].anchor.x >> 8) - (stageMap.x >> 1), (actors[0].anchor.y >> 8) - (stageMap.tag >> 1), false, true);
			} else
			{
				stageMap.setScroll((actors[0].anchor.x >> 8) - (stageMap.x >> 1), (actors[0].anchor.y >> 8) - (stageMap.tag >> 1), true, false);
			}
			tickQueuedSpawns();
			if(state == 7 && acount == 0)
			{
				// Clearing the fifth level of a world unlocks the next world, up to the fifth, and
				// saves it.
				if(level == 4 && world + 1 > App.highestWorld && world + 1 < 5)
				{
					App.highestWorld = world + 1;
					App.saveSettings();
				}
				countdown = 80;
				state = 8;
				sub = 0;
			}
			// Losing the last life during play starts game over and saves a new best score.
			if(lives == 0 && state == 7)
			{
				state = 10;
				sub = 0;
				if(score > App.bestScore)
				{
					App.bestScore = score;
					App.saveSettings();
				}
			}
			if(state == 8)
			{
				// Level clear: sub 0 stops the enemies and spawns, 1 waits 80 frames and shows the
				// clear message, 2 waits for the message and works out the bonus, 3 waits 32
				// frames or a key, 4 counts the bonus into the score, and 5 waits for confirm.
				switch(sub)
				{
				case 0:
					for(int i = 1; i < 16; i++)
					{
						Sprite a;
						if((a = actors[i]) != null && a.kind != -1)
							a.stop();
					}
					canUpdate = false;
					sub++;
					break;
				case 1:
					if(--countdown == 0)
					{
						canInput = false;
						setMessage(App.appTexts[13], App.appTexts[14], 32, App.centerY);
						sub++;
					}
					break;
				case 2:
					if(!updateMessage(true))
					{
						countdown = 32;
						// The bonus percent is 100 minus elapsed as a share of parTime, worked in
						// 8.8; elapsed 300 with parTime 600 gives 50.
						bonus = 25600 - (elapsed << 8) * 25600 / (stageMap.parTime << 8) >> 8;
						sub++;
					}
					break;
				case 3:
					if(--countdown != 0 && k == 0)
						break;
					sub++;
					break;
				// Adds 10 points per bonus point, one point per frame, and a key adds the rest at
				// once; a bonus of 50 adds 500.
				case 4:
					if(k == 0)
					{
						if(bonus != 0)
						{
							score += 10;
							bonus--;
							break;
						}
						sub++;
						break;
					}
					score += 10 * bonus;
					bonus = 0;
					sub++;
					MainCanvas.instance.keys = 0;
					break;
				case 5:
					if((k & 0x1010) != 0)
					{
						// The next level in the same world keeps the map for the scrolled
						// hand-over. After level 5 the next world starts fresh, and after world 5
						// the ending comic plays and then returns to the main screen.
						if(++level > 4)
						{
							if(++world < 5)
							{
								level = 0;
								keepMap = false;
							} else
							{
								MainCanvas.instance.setScreen(new GameScreen("/ending", endingScript, App.mainScreen));
							}
						} else
							keepMap = true;
						state = 3;
					}
					break;
				default:
					break;
				}
			}
			if(state == 10)
			{
				// Game over: wait 32 frames, drop the picture, show the message once it settles,
				// wait 16 frames and return to the main screen.
				switch(sub)
				{
				case 0:
					canInput = false;
					countdown = 32;
					sub++;
					break;
				case 1:
					if(--countdown == 0)
					{
						bgScroll = 0;
						scrollAccel = 0;
						picture = MainCanvas.instance.loadImage("/gameover");
						sub++;
					}
					break;
				case 2:
					// drop the game over image and let it bounce
					if((scrollAccel += 512) > 3840)
						scrollAccel = 3840;
					// Gravity adds 512 a frame, up to 3840. At the bottom the speed is halved and
					// reversed, and below 256 it becomes 0, so a landing at 3840 bounces back at
					// 1920, then less each time until the picture rests.
					if((bgScroll += scrollAccel) >= App.viewHeight << 8 && scrollAccel > 0)
					{
						bgScroll = App.viewHeight << 8;
						if((scrollAccel >>= 1) < 256)
							scrollAccel = 0;
						scrollAccel = -scrollAccel;
					}
					if(bgScroll == App.viewHeight << 8 && scrollAccel == 0)
					{
						setMessage(App.appTexts[8], App.appTexts[9], 0, App.viewHeight - picture.getHeight() >> 1);
						sub++;
					}
					break;
				case 3:
					if(!updateMessage(true))
					{
						countdown = 16;
						sub++;
					}
					break;
				case 4:
					if(--countdown == 0)
					{
						picture = null;
						MainCanvas.instance.setScreen(App.mainScreen);
					}
					break;
				default:
					break;
				}
			}
			break;
		}
		default:
			break;
		}
		App.frameCount++;
	}

	/**
	 * Starts a shake lasting time frames and, when vibration is on, vibrates for 100*time/5, so 5
	 * frames give 100.
	 */
	public static void setShake(int time, int sx, int sy)
	{
		if(App.vibration)
			MainCanvas.instance.vibrate(100 * time / 5);
		shakeTime = (byte) time;
		shakeFx = (byte) sx;
		shakeFy = (byte) sy;
	}

	/**
	 * Adds an item on layer 2 whose tag packs type in the high 16 bits and life in the low 16. Its
	 * animation is type & 0x7f, and bit 0x80 of type locks it; a life of 0 never expires. Returns
	 * the layer index.
	 */
	public final int spawnItem(int x, int y, int vx, int vy, int type, int life)
	{
		short idx = layers[2].addSprite(tiles, -1, type & 0x7f, x, y, 0, type << 16 | life, 1);
		layers[2].moveBullet(idx, vx, vy);
		return idx;
	}

	/**
	 * Moves unlocked items each frame: counts down their life and removes them with an effect at
	 * 0; otherwise applies gravity and moves their hitbox through the map.
	 */
	private void updateItems()
	{
		Sprite[] list;
		for(int j = (list = layers[2].children).length - 1; j >= 0; j--)
		{
			Sprite b2;
			if((b2 = list[j]).state != 2 || (b2.tag >>> 16 & 0x80) != 0)
				continue;
			// the low 16 bits of the tag count down the item's lifetime
			if((b2.tag & 0xffff) != 0 && (--b2.tag & 0xffff) == 0)
			{
				playEffect(b2, 110);
				layers[2].removeActor(j);
			} else
			{
				short[] ab = b2.frame.boxes[0];
				int oldX = tmpRect[0] = b2.x + (ab[0] << 8);
				int oldY = tmpRect[1] = b2.y + (ab[1] << 8);
				tmpRect[2] = b2.x + (ab[2] << 8);
				tmpRect[3] = b2.y + (ab[3] << 8);
				// kind serves as the item's vertical speed: +512 a frame, capped at 3840.
				if((b2.kind += 512) > 3840)
					b2.kind = 3840;
				int idx;
				if((idx = stageMap.moveRect(tmpRect, b2.vx, b2.kind, false)) != 0)
				{
					b2.x = tmpRect[0] - (ab[0] << 8);
					b2.y = tmpRect[1] - (ab[1] << 8);
					// The speeds become the distance actually moved before the blocked axes are
					// zeroed.
					b2.vx = tmpRect[0] - oldX;
					b2.kind = tmpRect[1] - oldY;
					// moveRect's result bits: 1 or 2 stop horizontal motion, 4 or 8 stop vertical
					// motion, and 8 also stops horizontal motion.
					if((idx & 3) != 0)
						b2.vx = 0;
					if((idx & 0xc) != 0)
					{
						b2.kind = 0;
						if((idx & 8) != 0)
							b2.vx = 0;
					}
				}
			}
		}
	}

	/**
	 * Sets up a one- or two-line banner that slides in from off the left edge to the centre,
	 * waits, and slides off the right; frames is the wait, and 0 means until a key. The start is
	 * minus the widest line's width, so the text begins hidden, and messageSpan is the exit
	 * distance that scales the banner's height.
	 */
	private void setMessage(String line1, String line2, int frames, int y)
	{
		message1 = line1;
		int p = font.textWidth(line1);
		int p2;
		if(line2 != null)
		{
			message2 = line2;
			p2 = font.textWidth(line2);
		} else
			p2 = 0;
		int start = messageX = -Math.max(p, p2);
		messageEnd = App.viewWidth - start;
		messageDelay = frames;
		messageY = y;
		selected = 1;
		messageSpan = Math.abs(messageEnd - App.centerX);
	}

	/**
	 * Advances the banner: selected 1 slides it in by up to 30 pixels a frame, 2 waits, 3 slides
	 * it out. Returns false only on the frame it finishes, after clearing the text. With animate
	 * set, a key ends a wait of 0.
	 */
	private boolean updateMessage(boolean animate)
	{
		switch(selected)
		{
		case 1:
			messageX = App.approach(messageX, App.centerX, 30);
			if(messageX == App.centerX)
			{
				// Keys pressed during the slide are dropped, so only a later press ends the wait.
				if(messageDelay == 0)
					MainCanvas.instance.keys = 0;
				selected = 2;
			}
			break;
		case 2:
			if(messageDelay == 0)
			{
				if(animate && MainCanvas.instance.keys != 0)
					selected = 3;
				break;
			}
			if(--messageDelay == 0)
				selected = 3;
			break;
		case 3:
			messageX = App.approach(messageX, messageEnd, 30);
			if(messageX == messageEnd)
			{
				message2 = null;
				message1 = null;
				return false;
			}
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * The banner height shrinks with distance from the centre: band = (messageSpan - |messageX -
	 * centreX|) * (lineheight - 4) / messageSpan. It is full at the centre and 0 at the ends,
	 * where nothing is drawn.
	 */
	private void drawMessage(Graphics g)
	{
		if(message1 != null)
		{
			int band;
			if((band = (messageSpan - Math.abs(messageX - App.centerX)) * (font.x - 4) / messageSpan) == 0)
				return;
			int y = messageY - (font.x >> 1) - (band >> 1);
			g.setColor(0x25418e);
			g.fillRect(0, y, App.viewWidth, band);
			g.setColor(0x162d5a);
			g.fillRect(0, y, App.viewWidth, 1);
			g.fillRect(0, y + band - 1, App.viewWidth, 1);
			font.drawString(g, message1, messageX, messageY, 1 | (message2 != null ? 32 : 16));
			if(message2 != null)
			{
				y = messageY + (font.x >> 1) - (band >> 1);
				g.setColor(0x25418e);
				g.fillRect(0, y, App.viewWidth, band);
				g.setColor(0x162d5a);
				g.fillRect(0, y, App.viewWidth, 1);
				g.fillRect(0, y + band - 1, App.viewWidth, 1);
				// The second line is drawn at viewWidth - messageX, so it mirrors the first and
				// enters from the right.
				font.drawString(g, message2, App.viewWidth - messageX, messageY, 1);
			}
		}
	}

	/**
	 * Opens the in-game menu on row 0 with ra rows, or with every text when ra is 0. The width is
	 * that of the widest text, not only the shown rows, and the height is rows times line height;
	 * the level picker starts at the current world and level.
	 */
	private void setMenu(String[] title, int ra)
	{
		selectedRow = 0;
		menuItemCount = ra != 0 ? ra : title.length;
		menuItems = title;
		menuCols = 0;
		for(int val = 0; val < menuItems.length; val++)
		{
			int p;
			if((p = font.textWidth(title[val])) > menuCols)
				menuCols = p;
		}
		menuRows = menuItemCount * font.x;
		selectedLevel = world * 5 + level;
	}

	/**
	 * Closes the menu and returns the row it closed on.
	 */
	private int consumeSelection()
	{
		menuItems = null;
		return selectedRow;
	}

	private void selectPrev()
	{
		if(--selectedRow < 0)
			selectedRow = menuItemCount - 1;
	}

	private void selectNext()
	{
		if(++selectedRow >= menuItemCount)
			selectedRow = 0;
	}

	/**
	 * Row 1 gets the current volume word from texts 6 to 9, and row 3 the chosen level as
	 * world-level; selectedLevel 7 shows 2-3.
	 */
	private String getMenuLabel(int row)
	{
		String item = menuItems[row];
		switch(row)
		{
		case 1:
			item = item + ' ';
			switch(App.volume)
			{
			case 0:
				item += menuItems[6];
				break;
			case 20:
				item += menuItems[7];
				break;
			case 55:
				item += menuItems[8];
				break;
			case 100:
				item += menuItems[9];
				break;
			default:
				break;
			}
			break;
		case 3:
			item += " " + (selectedLevel / 5 + 1) + "-" + (selectedLevel % 5 + 1);
			break;
		default:
			break;
		}
		return item;
	}

	/**
	 * Draws the menu box centred on the screen with the selected row highlighted, and restores the
	 * colour afterwards.
	 */
	private void drawMenu(Graphics g)
	{
		if(menuItems == null)
			return;
		int color = g.getColor();
		int x = App.screenWidth - menuCols >> 1;
		int y = App.screenHeight - menuRows >> 1;
		g.setColor(0x224488);
		g.fillRect(x, y, menuCols + 2, menuRows + 2);
		g.setColor(0x112255);
		g.drawRect(x, y, menuCols + 1, menuRows + 1);
		x++;
		y++;
		int cx = x + (menuCols >> 1);
		for(int i = 0; i < menuItemCount; i++)
		{
			if(i == selectedRow)
			{
				g.setColor(0x367d9a);
				g.fillRect(x, y, menuCols, font.x);
			}
			font.drawString(g, getMenuLabel(i), cx, y, 1);
			y += font.x;
		}
		g.setColor(color);
	}

	/**
	 * Menu role: screenType -1, and type is not used; phase 0 makes the first paint move to phase
	 * 1.
	 */
	public GameScreen(int type)
	{
		screenType = -1;
		phase = 0;
		selected = 0;
		index = 0;
	}

	/**
	 * On reactivation past the sound question, the menu music restarts; from phase 8 on, the main
	 * list is rebuilt with its selection. Prompts are hidden and the blink counter is cleared.
	 */
	public final boolean enterTitle()
	{
		if(phase > 3)
			App.playMusic("/menu.mid", -1);
		if(phase >= 8)
			setupList(0, 5, selected);
		altMode = false;
		setPrompts(null, null, null);
		step = 0;
		App.layoutReady = false;
		return true;
	}

	/**
	 * For the non-comic roles, screenType -1 is the menu and any other value is the game; the
	 * other on* and *Screen methods split the same way.
	 */
	public boolean onActivate()
	{
		if(screenType != -1)
			return startGame();
		return enterTitle();
	}

	public final void stopMenu()
	{
		App.stopMusic();
	}

	public void onRelease()
	{
		if(screenType != -1)
		{
			stopGame();
			return;
		}
		stopMenu();
	}

	/**
	 * Loads what the current menu phase needs. Phases 2 and 6 load only their own files, 7 adds
	 * the title images, and 8 and later also load the list frames, menu texts and labels.
	 * Exceptions are caught and ignored.
	 */
	public void loadScreenAssets()
	{
		System.gc();
		try
		{
			switch(phase)
			{
			case 2:
				menuItems = App.loadTextFile("/lang", null, 0);
				return;
			case 6:
				previewImage = MainCanvas.instance.loadImage("/develop");
				previewImage2 = MainCanvas.instance.loadImage("/anyplays");
				return;
			case 7:
				previewImage = MainCanvas.instance.loadImage("/amy");
				previewImage2 = MainCanvas.instance.loadImage("/gato");
				break;
			default:
				break;
			}
			if(phase >= 7)
			{
				picture = MainCanvas.instance.loadImage("/title");
				bg = MainCanvas.instance.loadImage("/title_bg");
			}
			if(phase >= 8)
			{
				labels = new String[30];
				stageMap = new Sprite(0, 0, 0, 0).readData("/menu.s");
				menuTexts = App.loadTextFile(App.basePath + "/menu.txt", null, 0);
				if(itemMap == null)
					itemMap = new byte[16];
				// entry 4 is skipped and its text removed
				byte next = 0;
				// Removes entry 4 by shifting the later texts down one place. itemMap turns an
				// original entry number into its position in menuTexts, and gives -1 for entry 4.
				for(int i = 0; i < 16; i++)
				{
					// For example, itemMap[3] is 3, itemMap[5] is 4 and itemMap[15] is 14;
					// menuTexts must hold at least 16 entries for the copy.
					if(i == 4)
					{
						itemMap[i] = -1;
						System.arraycopy(menuTexts, next + 1, menuTexts, next, 16 - next - 1);
					} else
						itemMap[i] = next++;
				}
			}
		} catch(Exception e)
		{
		}
	}

	public final void loadMenu()
	{
		super.load();
		sheet = App.font;
		yesButton = MainCanvas.instance.loadImage("/si");
		noButton = MainCanvas.instance.loadImage("/no");
		loadScreenAssets();
	}

	public void loadScreen()
	{
		if(screenType != -1)
		{
			loadGame();
			return;
		}
		loadMenu();
	}

	/**
	 * Frees what loadScreenAssets loaded for the current phase; phase 8 also drops the labels and
	 * then, like phase 10, the list data.
	 */
	public void releaseScreenAssets()
	{
		switch(phase)
		{
		case 2:
			App.clearArray(menuItems);
			break;
		case 6:
			previewImage2 = null;
			previewImage = null;
			break;
		case 7:
			previewImage2 = null;
			previewImage = null;
			break;
		case 8:
			App.clearArray(labels);
			labels = null;
			// falls through
		case 10:
			stageMap.unloadData();
			stageMap = null;
			itemMap = null;
			App.clearArray(menuTexts);
			menuTexts = null;
			break;
		default:
			break;
		}
		System.gc();
	}

	public final void unloadMenu()
	{
		super.unload();
		noButton = null;
		yesButton = null;
		releaseScreenAssets();
	}

	public void onFree()
	{
		if(screenType != -1)
		{
			unloadGame();
			return;
		}
		unloadMenu();
	}

	public final void setMenuFocus(boolean focused)
	{
		App.setFocus(focused);
	}

	public void setScreenFocus(boolean focused)
	{
		if(screenType != -1)
		{
			setGameFocus(focused);
			return;
		}
		setMenuFocus(focused);
	}

	public final void keyMenu(int key)
	{
	}

	public void keyScreen(int key)
	{
		if(screenType != -1)
		{
			keyGame(key);
			return;
		}
		keyMenu(key);
	}

	/**
	 * Gives the y of the first list row. Here selectedLevel holds the list area height, rows are
	 * 40 pixels apart, and the list is (rows - 1) * 40 + 28 tall. A taller list scrolls by
	 * messageEnd. A shorter one uses 105 plus half the spare space; with an area of 191 and three
	 * rows that is 105 + (191 - 80) / 2 = 160.
	 */
	public int listOffset()
	{
		int count;
		if(((count = phase == 8 ? counter : App.highestWorld + 1) - 1) * 40 + 28 > selectedLevel)
			return 119 - messageEnd + 1;
		return 105 + (selectedLevel - (count - 1) * 40) / 2;
	}

	public void drawTitle(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, App.screenWidth, App.screenHeight);
		g.drawImage(bg, App.screenCenterX, App.screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
		g.drawImage(picture, App.screenCenterX, 0, Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * Draws the rows clipped to the list area below y 105. The highlighted frame marks the
	 * selected entry in phase 8 or the chosen world in phase 9, and it blinks while a confirm is
	 * pending (step non-zero).
	 */
	public void drawList(Graphics g)
	{
		int count = phase == 8 ? counter : App.highestWorld + 1;
		posY = listOffset();
		g.setClip(0, 105, App.screenWidth, selectedLevel);
		int y = posY;
		short[] ab = stageMap.frames[0].boxes[0];
		int textX = App.screenCenterX + (ab[0] + ab[2] >> 1);
		for(int i = 0; i < count; i++)
		{
			String s = labels[i];
			int frame = 0;
			if((phase == 8 && i == selected || phase == 9 && i == world) && (step == 0 || (App.frameCount & 3) > 1))
				frame = 1;
			stageMap.drawFrame(g, frame, App.screenCenterX, y, 0);
			sheet.drawString(g, s, textX, y, Graphics.HCENTER | Graphics.TOP);
			y += 40;
		}
		g.setClip(0, 0, App.screenWidth, App.screenHeight);
	}

	/**
	 * Hiding while text is shown sets the back key, so the next update closes the text.
	 */
	public final void hideMenu()
	{
		App.layoutReady = false;
		if(phase == 10)
			MainCanvas.instance.keys |= 0x4000;
	}

	public void onPause()
	{
		if(screenType != -1)
		{
			hideGame();
			return;
		}
		hideMenu();
	}

	/**
	 * Paints the current menu phase; whenever the layout is redone, selectedLevel is recomputed as
	 * the list area height, the screen height minus 129.
	 */
	public final void paintMenu(Graphics g)
	{
		if(!App.layoutReady)
		{
			App.updateLayout(0, 0);
			App.applyClip(g, 1, 1);
			selectedLevel = App.screenHeight - 129;
		}
		switch(phase)
		{
		case 0:
			phase = 1;
			break;
		case 2:
			// menuItems alternates language names and folder names, and only the names are drawn;
			// with fewer than three entries nothing is drawn here.
			if(menuItems.length > 2)
			{
				g.setColor(0x00243b);
				g.fillRect(0, 0, App.screenWidth, App.screenHeight);
				int rows;
				int h = (rows = menuItems.length >> 1) * sheet.x;
				int y = App.screenHeight - h >> 1;
				for(int i = 0; i < rows; i++)
				{
					if(i == index)
					{
						g.setColor(0xbcd4b7);
						g.fillRect(0, y, App.screenWidth, sheet.x);
					}
					sheet.drawString(g, menuItems[i << 1], App.screenCenterX, y, 1);
					y += sheet.x;
				}
			}
			break;
		case 3:
			g.setColor(0x00243b);
			g.fillRect(0, 0, App.screenWidth, App.screenHeight);
			sheet.drawString(g, App.appTexts[10], App.screenCenterX, App.screenCenterY, Graphics.HCENTER | Graphics.TOP);
			break;
		case 6:
			if(previewImage2 != null)
			{
				g.setColor(0);
				g.fillRect(0, 0, App.screenWidth, App.screenHeight);
				g.drawImage(previewImage2, App.screenCenterX, App.screenCenterY, Graphics.VCENTER | Graphics.HCENTER);
				g.drawImage(previewImage, App.screenCenterX, App.screenCenterY >> 1, Graphics.VCENTER | Graphics.HCENTER);
			}
			break;
		case 7:
			if(previewImage != null)
			{
				drawTitle(g);
				// The two images slide in from the sides as scrollPosY eases to 0.
				g.drawImage(previewImage, App.screenWidth + scrollPosY, App.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
				g.drawImage(previewImage2, 2 - scrollPosY, App.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
				if((App.frameCount & 0xf) > 7)
					sheet.drawString(g, App.appTexts[0], App.screenCenterX, App.screenHeight - 2, Graphics.HCENTER | Graphics.BOTTOM);
			}
			break;
		case 8:
		case 9:
			drawTitle(g);
			buildLabels();
			drawList(g);
			break;
		case 10:
			drawTitle(g);
			drawText(g);
			break;
		default:
			break;
		}
		drawPrompts(g, sheet);
		App.drawToast(g);
		App.drawPauseOverlay(g, sheet, 0);
	}

	public void paintScreen(Graphics g)
	{
		if(screenType != -1)
		{
			paintGame(g);
			return;
		}
		paintMenu(g);
	}

	/**
	 * first, last and sel are original entry numbers, turned into menuTexts positions through
	 * itemMap. comboCount is the first entry shown and counter the number of rows; messageEnd is
	 * the list scroll for the selected row.
	 */
	public void setupList(int first, int last, int sel)
	{
		comboCount = itemMap[first];
		counter = (byte) (itemMap[last] - itemMap[first] + 1);
		selected = (byte) (itemMap[sel] - comboCount);
		posY = Integer.MAX_VALUE;
		// For example, setupList(0, 5, 2) with a list area of 191 gives comboCount 0, counter 6,
		// selected 2 and a scroll of 2*40 - 2*((191 - 28)/5) = 16.
		savedCount = messageEnd = selected * 40 - selected * ((selectedLevel - 28) / (counter - 1));
		clearLabels();
	}

	public void clearLabels()
	{
		for(int i = 29; i >= 0; i--)
			labels[i] = null;
	}

	/**
	 * Fills in missing labels only, so setting one to null rebuilds it on the next paint. In phase
	 * 8 the entries at itemMap 7, 8 and 9 get the current music mode, volume or vibration word;
	 * phase 9 lists each unlocked world.
	 */
	public void buildLabels()
	{
		switch(phase)
		{
		case 8:
			for(int i = 0; i < counter; i++)
			{
				if(labels[i] == null)
				{
					int id = comboCount + i;
					String s = menuTexts[id];
					if(id == itemMap[7])
					{
						s = s + ' ';
						switch(App.musicMode)
						{
						case 0:
							s = s + menuTexts[18];
							break;
						case 1:
							s = s + menuTexts[22];
							break;
						case 2:
							s = s + menuTexts[23];
							break;
						default:
							break;
						}
					} else if(id == itemMap[8])
					{
						s = s + ' ';
						switch(App.volume)
						{
						case 0:
							s = s + menuTexts[18];
							break;
						case 20:
							s = s + menuTexts[19];
							break;
						case 55:
							s = s + menuTexts[20];
							break;
						case 100:
							s = s + menuTexts[21];
							break;
						default:
							break;
						}
					} else if(id == itemMap[9])
					{
						s = s + ' ' + (App.vibration ? menuTexts[17] : menuTexts[18]);
					}
					labels[i] = s;
				}
			}
			return;
		case 9:
			if(labels[0] == null)
				for(int i = 0; i <= App.highestWorld; i++)
					labels[i] = App.appTexts[12] + " " + (i + 1);
			break;
		default:
			break;
		}
	}

	/**
	 * Runs one menu frame for the current phase and clears keys 0x2000 and 0x4000 at the end.
	 */
	public final void updateMenu()
	{
		if(App.updatePauseState())
			return;
		short k = MainCanvas.instance.keys;
		if(phase == 8 || phase == 9)
		{
			// blink the chosen entry before acting on it
			if(step == 0)
			{
				// A confirm starts an 8-frame blink during which keys are ignored; when it ends,
				// the confirm bits 0x3010 are fed back in, so the choice acts 8 frames after the
				// press.
				if((k & 0x3010) != 0)
				{
					step = 8;
					k = 0;
				}
			} else
			{
				k = 0;
				if(--step == 0)
					k = 0x3010;
			}
		}
		switch(phase)
		{
		case 1:
			phase = 2;
			loadScreenAssets();
			break;
		case 2:
			// menuItems holds pairs: even entries are language names and odd entries are folder
			// names.
			if((k & 0x3010) == 0 && menuItems.length >= 3)
			{
				if((k & 0x101) != 0)
				{
					if(index > 0)
						index--;
				} else if((k & 0x202) != 0 && index < (menuItems.length >> 1) - 1)
					index++;
			} else
			{
				// The chosen folder becomes basePath for all later text loads. With sound on, the
				// sound question (phase 3) comes next; otherwise the 48-frame splash does.
				App.basePath = "/" + menuItems[(index << 1) + 1];
				releaseScreenAssets();
				App.appTexts = App.loadTextFile(App.basePath + "/texts.txt", null, 0);
				if(App.musicMode != 0 && App.volume != 0)
				{
					setPrompts("", null, "");
					phase = 3;
				} else
				{
					phase = 6;
					timer = 48;
				}
				loadScreenAssets();
			}
			MainCanvas.instance.keys = 0;
			break;
		case 3:
			// 0x2000 keeps the sound, and 0x4000 sets the volume to 0 and saves; either one moves
			// to the splash.
			if((k & 0x2000) != 0)
			{
				timer = 48;
				phase = 6;
			} else if((k & 0x4000) != 0)
			{
				App.volume = 0;
				App.saveSettings();
				timer = 48;
				phase = 6;
			}
			if(phase != 3)
			{
				loadScreenAssets();
				setPrompts(null, null, null);
			}
			MainCanvas.instance.keys = 0;
			break;
		// The splash lasts 48 frames or until a key; then phase 7 starts with its images offset by
		// their width plus 10.
		case 6:
			if(App.musicPlayer == null)
				App.playMusic("/menu.mid", -1);
			if(--timer != 0 && k == 0)
				break;
			releaseScreenAssets();
			phase = 7;
			loadScreenAssets();
			MainCanvas.instance.keys = 0;
			scrollPosY = previewImage.getWidth() + 10;
			break;
		case 7:
			scrollPosY = App.approach(scrollPosY, 0, 5);
			if(k != 0)
			{
				releaseScreenAssets();
				MainCanvas.instance.keys = 0;
				phase = 8;
				loadScreenAssets();
				setupList(0, 5, 0);
			}
			break;
		case 8:
		{
			// The top list, which starts at entry 0, has no right prompt.
			setPrompts("", null, comboCount == itemMap[0] ? null : "");
			int moved = 0;
			if((k & 0x101) != 0)
			{
				if(--selected < 0)
					selected = (byte) (counter - 1);
				MainCanvas.instance.keys &= ~0x101;
				moved = 1;
			} else if((k & 0x202) != 0)
			{
				if(++selected >= counter)
					selected = 0;
				MainCanvas.instance.keys &= ~0x202;
				moved = 1;
			}
			// A new selection sets the scroll target; messageEnd eases toward it each frame by an
			// eighth of the gap plus 1.
			if(moved != 0)
				savedCount = selected * 40 - selected * ((selectedLevel - 28) / (counter - 1));
			messageEnd = App.approach(messageEnd, savedCount, Math.abs(messageEnd - savedCount) / 8 + 1);
			int id = comboCount + selected;
			if((k & 0x3010) != 0)
			{
				// Entry 0 opens the world list, scrolled to the current world.
				if(id == itemMap[0])
				{
					if(App.highestWorld != 0)
						messageEnd = savedCount = world * 40 - world * ((selectedLevel - 28) / App.highestWorld);
					else
					{
						savedCount = 0;
						messageEnd = 0;
					}
					phase = 9;
					clearLabels();
					buildLabels();
					messageEnd = savedCount;
				} else if(id == itemMap[2])
				{
					setupList(8, 10, 8);
					setPrompts("", null, "");
				} else if(id == itemMap[7])
				{
					// Music mode goes from 0 to 1, and from 1 or 2 to 0.
					switch(App.musicMode)
					{
					case 0:
						App.musicMode++;
						break;
					case 1:
						App.musicMode = 0;
						break;
					case 2:
						App.musicMode = 0;
						break;
					default:
						break;
					}
					if(App.musicMode != 0)
						App.playMusic("/menu.mid", -1);
					else
						App.stopMusic();
					App.saveSettings();
					// Clearing the label rebuilds it with the new setting.
					labels[selected] = null;
				} else if(id == itemMap[8])
				{
					switch(App.volume)
					{
					case 0:
						App.volume = 20;
						break;
					case 20:
						App.volume = 55;
						break;
					case 55:
						App.volume = 100;
						break;
					case 100:
						App.volume = 0;
						break;
					default:
						break;
					}
					if(App.musicMode != 0)
					{
						if(App.volume == 0)
							App.stopMusic();
						else
						{
							App.playMusic("/menu.mid", -1);
							MainCanvas.setVolume(App.musicPlayer, App.volume);
						}
					}
					App.saveSettings();
					labels[selected] = null;
				} else if(id == itemMap[9])
				{
					if(App.vibration = !App.vibration)
						MainCanvas.instance.vibrate(100);
					App.saveSettings();
					labels[selected] = null;
				} else if(id == itemMap[10])
					setupList(0, 5, 2);
				else if(id == itemMap[1])
					showText(menuTexts[id], new String[] { menuTexts[id], Integer.toString(App.bestScore) }, false, (byte) 8);
				else if(id == itemMap[5])
				{
					App.stopMusic();
					MainCanvas.instance.exit(true);
				} else if(id == itemMap[3])
				{
					setupList(12, 15, 12);
					setPrompts("", null, "");
				} else if(id == itemMap[12])
					showTextFile(menuTexts[id], "/hlp_obj.txt", false, (byte) 8);
				else if(id == itemMap[13])
					showTextFile(menuTexts[id], "/hlp_ctrl.txt", false, (byte) 8);
				else if(id == itemMap[14])
					showTextFile(menuTexts[id], "/about.txt", true, (byte) 8);
				else if(id == itemMap[15])
					setupList(0, 5, 3);
				MainCanvas.instance.keys &= ~0x3010;
				break;
			}
			if((k & 0x4000) != 0)
			{
				int last;
				// Back in a sub-list returns to the main list with its opener selected: the list
				// ending at entry 15 goes back to row 3, and the one ending at entry 10 to row 2.
				if((last = comboCount + counter - 1) == itemMap[15])
				{
					setupList(0, 5, 3);
					setPrompts("", null, null);
				} else if(last == itemMap[10])
				{
					setupList(0, 5, 2);
					setPrompts("", null, null);
				}
				MainCanvas.instance.keys &= ~0x4000;
			}
			break;
		}
		case 9:
		{
			setPrompts("", null, "");
			int moved = 0;
			if((k & 0x101) != 0)
			{
				if(--world < 0)
					world = App.highestWorld;
				MainCanvas.instance.keys &= ~0x101;
				moved = 1;
			} else if((k & 0x202) != 0)
			{
				if(++world > App.highestWorld)
					world = 0;
				MainCanvas.instance.keys &= ~0x202;
				moved = 1;
			}
			// The target is set only with more than one world, since highestWorld is the divisor.
			if(moved != 0 && App.highestWorld != 0)
				savedCount = world * 40 - world * ((selectedLevel - 28) / App.highestWorld);
			messageEnd = App.approach(messageEnd, savedCount, Math.abs(messageEnd - savedCount) / 8 + 1);
			if((k & 0x3010) != 0)
			{
				setupList(0, 5, 0);
				phase = 8;
				MainCanvas.instance.keys &= ~0x3010;
				level = 0;
				// Every new game starts at level 0, and world 0 goes through the intro comic,
				// which then opens the game screen.
				if(world == 0)
				{
					MainCanvas.instance.setScreen(new GameScreen("/intro", introScript, App.gameScreen));
					break;
				}
				MainCanvas.instance.setScreen(App.gameScreen);
				break;
			}
			if((k & 0x4000) != 0)
			{
				phase = 8;
				setupList(0, 5, 0);
				MainCanvas.instance.keys &= ~0x4000;
			}
			break;
		}
		case 10:
			setPrompts(null, null, "");
			updateText();
			break;
		default:
			break;
		}
		App.updateToast();
		App.frameCount++;
		MainCanvas.instance.keys &= ~0x6000;
	}

	public void updateScreen()
	{
		if(screenType != -1)
		{
			updateGame();
			return;
		}
		updateMenu();
	}

	/**
	 * Loads a text file wrapped to the screen width less 4 and shows it.
	 */
	public void showTextFile(String title, String file, boolean auto, byte back)
	{
		System.gc();
		showText(title, App.loadTextFile(App.basePath + file, sheet, App.screenWidth - 4), auto, back);
	}

	/**
	 * Switches to the text view (phase 10) and keeps back as the phase to return to. delay is the
	 * text offset. Autoscrolled text starts at the bottom of the area and moves up min(1,
	 * lineheight >> 3) pixels a frame, 1 for a 16-pixel line, until it is gone. Other text scrolls
	 * between targetScrollX, minus the overflow, and 0, or is centred when it fits.
	 */
	public void showText(String title, String[] lines, boolean auto, byte back)
	{
		phase = 10;
		autoScroll = auto;
		bossAction = back;
		App.resetText();
		App.setText(sheet, lines, App.screenWidth, selectedLevel);
		MainCanvas.instance.keys = 0;
		if(autoScroll)
		{
			targetScrollX = -(App.lineCount * sheet.x);
			startY = Math.min(1, sheet.x >> 3);
			delay = menuItemCount = App.textHeight;
			return;
		}
		targetScrollX = -(App.lineCount * sheet.x - selectedLevel);
		if(targetScrollX < 0)
		{
			startY = 0;
			menuItemCount = 0;
			delay = 0;
			return;
		}
		menuItemCount = 0;
		targetScrollX = 0;
		delay = selectedLevel - App.lineCount * sheet.x >> 1;
	}

	/**
	 * Autoscroll ends once delay passes targetScrollX. Scrollable text gets a speed from -5 to 5
	 * from 0x101 and 0x202 that eases back to 0 when the keys are released, and delay is clamped
	 * to its range. Back ends either kind, and the list scroll and the stored phase are restored.
	 */
	public void updateText()
	{
		short k = MainCanvas.instance.keys;
		int done = 0;
		if(autoScroll)
		{
			if((delay -= startY) < targetScrollX)
				done = 1;
		} else if(targetScrollX != 0)
		{
			if((k & 0x101) != 0)
			{
				if(startY < 5)
					startY++;
			} else if((k & 0x202) != 0)
			{
				if(startY > -5)
					startY--;
			} else
				startY = App.approach(startY, 0, 2);
			delay += startY;
			delay = App.clamp(delay, targetScrollX, menuItemCount);
		}
		if((k & 0x4000) != 0)
			done = 1;
		if(done != 0)
		{
			App.resetText();
			messageEnd = savedCount;
			phase = bossAction;
			MainCanvas.instance.keys &= ~0x4000;
		}
	}

	/**
	 * Overflowing text gets delay as a scroll offset, and fitting text is moved down by delay.
	 */
	public void drawText(Graphics g)
	{
		drawTitle(g);
		if(targetScrollX < 0)
			App.drawText(g, 0, 105, delay);
		else
			App.drawText(g, 0, 105 + delay, 0);
		g.setClip(0, 0, App.screenWidth, App.screenHeight);
	}

	/**
	 * In the menu role, message1 serves as the left prompt and altMode as the flag that prompts
	 * are shown.
	 */
	public void setPrompts(String left, String center, String right)
	{
		message1 = left;
		centerPrompt = center;
		rightPrompt = right;
		altMode = left != null || center != null || right != null;
	}

	public void drawPrompts(Graphics g, Sprite f)
	{
		if(altMode)
		{
			int y = App.screenHeight - 10;
			if(message1 != null)
			{
				// an empty literal selects the button image
				if(message1 == "")
					g.drawImage(yesButton, 2, y, Graphics.VCENTER | Graphics.LEFT);
				else
					f.drawString(g, message1, 2, y, 16);
			}
			if(centerPrompt != null)
				f.drawString(g, centerPrompt, App.screenCenterX, App.screenHeight - 10, Graphics.HCENTER | Graphics.TOP);
			if(rightPrompt != null)
			{
				int x = App.screenWidth - 2;
				// Compared by identity, as on the left, so only the literal picks the button
				// image, and nothing else is drawn after it.
				if(rightPrompt == "")
				{
					g.drawImage(noButton, x, y, Graphics.VCENTER | Graphics.RIGHT);
					return;
				}
				f.drawString(g, rightPrompt, x, y, 18);
			}
		}
	}

	/**
	 * Comic role (screenType 1): loads the panel frames, their overlay animations and the caption
	 * texts for name; a failing load is caught and ignored. next is shown when the script ends or
	 * is skipped.
	 */
	public GameScreen(String name, short[] script, Screen next)
	{
		screenType = 1;
		try
		{
			stageMap = new Sprite(0, 0, 0, 0).readData(name + ".s");
			sheet = new Sprite().loadAnim(name + ".a", stageMap);
			labels = App.loadTextFile(App.basePath + name + ".txt", null, 0);
		} catch(IOException e)
		{
		}
		this.script = script;
		nextScreen = next;
	}

	/**
	 * bossSprite holds the comic font here, itemMap the frame of each panel shown (up to 16), and
	 * vecBuf five overlay slots of five ints.
	 */
	public final void loadComic()
	{
		bossSprite = new Sprite("/comic.fnt");
		itemMap = new byte[16];
		vecBuf = new int[25];
		super.load();
	}

	public void load()
	{
		if(screenType != 1)
		{
			loadScreen();
			return;
		}
		loadComic();
	}

	public final void unloadComic()
	{
		bossSprite.close();
		bossSprite = null;
		itemMap = null;
		vecBuf = null;
		if(stageMap != null)
		{
			stageMap.unloadData();
			stageMap = null;
		}
		if(sheet != null)
		{
			sheet.dispose();
			sheet = null;
		}
		App.clearArray(labels);
		labels = null;
		super.unload();
	}

	public void unload()
	{
		if(screenType != 1)
		{
			onFree();
			return;
		}
		unloadComic();
	}

	/**
	 * Restarts playback with no panels and the script at its start; delay 0 makes the first update
	 * run script ops at once.
	 */
	public final boolean startComic()
	{
		messageEnd = 0;
		step = 0;
		delay = 0;
		index = -1;
		phase = 1;
		App.playMusic("/menu.mid", -1);
		return true;
	}

	public boolean start()
	{
		if(screenType != 1)
			return onActivate();
		return startComic();
	}

	/**
	 * Hiding the comic ends it and shows the next screen.
	 */
	public final void hideComic()
	{
		MainCanvas.instance.setScreen(nextScreen);
	}

	public void hideNotify()
	{
		if(screenType != 1)
		{
			onPause();
			return;
		}
		hideComic();
	}

	public final void setComicFocus(boolean focused)
	{
		App.setFocus(focused);
	}

	public void setFocus(boolean focused)
	{
		if(screenType != 1)
		{
			setScreenFocus(focused);
			return;
		}
		setComicFocus(focused);
	}

	/**
	 * Clears to white and clips off the bottom 20 pixels, where the blinking skip hint goes. The
	 * newest panel is drawn at (savedCount, posY) as it slides in. Earlier panels are stacked
	 * above it 5 pixels apart until one begins above the top, and then come the overlays and the
	 * caption box.
	 */
	public final void paintComic(Graphics g)
	{
		if(!App.layoutReady)
		{
			App.updateLayout(0, 0);
			App.applyClip(g, 1, 1);
			g.setColor(0xffffff);
			g.fillRect(0, 0, App.screenWidth, App.screenHeight);
		}
		int w = App.screenWidth;
		int h = App.screenHeight;
		g.setClip(0, 0, w, h);
		g.setColor(0xffffff);
		g.fillRect(0, 0, w, h);
		g.setClip(0, 0, w, h - 20);
		int last = messageEnd - 1;
		// nothing to draw before the first panel
		if(last < 0)
			return;
		Image img = stageMap.frames[itemMap[last]].image;
		int i = last - 1;
		int y = posY;
		// earlier panels stacked above the current one
		while(i >= 0 && y >= 0)
		{
			byte frame = itemMap[i--];
			y -= stageMap.frames[frame].image.getHeight() + 5;
			stageMap.drawFrame(g, frame, selectedLevel, y, 0);
		}
		// Overlays and the current panel are clipped to the panel's rectangle.
		g.clipRect(savedCount, posY, panelWidth, messageSpan);
		stageMap.drawFrame(g, itemMap[last], savedCount, posY, 0);
		for(int j = 0; j < vecBuf.length; j += 5)
			if(vecBuf[j] != 0)
				stageMap.drawFrame(g, vecBuf[j + 3], savedCount + vecBuf[j + 1], posY + vecBuf[j + 2], 0);
		// The caption box sits at the top of the panel when selected is 0 and at its bottom
		// otherwise; timer is the text's x offset, which scrolls for long captions.
		if(phase != 2 && index != -1)
		{
			int bh = bossSprite.x + 4;
			int by = selected == 0 ? posY : posY + img.getHeight() - bh;
			g.setColor(0xffffff);
			g.fillRect(savedCount, by, img.getWidth(), bh);
			g.setColor(0);
			g.drawRect(savedCount, by, img.getWidth() - 1, bh - 1);
			g.drawRect(savedCount + 1, by + 1, img.getWidth() - 3, bh - 3);
			bossSprite.drawString(g, labels[index], savedCount + timer, by + 1, 0);
		}
		if((App.frameCount & 0xf) > 7)
		{
			g.setClip(0, 0, App.screenWidth, App.screenHeight);
			bossSprite.drawString(g, App.appTexts[16], App.screenWidth - 2, App.screenHeight - 2, 34);
		}
		App.drawPauseOverlay(g, bossSprite, 0xffffff);
	}

	public void paint(Graphics g)
	{
		if(screenType != 1)
		{
			paintScreen(g);
			return;
		}
		paintComic(g);
	}

	/**
	 * points stores four values per point: frame, x, y and one more that is not read here.
	 */
	public static int pointX(Sprite a, int i)
	{
		return a.points[(i << 2) + 1];
	}

	public static int pointY(Sprite a, int i)
	{
		return a.points[(i << 2) + 2];
	}

	public static int pointFrame(Sprite a, int i)
	{
		return a.points[i << 2];
	}

	/**
	 * Appends a panel and sets up its slide. The target x centres it (selectedLevel), and the
	 * target y puts it at the bottom of a stack centred in the view height less 20. The stack
	 * height sums panel heights with 5-pixel gaps and stops once h is reached. For panels 120 and
	 * 100 high with h 300, the total is 225 and the target y is 37 + 125 = 162. The panel starts
	 * at x w, and phase 2 holds the script until it arrives.
	 */
	public void addPanel(int frame)
	{
		int w = MainCanvas.instance.viewWidth();
		int h = MainCanvas.instance.viewHeight() - 20;
		itemMap[messageEnd++] = (byte) frame;
		Image img = stageMap.frames[itemMap[messageEnd - 1]].image;
		panelWidth = img.getWidth();
		messageSpan = img.getHeight();
		int total = 0;
		int i = 0;
		for(; i < messageEnd && total < h; total += stageMap.frames[itemMap[i]].image.getHeight(), i++)
			if(i > 0)
				total += 5;
		if(total > h)
			total = h;
		selectedLevel = w - img.getWidth() >> 1;
		scrollPosY = (h - total >> 1) + total - img.getHeight();
		savedCount = w;
		if(messageEnd == 1)
			posY = scrollPosY;
		else
			posY += stageMap.frames[itemMap[messageEnd - 2]].image.getHeight();
		delay = 1;
		phase = 2;
	}

	/**
	 * Fills the overlay slot with the entry's point key as its start position and the entry's
	 * point frame, in mode 1; phase 3 lets animateOverlays move it.
	 */
	public void addOverlay(int slot, int anim, int key, int overlayMode)
	{
		int base = slot * 5;
		int idx = sheet.indexOf(anim);
		Sprite entry = sheet.entries[idx];
		vecBuf[base + 1] = pointX(entry, key);
		vecBuf[base + 2] = pointY(entry, key);
		vecBuf[base + 3] = pointFrame(entry, key);
		vecBuf[base + 4] = idx;
		vecBuf[base + 0] = overlayMode;
		phase = 3;
	}

	public void removeOverlay(int slot)
	{
		vecBuf[slot * 5 + 0] = 0;
	}

	/**
	 * Moves each overlay 15 pixels a frame toward its entry's point 1 (mode 1) or point 0 (mode
	 * 2), and removes a mode-2 overlay when it arrives. Op 4 starts at point 1, so it appears in
	 * place; op 6 starts at point 0 and slides to point 1. Phase goes back to 1 when nothing
	 * moved.
	 */
	public void animateOverlays()
	{
		int moving = 0;
		Sprite[] entries = sheet.entries;
		for(int i = 0; i < vecBuf.length; i += 5)
		{
			if(vecBuf[i] != 0)
			{
				int x = vecBuf[i + 1];
				int y = vecBuf[i + 2];
				int key = vecBuf[i + 0] == 1 ? 1 : 0;
				int tx = pointX(entries[vecBuf[i + 4]], key);
				int ty = pointY(entries[vecBuf[i + 4]], key);
				if(x == tx && y == ty)
				{
					if(vecBuf[i] == 2)
						vecBuf[i] = 0;
				} else
				{
					vecBuf[i + 1] = App.approach(x, tx, 15);
					vecBuf[i + 2] = App.approach(y, ty, 15);
					moving = 1;
				}
			}
		}
		if(phase == 3 && moving == 0)
			phase = 1;
	}

	public void clearOverlays()
	{
		for(int i = 0; i < vecBuf.length; i += 5)
			vecBuf[i] = 0;
	}

	/**
	 * The back key (0x4000) skips to the next screen. Otherwise the phase handles waits, slides or
	 * overlays, and whenever delay is 0 the script runs until an op sets a wait; past the script's
	 * end the next screen is shown. Ops: 1 add panel, 2 wait (operand frames, -1 one frame, 0
	 * until a key), 3 caption (text, top or bottom, frames), 4 and 6 add overlay (slot,
	 * animation), 5 remove it, 7 slide it out, 8 hide caption.
	 */
	public final void updateComic()
	{
		if(App.updatePauseState())
			return;
		if((MainCanvas.instance.keys & 0x4000) != 0)
		{
			MainCanvas.instance.setScreen(nextScreen);
			return;
		}
		switch(phase)
		{
		case 1:
			// A positive delay counts down and -1 waits for a key; any key ends the wait and hides
			// the caption.
			if(delay != 0)
			{
				if(delay > 0)
					delay--;
				if(MainCanvas.instance.keys != 0)
				{
					delay = 0;
					index = -1;
					MainCanvas.instance.keys = 0;
				}
			}
			break;
		case 2:
			// delay stays 1 during the slide, so the script resumes one frame after the panel
			// arrives.
			if(savedCount == selectedLevel && posY == scrollPosY)
				phase = 1;
			break;
		case 3:
			animateOverlays();
			break;
		default:
			break;
		}
		while(delay == 0)
		{
			if(step < script.length)
			{
				short op;
				switch(op = script[step++])
				{
				case 1:
					addPanel(script[step++]);
					index = -1;
					clearOverlays();
					continue;
				case 2:
					delay = script[step++];
					switch(delay)
					{
					case -1:
						delay = 1;
						continue;
					case 0:
						delay = -1;
						continue;
					default:
						continue;
					}
				case 3:
					index = (byte) script[step++];
					selected = (byte) script[step++];
					delay = script[step++];
					scriptPos = (short) bossSprite.textWidth(labels[index]);
					// A caption wider than the panel starts at its right edge and scrolls left by
					// a quarter line height each frame; with delay -1 it lasts until it has fully
					// passed. A shorter caption sits 2 pixels in for its delay.
					if(scriptPos <= panelWidth)
					{
						timer = 2;
						continue;
					}
					// text wider than the panel scrolls
					timer = panelWidth;
					delay = -1;
					continue;
				case 4:
				case 6:
					addOverlay(script[step++], script[step++], op == 4 ? 1 : 0, 1);
					continue;
				case 5:
					removeOverlay(script[step++]);
					continue;
				case 7:
				{
					int base = script[step++] * 5;
					vecBuf[base + 0] = 2;
					phase = 3;
					continue;
				}
				case 8:
					index = -1;
					continue;
				default:
					continue;
				}
			}
			MainCanvas.instance.setScreen(nextScreen);
			return;
		}
		// Panel slides ease each frame by a fifth of the gap plus 1.
		savedCount = App.approach(savedCount, selectedLevel, Math.abs(savedCount - selectedLevel) / 5 + 1);
		posY = App.approach(posY, scrollPosY, Math.abs(posY - scrollPosY) / 5 + 1);
		if(phase != 2 && index != -1 && scriptPos > panelWidth && (timer -= bossSprite.x >> 2) < -scriptPos)
		{
			index = -1;
			delay = 0;
		}
		App.frameCount++;
	}

	public void update()
	{
		if(screenType != 1)
		{
			updateScreen();
			return;
		}
		updateComic();
	}

	/**
	 * Key presses go to keyScreen in the game and menu roles; the comic uses the base handling and
	 * reads the key state in updateComic.
	 */
	public void keyPressed(int key)
	{
		if(screenType != 1)
		{
			keyScreen(key);
			return;
		}
		super.keyPressed(key);
	}

	public void stop()
	{
		if(screenType != 1)
		{
			onRelease();
			return;
		}
		super.stop();
	}
}
