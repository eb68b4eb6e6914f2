/*
 * Runs per-frame level logic over a tile map of 36-pixel cells read from layer 3. It covers slope
 * heights and box collision flags against tileTypes, a grid of 512-pixel cells whose nodes move by
 * Verlet steps in nodeLinks, helper slots, animation records that drive setViewport, and numeric
 * key entry. All state is static and shared. collisionState carries the box offset and motion into
 * computeTileFlags and takes the hit bounds back out. buildNodeList stores the count in
 * collisionResult2 that bounds the walks in findTarget and refreshNodes, so it must run before
 * those loops read visibleIndices.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

public class GameLevel extends GameEngine implements GameListener, GameEventListener {

    static int transitionCounter;
    /**
     * runEvent reads a record of four shorts starting at its index; playEvent reads a single
     * short.
     */
    static int dragCount;
    static int bonusA;
    static int commandCode;
    public static int statusValue;
    // Each helper slot holds five ints: x, y, type, side, text id.
    static boolean stateChangePending;
    static int frameCount4;
    static boolean isSceneActive;
    static boolean ready;
    static String text = "";
    /**
     * Two type codes kept together as a fixed pair.
     */
    static final int[] hintTypes = {0x13, 0x14};
    /**
     * Node indices read by findTarget and refreshNodes, only up to the count left in
     * collisionResult2.
     */
    /**
     * Slots 2 and 3 hold the box offset and slots 4 and 5 the signed x and y motion, all read by
     * computeTileFlags; slots 6 to 9 receive the last hit's column and row bounds.
     */
    static int[] collisionState = new int[11];
    public static boolean bandFlag = false;
    /**
     * runEvent reads stack[currentLevel2 - 1], so currentLevel2 must be at least 1 whenever
     * escapeLocked is set.
     */
    static int[] stack;


    /**
     * Stores a helper in one of six five-int slots. A helper already stored with the same text id
     * and position leaves every slot untouched, because the break clears both candidate indices.
     * Otherwise the first empty slot (x of -1) is used. Failing that, the slot whose x lies
     * furthest behind the player's x is overwritten. Example: with no empties, player x 500 and
     * slot x values 100, 450 and 520 give differences 400, 50 and -20, so the slot at 100 is
     * replaced.
     */
    static void addHelper(int x, int y, int slot, int direction, int helperType) {
        new StringBuffer().append("cGame_Helper.h:40:==> add helper @ ").append(x).append(", ").append(y).append(" type = ").append(slot).append(", side = ").append(direction).append(", text ID = ").append(helperType).toString();
        // player.posX goes through fromFixed so it can be compared with the plain x values stored
        // in the slots.
        int cellX = fromFixed(player.posX);
        int removeIndex = -1;
        // Starts at 0, so only slots strictly behind the player can be chosen for replacement; if
        // none are, and no slot is empty, nothing is stored.
        int winner = 0;
        int replaceIndex = -1;
        for (int i = 0; i < 6; i++) {
            int baseSlot = i * 5;
            if (helperSlots[baseSlot + 4] == helperType && helperSlots[baseSlot] == x && helperSlots[baseSlot + 1] == y) {
                replaceIndex = -1;
                removeIndex = -1;
                break;
            }else if (helperSlots[baseSlot] == -1 && removeIndex == -1) {
                removeIndex = i;
            }else {
                int cellRelativeX = cellX - helperSlots[baseSlot];
                if (cellRelativeX > winner) {
                    replaceIndex = i;
                    winner = cellRelativeX;

                }
            }
        }
        if (removeIndex != -1) {
            replaceIndex = removeIndex;
        }else if (replaceIndex == -1) {
            replaceIndex = -1;
        }
        if (replaceIndex != -1) {
            helperSlots[replaceIndex * 5] = x;
            helperSlots[replaceIndex * 5 + 1] = y;
            helperSlots[replaceIndex * 5 + 2] = slot;
            helperSlots[replaceIndex * 5 + 3] = direction;
            helperSlots[replaceIndex * 5 + 4] = helperType;
        }else {
            new StringBuffer().append("cGame_Helper.h:105:WARNING :: couldn't add this helper (").append(x).append(", ").append(y).append(", ").append(direction).append(", ").append(helperType).append(")").toString();
        }
    }

    /**
     * This and the three similar wrappers pair one horizontal step (advancePlayerTile or
     * advancePlayerX) with one follow-up (retreatSprite or allocatePathBuffer), always in that
     * order.
     */
    static void refreshPlayerHelpers(Actor player) {
        advancePlayerTile(player);
        retreatSprite(player);
    }

    /**
     * Returns the ground y under a probe point (velocity, y2), with x giving the horizontal
     * position along the slope. It also leaves colorIndex set to a per-slope code. A probe outside
     * layer 3, or a tile of type -1 or 68, returns y unchanged with colorIndex -1. Types 0, 25, 66
     * and 67 return y with colorIndex 0. Any other type raises y2 by a step within the tile and
     * adds fromFixed of the horizontal distance times the slope, less 3.
     */
    static int slideAlongTile(int x, int y, int velocity, int y2) {
        int mapPixelWidth = SoundChannelManager.getLayerWidth(3);
        int mapPixelHeight = SoundChannelManager.getLayerHeight(3);
        if (velocity >= 0 && velocity < mapPixelWidth && y2 >= 0 && y2 < mapPixelHeight) {
            int mapTileWidth = SoundChannelManager.getLayerColumns(3);
            // Row-major lookup: the row is y2 / 36 times the column count, plus the column
            // velocity / 36. Example: 40 columns and probe (100, 80) give index 2 * 40 + 2 = 82.
            byte tileType = tileTypes[mapTileWidth * (y2 / 36) + velocity / 36];
            int velX = x - velocity;
            int slopeOffset = 0;
            colorIndex = 0;
            switch (tileType) {
                case -1:
                case 68:
                    colorIndex = -1;
                    return y;
                case 0:
                case 25:
                case 66:
                case 67:
                    colorIndex = 0;
                    return y;
                // Types 1 to 3 are flat steps with no slope term. For type 1, a probe y of 100
                // becomes 109, and with slopeOffset 0 the result is 109 - 3 = 106.
                case 1:
                    y2 += 9;
                    slopeOffset = 0;
                    break;
                case 2:
                    y2 += 18;
                    slopeOffset = 0;
                    break;
                case 3:
                    y2 += 27;
                    slopeOffset = 0;
                    break;
                // From type 4 to 23, each type shares its behaviour with the types 22 and 42 above
                // it. The colorIndex of each downward slope is 256 minus that of the matching
                // upward slope (224/32, 238/18, 243/13, 247/9).
                case 4:
                case 26:
                case 46:
                    slopeOffset = -toFixed(1);
                    colorIndex = 224;
                    y2 += 36;
                    break;
                case 5:
                case 27:
                case 47:
                    slopeOffset = toFixed(1);
                    colorIndex = 32;
                    break;
                case 6:
                case 28:
                case 48:
                    slopeOffset = -toFixed(1) / 2;
                    colorIndex = 238;
                    y2 += 36;
                    break;
                case 7:
                case 29:
                case 49:
                    slopeOffset = -toFixed(1) / 2;
                    colorIndex = 238;
                    y2 += 18;
                    break;
                case 8:
                case 30:
                case 50:
                    slopeOffset = toFixed(1) / 2;
                    colorIndex = 18;
                    break;
                case 9:
                case 31:
                case 51:
                    slopeOffset = toFixed(1) / 2;
                    colorIndex = 18;
                    y2 += 18;
                    break;
                case 10:
                case 32:
                case 52:
                    slopeOffset = -toFixed(1) / 3;
                    colorIndex = 243;
                    y2 += 36;
                    break;
                case 11:
                case 33:
                case 53:
                    slopeOffset = -toFixed(1) / 3;
                    colorIndex = 243;
                    y2 += 24;
                    break;
                case 12:
                case 34:
                case 54:
                    slopeOffset = -toFixed(1) / 3;
                    colorIndex = 243;
                    y2 += 12;
                    break;
                case 13:
                case 35:
                case 55:
                    slopeOffset = toFixed(1) / 3;
                    colorIndex = 13;
                    break;
                case 14:
                case 36:
                case 56:
                    slopeOffset = toFixed(1) / 3;
                    colorIndex = 13;
                    y2 += 12;
                    break;
                case 15:
                case 37:
                case 57:
                    slopeOffset = toFixed(1) / 3;
                    colorIndex = 13;
                    y2 += 24;
                    break;
                case 16:
                case 38:
                case 58:
                    slopeOffset = -toFixed(1) / 4;
                    colorIndex = 247;
                    y2 += 36;
                    break;
                case 17:
                case 39:
                case 59:
                    slopeOffset = -toFixed(1) / 4;
                    colorIndex = 247;
                    y2 += 27;
                    break;
                case 18:
                case 40:
                case 60:
                    slopeOffset = -toFixed(1) / 4;
                    colorIndex = 247;
                    y2 += 18;
                    break;
                case 19:
                case 41:
                case 61:
                    slopeOffset = -toFixed(1) / 4;
                    colorIndex = 247;
                    y2 += 9;
                    break;
                case 20:
                case 42:
                case 62:
                    slopeOffset = toFixed(1) / 4;
                    colorIndex = 9;
                    break;
                case 21:
                case 43:
                case 63:
                    slopeOffset = toFixed(1) / 4;
                    colorIndex = 9;
                    y2 += 9;
                    break;
                case 22:
                case 44:
                case 64:
                    slopeOffset = toFixed(1) / 4;
                    colorIndex = 9;
                    y2 += 18;
                    break;
                case 23:
                case 45:
                case 65:
                    slopeOffset = toFixed(1) / 4;
                    colorIndex = 9;
                    y2 += 27;
                    break;
                default:
                    slopeOffset = 0;
                    break;
            }
            // velX is the horizontal distance from the probe to x, so the slope term grows with
            // how far x sits from the probe.
            return y2 + fromFixed(velX * slopeOffset) - 3;
        }
        colorIndex = -1;
        return y;
    }

    /**
     * Number entry is active only while inputLimit is non-zero. Keys 6 to 15 append digits 0 to 9,
     * and keys 1, 2, 3 and 4 also append 2, 8, 4 and 6. Several keys held in one frame append
     * several digits, in ascending digit order. Key 16 submits through dispatchCommand and then
     * clears commandCode.
     */
    static void handleKeys() {
        if (inputLimit != 0) {
            if (GameEngine.isKeyPressed(6)) {
                appendDigit(0);
            }
            if (GameEngine.isKeyPressed(7)) {
                appendDigit(1);
            }
            if (GameEngine.isKeyPressed(8) || GameEngine.isKeyPressed(1)) {
                appendDigit(2);
            }
            if (GameEngine.isKeyPressed(9)) {
                appendDigit(3);
            }
            if (GameEngine.isKeyPressed(10) || GameEngine.isKeyPressed(3)) {
                appendDigit(4);
            }
            if (GameEngine.isKeyPressed(11)) {
                appendDigit(5);
            }
            if (GameEngine.isKeyPressed(12) || GameEngine.isKeyPressed(4)) {
                appendDigit(6);
            }
            if (GameEngine.isKeyPressed(13)) {
                appendDigit(7);
            }
            if (GameEngine.isKeyPressed(14) || GameEngine.isKeyPressed(2)) {
                appendDigit(8);
            }
            if (GameEngine.isKeyPressed(15)) {
                appendDigit(9);
            }
            if (GameEngine.isKeyPressed(16)) {
                dispatchCommand();
                commandCode = 0;
            }
        }
    }

    static void playEvent(int i) {
        if (eventQueue != null) {
            sendServiceCommand(eventQueue[i]);
        }
    }

    /**
     * Verlet step for one node record in nodeLinks. Slots 4 and 5 hold the current position, 6 and
     * 7 the previous one, 8 and 9 a force that is consumed and zeroed, and bit 0 of slot 10 pins
     * the node. New position = current + (current - previous) + fromFixed(force * dt), with a
     * constant 2048 added to the y force. A pinned node keeps its pending force.
     */
    static void advanceSprite(int base, int dt) {
        if ((nodeLinks[base + 10] & 1) == 0) {
            int ax = nodeLinks[base + 8];
            int ay = nodeLinks[base + 9];
            nodeLinks[base + 8] = 0;
            nodeLinks[base + 9] = 0;
            int px = nodeLinks[base + 4];
            int py = nodeLinks[base + 5];
            int ox = nodeLinks[base + 6];
            int oy = nodeLinks[base + 7];
            nodeLinks[base + 6] = px;
            nodeLinks[base + 7] = py;
            int nx = px + (px - ox) + fromFixed((ax + 0) * dt);
            int ny = py + (py - oy) + fromFixed((ay + 2048) * dt);
            nodeLinks[base + 4] = nx;
            nodeLinks[base + 5] = ny;
        }
    }

    /**
     * When a node moves into a different 512-pixel cell, its children's positions are rebased onto
     * the new cell. This happens only while the target is inside layer 3.
     */
    static void moveSprite(int i, int distance, int direction) {
        if (distance >= 0 && distance < SoundChannelManager.getLayerWidth(3) && direction >= 0 && direction < SoundChannelManager.getLayerHeight(3)) {
            int obstacleTile = nodeData[i + 0];
            int targetTile = tileIndex(distance, direction);
            if (obstacleTile != targetTile) {
                short realX = cellData[obstacleTile + 0];
                short realY = cellData[obstacleTile + 0 + 1];
                short targetRealX = cellData[targetTile + 0];
                short targetRealY = cellData[targetTile + 0 + 1];
                drawGlyphs(i);
                pickSoundSlot(i, distance, direction);
                // offsetY holds the x difference between the old and new cell origins, and offsetX
                // holds the y difference. Both are added to the current and previous positions
                // alike, which keeps each child's implied velocity unchanged. Example: an old
                // origin x of 512 and a new one of 1024 shift every child x by toFixed(-512).
                int offsetY = toFixed(realX - targetRealX);
                int offsetX = toFixed(realY - targetRealY);
                // Walk the linked child list; the next index is stored two slots after each entry.
                for (int j = nodeData[i + 10]; j != -1; ) {
                    nodeLinks[j + 6] += offsetY;
                    nodeLinks[j + 7] += offsetX;
                    nodeLinks[j + 4] += offsetY;
                    nodeLinks[j + 5] += offsetX;
                    j = nodeLinks[j + 2];
                }
                return;
            }
            return;
        }
    }

    static void syncPlayerSprite(Actor player) {
        advancePlayerX(player);
        retreatSprite(player);
    }

    /**
     * Forwards a four-short event (key, id, press flag, extra) to sendKeyEvent and returns 1 only
     * when the third short is 2, else -1. Events whose id equals the top of stack are dropped
     * while escapeLocked is set.
     */
    static int runEvent(int i) {
        if (eventQueue == null) {
            return -1;
        }
        if (escapeLocked && eventQueue[i + 1] == stack[currentLevel2 - 1]) {
            return -1;
        }
        sendKeyEvent(eventQueue[i + 0], eventQueue[i + 1], eventQueue[i + 2] == 1, eventQueue[i + 3]);
        return eventQueue[i + 2] == 2 ? 1 : -1;
    }

    // Returns the chosen child node in the low 16 bits and its cell in the high 16 bits.
    static int findTarget(int x, int y, int side) {
        int centerX = SoundChannelManager.getLayerX(3) + (ScreenSize.screenWidthValue / 2);
        int centerY = SoundChannelManager.getLayerY(3) + (ScreenSize.screenHeightValue / 2);
        buildNodeList(centerX, centerY);
        int on = -1;
        int ov = 65535;
        short os = -1;
        for (int idx = 0; idx < collisionResult2; idx++) {
            int n = visibleIndices[idx];
            short cellIdx = nodeData[n + 0];
            if (nodeData[n + 3] == 7) {
                int firstChild = nodeData[n + 11];
                int nodeIdx = fromFixed(nodeLinks[firstChild + 4]) + cellData[cellIdx + 0];
                int by = fromFixed(nodeLinks[firstChild + 5]) + cellData[cellIdx + 0 + 1];
                if (isInsideView(nodeIdx, by) && ((nodeIdx < x && side == 1) || (nodeIdx > x && side == 0))) {
                    int dy = y - by;
                    int dx = x - nodeIdx;
                    int dist = ((dy < 0 ? -dy : dy) + (dx < 0 ? -dx : dx));
                    if (dist >= 170 && dist <= 240) {
                        if (on == -1 || dist < ov) {
                            os = cellIdx;
                            ov = dist;
                            on = firstChild;
                        }
                    }
                }
            }
        }
        // With no match, both halves stay -1, so each 16-bit half reads 65535.
        return ((os & 65535) << 16) | (on & 65535);
    }

    /**
     * Returns bit flags for a box whose edges are pixel offsets from the position in
     * collisionState[2..3]. Bit 1 comes from countMarkers on the top row and bit 2 from free tiles
     * on the bottom row. Bit 4 counts blocking tiles down the left column and bit 8 down the right
     * column. A side is skipped when the motion in collisionState[4..5] points away from it,
     * except that difficulty 1 always checks the bottom.
     */
    static int computeTileFlags(int left, int top, int right, int bottom) {
        int offsetX = fromFixed(collisionState[2]);
        int offsetY = fromFixed(collisionState[3]);
        int originCol = offsetX / 36;
        // Example: with an offset of 0, a left edge of 40 and a right edge of 100 give columns 1
        // and 2.
        int leftCol = (left + offsetX) / 36;
        int topRow = (top + offsetY) / 36;
        int rightCol = (right + offsetX) / 36;
        int bottomRow = (bottom + offsetY) / 36;
        int sx = collisionState[4];
        int sy = collisionState[5];
        int flags = 0;
        int detectLeft = sy > 0 ? 0 : countMarkers(leftCol, rightCol, topRow);
        int detectBottom = difficulty == 1 ? countFreeTiles(leftCol, rightCol, bottomRow) : sy < 0 ? 0 : countFreeTiles(leftCol, rightCol, bottomRow);
        int detectRight = sx > 0 ? 0 : countBlockingTiles(topRow, bottomRow, leftCol);
        int detectLeft2 = sx < 0 ? 0 : countBlockingTiles(topRow, bottomRow, rightCol);
        flagRegion(leftCol, rightCol, topRow);
        if (detectLeft > 0) {
            flags = 0 | 1;
        }
        if (detectBottom > 0) {
            flags |= 2;
        }
        if (detectRight > 0) {
            flags |= 4;
        }
        if (detectLeft2 > 0) {
            flags |= 8;
        }
        boolean boundsOk1 = inGridBounds(leftCol, topRow);
        boolean boundsOk2 = inGridBounds(rightCol, topRow);
        boolean boundsOk3 = inGridBounds(leftCol, bottomRow);
        boolean boundsOk4 = inGridBounds(rightCol, bottomRow);
        boolean solid1 = isFixedTile(tileTypes[tileIndexAt(leftCol, topRow)]);
        boolean solid2 = isFixedTile(tileTypes[tileIndexAt(rightCol, topRow)]);
        boolean solid3 = isFixedTile(tileTypes[tileIndexAt(leftCol, bottomRow)]);
        boolean solid4 = isFixedTile(tileTypes[tileIndexAt(rightCol, bottomRow)]);
        boolean solid5 = isFixedTile(tileTypes[tileIndexAt(originCol, topRow)]);
        // Corner resolution. A side with exactly one hit whose corner tile is fixed is dropped
        // when the perpendicular side reports more hits, so a corner touch counts toward the wall
        // with more contact. flags &= -2 clears bit 1, since -2 is ~1; likewise -3, -5 and -9
        // clear bits 2, 4 and 8.
        if (detectLeft == 1) {
            // The top hit is also dropped only when the tile above the origin column on the top
            // row is not fixed (solid5).
            if (boundsOk1 && solid1 && !solid5) {
                if (detectRight > 1) {
                    flags &= -2;
                }
            } else if (boundsOk2 && solid2 && !solid5 && detectLeft2 > 1) {
                flags &= -2;
            }
        }
        if (detectBottom == 1) {
            if (boundsOk3 && solid3) {
                if (detectRight > 1 || (detectRight == 1 && sx < 0)) {
                    flags &= -3;
                }
            } else if (boundsOk4 && solid4 && (detectLeft2 > 1 || (detectLeft2 == 1 && sx > 0))) {
                flags &= -3;
            }
        }
        if (detectRight == 1) {
            if (boundsOk1 && solid1) {
                if (detectLeft > 1) {
                    flags &= -5;
                }
            } else if (boundsOk3 && solid3 && detectBottom > 1) {
                flags &= -5;
            }
        }
        if (detectLeft2 == 1) {
            if (boundsOk2 && solid2) {
                if (detectLeft > 1) {
                    flags &= -9;
                }
            } else if (boundsOk4 && solid4 && detectBottom > 1) {
                flags &= -9;
            }
        }
        // The hit bounds are written only when a flag survives, so collisionState[6..9] keep the
        // last real contact across frames with no contact.
        if (flags != 0) {
            collisionState[6] = leftCol;
            collisionState[7] = topRow;
            collisionState[8] = rightCol;
            collisionState[9] = bottomRow;
        }
        return flags;
    }

    /**
     * Sets the state machine to "no previous state, no request" with a change marked pending, and
     * zeroes the frame and clock counters.
     */
    static void resetState() {
        prevState = -1;
        nextStateRequest = -1;
        stateChangeRequested = false;
        stateChangePending = true;
        frameCount4 = 0;
        clockStamp = 0;
    }

    static void drawCursor(int centerX, int centerY) {
        // Integer division binds before &, so the size cycles 16, 14, 12, 10 and changes every two
        // frames. Example: frameCounter 5 gives 5 / 2 = 2, then & 3 = 2, so size 12 and left =
        // centerX - 6.
        int size = 16 - ((GameEngine.frameCount / 2 & 3) * 2);
        int left = centerX - (size / 2);
        int top = centerY - (size / 2);
        GameEngine.setColor(62463);
        GameEngine.drawArc(left, top, size, size, 0, 360);
    }

    static void refreshPlayerUi(Actor player) {
        advancePlayerTile(player);
        allocatePathBuffer(player);
    }

    /**
     * Maps a pixel position to its record in cellData. Cells are 512 pixels, nodeLimit per row,
     * and each record has a stride of 4. Example: (1100, 600) with nodeLimit 10 gives (1 * 10 + 2)
     * * 4 = 48.
     */
    static int tileIndex(int i, int j) {
        return ((((j / 512) * nodeLimit) + (i / 512)) * 4);
    }

    /**
     * Applies the seven-short animation record at frame, once per change of frame: bonusTick
     * remembers the record already applied. The band and focus states must be read before they are
     * overwritten, because the transitions 1 to 0 and focus to no focus trigger side effects.
     */
    static void setAnimFrame(int frame) {
        if (animFrames != null && bonusTick != frame) {
            bonusTick = frame;
            boolean wasOneWide = bandWidth == 1;
            boolean wasOneHigh = bandHeight == 1;
            boolean hadFocus = focusIndex != -1;
            bgOffset = animFrames[frame + 0];
            cameraX2 = animFrames[frame + 1];
            bandWidth = animFrames[frame + 2];
            // The record stores band height in slot 4 and frameIndex in slot 3.
            bandHeight = animFrames[frame + 4];
            frameIndex = toFixed(animFrames[frame + 3]);
            activeHint = toFixed(animFrames[frame + 5]);
            if (bandHeight != 1) {
                bandFlag = false;
            }
            int actionScreen = animFrames[frame + 6];
            // A record with no target screen (-1) commits selectedIndex2 or currentIndex when a
            // band has just closed. A record with a target screen points the viewport at it
            // instead.
            if (actionScreen == -1) {
                if (wasOneWide && bandWidth == 0) {
                    pendingAction = selectedIndex2;
                }
                if (wasOneHigh && bandHeight == 0) {
                    dragCount = currentIndex;
                }
            } else {
                setViewport(actionScreen, 0, bandWidth, bandHeight);
            }
            focusIndex = actionScreen;
            // Losing focus restores the viewport saved in lastAction, actionTimer, bonusA and
            // bonusB, unless lastAction is -1.
            if (focusIndex == -1 && lastAction != -1 && hadFocus) {
                setViewport(lastAction, actionTimer, bonusA, bonusB);
            }
        }
    }

    /**
     * Puts the player into animation 29 and queued state 10, detaches it, and then relinks the
     * node with the first two arguments.
     */
    static void resetTurn(int param, int delay, int spare, int extra) {
        if (delay == -1) {
            int facing = player.facing;
        }
        player.sprite.setAnim(29, -1);
        player.queueState(10);
        player.attached = false;
        relinkNode(param, delay);
    }

    /**
     * Accepts the four-int event signature and does nothing, so events routed here are ignored.
     */
    static void noOpEvent(int i, int j, int k, int l) {
    }

    static void clearPlayerState(Actor player) {
        advancePlayerX(player);
        allocatePathBuffer(player);
    }

    /**
     * Counts fixed tiles in column k from row i through row j, leaving out types 0, 66, 67 and 68.
     * Stepping by the column count moves down one row, and end is row j + 1 of the same column, so
     * the last row is included. If i > j the result is 0.
     */
    static int countBlockingTiles(int i, int j, int k) {
        int end = tileIndexAt(k, j + 1);
        int mapTileWidth = SoundChannelManager.getLayerColumns(3);
        int idx = tileIndexAt(k, i);
        int count = 0;
        while (idx < end) {
            byte tile = tileTypes[idx];
            if (isFixedTile(tile) && tile != 0 && tile != 66 && tile != 67 && tile != 68) {
                count++;
            }
            idx += mapTileWidth;
        }
        return count;
    }

    /**
     * Scans upward from the actor's bottom row over at most nine rows, clamped to the map. It
     * returns the top pixel y of the first row holding a tile of type 67 or 68, or -1 if there is
     * none. Each row is scanned from leftTileX and stops before rightTileX. Example: boundBottom
     * 400 starts at row 11 and checks rows 11 down to 3; a hit on row 9 returns 324.
     */
    static int findWallY(Actor actor) {
        int velSpeed = actor.boundLeft;
        int velDir = actor.boundRight;
        int velPos = actor.boundBottom;
        int mapTileWidth = SoundChannelManager.getLayerColumns(3);
        int mapTileHeight = SoundChannelManager.getLayerRows(3);
        int leftTileX = clamp(velSpeed / 36, 0, mapTileWidth - 1);
        int rightTileX = clamp(velDir / 36, 0, mapTileWidth - 1);
        int posyX = clamp(velPos / 36, 0, mapTileHeight - 1);
        int minYX = clamp(posyX - 8, 0, mapTileHeight - 1);
        while (posyX >= minYX) {
            int end = tileIndexAt(rightTileX, posyX);
            for (int idx = tileIndexAt(leftTileX, posyX); idx < end; idx++) {
                if (tileTypes[idx] == 67 || tileTypes[idx] == 68) {
                    return posyX * 36;
                }
            }
            posyX--;
        }
        return -1;
    }

    /**
     * Unlike setAnimFrame, this applies the record even when frame is unchanged. It always clears
     * focusIndex and always calls setViewport, raising a band height of 0 to 1 for that call.
     */
    static void resetAnim(int frame) {
        if (animFrames != null) {
            bonusTick = frame;
            if (bandWidth == 1) {
            }
            if (bandHeight == 1) {
            }
            if (focusIndex != -1) {
            }
            bgOffset = animFrames[frame + 0];
            cameraX2 = animFrames[frame + 1];
            bandWidth = animFrames[frame + 2];
            bandHeight = animFrames[frame + 4];
            frameIndex = toFixed(animFrames[frame + 3]);
            activeHint = toFixed(animFrames[frame + 5]);
            focusIndex = -1;
            if (bandHeight == 0) {
                setViewport(animFrames[frame + 6], 0, bandWidth, 1);
            }else {
                setViewport(animFrames[frame + 6], 0, bandWidth, bandHeight);
            }
        }
    }

    static void buildNodeList(int centerX, int centerY) {
        // The same point is passed as both corners, so the query covers the area around a single
        // point.
        collisionResult2 = collectCellData(cellData, centerX, centerY, centerX, centerY, nodeData);
    }

    /**
     * Tiles the current frame of a sprite over the rectangle when it overlaps the canvas, stepping
     * by the width and height of frame 0. Tiles lying wholly off screen are skipped. The clip is
     * narrowed to the rectangle and then reset to the full canvas, so later drawing is unclipped.
     */
    public static void drawTiles(int i, int i2, int i3, int i4) {
        if (rectsOverlap(i, i2, i3, i4, 0, 0, GameEngine.getCanvasWidth(), GameEngine.getCanvasHeight())) {
            ImageSet sprite = sprites[-2];
            int frameWidth = sprite.getFrameWidth(0);
            int frameHeight = sprite.getFrameHeight(0);
            int tileX = GameEngine.frameCount % sprite.getFrameCount();
            GameEngine.setClip(i, i2, i3, i4);
            for (int sx = i; sx < i + i3; sx += frameWidth) {
                if (sx <= ScreenSize.screenWidthValue && sx + frameWidth >= 0) {
                    for (int sy = i2; sy < i2 + i4; sy += frameHeight) {
                        if (sy <= ScreenSize.screenHeightValue && sy + frameHeight >= 0) {
                            sprite.drawFrame(GameEngine.graphics, tileX, sx, sy, 0);
                        }
                    }
                }
            }
            GameEngine.setClip(0, 0, GameEngine.getCanvasWidth(), GameEngine.getCanvasHeight());
        }
    }

    /**
     * Fires only when both isSceneActive and ready are set. State 4 is redirected: scene 3 starts,
     * defaultState becomes 19, and the method returns false. Any other state goes to onKeyAction,
     * after which the pending state and transitionCounter are cleared and the method returns true.
     */
    static boolean checkTransition() {
        if (isSceneActive && ready) {
            if (defaultState == 4) {
                isSceneActive = false;
                defaultState = 19;
                nextState = 3;
                startScene(nextState);
                return false;
            }
            onKeyAction(defaultState);
            isSceneActive = false;
            defaultState = -1;
            transitionCounter = 0;
            return true;
        }
        return false;
    }

    /**
     * Counts tiles of types 0, 25, 66 and 67 on row k from column i through column j. end is
     * column j + 1, so column j is included. When difficulty is 1 and j equals the column count,
     * column i's tile is counted once more if it is of those types.
     */
    static int countFreeTiles(int i, int j, int k) {
        int end = tileIndexAt(j + 1, k);
        int idx = tileIndexAt(i, k);
        int count = 0;
        while (idx < end) {
            byte tile = tileTypes[idx];
            if (tile == 0 || tile == 25 || tile == 66 || tile == 67) {
                count++;
            }
            idx++;
        }
        if (difficulty == 1 && j == SoundChannelManager.getLayerColumns(3)) {
            int idx2 = tileIndexAt(i, k);
            byte tile2 = tileTypes[idx2];
            if (tile2 == 0 || tile2 == 25 || tile2 == 66 || tile2 == 67) {
                return count + 1;
            }
            return count;
        }
        return count;
    }

    /**
     * Clears every one of the four arrow slots bound to animation id: its animation is reset and
     * its three position ints are set to -1. arrowSprites needs at least four entries and arrowPos
     * at least twelve.
     */
    public static void releaseBinding(int id) {
        if (arrowSprites != null) {
            for (int i = 0; i < 4; i++) {
                if (arrowSprites[i].getAnimId() == id) {
                    arrowSprites[i].setAnim(-1, -1);
                    arrowPos[i * 3 + 0] = -1;
                    arrowPos[i * 3 + 1] = -1;
                    arrowPos[i * 3 + 2] = -1;
                }
            }
        }
    }

    /**
     * The center is the half-screen point offset by (px, py). updateObjectTiles then runs on each
     * node the center query returns, with the same offset.
     */
    static void refreshNodes(int px, int py) {
        int cellX = (ScreenSize.screenWidthValue / 2) + px;
        int cellY = (ScreenSize.screenHeightValue / 2) + py;
        buildNodeList(cellX, cellY);
        for (int i = 0; i < collisionResult2; i++) {
            updateObjectTiles(visibleIndices[i], px, py);
        }
    }


}
