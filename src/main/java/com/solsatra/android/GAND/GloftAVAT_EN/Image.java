/*
 * Holds an Android Bitmap whose size is fixed at construction, built from pixels, encoded bytes, a
 * sub-region or blank. getGraphics hands out one Graphics per image, drawing onto the bitmap
 * itself, and only for a mutable bitmap; each call restores the canvas to the count saved on the
 * previous call and saves again, so clip and transform changes left by the last user are dropped.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

public class Image {

    private Graphics graphics;
    private int savedCount;
    public Bitmap bitmap;
    public final int width;
    public final int height;

    public static Image createSubImage(Image image, int x, int y, int width, int height, int transform) {
        return new Image(Bitmap.createBitmap(image.bitmap, x, y, width, height, null, false));
    }

    /**
     * ARGB_4444 keeps transparency at 4 bits per channel; RGB_565 has no alpha.
     */
    public static Image createRgbImage(int[] rgb, int width, int height, boolean processAlpha) {
        Bitmap.Config config = Bitmap.Config.RGB_565;
        if (processAlpha) {
            config = Bitmap.Config.ARGB_4444;
        }
        return new Image(Bitmap.createBitmap(rgb, width, height, config));
    }

    /**
     * A bitmap created by size is mutable, so getGraphics works on it.
     */
    public static Image createEmptyImage(int width, int height) {
        return new Image(Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565));
    }

    /**
     * decodeByteArray returns null for undecodable data, and the constructor then throws
     * NullPointerException at getWidth.
     */
    public static Image createImageFromBytes(byte[] imageData, int imageOffset, int imageLength) {
        return new Image(BitmapFactory.decodeByteArray(imageData, imageOffset, imageLength));
    }


    public Image(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
    }

    public void getRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height) {
        bitmap.getPixels(rgbData, offset, scanlength, x, y, width, height);
    }

    public int getHeight() {
        return this.height;
    }

    public int getWidth() {
        return this.width;
    }

    public Graphics getGraphics() {
        if (!bitmap.isMutable()) throw new IllegalStateException();
        if (graphics == null) {
            graphics = new Graphics(new Canvas(bitmap));
            savedCount = graphics.canvas.save();
        } else {
            if (savedCount > 0) graphics.canvas.restoreToCount(savedCount);
            savedCount = graphics.canvas.save();
        }
        return graphics;
    }

    public boolean isMutable() {
        return bitmap.isMutable();
    }

    // Names the game calls these by
    public static Image createImage(byte[] imageData, int imageOffset, int imageLength) { return createImageFromBytes(imageData, imageOffset, imageLength); }
    public void getPixels(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height) { getRGB(rgbData, offset, scanlength, x, y, width, height); }
}
