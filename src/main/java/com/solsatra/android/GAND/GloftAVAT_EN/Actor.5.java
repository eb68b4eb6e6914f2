package com.solsatra.android.GAND.GloftAVAT_EN;

/**
 * Player-side actor driven by per-state handlers. Each stateX(initVal) is called with 0 on entry,
 * 1 on each update, 2 on draw and 3 on exit; a handler ignores any value it has no branch for.
 */
class Actor {

//Static variables
    static boolean attackHit;
    static int bonusCounter;
    public static int leftLimit;
    public static int rangeRight;
    public static boolean canRespawn;
    public static int aimLevel;

	/**
	 * Filled by GameLevel.collectEntities in stateQuake and passed back with collisionMap as that
	 * call's buffers.
	 */

    /**
     * Fixed-point constants built with Engine.toFixed, so they share units with posX, posY, velX,
     * velY and timer2 and can be added to them directly.
     */
    public static final int backSpeed = -GameEngine.toFixed(112);
    /**
     * Indexed by (phase - 3) * 5 + animBase in stateGuard. The -1 entries are not valid sequences,
     * so any phase and animBase pair that lands on them must not reach setSequence.
     */

//Public variables
	/**
	 * State this actor left. Entry handlers compare against it to pick camera, animation and
	 * carry-over behaviour.
	 */
	/**
	 * State queued to follow. Exit handlers read it to decide whether to keep flags or release a
	 * held entity; -1 means nothing is queued.
	 */

//Private variables
    /**
     * Slot index into GameLevel.chunks, or -1 when none is held. stateAttack releases it on exit
     * before clearing it.
     */
    int lockedTarget;
    /**
     * Index into GameLevel.cells for the entity this actor carries. It is valid only while
     * attached is true and must be freed with GameLevel.freeActor before it is set back to -1.
     */
    /**
     * Slot 11 holds the base sequence number for this actor's idle, attack and grab animations: +1
     * idle, +2 attack, +3 attack exit, +4 grab.
     */
    int pendingBonus;
    int peakDelta;
    int hitPoints;
    int maxHitPoints;
//--------------------

    public void stateIdle(int initVal) {
        if (initVal == 0) {
            this.sprite.setSequence(this.timers[11] + 1, 1);
        }
        if (initVal == 1) {
            triggerContact();
        }
    }

    public void stateAttack(int initVal) {
        if (initVal == 0) {
            this.sprite.setSequence(this.timers[11] + 2, 1);
            this.targetIndex2 = -1;
            this.entityIndex = -1;
            this.timers[2] = 0;
        }
        if (initVal == 1) {
            updateAttackCooldown();
        }
        if (initVal == 3) {
            if (this.targetIndex2 != -1) {
                GameLevel.releaseSlot(this.targetIndex2);
            }
            this.targetIndex2 = -1;
            this.sprite.setSequence(this.timers[11] + 3, 1);
        }
    }

    public void stateGrab(int initVal) {
        if (initVal == 0) {
            this.sprite.setSequence(this.timers[11] + 4, 1);
            if (this.targetIndex2 != -1) {
                // Offset 0 of the chunk points into cellData and offset 11 points into cells. The
                // player's side of the wall line, cellData x in fixed point plus the cell's x
                // offset, decides which way the cell is pushed.
                short xVal = GameLevel.chains[this.targetIndex2 + 0];
                int wallVal = GameLevel.chains[this.targetIndex2 + 11];
                if (GameLevel.player.posX < GameEngine.toFixed(GameLevel.cellData[xVal + 0]) + GameLevel.nodeLinks[wallVal + 4]) {
                    GameLevel.nodeLinks[wallVal + 8] += jumpForce;
                } else {
                    GameLevel.nodeLinks[wallVal + 8] -= jumpForce;
                }
                GameLevel.sendKeyEvent(0, 9, false, 0);
            }
            this.hitPoints = this.maxHitPoints;
            GameLevel.player.setFlag2(6);
            setFlag2(6);
        }
        if (initVal == 1) {
            // When coming from state 3, jump to the last frame so the check below queues state 3
            // on this same update instead of replaying the sequence.
            if (this.prevState == 3) {
                this.sprite.clampIndex(this.sprite.getSequenceLength() - 1);
            }
            if (this.sprite.getIndex() == this.sprite.getSequenceLength() - 1) {
                queueState(3);
            }
        }
    }

    public void stateJump(int initVal) {
        if (initVal == 0) {
            beginJump(this);
        }
        if (initVal == 1) {
            stopActor(this);
        }
        if (initVal == 3) {
            clearFlagsOnRelease(this);
        }
    }

    public void stateRun(int initVal) {
        if (initVal == 0) {
            if (hasFlag(14) && this.lockedTarget != -1) {
                playTrailEffect();
            } else {
                GameLevel.configureCamera(0, 0, 1, 1);
            }
            this.timer2 = 0;
            // Sequence 8 flips facing and re-applies base speed, so the turn is taken into account
            // before sequence 6 starts.
            if (this.sprite.getSequence() == 8) {
                this.facing ^= 1;
                applyBaseSpeed();
                this.sprite.setSequence(6, 1);
            } else if (this.sprite.getSequence() != 5) {
                this.sprite.setSequence(5, 1);
            }
            if (this.attached) {
                setFlag2(7);
            }
        }
        if (initVal == 1) {
            updateLanding();
        }
        if (initVal == 3) {
            // Restores the full dash speed for whatever state comes next, since timer2 was zeroed
            // on entry.
            this.timer2 = DASH_SPEED;
        }
    }

    public void stateDash(int initVal) {
        if (initVal == 0) {
            this.chargeCounter = 0;
            this.comboCount = 0;
            // Keeps the carried entity only when coming from state 19 with both indices set and a
            // chunk type other than 10. Any other entry starts unattached.
            if (this.prevState == 19 && this.heldValue != -1 && this.entityIndex != -1 && GameLevel.chains[this.heldValue + 3] != 10) {
                this.attached = true;
            }
            this.bonusCounter = 0;
            if (hasFlag(14) && this.lockedTarget != -1) {
                playTrailEffect();
            } else if (this.prevState == 11) {
                GameLevel.configureCamera(0, 0, 0, 1);
            } else if (this.prevState == 14) {
                GameLevel.configureCamera(0, 0, 0, 1);
            } else {
                GameLevel.configureCamera(0, 2000, 0, 1);
            }
            this.sprite.setSequence(this.phase + 0, -1);
            this.velX = 0;
            this.velY = 0;
            if (this.attached) {
                setFlag2(7);
            } else {
                clearFlag2(7);
            }
            setFlag2(1);
            this.animFrame = 0;
            this.moveDirection = 0;
        }
        if (initVal == 1) {
            updateGrounded();
        }
        if (initVal == 3) {
            // Flag 1 stays set only when moving on to state 5 or 2.
            if (this.nextState != 5 && this.nextState != 2) {
                clearFlag2(1);
            }
            if (this.attached) {
                // States 10 and 12 do not carry, so the held entity is freed here. Leaving it
                // attached would leave entityIndex pointing at a slot the next state never
                // releases.
                if (this.nextState == 10 || this.nextState == 12) {
                    this.attached = false;
                    GameLevel.freeActor(this.entityIndex);
                    this.entityIndex = -1;
                }
            }
        }
    }

    public void stateLand(int initVal) {
        if (initVal == 0) {
            clearFlag2(1);
            clearFlag2(14);
            setFlag2(0);
            this.lockedTarget = -1;
            this.bonusCounter = 0;
            // After states 7 and 9 the incoming moveDirection is kept; stateThrow later reads it
            // as a landing value when prevState is 10.
            if (this.prevState != 7 && this.prevState != 9) {
                this.moveDirection = 0;
            }
            this.sprite.setSequence(29, -1);
            this.animId = -1;
            if (this.prevState == 41) {
                GameLevel.configureCamera(9, 0, 0, 2);
            } else {
                GameLevel.configureCamera(6, 0, 1, 2);
            }
        }
        if (initVal == 1) {
            updateWallGrab();
        }
        // Segments are drawn only once the accumulated moveDirection reaches 225 in whole units.
        if (initVal == 2 && GameEngine.toInt(this.moveDirection) >= 225) {
            drawSegments();
        }
    }

    public void stateThrow(int initVal) {
        if (initVal == 0) {
            if (this.attached) {
                int chunkIndex = GameLevel.nodeLinks[this.entityIndex + 0];
                short wallIdx = GameLevel.chains[chunkIndex + 0];
                // These two conversions discard their results and have no effect on the state.
                GameEngine.toFixed(GameLevel.cellData[wallIdx + 0]);
                GameEngine.toFixed(GameLevel.cellData[wallIdx + 1]);
                GameLevel.nodeLinks[this.entityIndex + 8] += this.velX;
                short wallType = GameLevel.chains[chunkIndex + 3];
                int pushY;
                if (wallType == 6) {
                    this.sprite.setSequence(156, 1);
                    // Wall type 6 pushes the carried cell eight times harder vertically and sets
                    // comboCount to 2. The landing checks below read that value and undo seven of
                    // the eight parts with velY * 7.
                    pushY = this.velY * 8;
                    this.comboCount = 2;
                    int effect = GameLevel.allocEffect(GameEngine.toInt(this.posX), GameEngine.toInt(this.posY));
                    GameLevel.setEffectParam(effect, 14, 18);
                    GameLevel.setEffectParam(effect, 7, 16);
                    GameLevel.setEffectParam(effect, 18, 16);
                    GameLevel.setEffectParam(effect, 19, 16);
                    GameLevel.setEffectParam(effect, 16, 6451119);
                    GameLevel.setEffectParam(effect, 17, 10463970);
                    GameLevel.setEffectParam(effect, 11, 64);
                    GameLevel.setEffectParam(effect, 4, 4);
                    GameLevel.setEffectParam(effect, 5, 1);
                    GameLevel.setEffectParam(effect, 12, 350);
                    GameLevel.commitEffect(effect);
                } else {
                    setupNodeProperties(wallType);
                    pushY = this.velY;
                    this.chargeCounter = 0;
                    this.comboCount = 0;
                }
                GameLevel.nodeLinks[this.entityIndex + 9] += pushY;
                GameLevel.configureCamera(0, 0, 1, 1);
                attachToPose();
                this.prevX = this.posX;
                this.prevY = this.posY;
            } else {
                this.chargeCounter = 0;
                this.comboCount = 0;
                GameLevel.configureCamera(0, 0, 0, 1);
            }
            this.animId = -1;
            if (this.prevState == 10) {
                // Converts moveDirection to whole units and takes away 225. For example, a stored
                // 300 becomes 75, which is the 0 to 180 light-landing band.
                this.moveDirection = GameEngine.toInt(this.moveDirection) - 225;
                int damage;
                // Bands on the reduced value: up to 0 no effect, up to 180 light, up to 390 one
                // point of damage, above that heavy. comboCount 2 or knockoutLocked turn a heavy
                // landing into sequence 55 with comboCount 3.
                if (this.moveDirection <= 0) {
                    this.sprite.setSequence(54, 1);
                    if (this.comboCount == 2) {
                        this.comboCount = 1;
                        GameLevel.nodeLinks[this.entityIndex + 9] -= this.velY * 7;
                        this.chargeCounter = 0;
                    }
                    damage = 0;
                } else if (this.moveDirection <= 180) {
                    this.sprite.setSequence(55, 1);
                    if (this.comboCount == 2) {
                        this.comboCount = 1;
                        GameLevel.nodeLinks[this.entityIndex + 9] -= this.velY * 7;
                        this.chargeCounter = 0;
                    } else {
                        GameLevel.setMode(4);
                    }
                    damage = 0;
                } else if (this.moveDirection <= 390) {
                    this.sprite.setSequence(56, 1);
                    if (this.comboCount == 2) {
                        damage = 1;
                    } else {
                        GameLevel.setMode(8);
                        GameLevel.playSoundThrottled(150);
                        damage = 1;
                    }
                } else if (this.comboCount == 2 || GameLevel.knockoutLocked) {
                    this.comboCount = 3;
                    this.sprite.setSequence(55, 1);
                    damage = 0;
                } else {
                    this.sprite.setSequence(57, 1);
                    GameLevel.setMode(10);
                    GameLevel.playSoundThrottled(250);
                    damage = 0;
                }
                // Any band up to 390 that overlaps a solid collapses to sequence 54 with
                // moveDirection cleared.
                if (GameLevel.collidesWithSolid(this) && this.moveDirection <= 390) {
                    this.sprite.setSequence(54, 1);
                    this.moveDirection = 0;
                }
                if (this.sprite.getSequence() == 57 || this.comboCount == 2) {
                    if (GameLevel.collidesWithSolid(this)) {
                        this.sprite.setSequence(54, 1);
                    }
                } else if (damage > 0) {
                    // Damage that would leave hitPoints at 0 or below plays the knockout sequence
                    // 57 instead of subtracting, unless knockouts are locked.
                    if (this.hitPoints - damage <= 0) {
                        if (!GameLevel.knockoutLocked) {
                            this.sprite.setSequence(57, 1);
                        }
                    } else {
                        decrementActionTimer(damage);
                    }
                }
            } else if (!hasFlag(13)) {
                this.sprite.setSequence(13, 1);
            } else {
                this.sprite.setSequence(54, 1);
            }
            if (this.comboCount == 1) {
                this.chargeCounter = 0;
            }
            this.velX = 0;
            this.pendingBonus = 0;
            this.velY = 0;
            this.peakDelta = 0;
            setFlag2(7);
            clearFlag2(13);
        }
        if (initVal == 1) {
            updateBounce();
        }
        if (initVal == 3) {
            this.moveDirection = 0;
            // Leaving for state 10 while attached frees the carried entity and clears both
            // indices, so nothing stays held across that change.
            if (this.attached && this.nextState == 10) {
                this.attached = false;
                GameLevel.freeActor(this.entityIndex);
                this.entityIndex = -1;
                this.heldValue = -1;
            }
        }
    }

    boolean tryHit(int limitY) {
        // A carried tile is only placed while the actor is at or above limitY. A smaller y counts
        // as higher.
        if (this.attached && this.posY <= limitY) {
            int chunkIdx = GameLevel.nodeLinks[this.entityIndex + 0];
            if (GameLevel.isMovableTile(chunkIdx)) {
                int chunkType = GameLevel.chains[chunkIdx + 0];
                short nodeIdx = GameLevel.chains[chunkIdx + 9];
                int edgeX;
                if (nodeIdx != -1) {
                    edgeX = GameEngine.toFixed(GameLevel.cellData[chunkType + 0]) + GameLevel.nodeLinks[nodeIdx + 4];
                } else {
                    edgeX = 0;
                }
                // place the tile once the reference point and this actor are on different sides of its edge
                if (nodeIdx == -1
                        || (GameLevel.lastEvent - edgeX == 0 ? 0 : GameLevel.lastEvent - edgeX < 0 ? -1 : 1) != (this.posX - edgeX == 0 ? 0 : this.posX - edgeX < 0 ? -1 : 1)) {
                    // Side passed to placeOnTile: 1 when the actor is left of the edge, 0 when
                    // right, and the facing value when it stands exactly on it.
                    GameLevel.placeOnTile(chunkIdx, nodeIdx, this.posX < edgeX ? 1 : this.posX > edgeX ? 0 : this.facing);
                    clearFlag2(1);
                    clearFlag2(7);
                    this.sprite.setSequence(29, -1);
                    queueState(10);
                    return true;
                }
            }
        }
        return false;
    }

    public void stateCrouch(int initVal) {
        if (initVal == 0) {
            // Sequences 46 and 47 are left running so re-entering a crouch does not restart them.
            if (this.sprite.getSequence() != 47) {
                if (this.sprite.getSequence() != 46) {
                    this.sprite.setSequence(47, 1);
                    if (this.prevState == 22) {
                        this.sprite.clampIndex(this.sprite.getSequenceLength() - 1);
                    }
                }
            }
            this.velX = 0;
            this.velY = 0;
            clearFlag2(7);
            setFlag2(1);
            this.animFrame = 0;
        }
        if (initVal == 1) {
            updateCrouch();
        }
    }

    public void stateShoot(int initVal) {
        if (initVal == 0) {
            this.chargeCounter = 0;
            GameLevel.configureCamera(5, 0, 2, 2);
            clearFlag2(7);
            setFlag2(1);
            this.timer2 = DASH_SPEED;
            // bonusCounter is raised to 1000 unless it is chained from state 7 with a value
            // already at or above that.
            if (this.bonusCounter < 1000 || this.prevState != 7) {
                this.bonusCounter = 1000;
            }
            GameLevel.steerTowardTarget(this);
            initLane();
            this.sprite.setSequence(48, -1);
            this.effectId = GameLevel.allocEffect(GameEngine.toInt(this.posX), GameEngine.toInt(this.posY));
            GameLevel.setEffectParam(this.effectId, 3, 6);
            GameLevel.setEffectParam(this.effectId, 7, 2);
            GameLevel.setEffectParam(this.effectId, 18, 1);
            GameLevel.setEffectParam(this.effectId, 19, 2);
            GameLevel.setEffectParam(this.effectId, 10, this.facing == 1 ? 208 : 176);
            GameLevel.setEffectParam(this.effectId, 11, 16);
            GameLevel.setEffectParam(this.effectId, 12, 1);
            GameLevel.setEffectParam(this.effectId, 13, 0);
            GameLevel.commitEffect(this.effectId);
        }
        if (initVal == 1) {
            updateCruise();
        }
        if (initVal == 2) {
            drawSegments();
        }
        if (initVal == 3) {
            // Flag 1 stays set only when moving on to state 0. The effect is always released and
            // effectId reset, so effect handles do not leak.
            if (this.nextState != 0) {
                clearFlag2(1);
            }
            GameLevel.releaseEffect(this.effectId);
            this.effectId = -1;
        }
    }

    public void stateHurt(int initVal) {
        if (initVal == 0) {
            this.chargeCounter = 0;
            if (GameLevel.isLocked) {
                GameLevel.isDragging = true;
            }
            GameEngine.clearKeys();
            if (this.attached) {
                this.attached = false;
                GameLevel.freeActor(this.entityIndex);
                this.entityIndex = -1;
            }
            this.heldValue = -1;
            if (this.prevState == 19) {
                // Coming from state 19, the actor is moved down 96 units and its state logic run
                // once before the hurt handling.
                this.posY += GameEngine.toFixed(96);
                runStateUpdate(this);
            }
            GameLevel.configureCamera(7, 0, 1, 2);
            clearFlag2(10);
            clearFlag2(11);
            this.velX = 0;
            this.velY = 0;
            if (this.prevState != 13 && this.prevState != 35 && (this.prevState != 21 || this.formIndex != 12)) {
                this.sprite.setSequence(23, 1);
                int fx = this.facing == 0 ? this.boundRight : this.boundLeft;
                int effect = GameLevel.allocEffect(fx, this.boundTop);
                GameLevel.setEffectParam(effect, 14, 16);
                GameLevel.setEffectParam(effect, 3, 7);
                GameLevel.setEffectParam(effect, 7, 2);
                GameLevel.setEffectParam(effect, 18, 2);
                GameLevel.setEffectParam(effect, 19, 2);
                GameLevel.setEffectParam(effect, 10, 64);
                GameLevel.setEffectParam(effect, 11, 16);
                GameLevel.setEffectParam(effect, 12, 20);
                GameLevel.setEffectParam(effect, 13, 5);
                GameLevel.commitEffect(effect);
            } else {
                this.sprite.setSequence(20, -1);
            }
            // If the current tile is not safe, the actor is lifted 36 units. prevY is synced with
            // it so the shift is not treated as movement.
            if (!GameLevel.isSafeTile(this)) {
                this.posY -= GameEngine.toFixed(36);
                this.prevY = this.posY;
                runStateUpdate(this);
            }
            GameLevel.attachActor(this);
            clearFlag2(1);
        }
        if (initVal == 1) {
            updateSpawn();
        }
    }

    public void stateLadder(int initVal) {
        if (initVal == 0) {
            clearFlag2(7);
            GameLevel.configureCamera(7, 0, 1, 2);
        }
        if (initVal == 1) {
            updateChase3();
        }
        if (initVal == 2) {
            if (hasFlag(11)) {
                drawSegments();
            }
        }
        if (initVal == 3) {
            if (this.effectId != -1) {
                GameLevel.releaseEffect(this.effectId);
                this.effectId = -1;
            }
            GameLevel.sendServiceCommand(0);
        }
    }

    public void stateClimb(int initVal) {
        if (initVal == 0) {
            this.chargeCounter = 0;
            this.heldValue = -1;
            resetTraversal();
            this.velX = 0;
            this.velY = 0;
            this.sprite.setSequence(33, -1);
            clearFlag2(11);
            if (this.prevState != 16) {
                int effect = GameLevel.allocEffect(GameEngine.toInt(this.posX), GameEngine.toInt(this.posY));
                GameLevel.setEffectParam(effect, 14, 16);
                GameLevel.setEffectParam(effect, 3, 7);
                GameLevel.setEffectParam(effect, 7, 2);
                GameLevel.setEffectParam(effect, 18, 2);
                GameLevel.setEffectParam(effect, 19, 2);
                GameLevel.setEffectParam(effect, 10, 64);
                GameLevel.setEffectParam(effect, 11, 16);
                GameLevel.setEffectParam(effect, 12, 20);
                GameLevel.setEffectParam(effect, 13, 5);
                GameLevel.commitEffect(effect);
            }
        }
        if (initVal == 1) {
            // Any of these direction keys starts the action. The effect is created only when key 2
            // or 14 was consumed.
            if (GameEngine.isKeyDown(9) || GameEngine.isKeyDown(7) || GameEngine.isKeyDown(15) || GameEngine.isKeyDown(13) || GameEngine.isKeyDown(4) || GameEngine.isKeyDown(12) || GameEngine.isKeyDown(3) || GameEngine.isKeyDown(10) || GameEngine.isKeyDown(1) || GameEngine.isKeyDown(8) || GameEngine.isKeyDown(2) || GameEngine.isKeyDown(14)) {
                if (!(consumeKey(2) == -1 && consumeKey(14) == -1)) {
                    setFlag2(11);
                    this.effectId = GameLevel.allocEffect(GameEngine.toInt(this.posX), GameEngine.toInt(this.posY));
                    GameLevel.setEffectParam(this.effectId, 3, GameEngine.randomRange(7, 9));
                    GameLevel.setEffectParam(this.effectId, 7, 1);
                    GameLevel.setEffectParam(this.effectId, 18, 0);
                    GameLevel.setEffectParam(this.effectId, 19, 1);
                    GameLevel.setEffectParam(this.effectId, 10, 64);
                    GameLevel.setEffectParam(this.effectId, 11, 16);
                    GameLevel.setEffectParam(this.effectId, 12, 20);
                    GameLevel.setEffectParam(this.effectId, 13, 5);
                    GameLevel.commitEffect(this.effectId);
                }
                // Edge zones: within 51 units of leftLimit (21 + 30), pressing key 7 moves left;
                // within 51 units of rangeRight, pressing key 9 moves right; otherwise state 16 is
                // queued with a random animId.
                if (this.posX <= GameEngine.toFixed((this.leftLimit + 21) + 30) && GameEngine.isKeyPressed(7)) {
                    this.velX = -1;
                    this.animId = 7;
                    queueState(7);
                } else if (this.posX < GameEngine.toFixed((this.rangeRight - 21) - 30) || !GameEngine.isKeyPressed(9)) {
                    this.animId = GameEngine.nextRandom();
                    queueState(16);
                } else {
                    this.velX = 1;
                    this.animId = 9;
                    queueState(7);
                }
            }
        }
        // The effect survives into state 16, which reuses effectId; any other next state releases
        // it.
        if (initVal == 3 && this.effectId != -1 && this.nextState != 16) {
            GameLevel.releaseEffect(this.effectId);
            this.effectId = -1;
        }
    }

    public void stateSwim(int initVal) {
        if (initVal == 0) {
            this.sprite.setSequence(35, -1);
            resetTraversal();
        }
        if (initVal == 1) {
            updateSteer();
        }
        if (initVal == 2) {
            if (hasFlag(11)) {
                drawSegments();
            }
        }
        if (initVal == 3) {
            if (this.effectId != -1) {
                GameLevel.releaseEffect(this.effectId);
                this.effectId = -1;
            }
            GameLevel.sendServiceCommand(0);
        }
    }

    public void stateSlide(int initVal) {
        if (initVal == 0) {
            this.chargeCounter = 0;
            if (this.prevState != 35) {
                GameLevel.configureCamera(0, 0, 1, 1);
            }
            this.sprite.setSequence(24, 1);
            this.velY = 0;
            this.velX = 0;
            clearFlag2(8);
            setFlag2(1);
            GameLevel.sendKeyEvent(0, 14, false, 0);
        }
        if (initVal == 1) {
            updateFinish();
        }
        if (initVal == 3) {
            clearFlag2(8);
        }
    }

    public void stateRoll(int initVal) {
        if (initVal == 0) {
            GameLevel.configureCamera(0, 0, 2, 1);
            this.sprite.setSequence(53, 1);
            applyPlayerFlash();
            applyBaseSpeed();
        }
        if (initVal == 1) {
            updateExit();
        }
    }

    public void stateKnockback(int initVal) {
        if (initVal == 0) {
            GameLevel.sendKeyEvent(0, 4, false, 5);
            GameLevel.configureCamera(0, 0, 1, 1);
            this.velY = 0;
            if (hasFlag(24)) {
                clearFlag2(24);
                // timer2 decays by a quarter each update in the update branch below. Flag 24
                // starts it at three times slowTimer for a longer slide.
                this.timer2 = slowTimer * 3;
            } else if (hasFlag(27)) {
                stopAll();
                this.velY = backSpeed;
                this.velX = 0;
                clearFlag2(27);
            } else if (hasFlag(26)) {
                stopAll();
                this.velY = backSpeed;
                this.velX = 0;
            } else {
                this.timer2 = slowTimer;
            }
            clearFlag2(10);
            clearFlag2(9);
            clearFlag2(1);
            clearFlag2(7);
            this.sprite.setSequence(50, 1);
            // With an active object present, all horizontal movement is cancelled and flag 1 is
            // set.
            if (GameLevel.activeObject != -1) {
                setFlag2(1);
                this.timer2 = 0;
                this.velX = 0;
            }
        }
        if (initVal == 1) {
            // Builds and discards a string and has no effect.
            new StringBuffer().append("cEntity_player_State_Hurt.h:67:m_vx = ").append(this.velX).toString();
            if (this.sprite.getSequence() == this.phase + 0 || this.sprite.getSequence() == 192) {
                this.sprite.setSequence(50, 1);
            }
            if (this.attached) {
                GameLevel.freeActor(this.entityIndex);
                this.attached = false;
            }
            if (!(this.prevState != 19 || this.entityIndex == -1 || this.targetIndex == -1)) {
                GameLevel.releaseSlot(GameLevel.nodeLinks[this.entityIndex + 0]);
            }
            // Geometric decay: 1000 becomes 750, then 563. Integer division makes small values
            // stop shrinking at 3 and below, so the clamp only guards against negatives.
            this.timer2 -= this.timer2 / 4;
            if (this.timer2 < 0) {
                this.timer2 = 0;
            }
            if (GameLevel.isPlayerBlocked(this)) {
                clearFlag2(1);
            }
            if (this.sprite.isFinished()) {
                queueState(0);
            }
            // Any queued state without flag 1 gets overridden by the airborne state 10.
            if (!(this.nextState == -1 || hasFlag(1))) {
                this.velY = 0;
                this.timer2 = 0;
                this.sprite.setSequence(29, -1);
                queueState(10);
            }
        }
        if (initVal == 3) {
            this.timer2 = DASH_SPEED;
            if (this.sprite.getDirection() == 2) {
                this.facing = 1;
            } else {
                this.facing = 0;
            }
            // cooldown2 is static, so this cooldown is shared by every Actor.
            this.cooldown2 = 1200;
            clearFlag2(26);
        }
    }

    public void stateDeath(int initVal) {
        if (initVal == 0) {
            this.sprite.setSequence(51, 1);
            this.velX = 0;
            this.velY = 0;
            setTimer(this, 500);
        }
        if (initVal == 1) {
            tickTimer(this);
        }
        if (initVal == 2) {
            drawSprite(this);
        }
    }

    public void stateBounce(int initVal) {
        if (initVal == 0) {
            if (this.sprite.getSequence() != -1) {
                if (!hasFlag(1)) {
                    this.sprite.setSequence(31, 1);
                } else {
                    this.sprite.setSequence(52, 1);
                    stopAll();
                }
            }
            GameLevel.player.clearFlag2(20);
            GameLevel.configureCamera(0, 0, 0, 0);
            this.timer = 0;
            GameLevel.releaseBinding(16);
            GameLevel.sendKeyEvent(0, 20, false, 0);
            if (this.velY < 0) {
                this.velY = 0;
            }
        }
        if (initVal == 1) {
            updateAlign();
        }
        if (initVal == 2) {
            idleUpdate(this);
        }
        if (initVal == 3) {
            clearFlag2(7);
        }
    }

    public void stateSpecialA(int initVal) {
        if (initVal == 0) {
            int phaseDiff;
            // phase is static and shared. A 0 is taken from the current sequence and mapped into
            // the range 1..4, and anything outside that range becomes 4.
            if (phase == 0) {
                phase = this.sprite.getSequence() - 0;
                if (phase > 4 || phase <= 0) {
                    phase = 4;
                }
            }
            // Phases 3 and 4 skip sequence 60, so the sequence maps from 1..4 to 58, 59, 61, 62.
            if (phase <= 2) {
                phaseDiff = phase;
            } else {
                phaseDiff = phase + 1;
            }
            this.sprite.setSequence(phaseDiff + 57, 1);
            stopAll();
            GameLevel.sendKeyEvent(0, 10, false, 0);
        }
        if (initVal == 1) {
            updateSpecialMove();
        }
        if (initVal == 3) {
            this.timer2 = DASH_SPEED;
            this.velX = 1;
        }
    }

    public void stateGuard(int initVal) {
        if (initVal == 0) {
            animBase = 0;
            attackHit = false;
            GameLevel.configureCamera(0, 0, 2, 1);
            stopAll();
            if (phase == 0) {
                queueState(0);
                return;
            }
            // Only phase 3 or higher gives a non-negative index, and animTable allows phases 3 and
            // 4. With animBase 0, phase 4 reads entry 5.
            this.sprite.setSequence(animTable[(((phase - 3) * 5) + 0) + animBase], 1);
            canRespawn = false;
            setFlag2(1);
            GameLevel.sendKeyEvent(0, 10, false, 0);
        }
        if (initVal == 1) {
            if (phase != 0) {
                if (this.sprite.getSequence() == phase + 0 || this.sprite.getSequence() == 192) {
                    this.sprite.setSequence(animTable[(((phase - 3) * 5) + 0) + animBase], 1);
                }
                updateWander();
            } else {
                queueState(0);
                return;
            }
        }
        if (initVal == 3) {
            this.timer2 = DASH_SPEED;
            this.velX = 1;
            animBase = 0;
            attackHit = false;
        }
    }

    public void stateTaunt(int initVal) {
        if (initVal == 0) {
            this.sprite.setSequence(phase + 82, 1);
            animBase = 3;
        }
        if (initVal == 1) {
            onIdleAnimEnd();
        }
    }

    public void stateQuake(int initVal) {
        if (initVal == 0) {
            this.sprite.setSequence(176, 1);
            int level = GameLevel.mapIndex(1);
            // Map index 1 gives state 2 and 2 gives state 3; any other value gives state 4.
            int deathAnim = level == 1 ? 2 : level == 2 ? 3 : 4;
            int px = GameEngine.toInt(this.posX);
            int py = GameEngine.toInt(this.posY);
            // Only kinds 9, 26 and 90 whose bounds contain the pointer are sent the map-dependent
            // state.
            int count = GameLevel.collectEntities(collisionMap, px, py, px, py, actorList);
            for (int j = 0; j < count; j++) {
                Actor other = GameLevel.objectPool[j];
                if ((other.kind == 9 || other.kind == 26 || other.kind == 90) && GameLevel.isPointerInRect(other.boundLeft, other.boundTop, other.boundRight, other.boundBottom)) {
                    other.queueState(deathAnim);
                }
            }
            this.spawnTick = GameEngine.frameTime;
            this.energy = 0;
        }
        if (initVal == 1) {
            applyDeathTint();
        }
    }

    public void stateKick(int initVal) {
        if (initVal == 0) {
            this.sprite.setSequence(phase + 65, 1);
            animBase = 1;
        }
        if (initVal == 1) {
            onAnimDone();
        }
    }

    public void stateInteract(int initVal) {
        if (initVal == 0) {
            // phase 0 defaults to 2 in debug mode and to 1 otherwise.
            if (this.phase == 0) {
                if (GameLevel.debugMode) {
                    this.phase = 2;
                } else {
                    this.phase = 1;
                }
            }
            if (this.phase == 2 && this.partner != null && this.partner.kind == 26) {
                // Partner kind 26 within textWidthLimit ahead, vertically overlapping and not in
                // state 4 selects the alternate sequence one above the base.
                if (((this.facing == 0 && this.partner.posX > this.posX && this.partner.posX < this.posX + GameSettings.textWidthLimit) || (this.facing == 1 && this.partner.posX < this.posX && this.partner.posX > this.posX - GameSettings.textWidthLimit)) && (this.partner.state != 0 || this.partner.prevState != 4) && this.partner.boundTop < this.boundBottom && this.partner.boundBottom > this.boundTop && this.partner.state != 4) {
                    this.sprite.setSequence((this.phase + 57) + 1, 1);
                } else {
                    this.sprite.setSequence(this.phase + 57, 1);
                }
            } else {
                this.sprite.setSequence(this.phase + 57, 1);
            }
            int rank;
            // rank is the absolute value of rankTarget. A rank of 3 gives aim level 2, 2 gives 1,
            // and anything else 0.
            if (rankTarget(this.partner) < 0) {
                rank = -rankTarget(this.partner);
            } else {
                rank = rankTarget(this.partner);
            }
            if (rank == 3) {
                this.aimLevel = 2;
            } else if (rank == 2) {
                this.aimLevel = 1;
            } else {
                this.aimLevel = 0;
            }
            this.velX = 0;
            this.velY = 0;
            setFlag2(1);
            if (!(this.phase == 2 || this.partner == null)) {
                selectAnimation(GameEngine.toFixed(this.partner.boundLeft + ((this.partner.boundRight - this.partner.boundLeft) / 2)), GameEngine.toFixed(this.partner.boundTop + ((this.partner.boundBottom - this.partner.boundTop) / 2)));
                this.sprite.setSequence(this.sprite.getSequence() + 1, 1);
            }
        }
        if (initVal == 1) {
            if (!(this.phase != 2 || this.sprite.getSequence() == this.phase + 57 || this.sprite.getSequence() == (this.phase + 57) + 1)) {
                this.sprite.setSequence(this.phase + 57, 1);
            }
            updateCameraFollow();
        }
    }

    public void stateHeavy(int initVal) {
        if (initVal == 0) {
            GameLevel.configureCamera(0, 0, 2, 1);
            this.sprite.setSequence(this.phase + 62, 1);
            clearFlag2(7);
            GameLevel.sendKeyEvent(0, 14, false, 0);
            // Slot 0 starts at 250 for the approach logic.
            this.timers[0] = 250;
        }
        if (initVal == 1) {
            runApproach();
        }
    }

    public void stateCharge(int initVal) {
        if (initVal == 0) {
            this.sprite.setSequence(this.phase + 69, 1);
            this.velX = 0;
            this.velY = 0;
        }
        if (initVal == 1) {
            onAnimEnd();
        }
    }

}
