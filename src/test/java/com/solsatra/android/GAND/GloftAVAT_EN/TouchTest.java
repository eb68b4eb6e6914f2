package com.solsatra.android.GAND.GloftAVAT_EN;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Touch on the menus: a tap on a title-menu entry opens its page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TouchTest {
    @Test
    public void aTapOnATitleMenuEntryOpensItsPage() throws Exception {
        AppHost host = SettingsTest.launchToTitleMenu();   // its press-to-start tap lands mid-screen
        assertEquals("title menu page", 1, GameLevel.levelFlags[GameLevel.scriptPos]);
        host.tap(240, 115);                          // the second entry (35): the level page
        host.serve(1500);
        assertEquals("level page", 2, GameLevel.levelFlags[GameLevel.scriptPos]);
        host.key(KeyEvent.KEYCODE_BACK);
        host.serve(800);
        assertEquals("title menu again", 1, GameLevel.levelFlags[GameLevel.scriptPos]);
    }
}
