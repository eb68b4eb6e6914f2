/*
 * Holds a level's runtime state in static arrays of packed int and short records: path nodes with
 * chains of segments, effect slots, camera limit rectangles, hint arrows and on-screen markers. It
 * also runs the level's byte-coded scripts, in which each track is a list of timed key frames. On
 * each tick the caller passes runScript the offset that the previous call returned. Arrows, level
 * animations and markers are advanced and drawn from the per-frame update and draw paths, and
 * drawLevel stacks actors, then markers, then the boss bar on top. Key events write the shared
 * press counters in GameBase and, in game states 19 and 21, record the last key.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

public class GameLevel extends GameBase implements Constants, Defines {
    static boolean activeFlag;
    static int auxCounter;
    static int auxIndex;
    static int auxValue;
    static int auxState;
    /**
     * Chained through field 2 of each node record; createPath takes the head of this chain, and -1
     * means no node is left.
     */
    static int[] auxTable;
    static int auxMode;
    static int auxParam;
    static String auxText;
    static int auxOffset;
    static int auxSlot;
    static int auxCount;
    static boolean levelCompleted;
    static int pathCount;
    static int auxId;
    public static SoundChannelManager[] markerAnims;
    // x, y and label string index for each marker
    public static int[] markerData;
    // bit i set: marker i follows the player
    public static int markerFollowMask;
    /**
     * Segment records: field 1 links to the next segment, 4 and 5 hold the current fixed-point
     * position, 6 and 7 the saved position, and 10 is an end flag.
     */
    static short[] arrowPositions;
    static SoundChannelManager[] arrowAnims;
    static int[] arrowStates;
    static int[] arrowTargets;
    static int[] arrowAnimIds;
    static short[] cameraLimits;
    static int currentLimit;
    static SoundChannelManager[] levelAnims;
    public static short[] objectData;
    static int freeNode;
    static short[] nodes;
    static int[] segments;
    static short[] anchors;
    static int limitX0;
    static int limitY0;
    static int limitX1;
    static int limitY1;
    public static ImageSet[] sprites;
    public static byte[] resourceBytes;
    static int[] effects;
    static SoundChannelManager[] effectAnims;
    static int oldestEffect;
    static int[] effectDefs;
    public static byte[][][] scripts;
    public static boolean hintsHidden;
    static int progressIndex;
    public static short[] mapData;
    static int gameState;
    static boolean allLevelsDone;
    static int pendingValue;
    static boolean pendingFlag;
    static ImageSet[] fonts;
    static int returnState;
    static int returnSubState;
    static boolean optionFlag;
    static String statusText = "";
    static int pendingAction = -1;
    static int pendingActionArg = -1;
    static final int[] modeUnlocks = {-2147483562, -2147483613, 38, 43, 44, 46};
    static final int[] extraUnlocks = {208, -2147483401, 212, 213, 214};
    /**
     * Entries with bit 31 set are negative; script command 108 clears that bit on the entry at
     * progressIndex and on modeUnlocks[0].
     */
    static int[] levelUnlocks = {194, -2147483452, -2147483451, -2147483449, -2147483448, -2147483447, -2147483445, -2147483445};
    static final int[] rewardIds = {162, 164, 165, 167, 168, 169, 171};
    static final int[] firstPairA = {18, 19};
    static final int[] firstPairB = {18, 19};
    static final int[] firstPairC = {18, 19};
    static final int[] secondPairA = {19, 20};
    static final int[] secondPairB = {19, 20};
    static final int[] secondPairC = {19, 20};
    static final int[] singleIdA = {78};
    static final int[] singleIdB = {78};
    /**
     * While true, key presses still update the counters but are no longer recorded in lastKey.
     */
    static boolean keysLocked = false;
    /**
     * Animation id that a following marker must be playing before drawMarkers moves it next to the
     * player; -1 matches no set animation.
     */
    public static int followAnim = -1;
    public static final byte[] keyMapping = {-1, 1, -1, -1, 3, 4, -1, 5};
    public static boolean demoMode = false;
    public static boolean finalBossSeen;
    public static final byte[] charTable;
    static GameLevel instance;
    public static int lastKey;
    public static int lastKeyAction;

    /**
     * Safe to call after freeMarkers because of the null check. It clears all four markers, so
     * drawMarkers skips each of them until setAnim gives it an animation again.
     */
    public static void resetMarkers() {
        if (markerAnims != null) {
            for (int i = 0; i < 4; i++) {
                markerAnims[i].setAnim(-1, -1);
                markerData[i * 3 + 0] = -1;
                markerData[i * 3 + 1] = -1;
                markerData[i * 3 + 2] = -1;
            }
        }
    }

    // Stores the current position of every segment of the node as its previous position
    static void savePathPositions(int node) {
        // The walk starts at the segment in slot 11 and follows link field 1. It stops when it
        // reaches the segment stored in slot 10, and that segment is not copied.
        short end = nodes[node + 10];
        for (int seg = nodes[node + 11]; seg != end; seg = segments[seg + 1]) {
            segments[seg + 6] = segments[seg + 4];
            segments[seg + 7] = segments[seg + 5];
        }
    }

    /**
     * Uses the layer 3 origin as the camera. Markers are stored in world pixels and turned into
     * screen pixels by subtracting that origin.
     */
    public static void drawMarkers() {
        if (markerAnims != null) {
            int camX = SoundChannelManager.getLayerX(3);
            int camY = SoundChannelManager.getLayerY(3);
            // The player's x is converted out of fixed point, and its y is the vertical middle of
            // its rectangle, so a following marker is centred on the body.
            int playerX = GameEngine.fromFixed(player.posX) - camX;
            int playerY = player.boundTop + (player.boundBottom - player.boundTop) / 2 - camY;
            for (int i = 0; i < 4; i++) {
                if (markerAnims[i].getAnim() != -1) {
                    int x = markerData[i * 3 + 0] - camX;
                    int y = markerData[i * 3 + 1] - camY;
                    int label = markerData[i * 3 + 2];
                    // A following marker ignores its stored position. It moves only while it plays
                    // followAnim, and otherwise it stays wherever it was last placed.
                    if ((markerFollowMask & 1 << i) != 0) {
                        if (followAnim == markerAnims[i].getAnim()) {
                            // The marker sits 40 px to the right of the player, or 40 px to the
                            // left when facing is 1.
                            int offset = 40;
                            if (player.facing == 1) {
                                offset = -40;
                            }
                            markerAnims[i].setPos(offset + playerX, playerY);
                        }
                    } else {
                        markerAnims[i].setPos(x, y);
                    }
                    markerAnims[i].update(GameEngine.frameTime);
                    markerAnims[i].draw();
                    if (label != -1) {
                        // The string is measured only so that getLastTextWidth returns its width.
                        // Label ids are shifted by 272 before getString is called.
                        fonts[1].measureText(new StringBuffer().append("\\^").append(getString(label + 272)).append("\\^").toString());
                        // Half the text width plus 2 px of margin. Example: text 60 wide gives 32.
                        // A marker at x 10 keeps 32, so the label's left edge is at 0. A marker at
                        // x 230 on a 240 screen gives 208. A marker at x 100 gives 100.
                        int textX = ImageSet.getLastTextWidth() + 4 >> 1;
                        int frameWidth = markerAnims[i].getSprite().getFrameWidth(markerAnims[i].getFrame());
                        // The label is drawn only when the marker lies within one frame width of
                        // the visible columns.
                        if (x + frameWidth >= 0 && x - frameWidth <= ScreenSize.screenWidthValue) {
                            // keep the label inside the screen
                            if (x - textX >= 0) {
                                if (x + textX > ScreenSize.screenWidthValue) {
                                    textX = ScreenSize.screenWidthValue - textX;
                                } else {
                                    textX = x;
                                }
                            }
                            // A palette 4 copy is drawn one pixel left and one down, then the
                            // palette 0 copy on top, which gives a drop shadow. The palette is
                            // then reset to 0 for later text.
                            fonts[1].setPalette(4);
                            fonts[1].drawString(GameEngine.graphics, new StringBuffer().append("\\^").append(getString(label + 272)).append("\\^").toString(),
                                    textX - 1, y + 18 + 1, 3);
                            fonts[1].setPalette(0);
                            fonts[1].drawString(GameEngine.graphics, new StringBuffer().append("\\^").append(getString(label + 272)).append("\\^").toString(),
                                    textX, y + 18, 3);
                        }
                    }
                }
            }
        }
    }

    static boolean isSpecialNodeType(int node) {
        // Reads the kind field that createPath writes at offset 8.
        short type = nodes[node + 8];
        return type >= 6 && type <= 7;
    }

    public static void freeMarkers() {
        markerAnims = null;
        markerData = null;
    }

    static boolean isCharacterType(int type) {
        // This range includes the 26 to 45 range tested by isPlayableType.
        return type >= 26 && type <= 65;
    }

    /**
     * Needs sprites[28] to be loaded. Every arrow starts inactive with base animation 4, and
     * endArrows plays animation 5 for it.
     */
    static void initArrows() {
        arrowTargets = new int[5];
        arrowStates = new int[5];
        arrowAnims = new SoundChannelManager[5];
        arrowAnimIds = new int[5];
        for (int i = 0; i < 5; i++) {
            arrowTargets[i] = -1;
            arrowStates[i] = -1;
            arrowAnims[i] = new SoundChannelManager();
            arrowAnimIds[i] = 4;
            arrowAnims[i].setSprite(sprites[28]);
        }
    }

    public static void onKeyEvent(int key, int action) {
        // Keys outside 0 to 19, and any key while input is disabled, are ignored completely.
        if (key >= 0 && key < 20 && GameSettings.inputEnabled) {
            if (action == 0) {
                // Only a key that is not already held counts as a new press. A negative value
                // marks a released key and is first reset to 0. The counter is capped at 126.
                if (GameEngine.keyBuffer[key] <= 0) {
                    if (GameEngine.keyBuffer[key] < 0) {
                        GameEngine.keyBuffer[key] = 0;
                    }
                    if (GameEngine.keyBuffer[key] < 126) {
                        GameEngine.keyBuffer[key]++;
                    }
                    if (GameEngine.keyBuffer[key] > 0) {
                        GameEngine.keyStates[key] = GameEngine.keyBuffer[key];
                    }
                    // The key is recorded only when input is not locked, the game is in state 19
                    // or 21, and no action is waiting in pendingAction or pendingActionArg.
                    if (!keysLocked && (gameState == 19 || gameState == 21) && pendingAction == -1 && pendingActionArg == -1) {
                        lastKey = key;
                        lastKeyAction = 0;
                    }
                }
            } else if (action == 1) {
                // A release sets the counter to -1, and keyState mirrors that value.
                GameEngine.keyBuffer[key] = -1;
                GameEngine.keyStates[key] = GameEngine.keyBuffer[key];
                if (gameState == 19 || gameState == 21) {
                    lastKeyAction = 1;
                }
            }
        }
    }

    static boolean isPlayableType(int type) {
        return type >= 26 && type <= 45;
    }

    static int toTileX(int value) {
        // Divides by the 36 px tile size and clamps to the columns of layer 3. Example: 100 gives
        // 2, -10 gives 0 because integer division truncates, and 10000 with 50 columns gives 49.
        return clamp(value / 36, 0, SoundChannelManager.getLayerCols(3) - 1);
    }

    /**
     * Only the position and animation arrays are dropped. After this, resetArrows, updateArrows
     * and endArrows fail until initArrows runs again.
     */
    static void freeArrows() {
        for (int i = 0; i < 5; i++) {
            arrowTargets[i] = -1;
            arrowStates[i] = -1;
        }
        arrowPositions = null;
        arrowAnims = null;
    }

    static int toTileY(int value) {
        return clamp(value / 36, 0, SoundChannelManager.getLayerRows(3) - 1);
    }

    /**
     * Needs arrowAnims, so it must not be called between freeArrows and initArrows.
     */
    static void resetArrows() {
        for (int i = 0; i < 5; i++) {
            arrowTargets[i] = -1;
            arrowStates[i] = -1;
            arrowAnims[i].setAnim(-1, -1);
        }
    }

    static void endArrows() {
        // A builds a text that is never used.
        new StringBuffer().append("cGame_Hints.h:375:END ARROW HINT : ").append(arrowTargets).toString();
        for (int i = 0; i < 5; i++) {
            // Each active arrow moves to state 2 and plays its ending animation once. updateArrows
            // clears all arrows as soon as one of those animations finishes.
            if (arrowTargets[i] != -1) {
                arrowStates[i] = 2;
                arrowAnims[i].setAnim(arrowAnimIds[i] + 1, 1);
            }
        }
    }

    static boolean isPassableTile(int tile) {
        return tile == 0 || tile == 25 || tile == 24 || tile == 66 || tile == 67;
    }

    /**
     * Arrow states: 0 is the intro, which switches to a looping base animation when done, 1 is
     * looping, and 2 is ending. arrowTargets holds the offset of an x,y pair in arrowPositions.
     */
    static void updateArrows() {
        boolean anyActive = false;
        for (int i = 0; i < 5; i++) {
            if (arrowTargets[i] != -1) {
                anyActive = true;
            }
        }
        if (anyActive && !hintsHidden) {
            int camX = SoundChannelManager.getLayerX(3);
            int camY = SoundChannelManager.getLayerY(3);
            for (int i = 0; i < 5; i++) {
                if (arrowTargets[i] != -1) {
                    if (arrowAnims[i].isAnimDone()) {
                        switch (arrowStates[i]) {
                            case 0:
                                arrowStates[i] = 1;
                                arrowAnims[i].setAnim(arrowAnimIds[i], -1);
                                break;
                            case 2:
                                // This clears every arrow, not only this one, and returns so the
                                // rest of the loop is skipped.
                                resetArrows();
                                return;
                            default:
                                break;
                        }
                    }
                    arrowAnims[i].update(GameEngine.frameTime);
                    // The position is set after update so that drawArrows draws at this frame's
                    // camera offset.
                    arrowAnims[i].setPos(arrowPositions[arrowTargets[i] + 0] - camX, arrowPositions[arrowTargets[i] + 1] - camY);
                }
            }
        }
    }

    static void setCameraLimit(int limit) {
        // limit is the offset of a record of x, y, width and height. Asking again for the record
        // that is already current does nothing.
        if (cameraLimits != null && currentLimit != limit) {
            currentLimit = limit;
            limitX0 = cameraLimits[limit + 0];
            limitY0 = cameraLimits[limit + 1];
            // the limit area is never smaller than the screen
            if (cameraLimits[limit + 2] < GameEngine.screenWidth()) {
                // The enlarged size is written back into the record, so it persists. Example:
                // screen 240 and a stored width of 200 give 276, so limitX1 = x0 + 276.
                cameraLimits[limit + 2] = (short) (GameEngine.screenWidth() + 36);
            }
            if (cameraLimits[limit + 3] < GameEngine.screenHeight()) {
                cameraLimits[limit + 3] = (short) (GameEngine.screenHeight() + 36);
            }
            limitX1 = limitX0 + cameraLimits[limit + 2];
            limitY1 = limitY0 + cameraLimits[limit + 3];
            // These lines build texts that are never used.
            new StringBuffer().append("cGame_Level.h:2074:limit x0 = ").append(limitX0).toString();
            new StringBuffer().append("cGame_Level.h:2075:limit y0 = ").append(limitY0).toString();
            new StringBuffer().append("cGame_Level.h:2076:limit x1 = ").append(limitX1).toString();
            new StringBuffer().append("cGame_Level.h:2077:limit y1 = ").append(limitY1).toString();
        }
    }

    static void drawArrows() {
        boolean anyActive = false;
        for (int i = 0; i < 5; i++) {
            if (arrowTargets[i] != -1) {
                anyActive = true;
            }
        }
        // Positions come from updateArrows, so that method must run first in the frame.
        if (anyActive && !hintsHidden) {
            for (int i = 0; i < 5; i++) {
                if (arrowTargets[i] != -1) {
                    arrowAnims[i].draw();
                }
            }
        }
    }

    static void updateLevelAnims(int time) {
        if (levelAnims != null) {
            for (int i = 0; i < levelAnims.length; i++) {
                levelAnims[i].update(time);
            }
        }
    }

    /**
     * Example: field 7 holding 0x1234 gives 0x34 here, and getObjectHigh gives 0x12.
     */
    public static int getObjectLow(int obj) {
        return objectData[obj + 7] & 0xff;
    }

    static void drawLevel() {
        // The draw order is the stacking order: the boss bar covers markers, and markers cover
        // actors.
        Actor.drawActors(player);
        drawMarkers();
        drawBossBar();
    }

    public static int getObjectHigh(int obj) {
        // The 0xff00 mask drops the sign extension of a negative short, so the result is always in
        // the range 0 to 255.
        return (objectData[obj + 7] & 0xff00) >> 8;
    }

    static void drawBossBar() {
        Actor boss = Actor.boss;
        // The bar appears only for boss types 37 and 92. Showing type 92 also sets finalBossSeen
        // for good.
        if (boss != null && (boss.kind == 37 || boss.kind == 92)) {
            if (boss.kind == 92) {
                finalBossSeen = true;
            }
            int health = boss.health;
            // Negative health counts as 0. Example: health 30 of 120 on an 80 px bar gives 20 px
            // of red and 60 px of grey, inside a white frame.
            int barFill = (health < 0 ? 0 : health) * Hud.barWidth / boss.animEnd;
            GameEngine.setColor(16711680);
            GameEngine.fillRect(Hud.barX, Hud.barY, barFill, 8);
            GameEngine.setColor(8355711);
            GameEngine.fillRect(Hud.barX + barFill, Hud.barY, Hud.barWidth - barFill, 8);
            GameEngine.setColor(16777215);
            GameEngine.drawRect(Hud.barX, Hud.barY, Hud.barWidth, 8);
        }
    }

    static int createPath(int type, int x, int y, int count, int spacing) {
        // Defaults: no speed, kind 0, point 2 marked, and link id 0.
        return createPath(type, x, y, count, spacing, 0, 0, 0, 2, 0);
    }

    static int crossProduct(int x0, int y0, int x1, int y1, int x2, int y2) {
        return (x1 - y0) * (x2 - y1) - (y1 - x0) * (y2 - x1);
    }

    static int createPath(int type, int x, int y, int count, int spacing, int speedX, int speedY, int kind, int markIndex, int linkId) {
        // Fails when the free chain is empty. Otherwise it pops the head node and moves freeNode
        // to that node's next link.
        GameEngine.assertTrue(freeNode != -1, "Out of memory!");
        int node = freeNode;
        freeNode = nodes[node + 2];
        nodes[node + 3] = (short) type;
        nodes[node + 5] = 0;
        nodes[node + 6] = (short) speedX;
        nodes[node + 7] = (short) speedY;
        nodes[node + 8] = (short) kind;
        nodes[node + 12] = (short) linkId;
        nodes[node + 13] = -1;
        nodes[node + 14] = 0;
        // Slots 10 and 11 start at -1, and addPathPoint fills them as the points are appended.
        int headSlot = node + 10;
        int tailSlot = node + 11;
        nodes[headSlot] = -1;
        nodes[tailSlot] = -1;
        int anchor;
        // Types 1 and 5 look up their anchor at the middle of the row. Example: 5 points 20 px
        // apart from x give x + 40.
        if (type != 1 && type != 5) {
            anchor = findAnchor(node, x, y);
        } else {
            anchor = findAnchor(node, (count - 1) * spacing / 2 + x, y);
        }
        // Points are stored relative to the anchor, not in world pixels.
        int offsetX = x - anchors[anchor + 0];
        int offsetY = y - anchors[anchor + 1];
        nodes[node + 4] = (short) ((count - 1) * spacing);
        int stepY = GameEngine.toFixed(spacing);
        int stepX;
        // Types 0, 4, 7, 8, 10 and 13 run downward, type 3 runs leftward, and all other types run
        // rightward. Type 0 with kind 8 first stores (speedX + speedY) * 80 in field 14 and -2 in
        // field 13, then falls through.
        switch (type) {
            case 0:
                if (kind == 8) {
                    nodes[node + 14] = (short) (nodes[node + 6] * 40 * 2 + nodes[node + 7] * 40 * 2);
                    nodes[node + 13] = -2;
                }
            case 4:
            case 7:
            case 8:
            case 10:
                stepX = 0;
                break;
            case 3:
                stepX = -stepY;
                stepY = 0;
                break;
            case 6:
                // Type 6 spaces its points one eighth wider, then falls into the default
                // horizontal step.
                stepY += stepY / 8;
            default:
                stepX = stepY;
                stepY = 0;
                break;
            case 13:
                stepX = 0;
                break;
        }
        int px = offsetX << GameSettings.fixedShift;
        int py = offsetY << GameSettings.fixedShift;
        nodes[node + 9] = -1;
        for (int i = 0; i < count; i++) {
            int point = addPathPoint(node, -1, px, py);
            // Only the first match is kept, because markIndex is set to -1 afterwards. Type 7
            // stores the link id in place of the point's offset. If markIndex is out of range,
            // field 9 stays -1.
            if (i == markIndex) {
                nodes[node + 9] = (short) point;
                if (type == 7) {
                    nodes[node + 9] = (short) linkId;
                }
                markIndex = -1;
            }
            px += stepX;
            py += stepY;
        }
        // The segment in slot 10 is always flagged. Types 1, 5, 6, 10 and 13 also flag the one in
        // slot 11.
        segments[nodes[headSlot] + 10] = 1;
        if (type == 1 || type == 5 || type == 6 || type == 10 || type == 13) {
            int tail = nodes[tailSlot];
            if (type == 6) {
                // For type 6 the end segment is moved back to the true length. Example: 3 points
                // 16 px apart are laid out 18 px apart, but this end is set 32 px from the other
                // end.
                segments[tail + 4] = segments[nodes[headSlot] + 4] + GameEngine.toFixed(nodes[node + 4]);
            }
            segments[tail + 10] = 1;
        }
        pathCount++;
        return node;
    }

    /**
     * Each track starts with its target type, where 2 selects the actor and anything else selects
     * none. At a given offset a key frame holds a short time, a command count, and the commands.
     * Every track is read at the same offset. The returned offset comes from the last track still
     * running, and -1 time returns 0.
     */
    public static int runScript(int scriptId, int unused, int time, Actor actor, int offset) {
        int next;
        if (time >= 0) {
            byte[][] tracks = scripts[scriptId];
            int finished = 1;
            next = 0;
            for (int t = 0; t < tracks.length; t++) {
                byte[] track = tracks[t];
                // A track whose key frames are used up is skipped and does not change finished.
                if (offset < track.length - 2) {
                    byte targetType = track[0];
                    Actor target;
                    switch (targetType) {
                        case 2:
                            target = actor;
                            break;
                        default:
                            target = null;
                            break;
                    }
                    short keyTime = GameEngine.readShort(track, offset);
                    int pos = offset + 2;
                    byte commandCount = track[pos];
                    short destY = 0;
                    short destX = 0;
                    next = pos + 1;
                    short destTime = -1;
                    for (int c = 0; c < commandCount; c++) {
                        int arg = next + 1;
                        byte command = track[next];
                        // Commands 100 and above are run by runScriptCommand. It always returns
                        // the argument size, so the read position moves on even when nothing
                        // fires.
                        if (command >= 100) {
                            next = runScriptCommand(command, track, arg, time, keyTime, target) + arg;
                        } else {
                            switch (command) {
                                case 21:
                                    {
                                        // move towards a position until the key time
                                        short x = GameEngine.readShort(track, arg);
                                        arg += 2;
                                        short y = GameEngine.readShort(track, arg);
                                        arg += 2;
                                        // Until the key time passes, the destination is recorded
                                        // for the movement step below. Once the time has passed,
                                        // the four argument bytes are stepped over.
                                        if (time <= keyTime) {
                                            next = arg;
                                            destY = y;
                                            destX = x;
                                            destTime = keyTime;
                                            continue;
                                        }
                                        break;
                                    }
                                case 22:
                                    if (keyTime <= time) {
                                        // The byte is widened as unsigned: -1 becomes 255.
                                        int value = track[arg];
                                        if (value < 0) {
                                            value += 256;
                                        }
                                        target.onScriptByte(value);
                                    }
                                    next = arg + 1;
                                    continue;
                                case 23:
                                    if (keyTime <= time) {
                                        int value = GameEngine.readInt(track, arg);
                                        if (target != null) {
                                            target.onScriptInt(value);
                                        }
                                    }
                                    next = arg + 4;
                                    continue;
                                case 24:
                                    if (keyTime <= time) {
                                        int value = GameEngine.readInt(track, arg);
                                        if (target != null) {
                                            target.onScriptIntExtra(value);
                                        }
                                    }
                                    next = arg + 4;
                                    continue;
                                default:
                                    break;
                            }
                            // Any other code under 100 takes no argument bytes.
                            next = arg;
                        }
                    }
                    // a key frame in the future keeps the track at its offset
                    if (keyTime != time && keyTime >= time) {
                        next = offset;
                    }
                    // One track with data left is enough to keep the whole script running.
                    finished = next < track.length - 2 ? 0 : finished;
                    if (destTime >= 0) {
                        // Each call covers the remaining distance divided by the ticks left, plus
                        // one. Example: at x 100 heading to 130, time 7 and key time 10 give 30 /
                        // 4 = 7 px. At the key time the full distance is covered. Copying the
                        // position into lastX and lastY stops the move being read as motion from
                        // the previous frame.
                        target.posX += GameEngine.toFixed((destX - GameEngine.fromFixed(target.posX)) / (destTime - time + 1));
                        target.posY += GameEngine.toFixed((destY - GameEngine.fromFixed(target.posY)) / (destTime - time + 1));
                        target.prevX = target.posX;
                        target.prevY = target.posY;
                    }
                }
            }
            if (finished != 0) {
                // When every track has finished, a type 48 actor ends its script, and any other
                // actor supplies the offset to continue from.
                if (actor.kind == 48) {
                    actor.endScript();
                } else {
                    next = actor.nextScriptOffset();
                }
            }
        } else {
            next = 0;
        }
        return next;
    }

    static int initEffect(int slot, SoundChannelManager sprite, int type, int anim, int x, int y, int speedX, int speedY, int defId, int arg, int extra) {
        // The creation frame lets addEffect avoid reusing an effect created in the same frame.
        effects[slot + 0] = GameEngine.frameCount;
        effects[slot + 3] = type;
        effects[slot + 4] = x;
        effects[slot + 5] = y;
        // Fields 6 and 7 keep the start position, while fields 4 and 5 hold the current position.
        effects[slot + 6] = x;
        effects[slot + 7] = y;
        effects[slot + 8] = speedX;
        effects[slot + 9] = speedY;
        effects[slot + 11] = defId;
        effects[slot + 12] = arg;
        effects[slot + 13] = extra;
        // Records are 14 ints long, so slot 28 is animation 2.
        int index = slot / 14;
        effectAnims[index].setSprite(sprite);
        if (type == 6) {
            int def = getEffectDefIndex(defId);
            // Type 6 plays its animation once unless flag 2 of its definition is set. In either
            // case it is then attached through attachEffect.
            if ((effectDefs[def + 14] & 2) == 0) {
                effectAnims[index].setAnim(anim, 1);
            }
            attachEffect(slot);
        } else if (type == 5) {
            effectAnims[index].setAnim(anim, 1);
        } else if (type == 12) {
            effectAnims[index].setAnim(anim, 1);
        } else if (type != 9) {
            effectAnims[index].setAnim(anim, -1);
        }
        // Type 9 gets no animation, and its creation frame is set to 0.
        if (type == 9) {
            effects[slot + 0] = 0;
        }
        // Types below 7 moving left are drawn with flag 2 set.
        if (speedX < 0 && type < 7) {
            effectAnims[index].setFlags(2);
        } else {
            effectAnims[index].setFlags(0);
        }
        return index;
    }

    static int runScriptCommand(int command, byte[] data, int offset, int time, int keyTime, Actor actor) {
        int size = getCommandSize(command);
        // Commands take effect only on the tick that equals their key time, so each one fires
        // once. The size is returned either way.
        if (time == keyTime) {
            switch (command) {
                case 101:
                    actor.setDestination(GameEngine.readShort(data, offset), GameEngine.readShort(data, offset + 2));
                    break;
                case 104:
                    startCutscene(data[offset], data[offset + 1], data[offset + 2]);
                    break;
                case 105:
                    // A negative fourth byte stops the sound given in the first byte and does not
                    // start one.
                    if (data[offset + 3] < 0) {
                        stopSound(data[offset]);
                        break;
                    }
                    playSound(data[offset], data[offset + 1], data[offset + 2] == 1, data[offset + 3]);
                    break;
                case 106:
                    setMusic(data[offset]);
                    break;
                case 107:
                    // Value 4 ends the level through endLevel(2). Any other value is passed to
                    // setLevelMode.
                    if (data[offset] == 4) {
                        endLevel(2);
                        break;
                    }
                    setLevelMode(data[offset]);
                    break;
                case 108:
                    Actor.scriptActive = false;
                    // 0 switches to state 23. Any other value marks the current level as done,
                    // advances progress, sets the return state to 4 with sub-state 6, and saves.
                    if (data[offset] == 0) {
                        setGameState(23);
                        break;
                    }
                    modeUnlocks[0] &= 0x7fffffff;
                    levelUnlocks[progressIndex] &= 0x7fffffff;
                    progressIndex++;
                    // progressIndex is clamped to the last entry. Example: with 8 entries, 7 + 1 =
                    // 8 goes back to 7 and allLevelsDone is set.
                    if (progressIndex >= levelUnlocks.length) {
                        progressIndex = levelUnlocks.length - 1;
                        allLevelsDone = true;
                    }
                    returnState = 4;
                    returnSubState = 6;
                    levelCompleted = true;
                    setGameState(4);
                    instance.saveGame();
                    break;
                case 109:
                    if (actor != null) {
                        actor.timer = 0;
                        actor.health = 0;
                        actor.targetIndex = -1;
                        actor.setState(4);
                    }
                    break;
                case 110:
                    showTutorial(data[offset]);
                    break;
                case 111:
                    unlockReward(data[offset]);
                    break;
                case 112:
                    // Takes two short coordinates followed by four byte arguments.
                    spawnObject(0, GameEngine.readShort(data, offset), GameEngine.readShort(data, offset + 2), data[offset + 4], data[offset + 5], data[offset + 6], data[offset + 7]);
                    break;
                case 113:
                    Actor.setActorArea(actor, GameEngine.readShort(data, offset), GameEngine.readShort(data, offset + 2), GameEngine.readShort(data, offset + 4), GameEngine.readShort(data, offset + 6));
                    break;
                default:
                    break;
            }
        }
        return size;
    }

    static int addEffect(SoundChannelManager sprite, int type, int anim, int x, int y, int speedX, int speedY, int defId) {
        return addEffect(sprite, type, anim, x, y, speedX, speedY, defId, 0, 0);
    }

    static int addEffect(SoundChannelManager sprite, int type, int anim, int x, int y, int speedX, int speedY, int defId, int arg) {
        return addEffect(sprite, type, anim, x, y, speedX, speedY, defId, arg, 0);
    }

    static int addEffect(SoundChannelManager sprite, int type, int anim, int x, int y, int speedX, int speedY, int defId, int arg, int extra) {
        int result;
        for (int slot = 0; slot < effects.length; slot += 14) {
            // A type of -1 marks a free slot, and the first free one is used.
            if (effects[slot + 3] == -1) {
                result = initEffect(slot, sprite, type, anim, x, y, speedX, speedY, defId, arg, extra);
                return result;
            }
        }
        // no free slot: type 6 reuses the oldest effect unless it was created this frame
        if (type == 6) {
            if (effects[oldestEffect + 0] == GameEngine.frameCount) {
                result = -1;
            } else {
                int slot = oldestEffect;
                releaseEffect(oldestEffect);
                result = initEffect(slot, sprite, type, anim, x, y, speedX, speedY, defId, arg, extra);
            }
        } else {
            result = -1;
        }
        return result;
    }

    static int getFittingCount(ImageSet font, short[] values, int width) {
        // values[0] holds the item count. It returns the count limited by how many evenly scaled
        // items fit. Example: 10 items, char width 6, spacing 1 and width 40 give 400 / 69 = 5.
        short count = values[0];
        return GameEngine.min(count, width * count / (font.getCharWidth() * count + font.getCharSpacing() * (count - 1)));
    }

    static int createPath(byte[] data, int offset) {
        // Decodes a 14-byte record: short x at 0, short y at 2, type at 4, unsigned count at 5 and
        // spacing at 6, short speedX at 7, unsigned speedY at 9, kind as byte 10 plus 5, signed
        // mark index at 11, and short link id at 12.
        return createPath(data[offset + 4], GameEngine.readShort(data, offset + 0), GameEngine.readShort(data, offset + 2), data[offset + 5] & 0xff, data[offset + 6] & 0xff,
                GameEngine.readShort(data, offset + 7), data[offset + 9] & 0xff, (data[offset + 10] & 0xff) + 5, data[offset + 11], GameEngine.readShort(data, offset + 12));
    }
}
