/*
 * Draws text one character at a time from packed glyph bitmaps. A character's position in charset
 * picks its width in charWidths and its start byte in charOffsets; rowShift, colMask, pixelShift
 * and alphaMask select which bits of a byte hold each pixel. A pixel value of 1 is drawn in the
 * main colour, values above 1 in the shadow colour when shadowEnabled, and 0 is left empty.
 * GameSettings.usePixelFontRendering chooses between decoding into rowBuffer and blitting through
 * GameEngine.drawPixelsRaw, or plotting pixel by pixel through Graphics. Both paths draw nothing
 * and return 0 until loaded is true.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

public class BitmapFont {
    private int pixelShift;
    private int alphaMask;
    private int rowShift;
    private int colMask;
    public int color;
    public int shadowColor;
    public boolean shadowEnabled;
    public int spaceWidth;
    private byte[] bitmapData;
    private String charset;
    public int glyphWidth;
    private byte[] charWidths;
    private int[] charOffsets;
    private boolean loaded = false;
    private int[] rowBuffer;
    public int fontIndex = -2;

    private void decodeGlyph(int charIndex, int[] rowBuffer) {
        int[] outputBuffer;
        // Total pixels of the glyph: its width from charWidths times glyphWidth rows, walked row
        // by row as in drawCharPixels.
        int charPixelWidth = this.glyphWidth * this.charWidths[charIndex];
        if (rowBuffer == null) {
            outputBuffer = new int[charPixelWidth];
        } else {
            outputBuffer = rowBuffer;
        }
        int pixel = charPixelWidth;
        while (--pixel >= 0) {
            // pixel >> rowShift picks the byte within the glyph's data, which starts at
            // charOffsets[charIndex]. colMask & pixel picks the slot in that byte, and pixelShift
            // turns the slot into a bit offset. For example, with rowShift 2, colMask 3,
            // pixelShift 1 and alphaMask 3, pixel 9 reads byte 2 at bit shift 2.
            byte cachedByte = this.bitmapData[(pixel >> this.rowShift) + this.charOffsets[charIndex]];
            int val = (cachedByte >> ((this.colMask & pixel) << this.pixelShift)) & this.alphaMask;
            if (val - 1 == 0) {
                outputBuffer[pixel] = this.color | 0xf000000;
            } else if (!this.shadowEnabled || val - 1 <= 0) {
                outputBuffer[pixel] = 0;
            } else {
                outputBuffer[pixel] = this.shadowColor | 0xf000000;
            }
        }
    }

    private int indexOfChar(char c) {
        return this.charset.indexOf(c);
    }

    /**
     * Measures with the same rules drawChar uses for its return value: a space advances by
     * spaceWidth, '|' and characters missing from charset advance by 0.
     */
    public int getCharWidth(char c) {
        if (c == ' ') {
            return this.spaceWidth;
        }
        if (c == '|') {
            return 0;
        }
        int index = indexOfChar(c);
        if (index == -1) {
            return 0;
        }
        return this.charWidths[index];
    }

    /**
     * Returns the horizontal advance in pixels, so callers can lay out a string by summing the
     * results; '|' draws nothing and takes no space.
     */
    public int drawChar(Graphics g, char c, int x, int y) {
        if (c == ' ') {
            return this.spaceWidth;
        }
        if (c == '|') {
            return 0;
        }
        if (GameSettings.usePixelFontRendering) {
            return drawCharPixels(g, c, x, y);
        }
        return drawCharBuffered(g, c, x, y);
    }

    public int drawCharBuffered(Graphics g, char c, int x, int y) {
        if (!this.loaded) {
            if (GameSettings.fontDebug) {
            }
            return 0;
        }
        int charIndex = indexOfChar(c);
        if (charIndex == -1) {
            return 0;
        }
        decodeGlyph(charIndex, this.rowBuffer);
        int charWidth = this.charWidths[charIndex];
        // rowBuffer is reused for every glyph, so it must hold at least glyphWidth × charWidth
        // ints for the widest character, or decodeGlyph writes past its end.
        GameEngine.drawPixelsRaw(g, this.rowBuffer, 0, charWidth, x, y, charWidth, this.glyphWidth, true);
        return charWidth;
    }

    public int drawCharPixels(Graphics g, char c, int x, int y) {
        if (!this.loaded) {
            if (GameSettings.fontDebug) {
            }
            return 0;
        }
        int charIndex = indexOfChar(c);
        if (charIndex == -1) {
            return 0;
        }
        int charWidth = this.charWidths[charIndex];
        int totalPixels = this.glyphWidth * charWidth;
        // The caller's colour is saved here and put back at the end, so drawing a character leaves
        // the Graphics colour as it was.
        int previousColor = g.getColor();
        g.setColor(this.color);
        int offsetX = x;
        int currentY = y;
        for (int i = 0; i < totalPixels; i++) {
            int srcByte = i >> this.rowShift;
            byte cachedByte = this.bitmapData[srcByte + this.charOffsets[charIndex]];
            // Same bit selection as decodeGlyph, so both render paths read the bitmap identically.
            int bitShift = (this.colMask & i) << this.pixelShift;
            int val = (cachedByte >> bitShift) & this.alphaMask;
            if (val - 1 == 0) {
                g.drawLine(offsetX, currentY, offsetX, currentY);
            } else if (this.shadowEnabled && val - 1 > 0) {
                // Shadow pixels switch to the shadow colour for one pixel and back, keeping the
                // main colour current for the next foreground pixel.
                g.setColor(this.shadowColor);
                g.drawLine(offsetX, currentY, offsetX, currentY);
                g.setColor(this.color);
            }
            offsetX++;
            // Wraps to the next row after charWidth pixels: with width 5, pixels 0–4 go on row y
            // and pixel 5 starts row y+1 at x.
            if (offsetX - x >= charWidth) {
                offsetX = x;
                currentY++;
            }
        }
        g.setColor(previousColor);
        return charWidth;
    }

    public void setColor(int rgb) {
        // Forces full alpha: -16777216 is 0xFF000000, so setColor(0xFF0000) stores 0xFFFF0000.
        this.color = -16777216 | rgb;
    }

    public void setShadowColor(int rgb) {
        // Setting a shadow colour also turns the shadow on; value-2+ pixels are skipped until this
        // is called.
        this.shadowEnabled = true;
        this.shadowColor = -16777216 | rgb;
    }
}
