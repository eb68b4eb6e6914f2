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
    /** From the title menu: the level select again (item 86, two rows up), its selector at the last level played, confirmed, until play (state). */
    static void startAgain(AppHost host, int state) throws Exception {
        int[] keys = {KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_CENTER};
        for (int key : keys) {
            host.key(key);
            host.serve(600);
        }
        PlayTest.serveUntil(host, state, 30000);
    }

    @Test
    public void aMode1LevelLeftAndStartedAgainPlays() throws Exception {
        AppHost host = Mode1PlayTest.startLevel3();
        host.serve(2000);
        PauseMenuTest.answerEntry(host, 3, 210);         // the pause screen's leave (214), dialog 210's upper row
        PlayTest.serveUntil(host, 6, 15000);
        startAgain(host, 21);
        host.serve(2000);
        int startX = GameLevel.player.posX;
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        host.serve(1000);
        assertTrue("the player moves right", GameLevel.player.posX > startX);
        assertTrue("play goes on", GameEngine.engineState >= 0 && GameLevel.currentState == 21);
    }
}
