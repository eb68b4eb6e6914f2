/*
 * Runs a level's pickup entities, draws the in-level HUD, and drives the upgrade screen where
 * coins go to six upgrade paths. Entity records sit in the flat short buffer entityBuf.
 * collectCellData picks the ones near a point or window and lists their offsets in visibleIndices,
 * and updateEnemies and drawEnemies both walk that list. On the upgrade screen, handleInput
 * changes coins, counts and currentPathIndex each frame, and showResults draws them. All state is
 * static, and modeIndex 1 switches to sprites counted from the end of the sprites array and to
 * layer-3 screen coordinates.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

public class GameLevel extends GameEngine implements GameListener, GameEventListener {

	static int actionTimer;
	static int actionState;
	static int actionLimit;
	static int actionTotal;
	static int actionCounter;
	static boolean levelDone;
	static int actionMax;
	static int cellCount;
	static int counter;
	static int fadeStep;
	static int helperStart;
	static int comboTimer;
	static int coins;
	static short[] entityBuf;
	static short[] projectileData;
	static int prevState;
	static boolean dirty2;
	static int labelX;
	static int lastItem;
	static SoundChannelManager cursor;
	static boolean helperSpawned;
	static int pendingCoins;
	static int comboMul;
	static int blinkPhase;
	static int blinkTimer;
	static boolean finished2;
	public static long elapsedTime;
	public static int[] currentStats2;
	static int[] counters2 = new int[11];
	public static final byte[] lengthTable = {-1, 1, -1, -1, 3, 4, -1, 5};
	public static int tipIndex = 0;
	static int[] rewards = new int[4];
	public static int levelProgress = 0;
	public static boolean flagDS = false;
	static int bonusCoins;
	public static final int[] colorTable2;
	static int cursorIndex;
	static int unlockMin;
	static int unlockMax;
	static int defaultHealth;
	static int[] counts;
	static final int[] coordTable;
	static final byte[] flagTable;
	static int[] currentStats;
	static int mapVariant;
	public static int lastPathMask;

	static void updateEnemies() {
		int i, j, k, n;
		// n is how many offsets the loop below reads from visibleIndices; outside mode 1 the query
		// rectangle shrinks to the player's own point, while in mode 1 it is a screen-sized window
		// at layer 3's scroll position.
		n = (modeIndex != 1) ? collectCellData(projectileData, GameEngine.fixedToInt(player.posX), GameEngine.fixedToInt(player.posY),
			GameEngine.fixedToInt(player.posX), GameEngine.fixedToInt(player.posY), entityBuf)
		: collectCellData(projectileData, SoundChannelManager.getLayerX(3), SoundChannelManager.getLayerY(3),
			SoundChannelManager.getLayerX(3) + ScreenSize.screenWidthValue, SoundChannelManager.getLayerY(3) + ScreenSize.screenHeightValue, entityBuf);
		// Each record is read at offset j: +3 type (2 falls, -1 removed), +4/+5 position, +6
		// animation, +7 frame, +8 sprite index, +10 trigger timer (negative while idle), +12 fall
		// speed.
		for (i = 0; i < n; i++) {
			j = visibleIndices[i];
			// The frame advances once per update and wraps to 0 on reaching the animation's frame
			// count.
			entityBuf[j + 7]++;
			if (entityBuf[j + 7] >= sprites[entityBuf[j + 8]].getAnimFrameCount(entityBuf[j + 6]))
				entityBuf[j + 7] = 0;
			// A non-negative field 10 means the record was already triggered, so updateProjectile
			// takes over and the idle logic below is skipped.
			if (entityBuf[j + 10] >= 0)
				updateProjectile(j);
			else {
				if (entityBuf[j + 3] == 2) {
					// update y pos a.k.a "falling"
					entityBuf[j + 5] += entityBuf[j + 12] * GameEngine.frameTime / 1000;
					// Once the falling record is within 96 units above the player's y, field 10
					// collects frame time.
					if (entityBuf[j + 5] >= GameEngine.fixedToInt(player.posY) - 96)
						entityBuf[j + 10] += GameEngine.frameTime;
				}
				if (modeIndex == 1) {
					int layerX = SoundChannelManager.getLayerX(3);
					int layerY = SoundChannelManager.getLayerY(3);
					// drop entities that left the bottom of the screen
					if (layerY == 0 && levelIndex == 6) {
						// Only on level 6 with layer 3 at y 0 does the record drift down by
						// camTargetX per second, converted from fixed point after scaling by frame
						// time.
						entityBuf[j + 5] += GameEngine.fixedToInt(camTargetX * GameEngine.frameTime / 1000);
						if (entityBuf[j + 5] > ScreenSize.screenHeightValue) {
							// Removal resets the frame and trigger, unlinks the record from
							// projectileData's list and marks it type -1; continue skips the
							// distance test for the dead record.
							entityBuf[j + 7] = -1;
							entityBuf[j + 10] = -1;
							unlinkNode(projectileData, entityBuf, j);
							entityBuf[j + 3] = -1;
							continue;
						}
					} else if (entityBuf[j + 5] - layerY > ScreenSize.screenHeightValue) {
						entityBuf[j + 7] = -1;
						entityBuf[j + 10] = -1;
						unlinkNode(projectileData, entityBuf, j);
						entityBuf[j + 3] = -1;
						continue;
					}
					// distance to the player
					k = approxDistance(entityBuf[j + 4] - (layerX + GameEngine.fixedToInt(player.posX)),
						entityBuf[j + 5] - (player.boundTop + player.boundBottom) / 2 - layerY);
				} else
					k = approxDistance(entityBuf[j + 4] - GameEngine.fixedToInt(player.posX),
						entityBuf[j + 5] - (player.boundTop + player.boundBottom) / 2);
				// Within 72 units the trigger timer starts at 0, so from the next update on the
				// record goes to updateProjectile.
				if (k <= 72) {
					entityBuf[j + 10] = 0;
				}
			}
		}

		// This fires once at least half of comboTimer has passed, measured as timeLimit -
		// helperStart; with comboTimer 4000 it fires at 2000. Clearing comboTimer stops it from
		// firing again.
		if ((comboTimer > 0) && (timeLimit - helperStart >= comboTimer / 2)) {
			player.sprite.setSequence(0, -1);
			setPhase(1);
			comboTimer = 0;
		}
	}

	static void drawEnemies() {
		int i, j, k;
		// In mode 1 both corners of the query are layer 3's scroll position.
		k = (modeIndex != 1) ? collectCellData(projectileData, GameEngine.fixedToInt(player.posX), GameEngine.fixedToInt(player.posY), GameEngine.fixedToInt(player.posX),
			GameEngine.fixedToInt(player.posY), entityBuf) : collectCellData(projectileData, SoundChannelManager.getLayerX(3),
			SoundChannelManager.getLayerY(3), SoundChannelManager.getLayerX(3), SoundChannelManager.getLayerY(3), entityBuf);
		ImageSet sprite;
		// j and matchedindex hold layer 3's scroll, so each record is drawn at its stored position
		// minus the scroll.
		j = SoundChannelManager.getLayerX(3);
		int matchedindex = SoundChannelManager.getLayerY(3);
		for (i = 0; i < k; i++) {
			short s = visibleIndices[i];
			sprite = sprites[entityBuf[s + 8]];
			sprite.paintAnimFrame(GameEngine.graphics, entityBuf[s + 6], entityBuf[s + 7], entityBuf[s + 4] - j, entityBuf
				[s + 5] - matchedindex, 0);
		}
	}

	/**
	 * A lastItem of -1 means no slot change is waiting to animate; drawLevelPanel tests it against
	 * the current count.
	 */
	static void initCursor() {
		lastItem = -1;

		// The cursor animation uses the same sprite as the health slots in drawLevelPanel, so both
		// follow one frame layout.
		if (modeIndex!=1)
			cursor = new SoundChannelManager(sprites[32], 0, 0);
		else
			cursor = new SoundChannelManager(sprites[sprites.length - 3], 0, 0);
		cursorIndex = 0;
		cursorDelay = 3;
	}

	static void clearCursor() {
		cursor = null;
	}

	static void drawLevelPanel() {
		// The whole panel is hidden while helperSpawned is set.
		if (!helperSpawned) {
			int[] arr, arr2;
			int j, k, z, y = 0, x = 0, n1, m;
			ImageSet Isprite;
			// n1 is the number of filled slots and m the total; mode 1 uses Actor.phase2 and a
			// fixed three slots.
			n1 = player.tier;
			m = player.animEnd;
			if (modeIndex!=1)
				Isprite = sprites[32];
			else {
				Isprite = sprites[sprites.length - 3];
				n1 = Actor.phase2;
				m = 3;
			}
			// Only on level 2 with flagDS does a counter "x" plus cursorIndex appear at frame 14's
			// first coordinate pair.
			if (levelIndex==2 && flagDS ) {
				Isprite.paintFrame(GameEngine.graphics, 14, 0, 0, 0);
				arr2 = Isprite.getFrameCoords(14);
				hud[2].setPalette(0);
				hud[2].drawString(GameEngine.graphics, new StringBuffer().append("x").append(Integer.
					toString(cursorIndex)).toString(), arr2[0], arr2[1], 6);
			}
			if ((arr = Isprite.getFrameCoords(0)) != null) {
				if (modeIndex!=1){
					if (n1 == m)
						Isprite.setPalette(0);
					else {
						// A lower fill picks a higher palette, clamped to the last one; n1 = 5
						// gives palette 3, which becomes 2 when the sprite has three palettes.
						k = 8 - n1;
						if (k >= Isprite.getPaletteCount())
							k = Isprite.getPaletteCount() - 1;
						Isprite.setPalette(k);
					} // End of else

				}
				z = 0;
				// Frame 0's coordinates are x,y pairs, so z >> 1 is the slot number; the loop
				// paints n1 filled slots and never reads past the array.
				while (z < arr.length && z >> 1 < n1) {
					Isprite.paintAnimFrame(GameEngine.graphics, 0, 0, arr[z + 0], arr[z + 1], 0);
					z += 2;
				}
				// When not full, the pair of the first empty slot (index n1) is kept for the
				// cursor, first element in y and second in x, and setPosition receives them in
				// that order.
				if (m != n1) {
					y = arr[n1 * 2 + 0];
					x = arr[n1 * 2 + 1];
				}
			}
			// empty slots
			if (m - n1 > 0) {
				int at[], at2[], j2;
				at = Isprite.getFrameCoords(1);
				at2 = Isprite.getFrameCoords(2);
				if (at != null && at2 != null) {
					// 8 - m + m is 8, so the shift comes from frame 2's pair 7 - n1; for example,
					// n1 = 3 reads element 8.
					j2 = at2[((8 - m + m) - n1 - 1) * 2];
					// Frame 3 marks only slots n1 to m-1, each shifted right by j2.
					for (j = 0; j < m; j++) {
						if (j < n1)
							continue;
						Isprite.paintFrame(GameEngine.graphics, 3, at[j * 2] + j2, at[j * 2 + 1], 0);
					} // End of for

				} // End of if
			}

			// A recorded lastItem that no longer equals the count moves the cursor to the first
			// empty slot and switches it to sequence 1; clearing lastItem keeps this from
			// repeating every frame.
			if (lastItem != -1 && lastItem != n1) {
				if (cursor != null) {
					cursor.setPosition(y, x);
					cursor.setSequence(1, 1);
				} // End of if
				lastItem = -1;
			} // End of if
			if (cursor != null) {
				cursor.advance(GameEngine.frameTime);
				cursor.paint();
			} // End of if
			// The palette goes back to 0 so that later draws with this shared sprite don't inherit
			// the fill palette.
			Isprite.setPalette(0);
			drawBonusCounter(Isprite);
		} // End of if
	}

	static void drawTimer() {
		// j holds whole minutes. Seconds are the total seconds mod j*60; for example, 125000 ms
		// gives 2 and 125 % 120 = 5, shown as "2:05". The j == 0 branch avoids a modulo by zero.
		int j = Actor.phaseTimer / 60000;
		int i;
		if (j == 0)
			i = Actor.phaseTimer / 1000;
		else
			i = Actor.phaseTimer / 1000 % (j * 60);
		String s = Integer.toString(i);
		if (i < 10)
			s = new StringBuffer().append('0').append(Integer.
				toString(i)).toString();
		hud[2].setPalette(0);
		hud[2].drawTextWithFlags(GameEngine.graphics, new StringBuffer().append("").append(j).append(":").append(s).toString(), 98, 20, 6, 8);
	}

	static void drawEmpty() {
	}

	static void drawStatusIcon() {
		ImageSet sprite = null;
		
		if (modeIndex!=1)
			sprite = sprites[33];
		else
			sprite = sprites[sprites.length - 5];
		
		
		// layoutType picks which frame of the icon sprite fits the screen layout.
		if (ScreenSizeProbe.layoutType == 0) {
			sprite.paintFrame(GameEngine.graphics, 19, 0, 0, 0);
		} else if (ScreenSizeProbe.layoutType == 2) {
			sprite.paintFrame(GameEngine.graphics, 24, 0, 0, 0);
		} else {
			sprite.paintFrame(GameEngine.graphics, 13, 0, 0, 0);
		}
		
	}

	static void drawResultPanel() {
		ImageSet sprite = null;
		if (modeIndex!=1)
			sprite = sprites[34];
		else
			sprite = sprites[sprites.length - 4];
		
		int array[] = null;
		if (ScreenSizeProbe.layoutType == 0) {
			array = sprite.getFrameCoords(20);
		} else if (ScreenSizeProbe.layoutType == 2) {
			array = sprite.getFrameCoords(22);
		} else {
			array = sprite.getFrameCoords(7);
		}
		
		if (array != null) {
			// Negating the frame's first pair makes each later pair an offset from that origin.
			int k = 0 - array[0];
			int i1 = 0 - array[1];
			// Title
			int l = k + array[2];
			int j2 = i1 + array[3];
			hud[4].setPalette(1);
			hud[4].drawString(GameEngine.graphics, getStringById(247), l, j2, 3);
			// The help text appears only when prevState is 19, or 23 in mode 1, the same test that
			// lets handleInput spend coins; its box is widened by fixed offsets and the text is
			// centred in it.
			if ((prevState == 19)||(modeIndex == 1 && prevState == 23)) {
				l = k + array[4] + 220;
				j2 = i1 + array[5];
				int i2 = (k + array[6] - l) + 140;
				int k2 = (i1 + array[7] - j2);

				short[] lines = hud[5].wrapText(getStringById(248), i2, k2);
				hud[5].setPalette(0);
				hud[5].drawWrappedText(GameEngine.graphics, getStringById(248), lines, (i2 >> 1) + l, j2 + (k2 >> 1), 0, lines[0], 3);
			} // End of if

			// Summary
			l = k + array[8];
			j2 = i1 + array[9];
			hud[2].setPalette(3);
			// measureString sets Sprite.measuredWidth, which places the coin icon 50 units left of
			// the number's left half; the icon shows the middle frame of animation 0.
			hud[2].measureString(new StringBuffer().append("").
				append(coins).toString());

			// In prevState 10 the total shown includes bonusCoins, but coins itself stays
			// unchanged.
			if (prevState == 10)
				hud[2].drawString(GameEngine.graphics, new StringBuffer().append("").append(coins + bonusCoins).toString(), l, j2, 3);
			else
				hud[2].drawString(GameEngine.graphics, new StringBuffer().append("").append(coins ).toString(), l, j2, 3);
				
			if (modeIndex!=1)
				sprites[10].paintAnimFrame(GameEngine.graphics, 0, sprites[10].getAnimFrameCount(0) / 2, (l - (ImageSet.measuredWidth >> 1)) - 50, j2, 0);
			else
				sprites[sprites.length - 2].paintAnimFrame(GameEngine.graphics, 0, sprites[sprites.length - 2].getAnimFrameCount(0) / 2, (l - (ImageSet.measuredWidth >> 1)) - 50, j2, 0);
		} // End of if

		int ia;
		// ia is the path's tier capped at 2. The target is coordTable[ia] below the top tier and
		// defaultHealth at it. Subtracting the previous threshold shows progress within the tier:
		// with ia 1 and coordTable holding 10 and 25, a count of 18 reads 8/15.
		int ai5 = counts[currentPathIndex];
		ia = GameEngine.min(2, mapIndex(currentPathIndex));
		int j1 = defaultHealth;

		if (ia < 2)     
			j1 = coordTable[ia];
		if (ia > 0) {
			ai5 -= coordTable[ia - 1];
			j1 -= coordTable[ia - 1];
		} 
		if (ScreenSizeProbe.layoutType == 0)
			array = sprite.getFrameCoords(21);
		else if (ScreenSizeProbe.layoutType == 2)
			array = sprite.getFrameCoords(23); 
		else
			array = sprite.getFrameCoords(8);
		if (array != null) {
			int k = 0 - array[0];
			// The lower panel is anchored to the canvas height rather than the top.
			int i1 = GameEngine.getCanvasHeight() - array[1];

			// name of the selected upgrade
			int l = k + array[2];
			int j2 = i1 + array[3];
			hud[4].setPalette(1);
			hud[4].measureString(getStringById(currentPathIndex + 241));
			hud[4].drawString(GameEngine.graphics, getStringById(currentPathIndex + 241), l, j2, 6);
			hud[5].setPalette(2);
			hud[5].drawString(GameEngine.graphics, new StringBuffer().append(" (").append(getStringById(249)).append(" ").append
			(mapIndex(currentPathIndex)).append(")").toString(), l + ImageSet.measuredWidth, j2, 6);	

			l = k + array[4];
			j2 = i1 + array[5];
			if (ia < 2) {
				hud[5].setPalette(4);
				hud[5].drawString(GameEngine.graphics, new StringBuffer().append("").append(ai5).
					append("/").append(j1).toString(), l, j2, 10);
			} // End of if

			// next level
			if (mapIndex(currentPathIndex) + 1 <= 2) {
				l = k + array[6];
				j2 = i1 + array[7];
				hud[5].setPalette(4);
				hud[5].drawString(GameEngine.graphics, new StringBuffer().append(getStringById(249)).append(" ").append
					(mapIndex(currentPathIndex) + 1).toString(), l, j2, 6);
			} else {
				l = k + array[6];
				j2 = i1 + array[7];
				hud[5].setPalette(4);
				hud[5].drawString(GameEngine.graphics, new StringBuffer().append(getStringById(249)).append(" ").append
					(mapIndex(currentPathIndex)).toString(), l, j2, 6);
			} 

			// scrolling description label
			int j3 = labelX;
			int k3 = i1 + array[9];
			int l3 = offsetX;
			int i4 = array[11] + i1 - k3;
			
			String s10 = new StringBuffer().append(getStringById(blinkPhase + 251)).append(" ").append(getStringById(currentPathIndex * 3 + 254 + blinkPhase)).toString();
			short ai7[] = hud[1].wrapText(s10, l3, i4);
			hud[1].setPalette(0);
			hud[1].drawWrappedText(GameEngine.graphics, s10, ai7, j3, k3, 0, ai7[0], 20);

			l = k + array[18];
			j2 = i1 + array[19];
			// frameCounter modulo the frame count loops both animations endlessly.
			sprite.paintAnimFrame(GameEngine.graphics, 1, GameEngine.frameCount % sprite.getAnimFrameCount(1), l, j2, 0);
			l = k + array[20];
			j2 = i1 + array[21];
			sprite.paintAnimFrame(GameEngine.graphics, 2, GameEngine.frameCount % sprite.getAnimFrameCount(2), l, j2, 0);
		}
	}

	static void drawMenuItems() {
		ImageSet Isprite;
		ImageSet SprTitle;
		int i;
		int j;
		int k = -30;
		
		if (modeIndex!=1)
			Isprite = sprites[40];
		else
			Isprite = sprites[sprites.length - 8];
		
		SprTitle = hud[1];
		// menuSpots is read as x,y pairs starting at element 12, one pair per entry.
		i = 12;
		for (j = 0; j < 6; j++) {
			// The first three entries shift 30 units left and the last three 30 right, and entries
			// 1 and 4 are nudged 8 inward.
			if (j == 3)
				k = 30;
			getStringById(j + 241);
	
			int x = menuSpots[i + 0] + k;
			int y = menuSpots[i + 1] - 5;
	
			if (j == 1)
				x += 8;
			else if (j == 4)
				x -= 8;
			int ia = GameEngine.min(2, mapIndex(j));
			// Frames are j+23 for selected and maxed, j+11 for selected, j+17 for maxed, 29 or 30
			// for locked and j+5 otherwise; the locked tests match what handleInput skips.
			if (j == currentPathIndex) {
				if (ia == 2)
					Isprite.paintFrame(GameEngine.graphics, j + 23, x, y, 0);
				else
					Isprite.paintFrame(GameEngine.graphics, j + 11, x, y, 0);
			} else if (ia == 2)
				Isprite.paintFrame(GameEngine.graphics, j + 17, x, y, 0);
			else if ((levelIndex == 1 && j == 3 && debugMode) || (levelIndex<=2 && j == 4&& !flagDS )) {
				// locked entries
				if (j == 3)
					Isprite.paintFrame(GameEngine.graphics, 29, x, y, 0);
				else
					Isprite.paintFrame(GameEngine.graphics, 30, x, y, 0);
			} else
				Isprite.paintFrame(GameEngine.graphics, j + 5, x, y, 0);
			i += 2;
		} 
	}

	/**
	 * The status icon is drawn first so the radar, menu and panels paint over it.
	 */
	static void showResults() {
		drawStatusIcon();
		if (ScreenSizeProbe.layoutType == 0) {
			drawRadar(286, 160, 150, 150);
		} else if (ScreenSizeProbe.layoutType == 2) {
			drawRadar(216, 160, 150, 150);
		} else {
			drawRadar(242, 160, 150, 150);
		}
		drawMenuItems();
		drawResultPanel();
		drawSoftKeys(48, 240);
	}

	static void handleInput() {
		int i;
		String s = null;
		handleSlotTouch();
		i = GameEngine.getPressedKey();

		// The soft-key highlight depends on two things: whether the current path's count equals
		// its value in currentStats, and whether spending is enabled by prevState.
		if (counts[currentPathIndex] == currentStats[currentPathIndex]) {
			if((prevState == 19)||  modeIndex == 1 && prevState == 23)
				setHighlight(-1, 4, false);
			else
				setHighlight(2, -1, false);

		} else {
			if((prevState == 19)||  modeIndex == 1 && prevState == 23)
				setHighlight(4, 3, false);
			else
				setHighlight(2, 3, false);
		}
	
		// Left keys wrap 0 to 5. On level 1 with debugMode, landing on 4 jumps to 2; on levels up
		// to 2 without flagDS, index 4 is stepped over.
		if (i == 10 || i ==3) {
			if (--currentPathIndex < 0){
				currentPathIndex = 5;
			}
			if (levelIndex == 1 && currentPathIndex == 4 && debugMode) {
				currentPathIndex -= 2;
				if (currentPathIndex < 0)
					currentPathIndex = 5;
			}else if( levelIndex<=2 && currentPathIndex == 4 && !flagDS){
				if (--currentPathIndex < 0)
				currentPathIndex = 5; 
			}
			pendingValue = mapIndex(currentPathIndex);
			blinkPhase = 0;
			blinkTimer = 2500;
			// The label restarts at the right edge, and offsetX is its measured width plus 28, so
			// it wraps only once fully off the left edge.
			labelX = ScreenSize.screenWidthValue;
			s = new StringBuffer().append(getStringById(blinkPhase + 251)).append
				(" ").append(getStringById(currentPathIndex * 3 + 254)).toString();
			hud[1].measureString(s);
			offsetX = ImageSet.getMeasuredWidth() + 28;
			sendKeyEvent(0, 6, false, 0);
		} else if (i == 12 || i == 4){ 
	
			if (++currentPathIndex >= 6)
				currentPathIndex = 0;
			// Moving right on level 1 with debugMode jumps from 3 to 5, the mirror of the
			// left-hand skip.
			if (levelIndex == 1 && currentPathIndex == 3 && debugMode) {
				currentPathIndex += 2;
				if (currentPathIndex >= 6)
					currentPathIndex = 0;
			}else if( levelIndex<=2 && currentPathIndex == 4  && !flagDS ){
				if (++currentPathIndex >= 6)
				currentPathIndex = 0;	
			}
			pendingValue = mapIndex(currentPathIndex);
			blinkPhase = 0;
			blinkTimer = 2500;
			labelX = ScreenSize.screenWidthValue;
			s = new StringBuffer().append(getStringById(blinkPhase + 251)).append
				(" ").append(getStringById(currentPathIndex * 3 + 254)).toString();
			hud[1].measureString(s);
			offsetX = ImageSet.getMeasuredWidth() + 28;
			sendKeyEvent(0, 6, false, 0);
		} 
		
		if ((prevState == 19)||  modeIndex == 1 && prevState == 23) {
			if (coins > 0 && counts[currentPathIndex] < defaultHealth) {
				// A fresh press queues one coin; while the key is held, each frame queues
				// comboMul, which ramps up and is capped at 5, giving 1, 2, 3, 4, 5, 5 and so on.
				if ((i == 11) || (i == 5)) {
					GameEngine.resetKeys();
					pendingCoins++;
					comboMul = 1;
					mapWidth++;
					if (mapWidth > 24)
						mapWidth = 0;
				} else if (GameEngine.isKeyDown(11) || GameEngine.isKeyDown(5)) {
					// holding the key speeds up the transfer
					pendingCoins += comboMul;
					comboMul++;
					if (comboMul > 5)
						comboMul = 5;
					mapWidth++;
				} // End of else if


			} else {
				comboMul = 1;
				pendingCoins = 0;
			} // End of else
			// A confirm key with changes not yet committed undoes them: the difference from
			// currentStats is refunded and the count restored, and return skips the rest of the
			// frame.
			if (counts[currentPathIndex] != currentStats[currentPathIndex] && (i == 18 || i == 19)) {
				GameEngine.resetKeys();
				int stat = currentStats[currentPathIndex];
				coins += counts[currentPathIndex] - stat;
				counts[currentPathIndex] = (short)(stat);
				pendingValue = mapIndex(currentPathIndex);
				dirty2 = false;
				sendKeyEvent(0, 6, false, 0);
				return;
			}
		}
		
		
		// A confirm with spending enabled either moves to the next entry given by colorTable2, or
		// finishes the level. Finishing advances levelIndex, clamps it at the last entry with the
		// finish flags and message 229 set, then saves.
		if (i == 18 || i == 19) {
			GameEngine.resetKeys();

			if((prevState == 19)|| (modeIndex == 1 && prevState == 23)){
				if (colorTable2[levelIndex] != -1 ) {
					resetLevel(indexOfId(colorTable2[levelIndex]));
					onKeyAction(19);
				} else {
					if (modeIndex!=1)
						nextState = 4;
					else
						nextState = 6;
					defaultState = 6;

					levelDone = true;
					// This keeps every bit of the finished level's entry except the top one.
					keyCodesC[levelIndex] &= 0x7fffffff;
					levelIndex++;
					if (levelIndex >= keyCodesC.length) {
						levelIndex = keyCodesC.length - 1;
						if(mapVariant!=1){
							errorA = true;
							mapVariant = 1;
						}
						finished2 = true;
						showMessage(229);
						dead = true;
					}
					onKeyAction(4);

					instance2.saveAvatarData();

				} // End of else
			}

			else {
				onKeyAction(10);
				// Otherwise action 10 runs, and the bonus timer length depends on where counts[2]
				// falls against unlockMin and unlockMax.
				if (counts[2] >= unlockMin && counts[2] < unlockMax)
					Actor.bonusTimer = 10000;
				else if (counts[2] == unlockMax)
					Actor.bonusTimer = 15000;
			}
		} 
	
		// Queued coins are capped by the coins held, and the count is clamped to defaultHealth
		// with the excess refunded. For example, with 3 coins, 5 queued and a count of 48 against
		// 50, the count becomes 50 and 1 coin is left.
		int k2 = pendingCoins;
		if (coins < k2) {
			k2 = coins;
			pendingCoins -= k2;
		}
		coins -= k2;
		counts[currentPathIndex] = k2 + counts[currentPathIndex];
	
		if (counts[currentPathIndex] > defaultHealth) {
			coins += counts[currentPathIndex] - defaultHealth;
			counts[currentPathIndex] = defaultHealth;
		} 
		
		pendingCoins = 0;
		int l3 = mapIndex(currentPathIndex);
		// A tier change is recorded in pendingValue, and only path 0 sets dirty2.
		if (l3 != pendingValue) {
			pendingValue = l3;
			if (currentPathIndex == 0)
				dirty2 = true;
		} 

		blinkTimer -= GameEngine.frameTime;
		// The label scrolls at 40 units per second, 2 per 50 ms frame; once it is fully off the
		// left edge, blinkPhase flips and the label restarts with the other text.
		labelX -= GameEngine.frameTime * 40 / 1000;
		if (labelX + offsetX <= 0) {
			blinkPhase = (blinkPhase + 1) % 2;
			blinkTimer = 2500;
			labelX = ScreenSize.screenWidthValue;
			s = new StringBuffer().append(getStringById(blinkPhase + 251)).append(" ").append(getStringById(currentPathIndex * 3 + 254 + blinkPhase)).toString();
			hud[1].measureString(s);
			offsetX = ImageSet.getMeasuredWidth() + 28;
		} 
	}

	static void initSlots() {
		// There are six labels of five ints each: x, y, side, and a string offset into the
		// four-field layout; -1 in a label's first field marks it unused.
		helperSlots = new int[30];
		for (int i = 0; i < helperSlots.length; i++)
			helperSlots[i] = -1;
	}

	static void drawLabels() {
		for (int i = 0; i < 6; i++)
			if (helperSlots[i * 5] != -1) {
				int j = helperSlots[i * 5] - SoundChannelManager.getLayerX(3);
				int k = helperSlots[i * 5 + 1] - SoundChannelManager.getLayerY(3);
				int l = helperSlots[i * 5 + 2];
				int i1 = helperSlots[i * 5 + 3];
				int j1 = helperSlots[i * 5 + 4];
				hud[1].setPalette(0);
				// The measured width sets how long the underline is, so the line always spans the
				// text.
				hud[1].measureString(new StringBuffer().append("\\^").
					append(getStringById(j1 + 272)).append("\\^").toString());
				GameEngine.setColor(0xffffff);
				// Side 0 underlines to the left with a diagonal to the lower right; any other
				// value mirrors both lines and uses the other anchor.
				if (i1 == 0) {
					GameEngine.drawLine(j - ImageSet.measuredWidth, k, j, k);
					GameEngine.drawLine(j, k, j + 10, k + 10);
					hud[1].drawString(GameEngine.graphics, new StringBuffer().append("\\^").
						append(getStringById(j1 + 272)).append("\\^").toString(), j, k - 1, 40);
				} else {
					GameEngine.drawLine(j, k, ImageSet.measuredWidth + j, k);
					GameEngine.drawLine(j, k, j - 10, k + 10);
					hud[1].drawString(GameEngine.graphics, new StringBuffer().append("\\^").
						append(getStringById(j1 + 272)).append("\\^").toString(), j, k - 1, 36);
				} // End of else
			} // End of if
	}

}
