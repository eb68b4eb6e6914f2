package com.solsatra.android.GAND.GloftAVAT_EN;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVibrator;

/** Playing a level as the player meets it: new game from the title menu, move, pause, resume, quit, again. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayTest {
    /** GameLevel's states: the title menu, the pause screen and play of a mode-0 level. */
    private static final int TITLE_MENU = 6, PAUSE = 10, PLAY = 19;

    static void serveUntil(AppHost host, int state, int maxMs) throws Exception {
        for (int ms = 0; ms < maxMs && !(GameLevel.currentState == state && GameLevel.stateTime > 300); ms += 100) host.serve(100);
        assertEquals("state", state, GameLevel.currentState);
    }

    /** From the launcher through new game's first slot to level 1 running, the player on the ground. */
    static AppHost startLevel() throws Exception {
        AppHost host = SettingsTest.launchToTitleMenu();
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);    // the title menu's new game item (38)
        host.serve(800);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);    // its first slot: level 1 loads
        serveUntil(host, PLAY, 30000);
        host.serve(3000);                          // the player's start state (reset(0)) takes keys after it
        return host;
    }

    /** The player dropped 500 pixels onto the ground: a landing that hurts (one point). */
    private static void dropPlayer(AppHost host) throws Exception {
        Actor player = GameLevel.player;
        player.posY = player.prevY = player.posY - GameEngine.toFixed(500);
        player.queueState(10);
        host.serve(2500);
    }

    @Test
    public void aNewGamePlaysItsLevelWhereThePlayerMovesLandsAndPausesUntilResumed() throws Exception {
        AppHost host = startLevel();

        int standingY = GameLevel.player.posY, startX = GameLevel.player.posX;
        int cameraX = SoundChannelManager.getLayerX(3);
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        host.serve(2500);
        assertTrue("moved right", GameLevel.player.posX > startX);
        assertEquals("still on the ground", standingY, GameLevel.player.posY);
        assertTrue("the camera follows", SoundChannelManager.getLayerX(3) > cameraX);
        assertTrue("it shows right of the pad", GameEngine.roundFixed(GameLevel.player.posX) - SoundChannelManager.getLayerX(3)
                >= GameLevel.hitRectsB[0] + GameLevel.hitRectsB[2]);

        // Touch alone: the pad right of its dead zone walks, the pause button pauses, menu resumes.
        int touchX = GameLevel.player.posX;
        host.tap(GameLevel.padCenterX + GameLevel.deadZoneWidth, GameLevel.padCenterY);
        host.serve(1000);
        assertTrue("a tap on the pad moved it", GameLevel.player.posX > touchX);
        host.tap(GameLevel.backRects[0] + GameLevel.backRects[2] / 2, GameLevel.backRects[1] + GameLevel.backRects[3] / 2);
        serveUntil(host, PAUSE, 3000);
        host.key(KeyEvent.KEYCODE_MENU);
        serveUntil(host, PLAY, 3000);

        // A landing that hurts takes one point and vibrates, only with the options' vibration setting on.
        ShadowVibrator vibrator = shadowOf((Vibrator) host.activity.getSystemService(Context.VIBRATOR_SERVICE));
        int points = GameLevel.player.tier;
        GameLevel.helpOpen = false;
        dropPlayer(host);
        assertEquals("no vibration while off", 0, vibrator.getMilliseconds());
        assertEquals("one point taken", points - 1, GameLevel.player.tier);
        GameLevel.helpOpen = true;
        dropPlayer(host);
        assertEquals("vibrates while on", 150, vibrator.getMilliseconds());
        assertEquals("one more point taken, still playing", points - 2, GameLevel.player.tier);
        assertNotEquals("not knocked out", 4, GameLevel.player.state);

        host.key(KeyEvent.KEYCODE_BACK);
        serveUntil(host, PAUSE, 3000);
        int pausedX = GameLevel.player.posX;
        host.key(KeyEvent.KEYCODE_MENU);           // the select soft key resumes
        serveUntil(host, PLAY, 3000);
        assertEquals("resumed where it stopped", pausedX, GameLevel.player.posX);
        int time = GameLevel.playTime;
        host.serve(500);
        assertTrue("play's time counts again", GameLevel.playTime > time);

        host.key(KeyEvent.KEYCODE_BACK);
        serveUntil(host, PAUSE, 3000);
        host.key(KeyEvent.KEYCODE_BACK);           // back on the pause screen leaves the level
        serveUntil(host, TITLE_MENU, 15000);

        // A second new game in the same run: the title menu's pages, the player and its bank anew.
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        host.serve(800);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        serveUntil(host, PLAY, 30000);
        host.serve(3000);
        startX = GameLevel.player.posX;
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        host.serve(2500);
        assertTrue("the second level plays", GameLevel.player.posX > startX);

        // Its player anew at full points; a landing that hurts at the last point knocks it out:
        // the continue screen.
        assertEquals("full points", GameLevel.player.animEnd, GameLevel.player.tier);
        GameLevel.player.tier = 1;
        dropPlayer(host);
        serveUntil(host, 26, 5000);
    }
}
