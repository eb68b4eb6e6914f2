/*
 * Derives a data offset of four per achievement id plus 36, and a total size 84 beyond that.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

interface DataLayoutConstants {
    public static final int dataOffset = (GameLevel.achievementIds.length * 4) + 36;
    public static final int SIZE = (dataOffset + 84);
}
