import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the binary and placeholder resources into src/main/resources, big-endian, in the formats
 * that unnamed.Sprite's loaders read (the font constructor, readData, loadAnim, loadLevel) and that
 * the comment at the top of tools/levels.txt gives for levels. Run once from the repo root:
 * java tools/GenData.java
 */
public class GenData {
    static final String DIR = "src/main/resources/";

    interface Body { void write(DataOutputStream out) throws IOException; }

    /** A sheet frame: image offset, box sets (each a multiple of 4 shorts: left, top, right, bottom), PNG or null. */
    record Frame(int dx, int dy, int[][] sets, byte[] png) {}

    /** An animation key: frame index, offset, duration in updates (>= 1). */
    record Key(int frame, int x, int y, int duration) {}

    /** An animation entry: id, mode (0 loop, 1 one-shot, 2 hold last key), keys. */
    record Entry(int id, int mode, Key... keys) {}

    public static void main(String[] args) throws Exception {
        // This is set before the first AWT call, so fonts and images are drawn with no display.
        System.setProperty("java.awt.headless", "true");
        new File(DIR).mkdirs();

        byte[] keys = { -1, -2, -3, -4, -5, 48, 0, 0, 50, 56, 52, 54, 53, -6, -7, 49, 51, 55, 57 };
        save("keymap.bin", out -> out.write(keys));
        // There are 450 signed shorts, one per degree from 0. Each is round(sin × 256): 90° gives
        // 256 and 270° gives -256.
        save("st", out -> {
            for (int i = 0; i < 450; i++)
                out.writeShort((int) Math.round(Math.sin(Math.toRadians(i)) * 256));
        });

        // createFont throws if this file is absent, which stops the run after keymap.bin and st
        // are already written.
        Font dejavu = Font.createFont(Font.TRUETYPE_FONT,
                new File("/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf"));
        // Line height 16 and baseline 12, white with a dark shadow. The comic font below has no
        // shadow.
        font("font.fnt", dejavu.deriveFont(12f), 16, 12, Color.WHITE, new Color(0x202020));
        font("comic.fnt", dejavu.deriveFont(11f), 14, 11, Color.BLACK, null);

        image("sk", 12, 12, 0x6a6a7a);
        image("si", 20, 14, 0x4f8a4f);
        image("no", 20, 14, 0x9a4a4a);
        image("develop", 160, 60, 0x7a6a8a);
        image("anyplays", 160, 80, 0x8a7a5a);
        image("amy", 90, 140, 0xb08a7a);
        image("gato", 70, 80, 0x8a8a6a);
        image("title", 240, 100, 0x5a7a9a);
        image("title_bg", 240, 320, 0x3a4a5a);
        image("gameover", 200, 100, 0x6a3a3a);
        int[] bgs = { 0x1f2f3f, 0x2f3f1f, 0x3f2a1f, 0x2a1f3a, 0x1f3a3a };
        for (int i = 0; i < bgs.length; i++)
            image("bg" + (i + 1), 240, 320, bgs[i]);

        // Frame 0's box is 4 px inside its image on the left and right and 3 px inside on top and
        // bottom. Frame 1 has no box.
        sheet("menu.s",
                new Frame(-100, -15, new int[][] { { -96, -12, 96, 12 } }, png(200, 30, 0x4a5a6a)),
                new Frame(-100, -15, new int[0][], png(200, 30, 0x8a9a5a)));

        midi("menu.mid");
        midi("game.mid");
        comics();
        game();
        templates();
        levels();
        bosses();
    }

    /**
     * The intro and ending comics: panel frames and the overlays' frames (.s), and per overlay id of the
     * scripts in GameScreen a slide (.a): key 0 the start outside the panel, key 1 the end inside it,
     * both relative to the panel's top-left.
     */
    static void comics() throws IOException {
        sheet("intro.s", plain(200, 120, 0x23305a), plain(200, 90, 0x4a3a6a), plain(200, 80, 0x5a2a2a),
                plain(30, 50, 0xd07a9a), plain(30, 24, 0xe0a040), plain(24, 24, 0xff8000), // girl, cat, pumpkin
                plain(36, 36, 0x4fae4f), plain(36, 36, 0x8f4fbf), plain(36, 36, 0x3f9f9f), // monsters
                plain(36, 36, 0xaf3f3f), plain(36, 36, 0x9f9f3f));
        // Frame numbers 3 to 10 are the overlays, after the three panels at 0 to 2.
        anim("intro.a", slide(20, 3, -60, 50, 80, 50), slide(10, 4, 220, 76, 120, 76), slide(30, 5, 40, 130, 40, 76),
                slide(100, 6, -50, 40, 2, 40), slide(101, 7, 42, -50, 42, 40), slide(102, 8, 82, 130, 82, 40),
                slide(103, 9, 122, -50, 122, 40), slide(104, 10, 220, 40, 162, 40));
        sheet("ending.s", plain(200, 140, 0x5a3a2a), plain(200, 150, 0x2a4a5a),
                plain(30, 50, 0xd07a9a), plain(30, 24, 0xe0a040), plain(24, 30, 0xf0e0a0)); // girl, cat, candy bag
        anim("ending.a", slide(100, 2, -60, 70, 60, 70), slide(101, 3, 220, 96, 100, 96),
                slide(102, 4, 140, -40, 140, 90));
    }

    /** A one-colour frame with its top-left at the origin and no boxes. */
    static Frame plain(int w, int h, int rgb) throws IOException {
        return new Frame(0, 0, new int[0][], png(w, h, rgb));
    }

    /** An overlay's slide: frame from (x0, y0) to (x1, y1), mode 2 (hold the last key). */
    static Entry slide(int id, int frame, int x0, int y0, int x1, int y1) {
        // Each key lasts one update. Mode 2 then holds the end position.
        return new Entry(id, 2, new Key(frame, x0, y0, 1), new Key(frame, x1, y1, 1));
    }

    /**
     * The three bosses: parts (ids under 100, 10 the body, centred, set 0 body and set 1 touch), 100 and 101
     * the hit and fall effects, 200 the bullet; boss 2's frames 0..6 are the balls of its orbit (2 far to 6 near):
     * those under 4 pass behind the boss and the player, so they have no boxes. The body comes first,
     * so boss 3 (no companion) has its body in the layer's slot 0.
     */
    static void bosses() throws IOException {
        for (int id = 1; id <= 3; id++) {
            // Index 0 is empty, so id indexes the table directly. Each row is body width and
            // height, then part width and height.
            int[][] size = { {}, { 64, 52, 24, 16 }, { 40, 96, 16, 24 }, { 48, 72, 28, 20 } };
            int w = size[id][0], h = size[id][1], pw = size[id][2], ph = size[id][3];
            // Every channel of these colours is at least 0x2a, so the ±0x202020 shades below
            // neither carry nor borrow across channels.
            int c = new int[] { 0, 0x7a3a8a, 0x3a7a3a, 0x8a5a2a }[id];
            List<Frame> f = new ArrayList<>();
            // These are the orbit balls, frames 0 to 6, and only 4 to 6 get boxes. Six steps of
            // 0x141414 add 0x787878, so 0x70 grows to 0xe8 at most and no channel overflows.
            for (int i = 0; i < 7; i++)
                f.add(box(12, 12, 0x506070 + i * 0x141414, i >= 4));
            // The frames that follow are 7 and 8 for the body shades, 9 for the part, 10 and 11
            // for the effects, and 12 for the bullet. The keys below depend on this order.
            f.add(box(w, h, c, true));
            f.add(box(w, h, c + 0x202020, true));
            f.add(box(pw, ph, c - 0x202020, true));
            f.add(new Frame(-10, -10, new int[0][], png(20, 20, 0xffe080)));
            f.add(new Frame(-16, -16, new int[0][], png(32, 32, 0xffa040)));
            f.add(box(8, 8, 0xff4040, true));
            sheet("boss" + id + ".s", f.toArray(new Frame[0]));
            // Entry 10 alternates the body shades every 6 updates. Entry 20 puts the part at the
            // body's top-right corner (w/2, -h/2) and shifts it 2 px every 8 updates.
            anim("boss" + id + ".a",
                    new Entry(10, 0, new Key(7, 0, 0, 6), new Key(8, 0, 0, 6)),
                    new Entry(20, 0, new Key(9, w / 2, -h / 2, 8), new Key(9, w / 2 + 2, -h / 2 - 2, 8)),
                    new Entry(100, 1, new Key(10, 0, 0, 3), new Key(11, 0, 0, 3)),
                    new Entry(101, 1, new Key(11, 0, 0, 4), new Key(10, 0, 0, 4), new Key(11, 0, 0, 4)),
                    new Entry(200, 0, new Key(12, 0, 0, 4)));
        }
    }

    /** A centred one-colour frame whose body (set 0) and touch box (set 1) cover it, or no boxes. */
    static Frame box(int w, int h, int rgb, boolean boxes) throws IOException {
        // Both sets share the same array. For example, 12×12 gives {-6, -6, 6, 6}, and an odd size
        // loses half a pixel to integer division.
        int[] b = { -w / 2, -h / 2, w / 2, h / 2 };
        return new Frame(-w / 2, -h / 2, boxes ? new int[][] { b, b } : new int[0][], png(w, h, rgb));
    }

    static void save(String name, Body body) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(DIR + name))) {
            body.write(out);
        }
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        return bytes.toByteArray();
    }

    /** A one-colour opaque PNG. */
    static byte[] png(int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return png(img);
    }

    static void image(String name, int w, int h, int rgb) throws IOException {
        byte[] data = png(w, h, rgb);
        save(name + ".png", out -> out.write(data));
    }

    static void sheet(String name, Frame... frames) throws IOException {
        save(name, out -> {
            // Sheet layout: frame count (short), then per frame dx and dy (shorts) and a set count
            // (byte). Each set is its length in shorts (byte) followed by the shorts, and then
            // come the PNG length (int) and its bytes.
            out.writeShort(frames.length);
            for (Frame f : frames) {
                out.writeShort(f.dx());
                out.writeShort(f.dy());
                out.writeByte(f.sets().length);
                for (int[] set : f.sets()) {
                    out.writeByte(set.length);
                    for (int v : set)
                        out.writeShort(v);
                }
                // A null PNG is written as length 0 with no bytes after it.
                out.writeInt(f.png() == null ? 0 : f.png().length);
                if (f.png() != null)
                    out.write(f.png());
            }
        });
    }

    static void anim(String name, Entry... entries) throws IOException {
        save(name, out -> {
            // Anim layout: entry count (short), then per entry the id (short), mode and key count
            // (bytes), and each key as frame, x, y and duration shorts.
            out.writeShort(entries.length);
            for (Entry e : entries) {
                out.writeShort(e.id());
                out.writeByte(e.mode());
                out.writeByte(e.keys().length);
                for (Key k : e.keys()) {
                    out.writeShort(k.frame());
                    out.writeShort(k.x());
                    out.writeShort(k.y());
                    out.writeShort(k.duration());
                }
            }
        });
    }

    /** A glyph strip of chars 32..126 and 160..255; each glyph gets its advance plus 1 px of room for the shadow. */
    static void font(String name, Font font, int lineHeight, int baseline, Color color, Color shadow)
            throws IOException {
        StringBuilder chars = new StringBuilder();
        // That is 95 printable ASCII characters plus 96 from 160 to 255, 191 glyphs in all. The
        // range 127 to 159 is left out.
        for (char c = 32; c <= 255; c++)
            if (c <= 126 || c >= 160)
                chars.append(c);
        Graphics2D scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        FontMetrics fm = scratch.getFontMetrics(font);
        int[] sx = new int[chars.length()];
        int width = 0;
        for (int i = 0; i < chars.length(); i++) {
            sx[i] = width;
            // For example, advances 7 and 5 put the first three glyphs at 0, 8 and 14.
            width += fm.charWidth(chars.charAt(i)) + 1;
        }
        BufferedImage strip = new BufferedImage(width, lineHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = strip.createGraphics();
        g.setFont(font);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        for (int i = 0; i < chars.length(); i++) {
            String s = String.valueOf(chars.charAt(i));
            if (shadow != null) {
                g.setColor(shadow);
                // The shadow goes 1 px right and down, into the spare pixel of the glyph's slot.
                g.drawString(s, sx[i] + 1, baseline + 1);
            }
            g.setColor(color);
            g.drawString(s, sx[i], baseline);
        }
        g.dispose();
        byte[] data = png(strip);
        save(name, out -> {
            out.writeByte(lineHeight);
            out.writeShort(chars.length());
            for (int i = 0; i < chars.length(); i++) {
                out.writeShort(chars.charAt(i));
                out.writeShort(sx[i]);
                // The advance is written without the spare pixel, which only the slot starts
                // carry.
                out.writeByte(fm.charWidth(chars.charAt(i)));
            }
            out.writeInt(data.length);
            out.write(data);
        });
    }

    /** A silent Standard MIDI File: format 0, one track, 96 ticks per quarter, 120 bpm, end of track after 2 s. */
    static void midi(String name) throws IOException {
        byte[] track = {
            0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20, // tempo 500000 us per quarter
            (byte) 0x83, 0, (byte) 0xFF, 0x2F, 0 };            // 384 ticks later: end of track
        save(name, out -> {
            out.writeBytes("MThd");
            out.writeInt(6);
            out.writeShort(0);
            out.writeShort(1);
            // At 500000 µs per quarter, 96 ticks per quarter makes 384 ticks 4 quarters, or 2 s.
            out.writeShort(96);
            out.writeBytes("MTrk");
            // The length must equal the track bytes that follow, 12 here.
            out.writeInt(track.length);
            out.write(track);
        });
    }

    /** In-game sheet: frame 0 the HUD bar, then the items (anim id = item type) and effects; and tiles.s. */
    static void game() throws IOException {
        int[] ids = { 10, 11, 12, 13, 19, 20, 21, 22, 23 };
        int[] rgb = { 0x40a0ff, 0xff5030, 0xf0f0f0, 0x00e0e0, 0xa0ff40, 0xffd040, 0xff9020, 0xc83c3c, 0xa0a0a0 };
        // Frame 0 is the HUD bar, so item i is frame i + 1.
        List<Frame> f = new ArrayList<>(List.of(new Frame(0, 0, new int[0][], png(240, 24, 0x181c30))));
        List<Entry> e = new ArrayList<>();
        for (int i = 0; i < ids.length; i++) {
            // Set 0 is a 12 px box and set 1 is empty.
            f.add(new Frame(-6, -6, new int[][] { { -6, -6, 6, 6 }, NO }, png(12, 12, rgb[i])));
            e.add(new Entry(ids[i], 0, key(i + 1, 8)));
        }
        // effects 100 hit puff, 101 big puff, 110 pickup sparkle: a bright then a dim key
        int[][] fx = { { 100, 16, 0xffffc0 }, { 101, 24, 0xffc060 }, { 110, 16, 0xc0ffff } };
        for (int[] x : fx) {
            f.add(new Frame(-x[1] / 2, -x[1] / 2, new int[0][], png(x[1], x[1], x[2])));
            f.add(new Frame(-x[1] / 2, -x[1] / 2, new int[0][], png(x[1], x[1], dark(x[2]))));
            // The two frames just added are the bright and dim ones. The first effect gets frames
            // 10 and 11, after the bar and nine items.
            e.add(new Entry(x[0], 1, key(f.size() - 2, 3), key(f.size() - 1, 3)));
        }
        sheet("game.s", f.toArray(Frame[]::new));
        anim("game.a", e.toArray(Entry[]::new));
        // tile numbers: 0 empty, 1 solid block, 2 one-way platform, 3 decoration
        sheet("tiles.s", new Frame(0, 0, new int[0][], null), plain(16, 16, 0x6a5a48), plain(16, 6, 0xb09050),
                plain(16, 16, 0x34404c));
    }

    static final int[] NO = {};

    /** The actor templates k<n>: one colour per kind, lighter for attack (and hurt) frames. */
    static void templates() throws IOException {
        int c = 0x3c64c8;
        // The body box rises 22 px from the feet and spans 12 px.
        int[] b = { -6, -22, 6, 0 };
        // The sheet adds one to each index here, so the two translucent frames are 8 and 9. Frame
        // 9 has only a touch set, 56 px wide.
        template(0, b, new Frame[] { feet(16, 24, c, b, NO), feet(16, 24, dark(c), b, NO),
                feet(16, 24, light(c), b, new int[] { 4, -20, 22, -6 }), feet(16, 24, light(light(c)), b, new int[] { 4, -10, 20, 0 }),
                feet(16, 24, 0xe0e0e0, b, NO), feet(16, 24, 0x3ca0c8, b, NO), feet(16, 24, 0x707088, b, NO),
                new Frame(-14, -30, new int[0][], pngA(28, 32, 0x6040c0ff)),
                new Frame(-28, -30, new int[][] { NO, { -28, -30, 28, 4 } }, pngA(56, 34, 0x80ffffa0)) },
                new Entry(10, 0, key(1, 8)), new Entry(20, 0, key(1, 4), key(2, 4)), new Entry(30, 2, key(3, 6)),
                new Entry(40, 2, key(4, 6)), new Entry(50, 0, key(5, 8)), new Entry(60, 0, key(6, 8)),
                new Entry(100, 0, key(7, 8)), new Entry(200, 2, key(2, 16)),
                new Entry(210, 2, new Key(1, 0, -3, 8), key(1, 8)), new Entry(220, 2, new Key(2, 1, 0, 8), new Key(2, -1, 0, 8)),
                new Entry(300, 0, key(8, 8)), new Entry(301, 1, key(9, 8)));
        c = 0xe080b0;
        template(1, new int[] { -6, -13, 6, 0 }, new Frame[] { feet(14, 14, c), feet(14, 14, dark(c)), feet(14, 14, light(c)) },
                new Entry(10, 0, key(1, 8)), new Entry(20, 0, key(1, 4), key(2, 4)), new Entry(60, 0, key(3, 8)));
        // Pairs of template number and colour.
        int[] walkers = { 2, 0xc83c3c, 5, 0xd08020, 7, 0x9040c0, 8, 0x806040 };
        for (int i = 0; i < walkers.length; i += 2) {
            int n = walkers[i];
            c = walkers[i + 1];
            b = new int[] { -6, -18, 6, 0 };
            int[] h = { -5, -16, 5, -2 };
            List<Entry> e = new ArrayList<>(List.of(new Entry(10, 0, key(1, 4), key(2, 4)), new Entry(50, 0, key(3, 8)),
                    new Entry(100, 0, key(4, 8))));
            if (n == 7)
                e.add(new Entry(60, 0, key(5, 8)));
            if (n == 2) // the boss's companion, drawn in the boss layer
                e.addAll(List.of(new Entry(500, 0, key(6, 8)), new Entry(501, 1, key(7, 3), key(6, 3), key(7, 3))));
            // Sheet frames 6 and 7 are used only by template 2's entries 500 and 501.
            template(n, b, new Frame[] { feet(16, 20, c, b, h), feet(16, 20, dark(c), b, h), feet(16, 20, light(c), b, NO),
                    feet(16, 20, light(light(c)), b, NO), feet(16, 20, c, b, h), feet(16, 20, c), feet(16, 20, light(c)) },
                    e.toArray(Entry[]::new));
        }
        b = new int[] { -10, -30, 10, 0 };
        template(3, b, new Frame[] { feet(24, 32, 0x408040, b, NO), feet(24, 32, light(0x408040), b, NO) },
                new Entry(10, 0, key(1, 8)), new Entry(100, 0, key(2, 8)));
        b = new int[] { -5, -10, 5, 0 };
        template(4, b, new Frame[] { feet(10, 10, 0xe0e0c0, b, NO) }, new Entry(10, 0, key(1, 8)));
        b = new int[] { -7, -13, 7, 0 };
        int[] h = { -6, -12, 6, -2 };
        c = 0x30b0a0;
        template(10, b, new Frame[] { feet(16, 14, c, b, h), feet(16, 14, dark(c), b, h), feet(16, 14, light(c), b, NO) },
                new Entry(10, 0, key(1, 3), key(2, 3)), new Entry(100, 0, key(3, 8)));
        b = new int[] { -5, -11, 5, 0 };
        c = 0xa0a020;
        template(11, b, new Frame[] { feet(12, 12, c, b, new int[] { -4, -10, 4, -1 }), feet(12, 12, light(c), b, NO) },
                new Entry(10, 0, key(1, 8)), new Entry(100, 0, key(2, 8)));
    }

    /** Writes k<n>.s (frame 0: only the body box, then frames) and k<n>.a. */
    static void template(int n, int[] body, Frame[] frames, Entry... entries) throws IOException {
        // The body-only frame is inserted as frame 0, so list entry k becomes sheet frame k + 1.
        // key(1, …) names the first frame given.
        List<Frame> all = new ArrayList<>(List.of(new Frame(0, 0, new int[][] { body, NO }, null)));
        all.addAll(List.of(frames));
        sheet("k" + n + ".s", all.toArray(Frame[]::new));
        anim("k" + n + ".a", entries);
    }

    /** A WxH one-colour frame with its origin at the feet (bottom centre). */
    static Frame feet(int w, int h, int rgb, int[]... sets) throws IOException {
        return new Frame(-w / 2, -h, sets, png(w, h, rgb));
    }

    static Key key(int frame, int duration) {
        return new Key(frame, 0, 0, duration);
    }

    static int light(int rgb) {
        // Half of each channel plus 0x80, so no channel passes 0xff. For example, 0x3c64c8 becomes
        // 0x9eb2e4.
        return (rgb >> 1 & 0x7f7f7f) + 0x808080;
    }

    static int dark(int rgb) {
        // Half plus a quarter of each channel, about three quarters. The masks keep shifted bits
        // out of the next channel: 0x3c64c8 becomes 0x2d4b96.
        return (rgb >> 1 & 0x7f7f7f) + (rgb >> 2 & 0x3f3f3f);
    }

    /** A one-colour PNG with alpha (0xAARRGGBB). */
    static byte[] pngA(int w, int h, int argb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < w * h; i++)
            img.setRGB(i % w, i / w, argb);
        return png(img);
    }

    /** The levels lv11..lv55 from tools/levels.txt (its head explains the signs). */
    static void levels() throws IOException {
        List<String> lines = Files.readAllLines(Path.of("tools/levels.txt"));
        for (int i = 0; i < lines.size(); i++) {
            String[] h = lines.get(i).split(" "); // lv<w><l> par <n> spawn <n> boss <id>
            // Lines that are not a lv-and-two-digits header are skipped. Each header must be
            // followed by 20 rows of exactly 15 characters.
            if (!h[0].matches("lv\\d\\d"))
                continue;
            ByteArrayOutputStream actors = new ByteArrayOutputStream();
            DataOutputStream act = new DataOutputStream(actors);
            short[] pos = new short[7];
            byte[] tiles = new byte[300];
            int start = 0;
            for (int r = 0; r < 20; r++) {
                String row = lines.get(i + 1 + r);
                // A row of the wrong length stops the whole run and names the level and the row.
                if (row.length() != 15)
                    throw new IOException(h[0] + " row " + r);
                for (int c = 0; c < 15; c++) {
                    char ch = row.charAt(c);
                    // e, f, j, g and s place actors of templates 2, 5, 7, 10 and 3.
                    int k = "efjgs".indexOf(ch);
                    // ' ', '#', '-' and '.' become tiles 0 to 3. Any other sign, markers included,
                    // leaves an empty tile.
                    tiles[r * 15 + c] = (byte) Math.max(0, " #-.".indexOf(ch));
                    if (ch >= '1' && ch <= '6')
                        pos[ch - '0'] = (short) (r * 15 + c);
                    if (ch == 'P')
                        start = c * 16 + 8 << 16 | r * 16 + 16;
                    if (k >= 0) {
                        act.writeByte(new int[] { 2, 5, 7, 10, 3 }[k]);
                        act.writeShort(c * 16 + 8);
                        // Each actor is 5 bytes (template byte, x and y shorts), so the count is
                        // actors.size() / 5.
                        act.writeShort(r * 16 + 16);
                    }
                }
            }
            // decode also accepts a 0x id. start is reassigned in the loop, so the lambda needs
            // the copy xy.
            int boss = Integer.decode(h[6]), xy = start;
            save(h[0], out -> {
                // Width 15 and height 20 in tiles, matching the rows read above.
                out.write(new byte[] { 15, 20 });
                out.writeShort(Integer.parseInt(h[2]));
                out.writeByte(boss);
                out.writeByte(Integer.parseInt(h[4]));
                out.writeInt(xy); // startX, startY
                out.writeShort(0); // scrollY
                // The count byte is 7 only for a boss level, and only then do the positions
                // follow.
                out.writeByte(boss != 0 ? 7 : 0);
                for (int p = 0; boss != 0 && p < 7; p++)
                    out.writeShort(pos[p]);
                out.writeByte(actors.size() / 5);
                actors.writeTo(out);
                out.write(new byte[] { 4, 0, 1, 2, 0 }); // flags of the tile numbers 0..3
                out.write(tiles);
            });
        }
    }
}
