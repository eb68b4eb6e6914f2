package com.solsatra.android.GAND.GloftAVAT_EN;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A level of the other kind (mode 1, state 21) as the player meets it: started from the level select. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Mode1PlayTest {
    /** From the launcher: level 3 (mode 1) opened and started from the level select, playing. */
    static AppHost startLevel3() throws Exception {
        AppHost host = LevelSelectTest.selectLevel(2);   // level 3, locked
        host.serve(1000);
        GameLevel.levelItems[2] &= ~ProgressTest.LOCKED; // open, as finishing level 2 leaves it
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        PlayTest.serveUntil(host, 21, 30000);
        return host;
    }

    @Test
    public void anUnlockedMode1LevelPlays() throws Exception {
        AppHost host = startLevel3();
        assertTrue("mode 1", GameLevel.retryMode);
        host.serve(2000);
        int layerY = SoundChannelManager.getLayerY(3);
        host.serve(1000);
        assertTrue("layer 3 scrolls up", SoundChannelManager.getLayerY(3) < layerY);
        int startX = GameLevel.player.posX;
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        host.serve(1000);
        assertTrue("the player moves right", GameLevel.player.posX > startX);
        host.serve(3000);
        assertTrue("play goes on", GameEngine.engineState >= 0 && GameLevel.currentState == 21 && GameLevel.player.state != 4);
    }
}
