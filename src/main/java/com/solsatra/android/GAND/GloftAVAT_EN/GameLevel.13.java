/*
 * Builds and runs a menu-style screen from packed script data. initGame2 loads the shared sprites,
 * resets the navigation state and builds a translucent gradient backdrop. loadLevelData reads
 * every entry of a screen-size-specific pack into one flat short array, levelData, and turns slot
 * numbers into record offsets so selectable records form linked chains. updateCursor runs each
 * frame: it eases a scroll value, moves the highlight along those chains on key presses, runs the
 * scripts and advances the backdrop scroll. All of this state is static and shared, so initGame2
 * must run before loadLevelData, and both before updateCursor.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

public class GameLevel extends GameEngine implements LeftPanelLayout, RightPanelLayout {
    static boolean focusFirst;
    static int cursor2;
    static boolean hasFocus;
    static int menuState;
    static int menuSubState;
    static SoundChannelManager[] hintSprites;
    static ImageSet fontSmall;
    /**
     * Flat record store: a table of entryCount+1 start offsets, then every entry's records back to
     * back, then one 4-short rectangle per entry. A record's first short is always its opcode.
     */
    /**
     * Sprites made by opcode 2, 6 and 7 records, in load order; those records keep their index
     * into this array.
     */
    /**
     * Indexed by scriptPos; the value is the pack entry whose records are active now. initGame2
     * sets slot 0 to entry 1.
     */
    /**
     * Distance still to add to baseDelay; updateCursor eats it a little each frame.
     */
    static int pendingScroll;
    static int previousEntry;
    /**
     * Opcode handed to handleScriptOp2 once pendingScroll reaches zero; -1 means none is waiting.
     */
    static int activeEntry;
    static int scrollTick;
    /**
     * ARGB pixels, backdropWidth by backdropHeight, with one colour per row.
     */
    static int[] backdropPixels;
    /**
     * Offset in levelData of the highlighted opcode-7 record, or -1 when the active entry has
     * none.
     */
    static int highlightedItem;
    static int tooltipOffset;
    static String tooltipText;
    static boolean skipSpecialEntry;
    public static int[] hudCoinIconRect;
    public static int[] layout2Rects;
    public static int[] layout4SpecialRects;
    public static int[] layout4Rects;
    /**
     * Two centre points (x, y, x, y) taken from entry 1's slot 10 and slot 11 rectangles.
     */
    public static int[] hudScoreValueRect;
    /**
     * Centre points of entry 2's slot 1 and slot 2 rectangles, stored as x, y, x, y.
     */
    public static int[] layout2Centers;
    public static int[] layout11Rects;
    public static int[] layout6Rects;
    public static int[] layout9Rects;
    public static int[] layout10Rects;
    public static int hintFrameWidth;
    static boolean isActive;
    static boolean inMenu = true;
    static final int[] inputCodes = {-2147483562, -2147483613, 38, 43, 44, 46};
    static final int[] inputIds = {146, 132, 135, 140, 141, 143};
    public static int bonusCount2 = 0;
    static boolean scrollLocked = false;
    static int scriptStep = 0;
    static int[] columnSizes = {12, 8, 10, 10, 8};
    static final int backdropWidth;
    static final int backdropHeight;
    static final int scrollSpeed;
    static final int scrollShift;
    static final byte[] entrySizes;
    /**
     * Number of shorts each opcode takes in levelData. entrySizes gives the number of bytes it
     * takes in the pack.
     */
    static int difficulty2;
    /**
     * First list position shown for entry 1; updateCursor moves it in steps of 7.
     */
    public static int scoreBase;

    /**
     * Loads the sprites only while one of them is missing, so a repeat call keeps them. The
     * navigation state and the progress value are reset on every call.
     */
    static void initGame2() {
        if (fontSmall == null || bannerImage == null || hintButton == null) {
            GameEngine.openPack("/24");
            fontSmall = loadDefaultSprite(0, 1, true, true);
            bannerImage = loadDefaultSprite(1, 1, false, false);
            bannerImage.prepareCache(0, 0, 48, -1);
            hintButton = loadDefaultSprite(2, 1, false, false);
            // Frame 3 of the hint button gives the size that is kept in hintFrameWidth and
            // comboCount2.
            hintFrameWidth = hintButton.getFrameWidth(3);
            comboCount2 = hintButton.getFrameHeight(3);
            GameEngine.closePack();
        }
        scriptPos = 0;
        // The buffers are made once and reused. Only their first slot is reset, which is the only
        // slot this code reads after a reset.
        if (levelFlags == null) {
            levelFlags = new byte[8];
        }
        levelFlags[0] = 1;
        if (scriptDelays == null) {
            scriptDelays = new short[8];
        }
        scriptDelays[0] = 0;
        baseDelay = 0;
        pendingScroll = 0;
        previousEntry = -1;
        pendingAction = -1;
        activeEntry = -1;
        // The gradient depends on nothing else, so it is built once and then kept across calls.
        if (backdropPixels == null) {
            backdropPixels = new int[backdropWidth * backdropHeight];
            // This start value for the scroll is also the point updateCursor wraps back to.
            scrollTick = GameEngine.fixedScale(23 - backdropHeight);
            // vertical alpha gradient over a fixed colour
            int idx = 0;
            for (int y = 0; y < backdropHeight; y++) {
                // Alpha rises from 0 on the top row to just under 150 on the last one. For a
                // height of 30, row 15 gets 75.
                int val = (y * 150) / backdropHeight;
                int color = 0x08f8f8 | (val << 24);
                for (int x = 0; x < backdropWidth; x++) {
                    backdropPixels[idx] = color;
                    idx++;
                }
            }
        }
        progressPercent = 0;
    }

    /**
     * Resets the same navigation fields as initGame2 without allocating anything, so initGame2
     * must have run first or scriptDelays is still null.
     */
    static void resetState2() {
        scriptDelays[0] = 0;
        scriptPos = 0;
        previousEntry = -1;
        pendingAction = -1;
        activeEntry = -1;
        baseDelay = 0;
        pendingScroll = 0;
    }

    // Each script record takes entrySizes[op] bytes in the pack and opcodeSizes[op] shorts in levelData.
    static void loadLevelData() {
        // Picks the pack by layout type, then makes two passes over every entry. The first pass
        // only measures. The second fills levelData and the slot table. A final pass then links
        // records, and the pack stays open until the end.
        if (ScreenSizeProbe.layoutType == 0) {
            GameEngine.openPack("/27");
        } else if (ScreenSizeProbe.layoutType == 2) {
            GameEngine.openPack("/28");
        } else {
            GameEngine.openPack("/26");
        }
        int idx = 0;
        // Record data starts after the offset table of entryCount+1 shorts. The extra short holds
        // the end offset of the last entry.
        int shortDataLen = GameEngine.getPackEntryCount() + 1;
        byte maxSlot = -1;
        int idx2 = shortDataLen;
        byte lastMaxSlot = -1;
        int idx3 = 0;
        // Sizing pass. It counts the records that need a sprite, finds the highest slot number any
        // solid record declares, and adds up the short size of every record.
        while (idx3 < GameEngine.getPackEntryCount()) {
            byte[] script = GameEngine.readPackEntry(idx3);
            int pos = 0;
            while (true) {
                int i = pos;
                if (i >= script.length) {
                    break;
                }
                byte opcode = script[i];
                if (isSolidType(opcode) && script[i + 1] > maxSlot) {
                    maxSlot = script[i + 1];
                }
                if (isHazardType(opcode)) {
                    idx++;
                }
                idx2 += opcodeSizes[opcode];
                pos = i + entrySizes[opcode];
            }
            idx3++;
            // maxSlot is never reset between entries, so this ends as the highest slot in the
            // whole pack.
            lastMaxSlot = maxSlot;
        }
        // One row per entry, wide enough for every slot number. If the highest slot is 4, each row
        // has 5 shorts.
        int slotStride = lastMaxSlot + 1;
        short[] tempBounds = new short[(GameEngine.getPackEntryCount() * slotStride)];
        // Only slot 0 of each row starts at -1, so a reference to slot 0 means "none" unless a
        // solid record claims it. Any other unclaimed slot resolves to 0.
        for (int i2 = 0; i2 < tempBounds.length; i2 += slotStride) {
            tempBounds[i2] = -1;
        }
        // For example, 3 entries whose records need 40 shorts give a 4-short header, records at
        // 4..43, rectangles at 44..55, and 56 shorts in all.
        levelData = new short[(GameEngine.getPackEntryCount() * 4) + idx2];
        levelSprites = new SoundChannelManager[idx];
        // Every entry's rectangle defaults to the full screen; an opcode 5 record replaces it.
        for (int i3 = idx2; i3 < levelData.length; i3 += 4) {
            levelData[i3 + 0] = 0;
            levelData[i3 + 1] = 0;
            levelData[i3 + 2] = (short) ScreenSize.screenWidthValue;
            levelData[i3 + 3] = (short) ScreenSize.screenHeightValue;
        }
        int spriteCount = 0;
        // Fill pass. idx4 walks the record area in the same order and sizes as the first pass, so
        // the offsets match what was counted.
        int idx4 = GameEngine.getPackEntryCount() + 1;
        int spriteIndex = 0;
        while (spriteCount < GameEngine.getPackEntryCount()) {
            levelData[spriteCount] = (short) idx4;
            byte[] script2 = GameEngine.readPackEntry(spriteCount);
            int pos2 = 0;
            while (true) {
                int i4 = pos2;
                if (i4 >= script2.length) {
                    break;
                }
                byte opcode2 = script2[i4];
                // Remembers where the solid record for this slot starts, so the linking pass can
                // swap slot numbers for offsets.
                if (isSolidType(opcode2)) {
                    tempBounds[(spriteCount * slotStride) + script2[i4 + 1]] = (short) idx4;
                }
                // Each case copies pack fields into the record's shorts, mixing single bytes with
                // two-byte values read by readShort. The byte layouts differ by opcode.
                switch (opcode2) {
                    case 0:
                        levelData[idx4 + 0] = (short) script2[i4 + 0];
                        levelData[idx4 + 3] = GameEngine.readShort(script2, i4 + 2);
                        levelData[idx4 + 4] = GameEngine.readShort(script2, i4 + 4);
                        levelData[idx4 + 5] = GameEngine.readShort(script2, i4 + 6);
                        levelData[idx4 + 6] = GameEngine.readShort(script2, i4 + 8);
                        levelData[idx4 + 1] = (short) (script2[i4 + 10] & 255);
                        levelData[idx4 + 7] = (short) script2[i4 + 11];
                        levelData[idx4 + 8] = (short) script2[i4 + 12];
                        levelData[idx4 + 9] = (short) script2[i4 + 13];
                        levelData[idx4 + 2] = (short) script2[i4 + 14];
                        levelData[idx4 + 10] = (short) script2[i4 + 15];
                        byte sfc3 = script2[i4 + 16];
                        levelData[idx4 + 11] = (short) sfc3;
                        levelData[idx4 + 12] = (short) sfc3;
                        levelData[idx4 + 13] = (short) script2[i4 + 17];
                        levelData[idx4 + 14] = script2[i4 + 18];
                        levelData[idx4 + 15] = 0;
                        break;
                    case 1:
                        levelData[idx4 + 0] = (short) script2[i4 + 0];
                        levelData[idx4 + 2] = GameEngine.readShort(script2, i4 + 2);
                        levelData[idx4 + 3] = GameEngine.readShort(script2, i4 + 4);
                        levelData[idx4 + 1] = (short) script2[i4 + 6];
                        break;
                    case 2:
                        levelData[idx4 + 0] = (short) script2[i4 + 0];
                        levelData[idx4 + 1] = (short) spriteIndex;
                        // levelSprites was sized by the isHazardType count, so every record that
                        // adds a sprite here has to be one of those types.
                        SoundChannelManager droplet = new SoundChannelManager(bannerImage, GameEngine.readShort(script2, i4 + 2), GameEngine.readShort(script2, i4 + 4));
                        droplet.setSequence(script2[i4 + 6], -1);
                        levelSprites[spriteIndex] = droplet;
                        spriteIndex++;
                        break;
                    case 3:
                        levelData[idx4 + 0] = (short) script2[i4 + 0];
                        levelData[idx4 + 1] = (short) script2[i4 + 1];
                        levelData[idx4 + 2] = (short) script2[i4 + 2];
                        levelData[idx4 + 3] = (short) script2[i4 + 3];
                        levelData[idx4 + 4] = (short) script2[i4 + 4];
                        break;
                    case 4:
                        levelData[idx4 + 0] = (short) script2[i4 + 0];
                        levelData[idx4 + 1] = 0;
                        levelData[idx4 + 2] = GameEngine.readShort(script2, i4 + 2);
                        levelData[idx4 + 3] = GameEngine.readShort(script2, i4 + 4);
                        levelData[idx4 + 4] = (short) script2[i4 + 6];
                        levelData[idx4 + 5] = (short) script2[i4 + 7];
                        levelData[idx4 + 6] = (short) script2[i4 + 8];
                        // Only entry 2 gets this: its opcode 4 records start at currentLevel2 - 1
                        // instead of 0.
                        if (spriteCount == 2 && currentLevel2 > 0) {
                            levelData[idx4 + 1] = (short) (currentLevel2 - 1);
                        }
                        break;
                    case 5:
                        // Writes the entry's rectangle slot rather than a record. idx2 starts at
                        // the first rectangle and moves 4 per entry, so entry k writes at
                        // rectangle start + 4k.
                        levelData[idx2 + 0] = GameEngine.readShort(script2, i4 + 1);
                        levelData[idx2 + 1] = GameEngine.readShort(script2, i4 + 3);
                        levelData[idx2 + 2] = GameEngine.readShort(script2, i4 + 5);
                        levelData[idx2 + 3] = GameEngine.readShort(script2, i4 + 7);
                        break;
                    case 6:
                        levelData[idx4 + 0] = (short) script2[i4 + 0];
                        levelData[idx4 + 1] = (short) spriteIndex;
                        SoundChannelManager rain = new SoundChannelManager(bannerImage, GameEngine.readShort(script2, i4 + 1), GameEngine.readShort(script2, i4 + 3));
                        rain.setSequence(script2[i4 + 5], -1);
                        levelSprites[spriteIndex] = rain;
                        spriteIndex++;
                        break;
                    case 7:
                        levelData[idx4 + 0] = (short) script2[i4 + 0];
                        levelData[idx4 + 1] = (short) script2[i4 + 6];
                        levelData[idx4 + 3] = -1;
                        levelData[idx4 + 4] = (short) script2[i4 + 9];
                        levelData[idx4 + 5] = (short) spriteIndex;
                        levelData[idx4 + 6] = (short) script2[i4 + 10];
                        SoundChannelManager cloud = new SoundChannelManager(bannerImage, GameEngine.readShort(script2, i4 + 2), GameEngine.readShort(script2, i4 + 4));
                        cloud.setSequence(script2[i4 + 7], -1);
                        levelSprites[spriteIndex] = cloud;
                        spriteIndex++;
                        break;
                    case 8:
                        levelData[idx4 + 0] = (short) script2[i4 + 0];
                        levelData[idx4 + 1] = (short) script2[i4 + 10];
                        levelData[idx4 + 3] = GameEngine.readShort(script2, i4 + 2);
                        levelData[idx4 + 4] = GameEngine.readShort(script2, i4 + 4);
                        levelData[idx4 + 5] = GameEngine.readShort(script2, i4 + 6);
                        levelData[idx4 + 6] = GameEngine.readShort(script2, i4 + 8);
                        levelData[idx4 + 7] = (short) script2[i4 + 12];
                        levelData[idx4 + 8] = (short) script2[i4 + 13];
                        levelData[idx4 + 9] = (short) script2[i4 + 14];
                        levelData[idx4 + 10] = (short) script2[i4 + 15];
                        levelData[idx4 + 2] = (short) script2[i4 + 11];
                        break;
                    case 9:
                        if (spriteCount == 1) {
                            // Byte 10 is a 1-based slot turned into a 4-wide index. Slot 10 gives
                            // (10-1)<<2 = 36, which also fills hudScoreValueRect from x + w/2 and
                            // y + h/2.
                            int index = (((script2[i4 + 10] & 255) - 1) << 2);
                            if (index == 36) {
                                hudScoreValueRect[0] = GameEngine.readShort(script2, i4 + 2) + (GameEngine.readShort(script2, i4 + 6) >> 1);
                                hudScoreValueRect[1] = GameEngine.readShort(script2, i4 + 4) + (GameEngine.readShort(script2, i4 + 8) >> 1);
                            } else if (index == 40) {
                                hudScoreValueRect[2] = GameEngine.readShort(script2, i4 + 2) + (GameEngine.readShort(script2, i4 + 6) >> 1);
                                hudScoreValueRect[3] = GameEngine.readShort(script2, i4 + 4) + (GameEngine.readShort(script2, i4 + 8) >> 1);
                            }
                            int index2 = index + 1;
                            hudCoinIconRect[index] = GameEngine.readShort(script2, i4 + 2);
                            int index3 = index2 + 1;
                            hudCoinIconRect[index2] = GameEngine.readShort(script2, i4 + 4);
                            int index4 = index3 + 1;
                            hudCoinIconRect[index3] = GameEngine.readShort(script2, i4 + 6);
                            int index5 = index4 + 1;
                            hudCoinIconRect[index4] = GameEngine.readShort(script2, i4 + 8);
                            break;
                        } else if (spriteCount == 2) {
                            int index6 = (((script2[i4 + 10] & 255) - 1) << 2);
                            if (index6 == 0) {
                                layout2Centers[0] = GameEngine.readShort(script2, i4 + 2) + (GameEngine.readShort(script2, i4 + 6) >> 1);
                                layout2Centers[1] = GameEngine.readShort(script2, i4 + 4) + (GameEngine.readShort(script2, i4 + 8) >> 1);
                            }
                            if (index6 == 4) {
                                layout2Centers[2] = GameEngine.readShort(script2, i4 + 2) + (GameEngine.readShort(script2, i4 + 6) >> 1);
                                layout2Centers[3] = GameEngine.readShort(script2, i4 + 4) + (GameEngine.readShort(script2, i4 + 8) >> 1);
                            }
                            int index7 = index6 + 1;
                            layout2Rects[index6] = GameEngine.readShort(script2, i4 + 2);
                            int index8 = index7 + 1;
                            layout2Rects[index7] = GameEngine.readShort(script2, i4 + 4);
                            int index9 = index8 + 1;
                            layout2Rects[index8] = GameEngine.readShort(script2, i4 + 6);
                            int index10 = index9 + 1;
                            layout2Rects[index9] = GameEngine.readShort(script2, i4 + 8);
                            break;
                        } else if (spriteCount == 4) {
                            // In entry 4, slots above 127 are special: 255 fills the first special
                            // rectangle and any other high value fills the second. Lower slots
                            // index layout4Rects as usual.
                            int slot = script2[i4 + 10] & 255;
                            if (slot > 127) {
                                if (slot == 255) {
                                    layout4SpecialRects[0] = GameEngine.readShort(script2, i4 + 2);
                                    layout4SpecialRects[1] = GameEngine.readShort(script2, i4 + 4);
                                    layout4SpecialRects[2] = GameEngine.readShort(script2, i4 + 6);
                                    layout4SpecialRects[3] = GameEngine.readShort(script2, i4 + 8);
                                    break;
                                } else {
                                    layout4SpecialRects[4] = GameEngine.readShort(script2, i4 + 2);
                                    layout4SpecialRects[5] = GameEngine.readShort(script2, i4 + 4);
                                    layout4SpecialRects[6] = GameEngine.readShort(script2, i4 + 6);
                                    layout4SpecialRects[7] = GameEngine.readShort(script2, i4 + 8);
                                    break;
                                }
                            } else {
                                int index11 = (slot - 1) << 2;
                                int index12 = index11 + 1;
                                layout4Rects[index11] = GameEngine.readShort(script2, i4 + 2);
                                int index13 = index12 + 1;
                                layout4Rects[index12] = GameEngine.readShort(script2, i4 + 4);
                                int index14 = index13 + 1;
                                layout4Rects[index13] = GameEngine.readShort(script2, i4 + 6);
                                int index15 = index14 + 1;
                                layout4Rects[index14] = GameEngine.readShort(script2, i4 + 8);
                                break;
                            }
                        } else if (spriteCount == 11) {
                            int index16 = (((script2[i4 + 10] & 255) - 1) << 2);
                            int index17 = index16 + 1;
                            layout11Rects[index16] = GameEngine.readShort(script2, i4 + 2);
                            int index18 = index17 + 1;
                            layout11Rects[index17] = GameEngine.readShort(script2, i4 + 4);
                            int index19 = index18 + 1;
                            layout11Rects[index18] = GameEngine.readShort(script2, i4 + 6);
                            int index20 = index19 + 1;
                            layout11Rects[index19] = GameEngine.readShort(script2, i4 + 8);
                            break;
                        } else if (spriteCount == 6) {
                            int index21 = (((script2[i4 + 10] & 255) - 1) << 2);
                            int index22 = index21 + 1;
                            layout6Rects[index21] = GameEngine.readShort(script2, i4 + 2);
                            int index23 = index22 + 1;
                            layout6Rects[index22] = GameEngine.readShort(script2, i4 + 4);
                            int index24 = index23 + 1;
                            layout6Rects[index23] = GameEngine.readShort(script2, i4 + 6);
                            int index25 = index24 + 1;
                            layout6Rects[index24] = GameEngine.readShort(script2, i4 + 8);
                            break;
                        } else if (spriteCount == 9) {
                            int index26 = (((script2[i4 + 10] & 255) - 1) << 2);
                            int index27 = index26 + 1;
                            layout9Rects[index26] = GameEngine.readShort(script2, i4 + 2);
                            int index28 = index27 + 1;
                            layout9Rects[index27] = GameEngine.readShort(script2, i4 + 4);
                            int index29 = index28 + 1;
                            layout9Rects[index28] = GameEngine.readShort(script2, i4 + 6);
                            int index30 = index29 + 1;
                            layout9Rects[index29] = GameEngine.readShort(script2, i4 + 8);
                            break;
                        } else if (spriteCount == 10) {
                            int index31 = (((script2[i4 + 10] & 255) - 1) << 2);
                            int index32 = index31 + 1;
                            layout10Rects[index31] = GameEngine.readShort(script2, i4 + 2);
                            int index33 = index32 + 1;
                            layout10Rects[index32] = GameEngine.readShort(script2, i4 + 4);
                            int index34 = index33 + 1;
                            layout10Rects[index33] = GameEngine.readShort(script2, i4 + 6);
                            int index35 = index34 + 1;
                            layout10Rects[index34] = GameEngine.readShort(script2, i4 + 8);
                            break;
                        } else {
                            // Opcode 9 records in entries without a layout table are stored as
                            // plain records and nothing more.
                            break;
                        }
                    default:
                        break;
                }
                // Both cursors move together. idx4 goes by the record's short size and pos2 by its
                // byte size in the pack.
                idx4 += opcodeSizes[opcode2];
                pos2 = i4 + entrySizes[opcode2];
            }
            spriteCount++;
            // Moves to the next entry's rectangle slot, used by any opcode 5 record there.
            idx2 += 4;
        }
        // The extra header slot holds the end of the last entry, so levelData[i + 1] is always
        // entry i's end offset.
        levelData[GameEngine.getPackEntryCount()] = (short) idx4;
        // resolve slot references into offsets within levelData
        int idx5 = 0;
        // idx5 is the start of entry i5's row in the slot table, so slot numbers only resolve
        // within their own entry.
        for (int i5 = 0; i5 < GameEngine.getPackEntryCount(); i5++) {
            int sOffs = levelData[i5 + 1];
            int j = levelData[i5];
            while (j < sOffs) {
                short opcode3 = levelData[j];
                if (isWaterType(opcode3)) {
                    // Field 2 changes from a slot number to an absolute offset, or to -1 for an
                    // unclaimed slot 0.
                    levelData[j + 2] = tempBounds[levelData[j + 2] + idx5];
                    // For opcode 7, field 4 is the next link and field 6 the linked record. Field
                    // 3 starts at -1 and becomes the back link.
                    if (opcode3 == 7) {
                        levelData[j + 4] = tempBounds[levelData[j + 4] + idx5];
                        // If the next record is also opcode 7, its field 3 is pointed back here,
                        // which makes each chain doubly linked.
                        if (levelData[j + 4] != -1 && levelData[levelData[j + 4]] == 7) {
                            levelData[levelData[j + 4] + 3] = (short) j;
                        }
                        levelData[j + 6] = tempBounds[levelData[j + 6] + idx5];
                    }
                }
                j += opcodeSizes[opcode3];
            }
            idx5 += slotStride;
        }
        // The links must be resolved before this call, because it reads the offsets they produce.
        findHighlightedItem();
        for (int i6 = 0; i6 < GameEngine.getPackEntryCount(); i6++) {
            updateHelperAt(i6);
        }
        GameEngine.closePack();
        tooltipOffset = 0;
        // Text 157 is filled in with the MIDlet-Version property from the application descriptor.
        tooltipText = getStringById(157);
        tooltipText = formatWith(tooltipText, GameEngine.gameScreen.getAppProperty("MIDlet-Version"));
    }

    /**
     * Finds the first opcode-7 record in the active entry whose field 1 is 1, walking records by
     * their short sizes from levelData[h] up to levelData[h + 1].
     */
    static void findHighlightedItem() {
        // When scriptPos is -1 nothing is scanned and highlightedItem keeps its old value.
        if (scriptPos != -1) {
            int h = levelFlags[scriptPos];
            int end = levelData[h + 1];
            highlightedItem = -1;
            for (int i = levelData[h]; i < end; i += opcodeSizes[levelData[i]]) {
                if (levelData[i] == 7 && levelData[i + 1] == 1) {
                    highlightedItem = i;
                    return;
                }
            }
        }
    }

    /**
     * Per-frame update. It depends on levelData from loadLevelData and on levelFlags[scriptPos]
     * naming a loaded entry.
     */
    static void updateCursor() {
        byte h = levelFlags[scriptPos];
        // Moves a third of the remaining distance each frame, at least 1. Starting from 10, the
        // steps are 3, 2, 1, 1, 1, 1, 1.
        if (pendingScroll != 0) {
            int m = pendingScroll / 3;
            if (m == 0) {
                if (pendingScroll < 0) {
                    m = -1;
                } else {
                    m = 1;
                }
            }
            // If the distance left ever crosses zero, the scroll stops and baseDelay is set to the
            // helper position of the entry.
            if (pendingScroll > 0) {
                baseDelay += m;
                pendingScroll -= m;
                if (pendingScroll < 0) {
                    pendingScroll = 0;
                    baseDelay = getHelperX(h);
                }
            } else {
                baseDelay += m;
                pendingScroll -= m;
                if (pendingScroll > 0) {
                    pendingScroll = 0;
                    baseDelay = getHelperX(h);
                }
            }
        }
        // A touch in entry 4 turns off the entry found by findScriptTrigger(4) and turns on the
        // record before the highlight. The highlight is then searched for again.
        if (GameEngine.touchTriggered && levelFlags[scriptPos] == 4) {
            int nodeId = findScriptTrigger(4);
            short d0Data = levelData[highlightedItem + 3];
            setEntryState(nodeId, 0);
            setEntryState(d0Data, 1);
            findHighlightedItem();
        }
        if (difficulty2 >= 0) {
            GameEngine.clearKeys();
        }
        // Entry 0's records run before any cursor handling, every frame. The active entry's
        // records run after it.
        runScript(0);
        if (highlightedItem != -1) {
            if (levelData[highlightedItem + 1] == 1) {
                // The linked record of an active highlight gets colour 13. When difficulty2 is
                // positive, the colour alternates by parity: 3 gives 12 and 4 gives 13.
                int colour = difficulty2 > 0 ? 13 - difficulty2 % 2 : 13;
                setEntryColor(levelData[highlightedItem + 6], colour);
            }
            // -2 means no navigation key was pressed. -1 means the walk ran off the end of the
            // chain.
            int shift = -2;
            switch (GameEngine.getKeyPressed()) {
                case 1:
                case 8:
                    shift = highlightedItem;
                    // Keys 1 and 8 follow back links and keys 2 and 14 follow next links. Records
                    // whose linked value resolves to -1 are skipped.
                    do {
                        shift = levelData[shift + 3];
                        if (shift == -1) {
                            break;
                        }
                    } while (resolveValue(levelData[shift + 6]) == -1);
                    break;
                case 2:
                case 14:
                    shift = highlightedItem;
                    do {
                        shift = levelData[shift + 4];
                        if (shift == -1) {
                            break;
                        }
                    } while (resolveValue(levelData[shift + 6]) == -1);
            }
            if (shift != -2) {
                setEntryState(highlightedItem, 0);
                // In entry 1 the highlight only moves to a real record and never wraps.
                if (levelFlags[scriptPos] == 1) {
                    if (shift > -1) {
                        highlightedItem = shift;
                    }
                } else {
                    if (shift > -1) {
                        // A target of 76 (with mapVariant 0) or 79 (when canSelect is false) is
                        // not taken. The highlight moves back from it to the first record of the
                        // unbroken run of valid records before it.
                        if ((mapVariant == 0 && resolveValue(levelData[shift + 6]) == 76) || (!canSelect && resolveValue(levelData[shift + 6]) == 79)) {
                            shift = levelData[shift + 3];
                            while (shift != -1 && resolveValue(levelData[shift + 6]) != -1) {
                                highlightedItem = shift;
                                shift = levelData[highlightedItem + 3];
                            }
                        } else if (skipSpecialEntry && resolveValue(levelData[shift + 6]) == 247) {
                            switch (GameEngine.getKeyPressed()) {
                                case 1:
                                case 8:
                                    highlightedItem = levelData[shift + 3];
                                    break;
                                case 2:
                                case 14:
                                    highlightedItem = levelData[shift + 4];
                                    break;
                            }
                        } else {
                            highlightedItem = shift;
                        }
                    } else if (levelData[highlightedItem + 3] == -1) {
                        shift = levelData[highlightedItem + 4];
                        while (shift != -1 && resolveValue(levelData[shift + 6]) != -1) {
                            highlightedItem = shift;
                            shift = levelData[highlightedItem + 4];
                        }
                        if ((mapVariant == 0 && resolveValue(levelData[highlightedItem + 6]) == 76) || (!canSelect && resolveValue(levelData[highlightedItem + 6]) == 79)) {
                            highlightedItem = levelData[highlightedItem + 3];
                        }
                    } else {
                        // Falling off the end walks back links to the first record of the valid
                        // run, which wraps to the top.
                        shift = levelData[highlightedItem + 3];
                        while (shift != -1 && resolveValue(levelData[shift + 6]) != -1) {
                            highlightedItem = shift;
                            shift = levelData[highlightedItem + 3];
                        }
                    }
                }
                // The old highlight was turned off before the move, so exactly one record is
                // active here.
                setEntryState(highlightedItem, 1);
                switch (GameEngine.getKeyPressed()) {
                    case 1:
                    case 8:
                        // Entry 1 scrolls its list in steps of 7 positions, with pathOffset
                        // changing by 56 per step. Reaching the trigger position resets pathOffset
                        // to 0.
                        if (levelFlags[scriptPos] == 1) {
                            scoreBase = findScriptTrigger(1);
                            int temp = findNextEntry(scoreBase);
                            int limit = currentEntry + 14;
                            getScrollLimit(currentEntry, 46);
                            // Scrolls up only while currentEntry is above scoreBase and the next
                            // entry after scoreBase comes before currentEntry.
                            if (temp < limit - 14 && currentEntry > scoreBase) {
                                currentEntry -= 7;
                                pathOffset += 56;
                                if (currentEntry == findScriptTrigger(1)) {
                                    pathOffset = 0;
                                }
                            }
                        }
                        break;
                    case 2:
                    case 14:
                        if (levelFlags[scriptPos] == 1) {
                            scoreBase = findScriptTrigger(1);
                            int temp3 = findNextEntry(scoreBase);
                            int limit2 = currentEntry + 14;
                            int temp4 = getScrollLimit(currentEntry, 46);
                            // Scrolls down only if the list reaches past scoreBase + 14 and a full
                            // window of 14 still fits before the scroll limit.
                            if (temp3 > scoreBase + 14 && limit2 < temp4) {
                                currentEntry += 7;
                                pathOffset -= 56;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        runScript(h);
        handleMenuInput();
        // The script may have switched entries; if so, the new entry's flags are cleared before
        // the next frame.
        if (h != levelFlags[scriptPos]) {
            clearFlags(levelFlags[scriptPos]);
        }
        // A queued operation waits until the eased scroll has settled.
        if (pendingScroll == 0 && pendingAction != -1) {
            handleScriptOp2(pendingAction);
        }
        // scrollSpeed is per second, scaled by the frame time in milliseconds, so the speed does
        // not depend on the frame rate.
        scrollTick += scrollSpeed * GameEngine.frameTime / 1000;
        // The amount taken off equals (scrollShift + backdropHeight) - (23 - backdropHeight), so
        // the tick returns near the start value initGame2 set.
        if (scrollTick > GameEngine.fixedScale(scrollShift + backdropHeight)) {
            scrollTick -= GameEngine.fixedScale(scrollShift - 23 + backdropHeight * 2);
        }
    }
}
