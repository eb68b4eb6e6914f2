package com.solsatra.android.GAND.GloftAVAT_EN;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The shop after a mode-1 level, as the player meets it: the score spent on an upgrade, kept. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopTest {
    /** GameLevel's states: the title menu, the results, the shop. */
    private static final int TITLE_MENU = 6, RESULTS = 23, SHOP = 24;

    @Test
    public void aMode1LevelsShopBuysAnUpgradeKeptOverARestartAndWritesTheBestScore() throws Exception {
        AppHost host = Mode1PlayTest.startLevel3();
        host.serve(2000);
        int slot = GameLevel.selectedIndex3, level = GameLevel.levelIndex, upgrade = GameLevel.counts[0];
        GameLevel.enableFlag();                          // the level's end (no placeholder data reaches it)
        PlayTest.serveUntil(host, RESULTS, 3000);
        for (int ms = 0; ms < 15000 && GameLevel.bonusStep != 12; ms += 100) host.serve(100);
        int score = GameLevel.levelScore;
        assertTrue("a score", score > 0);
        host.key(KeyEvent.KEYCODE_MENU);                 // the results confirmed (DPAD centre held on would buy)
        PlayTest.serveUntil(host, SHOP, 3000);
        assertEquals("the best score written", score, GameLevel.levelScores[slot][level]);
        assertEquals("the score to spend", score, GameLevel.coins);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);          // buys the highlighted upgrade (path 0)
        host.serve(500);
        int bought = GameLevel.counts[0] - upgrade;
        assertTrue("an upgrade bought", bought > 0);
        assertEquals("paid", score - bought, GameLevel.coins);
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT);           // the next path: a confirm there keeps the purchase
        host.serve(300);
        host.key(KeyEvent.KEYCODE_MENU);                 // the level done, saved
        PlayTest.serveUntil(host, TITLE_MENU, 20000);

        host.key(KeyEvent.KEYCODE_BACK);                 // quit; the next start has a new process's values
        for (int ms = 0; ms < 5000 && !host.activity.isFinishing(); ms += 100) host.serve(100);
        GameLevel.counts[0] = upgrade;
        GameLevel.levelScores[slot][level] = 0;
        SettingsTest.launchToTitleMenu();
        assertEquals("the upgrade kept", upgrade + bought, GameLevel.counts[0]);
        assertEquals("the best score kept", score, GameLevel.levelScores[slot][level]);
    }
}
