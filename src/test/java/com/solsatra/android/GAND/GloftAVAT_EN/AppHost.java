package com.solsatra.android.GAND.GloftAVAT_EN;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

/**
 * The host's part of running the app under Robolectric (with native graphics), as Android does it:
 * a landscape display of a given size, the launcher activity's lifecycle, the main looper served in
 * real time with the window redrawn whenever its views were invalidated (Robolectric itself never
 * draws a window), keys and taps delivered through the activity and the window's views, and the
 * window's last drawn frame as a Bitmap.
 */
final class AppHost {
    /** One display frame (60 Hz): the looper is served and the window redrawn at most this often. */
    static final int FRAME_MS = 16;
    /** How long a key or a finger stays down. */
    static final int PRESS_MS = 100;

    final ActivityController<? extends Activity> controller;
    final Activity activity;
    /** The screen: what the window drew last. */
    private Bitmap screen;
    /** Window redraws so far, and the time of the last. */
    int redraws;
    private long lastRedraw;

    private AppHost(ActivityController<? extends Activity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** A landscape display of width x height pixels at density 1 (e.g. 480x320); before launch. */
    static void setDisplay(int width, int height) {
        RuntimeEnvironment.setQualifiers("w" + width + "dp-h" + height + "dp-land-mdpi");
    }

    /** The MediaPlayers the app made since supplyMediaInfo. */
    static final List<MediaPlayer> players = new CopyOnWriteArrayList<>();

    /**
     * Sound assets open as clips of ten minutes: the host has no audio decoder. Not shorter:
     * Robolectric's ShadowMediaPlayer schedules the next end of a looping clip twice each time it
     * loops (once restarting, once after the event), so the pending events double every loop; a
     * looping 200 ms clip fills the main looper within seconds and the window is no longer drawn.
     */
    static void supplyMediaInfo() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(600_000, 0));
        players.clear();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /** The sound of channel 0 while one of the app's MediaPlayers is started (playing), else -1. */
    static int soundPlaying() {
        for (MediaPlayer p : players) {
            if (shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED) return SoundChannelManager.getCurrentSound(0);
        }
        return -1;
    }

    /** Starts the activity as the launcher does: create, start, resume, visible, window focus. */
    static AppHost launch(Class<? extends Activity> activity) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), activity.getName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return new AppHost(Robolectric.buildActivity(activity, intent)
                .create().start().postCreate(null).resume().postResume().visible()
                .windowFocusChanged(true));
    }

    View window() {
        return activity.getWindow().getDecorView();
    }

    /**
     * Serves the main looper for ms of real time, a display frame at a time: the looper's clock
     * follows the real one, so posted tasks and frame callbacks run when they fall due, and an
     * invalidated window is drawn again, as Android's view root does on the next frame.
     */
    void serve(long ms) throws InterruptedException {
        long last = System.currentTimeMillis(), end = last + ms;
        while (last < end) {
            Thread.sleep(Math.min(FRAME_MS, end - last));
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            if (now - lastRedraw >= FRAME_MS && window().isDirty() && !activity.isFinishing()) {
                lastRedraw = now;
                redraw();
            }
        }
    }

    private void redraw() {
        View w = window();
        if (screen == null || screen.getWidth() != w.getWidth() || screen.getHeight() != w.getHeight()) {
            screen = Bitmap.createBitmap(Math.max(1, w.getWidth()), Math.max(1, w.getHeight()), Bitmap.Config.ARGB_8888);
        }
        screen.eraseColor(Color.BLACK);
        w.draw(new Canvas(screen));
        redraws++;
    }

    /** A key press: down, PRESS_MS served, up, each through Activity.dispatchKeyEvent. */
    void key(int keyCode) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        activity.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, keyCode, 0));
        serve(PRESS_MS);
        activity.dispatchKeyEvent(new KeyEvent(t, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, keyCode, 0));
    }

    /** A tap at x, y in screen pixels: down, PRESS_MS served, up, through the window's views. */
    void tap(int x, int y) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        serve(PRESS_MS);
        touch(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    private void touch(MotionEvent event) {
        window().dispatchTouchEvent(event);
        event.recycle();
    }

    /** A copy of the screen as the window last drew it (black before its first frame). */
    Bitmap grab() {
        if (screen == null) {
            Bitmap blank = Bitmap.createBitmap(Math.max(1, window().getWidth()), Math.max(1, window().getHeight()), Bitmap.Config.ARGB_8888);
            blank.eraseColor(Color.BLACK);
            return blank;
        }
        return screen.copy(Bitmap.Config.ARGB_8888, false);
    }
}
