/*
 * Draws a level's frame and turns touch input into game actions. render walks four layer groups
 * and, inside each group, the drawing steps switched on by bits in layerMasks2. It then paints a
 * white flash and the HUD panels on top. Touch handling reads shared static pointer slots that
 * hold -1000 when empty: pointer2X/pointer2Y track the current drag, and downX/cameraOffsetX track
 * the release point. resetPointers clears those slots once a touch has been consumed.
 * handleMenuTouch serves menu screens, handleActionButtons the two action buttons and
 * handleGameTouch play itself, and each ends by calling setAction with an action code and a second
 * argument.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

/**
 * All state is static, so every method reads and writes one shared set of fields with the rest of
 * the program.
 */
public class GameLevel extends FixedMath implements GameListener, GameEventListener {
	static boolean globalFlag;
	static int tickCount;
	static int cutsceneId;
	static boolean altFireEnabled;
	static int storedValue;
	static int storedIndex;
	static int counterValue;
	/**
	 * Zone records are addressed by offset; the entries at offset+3 to offset+6 are a rectangle's
	 * x, y, width and height in layer 3 coordinates.
	 */
	public static short[] zoneRects;
	public static byte[] zoneData;
	public static short[] zoneGrid;
	static int cycleCount;
	static int slotCount;
	static int slotLimit;
	static int[] slotTable;
	static short[] slotShorts;
	static int slotTotal;
	public static boolean confirmEnabled;
	public static boolean dialogOpen;
	public static boolean confirmRequested;
	static boolean messageShown;
	static int originX;
	static int originY;
	static short[] menuData;
	static byte[] menuIds;
	static int levelType;
	static boolean hasThirdOption;
	public static int bannerHalfWidth;
	public static int bannerHeight;
	public static int bannerState;
	public static int[] layoutA;
	public static int[] layoutB;
	public static int[] layoutD;
	public static int padCenterX;
	public static int padCenterY;
	public static int deadZoneX;
	public static int deadZoneY;
	public static int deadZoneWidth;
	public static int deadZoneHeight;
	public static boolean continuousMove;
	public static int[] pauseRects;
	public static int[] rectD;
	public static int[] backRects;
	public static int[] hitRectsB;
	public static int[] frameRectA;
	public static int[] frameRectB;
	public static int[] frameRectC;
	public static int[] frameRectD;
	static int stepValue;
	static boolean enabledFlag;
	/**
	 * -1 means the button is absent; handleActionButtons ignores a release on a button whose id is
	 * -1.
	 */
	static final int[] keyCodesB = { 18, 19 };
	static final int[] keyCodesF = { 78 };
	static boolean cutsceneActive = false;
	/**
	 * updateVisibleZones reads its first count entries as offsets into zoneRects, so at most 128
	 * zones can be listed.
	 */
	static short[] visibleZones = new short[128];
	/**
	 * Three quarters of the screen height, fixed when the class loads; for a 320-pixel screen it
	 * is 320 - 80 = 240.
	 */
	static final int cullLimit = Screen.screenHeightValue - Screen.screenHeightValue / 4;
	public static boolean advancedControls = false;
	public static boolean confirmAllowed;
	static int optionMode;
	static int[] layerMasks2;
	/**
	 * Every touch slot below uses -1000 as its no-pointer value, and the has... methods test for
	 * it.
	 */
	public static int lastPointerX;
	public static int lastPointerY;
	public static int pointer2X;
	public static int pointer2Y;
	/**
	 * downX and cameraOffsetX are used as an X,Y pair: hasPointer2 tests them, and the release
	 * branch of handleGameTouch takes its direction vector from them.
	 */
	public static int downX;
	public static int bannerTimer;
	public static boolean touchedTopHalf;
	public static boolean touchedBottomHalf;
	/**
	 * -1 when no action is set; it is compared before clearKeys so that a held direction does not
	 * clear keys on every frame.
	 */
	public static int currentAction;
	public static int actionMode;
	public static boolean moveBlocked;

	/**
	 * Draws one frame, or only the fade when inputMode is non-zero; the HUD panels always come
	 * last.
	 */
	public static void render() {
		// Nothing is drawn while nextStateRequest is 23.
		if (nextStateRequest != 23) {
			if (inputMode != 0) {
				drawFade();
				return;
			}
			// The layer 3 offsets are read once here and passed to drawOverlays, so the temporary
			// shift in case 2 does not reach them.
			int layerX = SoundChannelManager.getLayerX(3);
			int layerY = SoundChannelManager.getLayerY(3);
			noopUpdate();
			Actor.onTick2();
			// Groups 1 to 4 are drawn in order, and inside a group the steps follow ascending bit
			// order, so a later step paints over earlier ones.
			for (int j = 1; j <= 4; j++) {
				for (int k = 0; k < 11; k++) {
					// In level 6, groups 2 and 4 are skipped entirely.
					if ((layerMasks2[j] & 1 << k) != 0 && (currentLevel2 != 6 || (j != 2 && j != 4))) {
						switch (k) {
						case 2:
							// For level 6 with currentIndex 0, the layer 3 offset is shifted by
							// baseY - scrollLimitX for this draw only and restored right after, so
							// other steps see the normal offset.
							if (currentIndex == 0 && currentLevel2 == 6) {
								SoundChannelManager.setLayerOffset(3, toScreen(selectedIndex2), toScreen(currentIndex) + baseY - scrollLimitX);
							}
							SoundChannelManager.drawLayer(graphics, 0, 0, j);
							// Layer 0 is drawn together with group 3, except in level 6.
							if ((j == 3) && (currentLevel2 != 6)) {
								SoundChannelManager.drawLayer(graphics, 0, 0, 0);
							}
							if (currentIndex == 0 && currentLevel2 == 6) {
								SoundChannelManager.setLayerOffset(3, toScreen(selectedIndex2), toScreen(currentIndex));
							}
							break;
						case 7:
							// Group 4 uses broadcastExceptBoss in place of broadcastAll.
							if (j != 4)
								Actor.broadcastAll(j, 0, 0);
							else
								Actor.broadcastExceptBoss(j, 0, 0);
							break;
						case 5:
							drawOverlays(j, layerX, layerY);
							break;
						case 10:
							drawEntities();
							break;
						case 4:
							paintZone(j);
							break;
						case 0:
							setColor(1052688);
							fillRect(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());
							break;
						case 9:
							idle();
							player.resetState(0, 0);
							drawEnemies();
							updateEntities();
						}
					}
				}
			}
			// White flash that fades out over Actor.speedBase frames
			if (Actor.fadeActive) {
				// Alpha grows with scoreA: with speedBase 20 and scoreA 5 it is 0xFF*5/20 = 63;
				// speedBase must not be zero.
				setArgbColor((0xFF * (Actor.scoreA) / Actor.speedBase) << 24 | 0x00FFFFFF);
				fillArgbRect(graphics, 0, 0, Screen.screenWidthValue, Screen.screenHeightValue);
				graphics.setColor(255, 255, 255);
				graphics.fillRect(0, 0, Screen.screenWidthValue, Screen.screenHeightValue);
				player.resetState(0, 0);
				// One step per rendered frame. Once past speedBase the flash ends, the HUD is
				// reset, field 3 of each 14-int cellLists record (one per enemySprites entry) is
				// set to -1, and phase2 drops by one.
				Actor.scoreA++;
				if (Actor.scoreA > Actor.speedBase) {
					Actor.scoreA = 0;
					Actor.fadeActive = false;
					resetHud();
					int offset;
					for (int index = offset = 0; index < enemySprites.length; index++, offset += 14) {
						if (cellLists[offset + 3] != -1)
							cellLists[offset + 3] = -1;
					}
					Actor.phase2--;
				}
			}
			// The panels are drawn after the layers and the flash so they stay on top.
			drawLevelPanel();
			drawEventBars();
		}
	}

	/**
	 * Queries zoneGrid at the single screen-centre point, then runs processZone only on returned
	 * zones whose rectangle overlaps the visible screen in layer 3 coordinates. It does nothing
	 * while zoneRects is null.
	 */
	static void updateVisibleZones() {
		if (zoneRects != null) {
			int layerX = SoundChannelManager.getLayerX(3);
			int layerY = SoundChannelManager.getLayerY(3);
			// The query box is just the centre point: a layer at (100, 40) on a 480x320 screen
			// gives (340, 200).
			int centerX = layerX + Screen.screenWidthValue / 2;
			int centerY = layerY + Screen.screenHeightValue / 2;
			int count = queryZones(zoneGrid, centerX, centerY, centerX, centerY, zoneRects);
			for (int i = 0; i < count; i++) {
				short zone = visibleZones[i];
				if (rectsIntersect(zoneRects[zone + 3], zoneRects[zone + 4], zoneRects[zone + 5], zoneRects[zone + 6],
						layerX, layerY, Screen.screenWidthValue, Screen.screenHeightValue)) {
					processZone(zone);
				}
			}
		}
	}

	/**
	 * True while a pressed point is recorded.
	 */
	public static boolean hasPointer1() {
		return (pointerX != -1000 || pointerY != -1000);
	}

	/**
	 * True once a release point is recorded in downX/cameraOffsetX.
	 */
	public static boolean hasPointer2() {
		return (downX != -1000 || cameraOffsetX != -1000);
	}

	public static boolean hasDragPointer() {
		return pointer2X != -1000 || pointer2X != -1000;
	}

	/**
	 * Consumes the current touch. The press and release slots are always cleared, but the drag
	 * slots and pressed keys are cleared only when a release is pending, so a held drag survives
	 * until the finger lifts.
	 */
	public static void resetPointers() {
		if (hasPointer2()) {
			lastPointerX = -1000;
			lastPointerY = -1000;
			pointer2X = -1000;
			pointer2Y = -1000;
			clearKeys();
		}
		pointerX = -1000;
		pointerY = -1000;
		downX = -1000;
		cameraOffsetX = -1000;
	}

	/**
	 * Clears every slot and pressed key and forgets the current action; clearPointers below does
	 * the same but leaves the keys untouched.
	 */
	public static void resetAllPointers() {
		lastPointerX = -1000;
		lastPointerY = -1000;
		pointer2X = -1000;
		pointer2Y = -1000;
		clearKeys();
		pointerX = -1000;
		pointerY = -1000;
		downX = -1000;
		cameraOffsetX = -1000;
		currentAction = -1;
		actionMode = -1;
	}

	public static void clearPointers() {
		lastPointerX = -1000;
		lastPointerY = -1000;
		pointer2X = -1000;
		pointer2Y = -1000;
		pointerX = -1000;
		pointerY = -1000;
		downX = -1000;
		cameraOffsetX = -1000;
		currentAction = -1;
		actionMode = -1;
	}

	/**
	 * Routes touches for the menu layout given by menuIds[menuIndex]. Most layouts map a pressed
	 * or held row rectangle to a 1-based row and find the matching selectable entry in menuData.
	 * They then move the highlight to it and check release buttons that call setAction.
	 */
	public static void handleMenuTouch() {
		switch (menuIds[menuIndex]) {
		case 1: {
			int target = -1;
			for (int row = 0; row < 3; row++) {
				// Each row has a 4-int rectangle at row*4 and a second hit rectangle 16 ints
				// further on; a later matching row overrides an earlier one.
				int base = row << 2;
				if (isPressedIn(layoutA[base], layoutA[base + 1], layoutA[base + 2], layoutA[base + 3])
						|| isPressedIn(layoutA[base + 16], layoutA[base + 17], layoutA[base + 18], layoutA[base + 19])
						|| isHeldIn(layoutA[base], layoutA[base + 1], layoutA[base + 2], layoutA[base + 3])
						|| isHeldIn(layoutA[base + 16], layoutA[base + 17], layoutA[base + 18], layoutA[base + 19])) {
					target = row + 1;
				}
			}
			if (target > 0) {
				// Rows scrolled off the top are added back: scrollOffset -112 with row 2 gives
				// 112/56 + 2 = 4, the fourth selectable entry.
				int remaining = scrollOffset < 0 ? -(scrollOffset / 56) + target : target;
				byte menu = menuIds[menuIndex];
				// menuData[menu] and menuData[menu+1] give the start and end of the menu's
				// entries, and each entry is opcodeSizes[type] shorts long.
				short end = menuData[menu + 1];
				int item = menuData[menu];
				// Walk the menu entries to the one with the wanted ordinal among entries of type 7
				while (true) {
					if (item >= end) {
						// item becomes -1 when the menu holds fewer type 7 entries than requested.
						item = -1;
						break;
					}
					short entryType = menuData[item];
					if (entryType == 7) {
						remaining--;
					}
					if (remaining == 0) {
						break;
					}
					item += opcodeSizes[entryType];
				}
				// This break leaves the whole switch, so while the touched row is already selected
				// the release buttons below are not checked on that frame.
				if (item == selectedItem) {
					break;
				}
				setItemHighlight(selectedItem, 0);
				selectedItem = item;
				setItemHighlight(selectedItem, 1);
				onSelectionChanged();
			}
			// Only the first matching release button acts, since each branch breaks out.
			if (isReleasedIn(layoutA[32], layoutA[33], layoutA[34], layoutA[35])) {
				resetPointers();
				setAction(11, 0);
				break;
			}
			if (isReleasedIn(layoutA[36], layoutA[37], layoutA[38], layoutA[39])) {
				resetPointers();
				setAction(8, 0);
				break;
			}
			if (isReleasedIn(layoutA[40], layoutA[41], layoutA[42], layoutA[43])) {
				resetPointers();
				setAction(14, 0);
			}
			break;
		}
		case 2:
			if (isReleasedIn(layoutB[8], layoutB[9], layoutB[10], layoutB[11])) {
				resetPointers();
				setAction(11, 0);
				break;
			}
			if (isReleasedIn(layoutB[0], layoutB[1], layoutB[2], layoutB[3])) {
				resetPointers();
				setAction(10, 0);
				break;
			}
			if (isReleasedIn(layoutB[4], layoutB[5], layoutB[6], layoutB[7])) {
				resetPointers();
				setAction(12, 0);
			}
			break;
		case 4: {
			int target;
			// A row counts only if the press also lies inside the rectangle at layoutD[8..11],
			// whose release below sends action 11.
			if (isPressedIn(layoutD[8], layoutD[9], layoutD[10], layoutD[11])) {
				if (isPressedIn(layoutD[4], layoutD[5], layoutD[6], layoutD[7])) {
					target = 1;
				} else if (isPressedIn(layoutD[0], layoutD[1], layoutD[2], layoutD[3])) {
					target = 2;
				} else {
					target = -1;
				}
			} else {
				target = -1;
			}
			if (target > 0) {
				byte menu = menuIds[menuIndex];
				short end = menuData[menu + 1];
				int item = menuData[menu];
				while (true) {
					if (item >= end) {
						item = -1;
						break;
					}
					short entryType = menuData[item];
					if (entryType == 7) {
						target--;
					}
					if (target == 0) {
						break;
					}
					item += opcodeSizes[entryType];
				}
				if (item == selectedItem) {
					break;
				}
				setItemHighlight(selectedItem, 0);
				selectedItem = item;
				setItemHighlight(selectedItem, 1);
				onSelectionChanged();
			}
			if (isReleasedIn(layoutD[8], layoutD[9], layoutD[10], layoutD[11])) {
				resetPointers();
				setAction(11, 0);
				break;
			}
			// Any other release is dropped so it cannot linger into the next call.
			if (hasPointer2()) {
				resetPointers();
			}
			break;
		}
		case 6: {
			int target = -1;
			// The third row is live only when hasThirdOption is set.
			for (int row = 0; row < (hasThirdOption ? 3 : 2); row++) {
				int base = row << 2;
				if (isPressedIn(frameRectB[base], frameRectB[base + 1], frameRectB[base + 2], frameRectB[base + 3])) {
					target = row + 1;
				}
			}
			if (target > 0) {
				byte menu = menuIds[menuIndex];
				short end = menuData[menu + 1];
				int item = menuData[menu];
				while (true) {
					if (item >= end) {
						item = -1;
						break;
					}
					short entryType = menuData[item];
					if (entryType == 7) {
						target--;
					}
					if (target == 0) {
						break;
					}
					item += opcodeSizes[entryType];
				}
				if (item == selectedItem) {
					break;
				}
				setItemHighlight(selectedItem, 0);
				selectedItem = item;
				setItemHighlight(selectedItem, 1);
				onSelectionChanged();
			}
			// With two options, the button rectangle is shortened by the third row's height,
			// frameRectB[11].
			if (isReleasedIn(frameRectB[12], frameRectB[13], frameRectB[14], hasThirdOption ? frameRectB[15] : frameRectB[15] - frameRectB[11])) {
				resetPointers();
				setAction(11, 0);
			}
			break;
		}
		case 7:
			// Both flags are cleared on every call and at most one is set; the top half is tested
			// first.
			touchedTopHalf = false;
			touchedBottomHalf = false;
			if (isPressedIn(0, 0, Screen.screenWidthValue, Screen.screenHeightValue >> 1)) {
				resetPointers();
				touchedTopHalf = true;
				break;
			}
			if (isPressedIn(0, Screen.screenHeightValue >> 1, Screen.screenWidthValue, Screen.screenHeightValue >> 1)) {
				resetPointers();
				touchedBottomHalf = true;
			}
			break;
		case 9: {
			int target = -1;
			// Six rows; either a press or a hold selects a row.
			for (int row = 0; row < 6; row++) {
				int base = row << 2;
				if (isPressedIn(frameRectC[base], frameRectC[base + 1], frameRectC[base + 2], frameRectC[base + 3])) {
					target = row + 1;
				} else if (isHeldIn(frameRectC[base], frameRectC[base + 1], frameRectC[base + 2], frameRectC[base + 3])) {
					target = row + 1;
				}
			}
			if (target > 0) {
				byte menu = menuIds[menuIndex];
				short end = menuData[menu + 1];
				int item = menuData[menu];
				while (true) {
					if (item >= end) {
						item = -1;
						break;
					}
					short entryType = menuData[item];
					if (entryType == 7) {
						target--;
					}
					if (target == 0) {
						break;
					}
					item += opcodeSizes[entryType];
				}
				if (item == selectedItem) {
					break;
				}
				setItemHighlight(selectedItem, 0);
				selectedItem = item;
				setItemHighlight(selectedItem, 1);
				onSelectionChanged();
			}
			if (isReleasedIn(frameRectC[24], frameRectC[25], frameRectC[26], frameRectC[27])) {
				resetPointers();
				setAction(11, 0);
			}
			break;
		}
		case 10: {
			int target = -1;
			for (int row = 0; row < 2; row++) {
				int base = row << 2;
				if (isPressedIn(frameRectD[base], frameRectD[base + 1], frameRectD[base + 2], frameRectD[base + 3])) {
					target = row + 1;
				} else if (isHeldIn(frameRectD[base], frameRectD[base + 1], frameRectD[base + 2], frameRectD[base + 3])) {
					target = row + 1;
				}
			}
			if (target > 0) {
				byte menu = menuIds[menuIndex];
				short end = menuData[menu + 1];
				int item = menuData[menu];
				while (true) {
					if (item >= end) {
						item = -1;
						break;
					}
					short entryType = menuData[item];
					if (entryType == 7) {
						target--;
					}
					if (target == 0) {
						break;
					}
					item += opcodeSizes[entryType];
				}
				if (item == selectedItem) {
					break;
				}
				setItemHighlight(selectedItem, 0);
				selectedItem = item;
				setItemHighlight(selectedItem, 1);
				onSelectionChanged();
			}
			if (isReleasedIn(frameRectD[8], frameRectD[9], frameRectD[10], frameRectD[11])) {
				resetPointers();
				setAction(10, 0);
			}
			break;
		}
		case 11: {
			int target = -1;
			// optionMode 0 shows two rows, and any other value shows three.
			for (int row = 0; row < (optionMode == 0 ? 2 : 3); row++) {
				int base = row << 2;
				if (isPressedIn(frameRectA[base], frameRectA[base + 1], frameRectA[base + 2], frameRectA[base + 3])) {
					target = row + 1;
				}
			}
			if (target > 0) {
				byte menu = menuIds[menuIndex];
				short end = menuData[menu + 1];
				int item = menuData[menu];
				while (true) {
					if (item >= end) {
						item = -1;
						break;
					}
					short entryType = menuData[item];
					if (entryType == 7) {
						target--;
					}
					if (target == 0) {
						break;
					}
					item += opcodeSizes[entryType];
				}
				if (item == selectedItem) {
					break;
				}
				setItemHighlight(selectedItem, 0);
				selectedItem = item;
				setItemHighlight(selectedItem, 1);
				onSelectionChanged();
			}
			if (optionMode == 0) {
				// With two rows, the height is cut by the third row rectangle's height,
				// frameRectA[11].
				if (isReleasedIn(frameRectA[12], frameRectA[13], frameRectA[14], frameRectA[15] - frameRectA[11])) {
					resetPointers();
					setAction(11, 0);
				}
				break;
			}
			if (isReleasedIn(frameRectA[12], frameRectA[13], frameRectA[14], frameRectA[15])) {
				resetPointers();
				setAction(11, 0);
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Returns true when a release on one of the two action buttons was consumed. The buttons exist
	 * only while actionRects is set and its second rectangle has a non-zero height at index 7.
	 */
	public static boolean handleActionButtons() {
		boolean handled;
		if (actionRects != null && actionRects[7] != 0) {
			if (isReleasedIn(actionRects[0], actionRects[1], actionRects[2], actionRects[3]) && actionIdA != -1) {
				resetPointers();
				// Button A picks one outcome by priority: a confirm request, then exit for level
				// type 23, then action 5 during cutscene 217, and otherwise action 18.
				if (confirmEnabled && confirmAllowed && levelType != 24) {
					confirmRequested = true;
				} else if (levelType == 23) {
					exitRequested = true;
				} else if (cutsceneActive && cutsceneId == 217) {
					setAction(5, 0);
				} else {
					setAction(18, 0);
				}
				handled = true;
			} else if (isReleasedIn(actionRects[4], actionRects[5], actionRects[6], actionRects[7]) && actionIdB != -1) {
				resetPointers();
				handled = true;
			} else {
				handled = false;
			}
		} else {
			handled = false;
		}
		return handled;
	}

	/**
	 * Turns play-screen touches into actions, testing regions in a fixed priority so one touch
	 * yields at most one action per call. While a dialog or message is up, only back (action 18)
	 * and any other release (action 5) are handled.
	 */
	public static void handleGameTouch() {
		if (!dialogOpen && !messageShown) {
			// Level type 21 has a back button that is tested before the pad.
			if (levelType == 21 && isReleasedIn(backRects[0], backRects[1], backRects[2], backRects[3])) {
				resetPointers();
				setAction(18, 0);
			} else if (!cutsceneActive) {
				// While the pad is held outside its dead zone, the drag point steers. Keys are
				// cleared only when the direction changes, and the action is set with 0.
				if (isPressedIn(hitRectsB[0], hitRectsB[1], hitRectsB[2], hitRectsB[3])
						&& !isPressedIn(deadZoneX, deadZoneY, deadZoneWidth, deadZoneHeight)) {
					// Direction code from the drag vector relative to the pad centre
					int dx = pointer2X - padCenterX;
					// Y is negated so that a positive dy points up the screen.
					int dy = -(pointer2Y - padCenterY);
					int direction;
					// Eight-way quantisation: 8 is up, 14 down, 12 right and 10 left, while 9, 15,
					// 7 and 13 are the diagonals up-right, down-right, up-left and down-left.
					if (dx == 0) {
						if (dy > 0) {
							direction = 8;
						} else {
							direction = 14;
						}
					} else if (dy == 0) {
						if (dx > 0) {
							direction = 12;
						} else {
							direction = 10;
						}
					} else if (dx > 0 && dy > 0) {
						// A dx/dy ratio up to 93/256 (about 20 degrees off vertical) stays
						// vertical, and dy/dx up to 160/256 (about 32 degrees off horizontal)
						// stays horizontal. So dx 10, dy 40 gives 64, which is 8; dx 40, dy 20
						// gives 512 then 128, which is 12; dx 30, dy 30 gives 256 twice, which is
						// 9.
						if ((dx << 8) / dy <= 93) {
							direction = 8;
						} else if ((dy << 8) / dx <= 160) {
							direction = 12;
						} else {
							direction = 9;
						}
					} else if (dx > 0 && dy < 0) {
						if ((dx << 8) / -dy <= 93) {
							direction = 14;
						} else if ((-dy << 8) / dx <= 160) {
							direction = 12;
						} else {
							direction = 15;
						}
					} else if (dx < 0 && dy > 0) {
						if ((-dx << 8) / dy <= 93) {
							direction = 8;
						} else if ((dy << 8) / -dx <= 160) {
							direction = 10;
						} else {
							direction = 7;
						}
					} else if ((-dx << 8) / -dy <= 93) {
						direction = 14;
					} else if ((-dy << 8) / -dx <= 160) {
						direction = 10;
					} else {
						direction = 13;
					}
					if (direction >= 0) {
						if (currentAction != direction) {
							clearKeys();
						}
						setAction(direction, 0);
						continuousMove = false;
					}
				} else if (isReleasedIn(hitRectsB[0], hitRectsB[1], hitRectsB[2], hitRectsB[3])
						&& !isReleasedIn(deadZoneX, deadZoneY, deadZoneWidth, deadZoneHeight)) {
					// The release path uses the release point instead, resets the pointers first
					// and passes 1 as the second argument.
					int dx = downX - padCenterX;
					int dy = -(cameraOffsetX - padCenterY);
					int direction;
					if (dx == 0) {
						if (dy > 0) {
							direction = 8;
						} else {
							direction = 14;
						}
					} else if (dy == 0) {
						if (dx > 0) {
							direction = 12;
						} else {
							direction = 10;
						}
					} else if (dx > 0 && dy > 0) {
						if ((dx << 8) / dy <= 93) {
							direction = 8;
						} else if ((dy << 8) / dx <= 160) {
							direction = 12;
						} else {
							direction = 9;
						}
					} else if (dx > 0 && dy < 0) {
						if ((dx << 8) / -dy <= 93) {
							direction = 14;
						} else if ((-dy << 8) / dx <= 160) {
							direction = 12;
						} else {
							direction = 15;
						}
					} else if (dx < 0 && dy > 0) {
						if ((-dx << 8) / dy <= 93) {
							direction = 8;
						} else if ((dy << 8) / -dx <= 160) {
							direction = 10;
						} else {
							direction = 7;
						}
					} else if ((-dx << 8) / -dy <= 93) {
						direction = 14;
					} else if ((-dy << 8) / -dx <= 160) {
						direction = 10;
					} else {
						direction = 13;
					}
					if (direction >= 0) {
						resetPointers();
						setAction(direction, 1);
						continuousMove = false;
					}
				} else if (isAltMode && altFireEnabled || !isPressedIn(bgRects[0], bgRects[1], bgRects[2], bgRects[3])) {
					if (isAltMode && altFireEnabled || !isReleasedIn(bgRects[0], bgRects[1], bgRects[2], bgRects[3])) {
						// The remaining regions are tried in order: back, then rectD release and
						// press, the pauseRects hold, the fixed top-left box, and then the
						// level-dependent rest.
						if (isReleasedIn(backRects[0], backRects[1], backRects[2], backRects[3])) {
							resetPointers();
							setAction(18, 0);
						} else if (!isAltMode && isReleasedIn(rectD[0], rectD[1], rectD[2], rectD[3])) {
							resetPointers();
							setAction(16, 1);
						} else if (!isAltMode && isPressedIn(rectD[0], rectD[1], rectD[2], rectD[3])) {
							resetPointers();
							setAction(16, 0);
						} else if (!isAltMode && isPressedIn(pauseRects[0], pauseRects[1], pauseRects[2], pauseRects[3])) {
							// Keys survive when the current action is already 1, 7 or 9, so a
							// continuing hold does not restart them.
							if (currentAction != 1 && currentAction != 7 && currentAction != 9) {
								clearKeys();
							}
							if (moveBlocked) {
								resetPointers();
							} else {
								// Facing 1 gives 7 and facing 0 gives 9, swapped while
								// player.state is 12; in alt mode, action 1 is used.
								if (!isAltMode && player.facing == 1) {
									if (player.state == 12) {
										setAction(9, 0);
									} else {
										setAction(7, 0);
									}
								} else if (!isAltMode && player.facing == 0) {
									if (player.state == 12) {
										setAction(7, 0);
									} else {
										setAction(9, 0);
									}
								} else {
									setAction(1, 0);
								}
								continuousMove = true;
							}
						} else if (isReleasedIn(0, 0, 170, 77)) {
							resetPointers();
							setAction(17, 0);
						} else if (currentLevel2 <= 2 && !advancedControls) {
							if (!isAltMode && isReleasedIn(pauseRects[0], pauseRects[1], pauseRects[2], pauseRects[3])) {
								resetPointers();
								setAction(1, 1);
							} else if (hasPointer2()) {
								resetAllPointers();
								currentAction = -1;
								actionMode = -1;
								continuousMove = false;
							}
						} else {
							// The banner hit box is centred, 40 pixels wider on each side and 20
							// taller. With screen width 480 and bannerHalfWidth 60, it spans x 140
							// to 340. bannerState below zero sets the timer to 6000; exactly zero
							// sets 4000 and also sends action 6.
							if (bannerState < 0 && isReleasedIn((Screen.screenWidthValue >> 1) - bannerHalfWidth - 40, 0, (bannerHalfWidth + 40) << 1, bannerHeight + 20)) {
								bannerTimer = 6000;
								resetPointers();
							}
							if (bannerState == 0 && isReleasedIn((Screen.screenWidthValue >> 1) - bannerHalfWidth - 40, 0, (bannerHalfWidth + 40) << 1, bannerHeight + 20)) {
								bannerTimer = 4000;
								resetPointers();
								setAction(6, 0);
							}
							// Aim at the dragged point, in world coordinates relative to the player
							if (hasDragPointer() && player.state == 32) {
								// This happens only while player.state is 32, and it is recomputed
								// on every call for as long as the drag lasts.
								Actor.targetX = toWorld(pointer2X + SoundChannelManager.getLayerX(3)) - player.posX;
								Actor.targetY = toWorld(pointer2Y + SoundChannelManager.getLayerY(3)) - player.posY;
							}
							// Any release not claimed above just ends the touch and stops
							// continuous movement.
							if (hasPointer2()) {
								resetPointers();
								currentAction = -1;
								continuousMove = false;
							}
						}
					} else {
						resetPointers();
						setAction(11, 1);
					}
				} else {
					// Keys are cleared only on the first frame of the hold.
					if (currentAction != 11) {
						clearKeys();
					}
					setAction(11, 0);
				}
			}
		} else if (isReleasedIn(backRects[0], backRects[1], backRects[2], backRects[3])) {
			resetPointers();
			setAction(18, 0);
		} else if (hasPointer2()) {
			resetPointers();
			setAction(5, 0);
		}
	}
}
