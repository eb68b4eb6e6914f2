/*
 * Panel positions anchored 170 pixels from the right edge, between 60 and 20 pixels above the
 * bottom, fixed once from ScreenSize.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

interface RightPanelLayout {
    public static final int panelX = (ScreenSize.screenWidthValue - 170);
    public static final int panelTopY = (ScreenSize.screenHeightValue - 60);
    public static final int panelBottomY = (ScreenSize.screenHeightValue - 20);
    /**
     * Always 85, since (width − (width − 170)) >> 1 cancels the width.
     */
    public static final int panelCenterX = ((ScreenSize.screenWidthValue - panelX) >> 1);
    public static final int panelHeight = (panelBottomY - panelTopY);
    /**
     * panelHeight is always 40, so this is always 0.
     */
    public static final int panelInnerHeight = (panelBottomY - panelTopY - 0 - 40);
    public static final int secondaryX = (ScreenSize.screenWidthValue - 170);
    public static final int halfScreenHeight = (ScreenSize.screenHeightValue >> 1);
    public static final int secondaryCenterX = ((ScreenSize.screenWidthValue - secondaryX) >> 1);
}
