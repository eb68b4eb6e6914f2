package com.solsatra.android.GAND.GloftAVAT_EN;

import static org.junit.Assert.*;

import android.view.MotionEvent;
import java.lang.reflect.Field;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The display sizes the start rests on: the probe's layout and Start's drawing scale, per display. */
@RunWith(RobolectricTestRunner.class)
public class ScreenSizeTest {
    @After
    public void tearDown() {
        GameSettings.screenWidth = 480;
        GameSettings.screenHeight = 320;
        GameCanvasView.setScale(1f, 1f);
    }

    /** Probes a display as MainScreen.startApp does: {layout width, height, layoutType}. */
    private static int[] probe(int width, int height) throws Exception {
        AppHost.setDisplay(width, height);
        AppContext.context = RuntimeEnvironment.getApplication();
        Field instance = ScreenSizeProbe.class.getDeclaredField("instance"), done = ScreenSizeProbe.class.getDeclaredField("probeDone");
        instance.setAccessible(true);
        done.setAccessible(true);
        instance.set(null, null); // a fresh probe, as on a fresh start
        while (!ScreenSizeProbe.probeScreen()) Thread.sleep(10);
        while (!done.getBoolean(null)) Thread.sleep(10); // its poll thread ends before the next display
        return new int[] {GameSettings.screenWidth, GameSettings.screenHeight, ScreenSizeProbe.layoutType};
    }

    /** Constructs Start as Android does and returns where a touch at (240, 120) lands once it has set its scale. */
    private static String touchAfterStart(int width, int height) throws Exception {
        AppHost.setDisplay(width, height);
        AppContext.context = RuntimeEnvironment.getApplication();
        GameCanvasView.setScale(2f, 2f);
        Start start = new Start();
        while (!start.sizeKnown) Thread.sleep(10);
        Thread.sleep(200); // the scale is set right after the size is known
        StringBuilder where = new StringBuilder();
        GameCanvasView canvas = new GameCanvasView() {
            @Override protected void onPaint(Graphics g) {}
            @Override protected void onPointerDown(int x, int y) { where.append(x).append(',').append(y); }
        };
        MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 240, 120, 0);
        canvas.view.onTouchEvent(e);
        e.recycle();
        return where.toString();
    }

    @Test
    public void probeMapsEachDisplayOntoItsLayout() throws Exception {
        assertEquals("854x480", Arrays.toString(new int[] {569, 320, 0}), Arrays.toString(probe(854, 480)));
        assertEquals("640x360", Arrays.toString(new int[] {569, 320, 0}), Arrays.toString(probe(640, 360)));
        assertEquals("569x320", Arrays.toString(new int[] {569, 320, 0}), Arrays.toString(probe(569, 320)));
        assertEquals("480x320", Arrays.toString(new int[] {480, 320, 1}), Arrays.toString(probe(480, 320)));
        assertEquals("320x240", Arrays.toString(new int[] {427, 320, 2}), Arrays.toString(probe(320, 240)));
        assertEquals("427x320", Arrays.toString(new int[] {427, 320, 2}), Arrays.toString(probe(427, 320)));
    }

    @Test
    public void startScales320x240And640x360AndKeeps1Elsewhere() throws Exception {
        assertEquals("320x240 at 0.75", "320,160", touchAfterStart(320, 240));
        assertEquals("640x360 at 1.125", "213,106", touchAfterStart(640, 360));
        assertEquals("854x480 at density 1 keeps 1", "240,120", touchAfterStart(854, 480));
        assertEquals("480x320 keeps 1", "240,120", touchAfterStart(480, 320));
    }
}
