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
import javax.imageio.ImageIO;

/**
 * Writes the binary and placeholder resources into src/main/resources, in the formats of
 * notes/spec.md (big-endian). Run once from the repo root: java tools/GenData.java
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
        System.setProperty("java.awt.headless", "true");
        new File(DIR).mkdirs();

        byte[] keys = { -1, -2, -3, -4, -5, 48, 0, 0, 50, 56, 52, 54, 53, -6, -7, 49, 51, 55, 57 };
        save("keymap.bin", out -> out.write(keys));
        save("st", out -> {
            for (int i = 0; i < 450; i++)
                out.writeShort((int) Math.round(Math.sin(Math.toRadians(i)) * 256));
        });

        Font dejavu = Font.createFont(Font.TRUETYPE_FONT,
                new File("/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf"));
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

        sheet("menu.s",
                new Frame(-100, -15, new int[][] { { -96, -12, 96, 12 } }, png(200, 30, 0x4a5a6a)),
                new Frame(-100, -15, new int[0][], png(200, 30, 0x8a9a5a)));

        midi("menu.mid");
        midi("game.mid");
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
                out.writeInt(f.png() == null ? 0 : f.png().length);
                if (f.png() != null)
                    out.write(f.png());
            }
        });
    }

    static void anim(String name, Entry... entries) throws IOException {
        save(name, out -> {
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
        for (char c = 32; c <= 255; c++)
            if (c <= 126 || c >= 160)
                chars.append(c);
        Graphics2D scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        FontMetrics fm = scratch.getFontMetrics(font);
        int[] sx = new int[chars.length()];
        int width = 0;
        for (int i = 0; i < chars.length(); i++) {
            sx[i] = width;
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
            out.writeShort(96);
            out.writeBytes("MTrk");
            out.writeInt(track.length);
            out.write(track);
        });
    }
}
