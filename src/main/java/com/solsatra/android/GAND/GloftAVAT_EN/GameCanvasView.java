/*
 * Base view for the game's drawing and input. onDraw either paints through onPaint into one static
 * back buffer and blits it, or paints straight onto the canvas through a shared Graphics wrapper.
 * It scales the output by static factors set with setScale. Touch coordinates are divided by the
 * same factors before reaching the pointer hooks. A focus state machine pauses and resumes the
 * game and sets GameScreen.suspended. Drawing is skipped while the last resize does not match the
 * detected display size. Each frame also runs DeviceManager's pending task until that manager
 * reports ready.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

import android.content.Context;
import android.graphics.Canvas;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

public abstract class GameCanvasView extends Screen {
    public static boolean debugOverlay = false;
    /**
     * Static, so every instance shares one buffer; it is recreated when the display size or a
     * sub-1 scale needs a different size.
     */
    private static Image backBuffer = null;
    public static boolean useBackBuffer = true;
    /**
     * The last touch position in game coordinates and the last action, read by the debug overlay
     * and by ACTION_UP handling.
     */
    private static float touchX = -1.0f;
    private static float touchY = -1.0f;
    private static int touchAction = -1;
    private static float scaleX = 1.0f;
    private static float scaleY = 1.0f;
    private static boolean needScale = false;
    private static int saveCount = -1;
    /**
     * Gates onDraw; set true by the constructor and recomputed on every onResize.
     */
    private static boolean sizeChangedStable = false;
    /**
     * One wrapper reused for direct canvas drawing; setCanvas rebinds it each frame.
     */
    private static Graphics graphics = new Graphics();
    private static int STATE_ACTIVE = 0;
    private static int STATE_PAUSED = 1;
    private static int STATE_INACTIVE = 2;
    /**
     * Stays -1 until detectScreenSize reads the display; while -1, getWidth and getHeight fall
     * back to the view's own size.
     */
    private int screenWidth = -1;
    private int screenHeight = -1;
    boolean paused = false;
    /**
     * Only STATE_ACTIVE and STATE_PAUSED are assigned in this class; it guards against pausing or
     * resuming twice.
     */
    private int focusState;

    protected abstract void onPaint(Graphics g);

    public GameCanvasView() {
        // The size must be known before the back buffer can be sized, which happens inside
        // detectScreenSize.
        detectScreenSize();
        sizeChangedStable = true;
        this.focusState = STATE_ACTIVE;
    }

    public static void setScale(float sx, float sy) {
        scaleX = sx;
        scaleY = sy;
        needScale = scaleX != 1.0f || scaleY != 1.0f;
        if (needScale && useBackBuffer && backBuffer != null) {
            float w = (float) backBuffer.getWidth();
            float h = (float) backBuffer.getHeight();
            // A scale below 1 enlarges the buffer so the shrunken drawing still fills the screen.
            // For example, width 480 at scale 0.5 gives 480 / 0.5 + 1 = 961. Scales of 1 or more
            // keep the size.
            int i = (int) (scaleX < 1.0f ? (w / scaleX) + 1.0f : w);
            int i2 = (int) (scaleY < 1.0f ? (h / scaleY) + 1.0f : h);
            backBuffer = Image.createEmptyImage(i, i2);
            String message = new StringBuffer().append("Re-create backbuffer ").append(backBuffer.getWidth()).append("-").append(backBuffer.getHeight()).toString();
        }
        String message = new StringBuffer().append("setScale: ").append(scaleX).append(", ").append(scaleY).append(" needScale ").append(needScale).toString();
    }

    private void detectScreenSize() {
        Context context = AppContext.getContext();
        if (context != null) {
            // "window" is the WindowManager service name.
            WindowManager windowManager = (WindowManager) context.getSystemService("window");
            if (windowManager != null) {
                Display display = windowManager.getDefaultDisplay();
                if (display != null) {
                    this.screenWidth = display.getWidth();
                    this.screenHeight = display.getHeight();
                    String message = new StringBuffer().append("orientation: ").append(display.getOrientation()).toString();
                } else {
                    String message = new StringBuffer().append("Can't detect screen size. display is null!!! Using default: ").append(this.screenWidth).append("x").append(this.screenHeight).toString();
                }
            } else {
                String message = new StringBuffer().append("Can't detect screen size. windowManager is null!!! Using default: ").append(this.screenWidth).append("x").append(this.screenHeight).toString();
            }
        } else {
            String message = new StringBuffer().append("Can't detect screen size. context is null!!! Using default: ").append(this.screenWidth).append("x").append(this.screenHeight).toString();
        }
        // The buffer is rebuilt only when its size differs from the display. If the size is
        // unknown and no buffer exists, back buffering is switched off for every instance, since
        // the flag is static.
        if (useBackBuffer && (backBuffer == null || this.screenWidth != backBuffer.getWidth() || this.screenHeight != backBuffer.getHeight())) {
            if (this.screenWidth > 0 && this.screenHeight > 0) {
                String message = new StringBuffer().append("Creating buffer ").append(this.screenWidth).append(", ").append(this.screenHeight).toString();
                backBuffer = Image.createEmptyImage(this.screenWidth, this.screenHeight);
            } else if (backBuffer == null) {
                String message = new StringBuffer().append("Can not Creating buffer ").append(this.screenWidth).append(", ").append(this.screenHeight).append(" ==> Not USE_BACKBUFFER").toString();
                useBackBuffer = false;
            }
        }
    }

    public void dispatchKeyDown(int keyCode) {
        onKeyDown(keyCode);
    }

    public void dispatchKeyUp(int keyCode) {
        onKeyUp(keyCode);
    }

    protected void onPointerDown(int x, int y) {
    }

    protected void onPointerUp(int x, int y) {
    }

    protected void onPointerMove(int x, int y) {
    }

    public boolean handleTouch(float x, float y) {
        return false;
    }

    public final void refresh() {
        // Can be called from any thread; the redraw happens later through onDraw.
        postInvalidate();
    }

    public final void sleepFrame() {
        try {
            // About 15 ms per call; an interrupt just ends the pause early.
            Thread.sleep(15);
        } catch (Exception e) {
        }
    }

    /** The activity's theme is full screen already; the mode is recorded. */
    public void setFullScreenMode(boolean mode) {
        GameSettings.fullScreenMode = mode;
    }

    public void onAudioFocusChanged(boolean focused) {
    }

    protected void onPauseGame() {
    }

    protected void onResumeGame() {
    }

    @Override
    protected void onSizeChanged(int w, int h) {
    }

    @Override
    public void onResize(int width, int height) {
        // A resize counts as stable only when it matches the size read from the display; any other
        // size stops drawing until a matching one arrives.
        if (width == this.screenWidth && height == this.screenHeight) {
            sizeChangedStable = true;
        } else {
            sizeChangedStable = false;
        }
        String message = new StringBuffer().append("onSizeChange: ").append(width).append(", ").append(height).append(" sizeChangedStable ").append(sizeChangedStable).toString();
        onSizeChanged(width, height);
        if (sizeChangedStable) {
            // A stable size also acts as regained focus, so a game paused during the resize
            // resumes here.
            onWindowFocusChanged(true);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (GameScreen.finished || !sizeChangedStable) {
            String message = new StringBuffer().append("onDraw return m_finish ").append(GameScreen.finished).append(", sizeChangedStable ").append(sizeChangedStable).toString();
            return;
        } else if (useBackBuffer) {
            // The whole frame is drawn off-screen first, then copied with one drawBitmap, so the
            // canvas never shows a half-drawn frame.
            onPaint(backBuffer.getGraphics());
            if (needScale) {
                canvas.save();
                canvas.scale(scaleX, scaleY);
            }
            if (debugOverlay) {
                // The overlay goes into the back buffer after the game's paint, so it appears on
                // top in the same blit.
                drawDebugOverlay(backBuffer.getGraphics());
            }
            canvas.drawBitmap(backBuffer.bitmap, 0.0f, 0.0f, null);
            if (needScale) {
                canvas.restore();
            }
        } else {
            if (needScale) {
                // The save count is kept for restoreToCount; restoring happens only when that
                // count is positive.
                saveCount = canvas.save();
                canvas.scale(scaleX, scaleY);
            }
            graphics.setCanvas(canvas);
            if (debugOverlay) {
                onPaint(graphics);
                drawDebugOverlay(graphics);
            } else {
                onPaint(graphics);
            }
            if (needScale && saveCount > 0) {
                canvas.restoreToCount(saveCount);
            }
        }
        // On every drawn frame, until DeviceManager reports ready, its pending task runs on the
        // drawing thread.
        if (!DeviceManager.ready && DeviceManager.pendingTask != null) {
            DeviceManager.pendingTask.run();
        }
    }

    private void drawDebugOverlay(Graphics g) {
        // The marker colour shows the action: 255 is blue for down, 16711680 red for up, 65280
        // green for move.
        switch (touchAction) {
            case MotionEvent.ACTION_DOWN:
                g.setColor(255);
                break;
            case MotionEvent.ACTION_UP:
                g.setColor(16711680);
                break;
            case MotionEvent.ACTION_MOVE:
                g.setColor(65280);
                break;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // The clip is narrowed to a 22×22 box around the touch so the 20-pixel circle cannot
        // spill. A 101×31 box for the coordinate text follows. The caller's clip is restored at
        // the end.
        g.setClip(((int) touchX) - 11, ((int) touchY) - 11, 22, 22);
        g.fillArc(((int) touchX) - 10, ((int) touchY) - 10, 20, 20, 0, 360);
        g.setColor(0);
        g.fillRect(((int) touchX) - 1, ((int) touchY) - 1, 2, 2);
        g.setClip(0, 0, 101, 31);
        for (int i = 0; i < 30; i += 2) {
            g.drawLine(0, i, 100, i);
        }
        g.setColor(16777215);
        g.drawString(new StringBuffer().append("TSX: ").append(touchX).toString(), 1, 1, 0);
        g.drawString(new StringBuffer().append("TSY: ").append(touchY).toString(), 1, 15, 0);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    @Override
    public int getWidth() {
        return this.screenWidth == -1 ? super.getWidth() : this.screenWidth;
    }

    @Override
    public int getHeight() {
        return this.screenHeight == -1 ? super.getHeight() : this.screenHeight;
    }

    protected void onKeyDown(int keyCode) {
    }

    protected void onKeyUp(int keyCode) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Maps screen pixels to game pixels: at scale 0.5, screen x 100 becomes 200.
        float ex = event.getX() * (1.0f / scaleX);
        float ey = event.getY() * (1.0f / scaleY);
        touchAction = event.getAction();
        switch (touchAction) {
            case MotionEvent.ACTION_DOWN:
                onPointerDown((int) ex, (int) ey);
                touchX = ex;
                touchY = ey;
                break;
            case MotionEvent.ACTION_UP:
                // Up reports the last stored down or move position, not the up event's own
                // coordinates.
                onPointerUp((int) touchX, (int) touchY);
                break;
            case MotionEvent.ACTION_MOVE:
                touchX = ex;
                touchY = ey;
                onPointerMove((int) ex, (int) ey);
                break;
        }
        // Every touch event is consumed, including actions this switch ignores.
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean focus) {
        // Resuming needs both a previous pause and a stable size. Losing focus pauses only from
        // the active state, so repeated focus losses call onPauseGame once.
        if (focus) {
            if ((this.focusState == STATE_PAUSED) && sizeChangedStable) {
                onResumeGame();
                GameScreen.suspended = false;
                this.focusState = STATE_ACTIVE;
                postInvalidate();
            }
        } else if (this.focusState == STATE_ACTIVE) {
            GameScreen.suspended = true;
            this.focusState = STATE_PAUSED;
            onPauseGame();
        }
    }
}
