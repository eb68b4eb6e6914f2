package com.solsatra.android.GAND.GloftAVAT_EN;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A mode-1 level started a second time in one run: left through the pause screen, started again from the level select. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Mode1SecondStartTest {
    @Test
    public void aMode1LevelLeftAndStartedAgainPlays() throws Exception {
        AppHost host = Mode1PlayTest.startLevel3();
        host.serve(2000);
        host.key(KeyEvent.KEYCODE_BACK);                 // the pause screen, its leave (214), dialog 210's upper row
        PlayTest.serveUntil(host, 10, 3000);
        for (int i = 0; i < 3; i++) {
            host.key(KeyEvent.KEYCODE_DPAD_DOWN);
            host.serve(300);
        }
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        host.serve(800);
        host.key(KeyEvent.KEYCODE_DPAD_UP);
        host.serve(300);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        PlayTest.serveUntil(host, 6, 15000);
        host.key(KeyEvent.KEYCODE_DPAD_UP);              // the level select again: at level 3
        host.serve(300);
        host.key(KeyEvent.KEYCODE_DPAD_UP);
        host.serve(300);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        host.serve(1000);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        PlayTest.serveUntil(host, 21, 30000);
        host.serve(2000);
        int startX = GameLevel.player.posX;
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        host.serve(1000);
        assertTrue("the player moves right", GameLevel.player.posX > startX);
        assertTrue("play goes on", GameEngine.engineState >= 0 && GameLevel.currentState == 21);
    }
}
