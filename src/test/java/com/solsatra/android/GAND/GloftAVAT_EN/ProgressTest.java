package com.solsatra.android.GAND.GloftAVAT_EN;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Progress as the player meets it: a finished level unlocks the next, kept with the chosen slot over a restart. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgressTest {
    /** The lock bit of an unlock table entry (entry k: level k + 1). */
    static final int LOCKED = 0x80000000;

    @Test
    public void aFinishedLevelUnlocksTheNextAndTheUnlockAndTheChosenSlotSurviveARestart() throws Exception {
        AppHost host = SettingsTest.launchToTitleMenu();
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);         // new game
        host.serve(800);
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);           // its second slot
        host.serve(300);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        PlayTest.serveUntil(host, 19, 30000);
        host.serve(3000);
        assertEquals("slot", 1, GameLevel.selectedSlot);
        assertTrue("level 2 locked", (GameLevel.levelItems[1] & LOCKED) != 0);
        LevelEndTest.finishLevel(host);
        assertEquals("level 2 unlocked", 0, GameLevel.levelItems[1] & LOCKED);

        host.key(KeyEvent.KEYCODE_BACK);                // quit; the next start has a new process's values
        for (int ms = 0; ms < 5000 && !host.activity.isFinishing(); ms += 100) host.serve(100);
        GameLevel.levelItems[1] |= LOCKED;
        GameLevel.selectedSlot = -1;
        SettingsTest.launchToTitleMenu();
        assertEquals("level 2 still unlocked", 0, GameLevel.levelItems[1] & LOCKED);
        assertTrue("level 3 still locked", (GameLevel.levelItems[2] & LOCKED) != 0);
        assertEquals("slot kept", 1, GameLevel.selectedSlot);
    }
}
