/*
 * Launches Start through AppHost, serves it while tapping past the press-to-start screen, then
 * checks that the title menu is reached with the engine running unpaused and that the grabbed
 * frame is not one flat colour.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The app as Android starts it from the launcher, on a 480x320 display. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    /** GameLevel's states: the press-to-start screen after the intro, and the title menu (the layered menu). */
    private static final int PRESS_TO_START = 3, TITLE_MENU = 6;

    @Test
    public void launchedAsTheLauncherDoesItReachesTheTitleMenuWithTheEngineRunning() throws Exception {
        AppHost.setDisplay(480, 320);
        AppHost.supplyMediaInfo();
        AppHost host = AppHost.launch(Start.class);
        // Each pass serves 100 ms, up to 30 s; the loop also ends if the activity finishes, so the
        // asserts below can report the state it stopped in.
        for (int ms = 0; ms < 30000 && GameLevel.currentState != TITLE_MENU && !host.activity.isFinishing(); ms += 100) {
            host.serve(100);
            // Press-to-start waits for a tap, given mid-screen once that state's time is past 500.
            if (GameLevel.currentState == PRESS_TO_START && GameLevel.stateTime > 500) host.tap(240, 160);
        }
        host.serve(500); // the title menu's first frames
        assertFalse("the app finished in state " + GameLevel.currentState, host.activity.isFinishing());
        assertEquals("state after the intro", TITLE_MENU, GameLevel.currentState);
        assertTrue("engine running", GameEngine.engineState >= 0 && !GameEngine.paused2);
        assertTrue("the window drew a frame", host.redraws > 0);
        Bitmap screen = host.grab();
        boolean drawn = false;
        // Every fourth pixel in each direction is compared with the top-left one; the first
        // difference ends both loops.
        for (int y = 0; y < screen.getHeight() && !drawn; y += 4) {
            for (int x = 0; x < screen.getWidth() && !drawn; x += 4) drawn = screen.getPixel(x, y) != screen.getPixel(0, 0);
        }
        assertTrue("the frame shows something (not one colour)", drawn);
    }
}
