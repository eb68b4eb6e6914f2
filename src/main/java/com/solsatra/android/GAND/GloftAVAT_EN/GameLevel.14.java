/*
 * Loads, unloads and animates a game level, all through static state shared by its methods.
 * enterState and exitState each do a single load or teardown step chosen by loadStepIndex. Step 1
 * reads the level descriptor, which sets how many map packs the open-ended default steps read and
 * the total loadStepCount. A small stack of entry codes is pushed by pushState, measured by
 * updateItemWidth and drawn by layoutItems. Per-frame helpers run a screen fade, scrolling
 * parallax layers whose height follows how many map tiles are on screen, swaying tile decorations
 * linked into a 512-pixel grid, and effects spawned from tiles under the player.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

public class GameLevel extends GameEngine implements LeftPanelLayout, RightPanelLayout {
    static int frameCount;


    static int visibleCount;





    static int bonusB;





    public static String bannerText;














    public static int animIndex;




    static int lastEvent;








    static int colorIndex;












    static boolean isInMenu;

    static boolean isTimerFrozen;


    /**
     * Fixed-point x positions of the parallax instances, three per image, stored at index image *
     * 3 + instance.
     */
    public static int[] parallaxX;

    /**
     * Per-instance speeds in fixed-point units per second; updateParallax scales them by frame
     * time in milliseconds over 1000.
     */
    public static int[] parallaxVelX;

    public static int currentColor;

    public static int parallaxOffsetHigh;

    public static Image[] digitImages;

    static int overlayX;


    /**
     * Tile decoration records of 14 shorts each, filled by loadTileAnim and animated by
     * updateTileAnim; see loadTileAnim for the slot layout.
     */
    public static short[] frameData;

    public static short[] pendingTiles;

    public static int glowCols;

    public static int frameCount3;

    public static int frameIndex3;

    static int animTimer2;

    static int animFrame2;



    /**
     * Records of 13 shorts, 256 in all; slot 3 holding 0 marks a record as free for hasFreeSlot
     * and clearBlockFlags.
     */

    static int floorCols;

    static int floorRows;


    static int floorScroll;


    public static int alpha;

    public static Image[] parallaxImages;







    /**
     * Stack of entry codes indexed up to scriptPos; layoutItems walks it from index 0 and stops at
     * the first entry that is zero or negative.
     */

    /**
     * Pixel widths stored by updateItemWidth at index scriptPos, one per stack level.
     */

    /**
     * Horizontal shift subtracted from every entry's position in layoutItems; it equals the width
     * of the entry just below the top of the stack.
     */



    static int savedStage;


    /**
     * Level descriptor read in loadLevelData2: byte 0 sizes dialogCache and byte 1 is the number
     * of map packs that readMapRows reads.
     */
    static byte[] dialogData;

    /**
     * Number of map packs read so far; readMapRows advances it and the default loading step
     * compares it with dialogData[1].
     */
    static int loadIndex;

    /**
     * One entry per map pack, each holding the seven byte arrays read by readMapRows.
     */
    static byte[][][] levelPacks;


    public static ImageSet hudPanel;

    static Image[] fontSet;

    public static int[] bgRects;

    public static int[] highScores;

    public static int[] rectB;

    /**
     * Step selector for enterState and exitState; each call performs only the work for this value.
     */

    /**
     * Number of enterState steps for the current level: 26 fixed steps, two per map pack, plus
     * three.
     */

    static boolean cancelled;



    static int actionIdA = -1;



    static int[] flags = new int[20];






    /**
     * Offsets into frameData of the decorations in view; only the first frameIndex3 entries are
     * read.
     */

    static final int[] jumpTable = new int[] { 7, 7, 8, 8, -1, -1, -1, -1, -1, 7, 7, -1, -1, 7 };




    public static final byte[] digitMapA = new byte[] { -1, 1, 2, -1, 3, 4, -1, 5 };

    static final byte[] digitMapB = new byte[] { -1, 2, 3, -1, 4, 5, -1, 6 };


    static byte[] collisionTypes = { 0, 2, 1, 10, 4, 8, 6, 4, 3, 7, 5, 3, 9, 9, 1, 10 };





    public static boolean hasEvents = false;


    public static boolean flagDd = false;


    /**
     * Added to levelIndex before choosing a path from levelPathsA or labels, so level 3 uses path
     * 0 and level 6 uses path 1.
     */
    static final byte[] moveTable2 = new byte[] { 0, 0, 0, -3, 0, 0, -5, 0 };


    /**
     * Limits SoundChannelManager.initLayers to the first level load; later loads keep the layers
     * it set up.
     */
    private static boolean gridBuilt = false;


    public static int selectedIndex3;

    static boolean flagEw;

    public static Image backBuffer2;



    public static final int glowCellWidth;

    public static final int glowCellHeight;


    public static final String[] levelPathsA;

    public static final String[] labels;

    static int defaultStage;

    static int stateB;

    static int stateC;

    static int stateD;


    public static int cameraOffsetX;

    public static int cameraOffsetY2;

    public static boolean isAltMode;

    public static boolean inGame;

    /**
     * Redraws the entry stack. Unless the top entry is 9 or 10, the draw colour is set to black
     * under a full-screen clip and frame 0 of fontSmall is drawn at the origin when that sprite is
     * loaded.
     */
    static void layoutItems() {
        setHighlight(-1, -1, false);
        if ((levelFlags[scriptPos] != 9) && (levelFlags[scriptPos] != 10)) {
            setDrawColor(0);
            setClipRect(0, 0, ScreenSize.screenWidthValue, ScreenSize.screenHeightValue);
            if (fontSmall != null) {
                fontSmall.drawFrame(graphics, 0, 0, 0, 0);
            }
        }
        if (scriptPos == -1) {
            scriptPos = 0;
        }
        // Entry code 0 is drawn first at offset zero, without the baseDelay shift.
        drawLevelObjects(0, 0, 0);
        byte entry = levelFlags[0];
        int limit = scriptPos + 3;
        int offset = 0;
        // Entries are laid out left to right from index 0, each at its running offset minus
        // baseDelay. An entry's width is getHelperX plus getHelperY plus an 11-pixel gap, so
        // widths of 20 and 30 put the next entry 61 pixels further on. At most scriptPos + 3
        // entries are drawn.
        for (int i = 0; (i < limit) && (entry > 0);
                i++, entry = levelFlags[i]) {
            drawLevelObjects(entry, offset - baseDelay, 0);
            int extra = getHelperX(entry);
            offset += getHelperY(entry) + extra + 11;
        }
    }

    /**
     * Pushes a new entry: scriptPos moves up by one and the new top becomes 7 while finished2 is
     * set, otherwise 2. scriptPos + 1 must be a valid index of levelFlags.
     */
    static void pushState() {
        int limit = scriptPos + 1;
        byte entry = levelFlags[scriptPos];
        scriptPos++;
        if ((finished2)) {
            levelFlags[scriptPos] = 7;
        } else {
            levelFlags[scriptPos] = 2;
        }
    }

    /**
     * Measures the entry just below the top and stores its width in both scriptDelays[scriptPos]
     * and baseDelay, so layoutItems shifts the whole row left by that amount. When finished2 is
     * set, the top entry's flags are cleared first and finished2 is reset, so the next pushState
     * writes 2 rather than 7. Nothing happens while scriptPos is 0.
     */
    static void updateItemWidth() {
        if (scriptPos > 0) {
            if ((finished2)) {
                clearFlags(levelFlags[scriptPos]);
                finished2 = false;
            }
            byte entry = levelFlags[scriptPos - 1];
            scriptDelays[scriptPos] = (short) (getHelperX(entry) + getHelperY(entry) + 11);
            baseDelay = scriptDelays[scriptPos];
        }
    }

    /**
     * Performs one loading step selected by loadStepIndex, so the work can be spread over many
     * calls. Steps 0 to 25 free the previous level and load fonts, audio, the level descriptor and
     * the fixed sprite set. Every later step falls into default, which reads map packs and then
     * builds the grid and objects.
     */
    static void enterState() {
        switch (loadStepIndex) {
            case 0:
                unloadAllSprites();
                loadEffectBank();
                resetRequested = true;
                releaseTileData();
                break;

            // Step 1 drops the previous layer sprites and font image, loads fontSmall only if it
            // is missing, points bgRects at rectB, and reads the descriptor through
            // loadLevelData2, which also sets loadStepCount.
            case 1:
                if (fontSet[0] != null) {
                    fontSet[0] = null;
                }
                isAltMode = true;
                inGame = false;
                for (int i = 0; i < levelSprites.length; i++) {
                    levelSprites[i] = null;
                }
                levelSprites = null;
                loadResource("/24");
                if (fontSmall == null) {
                    fontSmall = loadDefaultSprite(0, 1, false, false);
                }
                finishLoading();
                loadLevelData();
                initAudio();
                bgRects = rectB;
                loadLevelData2();
                break;

            case 2:
                loadFrameData();
                break;

            case 3:
                sprites = new ImageSet[18];
                loadResource("/29");
                break;

            // Step 10 runs the step 4 code, filling sprites[6], only when levelIndex is 6; for
            // every other level it does nothing.
            case 10:
                if (((levelIndex != 6) && (loadStepIndex == 10))) {
                    break;
                }
            // The slot is loadStepIndex - 4, so step 4 fills sprites[0].
            case 4:
                sprites[loadStepIndex - 4] = loadDefaultSprite(loadStepIndex - 4, 3, false, false);
                if (sprites[loadStepIndex - 4] != null) {
                    sprites[loadStepIndex - 4].setSequence(0, 0, -1, -1);
                    sprites[loadStepIndex - 4].setSequence(1, 0, -1, -1);
                    sprites[loadStepIndex - 4].refresh();
                }
                break;

            // Step 5 fills sprites[1] and sets sequences 0 to 3 before refreshing.
            case 5:
                sprites[loadStepIndex - 4] = loadDefaultSprite(loadStepIndex - 4, 3, false, false);
                sprites[loadStepIndex - 4].setSequence(0, 0, -1, -1);
                sprites[loadStepIndex - 4].setSequence(1, 0, -1, -1);
                sprites[loadStepIndex - 4].setSequence(2, 0, -1, -1);
                sprites[loadStepIndex - 4].setSequence(3, 0, -1, -1);
                sprites[loadStepIndex - 4].refresh();
                break;

            // These steps do no work but still count towards loadStepCount.
            case 6:
            case 9:
            case 12:
            case 18:
            case 23:
                break;

            // Steps 7, 8 and 11 fill sprites[3], sprites[4] and sprites[7] with both boolean
            // options set.
            case 8:
            case 7:
            case 11:
                sprites[loadStepIndex - 4] = loadDefaultSprite(loadStepIndex - 4, 1, true, true);
                break;

            case 13:
                finishLoading();
                break;

            // With the 18-slot array from step 3, this fills slots 16, 17 and 15 from sprite
            // indices 11, 32 and 33, counting from the end of the array.
            case 14:
                loadResource("/8");
                sprites[sprites.length - 2] = loadDefaultSprite(11, 001, false, false);
                sprites[sprites.length - 1] = loadDefaultSprite(32, 1, false, false);
                sprites[sprites.length - 3] = loadDefaultSprite(33, 1, true, true);
                sprites[sprites.length - 2].setTransform(0);
                sprites[sprites.length - 2].setSequence(0, 0, -1, -1);
                sprites[sprites.length - 2].refresh();
                sprites[sprites.length - 1].setSequence(0, 0, -1, -1);
                sprites[sprites.length - 1].refresh();
                initCursor();
                break;

            // Fills slots 13 and 14 from sprite indices 34 and 35; only slot 13 gets a sequence.
            case 15:
                sprites[sprites.length - 5] = loadDefaultSprite(34, 1, false, false);
                sprites[sprites.length - 4] = loadDefaultSprite(35, 1, true, true);
                sprites[sprites.length - 5].setSequence(0, 0, -1, -1);
                sprites[sprites.length - 5].refresh();
                break;

            // Fills slot 11 from sprite index 37.
            case 16:
                sprites[sprites.length - 7] = loadDefaultSprite(37, 1, true, true);
                break;

            // Fills slot 10 from sprite index 41.
            case 17:
                sprites[sprites.length - 8] = loadDefaultSprite(41, 1, true, true);
                break;

            case 19:
                finishLoading();
                break;

            case 20:
                loadResource("/20");
                break;

            case 21:
                loadDialogImage(0);
                break;

            case 22:
                loadDialogImage(1);
                break;

            case 24:
                finishLoading();
                break;

            case 25:
                loadStage();
                break;

            // Steps from 26 on run a small state machine on savedStage, starting from
            // defaultStage. While fewer than dialogData[1] packs are read, each call reads one
            // pack, opening the level path resource when loadIndex is 0. Then one call each goes
            // to loadLevelGraphics, initMapGrid and loadObjects. After that each call runs
            // loadObjectsStep, opening the labels resource when loadIndex is 0.
            default:
                if (savedStage == defaultStage) {
                    if (loadIndex >= dialogData[1]) {
                        loadLevelGraphics();
                        savedStage = stateB;
                    } else {
                        if ((loadIndex == 0)) {
                            loadResource(levelPathsA[levelIndex + moveTable2[levelIndex]]);
                        }
                        readMapRows();
                    }
                } else if (savedStage == stateB) {
                    initMapGrid();
                    savedStage = stateC;
                } else if (savedStage == stateC) {
                    loadObjects();
                    savedStage = stateD;
                } else {
                    if ((loadIndex == 0)) {
                        loadResource(labels[levelIndex + moveTable2[levelIndex]]);
                    }
                    loadObjectsStep();
                }
                break;

        }
    }

    /**
     * Undoes one part of the level for the current loadStepIndex, releasing sprites, tables, tile
     * data, animation data and floor tiles; values above 9 do nothing.
     */
    public static void exitState() {
        switch (loadStepIndex) {
            case 0:
                unloadAllSprites();
                break;

            // Step 1 leaves the in-game mode: the HUD panel is dropped, bgRects is pointed at
            // highScores instead of rectB, sprite slots 0 and 1 are cleared and layers 3, 4, 1 and
            // 0 are reallocated.
            case 1:
                isAltMode = false;
                hudPanel = null;
                bgRects = highScores;
                SoundChannelManager.clearSlot(0);
                SoundChannelManager.clearSlot(1);
                SoundChannelManager.allocLayer(3, true);
                SoundChannelManager.allocLayer(4, true);
                SoundChannelManager.allocLayer(1, true);
                SoundChannelManager.allocLayer(0, false);
                break;

            case 2:
                releaseSpriteData();
                break;

            case 3:
                releaseEventTables();
                break;

            case 4:
                resetGameState();
                break;

            case 5:
                clearTriggers();
                break;

            case 6:
                releaseSpriteTable();
                break;

            case 7:
                resetRequested = true;
                releaseTileData();
                clearCursor();
                break;

            case 8:
                releaseAnimData();
                break;

            // Step 9 also drops frameData2 and the floor tiles; any exception from resetCounters
            // is ignored so the step completes.
            case 9:
                frameData2 = null;
                releaseFloorTiles();
                try {
                    resetCounters();
                } catch (Exception e) {
                }
                break;

            default:
                break;

        }
    }

    /**
     * Reads the descriptor from the level's path resource, loads the HUD panel from /6 with
     * palette entry 0 set to 153, then sizes dialogCache and levelPacks from the descriptor.
     * loadIndex goes back to 0 here, so the default loading step opens the map resource on its
     * first call.
     */
    static void loadLevelData2() {
        loadResource(levelPathsA[levelIndex + moveTable2[levelIndex]]);
        dialogData = (byte[]) readResourceObject(0);
        finishLoading();
        loadResource("/6");
        hudPanel = loadDefaultSprite(0, 1, false, false);
        hudPanel.setPaletteEntry(0, 153);
        hudPanel.setSequence(0, 0, -1, -1);
        hudPanel.refresh();
        finishLoading();
        dialogCache = new ImageSet[dialogData[0]];
        loadIndex = 0;
        levelPacks = new byte[dialogData[1]][][];
        // With n map packs this gives 26 + 2n + 3 steps, so a level with 4 packs takes 37 steps.
        loadStepCount = 26 + dialogData[1] * 2 + 3;
        if (!gridBuilt) {
            SoundChannelManager.initLayers(getScreenWidth(), getScreenHeight(), 36, 36);
        }
        gridBuilt = true;
        initDirtyList();
        initArrays();
        bonusMultiplier = 0;
    }

    /**
     * Reads the seven arrays of map pack loadIndex from the open resource. Pack 0 takes entries 1
     * to 7. A later pack k starts at entry 4k + 4 and takes slots 0, 4, 5 and 6 from there in
     * order, while slots 1 to 3 reuse entries 2 to 4, the same ones pack 0 read; for k = 1 that
     * gives 8, 2, 3, 4, 9, 10, 11. After the last pack the resource is closed with finishLoading.
     */
    static void readMapRows() {
        int rowCount = 3 + loadIndex * 4 + 1;
        int offset = loadIndex == 0 ? 1 : rowCount;
        levelPacks[loadIndex] = new byte[7][];
        for (int i = 0; i < 7; i++) {
            if ((loadIndex == 0) || (i >= 4) || (i == 0)) {
                levelPacks[loadIndex][i] = readResource(offset);
                offset++;
            } else {
                levelPacks[loadIndex][i] = readResource(i + 1);
            }
        }
        loadIndex++;
        if (loadIndex >= dialogData[1]) {
            finishLoading();
        }
    }

    /**
     * Puts the fade in idle mode 0 with alpha 0.
     */
    public static void resetFade() {
        inputMode = 0;
        alpha = 0;
    }

    /**
     * Mode 3 raises alpha and mode 1 lowers it, both at 255 per 800 ms, so a 40 ms frame moves
     * alpha by 12 (12.75 truncated). Frames longer than 400 ms leave the fade untouched. Reaching
     * 255 switches mode 3 to mode 2; reaching 0 switches mode 1 to mode 0.
     */
    public static void updateFade() {
        if (frameTime <= 400) {
            if (inputMode == 3) {
                alpha += frameTime * 255 / 800;
                if (alpha >= 255) {
                    alpha = 255;
                    inputMode = 2;
                }
            }
            if (inputMode == 1) {
                alpha -= frameTime * 255 / 800;
                // At the end of a fade-out, player flag 15, helperSpawned and showBonus are
                // cleared. If prevState is 23, helperSpawned is set again; the menu then opens
                // with scrollY reset and the timer frozen when flagGrid holds a non-zero entry for
                // selectedIndex3 and this level, otherwise key action 24 is issued.
                if (alpha <= 0) {
                    if ((player.hasFlag(15))) {
                        player.clearFlag2(15);
                    }
                    alpha = 0;
                    inputMode = 0;
                    helperSpawned = false;
                    showBonus = false;
                    if (prevState == 23) {
                        helperSpawned = true;
                        if (flagGrid[selectedIndex3][levelIndex] != 0) {
                            isInMenu = true;
                            scrollY = 0;
                            isTimerFrozen = true;
                        } else {
                            onKeyAction(24);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets white and a full-screen clip only while a fade is running and showBonus is set; alpha
     * is not read here.
     */
    public static void drawFade() {
        if ((inputMode != 0) && showBonus) {
            if ((inputMode == 1) || (inputMode == 3)) {
                setDrawColor(0xffffff);
                setClipRect(0, 0, ScreenSize.screenWidthValue, ScreenSize.screenHeightValue);
            } else {
                setDrawColor(0xffffff);
                setClipRect(0, 0, ScreenSize.screenWidthValue, ScreenSize.screenHeightValue);
            }
        }
    }

    /**
     * Zeroes both parallax vertical offsets and keeps the images.
     */
    public static void resetScroll() {
        currentColor = 0;
        parallaxOffsetHigh = 0;
    }

    /**
     * Like resetScroll, but also drops the images and position arrays, so updateParallax and the
     * draw methods must not run again before loadParallaxImages.
     */
    public static void resetScrollAndFree() {
        currentColor = 0;
        parallaxOffsetHigh = 0;
        parallaxImages = null;
        parallaxX = null;
        parallaxVelX = null;
    }

    /**
     * Moves every instance by its speed times frame milliseconds over 1000. An instance past the
     * right screen edge restarts one image width left of the screen. For levels other than 0 the
     * vertical offsets are then recomputed from how many tiles are in view.
     */
    public static void updateParallax() {
        for (int i = 0; i < parallaxImages.length; i++) {
            for (int j = 0; j < 3; j++) {
                parallaxX[i * 3 + j] += parallaxVelX[i * 3 + j] * GameEngine.frameTime / 1000;
                if (parallaxX[i * 3 + j] > toFixed(ScreenSize.screenWidthValue)) {
                    parallaxX[i * 3 + j] = -toFixed(parallaxImages[i].getWidth());
                }
            }
        }
        if (levelIndex != 0) {
            int tileW = SoundChannelManager.getTileWidth(3);
            int tileH = SoundChannelManager.getTileHeight(3);
            int rowStart = clamp(SoundChannelManager.getLayerY(3) / 36, 0, tileH - 1);
            int rowEnd = clamp((SoundChannelManager.getLayerY(3) + ScreenSize.screenHeightValue / 2) / 36 - 1, 0, tileH - 1);
            int colStart = clamp(SoundChannelManager.getLayerX(3) / 36, 0, tileW - 1);
            int colEnd = clamp((SoundChannelManager.getLayerX(3) + ScreenSize.screenWidthValue) / 36 - 1, 0, tileW - 1);
            // Counts layer 3 tiles whose value is not 65535 across the 36-pixel cells spanning the
            // screen width and the top half of the screen height. Both end bounds are exclusive
            // and already reduced by one.
            int count = 0;
            for (; (colStart < colEnd);
                    colStart++) {
                {
                    for (int j = rowStart; j < rowEnd; j++)
                        if ((SoundChannelManager.getTilePixel(3, colStart, j) != 65535)) {
                            count++;
                        }
                }
            }
            // Each counted tile raises the low layers by 40/150 pixel, so 75 tiles give an offset
            // of 20.
            currentColor = count * 40 / 150;
            parallaxOffsetHigh = 0;
            // Layer 1 sets the high offset the same way at 100/150 per tile, so 75 tiles give 50;
            // this runs only when getLayerIndex(2) is not -1, otherwise the high offset stays 0.
            if (getLayerIndex(2) != -1) {
                int tileW2 = SoundChannelManager.getTileWidth(1);
                int tileH2 = SoundChannelManager.getTileHeight(1);
                int rowStart2 = clamp(SoundChannelManager.getLayerY(1) / 36, 0, tileH2 - 1);
                int rowEnd2 = clamp((SoundChannelManager.getLayerY(1) + ScreenSize.screenHeightValue / 2) / 36 - 1, 0, tileH2 - 1);
                int colStart2 = clamp(SoundChannelManager.getLayerX(1) / 36, 0, tileW2 - 1);
                int colEnd2 = clamp((SoundChannelManager.getLayerX(1) + ScreenSize.screenWidthValue) / 36 - 1, 0, tileW2 - 1);
                int count2 = 0;
                for (; (colStart2 < colEnd2);
                        colStart2++) {
                    {
                        for (int j = rowStart2; j < rowEnd2; j++)
                            if ((SoundChannelManager.getTilePixel(1, colStart2, j) != 65535)) {
                                count2++;
                            }
                    }
                }
                parallaxOffsetHigh = count2 * 100 / 150;
            }
        }
    }

    /**
     * Draws the second half of parallaxImages, three instances each, raised by currentColor
     * pixels.
     */
    public static void drawParallaxLow() {
        int offset = -currentColor;
        for (int i = parallaxImages.length / 2; i < parallaxImages.length; i++) {
            for (int j = 0; j < 3; j++) {
                drawImageAt(parallaxImages[i], fromFixed(parallaxX[i * 3 + j]), offset, 20);
            }
        }
    }

    /**
     * Draws the first half of parallaxImages only while flagEw is set, raised by
     * parallaxOffsetHigh.
     */
    public static void drawParallaxHigh() {
        if ((flagEw)) {
            int offset = -parallaxOffsetHigh;
            for (int j = 0; j < 3; j++) {
                for (int i = 0; i < parallaxImages.length / 2; i++) {
                    drawImageAt(parallaxImages[i], fromFixed(parallaxX[i * 3 + j]), offset, 20);
                }
            }
        }
    }

    /**
     * Loads six images from entries 0 to 5 of /35 and scatters three instances of each over screen
     * thirds. Instance 0 starts within the first half of the first third. The loop stores the
     * position from pass k - 1 into instance k, so instance 1 also lands in the first third and
     * instance 2 in the second; the value from the last pass is not stored. Speeds are random
     * between glowCellWidth and glowCellHeight times image number plus one, so later images move
     * faster.
     */
    public static void loadParallaxImages() {
        parallaxImages = new Image[3 * 2];
        parallaxX = new int[parallaxImages.length * 3];
        parallaxVelX = new int[parallaxImages.length * 3];
        loadResource("/35");
        for (int i = 0; i < 6; i++) {
            byte[] data = readResource(i + 0);
            parallaxImages[i] = Image.createImageFromBytes(data, 0, data.length);
        }
        finishLoading();
        int slotWidth = ScreenSize.screenWidthValue / 3;
        for (int i = 0; i < parallaxImages.length; i++) {
            int start = randomRange(0, slotWidth / 2);
            int step = i + 1;
            parallaxX[i * 3] = toFixed(start);
            parallaxVelX[i * 3] = randomRange(glowCellWidth, glowCellHeight) * step;
            int k = 0;
            while (k < 3) {
                int pos = k * slotWidth + randomRange(0, slotWidth / 2);
                if (++k < 3) {
                    parallaxX[i * 3 + k] = toFixed(pos);
                    parallaxVelX[i * 3 + k] = randomRange(glowCellWidth, glowCellHeight) * step;
                }
            }
        }
    }

    /**
     * Renders three shadow images through backBuffer2 with ellipse widths 36, 28 and 20 and height
     * 12. Only the left radius / 2 columns are read back, giving images 18, 14 and 10 pixels wide.
     * menuSpots must hold at least 18 * 12 = 216 ints, and backBuffer2 must exist before the call.
     */
    public static void buildGlowSprites() {
        digitImages = new Image[3];
        Graphics g = backBuffer2.getGraphics();
        int size = 0;
        int radius = 36;
        while (size < 3) {
            g.setColor(0xffff00ff);
            g.fillRect(0, 0, 256, 128);
            g.setColor(0);
            g.fillArc(0, 0, radius, 12, 0, 360);
            backBuffer2.getRGB(menuSpots, 0, radius / 2, 0, 0, radius / 2, 12);
            // Magenta background becomes transparent white, the drawn ellipse a translucent shadow
            for (int i = 0; i < radius / 2 * 12; i++) {
                if (menuSpots[i] != 0xffff00ff) {
                    menuSpots[i] = 0x88000000;
                } else {
                    menuSpots[i] = 0xffffff;
                }
            }
            digitImages[size] = Image.createRgbImage(menuSpots, radius / 2, 12, true);
            size++;
            radius -= 8;
        }
    }

    public static void releaseGlowSprites() {
        digitImages = null;
    }

    static void initOverlay() {
        setOverlayMode(0);
    }

    /**
     * Resets the overlay position and step before switching to overlay mode 1 and preparing it.
     */
    static void resetAndLoadOverlay() {
        overlayX = 0;
        fadeStep = 0;
        setOverlayMode(1);
        prepareOverlay();
    }

    /**
     * Loads swaying decorations when the level's angleTable entry is not -1; the /12 resource is
     * closed either way. Slots 3 and 4 hold base x and y, 5 and 6 the tip, 7 the sprite frame, 8
     * the sway direction, 9 a starting angle, 10 the sway amplitude, 11 the angle step per
     * animation frame and 13 the length. Each record is linked into the 512-pixel grid cell
     * holding its base, so a 2000 by 1000 map gives 4 by 2 cells.
     */
    public static void loadTileAnim() {
        loadResource("/12");
        if (angleTable[levelIndex] != -1) {
            byte[] data = readResource(angleTable[levelIndex]);
            // Each 12-byte record in the resource becomes a 14-short entry
            frameData = new short[data.length / 12 * 14];
            int mapW = SoundChannelManager.getLayerPixelWidth(3);
            int mapH = SoundChannelManager.getLayerPixelHeight(3);
            glowCols = mapW / 512 + 1;
            frameCount3 = mapH / 512 + 1;
            pendingTiles = buildGrid(glowCols, frameCount3, 512, 512);
            int src = 0;
            int dst = 0;
            while (dst < frameData.length) {
                frameData[dst + 3] = readShort(data, src + 0);
                frameData[dst + 4] = readShort(data, src + 2);
                // Slot 13 is still 0 here because it is read a few lines below, so the tip starts
                // at the base point until updateTileAnim recomputes it.
                frameData[dst + 5] = (short) (frameData[dst + 3] + fromFixed(sinTable(64) * frameData[dst + 13]));
                frameData[dst + 6] = (short) (frameData[dst + 4] + fromFixed(cosTable(64) * frameData[dst + 13]));
                frameData[dst + 7] = (short) data[src + 4];
                frameData[dst + 8] = (short) data[src + 5];
                frameData[dst + 9] = (short) data[src + 6];
                frameData[dst + 10] = (short) data[src + 7];
                frameData[dst + 11] = (short) data[src + 8];
                frameData[dst + 12] = (short) data[src + 9];
                frameData[dst + 13] = readShort(data, src + 10);
                linkNode(pendingTiles, frameData, dst, cellIndexAt(pendingTiles, frameData[dst + 3], frameData[dst + 4]));
                dst += 14;
                src += 12;
            }
            animTimer2 = 0;
            animFrame2 = 0;
        }
        finishLoading();
    }

    public static void releaseTileAnim() {
        frameData = null;
        clearShorts(pendingTiles);
        pendingTiles = null;
    }

    /**
     * The animation frame advances by at most one per call once more than 60 ms have built up,
     * keeping the rest: a timer of 50 plus a 20 ms frame steps once and leaves 10. Each visible
     * tip is then placed at base plus length along angle 64, with the sine wobble added or
     * subtracted according to slot 8.
     */
    public static void updateTileAnim() {
        if (frameData != null) {
            SoundChannelManager.getLayerX(3);
            SoundChannelManager.getLayerY(3);
            centerOn(fromFixed(player.posX), fromFixed(player.posY));
            animTimer2 += frameTime;
            if (animTimer2 > 60) {
                animFrame2++;
                animTimer2 -= 60;
            }
            for (int i = 0; i < frameIndex3; i++) {
                int node = visibleIndices[i];
                int wobble = fromFixed(frameData[node + 10] * sinTable(frameData[node + 9] + animFrame2 * frameData[node + 11]));
                int angle;
                if (frameData[node + 8] == 0) {
                    angle = 64 + wobble;
                } else {
                    angle = 64 - wobble;
                }
                frameData[node + 5] = (short) (frameData[node + 3] + fromFixed(sinTable(angle) * frameData[node + 13]));
                short[] fd = frameData;
                int yIndex = node + 6;
                short baseY = frameData[node + 4];
                int cosVal = cosTable(angle);
                short[] fd2 = frameData;
                // node is reused as the index of the length slot after slot 6's index was kept in
                // yIndex.
                node += 13;
                fd[yIndex] = (short) (baseY + fromFixed(fd2[node] * cosVal));
            }
        }
    }

    /**
     * Centres on the middle of the current layer 3 view, updates the player state and tests each
     * visible decoration with checkTileNode, stopping at the first that returns true.
     */
    public static void followTileAnim() {
        if (frameData != null) {
            int camX = SoundChannelManager.getLayerX(3);
            int camY = SoundChannelManager.getLayerY(3);
            centerOn(camX + ScreenSize.screenWidthValue / 2, camY + ScreenSize.screenHeightValue / 2);
            Actor.runStateUpdate(player);
            for (int i = 0; i < frameIndex3;
                    i++) {
                if (checkTileNode(visibleIndices[i]))
                    break;
            }
        }
    }

    /**
     * Base and tip become screen coordinates by subtracting the layer 3 offset; both are passed to
     * drawSprite, then frame slot 7 of sprites[30] is drawn at the tip.
     */
    public static void drawTileAnim() {
        if (frameData != null) {
            ImageSet sprite = sprites[0x1e];
            int camX = SoundChannelManager.getLayerX(3);
            int camY = SoundChannelManager.getLayerY(3);
            centerOn(fromFixed(player.posX), fromFixed(player.posY));
            for (int i = 0; i < frameIndex3; i++) {
                short node = visibleIndices[i];
                drawSprite(0, frameData[node + 3] - camX, frameData[node + 4] - camY, frameData[node + 5] - camX, frameData[node + 6] - camY);
                sprite.drawFrame(graphics, frameData[node + 7], 0, frameData[node + 5] - camX, frameData[node + 6] - camY, 0);
            }
        }
    }

    static void resetTileAnimTimers() {
        if (frameData != null) {
            animTimer2 = 0;
            animFrame2 = 0;
        }
    }

    public static void releaseMapBuffer() {
        byteTable = null;
    }

    public static void releaseBuffers() {
        releaseMapBuffer();
    }

    /**
     * Scans the 36-pixel cells under the player's bounds and reads each layer 4 tile through
     * readNibble; nothing happens unless byteTable is set. On type 9 cells, on even ticks while
     * the player moves or is in state 19, a roll of at most 50 out of 0 to 100 allocates an effect
     * at the cell centre, 36 * column + 18. That effect uses 7 in field 3 for rolls up to 25 and 8
     * above.
     */
    public static void spawnEnemies() {
        if (byteTable != null) {
            Actor.runStateUpdate(player);
            int tileW = SoundChannelManager.getTileWidth(3);
            int tileH = SoundChannelManager.getTileHeight(3);
            int rowStart = clamp(player.boundTop / 36, 0, tileH - 1);
            // Adding 36 before dividing puts the end bound one cell past the cell holding the
            // edge, so with boundBottom 70 the rows up to 1 are scanned.
            int rowEnd = clamp((player.boundBottom + 36) / 36, 0, tileH - 1);
            int colStart = clamp(player.boundLeft / 36, 0, tileW - 1);
            int colEnd = clamp((player.boundRight + 36) / 36, 0, tileW - 1);
            for (; (colStart < colEnd);
                    colStart++) {
                {
                    for (int j = rowStart; j < rowEnd; j++)
                        switch (readNibble(SoundChannelManager.getTilePixel(4, colStart, j))) {
                            case 9:
                                if (((tickCounter & 1) == 0) && ((player.velX != 0) || (player.velY != 0) || (player.state == 19))) {
                                    int roll = randomRange(0, 100);
                                    if (roll <= 50) {
                                        int slot = allocEffect(36 * colStart + 18, j * 36 + 18);
                                        setSpriteField(slot, 10, 64);
                                        setSpriteField(slot, 11, 8);
                                        setSpriteField(slot, 12, 30);
                                        setSpriteField(slot, 13, 15);
                                        setSpriteField(slot, 14, 16);
                                        setSpriteField(slot, 7, 1);
                                        setSpriteField(slot, 19, 1);
                                        setSpriteField(slot, 18, 1);
                                        setSpriteField(slot, 3, roll <= 25 ? 7 : 8);
                                        advanceEffect(slot);
                                    }
                                }
                                break;

                        }
                }
            }
        }
    }

    /**
     * After spawnHelpers(0), builds a 512-pixel grid over layer 3 for projectileData and allocates
     * entityBuf as 3328 shorts, which is 256 records of 13.
     */
    static void loadFloorTiles() {
        spawnHelpers(0);
        int mapW = SoundChannelManager.getLayerPixelWidth(3);
        int mapH = SoundChannelManager.getLayerPixelHeight(3);
        floorCols = mapW / 512 + 1;
        floorRows = mapH / 512 + 1;
        projectileData = buildGrid(floorCols, floorRows, 512, 512);
        entityBuf = new short[26 * 128];
        // Every slot starts at -1, so hasFreeSlot finds nothing until some record's slot 3 is set
        // to 0.
        fillShorts(entityBuf, 0, -1, entityBuf.length);
        floorScroll = 0;
    }

    /**
     * Drops entityBuf and the grid, emptying the grid through clearShorts first.
     */
    static void releaseFloorTiles() {
        entityBuf = null;
        clearShorts(projectileData);
        projectileData = null;
    }

    /**
     * For free records, those with slot 3 at 0, stores 0 in slot 7 when it is still -1; other
     * records are left as they are.
     */
    static void clearBlockFlags() {
        for (int i = 0; i < entityBuf.length; i += 13) {
            if (entityBuf[i + 7] == -1 && entityBuf[i + 3] == 0) {
                entityBuf[i + 7] = 0;
            }
        }
    }

    /**
     * Returns true at the first record whose slot 3 is 0; entityBuf must already have been
     * allocated by loadFloorTiles.
     */
    static boolean hasFreeSlot() {
        for (int i = 0; i < entityBuf.length; i += 13) {
            if (entityBuf[i + 3] == 0) {
                return true;
            }
        }
        return false;
    }
}
