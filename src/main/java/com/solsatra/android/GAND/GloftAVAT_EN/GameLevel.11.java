/*
 * Drives a data-driven level and menu script from static state. Records in the short array
 * levelData each begin with an opcode, and opcodeSizes gives each record's length. A history of
 * steps sits in levelFlags and scriptDelays, indexed by scriptPos; each time scriptPos moves,
 * delayTimer is recomputed as scriptDelays[scriptPos] minus baseDelay. processOpcode and
 * stepAnimation act on a selected record, using selectDelay as a shared countdown, and write or
 * pop steps. updateState tears resources down one stage per call, keyed by loadStepIndex. Other
 * helpers manage a node pool in nodeLinks, a swept hit test, tile checks under an actor, grid
 * building and sprite placement.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

/**
 * All state is static and shared across calls; in this code the single instance is used only to
 * call saveAvatarData.
 */
public class GameLevel extends FixedMath implements GameListener, GameEventListener {
    static int[] hudState;
    static boolean dirty;
    static int finalScore;
    static int eventIndex;
    static int screenWidth;
    static int[] frameOrder;
    static boolean isMuted;
    static int bonusTick;
    static int[] colOffsets;
    /**
     * Node pool in one flat int array, with each node addressed by its start offset: slot 2 links
     * to the next free node, slots 4/5 hold the current fixed-point position, 6/7 a copy of the
     * position at allocation, 8/9 start at zero and slot 10 holds the caller's data.
     */
    static int[] nodeLinks;
    static int fontIndex;
    /**
     * Records are addressed by start offset: +1 holds a state or type value, +2 a link to another
     * record, +3 a condition id, and +4 to +6 per-type parameters; levelData[0] bounds the step
     * values chosen in stepAnimation.
     */
    static int scriptPos;
    /**
     * Step kind per history position; the value at scriptPos selects the branches taken in
     * processOpcode and stepAnimation, and is also used as an index into levelData for the range
     * of records belonging to that step.
     */
    /**
     * Per-step values paired with levelFlags; a new step's value is built from the current one in
     * stepAnimation.
     */
    static short[] scriptDelays;
    static int delayTimer;
    static int baseDelay;
    static int pendingAction2;
    static int progressPercent;
    static int pendingOp;
    static int activeOp;
    static boolean flagA;
    static boolean flagB;
    static boolean flagC;
    static boolean cursorMoved;
    static boolean errorA;
    static boolean errorB;
    static boolean canSelect;
    public static int resultCode;
    static boolean isLoaded;
    static int loadStepIndex;
    static int loadStepCount;
    static int nextState;
    static int defaultState;
    static String message = "";
    static int leftSoftButtonLabelId = -1;
    static int rightSoftButtonLabelId = -1;
    static boolean softButtonPressed = false;
    static boolean isRunning = true;
    static final int[] menuEntryFlags = new int[]{-2147483562, -2147483613, 38, 43, 44, 46};
    static int[] keyCodesC = new int[]{194, -2147483452, -2147483451, -2147483449, -2147483448, -2147483447, -2147483445, -2147483445};
    static final int[] hintKeys = new int[]{162, 164, 165, 167, 168, 169, 171};
    static final int[] backKeys = new int[]{18, 19};
    static final int[] backKeysAlt = new int[]{18, 19};
    static int actionId = -1;
    public static int bonusCount = 0;
    public static boolean bonusActive = false;
    public static int bonusTimer = 0;
    public static int lives = 0;
    public static final int[] itemIds = new int[]{235, 236, 237, 238};
    /**
     * Always equals itemIds.length (four), so levelStats has one slot per entry of itemIds.
     */
    static int statIndex = 0;
    static int[] damageTable = new int[]{8, 14, 13, 14, 9, 9};
    static int[] cooldowns = new int[]{12, 8, 10, 10, 8};
    static int[] cursorPos = new int[4];
    /**
     * Computed once when the class loads, so a later change to ScreenInfo.width is not reflected;
     * a width of 240 gives 240 - 60 = 180.
     */
    static final int threeQuarterWidth = ScreenInfo.width - ScreenInfo.width / 4;
    /**
     * Indexed by level in enterState to give difficulty; only levels 3 and 6 map to 1, so level
     * must stay within 0..7.
     */
    static final int[] moveTable = new int[]{0, 0, 0, 1, 0, 0, 1, 0};
    public static boolean resetRequested = false;
    static int[][] flagGrid;
    public static int pixelOffset;
    public static boolean feedbackEnabled;
    /**
     * Length in shorts of a record for each opcode, used to step from one record to the next when
     * walking levelData.
     */
    /**
     * Shared countdown: a positive value makes stepAnimation only count down and makes
     * processOpcode's opcode 1 return early, 0 means ready, and a negative value means act at
     * once.
     */
    static int selectDelay;

    /**
     * Sweeps from the player's previous position to its current one, converted out of fixed point.
     * The sweep advances by one box width (or height, along the dominant axis), asks
     * findHitParticle at each sample and returns the first index that is not -1. If none hits, it
     * tests the end point. Returns -1 while activeObject is set or when the box has zero height.
     */
    static int findHitTarget() {
        int targetIndex;
        if (activeObject != -1) {
            return -1;
        }
        int startX = GameEngine.fromFixed(player.prevX);
        int startY = GameEngine.fromFixed(player.prevY);
        int endX = GameEngine.fromFixed(player.posX);
        int endY = GameEngine.fromFixed(player.posY);
        int deltaX = endX - startX;
        int deltaY = endY - startY;
        Actor targetActor = player;
        int rx = targetActor.boundRight - targetActor.boundLeft;
        int ry = targetActor.boundBottom - targetActor.boundTop;
        // Guards the division by ry in the vertical branch.
        if (ry == 0) {
            return -1;
        }
        int offsetX = targetActor.boundLeft - endX;
        // The vertical offset is quartered with an arithmetic shift, which rounds toward negative
        // infinity: an offset of -6 becomes -2.
        int offsetY = (targetActor.boundTop - endY) >> 2;
        // Computed once for the whole segment and passed unchanged to every probe.
        int quadRecord = collectCellData(collisionTiles, startX, startY, endX, endY, collisionTable);
        if (deltaX != 0 || deltaY != 0) {
            int absDeltaX = deltaX < 0 ? -deltaX : deltaX;
            int absDeltaY = deltaY < 0 ? -deltaY : deltaY;
            if (absDeltaX > absDeltaY) {
                // Horizontal-dominant line: sample along X.
                int dirX = (startX < endX) ? rx : -rx;
                // Only whole steps are sampled: from (0,0) to (30,10) with rx 8, there are 3
                // iterations at x = 0, 8 and 16, giving y = 0, 2 and 5 by integer division. The
                // leftover distance is covered by the end-point test below.
                int iterations = absDeltaX / rx;
                int currentX = startX;
                targetIndex = -1;
                while (iterations > 0) {
                    int currentY = ((currentX - startX) * deltaY) / deltaX + startY;
                    int candidate = findHitParticle(currentX, currentY, offsetX, offsetY, quadRecord);
                    targetIndex = candidate;
                    if (candidate != -1) {
                        break;
                    }
                    currentX += dirX;
                    iterations--;
                }
            } else {
                // Vertical-dominant line: sample along Y.
                int dirY = (startY < endY) ? ry : -ry;
                int iterations = absDeltaY / ry;
                int currentY = startY;
                targetIndex = -1;
                while (iterations > 0) {
                    int currentX = ((currentY - startY) * deltaX) / deltaY + startX;
                    int candidate = findHitParticle(currentX, currentY, offsetX, offsetY, quadRecord);
                    targetIndex = candidate;
                    if (candidate != -1) {
                        break;
                    }
                    currentY += dirY;
                    iterations--;
                }
            }
        } else {
            targetIndex = -1;
        }
        // Runs both when the sweep found nothing and when the player did not move, so a stationary
        // player is still tested at its position.
        if (targetIndex == -1) {
            targetIndex = findHitParticle(endX, endY, offsetX, offsetY, quadRecord);
        }
        return targetIndex;
    }

    /**
     * Follows the link at +2 to another record and returns that record's value at +1, or 0 when
     * the link is -1.
     */
    static int readShortAt(int i) {
        int index = levelData[(i + 2)];
        if (index != -1) {
            i = levelData[(index + 1)];
        } else {
            i = 0;
        }
        return i;
    }

    /**
     * Performs one teardown stage per call, chosen by loadStepIndex; the caller advances the index
     * between calls. Stage 10 and values above 17 do nothing.
     */
    public static void updateState() {
        switch (loadStepIndex) {
            case 0:
                unloadAllSprites();
                return;
            case 1:
                releaseGlowSprites();
                return;
            case 2:
                resetGameState();
                resetLevelLayout();
                clearCursor();
                return;
            case 3:
                releaseEventTables();
                return;
            case 4:
                releaseTiles();
                return;
            case 5:
                clearTriggers();
                clearHints();
                clearScriptCache();
                return;
            case 6:
                releaseAnimData();
                return;
            case 7:
                initSprites();
                return;
            case 8:
                releaseTileData();
                resetScrollAndFree();
                return;
            case 9:
                releaseImageBanks();
                return;
            case 11:
                unloadCollisionTable();
                return;
            case 12:
                clearAnimTables();
                return;
            case 13:
                releaseSpriteTable();
                return;
            case 14:
                clearHelperTable();
                return;
            case 15:
                clearLevelCache();
                releaseTiles2();
                return;
            case 16:
                releaseSpriteData();
                return;
            case 17:
                // Exceptions from the final stage are swallowed, so this stage cannot abort the
                // teardown sequence.
                try {
                    resetInputState();
                    return;
                } catch (Exception e) {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Records the level, reads difficulty from moveTable, picks a state pair (defaultState 19 and
     * nextState 3 for difficulty 0, otherwise 21 and 5) and starts the scene for nextState. It
     * then pushes one history step. For example, enterState(3) gives difficulty 1 and starts scene
     * 5. If scriptPos was 2, it becomes 3 and delayTimer becomes scriptDelays[3] - baseDelay.
     */
    static void enterState(int level) {
        int i;
        if (level == 0) {
            i = 0;
        } else {
            i = keyCodesC[(level - 1)];
        }
        currentLevel2 = level;
        difficulty = moveTable[currentLevel2];
        touchEndY = 1;
        if (difficulty == 0) {
            defaultState = 19;
            nextState = 3;
        } else {
            defaultState = 21;
            nextState = 5;
        }
        startScene(nextState);
        int scriptPos2 = scriptPos + 1;
        scriptPos = scriptPos2;
        delayTimer = scriptDelays[scriptPos2] - baseDelay;
    }

    /**
     * The table and the cache sized here are cleared together in releaseSpriteData.
     */
    public static void loadSpriteData() {
        layerIndexTable = (byte[]) loadResource(0);
        dialogCache = new ImageSet[getStringIdCount(0)];
    }

    /**
     * Dispatches on the record's value at +1. Value 0 handles going back or leaving, depending on
     * the current step kind. Value 1 acts on the record linked from activeOp. Value 2 enters the
     * level named by the linked record. Value 4 toggles options. Every path that does not return
     * early ends by refreshing the selection and clearing pendingOp.
     */
    static void processOpcode(int levelStart) {
        switch (levelData[(levelStart + 1)]) {
            case 0:
                restorePlayerPosition();
                if (levelFlags[scriptPos] == 1) {
                    application.requestExit();
                } else if (levelFlags[scriptPos] == 9) {
                    if (difficulty != 1) {
                        nextState = 4;
                    } else {
                        nextState = 6;
                    }
                    defaultState = 6;
                    onKeyAction(4);
                    active = false;
                } else if (levelFlags[scriptPos] == 10 || levelFlags[scriptPos] == 12) {
                    onKeyAction(10);
                } else {
                    // For step kind 7, an error flag replaces the level with the matching message
                    // and sets dead, before the back check below still runs.
                    if (levelFlags[scriptPos] == 7) {
                        if (errorA) {
                            loadLevel(getStringById(191));
                            dead = true;
                        } else if (errorB) {
                            loadLevel(getStringById(192));
                            dead = true;
                        }
                    }
                    if (isCondition(levelData[(levelStart + 3)])) {
                        // Pops one step only when there is a previous one and selectDelay is
                        // nonzero; with scriptPos 3, scriptPos becomes 2 and delayTimer is
                        // recomputed from scriptDelays[2].
                        if ((scriptPos > 0) && (selectDelay != 0)) {
                            if (scriptPos > -1) {
                                int scriptPos2 = scriptPos - 1;
                                scriptPos = scriptPos2;
                                delayTimer = scriptDelays[scriptPos2] - baseDelay;
                                refreshSelection();
                            }
                        }
                    }
                }
                break;
            case 1: {
                if (activeOp == -1) {
                }
                if (selectDelay > 0) {
                    return;
                }
                // Offset of the record bound to the active entry; its resolved value chooses the
                // action below.
                int tmp = levelData[(activeOp + 6)];
                int scriptPos_tmp = levelFlags[scriptPos];
                // Step kinds 5 and 4 both save settings. Kind 4 also stops running, applies
                // options and moves forward one step, while kind 5 moves back one step.
                if ((scriptPos_tmp == 5) || (scriptPos_tmp == 4)) {
                    if (scriptPos_tmp == 4) {
                        isRunning = false;
                        applyOptions();
                    }
                    // The linked record's value 6 selects the redraw path with key event 25; any
                    // other value updates sound and clears the redraw need.
                    if (levelData[(tmp + 1)] == 6) {
                        setNeedsRedraw(true);
                        sendKeyEvent(0, 25, false, 0);
                    } else {
                        updateSound();
                        setNeedsRedraw(false);
                    }
                    instance.saveAvatarData();
                    if (scriptPos_tmp == 5) {
                        int scriptPos3 = scriptPos - 1;
                        scriptPos = scriptPos3;
                        delayTimer = scriptDelays[scriptPos3] - baseDelay;
                    } else {
                        int scriptPos2 = scriptPos + 1;
                        scriptPos = scriptPos2;
                        delayTimer = scriptDelays[scriptPos2] - baseDelay;
                    }
                } else if (levelFlags[scriptPos] == 11) {
                    // Maps resolved values 74, 75 and 76 to slots 0, 1 and 2; any other value
                    // leaves selectedSlot unchanged.
                    switch (resolveValue(tmp)) {
                        case 74:
                            selectedSlot = 0;
                            break;
                        case 75:
                            selectedSlot = 1;
                            break;
                        case 76:
                            selectedSlot = 2;
                            break;
                    }
                    instance.saveAvatarData();
                    if (flagGrid[selectedSlot][1] != 0) {
                        helpOpen = true;
                    }
                    enterState(1);
                    // Rewrites this record's type to 2 and stores its offset in jumpTarget, so the
                    // next processOpcode on it takes the level-entry path.
                    levelData[(levelStart + 1)] = 2;
                    jumpTarget = levelStart;
                } else {
                    if (tmp != -1) {
                        switch (resolveValue(tmp)) {
                            case 160:
                                isMuted = (!isMuted);
                                selectDelay = -1;
                                break;
                            case 35:
                            case 44:
                            case 46:
                            case 86: {
                                int scriptPos2 = scriptPos + 1;
                                scriptPos = scriptPos2;
                                delayTimer = scriptDelays[scriptPos2] - baseDelay;
                                break;
                            }
                            case 36:
                                enterState(0);
                                levelData[(levelStart + 1)] = 2;
                                jumpTarget = levelStart;
                                break;
                            case 208:
                                if (difficulty != 1) {
                                    onKeyAction(19);
                                } else {
                                    onKeyAction(21);
                                }
                                timeLimit = 2500;
                                isLoaded = false;
                                break;
                            case 212:
                                onKeyAction(11);
                                break;
                            case 48:
                                showMenuItem(23, 0, true);
                                dead = true;
                                pendingAction2 = levelStart;
                                break;
                            case 213:
                                onKeyAction(25);
                                break;
                            case 13:
                                if (isPaused()) {
                                    updateSound();
                                    setNeedsRedraw(false);
                                } else {
                                    setNeedsRedraw(true);
                                    sendKeyEvent(0, 6, false, 0);
                                }
                                instance.saveAvatarData();
                                selectDelay = -1;
                                break;
                            case 215:
                                showMenuItem(25, 0, true);
                                dead = true;
                                pendingAction2 = levelStart;
                                break;
                            case 38:
                                if ((menuEntryFlags[0] & -2147483648) == 0) {
                                    showMenuItem(217, 1, true);
                                    dead = true;
                                    pendingAction2 = levelStart;
                                } else {
                                    int scriptPos2 = scriptPos + 1;
                                    scriptPos = scriptPos2;
                                    delayTimer = scriptDelays[scriptPos2] - baseDelay;
                                    // After the push, the new step kind indexes levelData to give
                                    // a [start, end) range of records, which is walked using
                                    // opcodeSizes.
                                    int i = levelFlags[scriptPos];
                                    int levelStart2 = levelData[i];
                                    int levelEnd2 = levelData[(i + 1)];
                                    while (levelStart2 < levelEnd2) {
                                        short opcode = levelData[levelStart2];
                                        // Each opcode-7 record is set to 1 with sequence 10 when
                                        // its linked record holds 74; in that case field 13 of the
                                        // linked record is copied into field 11. Otherwise it is
                                        // set to 0 with sequence 9, and the linked node is given
                                        // state 12.
                                        if (opcode == 7) {
                                            if (levelData[(levelData[(levelStart2 + 6)] + 1)] == 74) {
                                                levelData[(levelStart2 + 1)] = 1;
                                                levelSprites[levelData[(levelStart2 + 5)]].setSequence(10, -1);
                                                levelData[(levelData[(levelStart2 + 6)] + 11)] = levelData[(levelData[(levelStart2 + 6)] + 13)];
                                            } else {
                                                levelData[(levelStart2 + 1)] = 0;
                                                levelSprites[levelData[(levelStart2 + 5)]].setSequence(9, -1);
                                                setNodeState(levelData[(levelStart2 + 6)], 12);
                                            }
                                        }
                                        levelStart2 += opcodeSizes[opcode];
                                    }
                                    hintStep = 0;
                                }
                                break;
                            case 43: {
                                int scriptPos2 = scriptPos + 1;
                                scriptPos = scriptPos2;
                                delayTimer = scriptDelays[scriptPos2] - baseDelay;
                                int i = levelFlags[scriptPos];
                                int levelStart2 = levelData[i];
                                int levelEnd2 = levelData[(i + 1)];
                                while (levelStart2 < levelEnd2) {
                                    short opcode = levelData[levelStart2];
                                    if (opcode == 7) {
                                        // Same marking pass as for value 38, but matching 13 and
                                        // using sequences 14 and 13.
                                        if (levelData[(levelData[(levelStart2 + 6)] + 1)] == 13) {
                                            levelData[(levelStart2 + 1)] = 1;
                                            levelSprites[levelData[(levelStart2 + 5)]].setSequence(14, -1);
                                            levelData[(levelData[(levelStart2 + 6)] + 11)] = levelData[(levelData[(levelStart2 + 6)] + 13)];
                                        } else {
                                            levelData[(levelStart2 + 1)] = 0;
                                            levelSprites[levelData[(levelStart2 + 5)]].setSequence(13, -1);
                                            setNodeState(levelData[(levelStart2 + 6)], 12);
                                        }
                                    }
                                    levelStart2 += opcodeSizes[opcode];
                                }
                                flagA = true;
                                flagB = false;
                                flagC = false;
                                canSelect = true;
                                // Selection is disabled only when the sign bit of
                                // menuEntryFlags[0] is set and both slot 0 and slot 1 have zero in
                                // column 1.
                                if ((menuEntryFlags[0] & -2147483648) != 0) {
                                    if (flagGrid[0][1] == 0) {
                                        if (flagGrid[1][1] == 0) {
                                            canSelect = false;
                                        }
                                    }
                                }
                                break;
                            }
                            case 214:
                                showMenuItem(210, 0, true);
                                dead = true;
                                pendingAction2 = levelStart;
                                break;
                            case 247:
                                onKeyAction(24);
                                break;
                            case 79:
                                showMenuItem(190, 0, true);
                                dead = true;
                                break;
                        }
                    }
                }

                // A countdown that has reached exactly 0 becomes -1, so the next stepAnimation
                // call treats the selection as ready to act.
                if (selectDelay == 0) {
                    selectDelay = -1;
                }
                break;
            }
            case 2:
                // The level is the linked record's value plus one, so a linked value of 2 enters
                // level 3. The same index is then used as the flagGrid column.
                enterState((readShortAt(levelStart) + 1));
                jumpTarget = levelStart;
                if ((flagGrid[selectedSlot][(readShortAt(levelStart) + 1)] != 0) && (!inMenu)) {
                    helpOpen = true;
                    break;
                }
                break;
            case 4: {
                // Read without checking activeOp, so activeOp must point at a record whenever
                // opcode 4 is processed.
                int tmp = levelData[(activeOp + 6)];
                if (tmp != -1) {
                    switch (resolveValue(tmp)) {
                        case 21:
                        case 160:
                            isMuted = (!isMuted);
                            selectDelay = -1;
                            break;
                        case 225:
                        case 188:
                            feedbackEnabled = (!feedbackEnabled);
                            selectDelay = -1;
                            if (!feedbackEnabled) {
                                break;
                            }
                            // The confirmation sound plays only when feedback has just been
                            // switched on.
                            playSoundThrottled(150);
                            break;
                        case 13:
                        case 14:
                            if (isPaused()) {
                                updateSound();
                                setNeedsRedraw(false);
                            } else {
                                setNeedsRedraw(true);
                                sendKeyEvent(0, 6, false, 0);
                            }
                            instance.saveAvatarData();
                            selectDelay = -1;
                            break;
                        default:
                            break;
                    }
                    // Settings are saved once more after any resolved action, so the values 13 and
                    // 14 save twice.
                    instance.saveAvatarData();
                }
                if (selectDelay == 0) {
                    selectDelay = -1;
                    break;
                }
                break;
            }
            default:
                break;
        }
        // Skipped when opcode 1 returns early on a positive selectDelay, so pendingOp then stays
        // set.
        refreshSelection();
        pendingOp = -1;
    }

    /**
     * The sprites array of 41 entries is allocated only once; releaseTileData may keep some of its
     * entries between loads.
     */
    public static void loadLayerMasks() {
        layerMasks = (short[]) loadResource(0);
        if (sprites == null) {
            sprites = new ImageSet[41];
        }
    }

    /**
     * For records of type 1 or 2, counts selectDelay down while it is positive. Otherwise it works
     * out the next step kind and queues it at scriptPos + 1. The base value is field +4, plus the
     * linked value for type 1. It is then overridden by the current step kind or the active
     * record's resolved action. Finally, a trigger check decides whether to fire the record.
     */
    static void stepAnimation(int frames) {
        short value = levelData[(frames + 1)];
        if ((value == 1) || (value == 2)) {
            if (selectDelay > 0) {
                selectDelay = (selectDelay - 1);
                return;
            }
            int i = levelData[(frames + 4)];
            if (value == 1) {
                i += readShortAt(frames);
            }
            // Out-of-range values fall back to 0: with field +4 of 2, a linked value of 3 and
            // levelData[0] of 5, i is 5, which is at least 4, so i becomes 0.
            if ((i < 0) || (i >= levelData[0] - 1)) {
                i = 0;
            }
            if (activeOp != -1) {
                if (levelFlags[scriptPos] == 4) {
                    i = 4;
                } else if (levelFlags[scriptPos] == 11) {
                    i = 3;
                } else {
                    short action = levelData[(activeOp + 6)];
                    if (action != -1) {
                        switch (resolveValue(action)) {
                            case 35:
                            case 86:
                                i = 2;
                                break;
                            case 36:
                                i = 3;
                                break;
                            case 38:
                                i = 11;
                                break;
                            case 43:
                                i = 6;
                                break;
                            case 44:
                                i = 8;
                                break;
                            case 46:
                                i = 7;
                                break;
                            // Unlisted actions produce -1 as the queued step kind.
                            default:
                                i = -1;
                                break;
                        }
                    }
                }
            }
            // Queue the chosen entry after the current one and place it below it.
            int index = (scriptPos + 1);
            if (index < levelFlags.length) {
                levelFlags[index] = (byte) i;
                // Kind 3 also writes -1 into the slot after it when that slot exists.
                if (i == 3) {
                    int next = index + 1;
                    if (next < levelFlags.length) {
                        levelFlags[next] = -1;
                    }
                }
                byte flag = levelFlags[scriptPos];
                scriptDelays[index] = scriptDelays[scriptPos];
                short[] sArr = scriptDelays;
                short previous = sArr[index];
                int speedBonus = getSpeedBonus(flag);
                // The new step's value is the current one plus the adjustment, the bonus and 11: a
                // current value of 20 with adjust 2 and bonus 1 gives 34.
                sArr[index] = (short) (getSpeedAdjust(flag) + speedBonus + 11 + previous);
            }
        }
        // Fires when the record's condition holds and either a type-1 record's countdown has
        // finished or selectDelay is negative. It always stores the record in pendingAction2.
        if (isCondition(levelData[(frames + 3)]) && ((selectDelay == 0 && value == 1) || selectDelay < 0)) {
            pendingAction2 = frames;
            if ((levelData[(frames + 3)] == 1 || levelData[(frames + 3)] == 0) && selectDelay < 0) {
                int tmp = resolveValue(levelData[(activeOp + 6)]);
                if ((tmp != -1) && (tmp != 13)) {
                    sendKeyEvent(0, 6, false, 0);
                }
                // A delay of 4 makes the next four calls only count down; step kinds 2, 6 and 10,
                // and resolved value 13, skip this delay.
                if (levelFlags[scriptPos] != 2 && levelFlags[scriptPos] != 6 && levelFlags[scriptPos] != 10 && resolveValue(levelData[(activeOp + 6)]) != 13) {
                    selectDelay = 4;
                }
            }
        }
    }

    public static void loadActorData() {
        actorSetMask = (byte[]) loadResource(0);
        actorSets = new ImageSet[5];
    }

    /**
     * Steps the frame index stored at +1 cyclically over the frame count of bannerImage set +4.
     * Condition +5 steps back and +6 steps forward; when both hold, the index returns to its value
     * and moveDirection ends at 1. With 4 frames, going back from 0 gives 3. cursorMoved is only
     * ever set here, never cleared.
     */
    static void moveCursor(int levelStart) {
        int alpha = levelData[(levelStart + 4)];
        int disableFlag = levelData[(levelStart + 5)];
        int enableFlag = levelData[(levelStart + 6)];
        int prev_value = levelData[(levelStart + 1)];
        int count = bannerImage.getFrameCount(alpha);
        int new_value = prev_value;

        if (isCondition(disableFlag)) {
            moveDirection = -1;
            int i = (new_value - 1);
            new_value = i;
            if (i == -1) {
                new_value = count - 1;
            }
        }
        if (isCondition(enableFlag)) {
            moveDirection = 1;
            new_value++;
            if (new_value == count) {
                new_value = 0;
            }
        }
        if (new_value != prev_value) {
            cursorMoved = true;
        }
        levelData[(levelStart + 1)] = (short) new_value;
    }

    /**
     * clearTouchState runs even when the cache was already released.
     */
    public static void releaseSpriteData() {
        if (dialogCache != null) {
            for (int index = 0; index < dialogCache.length; index++) {
                dialogCache[index] = null;
            }
            dialogCache = null;
            layerIndexTable = null;
        }
        clearTouchState();
    }

    /**
     * Integer percentage of completed stages: stage 5 of 18 gives 500 / 18 = 27. loadStepCount
     * must be nonzero.
     */
    static void updateProgress(int pos) {
        updateSpriteCells(pos);
        progressPercent = ((loadStepIndex * 100) / loadStepCount);
    }

    /**
     * Releases the tile images. A frame value of 2 in sprites[0] forces a full release, which
     * drops the whole array. Otherwise, only entries whose layer mask is not exactly 2047 are
     * freed. layerMasks must be loaded whenever sprites is non-null, and it is dropped afterwards.
     * resetRequested is cleared at the end, so a forced release applies to one call only.
     */
    public static void releaseTileData() {
        int frame = 0;
        if (sprites != null) {
            frame = sprites[0] != null ? sprites[0].getFrameValue(0xc, 0) : 0;
        }
        if (frame == 2) {
            resetRequested = true;
        }
        if (sprites != null) {
            for (int index = 0; index < sprites.length; index++) {
                if (resetRequested || layerMasks[index] != 2047) {
                    if (sprites[index] != null) {
                        sprites[index].releaseFrames();
                        sprites[index].releasePalette();
                    }
                    sprites[index] = null;
                }
            }
            if (resetRequested) {
                sprites = null;
            }
            layerMasks = null;
        }
        resetRequested = false;
    }

    /**
     * Advances the sprite named by the record's field +5 by one frame time.
     */
    static void notifyObject(int i) {
        levelSprites[levelData[(i + 5)]].advance(GameEngine.frameTime);
    }

    /**
     * Takes the head of the free list and fills the node's type, position (current and starting
     * copy), zeroed slots 8/9 and data. It then links the node under parent and counts it in
     * allocCount. The returned value is the node's offset into nodeLinks.
     */
    static int allocNode(int type, int parent, int x, int y, int data) {
        final boolean z = freeNode != -1;
        assertTrue(z, "Out of memory!");
        int k = freeNode;
        if (k < -1) {
            k = 0;
        } else {
            freeNode = nodeLinks[(k + 2)];
            nodeLinks[(k + 0)] = type;
            nodeLinks[(k + 4)] = x;
            nodeLinks[(k + 5)] = y;
            nodeLinks[(k + 6)] = x;
            nodeLinks[(k + 7)] = y;
            nodeLinks[(k + 8)] = 0;
            nodeLinks[(k + 9)] = 0;
            nodeLinks[(k + 10)] = data;
            linkObject(k, type, parent);
            allocCount = (allocCount + 1);
        }
        return k;
    }

    /**
     * Returns the special ids -1, -2 and -3 as they are. Otherwise it walks chunks that each start
     * with a type and an id: type-43 chunks take 16 bytes and are not counted, while other chunks
     * take 10 bytes and add 4 to the offset. It returns the offset of the first chunk whose id
     * matches, or -1 when none does. For example, with a chunk of id 5, a type-43 chunk and a
     * chunk of id 9, searching for 9 returns 4.
     */
    static int findChunkOffset(byte[] data, int targetId) {
        int offset = -3;

        if (targetId == -1) {
            offset = -1;
        } else if (targetId == -2) {
            offset = -2;
        } else if (targetId != -3) {
            offset = 0;
            int pos = 0;
            while (pos < data.length) {
                int chunkType = readShort(data, (pos + 0));
                if (chunkType == 43) {
                    pos += 16;
                } else {
                    int chunkId = readShort(data, (pos + 2));
                    if (chunkId == targetId) {
                        return offset;
                    }
                    pos += 10;
                    offset += 4;
                }
            }
            offset = -1;
        }
        return offset;
    }

    static void onNoop() {
    }

    /**
     * Passing -1 for either value leaves that value unchanged.
     */
    static void setScreenSize(int width, int height) {
        if (width != -1) {
            screenWidth = width;
        }
        if (height != -1) {
            frameCount2 = height;
        }
    }

    /**
     * Moves every one of the first four arrow sprites whose sequence matches, so arrowSprites must
     * hold at least four non-null entries when set.
     */
    public static void updateBannerById(int sprite, int x, int y) {
        if (arrowSprites != null) {
            for (int index = 0; index < 4; index++) {
                if (arrowSprites[index].getSequence() == sprite) {
                    arrowSprites[index].setPosition(x, y);
                }
            }
        }
    }

    /**
     * Converts both nodes' current fixed-point positions to pixels and subtracts the view offset
     * before drawing.
     */
    static void drawNodeLink(int fromNode, int toNode, int offsetX, int offsetY, int color, int style) {
        drawLine(color, GameEngine.fromFixed(nodeLinks[fromNode + 4]) - offsetX, GameEngine.fromFixed(nodeLinks[fromNode + 5]) - offsetY, GameEngine.fromFixed(nodeLinks[toNode + 4]) - offsetX, GameEngine.fromFixed(nodeLinks[toNode + 5]) - offsetY, style);
    }

    /**
     * Here enabled = false sets the flag bits and enabled = true clears them. Bit 0 of the result
     * then picks direction 2 when set and 0 when clear: setting flag 1 gives direction 2.
     */
    public static void setLayerFlag(int layer, int flag, boolean enabled) {
        if (!enabled) {
            actorState[layer] = (actorState[layer] | flag);
        } else {
            actorState[layer] = (actorState[layer] & (flag ^ -1));
        }
        if ((actorState[layer] & 1) == 0) {
            actorPool[layer].setDirection(0);
        } else {
            actorPool[layer].setDirection(2);
        }
    }

    /**
     * Captures the soft-button labels and the pressed state before drawHud, then passes them back
     * to setHighlight with the right label first.
     */
    static void restoreState(Graphics g) {
        boolean isPressed = softButtonPressed;
        int oldSoftButtonTextId1 = leftSoftButtonLabelId;
        int oldSoftButtonTextId2 = rightSoftButtonLabelId;
        drawHud(g);
        setHighlight(oldSoftButtonTextId2, oldSoftButtonTextId1, isPressed);
    }

    /**
     * Draws up to 256x128 pixels from menuSpots (scanline 256) in 2-pixel strips. Each strip is
     * shifted horizontally by a sine of a phase that grows by 16 per strip, producing a wave.
     * pixelOffset advances only on even frames, so the wave scrolls at half the frame rate. A
     * negative width or height draws nothing and leaves the phase unchanged.
     */
    public static void drawTexturePart(Actor slot, int startX, int startY, int width, int height) {
        int srcOffset = pixelOffset;
        if (width >= 0 && height >= 0) {
            if (width > 256) {
                width = 256;
            }
            if (height > 128) {
                height = 128;
            }
            int strip = 0;
            while (strip < height) {
                int screenX = fromFixed(sinFixed(srcOffset) * 2);
                drawRgb(graphics, menuSpots, 256, 0, strip, screenX + startX, strip + startY, width, 2, true);
                srcOffset += 16;
                strip += 2;
            }
            if ((frameCounter & 1) == 0) {
                pixelOffset += 16;
            }
        }
    }

    public static void hideBannerIfSet(boolean isSet) {
        if (isSet) {
            onKeyAction(23);
        }
    }

    /**
     * True only when the first rectangle lies wholly inside the second, edges included: (2,2,4,4)
     * inside (0,0,6,6) holds because 2 + 4 = 6 does not exceed 6.
     */
    static boolean rectContains(int ox, int oy, int ow, int oh, int ax, int ay, int aw, int ah) {
        if (ox < ax) {
            return false;
        }
        if (ox + ow > ax + aw) {
            return false;
        }
        if (oy < ay) {
            return false;
        }
        return oy + oh <= ay + ah;
    }

    /**
     * Runs the actor's state update first, then scans the tile indices covering the box's
     * horizontal span at the actor's y (endCell is exclusive, so the right-hand cell is included).
     * It then scans the same span shifted by Sprite.getTileWidth(3) indices. The first solid tile
     * decides the result through isItemKey; with no solid tile it returns false.
     */
    static boolean checkCellCollision(Actor slot) {
        Actor.runStateUpdate(slot);
        int y = fromFixed(slot.posY);
        int left = slot.boundLeft;
        int right = slot.boundRight;
        int gridId = 3;
        int startCell = tileIndexForPixel(left, y);
        int leftCell = startCell;
        int endCell = tileIndexForPixel(right, y) + 1;
        int gridSize = SoundChannelManager.getTileWidth(gridId);
        while (leftCell < endCell) {
            if (isSolidTile(tileTypes[leftCell])) {
                return isItemKey(tileTypes[leftCell]);
            }
            ++leftCell;
        }
        int lowerLeftCell = tileIndexForPixel(left, y) + gridSize;
        int lowerRightCell = endCell + gridSize;
        while (lowerLeftCell < lowerRightCell) {
            if (isSolidTile(tileTypes[lowerLeftCell])) {
                return isItemKey(tileTypes[lowerLeftCell]);
            }
            ++lowerLeftCell;
        }
        return false;
    }

    /**
     * Layout is a 4-short header (cellWidth, cellHeight, cols, rows) followed by x, y, 0 and -1
     * for each cell, row by row. For example, cols 2, rows 1, 16x8 cells gives [16,8,2,1,
     * 0,0,0,-1, 16,0,0,-1]. Coordinates are cast to short, so values past 32767 wrap.
     */
    static short[] buildGrid(int cols, int rows, int cellWidth, int cellHeight) {
        short[] nodes = new short[(cols * rows * 4) + 4];
        nodes[2] = (short) cols;
        nodes[3] = (short) rows;
        nodes[0] = (short) cellWidth;
        nodes[1] = (short) cellHeight;
        int stopX = cols * cellWidth;
        int stopY = rows * cellHeight;
        int ptr = 4;
        for (int sy = 0; sy < stopY; sy += cellHeight) {
            for (int sx = 0; sx < stopX; sx += cellWidth) {
                nodes[ptr++] = (short) sx;
                nodes[ptr++] = (short) sy;
                nodes[ptr++] = 0;
                nodes[ptr++] = -1;
            }
        }

        return nodes;
    }
}
