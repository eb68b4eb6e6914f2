package com.solsatra.android.GAND.GloftAVAT_EN;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A mode-0 level loaded a third time in one run reads its own actors: its player anew, the camera on it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LevelReloadTest {
    /** The player walked right, then the level left through the pause screen for the title menu. */
    private static void walkAndLeave(AppHost host) throws Exception {
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        host.serve(2500);
        host.key(KeyEvent.KEYCODE_BACK);
        PlayTest.serveUntil(host, 10, 3000);
        host.key(KeyEvent.KEYCODE_BACK);
        PlayTest.serveUntil(host, 6, 15000);
    }

    @Test
    public void aLevelLoadedAThirdTimeHasItsOwnPlayer() throws Exception {
        AppHost host = PlayTest.startLevel();           // first load: new game's first slot, level 1
        int startX = GameLevel.player.posX, startY = GameLevel.player.posY;
        int cameraX = SoundChannelManager.getLayerX(3), cameraY = SoundChannelManager.getLayerY(3);
        for (int load = 2; load <= 3; load++) {
            walkAndLeave(host);
            Mode1SecondStartTest.startAgain(host, 19);  // the level select, its selector at level 1
            host.serve(3000);
            assertEquals("load " + load + ": level 1", 1, GameLevel.currentLevel2);
            assertEquals("load " + load + ": a player of the level's records", 7, GameLevel.player.kind);
            assertEquals("load " + load + ": at its start x", startX, GameLevel.player.posX);
            assertEquals("load " + load + ": on its ground", startY, GameLevel.player.posY);
            assertEquals("load " + load + ": the camera on it", cameraX, SoundChannelManager.getLayerX(3));
            assertEquals("load " + load + ": the camera's y", cameraY, SoundChannelManager.getLayerY(3));
        }
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        host.serve(2500);
        assertTrue("it walks", GameLevel.player.posX > startX);
    }
}
