/*
 * Runs on the UI thread to show the current Screen's view in the activity and record it as active.
 * It then marks DeviceManager ready, so runOrQueue posts later tasks instead of keeping them
 * pending.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

class ScreenSwitcher implements Runnable
{

    final DeviceManager owner;

    ScreenSwitcher(DeviceManager devicemanager)
    {
        owner = devicemanager;
    }

    public void run()
    {
        owner.activity.setContentView(DeviceManager.currentScreen.view);
        owner.activity.activeScreen = DeviceManager.currentScreen;
        DeviceManager.ready = true;
    }
}
