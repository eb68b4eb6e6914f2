package com.solsatra.android.GAND.GloftAVAT_EN;

class Actor
{
	// Trail history: five shorts per frame (x, y, sequence, frame index, flip)
	static int lastDistanceDelta;
	static int pullX;
	static int pullY;

	// Physics

	// Swing / rope physics constants

	public static boolean gameOver = false;
	// Queued attack state
	public static boolean attackQueued = false;
	public static boolean idling = false;
	public static boolean attacking = false;

	// Clip rect
	public static boolean comboStarted = false;

	int aimIndex;
	// Entity fields
	// Timer array for state machine
	// Position and state
	// rendering

	public void saveState() {
		int[] i = { 1, 2, 3, 5, 8, 13, 21 };
		int v;
		// Shift every stored frame one slot back, then store the current frame in the last slot
		for (v = 5; v < animData.length; v += 5) {
			animData[v - 5 + 0] = animData[v + 0];
			if (this.state != 7 && this.state != 9) {
				animData[v - 5 + 1] = animData[v + 1];
			} else {
				// In states 7 and 9 the stored y is not copied but rebuilt from posY plus
				// i[v/5]*v, so each older frame sits a growing step away from the current
				// position. For v=10 the offset is 3*10 = 30 pixels.
				animData[v - 5 + 1] = (short) GameEngine.toInt(this.posY + GameEngine.toFixed(i[v / 5] * v));
			}
			animData[v - 5 + 2] = animData[v + 2];
			animData[v - 5 + 3] = animData[v + 3];
			animData[v - 5 + 4] = animData[v + 4];
		}

		// The loop leaves v equal to animData.length, so v-5 is the start of the last five-short
		// frame. This relies on the length being a multiple of five and at least five.
		v -= 5;
		animData[v + 0] = (short) GameEngine.toInt(this.prevX);
		if (this.state != 7 && this.state != 9) {
			animData[v + 1] = (short) GameEngine.toInt(this.prevY);
		} else {
			// Same spacing as the shifted frames. The last slot uses index v/5, so the array i
			// must have more entries than there are frames.
			animData[v + 1] = (short) GameEngine.toInt(GameEngine.toFixed(i[v / 5] * v) + this.posY);
		}
		animData[v + 2] = (short) this.sprite.getSequence();
		animData[v + 3] = (short) this.sprite.getIndex();
		// The flip flag is stored as 1 only when the sprite direction is 2, and 0 otherwise.
		animData[v + 4] = (short) (this.sprite.getDirection() == 2 ? 1 : 0);
	}

	public void onAnimEvent(int event) {
		if (event == 0) {
			this.sprite.setSequence(18, 1);
			stopAll();
			GameLevel.player.clearFlag2(20);
			partner = null;
			onDeath(this);
		}
		if (event == 1) {
			updateDeath(this);
			if (this.sprite.isFinished()) {
				GameLevel.pauseGame();
				gameOver = true;
				GameLevel.showScreen(GameLevel.loadScreen(25));
			}
		}
		if (event == 2) {
			drawDeath(this);
		}
		if (event == 3) {
			exitDeath(this);
		}
	}

	public void drawSprite() {
		if (!GameLevel.bossActive) {
			int offX = SoundChannelManager.getLayerX(3);
			int offY = SoundChannelManager.getLayerY(3);
			ImageSet sprite = this.sprite.getSource();

			// Slots 15..19 hold the fourth stored frame. A sequence or frame index of -1 marks an
			// empty frame and is not drawn.
			if (animData[17] != -1 && animData[18] != -1) {
				// The stored frame is skipped when it matches the current sequence, index and
				// whole-pixel position, so an identical copy is not drawn on top of the live
				// sprite.
				if (animData[17] != this.sprite.getSequence() || animData[18] != this.sprite.getIndex() || animData[15] != (short) GameEngine.toInt(this.posX)
						|| animData[16] != (short) GameEngine.toInt(this.posY)) {
					sprite.setLayer(1);
					sprite.draw(GameEngine.graphics, animData[17], animData[18], animData[15] - offX, animData[16] - offY, animData[19]);
				}
			}
		}
	}

	public void onGripEvent(int event) {
		if (event != 0) {
			if (event != 1) {
				if (event == 3) {
					Actor.attackQueued = false;
				}
			} else {
				if (this.sprite.isFinished()) {
					if (Actor.attackQueued) {
						GameLevel.player.decrementActionTimer(1);
					}
					this.queueState(9);
				}
			}
		} else {
			stopAll();
			this.sprite.setSequence(3, 1);
			this.velX /= 4;
			if (!GameLevel.player.hasFlag(1)) {
				GameLevel.player.velX = this.velX;
				GameLevel.player.velY = this.velY;
				GameLevel.player.setFlag2(0);
			} else {
				GameLevel.player.velX = 0;
				GameLevel.player.velY = 0;
			}

			if (Actor.attackQueued) {
				if (GameLevel.player.hasFlag(1)) {
					GameLevel.player.queueState(38);
				} else {
					GameLevel.player.queueState(2);
				}
			}
			this.clearFlag2(8);
		}
	}

	public void drawSegments() {
		if (!GameLevel.hasAction(4)) {
			int offX = SoundChannelManager.getLayerX(3);
			int offY = SoundChannelManager.getLayerY(3);
			ImageSet sprite = this.sprite.getSource();

			int i = 0;
			int layer;

			// The first segment goes on layer 3, each further one on the next layer up
			if (animData[0 + 2] != -1 && animData[0 + 3] != -1) {
				sprite.setLayer(3);
				sprite.draw(GameEngine.graphics, animData[0 + 2], animData[0 + 3], animData[0 + 0] - offX, animData[0 + 1] - offY, animData[0 + 4]);
				i = 0 + 5;
				layer = 3 + 1;
			} else {
				layer = 3;
			}

			for (; i < animData.length; i += 5) {
				if (animData[i + 2] != -1 && animData[i + 3] != -1) {
					sprite.setLayer(layer);
					sprite.draw(GameEngine.graphics, animData[i + 2], animData[i + 3], animData[i + 0] - offX, animData[i + 1] - offY, animData[i + 4]);
					// The layer stops rising at partCount-1, so long trails reuse the top layer
					// instead of going past the sprite's parts.
					if (layer < sprite.getPaletteCount - 1) {
						layer++;
					}
				}
			}

			this.renderSprite();
		}
	}

	public void onHitEvent(int event) {
		if (event == 0) {
			this.stopAll();
			this.sprite.setSequence(1, 1);
			this.clearFlag2(8);
			Actor.attackQueued = false;
		}
		if (event == 1) {
			if (this.sprite.isFinished() && this.sprite.getSequence() == 1) {
				this.sprite.setSequence(2, -1);
				// Sequence 1 is a one-shot lead-in. When it ends, the looping sequence 2 begins
				// with a 3000 ms timeout held in timers[4].
				this.setSpeed(GRIP_SPEED);
				this.setFlag2(6);
				this.timers[4] = 3000;
			}
			if (this.sprite.getSequence() == 2) {
				// Flag 8 leaves to state 5 early with the attack queued. Running out the timer
				// leaves to the same state with attackQueued cleared.
				if (this.hasFlag(8)) {
					this.queueState(5);
					this.clearFlag2(8);
					Actor.attackQueued = true;
				}
				this.timers[4] -= GameEngine.frameTime;
				if (this.timers[4] <= 0) {
					this.queueState(5);
					this.clearFlag2(8);
					Actor.attackQueued = false;
				}
			}
		}
	}

	void onIdle() {
	}

	public void onIdleEvent(int event) {
		if (event == 0) {
			this.timers[4] = 2000;
			// randomRange(0, 4) is taken as one of the corners 0..3 handled by setDirection. Any
			// other value leaves the position unchanged.
			int rx = GameEngine.randomRange(0, 4);
			this.setDirection(rx);
			int dx = GameEngine.toInt(GameLevel.player.posX) - GameEngine.toInt(this.posX);
			int dy = GameEngine.toInt(GameLevel.player.posY) - GameEngine.toInt(this.posY);
			// Too close to the player: take the next corner instead
			if (dx * dx + dy * dy <= 22500) {
				// Steps to the next corner and wraps 3 back to 0. The new corner is not checked
				// against the radius again.
				this.setDirection(++rx > 3 ? 0 : rx);
			}
			this.sprite.setSequence(19, -1);
			idling = true;
			this.prevX = this.posX;
			this.prevY = this.posY;
		}
		if (event == 1) {
			if (this.sprite.getSequence() == 19) {
				this.timers[4] -= GameEngine.frameTime;
				if (this.timers[4] <= 0) {
					GameLevel.player.clearFlag2(21);
					this.sprite.setSequence(16, 1);
				}
			} else if (this.sprite.isFinished()) {
				this.queueState(0);
			}
		}
		if (event == 3) {
			idling = false;
			this.clearFlag2(6);
		}
	}

	public void playTrailEffect() {
		if (this.hasFlag(14) && this.aimIndex != -1) {
			// frameData[aimIndex + 12] picks a 7- or 8-part viewport. An aimIndex of -1 means no
			// aim data, and nothing is done.
			int parts = GameLevel.frameData[this.aimIndex + 12] != 0 ? 7 : 8;
			GameLevel.setViewport(8, 0, parts, 1);
		}
	}

	public void setDirection(int value) {
		// Each case moves the actor to one corner of the box given by timers[8]/[9] (x) and
		// timers[6]/[7] (y). Cases 0 and 1 use timers[6] and turn dodging off.
		switch (value) {
		case 0:
			Actor.blockMask = 5;
			this.posX = this.timers[8];
			this.posY = this.timers[6];
			dodgeDisabled = true;
			break;
		case 1:
			Actor.blockMask = 9;
			this.posX = this.timers[9];
			this.posY = this.timers[6];
			dodgeDisabled = true;
			break;
		case 2:
			Actor.blockMask = 10;
			this.posX = this.timers[9];
			this.posY = this.timers[7];
			dodgeDisabled = false;
			break;
		case 3:
			Actor.blockMask = 6;
			this.posX = this.timers[8];
			this.posY = this.timers[7];
			dodgeDisabled = false;
			break;
		default:
			break;
		}
	}

	void applyRecoil2() {
		int prevSeg = GameLevel.nodeLinks[this.entityIndex + 1], nextSeg = GameLevel.nodeLinks[this.entityIndex + 2];
		// The sign flips with each frame tick, so the impulse jiggles back and forth instead of
		// building up one way.
		int sign = (GameEngine.frameTime & 1) == 0 ? 1 : -1;
		int impulse = GameEngine.toFixed(sign * 10);

		// The node is pushed one way and both neighbour nodes the opposite way by the same amount.
		GameLevel.nodeLinks[this.entityIndex + 8] = GameLevel.nodeLinks[this.entityIndex + 8] + impulse;

		GameLevel.nodeLinks[prevSeg + 8] = GameLevel.nodeLinks[prevSeg + 8] - impulse;
		GameLevel.nodeLinks[nextSeg + 8] = GameLevel.nodeLinks[nextSeg + 8] - impulse;
	}

	public void onSwingEvent(int event) {
		if (event == 0) {
			this.sprite.setSequence(15, 1);
			this.setFlag2(6);
		}
		if (event == 1 && this.sprite.isFinished()) {
			this.queueState(7);
		}
	}

	void updateChase() {
		int nodeIdx = GameLevel.nodeLinks[this.entityIndex + 0];
		int nidx = GameLevel.nodeData[nodeIdx + 10];

		int angle = GameLevel.computeAngle(GameLevel.nodeLinks[this.entityIndex + 4] - GameLevel.nodeLinks[nidx + 4], GameLevel.nodeLinks[this.entityIndex + 5] - GameLevel.nodeLinks[nidx + 5])
				>> GameSettings.redBits;
		// lastDistance of -1 marks the first sample after a reset. The delta is forced to 0 so a
		// stale angle gives no false swing.
		int deltaAng = angle - lastDistance;
		if (lastDistance == -1) {
			deltaAng = 0;
		}
		int sd, nsd;

		if (deltaAng == 0) {
			lastDistance = angle;
			lastDistanceDelta = deltaAng;
			// After 200 ms of clinging to a movable tile, the node is marked released (type 9)
			// whenever the swing stalls or turns against lastFacing. onRopeEvent_Update then
			// detaches the actor.
			if (clingTime >= 200 && GameLevel.isMovableTile(nodeIdx)) {
				GameLevel.nodeData[nodeIdx + 3] = 9;
			}
		} else {
			if (deltaAng > 0) {
				if (clingTime >= 200 && lastFacing == 0 && GameLevel.isMovableTile(nodeIdx)) {
					GameLevel.nodeData[nodeIdx + 3] = 9;
				}
				lastFacing = 1;
			} else if (deltaAng < 0) {
				if (clingTime >= 200 && lastFacing == 1 && GameLevel.isMovableTile(nodeIdx)) {
					GameLevel.nodeData[nodeIdx + 3] = 9;
				}
				lastFacing = 0;
			}

			// Only the signs of this delta and the last delta are compared. A sign change marks
			// the swing's turning point.
			sd = (deltaAng == 0) ? 0 : ((deltaAng < 0) ? -1 : 1);
			nsd = (lastDistanceDelta == 0) ? 0 : ((lastDistanceDelta < 0) ? -1 : 1);

			// The swing direction has just reversed
			if (sd != nsd) {
				// Turning around only happens near either end of the arc (angle below 28 or above
				// 100) and only when the swing heads away from where the actor faces.
				if ((lastFacing != this.facing) && (angle < 28 || angle > 100)) {
					this.sprite.setSequence(40, 1);
					int tile = GameLevel.nodeData[nodeIdx + 0];
					int tileOffX = GameLevel.cellData[tile + 0];
					int tileOffY = GameLevel.cellData[tile + 1];
					int effectX = tileOffX + GameEngine.toInt(GameLevel.nodeLinks[nidx + 4]);
					int effectY = GameEngine.toInt(GameLevel.nodeLinks[nidx + 5]) + tileOffY;
					int particle;
					// Tile type 4 gets the larger effect at the pivot node. Other types get a
					// smaller one at the actor's own position.
					if (GameLevel.nodeData[nodeIdx + 3] == 4) {
						particle = GameLevel.allocEffect(effectX, effectY);
						GameLevel.setCellField(particle, 14, 18);
						GameLevel.setCellField(particle, 7, 4);
						GameLevel.setCellField(particle, 18, 4);
						GameLevel.setCellField(particle, 19, 4);
						GameLevel.setCellField(particle, 10, 64);
						GameLevel.setCellField(particle, 11, 128);
						GameLevel.setCellField(particle, 12, 40);
						GameLevel.setCellField(particle, 13, 10);
						// Fields 7, 18 and 19 are set twice. The second set of values is the one
						// that holds.
						GameLevel.setCellField(particle, 7, 12);
						GameLevel.setCellField(particle, 18, 6);
						GameLevel.setCellField(particle, 19, 12);
						GameLevel.setCellField(particle, 16, 8780264);
						GameLevel.setCellField(particle, 17, 125940);
						GameLevel.setCellField(particle, 4, 3);
						GameLevel.setCellField(particle, 5, 1);
						GameLevel.setCellField(particle, 15, 800);
					} else {
						particle = GameLevel.allocEffect(GameEngine.toInt(this.posX), GameEngine.toInt(this.posY));
						GameLevel.setCellField(particle, 14, 16);
						GameLevel.setCellField(particle, 3, 1);
						GameLevel.setCellField(particle, 7, 4);
						GameLevel.setCellField(particle, 18, 2);
						GameLevel.setCellField(particle, 19, 4);
						GameLevel.setCellField(particle, 10, 64);
						GameLevel.setCellField(particle, 11, 8);
						GameLevel.setCellField(particle, 12, 30);
						GameLevel.setCellField(particle, 13, 5);
					}
					GameLevel.addNodeToList(particle);
				} else if (this.sprite.getSequence() == 39) {
					this.selectSwingState(angle);
				}
			}

			if (this.sprite.getSequence() == 40) {
				if (this.sprite.isFinished()) {
					// The turn sequence 40 must end before facing flips and sequence 39 starts.
					// Until then selectSwingState is held off.
					this.turnAround();
					this.sprite.setSequence(39, 1);
				}
			} else if (this.sprite.getSequence() != 39) {
				this.selectSwingState(angle);
			}
			lastDistance = angle;
			lastDistanceDelta = deltaAng;
		}
	}

	public void onAttackEvent(int event) {
		if (event == 0) {
			stopAll();
			this.sprite.setSequence(4, 1);
			comboCount2 = 0;
			this.clearFlag2(8);
			Actor.comboStarted = false;
			attacking = true;
		}
		if (event == 1) {
			if (this.hasFlag(8)) {
				this.queueState(5);
				this.clearFlag2(8);
				Actor.attackQueued = true;
				return;
			}

			if (this.sprite.getSequence() == 4) {
				if (this.sprite.isFinished()) {
					this.sprite.setSequence(5, 1);
					this.timers[4] = 500;
				}
				return;
			}

			// The attack sequences 5..9 wait for 500 ms in timers[4] after they finish. Sequence 5
			// then leads to 10, and the others lead to 10 + combo, or 12 + combo when dodging is
			// allowed.
			if (this.sprite.getSequence() >= 5 && this.sprite.getSequence() <= 9 && this.sprite.isFinished()) {
				this.timers[4] -= GameEngine.frameTime;
				if (this.timers[4] <= 0) {
					if (this.sprite.getSequence() == 5) {
						this.sprite.setSequence(10, 1);
					} else {
						this.sprite.setSequence(comboCount2 + 10 + (dodgeDisabled ? 0 : 2), 1);
					}
					Actor.clipLeft = -1;
					Actor.clipTop = -1;
					Actor.clipRight = -1;
					Actor.clipBottom = -1;
					Actor.comboStarted = false;
				}
			}

			if (this.sprite.getSequence() >= 10 && this.sprite.getSequence() <= 14 && this.sprite.isFinished()) {
				// Sequences 12 and 14 end the combo. Sequences 10, 11 and 13 raise comboCount2 and
				// go back to the wind-up sequences.
				if (this.sprite.getSequence() == 14 || this.sprite.getSequence() == 12) {
					this.queueState(9);
					return;
				}
				comboCount2++;
				this.timers[4] = 500;
				this.sprite.setSequence(comboCount2 + 5 + (dodgeDisabled ? 0 : 2), 1);
			}

			if (Actor.clipLeft != -1) {
				checkTrigger();
			}
		}
		if (event == 2) {
			drawHighlight();
		}
		if (event == 3) {
			this.clearFlag2(6);
			attacking = false;
		}
	}

	void dispatchState3(int event) {
		int s = this.state;
		// While a state change is pending, drawing (event 2) stays with the previous state, so the
		// frame shows what was updated last.
		if (event == 2 && this.hasNextState) {
			s = this.prevState;
		}

		switch (s) {
		case 0:
			onRunEvent(event);
			break;

		case 1:
			onRopeEvent(event);
			break;

		case 2:
			onAnimEvent2(event);
			break;

		case 3:
			onHitEvent2(event);
			break;

		case 4:
			onAttackEvent2(event);
			break;

		case 5:
			onChargeEvent(event);
			break;

		case 6:
			stepIdle(event);
			break;

		case 7:
			stepWalk(event);
			break;

		case 8:
			stepAttack(event);
			break;

		case 9:
			stepPatrol(event);
			break;

		case 10:
			stepSpecial(event);
			break;

		case 11:
			updateStanding(event);
			break;

		case 12:
			updateSlide(event);
			break;

		case 13:
			updateStart(event);
			break;

		default:
			// An unknown state only builds a message string. No handler runs.
			new StringBuffer().append("cEntity_soldier_StateMachine.h:125:State [").append(s)
					.append("] is undefined.").toString();
			break;
		}
	}

	public boolean hasFloorAhead() {
		// An entityIndex of -1 or below means the actor is not on a rope, so there is no floor to
		// test.
		if (this.entityIndex <= -1) {
			return false;
		}

		int a = GameLevel.nodeLinks[this.entityIndex + 0];
		int b = GameLevel.nodeData[a + 10];

		if (GameLevel.nodeLinks[this.entityIndex + 1] == b && GameLevel.nodeLinks[this.entityIndex + 3] == 0) {
			int ti = GameLevel.nodeData[a + 0];
			int wx = GameEngine.toInt(GameLevel.nodeLinks[b + 4]) + GameLevel.cellData[ti + 0];
			int wy = GameLevel.cellData[ti + 1] + GameEngine.toInt(GameLevel.nodeLinks[b + 5]);
			int slot = GameLevel.lookupTile(wx, wy);
			// Tile type 25 counts as no floor or wall. Any other tile at the end node's world
			// position does.
			return GameLevel.tileTypes[slot] != 25;
		}

		return false;
	}

	public void onRunEvent(int event) {
		if (event == 0) {
			this.playRetreatAnim();
			if (this.prevState == 2) {
				this.timers[5] = 2000;
				this.setFlag2(10);
			}
		}
		if (event == 1) {
			if (GameLevel.isPlayerBlocked(this)) {
				this.clearFlag2(1);
				this.queueState(13);
			}

			if (this.hasFlag(10)) {
				this.timers[5] -= GameEngine.frameTime;
				if (this.timers[5] <= 0) {
					this.clearFlag2(10);
				}
			} else if (this.timers[4] == 0) {
				this.queueState(6);
			} else if (this.timers[4] == 1) {
				this.queueState(7);
			} else if (this.timers[4] == 2) {
				this.queueState(5);
			}
		}
	}

	public boolean hasWallAhead() {
		int a = GameLevel.nodeLinks[this.entityIndex + 0];
		int b = GameLevel.nodeData[a + 11];
		if (GameLevel.nodeLinks[this.entityIndex + 2] != b || GameLevel.nodeLinks[b + 3] != 0) {
			return false;
		}
		int ti = GameLevel.nodeData[a + 0];
		int wx = GameEngine.toInt(GameLevel.nodeLinks[b + 4]) + GameLevel.cellData[ti + 0];
		int wy = GameLevel.cellData[ti + 1] + GameEngine.toInt(GameLevel.nodeLinks[b + 5]);
		int slot = GameLevel.lookupTile(wx, wy);
		return GameLevel.tileTypes[slot] != 25;
	}

	public void onRopeEvent_Update() {
		int a = GameLevel.nodeLinks[this.entityIndex + 0];
		short b = GameLevel.nodeData[a + 3];
		// Reaching a safe tile steps the actor 36 pixels along its facing and hands control to
		// state 12.
		if (GameLevel.isSafeTile(this)) {
			this.setFlag2(9);
			this.clearFlag2(1);
			if (this.facing == 0) {
				this.posX += GameEngine.toFixed(36);
				GameLevel.advancePlayerTile(this);
			} else {
				this.posX -= GameEngine.toFixed(36);
				GameLevel.advancePlayerX(this);
			}
			this.prevX = this.posX;
			this.queueState(12);
		} else {
			int iy = this.posY;
			updateRopePosition();
			if (GameLevel.isMovableTile(a)) {
				clingTime += GameEngine.frameTime;
			}
			// tryHit is tried only after 200 ms of clinging, using the y from before the rope
			// position update.
			if (clingTime >= 200) {
				if (tryHit(iy)) {
					return;
				}
			}
			// The rope node was marked as released
			if (GameLevel.nodeData[a + 3] == 9) {
				int dx = posX - prevX;

				// The release speed is eight times the last frame's x movement plus half
				// SLIDE_SPEED, signed by facing. When there is no movement, velX is kept.
				if (dx != 0) {
					if (this.facing == 0) {
						velX = (dx < 0 ? -dx : dx) * 8 + SLIDE_SPEED / 2;
					} else {
						velX = -(dx < 0 ? -dx : dx) * 8 - SLIDE_SPEED / 2;
					}
				}

				GameLevel.relinkNode(a, GameLevel.nodeData[a + 9]);
				this.clearFlag2(1);
				this.clearFlag2(7);
				this.sprite.setSequence(29, -1);
				this.queueState(10);
				this.applyRecoil();
				swingUtil_updateProjectileArc(this);
				return;
			}
			if (b == 13) {
				this.clearFlag2(23);
				// On type 13 the descent speed rises by DESCENT_STEP each frame, up to
				// MAX_DESCENT.
				this.baseSpeedX += DESCENT_STEP;
				if (this.baseSpeedX > MAX_DESCENT) {
					this.baseSpeedX = MAX_DESCENT;
				}
				GameLevel.nodeLinks[this.entityIndex + 9] += fallSpeed / 4;
				this.moveNodeBackward(this.baseSpeedX);
				if (hasWallAhead() || GameEngine.isKeyPressed(14) || GameEngine.isKeyPressed(2)) {
					// Pressing down drops the actor 96 pixels, which clears the rope before
					// falling.
					if (GameEngine.isKeyPressed(14) || GameEngine.isKeyPressed(2))
						this.posY += GameEngine.toFixed(96);
					this.queueState(10);
					this.clearFlag2(1);
					this.clearFlag2(7);
					this.applyBaseSpeed();
					this.sprite.setSequence(29, -1);
					this.applyRecoil();
					swingUtil_updateProjectileArc(this);
					return;
				}
				velX = baseSpeedX;
			} else if (b != 0 && b != 4 && b != 10) {
				if (b == 1) {
					GameLevel.nodeLinks[this.entityIndex + 9] += fallSpeed / 8;
					if (!GameEngine.isKeyDown(2) && !GameEngine.isKeyDown(14)) {
						if (GameEngine.isKeyDown(1) || GameEngine.isKeyDown(8)) {
							this.queueState(0);
						}
					} else {
						this.clearFlag2(1);
						this.clearFlag2(7);
						this.sprite.setSequence(29, -1);
						this.queueState(10);
						this.applyRecoil();
						swingUtil_updateProjectileArc(this);
					}
				}
			} else {
				int typeX = GameLevel.nodeData[a + 8];
				if (typeX == 3 || typeX == 4) {
					this.sprite.setSequence(29, -1);
					this.queueState(10);
					this.applyRecoil();
					swingUtil_updateProjectileArc(this);
					return;
				}
				if (!GameEngine.isKeyDown(1) && !GameEngine.isKeyDown(8)) {
					if (GameEngine.isKeyDown(2) || GameEngine.isKeyDown(14)) {
						if (b == 10 && hasFlag(1)) {
							// On a type 10 node with flag 1 set, the actor snaps to boundBottom
							// and goes back to state 0 instead of rolling.
							prevY = this.posY = GameEngine.toFixed(boundBottom);
							this.sprite.setSequence(phase + 0, -1);
							this.queueState(0);
							return;
						}
						this.clearFlag2(1);
						this.clearFlag2(23);
						this.moveNodeBackward(ROLL_SPEED);
						if (b == 10)
							this.applyRecoil2();
						if (hasWallAhead() && b == 4
								&& (GameEngine.isKeyPressed(14) || GameEngine.isKeyPressed(2))) {
							this.clearFlag2(1);
							this.clearFlag2(7);
							this.sprite.setSequence(29, -1);
							this.queueState(10);
							this.applyRecoil();
							swingUtil_updateProjectileArc(this);
							return;
						}
					}
				} else {
					this.clearFlag2(1);
					this.clearFlag2(23);
					if (b != 10)
						this.moveNodeForward(CLIMB_SPEED);
					else {
						this.moveNodeForward(HANG_SPEED);
						this.applyRecoil2();
					}
					this.sprite.setSequence(157, -1);
				}
				if (b == 10 && !GameEngine.isKeyDown(1) && !GameEngine.isKeyDown(8)) {
					this.sprite.setSequence(44, 1);
				}
				if (effectId != -1 && !GameEngine.isKeyDown(2) && !GameEngine.isKeyDown(14)) {
					GameLevel.freeEffect(effectId);
					effectId = -1;
				}
			}
			if (b != 0 && b != 4) {
				if (b == 1 && this.sprite.getSequence() != 29) {
					if (!GameEngine.isKeyDown(3) && !GameEngine.isKeyDown(10)) {
						if (!GameEngine.isKeyDown(4) && !GameEngine.isKeyDown(12)) {
							this.sprite.setSequence(37, -1);
						} else {
							this.sprite.setSequence(38, -1);
							this.updateNodeLink(DASH_SPEED);
						}
					} else {
						this.sprite.setSequence(38, -1);
						this.updateNodeLink(-DASH_SPEED);
					}
				}
			} else if (lastFacing != 1 && (lastDistanceDelta < 0 ? -lastDistanceDelta : lastDistanceDelta) >= 2
					|| !GameEngine.isKeyDown(3) && !GameEngine.isKeyDown(10)) {
				if ((lastFacing == 0 || (lastDistanceDelta < 0 ? -lastDistanceDelta : lastDistanceDelta) < 2)
						&& (GameEngine.isKeyDown(4) || GameEngine.isKeyDown(12))) {
					this.addNodeEnergy(SWING_SPEED);
				}
			} else {
				this.addNodeEnergy(-SWING_SPEED);
			}
			if (!GameEngine.isKeyPressed(9) && !GameEngine.isKeyPressed(7)
					&& !GameEngine.isKeyPressed(11)
					&& !GameEngine.isKeyPressed(5)) {
				if (this.hasFlag(23)) {
					int limit = GameLevel.nodeData[a + 10];
					int rdist = GameLevel.cellDistance(limit, GameLevel.nodeData[a + 11]);
					// A zero rope length is raised to 1 to avoid dividing by zero. Once past 85%
					// of the rope, the slow-down flag is dropped except on type 13.
					if (rdist == 0) {
						rdist = 1;
					}
					int ndist = GameLevel.cellDistance(limit, this.entityIndex);
					if ((ndist * 100 / rdist) > 85 && b != 13) {
						this.clearFlag2(23);
					} else {
						this.moveNodeBackward(SLOW_DOWN);
					}
				}
				if ((b == 0 || b == 4) && !GameEngine.isKeyDown(1) && !GameEngine.isKeyDown(8)) {
					this.updateChase();
				}
				if (b == 10) {
					this.prevX = this.posX;
				}
				return;
			}

			// Jumping off the rope
			int segLen = GameLevel.nodeLinks[this.entityIndex + 4] - GameLevel.nodeLinks[this.entityIndex + 6];
			int diff = GameLevel.nodeLinks[this.entityIndex + 5] - GameLevel.nodeLinks[this.entityIndex + 7];

			new StringBuffer().append("cEntity_player_State_Hanging_Rope.h:1244:RP_SWING_SPEED = ")
					.append(SWING_SPEED).append(", u = ").append(segLen)
					.append(", v = ").append(diff).toString();

			int facing = lastFacing;

			if (b == 1) {
				facing = this.facing;
			}
			if (!GameEngine.isKeyPressed(11) && !GameEngine.isKeyPressed(5)) {
				if (GameEngine.isKeyPressed(9)) {
					// A jump along the swing direction scales with the x speed, eight times
					// segLen. Against it, the jump gets only the fixed boost.
					if (facing == 0)
						velX = (segLen < 0 ? -segLen : segLen) * 8 + SWING_BOOST;
					else
						velX = SWING_BOOST;
				} else if (facing == 1) {
					velX = -(segLen < 0 ? -segLen : segLen) * 8 - SWING_BOOST;
				} else {
					velX = -SWING_BOOST;
				}
			} else {
				if (facing == 0)
					velX = (segLen < 0 ? -segLen : segLen) * 8 + SWING_BOOST;
				else
					velX = -(segLen < 0 ? -segLen : segLen) * 8 - SWING_BOOST;
			}

			if (b == 13) {
				this.applyBaseSpeed();
				velX = velX + (velX < 0 ? -1 : 1) * SWING_BOOST;
			}
			// The vertical launch is eight times the y speed plus GRAVITY. GRAVITY is negative, so
			// this adds an upward kick.
			velY = (diff * 8 + GRAVITY);

			this.sprite.setSequence(15, 1);
			this.clearFlag2(1);
			this.clearFlag2(7);
			this.queueState(7);
			int ni = GameLevel.nodeData[a + 10];
			// The offset from the pivot node is stored in whole pixels for the arc step that
			// follows.
			pullX = GameEngine.toInt(GameLevel.nodeLinks[ni + 4] - GameLevel.nodeLinks[this.entityIndex + 4]);
			pullY = GameEngine.toInt(GameLevel.nodeLinks[ni + 5] - GameLevel.nodeLinks[this.entityIndex + 5]);
			if (b == 10) {
				// On type 10 both neighbour nodes take twice the launch speed as recoil.
				GameLevel.nodeLinks[GameLevel.nodeLinks[this.entityIndex + 1] + 8] -= velX << 1;
				GameLevel.nodeLinks[GameLevel.nodeLinks[this.entityIndex + 2] + 8] -= velX << 1;
			}
			this.applyRecoil();
			swingUtil_updateProjectileArc(this);
		}
	}

	public void onRopeEvent(int event) {
		if (event != 0) {
			if (event != 1) {
				if (event != 2) {
					if (event == 3) {
						clearFlagsOnRelease(this);
					}
				}
			} else {
				stopActor(this);
			}
		} else {
			clearFlags(this);
		}
	}

}
