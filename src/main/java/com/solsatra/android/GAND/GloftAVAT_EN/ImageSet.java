package com.solsatra.android.GAND.GloftAVAT_EN;

/**
 * Sprite data read from a pack entry: one sheet of palette-indexed pixels, frames cut from it,
 * animations of timed frames, and palettes. Layout, little-endian:
 * u16 sheet width, u16 sheet height; u8 palette count, u8 colours per palette, then every
 * palette's colours as u32 ARGB; u16 run count, then runs of (u8 length, u8 colour index) that
 * fill the sheet row by row; u16 frame count, then per frame s16 x, y, width, height, offset x,
 * offset y; u16 animation count, then per animation a u16 frame count and per frame u16 frame,
 * u8 time, u8 flags. Flags bit 0 mirrors, bit 1 flips.
 */
class ImageSet {
    /** Graphics region transforms for flag values 0 to 3: none, mirror, flip, both. */
    private static final int[] TRANSFORMS = {0, 2, 1, 3};

    static boolean scalingEnabled = false;
    /** Coordinate scale in 1/256 units; 256 draws 1:1. */
    static int scaleFactorX = 256, scaleFactorY = 256;
    static boolean showDebugInfo = false;
    static int[] pixelBuffer;
    private static int[] pixelBuffer2;
    /** Software target that blitPixels draws into. */
    static int[] targetPixels;
    static int targetWidth, targetHeight;

    private int sheetWidth, sheetHeight;
    private int[][] palettes;
    private byte[] pixels;
    private Image[] sheets;
    private short[] frames;
    private short[][] animFrames;
    private byte[][] animTimes;
    private byte[][] animFlags;
    private int palette;

    static int scaleX(int value) {
        return value * scaleFactorX >> 8;
    }

    static int scaleY(int value) {
        return value * scaleFactorY >> 8;
    }

    /** One of the two shared scratch buffers, the one that is not inUse. */
    static int[] getPixelBuffer(int[] inUse) {
        if (pixelBuffer == null) {
            pixelBuffer = new int[GameSettings.pixelBufferSize];
            pixelBuffer2 = new int[GameSettings.pixelBufferSize];
        }
        return inUse == pixelBuffer ? pixelBuffer2 : pixelBuffer;
    }

    /**
     * Width and height are those of the result. Bit 4 of transform swaps the axes, then bit 1
     * mirrors and bit 2 flips.
     */
    static int[] transformPixels(int[] src, int width, int height, int transform) {
        if (transform == 0) {
            return src;
        }
        int[] out = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int tx = (transform & 1) != 0 ? width - 1 - x : x;
                int ty = (transform & 2) != 0 ? height - 1 - y : y;
                out[y * width + x] = (transform & 4) != 0 ? src[tx * height + ty] : src[ty * width + tx];
            }
        }
        return out;
    }

    /** Copies pixels into the target, clipped to it; with alpha, fully transparent ones are skipped. */
    static void blitPixels(int[] target, int tWidth, int tHeight, int x, int y, int[] src,
            int width, int height, boolean alpha) {
        for (int row = Math.max(0, -y); row < height && y + row < tHeight; row++) {
            for (int col = Math.max(0, -x); col < width && x + col < tWidth; col++) {
                int pixel = src[row * width + col];
                if (!alpha || (pixel >>> 24) != 0) {
                    target[(y + row) * tWidth + x + col] = pixel;
                }
            }
        }
    }

    static void drawScaledBuffer(Graphics g, Image buffer) {
        g.canvas.save();
        g.canvas.scale(scaleFactorX / 256f, scaleFactorY / 256f);
        g.drawImage(buffer, 0, 0, 20);
        g.canvas.restore();
    }

    /** Returns the offset just past the sprite's data. */
    int readFromBytes(byte[] data, int offset) {
        sheetWidth = GameEngine.readShort(data, offset) & 0xffff;
        sheetHeight = GameEngine.readShort(data, offset + 2) & 0xffff;
        int paletteCount = data[offset + 4] & 0xff;
        int colorCount = data[offset + 5] & 0xff;
        offset += 6;
        palettes = new int[paletteCount][colorCount];
        for (int p = 0; p < paletteCount; p++) {
            for (int c = 0; c < colorCount; c++, offset += 4) {
                palettes[p][c] = GameEngine.readIntLE(data, offset);
            }
        }
        int runs = GameEngine.readShort(data, offset) & 0xffff;
        offset += 2;
        pixels = new byte[sheetWidth * sheetHeight];
        for (int r = 0, pos = 0; r < runs; r++, offset += 2) {
            int length = data[offset] & 0xff;
            java.util.Arrays.fill(pixels, pos, pos + length, data[offset + 1]);
            pos += length;
        }
        int frameCount = GameEngine.readShort(data, offset) & 0xffff;
        offset += 2;
        frames = new short[frameCount * 6];
        for (int i = 0; i < frames.length; i++, offset += 2) {
            frames[i] = GameEngine.readShort(data, offset);
        }
        int animCount = GameEngine.readShort(data, offset) & 0xffff;
        offset += 2;
        animFrames = new short[animCount][];
        animTimes = new byte[animCount][];
        animFlags = new byte[animCount][];
        for (int a = 0; a < animCount; a++) {
            int length = GameEngine.readShort(data, offset) & 0xffff;
            offset += 2;
            animFrames[a] = new short[length];
            animTimes[a] = new byte[length];
            animFlags[a] = new byte[length];
            for (int i = 0; i < length; i++, offset += 4) {
                animFrames[a][i] = GameEngine.readShort(data, offset);
                animTimes[a][i] = data[offset + 2];
                animFlags[a][i] = data[offset + 3];
            }
        }
        sheets = new Image[paletteCount];
        palette = 0;
        return offset;
    }

    void setPalette(int index) {
        palette = index;
    }

    /** The sheet in the current palette, built on first use. */
    private Image sheet() {
        if (sheets[palette] == null) {
            int[] colors = palettes[palette];
            int[] argb = new int[pixels.length];
            for (int i = 0; i < argb.length; i++) {
                argb[i] = colors[pixels[i] & 0xff];
            }
            sheets[palette] = Image.createRgbImage(argb, sheetWidth, sheetHeight, true);
        }
        return sheets[palette];
    }

    /** Draws a frame with its offset; a mirrored or flipped frame mirrors its offset too. */
    void paintFrame(Graphics g, int frame, int x, int y, int flags) {
        int f = frame * 6;
        int width = frames[f + 2], height = frames[f + 3];
        x = (flags & 1) != 0 ? x - frames[f + 4] - width : x + frames[f + 4];
        y = (flags & 2) != 0 ? y - frames[f + 5] - height : y + frames[f + 5];
        drawRegion(g, f, x, y, flags);
    }

    private void drawRegion(Graphics g, int f, int x, int y, int flags) {
        g.drawImageRegion(sheet(), frames[f], frames[f + 1], frames[f + 2], frames[f + 3],
                TRANSFORMS[flags & 3], x, y, 20);
    }

    void paintAnimFrame(Graphics g, int anim, int index, int x, int y, int flags, int offsetX,
            int offsetY) {
        paintFrame(g, animFrames[anim][index], x + offsetX, y + offsetY, flags ^ animFlags[anim][index]);
    }

    int getAnimFrame(int anim, int index) {
        return animFrames[anim][index];
    }

    int getFrameCount(int anim) {
        return animFrames[anim].length;
    }

    int getFrameTime(int anim, int index) {
        return animTimes[anim][index] & 0xff;
    }

    /** Tiles are frames drawn at their top-left corner, without offsets. */
    int getTileMode() {
        return 0;
    }

    void drawTile(Graphics g, int tile, int x, int y, int flags) {
        drawRegion(g, tile * 6, x, y, flags);
    }

    /** x and y name the corner the flags mirror or flip to. */
    void drawTileFlipped(Graphics g, int tile, int x, int y, int flags) {
        int f = tile * 6;
        drawRegion(g, f, (flags & 1) != 0 ? x - frames[f + 2] : x, (flags & 2) != 0 ? y - frames[f + 3] : y,
                flags);
    }

    int remapTile(int tile, int palette) {
        return tile;
    }

    /** The overlay tile is drawn over the layer's buffer with its own alpha. */
    void drawTileBlended(Graphics g, int tile, Image buffer, int mode, int x, int y, int width,
            int height, int flags) {
        drawTile(g, tile, x, y, flags);
    }
}
