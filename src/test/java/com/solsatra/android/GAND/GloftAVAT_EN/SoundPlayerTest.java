/*
 * Drives SoundPlayer on Robolectric's MediaPlayer shadow: createSound copies the stream into a
 * .tmp file and plays it, the player's state codes follow start, stop, reset and close, the loop
 * count becomes MediaPlayer looping, and the volume control rescales the music stream.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import java.io.ByteArrayInputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;

@RunWith(RobolectricTestRunner.class)
public class SoundPlayerTest {
    private Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        AppContext.context = ctx;
        SoundPlayer.alwaysReload = false;
        // Every source reports a 1000 ms duration and no preparation delay, so playback can start
        // at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
        // A MediaPlayer call in a state that does not allow it fails the test.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> shadow.setInvalidStateBehavior(InvalidStateBehavior.ASSERT));
    }

    private SoundPlayer create() throws Exception {
        // Three bytes are enough for a player; an empty stream gives null, as the first test
        // checks.
        return (SoundPlayer) SoundFactory.createSound(new ByteArrayInputStream(new byte[] {1, 2, 3}), "audio/midi");
    }

    private String tempFile() {
        // Returns the first .tmp name in the files directory, or null once none is left.
        for (String f : ctx.fileList()) if (f.endsWith(".tmp")) return f;
        return null;
    }

    private State state(SoundPlayer p) {
        return shadowOf(p.player).getState();
    }

    @Test
    public void stateCodesFollowStartStopResetAndClose() throws Exception {
        assertNull(SoundFactory.createSound(new ByteArrayInputStream(new byte[0]), "audio/midi"));
        SoundPlayer p = create();
        assertEquals(300, p.getState());
        // The temp file holds the stream's bytes unchanged.
        assertArrayEquals(new byte[] {1, 2, 3}, ctx.openFileInput(tempFile()).readAllBytes());
        p.start();
        assertEquals(400, p.getState());
        assertEquals(State.STARTED, state(p));
        p.stop();
        assertEquals(300, p.getState());
        // stop leaves the MediaPlayer paused, not stopped; with the ASSERT behaviour set above, a
        // start from a stopped player would fail the test.
        assertEquals(State.PAUSED, state(p));
        p.start();
        assertEquals(400, p.getState());
        p.reset();
        // After reset the code is 0, yet the next start still brings the MediaPlayer back to
        // STARTED.
        assertEquals(0, p.getState());
        p.start();
        assertEquals(400, p.getState());
        assertEquals(State.STARTED, state(p));
        p.close();
        assertEquals(0, p.getState());
        assertEquals(State.END, state(p));
        // close ends the MediaPlayer and deletes the temp file.
        assertNull(tempFile());
    }

    @Test
    public void loopsWhenLevelAboveOneOrEndless() throws Exception {
        SoundPlayer p = create();
        p.setLoopCount(2);
        p.start();
        // A count of 2 plays more than once, so it is set as MediaPlayer looping.
        assertTrue(p.player.isLooping());
        p.stop();
        p.setLoopCount(1);
        assertFalse("a sound set to play once after looping must not loop", p.player.isLooping());
        p.setLoopCount(-1);
        assertTrue("-1: endless", p.player.isLooping());
    }

    @Test
    public void volumeControlStepsMusicStreamToPercentage() throws Exception {
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        ShadowAudioManager sam = shadowOf(am);
        sam.setStreamMaxVolume(15);
        sam.setStreamVolume(10);
        VolumeControl volume = (VolumeControl) create().getService("VolumeControl");
        // Half of the maximum 15 is 7.5, set as 7; the level reported is 7 * 100 / 15 = 46,
        // rounded down.
        assertEquals(46, volume.setLevel(50));
        assertEquals(7, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        // 150 is clamped: the stream goes to its maximum 15, reported as 100.
        assertEquals(100, volume.setLevel(150));
        assertEquals(15, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The shadow stops lowering at 1: the loop ends and reports the volume reached.
        assertEquals(6, volume.setLevel(-5));
        // The 6 asserted above is 1 * 100 / 15, rounded down.
        assertEquals(1, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
