/*
 * Holds the static level state for the game: record pools, linked lists and lookup tables, kept as
 * flat arrays and addressed by each record's start offset. initWorld builds the free-listed node
 * pools and a 512-pixel cell grid over layer 3, and releaseMapTiles and releaseLevel take them
 * down. The per-frame helpers attach the player to spriteData records, move objects along linked
 * paths in collisionTable and collisionLinks, and step along a line testing collisions. Methods
 * pass inputs and outputs through shared static arrays such as collisionScratch and counters2, so
 * each caller must fill those before a call and read them straight after.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

/**
 * Extends FixedMath so the fixed-point helpers (toFixed, toPixels, frameDelta, min, max) and the
 * other inherited statics can be used without qualification.
 */
public class GameLevel extends FixedMath implements GameListener, GameEventListener {
    static SoundChannelManager overlaySprite;


    static final int[] frameTable = {
            -2147483562, -2147483613, 38, 43, 44, 46
    };
    /**
     * A fixed-point fraction passed to setCameraSpeed by resetCamera; toFixed is applied before
     * dividing by 200, so the fractional part is not truncated away.
     */
    static final int frameDelay = toFixed(25) / 200;
    /**
     * In/out parameters for findPath and findBestNode: [0..1] line start, [2..3] current probe
     * corner, [4..5] opposite probe corner, [6..7] step sizes, [8] node to skip, [9] extra
     * node-type bits to ignore. findBestNode overwrites [4..5] with cell-relative values.
     */
    /**
     * Records of 10 shorts addressed by start offset: +3 left edge, +5 width, +4 current height,
     * +8 resting height, +7 type code, +9 a counter used by tryAttackUnit and clearUnitFlag.
     */
    /**
     * Eleven ints used by findSpawnPath: [0..1] line origin, [2..3] target position (overwritten
     * with each probe), [6..9] the box corners in pixels.
     */
    static int fadeLevel;
    /**
     * Pool of 15-short records whose +2 field chains the free records, with freeNode as the head;
     * built by initPathGrid.
     */
    /**
     * Pool of 11-int records chained through +2 like nodeData; built by initEdgeGrid.
     */
    static int[] animTable2;

    static boolean dead = false;
    static byte[] tileTypes;
    static short[] collisionLinks;
    static byte[][] timerTable;
    public static boolean soundOn = true;
    static int nextStateRequest;
    static boolean stateChangeRequested;


    static void resetSlotHealth() {

        ImageSet hudSprite;
        // Difficulty 1 takes a sprite counted from the end of the array, so it depends on the
        // array's length and not on a fixed index.
        if (difficulty != 1) {
            hudSprite = sprites[34];
        } else {
            hudSprite = sprites[sprites.length - 4];
        }
        // Starts from the bottom-left screen corner; when anchor 2 exists, its first two values
        // move the drawing origin left and up by that amount.
        int drawY = 0 - 0;
        int anchorY = getScreenHeight();
        int[] anchorData = hudSprite.getAnchor(2);
        if (anchorData != null) {
            drawY = 0 - anchorData[0];
            anchorY -= anchorData[1];
        }
        // The layout type chooses between frames 2 and 19 of the same sprite.
        if (ScreenSizeProbe.layoutType != 0) {
            hudSprite.draw(graphics, 2, drawY, anchorY, 0);
        } else {
            hudSprite.draw(graphics, 19, drawY, anchorY, 0);
        }


        // Anchor values 2..5 give the positions of the label and the total, so the text is drawn
        // only when the anchor exists and sound is on.
        if (anchorData != null && soundOn) {

            hud[2].setFrame(0);
            hud[2].draw(graphics, getStringById(239), drawY + anchorData[2], anchorY + anchorData[3], 6);
            // Sums every entry of levelStats; with entries 3, 0 and 5 the text reads "+ 8".
            int total = 0;
            for (int i = 0; i < levelStats.length; i++) {
                total += levelStats[i];
            }
            hud[2].draw(graphics, new StringBuffer().append("+ ").append(total).toString(), drawY + anchorData[4], anchorY + anchorData[5], 3);

            if (difficulty != 1) {
                ImageSet bonusSprite = sprites[10];

            } else {
                ImageSet bonusSprite = sprites[sprites.length - 2];
            }
        }
    }

    /**
     * Called for one spriteData record per frame. When the player stands on it, the record's
     * height grows by 50 units per second once enemyStateTimer has run out; otherwise it moves
     * back toward its resting height +8 at the same rate.
     */
    static void updateUnit(int unitIndex) {
        if (unitIndex == player.actorPointer) {
            // The player counts as off the record when its right bound is left of the record's
            // left edge, or its left bound is at or past left edge plus width; the span is
            // half-open.
            if (player.boundRight < spriteData[unitIndex + 3] || player.boundLeft >= spriteData[unitIndex + 3] + spriteData[unitIndex + 5]) {
                player.actorPointer = -1;
                player.clearFlag2(1);
                return;
            }
            // selectUnit sets this delay to 1000, so the record waits that many frameDelta units
            // before moving. With frameDelta 40 each frame then adds 50*40/1000 = 2; the integer
            // division gives 0 when frameDelta is below 20.
            if (enemyStateTimer <= 0) {
                spriteData[unitIndex + 4] += (50 * frameTime) / 1000;
            } else {
                enemyStateTimer -= frameTime;
            }
        } else if (spriteData[unitIndex + 4] > spriteData[unitIndex + 8]) {
            spriteData[unitIndex + 4] += (-50 * frameTime) / 1000;
            // Clamping stops the return step from passing below the resting height when the last
            // step overshoots.
            if (spriteData[unitIndex + 4] < spriteData[unitIndex + 8]) {
                spriteData[unitIndex + 4] = spriteData[unitIndex + 8];
            }
        }
    }

    /**
     * Allocates 3*1280 = 3840 shorts, i.e. 256 records of 15 shorts, and threads them into a free
     * list through each record's +2 field.
     */
    static void initPathGrid() {
        initNothing();
        nodeData = new short[3 * 1280];
        // chain every record to the next one to form the free list
        for (int i = 0; i < nodeData.length - (3 * 5); i += 3 * 5) {
            nodeData[i + 2] = (short) (i + (3 * 5));
        }
        nodeData[nodeData.length - (3 * 5) + 2] = -1;
        // The head of the free list is offset 0, the first record; the two counters restart at
        // zero with an empty pool.
        freeNode = (short) 0;
        comboCount2 = 0;
        allocCount = 0;
    }


    /**
     * Attaches the player to a record. It does nothing if the player is already on this record or
     * moving upward (negative velY).
     */
    static void selectUnit(int index) {
        if (index == player.actorPointer || player.velY < 0) {
            return;
        }
        // Puts the player's fixed-point Y one pixel below the record's height.
        player.posY = toFixed(spriteData[index + 4] + 1);
        player.actorPointer = index;
        enemyStateTimer = 1000;
        // Recoil and the state-change callback run only on the first attach, while flag 1 is
        // clear; moving from one record to another only updates the pointer and timer.
        if (!player.hasFlag(1)) {
            player.setFlag2(1);
            player.applyRecoil();
            Actor.onStateChange(player);
        }
    }

    /**
     * Allocates 32*11*16 = 5632 ints, 512 records of 11 ints, and chains them through +2 as
     * initPathGrid does. Every offset is below 32768, so the short cast keeps each value.
     */
    static void initEdgeGrid() {
        nodeLinks = new int[32 * 11 * 16];
        // chain every record to the next one to form the free list
        for (int i = 0; i < nodeLinks.length - 11; i += 11) {
            nodeLinks[i + 2] = (short) (i + 11);
        }
        nodeLinks[nodeLinks.length - 11 + 2] = -1;
        fadeLevel = 0;
    }


    /**
     * Clears the type code of only the first record with type 4 whose +9 equals index; the rest
     * are left as they are.
     */
    static void clearUnitFlag(int index) {
        for (int i = 0; i < spriteData.length; i += 10) {
            if (spriteData[i + 7] == 4 && spriteData[i + 9] == index) {
                spriteData[i + 7] = 0;
                return;
            }
        }
    }

    static void loadMapTiles() {
        // Cells are 512 pixels square, and the +1 covers a partial cell at the edge; a
        // 1300-pixel-wide layer gives 1300/512+1 = 3 columns, and a width of exactly 1024 also
        // gives 3.
        nodeLimit = SoundChannelManager.getLayerPixelWidth(3) / 512 + 1;
        entityCount = SoundChannelManager.getLayerPixelHeight(3) / 512 + 1;
        cellData = buildGrid(nodeLimit, entityCount, 512, 512);
    }

    /**
     * Gives at most one matching actor a new state per call, and takes one from both +8 and +9 of
     * the record when it does.
     */
    static void tryAttackUnit(int index) {
        // Does nothing while the player is in state 4 or 34, while spawning is not ready, or once
        // the record's +9 counter reaches zero.
        if (player.state == 4 || player.state == 34 || !Actor.isSpawnReady() || spriteData[index + 9] <= 0) {
            return;
        }
        // Collects entities over the current screen rectangle of layer 3; the loop then reads the
        // first count entries of objectPool.
        int count = collectEntities(Actor.collisionMap, SoundChannelManager.getLayerX(3), SoundChannelManager.getLayerY(3), SoundChannelManager.getLayerX(3) + ScreenMetrics.screenWidthValue, SoundChannelManager.getLayerY(3) + ScreenMetrics.screenHeightValue, Actor.actorList);
        for (int i = 0; i < count; i++) {
            Actor actor = objectPool[i];
            // The nextState check keeps an actor that already has state 10 queued from being
            // counted again on a later call.
            if (actor.kind == 90 && actor.state == 0 && actor.nextState != 10 && actor.timers[0] == index) {
                actor.queueState(10);
                Actor.cooldown3++;
                spriteData[index + 8]--;
                spriteData[index + 9]--;
                return;
            }
        }
    }

    /**
     * The pools must be built before the cell grid, since later linking code draws records from
     * nodeData and nodeLinks.
     */
    static void initWorld() {
        initPathGrid();
        initEdgeGrid();
        loadMapTiles();
    }

    static void tryMoveUnit(int index) {
        // Runs only when the player is unattached, not rising, and its pixel Y is at most half its
        // height below the record's height.
        if (player.actorPointer == -1 && player.velY >= 0 && toPixels(player.posY) - spriteData[index + 4] <= (player.boundBottom - player.boundTop) / 2) {
            int routeId = spriteData[index + 8];
            int routeStatus = animTable[routeId + 1];
            // The animTable record named by +8 must have a status below 3. Status 0 is promoted to
            // 1 and its +8 timer is reset.
            if (routeStatus < 3 && animTable[spriteData[player.actorPointer + 8] + 1] >= routeStatus) {
                player.posY = toFixed(spriteData[index + 4] + 1);
                player.actorPointer = index;
                if (animTable[routeId + 1] == 0) {
                    animTable[routeId + 8] = 0;
                    animTable[routeId + 1] = 1;
                }
                if (!player.hasFlag(1)) {
                    player.setFlag2(1);
                    // Landing caps horizontal speed at DASH_SPEED and stops vertical motion, after
                    // which the first-attach recoil and callback follow, as in selectUnit.
                    if (player.velX > Actor.DASH_SPEED) {
                        player.velX = Actor.DASH_SPEED;
                    }
                    player.velY = 0;
                    player.applyRecoil();
                    Actor.onStateChange(player);
                }
            }
        }
    }

    static void loadLevelSounds() {
        // digitMapA maps the level to a resource id, and -1 means the level loads nothing from
        // pack /16.
        int id = digitMapA[currentLevel2];
        if (id != -1) {
            beginResource("/16");
            byte[] geometry = loadResource(id);
            // The resource is a run of 14-byte records (seven shorts), each handed to
            // loadSpriteRecord by its start offset.
            for (int i = 0; i < geometry.length; i += 7 * 2) {
                loadSpriteRecord(geometry, i);
            }
            releaseResource();
        }
    }

    /**
     * Returns an animTable record to its start: timers and status are cleared, +5 gets the
     * fixed-point form of the base value +4, and the linked spriteData record (offset in +0) gets
     * the same base as its height, so the two stay in step.
     */
    static void resetBuilding(int index) {
        animTable[index + 8] = 0;
        animTable[index + 3] = 0;
        animTable[index + 1] = 0;
        animTable[index + 5] = toFixed(animTable[index + 4]);
        spriteData[animTable[index + 0] + 4] = (short) animTable[index + 4];
    }

    static void releaseMapTiles() {
        nodeData = null;
        nodeLinks = null;
        // The grid is cleared before its reference is dropped.
        clearShorts(cellData);
        cellData = null;
    }

    /**
     * Pushes a cellLists record onto the front of a doubly linked list: +1 previous, +2 next, with
     * enemyCount as head, lastSpriteIndex as tail and -1 as "none". With an empty list, linking 20
     * makes it head and tail; linking 40 next sets 40.next = 20, 20.prev = 40 and the head to 40.
     */
    static void linkProjectile(int index) {
        cellLists[index + 1] = -1;
        cellLists[index + 2] = enemyCount;
        if (enemyCount != -1) {
            cellLists[enemyCount + 1] = index;
        } else {
            lastSpriteIndex = index;
        }
        enemyCount = index;
    }

    static void centreCamera() {
        final int layerX = SoundChannelManager.getLayerX(3);
        final int layerY = SoundChannelManager.getLayerY(3);
        // Centres on the middle of the screen, in layer-3 coordinates.
        buildNodeList(layerX + (ScreenMetrics.screenWidthValue / 2), layerY + (ScreenMetrics.screenHeightValue / 2));
    }

    /**
     * Removes a record by joining its neighbours, moving head or tail when it was at an end. Its
     * own +1 and +2 are left as they were, so it must be linked again before it is unlinked again.
     */
    static void unlinkProjectile(int index) {
        int prevId = cellLists[index + 1];
        int nextId = cellLists[index + 2];
        if (prevId != -1) {
            cellLists[prevId + 2] = nextId;
        } else {
            enemyCount = nextId;
        }
        if (nextId != -1) {
            cellLists[nextId + 1] = prevId;
        } else {
            lastSpriteIndex = prevId;
        }
    }

    static void resetCamera() {
        centreCamera();
        setCameraSpeed(frameDelay);
    }

    static void resetEffect(int index) {
        // Takes the position left in counters2[2..3], such as the result of findSpawnPath, and
        // clears the +8 and +9 fields.
        cellLists[index + 4] = counters2[2];
        cellLists[index + 5] = counters2[3];
        cellLists[index + 8] = 0;
        cellLists[index + 9] = 0;
    }

    /**
     * Tests the probe box from collisionScratch against each of the collisionResult2 nodes listed
     * in visibleIndices and returns the first hit, or -1.
     */
    static int findBestNode() {
        final int baseX = collisionScratch[4];
        final int baseY = collisionScratch[5];
        final int skipNode = collisionScratch[8];
        // Node types 4, 7, 8 and 9 are always ignored, along with any type bits the caller sets in
        // collisionScratch[9].
        final int ignoreMask = 1 << 4 | 1 << 7 | 1 << 8 | 1 << 9 | collisionScratch[9];
        for (int i = 0; i < collisionResult2; i++) {
            short node = visibleIndices[i];
            short cell = nodeData[node + 0];
            // The probe corner is made relative to the node's cell origin, always from the saved
            // base values so that nodes do not build on each other.
            collisionScratch[4] = baseX - toFixed(cellData[cell + 0]);
            collisionScratch[5] = baseY - toFixed(cellData[cell + 1]);
            short nodeType = nodeData[node + 2 + 1];
            if (node != skipNode && (ignoreMask & 1 << nodeType) == 0) {
                int hit = checkNodeHit(node);
                if (hit != -1) {
                    return hit;
                }
            }
        }

        return -1;
    }

    /**
     * Takes the upper 16 bits of a packed value, and tileLowBits takes the lower 16; 0x00030005
     * gives 3 and 5.
     */
    static int pixelToTile(int value) {
        return value >> 16;
    }

    /**
     * Steps along the longer axis from start toward end and works out the other coordinate by
     * linear interpolation. Each step moves the probe box and calls findBestNode, and the first
     * hit is returned. A stepY of zero returns -1 at once.
     */
    static int findPath() {
        final int startX = collisionScratch[0];
        final int startY = collisionScratch[1];
        final int endX = collisionScratch[2];
        final int endY = collisionScratch[3];
        // The probe size is taken before any step, because findBestNode overwrites
        // collisionScratch[4..5].
        final int sizeX = collisionScratch[4] - endX;
        final int sizeY = collisionScratch[5] - endY;
        final int stepX = collisionScratch[6];
        final int stepY = collisionScratch[7];
        if (stepY != 0) {
            final int dx = endX - startX;
            final int dy = endY - startY;
            if (dx != 0 || dy != 0) {
                // walk along the longer axis, testing each step
                if ((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy)) {
                    final int step = startX < endX ? stepX : -stepX;
                    int x = startX;
                    for (int steps = (dx < 0 ? -dx : dx) / stepX; steps > 0; steps--) {
                        int y = startY + (((x - startX) * dy) / dx);
                        collisionScratch[2] = x;
                        collisionScratch[3] = y;
                        collisionScratch[4] = x + sizeX;
                        collisionScratch[5] = y + sizeY;
                        int hit = findBestNode();
                        if (hit != -1) {
                            return hit;
                        }

                        x += step;
                    }
                } else {
                    final int step = startY < endY ? stepY : -stepY;
                    int y = startY;
                    for (int steps = (dy < 0 ? -dy : dy) / stepY; steps > 0; steps--) {
                        final int x = startX + (((y - startY) * dx) / dy);
                        collisionScratch[2] = x;
                        collisionScratch[3] = y;
                        collisionScratch[4] = x + sizeX;
                        collisionScratch[5] = y + sizeY;
                        int hit = findBestNode();
                        if (hit != -1) {
                            return hit;
                        }

                        y += step;
                    }
                }
            }
        } else {
            return -1;
        }
        // The end point is always tested last, which also covers any remainder the integer step
        // count leaves out.
        collisionScratch[2] = endX;
        collisionScratch[3] = endY;
        collisionScratch[4] = endX + sizeX;
        collisionScratch[5] = endY + sizeY;
        return findBestNode();
    }

    static int tileLowBits(int value) {
        return value & 0xffff;
    }

    static void releaseLevel() {
        if (cellData != null) {
            // Each four-short cell keeps the head of its chain in +3, and freeCell is called until
            // that head becomes -1, so freeCell must take the head off the chain.
            for (int i = 4; i < cellData.length; i += 4) {
                for (; cellData[i + 3] != -1; ) {
                    freeCell(cellData[i + 3]);
                }
            }
        }
        loadLevelSounds();
        updateAngles();
    }

    /**
     * The same front-insertion list as linkProjectile, on dataTable, with activeEffect as head and
     * ammoCount as tail.
     */
    static void linkEffect(int index) {
        dataTable[index + 1] = -1;
        dataTable[index + 2] = activeEffect;
        if (activeEffect != -1) {
            dataTable[activeEffect + 1] = index;
        } else {
            ammoCount = index;
        }
        activeEffect = index;
    }

    static void initNothing() {
    }

    static void unlinkEffect(int index) {
        int prevId = dataTable[index + 1];
        int nextId = dataTable[index + 2];
        if (prevId != -1) {
            dataTable[prevId + 2] = nextId;
        } else {
            activeEffect = nextId;
        }
        if (nextId != -1) {
            dataTable[nextId + 1] = prevId;
        } else {
            ammoCount = prevId;
        }
    }

    static void loadAnimData() {
        beginResource("/21");
        // digitMapB maps the level to a resource id in pack /21; the bytes loaded become
        // tileTypes.
        tileTypes = loadResource(digitMapB[currentLevel2]);
        releaseResource();
    }

    static void advanceEffect(int index) {
        // Adding the difference moves +6 all the way to +7 in one call, so both fields end up
        // equal.
        dataTable[index + 6] += (dataTable[index + 7] - dataTable[index + 6]);
    }

    static void releaseAnimData() {
        tileTypes = null;
    }

    static void flagEffectDone(int index) {
        // Sets bit 8 in the flags field, leaving the other bits as they are.
        dataTable[index + 14] |= 8;
    }

    /**
     * Walks a line from a 36-unit grid point toward the target, in toFixed(36) steps along the
     * longer axis, and writes each probe position into counters2[2..3]. The first nonzero flags
     * from computeTileFlags are returned, and otherwise the flags at the target itself.
     */
    static int findSpawnPath() {
        // Dividing and multiplying by 36 snaps the origin to the grid; 100 becomes 72. Integer
        // division truncates toward zero, so negative values snap up instead.
        final int gridX = (counters2[0] / 36) * 36;
        final int gridY = (counters2[1] / 36) * 36;
        final int targetX = counters2[2];
        final int targetY = counters2[3];
        final int pixelX = toPixels(targetX);
        final int pixelY = toPixels(targetY);
        // The box edges are taken relative to the target in pixels, so computeTileFlags receives
        // offsets and not absolute corners.
        final int left = counters2[2 * 3] - pixelX;
        final int top = counters2[2 * 3 + 1] - pixelY;
        final int right = counters2[2 * 4] - pixelX;
        final int bottom = counters2[2 * 4 + 1] - pixelY;
        final int dx = targetX - gridX;
        final int dy = targetY - gridY;
        // When both deltas are zero, the last branch runs a loop whose condition fails at once, so
        // nothing is divided by zero.
        if ((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy)) {
            if (gridX < targetX) {
                for (int x = toFixed(36) + gridX; x < targetX; x += toFixed(36)) {
                    counters2[2] = x;
                    counters2[3] = gridY + (((x - gridX) * dy) / dx);
                    int flags = computeTileFlags(left, top, right, bottom);
                    if (flags != 0) {
                        return flags;
                    }
                }

            } else {
                for (int x = gridX - toFixed(36); x > targetX; x -= toFixed(36)) {
                    counters2[2] = x;
                    counters2[3] = gridY + (((x - gridX) * dy) / dx);
                    int flags = computeTileFlags(left, top, right, bottom);
                    if (flags != 0) {
                        return flags;
                    }
                }

            }
        } else if (gridY < targetY) {
            for (int y = toFixed(36) + gridY; y < targetY; y += toFixed(36)) {
                counters2[3] = y;
                counters2[2] = gridX + (((y - gridY) * dx) / dy);
                int flags = computeTileFlags(left, top, right, bottom);
                if (flags != 0) {
                    return flags;
                }
            }

        } else {
            for (int y = gridY - toFixed(36); y > targetY; y -= toFixed(36)) {
                counters2[3] = y;
                counters2[2] = gridX + (((y - gridY) * dx) / dy);
                int flags = computeTileFlags(left, top, right, bottom);
                if (flags != 0) {
                    return flags;
                }
            }

        }
        counters2[2] = targetX;
        counters2[3] = targetY;
        return computeTileFlags(left, top, right, bottom);
    }

    /**
     * Spawns one sprite with angle and speed chosen at random around the record's base values. A
     * spread of 20 passes bounds -10 and 11 to randomRange. The result is true only when addSprite
     * returned a slot.
     */
    static boolean isEffectVisible(int index) {
        final int angleBase = dataTable[index + 10];
        final int angleSpread = dataTable[index + 11];
        final int angle = angleBase + randomRange(-angleSpread / 2, (angleSpread / 2) + 1);
        final int speedBase = dataTable[index + 12];
        final int speedSpread = dataTable[index + 13];
        final int speed = speedBase + randomRange(-speedSpread / 2, (speedSpread / 2) + 1);
        ImageSet dAnm = null;
        if (difficulty == 1) {
            dAnm = sprites[sprites.length - 1];
        } else {
            dAnm = sprites[31];
        }
        // The X velocity uses the sine and the Y velocity the cosine of the angle; the record
        // index and its +15 value are packed into the last argument.
        final int spriteIndex = addSprite(dAnm, 6, dataTable[index + 3], toFixed(dataTable[index + 8]), toFixed(dataTable[index + 9]), speed * sinTable(angle), speed * cosTable(angle), packPair(index, dataTable[index + 15]));
        return spriteIndex != -1;
    }


    static void releaseTiles2() {
        limitData = null;
    }

    /**
     * +10 packs a slot in the low 16 bits and a frame in the high 16 bits. Time builds up in +0
     * until it reaches timerTable[slot][frame+4]*100; an entry of 5 fires after 500. The counter
     * is then reset to zero, so any overshoot is dropped.
     */
    static boolean tickWave(int index) {
        int slot = cellLists[index + 10] & 0xffff;
        int frame = cellLists[index + 10] >> 16;
        cellLists[index + 0] += frameTime;
        if (cellLists[index + 0] >= timerTable[slot][frame + 4] * 100) {
            cellLists[index + 0] = 0;
            return true;
        }
        return false;
    }

    /**
     * Scans 5-int records for the first whose +2 equals stateId and returns its offset; -1 when
     * the table is absent, stateId is negative or nothing matches.
     */
    static int findTrap(int stateId) {
        if (animTable2 == null) {
            return -1;
        }
        if (stateId >= 0) {
            for (int i = 0; i < animTable2.length; i += 5) {
                if (animTable2[i + 2] == stateId) {
                    return i;
                }
            }

            return -1;
        }
        return -1;
    }

    static void resetSelection() {
        // -1 in all five fields marks that no selection rectangle is active.
        cooldown = -1;
        fillRate = -1;
        contactFlagsA = -1;
        contactFlagsB = -1;
        blockCount = -1;
    }

    /**
     * Keeps the selection only if an actor of a listed kind lies strictly inside the rectangle
     * spanned by fillRate/contactFlagsB in X and contactFlagsA/blockCount in Y. min and max let
     * the corners come in either order, and actors on an edge do not count.
     */
    static void clearSelectionIfEmpty() {
        boolean clear = true;
        int playerX = toPixels(player.posX);
        int playerY = toPixels(player.posY);
        int count = collectEntities(Actor.collisionMap, playerX, playerY, playerX, playerY, Actor.actorList);
        for (int i = 0; i < count; i++) {
            Actor actor = objectPool[i];
            if ((actor.kind == 26 && !actor.blinkOn || actor.kind == 40 || actor.kind == 41 || actor.kind == 42 || actor.kind == 53 || actor.kind == 37) && toPixels(actor.posX) > GameEngine.min(fillRate, contactFlagsB) && toPixels(actor.posX) < GameEngine.max(fillRate, contactFlagsB) && toPixels(actor.posY) > GameEngine.min(contactFlagsA, blockCount) && toPixels(actor.posY) < GameEngine.max(contactFlagsA, blockCount)) {
                clear = false;
            }

        }

        if (clear) {
            resetSelection();
        }
    }

    /**
     * Moves one collisionTable record along its path in collisionLinks. +15 is the mode (0
     * waiting, 1 moving, 2 paused after turning), +17 a wait timer, +11 the current node, +13 the
     * link slot (2 or 3), +10 the start node and +12 the progress along the current segment.
     */
    static void advanceSprite(int index) {
        if (collisionTable[index + 17] > 0) {
            collisionTable[index + 17] -= frameTime;
        }
        if (collisionTable[index + 15] == 0) {
            if (collisionTable[index + 17] > 0) {
                return;
            }
            collisionTable[index + 15] = 1;
        }
        // The previous position is saved in +3 before any update, including on frames where the
        // record ends up not moving.
        collisionTable[index + 3] = collisionTable[index + 4];
        int node = collisionTable[index + 11];
        short slot = collisionTable[index + 13];
        short link = collisionLinks[node + slot];
        // A link of -2 stops the record in waiting mode, and -3 sends it back to the start node
        // and restarts its wait from +16.
        if (link == -2) {
            collisionTable[index + 15] = 0;
        } else if (link == -3) {
            short start = collisionTable[index + 10];
            collisionTable[index + 4] = collisionLinks[start + 0];
            collisionTable[index + 5] = collisionLinks[start + 1];
            collisionTable[index + 11] = (short) start;
            collisionTable[index + 17] = collisionTable[index + 16];
            collisionTable[index + 15] = 0;
        } else {
            int next;
            if (link == -1) {
                // end of the path reached: switch direction
                slot = slot != 2 ? (short) 2 : (short) 3;
                collisionTable[index + 13] = slot;
                next = collisionLinks[node + slot];
                collisionTable[index + 17] = collisionTable[index + 16];
                collisionTable[index + 15] = 2;
            } else {
                next = link;
            }
            // When the record is back at the exact start point while travelling through slot 3,
            // +18 has bit 2 set and it is not activeObject, +18 becomes 1 and the record does not
            // move this frame.
            if (node == collisionTable[index + 10] && slot == 3 && collisionTable[index + 4] == collisionLinks[node + 0] && collisionTable[index + 5] == collisionLinks[node + 1] && (collisionTable[index + 18] & 2) != 0 && activeObject != index) {
                collisionTable[index + 18] = 1;
            } else {
                if (collisionTable[index + 15] == 2) {
                    if (collisionTable[index + 17] > 0) {
                        return;
                    }
                    collisionTable[index + 15] = 1;
                }
                frameIndex2 = 0;
                short fromX = collisionLinks[node + 0];
                short fromY = collisionLinks[node + 1];
                short toX = collisionLinks[next + 0];
                short toY = collisionLinks[next + 1];
                // frameIndex2 ends as the sign of the segment's X change: -1, 0 or 1.
                int progress = collisionTable[index + 12] & 0xffff;
                final int dx = toX - fromX;
                final int dy = toY - fromY;
                if (dx != 0) {
                    if (dx > 0) {
                        frameIndex2 = 1;
                    } else {
                        frameIndex2 = -1;
                    }
                }
                setScaledOffset(dx, dy, toPixels(progress));
                // Speed +7 is in units per second; scaling by frameDelta/1000 and dividing by the
                // approximate segment length turns it into a share of the segment, added to the
                // stored progress.
                int advanced = collisionTable[index + 7] * frameTime / 1000 * toFixed(toFixed(1)) / approxDistance(dx, dy) + progress;

                collisionTable[index + 12] = (short) advanced;
                // When progress reaches a whole segment, the record moves to the next node, lands
                // exactly on it, and carries the leftover progress into the new segment.
                if (advanced >= toFixed(toFixed(1))) {
                    collisionTable[index + 11] = (short) next;
                    bonusCount = collisionLinks[next + 0];
                    hitTop = collisionLinks[next + 1];
                    collisionTable[index + 12] = (short) (advanced - toFixed(toFixed(1)));
                } else {
                    // setScaledOffset leaves the offset along the segment in bonusCount and
                    // hitTop, and adding the segment start turns it into an absolute position.
                    bonusCount = fromX + bonusCount;
                    hitTop = fromY + hitTop;
                }
                int posX = bonusCount;
                int posY = hitTop;
                collisionTable[index + 4] = (short) posX;
                collisionTable[index + 5] = (short) posY;
                // Unlinking and relinking moves the record into the grid cell that holds its new
                // position.
                unlinkNode(collisionTiles, collisionTable, index);
                linkNode(collisionTiles, collisionTable, index, cellIndexAt(collisionTiles, posX, posY));
            }
        }
    }

    /**
     * Walks typed records, each with its own length (18, 18, 12, 12 or 8 bytes), and returns the
     * running total for the matching record's type. That total grows by a fixed amount for each
     * earlier record of that type, so the third 0x21 record with a matching id returns 14. It
     * returns -1 when no record matches.
     */
    static int findTriggerValue(byte[] data, int id) {
        int offset = 0;
        int value33 = 0x0;
        int value69 = 0x0;
        int value52 = 0x0;
        int value70 = 0x0;
        int value31 = 0x0;
        while (offset < data.length) {
            switch (readShortAt(data, offset + 0)) {
                case 0x1f:
                    if (id == readShortAt(data, offset + 2)) {
                        return value31;
                    } else {
                        value31 += 10;
                        offset += 9 * 2;
                    }
                    break;
                case 0x21:
                    if (id == readShortAt(data, offset + 2)) {
                        return value33;
                    } else {
                        value33 += 7;
                        offset += 9 * 2;
                    }
                    break;
                case 0x34:
                    if (id == readShortAt(data, offset + 2)) {
                        return value52;
                    } else {
                        value52 += 4;
                        offset += 6 * 2;
                    }
                    break;
                case 0x45:
                    if (id == readShortAt(data, offset + 2)) {
                        return value69;
                    } else {
                        value69 += 6;
                        offset += 6 * 2;
                    }
                    break;
                case 0x46:
                    if (id == readShortAt(data, offset + 2)) {
                        return value70;
                    } else {
                        value70 += 4;
                        offset += 4 * 2;
                    }
                    break;
                default:
                    break;
            }
        }

        return -1;
    }


    static void enableFlag() {
        debugEnabled2 = true;
    }


    static void onKeyAction(int keyCode) {
        // Key 26 with a positive exitCode shows message 231 and sets dead; every key is stored as
        // the next state request.
        if (keyCode == 26 && exitCode > 0) {
            showMessage(231);
            dead = true;
        }
        nextStateRequest = keyCode;
        stateChangeRequested = true;
    }

    static void tickFire(int keyCode1, int keyCode2) {
        // collisionResult counts down by frameDelta and is not reset here. Once it reaches zero,
        // the key event is sent on every call while checkServiceFlag reports false for keyCode1.
        collisionResult -= GameEngine.frameTime;
        if (collisionResult <= 0 && !checkServiceFlag(keyCode1)) {
            sendKeyEvent(keyCode1, keyCode2, false, 0);
        }

    }

    public static void handlePointer(int x, int y, int z) {
        // Forwards the pointer event with -1 as the second argument.
        addAnimHint(x, -1, y, z, true);
    }

    static final int[] keyCodesA = {
            146,
            132,
            135,
            140,
            141,
            143,
    };

    static boolean dialogFlag = false;



    static int activeEffect;

    static int contactFlagsA;
    static int blockCount;

    static int lastDrawnStateIndex = -1;


    /**
     * One entry per level; resetSlotHealth sums them for the HUD total.
     */


    /**
     * Up to 128 node offsets tested by findBestNode; collisionResult2 holds how many are valid.
     */
    static int collisionResult2;

    /**
     * findBestNode and the actor scans read candidates from here, up to 64 at once.
     */

    static int allocCount;
    static int comboCount2;

    /**
     * Indexed by currentLevel2; -1 means the level has no resource in that pack.
     */
    static boolean hasGoal;
    public static int drawScore;

    static int shakeIntensity;
    static int shakeDuration;

    static int lastAction;


    static boolean escapeLocked;

    public static int enemyStateTimer;


    public static int frameIndex2 = 0;
    static int hint;

    static int pendingLabel;
    static int choiceIndex;
    static int choiceLabelA;
    static String levelName;

    static int nodeLimit;


    static int hudLayout;

    public static boolean debug;
    public static int exitCode;



    static int activeActor = -1;

}
