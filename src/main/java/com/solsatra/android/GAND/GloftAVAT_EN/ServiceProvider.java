/*
 * Looks up an optional control object by its name.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

public interface ServiceProvider {
    Marker getService(String str);
}
