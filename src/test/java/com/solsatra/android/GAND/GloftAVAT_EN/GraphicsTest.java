/*
 * Checks Graphics on a 30x30 empty image drawn with native Robolectric graphics: how setClip and
 * clipRect set the clip, and where drawImage and drawImageRegion place pixels for each anchor.
 * Each test fills rectangles or draws solid images, then reads single pixels back through the
 * image's bitmap; untouched pixels read as opaque black.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphicsTest {
    /**
     * Opaque ARGB as getPixel returns them, while setColor takes 0xRRGGBB and the drawn pixels
     * come back with alpha FF.
     */
    private static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF, BLACK = 0xFF000000, WHITE = 0xFFFFFFFF;
    private Image img;
    private Graphics g;

    @Before
    public void setUp() {
        img = Image.createEmptyImage(30, 30);
        g = img.getGraphics();
    }

    private int px(int x, int y) {
        return img.bitmap.getPixel(x, y);
    }

    private Image solid(int w, int h, int rgb) {
        Image s = Image.createEmptyImage(w, h);
        Graphics sg = s.getGraphics();
        sg.setColor(rgb);
        sg.fillRect(0, 0, w, h);
        return s;
    }

    @Test
    public void setClipReplacesTheClipAndClipRectIntersects() {
        // The first clip intersects the whole 30x30 image, leaving 20..29 on each axis, so (19,19)
        // stays black.
        g.clipRect(20, 20, 20, 20);
        g.setColor(0x00FF00);
        g.fillRect(0, 0, 30, 30);
        assertEquals(GREEN, px(20, 20));
        assertEquals(BLACK, px(19, 19));

        // setClip replaces the clip rather than intersecting it: 5..9 turns red though the old
        // clip was 20..29.
        g.setClip(5, 5, 5, 5);
        g.setColor(0xFF0000);
        g.fillRect(0, 0, 30, 30);
        assertEquals(RED, px(5, 5));
        assertEquals(RED, px(9, 9));
        assertEquals(BLACK, px(4, 4));
        assertEquals(BLACK, px(10, 10));

        // The clip is clamped to the image: -5..4 becomes 0..4, so x is 0 and width 5, and (5,5)
        // keeps its red.
        g.setClip(-5, -5, 10, 10);
        assertEquals(0, g.getClipX());
        assertEquals(5, g.getClipWidth());
        g.setColor(0x0000FF);
        g.fillRect(0, 0, 30, 30);
        assertEquals(BLUE, px(4, 4));
        assertEquals(RED, px(5, 5));

        // 0..24 intersected with 20..39 gives 20..24, so (25,25) keeps the green of the first
        // fill.
        g.setClip(0, 0, 25, 25);
        g.clipRect(20, 20, 20, 20);
        assertEquals(20, g.getClipX());
        assertEquals(5, g.getClipWidth());
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 30, 30);
        assertEquals(WHITE, px(24, 24));
        assertEquals(GREEN, px(25, 25));
    }

    @Test
    public void drawImageAnchorsPlaceTheImage() {
        // The anchor names the image's bottom-right corner: 10-4 puts the 4x4 image on 6..9.
        g.drawImage(solid(4, 4, 0xFF0000), 10, 10, 8 | 32);   // RIGHT | BOTTOM
        assertEquals(RED, px(6, 6));
        assertEquals(RED, px(9, 9));
        assertEquals(BLACK, px(10, 10));
        // Centred: 20-4/2 gives 18, so it covers 18..21.
        g.drawImage(solid(4, 4, 0x00FF00), 20, 20, 1 | 2);    // HCENTER | VCENTER
        assertEquals(GREEN, px(18, 18));
        assertEquals(GREEN, px(21, 21));
        assertEquals(BLACK, px(22, 22));
        g.drawImage(solid(4, 4, 0x0000FF), 24, 2, 4 | 16);    // LEFT | TOP
        assertEquals(BLUE, px(24, 2));
        assertEquals(BLUE, px(27, 5));
        assertEquals(BLACK, px(23, 2));
    }

    @Test
    public void drawImageRegionDrawsTheRegionAtItsAnchor() {
        Image src = solid(8, 4, 0xFF0000);
        Graphics sg = src.getGraphics();
        sg.setColor(0x0000FF);
        sg.fillRect(4, 0, 4, 4);
        // The region x 4..7, the blue half, lands on 6..9 as its bottom-right sits at (10,10).
        g.drawImageRegion(src, 4, 0, 4, 4, 0, 10, 10, 8 | 32); // blue half, RIGHT | BOTTOM
        assertEquals(BLUE, px(6, 6));
        assertEquals(BLUE, px(9, 9));
        assertEquals(BLACK, px(5, 6));
        assertEquals(BLACK, px(10, 9));
        // Transform 2 flips the 8-wide region, so blue lands on 20..23 and red on 24..27.
        g.drawImageRegion(src, 0, 0, 8, 4, 2, 20, 20, 4 | 16); // TRANS_MIRROR: blue left
        assertEquals(BLUE, px(20, 20));
        assertEquals(RED, px(27, 23));
    }
}
