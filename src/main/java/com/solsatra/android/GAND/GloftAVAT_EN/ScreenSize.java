/*
 * Snapshots GameEngine's screen width and height once, at first use of this interface.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

interface ScreenSize {
    static final int screenWidthValue = GameEngine.getScreenWidth();
    static final int screenHeightValue = GameEngine.getScreenHeight();
}
