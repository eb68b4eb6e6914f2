/*
 * Wraps an Android Canvas with an integer-coordinate drawing API: callers set a color, clip and
 * translation, then draw rectangles, lines, arcs, text and images placed by anchor flags. One
 * shared Paint carries the color set by setColor, and preparePaint resets its style and
 * anti-aliasing before each draw. Translation is both applied to the canvas and summed in
 * translateX/translateY, and setClip uses those sums to undo its previous save before clipping
 * again. The no-argument constructor leaves canvas null, so setCanvas must run before any drawing.
 * drawImageRegion picks one of two paths by the static useFastDraw flag: canvas matrix transforms,
 * or pixel mirroring plus rotation.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

public class Graphics {

    // Anchor flags
    private static final int HCENTER = 1;
    /**
     * Each anchor value is a distinct bit, so callers OR one horizontal and one vertical flag
     * together and the draw methods test each bit with a mask.
     */
    private static final int VCENTER = 2;
    private static final int LEFT = 4;
    private static final int RIGHT = 8;
    private static final int TOP = 16;
    private static final int BOTTOM = 32;

    // Image region transforms
    private static final int TRANS_NONE = 0;
    /**
     * drawImageRegion compares transform with TRANS_ROT180 (3): values 0 to 3 keep the region's
     * orientation, while 4 to 7 turn it a quarter turn so it occupies height by width.
     */
    private static final int TRANS_MIRROR_ROT180 = 1;
    private static final int TRANS_MIRROR = 2;
    private static final int TRANS_ROT180 = 3;
    private static final int TRANS_MIRROR_ROT270 = 4;
    private static final int TRANS_ROT90 = 5;
    private static final int TRANS_ROT270 = 6;
    private static final int TRANS_MIRROR_ROT90 = 7;

    /**
     * Public so Image can save and restore this canvas directly; null until setCanvas runs.
     */
    public Canvas canvas;
    private Paint paint;
    /**
     * Last clip rectangle recorded by setClip or read back by clipRect, reported by the getClip
     * methods.
     */
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    /**
     * Full canvas size captured in setCanvas; setClip clamps the clip to it.
     */
    private int canvasWidth;
    private int canvasHeight;
    /**
     * Running sum of translate() offsets; the canvas already has this translation applied.
     */
    private int translateX = 0;
    private int translateY = 0;
    /**
     * RGB without alpha; getColor returns it, while the paint receives it with alpha forced to
     * opaque.
     */
    private int color;
    private TextStyle resources;
    private char[] charBuffer;
    private RectF tmpRect;

    /**
     * Static, so changing it switches the drawImageRegion path for every Graphics instance at
     * once.
     */
    public static boolean useFastDraw = true;
    /**
     * Reused by drawTriangle and reset on each call instead of allocating a Path per triangle.
     */
    private Path path;

    /**
     * Returns a new array with each row of the w by h block reversed left to right, leaving the
     * input unchanged; for w=3 a row a,b,c becomes c,b,a.
     */
    private static int[] flipPixels(int[] pixels, int w, int h) {
        int[] temp = new int[pixels.length];
        for (int i = 0; i < h; i++)
            for (int j = 0; j < w; j++)
                temp[i * w + j] = pixels[i * w + w - j - 1];

        return temp;
    }

    /**
     * Held per Graphics instance; setClip restores to this count before saving again, so saves
     * from earlier setClip calls do not pile up.
     */
    private int savedClipCount = -1;
    /**
     * Translation in force when setClip last saved; restoreToCount rolls the matrix back to it, so
     * setClip re-applies the difference: saved at 10, translate(5) since gives translateX 15, and
     * after the restore translate(5) brings it back to 15.
     */
    private int clipTranslateX;
    private int clipTranslateY;

    /**
     * Returns the shared paint itself with anti-aliasing on; a style equal to STROKE's ordinal
     * gives STROKE and any other value gives FILL.
     */
    private Paint preparePaint(int style) // 0=filled, 1=stroke
    {
        Paint myPaint = paint;
        myPaint.setAntiAlias(true);
        myPaint.setStyle(style == Paint.Style.STROKE.ordinal() ? Paint.Style.STROKE : Paint.Style.FILL);
        return myPaint;
    }

    /**
     * Stroke width 1 with square caps, which extend each line half a pixel past both ends.
     */
    private void initialize() {
        paint = new Paint();
        paint.setDither(false);
        paint.setStrokeWidth(1);
        paint.setStrokeCap(Paint.Cap.SQUARE);
        resources = TextStyle.getInstance();
        charBuffer = new char[1];
        tmpRect = new RectF();
        path = new Path();
    }

    public Graphics() {
        this.initialize();

    }

    public Graphics(Canvas cv) {
        this.setCanvas(cv);
        this.initialize();

    }

    /**
     * Fills with the current color at integer edges, with no half-pixel offset, unlike drawRect's
     * stroke.
     */
    public void fillRect(int x, int y, int width, int height) {
        canvas.drawRect(x, y, x + width, y + height, preparePaint(Paint.Style.FILL.ordinal()));
    }

    /**
     * Replaces, rather than intersects, the canvas clip with the given rectangle after clamping it
     * to the canvas.
     */
    public void setClip(int x, int y, int width, int height) {
        try {
            // A negative origin is moved to 0 and the overhang cut from the size: x=-5, width=20
            // gives x=0, width=15.
            if (x < 0) {
                width += x;
                x = 0;
            }
            if (y < 0) {
                height += y;
                y = 0;
            }
            clipX = x;
            clipY = y;
            // Width is cut so the clip ends at the canvas edge: canvasWidth 240, x=200, width=100
            // gives clipWidth 40.
            if (clipX + width >= this.canvasWidth)
                clipWidth = this.canvasWidth - clipX;
            else
                clipWidth = width;
            // Same clamp for height with the test reversed; both branches give the same value when
            // the clip ends exactly at the edge.
            if (clipY + height < this.canvasHeight)
                clipHeight = height;
            else
                clipHeight = this.canvasHeight - clipY;

            try {
                // savedClipCount is -1 after setCanvas, so the first call skips the restore; later
                // restores also drop translation made since that save, hence the translate.
                if (savedClipCount > 0) {
                    canvas.restoreToCount(savedClipCount);
                    canvas.translate(translateX - clipTranslateX, translateY - clipTranslateY);
                }
            } catch (Exception e) {
            }
            // Records the translation in force at this save for the next call's restore.
            savedClipCount = canvas.save();
            clipTranslateX = translateX;
            clipTranslateY = translateY;
            // Region.Op.REPLACE ignores earlier clips, so the new rectangle may be larger than the
            // previous clip.
            canvas.clipRect(clipX, clipY, clipX + clipWidth, clipY + clipHeight, Region.Op.REPLACE);

        }
        catch (Exception e) {
        }

    }

    /**
     * Intersects the current clip with the rectangle, then reads the resulting bounds back from
     * the canvas so the getClip methods report what the canvas actually clips.
     */
    public void clipRect(int x, int y, int width, int height) {
        // OR keeps the sign bit, so this is true when either size is negative; the rectangle then
        // collapses to empty and so does the clip.
        if ((width | height) < 0) {
            height = width = 0;
        }
        canvas.clipRect(x, y, x + width, y + height);

        clipX = canvas.getClipBounds().left;
        clipY = canvas.getClipBounds().top;
        clipWidth = canvas.getClipBounds().right - clipX;
        clipHeight = canvas.getClipBounds().bottom - clipY;
    }

    // Each component must be in the range 0..255
    public void setColor(int red, int green, int blue) {
        // The OR shifted right by 8 is nonzero when any component has a bit above the low eight,
        // negatives included; red=256 gives 1.
        if ((red | green | blue) >> 8 != 0) {
            throw new IllegalArgumentException();
        }
        // Packed as 0xRRGGBB: (255, 128, 0) gives 0xFF8000.
        color = red << 16 | green << 8 | blue;
        paint.setColor(0xff000000 | color);
    }

    /**
     * RIGHT and BOTTOM subtract the full size, HCENTER and VCENTER half of it rounded down by the
     * shift: a 31-wide image with HCENTER at x=100 draws from x=85; with no anchor bits x and y
     * are the top-left.
     */
    public void drawImage(Image img, int x, int y, int anchor) {
        Paint p = preparePaint(Paint.Style.FILL.ordinal());

        int imgX = x;
        int imgY = y;
        int imgWidth = img.getWidth();
        int imgHeight = img.getHeight();

        if ((anchor & RIGHT) != 0) {
            imgX -= imgWidth;
        }
        if ((anchor & BOTTOM) != 0) {
            imgY -= imgHeight;
        }
        if ((anchor & VCENTER) != 0) {
            imgY -= imgHeight >> 1;
        }
        if ((anchor & HCENTER) != 0) {
            imgX -= imgWidth >> 1;
        }

        canvas.drawBitmap(img.bitmap, imgX, imgY, p);
    }

    public void drawImageRegion(Image img, int xSrc, int ySrc, int width, int height, int transform, int xDest, int yDest, int anchor) {
        // A zero or negative size draws nothing, before any canvas save.
        if (width <= 0 || height <= 0) return;
        // Canvas2D version of flipping and other transforms
        if (useFastDraw) {
            // Only a non-identity transform changes the canvas matrix, so only then is a save
            // needed.
            boolean mustRestore = transform != TRANS_NONE;
            if (mustRestore) canvas.save();
            // Horizontal alignment
            if (transform <= TRANS_ROT180) {
                if ((anchor & HCENTER) != 0) {
                    xDest -= width >> 1;
                } else if ((anchor & RIGHT) != 0) {
                    xDest -= width;
                }
            } else {
                if ((anchor & HCENTER) != 0) {
                    xDest -= height >> 1;
                } else if ((anchor & RIGHT) != 0) {
                    xDest -= height;
                }
            }
            // Vertical alignment
            if (transform <= TRANS_ROT180) {
                if ((anchor & VCENTER) != 0) {
                    yDest -= height >> 1;
                } else if ((anchor & BOTTOM) != 0) {
                    yDest -= height;
                }
            } else {
                if ((anchor & VCENTER) != 0) {
                    yDest -= width >> 1;
                } else if ((anchor & BOTTOM) != 0) {
                    yDest -= width;
                }
            }
            // Do transform
            switch (transform) {
                case TRANS_MIRROR:
                    canvas.scale(-1, 1, xDest + width, yDest);
                    xDest += width;
                    break;
                case TRANS_ROT180:
                    canvas.rotate(180, xDest + width, yDest + height);
                    xDest += width;
                    yDest += height;
                    break;
                case TRANS_MIRROR_ROT180:
                    canvas.scale(1, -1, xDest, yDest + height);
                    yDest += height;
                    break;
                case TRANS_MIRROR_ROT270:
                    canvas.rotate(-90, xDest, yDest);
                    canvas.scale(-1, 1, xDest, yDest);
                    break;
                // Turning 90 degrees about xDest+height, yDest sends the width by height draw to
                // xDest..xDest+height across and yDest..yDest+width down.
                case TRANS_ROT90:
                    canvas.rotate(90, xDest + height, yDest);
                    xDest += height;
                    break;
                case TRANS_ROT270:
                    canvas.rotate(-90, xDest, yDest + width);
                    yDest += width;
                    break;
                case TRANS_MIRROR_ROT90:
                    canvas.rotate(90, xDest + height, yDest + width);
                    canvas.scale(-1, 1, xDest + height, yDest + width);
                    xDest += height;
                    yDest += width;
                    break;
            }
            // Do the real draw
            if (width == img.width && height == img.height) {
                canvas.drawBitmap(img.bitmap, xDest, yDest, null);
            } else {
                // This clip save is undone right after the draw, before the transform save is.
                canvas.save(Canvas.CLIP_SAVE_FLAG);
                canvas.clipRect(xDest, yDest, xDest + width, yDest + height, Region.Op.INTERSECT);
                canvas.drawBitmap(img.bitmap, xDest - xSrc, yDest - ySrc, null);
                canvas.restore();
            }
            // Restore canvas2d state
            if (mustRestore) canvas.restore();
        }
        // Old code path: mirrors by rewriting the bitmap pixels
        else {
            // This path anchors with the untransformed width and height for every transform.
            if ((anchor & RIGHT) != 0) {
                xDest -= width;
            }
            if ((anchor & BOTTOM) != 0) {
                yDest -= height;
            }
            if ((anchor & VCENTER) != 0) {
                yDest -= height >> 1;
            }
            if ((anchor & HCENTER) != 0) {
                xDest -= width >> 1;
            }

            // Save calls in this branch: this one, plus the save two lines below. Each has its own
            // restore at the end.
            if (transform != 0)
            {
                canvas.save();
            }

            Paint p = preparePaint(Paint.Style.FILL.ordinal());
            canvas.save();
            Rect src, dst;
            int[] buf = null;
            boolean mustSetPix = false;
            Bitmap bmp = img.bitmap;
            if (transform == TRANS_MIRROR ||
                transform == TRANS_MIRROR_ROT180 ||
                transform == TRANS_MIRROR_ROT270 ||
                transform == TRANS_MIRROR_ROT90)
            {
                // Reads the width x height region at xSrc, ySrc and mirrors it in place. An
                // immutable image instead gets a separate bitmap of the region size, so its own
                // bitmap is left untouched.
                buf = new int[width * height];
                img.bitmap.getPixels(buf, 0, width, xSrc, ySrc, width, height);
                // mustSetPix marks that img's own bitmap was overwritten, so the unflipped pixels
                // kept in buf are written back after the draw.
                mustSetPix = true;

                if (!img.isMutable()) {
                    bmp = Bitmap.createBitmap(width, height, img.bitmap.getConfig());
                    xSrc = 0;
                    ySrc = 0;
                    mustSetPix = false;
                }
                int buf2[] = flipPixels(buf, width, height);
                bmp.setPixels(buf2, 0, width, xSrc, ySrc, width, height);

            }

            // Every case uses the same source rectangle; in the rotated ones the destination box
            // is placed so the rotation carries it onto a box with top-left xDest, yDest: for
            // TRANS_ROT270, xDest-width..xDest turned -90 degrees about xDest, yDest covers
            // xDest..xDest+height by yDest..yDest+width.
            switch (transform) {
                case TRANS_NONE:
                    src = new Rect(xSrc, ySrc, xSrc + width, ySrc + height);
                    dst = new Rect(xDest, yDest, xDest + width, yDest + height);
                    break;

                case TRANS_MIRROR_ROT180:
                    // The source rect covers the mirrored region at xSrc, ySrc.
                    src = new Rect(xSrc, ySrc, xSrc + width, ySrc + height);
                    // Turning 180 degrees about xDest, yDest+height carries this box back onto
                    // xDest..xDest+width by yDest..yDest+height.
                    dst = new Rect(xDest - width, yDest + height, xDest + width - width, yDest + height + height);
                    canvas.rotate(180, xDest, yDest + height);
                    break;

                case TRANS_MIRROR:
                    src = new Rect(xSrc, ySrc, xSrc + width, ySrc + height);
                    dst = new Rect(xDest, yDest, xDest + width, yDest + height);
                    break;

                case TRANS_ROT180:
                    src = new Rect(xSrc, ySrc, xSrc + width, ySrc + height);
                    dst = new Rect(xDest - width, yDest + height, xDest, yDest + height + height);
                    canvas.rotate(180, xDest, yDest + height);

                    break;

                case TRANS_MIRROR_ROT270:
                    src = new Rect(xSrc, ySrc, xSrc + width, ySrc + height);
                    dst = new Rect(xDest - width, yDest, xDest + width - width, yDest + height);
                    canvas.rotate(-90, xDest, yDest);

                    break;

                case TRANS_ROT90:
                    src = new Rect(xSrc, ySrc, xSrc + width, ySrc + height);
                    dst = new Rect(xDest - height, yDest, xDest + width - height, yDest + height);
                    canvas.rotate(90, xDest, yDest + height);

                    break;

                case TRANS_ROT270:
                    src = new Rect(xSrc, ySrc, xSrc + width, ySrc + height);
                    dst = new Rect(xDest - width, yDest, xDest + width - width, yDest + height);
                    canvas.rotate(-90, xDest, yDest);

                    break;

                case TRANS_MIRROR_ROT90:
                    src = new Rect(xSrc, ySrc, xSrc + width, ySrc + height);
                    dst = new Rect(xDest - height, yDest, xDest + width - height, yDest + height);
                    canvas.rotate(90, xDest, yDest + height);

                    break;

                default:
                    src = new Rect(xSrc, ySrc, xSrc + width, ySrc + height);
                    dst = new Rect(xDest, yDest, xDest + width, yDest + height);
                    break;
            }

            // Draw
            canvas.drawBitmap(bmp, src, dst, p);

            if (mustSetPix) {
                img.bitmap.setPixels(buf, 0, width, xSrc, ySrc, width, height);
            }

            // Restores in reverse order of saving: first the pixel-work save, then the transform
            // save.
            canvas.restore();
            if (transform != 0)
            {
                canvas.restore();
            }

        }
        //END of useFastDraw

    }


    public void drawString(String str, int x, int y, int anchor) {
        drawStringAligned(str, 0, str.length(), x, y, anchor);
    }

    /**
     * Draws chars start to end-1; horizontal anchoring is done by the paint's text alignment,
     * vertical anchoring by moving the baseline that drawText expects.
     */
    public void drawStringAligned(String str, int start, int end, int x, int y, int anchor) {
        int top = 0;

        // No vertical bit defaults to TOP and no horizontal bit to LEFT, so the else branch below
        // handles only BOTTOM.
        if (((anchor & TOP) == 0) && ((anchor & BOTTOM) == 0) && ((anchor & VCENTER) == 0)) {
            anchor |= TOP;
        }

        if (((anchor & LEFT) == 0) && ((anchor & RIGHT) == 0) && ((anchor & HCENTER) == 0)) {
            anchor |= LEFT;
        }

        if ((anchor & LEFT) != 0) {
            paint.setTextAlign(Paint.Align.LEFT);
        } else if ((anchor & RIGHT) != 0) {
            paint.setTextAlign(Paint.Align.RIGHT);
        } else if ((anchor & HCENTER) != 0) {
            paint.setTextAlign(Paint.Align.CENTER);
        }

        // ascent is negative, so with ascent -12 and y=50, TOP puts the baseline at 62, VCENTER at
        // 56 and BOTTOM leaves it at 50.
        if ((anchor & TOP) != 0) {
            top = (int) (y - paint.ascent());
        } else if ((anchor & VCENTER) != 0) {
            top = (int) (y - paint.ascent() / 2.0f);
        } else {
            top = y;
        }

        // Text is drawn with FILL style on the shared, anti-aliased Paint.
        canvas.drawText(str, start, end, x, top, preparePaint(Paint.Style.FILL.ordinal()));
    }

    /**
     * Draws straight from the int array with the fill paint; when the absolute scanlength is less
     * than width nothing is drawn.
     */
    public void drawRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
        Paint paint = preparePaint(Paint.Style.FILL.ordinal());
        if (Math.abs(scanlength) < width) {
            new StringBuilder().append("DRAWRGB ERROR: ").append(offset).append(" ").append(scanlength).append(" ").append(x).append(" ").append(y).append(" ").append(width).append(" ").append(height).append(" ").append(processAlpha).toString();
        } else {
            canvas.drawBitmap(rgbData, offset, scanlength, x, y, width, height, processAlpha, paint);
        }
    }

    public int getColor() {
        return color;
    }

    /**
     * Angles are mirrored across the horizontal axis for Canvas, which sweeps clockwise:
     * startAngle 90, arcAngle 90 give start 270 and sweep -90, the upper-left quarter.
     */
    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        Paint paint = preparePaint(Paint.Style.STROKE.ordinal());
        RectF oval = new RectF(x, y, x + width, y + height);
        canvas.drawArc(oval, 360 - startAngle, -arcAngle, false, paint);
    }

    public int getTranslateX() {
        return translateX;
    }

    public int getTranslateY() {
        return translateY;
    }

    public int getClipHeight() {
        return clipHeight;
    }

    public int getClipWidth() {
        return clipWidth;
    }

    public int getClipX() {
        return clipX;
    }

    public int getClipY() {
        return clipY;
    }

    /**
     * Same angle conversion as drawArc; useCenter true makes a filled pie slice.
     */
    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        Paint paint = preparePaint(Paint.Style.FILL.ordinal());
        RectF oval = new RectF(x, y, x + width, y + height);
        canvas.drawArc(oval, 360 - startAngle, -arcAngle, true, paint);
    }

    /**
     * A fill closes the open path itself, so two lineTo calls are enough for the triangle.
     */
    public void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        Path p = path;
        p.reset();
        p.moveTo(x1, y1);
        p.lineTo(x2, y2);
        p.lineTo(x3, y3);
        canvas.drawPath(p, preparePaint(Paint.Style.FILL.ordinal()));
    }

    /**
     * Alpha bits of RGB are dropped; the paint always gets full alpha.
     */
    public void setColor(int RGB) {
        color = RGB & 0xffffff;
        paint.setColor(0xff000000 | color);
    }

    /**
     * Zero offsets skip the canvas call; offsets accumulate, so translate(10, 0) twice leaves
     * translateX at 20.
     */
    public void translate(int x, int y) {
        if ((x | y) != 0) {
            translateX += x;
            translateY += y;
            canvas.translate(x, y);
        }

    }

    /**
     * A zero-length line becomes a one-pixel fillRect.
     */
    public void drawLine(int x1, int y1, int x2, int y2) {
        if (x1 == x2 && y1 == y2) {
            fillRect(x1, y1, 1, 1);
        } else {
            Paint p = preparePaint(Paint.Style.STROKE.ordinal());
            // Always draw from the upper end point to the lower one
            if (y1 > y2) {
                int tmpX = x1;
                int tmpY = y1;
                x1 = x2;
                y1 = y2;
                x2 = tmpX;
                y2 = tmpY;
            }
            // The 0.5 offsets put the 1-pixel stroke on pixel centres, so a line at y=3 covers row
            // 3 instead of straddling rows 2 and 3.
            canvas.drawLine(x1 + 0.5f, y1 + 0.5f, x2 + 0.5f, y2 + 0.5f, p);
        }
    }

    /**
     * With the half-pixel offset and stroke width 1 the outline covers width+1 by height+1 pixels.
     */
    public void drawRect(int x, int y, int width, int height) {
        // True only when neither size is negative, so a negative size draws nothing; zero sizes
        // fall back to a single pixel or a line.
        if ((width | height) >= 0) {
            if ((width | height) == 0) {
                fillRect(x, y, 1, 1);
            } else if (width == 0) {
                drawLine(x, y, x, y + height);
            } else if (height == 0) {
                drawLine(x, y, x + width, y);
            } else {
                canvas.drawRect(x + 0.5f, y + 0.5f, x + width + 0.5f, y + height + 0.5f, preparePaint(Paint.Style.STROKE.ordinal()));
            }
        }
    }

    /**
     * Resets the clip size to the full canvas and savedClipCount to -1, so setClip will not
     * restore to a count from a previous canvas; clipX, clipY and the translation sums are left as
     * they were.
     */
    public void setCanvas(Canvas cv) {
        this.canvas = cv;
        clipWidth = cv.getWidth();
        clipHeight = cv.getHeight();
        canvasWidth = cv.getWidth();
        canvasHeight = cv.getHeight();
        savedClipCount = -1;


    }

}
