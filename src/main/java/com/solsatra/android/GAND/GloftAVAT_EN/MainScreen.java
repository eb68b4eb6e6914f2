package com.solsatra.android.GAND.GloftAVAT_EN;

public class MainScreen extends GameScreen {
    public static MainScreen instance;
    static GameLevel gControl = null;
    private boolean initialized;

    private void registerInstance() {
        instance = this;
    }

    @Override
    public void startApp() {
        if (!this.initialized) {
            this.initialized = true;
            registerInstance();
        }
        // The loop spins with no sleep until the probe thread reports a positive size. It blocks
        // this thread and never ends if no size ever arrives.
        // A game whose engine has stopped (the player quit) is built anew when the app starts again.
        if (gControl == null || GameEngine.engineState < 0) {
            // wait until the screen size is known
            while (!ScreenSizeProbe.probeScreen()) {
            }
            gControl = new GameLevel(this, DeviceManager.getInstance(this));
            gControl.initialize();
        }
        gControl.resume();
    }

    @Override
    public void pauseApp() {
        gControl.pause();
    }
}
