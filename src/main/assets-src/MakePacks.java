import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the placeholder data packs the app reads from src/main/assets/ on its way from start to
 * the title menu and its screens. Nothing here is the game's data: every image and sprite frame is
 * one filled rectangle, every string is "S" and its id, every sound is a short silent WAV. Only
 * the fonts draw letters, rendered from DejaVu Sans (or the machine's sans-serif) through java.awt.
 *
 * Run from the project's top: java -Djava.awt.headless=true src/main/assets-src/MakePacks.java
 *
 * Layouts (the reading code is the authority): a pack is u16 resource count, u16 file count (1),
 * u16 first resource of each file, then count + 1 u32 start offsets from the file's start; an entry
 * is a type byte (below 127: stored plain) then its data. Sprites: ImageSet's layout. Objects:
 * GameEngine.readObject. Text: u32 count, u32 end offset per string, UTF-8 bytes.
 */
public class MakePacks {
    static final String CHARS;
    static {
        StringBuilder b = new StringBuilder();
        for (char c = 33; c < 127; c++) b.append(c);
        for (char c = 161; c < 256; c++) b.append(c);
        CHARS = b.toString();
    }

    public static void main(String[] args) throws Exception {
        File out = new File(args.length > 0 ? args[0] : "src/main/assets");
        out.mkdirs();
        // "/0": u8 count of config strings, each u8 length + bytes; none are read.
        write(out, "0", new byte[] {0});
        // "/1": quarter-turn sine and cosine tables (65 ints, 8 fraction bits), as int[] objects.
        int[] sin = new int[65], cos = new int[65];
        for (int i = 0; i <= 64; i++) {
            sin[i] = (int) Math.round(Math.sin(i * Math.PI / 128) * 256);
            cos[i] = (int) Math.round(Math.cos(i * Math.PI / 128) * 256);
        }
        write(out, "1", pack(ints(sin), ints(cos)));
        // "/2": char maps of the big and small fonts, then the fonts: 2 and 3 big (seven colours),
        // 4 unused, 5 and 6 small (three colours).
        int[] colours = {0xFFFFFF, 0xFFE040, 0x60C0FF, 0xA0A0A0, 0xFF9020, 0x60FF60, 0x40FFFF};
        write(out, "2", pack(charMap(), charMap(), font(14, colours), font(16, colours), new byte[0],
                font(11, colours), font(11, colours)));
        // "/4": the logo sprite, one frame.
        write(out, "4", pack(sprite(1, f(240, 90, 2))));
        // "/5": PNG images: 0 the press-to-start background, 1 and 2 the intro pictures.
        write(out, "5", pack(png(480, 320, 0x203050), png(280, 160, 0x805020), png(320, 200, 0x206040)));
        // "/EN": the text of the starting language, one entry; string i reads "S" + i.
        write(out, "EN", pack(text(320)));
        // "/24": the menu background (one full-screen frame), the menu sheet (frame and animation i
        // of 15: 11 a button, 12 a highlighted button, 13 and 14 a toggle off and on) and the hint
        // button (frames 2 and 3: normal and pressed).
        int[][] sheet = new int[15][];
        for (int i = 0; i < 15; i++) sheet[i] = f(160, 30, 1 + i);
        sheet[11] = f(160, 30, 6);
        sheet[12] = f(160, 30, 1);
        write(out, "24", pack(
                sprite(1, f(480, 320, 12)),
                sprite(1, sheet),
                sprite(1, f(60, 24, 4), f(60, 24, 5), f(60, 24, 6), f(60, 24, 3))));
        // "/26": the menu pages of the 480x320 layout (records: GameLevel.loadLevelData).
        byte[][] pages = new byte[12][];
        for (int p = 0; p < pages.length; p++) pages[p] = new byte[0];
        // Page 1, the title menu: a title, a button per main menu item (each opens the page its
        // item names), and the action record (confirm key: act on the highlighted button).
        pages[1] = page(208, new int[] {86, 35, 38, 43, 44, 46}, 2, -1, false);
        // The pages the title menu opens: a title (the item's string), the page's own text or
        // buttons (8: options screen 213, title screen 212, sound 13), and back (the back key).
        pages[2] = page(35, new int[] {208}, 0, -1, true);
        pages[3] = page(36, new int[0], 0, 217, true);
        pages[6] = page(43, new int[0], 0, 159, true);
        pages[7] = page(46, new int[0], 0, 157, true);
        pages[8] = page(44, new int[] {213, 212, 13}, 0, -1, true);
        pages[11] = page(38, new int[0], 0, 217, true);
        write(out, "26", pack(pages));
    }

    // ---- sprites ----

    /** Colour of index i in palette p: a ring of distinct hues, each palette lighter than the last. */
    static int colour(int p, int i) {
        float hue = (i * 0.137f) % 1f;
        return 0xFF000000 | Color.HSBtoRGB(hue, 0.75f, Math.min(1f, 0.45f + 0.12f * p)) & 0xFFFFFF;
    }

    /** A frame: width, height and its colour index (1..15). */
    static int[] f(int w, int h, int colour) {
        return new int[] {w, h, colour};
    }

    /** Frames stacked down a sheet, each a filled rectangle; animation i shows frame i. */
    static byte[] sprite(int palettes, int[]... frames) {
        int w = 1, h = 0;
        for (int[] fr : frames) {
            w = Math.max(w, fr[0]);
            h += fr[1];
        }
        byte[] pixels = new byte[w * h];
        int y = 0;
        for (int[] fr : frames) {
            for (int r = 0; r < fr[1]; r++) {
                for (int x = 0; x < fr[0]; x++) pixels[(y + r) * w + x] = (byte) fr[2];
            }
            y += fr[1];
        }
        int[][] pal = new int[palettes][16];
        for (int p = 0; p < palettes; p++) {
            for (int i = 1; i < 16; i++) pal[p][i] = colour(p, i);
        }
        return spriteBytes(w, h, pal, pixels, frames);
    }

    static byte[] spriteBytes(int w, int h, int[][] pal, byte[] pixels, int[][] frames) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        le(o, w, 2);
        le(o, h, 2);
        le(o, pal.length, 1);
        le(o, pal[0].length, 1);
        for (int[] p : pal) for (int c : p) le(o, c, 4);
        List<int[]> runs = new ArrayList<>();
        for (int i = 0; i < pixels.length; ) {
            int j = i;
            while (j < pixels.length && j - i < 255 && pixels[j] == pixels[i]) j++;
            runs.add(new int[] {j - i, pixels[i] & 0xff});
            i = j;
        }
        le(o, runs.size(), 2);
        for (int[] r : runs) {
            le(o, r[0], 1);
            le(o, r[1], 1);
        }
        le(o, frames.length, 2);
        int y = 0, x = 0;
        for (int[] fr : frames) {
            int fx = fr.length > 3 ? fr[3] : 0, fy = fr.length > 3 ? fr[4] : y;
            for (int v : new int[] {fx, fy, fr[0], fr[1], 0, 0}) le(o, v, 2);
            y += fr[1];
        }
        le(o, frames.length, 2);
        for (int i = 0; i < frames.length; i++) {
            le(o, 1, 2);
            le(o, i, 2);
            le(o, 1, 1);
            le(o, 0, 1);
        }
        return o.toByteArray();
    }

    static Font fontOf(int size) {
        Font f = new Font("DejaVu Sans", Font.PLAIN, size);
        return f.getFamily().equals("Dialog") ? new Font(Font.SANS_SERIF, Font.PLAIN, size) : f;
    }

    /** A font sprite: one glyph frame per char of CHARS (frame i is CHARS.charAt(i)), one palette per colour. */
    static byte[] font(int size, int... colours) {
        Font font = fontOf(size);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = probe.createGraphics().getFontMetrics(font);
        int lineH = fm.getAscent() + fm.getDescent(), cols = 16;
        int cellW = 0;
        for (char c : CHARS.toCharArray()) cellW = Math.max(cellW, fm.charWidth(c));
        int rows = (CHARS.length() + cols - 1) / cols, w = cols * cellW, h = rows * lineH;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        g.setColor(Color.WHITE);
        int[][] frames = new int[CHARS.length()][];
        for (int i = 0; i < CHARS.length(); i++) {
            int x = i % cols * cellW, y = i / cols * lineH;
            g.drawString(String.valueOf(CHARS.charAt(i)), x, y + fm.getAscent());
            frames[i] = new int[] {fm.charWidth(CHARS.charAt(i)), lineH, 1, x, y};
        }
        byte[] pixels = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) pixels[y * w + x] = (byte) ((img.getRGB(x, y) >>> 24) > 127 ? 1 : 0);
        }
        int[][] pal = new int[Math.max(7, colours.length)][2];
        for (int p = 0; p < pal.length; p++) pal[p][1] = 0xFF000000 | colours[p % colours.length];
        return spriteBytes(w, h, pal, pixels, frames);
    }

    /** The char map of the fonts: charMap[c] is the frame of char c, -1 for none (space). */
    static byte[] charMap() {
        short[] map = new short[256];
        java.util.Arrays.fill(map, (short) -1);
        for (int i = 0; i < CHARS.length(); i++) map[CHARS.charAt(i)] = (short) i;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0x19);
        le(o, map.length, 2);
        for (short s : map) le(o, s, 2);
        return o.toByteArray();
    }

    // ---- menu records ----

    /** A menu page: title, buttons (the first highlighted one: on), a text box (-1: none), back. */
    static byte[] page(int title, int[] items, int on, int body, boolean back) {
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        page.writeBytes(text(1, 0, 20, 480, 30, title, 1, 1, 0));
        for (int i = 0; i < items.length; i++) {
            int y = 60 + i * 40, slot = 2 + 2 * i;
            page.writeBytes(button(slot, 160, y, i == on ? 1 : 0, i + 1 < items.length ? slot + 2 : 0, slot + 1));
            page.writeBytes(text(slot + 1, 160, y, 160, 30, items[i], 2, 3, 0));
        }
        if (body >= 0) page.writeBytes(text(30, 40, 60, 400, 200, body, 2, 1, 0));
        page.writeBytes(new byte[] {3, 1, 0, 1, 0});
        if (back) page.writeBytes(new byte[] {3, 0, 0, 2, 0});
        return page.toByteArray();
    }

    /** Text record (19 bytes): slot, box, string id, font, centred, palettes normal / highlighted. */
    static byte[] text(int slot, int x, int y, int w, int h, int id, int font, int align, int palette) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0);
        o.write(slot);
        for (int v : new int[] {x, y, w, h}) le(o, v, 2);
        for (int v : new int[] {id, font, align | 2, 0, 0, 0, palette, 1, 0}) o.write(v);
        return o.toByteArray();
    }

    /** Button record (11 bytes): slot, position, highlighted, animation 11, next button's slot, its text's slot. */
    static byte[] button(int slot, int x, int y, int on, int next, int label) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(7);
        o.write(slot);
        le(o, x, 2);
        le(o, y, 2);
        for (int v : new int[] {on, on == 1 ? 12 : 11, 0, next, label}) o.write(v);
        return o.toByteArray();
    }

    // ---- other entries ----

    static byte[] ints(int[] values) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0x2A);
        le(o, values.length, 2);
        for (int v : values) le(o, v, 4);
        return o.toByteArray();
    }

    /** A PNG of one filled rectangle. */
    static byte[] png(int w, int h, int rgb) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(img, "png", o);
        return o.toByteArray();
    }

    /** Text entry: string id i reads "S" + i, with the markers the code fills in. */
    static byte[] text(int count) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream(), data = new ByteArrayOutputStream();
        le(o, count, 4);
        for (int i = 0; i < count; i++) {
            String marker = i == 157 ? " %s0" : i == 211 || i == 231 ? " ~" : "";
            data.write(("S" + i + marker).getBytes("UTF-8"));
            le(o, data.size(), 4);
        }
        data.writeTo(o);
        return o.toByteArray();
    }

    /** 0.1 s of silence, 8 kHz 8-bit mono WAV. */
    static byte[] wav() {
        int n = 800;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes("RIFF".getBytes());
        le(o, 36 + n, 4);
        o.writeBytes("WAVEfmt ".getBytes());
        int[][] fmt = {{16, 4}, {1, 2}, {1, 2}, {8000, 4}, {8000, 4}, {1, 2}, {8, 2}};
        for (int[] v : fmt) le(o, v[0], v[1]);
        o.writeBytes("data".getBytes());
        le(o, n, 4);
        for (int i = 0; i < n; i++) o.write(128);
        return o.toByteArray();
    }

    // ---- packs ----

    /** One-file pack of plain entries (type byte 0). */
    static byte[] pack(byte[]... entries) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        le(o, entries.length, 2);
        le(o, 1, 2);
        le(o, 0, 2);
        int pos = 6 + 4 * (entries.length + 1);
        le(o, pos, 4);
        for (byte[] e : entries) le(o, pos += e.length + 1, 4);
        for (byte[] e : entries) {
            o.write(0);
            o.writeBytes(e);
        }
        return o.toByteArray();
    }

    static void le(ByteArrayOutputStream o, int value, int bytes) {
        for (int i = 0; i < bytes; i++) o.write(value >> (8 * i));
    }

    static void write(File dir, String name, byte[] data) throws Exception {
        try (FileOutputStream f = new FileOutputStream(new File(dir, name))) {
            f.write(data);
        }
    }
}
