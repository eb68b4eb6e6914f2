/*
 * Holds the shared static state of a level screen, plus helpers that query its spatial grid,
 * format text, play cues, steer the camera and draw the HUD, menu, messages, bonus counter and
 * hint arrows. Grid queries write into the shared buffers activeIndices, objectPool and
 * visibleIndices, so each call overwrites the previous result and callers must read it before
 * querying again. Camera and actor positions are fixed point and are turned into pixels with
 * fromFixed before being given to layer 3 of SoundChannelManager. The drawing helpers subtract
 * that layer's scroll to get screen coordinates. initCamera must run before setViewport or any
 * drawing, since it allocates viewRect, baseViewRect and hudSprite.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

public class GameLevel extends GameEngine implements LeftPanelLayout, RightPanelLayout
{
	static int[] menuEntries;
	static int menuLabelId;
	static int menuSelection;
	static int menuScroll;
	static int menuEntryCount;
	static int menuVisibleRows;
	static boolean codeEntryActive;
	static int cameraMode;
	static int cameraTargetIndex;
	static Actor cameraTarget;
	static ImageSet hudSprite;
	/**
	 * Camera position in fixed point; initCamera converts it with fromFixed before setting the
	 * layer 3 offset.
	 */
	static int cameraY;
	static int viewCameraX;
	static int viewCameraY;
	static int cameraSpeedX;
	static int cameraSpeedY;
	/**
	 * Scrollable distance in fixed point: layer 3 size minus screen size, set by initCamera. When
	 * it is zero, placeEntity leaves that axis offset at 0.
	 */
	static int cameraRangeX;
	static int cameraRangeY;
	static int activeViewWidth;
	static int activeViewHeight;
	static int activeViewAnchor;
	static int activeViewFrame;
	/**
	 * Viewport as x, y, width, height. For frame 0 it is narrowed past the left button, while
	 * baseViewRect keeps the unadjusted copy.
	 */
	static int[] viewRect;
	static int[] baseViewRect;
	static int viewFrame;
	static int viewAnchor;
	static int messageState;
	static int messageTextId;
	static int messageX;
	static int messageY;
	static int messageDuration;
	static boolean messageBlocking;
	static int messageLineHeight;
	static int messageTimer;
	static boolean overlayVisible;
	static boolean tutorialCuePlayed;
	static int enteredCode;
	static int hintTextState;
	static int viewTransition;
	public static SoundChannelManager[] arrowSprites;
	/**
	 * Three ints per hint slot (x, y, text id), one group for each of the four arrowSprites slots.
	 */
	public static int[] arrowPos;
	/**
	 * Bit i is set when hint slot i was added with followPlayer.
	 */
	public static int arrowMask;
	/**
	 * Set to 10000 by resetCode; appendDigit reduces the code below it before appending a digit.
	 */
	static int codeModulus;
	static int cursorColumn;
	public static boolean digitsEntered;
	static int dialogFrame;
	static int tutorialStep;
	static int difficulty;
	/**
	 * Set during tutorial step 2 by collectEntities and then added to every later entity query
	 * result; nothing here clears it.
	 */
	static Actor pinnedEntity;
	public static boolean codeEntered;
	public static int fadeColor;
	static byte[] byteTable;
	static int layerOffsetX;
	static int layerOffsetY;
	static int layerIndex;
	static int[] layerTable;
	static int bonusMultiplier;
	static int streakCount;
	static int screenState;
	public static ImageSet hintButton;
	public static int pointerX;
	public static int pointerY;
	public static int pointerState;
	static ImageSet[] hud;
	static String messageWrapped;
	static long transitionTime;
	public static int[] actionRects;
	public static int panelOffset;
	public static int[] panelRects;
	public static int[] leftButtonRect;
	public static int hintOffsetY;
	static int questState;
	static boolean touchActive;
	static boolean waitingInput;
	static int inputDelay;
	/**
	 * A value of -1 hides the key and -2 draws a small triangle. For the left key, any other value
	 * is a string id drawn as its label.
	 */
	static int leftSoftKey = -1;
	static int rightSoftKey = -1;
	static boolean softKeysHighlighted = false;
	/**
	 * Remembered selection for each menu, indexed by the menu argument of setMenuSelection.
	 */
	static int[] savedSelections = new int[7];
	/**
	 * Copy of the menu entries. In drawMenu the top bit selects palette 2 and the low 28 bits give
	 * the string id.
	 */
	static int[] menuValues = new int[20];
	static final int[] PRIMARY_IDS = {18, 19};
	static final int[] SECONDARY_IDS = {18, 19};
	static final int[] PRIMARY_SINGLE_IDS = {78};
	static final int[] SECONDARY_SINGLE_IDS = {78};
	static final int[] GROUP_IDS = {60, 62, 68, 64, 65, 69, 67};
	static final int[] ALTERNATE_IDS = {18, 19};
	static final int[] LOW_IDS = {6, 7};
	/**
	 * Scratch list of grid cell offsets written by collectCells; each query overwrites it.
	 */
	static short[] activeIndices = new short[128];
	static short[] visibleIndices = new short[128];
	/**
	 * Result buffer of collectEntities, holding up to 64 actors.
	 */
	static Actor[] objectPool = new Actor[64];
	static int[] statusValues = new int[11];
	static final int[] DIRECTION_STEPS = {-1, 1, -1, -1, -1, -1, -1, -1};
	public static int verticalOffset = 0;
	public static boolean pendingRedraw = false;
	/**
	 * Indexed by tutorialStep minus one to find the cue sound of the current step.
	 */
	static int[] tutorialSounds;
	public static Image markerBuffer;
	public static final byte[] STATIC_DATA;
	public static int markerX;
	public static int markerY;
	public static int markerState;
	public static boolean exitRequested;
	public static boolean rewardPending;

	// grid layout: 4 header shorts, then 4 shorts per cell
	static int cellIndexAt(short grid[], int x, int y) {
		// Converts pixels to a row and a column, clamping each into the grid. Example: cells 16x16
		// and 10 columns, x=40, y=20 gives row 1 and column 2, so cell 12 and offset 52.
		y /= grid[1];
		int row = clamp(y, 0, grid[3] - 1);
		int cell = clamp(x / grid[0], 0, grid[2] - 1) + (grid[2] * row);
		return 4 + (cell * 4);
	}

	static int readHintRecord(final byte[] data, int baseOffset, int offsetY) {
		// A direction byte of 0 means a random value from randomRange(0, 3). Stored values 3 to 6
		// map to 1, 0, 2, 3, and anything else maps to -1.
		int direction = (data[baseOffset + 5] == 0 ? randomRange(0, 3) : data[baseOffset + 5]);

		switch(direction) {
		case 3:
			direction = 1;
			break;
		case 4:
			direction = 0;
			break;
		case 5:
			direction = 2;
			break;
		case 6:
			direction = 3;
			break;
		default:
			direction = -1;
		}
		// Counts every record read, whatever the difficulty.
		streakCount++;

		// Difficulty 1 uses the second-to-last sprite, other difficulties use sprite 10. The raw
		// direction byte is read again here, so a 0 byte draws a fresh random value independent of
		// the one mapped above.
		if (difficulty==1) {
			allocProjectile(0, readShort(data, baseOffset + 1), readShort(data, baseOffset + 3) + offsetY, sprites.length-2, (data[baseOffset + 5] == 0 ? randomRange(0, 3) : data[baseOffset + 5]),direction);
		} else {
			allocProjectile(0, readShort(data, baseOffset + 1), readShort(data, baseOffset + 3) + offsetY, 10, (data[baseOffset + 5] == 0 ? randomRange(0, 3) : data[baseOffset + 5]),direction);
		}
		// a record is 6 bytes long
		return 6;
	}

	static int collectCells(final short[] info, final int x1, final int y1, final int x2, final int y2) {
		final int cellW = info[0];
		final int cellH = info[1];
		int startX;
		int startY;
		int endX;
		int endY;
		// Orders the corners so startX is the smaller x; the y pair is swapped by the same test,
		// not by comparing y values.
		if (x1 > x2) {
			startX = x2;
			startY = y1;
			endX = x1;
			endY = y2;
		} else {
			startX = x1;
			startY = y2;
			endX = x2;
			endY = y1;
		}
		// Widens the query by two cells on every side, then clamps: minimums to the last valid
		// cell and maximums to the grid size, which is exclusive. Example: 32-pixel cells, 10x8
		// grid, x 100..150, y 40..70 gives columns 1 to 6 and rows 0 to 4.
		int cellX = startX / cellW - 2;
		final int cellY1 = startY / cellH - 2;
		final int cellX2 = endX / cellW + 2;
		final int cellY2 = endY / cellH + 2;
		final int columns = info[2];
		final int rows = info[3];
		final int minX = clamp(cellX, 0, columns - 1);
		final int minY = clamp(cellY1, 0, rows - 1);
		final int maxX = clamp(cellX2, 0, columns);
		final int maxY = clamp(cellY2, 0, rows);
		// Offset of the first scanned cell: 4 header shorts plus 4 shorts per cell, so column 1 of
		// row 0 starts at 8; stride moves down one row.
		int rowOffset = (minY * columns + minX) * 4 + 4;
		final int stride = columns * 4;
		int count = 0;
		for (int y = minY; y != maxY; y++) {
			int index = rowOffset;
			for (int x = minX; x != maxX; x++) {
				// The third short of a cell is its occupancy; only cells with a positive count are
				// listed.
				if (info[index + 2] > 0) {
					assertTrue(count < activeIndices.length, "Too many cells!");
					activeIndices[count++] = (short) index;
				}
				index += 4;
			}
			rowOffset += stride;
		}
		return count;
	}

	static int collectEntities(final short[] info, final int x1, final int y1, final int x2, final int y2, final Actor[] out) {
		int cellCount = collectCells(info, x1, y1, x2, y2);
		int count = 0;
		for (int i = 0; i < cellCount; ++i) {
			// The fourth short of a cell heads a chain of actor indices, linked through nextInCell
			// and ended by -1.
			int idx = info[activeIndices[i] + 3];
			while (idx != -1) {
				assertTrue(count < objectPool.length, "Too many entities!");
				Actor entity = Actor.actorList[idx];
				// During tutorial step 2, the first actor of kind 37 in state 9 found in range
				// becomes pinned.
				if(tutorialStep == 2 && entity.kind == 37 && pinnedEntity == null && entity.state == 9){
					pinnedEntity = entity;
				}
				objectPool[count++] = entity;
				idx = entity.nextInCell;
			}
		}
		// the pinned entity is always part of the result
		if(pinnedEntity != null){
			boolean foundPinned = false;
			for(int i = 0; i < count; i++){
				if(objectPool[i] == pinnedEntity){
					foundPinned = true;
					break;
				}
			}
			if(!foundPinned){
				objectPool[count++] = pinnedEntity;
			}
		}

		return count;
	}

	static int collectCellData(final short[] info, final int x1, final int y1, final int x2, final int y2, final short[] links) {
		final int cellCount = collectCells(info, x1, y1, x2, y2);
		int count = 0;
		for (int i = 0; i < cellCount; ++i) {
			// Walks the data chain of each occupied cell, which has the same head layout as the
			// entity chain but different links. Indices go into visibleIndices, at most 128.
			int idx = info[activeIndices[i] + 3];
			while (idx != -1) {
				if(count >= visibleIndices.length) {
					logError("PAUSE_EMU:cGame_Grid.h:277");
					System.getProperty("emu://pause");
				}
				assertTrue(count < visibleIndices.length, "Too many datas!");
				visibleIndices[count++] = (short) idx;
				// the next link is stored two entries after the data index
				idx = links[idx + 2];
			}
		}
		return count;
	}

	static ImageSet loadSprite(final int resId, final int mask, final int ox, final int oy, final boolean prep, final boolean useFrames) {
		ImageSet spr = new ImageSet();
		byte resData[] = loadResource(resId);
		// A missing or empty resource returns null, so callers must check the result.
		if(resData == null || resData.length == 0)
			spr = null;
		else {
			spr.readFromBytes(resData, 0);
			// Sprites with flag 0x20000000 skip all frame preparation.
			if((spr.flags & 0x20000000) == 0) {
				if (prep) {
					// Calls setFrameOption for every set bit of mask. Example: mask 5 prepares
					// frames 0 and 2.
					for (int i = 0; mask >> i != 0; ++i)
						if (((mask >> i) & 1) != 0)
							spr.setFrameOption(i, 0, -1, -1);
				}
				// Frames are cached only when both prep and useFrames are true.
				if (prep && useFrames)
					spr.cacheFrames();
			}
		}
		return spr;
	}

	static ImageSet loadDefaultSprite(final int resId, final int mask, final boolean prep, final boolean useFrames) {
		return loadSprite(resId, mask, 0, 0, prep, useFrames);
	}

	static String formatWithArg(final String pattern, final String arg) {
		return formatPattern(pattern, new String[]{arg});
	}

	public static String replaceText(String source, final String oldString, final String newString) {
		// Deletes every match first and records where each one started, using up to 15 slots that
		// end with -1. It then reinserts newString at those places.
		StringBuffer strB = new StringBuffer(source);
		final int delLen = oldString.length();
		int[] strIndex = new int[15];
		for (int i = 0; (strIndex[i] = strB.toString().indexOf(oldString)) != -1; i++)
			for (int k = 0; k < delLen; ++k)
				strB.deleteCharAt(strIndex[i]);
		// Each recorded position is relative to the text after deletion. The next one is therefore
		// moved by the length of every insertion made so far. Example: "a.b.c", "." to "--"
		// records 1 and 2, inserts at 1, then at 2+2=4, giving "a--b--c".
		for (int i = 0; strIndex[i] != -1; i++) {
			strB.insert(strIndex[i], newString);
			if (strIndex[i + 1] != -1)
				strIndex[i + 1] += newString.length() * (i + 1);
		}
		// With no match the original string object is returned.
		return (strIndex[0] == -1) ? source : strB.toString();
	}

	// replaces "%sN" (N = 0..9) with args[N]
	static String formatPattern(final String pattern, final String[] args) {
		// Example: "Hi %s0!" with args {"Bob"} finds '%' at 3, appends "Hi " and "Bob", resumes at
		// 6, then appends the rest "!".
		int j = 0;
		String fStr = "";
		if (pattern.indexOf('%') < 0) {
			fStr = pattern;
		} else {
			int i = 0;
			do {
				j = pattern.indexOf('%', j);
				if (j >= 0 && j != pattern.length() - 1) {
					// A '%' not followed by 's' is logged, but the digit check below still decides
					// whether it is replaced.
					if (pattern.charAt(j + 1) != 's')
						logError("Invalid string format pattern '" + pattern + "'");

					final int idx = pattern.charAt(j + 2) - 48;
					// A non-digit after "%s" leaves the text in place and the search moves one
					// character on; i stays put, so that text is copied later.
					if (idx >= 0 && idx <= 9) {
						String seg = fStr + pattern.substring(i, j);
						fStr = seg + args[idx];
						j = (i = j + 3);
					} else {
						++j;
					}
				} else {
					fStr += pattern.substring(i);
					j = -1;
				}
			} while (j >= 0);
		}
		return fStr;
	}

	static void resetCode() {
		enteredCode = 0;
		codeEntryActive = false;
		digitsEntered = false;
		codeEntered = false;
		// the entered code keeps at most five digits
		codeModulus = 1;
		for (int i = 1; i < 5; i++) {
			codeModulus *= 10;
		}
	}

	static void appendDigit(final int digit) {
		// Keeps the last four digits and then appends. Example: 12345 followed by 6 becomes 2345,
		// then 23456.
		enteredCode %= codeModulus;
		enteredCode = enteredCode * 10 + digit;
	}

	static void setMenuSelection(final int menu, final int visibleRows) {
		menuScroll = 0;
		menuVisibleRows = visibleRows;
		// A negative menu always starts at entry 0. A saved selection greater than the entry count
		// is reset to 0.
		menuSelection = menu < 0 ? 0 : savedSelections[menu];
		if (menuSelection > menuEntryCount) {
			menuSelection = 0;
		}
		// Scrolls so the selection sits on the last visible row. Example: 4 rows and selection 6
		// give scroll 3.
		if (menuSelection > menuVisibleRows - 1) {
			menuScroll = menuSelection - (menuVisibleRows - 1);
		}
	}

	static void placeEntity(final int groupId, final int x, final int y) {
		int ofsX = 0;
		int ofsY = 0;
		if (cameraRangeX != 0) {
			// Offset in proportion to how far layer 3 has scrolled across its range. Example:
			// layer X 100, x 50 and a 200-pixel range give 25.
			ofsX = (SoundChannelManager.getLayerX(3) * x) / fromFixed(cameraRangeX);
		}
		if (cameraRangeY != 0) {
			ofsY = (SoundChannelManager.getLayerY(3) * y) / fromFixed(cameraRangeY);
		}
		SoundChannelManager.setLayerOffset(groupId, ofsX, ofsY);
	}

    static void setViewport(final int frame, final int anchor, final int width, final int height) {
		viewWidth = width;
		viewHeight = height;
		viewFrame = frame;
		viewAnchor = anchor;
		// The requested view is always stored, but it is applied only when no view transition is
		// running (viewTransition is -1).
		if (viewTransition == -1) {
			activeViewFrame = frame;
			activeViewAnchor = anchor;
			activeViewWidth = width;
			activeViewHeight = height;
			// Reads the rectangle of module 0 of the given hudSprite frame, so hudSprite must
			// already be loaded.
			viewRect[0] = hudSprite.frameLeft(activeViewFrame, 0);
			viewRect[1] = hudSprite.frameTop(activeViewFrame, 0);
			viewRect[2] = hudSprite.frameWidth(activeViewFrame, 0);
			viewRect[3] = hudSprite.frameHeight(activeViewFrame, 0);
			System.arraycopy(viewRect, 0, baseViewRect, 0, 4);
			if (activeViewFrame == 0) {
				// Frame 0 starts right of the left button and ends 120 pixels before the right
				// screen edge.
				viewRect[0] = Math.max(leftButtonRect[0] + leftButtonRect[2], viewRect[0]);
				viewRect[2] = getScreenWidth() - 120 - viewRect[0];
			}
			// Snapshots the camera when the view is applied.
			viewCameraX = cameraX;
			viewCameraY = cameraY;
		}
	}

	static void addHint(final int hintId, final int x, final int y, final int type, final int direction, final int textId,
			final int buttonId) {
		new StringBuffer().append("cGame_Hints.h:314:\t-> add hint @ ").append(x).append(", ").append(y).toString();
		new StringBuffer().append("cGame_Hints.h:315:\t-> type \t\t= ").append(type).toString();
		new StringBuffer().append("cGame_Hints.h:316:\t-> direction \t= ").append(direction).toString();
		new StringBuffer().append("cGame_Hints.h:317:\t-> text \t\t= ").append(textId).toString();
		new StringBuffer().append("cGame_Hints.h:318:\t-> button \t\t= ").append(buttonId).toString();
		// Type -1 removes by button id when one is given, otherwise by text id; 0 adds a helper, 1
		// an animated hint, 2 activates the hint by id.
		switch (type) {
		case -1: {
			if (buttonId != -1) {
				releaseBinding(buttonId);
				break;
			}
            if (textId != -1) {
                removeHelper(textId);
            }
            break;
		}
        case 0: {
            addHelper(x, y, 0, direction, textId);
            break;
        }
        case 1: {
            addAnimHint(buttonId, textId, x, y, false);
            break;
        }
		case 2: {
			activateHint(hintId);
			break;
		}
		default:
			break;
		}
	}

	public static void addAnimHint(final int anim, final int textId, final int posX, final int posY, final boolean followPlayer) {
		int i = 0;
		if(arrowSprites == null)
			return;
		// An animation already shown in any slot is not added twice.
		for (i = 0; i < 4; ++i) {
			if (arrowSprites[i].getSequence() == anim) {
				return;
			}
		}
		SoundChannelManager.getLayerX(3);
		SoundChannelManager.getLayerY(3);
		// Takes the first slot whose sequence is -1. When all four are busy, the hint is dropped.
		for (i = 0; i < 4; ++i) {
			if (arrowSprites[i].getSequence() != -1) {
				continue;
			}
			new StringBuffer().append("cGame_Hints.h:60:ADD HINT @ ").append(i).toString();
			new StringBuffer().append("cGame_Hints.h:61:\tanim\t= ").append(anim).toString();
			new StringBuffer().append("cGame_Hints.h:62:\tposX_\t= ").append(posX).toString();
			new StringBuffer().append("cGame_Hints.h:63:\tposY_\t= ").append(posY).toString();
			new StringBuffer().append("cGame_Hints.h:64:\ttext\t= ").append(textId).toString();
			new StringBuffer().append("cGame_Hints.h:65:\tfollowPlayer_ = ").append(followPlayer).toString();
			arrowSprites[i].setSequence(anim, -1);
			arrowPos[0 + i * 3] = posX;
			arrowPos[1 + i * 3] = posY;
			arrowPos[2 + i * 3] = textId;
			if (followPlayer) {
				arrowMask |= 1 << i;
				break;
			}
			arrowMask &= ~(1 << i);
			break;
		}
	}

	public static void updateHintTarget(final int x, final int y, final Actor actor) {}

	static void setHighlight(final int btn1, final int btn2, final boolean enable) {
		int highBtn = btn1;
		int lowBtn = btn2;
		boolean highlighted = enable;
		// Button ids 0 and 8 are treated as no key. btn1 goes to the right key and btn2 to the
		// left key.
		if (highBtn == 0 || highBtn == 8) {
			highBtn = -1;
		}
		if (lowBtn == 0 || lowBtn == 8) {
			lowBtn = -1;
		}
		leftSoftKey = lowBtn;
		rightSoftKey = highBtn;
		softKeysHighlighted = highlighted;
	}

	static void playSound(final int unused, int soundId, final boolean looping, final int intensity) {
		// Ids outside 0..39 are ignored, as is everything when sound is off.
		if (!isSoundEnabled() || soundId <= -1 || soundId >= 40) {
			return;
		}
		try {
			// Sound 14 is suppressed while the player's previous state is 11.
			if(soundId == 14 && player.prevState == 11) {
				return;
			}
			// the current tutorial cue is played only once
			if(tutorialCuePlayed && tutorialStep != 0 && soundId == tutorialSounds[tutorialStep-1]) {
				return;
			}
			else if(tutorialStep != 0 && soundId == tutorialSounds[tutorialStep-1]) {
				tutorialCuePlayed = true;
			}
			// Plays only on channel 0 and only when it is idle, so a cue arriving while it is busy
			// is dropped. looping passes 0 and otherwise 1. Any exception, for example from an
			// unset player or tutorialSounds, drops the sound.
			if (!isChannelBusy(0)) {
				prepareChannel(0);
				SoundChannelManager.enqueuePlay(0, soundId, looping ? 0 : 1, 100, 1);
			}
		} catch (Exception e) {}
	}

	static void showMessage(final int textId, final int duration, final boolean blocking, final int x, final int y) {
		messageState = 1;
		// The blocking flag is honoured only for text 217; every other message is non-blocking.
		if (textId != 217) {
			messageBlocking = false;
		} else {
			messageBlocking = blocking;
		}
		messageTextId = textId;
		messageX = x;
		messageY = y;
		messageText = getStringById(textId);
		messageDuration = duration;
		messageTimer = duration;
		// Text 211 gets its arguments filled in before wrapping.
		if (messageTextId == 211) {
			updateMessageArgs();
		}
		// Wraps to 20 pixels under the panel text width and takes the line height from that
		// wrapped text.
		messageWrapped = hud[2].wrapText(messageText, RightPanelLayout.secondaryX - 20);
		hud[2].setText(messageWrapped);
		messageLineHeight = ImageSet.getTextHeight();
		messageVisible = true;
	}

    static void drawSpriteFrame(final int groupId, final SoundChannelManager sprite, final int frameId, final int x, final int y, final int group, final int offset)
	{
		int offX = SoundChannelManager.getLayerX(3);
		int offY = SoundChannelManager.getLayerY(3);
		// Advances one animation frame every two ticks. Example: animTick 9 with 4 frames shows
		// frame 0.
		final int anim = (animTick >> 1) % sprite.frameCountOf(frameId);
		sprite.drawFrame(graphics, frameId, anim, x - offX, y - offY, 0);
	}

	static void initCamera(final int mode, final Actor target, final int x, final int y) {
		viewRect = new int[4];
		baseViewRect = new int[4];
		hudSprite = new ImageSet();
		resetCameraState();
		clearHints();
		// Loads the HUD sprite before setViewport, because setViewport reads its frame rectangles.
		openResourcePack("/8");
		byte[] data = loadResource(42);
		closeResourcePack();
		hudSprite.readFromBytes(data, 0);
		setViewport(0, 0, 2, 1);
		cameraTarget = null;
		cameraTargetIndex = -1;
		cameraX = 0;
		cameraY = 0;
		// The range is the layer size minus the screen size, stored in fixed point to match the
		// camera.
		cameraRangeX = toFixed(SoundChannelManager.getLayerWidth(3) - getScreenWidth());
		cameraRangeY = toFixed(SoundChannelManager.getLayerHeight(3) - getScreenHeight());
		cameraMode = mode;
		// Mode 0 centres on the target with zero speed; modes 1 and 3 start at the given pixel
		// position; any other mode keeps 0,0. All of them then set the layer offset below.
		switch (mode) {
		case 0:
			cameraTarget = target;
			viewCameraX = cameraX = cameraTarget.posX - toFixed(getScreenWidth() / 2);
			viewCameraY = cameraY = cameraTarget.posY - toFixed(getScreenHeight() / 2);
			cameraSpeedX = 0;
			cameraSpeedY = 0;
			SoundChannelManager.setLayerOffset(3, fromFixed(cameraX), fromFixed(cameraY));
			break;
		case 1:
		case 3:
			cameraX = toFixed(x);
			cameraY = toFixed(y);
			break;
		default:
			break;
		}
		SoundChannelManager.setLayerOffset(3, fromFixed(cameraX), fromFixed(cameraY));
	}

	static void setMenuEntries(final int menu, final int[] entries, final int visibleRows) {
		menuEntries = entries;
		menuEntryCount = entries.length;
		// Copies up to 20 entries and sets the count before setMenuSelection, which compares
		// against it.
		for (int i = 0; i < menuEntryCount; i++) {
			menuValues[i] = entries[i];
		}
		setMenuSelection(menu, visibleRows);
	}

	static void drawHud(final Graphics g) {
		if (hud[2] != null) {
			final int startY = getScreenHeight() - 10;
			hud[2].setPalette(0);

			if (leftSoftKey != -1) {
				if (leftSoftKey == -2) {
					setColor(0xFFFFFF);
					drawTriangle(0, startY + 1, 10, startY + 1, 5, startY + 10 - 1);
				} else {
					if (hintButton != null) {
						// While the pointer is over the action rectangle, the button uses frame 3,
						// otherwise frame 2. In tutorial step 3 on screen 23, pressing sets
						// rewardPending and the next frame without the press turns it into
						// exitRequested.
						if (isAreaOverlapping(actionRects[0], actionRects[1], actionRects[2], actionRects[3])) {
							hintButton.drawButton(g, 3, 0, getScreenHeight() - hintOffsetY, 0);
							if(screenState == 23 && tutorialStep == 3) {
								rewardPending = true;
							}
						} else {
							hintButton.drawButton(g, 2, 0, getScreenHeight() - hintOffsetY, 0);
							if(screenState == 23 && tutorialStep == 3 && rewardPending) {
								rewardPending = false;
								exitRequested = true;
							}
						}
					}
					hud[2].drawText(g, getStringById(leftSoftKey), 60, getScreenHeight() - 13, 33);
				}
			}
			// The right key draws only the -2 triangle; it never gets a text label.
			if (rightSoftKey != -1 && rightSoftKey == -2) {
				setColor(0xFFFFFF);
				drawTriangle(getScreenWidth() - 10 + 1, startY + 1,
						getScreenWidth() - 1, startY + 1,
						getScreenWidth() - 10 / 2 + 1, startY + 10 - 1);
			}
		}
	}

	static void drawMenu(final Graphics graphics, final int centerY) {
		// Centres the rows on centerY. Example: 3 rows at centerY 300 are drawn at 232, 301 and
		// 370, since rows are 69 apart.
		int rowY = centerY - (min(menuEntryCount, menuVisibleRows) - 1) * 34;
		int row = 0;
		while (row < min(menuEntryCount, menuVisibleRows)) {
			// The entry index wraps with the modulo, but selection is compared against the
			// unwrapped menuScroll + row.
			int entry = (menuScroll + row) % menuEntryCount;
			if (entry >= 0) {
				String label;
				if (menuEntries != null) {
					label = getStringById(menuValues[entry] & 0xfffffff);
				} else {
					// Without an entry list, each row shows the shared label plus its 1-based
					// number.
					label = getStringById(menuLabelId) + " " + (entry + 1);
				}
				hud[2].setText(label.toUpperCase());
				ImageSet.getTextWidth();
				int textHeight = ImageSet.getTextHeight();
				// entries with the top bit set use their own palette
				if ((menuValues[entry] & 0x80000000) == Integer.MIN_VALUE) {
					hud[2].setPalette(2);
				} else if (menuScroll + row == menuSelection) {
					hud[2].setPalette(4);
					if (hintButton != null) {
						hintButton.drawButton(graphics, 5, RightPanelLayout.panelCenterX + 87, rowY - (textHeight >> 1) - 6, 0);
					}
				} else {
					if (hintButton != null) {
						hintButton.drawButton(graphics, 4, RightPanelLayout.panelCenterX + 87, rowY - (textHeight >> 1) - 6, 0);
					}
					hud[2].setPalette(1);
				}
				hud[2].drawText(graphics, label.toUpperCase(), getScreenWidth() >> 1, rowY, 3);
			}
			row++;
			rowY += 69;
		}
	}

	static void drawTransition(final Graphics graphics, final int fillColor, final int borderColor) {
		// The reveal grows with transitionTime over 300 and is clipped around the centre. Example:
		// screen 480 and time 150 give width 240 from x 120. The clip is left set afterwards.
		int width = (int) (getScreenWidth() * transitionTime / 300L);
		setClip(getScreenWidth() - width >> 1, 0, width, getScreenHeight());
		setColor(fillColor);
		fillRect(RightPanelLayout.panelCenterX, RightPanelLayout.panelHeight, RightPanelLayout.panelX, RightPanelLayout.panelTopY);
		fillRect(RightPanelLayout.panelCenterX, RightPanelLayout.panelBottomY, RightPanelLayout.panelX, 40);
		setColor(borderColor);
		drawRect(RightPanelLayout.panelCenterX, RightPanelLayout.panelHeight, RightPanelLayout.panelX, RightPanelLayout.panelTopY);
		drawRect(RightPanelLayout.panelCenterX, RightPanelLayout.panelBottomY, RightPanelLayout.panelX, 40);
	}

	static void drawBonus(final SoundChannelManager sprite) {
		if (bonusTimer > 0) {
			int slide;
			// Slides out during the last 500 of the timer. slide is taken before frameTime is
			// subtracted.
			if (bonusTimer < 500) {
				slide = -(500 - bonusTimer);
			} else {
				slide = 0;
			}
			bonusTimer -= frameTime;
			ImageSet icon;
			if (difficulty != 1) {
				icon = sprites[10];
			} else {
				icon = sprites[sprites.length - 2];
			}
			// Anchors 0 and 1 place the icon, anchors 2 and 3 place the text; without them nothing
			// is drawn but the timer still runs down.
			int[] anchors = sprite.getAnchorPoints(9);
			if (anchors != null) {
				String text = "x" + bonusMultiplier;
				if (bonusTimer < 500) {
					hud[2].setText(text);
					// Scales the slide by the text width plus the text anchor x, so the whole
					// counter leaves the screen. Example: timer 250, width 30 and anchor 70 give
					// -250*100/500 = -50.
					slide = slide * (ImageSet.measuredWidth + anchors[2]) / 500;
				}
				icon.drawFrame(graphics, 0, animTick / 2 % icon.frameCountOf(0), anchors[0] + slide, anchors[1], 0);
				hud[2].setPalette(0);
				hud[2].drawText(graphics, text, anchors[2] + slide, anchors[3], 6);
			}
		}
	}

	static void computeBounds(final SoundChannelManager player, final int offsetX, final int offsetY, final int mode, final int[] bounds) {
		final ImageSet sprite = player.getSource();
		// Bounds are left untouched when no sequence or frame is set.
		if (player.getSequence() != -1 && player.getIndex() != -1) {
			sprite.prepareLayer(player.getSequence(), player.getIndex());
			int flags = sprite.getFrameFlags(player.getSequence(), player.getIndex());
			// Direction 2 ORs bit 0 into the frame flags before measuring.
			if (player.getDirection() == 2) {
				flags |= 1;
			}
			sprite.fillSpriteBounds(player.getSequence(), player.getIndex(), mode, bounds, flags);
			// Turns x, y, width, height into corner coordinates. Example: {5,10,20,30} with offset
			// 100,50 gives {105,60,125,90}.
			bounds[0] += offsetX;
			bounds[1] += offsetY;
			bounds[2] += bounds[0];
			bounds[3] += bounds[1];
		}
	}

	static void markEntity(final Actor actor) {
		int anchor;

		// Chooses the anchor value from the actor state; states not listed return without calling
		// tryGrabRope.
		if (actor.state == 5) {
			anchor = -6255;
		} else if (actor.state == 22 || actor.state == 17 || actor.state == 12
				|| actor.state == 13) {
			anchor = -4109;
		} else if (actor.state == 6) {
			anchor = -13;
		} else if (actor.state == 0) {
			anchor = -6255;
		} else if (actor.state == 10
				|| (actor.state == 20 || actor.state == 21) && Actor.targetIndex == -1
				|| actor.state == 7 || actor.state == 21 || actor.state == 9
				|| actor.state == 18 || actor.state == 16
				|| actor.state == 15 || actor.state == 32) {
			anchor = 0;
		} else {
			return;
		}
		tryGrabRope(actor, anchor);
	}

	public static void drawEntityMarker(final Actor actor, final int x, final int y, final int offX, final int offY) {
		// Draws into markerBuffer, filling 256x128 first, and restores the caller's graphics
		// context at the end.
		final Graphics tempGraphics = markerBuffer.getGraphics();
		final Graphics origGraphics = graphics;
		setGraphics(tempGraphics);
		tempGraphics.setColor(-65281);
		tempGraphics.fillRect(0, 0, 256, 128);
		// For the player, draws clipped regions at the same position four times: twice with the
		// first flag true, then twice with it false.
		if (actor == GameLevel.player) {
			drawClippedRegion(0, 0, fromFixed(actor.posX) - SoundChannelManager.getLayerX(3) - x, fromFixed(actor.posY
					) - SoundChannelManager.getLayerY(3) - y, true, false);
			drawClippedRegion(0, 0, fromFixed(actor.posX) - SoundChannelManager.getLayerX(3) - x, fromFixed(actor.posY
					) - SoundChannelManager.getLayerY(3) - y, true, false);
			drawClippedRegion(0, 0, fromFixed(actor.posX) - SoundChannelManager.getLayerX(3) - x, fromFixed(actor.posY
					) - SoundChannelManager.getLayerY(3) - y, false, false);
			drawClippedRegion(0, 0, fromFixed(actor.posX) - SoundChannelManager.getLayerX(3) - x, fromFixed(actor.posY
					) - SoundChannelManager.getLayerY(3) - y, false, false);
		}
		// Positions the sprite relative to the layer 3 scroll and the given x, y offset.
		actor.sprite.setPosition(fromFixed(actor.posX) - SoundChannelManager.getLayerX(3) - x, fromFixed(actor.posY) - SoundChannelManager.getLayerY(3) - y);
		actor.sprite.paint();
		setGraphics(origGraphics);
	}
}
