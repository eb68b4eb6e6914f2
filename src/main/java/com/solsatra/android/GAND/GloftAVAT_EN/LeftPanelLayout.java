/*
 * Fixed positions computed once, when this interface's constants are first initialised, from
 * ScreenSize's width and height. Each is an offset from an edge or the centre, so all follow the
 * size ScreenSize held at that moment.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

interface LeftPanelLayout {
    public static final int halfScreenWidth = (ScreenSize.screenWidthValue >> 1);
    /**
     * Centres a half-width panel: at width 480, (480 − 240) >> 1 = 120.
     */
    public static final int leftPanelX = ((ScreenSize.screenWidthValue - halfScreenWidth) >> 1);
    public static final int buttonRowY = (ScreenSize.screenHeightValue - 100);
    public static final int bottomRowY = (ScreenSize.screenHeightValue - 66);
    public static final int bottomRowOffsetY = (ScreenSize.screenHeightValue - 67);
    public static final int rightEdgeX = (ScreenSize.screenWidthValue - 20);
    public static final int bottomInsetY = (ScreenSize.screenHeightValue - 20);
    /**
     * Always 10 whatever the width, since rightEdgeX is width − 20.
     */
    public static final int rightPanelX = ((ScreenSize.screenWidthValue - rightEdgeX) >> 1);
    public static final int middleRowY = ((ScreenSize.screenHeightValue >> 1) + 20);
    public static final int lowerMiddleRowY = ((ScreenSize.screenHeightValue >> 1) + 40);
    public static final int rightColumnX = (ScreenSize.screenWidthValue - 30);
    public static final int footerY = ((ScreenSize.screenHeightValue - lowerMiddleRowY) - 25);
    public static final int cornerX = (ScreenSize.screenWidthValue - 20);
    public static final int screenHeightRef = ScreenSize.screenHeightValue;
    public static final int cornerInsetX = (ScreenSize.screenWidthValue - 10);
}
