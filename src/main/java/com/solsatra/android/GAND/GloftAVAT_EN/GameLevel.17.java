/*
 * Static state and helpers for a touch-driven game screen: menu and dialog hit-testing with a
 * blink-then-confirm delay, layout positions taken from a sprite sheet, player movement that
 * collects overlapping objects, slope following on a 36-pixel tile grid, and integer math for
 * roots, distances, angles and colour blending. All state is static, so methods pass results
 * through fields. showMessage sets dialogId and dialogWidth, which updateMessageBox and
 * drawMenuButtons then read. slideAlongTile leaves a slope index in colorIndex, which
 * steerTowardTarget reads straight after each call. blinkTimer is shared by both menus and the
 * dialog as the confirm countdown.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

public class GameLevel extends GameEngine implements LeftPanelLayout, RightPanelLayout
{
  static int numScore;
  static int menuPage;
  static int dialogState;
  static int dialogWidth;
  static int menuEntryY;
  static int stageIndex;
  /**
   * Object records addressed by a base index: entries +3 to +6 are the collision rectangle read by
   * moveAndCollect, and +8 is the offset into animTable read by drawAnimFrame.
   */
  /**
   * Per-object hit counters indexed like collisionTable; moveAndCollect only reacts to an object
   * while its entry is zero or negative, so each object fires once until the entry is lowered
   * again.
   */
  public static byte[] hitFlags;
  static short[] poolLinks;
  static short[] nodePool;
  /**
   * Object records read by findObjectHit: +4 and +5 are the centre, +8 and +9 the width and
   * height.
   */
  /**
   * Per-animation records: +1 is the mode, +6 a fixed-point Y and +8 the frame counter that
   * drawAnimFrame advances.
   */
  static int missionCount;
  static int nodeCount;
  static int[] nodeOffsets;
  static short[] pathNodes;
  static short[] pathSteps;
  static int pathCursor;
  static int tipTimer;
  public static ImageSet backgroundCopy;
  public static ImageSet fontSprite;
  public static int fontAscent;
  public static int fontLineHeight;
  public static int titleBarY2;
  public static int boxX;
  public static int boxWidth;
  static String titleText;
  /**
   * Reveal width in 300ths of the screen width: drawMenuButtons clips to width*panelX/300,
   * centred, so 300 shows the full width and 150 the middle half.
   */
  static long panelX;
  public static int[] panelLayout;
  public static int[] buttonLayout;
  public static int[] arrowLayout;
  public static int[] iconLayout;
  public static int rightX;
  public static int bottomY;
  public static int panelTopOffset;
  public static int markerWidth;
  public static int markerHeight;
  public static int cornerY2;
  public static int buttonState;
  public static int buttonY;
  public static int[] currentCornerBox;
  public static int[] cornerBox;
  public static int[] sideBox;
  public static int[] cornerBoxPressed;
  public static int[] cornerBoxFocused;
  public static int[] topRightRect;
  public static int[] bottomLeftRect;
  public static int[] pressedRect;
  public static int[] releasedRect;
  public static int[] slotXs;
  public static int[] slotYs;
  public static int[] itemLayout;
  public static int[] labelLayout;
  public static byte alphaLevel2;
  static boolean menuVisible;
  static boolean hudVisible;
  /**
   * Bit 31 set marks an entry that cannot be selected; in screen state 11, low 28 bits equal to 14
   * suppress the key event on confirm.
   */
  static int[] menuItemFlags = new int[20];
  static final int[] exitTileIds = { 18, 19 };
  static final int[] doorTileIds = { 6, 7 };
  static final int[] slotStringIds = { 234, 235, 236, 237, 238, 239 };
  /**
   * Object base indices; moveAndCollect and findObjectHit scan the first count entries in this
   * order.
   */
  static byte[] levelOrder = { 0, 2, 1, 10, 4, 8, 6, 4, 3, 7, 5, 3, 9, 9, 1, 10 };
  static int[] touchRect = new int[4];
  public static final byte[] dirTable = { -1, 1, -1, -1, 3, 4, -1, 5 };
  public static int hintCount = 0;
  public static boolean exitUnlocked = false;
  public static boolean slotFourUnlocked = false;
  /**
   * Indices 12 to 23 hold the x,y pairs of the six touch slots used by handleSlotTouch.
   */
  public static int[] slotPositions;
  static boolean bonusFinalized;
  public static int introFrame;
  /**
   * Confirm countdown: set to 10 on a press, it drops by one per update while the highlight
   * blinks, the action fires when it reaches 0, and -1 then stops further ticks until a new press.
   */
  public static int actionDelay;
  public static int lastSelected;
  
  /**
   * Hit-tests the pointer against the menu in screen states 10 and 11 and runs the
   * blink-then-confirm sequence; any other state does nothing.
   */
  public static void updateSelection()
  {
    int hovered;
    int top;
    switch (screenState)
    {
    case 10: 
      // Rows are 69 pixels tall and centred on the panel midpoint: with 3 items, top = centre -
      // 2*34, then 40 more pixels up on the next step.
      top = RightPanelLayout.panelHeight + (RightPanelLayout.panelTopY >> 1) - (GameEngine.countItems(levelPhase, numScore) - 1) * 34;
      hovered = -1;
      
      top -= 40;
      if (isPointerActive())
      {
        hovered = 0;
        // Scans rows top to bottom; a break on the first overlapping row leaves its index, and
        // running past the last row leaves the item count, which is turned into -1.
        for (int rowY = top; hovered < GameEngine.countItems(levelPhase, numScore); rowY += 69)
        {
          if (isAreaOverlapping(0, rowY, ScreenSize.screenWidthValue, 69)) {
            break;
          }
          hovered++;
        }
        hovered = hovered == GameEngine.countItems(levelPhase, numScore) ? -1 : hovered;
      }
      // Disabled entries never take the highlight; adding scrollOffset turns the visible row into
      // a list index.
      if ((hovered >= 0) && ((menuItemFlags[hovered] & 0x80000000) != Integer.MIN_VALUE))
      {
        selectedIndex = (hovered + scrollOffset);
        actionDelay = 1;
      }
      // The two centred 150x60 buttons at y 80 and 410 take priority over the list and end this
      // update after raising hint 8 or 14.
      if (intersectsRect(ScreenSize.screenWidthValue - 150 >> 1, 80, 150, 60))
      {
        clearTouches();
        onHintTouch(8, 0);
        break;
      }
      if (intersectsRect(ScreenSize.screenWidthValue - 150 >> 1, 410, 150, 60))
      {
        clearTouches();
        onHintTouch(14, 0);
        break;
      }
      // A touch anywhere in the list block on a selectable entry starts the 10-tick confirm blink.
      if (intersectsRect(0, top, ScreenSize.screenWidthValue, GameEngine.countItems(levelPhase, numScore) * 69))
      {
        if ((menuItemFlags[selectedIndex] & 0x80000000) != Integer.MIN_VALUE)
        {
          clearTouches();
          blinkTimer = 10;
        }
      }
      // During the blink the entry is redrawn each tick; when the counter reaches 0 it is parked
      // at -1, hint 11 is raised and key event 6 is sent once.
      if (blinkTimer > 0)
      {
        drawMenuEntry(RightPanelLayout.panelHeight + (RightPanelLayout.panelTopY >> 1));
        blinkTimer -= 1;
        if (blinkTimer == 0)
        {
          blinkTimer = -1;
          clearTouches();
          onHintTouch(11, 0);
          sendKeyEvent(0, 6, false, 0);
        }
      }
      break;
    
    case 11: 
      hovered = -1;
      // This layout spaces rows 138 pixels apart and sits 69 pixels higher; each row's hit band is
      // 69 pixels tall, starting 40 above its step.
      top = RightPanelLayout.panelHeight + (RightPanelLayout.panelTopY >> 1) - (GameEngine.countItems(levelPhase, numScore) - 1) * 34 - 69;
      if (isPointerActive())
      {
        hovered = 0;
        for (int rowY = top; hovered < GameEngine.countItems(levelPhase, numScore); rowY += 138)
        {
          if (isAreaOverlapping(0, rowY - 40, ScreenSize.screenWidthValue, 69)) {
            break;
          }
          hovered++;
        }
        hovered = hovered == GameEngine.countItems(levelPhase, numScore) ? -1 : hovered;
      }
      // No scroll offset here, so the row index is used directly as the list index.
      if ((hovered >= 0) && ((menuItemFlags[hovered] & 0x80000000) != Integer.MIN_VALUE)) {
        selectedIndex = hovered;
      }
      if (intersectsRect(0, top, ScreenSize.screenWidthValue, GameEngine.countItems(levelPhase, numScore) * 138))
      {
        if ((menuItemFlags[selectedIndex] & 0x80000000) != Integer.MIN_VALUE)
        {
          clearTouches();
          blinkTimer = 10;
        }
      }
      if (blinkTimer > 0)
      {
        drawMenuEntry(RightPanelLayout.panelHeight + (RightPanelLayout.panelTopY >> 1) - 69);
        blinkTimer -= 1;
        if (blinkTimer == 0)
        {
          blinkTimer = -1;
          clearTouches();
          onHintTouch(11, 0);
          // Entries whose low 28 bits equal 14 confirm with hint 11 only, without the key event.
          if ((menuItemFlags[selectedIndex] & 0xFFFFFFF) != 14) {
            sendKeyEvent(0, 6, false, 0);
          }
        }
      }
      break;
    
    default: 
      break;
    }
  }
  
  /**
   * Draws the one or two choice labels of the current dialog, with a blinking highlight bar behind
   * the chosen row, inside a horizontally centred clip.
   */
  public static void drawMenuButtons()
  {
    int clipWidth = (int)(GameEngine.getScreenWidth() * panelX / 300L);
    GameEngine.setClip(GameEngine.getScreenWidth() - clipWidth >> 1, 0, clipWidth, GameEngine.getScreenHeight());
    
    // The text height plus 202 is halved and subtracted, then half the text height plus 61 is
    // added back, so the first row lands about 40 pixels above the half screen height whatever the
    // text height, matching the bands updateMessageBox tests.
    int y = RightPanelLayout.halfScreenHeight - (dialogWidth + 32 + 170 >> 1) + 16 + (dialogWidth >> 1) + 45;
    // Dialog 210 with no positive exitCode outside screen state 10 shows only the first choice,
    // moved down half a row (34) to stay centred; updateMessageBox uses the same offset.
    if ((dialogId == 210) && (exitCode <= 0) && (screenState != 10)) {
      y += 34;
    }
    hudWidgets[2].setText(getStringById(6));
    
    ImageSet.measureText();
    if (choiceIndex != 2)
    {
      int frame;
      if (ScreenSizeProbe.layoutType == 0) {
        frame = 87;
      } else if (ScreenSizeProbe.layoutType == 2) {
        frame = 90;
      } else {
        frame = 74;
      }
      // (blinkTimer >> 1) % 2 switches the bar between two adjacent frames every two ticks while
      // confirming; choiceIndex 1 puts it on the first row, 0 on the second, and 2 hides it.
      bannerImage.drawFrame(GameEngine.graphics, frame - (blinkTimer >> 1) % 2, 0, y + (choiceIndex == 1 ? 0 : 69), 0);
    }
    // Frame 4 draws the highlighted label and frame 1 the plain one.
    hudWidgets[2].setFrame(choiceIndex == 1 ? 4 : 1);
    hudWidgets[2].drawText(GameEngine.graphics, getStringById(choiceLabelA), GameEngine.getScreenWidth() >> 1, y, 3);
    y += 69;
    if ((dialogId != 210) || (exitCode > 0) || (screenState == 10))
    {
      hudWidgets[2].setFrame(choiceIndex == 0 ? 4 : 1);
      hudWidgets[2].drawText(GameEngine.graphics, getStringById(choiceLabelB), GameEngine.getScreenWidth() >> 1, y, 3);
    }
  }
  
  /**
   * Maps a pointer or touch over one of six slots to a selection: a new slot is selected and its
   * tip text set up, a tap also confirms it, and touching the slot that is already selected and
   * confirmed raises hint 11.
   */
  public static void handleSlotTouch()
  {
    // Action buttons take precedence over the slots.
    if (checkActionButtons()) {
      return;
    }
    int touched = -1;
    int temp = -30;
    for (int j = 0; j < 6; j++)
    {
      // Slots 0 to 2 are shifted 30 pixels left and slots 3 to 5 30 pixels right of their stored
      // x; each hit area is 60x60, centred on that point.
      if (j == 3) {
        temp = 30;
      }
      int x = slotPositions[(12 + j * 2)] + temp;
      int y = slotPositions[(13 + j * 2)];
      if ((isAreaOverlapping(x - 30, y - 30, 60, 60)) || (intersectsRect(x - 30, y - 30, 60, 60)))
      {
        // Slot 3 is skipped on levelIndex 1 once exitUnlocked is set, and slot 4 is skipped on
        // levels up to 2 until slotFourUnlocked; the last matching slot in scan order wins.
        if ((levelIndex != 1) || (j != 3) || (!exitUnlocked)) {
          if ((levelIndex > 2) || (j != 4) || (slotFourUnlocked)) {
            touched = j;
          }
        }
      }
    }
    if ((touched == lastSelected) && (touched == currentPathIndex)) {
      onHintTouch(11, 0);
    } else if (touched >= 0)
    {
      lastSelected = -1;
      currentPathIndex = touched;
      pendingValue = mapIndex(currentPathIndex);
      blinkPhase = 0;
      tipTimer = 2500;
      // The tip label starts at the right screen edge, and the tip timer restarts at 2500.
      labelX = ScreenSize.screenWidthValue;
      // Each slot owns three consecutive string ids from 254; with blinkPhase 0 the label is
      // string 251, a space, then string 254 + 3*slot, e.g. 260 for slot 2.
      int k = 254 + currentPathIndex * 3;
      String s1 = getStringById(251 + blinkPhase) + " " + getStringById(k);
      hudWidgets[1].setText(s1);
      offsetX = (28 + ImageSet.measureLine());
      // A tap confirms at once by recording lastSelected, so the next touch on the same slot takes
      // the hint-11 branch.
      if (isPointerTapped())
      {
        clearTouches();
        lastSelected = currentPathIndex;
        sendKeyEvent(0, 6, false, 0);
      }
    }
    if (touched != -1) {
      clearTouches();
    }
  }
  
  /**
   * Allocates every layout array at a fixed size, then loads the background sprites; the arrays
   * must exist before initBackgroundSprites writes into bottomLeftRect, topRightRect and the
   * corner boxes.
   */
  public static void initLayoutArrays()
  {
    clearTouches();
    
    panelLayout = new int[44];
    buttonLayout = new int[12];
    arrowLayout = new int[8];
    iconLayout = new int[12];
    currentCornerBox = new int[4];
    cornerBox = new int[4];
    sideBox = new int[4];
    cornerBoxPressed = new int[4];
    cornerBoxFocused = new int[4];
    topRightRect = new int[4];
    bottomLeftRect = new int[4];
    pressedRect = new int[4];
    releasedRect = new int[4];
    slotXs = new int[16];
    slotYs = new int[16];
    itemLayout = new int[28];
    labelLayout = new int[12];
    initBackgroundSprites();
  }
  
  /**
   * Loads the font and background sheet only while spriteSheet is null, and derives
   * screen-anchored positions from the sheet's regions; later calls only flush.
   */
  public static void initBackgroundSprites()
  {
    if (spriteSheet == null)
    {
      int[] markerRect = new int[4];
      GameEngine.loadResource("/25");
      fontSprite = loadDefaultSprite(1, 3, true, true);
      // Font width and height come from frame 0; titleBarY2 starts one line height above the top
      // edge.
      fontAscent = fontSprite.getWidth(0);
      fontLineHeight = fontSprite.getHeight(0);
      titleBarY2 = -fontLineHeight;
      spriteSheet = loadDefaultSprite(0, 2, false, false);
      spriteSheet.setLayer(0);
      spriteSheet.setLayerRect(0, 0, -1, -1);
      spriteSheet.setLayer(1);
      spriteSheet.setLayerRect(1, 0, 11, -1);
      
      spriteSheet.fillLayerInfo(0, 0, markerRect, 0);
      spriteSheet.fillLayerInfo(0, 1, bottomLeftRect, 0);
      spriteSheet.fillLayerInfo(4, 0, topRightRect, 0);
      // The top-right rectangle keeps its measured size but is pinned to the top-right corner, and
      // the bottom-left one to the bottom-left corner.
      topRightRect[0] = (ScreenSize.screenWidthValue - topRightRect[2]);
      topRightRect[1] = 0;
      bottomLeftRect[0] = 0;
      bottomLeftRect[1] = (ScreenSize.screenHeightValue - bottomLeftRect[3]);
      spriteSheet.resetLayers();
      
      // Region entries 0 and 1 are subtracted to anchor the marker at the bottom-left, and entries
      // 2 and 3 are added to get its far edges rightX and bottomY.
      int[] arrayOfInt = spriteSheet.getRegion(0);
      markerX = (0 - arrayOfInt[0]);
      markerY = (ScreenSize.screenHeightValue - arrayOfInt[1]);
      panelTopOffset = (ScreenSize.screenHeightValue - markerY);
      backgroundCopy = spriteSheet;
      rightX = (markerX + arrayOfInt[2]);
      bottomY = (markerY + arrayOfInt[3]);
      markerWidth = markerRect[2];
      markerHeight = markerRect[3];
      // The dead-zone point sits half a marker width and height inside those far edges.
      deadZoneX = (rightX - (markerWidth >> 1));
      deadZoneY = (bottomY - (markerHeight >> 1));
      arrayOfInt = spriteSheet.getRegion(2);
      // Box and side anchors are measured back from the right and bottom screen edges.
      boxX = (ScreenSize.screenWidthValue - arrayOfInt[0]);
      boxY = (ScreenSize.screenHeightValue - arrayOfInt[1]);
      arrayOfInt = spriteSheet.getRegion(12);
      boxWidth = (ScreenSize.screenWidthValue - arrayOfInt[0]);
      cornerY2 = (ScreenSize.screenHeightValue - arrayOfInt[1]);
      spriteSheet.computeCornerBox(cornerBox, 2, 0, boxX, boxY, alphaLevel2, 0, 0);
      
      // Subtracting the first pair from the second turns corner coordinates into width and height,
      // e.g. {10, 20, 60, 50} becomes {10, 20, 50, 30}.
      cornerBox[2] -= cornerBox[0];
      cornerBox[3] -= cornerBox[1];
      // currentCornerBox refers to the same array as cornerBox, so a change through either shows
      // in both.
      currentCornerBox = cornerBox;
      spriteSheet.computeCornerBox(sideBox, 12, 0, boxWidth, cornerY2, alphaLevel2, 0, 0);
      sideBox[2] -= sideBox[0];
      sideBox[3] -= sideBox[1];
      // The pressed and focused boxes use the same region and anchor and differ only in the third
      // argument (2 and 1 against 0).
      spriteSheet.computeCornerBox(cornerBoxPressed, 2, 2, boxX, boxY, alphaLevel2, 0, 0);
      cornerBoxPressed[2] -= cornerBoxPressed[0];
      cornerBoxPressed[3] -= cornerBoxPressed[1];
      spriteSheet.computeCornerBox(cornerBoxFocused, 2, 1, boxX, boxY, alphaLevel2, 0, 0);
      cornerBoxFocused[2] -= cornerBoxFocused[0];
      cornerBoxFocused[3] -= cornerBoxFocused[1];
      arrayOfInt = spriteSheet.getRegion(4);
      buttonState = (ScreenSize.screenWidthValue - arrayOfInt[0]);
      buttonY = (0 - arrayOfInt[1]);
    }
    GameEngine.flush();
  }
  
  /**
   * Per-update input for the message box: in dialog state 0 any tap dismisses it with hint 11;
   * otherwise the pointer picks between the rows drawn by drawMenuButtons and a touch starts the
   * confirm blink.
   */
  static void updateMessageBox()
  {
    if (dialogState == 0)
    {
      if (isPointerTapped())
      {
        clearTouches();
        onHintTouch(11, 0);
      }
    }
    else
    {
      hudWidgets[2].setText(getStringById(6));
      int textHeight = ImageSet.measureText();
      // Dialog 217 takes no choice input here.
      if (dialogId != 217)
      {
        if ((dialogId == 210) && (exitCode <= 0))
        {
          // Single-choice form: only the first band, half a row lower, can be hovered.
          if (isAreaOverlapping(0, RightPanelLayout.halfScreenHeight - (textHeight >> 1) - 6 + 34, ScreenSize.screenWidthValue, textHeight + 12))
          {
            choiceIndex = 1;
            bonusFinalized = true;
          }
        }
        else if (isAreaOverlapping(0, RightPanelLayout.halfScreenHeight - 40 - (textHeight >> 1) - 6, ScreenSize.screenWidthValue, textHeight + 12))
        {
          // Two-row form: this band selects choiceIndex 1 and the band 69 pixels lower selects 0;
          // each band is the text height plus 6 pixels above and below.
          choiceIndex = 1;
          bonusFinalized = true;
        }
        else if (isAreaOverlapping(0, RightPanelLayout.halfScreenHeight - 40 - (textHeight >> 1) - 6 + 69, ScreenSize.screenWidthValue, textHeight + 12))
        {
          choiceIndex = 0;
          bonusFinalized = true;
        }
        int top = RightPanelLayout.halfScreenHeight - 40 - (textHeight >> 1) - 6;
        textHeight += 12;
        // The touch area covers both bands and the gap, (h + 12) * 2 + 69 pixels tall, also in the
        // single-choice form.
        if (intersectsRect(0, top, ScreenSize.screenWidthValue, (textHeight << 1) + 69))
        {
          clearTouches();
          blinkTimer = 10;
        }
        // drawMenuButtons is called from here only while blinking, so the flicker shows during the
        // 10-tick countdown; at 0 hint 11 confirms the choice.
        if (blinkTimer > 0)
        {
          blinkTimer -= 1;
          drawMenuButtons();
          if (blinkTimer == 0)
          {
            onHintTouch(11, 0);
            blinkTimer = -1;
          }
        }
      }
    }
  }
  
  // Integer square root of dx*dx + dy*dy by Newton iterations.
  static int integerDistance(int dx, int dy)
  {
    int sq = dx * dx + dy * dy;
    if (sq == 0) {
      return 0;
    }
    // By operator precedence the first guess is (1 + sq) >> 1, and each step averages root and
    // sq/root; for dx 3, dy 4: sq 25, guesses 13, 7, 5, then 5 holds. dx*dx + dy*dy must stay
    // within int range.
    int root = 1 + sq / 1 >> 1;
    root = root + sq / root >> 1;
    root = root + sq / root >> 1;
    root = root + sq / root >> 1;
    root = root + sq / root >> 1;
    root = root + sq / root >> 1;
    root = root + sq / root >> 1;
    root = root + sq / root >> 1;
    root = root + sq / root >> 1;
    root = root + sq / root >> 1;
    root = root + sq / root >> 1;
    root = root + sq / root >> 1;
    root = root + sq / root >> 1;
    root = root + sq / root >> 1;
    root = root + sq / root >> 1;
    root = root + sq / root >> 1;
    return root;
  }
  
  static void clearRedrawFlag()
  {
    loaded = false;
  }
  
  /**
   * hudWidgets[1] and [2] are dereferenced without null checks in this class, so clearing them
   * must not come before those calls.
   */
  static void clearWidget(int index)
  {
    hudWidgets[index] = null;
  }
  
  /**
   * Scales in fixed point, where toFixed(1) stands for 1.0: passing toFixed(1) as scale stores x
   * and y unchanged into bonusCount and hitTop, and half of it halves them.
   */
  static void setScaledOffset(int x, int y, int scale)
  {
    bonusCount = (x * scale / GameEngine.toFixed(1));
    hitTop = (y * scale / GameEngine.toFixed(1));
  }
  
  /**
   * Moves the player to (x, y), keeping its box size, with the box offset by (dx, dy), then
   * collects every not-yet-hit object among the first count entries of spriteOrder whose collision
   * rectangle overlaps the new box.
   */
  public static void moveAndCollect(int x, int y, int dx, int dy, int count)
  {
    // Size is captured before the box is rewritten so it survives the move.
    int width = player.boundRight - player.boundLeft;
    int height = player.boundBottom - player.boundTop;
    player.posX = GameEngine.toFixed(x);
    player.posY = GameEngine.toFixed(y);
    player.boundLeft = (x + dx);
    player.boundTop = (y + dy);
    player.boundRight = (player.boundLeft + width);
    player.boundBottom = (player.boundTop + height);
    
    int eventHit = 0;
    for (int n = 0; n < count; n++)
    {
      short index = spriteOrder[n];
      if ((hitFlags[index] <= 0) && (rectsOverlap(collisionTable[(index + 3)], collisionTable[(index + 4)], collisionTable[(index + 5)], collisionTable[(index + 6)], x + dx, y + dy, width, height)))
      {
        // Both counters rise even when the trigger is suppressed, so the object still counts as
        // collected.
        byteBuffer[index] = ((byte)(byteBuffer[index] + 1));
        hitFlags[index] = ((byte)(hitFlags[index] + 1));
        // Triggers do not run while bossActive is set or while the player is in state 4.
        if ((!bossActive) && (player.state != 4)) {
          runTrigger(index);
        }
        if (getTriggerState(index) == 26) {
          eventHit = 1;
        }
      }
    }
    // hasEvents reflects only this call: true when an object newly hit here has trigger state 26,
    // otherwise cleared.
    if (eventHit != 0) {
      hasEvents = true;
    } else {
      hasEvents = false;
    }
  }
  
  /**
   * Draws the slot icon at the slot's bottom centre in camera space: frame 6 when the player's box
   * overlaps the slot and Actor.startX/startY equal that bottom centre in fixed point, frame 0
   * otherwise.
   */
  public static void drawSlotIcon(int x, int y, int w, int h, int camX, int camY)
  {
    ImageSet sprite = widgets[12];
    int left = player.boundLeft;
    int top = player.boundTop;
    int width = player.boundRight - player.boundLeft;
    int height = player.boundBottom - player.boundTop;
    int centerX = x + w / 2;
    int baseY = y + h;
    sprite.setFrame(0);
    if ((rectsOverlap(x, y, w, h, left, top, width, height)) && (Actor.startX == GameEngine.toFixed(centerX)) && (Actor.startY == GameEngine.toFixed(baseY))) {
      sprite.drawFrame(GameEngine.graphics, 6, centerX - camX, baseY - camY, 0);
    } else {
      sprite.drawFrame(GameEngine.graphics, 0, centerX - camX, baseY - camY, 0);
    }
  }
  
  /**
   * Keeps an actor on sloped ground: probes the tiles under its left and right box edges on a
   * 36-pixel grid, takes one ground height and slope index, and aligns its velocity with the
   * slope.
   */
  static void steerTowardTarget(Actor actor)
  {
    GameEngine.fromFixed(actor.posX);
    int footY = GameEngine.fromFixed(actor.posY);
    Actor.runStateUpdate(actor);
    int left = actor.boundLeft;
    int right = actor.boundRight;
    // Integer division rounds non-negative values down to the tile origin, e.g. 100 / 36 * 36 =
    // 72.
    int leftTile = left / 36 * 36;
    int rightTile = right / 36 * 36;
    int tileY = footY / 36 * 36;
    
    // colorIndex must be read straight after each slideAlongTile call, before the next call
    // overwrites it; -1 or less means no slope.
    int groundY = slideAlongTile(left, footY, leftTile, tileY);
    int slope = colorIndex;
    int rightGroundY = slideAlongTile(right, footY, rightTile, tileY);
    int rightSlope = colorIndex;
    // The right edge wins when it has a slope and either the left has none or the right ground y
    // is no greater than the left's.
    if (((groundY >= rightGroundY) || (slope <= -1)) && (rightSlope > -1))
    {
      slope = rightSlope;
      groundY = rightGroundY;
    }
    if (slope > -1)
    {
      // Slope velocity is speed times the sine and cosine of the slope index, scaled back from
      // fixed point; a facing other than 0 reverses it.
      actor.slopeVelX = GameEngine.fromFixed(actor.speed * GameEngine.sinTable(slope));
      actor.slopeVelY = GameEngine.fromFixed(actor.speed * GameEngine.cosTable(slope));
      // Velocity is redirected only for a moving actor with flag 1, never for the player in state
      // 7, and not while the player has flag 26.
      if ((actor.hasFlag(1)) && ((actor.velX != 0) || (actor.velY != 0)) && ((actor != player) || (actor.state != 7)) && (!player.hasFlag(26)))
      {
        if (actor.facing == 0)
        {
          actor.velX = actor.slopeVelX;
          actor.velY = actor.slopeVelY;
        }
        else
        {
          actor.velX = (-actor.slopeVelX);
          actor.velY = (-actor.slopeVelY);
        }
      }
      // Ground above the foot sets flag2 1 before any snap.
      if (groundY < footY) {
        actor.setFlag2(1);
      }
      if (actor.hasFlag(1))
      {
        actor.posY = GameEngine.toFixed(groundY);
        Actor.runStateUpdate(actor);
      }
    }
    else if (actor.hasFlag(1))
    {
      // With no slope in the foot's tile row, an actor with flag 1 probes the row below and is
      // always snapped to it.
      groundY = slideAlongTile(left, footY, leftTile, tileY + 36);
      slope = colorIndex;
      tileY += 36;
      rightGroundY = slideAlongTile(right, footY, rightTile, tileY);
      rightSlope = colorIndex;
      if (((groundY >= rightGroundY) || (slope <= -1)) && (rightSlope > -1))
      {
        groundY = rightGroundY;
        slope = rightSlope;
      }
      actor.slopeVelX = GameEngine.fromFixed(actor.speed * GameEngine.sinTable(slope));
      actor.slopeVelY = GameEngine.fromFixed(actor.speed * GameEngine.cosTable(slope));
      if (((actor.velX != 0) || (actor.velY != 0)) && ((actor != player) || (actor.state != 7))) {
        if (actor.facing == 0)
        {
          actor.velX = actor.slopeVelX;
          actor.velY = actor.slopeVelY;
        }
        else
        {
          actor.velX = (-actor.slopeVelX);
          actor.velY = (-actor.slopeVelY);
        }
      }
      actor.posY = GameEngine.toFixed(groundY);
      Actor.runStateUpdate(actor);
      // Actors with an attached index keep no vertical velocity after the snap.
      if (actor.entityIndex != -1) {
        actor.velY = 0;
      }
    }
  }
  
  /**
   * Tests the layer-3 view rectangle (origin from getLayerX/getLayerY(3), screen-sized) against
   * the given edges, converted to width and height, with rectsOverlap.
   */
  public static boolean isPointerInRect(int left, int top, int right, int bottom)
  {
    return rectsOverlap(SoundChannelManager.getLayerX(3), SoundChannelManager.getLayerY(3), GameEngine.getScreenWidth(), GameEngine.getScreenHeight(), left, top, right - left, bottom - top);
  }
  
  // Distance approximation without a square root.
  static int approxDistance(int dx, int dy)
  {
    int dist;
    if ((dx == 0) && (dy == 0))
    {
      dist = 0;
    }
    else
    {
      if (dx < 0) {
        dx = -dx;
      }
      if (dy < 0) {
        dy = -dy;
      }
      // Larger component plus the smaller squared over twice the larger: (3, 4) gives 4 + 9/8 = 5;
      // equal components give 1.5 times, e.g. (10, 10) gives 15. The zero case avoids a division
      // by zero.
      dist = dx > dy ? dx + dy * dy / (dx << 1) : dx * dx / (dy << 1) + dy;
    }
    return dist;
  }
  
  // Blends two RGB colours; alpha is a percentage of toColor.
  static int blendColor(int fromColor, int toColor, int alpha)
  {
    // Each channel moves alpha percent of the way from fromColor to toColor, so 0 returns
    // fromColor's RGB and 100 toColor's; black to 0xFF0000 at 50 gives red 127, i.e. 0x7F0000.
    // Bits above the low 24 are dropped.
    int k1 = (fromColor >> 16 & 0xFF) + ((toColor >> 16 & 0xFF) - (fromColor >> 16 & 0xFF)) * alpha / 100 & 0xFF;
    int j2 = (fromColor >> 8 & 0xFF) + ((toColor >> 8 & 0xFF) - (fromColor >> 8 & 0xFF)) * alpha / 100 & 0xFF;
    int i2 = (fromColor & 0xFF) + ((toColor & 0xFF) - (fromColor & 0xFF)) * alpha / 100 & 0xFF;
    return k1 << 16 | j2 << 8 | i2;
  }
  
  /**
   * Sets dualTouchEnabled and debug together; unlockInput clears both.
   */
  static void lockInput()
  {
    dualTouchEnabled = true;
    debug = true;
  }
  
  /**
   * Opens a message box: dialogState 0 makes updateMessageBox dismiss it on the next tap. Message
   * 231 has its ~ replaced by exitCode; the text is wrapped to secondaryX minus 20, and its
   * measured size goes to dialogWidth for drawMenuButtons' row placement.
   */
  static void showMessage(int messageId)
  {
    dialogState = 0;
    dialogId = messageId;
    levelName = getStringById(messageId);
    if (dialogId == 231) {
      levelName = replaceText(levelName, "~", "" + exitCode);
    }
    titleText = hudWidgets[2].wrapText(levelName, RightPanelLayout.secondaryX - 20);
    hudWidgets[2].setText(titleText);
    dialogWidth = ImageSet.measureText();
    bonusFinalized = true;
  }
  
  /**
   * Draws an object's animation from widgets[14] in layer-3 camera space, choosing the base and
   * overlay animations and the Y source from the mode at animTable[anim + 1].
   */
  static void drawAnimFrame(int objectIndex, int x, int y, int w, int h)
  {
    int camX = SoundChannelManager.getLayerX(3);
    int camY = SoundChannelManager.getLayerY(3);
    int anim = collisionTable[(objectIndex + 8)];
    ImageSet sprite = widgets[14];
    int mode = animTable[(anim + 1)];
    int drawY;
    int overlayAnim;
    int baseAnim;
    // Mode 1 draws base 2 at y; mode 2 draws base 3 at the stored fixed-point Y plus overlay 4 at
    // y; modes 3 and 4 draw base 1 or 5 at the stored Y; any other mode draws idle base 0 at y.
    if (mode == 1)
    {
      drawY = y;
      overlayAnim = -1;
      baseAnim = 2;
    }
    else if (mode == 2)
    {
      drawY = GameEngine.fromFixed(animTable[(anim + 6)]);
      baseAnim = 3;
      overlayAnim = 4;
    }
    else if (mode == 3)
    {
      drawY = GameEngine.fromFixed(animTable[(anim + 6)]);
      overlayAnim = -1;
      baseAnim = 1;
    }
    else if (mode == 4)
    {
      drawY = GameEngine.fromFixed(animTable[(anim + 6)]);
      overlayAnim = -1;
      baseAnim = 5;
    }
    else
    {
      drawY = y;
      overlayAnim = -1;
      baseAnim = 0;
    }
    animTable[(anim + 8)] += 1;
    // The counter advances once per draw, and each frame shows for two draws: counter 7 with 3
    // frames gives 7 >> 1 = 3, 3 % 3 = 0.
    int frame = (animTable[(anim + 8)] >> 1) % sprite.getFrameCount(baseAnim);
    int overlayFrame;
    if (overlayAnim != -1) {
      overlayFrame = (animTable[(anim + 8)] >> 1) % sprite.getFrameCount(overlayAnim);
    } else {
      overlayFrame = -1;
    }
    // A one-shot animation returns to the idle mode after its last frame.
    if ((mode == 4) && (frame == sprite.getFrameCount(baseAnim) - 1))
    {
      animTable[(anim + 8)] = 0;
      animTable[(anim + 1)] = 0;
    }
    sprite.drawAnimationFrame(GameEngine.graphics, baseAnim, frame, x - camX, drawY - camY, 0);
    if (overlayFrame != -1) {
      sprite.drawAnimationFrame(GameEngine.graphics, overlayAnim, overlayFrame, x - camX, y - camY, 0);
    }
  }
  
  /**
   * Draws frame 0 of animation 4 at the slot's bottom centre, shifted by the camera.
   */
  public static void drawSlotMarker(int x, int y, int w, int h, int camX, int camY)
  {
    ImageSet sprite = widgets[12];
    int centerX = x + w / 2;
    sprite.setFrame(1);
    sprite.drawAnimationFrame(GameEngine.graphics, 4, 0, centerX - camX, y + h - camY, 0);
  }
  
  // Snaps a falling actor onto the top of the tile below it, unless that spot is blocked.
  static void retreatSprite(Actor actor)
  {
    Actor.runStateUpdate(actor);
    // Applies only to actors in the air or in a special pose that are not rising.
    if (((!actor.onGround) || (actor.hasSpecialPose())) && (actor.velY >= 0))
    {
      int savedY = actor.posY;
      // Lifts the actor by how far its box bottom has sunk into its 36-pixel tile, plus one:
      // bottom 100 gives 100 - 72 + 1 = 29, so the bottom ends at 71, one pixel above the tile top
      // at 72.
      actor.posY -= GameEngine.toFixed(actor.boundBottom - actor.boundBottom / 36 * 36 + 1);
      // If the lifted spot is blocked the saved Y is restored; otherwise the box is recomputed,
      // flag2 1 is set and falling stops.
      if (isPlayerBlocked(actor))
      {
        actor.posY = savedY;
      }
      else
      {
        Actor.runStateUpdate(actor);
        actor.setFlag2(1);
        actor.velY = 0;
      }
    }
  }
  
  /**
   * Converts the edges to width and height and passes that rectangle first, then the layer-3 view
   * rectangle, to rectContains.
   */
  public static boolean isTouchingRectScreen(int left, int top, int right, int bottom)
  {
    return rectContains(left, top, right - left, bottom - top, SoundChannelManager.getLayerX(3), SoundChannelManager.getLayerY(3), GameEngine.getScreenWidth(), GameEngine.getScreenHeight());
  }
  
  // Approximate angle of the vector (x, y), scaled to the fixed-point full circle.
  static int computeAngle(int x, int y)
  {
    // After the final scaling fixedScale maps to 128, so quarter stands for 32 of the 256-unit
    // circle.
    int quarter = GameEngine.fixedScale >> 2;
    int threeQuarters = (quarter << 1) + quarter;
    int absY;
    if (y < 0) {
      absY = -y;
    } else {
      absY = y;
    }
    // Adding 1 to |y| keeps both denominators at least 1.
    absY++;
    int angle;
    if (x >= 0) {
      // For (0, 5): absY 6, angle = quarter + quarter, which scales to toFixed(64), a quarter
      // circle; large positive x gives near 0, and large negative x near 4*quarter, a half circle.
      angle = quarter - (x - absY) * quarter / (absY + x);
    } else {
      angle = threeQuarters - quarter * (x + absY) / (absY - x);
    }
    // Negative y negates the angle; the mask brings it back into range when toFixed(256) is a
    // power of two.
    return (y < 0 ? -angle : angle) * GameEngine.toFixed(128) / GameEngine.fixedScale & GameEngine.toFixed(256) - 1;
  }
  
  /**
   * Allocates a node holding key and value in nodePool, links it into list through nodeLinks, and
   * returns the new node's index.
   */
  static int insertNode(int list, int key, int value)
  {
    int node = allocateNode(nodePool, key, value);
    linkNode(nodePool, poolLinks, list, node);
    return node;
  }
  
  /**
   * Calls checkArea with 0 as the last argument.
   */
  static int checkAreaAt(int x, int y, int w, int h)
  {
    return checkArea(x, y, w, h, 0);
  }
  
  /**
   * Returns the first of the first count spriteOrder entries whose objectData rectangle, stored as
   * centre and size, overlaps the probe, or -1; the probe is the player's width by a quarter of
   * its height, placed at (x + dx, y + dy).
   */
  static int findObjectHit(int x, int y, int dx, int dy, int count)
  {
    int width = player.boundRight - player.boundLeft;
    int height = player.boundBottom - player.boundTop >> 2;
    for (int n = 0; n < count; n++)
    {
      short index = spriteOrder[n];
      short objWidth = objectData[(index + 8)];
      short objHeight = objectData[(index + 9)];
      if (rectsOverlap(objectData[(index + 4)] - objWidth / 2, objectData[(index + 5)] - objHeight / 2, objWidth, objHeight, x + dx, y + dy, width, height)) {
        return index;
      }
    }
    return -1;
  }
  
  static String getStringById(int id)
  {
    return GameEngine.getString(id);
  }
  
  static void unlockInput()
  {
    debug = false;
    dualTouchEnabled = false;
  }
}
