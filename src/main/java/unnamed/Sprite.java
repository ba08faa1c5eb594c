package unnamed;

import app.App;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One class in several roles, each using its own fields: a bitmap font, a frame sheet (frames with
 * an image and hit boxes), an animation set, a layer of animated children, an actor and the stage
 * map. Positions of children and actors are 8.8 fixed point; boxes and map offsets are pixels.
 */
public final class Sprite
{
	// child and actor
	public int x;
	public int y;
	public int vx;
	public int kind;
	public int state;
	public Sprite frame;
	public short frameIndex;
	public Sprite owner;
	public int facing;
	public int flip;
	public int tag;
	public int anchorDx;
	public int anchorDy;
	public int health;
	public int flags;
	public Sprite anchor;
	public byte shotDelay;
	public int scrollX;
	public int scrollY;
	// sheet, animation set and layer
	public Image image;
	public short[][] boxes;
	public Sprite[] frames;
	public Sprite[] entries;
	public short[] points;
	public Sprite[] children;
	// stage map
	public byte[] tiles;
	public byte[] tileFlags;
	public int height;
	public int parTime;
	public static short[] posTable = new short[0];
	public static int[][] frameBounds;
	// the animation a child plays: its entry, key, updates shown, plays left, and the entry an
	// effect returns to
	private Sprite anim;
	private int key;
	private int time;
	private int plays;
	private Sprite prev;
	// actor: vertical speed, knock-back frames, frames left of a timed action, the sides the last
	// move hit, and a free-running counter for the kind's behaviour
	private int vy;
	private int knockTime;
	private int actionTime;
	private int hitSides;
	private int count;
	// font: strip x and advance of the chars 0..255
	private short[] glyphX;
	private byte[] glyphWidth;
	private static Sprite[] pool;

	// actor flags: 4 flying (kind 10), 8 carried by the player as an item, 0x20 stopped,
	// 0x10000 the player carries one
	private static final int STOPPED = 0x20;
	private static final int GRAVITY = 512;
	private static final int MAX_FALL = 3840;
	// walking speed per actor kind, 8.8 px per update
	private static final short[] WALK = { 0, 768, 384, 0, 0, 512, 0, 640, 512, 0, 512, 768 };
	// items a knocked enemy leaves: powers 10, 11, 13, clear 12, life 19, points 20, 21 and 23
	private static final byte[] DROPS = { 10, 11, 12, 13, 19, 20, 20, 21, 21, 23, 23, 23, 23, 23 };

	public Sprite()
	{
	}

	public Sprite(int x, int y, int vx, int kind)
	{
		this.x = x;
		this.y = y;
		this.vx = vx;
		this.kind = kind;
	}

	/**
	 * A layer of slots children at (x, y).
	 */
	public Sprite(int slots, int x, int y)
	{
		this.x = x;
		this.y = y;
		children = new Sprite[slots];
		for(int i = 0; i < slots; i++)
			children[i] = new Sprite();
	}

	public Sprite(int kind, int x, int y, int vx, int vy, int facing, int health, int flags)
	{
		this(x, y, vx, kind);
		this.vy = vy;
		this.facing = facing;
		this.health = health;
		this.flags = flags;
	}

	public Sprite(int x, int y, int width, int height, int columns, int rows, int scrollX, int scrollY, int parTime)
	{
		this(x, y, width, rows);
		this.height = height;
		this.flags = columns;
		this.scrollX = scrollX;
		this.scrollY = scrollY;
		this.parTime = parTime;
	}

	/**
	 * A bitmap font: line height, the chars with their place in the glyph strip and advance, then
	 * the strip as an embedded PNG.
	 */
	public Sprite(String path)
	{
		try
		{
			DataInputStream in = MainCanvas.instance.openDataResource(path);
			// x holds the line height, used both as the glyph height and for vertical anchoring.
			x = in.readUnsignedByte();
			glyphX = new short[256];
			glyphWidth = new byte[256];
			for(int n = in.readUnsignedShort(); n > 0; n--)
			{
				int c = in.readUnsignedShort();
				short sx = in.readShort();
				byte w = in.readByte();
				// Chars from 256 up are read and dropped, so they measure 0.
				if(c < 256)
				{
					glyphX[c] = sx;
					glyphWidth[c] = w;
				}
			}
			image = Image.createImage(new LimitedInputStream(in, in.readInt()));
			in.close();
		} catch(Exception e)
		{
		}
	}

	public int charWidth(char c)
	{
		// Chars without a glyph measure 0, and drawChar skips them.
		return c < 256 ? glyphWidth[c] : 0;
	}

	public int textWidth(String s)
	{
		int w = 0;
		for(int i = s.length() - 1; i >= 0; i--)
			w += charWidth(s.charAt(i));
		return w;
	}

	/**
	 * Anchors: 0 left and top, 1 horizontal centre, 2 right, 16 vertical centre, 32 bottom.
	 */
	public void drawString(Graphics g, String s, int x, int y, int anchor)
	{
		// Bit 1 wins over bit 2, and 16 over 32. Text 50 px wide centred at 100 starts at 75.
		if((anchor & 1) != 0)
			x -= textWidth(s) >> 1;
		else if((anchor & 2) != 0)
			x -= textWidth(s);
		if((anchor & 16) != 0)
			y -= this.x >> 1;
		else if((anchor & 32) != 0)
			y -= this.x;
		for(int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			drawChar(g, c, x, y, 0);
			x += charWidth(c);
		}
	}

	public void drawChars(Graphics g, char[] chars, int x, int y, int anchor)
	{
		drawString(g, new String(chars), x, y, anchor);
	}

	public void drawChar(Graphics g, char c, int x, int y, int anchor)
	{
		int w = charWidth(c);
		if(w == 0)
			return;
		g.drawRegion(image, glyphX[c], 0, w, this.x, 0, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public void close()
	{
		image = null;
		glyphX = null;
		glyphWidth = null;
	}

	/**
	 * Opens a resource by name; a name without a leading '/' is taken from the root.
	 */
	public InputStream openStream(String name)
	{
		// name must not be empty, because its first char is read.
		return getClass().getResourceAsStream(name.charAt(0) == '/' ? name : "/" + name);
	}

	public Image loadImage(String name) throws IOException
	{
		InputStream in = openStream(name);
		if(in == null)
			throw new IOException(name);
		try
		{
			return Image.createImage(in);
		} finally
		{
			// The stream is closed even when decoding fails.
			in.close();
		}
	}

	/**
	 * Reads a sheet: per frame the image offset from the origin, up to two box sets (0 body, 1
	 * attack or hurt box) and the frame's PNG.
	 */
	public Sprite readData(String path) throws IOException
	{
		DataInputStream in = MainCanvas.instance.openDataResource(path);
		frames = new Sprite[in.readUnsignedShort()];
		for(int i = 0; i < frames.length; i++)
		{
			// A frame's x and y hold its image offset from the origin.
			Sprite f = frames[i] = new Sprite(in.readShort(), in.readShort(), 0, 0);
			int sets = in.readUnsignedByte();
			if(sets != 0)
			{
				// Two slots are made whatever the count. A frame with no sets keeps boxes null,
				// and a set of zero values stays null. Each box is four shorts: left, top, right,
				// bottom.
				f.boxes = new short[2][];
				for(int s = 0; s < sets; s++)
				{
					int n = in.readUnsignedByte();
					if(n != 0)
					{
						f.boxes[s] = new short[n];
						for(int j = 0; j < n; j++)
							f.boxes[s][j] = in.readShort();
					}
				}
			}
			int len = in.readInt();
			// A frame of length 0 has no image, and drawImage skips it.
			if(len != 0)
			{
				byte[] png = new byte[len];
				MainCanvas.readFully(in, png, 0, len);
				f.image = Image.createImage(png, 0, len);
			}
		}
		in.close();
		return this;
	}

	/**
	 * flags bit 0 draws the frame mirrored around its origin.
	 */
	public void drawFrame(Graphics g, int frame, int x, int y, int flags)
	{
		drawImage(g, frames[frame], x, y, flags & 1);
	}

	private static void drawImage(Graphics g, Sprite f, int x, int y, int mirror)
	{
		if(f.image == null)
			return;
		// Mirroring reflects the offset around x. Offset 3 and width 10 at x 100 span 103-113
		// plain and 87-97 mirrored.
		int w = f.image.getWidth();
		// transform 2 is MIRROR
		if(mirror != 0)
			g.drawRegion(f.image, 0, 0, w, f.image.getHeight(), 2, x - f.x - w, y + f.y, Graphics.TOP | Graphics.LEFT);
		else
			g.drawImage(f.image, x + f.x, y + f.y, Graphics.TOP | Graphics.LEFT);
	}

	public void unloadData()
	{
		frames = null;
	}

	/**
	 * Reads an animation set over sheet: per entry its id, mode (0 loop, 1 once then free the slot,
	 * 2 hold the last key) and keys of frame, x, y and the number of updates the key shows.
	 */
	public Sprite loadAnim(String path, Sprite sheet) throws IOException
	{
		DataInputStream in = MainCanvas.instance.openDataResource(path);
		owner = sheet;
		entries = new Sprite[in.readUnsignedShort()];
		for(int i = 0; i < entries.length; i++)
		{
			Sprite e = entries[i] = new Sprite();
			e.owner = sheet;
			// An entry keeps its id in frameIndex and its mode in flags. Each key is four shorts,
			// so 3 keys read 12.
			e.frameIndex = in.readShort();
			e.flags = in.readUnsignedByte();
			e.points = new short[in.readUnsignedByte() * 4];
			for(int j = 0; j < e.points.length; j++)
				e.points[j] = in.readShort();
		}
		in.close();
		return this;
	}

	public int indexOf(int id)
	{
		// Searched from the end, so with a repeated id the last entry wins. Returns -1 when the id
		// is absent.
		for(int i = entries.length - 1; i >= 0; i--)
			if(entries[i].frameIndex == id)
				return i;
		return -1;
	}

	public void dispose()
	{
		entries = null;
	}

	/**
	 * The animation set of actor kind n, read from /k<n>.s and /k<n>.a once. The body box of the
	 * sheet's frame 0 becomes frameBounds[n], in 8.8.
	 */
	public static Sprite loadTemplate(int n)
	{
		// pool must have been made by initPool, and kinds run 0-11. A failed load leaves pool[n]
		// null, and the next call tries again.
		if(pool[n] == null)
		{
			try
			{
				Sprite set = pool[n] = new Sprite().loadAnim("/k" + n + ".a", new Sprite(0, 0, 0, 0).readData("/k" + n + ".s"));
				short[] b = set.owner.frames[0].boxes[0];
				// e.g. a left edge of -6 px becomes -1536.
				frameBounds[n] = new int[] { b[0] << 8, b[1] << 8, b[2] << 8, b[3] << 8 };
			} catch(IOException e)
			{
			}
		}
		return pool[n];
	}

	public static void initPool()
	{
		pool = new Sprite[12];
		frameBounds = new int[12][];
	}

	public static void freePool()
	{
		clearAll();
		pool = null;
	}

	public static void clearAll()
	{
		for(int i = pool.length - 1; i >= 0; i--)
			if(pool[i] != null)
			{
				// Drops the sheet and the set. frameBounds keep their values.
				pool[i].owner.unloadData();
				pool[i].dispose();
				pool[i] = null;
			}
	}

	// layer

	private int freeSlot()
	{
		for(int i = 0; i < children.length; i++)
			if(children[i].state == 0)
				return i;
		return -1;
	}

	/**
	 * Starts animation animId of set in slot (-1 takes a free one) at pixel (x, y); returns the
	 * slot, or -1 when the layer is full. A one-shot animation plays n times.
	 */
	public short addSprite(Sprite set, int slot, int animId, int x, int y, int facing, int tag, int n)
	{
		if(slot < 0 && (slot = freeSlot()) < 0)
			return -1;
		Sprite c = children[slot];
		c.place(set.owner, x, y, facing, tag);
		// prev is cleared, so a one-shot started here frees the slot when it ends.
		c.frameIndex = -1;
		c.prev = null;
		c.play(set.entries[set.indexOf(animId)], n);
		return (short) slot;
	}

	/**
	 * Shows one still frame of sheet in slot.
	 */
	public short addActor(Sprite sheet, int slot, int frame, int x, int y, int facing, int tag)
	{
		Sprite c = children[slot];
		c.place(sheet, x, y, facing, tag);
		// With no animation, update still moves the child but never steps its frame.
		c.anim = null;
		c.frame = sheet.frames[c.frameIndex = (short) frame];
		c.anchorDx = 0;
		c.anchorDy = 0;
		return (short) slot;
	}

	/**
	 * Plays animation animId over the child in slot where it stands; when a one-shot effect ends
	 * the child returns to the animation it had.
	 */
	public void addEffect(int slot, Sprite set, int animId, int facing, int tag, int n)
	{
		Sprite c = children[slot];
		// Only the first effect saves the animation, so stacked effects return to the original
		// one.
		if(c.prev == null)
			c.prev = c.anim;
		c.owner = set.owner;
		c.facing = facing;
		c.flip = facing;
		c.tag = tag;
		c.play(set.entries[set.indexOf(animId)], n);
	}

	private void place(Sprite sheet, int x, int y, int facing, int tag)
	{
		owner = sheet;
		// Layer calls take pixels and children keep 8.8, so 10 becomes 2560.
		this.x = x << 8;
		this.y = y << 8;
		vx = 0;
		// For a child, kind is the vertical speed that update adds to y.
		kind = 0;
		this.facing = facing;
		flip = facing;
		this.tag = tag;
		state = 2;
	}

	private void play(Sprite entry, int n)
	{
		anim = entry;
		key = 0;
		time = 0;
		plays = n;
		showKey();
	}

	private void showKey()
	{
		short[] p = anim.points;
		int k = key << 2;
		frame = owner.frames[p[k]];
		// Key offsets are mirrored along with the child.
		anchorDx = flip != 0 ? -p[k + 1] : p[k + 1];
		anchorDy = p[k + 2];
	}

	public void removeActor(int slot)
	{
		if(slot >= 0)
		{
			children[slot].state = 0;
			children[slot].prev = null;
		}
	}

	public void moveBullet(int slot, int vx, int vy)
	{
		if(slot >= 0)
		{
			children[slot].vx = vx;
			// vy is kept in kind, the field update adds to y.
			children[slot].kind = vy;
		}
	}

	public void clear()
	{
		for(int i = children.length - 1; i >= 0; i--)
			removeActor(i);
	}

	/**
	 * Moves every live child by its speeds (vx, and kind downward) and steps its animation.
	 */
	public void update()
	{
		for(int i = 0; i < children.length; i++)
		{
			Sprite c = children[i];
			// Only state 2 children move, animate and draw. State 1 keeps the slot but stays
			// hidden and frozen, and state 0 is free.
			if(c.state != 2)
				continue;
			c.x += c.vx;
			c.y += c.kind;
			if(c.anim != null)
				c.step();
		}
	}

	private void step()
	{
		// time counts the updates spent on the current key, so a key with duration 3 is shown for
		// 3 updates.
		if(++time >= anim.points[(key << 2) + 3])
		{
			time = 0;
			if(++key << 2 >= anim.points.length)
			{
				// Mode 0 loops forever. Other modes repeat until plays runs out, e.g. n = 3 gives
				// three passes.
				if(anim.flags == 0 || --plays > 0)
					key = 0;
				else
				{
					// The last key stays shown, and plays 0 tells moveIn that the action has
					// ended.
					key--;
					plays = 0;
					if(anim.flags == 1)
					{
						// A one-shot with nothing saved frees the slot. An effect resumes the
						// saved animation once.
						if(prev == null)
						{
							state = 0;
							return;
						}
						play(prev, 1);
						prev = null;
					}
				}
			}
		}
		showKey();
	}

	public void draw(Graphics g, int dx, int dy)
	{
		for(int i = 0; i < children.length; i++)
		{
			Sprite c = children[i];
			if(c.state == 2 && c.frame != null)
				drawImage(g, c.frame, (c.x >> 8) + c.anchorDx + dx, (c.y >> 8) + c.anchorDy + dy, c.flip);
		}
	}

	public void unload()
	{
		clear();
		for(int i = children.length - 1; i >= 0; i--)
		{
			Sprite c = children[i];
			c.owner = null;
			c.frame = null;
			c.anim = null;
		}
	}

	/**
	 * Box i (an offset into set) of a child's current frame, in pixels, mirrored with the child.
	 */
	public static void getBox(Sprite s, int set, int i, short[] out)
	{
		// i is an offset into the set, so box k starts at i = 4k.
		short[] b = s.frame.boxes[set];
		int px = (s.x >> 8) + s.anchorDx;
		int py = (s.y >> 8) + s.anchorDy;
		// Mirroring swaps and negates the sides. Box -4..6 at px 100 spans 96..106 plain and
		// 94..104 mirrored.
		if(s.flip != 0)
		{
			out[0] = (short) (px - b[i + 2]);
			out[2] = (short) (px - b[i]);
		} else
		{
			out[0] = (short) (px + b[i]);
			out[2] = (short) (px + b[i + 2]);
		}
		out[1] = (short) (py + b[i + 1]);
		out[3] = (short) (py + b[i + 3]);
	}

	/**
	 * Scales the vector to the given length.
	 */
	public static void rotate(int[] vec, int length)
	{
		long dx = vec[0];
		long dy = vec[1];
		// long keeps dx * dx from overflowing. (3, 4) scaled to 10 gives (6, 8), and a zero vector
		// is left as it is.
		long len = (long) Math.sqrt(dx * dx + dy * dy);
		if(len != 0)
		{
			vec[0] = (int) (dx * length / len);
			vec[1] = (int) (dy * length / len);
		}
	}

	// actor

	/**
	 * Makes this a fresh actor of the kind, shown by a child of layer in slot (-1 takes a free
	 * one); returns null, leaving the actor free (kind -1), when the layer has no free child.
	 */
	public Sprite create(int kind, Sprite layer, int slot)
	{
		Sprite set = loadTemplate(kind);
		this.kind = kind;
		owner = layer;
		// The child is placed at 0,0 with the first entry, played once. The actor's tag holds the
		// child slot.
		if((tag = layer.addSprite(set, slot, set.entries[0].frameIndex, 0, 0, 0, 0, 1)) < 0)
		{
			this.kind = -1;
			return null;
		}
		anchor = layer.children[tag];
		frameIndex = set.entries[0].frameIndex;
		// Starting health is 100 for kind 3, none for kind 4 and 1 otherwise. Kind 10 starts
		// flying.
		health = kind == 3 ? 100 : kind == 4 ? 0 : 1;
		flags = kind == 10 ? 4 : 0;
		facing = 0;
		flip = 0;
		// Actor state is 0 on the ground, 1 in the air and 2 dead. A new actor starts in the air.
		state = 1;
		vx = 0;
		vy = 0;
		scrollX = 0;
		knockTime = 0;
		actionTime = 0;
		hitSides = 0;
		count = 0;
		shotDelay = 0;
		return this;
	}

	/**
	 * The actor in GameScreen's slot, shown by child childSlot of layer; the slots 0 and 1 hold
	 * the player and its companion, whose kinds are the same numbers.
	 */
	public Sprite attach(int slot, Sprite layer, int childSlot)
	{
		create(slot, layer, childSlot);
		// create left the child's tag at 0, so it is set to the GameScreen slot.
		anchor.tag = slot;
		return this;
	}

	public void setPos(int x, int y)
	{
		anchor.x = x;
		anchor.y = y;
	}

	public void setFacing(int facing)
	{
		this.facing = facing;
		anchor.facing = facing;
		anchor.flip = facing;
	}

	public int getDirection()
	{
		return facing == 0 ? 1 : -1;
	}

	/**
	 * Starts action (-1 keeps the current one), turns to facing and sets the ground state (-1
	 * keeps either).
	 */
	public void setMove(int action, int facing, int state)
	{
		if(facing >= 0)
			setFacing(facing);
		if(state >= 0)
			this.state = state;
		// A running action is not restarted, and an id the set lacks is ignored. Actions play
		// once, so a mode 2 action holds its last key.
		if(action >= 0 && action != frameIndex)
		{
			Sprite set = loadTemplate(kind);
			int i = set.indexOf(action);
			if(i >= 0)
			{
				frameIndex = (short) action;
				anchor.play(set.entries[i], 1);
			}
		}
	}

	/**
	 * Stops walking and strikes.
	 */
	public void stopMove()
	{
		scrollX = 0;
		setMove(30, -1, -1);
	}

	public boolean canMove()
	{
		return health != 0 && knockTime == 0 && state != 2 && frameIndex != 30;
	}

	public void jump(int speed)
	{
		vy = -speed;
		setMove(60, -1, 1);
	}

	/**
	 * The low attack.
	 */
	public void attack()
	{
		setMove(40, -1, -1);
	}

	public boolean isGrounded(Sprite map)
	{
		int[] r = bodyRect();
		// Probes 1 px (256) down on a copy of the body. Bit 8 means the feet rest on something.
		return (map.moveRect(r, 0, 256, false) & 8) != 0;
	}

	private int[] bodyRect()
	{
		int[] b = frameBounds[kind];
		// A fresh 8.8 rect is built on each call, so moveRect may change it freely.
		return new int[] { anchor.x + b[0], anchor.y + b[1], anchor.x + b[2], anchor.y + b[3] };
	}

	/**
	 * The behaviour of each kind: the companion follows the player, walkers turn at walls and
	 * ledges, the flyer weaves, a thrown enemy drains the spawner that threw it.
	 */
	public void think(Sprite map)
	{
		GameScreen gs = App.gameScreen;
		count++;
		if(kind == 4 && shotDelay >= 0)
		{
			// Each throw wears the spawner down by a third; until it is worn out it throws again.
			Sprite s = gs.actors[shotDelay];
			// From 100 this goes 67, 34, 1. The first two throws queue another spawn and the third
			// does not.
			if(s.kind == 3 && (s.health -= 33) > 1)
				GameScreen.queueSpawn(shotDelay);
			// -3 marks the throw as counted, so a spawner is drained once per thrown enemy.
			shotDelay = -3;
		}
		// Stopped, carried, knocked, defeated or dead actors make no decision this update, though
		// count still advances.
		if((flags & (STOPPED | 8)) != 0 || knockTime != 0 || health == 0 || state == 2)
			return;
		Sprite p = gs.actors[0];
		switch(kind)
		{
		case 1:
		{
			if(p.state == 2)
			{
				scrollX = 0;
				return;
			}
			int d = p.anchor.x - anchor.x >> 8;
			// Farther than 200 px across or 160 px up or down, the companion is moved straight to
			// the player.
			if(Math.abs(d) > 200 || Math.abs(p.anchor.y - anchor.y >> 8) > 160)
			{
				setPos(p.anchor.x, p.anchor.y);
				return;
			}
			// Within 24 px it stands still.
			if(Math.abs(d) > 24)
			{
				scrollX = d > 0 ? WALK[1] : -WALK[1];
				setMove(20, d > 0 ? 0 : 1, -1);
			} else
			{
				scrollX = 0;
				setMove(10, -1, -1);
			}
			// Jumps at 13 px per update (3328) from the ground when blocked sideways, or when the
			// grounded player stands more than 40 px higher.
			if(state == 0 && ((hitSides & 3) != 0 || p.state == 0 && p.anchor.y < anchor.y - (40 << 8)))
				jump(3328);
			return;
		}
		case 10:
			if((flags & 4) != 0)
			{
				if((hitSides & 3) != 0)
					setFacing(facing ^ 1);
				scrollX = getDirection() * WALK[10];
				vy = App.sin(count * 10) >> 1;
			}
			return;
		case 2:
		case 5:
		case 7:
		case 8:
		case 11:
			if(state != 0)
				return;
			if(kind == 11)
				setFacing(p.anchor.x < anchor.x ? 1 : 0);
			else if((hitSides & 3) != 0 || ledgeAhead(map))
				setFacing(facing ^ 1);
			// WALK is 8.8, e.g. 384 for kind 2 is 1.5 px per update.
			scrollX = getDirection() * WALK[kind];
			if(kind == 7 && App.randomBelow(48) == 0)
				jump(2560);
			return;
		default:
			return;
		}
	}

	private boolean ledgeAhead(Sprite map)
	{
		int[] b = frameBounds[kind];
		// Probes 2 px (512) past the front edge and 4 px (1024) below the anchor. An empty tile
		// there counts as a ledge.
		int fx = anchor.x + (facing == 0 ? b[2] + 512 : b[0] - 512);
		return map.flagsAt(fx >> 12, anchor.y + 1024 >> 12) == 0;
	}

	/**
	 * Moves the actor through the map with gravity: walking at scrollX (half while carrying),
	 * knocked at vx; an enemy the player carries as an item (flag 8) moves with it. A knocked
	 * enemy that lands is defeated, a thrown one becomes an enemy, and the player dies when
	 * knocked with no health or when it falls out of the map.
	 */
	public void moveIn(Sprite map)
	{
		GameScreen gs = App.gameScreen;
		Sprite a = anchor;
		if(state == 2)
			return;
		if((flags & 8) != 0)
		{
			// carried as an item at the front of the player, harmless, until the player's attack
			// knocks it off
			Sprite p = gs.actors[0];
			setMove(50, p.facing, -1);
			setPos(p.anchor.x + p.getDirection() * (6 << 8), p.anchor.y);
			return;
		}
		// When the timed action ends, its id kept in flip is cleared.
		if(actionTime != 0 && --actionTime == 0)
			flip = 0;
		// blinks while a timed action lasts
		a.state = actionTime != 0 && (actionTime & 2) != 0 ? 1 : 2;
		boolean knocked = knockTime != 0 || health == 0;
		if(health == 0 && kind != 4)
			setMove(100, -1, -1);
		if(knockTime != 0)
			knockTime--;
		// Knocked actors move at vx and others at scrollX, halved while the player carries an item
		// (flag 0x10000).
		int dx = knocked ? vx : (flags & 0x10000) != 0 ? scrollX / 2 : scrollX;
		// Gravity adds 2 px per update to the fall speed, up to 15 px. Flyers (flag 4) skip it.
		if((flags & 4) == 0 && (vy += GRAVITY) > MAX_FALL)
			vy = MAX_FALL;
		int[] b = frameBounds[kind];
		int[] r = bodyRect();
		// Only a defeated falling actor other than kind 4 drops through platforms.
		int hit = hitSides = map.moveRect(r, dx, vy, knocked && health == 0 && kind != 4);
		// The anchor is rebuilt from the moved rect minus the body offsets.
		a.x = r[0] - b[0];
		a.y = r[1] - b[1];
		if((hit & 3) != 0 && knocked)
			vx = -vx;
		if((hit & 4) != 0)
			vy = 0;
		if((hit & 8) != 0)
		{
			vy = 0;
			state = 0;
			if(knocked)
			{
				// Each knocked landing keeps three quarters of the slide, e.g. 1024 becomes 768.
				// land runs only once knockTime is spent.
				vx = vx * 3 / 4;
				if(knockTime == 0)
					land(gs);
			} else if(frameIndex == 60 || frameIndex == 50)
				setMove(kind == 0 && scrollX != 0 ? 20 : 10, -1, -1);
		} else if((flags & 4) == 0)
			state = 1;
		// land may have removed the actor.
		if(kind == -1)
			return;
		// an action shown once returns to standing when it ends
		if(a.plays == 0 && (frameIndex == 30 || frameIndex == 40 || frameIndex >= 200))
			setMove(state == 0 ? 10 : 60, -1, -1);
		// More than 32 px below the map, the player dies and any other actor is removed.
		if(a.y >> 8 > map.height + 32)
		{
			if(kind == 0)
				die(gs);
			else
			{
				kind = -1;
				owner.removeActor(tag);
			}
			return;
		}
		if(kind == 0 && (flags & 0x10000) != 0)
		{
			// the item of the enemy the player carries rides clear above its head until it is
			// knocked off
			Sprite held = gs.layers[2].children[gs.heldItem];
			if((held.tag & 0x800000) != 0)
			{
				held.x = a.x;
				held.y = a.y - (30 << 8);
			}
		}
	}

	private void land(GameScreen gs)
	{
		if(health != 0)
		{
			setMove(10, -1, -1);
			return;
		}
		switch(kind)
		{
		case 0:
			die(gs);
			return;
		case 4:
		{
			// a thrown enemy hatches: into the boss's kind for boss shots, else kind 5
			int x = anchor.x;
			int y = anchor.y;
			int slot = anchor.tag;
			// shotDelay -2 marks a boss shot. create resets the child's tag, so the slot saved
			// from anchor.tag is put back.
			create(shotDelay == -2 ? gs.index : 5, owner, tag);
			anchor.tag = slot;
			setPos(x, y);
			setFacing(gs.actors[0].anchor.x < x ? 1 : 0);
			return;
		}
		default:
			gs.playActorEffect(this, 100);
			// A defeated enemy scores 100 and leaves one DROPS item 8 px above it.
			gs.spawnItem(anchor.x >> 8, (anchor.y >> 8) - 8, 0, -1024, DROPS[App.randomBelow(DROPS.length)], 96);
			GameScreen.score += 100;
			kind = -1;
			owner.removeActor(tag);
			return;
		}
	}

	private void die(GameScreen gs)
	{
		health = 0;
		state = 2;
		// The child is hidden, and respawnTimer is set only while lives remain.
		anchor.state = 1;
		gs.playActorEffect(this, 101);
		if(--gs.lives > 0)
			gs.respawnTimer = 32;
	}

	/**
	 * A worn-out spawner knocked over.
	 */
	public void fall()
	{
		health = 0;
		// Knocks 4 px per update in the player's direction and 12 px up, for 16 updates.
		setVelocity(App.gameScreen.actors[0].getDirection() * 1024, -3072, 16);
	}

	public void stop()
	{
		flags |= STOPPED;
		scrollX = 0;
	}

	/**
	 * Knocks the actor at (vx, vy) for frames updates; one with no health flies as action 100.
	 */
	public void setVelocity(int vx, int vy, int frames)
	{
		this.vx = vx;
		this.vy = vy;
		knockTime = frames;
		// The thrown enemy (kind 4) keeps its action.
		if(kind != 4)
			setMove(health == 0 ? 100 : 50, -1, 1);
		else
			state = 1;
	}

	public void launch(int vx, int vy)
	{
		this.vx = vx;
		this.vy = vy;
		// knockTime 1 makes the next moveIn treat it as knocked, moving at vx.
		knockTime = 1;
		// the thrown runner keeps the sideways speed until it lands
		scrollX = vx;
		state = 1;
		setFacing(vx < 0 ? 1 : 0);
	}

	/**
	 * A timed action kept in flip: 1 makes the player ignore damage for frames updates.
	 */
	public void setAction(int action, int frames)
	{
		flip = action;
		actionTime = frames;
	}

	public void resetState()
	{
		knockTime = 0;
		vx = 0;
		scrollX = 0;
		setMove(10, -1, -1);
		setAction(1, 16);
	}

	// stage map

	public void onLoad()
	{
		// A map holds at most 1024 tiles.
		tiles = new byte[1024];
		tileFlags = new byte[1024];
		try
		{
			// The tile sheet fills this map's frames, and tile numbers index them.
			readData("/tiles.s");
		} catch(IOException e)
		{
		}
	}

	public void onUnload()
	{
		tiles = null;
		tileFlags = null;
		unloadData();
	}

	/**
	 * Reads /lv<world><level>: size, par time, boss, top spawns, start, scroll, boss way-points,
	 * the actors, the flags of each tile number and the tiles.
	 */
	public void loadLevel(int world, int level)
	{
		GameScreen gs = App.gameScreen;
		try
		{
			DataInputStream in = MainCanvas.instance.openDataResource("/lv" + world + level);
			// The map reuses fields: flags holds the columns, kind the rows, and vx and height the
			// size in pixels, e.g. 40 columns give a width of 640.
			flags = in.readUnsignedByte();
			kind = in.readUnsignedByte();
			vx = flags * 16;
			height = kind * 16;
			parTime = in.readUnsignedShort();
			gs.bossId = in.readByte();
			gs.spawnCount = in.readByte();
			// Start and actor positions are stored in pixels and turned into 8.8 here.
			gs.startX = in.readShort() << 8;
			gs.startY = in.readShort() << 8;
			scrollY = in.readShort();
			posTable = new short[in.readUnsignedByte()];
			for(int i = 0; i < posTable.length; i++)
				posTable[i] = in.readShort();
			for(int n = in.readUnsignedByte(); n > 0; n--)
				gs.spawnActor((short) in.readUnsignedByte(), in.readShort() << 8, in.readShort() << 8);
			byte[] types = new byte[in.readUnsignedByte()];
			in.readFully(types);
			// tiles holds 1024 bytes, so columns times rows must not exceed 1024, e.g. 64 by 16.
			in.readFully(tiles, 0, flags * kind);
			for(int i = flags * kind - 1; i >= 0; i--)
				tileFlags[i] = types[tiles[i]];
			in.close();
		} catch(IOException e)
		{
		}
	}

	/**
	 * The view size is kept in x and tag.
	 */
	public void setViewport(int w, int h)
	{
		x = w;
		tag = h;
	}

	public int clampScroll(int sx)
	{
		// vx is the map width and x the view width, e.g. 640 and 240 allow 0-400. A map narrower
		// than the view stays at 0.
		return App.clamp(sx, 0, Math.max(0, vx - x));
	}

	/**
	 * Scrolls the view to (sx, sy) inside the map, easing toward it when smooth unless forced.
	 */
	public void setScroll(int sx, int sy, boolean smooth, boolean force)
	{
		sx = clampScroll(sx);
		sy = App.clamp(sy, 0, Math.max(0, height - tag));
		if(smooth && !force)
		{
			// Each step covers a quarter of the distance plus 1, e.g. 26 when 100 px away.
			sx = App.approach(scrollX, sx, Math.abs(sx - scrollX) / 4 + 1);
			sy = App.approach(y, sy, Math.abs(sy - y) / 4 + 1);
		}
		scrollX = sx;
		y = sy;
	}

	/**
	 * Counts play time while the game runs, up to the par time.
	 */
	public void advance()
	{
		GameScreen gs = App.gameScreen;
		if(gs.canUpdate && gs.elapsed < parTime)
			gs.elapsed++;
	}

	/**
	 * The decoration tiles, those with no flags.
	 */
	public void drawBackdrop(Graphics g, int dx, int dy)
	{
		drawTiles(g, dx, dy, false);
	}

	/**
	 * The walls, floors and platforms.
	 */
	public void drawTiles(Graphics g, int dx, int dy)
	{
		drawTiles(g, dx, dy, true);
	}

	private void drawTiles(Graphics g, int dx, int dy, boolean solid)
	{
		// Only visible tiles are drawn, e.g. scroll 40 with a 240-wide view covers columns 2 to
		// 17.
		int lastCol = Math.min(flags - 1, scrollX + x >> 4);
		int lastRow = Math.min(kind - 1, y + tag >> 4);
		for(int r = y >> 4; r <= lastRow; r++)
			for(int c = scrollX >> 4; c <= lastCol; c++)
			{
				int i = r * flags + c;
				// Tile 0 is never drawn. Tiles with any flag count as solid.
				if(tiles[i] != 0 && tileFlags[i] != 0 == solid)
					drawFrame(g, tiles[i], (c << 4) - scrollX + dx, (r << 4) - y + dy, 0);
			}
	}

	/**
	 * Flags of the tile at column c, row r: 1 solid, 2 a platform that holds from above. Outside
	 * the map the sides are walls, and above and below are open.
	 */
	private int flagsAt(int c, int r)
	{
		if(c < 0 || c >= flags)
			return 1;
		if(r < 0 || r >= kind)
			return 0;
		return tileFlags[r * flags + c];
	}

	/**
	 * Moves rect (left, top, right, bottom in 8.8; right and bottom exclusive) by dx, then dy,
	 * stopping at solid tiles, and at platforms when falling onto them unless passPlatforms.
	 * Returns the sides hit: 1 left, 2 right, 4 top, 8 bottom.
	 */
	public int moveRect(int[] rect, int dx, int dy, boolean passPlatforms)
	{
		int hit = 0;
		// Shifting 8.8 by 12 gives the 16-pixel tile, e.g. 20480 (80 px) is column 5. Right and
		// bottom are exclusive, hence the - 1.
		int top = rect[1] >> 12;
		int bottom = rect[3] - 1 >> 12;
		// Every column between the current edge and the new one is tested, so a fast move cannot
		// pass through a wall. X moves first and y then uses the moved rect, so a corner is
		// settled one axis at a time.
		if(dx < 0)
		{
			for(int c = (rect[0] >> 12) - 1; c >= rect[0] + dx >> 12; c--)
				if(blocked(c, c, top, bottom, 1))
				{
					// Stops flush with the wall. A left edge at 12800 (50 px) moving -1024 into
					// solid column 2 is cut to -512 and ends at 48 px.
					dx = ((c + 1) << 12) - rect[0];
					hit = 1;
					break;
				}
		} else if(dx > 0)
		{
			for(int c = (rect[2] - 1 >> 12) + 1; c <= rect[2] - 1 + dx >> 12; c++)
				if(blocked(c, c, top, bottom, 1))
				{
					// A right edge at 11776 (46 px) moving 1024 into solid column 3 is cut to 512
					// and ends flush at 48 px.
					dx = (c << 12) - rect[2];
					hit = 2;
					break;
				}
		}
		rect[0] += dx;
		rect[2] += dx;
		int left = rect[0] >> 12;
		int right = rect[2] - 1 >> 12;
		if(dy < 0)
		{
			for(int r = (rect[1] >> 12) - 1; r >= rect[1] + dy >> 12; r--)
				if(blocked(left, right, r, r, 1))
				{
					dy = ((r + 1) << 12) - rect[1];
					hit |= 4;
					break;
				}
		} else if(dy > 0)
		{
			// Platforms (flag 2) stop only a downward move. Only rows below the current bottom are
			// tested, so a rect already inside a platform row falls through it.
			int mask = passPlatforms ? 1 : 3;
			for(int r = (rect[3] - 1 >> 12) + 1; r <= rect[3] - 1 + dy >> 12; r++)
				if(blocked(left, right, r, r, mask))
				{
					dy = (r << 12) - rect[3];
					hit |= 8;
					break;
				}
		}
		rect[1] += dy;
		rect[3] += dy;
		return hit;
	}

	/**
	 * Whether a tile in columns c0..c1, rows r0..r1 has a flag of mask.
	 */
	private boolean blocked(int c0, int c1, int r0, int r1, int mask)
	{
		for(int r = r0; r <= r1; r++)
			for(int c = c0; c <= c1; c++)
				if((flagsAt(c, r) & mask) != 0)
					return true;
		return false;
	}
}
