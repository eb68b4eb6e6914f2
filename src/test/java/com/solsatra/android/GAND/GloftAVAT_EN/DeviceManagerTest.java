/*
 * Tests DeviceManager's screen switching and vibration against a GameScreen activity built by
 * Robolectric. setUp clears the static current screen, ready flag and cached vibrator, then binds
 * a fresh DeviceManager to a new activity, so no test sees another's state. The screen test shows
 * that setScreen called off the main thread changes nothing until the main looper is idled.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;
import android.view.ViewGroup;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {
    /**
     * startApp and pauseApp are emptied so that setup() drives the lifecycle without running
     * GameScreen's own versions.
     */
    public static class TestScreen extends GameScreen {
        @Override public void startApp() {}
        @Override public void pauseApp() {}
    }

    private TestScreen activity;
    private DeviceManager dm;

    @Before
    public void setUp() {
        // These are statics that outlive each test; the vibrator field is set by name through
        // reflection.
        DeviceManager.currentScreen = null;
        DeviceManager.ready = false;
        ReflectionHelpers.setStaticField(DeviceManager.class, "vibrator", null);
        activity = Robolectric.buildActivity(TestScreen.class).setup().get();
        dm = DeviceManager.getInstance(activity);
    }

    private Object contentView() {
        // Child 0 of android.R.id.content is the view most recently installed with setContentView.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void setScreenSwitchesContentViewOnUiThread() throws Exception {
        Screen a = new Screen() {};
        // Called from a worker thread: the asserts below expect neither the ready flag nor the
        // content view to change until the main looper runs the posted switch.
        Thread t = new Thread(() -> dm.setScreen(a));
        t.start();
        t.join();
        assertFalse(DeviceManager.ready);
        assertNotSame(a.view, contentView());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(DeviceManager.ready);
        assertSame(a.view, contentView());
        assertSame(a, activity.activeScreen);

        Screen b = new Screen() {};
        // A null screen followed by b, both before idling, must still end with b shown and
        // returned by getScreen.
        dm.setScreen(null);
        dm.setScreen(b);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(b.view, contentView());
        assertSame(b, dm.getScreen());
    }

    @Test
    public void vibrateRunsTheVibratorForTheGivenTime() {
        // vibrate returns true, and the shadow vibrator reports it running for exactly the
        // requested 150 ms.
        assertTrue(dm.vibrate(150));
        Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(v).isVibrating());
        assertEquals(150, shadowOf(v).getMilliseconds());
    }
}
