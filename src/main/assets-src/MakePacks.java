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
        // "/3": the sounds, ids 0..39 (SoundChannelManager.loadSound), each a short silent WAV.
        byte[][] sounds = new byte[40][];
        java.util.Arrays.fill(sounds, wav());
        write(out, "3", pack(sounds));
        // "/2": char maps of the big and small fonts, then the fonts: 2 and 3 big (seven colours),
        // 4 unused, 5 and 6 small (three colours).
        int[] colours = {0xFFFFFF, 0xFFE040, 0x60C0FF, 0xA0A0A0, 0xFF9020, 0x60FF60, 0x40FFFF};
        write(out, "2", pack(charMap(), charMap(), font(14, colours), font(16, colours), new byte[0],
                font(11, colours), font(11, colours)));
        // "/4": the logo sprite, one frame.
        write(out, "4", pack(sprite(1, f(240, 90, 2))));
        // "/5": PNG images: 0 the press-to-start background, 1 and 2 the intro pictures.
        write(out, "5", pack(png(480, 320, 0x203050), png(280, 160, 0x805020), png(320, 200, 0x206040)));
        // "/EN": the text of the starting language: entry 0 read at start, entry 1 from leaving
        // the title menu on (the level loader and play); string i reads "S" + i.
        write(out, "EN", pack(text(320), text(320)));
        // "/24": the menu background (one full-screen frame), the menu sheet (frame and animation i
        // of 15: 11 a button, 12 a highlighted button, 13 and 14 a toggle off and on) and the hint
        // button (frames 2 and 3: normal and pressed). Frames 73 and 74 of the sheet (86 and 87 in
        // the 569-wide layout, 89 and 90 in the 427-wide one) are the bar under a dialog's chosen
        // row, which drawMenuButtons blinks between; the frames between them are empty.
        int[][] sheet = new int[91][];
        for (int i = 0; i < 15; i++) sheet[i] = f(160, 30, 1 + i);
        for (int i = 15; i < sheet.length; i++) sheet[i] = f(1, 1, 0);
        int[] barWidths = {480, 569, 427};
        for (int b = 0; b < 3; b++) {
            sheet[new int[] {73, 86, 89}[b]] = f(barWidths[b], 30, 6);
            sheet[new int[] {74, 87, 90}[b]] = f(barWidths[b], 30, 1);
        }
        sheet[11] = f(160, 30, 6);
        sheet[12] = f(160, 30, 1);
        // Animation 15 is the level select's selector (page 2): a frame per level it offers, 1 to
        // 6 (GameLevel.processOpcode reads the score grid's column level, of 7: 0 to 6).
        int[][] sheetAnims = new int[16][];
        for (int i = 0; i < 15; i++) sheetAnims[i] = new int[] {i};
        sheetAnims[15] = new int[] {0, 1, 2, 3, 4, 5};
        write(out, "24", pack(
                sprite(1, f(480, 320, 12)),
                sprite(1, sheetAnims, null, sheet),
                sprite(1, f(60, 24, 4), f(60, 24, 5), f(60, 24, 6), f(60, 24, 3))));
        // "/26": the menu pages of the 480x320 layout (records: GameLevel.loadLevelData).
        byte[][] pages = new byte[13][];
        for (int p = 0; p < pages.length; p++) pages[p] = new byte[0];
        // Page 1, the title menu: a title, a button per main menu item (each opens the page its
        // item names), the action record (confirm key: act on the highlighted button), and back
        // (the back key: quits the app).
        pages[1] = page(208, new int[] {86, 35, 38, 43, 44, 46}, 2, -1, true);
        // Its touch regions (GameLevel.handleMenuTouch, case 1): rows 1 to 3 are the first three
        // buttons, and a release in region 9 (the three rows) confirms the highlighted one.
        pages[1] = cat(pages[1], region(1, 160, 60, 160, 30), region(2, 160, 100, 160, 30),
                region(3, 160, 140, 160, 30), region(9, 160, 60, 160, 110));
        // The pages the title menu opens: a title (the item's string), the page's own text or
        // buttons (6: sound 13, mute 160, vibration 188, reset 79; 11: the three slots 74 to 76), and back (the
        // back key). Items 212 and 213 (states 11 and 25) belong to the in-game pages, not these.
        // Page 2, the level select: a frame selector (record 4, GameLevel.moveCursor: slot 2, x, y,
        // animation 15 of the menu sheet, stepped back on condition 5, left, and on on 6, right;
        // loadLevelData starts it at the last level played) and the action that starts level
        // frame + 1 (record 3 of value 2 linked to slot 2, GameLevel.processOpcode) on condition 1,
        // the confirm, queueing step kind 3 as new game's start does.
        pages[2] = cat(page(35, new int[0], 0, -1, true), new byte[] {4, 2, (byte) 160, 0, (byte) 140, 0, 15, 5, 6},
                new byte[] {3, 2, 2, 1, 3});
        pages[3] = page(36, new int[0], 0, 217, true);
        pages[6] = page(43, new int[] {13, 160, 188, 79}, 0, -1, true);
        pages[7] = page(46, new int[0], 0, 157, true);
        pages[8] = page(44, new int[0], 0, 159, true);
        pages[11] = page(38, new int[] {74, 75, 76}, 0, -1, true);
        // Its touch regions (handleMenuTouch, case 11): rows 1 to 3, and region 4 over the rows
        // confirms (with two rows live, less the third row's height).
        pages[11] = cat(pages[11], region(1, 160, 60, 160, 30), region(2, 160, 100, 160, 30),
                region(3, 160, 140, 160, 30), region(4, 160, 60, 160, 110));
        // Page 9, the pause screen (GameLevel.runGameEvent): its entries (processOpcode: 208 resume,
        // 212 press-to-start, 213 in-game options, 214 leave: dialog 210, 215 quit: dialog 25) and
        // a title; the select soft key (menu) resumes, back leaves the level for the title menu.
        // The pause starts its highlight on the page's first record (firstWidget), so the entries
        // come before the title (a text record, 19 bytes).
        pages[9] = page(209, new int[] {208, 212, 213, 214, 215}, 0, -1, true);
        pages[9] = cat(java.util.Arrays.copyOfRange(pages[9], 19, pages[9].length), java.util.Arrays.copyOf(pages[9], 19));
        // Its touch regions (handleMenuTouch, case 9): rows 1 to 5, and a release in region 7 (the
        // rows) confirms the highlighted one.
        pages[9] = cat(pages[9], region(1, 160, 60, 160, 30), region(2, 160, 100, 160, 30),
                region(3, 160, 140, 160, 30), region(4, 160, 180, 160, 30), region(5, 160, 220, 160, 30),
                region(7, 160, 60, 160, 190));
        // Page 12, the in-game options (state 25, entry 213): a title and back (to the pause screen).
        pages[12] = page(213, new int[0], 0, -1, true);
        write(out, "26", pack(pages));
        // "/25": the touch controls (GameLevel.initBackgroundSprites, drawHud2): entry 0 the sheet
        // (two palettes), entry 1 the title bar sprite. Frame 0 the pad (64 px, left of where the
        // camera keeps the mode-0 player, screen x 72; points: its top-left from the bottom-left
        // corner, its centre), 1 the pad's dead zone (anim 0: dead zone, pad), 2 the jump button
        // (anim 2 thrice: the three boxes of initBackgroundSprites are one), 4 and 5 the pause
        // button and its pressed look, 12 and 13 the mode-1 button; points of 2, 4 and 12: the
        // frame's top-left from the corner it is pinned to.
        int[][] touch = new int[14][];
        for (int i = 0; i < touch.length; i++) touch[i] = f(1, 1, 1);
        touch[0] = f(64, 64, 3);
        touch[1] = f(24, 24, 4);
        touch[2] = touch[12] = f(70, 70, 5);
        touch[13] = f(70, 70, 6);
        touch[4] = f(40, 40, 7);
        touch[5] = f(40, 40, 8);
        int[][] anims = new int[14][];
        for (int i = 0; i < anims.length; i++) anims[i] = new int[] {i};
        anims[0] = new int[] {1, 0};
        anims[2] = new int[] {2, 2, 2};
        int[][] points = {{0, 0, 64, 32, 32}, {2, 90, 90}, {4, 40, 0}, {12, 90, 90}};
        write(out, "25", pack(sprite(2, anims, points, touch), sprite(2, f(60, 16, 3))));
        levels(out);
    }

    // ---- level packs (the loader of load target 3, GameLevel.runSceneCommand) ----

    /** Map of the placeholder levels: 40 x 12 tiles of 36 px, the bottom two rows ground. */
    static final int MAP_W = 40, MAP_H = 12, GROUND = 10;
    /** Rows of the mode-1 maps ("/36".."/41"): four screens of 320. */
    static final int MODE1_H = 37;
    /** Id of the mode-1 level-end event in /31 and /33, the turret's timeline. */
    static final byte TURRET_EVENT = 1;
    /** Id of the level-end event in /22, which the level-end trigger in /10 names. */
    static final byte END_EVENT = 1;

    /** A sprite of n frames (and animations), all one filled rectangle of colour index c. */
    /** The five palettes of the placeholder sprites: colour(p, i), index 0 left clear. */
    static int[][] palettes() {
        int[][] pal = new int[5][16];
        for (int p = 0; p < 5; p++) for (int i = 1; i < 16; i++) pal[p][i] = colour(p, i);
        return pal;
    }

    static byte[] same(int n, int w, int h, int c) {
        return same(n, w, h, c, null);
    }

    /** The same, with point lists (frame, x, y, ...). */
    static byte[] same(int n, int w, int h, int c, int[][] points) {
        int[][] fr = new int[n][];
        for (int i = 0; i < n; i++) fr[i] = new int[] {w, h, c, 0, 0};
        int[][] pal = palettes();
        byte[] px = new byte[w * h];
        java.util.Arrays.fill(px, (byte) c);
        return spriteBytes(w, h, pal, px, fr, null, points);
    }

    /**
     * Entry 34 of "/8" (sprite 33): the results' panel (GameLevel.drawHud, frame 4, 15 at 569
     * wide; drawn at 0,0 and clipped to y 64..240, so the frame's offset places it) and the shop's
     * backdrop (drawStatusIcon: frames 13, 19 at 569 wide, 24 at 427 wide); the other frames as
     * the other game sprites. Sheet rows 0..175 the panel (colour 2), 176..495 the backdrop
     * (colour 7), 496..519 the small frames (colour 5).
     */
    static byte[] resultsPanel() {
        int w = 569, h = 520;
        int[][] fr = new int[212][];
        for (int i = 0; i < fr.length; i++) fr[i] = new int[] {24, 24, 5, 0, 496};
        fr[4] = new int[] {400, 176, 2, 0, 0, 40, 64};
        fr[15] = new int[] {480, 176, 2, 0, 0, 44, 64};
        fr[13] = new int[] {480, 320, 7, 0, 176};
        fr[19] = new int[] {569, 320, 7, 0, 176};
        fr[24] = new int[] {427, 320, 7, 0, 176};
        byte[] px = new byte[w * h];
        java.util.Arrays.fill(px, 0, w * 176, (byte) 2);
        java.util.Arrays.fill(px, w * 176, w * 496, (byte) 7);
        java.util.Arrays.fill(px, w * 496, px.length, (byte) 5);
        int[][] pal = palettes();
        return spriteBytes(w, h, pal, px, fr, null, null);
    }

    /**
     * Entry 35 of "/8" (sprite 34): the results' title bar (drawBonusIcon: frame 1, 18 at 569 wide,
     * drawn less its first point, the title at the second) and the points of the tally's lines
     * (drawBonusValues: frame 5 the labels, 6 the numbers; the origin, then one point per line),
     * of the shop's upper panel (drawResultPanel: frame 7, 20 at 569 and 22 at 427 wide: title,
     * help box corners, coins) and of its lower panel (frame 8, 21, 23: 11 points from the bottom
     * left: name, count, next tier, the label's top and bottom, the meter's bar and place, the two
     * animations).
     */
    static byte[] resultsLines() {
        int[][] fr = new int[212][];
        for (int i = 0; i < fr.length; i++) fr[i] = new int[] {24, 24, 5, 0, 30};
        fr[1] = new int[] {200, 30, 4, 0, 0, 140, 70};
        fr[18] = new int[] {200, 30, 4, 0, 0, 184, 70};
        int[][] points = {{1, 0, 0, 240, 85}, {18, 0, 0, 284, 85},
                {5, 0, 0, 170, 125, 170, 150, 170, 175, 170, 200},
                {6, 0, 0, 320, 125, 320, 150, 320, 175, 320, 200},
                {7, 0, 0, 240, 24, 0, 48, 280, 100, 420, 150},
                {20, 0, 0, 284, 24, 0, 48, 324, 100, 500, 150},
                {22, 0, 0, 213, 24, 0, 48, 253, 100, 380, 150},
                {8, 0, 96, 20, 20, 460, 20, 20, 44, 0, 60, 0, 90, 160, 20, 320, 30, 240, 20, 60, 90, 420, 90},
                {21, 0, 96, 20, 20, 549, 20, 20, 44, 0, 60, 0, 90, 204, 20, 364, 30, 284, 20, 60, 90, 509, 90},
                {23, 0, 96, 20, 20, 407, 20, 20, 44, 0, 60, 0, 90, 133, 20, 293, 30, 213, 20, 60, 90, 367, 90}};
        int w = 200, h = 54;
        byte[] px = new byte[w * h];
        java.util.Arrays.fill(px, 0, w * 30, (byte) 4);
        java.util.Arrays.fill(px, w * 30, px.length, (byte) 5);
        int[][] pal = palettes();
        return spriteBytes(w, h, pal, px, fr, null, points);
    }

    /** Empty entries 0..n-1. */
    static byte[][] blanks(int n) {
        byte[][] e = new byte[n][];
        for (int i = 0; i < n; i++) e[i] = new byte[0];
        return e;
    }

    /** The entries of a table read by level: 1..5 (levels 1, 2, 4, 5, 7) the record, the rest empty. */
    static byte[][] levelEntries(byte[] record) {
        byte[][] e = blanks(8);
        java.util.Arrays.fill(e, 1, 6, record);
        return e;
    }

    static void levels(File out) throws Exception {
        // "/20": entry 0 the level table (16 bytes per level: +0 tile sprites in this pack, +1..+5
        // the tile sprite of layers 0..4, -1 none); entries 1 and 2 tile sprites: 1 of the map
        // layers of load target 3 (frames 0 and 1 two shades of brown, the ground's blocks, so a
        // walk shows), 1 and 2 of load target 5 (GameLevel.ensureDialog; colour 3).
        byte[] table = new byte[8 * 16];
        java.util.Arrays.fill(table, (byte) -1);
        for (int l = 0; l < 8; l++) {
            boolean map = l != 0 && l != 3 && l != 6;   // GameLevel.resourceIds: none for 0, 3, 6
            table[l * 16] = (byte) (map ? 1 : 0);
            for (int k = 1; k <= 4 && map; k++) table[l * 16 + k] = 0;
        }
        int[] shade = f(36, 36, 8), other = f(36, 36, 15);
        write(out, "20", pack(table, sprite(5, shade, other, shade, other), same(4, 36, 36, 3)));
        // "/8": entry 0 the level mask of each of the 41 game sprites (short, bit per level: all),
        // entries 1..41 the sprites (212 frames and animations each: the actors use up to 211), 39
        // also the level 4/5 variant.
        byte[][] p8 = new byte[42][];
        ByteArrayOutputStream masks = new ByteArrayOutputStream();
        for (int i = 0; i < 41; i++) le(masks, 2047, 2);
        p8[0] = masks.toByteArray();
        for (int i = 1; i < 42; i++) p8[i] = same(212, 24, 24, 5);
        // Sprite 32 (entry 33) is also the health row of GameLevel.drawLevelPanel: points of frame
        // 0 the full slots, of frame 1 the empty ones (8 along the top), of frame 2 their shifts (0).
        int[] slots = new int[17], shifts = new int[17];
        slots[0] = 0;
        shifts[0] = 2;
        for (int i = 0; i < 8; i++) {
            slots[1 + 2 * i] = 40 + 28 * i;
            slots[2 + 2 * i] = 8;
        }
        int[] empty = slots.clone();
        empty[0] = 1;
        p8[33] = same(212, 24, 24, 5, new int[][] {slots, empty, shifts});
        p8[34] = resultsPanel();
        p8[35] = resultsLines();
        // Entry 42: the HUD sprite read by GameLevel.initCamera; frame 0 is the play view (the
        // screen, blank), frames 1..39 a HUD block (colour 2).
        int[][] pal = palettes();
        byte[] px = new byte[480 * 344];
        java.util.Arrays.fill(px, 480 * 320, px.length, (byte) 2);
        int[][] hudFrames = new int[40][];
        hudFrames[0] = new int[] {480, 320, 0, 0, 0};
        for (int i = 1; i < 40; i++) hudFrames[i] = new int[] {24, 24, 2, 0, 320};
        p8 = java.util.Arrays.copyOf(p8, 43);
        p8[42] = spriteBytes(480, 344, pal, px, hudFrames);
        write(out, "8", pack(p8));
        // "/9": entry 0 the overlay set mask per level (none), no sets.
        write(out, "9", pack(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}));
        // "/23": tile layers: entries k, k+1, k+2 of GameLevel.resourceIds: header (width, height
        // in tiles), tile indices (u16, 65535 empty), tile flags. Layer 3 has the ground, tiles 0
        // and 1 in turn every two columns.
        byte[][] p23 = blanks(90);
        int[] ids = {15, 18, 21, 24, 33, 36, 39, 45, 48, 51, 54, 60, 63, 66, 69, 75, 78, 81, 84};
        for (int id : ids) {
            int layer = id == 24 || id == 39 || id == 54 || id == 69 || id == 84 ? 3 : 0;
            ByteArrayOutputStream h = new ByteArrayOutputStream();
            le(h, MAP_W, 2);
            le(h, MAP_H, 2);
            byte[] tiles = new byte[MAP_W * MAP_H * 2];
            for (int i = 0; i < MAP_W * MAP_H; i++) {
                boolean ground = layer == 3 && i / MAP_W >= GROUND;
                tiles[2 * i] = (byte) (ground ? i % MAP_W / 2 % 2 : 255);
                tiles[2 * i + 1] = (byte) (ground ? 0 : 255);
            }
            p23[id] = h.toByteArray();
            p23[id + 1] = tiles;
            p23[id + 2] = new byte[MAP_W * MAP_H];
        }
        write(out, "23", pack(p23));
        // "/21": the collision type of each map cell (-1 none, 0 solid ground), by level.
        byte[] types = new byte[MAP_W * MAP_H];
        for (int i = 0; i < types.length; i++) types[i] = (byte) (i / MAP_W >= GROUND ? 0 : -1);
        byte[][] p21 = blanks(7);
        for (int i = 0; i < 7; i++) p21[i] = types;
        write(out, "21", pack(p21));
        // Record tables with no records: collision zones /14, animations /15, objects /11, links
        // /18, bounds /19, tile animations /12.
        for (String n : new String[] {"14", "15", "11", "18", "19", "12"}) write(out, n, pack(blanks(8)));
        // "/10": the triggers (GameLevel.loadTriggers: record 31, a short, left, top, width,
        // height, type, parameter, a short): the level's end, a type-3 trigger (start the event
        // the parameter names, END_EVENT of /22) over columns 14 and 15, top to bottom (near the
        // start, so that a short walk right reaches it).
        ByteArrayOutputStream end = new ByteArrayOutputStream();
        for (int v : new int[] {31, 0, 14 * 36, 0, 72, MAP_H * 36, 3, END_EVENT, -1}) le(end, v, 2);
        write(out, "10", pack(levelEntries(end.toByteArray())));
        // "/17": the box shapes: one empty box (x, y, 0, 0) in the top right corner, as
        // Actor.enterRopeGrab reads a first record even when no box is near.
        ByteArrayOutputStream box = new ByteArrayOutputStream();
        for (int v : new int[] {MAP_W * 36 - 36, 0, 0, 0}) le(box, v, 2);
        write(out, "17", pack(levelEntries(box.toByteArray())));
        // "/13": the actors: the player only (Actor.readActorDef kind 7: kind, no key, x, y), two
        // tiles in, standing on the ground.
        ByteArrayOutputStream actors = new ByteArrayOutputStream();
        actors.write(7);
        for (int v : new int[] {-1, 72, GROUND * 36}) le(actors, v, 2);
        write(out, "13", pack(levelEntries(actors.toByteArray())));
        // "/35": the six parallax images (GameLevel.loadParallaxImages), pale bands of two sizes.
        byte[][] p35 = new byte[6][];
        for (int i = 0; i < 6; i++) p35[i] = png(i < 3 ? 64 : 96, i < 3 ? 16 : 24, i < 3 ? 0x8090b0 : 0x607090);
        write(out, "35", pack(p35));
        // "/22": the level scripts (GameLevel.loadEvents), by level: for the levels of load target
        // 3 one event, END_EVENT, of one track (type 0, no owner) of two steps: at tick 0 command
        // 108 with value 0 (the results), at tick 1, once play runs again, 108 with 1 (the level
        // is done: progress, save, the title menu). The others: no events.
        byte[][] p22 = new byte[8][];
        for (int i = 0; i < 8; i++) p22[i] = new byte[] {0};
        for (int i : new int[] {1, 2, 4, 5, 7}) {
            p22[i] = new byte[] {1, END_EVENT, 0, 1, 0, 0,   // count; id, lists, 2 header bytes
                    0, 0, 2, 0,                            // type, owner, step count
                    0, 0, 1, 108, 0,                       // tick, commands: 108 with 0
                    1, 0, 1, 108, 1};                      // tick, commands: 108 with 1
        }
        write(out, "22", pack(p22));

        // ---- the level packs of load target 5 (GameLevel.enterState(), levelPathsA and labels) ----
        // "/29": the game sprites 0..7 (0 the player, colour 1; 3 the turret, colour 4; the rest
        // colour 9), 40 frames each.
        byte[][] p29 = new byte[8][];
        for (int i = 0; i < 8; i++) p29[i] = same(40, 24, 48, i == 0 ? 1 : i == 3 ? 4 : 9);
        write(out, "29", pack(p29));
        // "/6": the HUD panel, one frame across the top (colour 2, as the HUD block).
        write(out, "6", pack(same(4, 480, 24, 2)));
        // "/31", "/33": the stage scripts (levels 3 and 6): one event, TURRET_EVENT, of one actor
        // track (type 2: the actor whose timeline it is) of two steps: at tick 0 command 113
        // (pattern, palette, round -1, end level 1: the controls lock and the player flies off the
        // top), at tick 30000 nothing (the track never ends). "/34": six byte tables, empty.
        byte[] stage = {1, TURRET_EVENT, 0, 1, 0, 0,                 // count; id, lists, 2 header bytes
                2, 0, 0, 0, 2, 0,                                   // type, a byte, 2 more (type 2), step count
                0, 0, 1, 113, -1, -1, -1, -1, -1, -1, 1, 0,         // tick, commands: 113
                0x30, 0x75, 0};                                     // tick 30000, no commands
        write(out, "31", pack(stage));
        write(out, "33", pack(stage));
        byte[][] p34 = new byte[6][];
        for (int i = 0; i < 6; i++) p34[i] = new byte[] {0, 0};
        write(out, "34", pack(p34));
        for (int i = 0; i < 6; i++) {
            // levelPathsA "/36".."/41": entry 0 the descriptor (a byte[] object, u8 count: +0 tile sprites,
            // +1 map chunks, +3 back and +4 front tile sprite, from +6 the chunk of each stacked
            // slot), entries 1..7 chunk 0: tile types (-1 none, 0 solid), back header (width,
            // rows), back map (u16 tiles, 65535 empty), back flags, front header, front map, front
            // flags.
            // Four screens high (the camera scrolls up from the bottom); no ground (any contact
            // takes the player's point), a wall along the left edge, solid on every other row.
            byte[] ground = new byte[MAP_W * MODE1_H];
            byte[] map = new byte[MAP_W * MODE1_H * 2], back = new byte[MAP_W * MODE1_H * 2];
            for (int t = 0; t < MAP_W * MODE1_H; t++) {
                boolean solid = t % MAP_W == 0 && t / MAP_W % 2 == 0;
                ground[t] = (byte) (solid ? 0 : -1);
                map[2 * t] = map[2 * t + 1] = (byte) (solid ? 0 : 255);
                back[2 * t] = back[2 * t + 1] = (byte) 255;
            }
            ByteArrayOutputStream hd = new ByteArrayOutputStream();
            le(hd, MAP_W, 2);
            le(hd, MODE1_H, 2);
            byte[] desc = {0x00, 7, 2, 1, 0, 1, 0, 0, 0};
            write(out, String.valueOf(36 + i), pack(desc, ground, hd.toByteArray(), back, new byte[MAP_W * MODE1_H],
                    hd.toByteArray(), map, new byte[MAP_W * MODE1_H]));
        }
        // labels "/42".."/47": entry 0 unused, entry 1 the object and actor records of chunk 0
        // (the player is the one the code creates): one turret (GameLevel.loadObjects, kind 48:
        // kind, key, x, y, timeline id, chunk slot, sprite, two timer bytes) on the right, whose
        // timeline is the level-end event; just below the map's first screen: a run's first frame
        // updates the actors before startLevel places the camera, at the map's top left, and a
        // turret seen there would start its timeline at once. It scrolls into view after ~10 s.
        ByteArrayOutputStream turret = new ByteArrayOutputStream();
        turret.write(48);
        for (int v : new int[] {-1, 360, 340}) le(turret, v, 2);
        turret.write(new byte[] {TURRET_EVENT, 0, 3, 3, 3});
        for (int i = 0; i < 6; i++) write(out, String.valueOf(42 + i), pack(new byte[0], turret.toByteArray()));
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
        return sprite(palettes, null, null, frames);
    }

    /** As above, with animations (frame lists; null: animation i shows frame i) and point lists (frame, x, y, ...). */
    static byte[] sprite(int palettes, int[][] anims, int[][] points, int[]... frames) {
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
        return spriteBytes(w, h, pal, pixels, frames, anims, points);
    }

    static byte[] spriteBytes(int w, int h, int[][] pal, byte[] pixels, int[][] frames) {
        return spriteBytes(w, h, pal, pixels, frames, null, null);
    }

    static byte[] spriteBytes(int w, int h, int[][] pal, byte[] pixels, int[][] frames, int[][] anims, int[][] points) {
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
            for (int v : new int[] {fx, fy, fr[0], fr[1], fr.length > 5 ? fr[5] : 0, fr.length > 6 ? fr[6] : 0}) le(o, v, 2);
            y += fr[1];
        }
        le(o, anims != null ? anims.length : frames.length, 2);
        for (int i = 0; i < (anims != null ? anims.length : frames.length); i++) {
            int[] list = anims != null ? anims[i] : new int[] {i};
            le(o, list.length, 2);
            for (int fr : list) {
                le(o, fr, 2);
                le(o, 1, 1);
                le(o, 0, 1);
            }
        }
        if (points != null) {
            le(o, points.length, 2);
            for (int[] p : points) {
                le(o, p[0], 2);
                le(o, (p.length - 1) / 2, 1);
                for (int i = 1; i < p.length; i++) le(o, p[i], 2);
            }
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
        // The confirm record acts on the highlighted button (processOpcode reads it unchecked).
        if (items.length > 0) page.writeBytes(new byte[] {3, 1, 0, 1, 0});
        if (back) page.writeBytes(new byte[] {3, 0, 0, 2, 0});
        return page.toByteArray();
    }

    /** Touch region record (opcode 9, 11 bytes): x, y, w, h and its 1-based slot; byte 1, read as
     *  a record slot by loadLevelData's sizing pass, is 60 + slot so it claims no slot in use. */
    static byte[] region(int slot, int x, int y, int w, int h) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(9);
        o.write(60 + slot);
        for (int v : new int[] {x, y, w, h}) le(o, v, 2);
        o.write(slot);
        return o.toByteArray();
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] b : parts) o.writeBytes(b);
        return o.toByteArray();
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

    /** 10 ms of silence, 8 kHz 8-bit mono WAV. */
    static byte[] wav() {
        int n = 80;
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
