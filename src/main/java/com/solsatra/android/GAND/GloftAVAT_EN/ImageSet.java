package com.solsatra.android.GAND.GloftAVAT_EN;

/**
 * Sprite data read from a pack entry: one sheet of palette-indexed pixels, frames cut from it,
 * animations of timed frames, and palettes. Layout, little-endian:
 * u16 sheet width, u16 sheet height; u8 palette count, u8 colours per palette, then every
 * palette's colours as u32 ARGB; u16 run count, then runs of (u8 length, u8 colour index) that
 * fill the sheet row by row; u16 frame count, then per frame s16 x, y, width, height, offset x,
 * offset y; u16 animation count, then per animation a u16 frame count and per frame u16 frame,
 * u8 time, u8 flags. Flags bit 0 mirrors, bit 1 flips. Then, only where data remains, a u16
 * count of point lists and per list a u16 frame, a u8 point count and that many s16 x, y pairs
 * (the frame's markers, relative to its draw position).
 * A font is a sprite whose frames are glyphs; setCharMap tells which frame draws which char.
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
    /** Per frame its point list as x, y pairs, null for a frame without one. */
    private short[][] framePoints;
    /** Load flags; bit 0x20000000 skips palette preparation. The format has none, so 0. */
    int flags;
    /** Per palette the colour setAlpha blends toward (setColor). */
    private int[] tints = new int[0];

    /** Size of the last measured text, shared by all fonts (callers read it right after). */
    static int measuredWidth, measuredHeight;
    /** Font sprites: charMap[c] is the frame drawn for char code c, -1 for none. */
    private short[] charMap;
    private int charSpacing = 1, lineSpacing = 2;
    private int lineHeight = -1;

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
        framePoints = new short[frameCount][];
        if (offset < data.length) {
            int lists = GameEngine.readShort(data, offset) & 0xffff;
            offset += 2;
            for (int l = 0; l < lists; l++) {
                short[] points = new short[(data[offset + 2] & 0xff) * 2];
                framePoints[GameEngine.readShort(data, offset) & 0xffff] = points;
                offset += 3;
                for (int i = 0; i < points.length; i++, offset += 2) {
                    points[i] = GameEngine.readShort(data, offset);
                }
            }
        }
        sheets = new Image[paletteCount];
        palette = 0;
        lineHeight = -1;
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

    void paintAnimFrame(Graphics g, int anim, int index, int x, int y, int flags) {
        paintAnimFrame(g, anim, index, x, y, flags, 0, 0);
    }

    int getPalette() {
        return palette;
    }

    int getPaletteCount() {
        return palettes.length;
    }

    /** Number of frames (not of an animation's frames: see getFrameCount). */
    int frameCount() {
        return frames.length / 6;
    }

    int getFrameWidth(int frame) {
        return frames[frame * 6 + 2];
    }

    int getFrameHeight(int frame) {
        return frames[frame * 6 + 3];
    }

    /** Fills rect with the corners {left, top, right, bottom} of the box paintFrame draws the frame in. */
    void getFrameRect(int[] rect, int frame, int x, int y, int flags) {
        int f = frame * 6;
        int width = frames[f + 2], height = frames[f + 3];
        rect[0] = (flags & 1) != 0 ? x - frames[f + 4] - width : x + frames[f + 4];
        rect[1] = (flags & 2) != 0 ? y - frames[f + 5] - height : y + frames[f + 5];
        rect[2] = rect[0] + width;
        rect[3] = rect[1] + height;
    }

    /** The corners of the box paintAnimFrame draws the animation frame in. */
    void getAnimFrameRect(int[] rect, int anim, int index, int x, int y, int flags) {
        getFrameRect(rect, animFrames[anim][index], x, y, flags ^ animFlags[anim][index]);
    }

    /**
     * The box of an animation frame relative to its position, as {x, y, width, height}. The flags
     * are the whole transform: callers fold in getAnimFrameFlags themselves.
     */
    void getAnimFrameRect(int anim, int index, int unused, int[] box, int flags) {
        getFrameRect(box, animFrames[anim][index], 0, 0, flags);
        box[2] -= box[0];
        box[3] -= box[1];
    }

    int getAnimFrameFlags(int anim, int index) {
        return animFlags[anim][index];
    }

    /** Animation frames carry no offset of their own (paintAnimFrame takes it from the caller). */
    int getAnimFrameOffsetX(int anim, int index) {
        return 0;
    }

    int getAnimFrameOffsetY(int anim, int index) {
        return 0;
    }

    /** A copy of the frame's point list (x, y pairs), or null when the frame has none. */
    int[] getFramePoints(int frame) {
        short[] points = frame >= 0 && frame < framePoints.length ? framePoints[frame] : null;
        if (points == null) {
            return null;
        }
        int[] copy = new int[points.length];
        for (int i = 0; i < copy.length; i++) {
            copy[i] = points[i];
        }
        return copy;
    }

    /** Builds the sheet of a palette now rather than on its first draw; a sheet is one image, so the frame range is not used. */
    void buildCache(int palette, int firstFrame, int lastFrame, int unused) {
        if (palette < sheets.length && pixels != null) {
            int keep = this.palette;
            this.palette = palette;
            sheet();
            this.palette = keep;
        }
    }

    /** Drops the palette-indexed pixels once every palette's sheet is built; none can be rebuilt after. */
    void releaseRawData() {
        for (int p = 0; p < sheets.length; p++) {
            if (sheets[p] == null) {
                return;
            }
        }
        pixels = null;
    }

    /** Colours of a palette; palettes up to index are added, blank, if the sprite has fewer. */
    int[] getBuffer(int index) {
        if (index >= palettes.length) {
            int[][] grown = new int[index + 1][];
            System.arraycopy(palettes, 0, grown, 0, palettes.length);
            for (int p = palettes.length; p <= index; p++) {
                grown[p] = new int[palettes[0].length];
            }
            palettes = grown;
            Image[] s = new Image[index + 1];
            System.arraycopy(sheets, 0, s, 0, sheets.length);
            sheets = s;
        }
        return palettes[index];
    }

    /** The colour setAlpha blends the palette toward. */
    void setColor(int palette, int rgb) {
        getBuffer(palette);
        if (tints.length < palettes.length) {
            int[] t = new int[palettes.length];
            System.arraycopy(tints, 0, t, 0, tints.length);
            tints = t;
        }
        tints[palette] = rgb & 0xffffff;
    }

    /** Blends every colour of the palette toward its tint by alpha / 255, keeping each colour's own alpha. */
    void setAlpha(int palette, int alpha) {
        int[] colors = getBuffer(palette);
        int tint = palette < tints.length ? tints[palette] : 0;
        for (int i = 0; i < colors.length; i++) {
            int rgb = 0;
            for (int s = 0; s < 24; s += 8) {
                int from = colors[i] >> s & 0xff, to = tint >> s & 0xff;
                rgb |= from + (to - from) * alpha / 255 << s;
            }
            colors[i] = colors[i] & 0xff000000 | rgb;
        }
        if (pixels != null) {
            sheets[palette] = null;
        }
    }

    // Font text. Lines break at '\n'; anchors as Graphics: 1 HCENTER, 8 RIGHT, 2 VCENTER,
    // 32 BOTTOM, else LEFT and TOP.

    void setCharMap(short[] map) {
        charMap = map;
    }

    private int glyphFrame(char c) {
        return charMap != null && c < charMap.length ? charMap[c] : -1;
    }

    /** Advance of one char; a char without a frame (space) advances half a line height. */
    private int glyphAdvance(char c) {
        int f = glyphFrame(c);
        return (f < 0 ? getLineHeight() >> 1 : frames[f * 6 + 2]) + charSpacing;
    }

    private int textLineWidth(CharSequence text, int start, int end) {
        int width = 0;
        for (int i = start; i < end; i++) {
            width += glyphAdvance(text.charAt(i));
        }
        return width > 0 ? width - charSpacing : 0;
    }

    /** Height of a text line: the tallest frame. */
    int getLineHeight() {
        if (lineHeight < 0) {
            lineHeight = 0;
            for (int f = 3; f < frames.length; f += 6) {
                lineHeight = Math.max(lineHeight, frames[f]);
            }
        }
        return lineHeight;
    }

    int getLineSpacing() {
        return lineSpacing;
    }

    int getCharSpacing() {
        return charSpacing;
    }

    /** Width of a digit, the cell numbers are fitted in. */
    int getCharWidth() {
        int f = glyphFrame('0');
        return f < 0 ? getLineHeight() >> 1 : frames[f * 6 + 2];
    }

    /** Sets measuredWidth to the widest line and measuredHeight to the height of all lines. */
    void measureString(String text) {
        int lines = 1, width = 0;
        for (int i = 0, start = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '\n') {
                width = Math.max(width, textLineWidth(text, start, i));
                if (i < text.length()) {
                    lines++;
                }
                start = i + 1;
            }
        }
        measuredWidth = width;
        measuredHeight = lines * getLineHeight() + (lines - 1) * lineSpacing;
    }

    static int getMeasuredWidth() {
        return measuredWidth;
    }

    static int getTextHeight() {
        return measuredHeight;
    }

    /** Each line is aligned on its own; the block of lines is placed vertically by the anchor. */
    void drawString(Graphics g, String text, int x, int y, int anchor) {
        measureString(text);
        if ((anchor & 2) != 0) {
            y -= measuredHeight >> 1;
        } else if ((anchor & 32) != 0) {
            y -= measuredHeight;
        }
        for (int i = 0, start = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '\n') {
                drawTextLine(g, text, start, i, x, y, anchor);
                y += getLineHeight() + lineSpacing;
                start = i + 1;
            }
        }
    }

    private void drawTextLine(Graphics g, String text, int start, int end, int x, int y, int anchor) {
        int width = textLineWidth(text, start, end);
        if ((anchor & 1) != 0) {
            x -= width >> 1;
        } else if ((anchor & 8) != 0) {
            x -= width;
        }
        for (int i = start; i < end; i++) {
            char c = text.charAt(i);
            int f = glyphFrame(c);
            if (f >= 0) {
                paintFrame(g, f, x, y, 0);
            }
            x += glyphAdvance(c);
        }
    }

    /** Breaks text at spaces with '\n' so that no line is wider than width; a longer word stays whole. */
    String wrapText(String text, int width) {
        StringBuffer out = new StringBuffer(text);
        int lineStart = 0, lastSpace = -1;
        for (int i = 0; i < out.length(); i++) {
            char c = out.charAt(i);
            if (c == '\n') {
                lineStart = i + 1;
                lastSpace = -1;
                continue;
            }
            if (c == ' ') {
                lastSpace = i;
            }
            if (lastSpace > lineStart && textLineWidth(out, lineStart, i + 1) > width) {
                out.setCharAt(lastSpace, '\n');
                lineStart = lastSpace + 1;
                lastSpace = -1;
            }
        }
        return out.toString();
    }

    /**
     * Lines of text wrapped to width: [0] the line count, [i + 1] the offset where line i ends
     * (at its '\n' or breaking space). The height is that of the box the caller shows the lines
     * in, a page at a time or scrolled; all lines are returned.
     */
    short[] wrapText(String text, int width, int height) {
        String wrapped = wrapText(text, width);
        int count = 1;
        for (int i = 0; i < wrapped.length(); i++) {
            if (wrapped.charAt(i) == '\n') {
                count++;
            }
        }
        short[] lines = new short[count + 1];
        lines[0] = (short) count;
        for (int i = 0, n = 1; i <= wrapped.length(); i++) {
            if (i == wrapped.length() || wrapped.charAt(i) == '\n') {
                lines[n++] = (short) i;
            }
        }
        return lines;
    }

    /** Draws count lines of a wrapText layout from line first, the block placed by the anchor. */
    void drawWrappedText(Graphics g, String text, short[] lines, int x, int y, int first, int count,
            int anchor) {
        int step = getLineHeight() + lineSpacing;
        int height = count * step - lineSpacing;
        if ((anchor & 2) != 0) {
            y -= height >> 1;
        } else if ((anchor & 32) != 0) {
            y -= height;
        }
        for (int i = first; i < first + count && i < lines[0]; i++, y += step) {
            drawTextLine(g, text, i == 0 ? 0 : lines[i] + 1, lines[i + 1], x, y, anchor);
        }
    }

    // Names the game calls these by
    void paint(Graphics g, int frame, int x, int y, int flags) { paintFrame(g, frame, x, y, flags); }
    void draw(Graphics g, int frame, int x, int y, int flags) { paintFrame(g, frame, x, y, flags); }
    void drawButton(Graphics g, int frame, int x, int y, int flags) { paintFrame(g, frame, x, y, flags); }
    void drawFrame(Graphics g, int frame, int x, int y, int flags) { paintFrame(g, frame, x, y, flags); }
    void drawAnimFrame(Graphics g, int anim, int index, int x, int y, int flags, int offsetX, int offsetY) { paintAnimFrame(g, anim, index, x, y, flags, offsetX, offsetY); }
    void setPass(int index) { setPalette(index); }
    void setTransform(int index) { setPalette(index); }
    void selectPalette(int index) { setPalette(index); }
    void setLayer(int index) { setPalette(index); }
    void setOverride(int index) { setPalette(index); }
    void setFrame(int index) { setPalette(index); }
    int frameCount(int anim) { return getFrameCount(anim); }
    int frameCountOf(int anim) { return getFrameCount(anim); }
    int getAnimLength(int anim) { return getFrameCount(anim); }
    int getAnimFrameCount(int anim) { return getFrameCount(anim); }
    int animLength(int anim) { return getFrameCount(anim); }
    int updateEvents(int anim) { return getFrameCount(anim); }
    int getMarkerId(int anim, int index) { return getAnimFrame(anim, index); }
    int getCellIndex(int anim, int index) { return getAnimFrame(anim, index); }
    int doorIds(int anim, int index) { return getAnimFrame(anim, index); }
    int getFrameValue(int anim, int index) { return getAnimFrame(anim, index); }
    int getFrameCount() { return frameCount(); }
    void drawFrame(Graphics g, int anim, int index, int x, int y, int flags) { paintAnimFrame(g, anim, index, x, y, flags); }
    void draw(Graphics g, int anim, int index, int x, int y, int flags) { paintAnimFrame(g, anim, index, x, y, flags); }
    void drawAnimationFrame(Graphics g, int anim, int index, int x, int y, int flags) { paintAnimFrame(g, anim, index, x, y, flags); }
    int getFrameId(int anim, int index) { return getAnimFrame(anim, index); }
    int getFrameFlags(int anim, int index) { return getAnimFrameFlags(anim, index); }
    int getCellFlags(int anim, int index) { return getAnimFrameFlags(anim, index); }
    int getFrameOffsetX(int anim, int index) { return getAnimFrameOffsetX(anim, index); }
    int getFrameOffsetY(int anim, int index) { return getAnimFrameOffsetY(anim, index); }
    int getOffsetX(int anim, int index) { return getAnimFrameOffsetX(anim, index); }
    int getOffsetY(int anim, int index) { return getAnimFrameOffsetY(anim, index); }
    int markerOffsetX(int anim, int index) { return getAnimFrameOffsetX(anim, index); }
    int markerOffsetY(int anim, int index) { return getAnimFrameOffsetY(anim, index); }
    int offsetX(int anim, int index) { return getAnimFrameOffsetX(anim, index); }
    int offsetY(int anim, int index) { return getAnimFrameOffsetY(anim, index); }
    int frameWidth(int frame) { return getFrameWidth(frame); }
    int frameHeight(int frame) { return getFrameHeight(frame); }
    int getWidth(int frame) { return getFrameWidth(frame); }
    int getHeight(int frame) { return getFrameHeight(frame); }
    /** Module 0 of a frame is the frame itself: its box as getFrameRect gives it at 0, 0. */
    int frameLeft(int frame, int module) { return frames[frame * 6 + 4]; }
    int frameTop(int frame, int module) { return frames[frame * 6 + 5]; }
    int frameWidth(int frame, int module) { return getFrameWidth(frame); }
    int frameHeight(int frame, int module) { return getFrameHeight(frame); }
    void getFrameRect(int[] rect, int anim, int index, int x, int y, int flags) { getAnimFrameRect(rect, anim, index, x, y, flags); }
    void drawFrame(int[] rect, int anim, int index, int x, int y, int flags) { getAnimFrameRect(rect, anim, index, x, y, flags); }
    void setFrameBox(int[] rect, int anim, int index, int x, int y, int flags) { getAnimFrameRect(rect, anim, index, x, y, flags); }
    void fillSpriteBounds(int[] rect, int anim, int index, int x, int y, int flags) { getAnimFrameRect(rect, anim, index, x, y, flags); }
    void computeCornerBox(int[] rect, int anim, int index, int x, int y, int flags, int offsetX, int offsetY) { getAnimFrameRect(rect, anim, index, x + offsetX, y + offsetY, flags); }
    void getFrameRect(int anim, int index, int unused, int[] box, int flags) { getAnimFrameRect(anim, index, unused, box, flags); }
    void fillSpriteBounds(int anim, int index, int unused, int[] box, int flags) { getAnimFrameRect(anim, index, unused, box, flags); }
    void fillLayerInfo(int anim, int index, int[] box, int flags) { getAnimFrameRect(anim, index, 0, box, flags); }
    int[] getFrameCoords(int frame) { return getFramePoints(frame); }
    int[] getRegion(int frame) { return getFramePoints(frame); }
    int[] getAnchor(int frame) { return getFramePoints(frame); }
    int[] getAnchorPoints(int frame) { return getFramePoints(frame); }
    int[] getCellPoints(int frame) { return getFramePoints(frame); }
    int[] getFrameData(int frame) { return getFramePoints(frame); }
    int[] getFrameOffset(int frame) { return getFramePoints(frame); }
    int[] getFrame(int frame) { return getFramePoints(frame); }
    void setClip(int palette, int firstFrame, int lastFrame, int unused) { buildCache(palette, firstFrame, lastFrame, unused); }
    void prepareCache(int palette, int firstFrame, int lastFrame, int unused) { buildCache(palette, firstFrame, lastFrame, unused); }
    void setFrameOption(int palette, int firstFrame, int lastFrame, int unused) { buildCache(palette, firstFrame, lastFrame, unused); }
    void setLayerRect(int palette, int firstFrame, int lastFrame, int unused) { buildCache(palette, firstFrame, lastFrame, unused); }
    void setSequence(int palette, int firstFrame, int lastFrame, int unused) { buildCache(palette, firstFrame, lastFrame, unused); }
    void setCaching(int palette, int lastFrame) { buildCache(palette, 0, lastFrame, -1); }
    void recycle() { releaseRawData(); }
    void cacheFrames() { releaseRawData(); }
    void resetLayers() { releaseRawData(); }
    void releasePixels() { releaseRawData(); }
    void releaseFrames() { releaseRawData(); }
    void releasePalette() { releaseRawData(); }
    /** Called after the caches are built, as recycle is: not a rebuild of the sheets. */
    void refresh() { releaseRawData(); }
    void setPaletteEntry(int palette, int alpha) { setAlpha(palette, alpha); }
    void measureText(String text) { measureString(text); }
    void setText(String text) { measureString(text); }
    static int getTextWidth() { return getMeasuredWidth(); }
    static int getLastTextWidth() { return getMeasuredWidth(); }
    static int lastTextWidth() { return getMeasuredWidth(); }
    static int measureLine() { return getMeasuredWidth(); }
    static int computeStringSize() { return getMeasuredWidth(); }
    static int getLastTextHeight() { return getTextHeight(); }
    static int getStringHeight() { return getTextHeight(); }
    static int measureText() { return getTextHeight(); }
    int getFontHeight() { return getLineHeight(); }
    void drawText(Graphics g, String text, int x, int y, int anchor) { drawString(g, text, x, y, anchor); }
    void drawText(Graphics g, String text, int x, int y, int anchor, boolean unused) { drawString(g, text, x, y, anchor); }
    void draw(Graphics g, String text, int x, int y, int anchor) { drawString(g, text, x, y, anchor); }
    void drawTextWithFlags(Graphics g, String text, int x, int y, int anchor, int unused) { drawString(g, text, x, y, anchor); }
    short[] layoutText(String text, int width, int height) { return wrapText(text, width, height); }
    void drawTextBlock(Graphics g, String text, short[] lines, int x, int y, int first, int count, int anchor) { drawWrappedText(g, text, lines, x, y, first, count, anchor); }

    // Members the game's pieces use (2)
    // Frames are decoded when the set is read, so nothing is left to prepare before measuring one.
    void prepareLayer(int anim, int frame) { }
    void fillHitBox(int[] rect, int frame, int x, int y, int flags) { getFrameRect(rect, frame, x, y, flags); }
    void fillBounds(int[] rect, int anim, int index, int x, int y, int flags) { getAnimFrameRect(rect, anim, index, x, y, flags); }
    /** Number of animations in the set. */
    int getAnimCount() { return animFrames.length; }
    void getHitbox(int[] rect, int frame, int x, int y, int flags) { getFrameRect(rect, frame, x, y, flags); }
    /** Box of a frame's module as {x, y, width, height} from the draw position; module 0 is the frame itself. */
    void fillCellBounds(int frame, int module, int[] box, int flags) {
        getFrameRect(box, frame, 0, 0, flags);
        box[2] -= box[0];
        box[3] -= box[1];
    }
    /** Modules of a frame: the format holds one per frame, the frame itself. */
    int getModuleCount(int frame) { return 1; }
    void paintFrame(Graphics g, int anim, int index, int x, int y, int flags) { paintAnimFrame(g, anim, index, x, y, flags); }
    void getFrameBounds(int[] rect, int anim, int index, int x, int y, int flags) { getAnimFrameRect(rect, anim, index, x, y, flags); }
    /** Adds one blank palette past the last. */
    void advance() { getBuffer(palettes.length); }
    void setTimeOffset(int index) { setPalette(index); }
    void sample(int[] rect, int frame, int x, int y, int flags) { getFrameRect(rect, frame, x, y, flags); }
}
