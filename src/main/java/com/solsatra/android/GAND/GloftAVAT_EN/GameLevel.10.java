/*
 * Loads per-level binary records (tile specs, moving objects, animation links and collision boxes)
 * into flat short and int arrays with fixed record strides, and updates and draws them each frame.
 * Each loader picks a chunk by currentLevel from an asset through openAsset and readAsset, then
 * calls clearAssetCache. Records are hung in spatial grids of 512-pixel cells with buildGrid,
 * cellIndexAt and linkNode. Per-frame code queries those grids around the view centre, which comes
 * from layer 3's scroll position. currentLevel must be set and layer 3 loaded before any loader
 * runs.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

public class GameLevel extends GameEngine implements GameListener, GameEventListener {
    static int gameMode;
    static int levelTimer;
    static int levelScore;
    static int levelBonus;
    static boolean soundEnabled;
    static boolean vibrationEnabled;
    static int itemTimer;
    static int itemType;
    static int itemState;
    public static SoundChannelManager[] itemSprites;
    public static int[] itemData;
    static short[] enemyData;
    static int[] enemyStates;
    static int[] enemyTimers;
    static int[] enemyTargets;
    public static int objectRows;
    public static int cameraShake;
    static int animTicks;
    static int animFrames5;
    public static SoundChannelManager[] entitySprites;
    static int collisionCols;
    static int collisionRows;
    static int boxCols;
    static int boxRows;
    static short[] iconShapes;
    public static short[] overlayTiles;
    static byte[] levelBytes;
    static int dropStartTime;
    static int dropCount;
    static int spawnX;
    static int spawnY;
    static int spawnDirection;
    /**
     * Six slots of five ints each; the fifth int of a slot is the helper id, and -1 marks a free
     * field.
     */
    static ImageSet levelImageSet;
    static ImageSet[] levelSprites;
    static int levelTime;
    static boolean dropActive;
    static int helperCount;
    static int moveDirection;
    static int enterTick;
    static int clockStamp;
    static int checkpointIndex;
    public static int selectedIndex = -1;
    public static int selectedCount = 0;
    public static boolean selectionActive = false;
    public static int targetIndex = 0;
    static int[] menuOffsets = {8, 14, 13, 14, 9, 9};
    static int[] menuSpacing = {12, 8, 10, 10, 8};
    /**
     * Scratch list of record offsets that drawObjects and collectNearby read after their grid
     * queries; it holds at most 128 entries.
     */
    public static final byte[] bitTable = {-1, 1, 2, -1, 3, 4, -1, 5};
    /**
     * Per-level lookup tables indexed by currentLevel (0 to 7): each entry is a chunk index in an
     * asset, and -1 means the level has none of that data.
     */
    static final int[] dataIndexA = {-1, 1, -1, -1, -1, -1, -1, -1};
    public static final byte[] dataIndexB = {-1, 1, 2, -1, 3, 4, -1, 5};
    public static final byte[] dataIndexC = {-1, 1, -1, -1, 3, 4, -1, 5};
    public static final byte[] dataIndexD = {-1, 1, 2, -1, -1, 4, -1, 5};
    public static final byte[] levelTileFlags;
    static int[] rankScores;
    static final int[] rankThresholds;
    static final byte[] rankIcons;
    static int inputFilterMode;
    public static int selectedLevel;
    public static boolean fireHeld;
    public static boolean dead2;

    /**
     * Spreads count projectiles evenly across the screen, starting at layer 3's left edge and 36
     * pixels above its top, each raised by a random 0 to 32. With a width of 240 and a count of 4,
     * the step is 60, so x offsets are 0, 60, 120 and 180. A count of 0 returns before the
     * division, so nothing changes.
     */
    static void spawnDrops(int count) {
        if (count != 0) {
            dropCount = count;
            int x = SoundChannelManager.getLayerX(3);
            int y = SoundChannelManager.getLayerY(3) - 36;
            int step = GameEngine.screenWidthValue / count;
            for (int i = 0; i < count; i++) {
                int slot = allocProjectile(2, x, y - randomRange(0, 32), 10, randomRange(0, 3), -1);
                x += step;
                // A -1 slot means allocation failed, so no more are tried, but the player state
                // and drop timing below are still set.
                if (slot == -1) {
                    break;
                }
            }
            player.sprite.setSequence(172, -1);
            player.setState(15);
            dropStartTime = levelTime;
            dropActive = true;
            sendKeyEvent(0, 23, false, 0);
        }
    }

    /**
     * Counts thresholds from the start until the first one the score does not reach, so the result
     * ranges from 0 to rankThresholds.length. With thresholds {100, 200}, a score of 150 gives 1
     * and a score of 250 gives 2.
     */
    static int getRank(int score) {
        int rank;
        for (rank = 0; rank < rankThresholds.length && score >= rankThresholds[rank]; rank++) {}
        return rank;
    }

    /**
     * Turns each 8-byte record into 5 ints: the shorts at byte offsets 2, 4 and 0, then a link,
     * then a back link that starts at -1. For example, 24 bytes give 3 records and 15 ints.
     */
    static void loadAnimTable() {
        if (dataIndexA[currentLevel] != -1) {
            openAsset("/18");
            byte[] hm = readAsset(dataIndexA[currentLevel]);
            // The raw bytes are already held in hm, so the asset cache can be released before
            // parsing.
            clearAssetCache();
            animTable2 = new int[hm.length / 8 * 5];
            int j = 0;
            for (int i = 0; i < hm.length; i += 8, j += 5) {
                animTable2[j + 0] = readShort(hm, i + 2);
                animTable2[j + 1] = readShort(hm, i + 4);
                animTable2[j + 2] = readShort(hm, i + 0);
                animTable2[j + 3] = readShort(hm, i + 6);
                animTable2[j + 4] = -1;
            }
            // Replace each raw link with its resolved entry and store the back link there
            for (int i = 0; i < animTable2.length; i += 5) {
                // When resolveLinkIndex returns -1, the raw link value is kept and no back link is
                // written.
                int link = resolveLinkIndex(animTable2[i + 3]);
                if (link != -1) {
                    animTable2[i + 3] = link;
                    animTable2[link + 4] = i;
                }
            }
        }
    }

    static int getRankFor(int index) {
        return getRank(rankScores[index]);
    }

    static void clearHelperTable() {
        animTable2 = null;
    }

    /**
     * One cell per started 512 pixels: a 1100-pixel-wide layer gives 1100/512+1 = 3 columns.
     * loadTileSpecs links into this grid, so this must run first.
     */
    static void buildIconGrid() {
        boxCols = SoundChannelManager.getLayerPixelWidth(3) / 512 + 1;
        boxRows = SoundChannelManager.getLayerPixelHeight(3) / 512 + 1;
        iconShapes = buildGrid(boxCols, boxRows, 512, 512);
    }

    /**
     * Finds the first slot whose fifth int equals id and resets all five ints to -1. An unknown id
     * leaves every slot unchanged.
     */
    static void deleteHelper(int id) {
        new StringBuffer().append("cGame_Helper.h:111:==> delete helper ").append(id).toString();
        for (int i = 0; i < 6; i++) {
            if (helperSlots[i * 5 + 4] == id) {
                new StringBuffer().append("cGame_Helper.h:117:==> \t\t\tFOUND @ ").append(i).toString();
                helperSlots[i * 5] = -1;
                helperSlots[i * 5 + 1] = -1;
                helperSlots[i * 5 + 2] = -1;
                helperSlots[i * 5 + 3] = -1;
                helperSlots[i * 5 + 4] = -1;
                return;
            }
        }
        new StringBuffer().append("cGame_Helper.h:127:WARNING :: no helper ").append(id).append(" to delete").toString();
    }

    /**
     * Each 8-byte record becomes 7 shorts, with the four source shorts at fields 3 to 6; fields 0
     * to 2 are not written here. Each record is linked into the iconShapes cell that holds its
     * first two shorts as a position.
     */
    static void loadTileSpecs() {
        if (dataIndexB[currentLevel] != -1) {
            openAsset("/17");
            byte[] hm = readAsset(dataIndexB[currentLevel]);
            clearAssetCache();
            SoundChannelManager.getLayerPixelWidth(3);
            SoundChannelManager.getLayerPixelHeight(3);
            boxShapes = new short[hm.length / 8 * 7];
            int j = 0;
            for (int i = 0; i < hm.length; i += 8, j += 7) {
                int a = readShort(hm, i + 0);
                int b = readShort(hm, i + 2);
                boxShapes[(j + 3)] = ((short) a);
                boxShapes[(j + 4)] = ((short) b);
                boxShapes[(j + 5)] = readShort(hm, i + 4);
                boxShapes[(j + 6)] = readShort(hm, i + 6);
                // iconShapes must already exist (see buildIconGrid), or there is no cell to look
                // up.
                int p = cellIndexAt(iconShapes, a, b);
                linkNode(iconShapes, boxShapes, j, p);
            }
        }
    }

    /**
     * True for every value except 3, 5 and 6, including negative and out-of-range types.
     */
    static boolean isSolidType(int t) {
        return (t != 3) && (t != 5) && (t != 6);
    }

    static void unloadTileSpecs() {
        clearShorts(iconShapes);
        iconShapes = null;
        boxShapes = null;
    }

    /**
     * Type 3 counts as water here and as non-solid in isSolidType; type 7 also counts as a hazard
     * in isHazardType.
     */
    static boolean isWaterType(int t) {
        return (t == 3) || (t == 0) || (t == 7) || (t == 8);
    }

    /**
     * Each 13-byte record becomes 12 shorts: x and y at 3 and 4, a signed kind byte at 5, a short
     * at 6, two scaled periods at 7 and 8, unsigned bytes at 9 (direction) and 10 (distance), and
     * a countdown at 11. The sprite array has one slot per record and stays null until
     * updateObjects needs a sprite. Animation counters reset even when the level has no records.
     */
    public static void loadObjectTable() {
        animTicks = 0;
        animFrames5 = 0;
        openAsset("/11");
        if (dataIndexC[currentLevel] != -1) {
            byte[] hm = readAsset(dataIndexC[currentLevel]);
            mapData = new short[hm.length / 13 * 12];
            entitySprites = new SoundChannelManager[hm.length / 13];
            int tmw = SoundChannelManager.getLayerPixelWidth(3);
            int tmh = SoundChannelManager.getLayerPixelHeight(3);
            // Grid size uses the same 512-pixel rule as buildIconGrid; its column and row counts
            // are kept in objectRows and cameraShake.
            objectRows = tmw / 512 + 1;
            cameraShake = tmh / 512 + 1;
            objectTiles = buildGrid(objectRows, cameraShake, 512, 512);
            int j = 0;
            int i = 0;
            while (i < mapData.length) {
                mapData[(i + 3)] = readShort(hm, j + 0);
                mapData[(i + 4)] = readShort(hm, j + 2);
                mapData[(i + 5)] = hm[(j + 4)];
                mapData[(i + 6)] = readShort(hm, j + 5);

                int aa = readShort(hm, j + 7);
                int ab = readShort(hm, j + 9);
                // Each period is scaled by 80 (for example, a raw 3 becomes 240). Raw values above
                // 409 exceed the short range and wrap when stored.
                aa *= 40;
                ab *= 40;
                aa *= 2;
                ab *= 2;
                mapData[(i + 7)] = ((short) aa);
                mapData[(i + 8)] = ((short) ab);

                mapData[(i + 9)] = ((short) (hm[(j + 11)] & 0xFF));
                mapData[(i + 10)] = ((short) (hm[(j + 12)] & 0xFF));
                // The first countdown is the sum of both periods, so the first trigger comes later
                // than the following ones, which reload only field 7.
                mapData[(i + 11)] = ((short) (aa + ab));

                linkNode(objectTiles, mapData, i, cellIndexAt(objectTiles, mapData[(i + 3)], mapData[(i + 4)]));
                i += 12;
                j += 13;
            }
            clearAssetCache();
        }
    }

    static boolean isHazardType(int t) {
        return (t == 2) || (t == 6) || (t == 7);
    }

    public static void unloadObjectTable() {
        mapData = null;
        clearShorts(overlayTiles);
        overlayTiles = null;
        entitySprites = null;
    }

    static void syncGroupFrames(int group) {
        int frame = 0;
        while (group != -1) {
            boolean advance = true;
            int node = levelData[group + 6];
            while (node != -1) {
                int[] frames = animationSequences[levelData[node + 10]];
                if (frames == null) {
                    return;
                }
                if (frame >= frames.length) {
                    levelData[node + 1] = -1;
                    node = levelData[node + 2];
                    continue;
                }
                // A frame flagged with the sign bit holds the whole group back
                if ((frames[frame] & 0x80000000) != 0) {
                    advance = false;
                    break;
                }
                levelData[node + 1] = (short) frame;
                node = levelData[node + 2];
            }
            if (advance) {
                group = levelData[group + 4];
            }
            frame++;
        }
    }

    /**
     * Object logic runs at most once per call, and only after more than 40 accumulated ticks.
     * Subtracting 40 instead of zeroing carries the remainder: 35 plus a delta of 20 gives 55,
     * which triggers once and leaves 15.
     */
    public static void updateObjects() {
        animTicks += frameTime;
        if (animTicks > 40) {
            animFrames5++;
            animTicks -= 40;
            if (mapData != null) {
                int startx = SoundChannelManager.getLayerX(3);
                int starty = SoundChannelManager.getLayerY(3);
                int centrex = startx + GameEngine.screenWidthValue / 2;
                int centrey = starty + GameEngine.screenHeightValue / 2;
                updatePathLength(centrex, centrey);

                int j = 0;
                for (int i = 0; i < mapData.length; i += 12) {
                    if (entitySprites[j] != null) {
                        entitySprites[j].advance(frameTime);
                    }

                    // The countdown is refilled by adding the period rather than resetting it, so
                    // overshoot carries over. A countdown of 10 with a delta of 30 goes to -20,
                    // then to 220 with a period of 240.
                    mapData[(i + 11)] -= frameTime;
                    if (mapData[(i + 11)] <= 0) {
                        mapData[(i + 11)] += mapData[(i + 7)];

                        int x1 = mapData[(i + 3)];
                        int y1 = mapData[(i + 4)];

                        // Travel distance is the distance byte times 36; for example, 3 gives 108
                        // pixels.
                        int dist = mapData[(i + 10)] * 36;
                        int x2;
                        int y2;
                        int dx;
                        int dy;
                        // Directions 0 to 3 place the start point 'dist' away from the record's
                        // position (up, down, right, left) and aim the velocity back toward it.
                        // Any other value gives a stationary item at the record's own position.
                        switch (mapData[(i + 9)]) {
                        case 0:
                            dy = angleStep(mapData[(i + 6)]);
                            y2 = y1 - dist;
                            dx = 0;
                            x2 = x1;
                            break;
                        case 1:
                            dy = -angleStep(mapData[(i + 6)]);
                            y2 = y1 + dist;
                            dx = 0;
                            x2 = x1;
                            break;
                        case 2:
                            dx = -angleStep(mapData[(i + 6)]);
                            y2 = y1;
                            dy = 0;
                            x2 = x1 + dist;
                            break;
                        case 3:
                            dx = angleStep(mapData[(i + 6)]);
                            y2 = y1;
                            dy = 0;
                            x2 = x1 - dist;
                            break;
                        default:
                            y2 = y1;
                            x2 = x1;
                            dy = 0;
                            dx = 0;
                            break;
                        }
                        // Sprites are created lazily and only for kinds 0 and 3, so other kinds
                        // never get an attached sprite.
                        if ((entitySprites[j] == null) && (mapData[(i + 5)] == 0)) {
                            entitySprites[j] = new SoundChannelManager(sprites[15], 0, 0);
                            entitySprites[j].setSequence(14, -1);
                        }
                        if ((entitySprites[j] == null) && (mapData[(i + 5)] == 3)) {
                            entitySprites[j] = new SoundChannelManager(sprites[15], 0, 0);
                            entitySprites[j].setSequence(15, -1);
                        }

                        // The record offset i is passed last, so each queued item can refer back
                        // to its record in mapData.
                        queueSprite(sprites[15], 2, mapData[(i + 5)], angleStep(x2), angleStep(y2), dx, dy, 1, 0, i);
                    }
                    j++;
                }
            }
        }
    }

    static void syncGroupFramesFor(int id) {
        int head = findGroupHead(id);
        if (head != -1) {
            syncGroupFrames(head);
        }
    }

    /**
     * Draws each visible record's base frame (kind + 2) at its world position minus layer 3's
     * origin. When the record has a sprite, the sprite is drawn at the same offset point that
     * updateObjects uses as the launch point. Record offsets are multiples of 12, so offset/12
     * gives the sprite index.
     */
    public static void drawObjects() {
        if (mapData != null) {
            int startx = SoundChannelManager.getLayerX(3);
            int starty = SoundChannelManager.getLayerY(3);
            ImageSet s = sprites[15];
            updatePathLength(GameEngine.screenWidthValue / 2 + startx, GameEngine.screenHeightValue / 2 + starty);
            for (int i = 0; i < pathLength; i++) {
                int objectIndex = visibleIndices[i];
                s.drawFrame(graphics, mapData[(objectIndex + 5)] + 2, 0, mapData[(objectIndex + 3)] - startx, mapData[(objectIndex + 4)] - starty, 0);
                if (entitySprites[(objectIndex / 12)] != null) {
                    int coord = mapData[(objectIndex + 10)] * 36;
                    int x = mapData[(objectIndex + 3)];
                    int y = mapData[(objectIndex + 4)];
                    switch (mapData[(objectIndex + 9)]) {
                    case 0:
                        y -= coord;
                        break;
                    case 1:
                        y += coord;
                        break;
                    case 2:
                        x += coord;
                        break;
                    case 3:
                        x -= coord;
                        break;
                    }
                    entitySprites[(objectIndex / 12)].setPosition(x - startx, y - starty);
                    entitySprites[(objectIndex / 12)].paint();
                }
            }
        }
    }

    /**
     * Mode 0 accepts every action. Otherwise actions 0 to 18 test the pressed key and 19 to 38
     * test the released key, and some pairs share codes: actions 3 and 9 both accept 8 or 1, and
     * action 24 matches a release of 10 or 3. Unknown actions never match.
     */
    static boolean isInputMatching(int action) {
        int pressed = pressedKey();
        int released = releasedKey();
        boolean match;
        if (inputFilterMode == 0) {
            match = true;
        } else {
            switch (action) {
            case 0:
                match = pressed == 5;
                break;
            case 1:
                match = pressed == 5 || pressed == 11;
                break;
            case 2:
                match = pressed == 19;
                break;
            case 3:
            case 9:
                match = pressed == 8 || pressed == 1;
                break;
            case 4:
            case 15:
                match = pressed == 14 || pressed == 2;
                break;
            case 5:
            case 11:
                match = pressed == 10 || pressed == 3;
                break;
            case 6:
            case 13:
                match = pressed == 12 || pressed == 4;
                break;
            case 7:
                match = pressed == 6;
                break;
            case 8:
                match = pressed == 7;
                break;
            case 10:
                match = pressed == 9;
                break;
            case 12:
                match = pressed == 11;
                break;
            case 14:
                match = pressed == 13;
                break;
            case 16:
                match = pressed == 15;
                break;
            case 17:
                match = pressed == 16;
                break;
            case 18:
                match = pressed == 17;
                break;
            case 19:
                match = released == 5;
                break;
            case 20:
                match = released == 18;
                break;
            case 21:
                match = released == 19;
                break;
            case 22:
            case 28:
                match = released == 8 || released == 1;
                break;
            case 23:
            case 35:
                match = released == 14 || released == 2;
                break;
            case 24:
            case 31:
                match = released == 10 || released == 3;
                break;
            case 25:
            case 33:
                match = released == 12 || released == 4;
                break;
            case 26:
                match = released == 6;
                break;
            case 27:
                match = released == 7;
                break;
            case 30:
                match = released == 9;
                break;
            case 32:
                match = released == 11;
                break;
            case 34:
                match = released == 13;
                break;
            case 36:
                match = released == 15;
                break;
            case 37:
                match = released == 16;
                break;
            case 38:
                match = released == 17;
                break;
            default:
                match = false;
                break;
            }
        }
        return match;
    }

    /**
     * Only resets the counters when an object table is loaded.
     */
    static void resetTimers() {
        if (mapData != null) {
            animTicks = 0;
            animFrames5 = 0;
        }
    }

    /**
     * levelData[i] and levelData[i+1] bound a run of variable-length entries, each stepped over by
     * opcodeSizes of its opcode. For opcode 0 entries, field 15 is restored from field 6 when bit
     * 1 of field 9 is set; otherwise fields 14 and 15 are zeroed. An index of -1 means there is
     * nothing to reset.
     */
    static void clearFlags(int i) {
        if (i == -1) {
            return;
        }
        int j = levelData[i];
        int k = levelData[(i + 1)];
        while (j < k) {
            int op = levelData[j];
            if (op == 0) {
                if ((levelData[(j + 9)] & 0x2) != 0) {
                    levelData[(j + 15)] = levelData[(j + 6)];
                } else {
                    levelData[(j + 14)] = 0;
                    levelData[(j + 15)] = 0;
                }
            }
            j += opcodeSizes[op];
        }
    }

    /**
     * Parses the chunk in two passes: the first counts records of each kind to size the arrays,
     * and the second fills them. Box records become 19 shorts and link records become 4 shorts: x,
     * y, a back reference and a forward offset. A final pass places each box at its starting
     * link's x and y and hangs it in the grid. activeObject ends at -1.
     */
    static void loadCollisionTable() {
        if (dataIndexD[currentLevel] == -1) {
            return;
        }
        openAsset("/19");
        byte[] hm = readAsset(bitTable[currentLevel]);
        clearAssetCache();

        collisionCols = SoundChannelManager.getLayerPixelWidth(3) / 512 + 1;
        collisionRows = SoundChannelManager.getLayerPixelHeight(3) / 512 + 1;
        collisionTiles = buildGrid(collisionCols, collisionRows, 512, 512);

        // Records of type 43 are 16-byte boxes, all others are 10-byte links
        int tri_count = 0;
        int bounds_box_count = 0;
        int i = 0;
        while (i < hm.length) {
            if (readShort(hm, i + 0) == 43) {
                bounds_box_count++;
                i += 16;
            } else {
                tri_count++;
                i += 10;
            }
        }
        collisionTable = new short[bounds_box_count * 19];
        collisionLinks = new short[tri_count * 4];
        for (int k = 0; k < collisionLinks.length; k += 4) {
            // Links that no other link points to keep -1 as their back reference.
            collisionLinks[k + 2] = -1;
        }

        int linkRef = 0;
        int ref = 0;
        i = 0;
        while (i < hm.length) {
            int c = readShort(hm, i + 0);
            if (c == 43) {
                int a12 = findChunkOffset(hm, readShort(hm, i + 9));
                collisionTable[ref + 10] = (short) a12;

                collisionTable[ref + 6] = (short) hm[(i + 2)];
                collisionTable[ref + 7] = readShort(hm, i + 3);
                collisionTable[ref + 8] = readShort(hm, i + 5);
                collisionTable[ref + 9] = readShort(hm, i + 7);
                // Scaled by 80 like the object periods: a raw 5 becomes 400. Field 14 is scaled
                // the same way.
                collisionTable[ref + 16] = ((short) (readShort(hm, i + 13) * 40 * 2));

                collisionTable[ref + 11] = ((short) a12);
                collisionTable[ref + 12] = 0;
                collisionTable[ref + 13] = (short) 3;
                collisionTable[ref + 14] = ((short) (readShort(hm, i + 11) * 40 * 2));
                collisionTable[ref + 15] = 0;

                collisionTable[ref + 18] = (short) hm[(i + 15)];

                i += 16;
                ref += 19;
            } else {
                int ind = findChunkOffset(hm, readShort(hm, i + 8));
                collisionLinks[(linkRef + 3)] = ((short) ind);
                // Only real offsets get a back reference; -1, -2 and -3 are treated as
                // non-offsets.
                if ((ind != -1) && (ind != -2) && (ind != -3)) {
                    collisionLinks[(ind + 2)] = ((short) linkRef);
                }
                collisionLinks[(linkRef + 0)] = readShort(hm, i + 4);
                collisionLinks[(linkRef + 1)] = readShort(hm, i + 6);
                i += 10;
                linkRef += 4;
            }
        }

        // Positions are resolved only after every link has been read, because a box may refer to a
        // link stored later in the data.
        for (int k = 0; k < collisionTable.length; k += 19) {
            int elem = collisionTable[(k + 10)];
            if (elem != -1) {
                short x = collisionLinks[(elem + 0)];
                short y = collisionLinks[(elem + 1)];
                collisionTable[(k + 4)] = x;
                collisionTable[(k + 5)] = y;
                linkNode(collisionTiles, collisionTable, k, cellIndexAt(collisionTiles, x, y));
            }
        }
        activeObject = -1;
    }

    /**
     * Adjusts field 15 by a per-second rate. State 157 uses a fixed rate of 24 plus key-driven
     * extra terms. Other states use field 14 but hold it at zero for 2000 units after enterTick.
     * Then, while resolveValue has its sign bit set, an opcode-4 entry linked at field 2 steps its
     * frame by moveDirection with wraparound: with 4 frames, 3 steps to 0 going up and 0 steps to
     * 3 going down.
     */
    static void updateEntity(int i) {
        int state = resolveValue(i);

        short good = levelData[i + 14];
        if (state == 157) {
            good = 24;
            if ((isKeyDown(2)) || (isKeyDown(14)) || (dead2)) {
                levelData[i + 15] -= (good * 3 * frameTime / 1000);
            } else if ((isKeyDown(1)) || (isKeyDown(8)) || (fireHeld)) {
                // The cap is applied before the shared decrease below. With a delta of 50 while
                // holding key 1, the value rises by 7 (144*50/1000) then falls by 1 (24*50/1000),
                // a net gain of 6.
                levelData[i + 15] += good * 6 * frameTime / 1000;
                if (levelData[i + 15] > levelData[i + 6]) {
                    levelData[i + 15] = levelData[i + 6];
                }
            }
        } else if ((good != 0) && (clockStamp - enterTick < 2000)) {
            good = 0;
        }

        levelData[i + 15] -= good * frameTime / 1000;

        int curEnemy = levelData[(i + 2)];
        if ((curEnemy != -1) && (levelData[curEnemy] == 4)) {
            int currentSelectedEnemy = levelData[(curEnemy + 4)];
            int mode = levelImageSet.getFrameCount(currentSelectedEnemy);
            int frame = levelData[(curEnemy + 1)];
            while ((state & 0x80000000) == -2147483648) {
                frame += moveDirection;
                if (frame == mode) {
                    frame = 0;
                }
                if (frame == -1) {
                    frame = mode - 1;
                }
                levelData[(curEnemy + 1)] = ((short) frame);
                state = resolveValue(i);
            }
        }
    }

    static void unloadCollisionTable() {
        collisionTable = null;
        collisionLinks = null;
        clearShorts(collisionTiles);
        collisionTiles = null;
    }

    static void noop(int i) {
    }

    /**
     * Returns every box to its starting link: position, current link, fields 12, 13 and 15, and
     * field 17 copied from field 14. Any nonzero flag becomes exactly 1. Each box is unlinked
     * before relinking so it never sits in two cells after moving.
     */
    static void resetCollision() {
        activeObject = -1;
        if (dataIndexD[currentLevel] == -1) {
            return;
        }
        for (int i = 0; i < collisionTable.length; i += 19) {
            int c = collisionTable[(i + 10)];
            int x = collisionLinks[(c + 0)];
            int y = collisionLinks[(c + 1)];

            collisionTable[(i + 17)] = collisionTable[(i + 14)];
            collisionTable[(i + 4)] = (short) x;
            collisionTable[(i + 5)] = (short) y;
            collisionTable[(i + 11)] = (short) c;
            collisionTable[(i + 13)] = 3;
            collisionTable[(i + 12)] = 0;
            collisionTable[(i + 15)] = 0;
            if (collisionTable[(i + 18)] != 0) {
                collisionTable[(i + 18)] = 1;
            }
            unlinkNode(collisionTiles, collisionTable, i);
            linkNode(collisionTiles, collisionTable, i, cellIndexAt(collisionTiles, x, y));
        }
    }

    public static void updateSprite(int levelAddress) {
        levelSprites[levelData[(levelAddress + 1)]].advance(frameTime);
    }

    /**
     * levelData[levelData[0]-1] is the base of a table of 4-short entries; X is at +0 and Y at +2
     * (see getHelperY). Address 3 reads base+12.
     */
    static int getHelperX(int address) {
        return levelData[levelData[levelData[0] - 1] + address * 4 + 0];
    }

    /**
     * bumped is cleared on every call, even with no collision data loaded. Boxes whose flag bit 0
     * is set are skipped, and the hit target is computed only after all other boxes have moved.
     */
    static void updateAll() {
        bumped = false;
        if (collisionTable == null) {
            return;
        }
        for (int i = 0; i < collisionTable.length; i += 19) {
            if ((collisionTable[(i + 18)] & 0x1) == 0) {
                advanceSprite(i);
            }
        }

        int head = findHitTarget();
        updateSlide(head);
    }

    static int getHelperY(int address) {
        return levelData[levelData[levelData[0] - 1] + address * 4 + 2];
    }

    static void collectNearby() {
        if (collisionTable == null) {
            return;
        }

        int bandLeft = SoundChannelManager.getLayerX(3);
        int bandRight = GameEngine.screenWidthValue / 2 + bandLeft;
        int bandTop = SoundChannelManager.getLayerY(3);
        int bandBottom = GameEngine.screenHeightValue / 2 + bandTop;

        // The query rectangle is a single point at the centre of the view, since both corners are
        // the same; the returned count bounds the visibleIndices read below.
        int index = collectCellData(collisionTiles, bandRight, bandBottom, bandRight, bandBottom, collisionTable);

        for (int i = 0; i < index; i++) {
            int c = visibleIndices[i];
            drawEntry(c);
        }
    }
}
