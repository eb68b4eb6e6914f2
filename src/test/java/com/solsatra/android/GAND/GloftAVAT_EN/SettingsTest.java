package com.solsatra.android.GAND.GloftAVAT_EN;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The options, focus and exit as the player meets them, from the title menu on a 480x320 display. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
    /** GameLevel's states: the press-to-start screen and the title menu. */
    private static final int PRESS_TO_START = 3, TITLE_MENU = 6;

    /** Starts the app from the launcher and taps through to the title menu. */
    static AppHost launchToTitleMenu() throws Exception {
        // A game an earlier test left running in this process is ended first, as its player would.
        // Its thread ends at its next frame and releases the key arrays, which the next engine
        // allocates again; a frame can wait on the main looper, so that is served meanwhile.
        if (GameEngine.engineState >= 0) {
            GameEngine.resetEngineState();
            for (int ms = 0; ms < 3000 && GameEngine.keyStates != null; ms += 16) {
                Thread.sleep(16);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        AppHost.setDisplay(480, 320);
        AppHost.supplyMediaInfo();
        AppHost host = AppHost.launch(Start.class);
        boolean started = false;   // the title menu counts once this run has shown press-to-start
        for (int ms = 0; ms < 30000 && !(started && GameLevel.currentState == TITLE_MENU && GameLevel.stateTime > 500); ms += 100) {
            host.serve(100);
            started |= GameLevel.currentState == PRESS_TO_START;
            if (GameLevel.currentState == PRESS_TO_START && GameLevel.stateTime > 500) host.tap(240, 160);
        }
        assertTrue("press-to-start shown", started);
        assertEquals("state", TITLE_MENU, GameLevel.currentState);
        return host;
    }

    private static void quitFromTitleMenu(AppHost host) throws Exception {
        host.key(KeyEvent.KEYCODE_BACK);
        for (int ms = 0; ms < 5000 && !host.activity.isFinishing(); ms += 100) host.serve(100);
    }

    @Test
    public void soundSwitchedOffInTheOptionsStaysOffWhenTheAppStartsAgain() throws Exception {
        AppHost host = launchToTitleMenu();
        assertTrue("sound on at first launch", GameLevel.isSoundEnabled());
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);      // the title menu's options item (43)
        host.serve(300);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);    // options page: the sound toggle highlighted
        host.serve(800);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        host.serve(300);
        assertFalse("sound switched off", GameLevel.isSoundEnabled());
        host.key(KeyEvent.KEYCODE_BACK);           // back to the title menu
        host.serve(800);
        quitFromTitleMenu(host);
        assertTrue("quit", host.activity.isFinishing());

        launchToTitleMenu();
        assertFalse("sound still off after the restart", GameLevel.isSoundEnabled());
    }

    @Test
    public void losingWindowFocusPausesTheEngineAndRegainingItResumes() throws Exception {
        AppHost host = launchToTitleMenu();
        host.controller.windowFocusChanged(false);
        host.serve(200);
        assertTrue("paused", GameEngine.paused2);
        host.controller.windowFocusChanged(true);
        host.serve(200);
        assertFalse("resumed", GameEngine.paused2);
    }

    @Test
    public void backOnTheTitleMenuEndsTheEngineAndFinishesTheActivity() throws Exception {
        AppHost host = launchToTitleMenu();
        quitFromTitleMenu(host);
        assertTrue("activity finishing", host.activity.isFinishing());
        assertTrue("engine stopped", GameEngine.engineState < 0);
    }
}
