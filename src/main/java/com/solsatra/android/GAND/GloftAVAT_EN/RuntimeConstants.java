/*
 * Captures GameEngine's screen width once, when this interface's constants are first initialised.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

interface RuntimeConstants {
    public static final int screenWidth = GameEngine.getScreenWidth();
}
