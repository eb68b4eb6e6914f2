/*
 * Runs one level of the game as shared static state: it moves, culls and paints the free-moving
 * objects, reacts to the zones and triggers the player touches, and runs the end-of-level bonus
 * tally. Object, zone and trigger records are flat arrays read at fixed offsets. Zones and
 * triggers keep a rectangle at offsets 3 to 6, and a trigger keeps its state at 7 and its
 * parameter at 8. The tally is a timed step machine: updateBonus advances bonusStep and sets mask
 * bits, drawHud paints the panel while bonusStep is non-zero, and drawBonusValues draws an icon or
 * a number for each set bit.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

/**
 * All members are static, so there is one level at a time, and every method reads and writes the
 * same fields.
 */
public class GameLevel extends GameEngine implements LeftPanelLayout, RightPanelLayout {

    static int itemTotal;
    static int inputMode;
    static int mapIndex;
    static int cursorDelay;
    static int triggerCursor;
    static int elapsedMillis;
    static int lifeCount;
    static int chainCount;
    static int totalBonus;
    static int currentZoneId;
    static short[] zoneDataA;
    /**
     * Zone records read at offsets 3 to 6 as x, y, width and height in level pixels, matching the
     * coordinates of layer 3.
     */
    public static short[] zoneDataB;
    /**
     * Trigger records: offsets 3 to 6 hold the rectangle, offset 7 the state that runTrigger
     * dispatches on, and offset 8 its parameter, often an actor id.
     */
    public static short[] triggerData;
    public static short[] triggerState;
    /**
     * Read by runTrigger per trigger index; several cases act only when the flag is exactly 1, and
     * case 11 acts when it is above 0.
     */
    public static byte[] triggerFlags;
    public static short[] triggerTable;
    static int pendingLevel;
    static int[] viewBounds;
    /**
     * Fourteen ints per object, in step with actorList: slot 3 is the type (-1 means free), 4 and
     * 5 the fixed-point position, 6 and 7 the previous position, 8 and 9 the velocity per second,
     * 11 a value fed to pixelToTile, 12 flag bits and 13 a path offset.
     */
    /**
     * Chosen through setState, which also sets phaseMask; set phaseId directly and hasStateFlag
     * keeps answering for the old phase.
     */
    public static int phaseId;
    public static int phaseMask;
    public static int zoneType;
    public static int zoneAlpha;
    static int timeLimit;
    static int healthBonus;
    static boolean paused;
    static int pendingTriggerId = -1;
    static final int[] specialFrames = {19, 20};
    static final int[] groundFrames = {78};
    static final int[] slopeFrames = {78};
    static final int[] edgeFrames = {78};
    static final int[] comboFrames = {60, 62, 68, 64, 65, 69, 67};
    static final int[] jumpFrames = {18, 19};
    static final int[] hitFrames = {6, 7};
    static final int[] exitFrames = {14, 21, 79};
    static final int[] bonusStringIds = {234, 235, 236, 237, 238, 239};
    static boolean introShown = false;
    static boolean outroShown = false;
    public static int lastKey2 = -1;
    public static int bonusStep = 0;
    public static boolean bonusStepDone = false;
    public static int bonusMask = 0;
    public static int bonusMaskTwo = 0;
    public static int bonusDelay = 0;
    public static boolean bonusReady = true;
    /**
     * Each index i here is also bit i of bonusMask and bonusMaskTwo, and slot i of levelStats.
     */
    public static final int levelCountTotal = itemIds2.length;
    public static int[] levelStats = new int[levelCountTotal];
    static boolean levelEnding = false;
    /**
     * Best level time in seconds, one entry per level index; updateCounts only ever lowers an
     * entry.
     */
    static int[] bestTimes = {90, 91, 92, 93, 94, 95, 96, 97, 98, 99, 100};
    /**
     * Read by paintZone as the zone offsets in view, up to the count that collectCellData returns;
     * holds at most 128.
     */
    public static int collectedCount = 0;
    public static boolean hasSecret = false;
    public static boolean debugMode = false;
    static byte[] resourceIndex;
    public static boolean showBonus;
    static int pendingSwitches;
    static int requiredCount;
    static int maxHealth;
    static boolean hintShown;

    /**
     * Zone types 0 and 3 start fully transparent (alpha 0); every other type starts opaque at 255.
     */
    public static void setPhase(int newType) {
        zoneType = newType;
        if (zoneType == 3 || zoneType == 0) {
            zoneAlpha = 0;
        } else {
            zoneAlpha = 255;
        }
    }

    /**
     * Levels 4 and 5 skip updateDirtyEntries; every other level runs it before the objects move.
     */
    static void updateEntities2() {
        if (levelIndex != 4 && levelIndex != 5) {
            updateDirtyEntries();
        }
        // _o steps by the 14-int record size, so record _i starts at _i * 14.
        for (int _i = 0, _o = 0; _i < actorList.length; _i++, _o += 14) {
            if (movingObjects[_o + 3] == -1) {
                continue;
            }
            // Frees any object outside a band that runs from one screen before layer 3's origin to
            // two screens past it. With a width of 240 and a layer X of 1000, x from 760 to 1480
            // stays active.
            if (fixedToInt(movingObjects[_o + 4]) < SoundChannelManager.getLayerX(3) - DisplayInfo.screenWidthValue || fixedToInt(movingObjects[_o + 4]) > SoundChannelManager.getLayerX(3) + (DisplayInfo.screenWidthValue << 1) || fixedToInt(movingObjects[_o + 5]) < SoundChannelManager.getLayerY(3) - DisplayInfo.screenHeightValue || fixedToInt(movingObjects[_o + 5]) > SoundChannelManager.getLayerY(3) + (DisplayInfo.screenHeightValue << 1)) {
                movingObjects[_o + 3] = -1;
                continue;
            }
            // The old position is saved before the move, so runBehavior can compare where the
            // object was with where it is.
            movingObjects[_o + 6] = movingObjects[_o + 4];
            movingObjects[_o + 7] = movingObjects[_o + 5];
            // Flag bit 1 turns on gravity, which adds fallSpeed to the vertical velocity in
            // proportion to the frame time.
            if ((movingObjects[_o + 12] & 1) != 0) {
                movingObjects[_o + 9] += (Actor.fallSpeed * frameTime / 1000);
            }
            // Velocity is per second and frameDelta is in milliseconds: a velocity of 2000 over a
            // 50 ms frame moves the object by 100 fixed units.
            movingObjects[_o + 4] += (movingObjects[_o + 8] * frameTime / 1000);
            movingObjects[_o + 5] += (movingObjects[_o + 9] * frameTime / 1000);
            runBehavior(movingObjects[_o + 3], _o, _i);
            actorList[_i].advance(frameTime);
        }
    }

    /**
     * Each phase maps to a bit mask: 1 gives 30 (bits 2, 4, 8, 16), 2 gives 106 (bits 2, 8, 32,
     * 64), and 0 gives none. A phase outside 0 to 2 changes phaseId but keeps the old mask.
     */
    static void setState(int newPhase) {
        phaseId = newPhase;
        switch (phaseId) {
            case 0:
                phaseMask = 0;
                return;
            case 1:
                phaseMask = 30;
                return;
            case 2:
                phaseMask = 106;
                return;
            default:
                return;
        }
    }

    /**
     * The player can hit the view only in the listed attack states, and in states 7 and 9 only
     * while cinematicFlag is set.
     */
    static boolean isPlayerInZone() {
        boolean _res;
        boolean _inZone = player.state == 0x1a || player.state == 30 || player.state == 23 || player.state == 33 || player.state == 24 || ((player.state == 7 || player.state == 9) && Actor.cinematicFlag);
        if (_inZone) {
            // applyFrame fills hitBox as x, y, width and height, so the corners below are built by
            // adding width and height.
            Actor.applyFrame(player);
            // A box with zero width or height never counts, except in state 24 when debugMode is
            // on.
            if ((Actor.hitBox[2] > 0 && Actor.hitBox[3] > 0) || (player.state == 24 && debugMode)) {
                _res = clipRectsOverlap(Actor.hitBox[0], Actor.hitBox[1], Actor.hitBox[0] + Actor.hitBox[2], Actor.hitBox[1] + Actor.hitBox[3], viewBounds[0], viewBounds[1], viewBounds[2], viewBounds[3]);
            } else {
                _res = false;
            }
        } else {
            _res = false;
        }
        return _res;
    }

    /**
     * For example, flag 8 is set in phases 1 and 2, and flag 64 only in phase 2.
     */
    static boolean hasStateFlag(int flag) {
        return (phaseMask & flag) != 0;
    }

    static boolean checkPlayerZone() {
        return intersects(player);
    }

    /**
     * Lands the player on a platform frame and returns true; the frame rectangle comes back in
     * hitBox as corners, hence the subtraction to get width and height.
     */
    public static boolean enterTrigger(int triggerIndex) {
        boolean result;
        widgets[30].getFrameRect(Actor.hitBox, frameData[triggerIndex + 7], 0, frameData[triggerIndex + 5], frameData[triggerIndex + 6], 0);
        if (player.state == 34) {
            result = false;
        } else if (rectsOverlap(player.boundLeft, player.boundTop, player.boundRight - player.boundLeft, player.boundBottom - player.boundTop, Actor.hitBox[0], Actor.hitBox[1], Actor.hitBox[2] - Actor.hitBox[0], Actor.hitBox[3] - Actor.hitBox[1]) && fixedToInt(player.prevY) <= frameData[triggerIndex + 6] && (player.state == 0xb || player.state == 5 || player.state == 0 || player.state == 10 || player.state == 7 || player.state == 9 || player.state == 0x11 || player.state == 0x12 || player.state == 4 || player.state == 3 || player.state == 2)) {
            // countV is taken from the frame only when the player was not already on a platform,
            // so staying on the same platform keeps the first value.
            if (player.aimIndex == -1) {
                Actor actor = player;
                Actor.countV = frameData[triggerIndex + 5];
            }
            player.setFlag2(1);
            player.setFlag2(14);
            player.aimIndex = triggerIndex;
            // Places the player one pixel below the platform top, in fixed point.
            player.posY = intToFixed(frameData[triggerIndex + 6] + 1);
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Must run after updateEntities2 in the same frame, because positions are turned into screen
     * offsets here from layer 3's origin.
     */
    static void drawEntities() {
        boolean _isSpring;
        for (int _i = 0, _o = 0; _i < actorList.length; _i++, _o += 14) {
            if (movingObjects[_o + 3] == -1) {
                continue;
            }
            // Types 11 and 12 are never painted by this loop.
            if (movingObjects[_o + 3] == 11 || movingObjects[_o + 3] == 12) {
                continue;
            }
            SoundChannelManager _actor = actorList[_i];
            int _dx = fixedToInt(movingObjects[_o + 4]) - SoundChannelManager.getLayerX(3);
            int _dy = fixedToInt(movingObjects[_o + 5]) - SoundChannelManager.getLayerY(3);
            // Type 6 with bit 2 set in its dataTable row is drawn as a fading square. remaining
            // goes from length down to 0 as the low bits of slot 11 grow, so colour and size move
            // from the offset 17 colour and offset 5 size toward offset 16 and offset 4.
            if (movingObjects[_o + 3] == 6) {
                int idataOff = pixelToTile(movingObjects[_o + 11]);
                if ((dataTable[idataOff + 14] & 2) != 0) {
                    int length = dataTable[idataOff + 15];
                    int remaining = length - tileLowBits(movingObjects[_o + 11]);
                    int c2 = dataTable[idataOff + 17];
                    int c1 = dataTable[idataOff + 16];
                    int r1 = (c1 >> 16) & 255;
                    int g1 = (c1 >> 8) & 255;
                    int b1 = c1 & 255;
                    // Each channel is blended on its own. With length 10 and remaining 5, a red of
                    // 200 at offset 17 and 100 at offset 16 gives (200-100)*5/10+100 = 150.
                    int red = ((((c2 >> 16) & 255) - r1) * remaining / length + r1) & 255;
                    int green = ((((c2 >> 8) & 255) - g1) * remaining / length + g1) & 255;
                    setColor(((((c2 & 255) - b1) * remaining / length) + b1) & 255 | (red << 16 | green << 8));
                    int size = (remaining * (dataTable[idataOff + 5] - dataTable[idataOff + 4]) / length) + dataTable[idataOff + 4];
                    fillRect(_dx - (size / 2), _dy - (size / 2), size, size);
                    // drawn as a filled square instead of the actor's sprite
                    continue;
                }
            } else if (movingObjects[_o + 3] == 2 && _actor.getSequence() == 0) {
                // Type 2 in sequence 0 has path markers drawn between the object and the point at
                // path offsets 3 and 4, before the sprite is painted.
                int _pathRef = movingObjects[_o + 13];
                int _sx2 = pathData[_pathRef + 3] - SoundChannelManager.getLayerX(3);
                int _sy2 = pathData[_pathRef + 4] - SoundChannelManager.getLayerY(3);
                drawDigitIcon(0, _sy2 - _dy, _sx2, _dy, true, false);
                drawDigitIcon(0, _sy2 - _dy, _sx2, _dy, false, false);
            }
            // Type 1 in sequence 209 is kept active but not painted.
            if (movingObjects[_o + 3] == 1 && _actor.getSequence() == 209) {
                _isSpring = true;
            } else {
                _isSpring = false;
            }
            if (!_isSpring) {
                _actor.setPosition(_dx, _dy);
                _actor.paint();
            }
        }
    }

    public static void loadLevelBytes(int resource) {
        // Each call replaces the previously loaded bytes.
        resourceBytes = readResource(resource);
    }

    /**
     * Skips the tally to its last value step: both masks get every slot bit (15 for four slots),
     * step 9's entry is marked done so it does not run again, and 10 ms later updateBonus moves to
     * step 10.
     */
    static void resetBonus() {
        int i;
        bonusStep = 9;
        bonusStepDone = true;
        bonusDelay = 10;
        for (i = 0; i < levelCountTotal; i++) {
            bonusMask = (1 << i) | bonusMask;
            bonusMaskTwo = (1 << i) | bonusMaskTwo;
        }
    }

    /**
     * Draws the zones of one layer: 4 draws parameter-1 backgrounds, 3 draws parameter-2 tiles,
     * and 2 draws parameter-3 tiles first, then parameter-0 backgrounds and parameter 5 and 6
     * scroll bars on top. Only zone type 13 is painted.
     */
    public static void paintZone(int z) {
        int targetSprite;

        // Levels without zone data draw nothing.
        if (zoneDataB == null) {
            return;
        }

        int _bgX = SoundChannelManager.getLayerX(3);
        int _bgY = SoundChannelManager.getLayerY(3);
        // The visible zones are found with layer 3's origin as the view, and the same origin turns
        // zone coordinates into screen ones below.
        int numVisible = collectCellData(zoneDataA, _bgX, _bgY, _bgX, _bgY, zoneDataB);

                {
                    switch (z) {
                        case 0:
                            for (int i = 0; i < numVisible; i++) {
                                targetSprite = spriteOrder[i];
                                if (getTileType(targetSprite) == 13 && getTileParam(targetSprite) != 4) {
                                }
                            }
                            break;
                        case 4:
                            for (int i = 0; i < numVisible; i++) {
                                if (getTileType(spriteOrder[i]) == 13 && getTileParam(spriteOrder[i]) == 1) {
                                    drawTiledBackground(zoneDataB[spriteOrder[i] + 3] - _bgX, zoneDataB[spriteOrder[i] + 4] - _bgY, zoneDataB[spriteOrder[i] + 5], zoneDataB[spriteOrder[i] + 6], getTileParam(spriteOrder[i]));
                                }
                            }
                            return;
                        case 2:
                            for (int i = 0; i < numVisible; i++) {
                                targetSprite = spriteOrder[i];
                                if (getTileType(targetSprite) == 13 && getTileParam(targetSprite) == 3) {
                                    drawTiles(zoneDataB[targetSprite + 3] - _bgX, zoneDataB[targetSprite + 4] - _bgY, zoneDataB[targetSprite + 5], zoneDataB[targetSprite + 6]);
                                }
                            }
                            for (int i2 = 0; i2 < numVisible; i2++) {
                                int mi = spriteOrder[i2];
                                if (getTileType(mi) == 13) {
                                    switch (getTileParam(mi)) {
                                        case 0:
                                            drawTiledBackground(zoneDataB[mi + 3] - _bgX, zoneDataB[mi + 4] - _bgY, zoneDataB[mi + 5], zoneDataB[mi + 6], getTileParam(mi));
                                            break;
                                        case 5:
                                        case 6:
                                            drawScrollBar(zoneDataB[mi + 3] - _bgX, zoneDataB[mi + 4] - _bgY, zoneDataB[mi + 5], zoneDataB[mi + 6], getTileParam(mi) == 5);
                                            break;
                                    }
                                }
                            }
                            return;
                        case 3:
                            for (int i3 = 0; i3 < numVisible; i3++) {
                                targetSprite = spriteOrder[i3];
                                if (getTileType(targetSprite) == 13 && getTileParam(targetSprite) == 2) {
                                    drawTiles(zoneDataB[targetSprite + 3] - _bgX, zoneDataB[targetSprite + 4] - _bgY, zoneDataB[targetSprite + 5], zoneDataB[targetSprite + 6]);
                                }
                            }
                            return;
                        default:
                            return;
                    }
                }
    }

    /**
     * Each step runs its entry code once, guarded by bonusStepDone. After that bonusDelay counts
     * down by frameDelta, and when it drops below zero the step advances and the next entry is
     * armed. Step 12 is final and never counts down.
     */
    static void updateBonus() {
        switch (bonusStep) {
            case -2:
            case 3:
            case 5:
            case 7:
                // Odd steps 3, 5 and 7 show values: (step-2)/2 gives bits 0, 1 and 2 of
                // bonusMaskTwo, each shown 600 ms after its icon.
                if (!bonusStepDone) {
                    bonusStepDone = true;
                    bonusMaskTwo |= (1 << ((bonusStep - 2) / 2));
                    bonusDelay = 600;
                    hintShown = true;
                }
                break;
            case -1:
            case 2:
            case 4:
            case 6:
            case 8:
                // Even steps 2, 4, 6 and 8 show icons: (step-2)/2 gives bits 0 to 3 of bonusMask.
                if (!bonusStepDone) {
                    bonusStepDone = true;
                    bonusMask = (1 << ((bonusStep - 2) / 2)) | bonusMask;
                    bonusDelay = 600;
                }
                break;
            case 0:
                // Step 0 clears both masks and waits only 1 ms, so step 1 starts on the next
                // frame.
                if (!bonusStepDone) {
                    bonusMask = 0;
                    bonusMaskTwo = 0;
                    bonusDelay = 1;
                    bonusStepDone = true;
                }
                break;
            case 1:
                if (!bonusStepDone) {
                    bonusDelay = 600;
                    bonusStepDone = true;
                }
                break;
            case 9:
                // Step 9 shows the last value: 9/2-1 = 3, so bit 3 of bonusMaskTwo, and then holds
                // for 1500 ms.
                if (!bonusStepDone) {
                    bonusStepDone = true;
                    bonusMaskTwo |= (1 << ((bonusStep / 2) - 1));
                    bonusDelay = 1500;
                }
                break;
            case 10:
                if (!bonusStepDone) {
                    setHighlight(-1, -1, false);
                    hintShown = true;
                    bonusStepDone = true;
                    bonusReady = true;
                    bonusDelay = 600;
                }
                hintShown = true;
                break;
            case 11:
                if (!bonusStepDone) {
                    // The total is summed fresh from levelStats, so updateCounts must have filled
                    // levelStats before the tally reaches step 11.
                    totalBonus = 0;
                    for (int i = 0; i < levelStats.length; i++) {
                        totalBonus += levelStats[i];
                    }
                    setHighlight(-1, 4, false);
                    bonusStepDone = true;
                }
                hintShown = true;
                break;
            case 12:
                hintShown = true;
                break;
            default:
                break;
        }
        // From step 12 the counter stops, so the tally stays there until bonusStep is set from
        // outside.
        if (bonusStep != 12) {
            bonusDelay -= frameTime;
            if (bonusDelay < 0) {
                bonusStep++;
                bonusStepDone = false;
            }
        }
    }

    /**
     * Type 10 puts the player into state 4 unless the player is in state 34 or already in state 4;
     * type 11 widens the player's limits; types 12 to 16 do nothing here. Any other type is only
     * logged.
     */
    public static void handleZoneType(int zoneIndex) {
        boolean _isCharred;
        switch (getTileType(zoneIndex)) {
            case 10:
                if (player.state == 34) {
                    _isCharred = true;
                } else {
                    _isCharred = false;
                }
                if (!_isCharred && player.state != 4) {
                    player.queueState(4);
                    return;
                }
                return;
            case 11:
                collectZone(zoneIndex);
                return;
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                return;
            default:
                logMessage(new StringBuffer().append("ALERT:cGame_Zones.h:727:Zone type not handled : ").append(getTileType(zoneIndex)).toString());
                new Throwable();
                return;
        }
    }

    /**
     * Paints nothing while bonusStep is 0, so the panel appears once the tally has moved past its
     * first step.
     */
    static void drawHud() {
        if (bonusStep != 0) {
            // The panel is clipped to the band from y 64 to y 240, then the full-screen clip is
            // put back before the icon and the rest of the HUD are drawn.
            setClip(0, 64, getScreenWidth(), 176);
            // Mode 1 takes the fifth-from-last widget; other modes take widget 33. drawBonusIcon
            // and drawBonusValues choose their panel the same way.
            ImageSet panelB = modeIndex != 1 ? widgets[33] : widgets[widgets.length - 5];
            if (ScreenSizeProbe.layoutType == 0) {
                panelB.paintFrame(graphics, 15, 0, 0, 0);
            } else {
                panelB.paintFrame(graphics, 4, 0, 0, 0);
            }
            setClip(0, 0, getScreenWidth(), getScreenHeight());
            drawBonusIcon();
            updateHud2();
        }
    }

    /**
     * Widens the Actor limits to cover the zone rectangle. It does nothing when the zone top is
     * more than 96 pixels below the player's Y, unless the player is in state 15 or 16.
     */
    public static void collectZone(int index) {
        int _playerTop = fixedToInt(player.posY) - 96;
        if (zoneDataB[index + 4] > _playerTop && player.state != 0x10 && player.state != 0xf) {
            return;
        }
        player.setFlag2(12);
        // The limits only ever grow: with leftLimit 500 and a zone x of 400, leftLimit becomes
        // 400, and with rangeRight 600 and a zone of x 400 and width 300, rangeRight becomes 700.
        if (Actor.leftLimit > zoneDataB[index + 3]) {
            Actor.leftLimit = zoneDataB[index + 3];
        }
        if (Actor.topLimit > zoneDataB[index + 4]) {
            Actor.topLimit = zoneDataB[index + 4];
        }
        if (Actor.rangeRight < zoneDataB[index + 3] + zoneDataB[index + 5]) {
            Actor.rangeRight = zoneDataB[index + 3] + zoneDataB[index + 5];
        }
        if (Actor.bottomLimit < zoneDataB[index + 4] + zoneDataB[index + 6]) {
            Actor.bottomLimit = zoneDataB[index + 4] + zoneDataB[index + 6];
        }
    }

    public static int getTriggerState(int index) {
        return triggerData[index + 7];
    }

    static void noOpTrigger() {
    }

    public static int getTriggerParam(int index) {
        return triggerData[index + 8];
    }

    /**
     * Draws an icon for each slot whose bit is set in bonusMask and a number for each slot whose
     * bit is set in bonusMaskTwo, at positions taken from frame points 5 and 6.
     */
    static void drawBonusValues() {
        ImageSet bonusPanel;
        if (modeIndex != 1) {
            bonusPanel = widgets[34];
        } else {
            bonusPanel = widgets[widgets.length - 4];
        }

        // Points 0 and 1 of each list are the origin; slot i sits at index 2+2i. Slot 1, for
        // example, is drawn at (pts[4]-pts[0], pts[5]-pts[1]).
        int[] linesVector = bonusPanel.getFramePoints(5);
        int[] linesVector2 = bonusPanel.getFramePoints(6);
        // Without both point lists nothing is drawn.
        if (linesVector != null && linesVector2 != null) {
            for (int i = 0; i < levelCountTotal; i++) {
                if ((bonusMask & (1 << i)) != 0) {
                    int iconIdx = itemIds2[i];
                    drawBonusCounter(iconIdx, i, linesVector[(i * 2) + 2 + 0] - linesVector[0], linesVector[(i * 2) + 2 + 1] - linesVector[1]);
                }
                if ((bonusMaskTwo & (1 << i)) != 0) {
                    hud[2].setPalette(1);
                    hud[2].drawString(graphics, new StringBuffer().append("").append(levelStats[i]).toString(), linesVector2[(i * 2) + 2 + 0] - linesVector2[0], linesVector2[(i * 2) + 2 + 1] - linesVector2[1], 3);
                }
            }
        }
    }

    /**
     * Fills levelStats, one value per itemIds2 entry, before the tally shows them.
     */
    static void updateCounts() {
        // A finish time below the stored best for this level index replaces it; the stored values
        // start between 90 and 100 seconds.
        int _timeSec = elapsedMillis / 1000;
        if (_timeSec < bestTimes[levelIndex]) {
            bestTimes[levelIndex] = _timeSec;
        }
        int i = 0;
        while (i < levelCountTotal) {
            switch (itemIds2[i]) {
                case 234:
                    levelStats[i] = 0;
                    break;
                case 235:
                    if (modeIndex != 1) {
                        // Worth twice the player's tier, or twice phase2 in mode 1.
                        levelStats[i] = player.tier * 2;
                        break;
                    } else {
                        levelStats[i] = Actor.phase2 * 2;
                        break;
                    }
                case 236:
                    // Worth 10 minus 3 per life counted, floored at 0: a lifeCount of 2 gives 4,
                    // and a lifeCount of 4 gives 0.
                    levelStats[i] = 10 - (lifeCount * 3);
                    if (levelStats[i] < 0) {
                        levelStats[i] = 0;
                        break;
                    }
                    break;
                case 237:
                    levelStats[i] = chainCount;
                    break;
                case 238:
                    // Worth a tenth of the time left, but any value from 1 to 9 still gives 1: 57
                    // gives 5, 5 gives 1, and 0 gives 0.
                    if (timeLimit <= 0 || timeLimit >= 10) {
                        levelStats[i] = timeLimit / 10;
                        break;
                    } else {
                        levelStats[i] = 1;
                        break;
                    }
            }
            i++;
        }
    }

    /**
     * Acts only on triggers in state 4: it resets the actor whose id is the parameter and sets the
     * state to 0.
     */
    public static void resetTrigger(int index) {
        int actId;
        switch (getTriggerState(index)) {
            case 4:
                // indexOfId returns -1 when no actor has the id; the state is still cleared in
                // that case.
                actId = indexOfId(triggerData[index + 8]);
                if (actId != -1) {
                    resetLevel(actId);
                }
                triggerData[index + 7] = 0;
                return;
            default:
                return;
        }
    }

    /**
     * The panel is shifted by minus frame point 1, so that point lands at the screen origin, and
     * the title string is drawn at points 2 and 3 in the same shifted space.
     */
    static void drawBonusIcon() {
        ImageSet panelB;
        if (modeIndex != 1) {
            panelB = widgets[34];
        } else {
            panelB = widgets[widgets.length - 4];
        }
        int offsetX2 = 0;
        int offsetY2 = 0;
        int[] iconOffsets = panelB.getFramePoints(1);
        if (iconOffsets != null) {
            offsetX2 = 0 - iconOffsets[0];
            offsetY2 = 0 - iconOffsets[1];
        }
        if (ScreenSizeProbe.layoutType == 0) {
            panelB.paintFrame(graphics, 18, offsetX2, offsetY2, 0);
        } else {
            panelB.paintFrame(graphics, 1, offsetX2, offsetY2, 0);
        }
        if (iconOffsets != null) {
            hud[2].setPalette(0);
            hud[2].drawString(graphics, getStringById(233), offsetX2 + iconOffsets[2], offsetY2 + iconOffsets[3], 3);
        }
    }

    /**
     * Dispatches on the trigger state. Zero, 16 and the negative states do nothing, so cases that
     * write 0 or their own state negated into offset 7 fire only once, while cases that leave
     * offset 7 as it is run on every call.
     */
    public static void runTrigger(int index) {
        switch (getTriggerState(index)) {
            case -20:
            case -13:
            case -12:
            case -10:
            case 0:
            case 16:
                return;
            case -1:
                if (modeIndex == 1 || Actor.startX != intToFixed(triggerData[index + 3] + (triggerData[index + 5] / 2)) || Actor.startY != intToFixed(triggerData[index + 4] + triggerData[index + 6]) || player.state == 34) {
                    return;
                }
                return;
            case 1:
                // Sets the collision point at the bottom centre of the trigger rectangle, with the
                // parameter passed as the third value.
                Actor.setCollideBox(triggerData[index + 3] + (triggerData[index + 5] / 2), triggerData[index + 4] + triggerData[index + 6], triggerData[index + 8]);
                triggerData[index + 7] = (short) (-triggerData[index + 7]);
                restoreBackup();
                return;
            case 2:
                if (triggerFlags[index] == 1) {
                    setAnimFrame(triggerData[index + 8]);
                    return;
                }
                return;
            case 3: {
                int actId = indexOfId(triggerData[index + 8]);
                if (actId != -1) {
                    resetLevel(actId);
                }
                triggerData[index + 7] = 0;
                return;
            }
            case 4:
                // Pushes the player 21 pixels past the side of the rectangle nearest to them. For
                // x 100 and width 40 the centre is 120, so a player at 130 moves to 161 and a
                // player at 110 moves to 79.
                if (fixedToInt(player.posX) > triggerData[index + 3] + (triggerData[index + 5] / 2)) {
                    player.posX = intToFixed(triggerData[index + 3] + triggerData[index + 5] + 21);
                    return;
                } else {
                    player.posX = intToFixed(triggerData[index + 3] - 21);
                    return;
                }
            case 5:
                tryMoveUnit(index);
                return;
            case 8:
                selectUnit(index);
                return;
            case 9:
                startGame(2);
                triggerData[index + 7] = 0;
                return;
            case 10:
                shiftSprites(index);
                triggerData[index + 7] = -10;
                return;
            case 11:
                if (triggerFlags[index] > 0) {
                    setLimits(triggerData[index + 8]);
                    clearSelectionIfEmpty();
                }
                triggerData[index + 7] = 0;
                return;
            case 12:
                // The parameter is a percentage: 25 with a maxHealth of 200 gives 50.
                healthBonus = (triggerData[index + 8] * maxHealth) / 100;
                triggerData[index + 7] = -12;
                return;
            case 13:
                Actor.rangeCounter = triggerData[index + 8];
                triggerData[index + 7] = -13;
                return;
            case 14:
                if (triggerData[index + 8] != 0) {
                    finished = true;
                    int actId = indexOfId(triggerData[index + 8]);
                    if (actId != -1) {
                        resetLevel(actId);
                    }
                    triggerData[index + 7] = 0;
                    return;
                }
                return;
            case 15:
                int param = triggerData[index + 8];
                // A parameter of zero or more binds that value and records it in lastKey2; a
                // negative parameter releases its absolute value and sets lastKey2 back to -1.
                if (param >= 0) {
                    handlePointer(param, 20, 300);
                    lastKey2 = param;
                    return;
                } else {
                    releaseBinding(param < 0 ? -param : param);
                    lastKey2 = -1;
                    return;
                }
            case 17:
                if (triggerFlags[index] == 1) {
                    new StringBuffer().append("cGame_Triggers.h:1053:COLLISION WITH TRIGGER ").append(index).toString();
                    // The hint shows only when the flag is 1, but the trigger is unlinked from
                    // triggerTable either way, so it cannot fire again.
                    showHint(triggerData[index + 8]);
                }
                unlinkNode(triggerTable, triggerData, index);
                return;
            case 18:
                if (triggerFlags[index] == 1) {
                    // The trigger is cleared only when runEvent returns something other than -1;
                    // otherwise it stays armed and tries again on a later call.
                    if (runEvent(triggerData[index + 8]) != -1) {
                        triggerData[index + 7] = 0;
                        return;
                    }
                    return;
                }
                return;
            case 19:
                playEvent(triggerData[index + 8]);
                return;
            case 20:
                player.setFlag2(25);
                int bonusLimit = widgets[12].getFrameCount(2);
                // Fires once the collected count reaches the frame count of widget 12's animation
                // 2. The count is held one below that limit, and the state is set to -20 in both
                // triggerData and triggerState so the trigger stops.
                if (collectedCount >= bonusLimit) {
                    collectedCount = bonusLimit - 1;
                    triggerData[index + 7] = (short) -20;
                    triggerState[index + 7] = (short) -20;
                    setPhase(3);
                    showBonus = true;
                    // Enough progress gives 15 helpers instead of 10, and exactly finalCount also
                    // recomputes the player's tier first.
                    if (progressCounts[1] >= requiredCount) {
                        if (progressCounts[1] == finalCount) {
                            player.computeTier();
                        }
                        spawnHelpers(15);
                    } else {
                        spawnHelpers(10);
                    }
                    // A parameter of -1 means no actor is reset.
                    if (triggerData[index + 8] != -1) {
                        int actId2 = indexOfId(triggerData[index + 8]);
                        if (actId2 != -1) {
                            resetLevel(actId2);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 21:
                tryAttackUnit(index);
                return;
            case 22: {
                hasSecret = true;
                int actId = indexOfId(triggerData[index + 8]);
                if (actId != -1) {
                    resetLevel(actId);
                }
                triggerData[index + 7] = 0;
                return;
            }
            case 23:
                if (player.state != 32) {
                    Actor.phase = 0;
                    return;
                }
                return;
            case 24:
                player.updateCombatLevel(1);
                return;
            case 26:
                resetAnim(triggerData[index + 8]);
                return;
            case 28:
                Actor.stageColumn++;
                // spawnTimer picks the column of this level's row in hitTable for the next
                // phaseTimer; a row starting with -1 and the count 3 both leave phaseTimer
                // unchanged.
                if (Actor.hitTable[levelIndex][0] != -1 && Actor.stageColumn != 3) {
                    Actor.phaseTimer = Actor.hitTable[levelIndex][Actor.stageColumn];
                }
                triggerData[index + 7] = 0;
                // Each firing before the count reaches 3 uses up one pending switch, and
                // pendingSwitches never goes below zero.
                if (pendingSwitches > 0 && Actor.stageColumn != 3) {
                    pendingSwitches--;
                    return;
                }
                return;
            default:
                new StringBuffer().append("cGame_Triggers.h:1235:Trigger type not handled : ").append(getTriggerState(index)).toString();
                return;
        }
    }

}
