/*
 * Runs the game's screens as a state machine in which each screen is a method taking a phase: 0 on
 * entry, 1 to update, 2 to paint and 3 on exit. runFrame calls updateState once per frame.
 * updateState enters a new state, then either runs update and paint or repaints behind an open
 * dialog, and then applies any switch requested through stateChangeRequested and nextState. It
 * records previousState so the next screen's entry code can tell where play came from. Screens
 * share static fields such as money, lives, equipment and the menu cursor, key and pointer
 * callbacks translate or record input for the engine, and loadStep loads assets one step per call.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

public class GameLevel extends GameEngine implements LeftPanelLayout, RightPanelLayout {
    static int totalTime;
    static int trackVolume;
    static int resultMode;
    static int dialogTimer;
    static int dialogTextId;
    static int dialogAnswer;
    static boolean firstPlay;
    static int comboCount;
    static int continuesUsed;
    static int savedMoney;
    static int pendingReward;
    static int categoryIndex;
    static int settingValue;
    static int[] shopItems;
    public static int shopCursor;
    public static int shopScroll;
    public static short[] optionData;
    public static byte[] optionBytes;
    public static int optionIndex;
    public static short[] shopData;
    public static int shopCount;
    public static int effectCounter;
    public static byte[] recordData;
    static int[] levelState;
    static SoundChannelManager[] layers;
    static short[] softkeyData;
    static int pauseTimer;
    static int menuAnimation;
    public static boolean levelFailed;
    public static boolean hintEnabled;
    public static boolean skipEnabled;
    public static boolean pauseEnabled;
    static boolean levelCleared;
    static boolean creditsActive;
    static boolean creditsMeasuring;
    static int creditsScroll;
    public static int highScore;
    static byte[] resourceData;
    static int money;
    /**
     * State that was current before the last switch. Entry code reads it in phase 0 to decide
     * whether to reset a level or settle money. Exit code in phase 3 still sees the value from
     * before the current state was entered, because it is overwritten only after the exit runs.
     */
    static int previousState;
    static boolean shopDirty;
    static int shopSlideX;
    static int shopTitleWidth;
    static int[] itemPrices;
    static ImageSet backgroundSprite;
    static byte[] optionsState;
    static int bankBalance;
    static int killCount;
    static boolean scoreDirty;
    static int shopCategory;
    static int shopSelection;
    static int shopQuantity;
    static int shopPage;
    static int shopTimer;
    static int currentState;
    static int retriesLeft;
    static boolean hudExpanded;
    static boolean optionsOpen;
    static int creditsPauseTime;
    public static Graphics graphics;
    static Image[] images;
    static String aboutText;
    static int aboutTextHeight;
    static int dialogPage;
    static long dialogStartTime;
    /**
     * Time the held directional key went down; onKeyUp and runFrame compare against it so short
     * taps stay held for at least 200 ms.
     */
    public static long keyPressTime;
    /**
     * Set when a directional key was released too soon; runFrame replays the release once 200 ms
     * have passed since the press.
     */
    public static boolean keyReleasePending;
    public static int[] scoreTable;
    /**
     * Set when a switch is applied, so the next updateState zeroes stateFrames and stateTime and
     * runs phase 0 of the new state before its first update.
     */
    static boolean stateEntering;
    static int stateFrames;
    /**
     * Milliseconds spent in the current state, summed from frameDelta; the results credits time
     * their pause against it.
     */
    static int stateTime;
    /**
     * Chooses which branch of loadStep runs; 0 loads language text, fonts and the first image.
     */
    static int loadType;
    /**
     * Index of the next load step. stateAbout also reuses it as the y position of its scrolling
     * text, so loading and the about screen must not run at the same time.
     */
    static int stepCounter;
    static int targetState;
    static boolean menuWrap;
    static boolean loadingDone;
    static boolean screenChanged;
    /**
     * Extra text for the load debug line, printed by initEngine after start-up.
     */
    static String debugMessage = "";
    static int leftSoftkey = -1;
    static int rightSoftkey = -1;
    static boolean softkeysVisible = false;
    /**
     * Remembered cursor for each menu screen; the exit code of stateOptions saves into slot 2 and
     * that of stateSoundPrompt into slot 3.
     */
    static int[] menuPositions = new int[7];
    /**
     * Entries of the menu on screen. The top bit marks an entry that updateMenuSelection skips,
     * and the low 28 bits hold the id that stateSoundPrompt compares.
     */
    static int[] menuItems = new int[20];
    /**
     * Negative entries in these tables have the top bit set, the flag that marks an entry to skip
     * once it sits in menuItems.
     */
    static final int[] ingameMenuItems = {208, -2147483401, 212, 213, 214};
    static final int[] modeMenuItems = {162, 164, 165, 167, 168, 169, 171};
    static final int[] backMenuItems = {78};
    static final int[] settingsMenuItems = {60, 62, 68, 64, 65, 69, 67};
    /**
     * stateSoundPrompt matches the chosen entry against 18 to turn sound on and against 19 to turn
     * it off.
     */
    static final int[] yesNoMenuItems = {18, 19};
    static final int[] confirmMenuItems = {6, 7};
    static final int[] extrasMenuItems = {14, 21, 79};
    static boolean dialogActive = false;
    static boolean dialogConfirmed = false;
    /**
     * Progress through the results sequence: it is 0 on entry, 12 finishes the sequence, and at 10
     * the confirm keys do nothing.
     */
    public static int resultStep = 0;
    public static boolean resultSkipped = false;
    public static int loadedLevel = 0;
    /**
     * When true, leaving state 10 records previousState as 23 instead of 10; results entry clears
     * it.
     */
    public static boolean fromResults = true;
    static boolean textLoaded = false;
    public static boolean levelAborted = false;
    static final int[] stateDirections = {-1, 1, -1, -1, -1, -1, -1, -1};
    public static boolean tutorialLevel = false;
    public static boolean hardLevel = false;
    /**
     * Best earnings per difficulty and level, indexed [difficulty][levelIndex]; the shop subtracts
     * the stored value before raising it.
     */
    static int[][] bestScores;
    /**
     * Money stored by the shop's exit code and added back on the next shop entry that settles
     * money.
     */
    static int carriedMoney;
    public static final int[] difficultyLives;
    /**
     * Music track per level index; -1 means the level starts without calling playMusic.
     */
    public static final int[] levelMusic;
    public static boolean continuePrompted;
    static int[] equipment;
    /**
     * Indexed by the value of setting 2 and added to difficultyLives[difficulty] to give the lives
     * at the start of a run.
     */
    static final byte[] bonusLives;
    /**
     * Copy of the first six equipment slots taken on shop entry, so the exit code can see whether
     * slot 5 changed category.
     */
    static int[] equipmentBackup;
    public static boolean finalLevelNotice;
    /**
     * Set when the screen must be painted again. The sound prompt and continue screens paint only
     * while this or GameEngine.repaintAll is set, and updateState repaints behind a dialog while
     * it is set.
     */
    static boolean redraw;
    /**
     * Raw code of the directional key being held, or -1; a repeated key down with the same code is
     * ignored.
     */
    public static int heldKey;
    /**
     * Keypad code that heldKey was turned into; it is released before a different directional key
     * takes over.
     */
    public static int heldGameKey;
    /**
     * Pointer coordinates use -1000 as an off-screen value, meaning no press, drag or release is
     * recorded.
     */
    public static int pressX;
    public static int pressY;
    public static int dragX;
    public static int dragY;
    public static int releaseX;
    public static int releaseY;
    public static boolean inLevel;
    public static boolean retryMode;
    public static boolean resultsSkip;
    public static boolean pointerActive;
    boolean appInitialized;
    /**
     * Colour per palette index, used by drawText only when useSystemFont is set.
     */
    int[] textColors;
    int languageIndex = 0;
    boolean useSystemFont = false;

    /**
     * Asks whether to play with sound. Entry builds the yes/no menu and asks for a paint, and exit
     * saves the cursor in menuPositions[3]. Keys 18, 5 and 11 apply the highlighted choice: yes
     * turns sound on and plays a sound, no stops sounds and turns sound off. Key 19 leaves without
     * changing sound. Both ways set gameState 4 with targetState 11, the title menu.
     */
    public void stateSoundPrompt(int phase) {
        if (phase == 0) {
            setMenu(3, yesNoMenuItems, 7);
            setSoftkeys(2, 0, false);
            dialogPage = 1;
            dialogStartTime = 0L;
            redraw = true;
        }
        if (phase == 3) {
            menuPositions[3] = selectedIndex;
        }
        if (phase == 1) {
            updateMenuSelection();
            int key = GameEngine.getKey();
            if (key != 18 && key != 5 && key != 11) {
                if (key == 19) {
                    gameState = 4;
                    targetState = 11;
                }
            } else {
                // The mask drops the top four bits, so the comparison sees only the entry's id.
                if ((menuItems[selectedIndex] & 0xfffffff) == 18) {
                    setSoundEnabled(true);
                    playSound(0, 6, false, 0);
                } else if ((menuItems[selectedIndex] & 0xfffffff) == 19) {
                    stopSounds();
                    setSoundEnabled(false);
                }
                gameState = 4;
                targetState = 11;
            }
            processInput(true);
        }
        // Painted only when something changed, so a static menu is not redrawn every frame.
        if (phase == 2 && (redraw || GameEngine.resumed)) {
            paintBackground();
            drawHeader(GameEngine.graphics, -2147483393, -1);
            fonts[2].drawString(GameEngine.graphics, getText(14), GameEngine.getScreenWidth() >> 1, RightPanelLayout.panelInnerHeight + 20, 3);
            drawMenu(GameEngine.graphics, RightPanelLayout.panelHeight + (RightPanelLayout.panelTopY >> 1));
            GameEngine.setClip(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());
            redraw = false;
        }
    }

    /**
     * Options screen: entry sets up the option data and marks the options open, exit saves the
     * cursor in menuPositions[2], and paint runs every frame with no redraw check.
     */
    public void stateOptions(int phase) {
        if (phase == 0) {
            optionsState[0] = 12;
            initOptions();
            setSoftkeys(-1, -1, false);
            optionsOpen = true;
            redraw = true;
        }
        if (phase == 3) {
            menuPositions[2] = selectedIndex;
        }
        if (phase == 1) {
            // Keys 1, 2, 8 and 14, the up and down keys of updateMenuSelection, return here and
            // never reach updateOptions.
            switch (GameEngine.getKey()) {
                case 1:
                case 2:
                case 8:
                case 14:
                    return;
                default:
                    updateOptions();
                    break;
            }
        }
        if (phase == 2) {
            paintBackground();
            paintOptions();
        }
    }

    /**
     * About text with the application's MIDlet-Version property inserted, scrolled upward from
     * near the bottom of the screen over a black background.
     */
    public void stateAbout(int phase) {
        if (phase == 0) {
            aboutText = getText(157);
            aboutText = formatString(aboutText, GameEngine.gameScreen.getProperty("MIDlet-Version"));
            setSoftkeys(2, -1, false);
            fonts[1].measureText(aboutText);
            aboutTextHeight = ImageSet.getLastTextHeight();
            // The text starts 32 pixels above the bottom edge; on a 320-pixel screen that is y
            // 288.
            stepCounter = GameEngine.getScreenHeight() - 32;
        }
        if (phase == 1) {
            int key = GameEngine.getKey();
            int speed;
            if (key == 19) {
                changeState(6);
                speed = 2;
            } else {
                // The text moves 2 pixels a frame, or 4 when key 18, 5 or 11 is reported; key 19
                // leaves for state 6.
                speed = key != 18 && key != 5 && key != 11 ? 2 : 2 << 1;
            }
            // Scrolling stops once y is 8 or less. From 288 at 2 pixels a frame that takes 140
            // frames, and a 4-pixel step taken from 9 or 10 can leave y at 5 or 6.
            if (stepCounter > 8) {
                stepCounter -= speed;
            }
        }
        if (phase == 2) {
            GameEngine.setColor(0);
            GameEngine.fillRect(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());
            fonts[1].setPalette(1);
            fonts[1].drawString(GameEngine.graphics, aboutText, GameEngine.getScreenWidth() >> 1, stepCounter, 17);
        }
    }

    /**
     * Starts play of the chosen level. Entry picks the softkeys from pauseEnabled and hintEnabled.
     * Only when coming from the level select (state 6) does it reset the run: timer, continues,
     * lives, player difficulty and music. Update and paint hand over to the gameplay routines, and
     * inLevel is true between entry and exit.
     */
    public void stateLevelStart(int phase) {
        if (phase == 0) {
            if (pauseEnabled) {
                if (hintEnabled) {
                    setSoftkeys(8, 5, false);
                } else {
                    setSoftkeys(8, 4, false);
                }
            } else {
                setSoftkeys(8, -1, false);
            }
            images[0] = null;
            redraw = true;
            // Entering from any other state keeps lives and timers as they were.
            if (previousState == 6) {
                if (hasProgress()) {
                    firstPlay = false;
                } else {
                    firstPlay = true;
                }
                levelTimer = 2500;
                levelTime = 0;
                continuesUsed = 0;
                // Levels 0 to 2 are not hard and levels 0 and 1 are tutorials, so level 2 is the
                // only one that is neither; it gets difficultyLevel 4 with hardLevel false.
                if (levelIndex <= 2) {
                    hardLevel = false;
                } else {
                    hardLevel = true;
                }
                int setting = getSetting(2);
                int extraLives = difficultyLives[difficulty];
                lives = bonusLives[setting] + extraLives;
                if (levelIndex <= 1) {
                    tutorialLevel = true;
                    Actor.difficultyLevel = 2;
                } else {
                    tutorialLevel = false;
                    Actor.difficultyLevel = 4;
                }
                player.reset(0);
                Actor.invulnerable = false;
                levelAborted = false;
            }
            pauseRequested = false;
            if (previousState == 6 && levelMusic[levelIndex] != -1) {
                playMusic(getTrack(levelMusic[levelIndex]));
            }
            inLevel = true;
        }
        if (phase == 3) {
            inLevel = false;
        }
        if (phase == 1) {
            updateGameplay();
        }
        if (phase == 2) {
            paintGameplay();
        }
    }

    /**
     * Backdrop for menus and dialogs: the retry scene when retryMode is set, otherwise the
     * gameplay scene, always with the clip reset to the whole screen first.
     */
    void paintBackground() {
        GameEngine.setClip(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());
        if (retryMode) {
            paintRetry();
        } else {
            paintGameplay();
        }
    }

    /**
     * Shows the score tally after a level. Entry turns off pause, hides the HUD and resets
     * resultStep; update advances the tally through continueResults on confirm keys or when
     * resultsSkip is set. At step 12, a non-zero score outside mode 1 becomes a reward and play
     * returns to state 19. Otherwise the score is added to money and play goes to the shop, and in
     * mode 1 with a stored best score a scrolling text runs first.
     */
    public void stateResults(int phase) {
        if (phase == 0) {
            setPauseAllowed(false);
            setHudVisible(false);
            resultStep = 0;
            resultSkipped = false;
            fromResults = false;
            setSoftkeys(-1, 5, false);
            dialogPage = 1;
            dialogStartTime = 0L;
            scoreDirty = true;
            redraw = true;
            initResults();
        }
        if (phase == 3) {
            resultsSkip = false;
        }
        if (phase == 1) {
            if (creditsActive && gameMode == 1) {
                if (GameEngine.getKey() == 5 || GameEngine.getKey() == 11) {
                    creditsActive = false;
                    changeState(24);
                }
                // creditsMeasuring stays true until paint finds the text taller than its box, so
                // text that fits never scrolls.
                if (!creditsMeasuring) {
                    // The text holds still for two seconds before scrolling
                    int speed = stateTime - creditsPauseTime < 2000 ? 0 : 24;
                    creditsScroll -= speed * GameEngine.frameTime / 1000;
                }
                return;
            }
            updateResults();
            int key = GameEngine.getKey();
            // resultsSkip counts as one confirm and is cleared, so it fires only once.
            if (resultsSkip || key == 18 || key == 5 || key == 11) {
                if (resultsSkip) {
                    resultsSkip = false;
                }
                if (resultStep == 12) {
                    if (gameMode != 1 && levelScore != 0) {
                        rewardPending = true;
                        setResultMode(3);
                        addReward(levelScore);
                        changeState(19);
                    } else {
                        scoreDirty = true;
                        if (bestScores[difficulty][levelIndex] != 0) {
                            creditsActive = true;
                            creditsScroll = 0;
                            creditsMeasuring = true;
                        } else {
                            changeState(24);
                        }
                        money += levelScore;
                    }
                } else if (resultStep != 10) {
                    continueResults();
                }
            }
        }
        if (phase == 2) {
            if (creditsActive && gameMode == 1) {
                setSoftkeys(-1, -1, false);
                GameEngine.setClip(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());
                GameEngine.setColor(0);
                GameEngine.fillRect(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());
                if (overlaySprite != null && backgroundSprite != null) {
                    backgroundSprite.drawFrame(GameEngine.graphics, 0, 0, 0, 0);
                }
                // Clip box centred horizontally, 60 pixels down and 190 pixels tall.
                GameEngine.setClip(ScreenSize.screenWidthValue - RightPanelLayout.panelX >> 1, 60, RightPanelLayout.panelX, 190);
                ImageSet font = fonts[2];
                short[] lines = font.wrapText(getText(227), RightPanelLayout.panelX, 190);
                // The height is lines times line height plus the gaps between lines. For example,
                // 20 lines of 12 pixels with 2-pixel gaps give 240 + 38 = 278, taller than 190, so
                // the pause timer starts.
                int textHeight = font.getLineHeight() * lines[0] + font.getLineSpacing() * (lines[0] - 1);
                if (creditsMeasuring && textHeight > 190) {
                    creditsPauseTime = stateTime;
                    creditsMeasuring = false;
                }
                font.drawWrappedText(GameEngine.graphics, getText(227), lines, ScreenSize.screenWidthValue >> 1, creditsScroll + 60, 0, lines[0], 1);
                short lineCount = lines[0];
                int linesHeight = font.getLineHeight() * lineCount;
                int totalHeight = (lineCount - 1) * font.getLineSpacing() + linesHeight;
                // Once the last line has scrolled past the top, the text restarts PANEL_HEIGHT
                // pixels below the top of the box.
                if (creditsScroll <= -totalHeight) {
                    creditsScroll = RightPanelLayout.panelTopY;
                }
                GameEngine.setClip(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());
                // The prompt shows for five ticks and hides for five.
                if (GameEngine.frameCount % 10 < 5) {
                    fonts[2].drawString(GameEngine.graphics, getText(24), ScreenSize.screenWidthValue >> 1, ScreenSize.screenHeightValue - (ScreenSize.screenHeightValue >> 3), 3);
                }
            } else {
                paintBackground();
                GameEngine.setClip(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());
                GameEngine.setColor(0);
                // Black strip along the bottom 20 pixels, under the softkey labels.
                GameEngine.fillRect(0, GameEngine.getScreenHeight() - 20, GameEngine.getScreenWidth(), 20);
                if (!dialogActive) {
                    paintResultsBackground();
                    GameEngine.setClip(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());
                }
                paintResultsPanel();
                paintResultsSoftkeys();
            }
        }
    }

    /**
     * Shop. Entry resets the cursor and quantity, backs up the equipment and measures the title.
     * It also settles money when arriving from state 19 or, in mode 1, from the results. Exit
     * charges the bank for what was spent, refreshes the player when slot 5 changed category and
     * stores the money to carry. Phase 3 runs before previousState is overwritten, so entry and
     * exit test the same arriving state.
     */
    public void stateShop(int phase) {
        if (phase == 0) {
            initShop();
            shopCategory = 0;
            shopPage = 0;
            shopTimer = 2500;
            shopQuantity = 1;
            System.arraycopy(equipment, 0, equipmentBackup, 0, 6);
            shopSelection = 0;
            shopDirty = true;
            scoreDirty = true;
            if (previousState == 19 || gameMode == 1 && previousState == 23) {
                // Only the part above the stored best counts. With money 500 and best 300, money
                // becomes 200 plus carriedMoney and best becomes 500. With money 200, the
                // difference clamps to 0 and best stays 300.
                int earned = money;
                money -= bestScores[difficulty][levelIndex];
                if (money < 0) {
                    money = 0;
                }
                if (earned > bestScores[difficulty][levelIndex]) {
                    bestScores[difficulty][levelIndex] = earned;
                }
                money += carriedMoney;
            }
            savedMoney = money;
            stopSounds();
            shopSlideX = ScreenSize.screenWidthValue;
            // Title text ids are 251 plus the page and 254 plus three times the category; the
            // measured width gets 28 pixels of margin.
            int categoryText = shopCategory * 3 + 254;
            String title = new StringBuffer().append(getText(shopPage + 251)).append(" ").append(getText(categoryText)).toString();
            fonts[1].measureText(title);
            shopTitleWidth = ImageSet.getLastTextWidth() + 28;
            resetFrameTimer();
        }
        if (phase == 3) {
            if (getItemCategory(equipment[5]) != getItemCategory(equipmentBackup[5])) {
                player.updateEquipment();
            }
            // Spending comes out of bankBalance, floored at 0: a saved 300 and money 120 take 180
            // off. A gain in money adds to the balance.
            if (money != savedMoney) {
                bankBalance -= savedMoney - money;
                if (bankBalance < 0) {
                    bankBalance = 0;
                }
            }
            if (previousState == 19 || gameMode == 1 && previousState == 23) {
                carriedMoney = money;
            }
        }
        if (phase == 1) {
            updateShop();
        }
        if (phase == 2) {
            paintShop();
        }
    }

    /**
     * Asks whether to continue after losing. Entry shows confirm dialog 231 while lives remain, or
     * dialog 210 at exactly zero. With negative lives no dialog opens, and the first update sends
     * play through state 4 back to the level select.
     */
    public void stateContinue(int phase) {
        if (phase == 0) {
            if (lives > 0) {
                showConfirmDialog(231);
                dialogActive = true;
                dialogPage = 1;
                dialogStartTime = 0L;
            } else if (lives == 0) {
                gameState = 2;
                showDialog(210, 1, false, 1, 7);
                dialogPage = 1;
                dialogStartTime = 0L;
            }
            setSoftkeys(-1, -1, false);
            redraw = true;
            hudExpanded = false;
            continuePrompted = false;
        }
        if (phase == 3) {
            scoreDirty = false;
        }
        if (phase == 1) {
            if (lives < 0) {
                if (gameMode != 1) {
                    returnState = 4;
                } else {
                    returnState = 6;
                }
                targetState = 6;
                changeState(4);
                return;
            }
            if (dialogConfirmed) {
                dialogConfirmed = false;
                dialogStartTime = 0L;
                dialogPage = 1;
                // Confirming dialog 231 only moves on to message 211; the choice is read from the
                // dialog answered after it.
                if (dialogTextId == 231) {
                    gameState = 2;
                    showMessage(211, 1, false);
                    dialogPage = 1;
                    dialogStartTime = 0L;
                    return;
                }
                // Answers 1 and 2 cost a life and go to state 19, or in mode 1 to state 21 with
                // one more continue counted. Answer 0 returns to the level select, and any other
                // answer is ignored.
                if (dialogAnswer != 1 && dialogAnswer != 2) {
                    if (dialogAnswer == 0) {
                        if (gameMode != 1) {
                            returnState = 4;
                        } else {
                            returnState = 6;
                        }
                        targetState = 6;
                        changeState(4);
                    }
                    return;
                }
                gameState = 4;
                if (gameMode != 1) {
                    targetState = 19;
                } else {
                    targetState = 21;
                    continuesUsed++;
                }
                lives--;
                return;
            }
            processInput(true);
        }
        // Paints black once per redraw; the dialog itself is painted by updateState.
        if (phase == 2 && (redraw || GameEngine.resumed)) {
            GameEngine.setClip(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());
            GameEngine.setColor(0);
            GameEngine.fillRect(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());
            redraw = false;
        }
    }

    /**
     * Pointer callbacks only record coordinates for the game to poll. A press sets the current,
     * press and drag points together and clears the release point to -1000, so a press never
     * carries a stale release.
     */
    @Override
    protected void onPointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        pressX = x;
        pressY = y;
        dragX = x;
        dragY = y;
        releaseX = -1000;
        releaseY = -1000;
    }

    @Override
    protected void onPointerDragged(int x, int y) {
        dragX = x;
        dragY = y;
    }

    @Override
    protected void onPointerReleased(int x, int y) {
        // A release keeps only its own point; every other point goes to -1000 and pointerActive is
        // cleared.
        releaseX = x;
        releaseY = y;
        pointerX = -1000;
        pointerY = -1000;
        pressX = -1000;
        pressY = -1000;
        dragX = -1000;
        dragY = -1000;
        pointerActive = false;
    }

    /**
     * Draws a string with either the platform font in textColors[palette] or bitmap font fontIndex
     * set to palette, so callers need not know which font is in use.
     */
    void drawText(int fontIndex, int palette, String text, int x, int y, int anchor) {
        if (useSystemFont) {
            GameEngine.setColor(textColors[palette]);
            GameEngine.drawString(text, x, y, anchor);
        } else {
            fonts[fontIndex].setPalette(palette);
            fonts[fontIndex].drawString(GameEngine.graphics, text, x, y, anchor);
        }
    }

    /**
     * Retry entry point for a level. It resets level progress unless arriving from state 10 or 26,
     * the game and continue screens. Coming from the level select, it also starts music and
     * refills lives. Update and paint run the retry routines.
     */
    public void stateLevelRestart(int phase) {
        if (phase == 0) {
            int mapHeight = SoundChannelManager.getMapHeight(3);
            if (!pauseEnabled && !hintEnabled && !skipEnabled) {
                setSoftkeys(8, -1, false);
            } else {
                setSoftkeys(8, 5, false);
            }
            images[0] = null;
            redraw = true;
            levelTime = 0;
            if (previousState != 10) {
                if (previousState != 26) {
                    retriesLeft--;
                    // The player starts one screen height above the bottom of map layer 3: a
                    // 1000-pixel map on a 320-pixel screen gives 680 before conversion to fixed
                    // point.
                    Actor.startY = GameEngine.toFixed(mapHeight - ScreenSize.screenHeightValue);
                    levelCleared = false;
                    levelFailed = false;
                    hudExpanded = false;
                    resetLevel();
                    levelProgress = 0;
                    continuesUsed = 0;
                    comboCount = 0;
                    levelBonus = 0;
                    killCount = 0;
                    // Level 6 opens message 218 at once and sets finalLevelNotice.
                    if (levelIndex == 6) {
                        gameState = 2;
                        showMessage(218, 1, false);
                        processInput(true);
                        finalLevelNotice = true;
                    }
                }
            }
            pauseRequested = false;
            if (previousState == 6) {
                levelTimer = 2500;
                if (levelMusic[levelIndex] != -1) {
                    playMusic(getTrack(levelMusic[levelIndex]));
                }
                int setting = getSetting(2);
                int extraLives = difficultyLives[difficulty];
                lives = bonusLives[setting] + extraLives;
                Actor.invulnerable = false;
            }
            playSound(0, 24, true, 0);
            inLevel = true;
        }
        if (phase == 3) {
            inLevel = false;
        }
        if (phase == 1) {
            updateRetry();
        }
        if (phase == 2) {
            paintRetry();
        }
    }

    // Directional keys are passed on as their numeric keypad equivalents
    @Override
    protected void onKeyDown(int keyCode) {
        // A key down that repeats heldKey is dropped, so held keys do not repeat. Any other key is
        // forwarded, and a directional key first takes over heldKey.
        if (keyCode != heldKey) {
            if (keyCode == KeyCodes.KEY_UP || keyCode == KeyCodes.KEY_DOWN || keyCode == KeyCodes.KEY_LEFT || keyCode == KeyCodes.KEY_RIGHT || keyCode == KeyCodes.KEY_FIRE) {
                if (keyCode != heldKey) {
                    // The old direction is released in its translated form, so two directions are
                    // never held at once.
                    super.onKeyUp(heldGameKey);
                }
                keyPressTime = System.currentTimeMillis();
                keyHeld = true;
                heldKey = keyCode;
                keyReleasePending = false;
                if (keyCode == KeyCodes.KEY_UP) {
                    // The codes are the characters '2', '8', '4', '6' and '5'.
                    keyCode = 50;
                }
                if (keyCode == KeyCodes.KEY_DOWN) {
                    keyCode = 56;
                }
                if (keyCode == KeyCodes.KEY_LEFT) {
                    keyCode = 52;
                }
                if (keyCode == KeyCodes.KEY_RIGHT) {
                    keyCode = 54;
                }
                if (keyCode == KeyCodes.KEY_FIRE) {
                    keyCode = 53;
                }
                heldGameKey = keyCode;
            }
            super.onKeyDown(keyCode);
        }
    }

    // A directional release within 200 ms of its press is deferred so short taps still register
    @Override
    protected void onKeyUp(int keyCode) {
        // A non-directional key, or a directional one held 200 ms or more, is released now, and
        // releasing any non-directional key also clears the held-direction tracking. A directional
        // release after only 50 ms instead sets keyReleasePending, and runFrame replays it once
        // 200 ms have passed since the press.
        if (keyCode != KeyCodes.KEY_UP && keyCode != KeyCodes.KEY_DOWN && keyCode != KeyCodes.KEY_LEFT && keyCode != KeyCodes.KEY_RIGHT && keyCode != KeyCodes.KEY_FIRE
                || System.currentTimeMillis() - keyPressTime >= 200L) {
            keyReleasePending = false;
            keyHeld = false;
            heldKey = -1;
            heldGameKey = -1;
            if (keyCode == KeyCodes.KEY_UP) {
                keyCode = 50;
            }
            if (keyCode == KeyCodes.KEY_DOWN) {
                keyCode = 56;
            }
            if (keyCode == KeyCodes.KEY_LEFT) {
                keyCode = 52;
            }
            if (keyCode == KeyCodes.KEY_RIGHT) {
                keyCode = 54;
            }
            super.onKeyUp(keyCode == KeyCodes.KEY_FIRE ? 53 : keyCode);
        } else {
            keyReleasePending = true;
        }
    }

    // Phases: 0 enter, 1 update, 2 paint, 3 exit
    void dispatchState(int phase) {
        // Numbers 5, 13, 15 to 18, 20 and 22 have no screen and reach default, which only writes
        // debug lines.
        switch (currentState) {
            case 1:
                stateInit(phase);
                break;
            case 2:
                stateSplash(phase);
                break;
            case 3:
                stateIntro(phase);
                break;
            case 4:
                stateLoading(phase);
                break;
            case 6:
                stateLevelSelect(phase);
                break;
            case 7:
                stateSubMenu(phase);
                break;
            case 8:
                stateHelp(phase);
                break;
            case 9:
                stateHighScores(phase);
                break;
            case 10:
                stateGame(phase);
                break;
            case 11:
                stateTitleMenu(phase);
                break;
            case 12:
                stateSoundPrompt(phase);
                break;
            case 14:
                stateAbout(phase);
                break;
            case 19:
                stateLevelStart(phase);
                break;
            case 21:
                stateLevelRestart(phase);
                break;
            case 23:
                stateResults(phase);
                break;
            case 24:
                stateShop(phase);
                break;
            case 25:
                stateOptions(phase);
                break;
            case 26:
                stateContinue(phase);
                break;
            default:
                GameEngine.debug(new StringBuffer().append("State [").append(currentState).append("] is undefined.").toString());
                GameEngine.debug("Please make sure to register any state");
                GameEngine.debug("Going to Main Menu");
                break;
        }
    }

    /**
     * One frame: timers are capped, the state is updated and painted, softkeys and the border are
     * painted over the screen, then pause handling and any deferred key release run.
     */
    @Override
    void paint() {
        // A stall longer than 80 ms counts as 80, so one slow frame cannot push timers and
        // movement far ahead.
        if (GameEngine.frameTime > 80) {
            GameEngine.frameTime = 80;
        }
        updateState();
        paintSoftkeys(GameEngine.graphics);
        graphics = GameEngine.graphics;
        paintFrameBorder(ScreenSize.screenWidthValue, ScreenSize.screenHeightValue);
        boolean pauseHandled = handlePauseKey();
        // Auto-pause is checked only during play and results (states 19, 21 and 23), and not on a
        // frame where the pause key was already handled.
        if ((currentState == 19 || currentState == 21 || currentState == 23) && !pauseHandled) {
            checkAutoPause();
        }
        if (keyReleasePending && System.currentTimeMillis() - keyPressTime >= 200L) {
            onKeyUp(heldKey);
        }
    }

    void updateState() {
        // Phase 0 runs on the frame after a switch, before the new state's first update.
        if (stateEntering) {
            stateEntering = false;
            stateFrames = 0;
            stateTime = 0;
            dispatchState(0);
        }
        // While a dialog is open the state is not updated. It is repainted under the dialog when
        // redraw is set or dialogTimer is 0, and dialog 217 gets an extra layer.
        if (dialogActive) {
            updateDialog();
            if (redraw || dialogTimer == 0) {
                dispatchState(2);
                redraw = false;
                if (dialogActive) {
                    paintDialog(GameEngine.graphics);
                    if (dialogTextId == 217) {
                        paintDialogExtra(GameEngine.graphics);
                    }
                }
            }
            // When the dialog closes this frame, keys are cleared before the state's update, so
            // the key that closed it is not read twice.
            if (!dialogActive) {
                GameEngine.clearKeys();
                dispatchState(1);
            }
        } else {
            dispatchState(1);
            // An update that opens a dialog skips this frame's paint; the next frame paints
            // through the dialog branch.
            if (!dialogActive) {
                dispatchState(2);
                paintStateOverlay(GameEngine.graphics);
            }
        }
        // A switch runs the old state's exit, records the old state and moves to nextState; the
        // new state's entry waits for the next frame.
        if (stateChangeRequested) {
            dispatchState(3);
            stateChangeRequested = false;
            stateEntering = true;
            previousState = currentState;
            if (currentState == 10 && fromResults) {
                previousState = 23;
            }
            currentState = nextState;
            nextState = -1;
        }
        stateFrames++;
        stateTime += GameEngine.frameTime;
        totalTime += GameEngine.frameTime;
        // The sound queue, effects and map layers advance every frame, whatever the state and
        // whether or not a dialog is open.
        updateSoundQueue();
        updateEffects();
        SoundChannelManager.updateAll();
    }

    /**
     * Loads one step per call, chosen by loadType and stepCounter, so loading can be spread over
     * frames; key 19 quits the application instead of loading. After each step, stepCounter
     * advances until it reaches loadStepCount, at which point loadingDone is set, prompts reset
     * and the frame timer restarts. With a count of 6, steps 0 to 5 run and the sixth call
     * finishes.
     */
    void loadStep() {
        if (GameEngine.getKey() == 19) {
            GameEngine.gameScreen.quitApp();
        } else {
            if (loadType == 0) {
                switch (stepCounter) {
                    // A failed language load is ignored, and textLoaded is still set.
                    case 0:
                        try {
                            GameEngine.loadText(new StringBuffer().append("/").append(getLanguageFile(languageIndex)).toString(), 0);
                        } catch (Exception e) {}
                        textLoaded = true;
                        break;
                    case 1:
                        // Pack /2 stays open from step 1 to step 4, so steps 2 and 3 read from it
                        // and must run in order.
                        GameEngine.openPack("/2");
                        break;
                    case 2:
                        fonts[1] = loadSprite(3, 127, true, true);
                        fonts[2] = loadSprite(2, 127, true, true);
                        fonts[4] = loadSprite(5, 7, true, false);
                        fonts[5] = loadSprite(6, 7, true, false);
                        break;
                    case 3:
                        {
                            short[] charMap = (short[]) GameEngine.readPackObject(0);
                            short[] smallCharMap = (short[]) GameEngine.readPackObject(1);
                            // Fonts 1 and 2 share one character map, and fonts 4 and 5 share the
                            // other.
                            fonts[1].setCharMap(charMap);
                            fonts[2].setCharMap(charMap);
                            fonts[4].setCharMap(smallCharMap);
                            fonts[5].setCharMap(smallCharMap);
                            break;
                        }
                    case 4:
                        GameEngine.closePack();
                        break;
                    case 5:
                        {
                            GameEngine.openPack("/5");
                            byte[] data = GameEngine.readPackData(0);
                            images[0] = Image.createImage(data, 0, data.length);
                            GameEngine.closePack();
                            break;
                        }
                    default:
                        break;
                }
            } else if (loadType != 1 && loadType != 2) {
                if (loadType == 3) {
                    loadLevelStep(stepCounter);
                } else if (loadType == 4) {
                    loadLevelResources();
                    // The background sprite from pack /24 is loaded once and kept for both types 4
                    // and 6.
                    if (backgroundSprite == null) {
                        GameEngine.openPack("/24");
                        backgroundSprite = loadSprite(0, 1, true, true);
                        GameEngine.closePack();
                    }
                } else if (loadType == 5) {
                    loadShopAssets();
                } else if (loadType == 6) {
                    loadResultAssets();
                    if (backgroundSprite == null) {
                        GameEngine.openPack("/24");
                        backgroundSprite = loadSprite(0, 1, true, true);
                        GameEngine.closePack();
                    }
                }
            }
            new StringBuffer().append("cGame_Load.h:527:").append(debugMessage).toString();
            if (!loadingDone) {
                stepCounter++;
                if (stepCounter >= loadStepCount) {
                    loadingDone = true;
                    continuePrompted = false;
                    resetFrameTimer();
                }
            }
        }
    }

    /**
     * Start-up: loads the config, sizes the map layer pool and cache, then initialises the game.
     * An exception stops the remaining steps, with no message beyond debugMessage.
     */
    void initEngine() {
        try {
            GameEngine.loadConfig("/0");
            SoundChannelManager.initPool(40);
            SoundChannelManager.initCache(100);
            initGame();
        } catch (Exception e) {}
        GameEngine.debug(debugMessage);
    }

    // Menu items flagged with the top bit are disabled and skipped
    void updateMenuSelection() {
        // Keys 1 and 8 move up and keys 2 and 14 move down, repeating until the cursor lands on an
        // entry without the top bit, so at least one entry must be enabled. With 7 entries and 5
        // visible, going up from 0 wraps to 6 with scrollOffset 2, showing entries 2 to 6. Going
        // down from 4 with offset 0 raises the offset to 1.
        updateMenuAnimation();
        int key = GameEngine.getKey();
        if (key == 1 || key == 8) {
            do {
                selectedIndex--;
                if (selectedIndex < scrollOffset) {
                    scrollOffset--;
                }
                if (selectedIndex < 0) {
                    selectedIndex = itemTotal - 1;
                    scrollOffset = GameEngine.max(0, itemTotal - visibleCount);
                }
            } while ((menuItems[selectedIndex] & 0x80000000) == Integer.MIN_VALUE);
            redraw = true;
        }
        if (key == 2 || key == 14) {
            do {
                selectedIndex++;
                if (selectedIndex > scrollOffset + visibleCount - 1) {
                    scrollOffset++;
                }
                if (selectedIndex >= itemTotal) {
                    selectedIndex = 0;
                    scrollOffset = 0;
                }
            } while ((menuItems[selectedIndex] & 0x80000000) == Integer.MIN_VALUE);
            redraw = true;
        }
    }

    /**
     * First state. Entry loads the pack index, sets UTF-8 text and allocates three image slots and
     * six font slots, of which loadStep fills fonts 1, 2, 4 and 5. It also starts muted and loads
     * settings, and the first update moves to state 2.
     */
    public void stateInit(int phase) {
        if (phase == 0) {
            GameEngine.debug("Init application");
            GameEngine.loadPackIndex("/1", 0, 1);
            GameEngine.setEncoding("UTF-8");
            images = new Image[3];
            fonts = new ImageSet[6];
            setSoundEnabled(false);
            appInitialized = true;
            languageIndex = 0;
            pauseRequested = false;
            loadSettings();
        }
        if (phase == 1) {
            changeState(2);
        }
    }
}
