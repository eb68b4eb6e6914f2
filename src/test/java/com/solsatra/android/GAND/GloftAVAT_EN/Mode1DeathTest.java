package com.solsatra.android.GAND.GloftAVAT_EN;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A mode-1 level's player against the map: each hit a life, the continue screen once none are left. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Mode1DeathTest {
    @Test
    public void aHitFromTheMapCostsALifeAndTheLastOneTheContinueScreen() throws Exception {
        AppHost host = Mode1PlayTest.startLevel3();
        host.serve(2000);
        assertEquals("three lives", 3, Actor.phase2);
        // DPAD left into the placeholder map's wall along the left edge.
        for (int i = 0; i < 10 && Actor.phase2 == 3; i++) {
            host.key(KeyEvent.KEYCODE_DPAD_LEFT);
            host.serve(200);
        }
        assertEquals("a hit took a life", 2, Actor.phase2);
        assertEquals("play goes on", 21, GameLevel.currentState);
        // Still at the wall: each hit once the respawn's grace ends, until no life is left.
        PlayTest.serveUntil(host, 26, 8000);
    }
}
