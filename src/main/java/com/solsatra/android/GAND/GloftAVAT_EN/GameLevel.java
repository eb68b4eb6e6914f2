/*
 * Holds the shared static state of a running level and the per-tick logic that drives it: camera
 * and layer scrolling, moving-object and effect records, a pool of reusable sprites, scripted
 * event streams, and the drawing of level and HUD entries. Most data lives in flat arrays read
 * with fixed strides, such as 14 ints per moving object, 20 ints per effect and fixed-size opcode
 * entries in levelData. Each tick, runScripts advances the scripted streams of a group and moves
 * the camera target or actors toward their targets. updateHud applies any pending state, scrolls
 * the camera and pushes the offsets to the sprite layers. drawLevelObjects walks a range of
 * levelData entries and sends each to its drawing helper. Pooled sprites are claimed through
 * findActorByOwner and acquireActor, which share the parallel arrays actorOwner, actorPool and
 * actorState.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

public class GameLevel extends FixedMath implements GameListener, GameEventListener {
    static int[] hitTable;
    static int stateValue;
    static int modeValue;
    static int indexValue;
    static int levelValue;
    static int limitValue;
    static boolean active;
    static short[] eventQueue;
    static int gameState2;
    static int pendingGameState;
    /**
     * Camera position in fixed point; every use converts it with toInt before it reaches a layer
     * offset or a distance.
     */
    static int cameraX2;
    static int cameraY2;
    static int targetCameraX;
    static int targetCameraY;
    static int slotIndex;
    static int actionCode;
    static int zoneModeFlag;
    static int timerTicks;
    static int playHitState;
    static int sceneCounter;
    static short[] levelCache;
    static int cooldown;
    static boolean displayFlag;
    static int activeZone;
    static int mapWidthTiles;
    static int mapHeightTiles;
    static int bonusIndex;
    static int verticalDragState;
    static int horizontalDragVelocity;
    static int verticalDragVelocity;
    static int dragAxisLock;
    static short[] tileFlags;
    static int tileCount;
    static SoundChannelManager[] spriteSlots;
    static int[] spriteIndices;
    static short[] objectLinks;
    static short[] objectBoxes;
    public static short[] zoneTable;
    public static int pathLength;
    public static ImageSet[] widgets;
    /**
     * Records of 14 ints each. Slot 3 is -1 when the record is free, slots 4 and 5 hold a
     * fixed-point position, slots 8 and 9 hold the components written by steerEnemy, and slot 10
     * packs a frameData2 row (low 16 bits) and column (high bits). Record k pairs with
     * actorList[k].
     */
    static int[] movingObjects;
    static SoundChannelManager[] actorList;
    /**
     * Records of 20 ints each; allocEffect treats a record whose slot 14 equals 4 as reusable.
     */
    static int[] dataTable;
    static int ammoCount;
    /**
     * Records read with index offsets: +3 and +4 hold a position and +6 holds the display state
     * that drawBonusEffects cycles through 0, 1, 2 and 3.
     */
    static short[] boxShapes;
    static short[] objectTiles;
    /**
     * Frame counter shared by every item in display state 3. It grows once per drawBonusEffects
     * call and resets to 0 when one of those items finishes its animation.
     */
    static int fadeAlpha;
    public static short[] pathData;
    /**
     * Per group n, one byte stream per scripted entity; runScripts reads a stream header and then
     * command blocks from these.
     */
    public static byte[][][] eventTable;
    /**
     * Tick counter per script group. runScripts only runs groups whose value is zero or more, and
     * increments it on each call.
     */
    public static short[] eventSlots;
    /**
     * Read offset of the next command block in each stream, indexed [group][stream]. A stream
     * counts as finished once its offset reaches its length minus 2.
     */
    public static int[][] cellOffsets;
    public static SoundChannelManager[] actorPool;
    /**
     * Owner handle of each pool slot, parallel to actorPool and actorState; -1 marks a free slot.
     */
    public static int[] actorOwner;
    public static int[] actorState;
    /**
     * When set, the next runScripts call for an active group restarts it even if streams remain,
     * then clears the flag.
     */
    public static boolean retryFlag;
    static int levelIndex;
    static int modeIndex;
    static Actor player;
    public static short[] shortTable;
    public static int paramX;
    public static int paramY;
    static int anchorX;
    static int anchorY;
    static int anchorSize;
    static int[] anchorTable;
    static ImageSet bannerImage;
    /**
     * Flat table of opcode entries. An entry starts with its tag, and opcodeSizes[tag] gives its
     * length so that drawLevelObjects can step from one entry to the next.
     */
    static short[] levelData;
    static SoundChannelManager[] actorTable;
    static int jumpTarget;
    /**
     * Fill level from 0 to 100 that drawRotatedSprite uses to clip its sprite horizontally.
     */
    static int gaugePercent;
    static byte[][] frameData2;
    static int camTargetX;
    static int baseY;
    static int cycleLenB;
    static boolean frozen;
    static boolean hidden;
    public static int selectedItem;
    static int scrollLimitX;
    static int scrollLimitY;
    static ImageSet[] hudWidgets;
    static boolean stateFlag;
    static boolean updateFlag;
    static boolean drawFlag;
    static int boxY;
    static String currentText = "";
    static int selectedId = -1;
    static int targetId = -1;
    static boolean busy = false;
    static int[] slotValues = new int[7];
    static int[] params = new int[20];
    static final int[] animIds = new int[]{18, 19};
    public static final byte[] layerSizes = new byte[]{(byte) 16, (byte) 16, (byte) 22, (byte) -1, (byte) 17, (byte) 17, (byte) -1, (byte) 16};
    static int[] segmentLengths = new int[]{12, 8, 10, 10, 8};
    static short[] cellBuffer = new short[128];
    /**
     * Receives entry indices from collectCellData; findNearestItem and drawBonusEffects read back
     * as many as the returned count.
     */
    static short[] spriteOrder = new short[128];
    static int[] counters = new int[11];
    public static boolean switchUsed = false;
    public static final byte[] opcodeFlags;
    static final byte[] opcodeSizes;
    /**
     * Start of three 7-short records in levelData; field 6 of each links to the level entries that
     * get the extra pathOffset when drawn.
     */
    public static int currentEntry;
    public static int pathOffset;
    static int drawDepth;
    static final int drainBonus;
    public static int viewWidth;
    public static int viewHeight;
    int ownerId = 0;


    /**
     * Preloads a fixed list of entries from resource "/3", the last one chosen per level through
     * layerSizes[levelIndex]. All calls share one try block, so the first exception skips the
     * remaining preloads. An out-of-range levelIndex also ends up in the catch.
     */
    static void loadSpriteBank() {
        try
        {
            SoundChannelManager.preloadSound("/3", 0);
            SoundChannelManager.preloadSound("/3", 1);
            SoundChannelManager.preloadSound("/3", 3);
            SoundChannelManager.preloadSound("/3", 4);
            SoundChannelManager.preloadSound("/3", 6);
            SoundChannelManager.preloadSound("/3", 7);
            SoundChannelManager.preloadSound("/3", 28);
            SoundChannelManager.preloadSound("/3", 9);
            SoundChannelManager.preloadSound("/3", 10);
            SoundChannelManager.preloadSound("/3", 13);
            SoundChannelManager.preloadSound("/3", 14);
            SoundChannelManager.preloadSound("/3", 19);
            SoundChannelManager.preloadSound("/3", 20);
            SoundChannelManager.preloadSound("/3", 23);
            SoundChannelManager.preloadSound("/3", -1);
            SoundChannelManager.preloadSound("/3", 32);
            SoundChannelManager.preloadSound("/3", 33);
            SoundChannelManager.preloadSound("/3", 34);
            SoundChannelManager.preloadSound("/3", 35);
            SoundChannelManager.preloadSound("/3", -1);
            SoundChannelManager.preloadSound("/3", -1);
            SoundChannelManager.preloadSound("/3", -1);
            SoundChannelManager.preloadSound("/3", -1);
            SoundChannelManager.preloadSound("/3", layerSizes[levelIndex]);
        }
        catch (Exception e)
        {

        }
        // Set even when loading failed, because the catch falls through to here.
        cooldown = 500;
        return;
    }

    /**
     * Draws one trigger entry of levelData at offset bj, shifted by (nX, ny).
     */
    static void drawTrigger(int bj, int nX, int ny)
    {
        if (frozen || hidden)
        {
            // While frozen or hidden, the prompt blinks: it shows on ticks whose value mod 10 is 0
            // to 4 and hides on 5 to 9. For a screen 320 high it sits at y = 320 - 40 = 280,
            // centred horizontally.
            if (frameCount % 10 < 5)
            {
                hudWidgets[2].drawText(graphics, getStringById(22), Screen.screenWidthValue >> 1, Screen.screenHeightValue - (Screen.screenHeightValue >> 3), 3);
            }
        }
        else
        {
            // The entry's field 1 selects the sprite. Its position is shifted for painting and
            // then shifted back, so the offset never stays on the shared sprite.
            SoundChannelManager slot = actorTable[levelData[bj + 1]];
            slot.setPosition(slot.posX + nX, slot.posY + ny);
            slot.paint();
            slot.setPosition(slot.posX - nX, slot.posY - ny);
        }
        return;
    }

    /**
     * Tests the given actor against every live moving-object record and stops at the first
     * overlap. It returns true for any overlap, even when no reaction follows. Records whose
     * position has left the view are freed as a side effect.
     */
    static boolean checkPlayerHits(Actor obj)
    {
        boolean result = false;
        int i = 0;
        // i counts every record, free ones included, so it always equals j / 14. For example, the
        // record at j = 28 uses actorList[2].
        for (int j = 0; j < movingObjects.length; j += 14)
        {
            if (movingObjects[j + 3] != -1)
            {
                int x1a = movingObjects[j + 6];
                int y1a = movingObjects[j + 7];
                int x1g = toInt(movingObjects[j + 4]);
                int y1g = toInt(movingObjects[j + 5]);
                int x2h = toInt(x1a);
                int y2h = toInt(y1a);
                // The corner of the second rectangle is the smaller of each coordinate pair taken
                // from slots 4/5 and 6/7.
                int x1 = x1g < x2h ? x1g : x2h;
                int y1 = y1g < y2h ? y1g : y2h;
                int h1 = sign(x1g - x2h);
                int h2 = sign(y1g - y2h);
                if (!isInsideView(toInt(movingObjects[j + 4]), toInt(movingObjects[j + 5])))
                {
                    movingObjects[j + 3] = -1;
                }
                else if (rectsOverlap(obj.boundLeft, obj.boundTop, obj.boundRight - obj.boundLeft, obj.boundBottom - obj.boundTop, x1, y1, h1, h2))
                {
                    result = true;
                    // Only records whose slot 3 is 1 react, and only against an actor of kind 8 in
                    // state 10 that has a target. Zeroing slots 8 and 9 clears the components
                    // steerEnemy writes.
                    if (movingObjects[j + 3] == 1)
                    {
                        if (obj.kind == 8 && obj.state == 10 && obj.targetIndex2 != -1)
                        {
                            actorList[i].setSequence(178, 1);
                            movingObjects[j + 8] = 0;
                            movingObjects[j + 9] = 0;
                        }
                    }
                    break;
                }
            }
            ++i;
        }
        return result;
    }

    /**
     * Returns the array offset of the record, not its number; the third record returns 40.
     */
    static int allocEffect(int i, int j)
    {
        int k;
        for (k = 0; k < dataTable.length; k += 20)
        {
            if (dataTable[k + 14] == 4)
            {
                initSpriteRecord(k, i, j);
                return k;
            }
        }
        // When no record is free, the record at offset ammoCount is unlinked and reused.
        k = ammoCount;
        unlinkEffect(ammoCount);
        initSpriteRecord(k, i, j);
        return k;
    }

    /**
     * Preloads a shorter fixed list from resource "/3" with the same single try block as
     * loadSpriteBank, so one failure skips the remaining calls but still sets cooldown.
     */
    static void loadEffectBank()
    {
        try
        {
            SoundChannelManager.preloadSound("/3", 1);
            SoundChannelManager.preloadSound("/3", 3);
            SoundChannelManager.preloadSound("/3", 6);
            SoundChannelManager.preloadSound("/3", 7);
            SoundChannelManager.preloadSound("/3", 20);
            SoundChannelManager.preloadSound("/3", 23);
            SoundChannelManager.preloadSound("/3", 24);
            SoundChannelManager.preloadSound("/3", -1);
        }
        catch (Exception e)
        {

        }
        cooldown = 500;
    }

    static void drawWeaponSprite(int i, int nX, int ny)
    {
        // Fields 4 and 1 of the entry select what bannerImage draws; fields 2 and 3 give the
        // position before the offset is added.
        bannerImage.drawFrame(graphics, levelData[i + 4], levelData[i + 1], levelData[i + 2] + nX, levelData[i + 3] + ny, 0);
    }

    /**
     * Each unload has its own try block, so a failure on one id does not stop ids 0 to 39 from
     * being attempted.
     */
    static void unloadAllSprites()
    {
        for (int i = 0; i < 40; ++i)
        {
            try
            {
                SoundChannelManager.unloadSound(i);
            }
            catch (Exception e)
            {

            }
        }
    }

    /**
     * Turns the moving object at offset a1 toward the player by at most one heading step per call
     * and updates its velocity components and sprite sequence. Headings run on a 256-unit circle
     * in steps of 16.
     */
    static void steerEnemy(int a1, int enemyIdx)
    {
        int x1;
        int y1;
        int x2h;
        int y2h;
        int a2;
        int x1g = SoundChannelManager.getLayerX(3);
        int y1g = SoundChannelManager.getLayerY(3);
        // Subtracting the layer 3 scroll puts the object in the same coordinate space as the
        // player position it is compared with.
        x1 = toInt(movingObjects[a1 + 4]) - x1g;
        y1 = toInt(movingObjects[a1 + 5]) - y1g;
        x2h = toInt(player.posX);
        y2h = toInt(player.posY);
        if ((a2 = toInt(computeAngle(x2h - x1, y2h - y1))) % 16 != 0)
        {
            // Snaps the angle to the player down to a multiple of 16; for example, 37 becomes 32.
            a2 = a2 / 16 * 16;
        }
        // Unpacks slot 10: the low 16 bits pick the frameData2 row and the high bits pick the
        // column where this object's data starts.
        int a3 = 0xFFFF & movingObjects[a1 + 10];
        int a4 = movingObjects[a1 + 10] >> 16;
        // Column +0 holds the speed as an unsigned byte, 0 to 255.
        int a5 = frameData2[a3][a4 + 0] & 0xFF;
        // The current heading is recovered from the sprite's sequence. With a base sequence of 40
        // in column +2 and a current sequence of 43, the heading is (43 - 40) * 16 = 48.
        int a6 = (actorList[enemyIdx].getSequence() - frameData2[a3][a4 + 2]) * 16;
        if (a2 != a6)
        {
            // Turn one step toward the player, on the side given by the cross product
            int d = crossProduct(x1, y1, x1 + toInt(sinTable(a6) * a5), y1 + toInt(cosTable(a6) * a5), x2h, y2h);
            a2 = d < 0 ? a6 + 16 : a6 - 16;
            a2 %= 256;
        }
        // The speed is applied along the final heading, so the sin and cos components always match
        // the sequence chosen below.
        movingObjects[a1 + 8] = sinTable(a2) * a5;
        movingObjects[a1 + 9] = cosTable(a2) * a5;
        byte b = frameData2[a3][a4 + 2];
        // The sequence is the base plus the heading step; a heading of 64 on base 40 shows
        // sequence 44.
        setSpriteState(a1, enemyIdx, a2 / 16 + b);
    }

    /**
     * Draws the entry's sprite as a horizontal gauge filled to gaugePercent. The clip set here is
     * not restored in this method; drawLevelObjects restores the saved clip after each entry.
     */
    static void drawRotatedSprite(int i, int nX, int ny)
    {
        if (!hidden)
        {
            SoundChannelManager slot = actorTable[levelData[i + 1]];
            slot.setPosition(slot.posX + nX, slot.posY + ny);
            // This drawFrame overload takes Actor.hitBox, and the following lines read it back as
            // left, top, right and bottom. For a 40-pixel-wide frame at 75 percent, the clip is 30
            // pixels wide.
            bannerImage.drawFrame(Actor.hitBox, slot.getSequence(), slot.getIndex(), slot.posX + nX, slot.posY + ny, 0);
            int left = Actor.hitBox[0];
            int top = Actor.hitBox[1];
            int width = Actor.hitBox[2] - left;
            int height = Actor.hitBox[3] - top;
            // Clip the sprite to the gauge's filled percentage
            setClip(left, top, gaugePercent * width / 100, height);
            slot.paint();
            slot.setPosition(slot.posX - nX, slot.posY - ny);
        }
        return;
    }

    /**
     * Returns the boxShapes offset of the item to target from the given point, or -1 when no
     * candidate lies inside the view. Items at or above the point (objY <= playerY) are preferred
     * over items below it.
     */
    static int findNearestItem(int playerX, int playerY)
    {
        int count;
        int i = 0;
        int bestDist = 65535;
        int bestIdx = -1;
        // Both corners are the same point, and the indices of the matching entries come back in
        // spriteOrder.
        count = collectCellData(objectTiles, playerX, playerY, playerX, playerY, boxShapes);
        while (i < count)
        {
            short idx = spriteOrder[i];
            int objX = boxShapes[idx + 3];
            int objY = boxShapes[idx + 4];
            if (isInsideView(objX, objY))
            {
                int absDx = playerX - objX < 0 ? -(playerX - objX) : playerX - objX;
                int absDy = playerY - objY < 0 ? -(playerY - objY) : playerY - objY;
                int dist = absDx * absDx + absDy * absDy;
                // The first visible candidate is always taken. A later one replaces it when it is
                // closer and not below the point, or when the current best is below and the new
                // one is not. With the point at y 100 and the best at y 120, a far candidate at y
                // 90 still wins. Among candidates that are all below, the first one stays.
                if (bestIdx == -1 || (dist < bestDist && objY <= playerY) || (boxShapes[bestIdx + 4] > playerY && objY <= playerY))
                {
                    bestDist = dist;
                    bestIdx = idx;
                }
            }
            ++i;
        }
        return bestIdx;
    }

    static void clearScriptCache()
    {
        eventQueue = null;
        return;
    }

    /**
     * Paints the sprite selected by field 5 only when getLayerIndexOf finds field 6; the offset is
     * applied and then undone around the paint.
     */
    static void drawOptionalSprite(int i, int nX, int ny)
    {
        SoundChannelManager slot = actorTable[levelData[i + 5]];
        if (getLayerIndexOf(levelData[i + 6]) != -1)
        {
            slot.setPosition(slot.posX + nX, slot.posY + ny);
            slot.paint();
            slot.setPosition(slot.posX - nX, slot.posY - ny);
        }
        return;
    }

    /**
     * Draws each cell item found around (nX, ny) at its position minus that offset, picking the
     * animation from its state field at +6. Frame indices advance once every 4 ticks and wrap at
     * the animation length; tick 30 with a length of 6 gives 30 / 4 = 7 and 7 % 6 = 1.
     */
    static void drawBonusEffects(int nX, int ny)
    {
        int k;
        short idx;
        ImageSet img = widgets[4];
        int anim7Len = img.getAnimLength(7);
        int anim8Len = img.getAnimLength(8);
        int anim18Len = img.getAnimLength(18);
        int frame7 = frameCount / 4 % anim7Len;
        int frame8 = frameCount / 4 % anim8Len;
        int frame18 = fadeAlpha / 4 % anim18Len;
        int count = collectCellData(objectTiles, nX, ny, nX, ny, boxShapes);
        for (k = 0; k < count; ++k)
        {
            idx = spriteOrder[k];
            int objX = boxShapes[idx + 3] - nX;
            int objY = boxShapes[idx + 4] - ny;
            // The item the player targets while in state 19 is highlighted, and that check comes
            // before any state-based drawing.
            if (Actor.targetIndex == idx && player.state == 19)
            {
                img.drawFrame(graphics, 8, frame8, objX, objY, 0);
                continue;
            }
            if (boxShapes[idx + 6] == 0)
            {
                img.drawFrame(graphics, 7, frame7, objX, objY, 0);
                drawCursor(objX, objY);
                continue;
            }
            if (boxShapes[idx + 6] == 1)
            {
                img.drawFrame(graphics, 17, frame8, objX, objY, 0);
                continue;
            }
            // State 2 shows one frame with a level-dependent palette and moves straight to state
            // 3. The palette goes back to 0 so that later draws with this image set are
            // unaffected.
            if (boxShapes[idx + 6] == 2)
            {
                if (levelIndex == 4 || levelIndex == 5)
                {
                    img.setPalette(1);
                }
                else
                {
                    img.setPalette(3);
                }
                img.drawFrame(graphics, 17, frame8, objX, objY, 0);
                img.setPalette(0);
                boxShapes[idx + 6] = 3;
                continue;
            }
            // State 3 plays animation 18 driven by the shared fadeAlpha. When its last frame
            // shows, the item returns to state 0 and the counter restarts for all items.
            if (boxShapes[idx + 6] == 3)
            {
                img.drawFrame(graphics, 18, frame18, objX, objY, 0);
                if (frame18 == img.getAnimLength(18) - 1)
                {
                    boxShapes[idx + 6] = 0;
                    fadeAlpha = 0;
                }
            }
        }
        ++fadeAlpha;
        return;
    }

    /**
     * Draws the numeric value of the entry at i inside a clip box. Fields 3 and 4 give the box
     * origin, 5 and 6 its size, 7 the hudWidgets font, 8 the palette, 9 the alignment bits and 10
     * the minimum digit count.
     */
    static void drawTextLabel(int i, int nX, int ny)
    {
        int flags_ref = 0;
        int clipX = levelData[i + 3] + nX;
        int clipY = levelData[i + 4] + ny;
        setClip(clipX, clipY, levelData[i + 5], levelData[i + 6]);
        short alignFlags = levelData[i + 9];
        // Bit 1 moves the anchor to the box's horizontal centre and passes anchor flag 1 to
        // drawText; bit 2 does the same vertically with flag 2.
        if ((alignFlags & 1) != 0)
        {
            clipX += levelData[i + 5] / 2;
            flags_ref |= 1;
        }
        if ((alignFlags & 2) != 0)
        {
            clipY += levelData[i + 6] / 2;
            flags_ref |= 2;
        }
        int valueOf_ref = getValueOf(i);
        int padLen = 0;
        int padCount = levelData[i + 10];
        String padStr = "";
        // Left-pad the value with zeros up to the configured digit count
        if (padCount > 0)
        {
            padLen = 0;
            int t = valueOf_ref;
            // Counts the digits of the value, and the zeros added are the configured count minus
            // that; value 42 with a count of 5 draws "00042". A value with more digits than the
            // count gets no zeros.
            while (t > 0)
            {
                ++padLen;
                t /= 10;
            }
            padCount -= padLen;
            for (int j = 0; j < padCount; ++j)
            {
                padStr = new StringBuffer().append(padStr).append("0").toString();
            }
        }
        String numStr = new StringBuffer().append(padStr).append(String.valueOf(valueOf_ref)).toString();
        ImageSet widget = hudWidgets[levelData[i + 7]];
        widget.setPalette(levelData[i + 8]);
        widget.drawText(graphics, numStr, clipX, clipY, flags_ref, true);
        return;
    }

    static void clearLevelCache()
    {
        levelCache = null;
        return;
    }

    public static void updatePathLength(int nX, int ny)
    {
        // Stores how many zoneTable entries collectCellData reports for the point, with pathData
        // as the entry table.
        pathLength = collectCellData(zoneTable, nX, ny, nX, ny, pathData);
        return;
    }

    /**
     * Draws the levelData entries from levelData[i] up to levelData[i + 1], shifted by (nX, ny).
     * Nothing is drawn when the offset lies outside the screen.
     */
    static void drawLevelObjects(int i, int nX, int ny)
    {
        if (nX < 0 || nX > getScreenWidth() || ny < 0 || ny > getScreenHeight())
        {
            return;
        }
        int savedClipX = getClipX();
        int savedClipY = getClipY();
        int savedClipW = getClipWidth();
        int savedClipH = getClipHeight();
        short end = levelData[i + 1];
        // Each step skips opcodeSizes[tag] shorts, so tags with no case here (3, 5 and others) are
        // still stepped over correctly.
        for (int pos = levelData[i]; pos < end; pos += opcodeSizes[levelData[pos]])
        {
            short tag = levelData[pos];
            switch (tag) {
                case 0:
                    // Field 10 decides whether an entity follows the path scroll. A value of 1
                    // draws it with pathOffset only when one of the three 7-short records at
                    // currentEntry links to it through field 6; for k = 2 that link is read at
                    // currentEntry + 20. A value of 3 adds one indirection through field 2 of the
                    // linked entry. Any other value draws it normally.
                    if (levelData[pos + 10] == 1)
                    {
                        int k = 0;
                        while (k < 3)
                        {
                            if (pos == levelData[currentEntry + k * 7 + 6])
                            {
                                drawEntity(pos, nX, pathOffset + ny);
                            }
                            ++k;
                        }
                    }
                    else
                    {
                        if (levelData[pos + 10] == 3)
                        {
                            int k = 0;
                            while (k < 3)
                            {
                                if (pos == levelData[levelData[currentEntry + k * 7 + 6] + 2])
                                {
                                    drawEntity(pos, nX, pathOffset + ny);
                                }
                                ++k;
                            }
                        }
                        else
                        {
                            drawEntity(pos, nX, ny);
                        }
                    }
                    break;
                case 1:
                    drawHud(pos, nX, ny);
                    break;
                case 2:
                    // A trigger is drawn only while selectedIndex is 6, and it is skipped when the
                    // jumpTarget entry's field 1 is 2 while this entry's field 1 is 0.
                    if (levelData[jumpTarget + 1] != 2 || levelData[pos + 1] != 0)
                    {
                        if (selectedIndex == 6)
                        {
                            drawTrigger(pos, nX, ny);
                        }
                        break;
                    }
                    break;
                case 4:
                    drawWeaponSprite(pos, nX, ny);
                    break;
                case 6:
                    drawRotatedSprite(pos, nX, ny);
                    break;
                case 7:
                    // A sprite whose linked entry (field 6) follows the path is drawn only when it
                    // lies inside the 21-short block of the three records at currentEntry, and it
                    // then gets pathOffset as well.
                    if (levelData[levelData[pos + 6] + 10] == 1)
                    {
                        if (pos >= currentEntry && pos < currentEntry + 21)
                        {
                            drawOptionalSprite(pos, nX, pathOffset + ny);
                        }
                    }
                    else
                    {
                        drawOptionalSprite(pos, nX, ny);
                    }
                    break;
                case 8:
                    drawTextLabel(pos, nX, ny);
                    break;
            }
            // Restoring the saved clip after every entry keeps the clipping set by drawTextLabel
            // or drawRotatedSprite from cutting into later entries.
            setClip(savedClipX, savedClipY, savedClipW, savedClipH);
        }
    }

    /**
     * Returns zone, drag and timer state to its starting values, with -1 meaning no zone, no axis
     * lock and no hit flags.
     */
    static void resetPlayState()
    {
        activeZone = -1;
        mapWidthTiles = 0;
        mapHeightTiles = 0;
        bonusIndex = 0;
        verticalDragState = 0;
        horizontalDragVelocity = 0;
        verticalDragVelocity = 0;
        dragAxisLock = -1;
        playHitState = -1;
        zoneModeFlag = 0;
        timerTicks = 0;
        sceneCounter = 0;
        return;
    }

    // Advances every script stream of the given group by one tick
    public static void runScripts(int n, int globalTime)
    {
        // zone_ref is the group's tick before the increment; every start time in the streams is
        // compared with it.
        if (eventSlots[n] >= 0)
        {
            byte[][] entries_ref = eventTable[n];
            short zone_ref = eventSlots[n];
            eventSlots[n] = (short) (zone_ref + 1);
            // Stays 1 only if every stream of the group has finished this tick; any stream with
            // data left clears it.
            int freeSlot = 1;
            Actor targetActor = null;
            for (int ei = 0; ei < entries_ref.length; ++ei)
            {
                int handleIdx = -1;
                byte[] script_ref = entries_ref[ei];
                // Finished streams are skipped entirely, so they neither move nor release anything
                // again.
                if (cellOffsets[n][ei] < script_ref.length - 2)
                {
                    // Stream header: kind, owner byte, then an optional owner key
                    int pos = 0;
                    int opcode = script_ref[pos++];
                    int owner_ref = script_ref[pos++];
                    SoundChannelManager targetSprite = null;
                    Actor owner = null;
                    int ownerActor = -1;
                    switch (opcode)
                    {
                        case 0:
                        case 1:
                            break;
                        // Kind 2 binds the stream to an Actor found by its 2-byte key. Kind 3
                        // binds it to a pooled sprite owned by the stream index ei, which is
                        // claimed on first use. Kinds 0 and 1 read no key.
                        case 2:
                            ownerActor = GameEngine.readShort(script_ref, pos);
                            pos += 2;
                            owner = Actor.findByKey(ownerActor);
                            break;
                        case 3:
                            ownerActor = GameEngine.readShort(script_ref, pos);
                            targetSprite = findActorByOwner(ei, ownerActor);
                            handleIdx = indexOfHandle(ei);
                            pos += 2;
                            break;
                    }
                    // A command block starts with a 2-byte start time and a 1-byte command count,
                    // then the commands themselves.
                    int lifetime_ptr = cellOffsets[n][ei];
                    int startTime = GameEngine.readShort(script_ref, lifetime_ptr);
                    lifetime_ptr += 2;
                    int cmdCount = script_ref[lifetime_ptr++];
                    pos = lifetime_ptr;
                    int targetX = 0;
                    int targetY = 0;
                    int targetTime = -1;
                    int ci = 0;
                    while (ci < cmdCount)
                    {
                        int cmdByte = script_ref[pos++];
                        if (cmdByte >= 100)
                        {
                            // Commands numbered 100 and above are handled elsewhere, and the
                            // return value is the number of bytes they consumed.
                            pos += computeSpriteSpeedOp(cmdByte, script_ref, pos, zone_ref, startTime, owner);
                        }
                        else
                        {
                            switch (cmdByte)
                            {
                                case 11:
                                case 12:
                                case 21:
                                case 31:
                                case 41:
                                    int dataX = GameEngine.readShort(script_ref, pos);
                                    pos += 2;
                                    int dataY = GameEngine.readShort(script_ref, pos);
                                    // Commands 11 and 12 shift y by 60 and wrap the result back
                                    // into the short range.
                                    if (cmdByte == 11 || cmdByte == 12)
                                    {
                                        dataY += 60;
                                        dataY = (short) dataY;
                                    }
                                    pos += 2;
                                    // A target is only taken while the block's start time has not
                                    // yet passed, so the movement below spreads over the ticks
                                    // that remain. Command 12 centres the target on screen; x 500
                                    // on a 240-wide screen gives 380. Both 11 and 12 are then
                                    // clamped to the scroll range of layer 3.
                                    if (zone_ref <= startTime)
                                    {
                                        if (cmdByte == 12)
                                        {
                                            targetX = dataX - Screen.screenWidthValue / 2;
                                            targetY = dataY - Screen.screenHeightValue / 2;
                                        }
                                        else
                                        {
                                            targetX = dataX;
                                            targetY = dataY;
                                        }
                                        if (cmdByte == 11 || cmdByte == 12)
                                        {
                                            targetX = clamp(targetX, 0, SoundChannelManager.getLayerPixelWidth(3) - Screen.screenWidthValue);
                                            targetY = clamp(targetY, 0, SoundChannelManager.getLayerPixelHeight(3) - Screen.screenHeightValue);
                                        }
                                        targetTime = startTime;
                                    }
                                    // For kind 3, a block starting at tick 0 also sets the
                                    // sprite's starting position directly on the group's first
                                    // tick.
                                    if (opcode == 3 && zone_ref == 0 && startTime == 0)
                                    {
                                        setPairValue(handleIdx, dataX, dataY);
                                    }
                                    break;
                                case 23:
                                case 43:
                                    if (startTime <= zone_ref)
                                    {
                                        int flagId = GameEngine.readInt(script_ref, pos);
                                        if (owner != null)
                                        {
                                            owner.setFlag(flagId);
                                        }
                                        else
                                        {
                                            setLayerFlag(handleIdx, flagId, false);
                                        }
                                    }
                                    pos += 4;
                                    break;
                                case 22:
                                case 32:
                                case 42:
                                    if (startTime <= zone_ref)
                                    {
                                        // Read as an unsigned byte, so a stored -56 becomes 200.
                                        int animId = script_ref[pos];
                                        if (animId < 0)
                                        {
                                            animId += 256;
                                        }
                                        if (owner == null && targetSprite != null)
                                        {
                                            targetSprite.setSequence(animId, -1);
                                        }
                                        else
                                        {
                                            owner.setAnimation(animId);
                                        }
                                    }
                                    ++pos;
                                    break;
                                case 34:
                                case 35:
                                case 36:
                                    // 34 to 36 read an actor key and then fall through into 37 to
                                    // 39.
                                    ownerActor = GameEngine.readShort(script_ref, pos);
                                    pos += 2;
                                    targetActor = Actor.findByKey(ownerActor);
                                case 37:
                                case 38:
                                case 39:
                                    // 34 and 37 read one argument, 35 and 38 read two, 36 and 39
                                    // read three; arguments that are not read stay -1.
                                    int argCount = (cmdByte - 34) % 3 + 1;
                                    int triggerIdx;
                                    int interval = triggerIdx = -1;
                                    int triggerTime = -1;
                                    if (argCount >= 1)
                                    {
                                        triggerIdx = GameEngine.readShort(script_ref, pos);
                                        pos += 2;
                                    }
                                    if (argCount >= 2)
                                    {
                                        interval = GameEngine.readShort(script_ref, pos);
                                        pos += 2;
                                    }
                                    if (argCount >= 3)
                                    {
                                        triggerTime = GameEngine.readShort(script_ref, pos);
                                        pos += 2;
                                    }
                                    // If the key named an existing actor, the reference is only
                                    // cleared and nothing is triggered. Otherwise the event fires
                                    // only on the exact start tick.
                                    if (targetActor != null)
                                    {
                                        targetActor = null;
                                    }
                                    else if (startTime == zone_ref)
                                    {
                                        triggerEvent(triggerIdx, interval, triggerTime, argCount);
                                    }
                                    break;
                                case 24:
                                case 44:
                                    if (startTime <= zone_ref)
                                    {
                                        int flagId = GameEngine.readInt(script_ref, pos);
                                        if (owner != null)
                                        {
                                            owner.clearFlag(flagId);
                                        }
                                        else
                                        {
                                            setLayerFlag(handleIdx, flagId, true);
                                        }
                                    }
                                    pos += 4;
                                    break;
                            }
                        }
                        ++ci;
                    }
                    // Both branches advance, so the read offset moves past the block only once its
                    // start time has been reached. A block that starts in the future is read again
                    // on each tick until then.
                    if (startTime == zone_ref)
                    {
                        cellOffsets[n][ei] = pos;
                    }
                    else if (startTime < zone_ref)
                    {
                        cellOffsets[n][ei] = pos;
                    }
                    if (cellOffsets[n][ei] < script_ref.length - 2)
                    {
                        freeSlot = 0;
                    }
                    else if (opcode == 3)
                    {
                        releaseObject(ownerActor);
                    }
                    // Move a share of the remaining distance toward the target each tick
                    if (targetTime >= 0)
                    {
                        if (opcode == 1)
                        {
                            // Each tick moves (target - current) / (ticks left + 1). From 100 to
                            // 160 with targetTime 10 at tick 8, that is 60 / 3 = 20 now. On the
                            // target tick the divisor is 1, so the value lands exactly.
                            targetCameraX += toFixed((targetX - toInt(cameraX2)) / (targetTime - zone_ref + 1));
                            targetCameraY += toFixed((targetY - toInt(cameraY2)) / (targetTime - zone_ref + 1));
                            advanceZone();
                        }
                        else if (targetSprite != null)
                        {
                            moveSpriteTowards(handleIdx, targetX, targetY, targetTime, zone_ref);
                        }
                        else
                        {
                            owner.posX += toFixed((targetX - toInt(owner.posX)) / (targetTime - zone_ref + 1));
                            owner.posY += toFixed((targetY - toInt(owner.posY)) / (targetTime - zone_ref + 1));
                            // The previous position is overwritten with the new one as well.
                            owner.prevX = owner.posX;
                            owner.prevY = owner.posY;
                        }
                    }
                }
            }
            // A group restarts once all its streams have finished or a retry was requested;
            // switchUsed is cleared along with retryFlag.
            if (freeSlot != 0 || retryFlag)
            {
                retryFlag = false;
                if (switchUsed)
                {
                    switchUsed = false;
                }
                restartLevel(n);
            }
        }
        return;
    }

    /**
     * Claims the first free pool slot for the handle, binds it to widgets[typeIdx] and resets its
     * state to 0. It returns null when every slot is owned.
     */
    public static SoundChannelManager acquireActor(int handle, int typeIdx)
    {
        SoundChannelManager actor;
        for (int i = 0; i < actorOwner.length; ++i)
        {
            if (actorOwner[i] == -1)
            {
                actorOwner[i] = handle;
                actorPool[i].setSource(widgets[typeIdx]);
                actorState[i] = 0;
                actor = actorPool[i];
                return actor;
            }
        }
        actor = null;
        return actor;
    }

    static void updateHud()
    {
        // A pending state takes effect on this call, and that state's logic first runs on the next
        // call.
        if (pendingGameState != -1)
        {
            gameState2 = pendingGameState;
            pendingGameState = -1;
        }
        else
        {
            switch (gameState2)
            {
                case 0:
                    clearTimers();
                    break;
                case 3:
                    if (!Actor.scrollPaused)
                    {
                        // The camera scrolls up at camTargetX per second scaled by the frame time:
                        // 60 units per second over a 50 ms frame moves 3 units. Draining adds
                        // drainBonus on top, and the result never goes below 0.
                        cameraY2 -= camTargetX * frameTime / 1000;
                        if (player.isDraining())
                        {
                            cameraY2 -= drainBonus * frameTime / 1000;
                        }
                        if (cameraY2 < 0)
                        {
                            cameraY2 = 0;
                        }
                        if (levelIndex == 6)
                        {
                            // On level 6, scrollLimitY advances at half the scroll rate and wraps
                            // at cycleLenB. Once the camera reaches the top, scrollLimitX keeps
                            // advancing at the full rate and wraps at baseY.
                            scrollLimitY += toInt(camTargetX * frameTime / 2000);
                            if (scrollLimitY >= cycleLenB)
                            {
                                scrollLimitY = 0;
                            }
                            if (cameraY2 == 0)
                            {
                                scrollLimitX += toInt(camTargetX * frameTime / 1000);
                                if (scrollLimitX >= baseY)
                                {
                                    scrollLimitX = 0;
                                }
                            }
                        }
                    }
                    break;
            }
        }
        SoundChannelManager.setLayerOffset(3, toInt(cameraX2), toInt(cameraY2));
        // In mode 1 the layers are placed separately, and layer 3 is set to the camera position
        // last so that its final offset is the camera's. In any other mode, layers 0 to 2 follow
        // the camera one to one.
        if (modeIndex == 1)
        {
            if (levelIndex == 6)
            {
                SoundChannelManager.setLayerOffset(1, toInt(cameraX2), cycleLenB - scrollLimitY);
            }
            else
            {
                placeEntity(1, SoundChannelManager.getLayerPixelWidth(1) - getScreenWidth(), SoundChannelManager.getLayerPixelHeight(1) / 2);
            }
            placeEntity(3, SoundChannelManager.getLayerPixelWidth(3) - getScreenWidth(), SoundChannelManager.getLayerPixelHeight(3) - getScreenHeight());
            SoundChannelManager.setLayerOffset(3, toInt(cameraX2), toInt(cameraY2));
        }
        else
        {
            SoundChannelManager.setLayerOffset(0, toInt(cameraX2), toInt(cameraY2));
            SoundChannelManager.setLayerOffset(1, toInt(cameraX2), toInt(cameraY2));
            SoundChannelManager.setLayerOffset(2, toInt(cameraX2), toInt(cameraY2));
        }
        return;
    }

    static void drawGlyphs(int i)
    {
        // Removes node i from the linked list kept in objectBoxes and objectLinks.
        unlinkNode(objectBoxes, objectLinks, i);
        return;
    }

    /**
     * Returns the pooled sprite already owned by ownerId, so repeated calls on each tick give back
     * the same sprite. Only when there is none is a new one acquired with actorId as its widget
     * index, and the result is null when the pool is full.
     */
    public static SoundChannelManager findActorByOwner(int ownerId, int actorId)
    {
        SoundChannelManager n;
        for (int i = 0; i < actorOwner.length; ++i)
        {
            if (actorOwner[i] == ownerId)
            {
                n = actorPool[i];
                return n;
            }
        }
        n = acquireActor(ownerId, actorId);
        return n;
    }

    // Names the game calls these by
    static void setEffectParam(int base, int offset, int value) { setEmitterValue(base, offset, value); }
    static void setSpriteField(int base, int offset, int value) { setEmitterValue(base, offset, value); }
    static void setCellField(int base, int offset, int value) { setEmitterValue(base, offset, value); }
    static void setParam(int base, int offset, int value) { setEmitterValue(base, offset, value); }
    static void setAttr(int base, int offset, int value) { setEmitterValue(base, offset, value); }
    static void setEmitterParam(int base, int offset, int value) { setEmitterValue(base, offset, value); }
    static void sendKeyEvent(final int unused, int soundId, final boolean looping, final int intensity) { playSound(unused, soundId, looping, intensity); }
    static void sendEvent(final int unused, int soundId, final boolean looping, final int intensity) { playSound(unused, soundId, looping, intensity); }
    static void sendServiceCommand(int id) { stopSound(id); }
    public static boolean isReleasedIn(int left, int top, int right, int bottom) { return isTouchInRect(left, top, right, bottom); }
    public static boolean isPressedIn(int x1, int y1, int x2, int y2) { return isPointerInside(x1, y1, x2, y2); }
    public static boolean isHeldIn(int left, int top, int right, int bottom) { return isPressInRect(left, top, right, bottom); }
    static int mapIndex(int index) { return getRankFor(index); }
    static void setNodeState(int idx_next_state, int non_entry_value) { setStateIndex(idx_next_state, non_entry_value); }
    static void setEntryState(int idx_next_state, int non_entry_value) { setStateIndex(idx_next_state, non_entry_value); }
    static void setItemHighlight(int idx_next_state, int non_entry_value) { setStateIndex(idx_next_state, non_entry_value); }
    static void finishEffect(int index) { linkEffect(index); }
    static void commitEffect(int index) { linkEffect(index); }
    static void startEmitter(int index) { linkEffect(index); }
    static void startEffect(int index) { linkEffect(index); }
    public static void resetTouchState() { resetPointers(); }
    public static void clearTouches() { resetPointers(); }
    public static void clearTouchState() { resetPointers(); }
    static int collideWithMap() { return findSpawnPath(); }
    static void changeState(int keyCode) { onKeyAction(keyCode); }
    public static int getTileType(int index) { return getTriggerState(index); }
    public static int getTileParam(int index) { return getTriggerParam(index); }
    static int toRow(int value) { return toTileY(value); }
    public static void stopEffect(int id) { releaseBinding(id); }
    public static void updateEffect(int sprite, int x, int y) { updateBannerById(sprite, x, y); }
    static void freeEffect(int index) { flagEffectDone(index); }
    static void releaseEffect(int index) { flagEffectDone(index); }
    static int toColumn(int value) { return toTileX(value); }
    public static void setAction(int key, int action) { onKeyEvent(key, action); }
    public static void onHintTouch(int key, int action) { onKeyEvent(key, action); }
    static void configureCamera(final int frame, final int anchor, final int width, final int height) { setViewport(frame, anchor, width, height); }
    public static boolean isAreaOverlapping(int x, int y, int width, int height) { return isPressInArea(x, y, width, height); }
    static void queueEvent(final int btn1, final int btn2, final boolean enable) { setHighlight(btn1, btn2, enable); }
    static void setSoftkeys(final int btn1, final int btn2, final boolean enable) { setHighlight(btn1, btn2, enable); }
    static void advanceCinematic(final int btn1, final int btn2, final boolean enable) { setHighlight(btn1, btn2, enable); }
    public static boolean isPointerActive() { return hasDragPointer(); }
    public static boolean isPointerTapped() { return hasPointer2(); }

    // Members the game's pieces use

    /** Turns the sound setting on or off: isSoundEnabled reads it, saveAvatarData stores it. */
    static void setNeedsRedraw(boolean enabled) {
        soundEnabled = enabled;
    }

    /**
     * Enemy health multiplier per difficulty (selectedIndex3). The values are placeholders: the
     * pieces only show that the table is multiplied by the base health.
     */
    static final int[] difficultyScales = { 1, 2, 3 };

    /** Milliseconds the title bar stays down (drawMeter counts it down); 0 or less: expired. */
    static int timeoutMs;

    /** A throttled vibration; playSoundThrottled is that routine. */
    static void vibrate(int millis) { playSoundThrottled(millis); }

    /** Requests a switch to another game state; onKeyAction is that request. */
    static void setGameState(int state) { onKeyAction(state); }

    /** The hit mode that goes with a vibration (8 with 150 ms, 10 with 250 ms); setMode sets it. */
    static void playSfx(int mode) { setMode(mode); }

    /** Debug trace; nothing is logged. */
    static void logError(String message) { noopString(message); }

    /**
     * Overlap of two boxes, each given as x, y, width and height. Boxes that only touch do not
     * overlap.
     */
    static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /**
     * Boss health bar placement for drawBossBar: an 80 px bar (8 px high, drawn there) centred
     * 10 px below the top. The values are placeholders.
     */
    interface Hud {
        int barWidth = 80;
        int barX = (ScreenSize.screenWidthValue - barWidth) >> 1;
        int barY = 10;
    }

    /**
     * Sweeps moving record base of cellLists (+6/+7 position before this frame's move, +4/+5
     * position after it) with the bounds of enemySprites[sprite] through the map. True when it
     * hits something; counters2[2..3] then hold the spot where the sweep stopped.
     */
    static boolean stepEntity(int base, int sprite) {
        counters2[0] = cellLists[base + 6];
        counters2[1] = cellLists[base + 7];
        counters2[2] = cellLists[base + 4];
        counters2[3] = cellLists[base + 5];
        counters2[4] = counters2[2] - counters2[0];
        counters2[5] = counters2[3] - counters2[1];
        fillObjectBounds(enemySprites[sprite], hitBox, GameEngine.fromFixed(cellLists[base + 4]), GameEngine.fromFixed(cellLists[base + 5]));
        counters2[6] = hitBox[0];
        counters2[7] = hitBox[1];
        counters2[8] = hitBox[2];
        counters2[9] = hitBox[3];
        counters2[10] = 0;
        return findSpawnPath() != 0;
    }

    /** The id a menu or script record stands for (its +1 field), or -1 for no record. */
    static int resolveValue(int record) {
        return record < 0 ? -1 : levelData[record + 1];
    }

    // Other names the pieces call these by
    static int allocProjectile(int type, int x, int y, int speed, int direction, int owner) { return spawnEffect(type, x, y, speed, direction, owner); }
    static boolean isSolidAt(int x, int y) { return isSolidBelow(x, y); }
    static void drawItemList(final Graphics graphics, final int fillColor, final int borderColor) { drawTransition(graphics, fillColor, borderColor); }
    static void initSpriteRecord(int base, int x, int y) { initEmitter(base, x, y); }
    static boolean isPaused() { return isSoundEnabled(); }
    public static int getLayerSpriteIndex(int i) { return getLayerIndex(i); }
    static int hintIndexForY(int value) { return toTileY(value); }
    static boolean isBlocked(Actor actor) { return isGapAhead(actor); }
    static boolean isOverGap(Actor actor) { return isPlayerBlocked(actor); }
    static boolean isChannelBusy(int id) { return isSoundPlaying(id); }
    public static int getCommandArgSize(int i) { return getEntrySize(i); }
    static void initTileGrid() { buildIconGrid(); }
    public static void drawReverseCursor(int x, int y, int w, int h, int camX, int camY) { drawSlotMarker(x, y, w, h, camX, camY); }
    public static int getStringIdCount(int i) { return getLayerIndex(i); }
    static void integrateNode(int base, int dt) { advanceSprite(base, dt); }
    static void detachNode(int idx_slot) { unlinkSlot(idx_slot); }
    static int getSpeedAdjust(int address) { return getHelperX(address); }
    static void addNodeToList(int index) { linkEffect(index); }
    static void handleScriptOp2(int keyCode) { onKeyAction(keyCode); }
    public static void finishLayerSetup() { setupPlayerView(); }
    public static void updateEntities() { drawCinematics(); }
    public static boolean checkActionButtons() { return handleActionButtons(); }
    public void stateLoading(int eventId) { runUpdateEvent(eventId); }
    public void stateGame(int eventId) { runGameEvent(eventId); }
    public static void updateGameplay() { updateGame(); }
    static void showConfirmDialog(int messageId) { showMessage(messageId); }
    static void updateDialog() { updateMessageBox(); }
    public static void loadLevelStep(int var0) { runSceneCommand(var0); }
    public static void drawLayerOverlay(int z) { paintZone(z); }
    static void drawForeground() { drawEntities(); }
    void initialize() { initEngine(); }
    static void resetCooldown() { resetSelection(); }
    static void updateBonuses() { updateBonus(); }
    static int getEntryValue(int record) { return resolveValue(record); }
    static void onSelectionChanged() { findHighlightedItem(); }
    static void setSpriteState(int slot, int index, int sequence) { setLevelSpriteSequence(slot, index, sequence); }
    public static void hideHint(int id) { releaseBinding(id); }
    static boolean isCondition(int action) { return isInputMatching(action); }
    static int getScrollLimit(int idx_node, int value) { return findNodeWithValue(idx_node, value); }
    static int lookupEntry(int idx_node, int value) { return findNodeWithValue(idx_node, value); }
    static void checkCollisions(Actor actor) { resolveCollision(actor); }
    static void processRow(int[] values, int start, int value, int count) { fillInts(values, start, value, count); }
    static void fillPixelIndices(byte[] values, int start, int value, int count) { fillBytes(values, start, value, count); }
    static void fill(short[] values, int start, int value, int count) { fillShorts(values, start, value, count); }
    static int getEffectDefIndex(int value) { return pixelToTile(value); }
    static void loadHelperTable() { loadAnimTable(); }
    static int checkNodeHit(int col_object) { return findFirstHit(col_object); }
    public static int readNibble(int index) { return getNibble(index); }
    static void setMenu(final int unused, int soundId, final boolean looping, final int intensity) { playSound(unused, soundId, looping, intensity); }
    public void stateLevelSelect(int eventId) { runMenuEvent(eventId); }
    public void stateTitleMenu(int eventId) { runSaveEvent(eventId); }
    static void processInput() { updateCursor(); }
    static void showDialog(final int textId, final int duration, final boolean blocking, final int x, final int y) { showMessage(textId, duration, blocking, x, y); }
    static void advancePlayerTile(Actor actor) { hitRightWall(actor); }
    static void allocatePathBuffer(Actor actor) { hitCeiling(actor); }
    static void drawLink(int fromNode, int toNode, int offsetX, int offsetY, int color, int style) { drawNodeLink(fromNode, toNode, offsetX, offsetY, color, style); }
    static void spawnHelpers(int count) { spawnDrops(count); }
    static boolean processInput(boolean cancel) { return updateState(cancel); }
    static void unlinkObject(short[] grid, Actor actor) { unlinkActor(grid, actor); }
    static int findGridCell(short grid[], int x, int y) { return cellIndexAt(grid, x, y); }
    static int cellIndex(short grid[], int x, int y) { return cellIndexAt(grid, x, y); }
    static void updateObjectState(int chain, int step) { updateChain(chain, step); }
    static void loadLevel(String text) { setInfoText(text); }
    public static void loadDialogImage(int i) { ensureDialog(i); }
    static ImageSet createSprite(final int resId, final int mask, final boolean prep, final boolean useFrames) { return loadDefaultSprite(resId, mask, prep, useFrames); }
    static String formatWith(final String pattern, final String arg) { return formatWithArg(pattern, arg); }
    static int getValueOf(int i) { return readShortAt(i); }
    public static void moveSpriteTowards(int index, int targetX, int targetY, int duration, int elapsed) { easePoint(index, targetX, targetY, duration, elapsed); }
    public static int runTimelineAt(int scriptId, int unused, int time, Actor actor, int offset) { return runScript(scriptId, unused, time, actor, offset); }
    static void readObjectRecord(byte[] data, int offset, int node, int yOffset, int param) { loadZoneNode(data, offset, node, yOffset, param); }
    static void clearPendingRedraw() { clearRedrawFlag(); }
    static void freeCell(int idx_object) { freeObject(idx_object); }
    public static void drawEventBars() { drawCinematicBars(); }
    static void drawSkipPrompt(int textId, int iconFrame, int layout) { drawDialogBox(textId, iconFrame, layout); }
    static void paintSoftkeys(final Graphics g) { drawHud(g); }
    void loadSettings() { loadAvatarData(); }
    static void releaseSlot(short[] grid, short[] nodes, int node) { unlinkNode(grid, nodes, node); }
    public static void updateLayers() { updateParallax(); }
    public static void updateTriggers() { runTriggers(); }
    static void drawBonuses() { drawBonusValues(); }
    static int dataTableIndex(int value) { return pixelToTile(value); }
    static void dispatchCommand() { runPendingAction(); }
    static int cellDistance(int endIndex, int index) { return sumChain(endIndex, index); }
    static void tickEntity(Actor actor) { resolveCollision(actor); }
    static boolean isOptionEnabled(int flag) { return hasStateFlag(flag); }
    static void advancePlayerX(Actor actor) { hitLeftWall(actor); }
    public static boolean isInsideView(int x, int y) { return isOnScreen(x, y); }
    static boolean queryService(int id) { return isSoundPlaying(id); }
    static int checkServiceFlag(int id) { return getSoundState(id); }
    static void setItems(final int menu, final int[] entries, final int visibleRows) { setMenuEntries(menu, entries, visibleRows); }
    static void setMenu(final int menu, final int[] entries, final int visibleRows) { setMenuEntries(menu, entries, visibleRows); }
    static void resetInputState() { resetInputSlots(); }
    static void resetCounters() { resetTimers(); }
    public static void drawMenuEntry(int y) { drawMenuItem(y); }
    public static void redraw() { render(); }
    public static void paintRetry() { paintGameplay(); }
    static void linkObject(short[] grid, Actor actor, int cell) { linkActor(grid, actor, cell); }
    static void releaseSlot(int idx_object) { freeObject(idx_object); }
    static void detachEntity(int idx_slot) { freeSlot(idx_slot); }
    static int computeSpriteSpeedOp(int command, byte[] data, int offset, int time, int keyTime, Actor actor) { return runScriptCommand(command, data, offset, time, keyTime, actor); }
    public static int getCommandSize(int i) { return getEntrySize(i); }
    public static void setLevelMode(int i) { setMode(i); }
    static void resetCameraState() { resetPlayState(); }
    public static void loadTileData() { loadLayerMasks(); }
    static int queryZones(final short[] info, final int x1, final int y1, final int x2, final int y2, final short[] links) { return collectCellData(info, x1, y1, x2, y2, links); }
    static int collectObjectsInRect(final short[] info, final int x1, final int y1, final int x2, final int y2, final short[] links) { return collectCellData(info, x1, y1, x2, y2, links); }
    static void updateProjectile(int offset) { updatePickupFlight(offset); }
    public static boolean isRangeTouched(int i, int j, int k, int l) { return intersectsRect(i, j, k, l); }
    static int allocateNode(short grid[], int x, int y) { return cellIndexAt(grid, x, y); }
    static int vectorLength(int dx, int dy) { return approxDistance(dx, dy); }
    static boolean raiseChain(int nodeIndex, int amount) { return isDepleted(nodeIndex, amount); }
    public static void registerHitbox(int type, int x, int y, int w, int h) { killObjectsInRect(type, x, y, w, h); }
    static int computeSpriteSpeed(ImageSet font, short[] values, int width) { return getFittingCount(font, values, width); }
    public void stateSplash(int eventId) { runSceneEvent(eventId); }
    static void paintStateOverlay(Graphics g) { restoreState(g); }
    static void prepareStateChange() { updateSound(); }
    static int createEmitter(int i, int j) { return allocEffect(i, j); }
    static void resetEffects() { initNodes(); }
    static void releaseLink(int idx_object) { freeObject(idx_object); }
    static boolean hasAction(int flag) { return hasStateFlag(flag); }
    public static boolean isInsideRect(int left, int top, int right, int bottom) { return isPointerInRect(left, top, right, bottom); }
    static void clearEffect(int index) { flagEffectDone(index); }
    static void pushObject(int chain, int force) { pushChain(chain, force); }
    static void setEntryColor(int idx_val, int state) { setNodeValue(idx_val, state); }

    // Members the game's pieces use (2)

    /** Takes the object record out of use: its slot chain is empty (freeObject frees the slots first). */
    static void unlinkObject(int idx_object) {
        objectLinks[idx_object + 10] = -1;
        objectLinks[idx_object + 11] = -1;
        objectLinks[idx_object + 5] = 0;
    }

    /** First objectData record of type mode (0: any) whose box overlaps x, y, w, h; -1 when none. */
    static int checkArea(int x, int y, int w, int h, int mode) {
        if (objectData == null) return -1;
        for (int i = 0; i + 9 < objectData.length; i += 10) {
            if ((mode == 0 || objectType(i) == mode) && rectsOverlap(objectData[i + 3], objectData[i + 4], objectData[i + 5], objectData[i + 6], x, y, w, h)) return i;
        }
        return -1;
    }

    /** Frame at which the boss touch event (hasTouched 4 or 10) fired; the next frame acts on it. */
    static int eventFrame;

    /** Empties the dataTable effect list (head activeEffect, tail ammoCount). */
    static void initDirtyList() { activeEffect = -1; ammoCount = -1; }

    /** A non-empty cell blocks unless its tile is one of the passable ones. */
    static boolean isItemKey(byte tile) { return !isPassableTile(tile); }

    /** Restarts frame timing so that loading or setup time does not count as one long frame. */
    static void resetFrameTimer() { GameEngine.frameTime = 0; }

    /** A link of the given type (4 beam, 11/12 grab line) between two screen points. */
    static void drawTrack(int type, int x1, int y1, int x2, int y2) { drawLine(type, x1, y1, x2, y2, 0); }

    /** The beam (link type 4) between two screen points: drawTrack draws it. */
    static void playEffect(int type, int x1, int y1, int x2, int y2) { drawTrack(type, x1, y1, x2, y2); }

    /** Line of link type between two screen points; style 0 is plain. Colours are placeholders. */
    static void drawLine(int type, int x1, int y1, int x2, int y2, int style) {
        setColor(type == 4 ? 0xFFFF80 : type == 11 ? 0xC0C0C0 : type == 12 ? 0xFF4040 : 0xFFFFFF);
        drawLineSafe(x1, y1, x2, y2);
        if (style != 0) drawLineSafe(x1 + 1, y1, x2 + 1, y2);
    }

    /** Tile layers are set up once per run, as the other loader does inline. */
    static void initGridOnce() {
        if (!gridBuilt) SoundChannelManager.initLayers(getScreenWidth(), getScreenHeight(), 36, 36);
        gridBuilt = true;
    }

    /** Frame lists of the menu groups, indexed by a record's +10 field; nothing loads them yet. */
    static int[][] animationSequences;

    /** Teardown stage: drops the HUD and widget image banks. */
    static void releaseImageBanks() { hud = null; widgets = null; }

    /** The actor's box against hitBox (corners, world pixels). */
    static boolean intersects(Actor a) {
        return rectsOverlap(a.boundLeft, a.boundTop, a.boundRight - a.boundLeft, a.boundBottom - a.boundTop, hitBox[0], hitBox[1], hitBox[2] - hitBox[0], hitBox[3] - hitBox[1]);
    }

    /** The hit test of Actor.tryAttack without its effects: the player attacks and its frame hits a. */
    static boolean isHitByPlayer(Actor a) {
        Actor p = player;
        boolean attacking = p.state == 26 || p.state == 30 || p.state == 27 || p.state == 23 || p.state == 33 || p.state == 24 || ((p.state == 7 || p.state == 9) && Actor.cinematicFlag);
        if (!attacking || a.hasFlag(6)) return false;
        Actor.runStateUpdate(a);
        Actor.applyFrame(p);
        return Actor.hitBox[2] > 0 && Actor.hitBox[3] > 0 && clipRectsOverlap(Actor.hitBox[0], Actor.hitBox[1], Actor.hitBox[0] + Actor.hitBox[2], Actor.hitBox[1] + Actor.hitBox[3], a.boundLeft, a.boundTop, a.boundRight, a.boundBottom);
    }

    /** Last row of the list that starts at record rec (list rows are 7 shorts of opcode 7). */
    static int findNextEntry(int rec) {
        int last = rec;
        for (int i = rec; i >= 0 && i < levelData.length && levelData[i] == 7; i += 7) last = i;
        return last;
    }

    /** Vertical marker strip of length px from (x, y), on the left or right side of x. */
    static void drawDigitIcon(int style, int length, int x, int y, boolean leftSide, boolean flip) {
        setColor(style == 0 ? 0xFFFFFF : 0xFF0000);
        int sx = leftSide ? x - 2 : x + 2;
        int step = length < 0 ? -4 : 4;
        for (int d = 0; flip ? d != 0 : (step > 0 ? d < length : d > length); d += step * 2) drawLineSafe(sx, y + d, sx, y + d + step);
    }

    /** Frees what loadEvents allocates. */
    static void releaseEventTables() {
        eventsRunning = false;
        eventTable = null;
        eventIds = null;
        eventDataOffsets = null;
        eventPlayers = null;
        eventSlots = null;
        eventTimers = null;
        eventParams = null;
    }

    /** Value of stored setting i. */
    static int getSetting(int i) { return optionBytes == null || i >= optionBytes.length ? 0 : optionBytes[i]; }

    /** Shop items come three to a category. */
    static int getItemCategory(int item) { return item / 3; }

    /** Closes every layer of the widget stack, as the exit branch of runSaveEvent does. */
    static void resetGame2() {
        layerIndex = 0;
        for (int i = 0; i < layerTypes.length; i++) layerTypes[i] = 0;
        layerScroll[0] = 0;
        scrollTarget = 0;
        scrollOffset = 0;
        focusedWidget = -1;
        pressedWidget = -1;
        releasedWidget = -1;
    }

    /** Script event id with up to two arguments (unread ones are -1); no event has a handler yet. */
    static void triggerEvent(int id, int a, int b, int argCount) { noOpEvent(id, a, b, argCount); }
    static void triggerEvent(int id, int a) { triggerEvent(id, a, -1, 1); }
    static void triggerEvent(int id) { triggerEvent(id, -1, -1, 0); }

    /** Appends a point at pixel (x, y) to path chain before node before (-1: at the end). */
    static int addPathPoint(int chain, int before, int x, int y) {
        int n = -1;
        for (int i = 0; i + 10 < chainNodes.length; i += 11) if (chainNodes[i + 1] == -1 && chainNodes[i + 2] == -1 && chainNodes[i + 10] == -1) { n = i; break; }
        if (n < 0) return -1;
        chainNodes[n + 4] = chainNodes[n + 6] = x;
        chainNodes[n + 5] = chainNodes[n + 7] = y;
        chainNodes[n + 8] = chainNodes[n + 9] = 0;
        chainNodes[n + 10] = 0;
        insertNode(n, chain, before);
        return n;
    }

    /** Starts cinematic id on track with flags. */
    static void startCutscene(int id, int track, int flags) {
        cinematicStates[id] = (short) track;
        cinematicFrames[id] = 0;
        cinematicTimes[id] = 0;
        cinematicFlags[id] = flags;
        cinematicPlaying = true;
    }

    /** Shows tutorial step (its sound cue plays once). */
    static void showTutorial(int step) { tutorialStep = step; tutorialCuePlayed = false; }

    /** One line of the bonus panel: the text at (x, y). */
    static void drawBonusCounter(int textId, int slot, int x, int y) {
        hud[2].setPalette(0);
        hud[2].drawString(GameEngine.graphics, getStringById(textId), x, y, 3);
    }

    /** Steps the nodes listed in visibleIndices by dt. */
    static void setCameraSpeed(int dt) { for (int i = 0; i < collisionResult2; i++) advanceSprite(visibleIndices[i], dt); }

    /** Rest length of the link from the node before this one (0 for the first). */
    static int linkLength(int node) {
        int prev = chainNodes[node + 1];
        if (prev == -1) return 0;
        return vectorLength(chainNodes[node + 4] - chainNodes[prev + 4], chainNodes[node + 5] - chainNodes[prev + 5]);
    }

    /** Head record of the group with that id, or -1. */
    static int findGroupHead(int id) {
        for (int i = 0; i + 1 < levelData.length; i += Math.max(1, opcodeSizes[levelData[i] & 0xFF])) {
            if (levelData[i] == 7 && levelData[i + 1] == id) return i;
            if (levelData[i] < 0 || levelData[i] >= opcodeSizes.length) break;
        }
        return -1;
    }

    /** An emitter raised flag 0x10: it is done. */
    static void onNodeFlagged(int node) { flagEffectDone(node); }

    /** Stalk line from base to tip in screen pixels. */
    static void drawSprite(int color, int x1, int y1, int x2, int y2) { setColor(color); drawLineSafe(x1, y1, x2, y2); }

    /** Marks an objectData record dead. */
    static void killObject(int index) { objectData[index + 7] = -1; }

    /** Starts the flight of each resting pickup the player touches. */
    static void checkPickups() {
        if (pickups == null) return;
        Actor p = player;
        for (int o = 0; o + 11 < pickups.length; o += 12) {
            if (pickups[o + 3] != -1 && pickups[o + 10] == -1 && rectsOverlap(pickups[o + 4] - 18, pickups[o + 5] - 18, 36, 36, p.boundLeft, p.boundTop, p.boundRight - p.boundLeft, p.boundBottom - p.boundTop)) {
                pickups[o + 10] = 0;
                pickups[o + 11] = 500;
            }
        }
    }

    /** Soft keys of the upgrade screen at (x, y). */
    static void drawSoftKeys(int x, int y) { drawHud(GameEngine.graphics); }

    /** Set when the player grabs while locked. */
    static boolean isDragging;

    static void setResultMode(int m) { resultMode = m; }

    /** Options list of the options screen. */
    static void initOptions() { setItems(2, optionsMenu, 7); setHighlight(2, 0, false); }

    /** Start-up of the game layer: the menu resources. */
    static void initGame() { initGame2(); }

    /** First list row of script entry h. */
    static int bonusMultiplier2(int h) { return findScriptTrigger(h); }

    /** First list (opcode 7) record of script entry h, or -1. */
    static int findScriptTrigger(int h) {
        short end = levelData[h + 1];
        for (int i = levelData[h]; i < end; i += opcodeSizes[levelData[i]]) if (levelData[i] == 7) return i;
        return -1;
    }

    static void resetSounds() { updateSound(); }
    static void updateActorState(Actor actor) { computeSpriteBox(actor); }
    static void setInputMode(int mode) { resetInputSlots(); }
    /** Hangs a node of type under parent at (x, y): allocNode. */
    static int attachToPath(int type, int parent, int x, int y, int data) { return allocNode(type, parent, x, y, data); }
    static void processActor(Actor actor) { computeSpriteBox(actor); }
    static void refillLives() { lives = difficultyLives[difficulty]; }

    /** Chain signal of the door triggers (kind 75 sets it, 85 clears it). */
    static boolean swapFlag;

    static void setSoundEnabled(boolean on) { soundEnabled = on; }

    /** Queues a stop on a channel before a new sound starts on it. */
    static void prepareChannel(int ch) { SoundChannelManager.requestStop(ch); }

    static void setMusic(int track, int on) { if (on == 0) stopSound(track); else playSound(0, track, true, 100); }
    static void setMusic(int id) { if (id >= 0) setMusic(getTrack(id), 1); }
    /** Level music ids are sound ids. */
    static int getTrack(int id) { return id; }

    /** Hides the current hint. */
    static void hideHint() { resetArrows(); }

    /** Hides the hint and clears the hint slots. */
    static void clearHints() {
        hideHint();
        if (areas != null) for (int i = 0; i < areas.length; i++) areas[i] = -1;
        if (hintTimers != null) for (int i = 0; i < hintTimers.length; i++) hintTimers[i] = 0;
    }

    static int packPair(int hi, int lo) { return hi << 16 | lo & 0xffff; }

    static void releaseSpriteTable() { unloadObjectTable(); }

    /** The event pump: nothing stays queued. */
    static void updateEvents() { eventsPending = false; }

    static void redrawIfPending() {
        if (redrawBackground || redrawForeground || redrawHud) {
            redraw();
            redrawBackground = redrawForeground = redrawHud = false;
        }
    }

    static void toggleGodMode() { Actor.invulnerable = !Actor.invulnerable; }

    static boolean checkFall(Actor a) { return isOverGap(a) && !hasGround(a); }

    static boolean hasGround(Actor a) { Actor.updateHitbox(a); return isSolidBelow((a.boundLeft + a.boundRight) / 2, a.boundBottom); }

    static boolean touchesWall(Actor a) {
        Actor.updateBounds(a);
        int c = a.facing == 0 ? a.boundRight / 36 + 1 : a.boundLeft / 36 - 1;
        return isFixedTile(tileTypes[tileIndexAt(c, a.boundTop / 36)]);
    }


    static void initEventSlots() {
        for (int i = 0; i < eventSlots.length; i++) { eventSlots[i] = -1; eventTimers[i] = 0; }
    }



    static void setPauseAllowed(boolean on) { pauseEnabled = on; }
    static void addReward(int amount) { money += amount; }
    static void updateMenuAnimation() { menuAnimTime += GameEngine.frameTime; }
    static void openPauseLayer() { layerIndex = 0; }
    static void resetMessages() { messageState = 0; messageVisible = false; }

    /** No target in range (set each tick by the seek state). */
    static boolean noTargetFound;



    /** The message of showMessage at no position. */
    static void showMenuItem(int textId, int duration, boolean blocking) { showMessage(textId, duration, blocking, 0, 0); }

    /** -1 is an empty cell. */
    static boolean isFixedTile(byte t) { return t != -1; }
    static boolean isSolidTile(byte t) { return isFixedTile(t); }


    /** Enemy life units per difficulty; placeholders. */
    static final int[] lifeTable = { 1, 2, 3 };

    /** The hang has reached the ledge row (isSafeTile: tile 24 beside the top row). */
    static boolean isRising(Actor a) { return isSafeTile(a); }

    /** Draws the rectangle w x h at (srcX, srcY) of an rgb image scan pixels wide at (x, y). */
    static void drawRgb(Graphics g, int[] rgb, int scan, int srcX, int srcY, int x, int y, int w, int h, boolean alpha) {
        g.drawRGB(rgb, srcY * scan + srcX, scan, x, y, w, h, alpha);
    }

    static void setHudVisible(boolean v) { hudHidden = !v; }
    static void continueResults() { resultStep++; scoreDirty = true; }
    static int loadScreen(int id) { return id; }

    /** Layer-3 tile index at world pixel (x, y) (36 px tiles). */
    static int lookupTile(int x, int y) { return tileIndexAt(x / 36, y / 36); }

    /** Right edge the hero's screen box is kept inside. */
    static int rightLimit = ScreenSize.screenWidthValue;

    /** Nodes whose cells the swept rectangle touches. */
    static void computeCollision(int x1, int y1, int x2, int y2) {
        collisionResult2 = collectCellData(cellData, Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2), nodeData);
    }


    /** Offset of the animTable2 record with that id, or -1. */
    static int resolveLinkIndex(int id) {
        for (int i = 0; i + 4 < animTable2.length; i += 5) if (animTable2[i + 2] == id) return i;
        return -1;
    }

    /** Decorations whose cells hold the point (x, y). */
    static void centerOn(int x, int y) { frameIndex3 = collectCellData(pendingTiles, x, y, x, y, frameData); }

    static int objectType(int obj) { return objectData[obj + 7]; }
    static void addCoins() { coins += 1000; }

    /** Cheat free move (set by a cheat path). */
    static boolean freeMoveEnabled;
    static int enemiesDefeated;
    static int regenCounter;
    static int grabState;
    /** The run key (Actor.lastKey) is still held. */
    static boolean isActive(Actor a) { return GameEngine.isKeyPressed(Actor.lastKey); }
}
