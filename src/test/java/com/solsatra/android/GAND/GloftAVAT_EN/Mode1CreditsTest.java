package com.solsatra.android.GAND.GloftAVAT_EN;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The credits, as the player meets them: a mode-1 level finished a second time in the same slot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Mode1CreditsTest {
    @Test
    public void aMode1LevelFinishedAgainInTheSameSlotShowsTheCreditsThenTheShop() throws Exception {
        AppHost host = Mode1PlayTest.startLevel3();
        ShopTest.playToResults(host);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);          // the first time: the shop
        PlayTest.serveUntil(host, ShopTest.SHOP, 3000);
        host.key(KeyEvent.KEYCODE_MENU);                 // the level done
        PlayTest.serveUntil(host, ShopTest.TITLE_MENU, 20000);
        Mode1SecondStartTest.startAgain(host, 21);
        host.serve(1000);
        assertFalse("a new run's controls are free", GameLevel.inputLocked);
        ShopTest.playToResults(host);
        int upgrade = GameLevel.counts[0];
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        host.serve(1000);
        assertTrue("the credits", GameLevel.creditsActive);
        assertEquals(ShopTest.RESULTS, GameLevel.currentState);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);          // they end into the shop
        PlayTest.serveUntil(host, ShopTest.SHOP, 3000);
        assertFalse(GameLevel.creditsActive);
        assertEquals("the press that ends them buys nothing", upgrade, GameLevel.counts[0]);
    }
}
