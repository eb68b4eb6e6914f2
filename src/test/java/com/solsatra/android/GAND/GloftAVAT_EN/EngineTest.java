/*
 * Exercises the engine's resource and media jobs inside a Robolectric activity with native
 * graphics: pack files with plain, LZMA-compressed and chunk-split entries, language text packs,
 * saved records, sprite frames, a sound channel and a scrolling tile layer. Each test builds its
 * input byte by byte with little-endian helpers, and TestEngine serves those bytes from a map
 * wherever the game would open an asset. setUp fixes the GameSettings statics first, so every test
 * runs with compression and string caching on and with file caching, chunked strings and chunked
 * records off.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

/** The engine's own jobs: packs, text, records, sprites, sound channels, tile layers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EngineTest {
    /**
     * Opaque ARGB colours; PALETTE entry 0 has alpha zero, and sprite runs use indexes 1, 2 and 3
     * for red, green and blue.
     */
    private static final int BLACK = 0xFF000000, RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF;
    private static final int[] PALETTE = {0, RED, GREEN, BLUE};

    /** Serves packs from a map, where the game reads its assets. */
    static class TestEngine extends GameEngine {
        /**
         * Keyed by the exact path the engine asks for, such as "/pk" or "/pk.1".
         */
        final Map<String, byte[]> packs = new HashMap<>();

        TestEngine(GameScreen screen) {
            super(screen, DeviceManager.getInstance(screen));
        }

        /**
         * Emptied so that building the engine paints nothing during the tests.
         */
        @Override void paint() {}

        @Override public InputStream getResourceStream(String path) {
            // An unknown path yields null rather than an empty stream.
            byte[] b = packs.get(path);
            return b == null ? null : new ByteArrayInputStream(b);
        }
    }

    private TestEngine engine;

    @Before
    public void setUp() {
        GameSettings.compressionEnabled = true;
        GameSettings.cacheFiles = GameSettings.recordResources = GameSettings.chunkedStrings = false;
        GameSettings.cacheStrings = true;
        GameSettings.customUtf8 = false;
        GameSettings.recordChunkSize = 0;
        GameSettings.sharedRecordStore = false;
        GameSettings.soundEnabled = true;
        GameScreen.suspended = false;
        // Created after the settings above so that the engine starts with them already in place.
        engine = new TestEngine(Robolectric.buildActivity(DeviceManagerTest.TestScreen.class).setup().get());
    }

    // ---- byte builders ----

    private static void le(ByteArrayOutputStream o, int value, int bytes) {
        // Lowest byte first; ByteArrayOutputStream.write keeps only the low 8 bits, so 0x1234
        // written as 2 bytes gives 0x34 then 0x12.
        for (int i = 0; i < bytes; i++) o.write(value >> (8 * i));
    }

    /** A pack file: 16-bit header values, then the offset table of its entries, then the entries. */
    private static byte[] packFile(int[] header, byte[]... entries) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int h : header) le(o, h, 2);
        // The table holds one offset more than there are entries: the start of the data, then each
        // entry's end. For header {3, 2, 0, 2} and two entries that is 8 + 12 = 20, then 20 + 12 =
        // 32 after the 12-byte plain entry.
        int pos = header.length * 2 + 4 * (entries.length + 1);
        le(o, pos, 4);
        for (byte[] e : entries) le(o, pos += e.length, 4);
        for (byte[] e : entries) o.write(e, 0, e.length);
        return o.toByteArray();
    }

    private static byte[] entry(int tag, byte[] payload) {
        // One tag byte comes before the payload; the first test expects tag 129 to read back as a
        // compressed entry with lastByte 2.
        byte[] r = new byte[payload.length + 1];
        r[0] = (byte) tag;
        System.arraycopy(payload, 0, r, 1, payload.length);
        return r;
    }

    /** The .lzma format: 13-byte header with the known size, then the range-coded data. */
    private static byte[] lzma(byte[] data) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Given data.length, the stream writes that size into the header as the known uncompressed
        // length.
        try (LZMAOutputStream z = new LZMAOutputStream(o, new LZMA2Options(), data.length)) {
            z.write(data);
        }
        return o.toByteArray();
    }

    /** A text entry: count, end offsets, UTF-8 bytes. */
    private static byte[] text(String... strings) throws Exception {
        // Offsets are cumulative byte ends, not character counts: "Play", "Options" and "Größe 5
        // €" end at 4, 11 and 24, because ö and ß take two UTF-8 bytes each and € takes three.
        ByteArrayOutputStream o = new ByteArrayOutputStream(), data = new ByteArrayOutputStream();
        le(o, strings.length, 4);
        for (String s : strings) {
            data.write(s.getBytes("UTF-8"));
            le(o, data.size(), 4);
        }
        data.writeTo(o);
        return o.toByteArray();
    }

    /** Sprite bytes (layout: ImageSet) with PALETTE, (length, colour) runs, frames of six shorts. */
    private static ImageSet sprite(int width, int height, int[] runs, int... frames) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        le(o, width, 2);
        le(o, height, 2);
        le(o, 1, 1);
        le(o, PALETTE.length, 1);
        for (int c : PALETTE) le(o, c, 4);
        le(o, runs.length / 2, 2);
        for (int r : runs) le(o, r, 1);
        le(o, frames.length / 6, 2);
        for (int f : frames) le(o, f, 2);
        le(o, 0, 2);
        byte[] bytes = o.toByteArray();
        ImageSet set = new ImageSet();
        // readFromBytes must consume exactly the bytes written, including the trailing zero short,
        // which checks the layout as well as the image.
        assertEquals(bytes.length, set.readFromBytes(bytes, 0));
        return set;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 5 s, because enqueuePlay and requestStop are not reflected
        // at once.
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) fail("sound queue was not processed within 5 s");
        }
    }

    // ---- tests ----

    @Test
    public void packEntriesReadPlainCompressedAndFromTheNextChunkFile() throws Exception {
        byte[] plain = "plain entry".getBytes("UTF-8");
        byte[] big = new byte[1000];
        // A varied but repeating pattern, so the LZMA data is shorter than the 1000 bytes and a
        // wrong decode shows.
        for (int i = 0; i < big.length; i++) big[i] = (byte) (i % 7 * 31 + i / 100);
        // 3 resources; chunk 0 ("/pk") holds 0 and 1, chunk 1 ("/pk.1") holds 2.
        engine.packs.put("/pk", packFile(new int[] {3, 2, 0, 2}, entry(0, plain), entry(127 + 2, lzma(big))));
        // The second chunk has no header values, only its offset table and entries.
        engine.packs.put("/pk.1", packFile(new int[0], entry(5, new byte[] {7, 8, 9})));
        GameEngine.openPack("/pk");
        // Reads run out of order, compressed entry 1 first, then entry 2 from the second chunk
        // file, then entry 0, so each read must find its own file and offset; lastByte holds the
        // tag of the entry just read.
        assertArrayEquals(big, GameEngine.readResourceBytes(1));
        assertEquals("tag of a compressed entry", 2, GameEngine.lastByte);
        assertArrayEquals(new byte[] {7, 8, 9}, GameEngine.readResourceBytes(2));
        assertEquals(5, GameEngine.lastByte);
        assertArrayEquals(plain, GameEngine.readResourceBytes(0));
        assertEquals(0, GameEngine.lastByte);
    }

    @Test
    public void sineAndCosineHaveTheSignOfTheirQuadrant() throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("1")) {
            // Asset "1" is the app's own packed tables, read as bytes and served under "/1".
            engine.packs.put("/1", in.readAllBytes());
        }
        // The game's tables, loaded as the game does.
        GameEngine.loadPackIndex("/1", 0, 1);
        // Only the signs at the middle of each quadrant are checked, so the test does not depend
        // on the tables' scale or precision.
        int[] degrees = {45, 135, 225, 315};
        int[] sinSigns = {1, 1, -1, -1}, cosSigns = {1, -1, -1, 1};
        for (int i = 0; i < 4; i++) {
            int angle = GameEngine.angleToFixed(degrees[i]);
            assertEquals("sin " + degrees[i], sinSigns[i], Integer.signum(GameEngine.sin(angle)));
            assertEquals("cos " + degrees[i], cosSigns[i], Integer.signum(GameEngine.cos(angle)));
        }
    }

    @Test
    public void textPackLoadsStringsByIndexAndReloadReplacesThem() throws Exception {
        String path = "/" + engine.getLanguageCode(0);
        // Entry 0 holds three plain strings and entry 1 holds two LZMA-compressed ones; loading
        // entry 1 must replace the strings, so index 0 becomes "Jouer".
        engine.packs.put(path, packFile(new int[] {2, 1, 0},
                entry(0, text("Play", "Options", "Größe 5 €")), entry(127, lzma(text("Jouer", "Quitter")))));
        // The game loads a language this way (its loadTextPack("/EN", id) calls).
        GameEngine.openDataFileIndexed(path, 0);
        assertEquals("Play", GameEngine.getString(0));
        assertEquals("Options", GameEngine.getString(1));
        assertEquals("Größe 5 €", GameEngine.getString(2));
        GameEngine.openDataFileIndexed(path, 1);
        assertEquals("Jouer", GameEngine.getString(0));
        assertEquals("Quitter", GameEngine.getString(1));
    }

    @Test
    public void recordsSaveReadBackAndASecondSaveReplacesTheFirst() {
        // A name never saved reads back as null rather than as an empty array.
        assertNull(GameEngine.readRecordBytes("eng/opts"));
        GameEngine.saveRecords("eng/opts", new byte[] {1, 2, 3, 4});
        assertArrayEquals(new byte[] {1, 2, 3, 4}, GameEngine.readRecordBytes("eng/opts"));
        // The shorter second save must read back as exactly two bytes, with no 3 or 4 left over
        // from the first.
        GameEngine.saveRecords("eng/opts", new byte[] {9, 8});
        assertArrayEquals(new byte[] {9, 8}, GameEngine.readRecordBytes("eng/opts"));
    }

    @Test
    public void spriteFrameDrawsAtItsOffsetAndMirroredAroundThePoint() {
        // Sheet 8x1: G G R R B B G G; frame 0 = the R R B B region, offset (3, 2).
        ImageSet set = sprite(8, 1, new int[] {2, 2, 2, 1, 2, 3, 2, 2}, 2, 0, 4, 1, 3, 2);
        Image img = Image.createEmptyImage(24, 16);
        Graphics g = img.getGraphics();
        set.paintFrame(g, 0, 10, 10, 0);
        set.paintFrame(g, 0, 10, 4, 1);
        int[] plainRow = {BLACK, RED, RED, BLUE, BLUE, BLACK}; // x 12..17 at y 12
        int[] mirrorRow = {BLACK, BLUE, BLUE, RED, RED, BLACK}; // x 2..7 at y 6
        for (int i = 0; i < 6; i++) {
            assertEquals("x " + (12 + i), plainRow[i], img.bitmap.getPixel(12 + i, 12));
            assertEquals("mirrored x " + (2 + i), mirrorRow[i], img.bitmap.getPixel(2 + i, 6));
            // The black rows above and below show that the frame is drawn only one pixel tall.
            assertEquals(BLACK, img.bitmap.getPixel(12 + i, 11));
            assertEquals(BLACK, img.bitmap.getPixel(12 + i, 13));
        }
    }

    @Test
    public void soundInAChannelPlaysAndStopsThroughTheQueue() throws Exception {
        MediaPlayer[] created = new MediaPlayer[1];
        // The listener captures the player the engine builds, and the provider gives the clip 1000
        // ms, since the host has no audio decoder.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = player);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
        SoundChannelManager.initialize(2);
        SoundChannelManager.loadSoundData(new byte[] {1, 2, 3, 4}, 2, 1, true);
        assertNotNull("preloading builds the player", created[0]);
        SoundChannelManager.enqueuePlay(0, 1, 1, 100, 1);
        await(() -> SoundChannelManager.isPlaying(0));
        // Channel 0 reports the sound it was asked to play, and the underlying player is started.
        assertEquals(1, SoundChannelManager.getCurrentSound(0));
        assertEquals(State.STARTED, shadowOf(created[0]).getState());
        SoundChannelManager.requestStop(0);
        await(() -> !SoundChannelManager.isPlaying(0));
        // A stop leaves the player paused, not stopped or released, so it can start again.
        assertEquals(State.PAUSED, shadowOf(created[0]).getState());
    }

    @Test
    public void bufferedWrappingTileLayerDrawsTheTilesInViewAsItScrolls() {
        // Tiles 0, 1, 2: 2x2 red, blue, green.
        ImageSet tiles = sprite(6, 2, new int[] {2, 1, 2, 3, 2, 2, 2, 1, 2, 3, 2, 2},
                0, 0, 2, 2, 0, 0, 2, 0, 2, 2, 0, 0, 4, 0, 2, 2, 0, 0);
        // A map 4 tiles wide and 2 high, matching the header values 4 and 2; cell 0xFFFF is empty
        // and is expected to leave the background black.
        int[][] map = {{0, 1, 2, 1}, {1, 0xFFFF, 0, 2}};
        ByteArrayOutputStream cells = new ByteArrayOutputStream(), header = new ByteArrayOutputStream();
        for (int[] row : map) for (int t : row) le(cells, t, 2);
        le(header, 4, 2);
        le(header, 2, 2);
        int[] colour = {RED, BLUE, GREEN};
        // A 4x4 view of 2x2 tiles; set up as the game does: buffered in layer 0, wrapping both ways.
        SoundChannelManager.initLayers(4, 4, 2, 2);
        SoundChannelManager.setupLayer(0, header.toByteArray(), cells.toByteArray(), null, tiles, 0, 16, 1, 1);
        Image img = Image.createEmptyImage(8, 8);
        Graphics g = img.getGraphics();
        for (int scroll = 2; scroll <= 6; scroll += 2) {
            // The clip is reset and the image cleared before each scroll, so pixels left from the
            // previous pass cannot pass the check.
            g.setClip(0, 0, 8, 8);
            g.setColor(0);
            g.fillRect(0, 0, 8, 8);
            SoundChannelManager.setLayerOffset(0, scroll, 0);
            SoundChannelManager.drawLayer(g, 1, 1, 0);
            for (int y = 0; y < 6; y++) {
                for (int x = 0; x < 6; x++) {
                    int expected = BLACK;
                    if (x >= 1 && x <= 4 && y >= 1 && y <= 4) {
                        // The view is drawn at (1, 1) and the map is 8 pixels wide, so screen x
                        // maps to map column ((scroll + x - 1) mod 8) / 2; at scroll 6, x 3 gives
                        // (6 + 2) mod 8 = 0, column 0, which wraps round to the map's start.
                        int tile = map[(y - 1) / 2][(scroll + x - 1) % 8 / 2];
                        expected = tile == 0xFFFF ? BLACK : colour[tile];
                    }
                    assertEquals("scroll " + scroll + " at " + x + "," + y, expected, img.bitmap.getPixel(x, y));
                }
            }
        }
    }
}
