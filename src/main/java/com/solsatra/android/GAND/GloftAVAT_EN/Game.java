/*
 * Keeps the whole in-game state in static fields and drives one frame at a time: update() advances
 * logic and paint() draws the matching picture, each choosing between the credits screen and
 * normal play. In normal play, update() scales frame time, runs any cinematic fast-forward,
 * handles pausing, then calls the subsystems in a fixed order. Painting walks each layer's bitmask
 * in layerFlags, and each set bit picks a draw step. Cinematics live in parallel arrays indexed by
 * cinematic number; resetCinematics fills them before use and freeCinematics drops them. Pickups
 * and nodes are flat arrays of fixed-size records addressed by a base offset.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

public class Game extends GameCanvas implements GameDefines, Layout {
    static int[] menuTextIds;
    static int menuTitleTextId;
    /**
     * Used together with menuScroll, menuItemCount and menuVisibleRows by drawMenuItem; the drawn
     * entry resolves to menuCursor modulo menuItemCount.
     */
    static int menuCursor;
    static int menuItemCount;
    static Actor trackedActor;
    static int savedValue;
    static int tempValue;
    static int workValue;
    static int extraValue;
    static int spareValue;
    static int holdValue;
    static int cacheValue;
    static int lastValue;
    static boolean readyFlag;
    static int nextValue;
    static boolean visibleFlag;
    /**
     * Counts milliseconds of frame time, but only in frames where no cinematic is playing and the
     * game is not paused.
     */
    static int playTime;
    static int prevValue;
    static int baseValue;
    static int peakValue;
    static int markValue;
    static int phaseValue;
    static int rangeValue;
    static int offsetValue;
    static int scaleValue;
    static int shiftValue;
    static int totalValue;
    static int countValue;
    static SoundChannelManager[] layerPool;
    static int[] intTable;
    static short[] shortData;
    static int timerValue;
    static int[] intData;
    public static short[] publicShortData;
    public static short[] levelObjectData;
    static int delayValue;
    static int speedValue;
    static int selectionId;
    static short[] shortList;
    static byte[] byteData;
    static int depthValue;
    static int widthValue;
    static int[] linkIndices;
    static int[] linkValues;
    static SoundChannelManager[] linkLayers;
    static int firstNode;
    static int lastNode;
    public static boolean pendingStateChange;
    /**
     * The cinematic arrays are parallel: index i in cinematicIds, cinematicStates,
     * cinematicPlayers, cinematicFrames, cinematicFlags and cinematicDurations all describe the
     * same cinematic, and cinematicData[i][j] is the byte stream of its track j.
     */
    public static byte[][][] cinematicData;
    public static short[] cinematicIds;
    public static short[] cinematicStates;
    public static int[][] cinematicDurations;
    public static SoundChannelManager[] cinematicPlayers;
    public static int[] cinematicFrames;
    public static int[] cinematicTimes;
    public static int[] cinematicFlags;
    public static boolean cinematicPlaying;
    public static boolean cinematicSkippable;
    public static boolean cinematicFastForward;
    public static boolean cinematicRunning;
    public static boolean skipPromptVisible;
    /**
     * Compared against 800 in updateCinematics, so holding a skip key only counts once it has been
     * held for more than 800 of its units.
     */
    static int keyHoldTime;
    static int skipPromptX;
    static int skipPromptY;
    static int skipPromptFrame;
    /**
     * skipProgress grows by skipStep per qualifying frame and the skip fires once it reaches
     * skipThresholds[0].
     */
    static short[] skipThresholds;
    static int skipProgress;
    static int skipStep;
    static int resumeMode;
    static boolean levelInitialized;
    /**
     * When non-zero, frame time for the subsystems is divided by this value (2 turns a 50 ms frame
     * into 25 ms); zero means normal speed.
     */
    static int timeDivisor;
    static boolean showingCredits;
    static boolean creditsWaiting;
    /**
     * Moves upward as the credits scroll and goes back to Layout.creditsStartY once the whole text
     * has passed above the window.
     */
    static int creditsScrollY;
    public static boolean lockEnabled;
    static int rateValue;
    public static int startValue;
    public static short[] publicShortTable;
    static byte[] packedNibbles;
    static int overlayTimer;
    /**
     * Records addressed by a base offset. The code reads fields +3, +4/+5 (position), +7, +9
     * (kind), +10 (elapsed flight time) and +11 (flight duration).
     */
    static short[] pickups;
    static short[] pickupPool;
    static int[] palette;
    static byte[] pixelIndices;
    public static int displayMode;
    static int endValue;
    static int heightValue;
    static SoundChannelManager backgroundLayer;
    static int healthFlash;
    static boolean finishedFlag;
    static int menuType;
    /**
     * Summed from frame time and set back to 0 once it reaches 66. The frames where it is 0 are
     * the only frames in which a running cinematic advances its tracks.
     */
    static boolean hiddenFlag;
    static int creditsStartTime;
    static boolean triggersDisabled;
    public static SoundChannelManager menuArrow;
    public static long timestamp;
    static int currentTime;
    static boolean validFlag;
    static boolean waitFlag;
    static int spareCounter;
    static String messageText = "";
    static boolean changedFlag = false;
    /**
     * Each entry's low 28 bits are a text id; the top four bits are masked off with 0xfffffff
     * wherever the id is read.
     */
    static final int[] actionIds = {208, -2147483401, 212, 213, 214};
    static final int[] rangeFirst = {18, 19};
    static final int[] rangeSecond = {19, 20};
    static final int[] rangeThird = {19, 20};
    static final int[] singleIdFirst = {78};
    static final int[] singleIdSecond = {78};
    public static int selectedSlot = -1;
    public static int slotOffset = 0;
    public static boolean slotLocked = false;
    static boolean setupFlag = false;
    static int[] textIdRange = {90, 91, 92, 93, 94, 95, 96, 97, 98, 99, 100};
    static short[] sourceBuffer = new short[128];
    static short[] targetBuffer = new short[128];
    /**
     * Filled by findActorsInRange; callers read only the first count entries it returns, so it
     * holds at most 64 hits.
     */
    static Actor[] queryResults = new Actor[64];
    static final int[] frameMap = {7, 7, 8, 8, -1, -1, -1, -1, -1, 7, 7, -1, -1, 7};
    public static final byte[] slotMap = {-1, 1, 2, -1, 3, 4, -1, 5};
    /**
     * Each non-negative entry is the matching slotMap entry plus one, so slotMap {1,2,3,4,5}
     * becomes {2,3,4,5,6}; the -1 entries stay in the same places.
     */
    static final byte[] slotMapOffset = {-1, 2, 3, -1, 4, 5, -1, 6};
    static int[] layerCounters = new int[11];
    public static final byte[] slotMapAlt = {-1, 1, -1, -1, 3, 4, -1, 5};
    public static boolean dialogShown = false;
    public static boolean dialogDone = false;
    static boolean drawAllLayers;
    /**
     * One bitmask per layer. paint() tests bits 0 to 10 in ascending order, so lower bits draw
     * first within a layer.
     */
    static int[] layerFlags;
    public static Image screenImage;
    /**
     * Filled row by row by grabScreen, one int per pixel with a stride equal to the image width.
     * processScreenRows treats it as rows of 256 ints.
     */
    public static int[] pixels;
    public static int pixelPhase;
    public static final byte[] codeTable;
    public static int animationTick;
    public static boolean focusFlag;
    boolean instanceFlag;

    /**
     * Runs its body only while levelInitialized is false and then sets it. Clearing the flag
     * therefore makes update() call this again at the end of its next frame. player must already
     * exist, because its interactFlag is cleared here.
     */
    public static void initLevel() {
        if (!levelInitialized) {
            resetEffects();
            Actor.reset();
            resetHud();
            resetInput();
            resetScore();
            resetSounds();
            resetParticles();
            resetCounters();
            resetItems();
            resetTriggers();
            resetDoors();
            resetPlatforms();
            resetMessages();
            selectionId = -1;
            tickAccumulator = 0;
            // Same starting value that collectPickup restores whenever a plain pickup is
            // collected.
            bonusTimer = 2500;
            finishedFlag = false;
            dialogShown = false;
            dialogDone = false;
            player.interactFlag = false;
            Actor.lockedTarget = null;
            levelInitialized = true;
            timeDivisor = 0;
        }
    }

    /**
     * Reads two arguments from the level object record at the given base offset; for example,
     * offset 20 reads entries 28 and 29. It passes them to every actor of type 46 or of a type
     * from 75 to 85. Nothing happens while triggersDisabled is set.
     */
    static void applyTrigger(int offset) {
        if (!triggersDisabled) {
            short firstArg = levelObjectData[offset + 8];
            short secondArg = levelObjectData[offset + 9];
            for (int i = 0; i < Actor.actorCount; i++) {
                Actor actor = Actor.actorList[i];
                if (actor.kind == 46 || actor.kind >= 75 && actor.kind <= 85) {
                    actor.onTrigger(firstArg, secondArg);
                }
            }
        }
    }

    public static void update() {
        if (showingCredits) {
            // Keys 5 and 11 both end the credits. The scroll code below still runs in this same
            // frame.
            if (GameEngine.getKeyCode() == 5 || GameEngine.getKeyCode() == 11) {
                showingCredits = false;
                setState(24);
            }
            int scrollSpeed = 24;
            if (!creditsWaiting) {
                // hold the credits still for two seconds before scrolling
                int speed = currentTime - creditsStartTime < 2000 ? 0 : scrollSpeed;
                // With integer division, a 50 ms frame moves the text 24*50/1000 = 1 pixel and a
                // 100 ms frame moves it 2.
                creditsScrollY -= speed * GameEngine.frameTime / 1000;
            }
        } else {
            if (cinematicPlaying) {
                // Fixes frame time at one target-fps tick, so cinematic pacing does not depend on
                // the real frame length. playTime is also left unchanged during cinematics.
                GameEngine.frameTime = 1000 / GameSettings.targetFps;
            } else if (!paused) {
                playTime += GameEngine.frameTime;
            }
            tickAccumulator += GameEngine.frameTime;
            // Resets to 0 instead of subtracting 66. With 33 ms frames the sequence is 33, then 66
            // which becomes 0, so running cinematics step every second frame.
            if (tickAccumulator >= 66) {
                tickAccumulator = 0;
            }
            // The request is used up in the frame it is seen, so prepareStateChange runs once for
            // each request.
            if (pendingStateChange) {
                pendingStateChange = false;
                prepareStateChange();
                setState(23);
            }
            int keyCode = GameEngine.getKeyCode();
            // Runs full cinematic steps inside one frame for as long as cinematicFastForward stays
            // set; nothing in this method clears it. A pending skip is applied with
            // advanceCinematic(8, 5, false), unlike the (-1, 5, false) used by updateCinematics.
            while (cinematicFastForward) {
                updateCinematics();
                if (cinematicSkippable) {
                    skipProgress += skipStep;
                    if (skipProgress >= skipThresholds[0]) {
                        advanceCinematic(8, 5, false);
                        cinematicSkippable = false;
                        skipPromptVisible = false;
                    }
                }
                advanceCinematic(-1, -1, false);
            }
            // By operator precedence, keys 18 and 19 pause even when already paused, while an
            // interruption pauses only when not yet paused.
            if (keyCode == 18 || keyCode == 19 || GameEngine.resumed && !paused) {
                focusFlag = false;
                paused = true;
                setState(10);
            }
            // Runs after playTime was updated, so playTime counts unscaled time while every
            // subsystem below sees the divided frame time.
            if (timeDivisor != 0) {
                GameEngine.frameTime /= timeDivisor;
            }
            SoundChannelManager.getCameraX(3);
            SoundChannelManager.getCameraY(3);
            updateEffects();
            updateParticles();
            updateCounters();
            updateTimers(GameEngine.frameTime);
            Actor.updateAll();
            player.update();
            updateCamera();
            // Input, physics and collisions run unless the player is in state 19 with its
            // animation still playing, or in state 20 with an attached actor. They are also
            // skipped when inputLocked and lockEnabled are both set.
            if ((player.state != 19 && (player.state != 20 || Actor.attachedActor == -1) || player.state == 19 && player.isAnimationDone())
                    && (!inputLocked || !lockEnabled)) {
                handleInput(player);
                // State 47 skips physics but still checks collisions.
                if (player.state != 47) {
                    applyPhysics(player);
                }
                checkCollisions(player);
            }
            // Enemies and projectiles stand still while the player is in state 51.
            if (player.state != 51) {
                updateEnemies();
                updateProjectiles();
            }
            updateActorState(player);
            updateItems();
            updateLayers();
            updateHud();
            updateSounds();
            updateCinematics();
            updateMessages();
            // The level is set up lazily at the end of a frame, after that frame's updates have
            // already run with the old state.
            if (!levelInitialized) {
                initLevel();
            }
            // resumeGame sets frame time to 0, so the updates that follow this call in the same
            // frame see no elapsed time.
            checkResume();
            updateBonuses();
            updateScore();
            updateTriggers();
            updateDoors();
            updatePlatforms();
        }
    }

    public static void paintGameplay() {
        if (showingCredits) {
            GameEngine.setClip(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());
            GameEngine.setColor(0);
            GameEngine.fillRect(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());
            if (backgroundLayer != null && backgroundSprite != null) {
                backgroundSprite.paintFrame(GameEngine.graphics, 0, 0, 0, 0);
            }
            // Centres a clip window 190 pixels high below y = 60. For example, a screen 480 wide
            // with a 400-wide text area gives a left edge of (480 - 400) >> 1 = 40.
            GameEngine.setClip(ScreenSize.screenWidthValue - LeftPanelLayout.textAreaWidth >> 1, 60, LeftPanelLayout.textAreaWidth, 190);
            ImageSet font = fonts[2];
            // Element 0 of the returned array is the number of wrapped lines, as the height sums
            // below use it.
            short[] lines = font.wrapText(getString(227), LeftPanelLayout.textAreaWidth, 190);
            // Ten lines of height 20 with spacing 2 give 10*20 + 9*2 = 218 pixels, which is more
            // than the 190-pixel window.
            int textHeight = font.getLineHeight() * lines[0] + font.getLineSpacing() * (lines[0] - 1);
            // Scrolling starts only for text taller than the window, because update() moves the
            // text only once creditsWaiting is false. Shorter credits stay still, and the
            // two-second hold in update() counts from this moment.
            if (creditsWaiting && textHeight > 190) {
                creditsStartTime = currentTime;
                creditsWaiting = false;
            }
            font.drawWrappedText(GameEngine.graphics, getString(227), lines, ScreenSize.screenWidthValue >> 1, creditsScrollY + 60, 0, lines[0], 1);
            short lineCount = lines[0];
            int linesHeight = font.getLineHeight() * lineCount;
            int totalHeight = (lineCount - 1) * font.getLineSpacing() + linesHeight;
            // restart the scroll once the text has left the top
            if (creditsScrollY <= -totalHeight) {
                creditsScrollY = LeftPanelLayout.creditsStartY;
            }
            GameEngine.setClip(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());
            // Blinks the prompt: it shows for 5 frames out of every 10.
            if (GameEngine.frameCount % 10 < 5) {
                fonts[2].drawString(GameEngine.graphics, getString(24), ScreenSize.screenWidthValue >> 1, ScreenSize.screenHeightValue - (ScreenSize.screenHeightValue >> 3), 3);
            }
        } else {
            if (gameState == 23) {
            }
            int cameraX = SoundChannelManager.getCameraX(3);
            int cameraY = SoundChannelManager.getCameraY(3);
            prePaint();
            Actor.prepareAll();
            // Overlay path: only actor layers (bit 7) are drawn under the overlay, then the HUD
            // (bit 6) and the player with its effects and cinematics (bit 9) are drawn above it.
            // Map layers, items and the foreground are left out.
            if (gameState != 23 && (overlayTimer > 0 || player.hasFlag(15) && displayMode == 1)) {
                for (int layer = 0; layer < layerFlags.length; layer++) {
                    for (int bit = 0; bit < 11; bit++) {
                        if ((layerFlags[layer] & 1 << bit) != 0) {
                            switch (bit) {
                                case 7:
                                    Actor.drawLayer(layer, 0, 0);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                drawOverlay();
                for (int layer = 0; layer < layerFlags.length; layer++) {
                    for (int bit = 0; bit < 11; bit++) {
                        if ((layerFlags[layer] & 1 << bit) != 0) {
                            switch (bit) {
                                case 6:
                                    drawHud();
                                    break;
                                case 9:
                                    player.draw(0, 0);
                                    drawPlayerEffects();
                                    drawCinematics();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            } else if (displayMode != 0) {
                drawOverlay();
            } else {
                for (int layer = 0; layer < layerFlags.length; layer++) {
                    // Without drawAllLayers the layers drawn are 3 and every layer from 6 up; with
                    // it, layers 0 and 1 are added. Layers 2, 4 and 5 are never drawn here.
                    if ((drawAllLayers || layer >= 2) && layer != 2 && layer != 4 && layer != 5) {
                        for (int bit = 0; bit < 11; bit++) {
                            if ((layerFlags[layer] & 1 << bit) != 0) {
                                switch (bit) {
                                    case 0:
                                        GameEngine.setColor(1052688);
                                        GameEngine.fillRect(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());
                                        break;
                                    case 2:
                                        // The map layer is drawn only when getLayerSpriteIndex
                                        // reports a sprite for it. Effects and particles on layer
                                        // 3 are drawn even without one.
                                        if (getLayerSpriteIndex(layer + 1) != -1) {
                                            SoundChannelManager.drawLayer(GameEngine.graphics, 0, 0, layer);
                                            if (layer == 3) {
                                                drawActorsBack();
                                                drawShadows();
                                            }
                                        }
                                        if (layer == 3) {
                                            drawEffects();
                                        }
                                        if (layer == 3) {
                                            drawParticles();
                                        }
                                        break;
                                    case 4:
                                        drawLayerOverlay(layer);
                                        break;
                                    case 6:
                                        drawHud();
                                        break;
                                    case 7:
                                        Actor.drawLayer(layer, 0, 0);
                                        break;
                                    case 8:
                                        drawItems(cameraX, cameraY);
                                        drawProjectiles(cameraX, cameraY);
                                        drawMarkers();
                                        drawDoors();
                                        drawCounters();
                                        break;
                                    case 9:
                                        player.draw(0, 0);
                                        drawPlayerEffects();
                                        drawCinematics();
                                        break;
                                    case 10:
                                        drawForeground();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }
                if (player.state == 34) {
                    GameEngine.graphics = GameEngine.getMainGraphics();
                }
                drawMessages();
                drawBonuses();
                drawCinematicBars();
                if (Actor.flashActive) {
                    // white screen flash fading in over its duration
                    GameEngine.setAlphaColor(Actor.flashFrame * 255 / Actor.flashDuration << 24 | 0xffffff);
                    GameEngine.fillAlphaRect(GameEngine.graphics, 0, 0, ScreenSize.screenWidthValue, ScreenSize.screenHeightValue);
                    player.onFlash();
                    // The flash lasts flashDuration + 1 frames. At the end it stuns nearby
                    // enemies, takes one health from the player and sets action 0.
                    if (++Actor.flashFrame > Actor.flashDuration) {
                        Actor.flashActive = false;
                        Actor.flashFrame = 0;
                        stunNearbyEnemies();
                        player.health--;
                        player.setAction(0);
                    }
                }
                if (gameState == 23) {
                    GameEngine.graphics = GameEngine.getMainGraphics();
                }
                // The score popup is hidden while the player is in state 1 or 4.
                if (Actor.popupTimer > 0 && player.state != 1 && player.state != 4) {
                    drawScorePopup();
                }
            }
        }
    }

    /**
     * Queries actors around the player's point, passing the same coordinates as both corners. It
     * then keeps only hits whose position lies strictly inside the current camera view and whose
     * type is 26, 9, 42, 41 or 40. Each kept actor gets flag 7 and action 4.
     */
    public static void stunNearbyEnemies() {
        int playerX = GameEngine.fromFixed(player.posX);
        int playerY = GameEngine.fromFixed(player.posY);
        int found = findActorsInRange(Actor.activeCount, playerX, playerY, playerX, playerY, Actor.actorList);
        for (int i = 0; i < found; i++) {
            Actor actor = queryResults[i];
            if (GameEngine.fromFixed(actor.posX) > SoundChannelManager.getCameraX(3) && GameEngine.fromFixed(actor.posX) < SoundChannelManager.getCameraX(3) + ScreenSize.screenWidthValue
                    && GameEngine.fromFixed(actor.posY) > SoundChannelManager.getCameraY(3)
                    && GameEngine.fromFixed(actor.posY) < SoundChannelManager.getCameraY(3) + ScreenSize.screenHeightValue
                    && (actor.kind == 26 || actor.kind == 9 || actor.kind == 42 || actor.kind == 41 || actor.kind == 40)) {
                actor.setFlag(7);
                actor.setAction(4);
            }
        }
    }

    public static void resetActors() {
        Actor.resetAll();
    }

    public static void drawMenuItem(int y) {
        // Moves the list start up by 34 pixels for each visible row beyond the first. For example,
        // 5 items with 4 visible rows start 102 pixels above y.
        int itemY = y - (GameEngine.minValue(menuItemCount, menuVisibleRows) - 1) * 34;
        int offset = menuCursor - menuScroll;
        // Adding offset back to menuScroll gives menuCursor, so this is menuCursor %
        // menuItemCount; for example, cursor 6 with 4 items gives index 2.
        int index = (menuScroll + offset) % menuItemCount;
        int drawY;
        // Menu type 11 uses a 138-pixel row pitch plus 10 and a left-shifted label; other menus
        // use a 69-pixel pitch with the label centred.
        if (menuType == 11) {
            drawY = itemY + (offset * 138 + 10);
        } else {
            drawY = itemY + offset * 69;
        }
        if (index >= 0) {
            String label;
            // With menuTextIds set, the label comes from menuItems. Otherwise it is the title
            // string followed by a 1-based number; for example, index 2 shows the title and " 3".
            if (menuTextIds != null) {
                label = getString(menuItems[index] & 0xfffffff);
            } else {
                label = new StringBuffer().append(getString(menuTitleTextId)).append(" ").append(index + 1).toString();
            }
            // Measures the upper-case label so its height can line the arrow up with the text.
            fonts[2].measureString(label.toUpperCase());
            ImageSet.computeStringSize();
            int textHeight = ImageSet.getStringHeight();
            fonts[2].setPalette(4);
            if (menuArrow != null) {
                if (menuType == 11) {
                    // The arrow frame alternates between 5 and 4, changing every two animation
                    // ticks: ticks 0 and 1 give frame 5, ticks 2 and 3 give frame 4.
                    menuArrow.paintFrame(GameEngine.graphics, 5 - (animationTick >> 1) % 2, LeftPanelLayout.menuLeft + 87, drawY - (textHeight >> 1), 0);
                    fonts[2].drawString(GameEngine.graphics, label.toUpperCase(), (ScreenSize.screenWidthValue >> 1) - (ScreenSize.screenWidthValue >> 3) + 0, drawY + 0, 3);
                } else {
                    menuArrow.paintFrame(GameEngine.graphics, 5 - (animationTick >> 1) % 2, LeftPanelLayout.menuLeft + 87, drawY - (textHeight >> 1) - 6, 0);
                    fonts[2].drawString(GameEngine.graphics, label.toUpperCase(), GameEngine.getScreenWidth() >> 1, drawY, 3);
                }
            }
            // Items 14 and 21 get a second string to the right, chosen between texts 19 and 20 by
            // isSoundEnabled() or vibrationEnabled respectively.
            if ((menuItems[index] & 0xfffffff) == 14) {
                fonts[2].drawString(GameEngine.graphics, getString(isSoundEnabled() ? 19 : 20), (ScreenSize.screenWidthValue >> 1) + (ScreenSize.screenWidthValue >> 2) - 80, drawY + 0, 3);
            } else if ((menuItems[index] & 0xfffffff) == 21) {
                fonts[2].drawString(GameEngine.graphics, getString(vibrationEnabled ? 19 : 20), (ScreenSize.screenWidthValue >> 1) + (ScreenSize.screenWidthValue >> 2) - 80, drawY + 0, 3);
            }
        }
    }

    /**
     * Requires every cinematic array to be allocated already, with cinematicFrames at least as
     * long as cinematicPlayers. Existing players are reset and kept; missing ones are created. A
     * frame of -1 marks a cinematic as idle, which drawCinematics skips.
     */
    public static void resetCinematics() {
        cinematicSkippable = false;
        cinematicPlaying = false;
        cinematicRunning = false;
        for (int i = 0; i < cinematicStates.length; i++) {
            cinematicStates[i] = -1;
        }
        for (int i = 0; i < cinematicPlayers.length; i++) {
            if (cinematicPlayers[i] != null) {
                cinematicPlayers[i].reset();
            } else {
                cinematicPlayers[i] = new SoundChannelManager();
            }
            cinematicFrames[i] = -1;
        }
        for (int i = 0; i < cinematicIds.length; i++) {
            byte[][] tracks = cinematicData[i];
            for (int j = 0; j < tracks.length; j++) {
                byte[] track = tracks[j];
                int[] durations = cinematicDurations[i];
                // the last two bytes of a track hold its duration, low byte first
                int lowByte = track[track.length - 2] & 0xff;
                // For example, closing bytes 16 then 2 give 2*256 + 16 = 528. The & 0xff turns
                // bytes above 127 into their unsigned values before combining.
                durations[j] = ((track[track.length - 1] & 0xff) << 8) + lowByte;
            }
        }
    }

    /**
     * Clearing the playing and running flags first keeps updateCinematics and drawCinematicBars
     * from touching the arrays nulled below; drawCinematics checks cinematicPlayers for null
     * itself.
     */
    public static void freeCinematics() {
        cinematicPlaying = false;
        cinematicRunning = false;
        skipPromptVisible = false;
        cinematicData = null;
        cinematicIds = null;
        cinematicStates = null;
        cinematicDurations = null;
        cinematicPlayers = null;
        cinematicFrames = null;
        cinematicTimes = null;
        cinematicFlags = null;
    }

    public static void updateCinematics() {
        if (cinematicPlaying || cinematicRunning) {
            // A tap of key 18, 11 or 5 counts toward the skip, as does holding 11 or 5 once
            // keyHoldTime is past 800. Each qualifying frame adds skipStep.
            if (cinematicSkippable && (GameEngine.isKeyPressed(18) || GameEngine.isKeyPressed(11) || GameEngine.isKeyPressed(5)
                    || (GameEngine.isKeyHeld(11) || GameEngine.isKeyHeld(5)) && keyHoldTime > 800)) {
                skipProgress += skipStep;
                if (skipProgress >= skipThresholds[0]) {
                    advanceCinematic(-1, 5, false);
                    cinematicSkippable = false;
                    skipPromptVisible = false;
                }
            }
            // Tracks advance only when no skip prompt is pending. A running cinematic also waits
            // for the frames where tickAccumulator has just been reset, and displayMode 3 holds
            // everything unless fast-forwarding.
            if (!cinematicSkippable && (!cinematicRunning || tickAccumulator == 0) && (displayMode != 3 || cinematicFastForward)) {
                for (int i = 0; i < cinematicIds.length; i++) {
                    updateCinematicTrack(i, 1);
                }
            }
        }
    }

    public static void drawCinematicBars() {
        if (cinematicPlaying) {
            GameEngine.setColor(0);
            // Letterbox bars 16 pixels high at the top and bottom of the screen, with the skip
            // prompt drawn over them.
            GameEngine.fillRect(0, 0, ScreenSize.screenWidthValue, 16);
            GameEngine.fillRect(0, ScreenSize.screenHeightValue - 16, ScreenSize.screenWidthValue, 16);
            if (skipPromptVisible) {
                drawSkipPrompt(skipPromptX, skipPromptY, skipPromptFrame);
            }
        }
    }

    public static void drawCinematics() {
        if (cinematicPlayers != null) {
            for (int i = 0; i < cinematicPlayers.length; i++) {
                if (cinematicFrames[i] != -1) {
                    updateCinematicFrame(i);
                    // Bit 0x800000 hides a cinematic's output, but its frame is still advanced so
                    // it stays in step.
                    if ((cinematicFlags[i] & 0x800000) == 0) {
                        cinematicPlayers[i].render();
                    }
                }
            }
        }
    }

    public static void clearResumePending() {
        resumePending = false;
    }

    public static void checkResume() {
        // Called once per frame. Because resumeGame clears the flag only when displayMode is not
        // 3, a resume requested during mode 3 is retried every frame until the mode changes.
        if (resumePending) {
            resumeGame();
        }
    }

    public static void resumeGame() {
        if (displayMode != 3) {
            fadeAlpha = 255;
            int layerSprite = getLayerSpriteIndex(1);
            for (int i = 0; i < sprites.length; i++) {
                // Only sprites 1, 2 and 14 and the sprite of map layer 1 are re-cached and
                // switched to palette 2; the layer's refresh below follows only when that sprite
                // exists.
                if (sprites[i] != null && (i == 2 || i == 1 || i == 14 || i == layerSprite)) {
                    sprites[i].setCaching(1, -1);
                    sprites[i].setPalette(2);
                }
            }
            resumePending = false;
            if (resumeMode == 2) {
                restoreAudio(2);
            }
            // Drops the elapsed time for the rest of this frame, so the time spent away is not
            // applied to the updates that follow.
            GameEngine.frameTime = 0;
            setInputMode(1);
            if (layerSprite != -1) {
                SoundChannelManager.refreshLayer(0);
            }
        }
    }

    public static void grabScreen() {
        int width = screenImage.getWidth();
        // pixels must hold at least width * height ints, since the whole image is copied with a
        // stride equal to its width.
        screenImage.getPixels(pixels, 0, width, 0, 0, screenImage.getWidth(), screenImage.getHeight());
    }

    /**
     * Walks up to 128 rows of 256 ints. Each even row is copied down so the even rows end up
     * packed together: row 2 at offset 512 moves to 256, row 4 to 512, and so on. Row 0 is never
     * copied because its offsets are equal. processRow runs on the read offset after each copy and
     * on every row above 64. Any exception ends the walk early.
     */
    public static void processScreenRows() {
        int row = 0;
        int writeOffset = 0;
        int readOffset = 0;
        while (row < 128) {
            int parity = row & 1;
            try {
                if (parity == 0) {
                    if (readOffset != writeOffset) {
                        GameEngine.copyArray(pixels, readOffset, pixels, writeOffset, 256);
                        processRow(pixels, readOffset, 0, 256);
                    }
                    writeOffset += 256;
                }
                if (row > 64) {
                    processRow(pixels, readOffset, 0, 256);
                }
                readOffset += 256;
                row++;
            } catch (Exception e) {
                break;
            }
        }
    }

    public static void advancePixelPhase() {
        // Cycles 0, 1, 2, 3 and back to 0.
        pixelPhase = (pixelPhase + 1) % 4;
    }

    public static void prePaint() {}

    /**
     * Builds 128 ARGB colours in four bands of 32, with the ramp value stepping by 8 up to 248.
     * The first band ramps alpha and red together, the second is opaque red with rising green, the
     * third is opaque yellow with rising blue, and the last is opaque white.
     */
    static void initPalette() {
        palette = new int[128];
        for (int i = 0; i < 32; i++) {
            palette[i + 0] = (i * 8 & 0xff) << 24 | (i * 8 & 0xff) << 16;
            palette[i + 32] = 0xffff0000 | (i * 8 & 0xff) << 8;
            palette[i + 64] = i * 8 & 0xff | 0xffffff00;
            palette[i + 96] = -1;
        }
        pixelIndices = new byte[8192];
        // Leaves an 8192-entry index table filled by fillPixelIndices, starting at position 0.
        fillPixelIndices(pixelIndices, 0, 0, 8192);
    }

    // two 4-bit values per byte, high nibble first
    public static int getNibble(int index) {
        // 65535 is a sentinel that returns -1. Otherwise even indices read the high nibble: index
        // 4 reads byte 2 shifted by 4, and index 5 reads the low nibble of the same byte.
        return index == 65535 ? -1 : packedNibbles[index / 2] >> (1 - (index & 1)) * 4 & 0xf;
    }

    /**
     * Each layer reference is cleared before the arrays are dropped, and the node table is
     * released along with them. linkLayers must still be non-null when this runs.
     */
    static void freeLinks() {
        for (int i = 0; i < linkLayers.length; i++) {
            linkLayers[i] = null;
        }
        linkLayers = null;
        linkValues = null;
        linkIndices = null;
        freeNodes();
    }

    /**
     * Allocates the table only once: 160 ints, or 8 records of 20. Every record's field +14 is set
     * to 4, which updateNodes treats as an unused record. The list is then emptied and no node is
     * active.
     */
    static void initNodes() {
        if (dataTable == null) {
            dataTable = new int[160];
        }
        for (int i = 0; i < dataTable.length; i += 20) {
            dataTable[i + 14] = 4;
        }
        Actor.activeNode = -1;
        firstNode = -1;
        lastNode = -1;
    }

    /**
     * The kind is read from field +9. In gameMode 1 the charge pickups add one charge, capped at
     * 3, so collecting one at 3 goes to 4 and back to 3. In other modes kind 2 heals one point up
     * to maxHealth, kind 3 heals fully, and both set healthFlash to -1.
     */
    static void collectPickup(int offset) {
        if (gameMode == 1) {
            switch (pickups[offset + 9]) {
                case -1:
                case 2:
                    bonusTimer = 2500;
                    bonusCount++;
                    collectedCount++;
                    break;
                case 0:
                    {
                        playSound(0, 1, false, 15);
                        Actor.specialCharges++;
                        if (Actor.specialCharges > 3) {
                            Actor.specialCharges = 3;
                        }
                        break;
                    }
                case 1:
                    {
                        playSound(0, 1, false, 15);
                        Actor.bonusCharges++;
                        if (Actor.bonusCharges > 3) {
                            Actor.bonusCharges = 3;
                        }
                        break;
                    }
                default:
                    break;
            }
        } else {
            switch (pickups[offset + 9]) {
                case -1:
                    bonusTimer = 2500;
                    bonusCount++;
                    collectedCount++;
                    // A plain pickup whose field +3 is 2 is collected without the sound.
                    if (pickups[offset + 3] != 2) {
                        playSound(0, 1, false, 15);
                    }
                    break;
                case 2:
                    player.health++;
                    if (player.health > player.animEnd) {
                        player.health = player.animEnd;
                    }
                    healthFlash = -1;
                    playSound(0, 1, false, 5);
                    break;
                case 3:
                    player.health = player.animEnd;
                    healthFlash = -1;
                    playSound(0, 1, false, 5);
                    break;
                default:
                    break;
            }
        }
    }

    static void freeNodes() {
        dataTable = null;
    }

    static void updatePickupFlight(int offset) {
        // Fixed control value passed to interpolate along with the target offset and the fraction
        // of flight time used.
        int depth = 0 - 72;
        int targetX = GameEngine.fromFixed(player.posX) - pickups[offset + 4];
        // Aims two-thirds of the way up the player's bounds; for example, a bounds height of 30
        // aims 20 pixels above posY. The target is taken relative to the pickup's current
        // position.
        int targetY = GameEngine.fromFixed(player.posY) - pickups[offset + 5] - (player.boundBottom - player.boundTop) * 2 / 3;
        if (gameMode == 1) {
            int cameraX = SoundChannelManager.getCameraX(3);
            int cameraY = SoundChannelManager.getCameraY(3);
            // In gameMode 1 the target is shifted by the camera position and the height correction
            // is not applied.
            targetX = cameraX + (GameEngine.fromFixed(player.posX) - pickups[offset + 4]);
            targetY = cameraY + (GameEngine.fromFixed(player.posY) - pickups[offset + 5]);
        }
        // The progress is fixed-point elapsed over duration; for example, 250 of 500 passes half
        // of toFixed(1).
        GameEngine.interpolate(0, 0, 0, depth, targetX, targetY, GameEngine.toFixed(1) * pickups[offset + 10] / pickups[offset + 11]);
        pickups[offset + 4] = (short) (pickups[offset + 4] + GameEngine.curveX);
        pickups[offset + 5] = (short) (pickups[offset + 5] + GameEngine.curveY);
        pickups[offset + 10] += GameEngine.frameTime;
        // When flight time reaches the duration, the pickup ends: fields are marked -1, its slot
        // is released, and a particle burst starts at its last position. collectPickup runs before
        // field +3 becomes -1 because it reads +3 to decide on the sound.
        if (pickups[offset + 10] >= pickups[offset + 11]) {
            pickups[offset + 7] = -1;
            pickups[offset + 10] = -1;
            releaseSlot(pickupPool, pickups, offset);
            int emitter = createEmitter(pickups[offset + 4], pickups[offset + 5]);
            setEmitterParam(emitter, 14, 16);
            setEmitterParam(emitter, 3, 3);
            setEmitterParam(emitter, 7, 10);
            setEmitterParam(emitter, 18, 8);
            setEmitterParam(emitter, 19, 10);
            setEmitterParam(emitter, 11, 256);
            setEmitterParam(emitter, 12, 40);
            setEmitterParam(emitter, 13, 2);
            setEmitterParam(emitter, 15, 300);
            startEmitter(emitter);
            collectPickup(offset);
            pickups[offset + 3] = -1;
        }
    }

    static void updateNodes() {
        // nodes form a linked list; each entry is 20 ints, the next index is stored at +2
        for (int node = firstNode; node != -1; node = dataTable[node + 2]) {
            if (dataTable[node + 14] != 4) {
                if ((dataTable[node + 14] & 8) == 0) {
                    // Runs up to max(min(+6, +18), min(+6, +19)) steps; for example, +6 = 5, +18 =
                    // 3 and +19 = 8 give max(3, 5) = 5. Stepping stops early when stepNode returns
                    // false.
                    int steps = GameEngine.maxValue(GameEngine.minValue(dataTable[node + 6], dataTable[node + 18]), GameEngine.minValue(dataTable[node + 6], dataTable[node + 19]));
                    int remaining = steps;
                    for (; steps > 0 && stepNode(node); steps--) {
                        remaining--;
                    }
                    // Bit 0x10 is cleared before onNodeFlagged is called, so each raised flag
                    // produces one call.
                    if ((dataTable[node + 14] & 0x10) != 0) {
                        dataTable[node + 14] &= ~0x10;
                        onNodeFlagged(node);
                    }
                } else if (dataTable[node + 6] == dataTable[node + 7] && Actor.activeNode == node) {
                    Actor.activeNode = -1;
                }
            }
        }
    }
}
