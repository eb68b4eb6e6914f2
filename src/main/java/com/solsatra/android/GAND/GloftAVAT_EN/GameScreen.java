package com.solsatra.android.GAND.GloftAVAT_EN;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * The Activity the game runs in, with a MIDlet-like lifecycle: startApp() when it resumes,
 * pauseApp() when it pauses. Keys and window focus go to the current Screen.
 */
public abstract class GameScreen extends Activity {
    public static boolean finished = false;
    public static boolean suspended = false;
    public static boolean creatingView = false;
    Screen activeScreen;

    public abstract void startApp();

    public abstract void pauseApp();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppContext.context = this;
        SoundPlayer.deleteTempFiles(this);   // a sound file left by an earlier run is not reused unprepared
        finished = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        startApp();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseApp();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (DeviceManager.currentScreen instanceof GameCanvasView) {
            ((GameCanvasView) DeviceManager.currentScreen).dispatchKeyDown(keyCode);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (DeviceManager.currentScreen instanceof GameCanvasView) {
            ((GameCanvasView) DeviceManager.currentScreen).dispatchKeyUp(keyCode);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (DeviceManager.currentScreen != null) {
            DeviceManager.currentScreen.onWindowFocusChanged(hasFocus);
        }
    }

    /** The back key leaves the game: the engine stops, then the activity finishes (quit()). */
    public void handleBackKey() {
        quitApp();
    }

    /** Stops the engine; its loop then ends and calls quit(). */
    public void quitApp() {
        GameEngine.resetEngineState();
    }

    /**
     * Ends the activity and the app's process, as a MIDlet's destroy ends its VM: the next launch
     * starts from fresh values. The engine calls it once its loop has stopped. (Under Robolectric
     * the kill is only recorded: ShadowProcess.wasKilled.)
     */
    public void quit() {
        finished = true;
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /** "MIDlet-Version" is the app's own version name; other keys have no value. */
    public String getAppProperty(String key) {
        if (!"MIDlet-Version".equals(key)) {
            return null;
        }
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public String getProperty(String key) {
        return getAppProperty(key);
    }
}
