/*
 * Single-method callback that receives a MenuItem and a Screen through switchTo.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

public interface SceneListener {
	void switchTo(MenuItem item, Screen canvas);
}
