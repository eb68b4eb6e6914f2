package com.solsatra.android.GAND.GloftAVAT_EN;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A mode-1 level's end and its shop, as the player meets them: the score spent on an upgrade, kept. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopTest {
    /** GameLevel's states: the title menu, the results, the shop. */
    static final int TITLE_MENU = 6, RESULTS = 23, SHOP = 24;

    /** From play of a mode-1 level to its results, their tally done (the level's own end). */
    static void playToResults(AppHost host) throws Exception {
        PlayTest.serveUntil(host, RESULTS, 25000);
        for (int ms = 0; ms < 15000 && GameLevel.bonusStep != 12; ms += 100) host.serve(100);
    }

    @Test
    public void aMode1LevelEndsThroughItsEventAndItsShopBuysAnUpgradeKeptOverARestart() throws Exception {
        AppHost host = Mode1PlayTest.startLevel3();
        int slot = GameLevel.selectedIndex3, level = GameLevel.levelIndex, upgrade = GameLevel.counts[0];
        assertNotEquals("level 4 locked", 0, GameLevel.levelItems[3] & ProgressTest.LOCKED);
        // The turret scrolls into view: its timeline's command 113 locks the controls.
        for (int ms = 0; ms < 20000 && !GameLevel.inputLocked; ms += 100) host.serve(100);
        assertTrue("the level's end event", GameLevel.inputLocked);
        assertEquals("still playing", 21, GameLevel.currentState);
        playToResults(host);
        assertTrue("the player flew off the top", GameLevel.player.boundBottom < 0);
        int score = GameLevel.levelScore;
        assertTrue("a score", score > 0);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);          // the results confirmed
        PlayTest.serveUntil(host, SHOP, 3000);
        assertEquals("the confirm's press buys nothing", upgrade, GameLevel.counts[0]);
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
        assertEquals("level 4 unlocked", 0, GameLevel.levelItems[3] & ProgressTest.LOCKED);

        host.key(KeyEvent.KEYCODE_BACK);                 // quit; the next start has a new process's values
        for (int ms = 0; ms < 5000 && !host.activity.isFinishing(); ms += 100) host.serve(100);
        GameLevel.counts[0] = upgrade;
        GameLevel.levelScores[slot][level] = 0;
        SettingsTest.launchToTitleMenu();
        assertEquals("the upgrade kept", upgrade + bought, GameLevel.counts[0]);
        assertEquals("the best score kept", score, GameLevel.levelScores[slot][level]);
    }
}
