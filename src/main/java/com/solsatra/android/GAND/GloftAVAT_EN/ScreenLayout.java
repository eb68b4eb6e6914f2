package com.solsatra.android.GAND.GloftAVAT_EN;

interface ScreenLayout {
    /**
     * Computed once, when the interface is first initialised. A later change in GameEngine's
     * reported width is not reflected here.
     */
    static final int halfScreenWidth = GameEngine.getScreenWidth() >> 1;
    // left edge that centres a box of half the screen width
    static final int halfScreenWidthOffset = GameEngine.getScreenWidth() - ScreenLayout.halfScreenWidth >> 1;
    /**
     * Also fixed at first use. For a 320 high screen this gives 300.
     */
    static final int screenHeightMinus20 = GameEngine.getScreenHeight() - 20;
}
