package com.solsatra.android.GAND.GloftAVAT_EN;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** New game once a level is done, as the player meets it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewGameTest {
    @Test
    public void newGameAfterAFinishedLevelGoesOnFromMessage217ToTheSlotsAndALevel() throws Exception {
        AppHost host = PlayTest.startLevel();
        LevelEndTest.finishLevel(host);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);     // new game: progress exists, message 217 asks
        host.serve(800);
        assertTrue("message 217 open", GameLevel.dialogActive && GameLevel.dialogId == 217);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);     // confirmed: the slots
        host.serve(800);
        assertEquals("the slot page", 11, GameLevel.levelFlags[GameLevel.scriptPos]);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);     // its first slot: a level
        PlayTest.serveUntil(host, 19, 30000);
    }
}
