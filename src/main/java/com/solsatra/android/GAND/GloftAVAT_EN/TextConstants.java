/*
 * Scales 150 through ImageSet once, when this interface's constants are first initialised.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

interface TextConstants {
    public static final int textWidthLimit = ImageSet.scaleX(150);
}
