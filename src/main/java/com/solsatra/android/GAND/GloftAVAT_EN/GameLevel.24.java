/*
 * Drives the game's screen states through event callbacks that each take an id: 0 enters a screen,
 * 1 updates it, 2 paints it and 3 leaves it. The screens are a timed opening sequence, a loading
 * screen with a progress bar or scrolling hint, a press-to-start screen, level select, options, a
 * sound on/off choice and a pause overlay. They share the static fields for menu items, layers,
 * widget records, touch coordinates and load progress. A screen hands control on by setting
 * targetState, transitionType or loadTarget and then calling updateState or startScene.
 * saveAvatarData and loadAvatarData keep progress and settings in one fixed-size record, and pause
 * and resume save and restore the music state.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

public class GameLevel
  extends GameEngine
  implements LeftPanelLayout, RightPanelLayout
{
  static int screenMode;
  static int transitionType;
  static boolean gameStarted;
  static int animFrame;
  static int animTick;
  static int dialogChoice;
  static int soundDelay;
  /**
   * Set when sound was running as play or pause begins; resume or the pause screen's exit clears
   * it after restarting sound.
   */
  static boolean musicWasPlaying;
  /**
   * Consumed on the next runLoadEvent entry: set layer 0 to type 4, then cleared.
   */
  static boolean resetLayerPending;
  /**
   * Consumed on the next runLoadEvent entry: reload level data and event tables, then cleared.
   */
  static boolean reloadLevelPending;
  public static short[] mapAttributes;
  public static byte[] mapLayers;
  public static byte[] mapFlags;
  public static int mapHeight;
  public static short[] mapObjects;
  public static byte[] resourceBuffer;
  static int keyRepeat;
  static int[] keyStates;
  static boolean scrollPending;
  static ImageSet loadingBackground;
  static ImageSet loadingBar;
  /**
   * Flat record table: widgetData[t] and widgetData[t + 1] give the start and end of the records
   * for layer type t, and each record begins with a type code whose length is opcodeSizes[code].
   */
  static short[] widgetData;
  static SoundChannelManager[] widgetSprites;
  /**
   * Layer type per stack slot, read at layerIndex; the value indexes the start and end offsets in
   * widgetData.
   */
  static byte[] layerTypes;
  static short[] layerScroll;
  static int scrollTarget;
  static int focusedWidget;
  static int pressedWidget;
  static int widgetCount;
  static int resumeDelay;
  static SoundChannelManager cursorSprite;
  static boolean pauseMenuOpen;
  static int releasedWidget;
  static int firstWidget;
  static int scrollStartTime;
  static int textScrollY;
  static boolean entryConfirmed;
  static boolean hasProgress;
  static boolean fullReset;
  public static int pointerCount;
  static boolean gamePaused;
  static int menuAnimStep;
  static long menuAnimTime;
  public static long lastFrameTime;
  /**
   * Values 4 and 6 select the scrolling-hint loading screen; every other value draws a plain
   * progress bar.
   */
  static int loadingId;
  static int loadTotal;
  static int loadTarget;
  static boolean suspended;
  static boolean loadingActive;
  static boolean loadingStarted;
  static boolean showLoading;
  static boolean clearScreen;
  static int hintTextId;
  static int pendingIndex = -1;
  /**
   * Each screen's exit stores menuIndex in its own slot: 1 level select, 2 options, 3 sound, 4
   * pause.
   */
  static int[] savedMenuIndex = new int[7];
  /**
   * Callers compare entries after masking with 0xfffffff, so the top four bits act as flags.
   */
  static boolean inputLocked = true;
  // The high bit marks a locked menu entry.
  static final int[] mainMenuItems = { -2147483562, -2147483613, 38, 43, 44, 46 };
  /**
   * Uses the same lock bit: loadAvatarData clears it for the first stored count of entries and
   * sets it on the rest.
   */
  static int[] levelItems = { 194, -2147483452, -2147483451, -2147483449, -2147483448, -2147483447, -2147483445, -2147483445 };
  static final int[] achievementIds = { 162, 164, 165, 167, 168, 169, 171 };
  static final int[] soundMenuItems = { 18, 19 };
  static final int[] optionMenuItems = { 14, 21, 79 };
  static boolean messageVisible = false;
  static boolean dialogAnswered = false;
  static int savedSoundId = -1;
  public static boolean firstLaunch = true;
  static int[] categorySizes = { 8, 14, 13, 14, 9, 9 };
  /**
   * These starting values are overwritten on load, and only the first achievementIds.length
   * entries are saved, loaded or reset.
   */
  static int[] achievementProgress = { 90, 91, 92, 93, 94, 95, 96, 97, 98, 99, 100 };
  static int[] achievementFlags = new int[11];
  static final int[] slotFlags = { -1, 1, -1, -1, -1, -1, -1, -1 };
  /**
   * Three rows of seven scores, stored row-major from DataLayoutConstants.gridOffset in the save
   * record.
   */
  static int[][] levelScores;
  public static int savedSelection;
  static byte defaultByte;
  /**
   * Record length per widget type code, used to step through widgetData.
   */
  /**
   * Counts down once per update on the start screen; while it is above -1 all input is discarded,
   * so a value of 4 swallows five frames.
   */
  static int introDelayFrames;
  public static int entryOffset;
  static boolean needsRepaint;
  public static int touchCount;
  /**
   * -1000 in the touch coordinates is the "no touch" marker set by resume.
   */
  public static int touchX;
  public static int touchY;
  public static int touchStartY;
  public static int touchLastX;
  public static int touchLastY;
  public static int touchReleaseX;
  public static int touchReleaseY;
  public static int touchState;

  @Override
  public void resume()
  {
    super.resume();
    // Reads as musicWasPlaying && ((state 6 with top layer not 3, 4, 9 or 10) || state 3); other
    // states leave the flag set for a later resume.
    if (musicWasPlaying && (currentState == 6 && layerTypes[layerIndex] != 4 && layerTypes[layerIndex] != 3 && layerTypes[layerIndex] != 9 && layerTypes[layerIndex] != 10 || currentState == 3)) {
      updateSound();
      stepEntity(0, 25, false, 0);
      musicWasPlaying = false;
    }

    // Moves every stale touch point off-screen so a touch that was held during suspension is not
    // taken as a new press.
    touchStartX = -1000;
    touchStartY = -1000;
    touchLastX = -1000;
    touchLastY = -1000;

    GameEngine.resetKeys();
    touchX = -1000;
    touchY = -1000;
    touchReleaseX = -1000;
    touchReleaseY = -1000;

    needsRepaint = true;
  }

  public void runSceneEvent(int eventId)
  {
    // Entry loads everything the later screens need, in this order: logo sprite, two images (only
    // if not already loaded), text for ownerId's language, the text sprite with its character map,
    // banner text and sounds, then clears tile counts and reads the save record. Each readPack
    // call must sit between its openPack and closePack.
    if (eventId == 0) {
      GameEngine.openPack("/4");

      sprites[0] = createSprite(0, 1, true, true);

      GameEngine.closePack();
      GameEngine.openPack("/5");

      if (images[1] == null) {
        byte[] data = GameEngine.readPackBytes(1);
        images[1] = Image.createImage(data, 0, data.length);
      }

      if (images[2] == null) {
        byte[] data = GameEngine.readPackBytes(2);
        images[2] = Image.createImage(data, 0, data.length);
      }
      GameEngine.closePack();
      try {
        GameEngine.loadTextPack(new StringBuffer().append("/").append(getLanguageCode(ownerId)).toString(), 0);
      } catch (Exception ex) {}
      textLoaded = true;

      GameEngine.openPack("/2");

      short[] charMap = (short[]) GameEngine.readPackObject(0);

      sprites[1] = createSprite(3, 7, true, false);
      sprites[1].setCharMap(charMap);

      GameEngine.closePack();

      bannerText = getStringById(208);
      needsRepaint = true;

      GameEngine.loadSoundPack("/1", 0, 1);

      clearTileCounts();

      loadAvatarData();
    }

    if (eventId == 1) {
      if (GameEngine.getKeyAction() == 19) {
        GameEngine.gameScreen.handleBackKey();
        return;
      }
      // After nine seconds, and only if checkTransition reports nothing pending, it queues state 3
      // with load target 0 and starts scene 4.
      if (stateTime > 9000 && !checkTransition()) {
        targetState = 3;
        loadTarget = 0;

        startScene(4);
      }
    }

    if (eventId == 2 && (needsRepaint || GameEngine.resumed)) {
      // Three timed phases: below 3000 ms the centred logo frame, then image 1 with string 161
      // until 6000 ms, then image 2 with string 204.
      if (stateTime < 3000) {
        GameEngine.setColor(-1);

        GameEngine.fillRect(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());

        // Subtraction binds before the shift, so the whole leftover width is halved: a 240-pixel
        // screen and a 100-pixel frame give x = 70.
        sprites[0].paintFrame(GameEngine.graphics, 0, GameEngine.getScreenWidth() - sprites[0].getFrameWidth(0) >> 1, GameEngine.getScreenHeight() - sprites[0].getFrameHeight(0) >> 1, 0);
      } else if (stateTime < 6000) {
        GameEngine.setColor(-1);

        GameEngine.fillRect(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());

        GameEngine.drawImage(images[1], ScreenSize.screenWidthValue >> 1, (ScreenSize.screenHeightValue >> 1) - (ScreenSize.screenHeightValue >> 3), 3);

        String text = getStringById(161);

        // The returned array is used with lines[0] as the line count, which drawWrappedText takes
        // as the number of lines to draw.
        short[] lines = sprites[1].wrapText(getStringById(161), ScreenSize.screenWidthValue, ScreenSize.screenHeightValue - (ScreenSize.screenHeightValue >> 2));

        sprites[1].setPalette(6);
        sprites[1].drawWrappedText(GameEngine.graphics, text, lines, ScreenSize.screenWidthValue >> 1, ScreenSize.screenHeightValue - 10, 0, lines[0], 33);
      } else {
        GameEngine.setColor(-1);

        GameEngine.fillRect(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());

        GameEngine.drawImage(images[2], ScreenSize.screenWidthValue >> 1, ScreenSize.screenHeightValue >> 1, 3);

        getStringById(161);

        String text = getStringById(204);
        short[] lines = sprites[1].wrapText(text, ScreenSize.screenWidthValue, ScreenSize.screenHeightValue >> 4);

        sprites[1].setPalette(4);
        sprites[1].drawWrappedText(GameEngine.graphics, text, lines, ScreenSize.screenWidthValue >> 1, ScreenSize.screenHeightValue - 10, 0, lines[0], 33);
      }
    }

    if (eventId == 3) {
      // Exit frees the two intro images; the logo and text sprites stay loaded for later screens.
      clearWidget(0);

      images[1] = null;
      images[2] = null;
    }
  }

  @Override
  public void pause()
  {
    // Music is remembered only when service 0 reports it active in play states 19 or 21, the menu
    // state 6 or state 3; the id saved here is replayed when the pause screen leaves.
    if (queryService(0) && (currentState == 19 || currentState == 21 || currentState == 6 || currentState == 3)) {
      musicWasPlaying = true;
      savedSoundId = checkServiceFlag(0);
    }

    updateSound();
    super.pause();
  }

  public void runUpdateEvent(int eventId)
  {
    // Starts loading loadTarget, drops the title image, picks a hint string at 287 plus a random
    // offset, and sets scrollPending so the first paint measures the hint.
    if (eventId == 0) {
      setHighlight(-1, -1, false);
      updateSound();
      startLoading(loadTarget);
      firstLaunch = false;

      images[0] = null;

      hintTextId = GameEngine.randomRange(0, 10) + 287;

      scrollPending = true;

      textScrollY = 0;
    }

    if (eventId == 3) {
      loadingActive = false;

      // Leaving sets the load target the next loading pass will use unless a caller changes it.
      loadTarget = 8;

      resetTouchState();
    }

    if (eventId == 1) {
      if (loadingId == 4 || loadingId == 6) {
        int scrollSpeed = 24;

        // The hint text starts scrolling two seconds after it overflows its box.
        if (!scrollPending) {
          // Integer pixels per frame: at 24 px/s a 50 ms frame moves 24*50/1000 = 1 pixel.
          int step = stateTime - scrollStartTime < 2000 ? 0 : scrollSpeed;
          textScrollY -= step * GameEngine.frameTime / 1000;
        }
      }

      // Plain loads go on as soon as loading finishes; hint loads wait for the back key or for
      // dirtyHead to report true. Until loading is done, touches are reset so taps made during the
      // load do not carry over.
      loadStep();
      if (loadingDone) {
        if (loadingId != 4 && loadingId != 6) {
          checkTransition();
        } else {
          if (GameEngine.getKeyAction() == 19) {
            GameEngine.gameScreen.handleBackKey();
            return;
          }

          if (dirtyHead()) {
            clearTouches();
            checkTransition();
            stepEntity(0, 25, false, 0);
          }
        }
      } else {
        resetTouchState();
      }
    }

    if (eventId == 2 && showLoading) {
      GameEngine.setClip(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());

      if (clearScreen) {
        GameEngine.setColor(0);

        GameEngine.fillRect(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());

        if (images[0] != null) {}
      }

      if (showLoading) {
        if (loadingId != 4 && loadingId != 6) {
          GameEngine.setColor(16777215);

          GameEngine.drawRect(LeftPanelLayout.leftPanelX, LeftPanelLayout.bottomRowY, LeftPanelLayout.halfScreenWidth, 25);

          // Fill width is proportional and clamped: barWidth 200 with 30 of 60 loaded gives 100,
          // and any overshoot is capped at 200; the fill is inset 2 pixels inside the outline.
          int w = LeftPanelLayout.halfScreenWidth * loadProgress / loadTotal;
          int width = w > LeftPanelLayout.halfScreenWidth ? LeftPanelLayout.halfScreenWidth : w;

          GameEngine.setColor(588024);

          GameEngine.fillRect(LeftPanelLayout.leftPanelX + 2, LeftPanelLayout.bottomRowY + 2, width - 3, 22);
        } else if (loadingBar != null && loadingBackground != null) {
          loadingBackground.paintFrame(GameEngine.graphics, 0, 0, 0, 0);

          // Clips to the 130-pixel hint box, centred horizontally and starting at y = 50.
          GameEngine.setClip(ScreenSize.screenWidthValue - RightPanelLayout.panelX >> 1, 50, RightPanelLayout.panelX, 130);

          short[] lines = sprites[1].wrapText(getStringById(hintTextId), RightPanelLayout.panelX, 130);

          ImageSet pack = sprites[1];
          int depth = pack.getLineHeight() * lines[0];
          // Height is lineHeight per line plus spacing between lines: 7 lines at 20 px with 2 px
          // spacing give 140 + 12 = 152, which is over 130, so the scroll clock starts here.
          int textHeight = pack.getLineSpacing() * (lines[0] - 1) + depth;

          if (scrollPending && textHeight > 130) {
            scrollStartTime = stateTime;
            scrollPending = false;
          }

          sprites[1].drawWrappedText(GameEngine.graphics, getStringById(hintTextId), lines, ScreenSize.screenWidthValue >> 1, textScrollY + 50, 0, lines[0], 1);

          short lineCount = lines[0];
          int linesHeight = sprites[1].getLineHeight() * lineCount;
          // The wrap check measures with sprites[2]'s spacing; once the text has moved up past its
          // full height, it restarts at 130, the bottom of the box.
          int totalHeight = (lineCount - 1) * sprites[2].getLineSpacing() + linesHeight;

          if (textScrollY <= -totalHeight) {
            textScrollY = 130;
          }

          GameEngine.setClip(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());

          if (loadingDone) {
            // Blinks the prompt on a ten-frame cycle: shown for five frames, hidden for five.
            if (GameEngine.frameCount % 10 < 5) {
              sprites[2].drawString(GameEngine.graphics, getStringById(24), ScreenSize.screenWidthValue >> 1, ScreenSize.screenHeightValue - (ScreenSize.screenHeightValue >> 3), 3);
            }
          } else {
            int y;

            // This layout offset is added to the x coordinate of the bar frames and of the fill
            // clip.
            if (ScreenSizeProbe.layoutType == 0) {
              y = 44;
            } else if (ScreenSizeProbe.layoutType == 2) {
              y = -26;
            } else {
              y = 0;
            }

            loadingBar.paintFrame(GameEngine.graphics, 57, y + 111, LeftPanelLayout.bottomRowOffsetY, 0);

            int w = LeftPanelLayout.halfScreenWidth * loadProgress / loadTotal;
            int width = w > LeftPanelLayout.halfScreenWidth ? LeftPanelLayout.halfScreenWidth : w;

            // Clipping frame 58 to the computed width reveals only the loaded fraction of the fill
            // over frame 57.
            GameEngine.setClip(y + 110, LeftPanelLayout.bottomRowY, width, 25);

            loadingBar.paintFrame(GameEngine.graphics, 58, y + 110, LeftPanelLayout.bottomRowY, 0);
          }
        } else {
          GameEngine.setColor(16777215);

          GameEngine.drawRect(LeftPanelLayout.leftPanelX, LeftPanelLayout.bottomRowY, LeftPanelLayout.halfScreenWidth, 25);

          int w = LeftPanelLayout.halfScreenWidth * loadProgress / loadTotal;
          int width = w > LeftPanelLayout.halfScreenWidth ? LeftPanelLayout.halfScreenWidth : w;

          GameEngine.setColor(588024);

          GameEngine.fillRect(LeftPanelLayout.leftPanelX + 2, LeftPanelLayout.bottomRowY + 2, width - 3, 22);
        }
      }
    }
  }

  void saveAllData()
  {
    saveAvatarData();
  }

  public void runSaveEvent(int eventId)
  {
    // Entry marks layer 0 as type 4, unlocks input and arms the five-frame input delay.
    if (eventId == 0) {
      resetGame2();
      layerTypes[0] = 4;
      clearLevelCache();

      soundDelay = 0;
      inputLocked = false;

      menuAnimStep = 1;
      menuAnimTime = 0L;
      introDelayFrames = 4;

      clearTouches();
    }

    if (eventId == 1) {
      tickFire(0, 25);
      GameEngine.getKeyAction();
      if (GameEngine.getKeyAction() == 19) {
        GameEngine.gameScreen.handleBackKey();
        return;
      }
      if (introDelayFrames > -1) {
        resetTouchState();
        introDelayFrames--;
        return;
      }

      // Any input after the delay, as reported by dirtyHead, starts scene 6.
      if (!inputLocked && dirtyHead()) {
        resetTouchState();
        startScene(6);
      }
    }

    if (eventId == 2) {
      GameEngine.graphics.setColor(0);

      GameEngine.graphics.fillRect(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());

      // Layout 2 draws the background from the left origin; other layouts anchor it at the right
      // edge using anchor 24.
      if (ScreenSizeProbe.layoutType == 2) {
        GameEngine.graphics.drawImage(images[0], 0, 0, 20);
      } else {
        GameEngine.graphics.drawImage(images[0], GameEngine.getScreenWidth(), 0, 24);
      }

      // Bit 0x200 of the clock flips every 512 ms, blinking the prompt; it is hidden while a
      // message is on screen.
      if (!messageVisible && (System.currentTimeMillis() & 0x200L) != 0L) {
        drawText(2, 0, getStringById(22), GameEngine.getScreenWidth() >> 1, GameEngine.getScreenHeight() - 45, 3);
      }

      stepEntity(0, 25, true, 0);
    }

    if (eventId == 3) {
      // Exit rebuilds the layer stack with only slot 0, of type 1, and clears scrolling and every
      // focused, pressed or released widget to -1.
      layerIndex = 0;

      for (int i = 0; i < layerTypes.length; i++) {
        layerTypes[i] = 0;
      }

      layerTypes[0] = 1;
      layerScroll[0] = 0;
      scrollTarget = 0;
      scrollOffset = 0;
      focusedWidget = -1;
      pressedWidget = -1;
      releasedWidget = -1;

      resetState2();

      images[0] = null;

      resetTouchState();
    }
  }

  void saveAvatarData()
  {
    // Record layout: byte 0 ownerId, 1 sound flag, 2 volume, six ints from 3, bonusCoins at 27,
    // byte 31 unlocked-level count, 32 mapVariant, 33 savedSelection, 34 helpOpen, 35 isMuted,
    // seven achievement ints from 36, then the score grid at gridOffset.
    byte[] data = new byte[DataLayoutConstants.SIZE];

    data[0] = (byte) ownerId;

    data[1] = (byte) (isSoundEnabled() ? 1 : 0);
    new StringBuffer().append("save SOUND_ENABLED ").append(data[1]).toString();

    data[2] = (byte) SoundChannelManager.volume;

    for (int i = 0; i < 6; i++) {
      GameEngine.writeInt(data, i * 4 + 3, counts[i]);
    }

    // The short cast keeps 16 bits: 70000 is stored as 4464.
    GameEngine.writeInt(data, 27, (short) bonusCoins);

    // Count the unlocked levels; the first locked entry ends the run.
    int unlocked;
    for (unlocked = 0; unlocked < levelItems.length && (levelItems[unlocked] & 0x80000000) == 0; unlocked++) {}

    // hasProgress is only ever set here, when more than one level is open or any score is
    // non-zero; it is never cleared by saving.
    if (unlocked > 1) {
      hasProgress = true;
    }
    // With entries 0 to 2 open and entry 3 locked, 3 is stored here, even if later entries are
    // open.
    data[31] = (byte) unlocked;

    data[32] = (byte) mapVariant;
    data[33] = (byte) savedSelection;

    data[35] = (byte) (isMuted ? 1 : 0);
    data[34] = (byte) (helpOpen ? 1 : 0);

    for (int i = 0; i < achievementIds.length; i++) {
      GameEngine.writeInt(data, i * 4 + 36, achievementProgress[i]);
    }

    for (int row = 0; row < 3; row++) {
      for (int col = 0; col < 7; col++) {
        GameEngine.writeInt(data, DataLayoutConstants.dataOffset + (row * 7 + col) * 4, levelScores[row][col]);

        if (levelScores[row][col] != 0) {
          hasProgress = true;
        }
      }
    }

    GameEngine.saveRecord("Avatar_v001", data);
  }

  public void runLoadEvent(int eventId)
  {
    if (eventId == 0) {
      setHighlight(-1, -1, false);
      // Loads text only if the opening sequence did not already do so.
      if (!textLoaded) {
        try {
          GameEngine.loadTextPack(new StringBuffer().append("/").append(getLanguageCode(ownerId)).toString(), 0);
        } catch (Exception ex) {}
      }
      resetGame2();
      if (resetLayerPending) {
        layerTypes[0] = 4;
        resetLayerPending = false;
      }

      // loadLevelData must run before clearLevelCache and initEventTables after it, so the flag is
      // cleared only after the second step.
      if (reloadLevelPending) {
        loadLevelData();
      }

      clearLevelCache();
      if (reloadLevelPending) {
        initEventTables();
        reloadLevelPending = false;
      }

      entryOffset = 0;

      entryConfirmed = false;
      // A new entry starts unconfirmed at offset 0, with currentEntry taken from
      // bonusMultiplier2(1).
      currentEntry = bonusMultiplier2(1);
    }

    if (eventId == 3) {
      try {
        GameEngine.unloadTextPack();
        // Leaving replaces the text pack with the one in slot 1 for instance.ownerId.
        GameEngine.loadTextPack(new StringBuffer().append("/").append(instance.getLanguageCode(instance.ownerId)).toString(), 1);
      } catch (Exception ex) {}
      textLoaded = false;

      GameEngine.resetKeys();
    }

    if (eventId == 1) {
      updateCursor();
      // While any layer is open, updateCursor alone handles input; the back key and updateState
      // run only once layerIndex is -1.
      if (layerIndex != -1) {
        return;
      }
      if (GameEngine.getKeyAction() == 19) {
        transitionType = 4;
        targetState = 6;
      }
      updateState(true);
    }

    if (eventId == 2) {
      layoutItems();
    }
  }

  void loadAvatarData()
  {
    byte[] data = GameEngine.loadRecord("Avatar_v001");
    // Only a record of exactly DataLayoutConstants.SIZE bytes is read; a missing or wrong-size one
    // is replaced by saving current defaults with sound on.
    if (data != null && data.length == DataLayoutConstants.SIZE) {
      ownerId = data[0];

      setNeedsRedraw(data[1] == 1);
      new StringBuffer().append("load SOUND_ENABLED ").append(data[1]).toString();

      for (int i = 0; i < 6; i++) {
        counts[i] = GameEngine.readInt(data, i * 4 + 3);
      }

      // counts[2] in [unlockMin, unlockMax) sets a 10000 ms cooldown and exactly unlockMax sets
      // 15000 ms; any other value leaves Actor.cooldownMs as it was.
      if (counts[2] >= unlockMin && counts[2] < unlockMax) {
        Actor.cooldownMs = 10000;
      } else if (counts[2] == unlockMax) {
        Actor.cooldownMs = 15000;
      }

      coins = 0;

      bonusCoins = GameEngine.readStoredInt(data, 27);

      byte unlocked = data[31];

      for (int i = 0; i < levelItems.length; i++) {
        // A stored count of 3 opens entries 0 to 2 and locks 3 onwards; main menu entry 0 is
        // opened only when the count is above 1.
        if (i < unlocked) {
          levelItems[i] &= 0x7fffffff;
        } else {
          levelItems[i] |= 0x80000000;
        }
      }

      if (unlocked > 1) {
        mainMenuItems[0] &= 0x7fffffff;
        hasProgress = true;
      }

      mapVariant = data[32];
      savedSelection = data[33];

      isMuted = data[35] != 0;
      helpOpen = data[34] != 0;

      for (int i = 0; i < achievementIds.length; i++) {
        achievementProgress[i] = GameEngine.readStoredInt(data, i * 4 + 36);
      }

      for (int row = 0; row < 3; row++) {
        for (int col = 0; col < 7; col++) {
          levelScores[row][col] = GameEngine.readStoredInt(data, DataLayoutConstants.dataOffset + (row * 7 + col) * 4);

          if (levelScores[row][col] != 0) {
            hasProgress = true;
          }
        }
      }
    } else {
      setNeedsRedraw(true);
      saveAllData();
    }
  }

  public void runMenuEvent(int eventId)
  {
    if (eventId == 0) {
      // The level-select background is read from pack "/5" only the first time.
      if (images[0] == null) {
        GameEngine.openPack("/5");
        byte[] data = GameEngine.readPackBytes(0);
        images[0] = Image.createImage(data, 0, data.length);
        GameEngine.closePack();
      }
      setItems(1, levelItems, 7);

      setHighlight(2, 0, false);

      menuAnimStep = 1;
      menuAnimTime = 0L;

      needsRepaint = true;
    }

    if (eventId == 3) {
      savedMenuIndex[1] = menuIndex;
    }

    if (eventId == 1) {
      moveSelection();

      int key = GameEngine.getKeyAction();

      // Keys 18, 5 and 11 confirm and 19 goes back to state 6; updateState runs every frame
      // whatever was pressed.
      if (key != 18 && key != 5 && key != 11) {
        if (key == 19) {
          transitionType = 4;
          targetState = 6;
        }
      } else {
        gameMode = 0;

        // Levels are 1-based: menu index 0 plays level 1, by default in mode 0 through state 19
        // with load target 3.
        selectedLevel = menuIndex + 1;

        transitionType = 1;
        targetState = 19;
        loadTarget = 3;

        // Item code 58, with flag bits masked off, switches to mode 1, state 21 and load target 5.
        if ((menuItems[menuIndex] & 0xfffffff) == 58) {
          gameMode = 1;
          transitionType = 1;
          targetState = 21;
          loadTarget = 5;
        }
      }

      updateState(true);
    }

    if (eventId == 2 && (needsRepaint || GameEngine.resumed)) {
      GameEngine.drawImage(images[0], 0, 0, 20);

      if (!messageVisible) {
        drawItemList(GameEngine.graphics, -2147483393, -1);

        sprites[2].drawString(GameEngine.graphics, getStringById(49), GameEngine.getScreenWidth() >> 1, RightPanelLayout.panelInnerHeight + 20, 3);

        drawProgressBar(GameEngine.graphics, RightPanelLayout.panelHeight + (RightPanelLayout.panelTopY >> 1));

        GameEngine.setClip(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());
      }

      needsRepaint = false;
    }
  }

  void resetProgress()
  {
    // fullReset decides whether counts, coins, map variant, selection, scores and bonusCoins are
    // wiped; level locks, help, mute and achievements are reset either way before saving.
    if (fullReset) {
      for (int i = 0; i < 6; i++) {
        counts[i] = defaultByte;
      }
      coins = 0;
    }

    for (int i = 0; i < levelItems.length; i++) {
      if (i < 1) {
        levelItems[i] &= 0x7fffffff;
      } else {
        levelItems[i] |= 0x80000000;
      }
    }

    // The constant test is false, so main menu entry 0 always gets its lock bit here.
    if (1 > 1) {
      mainMenuItems[0] &= 0x7fffffff;
    } else {
      mainMenuItems[0] |= 0x80000000;
    }

    if (fullReset) {
      mapVariant = 0;
      savedSelection = 0;
      for (int i = 0; i < levelScores.length; i++) {
        for (int i2 = 0; i2 < levelScores[i].length; i2++) {
          levelScores[i][i2] = 0;
        }
      }

      hasProgress = false;

      bonusCoins = 0;
    }

    helpOpen = true;

    isMuted = false;

    for (int i = 0; i < achievementIds.length; i++) {
      achievementProgress[i] = 0;
    }

    saveAvatarData();

    fullReset = false;
  }

  public void runOptionEvent(int eventId)
  {
    if (eventId == 0) {
      setItems(2, optionMenuItems, 7);

      setHighlight(2, 0, false);

      menuAnimStep = 1;
      menuAnimTime = 0L;

      needsRepaint = true;
    }

    if (eventId == 3) {
      savedMenuIndex[2] = menuIndex;
    }

    if (eventId == 1) {
      // A dialog result is handled alone on its frame; answer 1 to dialog 80 wipes progress, saves
      // and shows string 81.
      if (dialogAnswered) {
        dialogAnswered = false;

        menuAnimTime = 0L;
        menuAnimStep = 1;

        if (dialogId == 80 && dialogChoice == 1) {
          resetProgress();

          saveAvatarData();

          showMessage(getStringById(81));

          messageVisible = true;
        }
      } else {
        moveSelection();

        int key = GameEngine.getKeyAction();

        if (key != 18 && key != 5 && key != 11) {
          if (key == 19) {
            transitionType = 4;

            targetState = 6;
          }
        } else if ((menuItems[menuIndex] & 0xfffffff) == 13) {
          transitionType = 4;

          targetState = 9;
        } else if ((menuItems[menuIndex] & 0xfffffff) == 79) {
          // Item 79 opens dialog 80 through showMenuItem; its answer returns through
          // dialogAnswered on a later update.
          transitionType = 2;

          showMenuItem(80, 0, true);
        }
      }

      updateState(true);
    }

    if (eventId == 2 && (needsRepaint || GameEngine.resumed)) {
      GameEngine.setColor(0);

      GameEngine.fillRect(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());

      if (!messageVisible) {
        drawItemList(GameEngine.graphics, -2147483393, -1);

        sprites[2].drawString(GameEngine.graphics, getStringById(43), GameEngine.getScreenWidth() >> 1, RightPanelLayout.panelInnerHeight + 20, 3);

        drawProgressBar(GameEngine.graphics, RightPanelLayout.panelHeight + (RightPanelLayout.panelTopY >> 1));

        GameEngine.setClip(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());
      }

      needsRepaint = false;
    }
  }

  public void runCreditsEvent(int eventId)
  {
    if (eventId == 0) {
      setItems(3, soundMenuItems, 7);

      setHighlight(2, 0, false);

      menuAnimStep = 1;
      menuAnimTime = 0L;

      needsRepaint = true;
    }

    if (eventId == 3) {
      savedMenuIndex[3] = menuIndex;
    }

    if (eventId == 1) {
      moveSelection();

      int key = GameEngine.getKeyAction();

      if (key != 18 && key != 5 && key != 11) {
        if (key == 19) {
          transitionType = 4;

          targetState = 8;
        }
      } else {
        // Item 18 turns sound on and plays entry 6 after a 500 ms sound delay; item 19 stops sound
        // and turns it off. Either choice, or back, returns to state 8.
        if ((menuItems[menuIndex] & 0xfffffff) == 18) {
          setNeedsRedraw(true);

          soundDelay = 500;

          stepEntity(0, 6, false, 0);
        } else if ((menuItems[menuIndex] & 0xfffffff) == 19) {
          updateSound();

          setNeedsRedraw(false);
        }

        transitionType = 4;

        targetState = 8;
      }

      updateState(true);
    }

    if (eventId == 2 && (needsRepaint || GameEngine.resumed)) {
      GameEngine.setColor(0);

      GameEngine.fillRect(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());

      drawItemList(GameEngine.graphics, -2147483393, -1);

      sprites[2].drawString(GameEngine.graphics, getStringById(13), GameEngine.getScreenWidth() >> 1, RightPanelLayout.panelInnerHeight + 20, 3);

      drawProgressBar(GameEngine.graphics, RightPanelLayout.panelHeight + (RightPanelLayout.panelTopY >> 1));

      GameEngine.setClip(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());

      needsRepaint = false;
    }
  }

  public void runGameEvent(int eventId)
  {
    if (eventId == 0) {
      // Entry from play states 19 or 21 remembers active music, then stops sound and opens a layer
      // of type 9.
      if (queryService(0) && (previousState == 19 || previousState == 21)) {
        musicWasPlaying = true;
        savedSoundId = checkServiceFlag(0);
      }

      updateSound();

      layerTypes[0] = 9;
      openPauseLayer();

      setHighlight(-1, -1, false);

      menuAnimStep = 1;
      menuAnimTime = 0L;

      if (previousState == 19 || previousState == 21) {
        byte status = layerTypes[layerIndex];
        short end = widgetData[status + 1];
        short type;

        // Walk the layer's widget records; each record's length depends on its type.
        for (int i = widgetData[status]; i < end; i += opcodeSizes[type]) {
          type = widgetData[i];

          if (type == 7 && type == 7) {
            // Each type-7 widget mirrors the record linked at i + 6: when that record's field 1 is
            // 0 the widget gets state 1, animation 12 and value field 13 copied into field 11;
            // otherwise state 0, animation 11 and field 12.
            if (widgetData[widgetData[i + 6] + 1] == 0) {
              widgetData[i + 1] = 1;
              widgetSprites[widgetData[i + 5]].setAnimation(12, -1);

              widgetData[widgetData[i + 6] + 11] = widgetData[widgetData[i + 6] + 13];
            } else {
              widgetData[i + 1] = 0;
              widgetSprites[widgetData[i + 5]].setAnimation(11, -1);

              widgetData[widgetData[i + 6] + 11] = widgetData[widgetData[i + 6] + 12];
            }
          }
        }

        firstWidget = widgetData[status];
      }
      resetState2();

      needsRepaint = true;
    }

    if (eventId == 3) {
      savedMenuIndex[4] = menuIndex;

      pauseMenuOpen = false;

      // Music is restarted with the saved id only when leaving back to play state 19 or 21.
      if (musicWasPlaying && (nextState == 19 || nextState == 21)) {
        stepEntity(0, savedSoundId, false, 0);
        musicWasPlaying = false;
      }

      resetTouchState();
    }

    if (eventId == 1) {
      if (dialogAnswered) {
        dialogAnswered = false;

        menuAnimTime = 0L;
        menuAnimStep = 1;

        // Answer 1 to dialog 210 leaves play for state 6 through scene 4, loading target 4 in mode
        // 0 or 6 in mode 1; answer 1 to dialog 25 exits the game.
        if (dialogId == 210 && dialogChoice == 1) {
          if (gameMode != 1) {
            loadTarget = 4;
          } else {
            loadTarget = 6;
          }

          targetState = 6;

          startScene(4);
          musicWasPlaying = false;
        }

        if (dialogId == 25 && dialogChoice == 1) {
          GameEngine.gameScreen.exitGame();
        }

        // Clearing focus and returning keeps the answering input from also acting on the overlay
        // in the same frame.
        focusedWidget = -1;

        return;
      }

      // Key 18 resumes the mode's play state with a 2500 ms resume delay, unless a forced repaint
      // is pending.
      if (GameEngine.getKeyAction() == 18 && !GameEngine.resumed) {
        if (gameMode != 1) {
          startScene(19);
        } else {
          startScene(21);
        }

        resumeDelay = 2500;
        gamePaused = false;

        GameEngine.resetKeys();
        return;
      }

      updateCursor();
    }

    if (eventId == 2) {
      if (needsRepaint) {
        redraw();
      }
      if (!messageVisible) {
        // The dark overlay is filled only on a full repaint, so it does not stack up on frames
        // that only lay out the items.
        if (needsRepaint) {
          GameEngine.setOverlayColor(-939524096);

          GameEngine.fillOverlay(GameEngine.graphics, 0, 0, ScreenSize.screenWidthValue, ScreenSize.screenHeightValue);
        }

        layoutItems();

        GameEngine.setClip(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());
      }

      needsRepaint = false;
    }
  }
}
