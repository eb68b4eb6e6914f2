/*
 * Keeps a level's shared state in static fields and packed arrays, and provides the tile, line,
 * hint, overlay, radar and dialog-input helpers that read and change it. The tile tests turn an
 * actor's pixel bounds into 36-pixel columns and rows and scan tileMap for tile codes. A line is a
 * 15-short record in actorData whose offsets 10 and 11 hold the two end nodes of a doubly linked
 * chain in particleData. relinkNode splits such a line, and the drain checks walk it and empty it.
 * Hints use five parallel slots, and checkTransition turns key presses into choiceIndex,
 * dialogAction and eventPending before calling updateState.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

public class GameLevel extends GameEngine
		implements RightPanelLayout, LeftPanelLayout {

	static int dialogAction;
	static int dialogOrigin;
	static SoundChannelManager[] messageIcons;
	/**
	 * hintTimers, areas, frameIndex3 and messageIcons are five parallel hint slots, and an areas
	 * entry of -1 marks a free slot.
	 */
	static int[] hintTimers;
	static int[] areas;
	static int[] hintSequences;
	static int freeActor;
	/**
	 * Line records of 15 shorts each: group offset at 0, free-list or group-list link at 2, state
	 * at 3, node count at 5, partner at 9, and end nodes at 10 and 11.
	 */
	static short[] actorData;
	/**
	 * Node records: owning line at 0, link toward the offset-10 end at 1, link toward the
	 * offset-11 end at 2, amount at 3, fixed-point position at 4 and 5, flags at 10.
	 */
	static int[] particleData;
	/**
	 * Per-group shorts: spawn offsets at 0 and 1, line count at 2, head of the group's line list
	 * at 3.
	 */
	static short[] groupData;
	static byte[] tileMap;
	public static short[] messageIds;
	public static short[] spriteIds;
	public static int focusY;
	public static int focusX;
	static int neighboursCount;
	static int dialogFlags;
	static boolean touchDragging;
	static final int[] neighbours = { 19, 20 };
	/**
	 * Slot 10 receives the row recorded by flagRegion.
	 */
	/**
	 * drawRadar fills slots 0–11 with the six value vertices and slots 12–23 with the six outer
	 * vertices, as x,y pairs.
	 */
	static final byte[] sideOrder;

	/**
	 * Each axis i has its angle in sideOrder[i]; its value vertex lies at counts[i]/defaultHealth
	 * of the radius. For example, w=100 gives radius 50, and a count of half of defaultHealth puts
	 * the vertex 25 pixels out. defaultHealth must not be zero.
	 */
	static void drawRadar(int offX, int offY, int w, int h) {
		// Halving turns the box size into the two radii.
		w >>= 1;
		h >>= 1;

		int i;
		int j = 0;
		int k;
		int l = 12;
		// j walks the value pairs and l walks the outer pairs from slot 12, so both sets stay in
		// axis order.
		for (i = 0; i < 6; i++, j += 2, l += 2) {
			k = counts[i] * w / defaultHealth;
			int ry = counts[i] * h / defaultHealth;
			int angle = sideOrder[i] & 0xff;
			int sin = GameEngine.sinTable(angle);
			int cos = GameEngine.cosTable(angle);
			menuSpots[j + 0] = offX + GameEngine.fixedToInt(k * sin);
			menuSpots[j + 1] = offY + GameEngine.fixedToInt(ry * cos);
			menuSpots[l + 0] = offX + GameEngine.fixedToInt((sin * w));
			menuSpots[l + 1] = offY + GameEngine.fixedToInt(cos * h);
		}

		// draw the radar
		GameEngine.setColor(0x00ffffff);
		for (i = 12; i < 22; i += 2) {
			GameEngine.drawLine(menuSpots[i + 0], menuSpots[i + 1], menuSpots[i + 2],
					menuSpots[i + 3]);
		}
		// The loop leaves i at 22, so this closes the outline from the sixth outer vertex back to
		// the first.
		GameEngine.drawLine(menuSpots[i + 0], menuSpots[i + 1], menuSpots[12],
				menuSpots[13]);
		for (i = 0; i < 12; i += 2) {
			int vx1;
			int vy1;
			int vx2;
			int vy2;
			// The sixth sector wraps back to value vertex 0.
			if (i == 10) {
				vx1 = menuSpots[i + 0];
				vy1 = menuSpots[i + 1];
				vx2 = menuSpots[0];
				vy2 = menuSpots[1];
			} else {
				vx1 = menuSpots[i + 0];
				vy1 = menuSpots[i + 1];
				vx2 = menuSpots[i + 2];
				vy2 = menuSpots[i + 3];
			}
			GameEngine.setColor(0xff405ba4);
			GameEngine.fillTriangle(vx1, vy1, vx2, vy2, offX, offY);
			GameEngine.setColor(0xff0cc3dd);
			GameEngine.drawLine(vx1, vy1, vx2, vy2);
		}

		// draw the diagonals across the radar
		GameEngine.setColor(0xff808080);
		// Joins outer vertex pairs three axes apart (12 with 18, 14 with 20, 16 with 22), giving
		// three lines through the centre.
		for (i = 12, j = 18; i < 18; i += 2, j += 2) {
			GameEngine.drawLine(menuSpots[i + 0], menuSpots[i + 1], menuSpots[j + 0],
					menuSpots[j + 1]);
		}

		GameEngine.setColor(0x00ffff00);
		ImageSet dot = difficulty == 1 ? sprites[sprites.length - 4]
				: sprites[34];
		for (i = 0; i < 6; i++) {
			j = mapIndex(i);
			// An index equal to coordTable.length means the axis has no marker, so no dot is
			// drawn.
			if (j == coordTable.length)
				continue;
			k = coordTable[j];
			int x = k * w / defaultHealth;
			int y = k * h / defaultHealth;
			l = sideOrder[i] & 0xff;
			int sin2 = GameEngine.sinTable(l);
			int cos2 = GameEngine.cosTable(l);
			// draw
			dot.paintFrame(GameEngine.graphics, 9, offX + GameEngine.fixedToInt(x * sin2),
					offY + GameEngine.fixedToInt(y * cos2), 0);
		}
	}

	/**
	 * Scans the tile row just below boundBottom over the actor's clamped column span, from
	 * tileIndexAt(x1, y) up to but not including tileIndexAt(x2 + 1, y). For example, bounds
	 * 40..100 with bottom 70 give columns 1..2 and row 2. The result is true only when every tile
	 * scanned is 67, so an empty range returns false.
	 */
	static boolean hasOnlyMarkedTiles(Actor actor) {
		int down = actor.boundLeft;
		int left = actor.boundRight;
		int j = actor.boundBottom;
		int width = SoundChannelManager.getTileWidth(3);
		int height = SoundChannelManager.getTileHeight(3);
		int x1 = clamp(down / 36, 0, width - 1);
		int x2 = clamp(left / 36, 0, width - 1);
		int y = clamp(j / 36 + 1, 0, height - 1);
		down = tileIndexAt(x2 + 1, y);
		j = tileIndexAt(x1, y);
		int dots = 0;
		while (j < down) {
			if (tileMap[j] != 67)
				return false;
			if (tileMap[j] == 67) {
				dots++;
			}
			j++;
		}
		return dots > 0;
	}

	/**
	 * Splits a line at newParentNode. The original record keeps the nodes before it, and a record
	 * taken from the free list gets newParentNode through the old offset-11 end. newParentNode
	 * must be reachable from the line's offset-10 end through offset-2 links. With -1, the split
	 * point is taken from the player's held node instead. The player's hold is always cleared, and
	 * 0 is returned when no split is made.
	 */
	static int relinkNode(int node, int newParentNode) {
		if (newParentNode == -1) {
			int parent = particleData[(player.entityIndex + 0)];
			int next = particleData[(player.entityIndex + 1)];
			// If the held node's offset-1 neighbour is the line's offset-10 end, the split uses
			// its offset-2 neighbour instead.
			newParentNode = next == actorData[(parent + 10)] ? particleData[(player.entityIndex + 2)] : next;
			actorData[(parent + 6)] = -1;
		}
		player.attached = false;
		player.entityIndex = -1;
		player.heldValue = -1;
		int ret;
		if (newParentNode < 0) {
			ret = 0;
		} else {
			// create new line
			short group = actorData[(node + 0)];
			int index = GameEngine.fixedToInt(particleData[(newParentNode + 4)]) + groupData[(group + 0)];
			int index2 = GameEngine.fixedToInt(particleData[(newParentNode + 5)]);
			int effect = allocEffect(index, groupData[(group + 1)] + index2);

			setSpriteField(effect, 14, 16);
			setSpriteField(effect, 3, 1);
			setSpriteField(effect, 7, 4);
			setSpriteField(effect, 18, 2);
			setSpriteField(effect, 19, 4);
			setSpriteField(effect, 10, 64);
			setSpriteField(effect, 11, 8);
			setSpriteField(effect, 12, 30);
			setSpriteField(effect, 13, 5);
			advanceEffect(effect);

			// Pops the head of the free list in freeActor, whose next link is kept at offset 2.
			ret = freeActor;
			freeActor = actorData[(ret + 2)];

			try {
				GameEngine.copyArray(actorData, node, actorData, ret,
						15);
			} catch (Exception e) {
			}
			int s3 = actorData[(node + 10)];
			int siblingDist = 0;

			// distance from the first node of the line to the new parent
			for (; s3 != newParentNode; s3 = particleData[(s3 + 2)]) {
				siblingDist++;
			}
			actorData[(ret + 7)] = (short) (-siblingDist);
			int prevNode = particleData[(newParentNode + 1)];
			// Cuts the chain on both sides of the split so that each record owns a separate chain.
			particleData[(prevNode + 2)] = -1;
			actorData[(node + 11)] = (short) (prevNode);
			actorData[(node + 5)] = (short) (siblingDist);
			actorData[(node + 9)] = (short) (-1);
			particleData[(newParentNode + 1)] = -1;
			actorData[(ret + 10)] = (short) newParentNode;
			actorData[(ret + 5)] -= siblingDist;
			actorData[(ret + 9)] = (short) node;

			short s_ = actorData[(ret + 0)];
			actorData[(ret + 1)] = -1;
			actorData[(ret + 2)] = groupData[(s_ + 3)];
			// Pushes the new record onto its group's line list and raises the group's line count.
			groupData[(s_ + 3)] = (short) ret;
			groupData[(s_ + 2)]++;

			short lastNode = actorData[(ret + 11)];
			// Bit 0 of the last node's flags decides whether each moved node is also detached and
			// relinked under the new record, in chain order.
			boolean relink = (particleData[(lastNode + 10)] & 1) != 0;

			int siblingPos = -1;
			int nextNode;
			for (; newParentNode != lastNode; newParentNode = nextNode) {
				particleData[(newParentNode + 0)] = ret;
				nextNode = particleData[(newParentNode + 2)];
				if (relink) {
					detachNode(newParentNode);
					linkObject(newParentNode, ret, siblingPos);
					siblingPos = newParentNode;
				}
			}
			particleData[(newParentNode + 0)] = ret;

			// The copy's offset 8 becomes 1 if the line already had state 9, and 2 otherwise. It
			// is read before both records are set to state 9.
			if (actorData[(ret + 3)] == 9) {
				actorData[(ret + 8)] = 1;
			} else {
				actorData[(ret + 8)] = 2;
			}

			actorData[(node + 3)] = 9;
			actorData[(ret + 3)] = 9;
			actorData[(node + 12)] = 1400;
			actorData[(node + 14)] = 1400;
			actorData[(node + 6)] = 0;
			actorData[(ret + 12)] = 1400;
			actorData[(ret + 14)] = 1400;
			actorData[(ret + 6)] = 0;
		}
		return ret;
	}

	static void showHint(int id) {
		new StringBuffer()
				.append("cGame_Hints.h:290:START HINT DATA : index = ")
				.append(id).append(", hintdata = ").append(helperIds)
				.toString();
		// helperIds holds six-short hint records, and id is an offset into it; -1 hides the
		// current hint. A null helperIds does nothing.
		if (helperIds != null) {
			if (id == -1) {
				hideHint();
				return;
			}
			addHint(id, helperIds[(id + 0)], helperIds[(id + 1)],
					helperIds[(id + 2)], helperIds[(id + 3)],
					helperIds[(id + 4)], helperIds[(id + 5)]);
		}
	}

	/**
	 * Stores row j in counters2[10] when any tile from x1 to x2 is 67 or 68, and otherwise leaves
	 * it unchanged.
	 */
	static void flagRegion(int x1, int x2, int j) {
		int k = tileIndexAt(x2 + 1, j);
		int l = tileIndexAt(x1, j);
		for (; l < k; l++) {
			if (tileMap[l] == 67 || tileMap[l] == 68) {
				counters2[10] = j;
				break;
			}
		}
	}

	/**
	 * Each 5-byte entry of frameData2[groupId] is: speed, angle, a value passed to addSprite, and
	 * kind. Kind 2 aims at the player. A group id past the table spawns one fallback sprite
	 * instead.
	 */
	static void spawnHotspots(int groupId, int posX, int posY, int init) {
		int index;
		if (groupId >= frameData2.length) {
			sendKeyEvent(0, 7, false, 15);
			addSprite(sprites[4], 10, 17, posX, posY, 0, Actor.defaultVelocity, 10);
			return;
		}
		// The aim angle is declared outside the loop, so after a kind-2 entry, later entries of
		// the group are also turned by it.
		int angle = 0;
		for (int i = 0; i < frameData2[groupId].length; i += 5) {
			int label;
			if (frameData2[groupId][i + 3] == 0) {
				label = 8;
			} else if (frameData2[groupId][i + 3] == 2) {
				label = 8;
				int x;
				int y;
				x = SoundChannelManager.getLayerX(3);
				y = SoundChannelManager.getLayerY(3);
				x = GameEngine.fixedToInt(posX) - x;
				y = GameEngine.fixedToInt(posY) - y;
				x = GameEngine.fixedToInt(player.posX) - x;
				y = GameEngine.fixedToInt(player.posY) - y;
				// aim at the player
				angle = GameEngine.fixedToInt(computeAngle(x, y));
			} else {
				label = 9;
			}
			int length = frameData2[groupId][i + 0] & 0xff;
			index = addSprite(sprites[4], label, frameData2[groupId][i + 2],
					posX, posY,
					length * GameEngine.sinTable(frameData2[groupId][i + 1]
							+ angle),
					length * GameEngine.cosTable(frameData2[groupId][i + 1]
							+ angle), init);
			if (index != -1) {
				// Packs the entry offset in the high 16 bits and the group in the low bits. For
				// example, offset 10 in group 3 gives 0xA0003.
				movingObjects[index * 14 + 10] = i << 16 | groupId;
				if (label == 9) {
					setSpriteState(
							index * 14,
							index,
							frameData2[groupId][i + 2]
									+ frameData2[groupId][i + 1] / 16);
				}
			}
		}
	}

	/**
	 * Uses the same row-below scan as hasOnlyMarkedTiles. It is false if any tile is 68, and an
	 * empty range counts as free.
	 */
	static boolean isFreeZone(Actor actor) {
		int down = actor.boundLeft;
		int left = actor.boundRight;
		int j = actor.boundBottom;
		int width = SoundChannelManager.getTileWidth(3);
		int height = SoundChannelManager.getTileHeight(3);
		int x1 = clamp(down / 36, 0, width - 1);
		int x2 = clamp(left / 36, 0, width - 1);
		int y = clamp(j / 36 + 1, 0, height - 1);
		down = tileIndexAt(x2 + 1, y);
		j = tileIndexAt(x1, y);
		while (j < down) {
			if (tileMap[j] == 68)
				return false;
			j++;
		}
		return true;
	}

	// Returns the number of tiles of type 24 or 25 in the row y from x1 to x2
	static int countMarkers(int x1, int x2, int y) {
		int k;
		int l;
		k = tileIndexAt(x2 + 1, y);
		l = tileIndexAt(x1, y);
		int dots = 0;
		while (l < k) {
			if (tileMap[l] == 24 || tileMap[l] == 25)
				dots++;
			l++;
		}
		return dots;
	}

	/**
	 * When all five slots are taken, the hint is dropped without a trace.
	 */
	static void activateHint(int id) {
		// skip a hint that is already active
		for (int i = 0; i < 5; i++) {
			if (areas[i] == id)
				return;
		}
		for (int i = 0; i < 5; i++) {
			if (areas[i] != -1)
				continue;
			areas[i] = id;
			hintTimers[i] = 0;
			// For example, a hint record with 2 at offset 3 gives frameIndex3 10, and the icon
			// starts on sequence 9.
			hintSequences[i] = helperIds[areas[i] + 3] * 3 + 4;
			messageIcons[i]
					.setSequence(
							hintSequences[i] - 1,
							1);
			break;
		}
	}

	/**
	 * Walks from the offset-11 end through offset-1 links, stopping before the offset-10 end node,
	 * which is not drained. Each node's amount is lowered and clamped at 0, and the remainder is
	 * summed. Amounts change even when the answer is false, so calling this together with
	 * isDepleted drains twice.
	 */
	static boolean isBelowThreshold(int nodeIndex, int amount) {
		int siblingsTotal = 0;
		int startNodeNbr = actorData[nodeIndex + 11];
		int nodeNbr = 0;

		int finishNodeNbr = actorData[nodeIndex + 10];
		nodeNbr = startNodeNbr;
		while (nodeNbr != finishNodeNbr) {
			particleData[nodeNbr + 3] -= amount;
			int nodeAmount = particleData[nodeNbr + 3];
			if (nodeAmount < 0) {
				particleData[nodeNbr + 3] = 0;
			} else {
				siblingsTotal = siblingsTotal + nodeAmount;
			}
			nodeNbr = particleData[nodeNbr + 1];
		}
		return GameEngine.fixedToInt(siblingsTotal) < 60;
	}

	/**
	 * Uses strict bounds, so x=10 with width 20 accepts pointerX 11 to 29 only.
	 */
	public static boolean isInRect(int x, int y, int width, int height) {
		return isPointerInside(x, y, x + width, y + height);
	}

	/**
	 * Looks at the tile one column past the side the actor faces, on the row of boundTop. Unlike
	 * the row scans, this column is not clamped.
	 */
	static boolean isSafeTile(Actor actor) {
		Actor.updateBounds(actor);
		int cb;
		if (actor.facing == 0) {
			cb = actor.boundRight;
			cb = cb / 36 + 1;
			int i = actor.boundTop;
			i /= 36;
			cb = tileIndexAt(cb, i);
		} else {
			cb = actor.boundLeft;
			cb = cb / 36 - 1;
			int i = actor.boundTop;
			i /= 36;
			cb = tileIndexAt(cb, i);
		}
		return tileMap[cb] == 24;
	}

	static void checkTransition() {
		if (GameEngine.touchInput) {
			// Touch input only copies the origin choice and marks the message as shown;
			// updateState is not called.
			choiceIndex = dialogOrigin;
			messageShown = true;
		} else {
			updateMessageBox();
			int button = GameEngine.getKeyPressed();

			// Direction keys toggle between choices 0 and 1 in two-choice dialogs. Dialog 217
			// never toggles, and dialog 210 toggles only when exitCode is positive or screenState
			// is 10.
			if (dialogState == 1
					&& (dialogId != 210 || exitCode > 0 || screenState == 10)
					&& dialogId != 217
					&& (button == 2 || button == 14 || button == 1 || button == 8)) {
				// switch between the two choices
				choiceIndex = ((choiceIndex + 1) % 2);
				messageShown = true;
			}

			// In dialog 217, key 11 is ignored entirely, including the updateState call.
			if (dialogId != 217 || button != 11) {
				if ((button == 18) || (button == 5) || (button == 11)) {
					// Keys 18, 5 and 11 confirm. errorA is cleared on confirm except in dialog
					// 229.
					if (errorA && dialogId != 229) {
						errorA = false;
						dialogAction = 3;
						eventPending = true;
					} else {
						dialogAction = 3;
						eventPending = true;
					}
				}
				if (dialogState == 1) {
					if (button == 19) {
						eventPending = true;
						dialogAction = 3;
						// Key 19 selects a third value, 2, outside the toggle. A later toggle then
						// gives (2+1)%2 = 1.
						choiceIndex = 2;
					}
				}
				updateState(true);
			}
		}
	}

	/**
	 * Layer j covers the range from animStart[j] or animDataStart[j] up to the next layer's start,
	 * and layer 4 runs to the end of the array. cellIndex serves as a four-int rectangle buffer
	 * for the screen test.
	 */
	static void drawOverlays(int j, int cx, int cy) {
		// animated objects of layer j
		if (animFrames2 != null) {
			int i = animStart[j];
			int end = j == 4 ? animFrames2.length : animStart[j + 1];
			for (; i < end; i++) {
				int x = cellLists[i * 2 + 0] - cx;
				int y = cellLists[i * 2 + 1] - cy;
				int sequence = animFrames2[i].getSequence();
				int frame = animFrames2[i].getIndex();
				animFrames2[i].getSource().getAnimFrameRect(cellIndex, sequence, frame, x, y, 0);
				// draw only what lies on screen
				if (GameEngine.rectsIntersect(
						0,
						0,
						GameEngine.getScreenWidth(), GameEngine.getScreenHeight(),
						cellIndex[0], cellIndex[1], cellIndex[2], cellIndex[3])) {
					animFrames2[i].setPosition(x, y);
					animFrames2[i].paint();
				}
			}
		}
		// single sprite frames of layer j: x, y, sprite, frame
		if (animData != null) {
			int i = animDataStart[j];
			int end = j == 4 ? animData.length : animDataStart[j + 1];
			// Each single-frame entry is four ints: x, y, sprite index into actorSets, and frame.
			for (; i < end; i += 4) {
				int x = animData[i + 0] - cx;
				int y = animData[i + 1] - cy;
				int frame = animData[i + 3];
				int spriteId = animData[i + 2];
				ImageSet sprite = actorSets[spriteId];
				if (spriteId == -2) {
					cx = SoundChannelManager.getLayerX(3);
					cy = SoundChannelManager.getLayerY(3);
					x = animData[i + 0] - cx;
					y = animData[i + 1] - cy;
				}
				sprite.getFrameRect(cellIndex, frame, x, y, 0);
				if (GameEngine.rectsIntersect(
						0,
						0,
						GameEngine.getScreenWidth(), GameEngine.getScreenHeight(),
						cellIndex[0], cellIndex[1], cellIndex[2], cellIndex[3])) {
					sprite.paintFrame(
							GameEngine.graphics, frame,
							x, y,
							0);
				}
			}
		}
	}

	// Drains every node of the line; true when none has anything left
	static boolean isDepleted(int nodeIndex, int amount) {
		int nodePos;
		int siblingsTotal = 0;

		int startNodeNbr = actorData[(nodeIndex + 11)];

		int finishNodeNbr = actorData[(nodeIndex + 10)];
		nodePos = startNodeNbr;
		while (nodePos != finishNodeNbr) {
			particleData[(nodePos + 3)] -= amount;
			int nodeAmount = particleData[nodePos + 3];
			if (nodeAmount < 0) {
				particleData[nodePos + 3] = 0;
			} else {
				siblingsTotal = siblingsTotal + nodeAmount;
			}
			nodePos = particleData[nodePos + 1];
		}
		return siblingsTotal == 0;
	}

	public static boolean isPointerInside(int x1, int y1, int x2, int y2) {
		return pointerX > x1
				&& pointerY > y1
				&& pointerX
						< x2 && pointerY < y2;
	}

	/**
	 * Same test as isSafeTile, but on the row of boundBottom.
	 */
	static boolean isGoalTile(Actor actor) {
		Actor.updateBounds(actor);
		int cb;
		if (actor.facing == 0) {
			cb = actor.boundRight;
			cb = (cb / 36) + 1;
			int i = actor.boundBottom;
			i /= 36;
			cb = tileIndexAt(cb, i);
		} else {
			cb = actor.boundLeft;
			cb = (cb / 36) - 1;
			int i = actor.boundBottom;
			i /= 36;
			cb = tileIndexAt(cb, i);
		}
		return tileMap[cb] == 24;
	}
}
