/*
 * Learns the real view size from a background thread, then picks a logical resolution for the
 * game. The first probeScreen call starts a thread that reads this view's width and height every
 * second until both are positive. Each probeScreen call then checks the latest reading. For known
 * display sizes it stores a logical width and height in GameSettings and a layoutType; MainScreen
 * polls it until it returns true.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

public class ScreenSizeProbe extends GameCanvasView implements Runnable {
    public static int layoutType = -1;
    private static boolean probeDone;
    private static ScreenSizeProbe instance = null;
    private static int probedHeight;
    private static int probedWidth;

    @Override
    public void onPaint(Graphics g) {
    }

    ScreenSizeProbe() {
        probedWidth = -1;
        probedHeight = -1;
        probeDone = false;
    }

    public static boolean probeScreen() {
        if (instance == null) {
            // Only the first call creates the probe and its thread; later calls just read the
            // static results the thread wrote.
            instance = new ScreenSizeProbe();
            new Thread(instance).start();
        }
        String message = new StringBuffer().append("dumyCanvas ").append(probedWidth).append("x").append(probedHeight).toString();
        if (probedWidth <= 0 || probedHeight <= 0) {
            layoutType = -1;
            return false;
        }
        // 854×480, 569×320 and 640×360 map to 569×320 with layout 0; 480×320 keeps its size with
        // layout 1; 320×240 and 427×320 map to 427×320 with layout 2.
        if (probedWidth == 854 && probedHeight == 480) {
            GameSettings.screenWidth = 569;
            GameSettings.screenHeight = 320;
            layoutType = 0;
        } else if (probedWidth == 569 && probedHeight == 320) {
            GameSettings.screenWidth = 569;
            GameSettings.screenHeight = 320;
            layoutType = 0;
        } else if (probedWidth == 480 && probedHeight == 320) {
            GameSettings.screenWidth = 480;
            GameSettings.screenHeight = 320;
            layoutType = 1;
        } else if (probedWidth == 640 && probedHeight == 360) {
            GameSettings.screenWidth = 569;
            GameSettings.screenHeight = 320;
            layoutType = 0;
        } else if (probedWidth == 320 && probedHeight == 240) {
            GameSettings.screenWidth = 427;
            GameSettings.screenHeight = 320;
            layoutType = 2;
        } else if (probedWidth == 427 && probedHeight == 320) {
            GameSettings.screenWidth = 427;
            GameSettings.screenHeight = 320;
            layoutType = 2;
        }
        String configMessage = new StringBuffer().append("GLLibConfig ").append(GameSettings.screenWidth).append("x").append(GameSettings.screenHeight).toString();
        // A positive size that matches none of the cases still returns true, leaving GameSettings
        // and layoutType as they were.
        return true;
    }

    @Override
    public void run() {
        while (!probeDone) {
            try {
                probedWidth = getWidth();
                probedHeight = getHeight();
                // The sleep comes after the reading, so a good reading ends the loop about one
                // second after it was taken.
                Thread.sleep(1000);
                if (probedWidth > 0 && probedHeight > 0) {
                    probeDone = true;
                }
            } catch (Exception e) {
                // A failure clears the reading, so probeScreen keeps returning false until a clean
                // pass.
                probedWidth = -1;
                probedHeight = -1;
            }
        }
    }
}
