package com.solsatra.android.GAND.GloftAVAT_EN;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A level's end as the player meets it: walked to its end, or lost. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LevelEndTest {
    /** GameLevel's states: title menu, play, results, continue. */
    private static final int TITLE_MENU = 6, PLAY = 19, RESULTS = 23, CONTINUE = 26;

    @Test
    public void level1WalkedToItsEndShowsTheTallyPaysTheScoreAndEndsOnTheTitleMenu() throws Exception {
        AppHost host = PlayTest.startLevel();
        int progress = GameLevel.progressIndex;
        int money = GameLevel.money;
        finishLevel(host);
        assertEquals("no life lost: the second line is 10", 10, GameLevel.levelStats[1]);
        int total = 0;
        for (int value : GameLevel.levelStats) total += value;
        assertTrue("a score", total > 0);
        assertEquals("the score is the tally's total", total, GameLevel.levelScore);
        assertEquals("the score paid as the reward", money + total, GameLevel.money);
        assertEquals("one more level done", progress + 1, GameLevel.progressIndex);
    }

    /**
     * From play: walked right into the level's end, then the results (their tally drawn to its
     * end), DPAD centre: its score is a reward and play goes on without the tally, where the
     * level's end event finishes the level: the title menu.
     */
    static void finishLevel(AppHost host) throws Exception {
        for (int presses = 0; presses < 40 && GameLevel.currentState == PLAY; presses++) {
            host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            host.serve(300);
        }
        PlayTest.serveUntil(host, RESULTS, 3000);
        for (int ms = 0; ms < 15000 && GameLevel.bonusStep != 12; ms += 100) host.serve(100);
        assertEquals("the tally ran to its end", 12, GameLevel.bonusStep);
        assertEquals("all its lines and numbers shown", 15, GameLevel.bonusMask & GameLevel.bonusMaskTwo);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        for (int ms = 0; ms < 3000 && GameLevel.currentState == RESULTS; ms += 50) host.serve(50);
        assertEquals("no tally over play", 0, GameLevel.bonusStep | GameLevel.bonusMask | GameLevel.bonusMaskTwo);
        PlayTest.serveUntil(host, TITLE_MENU, 15000);
    }

    @Test
    public void aDeathOpensTheContinueScreenWhoseRetryPlaysOnWithALifeLess() throws Exception {
        // Level 1 from the level select.
        AppHost host = LevelSelectTest.selectLevel(0);
        PlayTest.serveUntil(host, PLAY, 30000);
        host.serve(3000);
        Actor player = GameLevel.player;
        player.posY = player.prevY = GameEngine.toFixed(SoundChannelManager.getLayerPixelHeight(3) + 40);   // below the map
        player.queueState(10);
        PlayTest.serveUntil(host, CONTINUE, 5000);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);    // message 231 confirmed: dialog 211 asks
        host.serve(500);
        assertEquals("dialog 211 open", 211, GameLevel.dialogId);
        int lives = GameLevel.lives;
        host.key(KeyEvent.KEYCODE_DPAD_UP);        // its first row: retry
        host.serve(300);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        PlayTest.serveUntil(host, PLAY, 5000);
        assertEquals("a life less", lives - 1, GameLevel.lives);
        host.serve(3000);
        assertTrue("play goes on", GameEngine.engineState >= 0 && GameLevel.currentState == PLAY);
    }
}
