/*
 * Answers tile-map queries, keeps actors against the map and camera bounds, sets up particle
 * emitters, draws the dialog box and menu text entries, and dispatches the screen-state callback.
 * Every tile query goes through tileIndexAt, which reads the size of map layer 3 and clamps the
 * coordinates into it. The collision routines load the shared counters2 scratch array with
 * positions, deltas and box edges, call collideWithMap, and then read the adjusted values back out
 * of counters2. startDialog fills eventLimits, eventProgress and eventStep, and drawDialogBox
 * reads them on every frame. drawEntity reads fixed-offset records in levelData, and
 * onStateChanged walks those same records when the menu is initialised.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

public class GameLevel extends FixedMath implements GameListener, GameEventListener
{
    static int selectedValue;
    static int pressedKey;
    static int loadStep;
    static int collisionMask;
    public static short[] menuLayout;
    public static byte[] menuFlags;
    public static byte[] menuStates;
    /**
     * Node records read by sumChain and resolveCollision: offset 0 is a node index into nodeData,
     * offsets 1 and 2 are links to other records, offset 3 is a stored amount, and offsets 4 and 5
     * are an x,y point.
     */
    /**
     * One byte per map cell, in row-major order with the row width of layer 3. The value -1 marks
     * an empty cell, and the queries below test for 24, 66, 67 and 68.
     */
    /**
     * Clamping box used by clampToCameraBounds. The clamping is skipped only when both cameraMinX
     * and cameraMinY are -1.
     */
    static int cameraMinX;
    static int cameraMinY;
    static int cameraMaxX;
    static int cameraMaxY;
    /**
     * Flat parameter records for emitters, addressed as a base index plus an offset. initEmitter
     * writes offsets 0 and 3 to 19.
     */
    static int[] emitterData;
    /**
     * Two ints per event, x then y, so event n uses slots 2n and 2n+1.
     */
    public static int[] eventPositions;
    /**
     * Text id of the current dialog line, or -1 when the level has no text base. drawDialogBox
     * re-lays out the text only when this is not -1.
     */
    static int barX;
    static int barY;
    static int barWidth;
    /**
     * Line layout returned by Sprite.layoutText. drawEntity reads element 0 of such a layout as
     * the line count.
     */
    /**
     * eventProgress is reset to 0 in startDialog. Both values are passed as the start and count of
     * the lines to draw in drawTextBlock.
     */
    static int dialogStyle;
    static int dialogState2;
    /**
     * Menu and text records. A menu record holds its first and end entry offsets. Each entry
     * begins with a type whose size comes from opcodeSizes, and drawEntity reads the fields up to
     * offset 15.
     */
    static SoundChannelManager[] menuSprites;
    static int levelCursor;
    /**
     * levelFlags[levelCursor] selects the current menu record. drawEntity compares that value with
     * 2 and 3 to decide whether text scrolls.
     */
    /**
     * Multiplied by frameDeltaMs and divided by 1000 in computeSpriteBox, so it acts as an amount
     * per second added to the previous y.
     */
    static int hasTouched;
    static int contactExemptMode;
    /**
     * Set to the last text id in the range 50..58 that drawEntity drew.
     */
    static int lastMenuTextId;
    /**
     * Drawn in place of the looked-up string when the resolved text id is 157.
     */
    /**
     * Each toggle row in drawEntity is skipped entirely when its visibility flag is false.
     * onStateChanged leaves only the sound row visible.
     */
    static boolean soundItemVisible;
    static boolean vibrationItemVisible;
    static boolean hintsItemVisible;
    static boolean resetScroll;
    /**
     * Receives the value of clock when drawEntity first finds that a text block is taller than its
     * box.
     */
    static int scrollStamp;
    /**
     * Index into worldCosts, and it picks which of the three world labels is drawn: 0, 1 or 2.
     */
    static int selectedWorld;
    static boolean highlightNew;
    /**
     * When this is set, drawEntity replaces text ids 60..70 with 186 and skips id 59.
     */
    static boolean trialMode;
    static boolean hideResume;
    static boolean itemUnlocked;
    static int clock;
    static boolean gameRunning;
    static boolean dialogVisible;
    static boolean textDirty;
    static String inputText = "";
    /**
     * counters[2] receives selectedValue when the state becomes 3.
     */
    static int[] scriptValues = new int[20];
    static final int[] actionCodes = {-2147483562, -2147483613, 38, 43, 44, 46};
    static final int[] optionsMenu = {162, 164, 165, 167, 168, 169, 171};
    /**
     * The toggle and world-label arrays are matched in drawEntity by reference, not by content.
     * Several of them hold identical values, so each must stay a separate array object for its row
     * to be told apart.
     */
    static final int[] soundToggleItems = {18, 19};
    static final int[] vibrationToggleItems = {18, 19};
    static final int[] hintsToggleItems = {18, 19};
    static final int[] soundToggleItemsAlt = {19, 20};
    static final int[] vibrationToggleItemsAlt = {19, 20};
    static final int[] hintsToggleItemsAlt = {19, 20};
    static final int[] firstWorldLabel = {78};
    static final int[] secondWorldLabel = {78};
    static final int[] thirdWorldLabel = {78};
    static final int[] keyCodes = {60, 62, 68, 64, 65, 69, 67};
    /**
     * Scratch block shared with collideWithMap. Slots 0 and 1 are the previous x,y, slots 2 and 3
     * the current x,y, slots 4 and 5 the deltas, slots 6 to 9 the box left, top, right and bottom,
     * and slot 10 is cleared before each call and read afterwards.
     */
    /**
     * Cost printed in front of the world label, indexed by selectedWorld.
     */
    public static final int[] worldCosts;
    /**
     * Per-level base text id, indexed by currentLevel2. A value of -1 means the level has no
     * dialog text.
     */
    public static final int[] levelTextBase;
    /**
     * Counts down by the frame time and wraps from below -100 back to 100. Positive values lift
     * the continue arrow, so it spends about 100 ms in each position.
     */
    /**
     * Set by drawDialogBox while icon frame 10 is shown as a full-screen dialog, and cleared for
     * the boxed layout.
     */
    public static boolean fullScreenDialog;
    public static boolean hintsEnabled;
    /**
     * Length of each levelData entry, indexed by its type, used to step from one entry to the
     * next.
     */
    /**
     * While positive, drawEntity draws an extra palette-0 pass over the text.
     */
    static int flashTimer;
    /**
     * While this is zero, text ids 76 and 185 and the third world label use palette 6.
     */
    static int purchasedCount;
    /**
     * downX and cameraOffsetX form the point tested by isTouchInRect, and pointer2X/pointer2Y form
     * the point tested by isPressInRect.
     */
    /**
     * Left x of the bottom ticker text. It moves one pixel per draw and restarts at the screen
     * width.
     */
    static final int dialogIconX;
    static final int dialogIconY;
    static final int textLeftX;
    static final int textRightX;
    static final int nameLeftX;
    static final int nameRightX;
    static final int arrowLeftX;
    static final int arrowRightX;

    // Sums the values stored along a linked chain of nodes, stopping at endIndex.
    static int sumChain(int endIndex, int index) {
        int total = 0;
        for (; index != endIndex; index = nodeLinks[index + 1]) {
            total += nodeLinks[index + 3];
        }
        return total;
    }

    /**
     * Writes one fixed emitter set-up into the record at base, placing the spawn point x,y at
     * offsets 8 and 9, and then starts it. Offset 0 is set to one frame before the current frame
     * count, and offsets 1 and 2 are left unchanged.
     */
    static void initEmitter(int base, int x, int y) {
        emitterData[base + 0] = GameEngine.frameCount - 1;
        emitterData[base + 3] = 0;
        emitterData[base + 5] = 2;
        emitterData[base + 4] = 16;
        emitterData[base + 6] = 0;
        emitterData[base + 7] = 16;
        emitterData[base + 8] = x;
        emitterData[base + 9] = y;
        emitterData[base + 10] = 192;
        emitterData[base + 11] = 16;
        emitterData[base + 12] = 200;
        emitterData[base + 13] = 180;
        emitterData[base + 14] = 0;
        emitterData[base + 15] = 400;
        emitterData[base + 16] = 9175040;
        emitterData[base + 17] = 16711680;
        emitterData[base + 18] = 1;
        emitterData[base + 19] = 4;
        startEmitter(base);
    }

    /**
     * The point must lie strictly inside the rectangle. With left 10 and right 20, a downX of 10
     * returns false.
     */
    public static boolean isTouchInRect(int left, int top, int right, int bottom) { return downX > left && cameraOffsetX > top && downX < right && cameraOffsetX < bottom; }

    // Tiles are 36 pixels square; snaps the actor onto the row when the tile ahead is not a gap.
    static boolean clampToFloor(Actor actor) {
        Actor.updateHitbox(actor);
        // The columns just beyond the box on each side are checked. When facing is 0 the
        // right-hand one is tested, otherwise the left-hand one.
        int leftColumn = actor.boundLeft / 36 - 1;
        int rightColumn = actor.boundRight / 36 + 1;
        int row = actor.boundBottom / 36;
        int tile = actor.facing == 0 ? tileIndexAt(rightColumn, row) : tileIndexAt(leftColumn, row);
        boolean blocked;
        // Any type other than 24 counts as floor here. If the actor's y in pixels is below the row
        // top (row * 36), it is pulled up to that line. For example, boundBottom 100 gives row 2
        // and a line at 72, so a y of 80 becomes 72.
        if (tileTypes[tile] != 24) {
            if (GameEngine.fromFixed(actor.posY) > row * 36) {
                actor.posY = GameEngine.toFixed(row * 36);
                Actor.updateHitbox(actor);
            }
            blocked = true;
        } else {
            blocked = false;
        }
        return blocked;
    }

    /**
     * Always yields an index inside the width*height grid of layer 3 because both coordinates are
     * clamped. With a width of 50 and a height of 20, the cell (-3, 25) becomes (0, 19), which is
     * index 950.
     */
    static int tileIndexAt(int column, int row) {
        int mapWidth = SoundChannelManager.getTileWidth(3);
        int mapHeight = SoundChannelManager.getTileHeight(3);
        int clampedColumn = clamp(column, 0, mapWidth - 1);
        return mapWidth * clamp(row, 0, mapHeight - 1) + clampedColumn;
    }

    static void setEmitterValue(int base, int offset, int value) {
        emitterData[base + offset] = value;
    }

    /**
     * Moves the actor's current and previous positions and its box into layer-3 coordinates and
     * runs a map test. The adjusted values in counters2 are not copied back to the actor; only a
     * non-zero result is used.
     */
    static void computeSpriteBox(Actor actor) {
        int offsetX = SoundChannelManager.getLayerX(3);
        int offsetY = SoundChannelManager.getLayerY(3);
        // Layer 3 reports no vertical offset, so in level 6 the offset is taken from baseY minus
        // scrollLimitX instead.
        if (offsetY == 0) {
            if (currentLevel2 == 6) {
                offsetY = baseY - scrollLimitX;
            }
        }
        counters2[2] = actor.posX + toFixed(offsetX);
        counters2[3] = actor.posY + toFixed(offsetY);
        counters2[0] = actor.prevX + toFixed(offsetX);
        // The previous y is moved by hasTouched scaled to the elapsed frame time in milliseconds.
        // That widens the y delta in slot 5 accordingly.
        counters2[1] = (actor.prevY + toFixed(offsetY)) + ((hasTouched * GameEngine.frameTime) / 1000);
        counters2[4] = counters2[2] - counters2[0];
        counters2[5] = counters2[3] - counters2[1];
        counters2[6] = actor.boundLeft + offsetX;
        counters2[7] = actor.boundTop + offsetY;
        counters2[8] = offsetX + actor.boundRight;
        counters2[9] = offsetY + actor.boundBottom;
        counters2[10] = 0;
        // Any contact forces the action timer down by 99999, unless input is locked or hidden
        // equals 10.
        if (collideWithMap() != 0) {
            if (!inputLocked) {
                if (contactExemptMode != 10) {
                    actor.decrementActionTimer(99999);
                }
            }
        }
    }

    /**
     * Turns an origin and size into edges for isPressInRect, so the edges themselves do not count
     * as inside.
     */
    public static boolean isPressInArea(int x, int y, int width, int height) {
        return isPressInRect(x, y, x + width, y + height);
    }

    /**
     * Integer division truncates toward zero, so pixels -35..35 all map to column 0 before the
     * clamping.
     */
    static int tileIndexForPixel(int x, int y) { return tileIndexAt(x / 36, y / 36); }

    static void setLevelSpriteSequence(int slot, int index, int sequence) {
        // The slot argument is not used. Only index selects the sprite.
        levelSprites[index].setSequence(sequence, -1);
    }

    static void resolveCollision(Actor actor) {
        // Extra probe for kind-7 actors in states 17 and 22. It uses the four limits from the
        // collision sampler and horizontal velocity only, and its sole effect is to set
        // Actor.touchedTop from bit 1 of the result. The actor's position is left unchanged.
        if (actor.kind == 7 && (actor.state == 17 || actor.state == 22)) {
            int[] limits = new int[4];
            actor.collisionSampler.sample(limits, 1, GameEngine.fromFixed(actor.posX), GameEngine.fromFixed(actor.posY), 0);
            counters2[2] = actor.posX;
            counters2[3] = actor.posY;
            counters2[0] = actor.prevX;
            counters2[1] = actor.prevY;
            counters2[4] = actor.velX;
            counters2[5] = 0;
            counters2[6] = limits[0];
            counters2[7] = limits[1];
            counters2[8] = limits[2];
            counters2[9] = limits[3];
            counters2[10] = 0;
            if ((collideWithMap() & 1) == 0) {
                Actor.touchedTop = false;
            } else {
                Actor.touchedTop = true;
            }
        }
        counters2[2] = actor.posX;
        counters2[3] = actor.posY;
        counters2[0] = actor.prevX;
        counters2[1] = actor.prevY;
        counters2[4] = actor.velX;
        counters2[5] = actor.velY;
        counters2[6] = actor.boundLeft;
        counters2[7] = actor.boundTop;
        counters2[8] = actor.boundRight;
        counters2[9] = actor.boundBottom;
        counters2[10] = 0;
        // Main pass with the full box and velocity. When any flag is set, collideWithMap's
        // corrected position and edges are copied back before onMapCollision sees the actor.
        int flags = collideWithMap();
        actor.collisionFlags = flags;
        if (flags != 0) {
            actor.posX = counters2[2];
            actor.posY = counters2[3];
            actor.boundLeft = counters2[6];
            actor.boundTop = counters2[7];
            actor.boundRight = counters2[8];
            actor.boundBottom = counters2[9];
            onMapCollision(actor, flags);
            if (actor.pendingTarget != -1) {
                actor.pendingTarget = -1;
            }
            // Grabbing a linked node when pushing against it in the facing direction.
            if (actor.canGrab && actor.entityIndex != -1 && (actor.facing == 1 && (flags & 4) != 0 || actor.facing == 0 && (flags & 8) != 0)) {
                Actor.prepareAttach(actor);
                int firstLink = nodeLinks[actor.entityIndex + 1];
                int secondLink = nodeLinks[actor.entityIndex + 2];
                int startX = nodeLinks[firstLink + 4];
                int startY = nodeLinks[firstLink + 5];
                int endX = nodeLinks[secondLink + 4];
                int endY = nodeLinks[secondLink + 5];
                int node = nodeLinks[actor.entityIndex + 0];
                short cell = nodeData[node + 0];
                short cellOffsetX = cellData[cell + 0];
                short cellOffsetY = cellData[cell + 1];
                int centerX = GameEngine.toFixed(actor.boundLeft + (actor.boundRight - actor.boundLeft) / 2 - cellOffsetX);
                // Tests the link's segment, between the points of the first and second link,
                // against a vertical segment through the box centre, after taking off the cell
                // offsets. With no hit the method returns at once, which also skips the
                // tryGrabRope check at the end.
                if (GameEngine.segmentHit(startX, startY, endX, endY, centerX, GameEngine.toFixed(actor.boundTop - cellOffsetY), centerX, GameEngine.toFixed(actor.boundBottom - cellOffsetY) * 2) != 1) {
                    return;
                }
                nodeLinks[actor.entityIndex + 4] = GameEngine.intersectX;
                nodeLinks[actor.entityIndex + 5] = GameEngine.intersectY;
                // Moves as much as the slot can still take, limited by what the second link holds.
                // With a capacity of 10, a current amount of 7 and 2 held by the link, amount goes
                // from 3 down to 2, leaving 9 here and 0 in the link.
                int amount = slotCapacity(actor.entityIndex) - nodeLinks[actor.entityIndex + 3];
                int secondCount = secondLink + 3;
                if (nodeLinks[secondCount] < amount) {
                    amount = nodeLinks[secondCount];
                }
                nodeLinks[actor.entityIndex + 3] += amount;
                nodeLinks[secondCount] -= amount;
                actor.attachToPose();
            }
        }
        // Slot 10 is written by collideWithMap. It is only non-zero after the main pass, because
        // it is cleared just before that pass.
        if (counters2[10] > 0 && actor.kind == 7) {
            actor.tryGrabRope(counters2[10]);
        }
    }

    public static boolean isPressInRect(int left, int top, int right, int bottom) {
        return pointer2X > left && pointer2Y > top && pointer2X < right && pointer2Y < bottom;
    }

    static int tileAt(int column, int row) {
        int index = tileIndexAt(column, row);
        return tileTypes[index];
    }

    public static void setEventPosition(int index, int x, int y) {
        eventPositions[index * 2 + 0] = x;
        eventPositions[index * 2 + 1] = y;
    }

    /**
     * Shifts the fixed-point position by the pixel overshoot on each side. For example, boundLeft
     * 5 with cameraMinX 10 adds toFixed(5) to posX. The bound fields are not refreshed after the
     * shifts, so they still describe the box before clamping.
     */
    static void clampToCameraBounds(Actor actor) {
        if (cameraMinX != -1 || cameraMinY != -1) {
            Actor.updateHitbox(actor);
            if (actor.boundLeft < cameraMinX) {
                actor.posX += GameEngine.toFixed(cameraMinX - actor.boundLeft);
            }
            if (actor.boundTop < cameraMinY) {
                actor.posY += GameEngine.toFixed(cameraMinY - actor.boundTop);
            }
            if (actor.boundRight > cameraMaxX) {
                actor.posX += GameEngine.toFixed(cameraMaxX - actor.boundRight);
            }
            if (actor.boundBottom > cameraMaxY) {
                actor.posY += GameEngine.toFixed(cameraMaxY - actor.boundBottom);
            }
        }
    }

    // Scans the column in front of the actor for a blocking tile (24 or 66).
    static int findBlockingTile(Actor actor) {
        // Scans from one row below the top of the box down to the row just below its bottom,
        // inclusive, because end lies one row further down and the loop stops before it. The
        // column used is the one past the right edge when facing is 1, or past the left edge
        // otherwise. The returned value is the tile type, not its index.
        int topRow = toRow(actor.boundTop) + 1;
        int bottomRow = toRow(actor.boundBottom) + 1;
        int column = toColumn(actor.boundLeft) - 1;
        if (actor.facing == 1) {
            column = toColumn(actor.boundRight) + 1;
        }
        bottomRow++;
        int end = tileIndexAt(column, bottomRow);
        int mapWidth = SoundChannelManager.getTileWidth(3);
        // Stepping by the map width moves down one row in the same column.
        for (int index = tileIndexAt(column, topRow); index < end; index += mapWidth) {
            byte tile = tileTypes[index];
            if (tile == 24 || tile == 66) {
                return tile;
            }
        }
        return -1;
    }

    /**
     * Locks the event flow and prepares the text for drawDialogBox. Layout always uses a 280 by 45
     * box, which drawDialogBox repeats, so the two sizes must stay equal. When the level has no
     * text base, barX stays -1 and eventLimits keeps its earlier layout.
     */
    static void startDialog(int textOffset, int barYValue, int barWidthValue) {
        eventWaiting = true;
        eventLocked = true;
        dialogState2 = 2;
        barX = -1;
        if (levelTextBase[currentLevel2] != -1) {
            barX = levelTextBase[currentLevel2] + textOffset;
        }
        barY = barYValue;
        barWidth = barWidthValue;
        ImageSet sprite = hud[1];
        if (barX != -1) {
            eventLimits = sprite.layoutText(getStringById(barX), 280, 45);
        }
        eventProgress = 0;
        eventStep = computeSpriteSpeed(sprite, eventLimits, 45);
        setHighlight(-1, 5, false);
    }

    /**
     * Tests the cell one row below the pixel for type 67 or 68.
     */
    static boolean isClimbableBelow(int x, int y) {
        int mapWidth = SoundChannelManager.getTileWidth(3);
        int mapHeight = SoundChannelManager.getTileHeight(3);
        int index = tileIndexAt(clamp(x / 36, 0, mapWidth - 1), clamp(y / 36 + 1, 0, mapHeight - 1));
        return tileTypes[index] == 67 || tileTypes[index] == 68;
    }

    /**
     * Draws either the full-screen variant, when iconFrame is 10, or the boxed variant: a
     * backdrop, an optional speaker icon with name and rule line, a bobbing arrow and the text.
     * Layout 1 places these on the right. The bottom ticker follows unless textId is -1.
     */
    static void drawDialogBox(int textId, int iconFrame, int layout) {
        ImageSet frameSprite;
        if (dialogStyle == 1) {
            frameSprite = sprites[sprites.length - 7];
        } else {
            frameSprite = sprites[36];
        }
        ImageSet nameFont = hud[2];
        int textX = textLeftX;
        int nameX = nameLeftX;
        int textY;
        int iconX;
        int iconTransform;
        int nameAnchor;
        int lineY;
        int nameY;
        if (layout == 1) {
            iconX = Screen.screenWidthValue;
            textX = textRightX;
            nameX = nameRightX;
            textY = 213;
            iconTransform = 1;
            nameAnchor = 20;
            lineY = 206;
            nameY = 188;
        } else {
            textY = 199;
            iconX = 0;
            iconTransform = 0;
            nameAnchor = 24;
            lineY = 260;
            nameY = 239;
        }
        // The text is laid out again on every frame from barX, so eventLimits always matches the
        // current line.
        if (barX != -1) {
            eventLimits = hud[1].layoutText(getStringById(barX), 280, 45);
        }
        if (iconFrame == 10) {
            fullScreenDialog = true;
            frameSprite.drawFrame(GameEngine.graphics, iconFrame, dialogIconX, dialogIconY, 0);
            int iconLeft = dialogIconX;
            int iconTop = dialogIconY;
            hud[1].drawTextBlock(GameEngine.graphics, getStringById(textId), eventLimits, iconLeft, iconTop, eventProgress, eventStep, 3);
        } else {
            fullScreenDialog = false;
            frameSprite.drawFrame(GameEngine.graphics, 13, dialogIconX, 223, 0);
            // The speaker block appears only when barY is not -1. The name string id is iconFrame
            // + 29.
            if (barY != -1) {
                frameSprite.drawFrame(GameEngine.graphics, iconFrame, iconX, Screen.screenHeightValue - 16, iconTransform);
                nameFont.setPalette(1);
                nameFont.drawString(GameEngine.graphics, getStringById(iconFrame + 29), nameX, nameY, nameAnchor);
                nameFont.setPalette(0);
                GameEngine.setColor(851708);
                nameFont.measureString(getStringById(iconFrame + 29));
                if (layout == 0) {
                    // The rule runs from the arrow to the measured name, stopping 3 pixels short
                    // of it on the side nearest the text.
                    GameEngine.drawLine(arrowLeftX, lineY, nameLeftX - ImageSet.measuredWidth - 3, lineY);
                } else {
                    GameEngine.drawLine(nameRightX + ImageSet.measuredWidth + 3, lineY, arrowRightX, lineY);
                }
            }
            // The continue arrow bobs by two pixels on a blinking timer.
            int bounce = 0;
            blinkTimer -= GameEngine.frameTime;
            if (blinkTimer < -100) {
                blinkTimer = 100;
            }
            if (blinkTimer > 0) {
                bounce = 2;
            }
            if (layout == 1) {
                frameSprite.drawFrame(GameEngine.graphics, 14, arrowRightX + 15, lineY - 5 + bounce, 40);
            } else {
                frameSprite.drawFrame(GameEngine.graphics, 14, arrowLeftX - 5, lineY - 5 + bounce, 40);
            }
            ImageSet textFont = hud[1];
            // Returning here also skips the ticker, so no ticker is drawn when textId is -1.
            if (textId == -1) {
                return;
            }
            textFont.drawTextBlock(GameEngine.graphics, getStringById(textId), eventLimits, textX, textY, eventProgress, eventStep, 20);
        }
        // Scrolling ticker at the bottom of the screen.
        GameEngine.graphics.setClip(122, 310, 358, 50);
        hud[2].measureString(getStringById(205));
        int textWidth = ImageSet.getMeasuredWidth();
        hud[2].drawString(GameEngine.graphics, getStringById(205), tickerX, Screen.screenHeightValue - (Screen.screenHeightValue >> 3) + 20, 6);
        // The post-decrement moves the text one pixel per call. It wraps once its right end has
        // passed x 122; for a text 200 pixels wide that happens at tickerX -78.
        if (tickerX-- <= 122 - textWidth) {
            tickerX = GameEngine.getScreenWidth();
        }
        // Restores a full-screen clip so that later drawing is not cut to the ticker strip.
        GameEngine.graphics.setClip(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());
    }

    static boolean isSoundEnabled() {
        return soundEnabled;
    }

    /**
     * True for any cell below the pixel that is not -1 (empty).
     */
    static boolean isSolidBelow(int x, int y) {
        int mapWidth = SoundChannelManager.getTileWidth(3);
        int mapHeight = SoundChannelManager.getTileHeight(3);
        int index = tileIndexAt(clamp(x / 36, 0, mapWidth - 1), clamp(y / 36 + 1, 0, mapHeight - 1));
        return tileTypes[index] != -1;
    }

    /**
     * Works on the static player's box. It tests the cell beside the player's bottom row, past the
     * right edge when facing is 0, and the cell below that one. The result is false only when both
     * are non-empty.
     */
    static boolean isGapAhead(Actor actor) {
        int row = toRow(player.boundBottom);
        int column = toColumn(player.boundLeft) - 1;
        if (player.facing == 0) {
            column = toColumn(player.boundRight) + 1;
        }
        if (tileTypes[tileIndexAt(column, row)] != -1) {
            row++;
            if (tileTypes[tileIndexAt(column, row)] != -1) {
                return false;
            }
        }
        return true;
    }

    // Returns the pixel x of a ledge tile in front of the actor, or -1.
    static int findLedgeX(Actor actor) {
        // Rows +1 and +2 below the actor's position are scanned, because end is one row past
        // bottomRow.
        int topRow = toRow(GameEngine.fromFixed(actor.posY)) + 1;
        int bottomRow = toRow(GameEngine.fromFixed(actor.posY)) + 2;
        int column = toColumn(GameEngine.fromFixed(actor.posX)) - 1;
        int end = tileIndexAt(column, bottomRow + 1);
        int mapWidth = SoundChannelManager.getTileWidth(3);
        int step;
        // If the cell beside the bottom on the chosen side is filled, there is no ledge. Facing 1
        // looks left with step -1. The other facing starts one column further right and looks
        // right with step 1.
        if (actor.facing == 1) {
            int row = toRow(actor.boundBottom) + 1;
            int frontColumn = toColumn(actor.boundLeft) - 1;
            if (tileTypes[tileIndexAt(frontColumn, row)] != -1) {
                return -1;
            }
            step = -1;
        } else {
            int row = toRow(actor.boundBottom) + 1;
            int frontColumn = toColumn(actor.boundRight) + 1;
            if (tileTypes[tileIndexAt(frontColumn, row)] != -1) {
                return -1;
            }
            column++;
            step = 1;
        }
        // Two columns are tried in turn. A hit is a type-24 cell whose neighbour in the step
        // direction is empty, and the result is that column's left edge in pixels.
        for (int pass = 0; pass < 2; pass++) {
            for (int index = tileIndexAt(column, topRow); index < end; index += mapWidth) {
                if (tileTypes[index] == 24 && tileTypes[index + step] == -1) {
                    return column * 36;
                }
            }
            column++;
        }
        return -1;
    }

    static void updateSound() {
        if (isSoundEnabled()) {
            SoundChannelManager.updateAll();
        }
    }

    /**
     * Draws one text record inside its clipped box. The text id comes from resolveValue, and
     * nothing is drawn for -1, for hidden toggles, for the world labels of other worlds, and for
     * id 59 in trial mode or when hideResume is set.
     */
    static void drawEntity(int entryIndex, int offsetX, int offsetY) {
        int x = offsetX + levelData[entryIndex + 3];
        int y = offsetY + levelData[entryIndex + 4];
        short width = levelData[entryIndex + 5];
        short height = levelData[entryIndex + 6];
        GameEngine.clipRect(x, y, width, height);
        int textId = resolveValue(entryIndex);
        if (textId != -1) {
            if (trialMode) {
                if (textId >= 60 && textId <= 70) {
                    textId = 186;
                } else if (textId == 59) {
                    return;
                }
            }
            if (!hideResume || textId != 59) {
                if (textId >= 50 && textId <= 58) {
                    lastMenuTextId = textId;
                }
                ImageSet font = hud[levelData[entryIndex + 7]];
                short groupId = levelData[entryIndex + 10];
                int[] items = itemGroups[groupId];
                String text = tooltipText;
                if (textId != 157) {
                    // The three world labels are told apart only by array identity. Just the label
                    // matching selectedWorld is drawn, prefixed with its cost and a space.
                    if (items != firstWorldLabel && items != secondWorldLabel && items != thirdWorldLabel) {
                        text = getStringById(textId);
                    } else {
                        if (items == firstWorldLabel && selectedWorld != 0 || items == secondWorldLabel && selectedWorld != 1 || items == thirdWorldLabel && selectedWorld != 2) {
                            return;
                        }
                        text = new StringBuffer().append(worldCosts[selectedWorld]).append(" ").append(getStringById(textId)).toString();
                    }
                }
                short align = levelData[entryIndex + 8];
                if ((levelData[entryIndex + 9] & 4) != 0) {
                    text = text.toUpperCase();
                }
                short[] lines = font.layoutText(text, width, height);
                // Align bit 1 centres horizontally and bit 8 right-aligns, while bit 2 centres
                // vertically and bit 0x20 bottom-aligns. With a width of 100 and bit 1 set, x
                // moves by 50.
                if ((align & 1) != 0) {
                    x += levelData[entryIndex + 5] / 2;
                } else if ((align & 8) != 0) {
                    x += levelData[entryIndex + 5];
                }
                if ((align & 2) != 0) {
                    y = levelData[entryIndex + 6] / 2 + y;
                } else if ((align & 0x20) != 0) {
                    y = levelData[entryIndex + 6] + y;
                }
                // Long texts on these screens scroll vertically.
                if (items == optionsMenu && levelFlags[levelCursor] == 2 || items == keyCodes && levelFlags[levelCursor] == 3 || textId == 159 || textId == 217) {
                    if (resetScroll) {
                        resetScroll = false;
                        levelData[entryIndex + 14] = 0;
                        levelData[entryIndex + 15] = 0;
                    }
                    if (levelData[entryIndex + 14] == 0) {
                        // Block height is the font height times the line count plus the spacing
                        // between lines. For example, 3 lines of height 10 with spacing 2 give 34,
                        // and if that exceeds the box height, slot 14 is set to 24.
                        if (font.getFontHeight() * lines[0] + font.getLineSpacing() * (lines[0] - 1) > levelData[entryIndex + 6]) {
                            levelData[entryIndex + 14] = 24;
                            scrollStamp = clock;
                        } else {
                            levelData[entryIndex + 14] = 0;
                            levelData[entryIndex + 15] = 0;
                        }
                    }
                }
                // Each toggle row chooses the palette in slot 13 when its id equals items[0] and
                // the setting is on, or items[1] and it is off; otherwise it chooses slot 12.
                if (items != soundToggleItems && items != soundToggleItemsAlt) {
                    if (items != vibrationToggleItems && items != vibrationToggleItemsAlt) {
                        if (items == hintsToggleItems || items == hintsToggleItemsAlt) {
                            if (!hintsItemVisible) {
                                return;
                            }
                            if (hintsEnabled) {
                                if (levelData[entryIndex + 1] == items[0]) {
                                    levelData[entryIndex + 11] = levelData[entryIndex + 13];
                                } else {
                                    levelData[entryIndex + 11] = levelData[entryIndex + 12];
                                }
                            } else if (levelData[entryIndex + 1] == items[1]) {
                                levelData[entryIndex + 11] = levelData[entryIndex + 13];
                            } else {
                                levelData[entryIndex + 11] = levelData[entryIndex + 12];
                            }
                        }
                    } else {
                        if (!vibrationItemVisible) {
                            return;
                        }
                        if (vibrationEnabled) {
                            if (levelData[entryIndex + 1] == items[0]) {
                                levelData[entryIndex + 11] = levelData[entryIndex + 13];
                            } else {
                                levelData[entryIndex + 11] = levelData[entryIndex + 12];
                            }
                        } else if (levelData[entryIndex + 1] == items[1]) {
                            levelData[entryIndex + 11] = levelData[entryIndex + 13];
                        } else {
                            levelData[entryIndex + 11] = levelData[entryIndex + 12];
                        }
                    }
                } else {
                    if (!soundItemVisible) {
                        return;
                    }
                    if (isSoundEnabled()) {
                        if (levelData[entryIndex + 1] == items[0]) {
                            levelData[entryIndex + 11] = levelData[entryIndex + 13];
                        } else {
                            levelData[entryIndex + 11] = levelData[entryIndex + 12];
                        }
                    } else if (levelData[entryIndex + 1] == items[1]) {
                        levelData[entryIndex + 11] = levelData[entryIndex + 13];
                    } else {
                        levelData[entryIndex + 11] = levelData[entryIndex + 12];
                    }
                }
                // Palette 6 is stored in the record here, while the overrides that follow for ids
                // 247, 79 and 182 change only the font for this draw.
                if ((textId == 76 || textId == 185 || items == thirdWorldLabel) && purchasedCount == 0) {
                    levelData[entryIndex + 11] = 6;
                }
                int previousPalette = font.getPalette();
                font.setPalette(levelData[entryIndex + 11]);
                if (highlightNew && textId == 247) {
                    font.setPalette(6);
                }
                if ((textId == 79 || textId == 182) && !itemUnlocked) {
                    font.setPalette(6);
                }
                if (items == keyCodes && levelFlags[levelCursor] == 3) {
                    y += 3;
                }
                // Palette 5 is drawn as a two-pass effect over a palette-4 base. When not
                // flashing, the palette-5 pass is offset one pixel to the right.
                if (levelData[entryIndex + 11] == 5) {
                    font.setPalette(4);
                    font.drawTextBlock(GameEngine.graphics, text, lines, x, levelData[entryIndex + 15] + y, 0, lines[0], align);
                    if (flashTimer > 0) {
                        font.setPalette(0);
                        font.drawTextBlock(GameEngine.graphics, text, lines, x, levelData[entryIndex + 15] + y, 0, lines[0], align);
                        font.setPalette(5);
                        font.drawTextBlock(GameEngine.graphics, text, lines, x, levelData[entryIndex + 15] + y, 0, lines[0], align);
                    } else {
                        font.setPalette(5);
                        x++;
                        font.drawTextBlock(GameEngine.graphics, text, lines, x, levelData[entryIndex + 15] + y, 0, lines[0], align);
                    }
                } else {
                    font.drawTextBlock(GameEngine.graphics, text, lines, x, levelData[entryIndex + 15] + y, 0, lines[0], align);
                    if (flashTimer > 0 && font.getPalette() != 6) {
                        font.setPalette(0);
                        font.drawTextBlock(GameEngine.graphics, text, lines, x, levelData[entryIndex + 15] + y, 0, lines[0], align);
                    }
                }
                // The font is shared between records, so its earlier palette is restored.
                font.setPalette(previousPalette);
                short lineCount = lines[0];
                int linesHeight = font.getFontHeight() * lineCount;
                int textHeight = (lineCount - 1) * font.getLineSpacing() + linesHeight;
                // Restart the scroll once the text has moved fully out of view.
                if (levelData[entryIndex + 15] <= -textHeight) {
                    levelData[entryIndex + 15] = height;
                }
            }
        }
    }

    /**
     * Unlike tileIndexAt, this does not clamp and reports coordinates that lie outside layer 3.
     */
    static boolean inGridBounds(int col, int row) {
        return col >= 0 && col < SoundChannelManager.getTileWidth(3) && row >= 0 && row < SoundChannelManager.getTileHeight(3);
    }

    /**
     * Each state is checked on its own: 0 sets up the menu, 1 handles input, 2 draws, and 3 saves
     * selectedValue into counters[2].
     */
    public void onStateChanged(int state) {
        if (state == 0) {
            // This is written before levelFlags[levelCursor] is read, so with levelCursor 0 the
            // menu walked below is record 10.
            levelFlags[0] = 10;
            findHighlightedItem();
            setHighlight(-1, -1, false);
            byte menu = levelFlags[levelCursor];
            short end = levelData[menu + 1];
            short type;
            // Entries lie from levelData[menu] up to levelData[menu + 1], and each step adds the
            // size of the entry just read.
            for (int entry = levelData[menu]; entry < end; entry += opcodeSizes[type]) {
                type = levelData[entry];
                if (type == 7) {
                    // A type-7 entry holds, at offset 6, the index of another entry. If that
                    // entry's field 1 is 14, the switch is shown on with sequence 14 and the
                    // highlight palette; otherwise it is shown off with sequence 13 and value 12.
                    if (levelData[levelData[entry + 6] + 1] == 14) {
                        levelData[entry + 1] = 1;
                        menuSprites[levelData[entry + 5]].setSequence(14, -1);
                        levelData[levelData[entry + 6] + 11] = levelData[levelData[entry + 6] + 13];
                    } else {
                        levelData[entry + 1] = 0;
                        menuSprites[levelData[entry + 5]].setSequence(13, -1);
                        setLevelValue(levelData[entry + 6], 12);
                    }
                }
            }
            soundItemVisible = true;
            vibrationItemVisible = false;
            hintsItemVisible = false;
            resetInput();
        }
        if (state == 3) {
            counters[2] = selectedValue;
        }
        if (state == 1) {
            processInput();
        }
        if (state == 2) {
            redraw();
            // The screen is cleared with a value that has 200 in its top byte and zeros below, and
            // then the dialog is drawn over the redrawn scene.
            GameEngine.setClearColor(200 << 24);
            GameEngine.clearRegion(GameEngine.graphics, 0, 0, Screen.screenWidthValue, Screen.screenHeightValue);
            drawDialog();
        }
    }
}
