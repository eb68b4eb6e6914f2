/*
 * Runs per-level logic for the game: it snaps actors out of 36-pixel tiles, keeps pooled effect
 * records in a grid, simulates and draws chains, tiles wall panels, and dispatches menu, sound and
 * cheat-code actions. Chains live in two flat arrays. A chains record holds its anchor, type,
 * state and timers plus head and tail node indices, and chainNodes records form a doubly linked
 * list of fixed-point points. updateChain moves every node, relaxes the links, then runs timers
 * for its type. drawChain paints links, nodes and the end, sharing chainFrame with drawChainNode.
 * All state is static, so player, sprites and the arrays must be set before these helpers run.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

public class GameLevel extends GameEngine implements GameListener, GameEventListener {
    static int eventCounter;
    static int eventId;
    /**
     * Frame counter shared by one chain's nodes: drawChain sets the starting value, and each
     * drawChainNode call advances it, so each node along the chain shows the next frame.
     */
    static int chainFrame;
    /**
     * Chain records read at offsets: 0 anchor index into anchorOffsets, 3 type, 5 node count, 6
     * and 12 timing values, 8 state, 9 hook state, 10 and 11 first and last node, 13 tint, 14
     * countdown.
     */
    static short[] chains;
    /**
     * Node records read at offsets: 0 owning chain, 1 and 2 previous and next node (-1 ends the
     * list), 3 rest length, 4 and 5 fixed-point x and y, 10 flags (bit 1 pinned, bit 2 not drawn).
     */
    static int[] chainNodes;
    /**
     * Holds x,y pairs read at anchor and anchor+1; drawChain subtracts them from the camera and
     * updateChain adds them back to the first node.
     */
    static short[] anchorOffsets;
    static int hoveredChain;
    static byte[] tiles;
    static int tick;
    /**
     * Holds x,y pairs, so point i sits at indices 2i and 2i+1.
     */
    public static int[] pointPositions;
    public static boolean hintSuppressed;
    public static int pendingScreen;
    public static boolean editorMode;
    /**
     * Each effect record is 13 shorts; spawnEffect takes a slot only when offset 7 is -1 and
     * offset 3 is non-zero.
     */
    static short[] gridEffects;
    static short[] effectGrid;
    static short[] trackList;
    static int currentTrack;
    static int retryCount;
    static boolean skipIntro;
    static boolean tutorialShown;
    static final int[] menuEntryTargets = {146, 132, 135, 140, 141, 143};
    /**
     * unlockAll masks every entry here but only entry 0 of menuEntries.
     */
    static int[] optionEntries = {194, -2147483452, -2147483451, -2147483449, -2147483448, -2147483447, -2147483445, -2147483445};
    static int[] menuEntryCounts = {8, 14, 13, 14, 9, 9};
    /**
     * Indexed by chain type; the value minus one is the sprite index, so -1 entries become -2 and
     * those types draw no node sprite.
     */
    static final int[] chainSpriteIndex = {7, 7, 8, 8, -1, -1, -1, -1, -1, 7, 7, -1, -1, 7};
    /**
     * Pairs per hook state taken from chain offset 9: the even element is the link type for
     * drawing, and the odd element is the frame of sprite 18 used for the end and its hitbox.
     */
    static final int[] hookAnims = {0, 0, 2, 1};
    static int[] stageResults = new int[11];
    public static int highlightFrame = 0;
    public static int wallFrame;
    static int inputSlotDefault;
    static int[] inputSlots;
    static int allUnlocked;
    public static int nextTrack;
    public static int trackPosition;

    /**
     * Anchors the marker at the middle of the rectangle's bottom edge, minus the offsets. If the
     * player's box overlaps the zone, it draws animation 2 at highlightFrame in palette 1 and
     * shows hint 17. Otherwise it draws animation 1 frame 0 and hides that hint.
     */
    public static void drawInteractionZone(int x, int y, int width, int height, int offsetX, int offsetY) {
        ImageSet sprite = sprites[12];
        int playerLeft = player.boundLeft;
        int playerTop = player.boundTop;
        int playerWidth = player.boundRight - player.boundLeft;
        int playerHeight = player.boundBottom - player.boundTop;
        int centerX = x + width / 2;
        int bottom = y + height;
        // Palette 0 is set on every call because the sprite is shared, and an earlier highlighted
        // call leaves palette 1 on it.
        sprite.setPalette(0);
        if (rectsOverlap(x, y, width, height, playerLeft, playerTop, playerWidth, playerHeight)) {
            sprite.setPalette(1);
            sprite.paintAnimFrame(GameEngine.graphics, 2, highlightFrame, centerX - offsetX, bottom - offsetY, 0);
            // The hint is not shown while the player's action is 48 or hints are suppressed,
            // though the highlight still draws.
            if (player.state != 48 && !hintSuppressed) {
                showHint(17, 6, centerX, y, false);
            }
        } else {
            sprite.paintAnimFrame(GameEngine.graphics, 1, 0, centerX - offsetX, bottom - offsetY, 0);
            hideHint(17);
        }
    }

    // Tiles are 36 pixels square; places the actor just below the tile it hit.
    static void hitCeiling(Actor actor) {
        // Bounds are refreshed first so the tile maths uses the actor's current position, and
        // again after the move so later checks see the new box.
        Actor.updateBounds(actor);
        // Integer division floors the top to the tile row. With boxTop 80 and height 40: 80/36*36
        // is 72, and the tile bottom is 108. The new posY is 108 + 40 + 1 = 149, converted to
        // fixed point.
        actor.posY = GameEngine.toFixed(actor.boundTop / 36 * 36 + (actor.boundBottom - actor.boundTop) + 36 + 1);
        actor.velY = 0;
        Actor.updateBounds(actor);
    }

    // Effect records take 13 shorts each; returns the slot used, or -1 when none is free.
    static int spawnEffect(int type, int x, int y, int speed, int direction, int owner) {
        int slot = 0;
        while (slot < gridEffects.length) {
            // Slots are taken in array order, so the lowest matching slot is always reused first.
            if (gridEffects[slot + 7] != -1 || gridEffects[slot + 3] == 0) {
                slot += 13;
                continue;
            }
            gridEffects[slot + 3] = (short) type;
            gridEffects[slot + 4] = (short) x;
            gridEffects[slot + 5] = (short) y;
            gridEffects[slot + 6] = (short) direction;
            gridEffects[slot + 7] = 0;
            gridEffects[slot + 8] = (short) speed;
            gridEffects[slot + 9] = (short) owner;
            gridEffects[slot + 10] = -1;
            if (type == 2) {
                gridEffects[slot + 11] = 3000;
            } else {
                gridEffects[slot + 11] = 1200;
            }
            gridEffects[slot + 12] = (short) GameEngine.randomRange(40, 80);
            // The effect is filed in the grid cell of its starting x,y so spatial lookups can find
            // it.
            addToCell(effectGrid, gridEffects, slot, cellIndex(effectGrid, gridEffects[slot + 4], gridEffects[slot + 5]));
            return slot;
        }
        // Reached only after every 13-short slot is rejected; callers must handle the -1 result.
        GameEngine.debugAssert(false, "Out of memory!");
        slot = -1;
        return slot;
    }

    /**
     * Expects inputSlots to hold at least six entries and player to be set.
     */
    static void resetInputSlots() {
        for (int i = 0; i < 6; i++) {
            inputSlots[i] = inputSlotDefault;
        }
        player.resetInput();
    }

    // Pulls two neighbouring nodes towards their rest distance; pinned nodes do not move.
    static void constrainLink(int chain, int nodeA, int nodeB) {
        boolean pinnedA = (chainNodes[nodeA + 10] & 1) != 0;
        boolean pinnedB = (chainNodes[nodeB + 10] & 1) != 0;
        // When both nodes are pinned, the link is left as it is.
        if (!pinnedA || !pinnedB) {
            int ax = chainNodes[nodeA + 4];
            int ay = chainNodes[nodeA + 5];
            int bx = chainNodes[nodeB + 4];
            int by = chainNodes[nodeB + 5];
            int restLength = chainNodes[nodeB + 3];
            int dx = bx - ax;
            int dy = by - ay;
            int length = vectorLength(dx, dy);
            // A zero length is skipped, which also avoids dividing by zero in the ratio.
            if (length != 0) {
                // The ratio is the fixed-point fraction of the length that is excess. With length
                // 50 and rest 40, the ratio is 0.2 and dx 50 gives moveX 10. When both ends are
                // free, each moves 5 toward the other, leaving 40.
                int ratio = GameEngine.toFixed(length - restLength) / length;
                int moveX = dx * ratio >> GameSettings.redBits;
                int moveY = ratio * dy >> GameSettings.redBits;
                // With both ends free, the correction is split in half; with one end pinned, the
                // free end takes all of it.
                if (!pinnedA && !pinnedB) {
                    moveX >>= 1;
                    moveY >>= 1;
                }
                if (!pinnedA) {
                    chainNodes[nodeA + 4] = ax + moveX;
                    chainNodes[nodeA + 5] = ay + moveY;
                }
                if (!pinnedB) {
                    chainNodes[nodeB + 4] = bx - moveX;
                    chainNodes[nodeB + 5] = by - moveY;
                }
            }
        }
    }

    /**
     * Skips nodes flagged with bit 2. It converts the fixed-point position to screen space and
     * paints the chain end for the given type.
     */
    static void drawChainEnd(int node, int offsetX, int offsetY, int type) {
        if ((chainNodes[node + 10] & 2) == 0) {
            int x = GameEngine.fromFixed(chainNodes[node + 4]) - offsetX;
            int y = GameEngine.fromFixed(chainNodes[node + 5]) - offsetY;
            int chain = chainNodes[node + 0];
            int spriteIndex = chainSpriteIndex[type] - 1;
            // Types 11 and 12 draw whatever holds the end; other types draw a sprite frame.
            if (type != 11 && type != 12) {
                if (type == 7) {
                    sprites[18].paintFrame(GameEngine.graphics, hookAnims[chains[chain + 9] * 2 + 1], x, y, 0);
                } else if (spriteIndex >= 0 && sprites != null && sprites[spriteIndex] != null) {
                    sprites[spriteIndex].paintFrame(GameEngine.graphics, sprites[spriteIndex].frameCount() - 1, x, y, 0);
                }
            } else {
                short holderRef = chains[chain + 8];
                // negative values refer to the actor holding the chain end
                if (holderRef <= -1) {
                    // A holder reference of -1 maps to Actor.actors[0], -2 to actors[1], and so
                    // on.
                    Actor holder = Actor.actorList[-holderRef - 1];
                    if (holder.params[0] == 4) {
                        holder.sprite.paintFrame(GameEngine.graphics, 24, x, y, 0);
                    } else {
                        holder.sprite.paintFrame(GameEngine.graphics, 23, x, y, 0);
                    }
                } else {
                    // With no holder, the end is a filled circle of diameter 18 centred on the
                    // node.
                    GameEngine.setColor(chainColors[type * 3]);
                    GameEngine.fillArc(x - 9, y - 9, 18, 18, 0, 360);
                }
            }
            // The grab hint uses Manhattan distance between the player and the hook end. For
            // example, dx 100 and dy 90 give 190, which falls inside 170..240, so the hint shows.
            if (type == 7 && player.state != 45) {
                int dx = GameEngine.fromFixed(player.posX) - SoundChannelManager.cameraX(3) - x;
                int dy = GameEngine.fromFixed(player.posY) - SoundChannelManager.cameraY(3) - y;
                int distance = (dx < 0 ? -dx : dx) + (dy < 0 ? -dy : dy);
                if (distance >= 170 && distance <= 240) {
                    drawGrabHint(x, y);
                }
            }
        }
    }

    /**
     * Each call moves the point by the remaining distance divided by the frames left. From 0
     * toward 100 with duration 10 and elapsed 0, it moves 100/11 = 9. At elapsed equal to
     * duration, the divisor is 1 and the point lands exactly, so elapsed must not exceed duration.
     */
    public static void easePoint(int index, int targetX, int targetY, int duration, int elapsed) {
        pointPositions[index * 2 + 0] += (targetX - pointPositions[index * 2 + 0]) / (duration - elapsed + 1);
        pointPositions[index * 2 + 1] += (targetY - pointPositions[index * 2 + 1]) / (duration - elapsed + 1);
    }

    static void hitRightWall(Actor actor) {
        Actor.updateBounds(actor);
        int column = actor.boundRight / 36;
        int tile = tileIndex(column, actor.boundTop / 36);
        int oldX = actor.posX;
        // The shift puts the box's right edge one pixel left of the tile column. For boxRight 100,
        // the column starts at 72, so posX moves by 72-100-1 = -29 and the edge ends at 71.
        actor.posX += GameEngine.toFixed(actor.boundRight / 36 * 36 - actor.boundRight - 1);
        // The column - 1 check keeps tile - 1 in the same row. The switch to state 9 needs tile
        // value 24, an empty (-1) tile to its left, moveState 7 and facing not equal to 1.
        if (actor.facing != 1 && tiles[tile] == 24 && column - 1 >= 0 && tiles[tile - 1] == -1 && actor.moveState == 7) {
            actor.changeState(9);
        }
        Actor.updateBounds(actor);
    }

    static boolean isSoundPlaying(int id) {
        // When sound is disabled, or GameCore throws, the result is false.
        if (isSoundEnabled()) {
            try {
                return SoundChannelManager.isPlaying(id);
            } catch (Exception e) {}
        }
        return false;
    }

    public static boolean isOnScreen(int x, int y) {
        // Converts world coordinates to screen space with the layer 3 camera; bounds are inclusive
        // at 0 and exclusive at the screen size.
        int screenX = x - SoundChannelManager.cameraX(3);
        int screenY = y - SoundChannelManager.cameraY(3);
        return screenX >= 0 && screenX < ScreenSize.screenWidthValue && screenY >= 0 && screenY < ScreenSize.screenHeightValue;
    }

    static void unlockAll() {
        setMenu(0, 6, false, 0);
        // the top bit marks a locked entry
        for (int i = 0; i < optionEntries.length; i++) {
            // Clearing the top bit makes locked entries non-negative without changing their low
            // bits.
            optionEntries[i] &= 0x7fffffff;
        }
        mainMenuItems[0] &= 0x7fffffff;
        allUnlocked = 1;
        // A track is picked only when a track list exists. If the current level's flag is 1, a
        // second pick replaces it, trackPosition restarts at 0, and currentTrack moves to the new
        // pick between the two setMusic calls.
        if (trackList != null) {
            nextTrack = pickTrack(1);
            if (levelFlags[currentLevel] == 1) {
                nextTrack = pickTrack(1);
                trackPosition = 0;
                setMusic(currentTrack, 0);
                currentTrack = nextTrack;
                setMusic(currentTrack, 1);
            }
        }
    }

    static void stopSound(int id) {
        // Does nothing when sound is disabled, and swallows any exception from GameCore.
        if (isSoundEnabled()) {
            try {
                SoundChannelManager.stop(id);
            } catch (Exception e) {}
        }
    }

    static void pushChain(int chain, int force) {
        int last = chains[chain + 11];
        int first = chains[chain + 10];
        // The last node's offset 8 is pushed only when the last node's x lies between the first
        // node's x and its own offset 6, in either direction. It decreases when they are in
        // increasing order and increases when they are in decreasing order; otherwise nothing
        // changes.
        if (chainNodes[first + 4] <= chainNodes[last + 4] && chainNodes[last + 4] <= chainNodes[last + 6]) {
            chainNodes[last + 8] -= force;
        } else if (chainNodes[first + 4] > chainNodes[last + 4] && chainNodes[last + 4] > chainNodes[last + 6]) {
            chainNodes[last + 8] += force;
        }
    }

    static void drawChain(int chain, int cameraX, int cameraY) {
        short anchor = chains[chain + 0];
        // Subtracting the anchor offset turns node positions, stored relative to the anchor, into
        // screen coordinates.
        int offsetX = cameraX - anchorOffsets[anchor + 0];
        int offsetY = cameraY - anchorOffsets[anchor + 1];
        short last = chains[chain + 11];
        short type = chains[chain + 3];
        short first = chains[chain + 10];
        int linkType;
        // Hooks draw links with the type taken from hookAnims. Other types use their own type, and
        // setting type to -1 tells the end-drawing step that the chain is not a hook.
        if (type == 7) {
            linkType = hookAnims[chains[chain + 9] * 2 + 0];
        } else {
            if (type == 9 && chains[chain + 6] == 1) {
                return;
            }
            linkType = type;
            type = -1;
        }
        short tint = chains[chain + 13];
        int next;
        // Links are drawn pairwise from head to tail before any node sprites, so nodes paint over
        // them.
        for (int node = first; node != last; node = next) {
            next = chainNodes[node + 2];
            drawLink(node, next, offsetX, offsetY, linkType, tint);
        }
        // A negative offset 7 sets the first node's frame; otherwise frames start at 0.
        if (chains[chain + 7] < 0) {
            chainFrame = -chains[chain + 7];
        } else {
            chainFrame = 0;
        }
        // States 8, 3 and 4 paint one hook sprite at the first node instead of node sprites.
        if (chains[chain + 8] != 8 && chains[chain + 8] != 3 && chains[chain + 8] != 4) {
            for (int node = first; node != -1; node = chainNodes[node + 2]) {
                // Node sprites are never drawn in gameMode 4 or 5.
                if (gameMode != 4 && gameMode != 5) {
                    drawChainNode(node, offsetX, offsetY, linkType);
                }
            }
        } else {
            ImageSet hook = sprites[35];
            // raiseChain is called with a zero step; its result chooses animation 0 or 3 in state
            // 3.
            boolean raised = raiseChain(chain, 0);
            int frame;
            int anim;
            if (chains[chain + 8] == 4) {
                // Offset 6 times 80 is the full lowering time. For offset 6 = 5 and a countdown of
                // 100, progress is 300, giving 300/1000 of animation 1, clamped to its last frame.
                int progress = chains[chain + 6] * 80 - chains[chain + 14];
                anim = 1;
                frame = progress * hook.animLength(1) / 1000;
                if (frame >= hook.animLength(1)) {
                    frame = hook.animLength(1) - 1;
                }
            } else {
                anim = 2;
                frame = 0;
            }
            if (chains[chain + 8] == 3) {
                if (raised) {
                    // Dividing frameCounter by 2 makes the loop run at half the frame rate.
                    frame = GameEngine.frameCount / 2 % hook.animLength(0);
                    anim = 0;
                } else {
                    frame = GameEngine.frameCount / 2 % hook.animLength(3);
                    anim = 3;
                }
            }
            hook.paintAnimFrame(GameEngine.graphics, anim, frame, GameEngine.fromFixed(chainNodes[first + 4]) - offsetX, GameEngine.fromFixed(chainNodes[first + 5]) - offsetY, 0);
        }
        // Restores type 7 for hooks so the end is drawn as a hook rather than with the link type.
        if (type != -1) {
            linkType = type;
        }
        if (linkType == 7 || linkType == 8 || linkType == 11 || linkType == 12) {
            drawChainEnd(last, offsetX, offsetY, linkType);
        }
    }

    static void drawChainNode(int node, int offsetX, int offsetY, int type) {
        if ((chainNodes[node + 10] & 2) == 0) {
            int x = GameEngine.fromFixed(chainNodes[node + 4]) - offsetX;
            int y = GameEngine.fromFixed(chainNodes[node + 5]) - offsetY;
            int spriteIndex = chainSpriteIndex[type] - 1;
            // Draws nothing when the type maps to no sprite or the sprite is not loaded.
            if (spriteIndex >= 0 && sprites != null && sprites[spriteIndex] != null) {
                int frameLimit = sprites[spriteIndex].frameCount() - 1;
                if (spriteIndex == 6) {
                    frameLimit = 5;
                }
                // The frame wraps by modulo and skips 0. With a limit of 5, frame 5 becomes 0 and
                // then 1, so frame 0 can appear only as the starting frame.
                if (chainFrame >= frameLimit) {
                    chainFrame %= frameLimit;
                    if (chainFrame == 0) {
                        chainFrame = 1;
                    }
                }
                sprites[spriteIndex].paintFrame(GameEngine.graphics, chainFrame, x, y, 0);
                chainFrame++;
            }
        }
    }

    // Draws a framed wall panel: top border, tiled body with side borders, bottom border.
    public static void drawWallPanel(int x, int y, int width, int height, int flags) {
        ImageSet wall = sprites[-2];
        int tileWidth = wall.frameWidth(0);
        int topHeight = wall.frameHeight(12);
        wall.frameHeight(8);
        SoundChannelManager.cameraX(3);
        SoundChannelManager.cameraY(3);
        int canvasWidth = GameEngine.canvasWidth();
        int canvasHeight = GameEngine.canvasHeight();
        int right = width + x;
        int bottom = height + y;
        // Clipping at the panel bottom stops body tiles spilling below the panel.
        GameEngine.setClip(0, 0, canvasWidth, clamp(bottom, 0, canvasHeight));
        // The top border is drawn only when its row can be on screen.
        if (y < ScreenSize.screenHeightValue && y + topHeight >= 0) {
            wall.paintFrame(GameEngine.graphics, wallFrame + 12, x, y, 0);
            wall.paintFrame(GameEngine.graphics, wallFrame + 12, right, y, 1);
            for (int tileX = x + tileWidth; tileX < right - tileWidth; tileX += tileWidth) {
                if (tileX <= ScreenSize.screenWidthValue && tileX + tileWidth >= 0) {
                    wall.paintFrame(GameEngine.graphics, wallFrame + 8, tileX, y, 0);
                }
            }
        }
        int bodyTop = y + topHeight;
        int tileHeight = wall.frameHeight(0);
        int startX = x + tileWidth;
        int endX = right - tileWidth;
        int startFrame = wallFrame;
        int startY = bodyTop;
        int endY;
        // skip rows above the screen while keeping the frame pattern in step
        while (true) {
            // If the whole body lies above the screen, drawing falls back to starting at bodyTop;
            // startFrame keeps whatever it has advanced to.
            if (startY >= bottom) {
                startY = bodyTop;
                endY = bottom;
                break;
            }
            // With tileHeight 20 and bodyTop -50, rows at -50 and -30 are skipped, so drawing
            // starts at -10 with startFrame advanced by two.
            if (startY + tileHeight > 0) {
                endY = bottom;
                break;
            }
            startFrame++;
            if (startFrame >= 4) {
                startFrame = 0;
            }
            startY += tileHeight;
        }
        // These loops trim whole tiles past the screen edges, so the remaining tiles stay on the
        // panel's grid.
        for (; endY - tileHeight > ScreenSize.screenHeightValue; endY -= tileHeight) {}
        for (; startX + tileWidth < 0; startX += tileWidth) {}
        for (; endX - tileWidth > ScreenSize.screenWidthValue; endX -= tileWidth) {}
        int sideFrame = startFrame;
        // Side borders use frames 4 to 7, cycling down the rows from startFrame.
        for (int tileY = startY; tileY < endY; tileY += tileHeight) {
            if (sideFrame >= 4) {
                sideFrame = 0;
            }
            wall.paintFrame(GameEngine.graphics, sideFrame + 4, x, tileY, 0);
            wall.paintFrame(GameEngine.graphics, sideFrame + 4, right, tileY, 1);
            sideFrame++;
        }
        for (; startX < endX; startX += tileWidth) {
            // Each column restarts at startFrame, so fill frames 0 to 3 line up across each row.
            int fillFrame = startFrame;
            for (int tileY = startY; tileY < endY; tileY += tileHeight) {
                wall.paintFrame(GameEngine.graphics, fillFrame, startX, tileY, 0);
                fillFrame++;
                if (fillFrame >= 4) {
                    fillFrame = 0;
                }
            }
        }
        // The full clip is restored before the bottom border, which sits at the panel's bottom y
        // and would be cut off by the body clip.
        GameEngine.setClip(0, 0, canvasWidth, canvasHeight);
        if (bottom <= ScreenSize.screenHeightValue && bottom >= 0) {
            wall.paintFrame(GameEngine.graphics, wallFrame + 20, x + tileWidth, bottom, 1);
            wall.paintFrame(GameEngine.graphics, wallFrame + 20, right - tileWidth, bottom, 0);
            int bottomFrame = wallFrame;
            for (int tileX = x + tileWidth; tileX < right - tileWidth; tileX += tileWidth) {
                if (bottomFrame >= 4) {
                    bottomFrame = 0;
                }
                if (tileX <= ScreenSize.screenWidthValue && tileX + tileWidth >= 0) {
                    wall.paintFrame(GameEngine.graphics, bottomFrame + 16, tileX, bottom, 0);
                    bottomFrame++;
                } else {
                    // The frame still advances for off-screen tiles so the pattern does not shift
                    // as the view scrolls.
                    bottomFrame++;
                }
            }
        }
    }

    static void hitLeftWall(Actor actor) {
        Actor.updateBounds(actor);
        int column = actor.boundLeft / 36;
        int tile = tileIndex(column, actor.boundTop / 36);
        int columns = SoundChannelManager.layerColumns(3);
        int oldX = actor.posX;
        // Moves the box one pixel right of the tile's right edge. For boxLeft 100, the tile spans
        // 72 to 108, so posX moves by 72+36-100+1 = 9 and the edge ends at 109.
        actor.posX += GameEngine.toFixed(actor.boundLeft / 36 * 36 + 36 - actor.boundLeft + 1);
        // Mirrors the right-wall rule and also excludes action 14; the columns check keeps tile +
        // 1 inside the row.
        if (actor.facing != 0 && actor.state != 14 && tiles[tile] == 24 && column + 1 < columns) {
            if (tiles[tile + 1] == -1 && actor.moveState == 7) {
                actor.changeState(9);
            }
        }
        Actor.updateBounds(actor);
    }

    static int getSoundState(int id) {
        // Returns -1 when sound is disabled instead of querying GameCore.
        return isSoundEnabled() ? SoundChannelManager.getState(id) : -1;
    }

    /**
     * Dispatches the code in pendingAction to its handler. Unknown codes do nothing, and
     * pendingAction is not cleared here, so the caller decides whether it repeats.
     */
    static void runPendingAction() {
        switch (pendingAction) {
            case 11111:
                finishLevel();
                break;
            case 13131:
                resetInputSlots();
                break;
            case 33333:
                refillLives();
                break;
            case 46464:
                pendingScreen = 99;
                break;
            case 77777:
                toggleGodMode();
                break;
            case 77997:
                grantItems();
                break;
            case 79797:
                unlockAll();
                break;
            case 99779:
                addCoins();
                break;
            case 99999:
                toggleDebug();
                break;
            default:
                break;
        }
    }

    static void updateChain(int chain, int step) {
        int first = chains[chain + 10];
        int last = chains[chain + 11];
        for (int node = first; node != -1; node = chainNodes[node + 2]) {
            integrateNode(node, step);
        }
        // relax the link lengths over several passes
        for (int pass = 0; pass < 8; pass++) {
            int next;
            for (int node = first; node != last; node = next) {
                next = chainNodes[node + 2];
                constrainLink(chain, node, next);
            }
        }
        short type = chains[chain + 3];
        // For type 9, the countdown at offset 14 flips offset 6 each time it expires. Every return
        // to 0 cuts offset 12 by a quarter: 400 becomes 300, then 225, and so on. When the cut
        // rounds to 0 or the value reaches 0, the chain is removed, and the method returns because
        // the record is gone.
        if (type == 9) {
            chains[chain + 14] -= GameEngine.frameTime;
            if (chains[chain + 14] <= 0) {
                chains[chain + 6] ^= 1;
                if (chains[chain + 6] == 0) {
                    int decay = chains[chain + 12] / 4;
                    chains[chain + 12] -= decay;
                    if (decay == 0 || chains[chain + 12] <= 0) {
                        removeChain(chain);
                        return;
                    }
                }
                chains[chain + 14] += chains[chain + 12];
            }
            // The anchor is re-applied from the first node after the physics step.
            short anchor = chains[chain + 0];
            int anchorX = chainNodes[first + 4] + GameEngine.toFixed(anchorOffsets[anchor + 0]);
            setChainAnchor(chain, anchorX, chainNodes[first + 5] + GameEngine.toFixed(anchorOffsets[anchor + 1]));
        } else if (type == 7) {
            // For hooks, hitbox 4 is centred on the end node using the size of the current hook
            // frame; it has zero size if sprite 18 is not loaded.
            int endX = GameEngine.fromFixed(chainNodes[last + 4]);
            int endY = GameEngine.fromFixed(chainNodes[last + 5]);
            int hitX = endX + anchorOffsets[chains[chain + 0] + 0];
            int hitY = endY + anchorOffsets[chains[chain + 0] + 1];
            int frame = hookAnims[chains[chain + 9] * 2 + 1];
            int hitHeight;
            int hitWidth;
            if (18 >= 0 && sprites != null && sprites[18] != null) {
                hitWidth = sprites[18].frameWidth(frame);
                hitHeight = sprites[18].frameHeight(frame);
                hitX -= hitWidth / 2;
                hitY -= hitHeight / 2;
            } else {
                hitHeight = 0;
                hitWidth = 0;
            }
            registerHitbox(4, hitX, hitY, hitWidth, hitHeight);
            updateHooks();
        }
        if (type == 0) {
            // Type 0 chains are pushed only while the player is not holding one of their nodes.
            if (player.entityIndex == -1 || chainNodes[player.entityIndex + 0] != chain) {
                pushChain(chain, GameEngine.toFixed(1) / 4);
            }
            short state = chains[chain + 8];
            if (chains[chain + 14] > 0) {
                chains[chain + 14] -= GameEngine.frameTime;
            }
            if (state == 8) {
                // The tint ramps from 0 to 100 over the last 35% of the countdown. With offset 6 =
                // 10, total is 800 and the threshold is 520, so elapsed 660 gives a tint of 50.
                int total = chains[chain + 6] * 40 * 2;
                int threshold = total * 65 / 100;
                int elapsed = total - chains[chain + 14];
                if (elapsed >= threshold) {
                    chains[chain + 13] = (short) ((elapsed - threshold) * 100 / (total - threshold));
                }
                // The states cycle: 8 counts down into 3, 3 raises until raised and timed out, 4
                // lowers, then back to 8. Each change refills the countdown from offset 12 or
                // offset 6 times 80.
                if (chains[chain + 14] < 1) {
                    chains[chain + 8] = 3;
                    chains[chain + 13] = 100;
                    chains[chain + 14] += chains[chain + 12] * 40 * 2;
                }
            } else if (state == 3) {
                if (raiseChain(chain, GameEngine.frameTime * 32) && chains[chain + 14] < 1) {
                    chains[chain + 8] = 4;
                    chains[chain + 13] = -2;
                    chains[chain + 14] += chains[chain + 6] * 40 * 2;
                }
            } else if (state == 4 && lowerChain(chain, GameEngine.frameTime * 32)) {
                chains[chain + 8] = 8;
            }
        } else if (type == 6) {
            if (player.entityIndex != -1 && chain == chainNodes[player.entityIndex + 0]) {
                chains[chain + 13] = -1;
            } else {
                // When not held, the tint is a triangle wave over 32 ticks: tick%32 of 8 gives 50,
                // 16 gives 100, and 24 gives 150, which folds to 50.
                int phase = tick % 32 * 200 / 32;
                if (phase > 100) {
                    chains[chain + 13] = (short) (200 - phase);
                } else {
                    chains[chain + 13] = (short) phase;
                }
            }
        }
    }

    // Links a node into the chain, at the end when before is -1, else in front of before.
    static void insertNode(int node, int chain, int before) {
        // Appending to an empty chain (tail -1) makes the node the head as well.
        if (before == -1) {
            short tail = chains[chain + 11];
            if (tail == -1) {
                chains[chain + 10] = (short) node;
            } else {
                chainNodes[tail + 2] = (short) node;
            }
            chainNodes[node + 1] = tail;
            chainNodes[node + 2] = -1;
            chains[chain + 11] = (short) node;
        } else {
            int previous = chainNodes[before + 1];
            // When before has no previous node, the new node becomes the head.
            if (previous == -1) {
                chains[chain + 10] = (short) node;
            } else {
                chainNodes[previous + 2] = node;
            }
            chainNodes[before + 1] = node;
            chainNodes[node + 1] = previous;
            chainNodes[node + 2] = before;
        }
        int length = linkLength(node);
        chainNodes[node + 3] = length;
        int next = chainNodes[node + 2];
        if (next != -1) {
            // the new node takes its share of the following link's length
            if (chainNodes[next + 3] < length) {
                // This keeps the chain's total length unchanged. A following link of 30 with a new
                // length of 10 leaves 10 and 20; a following link of 5 gives the new node 5 and
                // the following link 0.
                chainNodes[node + 3] = chainNodes[next + 3];
                chainNodes[next + 3] = 0;
            } else {
                chainNodes[next + 3] -= length;
            }
        }
        // Offset 5 counts the nodes linked into the chain.
        chains[chain + 5]++;
    }

    static void pickChain(int x, int y, int width, int height) {
        // Stores the chain found in the rectangle in hoveredChain.
        hoveredChain = findChainAt(anchorOffsets, x, y, width, height, chains);
    }
}
