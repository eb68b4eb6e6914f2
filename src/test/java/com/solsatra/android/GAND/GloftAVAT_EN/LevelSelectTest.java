package com.solsatra.android.GAND.GloftAVAT_EN;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The level select (the title menu's first item, page 2) as the player meets it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LevelSelectTest {
    /** From the launcher to the level select, its selector (at the last level played) moved right, confirmed. */
    static AppHost selectLevel(int rightPresses) throws Exception {
        AppHost host = SettingsTest.launchToTitleMenu();
        host.key(KeyEvent.KEYCODE_DPAD_UP);
        host.serve(300);
        host.key(KeyEvent.KEYCODE_DPAD_UP);              // item 86
        host.serve(300);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        host.serve(1000);
        for (int i = 0; i < rightPresses; i++) {
            host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            host.serve(300);
        }
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        return host;
    }

    @Test
    public void theLevelSelectRefusesALockedLevelAndStartsItOnceUnlocked() throws Exception {
        AppHost host = selectLevel(1);                   // level 2, locked
        host.serve(2000);
        assertEquals("refused: still the title menu", 6, GameLevel.currentState);
        assertEquals("on the level select page", 2, GameLevel.levelFlags[GameLevel.scriptPos]);
        GameLevel.levelItems[1] &= ~ProgressTest.LOCKED; // level 2 open, as finishing level 1 leaves it
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        PlayTest.serveUntil(host, 19, 30000);
        assertEquals("level 2 plays", 2, GameLevel.currentLevel2);
    }
}
