package com.solsatra.android.GAND.GloftAVAT_EN;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Sound as the player hears it: music through the channels to MediaPlayer, the sound option, pause. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SoundTest {
    /** GameLevel's states: the pause screen and play of a mode-0 level. */
    private static final int PAUSE = 10, PLAY = 19;

    /** The sound playing once the sound thread has had up to two seconds to reach the expected one. */
    private static int soundAfter(AppHost host, int expected) throws Exception {
        for (int ms = 0; ms < 2000 && AppHost.soundPlaying() != expected; ms += 100) host.serve(100);
        return AppHost.soundPlaying();
    }

    @Test
    public void aNewGamesLevelPlaysItsMusicWhichPauseStopsAndResumeStartsAgain() throws Exception {
        AppHost host = PlayTest.startLevel();
        int music = GameLevel.levelMusic[GameLevel.levelIndex];
        assertTrue("level 1 has music", music >= 0);
        assertEquals("the level's music plays", music, AppHost.soundPlaying());

        host.key(KeyEvent.KEYCODE_BACK);
        PlayTest.serveUntil(host, PAUSE, 3000);
        assertEquals("paused: silent", -1, soundAfter(host, -1));
        host.key(KeyEvent.KEYCODE_MENU);           // resume
        PlayTest.serveUntil(host, PLAY, 3000);
        assertEquals("resumed: the music again", music, soundAfter(host, music));
        host.key(KeyEvent.KEYCODE_BACK);           // back to the title menu for the next test
        PlayTest.serveUntil(host, PAUSE, 3000);
        host.key(KeyEvent.KEYCODE_BACK);
        PlayTest.serveUntil(host, 6, 15000);
    }

    @Test
    public void soundSwitchedOffStopsTheMusicAndKeepsNewSoundsFromStarting() throws Exception {
        AppHost host = SettingsTest.launchToTitleMenu();
        assertEquals("the press-to-start music plays on", 25, AppHost.soundPlaying());
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);      // the options item
        host.serve(300);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        host.serve(800);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);    // sound off
        host.serve(300);
        assertEquals("stopped", -1, soundAfter(host, -1));

        host.key(KeyEvent.KEYCODE_BACK);
        host.serve(800);
        host.key(KeyEvent.KEYCODE_DPAD_UP);        // new game: its page opens, with sound on to sound 6
        host.serve(300);
        int page = GameLevel.scriptPos;
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        host.serve(800);
        assertEquals("new game's page", page + 1, GameLevel.scriptPos);
        assertEquals("no sound", -1, AppHost.soundPlaying());
        host.key(KeyEvent.KEYCODE_BACK);           // the title menu's first page, for the next test
        host.serve(800);
    }
}
