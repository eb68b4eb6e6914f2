/*
 * Level state lives entirely in static fields that the load, update and draw methods share.
 * startScene picks a load phase and step count and requests a full redraw. loadStage parses the
 * level pack, and loadLevelGraphics then joins the per-chunk tile data into back layer 1 and front
 * layer 3. After that, initMapGrid builds a 512-pixel cell grid over layer 3, loadObjects counts
 * object records and creates actors, and loadObjectsStep fills objectData one pack entry per call.
 * Once loading ends, updateGame runs every frame and calls startLevel the first time, while
 * drawHud2 paints the touch buttons from the same action state.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

// Drives a level: loads its layers, grid and objects, draws the HUD and runs
// the per-frame update.
public class GameLevel extends GameEngine implements GameListener, GameEventListener
{
  static int[] valueTable;


  static boolean delayTime;


  static int startX;

  static int startY;

  /**
   * Indices 0 to 3 are read by isHitboxAt as x offset, y offset, width and height of a box placed
   * relative to a fixed-point position.
   */
  static int[] hintTable;


  static short[] pendingObjects;

  static int dialogId;



  /**
   * Together with clipTop, clipRight and clipBottom, this holds the intersection written by
   * clipRectsOverlap; it is only complete when that call returned true.
   */

  static int clipTop;


  static int clipBottom;

  static int inputLimit;

  static short[] shortBuffer;

  static int[] intBuffer;

  /**
   * Objects are stored at a stride of 10 shorts, so an object index is an offset into this array.
   * Offsets 3 to 6 form the rectangle tested by killObjectsInRect, and startLevel negates offset 7
   * for objects whose type is negative.
   */

  public static short[] objectBackup;

  /**
   * Allocated with the same length as objectData, so it has one byte per short rather than one per
   * object; objectStates below follows the same rule.
   */
  public static byte[] objectFlags;

  public static byte[] objectStates;

  public static int gridColumns;


  /**
   * Spatial grid from buildGrid with 512 by 512 pixel cells, sized by initMapGrid and queried by
   * collectObjectsInRect.
   */
  public static short[] cellGrid;

  /**
   * One byte per front-layer tile, concatenated chunk by chunk. isPlayerBlocked treats the values
   * -1 and 68 as tiles with nothing to stand on.
   */

  static int layerCacheSize;


  public static short[] auxShorts;




  public static ImageSet[] tileSprites;

  public static int[] pendingOffsets;

  static int[] workBuffer;

  static int[] workIndices;

  static int pickupCount;

  static int[] lookupTable;

  static int[] touchStates;



  public static boolean eventWaiting;

  public static boolean eventsPending;


  static short[] eventLimits;

  static int eventProgress;

  static int eventStep;

  static int levelId;

  static boolean initialized;


  static int slowFactor;

  static boolean waitingForInput;

  static boolean timerFrozen;

  static int timeLeft;

  public static short[] platformData;



  public static int controlMode;

  static int viewX;

  static int viewY;

  static int viewMode;



  static byte[] scriptSteps;

  static int hintDelay;

  static boolean hudHidden;


  static int currentStage;


  static byte[] levelHeader;

  /**
   * Start position of each chunk inside tileTypes, measured in tiles. loadObjects and
   * loadObjectsStep turn it into a pixel y offset for that chunk's records.
   */
  static int[] chunkOffsets;

  static int chunkIndex;

  /**
   * Raw chunk arrays indexed by chunk number, then by section 0 to 6. loadLevelGraphics sets this
   * to null once it has copied the tile sections.
   */
  static byte[][][] levelChunks;

  static int tickAccumulator;


  /**
   * Eased toward targetScale by a quarter of the remaining gap on each frame in updateGame.
   */
  static int currentScale;

  static int targetScale;


  static boolean transitionActive;

  static int frontLayerHeight;

  static int backLayerHeight;

  static int hudSelection;

  static int pauseStart;

  public static ImageSet menuButtons;

  public static ImageSet touchButtons;

  public static ImageSet actionIcons;

  public static int primaryButtonX;

  public static int primaryButtonY;

  public static int secondaryButtonX;

  public static int secondaryButtonY;

  public static int tertiaryButtonX;



  static boolean pauseShown;


  static int elapsedSeconds;

  static long elapsedBase;

  public static long lastTime;

  public static int[] menuRects;

  public static int[] infoRects;

  public static int[] layoutValues;

  public static boolean actionAlt;

  public static int tertiaryButtonY;

  public static int hudButtonX;

  public static int hudButtonY;

  public static int[] hudButtonRect;

  public static int[] menuButtonPos;

  public static int[] infoButtonPos;

  public static byte hudAnchor;


  static int loadPhase;

  /**
   * Reset to 0 by startScene; loadStepCount, set in the same call, is the number of steps for the
   * chosen phase.
   */


  static int pendingCount;

  static boolean sceneLoading;

  static boolean sceneLoaded;

  static boolean needsUpdate;

  static boolean redrawHud;

  static boolean redrawBackground;

  static boolean redrawForeground;

  static int loadProgress;




  static final int[] exitIds = { 6, 7 };


  static boolean eventPending = false;




  /**
   * After collectObjectsInRect returns a count n, entries 0 to n-1 are read as objectData offsets,
   * so no more than 128 results can be held.
   */

  /**
   * Entries are read by index after collectEntities returns its count, so that count is used as an
   * upper bound into this 64-slot array.
   */



  public static boolean musicOn = false;

  public static boolean vibrateOn = false;

  public static boolean tipsOn = false;

  static final int halfScreenWidth2 = Actor.fallSpeed / 2;


  public static int bonusPoints;

  public static int totalPoints;


  static final int maxCount;




  /**
   * Write offset into objectData for loadObjectsStep. It advances by 10 for each object record,
   * which matches the stride of objectData.
   */
  static int recordOffset;

  static final int startPosition;

  public static boolean isDrawing;

  public static int cursorX;

  public static int cursorY;

  public static int cursorState;

  public static boolean controlsVisible;

  public static boolean altButtonMode;

  public static int holdCount;

  public static int actionType;

  public static int actionLock;

  /**
   * Horizontal pen position of the HUD text ticker; drawHud2 decrements it by one pixel on each
   * call.
   */
  public static int tickerX;

  public static boolean resumePending;

  /**
   * Either bound is inclusive. For example, clamp(15, 0, 10) returns 10 and clamp(-3, 0, 10)
   * returns 0. If min is greater than max, the min test is made first.
   */
  static final int clamp(int value, int min, int max)
  {
    return value < min ? min : value > max ? max : value;
  }

  /**
   * Restores the player's health to its maximum; when no player exists yet, only delayTime is set.
   */
  static void resumeGame()
  {
    GameLevel.delayTime = true;
    if (GameLevel.player != null)
      GameLevel.player.health = GameLevel.player.animEnd;
  }

  /**
   * Loading is split into steps, and each phase fixes how many there are. For example, phase 3
   * runs 83 steps and phase 5 runs 1000. Any phase not listed keeps the previous loadStepCount.
   */
  static void startScene(int phase)
  {
    GameLevel.sceneLoaded = false;
    GameLevel.sceneLoading = true;
    GameLevel.loadStepIndex = 0;
    GameLevel.loadPhase = phase;
    switch (GameLevel.loadPhase)
    {
    case 0:
      GameLevel.loadStepCount = 6;
      break;
    case 3:
      GameLevel.loadStepCount = 83;
      break;
    case 4:
      GameLevel.loadStepCount = 18;
      break;
    case 5:
      GameLevel.loadStepCount = 1000;
      // Phase 5 also restores the stage saved earlier in savedStage.
      GameLevel.currentStage = GameLevel.savedStage;
      break;
    case 6:
      GameLevel.loadStepCount = 10;
      break;
    default:
      break;
    }
    // All three layers are flagged so that the first frame after loading repaints the whole
    // screen.
    GameLevel.redrawBackground = true;
    GameLevel.redrawForeground = true;
    GameLevel.redrawHud = true;
  }

  /**
   * The grid query over the corner span (x, y) to (x+w, y+h) gives rough candidates. Each
   * candidate is then tested exactly: its type must match, and its stored rectangle must overlap
   * (x, y, w, h). Returns at once if objects have not been allocated by loadObjects yet.
   */
  public static void killObjectsInRect(int type, int x, int y, int w, int h)
  {
    if (GameLevel.objectData == null)
      return;
    SoundChannelManager.layerX(3);
    SoundChannelManager.layerY(3);
    int j = collectObjectsInRect(GameLevel.cellGrid, x, y, x + w, y + h, GameLevel.objectData);
    for (int k = 0; k < j; k++)
    {
      short index = GameLevel.visibleIndices[k];
      if ((objectType(index) == type) && (rectsOverlap(GameLevel.objectData[(index + 3)], GameLevel.objectData[(index + 4)], GameLevel.objectData[(index + 5)], GameLevel.objectData[(index + 6)], x, y, w, h)))
        killObject(index);
    }
  }

  /**
   * Draws frame 0 of sprite 27 with its anchor at the horizontal centre of the box's bottom edge,
   * shifted back by (dx, dy). For example, x=100, w=40, dx=8 gives an x of 112.
   */
  public static void drawCenteredSprite(int x, int y, int w, int h, int dx, int dy)
  {
    ImageSet sprite = GameLevel.sprites[27];
    int i = x + w / 2;
    sprite.drawFrame(GameEngine.graphics, 0, i - dx, y + h - dy, 0);
  }

  public static void drawHud2(Graphics graphics)
  {
    // Palette 0 is restored first so that the highlight palette from a previous frame does not
    // carry over to other buttons.
    GameLevel.touchButtons.setPalette(0);
    if (!GameLevel.dead)
      switch (GameLevel.screenState)
      {
      case 6:
        if (GameLevel.scriptSteps == null)
          break;
        // The current script step decides which menu buttons are shown. In each pair, the odd
        // frame is the variant drawn while its touch area is pressed.
        switch (GameLevel.scriptSteps[GameLevel.scriptPos])
        {
        case 1:
          if (GameLevel.hudSelection != findScriptTrigger(1))
            if (isAreaOverlapping(GameLevel.menuRects[36], GameLevel.menuRects[37], GameLevel.menuRects[38], GameLevel.menuRects[39]))
              GameLevel.menuButtons.drawFrame(graphics, 7, GameLevel.menuButtonPos[0], GameLevel.menuButtonPos[1], 0);
            else
              GameLevel.menuButtons.drawFrame(graphics, 6, GameLevel.menuButtonPos[0], GameLevel.menuButtonPos[1], 0);
          if (findNextEntry(GameLevel.scoreBase) != lookupEntry(GameLevel.scoreBase, 46))
            if (isAreaOverlapping(GameLevel.menuRects[40], GameLevel.menuRects[41], GameLevel.menuRects[42], GameLevel.menuRects[43]))
              GameLevel.menuButtons.drawFrame(graphics, 9, GameLevel.menuButtonPos[2], GameLevel.menuButtonPos[3], 0);
            else
              GameLevel.menuButtons.drawFrame(graphics, 8, GameLevel.menuButtonPos[2], GameLevel.menuButtonPos[3], 0);
          break;
        case 2:
        {
          if (isAreaOverlapping(GameLevel.infoRects[4], GameLevel.infoRects[5], GameLevel.infoRects[6], GameLevel.infoRects[7]))
            GameLevel.menuButtons.drawFrame(graphics, 13, GameLevel.infoButtonPos[2], GameLevel.infoButtonPos[3], 0);
          else
            GameLevel.menuButtons.drawFrame(graphics, 12, GameLevel.infoButtonPos[2], GameLevel.infoButtonPos[3], 0);
          if (isAreaOverlapping(GameLevel.infoRects[0], GameLevel.infoRects[1], GameLevel.infoRects[2], GameLevel.infoRects[3]))
            GameLevel.menuButtons.drawFrame(graphics, 11, GameLevel.infoButtonPos[0], GameLevel.infoButtonPos[1], 0);
          else
            GameLevel.menuButtons.drawFrame(graphics, 10, GameLevel.infoButtonPos[0], GameLevel.infoButtonPos[1], 0);
          // Scrolling text ticker along the bottom of the screen
          GameEngine.graphics.setClip(0, ScreenSize.screenHeightValue - 50, ScreenSize.screenWidthValue - GameLevel.layoutValues[6], 50);
          // The width must be measured before the wrap test below. For a text 200 pixels wide,
          // tickerX wraps back to the right edge once it has reached -200.
          GameLevel.fonts[2].measureText(getStringById(22));
          int j = ImageSet.lastTextWidth();
          GameLevel.fonts[2].drawString(GameEngine.graphics, getStringById(22), GameLevel.tickerX, ScreenSize.screenHeightValue - 10, 36);
          if (GameLevel.tickerX-- <= -j)
            GameLevel.tickerX = (ScreenSize.screenWidthValue - GameLevel.layoutValues[6]);
          // The full-screen clip is restored so that later drawing is not limited to the ticker
          // strip.
          GameEngine.graphics.setClip(0, 0, ScreenSize.screenWidthValue, ScreenSize.screenHeightValue);
          break;
        }
        default:
          break;
        }
        break;
      case 19:
      case 21:
        // While the game waits for input, neither the pause button nor the action buttons are
        // drawn.
        if (!GameLevel.waitingForInput)
        {
          if (isAreaOverlapping(GameLevel.hudButtonRect[0], GameLevel.hudButtonRect[1], GameLevel.hudButtonRect[2], GameLevel.hudButtonRect[3]))
            GameLevel.touchButtons.drawFrame(graphics, 5, GameLevel.hudButtonX, GameLevel.hudButtonY, GameLevel.hudAnchor);
          else
            GameLevel.touchButtons.drawFrame(graphics, 4, GameLevel.hudButtonX, GameLevel.hudButtonY, GameLevel.hudAnchor);
          // Action buttons are hidden during a boss, while the HUD is hidden, during a combo, and
          // when the player has flag 15 in control mode 1. Because this test dereferences player,
          // a player must exist in these screen states.
          if ((!GameLevel.bossActive) && (GameLevel.controlsVisible) && (!GameLevel.hudHidden) && (GameLevel.comboTimer <= 0)
              && ((!GameLevel.player.hasFlag(15)) || (GameLevel.controlMode != 1)))
          {
            // The primary button takes palette 1 unless the action is type 17 or 6, or actions are
            // locked.
            if ((GameLevel.actionType != 17) && (GameLevel.actionType != 6) && (GameLevel.actionLock == 0))
              GameLevel.touchButtons.setPalette(1);
            GameLevel.touchButtons.drawFrame(graphics, 0, GameLevel.primaryButtonX, GameLevel.primaryButtonY, GameLevel.hudAnchor);
            if (GameLevel.altButtonMode)
            {
              if (!GameLevel.isMuted)
                GameLevel.touchButtons.drawFrame(graphics, 12, GameLevel.tertiaryButtonX, GameLevel.tertiaryButtonY, GameLevel.hudAnchor);
            }
            else
              GameLevel.touchButtons.drawFrame(graphics, 2, GameLevel.secondaryButtonX, GameLevel.secondaryButtonY, GameLevel.hudAnchor);
            if (GameLevel.actionLock == 0)
            {
              GameLevel.touchButtons.setPalette(0);
              // The action type chooses which icon is drawn over which button. When actionAlt is
              // set, types 7 and 9 move their icon from the primary button to the secondary one.
              switch (GameLevel.actionType)
              {
              case 1:
                GameLevel.actionIcons.drawAnimFrame(graphics, 3, 2, GameLevel.secondaryButtonX, GameLevel.secondaryButtonY, GameLevel.hudAnchor, 0, 0);
                break;
              case 7:
                if (GameLevel.actionAlt)
                  GameLevel.actionIcons.drawAnimFrame(graphics, 3, 2, GameLevel.secondaryButtonX, GameLevel.secondaryButtonY, GameLevel.hudAnchor, 0, 0);
                else
                  GameLevel.actionIcons.drawAnimFrame(graphics, 1, 1, GameLevel.primaryButtonX, GameLevel.primaryButtonY, GameLevel.hudAnchor, 0, 0);
                break;
              case 8:
                GameLevel.actionIcons.drawAnimFrame(graphics, 1, 8, GameLevel.primaryButtonX, GameLevel.primaryButtonY, GameLevel.hudAnchor, 0, 0);
                break;
              case 9:
                if (GameLevel.actionAlt)
                  GameLevel.actionIcons.drawAnimFrame(graphics, 3, 2, GameLevel.secondaryButtonX, GameLevel.secondaryButtonY, GameLevel.hudAnchor, 0, 0);
                else
                  GameLevel.actionIcons.drawAnimFrame(graphics, 1, 2, GameLevel.primaryButtonX, GameLevel.primaryButtonY, GameLevel.hudAnchor, 0, 0);
                break;
              case 10:
                GameLevel.actionIcons.drawAnimFrame(graphics, 1, 0, GameLevel.primaryButtonX, GameLevel.primaryButtonY, GameLevel.hudAnchor, 0, 0);
                break;
              case 11:
                // In alternate button mode, type 11 draws frame 13 on the tertiary button instead
                // of an icon, and this is skipped while isMuted is set.
                if (GameLevel.altButtonMode)
                {
                  if (!GameLevel.isMuted)
                    GameLevel.touchButtons.drawFrame(graphics, 13, GameLevel.tertiaryButtonX, GameLevel.tertiaryButtonY, GameLevel.hudAnchor);
                  break;
                }
                GameLevel.actionIcons.drawAnimFrame(graphics, 3, 1, GameLevel.secondaryButtonX, GameLevel.secondaryButtonY, GameLevel.hudAnchor, 0, 0);
                break;
              case 12:
                GameLevel.actionIcons.drawAnimFrame(graphics, 1, 3, GameLevel.primaryButtonX, GameLevel.primaryButtonY, GameLevel.hudAnchor, 0, 0);
                break;
              case 13:
                GameLevel.actionIcons.drawAnimFrame(graphics, 1, 5, GameLevel.primaryButtonX, GameLevel.primaryButtonY, GameLevel.hudAnchor, 0, 0);
                break;
              case 14:
                GameLevel.actionIcons.drawAnimFrame(graphics, 1, 6, GameLevel.primaryButtonX, GameLevel.primaryButtonY, GameLevel.hudAnchor, 0, 0);
                break;
              case 15:
                GameLevel.actionIcons.drawAnimFrame(graphics, 1, 7, GameLevel.primaryButtonX, GameLevel.primaryButtonY, GameLevel.hudAnchor, 0, 0);
                break;
              default:
                break;
              }
            }
          }
        }
        break;
      default:
        break;
      }
  }

  /**
   * When the flag is true, the player is moved to a fixed position in fixed-point units; when it
   * is false, nothing changes.
   */
  public static void applyPlayerFlash(boolean flash)
  {
    if (flash)
    {
      GameLevel.player.posX = 1915648;
      GameLevel.player.posY = 59648;
    }
  }

  /**
   * x and y are in fixed point. Each corner is converted back to pixels separately, and the width
   * and height are taken as differences of those converted corners, so the tested box ends at the
   * same rounded edges as its corners. With no focusEntity, the result is always false.
   */
  static boolean isHitboxAt(int x, int y)
  {
    if (GameLevel.focusEntity == null)
      return false;
    int i = x + GameEngine.toFixed(GameLevel.hintTable[0]);
    int j = y + GameEngine.toFixed(GameLevel.hintTable[1]);
    int k = x + GameEngine.toFixed(GameLevel.hintTable[0] + GameLevel.hintTable[2]);
    int m = y + GameEngine.toFixed(GameLevel.hintTable[1] + GameLevel.hintTable[3]);
    return rectsOverlap(GameLevel.focusEntity.boundLeft, GameLevel.focusEntity.boundTop, GameLevel.focusEntity.boundRight - GameLevel.focusEntity.boundLeft, GameLevel.focusEntity.boundBottom - GameLevel.focusEntity.boundTop, GameEngine.fromFixed(i), GameEngine.fromFixed(j), GameEngine.fromFixed(k) - GameEngine.fromFixed(i), GameEngine.fromFixed(m) - GameEngine.fromFixed(j));
  }

  /**
   * Each pair is sorted into a high and a low end first, so the order of endpoints does not
   * matter. The test is inclusive, so touching ranges count. For example, (5, 1, 3, 8) gives [1,5]
   * and [3,8], and 5 lies in [3,8], so the result is true.
   */
  static boolean rangesOverlap(int a1, int a2, int b1, int b2)
  {
    int i;
    int j;
    if (a1 > a2)
    {
      i = a1;
      j = a2;
    }
    else
    {
      i = a2;
      j = a1;
    }
    int k;
    int m;
    if (b1 > b2)
    {
      k = b1;
      m = b2;
    }
    else
    {
      k = b2;
      m = b1;
    }
    return ((j >= m) && (j <= k)) || ((i >= m) && (i <= k)) || ((m >= j) && (m <= i));
  }

  /**
   * Corners are inclusive, and each rectangle must have x1 <= x2 and y1 <= y2. For a=(0,0,10,10)
   * and b=(5,5,20,20), the clip becomes left 5, right min(10,20)=10, top 5 and bottom 10. The x
   * clip fields are written before the y test, so they may change even when the result is false.
   */
  static boolean clipRectsOverlap(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2)
  {
    if (ax1 < bx1)
    {
      if (ax2 < bx1)
        return false;
      GameLevel.clipLeft = bx1;
      GameLevel.clipRight = GameEngine.minOf(ax2, bx2);
    }
    else
    {
      if (bx2 < ax1)
        return false;
      GameLevel.clipLeft = ax1;
      GameLevel.clipRight = GameEngine.minOf(bx2, ax2);
    }
    if (ay1 < by1)
    {
      if (ay2 < by1)
        return false;
      GameLevel.clipTop = by1;
      GameLevel.clipBottom = GameEngine.minOf(ay2, by2);
    }
    else
    {
      if (by2 < ay1)
        return false;
      GameLevel.clipTop = ay1;
      GameLevel.clipBottom = GameEngine.minOf(by2, ay2);
    }
    return true;
  }

  static boolean isPlayerBlocked(Actor actor)
  {
    GameEngine.fromFixed(actor.posX);
    // The box fields below are read only after this state update.
    Actor.runStateUpdate(actor);
    int i = actor.boundBottom;
    int j = actor.boundLeft;
    int k = actor.boundRight;
    // The tile indices under the bottom-left and bottom-right corners give the span, and the +1
    // makes the right end exclusive.
    int m = tileIndexForPixel(j, i);
    int n = tileIndexForPixel(k, i) + 1;
    int i1 = SoundChannelManager.layerColumns(3);
    int i2 = SoundChannelManager.layerRows(3);
    // Check the tile row just below the actor's feet
    m += i1;
    n += i1;
    // A row index past the last tile of layer 3 returns true without reading tileTypes.
    if (m >= i1 * i2)
      return true;
    // Any tile in the row other than -1 or 68 makes the result false.
    for (int i3 = m; i3 < n; i3++)
      if ((GameLevel.tileTypes[i3] != -1) && (GameLevel.tileTypes[i3] != 68))
        return false;
    // An actor riding a platform is judged by the frame bounds of platform sprite 30 at the
    // platform's stored position. The result is true once the actor's x lies outside that
    // horizontal span.
    if ((actor.hasFlag(14)) && (actor.platformIndex != -1))
    {
      GameLevel.sprites[30].getFrameBounds(Actor.hitBox, GameLevel.platformData[(actor.platformIndex + 7)], 0, GameLevel.platformData[(actor.platformIndex + 5)], GameLevel.platformData[(actor.platformIndex + 6)], 0);
      return (GameEngine.fromFixed(actor.posX) < Actor.hitBox[0]) || (GameEngine.fromFixed(actor.posX) > Actor.hitBox[2]);
    }
    // With no platform, the result is true only if the actor is not attached and no object is
    // active.
    return (actor.entityIndex == -1) && (GameLevel.activeObject == -1);
  }

  public static void initAudio()
  {
    // Sets up two channels, with channel 0 at volume 30 and channel 1 at volume 200.
    SoundChannelManager.initChannels(2);
    SoundChannelManager.setChannelVolume(0, 30);
    SoundChannelManager.setChannelVolume(1, 200);
  }

  public static void updateTouchHold()
  {
    // Each tap inside the 80 by 80 top-left square adds one to the count, and a touch from the
    // other pointer resets it. Touches are cleared in both cases.
    if (isRangeTouched(0, 0, 80, 80))
    {
      GameLevel.holdCount += 1;
      clearTouches();
    }
    else if (hasPointer1())
    {
      GameLevel.holdCount = 0;
      clearTouches();
    }
    // Eight counted taps reset the game, but only while inputLimit is nonzero.
    if ((GameLevel.holdCount >= 8) && (GameLevel.inputLimit != 0))
    {
      GameLevel.holdCount = 0;
      resetGame();
      clearTouches();
    }
  }

  static void loadLevelGraphics()
  {
    // Width and row count are read as shorts at offsets 0 and 2 of sections 1 (back) and 4 (front)
    // of the first chunk. Rows are multiplied by 36 to give pixel heights.
    short backWidth = GameEngine.readShort(GameLevel.levelChunks[(GameLevel.levelHeader[6])][1], 0);
    short frontWidth = GameEngine.readShort(GameLevel.levelChunks[(GameLevel.levelHeader[6])][4], 0);
    GameLevel.backLayerHeight = (GameEngine.readShort(GameLevel.levelChunks[(GameLevel.levelHeader[6])][1], 2) * 36);
    GameLevel.frontLayerHeight = (GameEngine.readShort(GameLevel.levelChunks[(GameLevel.levelHeader[6])][4], 2) * 36);
    int i1 = 0;
    int i2 = 0;
    int i3 = 0;
    // Sums the row counts of every chunk listed from header index 6 onward, so the layers stack
    // the chunks vertically. For example, two chunks with 10 and 12 front rows give i2=22 and the
    // count i3=2.
    for (int i4 = 6; i4 < GameLevel.levelHeader.length; i4++)
    {
      i1 = GameEngine.readShort(GameLevel.levelChunks[GameLevel.levelHeader[i4]][1], 2) + i1;
      i2 = GameEngine.readShort(GameLevel.levelChunks[GameLevel.levelHeader[i4]][4], 2) + i2;
      i3++;
    }
    GameLevel.chunkOffsets = new int[i3];
    byte[] backHeader = new byte[4];
    // Map arrays hold two bytes per tile, and flag arrays hold one.
    byte[] backMap = new byte[backWidth * i1 * 2];
    byte[] backFlags = new byte[backWidth * i2];
    byte[] frontHeader = new byte[4];
    byte[] frontMap = new byte[frontWidth * i2 * 2];
    byte[] frontFlags = new byte[frontWidth * i2];
    GameLevel.tileTypes = new byte[frontWidth * i2];
    int frontMapPos = 0;
    int i8 = 6;
    int backMapPos = 0;
    int backFlagsPos = 0;
    int tilePos = 0;
    int frontFlagsPos = 0;
    try
    {
      for (; i8 < GameLevel.levelHeader.length; i8++)
      {
        // Records where this chunk's tiles start, for example 0 for the first chunk and the first
        // chunk's section-0 length for the second.
        GameLevel.chunkOffsets[(i8 - 6)] = tilePos;
        GameEngine.copyBytes(GameLevel.levelChunks[(GameLevel.levelHeader[i8])][0], 0, GameLevel.tileTypes, tilePos, GameLevel.levelChunks[(GameLevel.levelHeader[i8])][0].length);
        tilePos += GameLevel.levelChunks[(GameLevel.levelHeader[i8])][0].length;
        GameEngine.copyBytes(GameLevel.levelChunks[(GameLevel.levelHeader[6])][2], 0, backMap, backMapPos, GameLevel.levelChunks[(GameLevel.levelHeader[6])][2].length);
        backMapPos += GameLevel.levelChunks[(GameLevel.levelHeader[i8])][2].length;
        GameEngine.copyBytes(GameLevel.levelChunks[(GameLevel.levelHeader[6])][3], 0, backFlags, backFlagsPos, GameLevel.levelChunks[(GameLevel.levelHeader[6])][3].length);
        backFlagsPos += GameLevel.levelChunks[(GameLevel.levelHeader[i8])][6].length;
        GameEngine.copyBytes(GameLevel.levelChunks[(GameLevel.levelHeader[i8])][5], 0, frontMap, frontMapPos, GameLevel.levelChunks[(GameLevel.levelHeader[i8])][5].length);
        frontMapPos += GameLevel.levelChunks[(GameLevel.levelHeader[i8])][5].length;
        GameEngine.copyBytes(GameLevel.levelChunks[(GameLevel.levelHeader[i8])][6], 0, frontFlags, frontFlagsPos, GameLevel.levelChunks[(GameLevel.levelHeader[i8])][6].length);
        frontFlagsPos += GameLevel.levelChunks[(GameLevel.levelHeader[i8])][6].length;
      }
    }
    catch (Exception ignored)
    {
    }
    // The raw chunks are dropped and memory is released after copying, so that the source and the
    // merged arrays are not kept at the same time while the layers are built.
    GameLevel.levelChunks = ((byte[][][] )null);
    GameEngine.releaseMemory();
    short s3 = (short) backWidth;
    try
    {
      // Each 4-byte layer header holds the width, then the total row count, as shorts.
      GameEngine.writeShort(backHeader, 0, s3);
      GameEngine.writeShort(backHeader, 2, (short) i1);
      GameEngine.writeShort(frontHeader, 0, (short) frontWidth);
      GameEngine.writeShort(frontHeader, 2, (short) i2);
    }
    catch (Exception ignored)
    {
    }
    // Layer 1 (back) uses the tile sprite chosen by header byte 3, and layer 3 (front) uses header
    // byte 4.
    SoundChannelManager.initLayer(1, backHeader, backMap, backFlags, GameLevel.tileSprites[GameLevel.levelHeader[3]], true, 16, 0, 0);
    SoundChannelManager.initLayer(3, frontHeader, frontMap, frontFlags, GameLevel.tileSprites[GameLevel.levelHeader[4]], false, 16, 0, 0);
    finishLayerSetup();
  }

  static void loadStage()
  {
    // Level 6 parses entry 0 of pack "/33"; every other level uses pack "/31". The pack is closed
    // right after parsing.
    if (GameLevel.levelId == 6)
      GameEngine.openPack("/33");
    else
      GameEngine.openPack("/31");
    parseLevelData(GameEngine.readPackEntry(0));
    GameEngine.closePack();
  }

  static void initMapGrid()
  {
    // The +1 covers the leftover part of a cell. For example, a layer 2000 pixels wide gives
    // 2000/512 = 3, plus 1, so 4 columns.
    GameLevel.gridColumns = (SoundChannelManager.layerWidth(3) / 512 + 1);
    GameLevel.gridRows = (SoundChannelManager.layerHeight(3) / 512 + 1);
    GameLevel.cellGrid = buildGrid(GameLevel.gridColumns, GameLevel.gridRows, 512, 512);
  }

  static void loadObjects()
  {
    int objectCount = 0;
    // Tiles per row in layer 3, with 36 pixels per tile.
    int i = SoundChannelManager.layerWidth(3) / 36;
    GameLevel.chunkIndex = 0;
    Actor.initActors();
    GameEngine.openPack(GameLevel.labels[(GameLevel.levelId + GameLevel.moveTable2[GameLevel.levelId])]);
    GameLevel.chunkIndex = 0;
    // Each pack entry after 0 is one chunk. A chunk may appear in several header slots, and each
    // slot is processed with its own offset.
    while (GameLevel.chunkIndex < GameLevel.levelHeader[1])
    {
      byte[] data = GameEngine.readPackEntry(GameLevel.chunkIndex + 1);
      for (int j = 6; j < GameLevel.levelHeader.length; j++)
      {
        int k = j - 6;
        if (GameLevel.levelHeader[j] != GameLevel.chunkIndex)
          continue;
        int n = 0;
        // Converts the slot's tile offset to a pixel y offset, multiplying before dividing. For
        // example, offset 500 with 50 tiles per row gives 500*36/50 = 360, which is ten rows down.
        int m = GameLevel.chunkOffsets[(j - 6)] * 36 / i;
        while (n < data.length)
        {
          // Record sizes are fixed by type: 18 bytes for an object (short 31), 12 for types 48 and
          // 57, 17 for type 46, and 15 for types 75 to 85. Any other type's length comes from
          // readHintRecord.
          if (GameEngine.readShort(data, n + 0) == 31)
          {
            // Object records are only counted here and read later
            objectCount++;
            n += 18;
            continue;
          }
          byte recordType = data[n];
          if (recordType == 48)
          {
            // The slot byte -1 means every slot; otherwise the record is loaded only for the
            // matching slot k.
            if ((data[(n + 8)] == -1) || (data[(n + 8)] == k))
            {
              Actor.loadActor(data, n);
              Actor.actorList[(Actor.actorCount - 1)].shiftY(m);
            }
            n += 12;
            continue;
          }
          if (recordType == 46)
          {
            if ((data[(n + 12)] == -1) || (data[(n + 12)] == k))
            {
              Actor.loadActor(data, n);
              Actor.actorList[(Actor.actorCount - 1)].setChunk(k);
            }
            n += 17;
            continue;
          }
          if (recordType == 57)
          {
            if ((data[(n + 8)] == -1) || (data[(n + 8)] == k))
            {
              Actor.loadActor(data, n);
              Actor actor = Actor.actorList[(Actor.actorCount - 1)];
              // Type 57 actors get the chunk offset in fixed point. Their start y is set to match,
              // and they are linked into the actor grid cell at their new position.
              actor.posY += GameEngine.toFixed(m);
              actor.startY = actor.posY;
              linkObject(Actor.actorGrid, actor, cellIndexAt(Actor.actorGrid, GameEngine.fromFixed(actor.posX), GameEngine.fromFixed(actor.posY)));
            }
            n += 12;
            continue;
          }
          if ((recordType >= 75) && (recordType <= 85))
          {
            if ((data[(n + 13)] == -1) || (data[(n + 13)] == k))
            {
              Actor.loadActor(data, n);
              Actor.actorList[(Actor.actorCount - 1)].setChunk(k);
            }
            n += 15;
            continue;
          }
          n += readHintRecord(data, n, m);
        }
      }
      GameLevel.chunkIndex += 1;
    }
    GameEngine.closePack();
    // Arrays are sized from the count just taken, at 10 shorts per object, so that loadObjectsStep
    // can fill them without growing them.
    GameLevel.objectData = new short[objectCount * 10];
    GameLevel.objectBackup = new short[objectCount * 10];
    GameLevel.pendingObjects = null;
    GameLevel.pendingOffsets = null;
    GameLevel.objectFlags = new byte[GameLevel.objectData.length];
    GameLevel.objectStates = new byte[GameLevel.objectData.length];
    GameLevel.chunkIndex = 0;
    // The player is created after the level actors, as type 47, and spawned at the centre.
    GameLevel.player = new Actor();
    GameLevel.player.kind = 47;
    GameLevel.player.spawnAtCenter(null, 0);
  }

  /**
   * Fills object records one pack entry per call, using the same slot offsets as loadObjects. It
   * expects the object pack to be open and chunkIndex to start at 0.
   */
  static void loadObjectsStep()
  {
    byte[] data = GameEngine.readPackEntry(GameLevel.chunkIndex + 1);
    int i = SoundChannelManager.layerWidth(3) / 36;
    for (int j = 6; j < GameLevel.levelHeader.length; j++)
    {
      if (GameLevel.levelHeader[j] != GameLevel.chunkIndex)
        continue;
      int k = GameLevel.chunkOffsets[(j - 6)] * 36 / i;
      int m = 0;
      while (m < data.length)
      {
        if (GameEngine.readShort(data, m + 0) == 31)
        {
          readObjectRecord(data, m, GameLevel.recordOffset, k, j - 6);
          m += 18;
          GameLevel.recordOffset += 10;
          continue;
        }
        // This pass only reads object records; all other records are skipped by their size.
        if (data[m] == 48)
        {
          m += 12;
          continue;
        }
        if ((data[m] < 75) || (data[m] > 85))
        {
          m += 17;
          continue;
        }
        m += 15;
      }
    }
    GameLevel.chunkIndex += 1;
    // After the last chunk, the pack is closed and both counters are reset to 0 for the next load.
    if (GameLevel.chunkIndex >= GameLevel.levelHeader[1])
    {
      GameEngine.closePack();
      GameLevel.chunkIndex = 0;
      GameLevel.recordOffset = 0;
    }
  }

  static void loadFrameData()
  {
    // Loads six objects from pack "/34", indexed 0 to 5.
    GameLevel.frameData2 = new byte[6][];
    GameEngine.openPack("/34");
    for (int i = 0; i < GameLevel.frameData2.length; i++)
      GameLevel.frameData2[i] = (byte[] )(byte[] )GameEngine.loadPackObject(i);
    GameEngine.closePack();
  }

  public static void startLevel()
  {
    // Runs once per level; updateGame calls it again until initialized has been set.
    if (!GameLevel.initialized)
    {
      GameLevel.initialized = true;
      GameLevel.frameCount = 0;
      GameLevel.tickAccumulator = 0;
      GameLevel.slowFactor = 0;
      // The scale starts already settled, because current and target are equal.
      GameLevel.currentScale = (GameLevel.targetScale = GameLevel.startPosition);
      GameLevel.scrollOffset = 0;
      GameLevel.scrollLimitX = GameLevel.frontLayerHeight;
      GameLevel.scrollLimitY = GameLevel.backLayerHeight;
      Actor.linkClockwise = 40;
      alignLayer(3, null, 0, GameEngine.fromFixed(Actor.groundLevel));
      placeEntity(3, SoundChannelManager.layerWidth(3) - GameEngine.viewportWidth(), SoundChannelManager.layerHeight(3) - GameEngine.viewportHeight());
      placeEntity(1, SoundChannelManager.layerWidth(1) - GameEngine.viewportWidth(), SoundChannelManager.layerHeight(1) - GameEngine.viewportHeight());
      SoundChannelManager.refreshLayer(1);
      SoundChannelManager.setLayerOrigin(3, GameEngine.fromFixed(GameLevel.startX), GameEngine.fromFixed(GameLevel.startY));
      Actor.tickActors();
      // Objects with a negative type get offset 7 negated, so 5 becomes -5.
      for (int i = 0; i < GameLevel.objectData.length; i += 10)
        if (objectType(i) < 0)
          GameLevel.objectData[(i + 7)] = (short) -GameLevel.objectData[(i + 7)];
      clearBlockFlags();
      GameLevel.hintDelay = 2500;
      GameLevel.hudHidden = false;
    }
  }

  public static void updateGame()
  {
    if (GameLevel.waitingForInput)
    {
      // Key 5 or 11 ends the wait and sends action 24.
      if ((GameEngine.lastKeyCode() == 5) || (GameEngine.lastKeyCode() == 11))
      {
        GameLevel.waitingForInput = false;
        onKeyAction(24);
      }
      int rate = 24;
      if (!GameLevel.timerFrozen)
      {
        // The timer only runs down once the grace period has passed
        int step = GameLevel.clockStamp - GameLevel.pauseStart < 2000 ? 0 : rate;
        // Drains 24 units per 1000 of frame time, using integer division. A frameTime of 50
        // removes 1, while a frameTime of 40 gives 960/1000 = 0.
        GameLevel.timeLeft -= step * GameEngine.frameTime / 1000;
      }
    }
    else
    {
      GameLevel.tickAccumulator += GameEngine.frameTime;
      // The accumulator returns to 0 once it reaches 66, so the debug branch below runs only on a
      // frame where it wrapped.
      if (GameLevel.tickAccumulator >= 66)
        GameLevel.tickAccumulator = 0;
      if ((GameLevel.debugEnabled2) && (GameLevel.tickAccumulator == 0))
      {
        GameLevel.debugEnabled2 = false;
        GameLevel.transitionActive = false;
        updateSound();
        onKeyAction(23);
      }
      else
      {
        int keyCode = GameEngine.lastKeyCode();
        // Keys 18 and 19, or back pressed while no pause is shown, open the pause once.
        if ((keyCode == 18) || (keyCode == 19) || ((GameEngine.resumed) && (!GameLevel.pauseShown)))
        {
          GameLevel.resumePending = false;
          GameLevel.pauseShown = true;
          onKeyAction(10);
        }
        // This divides the shared frame time, so every update called later in this frame runs
        // slower.
        if (GameLevel.slowFactor != 0)
          GameEngine.frameTime /= GameLevel.slowFactor;
        if (GameLevel.currentScale != GameLevel.targetScale)
          GameLevel.currentScale += GameLevel.targetScale - GameLevel.currentScale >> 2;
        // While the player is in state 34 or 4, or a boss is active, the HUD and moving actors are
        // not updated.
        if ((GameLevel.player.state != 34) && (GameLevel.player.state != 4) && (!GameLevel.bossActive))
        {
          updateHud();
          if (GameLevel.levelId != 6)
            GameLevel.scrollOffset = 0;
          Actor.updateMovingActors();
        }
        GameLevel.player.update();
        computeSpriteBox(GameLevel.player);
        if (!Actor.frozen)
          updateEntities2();
        if ((GameLevel.player.state != 34) && (GameLevel.player.state != 4))
          checkPickups();
        // Placed after the first frame's actor updates, so the level is set up once the player
        // exists.
        if (!GameLevel.initialized)
          startLevel();
        redrawIfPending();
        updateFade();
        updateEnemies();
        // Touch damage and events run only while the player is alive and active, its controller
        // stage is below 6 and no freeze is running.
        if ((GameLevel.player.state != 4) && (GameLevel.player.state != 34) && (GameLevel.player.controller.getStage() < 6) && (Actor.freezeTimer <= 0))
        {
          int j = collectEntities(Actor.actorGrid, SoundChannelManager.layerX(3), SoundChannelManager.layerY(3), SoundChannelManager.layerX(3), SoundChannelManager.layerY(3), Actor.actorList);
          for (int k = 0; k < j; k++)
          {
            Actor actor = GameLevel.objectPool[k];
            if ((actor.state != 4) && (actor.kind == 57))
            {
              Actor.runStateUpdate(actor);
              // Each actor's box is moved into screen space by subtracting the layer 3 origin
              // before it is compared with the player's box.
              if (rectsOverlap(actor.boundLeft - SoundChannelManager.layerX(3), actor.boundTop - SoundChannelManager.layerY(3), actor.boundRight - actor.boundLeft, actor.boundBottom - actor.boundTop, GameLevel.player.boundLeft, GameLevel.player.boundTop, GameLevel.player.boundRight - GameLevel.player.boundLeft, GameLevel.player.boundBottom - GameLevel.player.boundTop))
              {
                GameLevel.player.decrementActionTimer(9999);
                actor.destroy();
                // A hit ends the frame early, so events and dialog results wait until the next
                // frame.
                return;
              }
            }
          }
          updateEvents();
          // Keeps processing while events remain. During a wait, progress grows by eventStep on
          // each pass, and once it reaches eventLimits[0] event (8, 5) is queued and the wait and
          // lock are cleared.
          while (GameLevel.eventsPending)
          {
            updateEvents();
            if (GameLevel.eventWaiting)
            {
              GameLevel.eventProgress += GameLevel.eventStep;
              if (GameLevel.eventProgress >= GameLevel.eventLimits[0])
              {
                queueEvent(8, 5, false);
                GameLevel.eventWaiting = false;
                GameLevel.eventLocked = false;
              }
            }
            queueEvent(-1, -1, false);
          }
          if (GameLevel.isDrawing)
          {
            updateState(true);
            GameLevel.isDrawing = false;
          }
          // A pending result for dialog 218 resets the elapsed-time counter. Choice 1 sets muted,
          // and any other choice clears it.
          if ((GameLevel.eventPending) && (GameLevel.dialogId == 218))
          {
            GameLevel.eventPending = false;
            GameLevel.elapsedBase = 0L;
            GameLevel.elapsedSeconds = 1;
            if (GameLevel.choiceIndex == 1)
              GameLevel.isMuted = true;
            else
              GameLevel.isMuted = false;
          }
        }
      }
    }
  }
}
