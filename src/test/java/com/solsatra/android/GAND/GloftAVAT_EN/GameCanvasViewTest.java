/*
 * Checks how GameCanvasView turns its Android view's touch and focus events into game calls. Touch
 * coordinates are divided back through the static scale before they reach the pointer hooks, and
 * focus changes become paired pause and resume calls that also set GameScreen.suspended.
 * TestCanvas records each hook call as a string, and tearDown puts the scale back to 1 because it
 * is static and would otherwise carry over into other tests.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

import static org.junit.Assert.*;

import android.view.MotionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameCanvasViewTest {
    static class TestCanvas extends GameCanvasView {
        final List<String> events = new ArrayList<>();
        @Override protected void onPaint(Graphics g) {}
        @Override protected void onPointerDown(int x, int y) { events.add("down " + x + "," + y); }
        @Override protected void onPointerMove(int x, int y) { events.add("move " + x + "," + y); }
        @Override protected void onPointerUp(int x, int y) { events.add("up " + x + "," + y); }
        @Override protected void onPauseGame() { events.add("pause"); }
        @Override protected void onResumeGame() { events.add("resume"); }
    }

    private TestCanvas canvas;

    @Before
    public void setUp() {
        // Both are statics set before the canvas is built, so each test starts with the
        // application context and an unsuspended game.
        AppContext.context = RuntimeEnvironment.getApplication();
        GameScreen.suspended = false;
        canvas = new TestCanvas();
    }

    @After
    public void tearDown() {
        GameCanvasView.setScale(1f, 1f);
    }

    private void touch(int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        // onTouchEvent must report every action as handled.
        assertTrue(canvas.view.onTouchEvent(e));
        e.recycle();
    }

    @Test
    public void touchIsMappedBackThroughTheScale() {
        // With scale 2 by 0.5, down at (200, 100) arrives as (200 / 2, 100 / 0.5) = (100, 200),
        // and the move at (300, 60) as (150, 120).
        GameCanvasView.setScale(2f, 0.5f);
        touch(MotionEvent.ACTION_DOWN, 200, 100);
        touch(MotionEvent.ACTION_MOVE, 300, 60);
        // The up is expected at 150,120, the last move's position, not at the (10, 10) carried by
        // the up event itself.
        touch(MotionEvent.ACTION_UP, 10, 10);
        assertEquals(Arrays.asList("down 100,200", "move 150,120", "up 150,120"), canvas.events);
    }

    @Test
    public void focusLossAndGainPairOnePauseWithOneResume() {
        // Gaining focus while not suspended reports nothing; two losses give a single pause and
        // two gains a single resume.
        canvas.view.onWindowFocusChanged(true);
        assertTrue(canvas.events.isEmpty());
        canvas.view.onWindowFocusChanged(false);
        canvas.view.onWindowFocusChanged(false);
        assertEquals(Arrays.asList("pause"), canvas.events);
        assertTrue(GameScreen.suspended);
        canvas.view.onWindowFocusChanged(true);
        canvas.view.onWindowFocusChanged(true);
        assertEquals(Arrays.asList("pause", "resume"), canvas.events);
        assertFalse(GameScreen.suspended);
    }
}
