package com.solsatra.android.GAND.GloftAVAT_EN;

import static org.junit.Assert.*;

import android.os.Process;
import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowProcess;

/** The pause screen's entries as the player meets them (it quits the app: a class of its own). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PauseMenuTest {
    /** GameLevel's states: the title menu, the pause screen and play of a mode-0 level. */
    private static final int TITLE_MENU = 6, PAUSE = 10, PLAY = 19;

    /** From play: the pause screen, its entry `down` rows below the first (resume) confirmed, its dialog's upper row confirmed. */
    static void answerEntry(AppHost host, int down, int dialog) throws Exception {
        host.key(KeyEvent.KEYCODE_BACK);
        PlayTest.serveUntil(host, PAUSE, 3000);
        for (int i = 0; i < down; i++) {
            host.key(KeyEvent.KEYCODE_DPAD_DOWN);
            host.serve(300);
        }
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        host.serve(800);
        assertEquals("its dialog asks", dialog, GameLevel.dialogId);
        assertEquals("its rows shown (the panel open)", 300, GameLevel.panelX);
        host.key(KeyEvent.KEYCODE_DPAD_UP);
        host.serve(300);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    @Test
    public void thePauseScreensLeaveReachesTheTitleMenuAndItsQuitFinishesTheApp() throws Exception {
        AppHost host = PlayTest.startLevel();
        answerEntry(host, 3, 210);                   // leave (214)
        PlayTest.serveUntil(host, TITLE_MENU, 15000);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);      // new game again, its first slot
        host.serve(800);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        PlayTest.serveUntil(host, PLAY, 30000);
        host.serve(3000);
        answerEntry(host, 4, 25);                    // quit (215)
        for (int ms = 0; ms < 5000 && !host.activity.isFinishing(); ms += 100) host.serve(100);
        assertTrue("the app finishes", host.activity.isFinishing());
        assertTrue("its process ends", ShadowProcess.wasKilled(Process.myPid()));
    }
}
