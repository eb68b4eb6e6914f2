/*
 * Loads the current level's trigger records from pack "/10" into flat static tables and files each
 * trigger in a grid of 512-pixel cells. Each frame, handleDrag sweeps the player's box through
 * that grid to mark touched triggers, updateTriggerStates steps the timed triggers, and
 * runTriggers draws the triggers near the screen centre. Triggers are addressed by their offset
 * into spriteData, which is always a multiple of 10, and that offset also indexes byteBuffer,
 * hitFlags and the spawned actors' timers[0]. The grid-based methods do nothing while spriteData
 * is null, so loadTriggers must run first, and clearTriggers puts them back to doing nothing. The
 * file also manages a pool of owned actor slots, lazily loaded dialog sprites, throttled sound and
 * palette-style tinting of an image buffer.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

public class GameLevel extends FixedMath implements GameListener, GameEventListener {
    static int currentIndex;
    static int actionStep;
    static int marginY;
    static int hintStep;
    static int keyCount;
    static int choiceLabelB;
    static int bgOffset;
    static int scrollOffset;
    static int[] levelValues;
    static int[] levelLimits;
    static short[] animFrames;
    static int activeCount;
    static int bonusTotal;
    static int bandWidth;
    static short[] helperIds;
    static short[] limitData;
    /**
     * Ten shorts per trigger: slots 3 to 6 hold left, top, width and height, slot 7 the type, slot
     * 8 a type-dependent parameter and slot 9 an extra value; loadTriggers does not write slots 0
     * to 2.
     */
    public static short[] spriteData;
    /**
     * Snapshot of spriteData taken at load; saveBackup copies it back over the live table.
     */
    public static short[] objectState;
    /**
     * One byte per spriteData element, read only at trigger offsets; handleDrag turns a positive
     * value negative for one call after the trigger stops being hit, then clears it.
     */
    public static byte[] byteBuffer;
    /**
     * Column and row counts of the trigger grid; each cell covers 512 by 512 pixels of layer 3,
     * plus one extra cell per axis.
     */
    public static int gridCols;
    public static int gridRows;
    public static short[] animFrames3;
    static int contactFlagsB;
    /**
     * Nine ints per timed trigger (type 5): 0 trigger offset, 1 state, 2 wait before state 2, 3
     * elapsed time, 4 top in pixels, 5 top in fixed point, 6 copy of 5, 7 wait in state 3, 8 reset
     * to 0 on each state change.
     */
    public static int[] animTable;
    static int[] hitBox;
    static int[] cellLists;
    static SoundChannelManager[] enemySprites;
    static int enemyCount;
    static int lastSpriteIndex;
    public static boolean levelActive;
    public static short[] eventCount;
    public static int[] actorPositions;
    public static boolean bossActive;
    public static boolean eventLoop;
    public static boolean eventPending2;
    public static boolean eventLocked;
    public static boolean extraMode;
    static byte[] levelFlags;
    public static boolean bufferDirty;
    public static int alphaLevel;
    static int lastX;
    static int lastY;
    static int lastState;
    static int[] lastValues;
    static boolean debugEnabled2;
    static int stepCount;
    static final int[] specialTypes = {18, 19};
    static final int[] linkTypes = {6, 7};
    static final int[] spawnKinds = {14, 21, 79};
    static boolean hintsShown = false;
    static int[] actorKinds = {90, 91, 92, 93, 94, 95, 96, 97, 98, 99, 100};
    /**
     * Output of collectCellData: trigger offsets found in the queried cells, read back by the
     * first count entries.
     */
    public static final byte[] mapPackIds = {-1, 1, -1, -1, 3, 4, -1, 5};
    // Pack entry holding the trigger data of each level, -1 when the level has none
    public static final byte[] angleTable = {-1, 1, 2, -1, 3, 4, -1, 5};
    public static boolean wrapFlag = false;
    public static boolean finished = false;
    static final int[] levelModes = {-1, 1, -1, -1, -1, -1, -1, -1};
    public static final int[] eventTypes;
    public static boolean endlessMode;
    public static Image tintSource;
    public static int[] menuSpots;
    public static int currentMode;
    public static long nextSoundTime;
    public static boolean helpOpen;
    public static final byte[] levelCodes;
    public static boolean endFlag2;
    public static int itemIndex;

    /**
     * Levels whose angleTable entry is -1 load nothing, leaving all trigger tables as they were.
     */
    public static void loadTriggers() {
        if (angleTable[currentLevel2] != -1) {
            GameEngine.openPack("/10");
            byte[] data = GameEngine.readPackEntry(angleTable[currentLevel2]);
            GameEngine.closePack();
            // Example: a layer 1500 pixels wide gives 1500 / 512 + 1 = 3 columns, covering 1536
            // pixels.
            gridCols = (SoundChannelManager.getLayerPixelWidth(3) / 512) + 1;
            gridRows = (SoundChannelManager.getLayerPixelHeight(3) / 512) + 1;
            collisionGrid = buildGrid(gridCols, gridRows, 512, 512);
            // The first pass only counts records so that every table can be allocated at its exact
            // size before the second pass fills it.
            int helperTotal = 0;
            int queueTotal = 0;
            int offset = 0;
            int cameraTotal = 0;
            int triggerTotal = 0;
            int timedTotal = 0;
            int limitTotal = 0;
            initHints();
            // Each record starts with its type; the record length depends on the type
            while (offset < data.length) {
                if (GameEngine.readShort(data, offset + 0) == 31) {
                    triggerTotal = triggerTotal + 1;
                    if (GameEngine.readShort(data, offset + 12) == 5) {
                        // A trigger's type sits at record offset 12, so type-5 records are counted
                        // separately to size animTable.
                        timedTotal = timedTotal + 1;
                    }
                    offset = offset + 18;
                } else if (GameEngine.readShort(data, offset + 0) == 52) {
                    limitTotal = limitTotal + 1;
                    offset = offset + 12;
                } else if (GameEngine.readShort(data, offset + 0) == 69) {
                    helperTotal = helperTotal + 1;
                    offset = offset + 12;
                } else if (GameEngine.readShort(data, offset + 0) == 70) {
                    queueTotal = queueTotal + 1;
                    offset = offset + 8;
                } else {
                    cameraTotal = cameraTotal + 1;
                    offset = offset + 18;
                }
            }
            new StringBuffer().append("cGame_Triggers.h:324:Number of triggers = ").append(triggerTotal).toString();
            new StringBuffer().append("cGame_Triggers.h:325:Number of limit datas = ").append(limitTotal).toString();
            new StringBuffer().append("cGame_Triggers.h:326:Number of camera datas = ").append(cameraTotal).toString();
            // Example: three type-31 records give 30 shorts, and the triggers are addressed at
            // offsets 0, 10 and 20 rather than 0, 1 and 2.
            spriteData = new short[triggerTotal * 10];
            objectState = new short[triggerTotal * 10];
            limitData = new short[limitTotal * 4];
            animFrames = new short[cameraTotal * 7];
            helperIds = new short[helperTotal * 6];
            eventQueue = new short[queueTotal * 4];
            animTable = new int[timedTotal * 9];
            offset = 0;
            int trigger = 0;
            int timer = 0;
            int limit = 0;
            int helper = 0;
            int queue = 0;
            int camera = 0;
            // The second pass walks the records with the same strides as the first, so the write
            // offsets can never pass the sizes just allocated.
            while (offset < data.length) {
                if (GameEngine.readShort(data, offset + 0) == 31) {
                    short left = GameEngine.readShort(data, offset + 4);
                    short top = GameEngine.readShort(data, offset + 6);
                    short width = GameEngine.readShort(data, offset + 8);
                    short height = GameEngine.readShort(data, offset + 10);
                    spriteData[trigger + 3] = (short) left;
                    spriteData[trigger + 4] = (short) top;
                    spriteData[trigger + 5] = (short) width;
                    spriteData[trigger + 6] = (short) height;
                    spriteData[trigger + 7] = GameEngine.readShort(data, offset + 12);
                    spriteData[trigger + 8] = GameEngine.readShort(data, offset + 14);
                    // For these types the raw parameter is replaced by the result of
                    // findTriggerValue over the same record data.
                    if (spriteData[trigger + 7] == 2 || spriteData[trigger + 7] == 26) {
                        spriteData[trigger + 8] = (short) findTriggerValue(data, spriteData[trigger + 8]);
                    } else if (spriteData[trigger + 7] == 11) {
                        spriteData[trigger + 8] = (short) findTriggerValue(data, spriteData[trigger + 8]);
                    } else if (spriteData[trigger + 7] == 17) {
                        spriteData[trigger + 8] = (short) findTriggerValue(data, spriteData[trigger + 8]);
                    } else if (spriteData[trigger + 7] == 18 || spriteData[trigger + 7] == 19) {
                        spriteData[trigger + 8] = (short) findTriggerValue(data, spriteData[trigger + 8]);
                    } else if (spriteData[trigger + 7] == 8) {
                        // A type-8 trigger keeps its original top edge in its parameter slot.
                        spriteData[trigger + 8] = spriteData[trigger + 4];
                    } else if (spriteData[trigger + 7] == 5) {
                        // The record's last short gives the state-3 wait; -1 in it or in the
                        // parameter keeps the defaults of 2000 and 1200.
                        short delay = GameEngine.readShort(data, offset + 16);
                        animTable[timer + 0] = trigger;
                        animTable[timer + 8] = 0;
                        animTable[timer + 1] = 0;
                        animTable[timer + 2] = 1200;
                        animTable[timer + 7] = 2000;
                        if (spriteData[trigger + 8] != -1) {
                            animTable[timer + 2] = spriteData[trigger + 8];
                        }
                        if (delay != -1) {
                            animTable[timer + 7] = delay;
                        }
                        animTable[timer + 3] = 0;
                        animTable[timer + 4] = top;
                        animTable[timer + 5] = GameEngine.toFixed(top);
                        // From here on, a timed trigger's parameter is its offset into animTable
                        // (0, 9, 18, ...), not the value read from the record.
                        spriteData[trigger + 8] = (short) timer;
                        timer = timer + 9;
                    } else if (spriteData[trigger + 7] == 4) {
                        // Type 4 keeps the short at record offset 2 in slot 9.
                        spriteData[trigger + 9] = GameEngine.readShort(data, offset + 2);
                    } else if (spriteData[trigger + 7] == 6) {
                        spriteData[trigger + 8] = (short) findTriggerValue(data, spriteData[trigger + 8]);
                    }
                    // A trigger is filed only in the cell containing its centre; example: left
                    // 1000, width 100, top 20, height 40 gives the point (1050, 40), which falls
                    // in column 2, row 0.
                    linkNode(collisionGrid, spriteData, trigger, cellIndexAt(collisionGrid, left + (width / 2), top + (height / 2)));
                    trigger = trigger + 10;
                    offset = offset + 18;
                } else if (GameEngine.readShort(data, offset + 0) == 52) {
                    limitData[limit + 0] = GameEngine.readShort(data, offset + 4);
                    limitData[limit + 1] = GameEngine.readShort(data, offset + 6);
                    limitData[limit + 2] = GameEngine.readShort(data, offset + 8);
                    limitData[limit + 3] = GameEngine.readShort(data, offset + 10);
                    limit = limit + 4;
                    offset = offset + 12;
                } else if (GameEngine.readShort(data, offset + 0) == 69) {
                    helperIds[helper + 0] = GameEngine.readShort(data, offset + 4);
                    helperIds[helper + 1] = GameEngine.readShort(data, offset + 6);
                    helperIds[helper + 2] = (short) data[offset + 8];
                    helperIds[helper + 3] = (short) data[offset + 8 + 1];
                    helperIds[helper + 4] = (short) data[offset + 10];
                    helperIds[helper + 5] = (short) data[offset + 11];
                    helper = helper + 6;
                    offset = offset + 12;
                } else if (GameEngine.readShort(data, offset + 0) == 70) {
                    // Queue records carry four single bytes at record offsets 4 to 7, each stored
                    // as a short.
                    eventQueue[queue + 0] = (short) data[offset + 8 - 4];
                    eventQueue[queue + 1] = (short) data[offset + 8 - 3];
                    eventQueue[queue + 2] = (short) data[offset + 8 - 2];
                    eventQueue[queue + 3] = (short) data[offset + 8 - 1];
                    queue = queue + 4;
                    offset = offset + 8;
                } else {
                    // Every record type not matched above is read as seven shorts at record
                    // offsets 4 to 16.
                    animFrames[camera + 0] = GameEngine.readShort(data, offset + 4);
                    animFrames[camera + 1] = GameEngine.readShort(data, offset + 6);
                    animFrames[camera + 2] = GameEngine.readShort(data, offset + 8);
                    animFrames[camera + 3] = GameEngine.readShort(data, offset + 10);
                    animFrames[camera + 4] = GameEngine.readShort(data, offset + 12);
                    animFrames[camera + 5] = GameEngine.readShort(data, offset + 14);
                    animFrames[camera + 6] = GameEngine.readShort(data, offset + 16);
                    camera = camera + 7;
                    offset = offset + 18;
                }
            }
            // Both flag arrays match spriteData's length so they can be indexed directly by a
            // trigger offset.
            byteBuffer = new byte[spriteData.length];
            hitFlags = new byte[spriteData.length];
            animFrames3 = new short[collisionGrid.length];
            // The argument order matches System.arraycopy, so these take the initial snapshots of
            // the trigger table and grid; any exception from the copy is ignored.
            try {
                GameEngine.copyArray(spriteData, 0, objectState, 0, objectState.length);
                GameEngine.copyArray(collisionGrid, 0, animFrames3, 0, animFrames3.length);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Byte size for each entry code; example: 104 gives 3 and 112 gives 8, while any code not
     * listed, such as 109, gives 0.
     */
    public static int getEntrySize(int i) {
        switch (i) {
            case 101:
            case 103:
            case 105:
                return 4;
            case 102:
                return 2;
            case 104:
                return 3;
            case 106:
            case 107:
            case 108:
            case 110:
            case 111:
                return 1;
            case 112:
            case 113:
                return 8;
            default:
                return 0;
        }
    }

    /**
     * After this, handleDrag, runTriggers and updateAngles find spriteData null and return at
     * once; objectState and the other record tables stay allocated.
     */
    public static void clearTriggers() {
        clearTimers();
        spriteData = null;
        byteBuffer = null;
        hitFlags = null;
        // The grid is handed to clearShorts before its reference is dropped.
        clearShorts(collisionGrid);
        collisionGrid = null;
        animFrames3 = null;
    }

    public static void idle() {
    }

    /**
     * A negative slot index leaves all state unchanged.
     */
    public static void resetLevel(int i) {
        if (i >= 0) {
            player.stopAll();
            setViewport(0, 0, 0, 0);
            eventSlots[i] = 0;
            bossActive = true;
            retryFlag = false;
            eventPending2 = false;
            // endlessMode ends up true only when finished is false.
            endlessMode = true;
            if (finished) {
                endlessMode = false;
            }
            Actor.freezeActors();
            GameEngine.resetInput();
            setHighlight(-1, 5, false);
        }
    }

    /**
     * Clears wrapFlag and player flag 25 on every call, even when no triggers are loaded.
     */
    public static void handleDrag() {
        wrapFlag = false;
        player.clearFlag2(25);
        if (spriteData != null) {
            // Timers are not stepped while the player is in state 51.
            if (player.state != 51) {
                updateTriggerStates();
            }
            SoundChannelManager.getLayerX(3);
            SoundChannelManager.getLayerY(3);
            int prevX = GameEngine.fromFixed(player.prevX);
            int prevY = GameEngine.fromFixed(player.prevY);
            int curX = GameEngine.fromFixed(player.posX);
            int curY = GameEngine.fromFixed(player.posY);
            int dx = curX - prevX;
            int dy = curY - prevY;
            int boxWidth = player.boundRight - player.boundLeft;
            int boxHeight = player.boundBottom - player.boundTop;
            // A box of zero height makes the whole collision pass skip.
            if (boxHeight != 0) {
                // The bounding box's offset from the player position lets moveAndCollect rebuild
                // the box at each sampled point along the path.
                int offsetX = player.boundLeft - curX;
                int offsetY = player.boundTop - curY;
                // Candidate triggers are gathered once from the cells under the current box, and
                // every sample below reuses the same count.
                int count = collectCellData(collisionGrid, player.boundLeft, player.boundTop, player.boundRight, player.boundBottom, spriteData);
                if (dx != 0 || dy != 0) {
                    // Sweep the box along the movement in steps of its own size
                    int steps;
                    int stepSize;
                    int pos;
                    // The sweep runs along whichever axis moved further, so the divisor in the
                    // interpolation is never zero: along X, |dx| > |dy| ≥ 0, and along Y, dy is
                    // non-zero because dx and dy are not both zero while |dy| ≥ |dx|.
                    boolean alongX = (dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy);
                    if (alongX) {
                        int step = boxWidth;
                        if (prevX >= curX) {
                            step = -boxWidth;
                        }
                        int distance = dx < 0 ? -dx : dx;
                        // Example: prevX 100, curX 150, dy 10, box width 20 gives 2 steps,
                        // sampling x = 100 at prevY and x = 120 at prevY + 20 * 10 / 50 = prevY +
                        // 4, before the final sample at the current position.
                        steps = distance / boxWidth;
                        stepSize = step;
                        pos = prevX;
                    } else {
                        int step = boxHeight;
                        if (prevY >= curY) {
                            step = -boxHeight;
                        }
                        int distance = dy < 0 ? -dy : dy;
                        steps = distance / boxHeight;
                        stepSize = step;
                        pos = prevY;
                    }
                    while (steps > 0) {
                        if (alongX) {
                            moveAndCollect(pos, (((pos - prevX) * dy) / dx) + prevY, offsetX, offsetY, count);
                            pos += stepSize;
                        } else {
                            moveAndCollect((((pos - prevY) * dx) / dy) + prevX, pos, offsetX, offsetY, count);
                            pos += stepSize;
                        }
                        steps--;
                    }
                }
                // The current position is always sampled, even when the move was shorter than one
                // box.
                moveAndCollect(curX, curY, offsetX, offsetY, count);
                for (int i = 0; i < count; i++) {
                    int trigger = visibleIndices[i];
                    if (spriteData[trigger + 7] == 8) {
                        updateUnit(trigger);
                    }
                    // A trigger not hit during this call has its positive value flipped negative
                    // and any other value cleared, so for example 3 becomes -3 on the first call
                    // and 0 on the next.
                    if (hitFlags[trigger] == 0) {
                        if (byteBuffer[trigger] > 0) {
                            byteBuffer[trigger] = (byte) (byteBuffer[trigger] * -1);
                        } else {
                            byteBuffer[trigger] = 0;
                        }
                    }
                    // Hit marks are cleared so that the next call starts from no hits.
                    hitFlags[trigger] = 0;
                }
                // bounceCount holds the offset of the trigger the player rests on, or -1.
                if (player.bounceCount != -1) {
                    if (getTriggerState(player.bounceCount) == 5) {
                        int timer = spriteData[player.bounceCount + 8];
                        int timerState = animTable[timer + 1];
                        // The player drops into state 10 while the timer is in state 2 and is not
                        // snapped at all in state 3.
                        if (timerState == 2) {
                            player.queueState(10);
                            return;
                        } else if (timerState == 3) {
                            return;
                        }
                    }
                    // Otherwise the player's fixed-point Y is set to the trigger's top edge plus
                    // one pixel.
                    player.posY = GameEngine.toFixed(spriteData[player.bounceCount + 4] + 1);
                }
            }
        }
    }

    public static void restartLevel(int i) {
        bossActive = false;
        // -2 marks the slot as restarted; resetLevel writes 0 into the same slot instead.
        eventSlots[i] = -2;
        endlessMode = true;
        eventPending2 = false;
        eventLoop = false;
        eventLocked = false;
        focusIndex = -1;
        bandWidth = 0;
        bandHeight = 0;
        initEventTables();
        // The extra end-of-game steps run only when this slot's id equals eventIds[3] and the
        // current level is 3.
        if (eventCount[i] == eventIds[3] && currentLevel2 == 3) {
            gameState = 2;
            showMenuItem(218, 1, false);
            updateState(true);
            endFlag2 = true;
        }
        setHighlight(8, -1, false);
        GameEngine.resetInput();
        resetTouchState();
    }

    /**
     * Returns the first slot whose id equals the argument, or -1 when none does.
     */
    public static int indexOfId(int i) {
        for (int i2 = 0; i2 < eventCount.length; i2++) {
            if (eventCount[i2] == i) {
                return i2;
            }
        }
        return -1;
    }

    public static void runTriggers() {
        if (spriteData != null) {
            int viewX = SoundChannelManager.getLayerX(3);
            int viewY = SoundChannelManager.getLayerY(3);
            int centerX = viewX + (Screen.screenWidthValue / 2);
            int centerY = viewY + (Screen.screenHeightValue / 2);
            // The query box is the single screen-centre point, so which triggers are drawn depends
            // on the cells collectCellData returns for that point.
            int count = collectCellData(collisionGrid, centerX, centerY, centerX, centerY, spriteData);
            for (int i = 0; i < count; i++) {
                int trigger = visibleIndices[i];
                // The draw call is chosen by getTriggerState, and states not listed here draw
                // nothing.
                switch (getTriggerState(trigger)) {
                    case -20:
                        drawReverseCursor(spriteData[trigger + 3], spriteData[trigger + 4], spriteData[trigger + 5], spriteData[trigger + 6], viewX, viewY);
                        break;
                    case -1:
                    case 1:
                        drawSlotIcon(spriteData[trigger + 3], spriteData[trigger + 4], spriteData[trigger + 5], spriteData[trigger + 6], viewX, viewY);
                        break;
                    case 4:
                        drawCenteredSprite(spriteData[trigger + 3], spriteData[trigger + 4], spriteData[trigger + 5], spriteData[trigger + 6], viewX, viewY);
                        break;
                    case 5:
                        drawAnimFrame(trigger, spriteData[trigger + 3], spriteData[trigger + 4], spriteData[trigger + 5], spriteData[trigger + 6]);
                        break;
                    case 8:
                        drawSpriteFrame(trigger, sprites[30], 0, spriteData[trigger + 3], spriteData[trigger + 4], spriteData[trigger + 5], spriteData[trigger + 6]);
                        break;
                    case 20:
                        drawCursor(spriteData[trigger + 3], spriteData[trigger + 4], spriteData[trigger + 5], spriteData[trigger + 6], viewX, viewY);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The last entry of this slot's first table must be at least two bytes long.
     */
    public static int readSize(int i) {
        byte[] arr = eventTable[i][0];
        // Little-endian 16-bit value stored in the last two bytes
        int low = arr[arr.length - 2] & 255;
        return ((arr[arr.length - 1] & 255) << 8) + low;
    }

    static void updateAngles() {
        if (spriteData != null) {
            int viewX = SoundChannelManager.getLayerX(3);
            int viewY = SoundChannelManager.getLayerY(3);
            int centerX = (Screen.screenWidthValue / 2) + viewX;
            int centerY = viewY + (Screen.screenHeightValue / 2);
            collectCellData(collisionGrid, centerX, centerY, centerX, centerY, spriteData);
            // Unlike runTriggers, this walks every trigger, stepping 10 shorts at a time, and not
            // just the collected ones.
            for (int trigger = 0; trigger < spriteData.length; trigger += 10) {
                if (getTriggerState(trigger) == 6) {
                    // For state 6 the parameter is another trigger's offset, and the two top-left
                    // corners give the link's start and end.
                    int target = getTriggerParam(trigger);
                    short startX = spriteData[trigger + 3];
                    short startY = spriteData[trigger + 4];
                    short endX = spriteData[target + 3];
                    short endY = spriteData[target + 4];
                    int distance = approxDistance(endX - startX, endY - startY);
                    // Example: an approximate distance of 176 gives (176 - 11) / 11 = 15 as the
                    // last argument.
                    int node = showMessage(13, startX, startY, 12, (distance - distance / 16) / 11);
                    short link = nodeData[node + 11];
                    short cell = nodeData[node + 0];
                    int cellX = GameEngine.toFixed(cellData[cell + 0]);
                    int cellY = GameEngine.toFixed(cellData[cell + 1]);
                    // The returned node's link gets the end point minus its cell origin, both in
                    // fixed point.
                    nodeLinks[link + 4] = GameEngine.toFixed(endX) - cellX;
                    nodeLinks[link + 5] = GameEngine.toFixed(endY) - cellY;
                }
            }
        }
    }

    /**
     * Returns the first pool slot owned by the given handle, or -1 when none is.
     */
    public static int indexOfHandle(int i) {
        for (int i2 = 0; i2 < actorOwner.length; i2++) {
            if (actorOwner[i2] == i) {
                return i2;
            }
        }
        return -1;
    }

    /**
     * Copies the live trigger table and grid into the snapshot arrays, replacing what loadTriggers
     * stored there; exceptions are ignored.
     */
    static void restoreBackup() {
        try {
            GameEngine.copyArray(spriteData, 0, objectState, 0, objectState.length);
            GameEngine.copyArray(collisionGrid, 0, animFrames3, 0, animFrames3.length);
        } catch (Exception ex) {
        }
    }

    /**
     * Copies the snapshot arrays back over the live trigger table and grid, undoing trigger
     * changes made since the last snapshot.
     */
    static void saveBackup() {
        try {
            GameEngine.copyArray(objectState, 0, spriteData, 0, spriteData.length);
            GameEngine.copyArray(animFrames3, 0, collisionGrid, 0, animFrames3.length);
        } catch (Exception ex) {
        }
    }

    public static void updateObject(int i) {
        // actorPositions holds two ints per slot in layer coordinates, and subtracting the layer 3
        // scroll turns them into screen coordinates.
        actorPool[i].setPosition(actorPositions[i * 2 + 0] - SoundChannelManager.getLayerX(3), actorPositions[i * 2 + 1] - SoundChannelManager.getLayerY(3));
        // Flag 0x20000000 keeps the sprite from animating
        if ((actorState[i] & 0x20000000) == 0) {
            actorPool[i].advance(GameEngine.frameTime);
        }
    }

    static void sendTriggers() {
        // The spawn record is 9 bytes: kind 90, the short -1, the trigger's left and top, then the
        // trigger offset.
        byte[] data = new byte[9];
        data[0] = 90;
        GameEngine.writeShort(data, 1, (short) -1);
        for (int i = 0; i < spriteData.length; i += 10) {
            // For type-21 triggers the parameter slot gives how many actors to spawn, each from
            // the same record.
            if (spriteData[i + 7] == 21) {
                short s = spriteData[i + 8];
                // Slot 9 is set to 2 for every type-21 trigger, even when its count is zero or
                // less and no actor is spawned.
                spriteData[i + 9] = 2;
                GameEngine.writeShort(data, 3, spriteData[i + 3]);
                GameEngine.writeShort(data, 5, spriteData[i + 4]);
                GameEngine.writeShort(data, 7, (short) i);
                for (int i2 = 0; i2 < s; i2++) {
                    Actor.loadActor(data, 0);
                }
            }
        }
        Actor.resetSpawn();
    }

    /**
     * Frees only the first slot owned by the handle; nothing happens when the handle owns none.
     */
    public static void releaseObject(int i) {
        for (int i2 = 0; i2 < actorOwner.length; i2++) {
            if (actorOwner[i2] == i) {
                actorOwner[i2] = -1;
                actorState[i2] = 0;
                actorPool[i2].reset();
                return;
            }
        }
    }

    static void applyTriggers() {
        // Runs only while the player is in state 34, and scans all 256 actor slots for kind 90,
        // the kind sendTriggers writes into its spawn record.
        if (player.state == 34) {
            for (int i = 0; i < 256; i++) {
                Actor actor = Actor.actorList[i];
                if (actor != null && actor.kind == 90) {
                    int trigger = actor.timers[0];
                    // Actors in states 0, 4 and -1 are left in place; others are moved back to
                    // their trigger's top-left corner and the trigger's counter in slot 8 goes up
                    // by one.
                    if (actor.state != 0 && actor.state != 4 && actor.state != -1) {
                        actor.posX = GameEngine.toFixed(spriteData[trigger + 3]);
                        actor.posY = GameEngine.toFixed(spriteData[trigger + 4]);
                        actor.sprite.setSequence(-1, -1);
                        actor.queueState(0);
                        spriteData[trigger + 8]++;
                    }
                    // Slot 9 mirrors the counter limited to the range 0 to 2; example: a counter
                    // of 5 stores 2, and -1 stores 0.
                    spriteData[trigger + 9] = (short) clamp(spriteData[trigger + 8], 0, 2);
                    // Since this is set at each match, the final count is one past the last
                    // kind-90 slot; example: kind-90 actors in slots 3 and 10 leave 11, and none
                    // leaves it unchanged.
                    Actor.actorCount = i + 1;
                }
            }
            Actor.resetSpawn();
        }
    }

    /**
     * The argument is ignored.
     */
    public static void startGame(int i) {
        bufferDirty = true;
        alphaLevel = 0;
        setPhase(3);
    }

    static void clearTimers() {
        animTable = null;
    }

    /**
     * Sprite set i + 1 is loaded into cache slot i on first use only; later calls return at once.
     */
    public static void ensureDialog(int i) {
        if (dialogCache[i] == null) {
            dialogCache[i] = loadDefaultSprite(i + 1, 0, false, false);
            dialogCache[i].buildCache(1, 0, -1, -1);
            dialogCache[i].buildCache(2, 0, -1, -1);
            // The raw data is released only after both caches have been built from it.
            dialogCache[i].releaseRawData();
            dialogCache[i].setPalette(1);
        }
    }

    static void updateTimers() {
        if (animTable != null) {
            // Steps 9 ints at a time so that resetBuilding gets each timer's offset: 0, 9, 18 and
            // so on.
            for (int i = 0; i < animTable.length; i += 9) {
                resetBuilding(i);
            }
        }
    }

    /**
     * A color of -1 only clears the key pixels; any other color averages each RGB channel with the
     * pixel's channel and keeps the pixel's alpha.
     */
    public static void tintImage(int color) {
        for (int row = 0; row < tintSource.getHeight(); row++) {
            for (int col = 0; col < tintSource.getWidth(); col++) {
                // Rows are 256 ints apart in menuSpots whatever the image's width.
                int pixel = (row * 256) + col;
                // Magenta pixels become fully transparent
                if (menuSpots[pixel] == -65281) {
                    menuSpots[pixel] = 0;
                } else if (color != -1) {
                    int blue = menuSpots[pixel] & 255;
                    int green = (menuSpots[pixel] & 65280) >> 8;
                    int mixedRed = (((menuSpots[pixel] & 16711680) >> 16) + ((color & 16711680) >> 16)) / 2;
                    int mixedGreen = (green + ((color & 65280) >> 8)) / 2;
                    int mixedBlue = (blue + (color & 255)) / 2;
                    // Example: pixel 0xFF2040A0 with color 0x00604020 gives red (0x20 + 0x60) / 2
                    // = 0x40, green 0x40, blue (0xA0 + 0x20) / 2 = 0x60, so 0xFF404060.
                    menuSpots[pixel] = mixedBlue | (mixedGreen << 8 | (mixedRed << 16 | menuSpots[pixel] & ~0xffffff));
                }
            }
        }
    }

    static void updateTriggerStates() {
        if (animTable != null) {
            // The player is released from a non-type-8 trigger once its horizontal span no longer
            // overlaps the trigger (the test uses the trigger's own top as the player's top), or
            // once the overlapping trigger's timer reaches state 3.
            if (player.bounceCount != -1 && spriteData[player.bounceCount + 7] != 8 && (!rectsOverlap(spriteData[player.bounceCount + 3], spriteData[player.bounceCount + 4], spriteData[player.bounceCount + 5], spriteData[player.bounceCount + 6], player.boundLeft, spriteData[player.bounceCount + 4], player.boundRight - player.boundLeft, player.boundBottom - player.boundTop) || animTable[spriteData[player.bounceCount + 8] + 1] == 3)) {
                player.bounceCount = -1;
                player.clearFlag2(1);
            }
            for (int i = 0; i < animTable.length; i += 9) {
                // States advance 1, 2, 3, 4; states 0 and 4 are left alone here, so this method
                // never starts a timer.
                switch (animTable[i + 1]) {
                    case 1:
                        animTable[i + 3] += GameEngine.frameTime;
                        // State 1 waits for slot 2 (1200 by default), then copies the fixed-point
                        // top into slot 6 and moves to state 2.
                        if (animTable[i + 3] >= animTable[i + 2]) {
                            animTable[i + 6] = animTable[i + 5];
                            animTable[i + 8] = 0;
                            animTable[i + 3] = 0;
                            animTable[i + 1] = 2;
                            break;
                        } else {
                            break;
                        }
                    case 2:
                        int trigger = animTable[i + 0];
                        animTable[i + 3] += GameEngine.frameTime;
                        // In state 2 the fixed-point top grows by halfScreenWidth2 × frameTime /
                        // 1000 each call, and the trigger's top edge follows; example: 120 with a
                        // frame time of 50 adds 6 fixed-point units.
                        animTable[i + 5] = animTable[i + 5] + ((halfScreenWidth2 * GameEngine.frameTime) / 1000);
                        spriteData[trigger + 4] = (short) GameEngine.fromFixed(animTable[i + 5]);
                        if (animTable[i + 3] >= 800) {
                            animTable[i + 8] = 0;
                            animTable[i + 3] = 0;
                            animTable[i + 1] = 3;
                            break;
                        } else {
                            break;
                        }
                    case 3:
                        animTable[i + 3] += GameEngine.frameTime;
                        // State 3 waits for slot 7 (2000 by default), then marks elapsed as -1,
                        // resets the timer with resetBuilding and ends in state 4.
                        if (animTable[i + 3] >= animTable[i + 7]) {
                            animTable[i + 8] = 0;
                            animTable[i + 3] = -1;
                            resetBuilding(i);
                            animTable[i + 1] = 4;
                            break;
                        } else {
                            break;
                        }
                    default:
                        break;
                }
            }
        }
    }

    public static void setMode(int i) {
        currentMode = i;
    }

    static void initArrays() {
        hitBox = new int[4];
        // 3584 ints is 14 per sprite slot for the 256 slots below.
        cellLists = new int[3584];
        enemySprites = new SoundChannelManager[256];
        initObjects();
    }

    public static void playSoundThrottled(int i) {
        // Sound plays only while helpOpen is set and the previous call's quiet period has passed.
        if (helpOpen && nextSoundTime < System.currentTimeMillis()) {
            try {
                GameEngine.soundPlayer.play(i);
                // The quiet period is twice the sound index in milliseconds; example: sound 150
                // blocks further sounds for 300 ms.
                nextSoundTime = System.currentTimeMillis() + (i << 1);
            } catch (Exception ex) {
            }
        }
    }

    static void initObjects() {
        // Gives every slot a fresh Sprite and sets entry 3 of its 14-int block in cellLists to -1.
        for (int i = 0; i < enemySprites.length; i++) {
            enemySprites[i] = new SoundChannelManager();
            cellLists[i * 14 + 3] = -1;
        }
        // Both counters start at -1, before any slot is in use.
        enemyCount = -1;
        lastSpriteIndex = -1;
        initDirtyList();
    }
}
