package com.solsatra.android.GAND.GloftAVAT_EN;

class Actor {

    // --- Movement tuning ---
    public static final int runDecel = GameLevel.toFixed(1050);               // deceleration after running for a while
    public static final int walkDecel = GameLevel.toFixed(1200);              // deceleration at walking pace
    public static final int friction = GameLevel.toFixed(768);                // slow-down while braking

    int prevVelX;


    public static int animFrame;



    int blockedFlags;

    public static int targetX;
    public static int targetY;



    /**
     * Static like the other input flags, so setting it keeps every actor's action going, not only
     * one.
     */
    public static boolean keepAction = false; // keeps the action going after its key is released
    static boolean wasAttacking = false;

    /**
     * comboCount, chargeCounter and effectId are static, so every Actor shares them; a combo or
     * charge started by one actor is seen by all of them.
     */

    /**
     * Per-frame update while the actor is in the air. It returns at once when tryEscape() takes
     * over, and otherwise moves the take-off sequences along 5 -> 14 -> 15 -> 16 -> 17 and leaves
     * by queueing the next state.
     */
    public void updateAirborne() {
        if (!tryEscape()) {
            // cooldown is static and only counts down here. A second queueState(15) right after
            // state 15 or 16 has to wait until it reaches zero or less.
            cooldown -= GameLevel.frameTime;
            if (sprite.getSequence() == 17 || sprite.getSequence() == 16
                    || sprite.getSequence() == 15 || sprite.getSequence() == 211) {
                // The && binds tighter than ||. This reads as hasFlag(12) && ((prevState is
                // neither 15 nor 16) || cooldown <= 0).
                if (hasFlag(12) && (prevState != 15 && prevState != 16 || cooldown <= 0)) {
                    queueState(15);
                    return;
                }
                // moveDirection is fixed point. The 225 threshold is compared after fromFixed, so
                // the raw value must be at least toFixed(225).
                if (sprite.getSequence() != 15 && GameLevel.fromFixed(moveDirection) >= 225) {
                    sprite.setSequence(30, -1);
                    queueState(10);
                    return;
                }
            }
            if ((GameLevel.isKeyDown(5) || GameLevel.isKeyDown(11))
                    && (sprite.getSequence() == 16 || sprite.getSequence() == 15) && phase == 4) {
                if (hasFlag(12) && (prevState != 15 && prevState != 16 || cooldown <= 0)) {
                    queueState(15);
                    return;
                }
                sprite.setSequence(211, 1);
                cinematicFlag = true;
            }
            // While the current sequence is still playing, the actor only follows its node.
            // Sequences 17 and 211 are also sent to the switch below once flag 1 is set, so they
            // do not wait to finish.
            if (!sprite.isFinished() && (sprite.getSequence() != 17
                    && sprite.getSequence() != 211 || !hasFlag(1))) {
                if (attached) {
                    attachToPose();
                    if (entityIndex != -1) {
                        // Each frame adds an eighth of fallSpeed to slot 9 of the linked node.
                        // With fallSpeed = toFixed(1125) that is toFixed(1125)/8 per frame.
                        GameLevel.nodeLinks[entityIndex + 9] += fallSpeed / 8;
                    }
                }
            } else {
                int seq = sprite.getSequence();
                switch (seq) {
                    case 5:
                        // turn around
                        facing = facing + 1 & 1;
                        if (facing == 1) {
                            sprite.setDirection(2);
                        } else {
                            sprite.setDirection(0);
                        }
                        sprite.setSequence(14, 1);
                        clearFlag2(7);
                        break;
                    case 14:
                        // take off: detach from the node and start the jump
                        if (attached) {
                            attached = false;
                            GameLevel.releaseEntity(entityIndex);
                            entityIndex = -1;
                            clearFlag2(1);
                        }
                        clearFlag2(14);
                        aimIndex = -1;
                        sprite.setSequence(15, 1);
                        // The old horizontal speed is kept in prevVelX before the jump speed
                        // replaces it.
                        prevVelX = velX;
                        velX = facing == 0 ? forwardScaleFull : -forwardScaleFull;
                        velY = forwardFull;
                        // peakDelta is twice the upward impulse, so it is negative. The check at
                        // line 140 compares velY with peakDelta / 2, which is the starting impulse
                        // forwardFull, to decide when to switch to sequence 17.
                        peakDelta = velY * 2;
                        bounceCount = -1;
                        clearFlag2(1);
                        break;
                    case 15:
                        sprite.setSequence(16, 1);
                        break;
                    case 16:
                    case 17:
                    case 211:
                        if (moveDirection > 0) {
                            GameLevel.setScreenSize(1, 2);
                        }
                        // Sequence 16 turns into 17 only once velY is greater than peakDelta / 2.
                        // Every other sequence in this group keeps its current sequence.
                        if (sprite.getSequence() != 16
                                || velY <= peakDelta / 2) {
                            // still rising
                        } else {
                            sprite.setSequence(17, 1);
                        }
                        // Flag 1 marks the landing. A solid collision goes to 18, and holding
                        // toward the facing goes to 5. After that, an action key goes through
                        // checkActionInput, and with no action the actor goes to 11.
                        if (hasFlag(1)) {
                            if (GameLevel.collidesWithSolid(this)) {
                                queueState(18);
                                break;
                            }
                            if (facing == 0
                                    && (GameLevel.isKeyDown(4)
                                    || GameLevel.isKeyDown(12))
                                    || facing == 1
                                    && (GameLevel.isKeyDown(10)
                                    || GameLevel.isKeyDown(3))) {
                                resetState();
                                queueState(5);
                                break;
                            }
                            animId = GameLevel.pollKey();
                            if (!checkActionInput()) {
                                queueState(11);
                                break;
                            }
                            // checkActionInput already queued state 7, so return here. This skips
                            // the flag update below.
                            return;
                        }
                        break;
                }
            }
            // While turning (5) or taking off (14), flag 7 stays as it is. Every other sequence
            // clears flag 7 and sets flag 0.
            if (sprite.getSequence() != 14 && sprite.getSequence() != 5) {
                clearFlag2(7);
                setFlag2(0);
            }
        }
    }

    /**
     * Mode-based update: a == 0 enters the state and a == 1 ticks it. timers[5] is a wait in ms,
     * timers[6] a random value, and timers[7] the attack count, with -1 meaning not started.
     */
    public void updateStanding(int a) {
        switch (a) {
            case 0:
                stopAll();
                sprite.setSequence(0, -1);
                timers[5] = 0;
                timers[7] = -1;
                timers[6] = -1;
                break;

            case 1:
                if (!isOverlapping() && timers[4] != 2) {
                    queueState(12);
                } else if (isInRangeOfPlayer()) {
                    startSpecialAttack();
                } else {
                    // While the wait runs, the actor does nothing else. The wait counts down by
                    // frameTime, so it can go below zero before the next pick.
                    if (timers[5] > 0) {
                        timers[5] -= GameLevel.frameTime;
                    } else {
                        if (timers[6] == -1) {
                            // randomInt(0, 5) times 3 gives values spaced by 3. With an exclusive
                            // upper bound that is 0..12, with an inclusive one 0..15.
                            int tRand = GameLevel.randomInt(0, 5);
                            timers[6] = tRand * 3;
                            timers[7] = 0;
                        }
                        if (isAttacking()) {
                            if (sprite.getSequence() != 1
                                    && sprite.getSequence() != 9
                                    && sprite.getSequence() != 13) {
                                startSwing(hopHeight);
                                playGuardAnim();
                            }

                            //Turns mob around
                            if ((GameLevel.fromFixed(posX) < timers[0] && facing == 1)
                                    || ((GameLevel.fromFixed(posX) > timers[2] && facing == 0))) {
                                turnAround();
                                applyVelocity();
                                queueState(6);
                            }

                            // wasAttacking is static and shared by every Actor. It makes the first
                            // frame without an attack reset to sequence 0 once.
                            wasAttacking = true;
                        } else {
                            if (wasAttacking) {
                                sprite.setSequence(0, -1);
                                stopAll();
                                wasAttacking = false;
                            }

                            int seq = sprite.getSequence();
                            if (seq != 0 && seq != 5) {
                                if (seq == 2) {
                                    if (!hasFlag(8)) {
                                        resetAttack();
                                    }

                                    if (sprite.isFinished()) {
                                        sprite.setSequence(0, -1);
                                        timers[5] = 500;
                                        timers[7]++;
                                    }
                                } else if (seq == 6) {
                                    if (!hasFlag(8)) {
                                        resetAttack();
                                    }

                                    if (sprite.isFinished()) {
                                        sprite.setSequence(5, -1);
                                        timers[5] = 500;
                                        timers[7]++;
                                    }
                                }
                            } else {
                                // The attack picker can return 0, 1 or 2. Choice 2 is a 1000 ms
                                // pause that still counts as an attack. Any other result only
                                // clears flag 8.
                                int attack = chooseAttack();
                                if (attack == 0) {
                                    sprite.setSequence(2, 1);
                                } else if (attack == 1) {
                                    sprite.setSequence(6, 1);
                                } else if (attack == 2) {
                                    timers[5] = 1000;
                                    timers[7]++;
                                }
                                clearFlag2(8);
                            }

                            // pause after three attacks
                            if (timers[7] == 3) {
                                timers[7] = -1;
                                timers[6] = -1;
                                timers[5] = 2000;
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Slide state: a == 0 starts a 1000 ms slide, and a == 1 counts it down and goes back to state
     * 0 when it runs out.
     */
    public void updateSlide(int a) {
        switch (a) {
            case 0:
                stopAll();
                playAttackAnim();
                timers[5] = 1000;
                break;

            case 1:
                // A follow-up attack starts only after one of sequences 37 to 39 has finished
                // while the actor is still overlapping.
                if ((sprite.getSequence() == 37 || sprite.getSequence() == 39 || sprite.getSequence() == 38) && sprite.isFinished() && isOverlapping()) {
                    if (isInRangeOfPlayer()) {
                        startSpecialAttack();
                    } else {
                        chooseAltAttackAnim();
                    }
                }
                timers[5] -= GameLevel.frameTime;
                if (timers[5] <= 0) {
                    queueState(0);
                }
                break;
        }
    }

    /**
     * True when a key away from the current facing is down or was just released, and no key toward
     * the facing is held. Keys 3 and 10 point to the left side (facing 1) and keys 4 and 12 to the
     * right side (facing 0).
     */
    public boolean isFlipPressed() {
        return facing == 0
                && (GameLevel.isKeyDown(3) || GameLevel.isKeyReleased(3) || GameLevel.isKeyDown(10) || GameLevel.isKeyReleased(10))
                && !GameLevel.isKeyDown(4) && !GameLevel.isKeyDown(12) || facing == 1
                && (GameLevel.isKeyDown(4) || GameLevel.isKeyReleased(4) || GameLevel.isKeyDown(12) || GameLevel.isKeyReleased(12))
                && !GameLevel.isKeyDown(3) && !GameLevel.isKeyDown(10);
    }

    public void updateStart(int a) {
        if (a == 0) {
            sprite.setSequence(43, 1);
            clearFlag2(1);
            // World.cursorIndex goes up once, on entry only.
            GameLevel.cursorIndex++;
            velY = diveSpeed;
        }

        // The actor leaves the dive for state 4 when it sinks below the pixel height of layer 3 or
        // when flag 1 is set.
        if (a == 1) {
            int layerHeight = SoundChannelManager.getLayerPixelHeight(3);
            if (GameLevel.fromFixed(posY) > layerHeight) {
                queueState(4);
            } else if (hasFlag(1)) {
                queueState(4);
            }
        }
    }

    /**
     * Returns true when a turn or move key started a state change this frame. Any input matched
     * here clears flag 9 first.
     */
    public boolean handleTurnInput() {
        boolean flag = false;
        // Precedence groups this as key1 || key8 || (key9 && facing 0) || (key7 && facing 1).
        if (GameLevel.isKeyPressed(1) || GameLevel.isKeyPressed(8) || GameLevel.isKeyPressed(9) && facing == 0 || GameLevel.isKeyPressed(7) && facing == 1) {
            clearFlag2(9);
            if (sprite.getSequence() == 8) {
                velX = 0;
                if (GameLevel.isKeyPressed(8)) {
                    velX = 0;
                } else if (GameLevel.isKeyPressed(9) && facing == 0) {
                    // Here velX holds a direction (-1, 0 or 1), not a fixed-point speed. States 7
                    // and 9 read it that way.
                    velX = 1;
                } else if (GameLevel.isKeyPressed(7) && facing == 1) {
                    velX = -1;
                }
                queueState(7);
            } else {
                if (GameLevel.isKeyPressed(10) || GameLevel.isKeyPressed(3)) {
                    velX = -1;
                }
                if (GameLevel.isKeyPressed(12) || GameLevel.isKeyPressed(4)) {
                    velX = 1;
                }
                queueState(9);
            }
            flag = true;
        } else if (GameLevel.isKeyPressed(7) && facing == 0 || GameLevel.isKeyPressed(9) && facing == 1) {
            clearFlag2(9);
            // Pressing toward the back reverses the direction. A stationary actor takes its
            // direction from the key instead.
            velX = -velX;
            if (velX == 0) {
                if (GameLevel.isKeyPressed(9)) {
                    velX = 1;
                } else if (GameLevel.isKeyPressed(7)) {
                    velX = -1;
                }
            }
            queueState(9);
            flag = true;
        }
        return flag;
    }

    /**
     * Dispatches a == 0/1/2/3 to the handler for the current state. For a == 2 with a state change
     * pending, the old state's handler runs instead.
     */
    void updateByMode(int a) {
        int activeState = state;
        if (a == 2) {
            if (hasNextState) {
                activeState = prevState;
            }
        }

        switch (activeState) {
            case 5:
                updateAlign(a);
                break;
            case 6:
                updateRun(a);
                break;
            case 7:
                updateGrounded(a);
                break;
            case 0:
                updateHang(a);
                break;
            default:
                // Unknown states only build this message. Nothing else happens to it.
                String message = ("cEntity_bumper_StateMachine.h:29:State [") + (activeState) + ("] is undefined.");
        }
    }

    /**
     * Returns false when the actor was set back to state 10 at the end of a path. The caller must
     * then stop its update for this frame.
     */
    public boolean moveAlongPath2() {
        boolean flag = true;
        // Moving right with a floor ahead, or left with no wall ahead, means the path goes on.
        // Otherwise the actor snaps to the neighbour node.
        if ((velX > 0 || !hasFloorAhead()) && (velX < 0 || !hasWallAhead())) {
            // not at the end of the path
        } else {
            int i = GameLevel.nodeLinks[entityIndex + 0];
            int i1 = GameLevel.nodeData[i + 10];
            int i2 = GameLevel.nodeData[i + 11];
            int i3 = GameLevel.nodeData[i + 0];
            if (velX < 0) {
                // Slots 10 and 11 of the node hold the left and right neighbour links. The actor
                // takes the neighbour's y from slot 5.
                posY = GameLevel.nodeLinks[(i1) + 5];
            } else if (velX > 0) {
                posY = GameLevel.nodeLinks[(i2) + 5];
            }

            // The cell's value at offset 1, minus 2 pixels, is added as a vertical offset in fixed
            // point.
            posY += GameLevel.toFixed(GameLevel.cellData[i3 + 1] - 2);
            updateHitbox(this);

            // Bits 4 (left) and 8 (right) in blockedFlags stop release on that side.
            if ((facing == 1 && (blockedFlags & 4) == 0) || (facing == 0 && (blockedFlags & 8) == 0)) {
                if (GameLevel.isPlayerBlocked(this)) {
                    sprite.setSequence(29, -1);
                    queueState(10);
                    flag = false;
                } else {
                    attached = false;
                    GameLevel.releaseEntity(entityIndex);
                    entityIndex = -1;
                    heldValue = -1;
                    clearFlag2(7);
                }
            }
        }
        return flag;
    }

    /**
     * Ground movement while walking or running on a node or on the floor.
     */
    public void updateFalling() {
        if (attached) {
            // A negative node slot 2 means the link is gone, and the actor falls into state 10.
            if (GameLevel.nodeLinks[entityIndex + 2] < 0) {
                sprite.setSequence(29, -1);
                queueState(10);
                return;
            }
            int i = GameLevel.nodeLinks[entityIndex + 1];
            int i1 = GameLevel.nodeLinks[entityIndex + 2];

            attachToPose();
            if ((facing == 1 && (blockedFlags & 4) == 0) || (facing == 0 && (blockedFlags & 8) == 0)) {
                updateNodeLink(velX);
            }
            GameLevel.nodeLinks[entityIndex + 8] += velX;
            GameLevel.nodeLinks[entityIndex + 9] += fallSpeed / 8;
            // moveAlongPath2 may have queued state 10. Return so no input is processed after that.
            if (attached && !moveAlongPath2()) {
                return;
            }
        }
        clearFlag2(8);

        if (!attached && GameLevel.isPlayerBlocked(this)) {
            int standingState = findStandingType();
            if (standingState != -1) {
                queueState(standingState);
                velX = 0;
            } else {
                sprite.setSequence(29, -1);
                clearFlag2(1);
                queueState(10);
            }
        } else if (isFlipPressed()) {
            queueState(6);
        } else if (handleTurnInput()) {
            animId = GameLevel.pollKey();
        } else {
            if (sprite.getSequence() == 7) {
                if (GameLevel.isSafeTile(this)) {
                    setFlag2(8);
                    clearFlag2(1);

                    if (facing == 0) {
                        // A step of 36 pixels is one tile, the same grid used for snapping in
                        // updateSpawn.
                        posX += GameLevel.toFixed(36);
                        GameLevel.advancePlayerTile(this);
                    } else {
                        posX -= GameLevel.toFixed(36);
                        GameLevel.advancePlayerX(this);
                    }
                    prevX = posX;
                    queueState(12);
                    return;
                }
                // animFrame counts ms of running. After 400 ms, letting go of the forward keys
                // starts braking (sequence 8) rather than a stop.
                if (animFrame >= 400) {
                    if ((facing == 0
                            && !GameLevel.isKeyDown(4)
                            && !GameLevel.isKeyReleased(4)
                            && !GameLevel.isKeyDown(12)
                            && !GameLevel.isKeyReleased(12))
                            || (facing == 1
                            && !GameLevel.isKeyDown(3)
                            && !GameLevel.isKeyReleased(3)
                            && !GameLevel.isKeyDown(10)
                            && !GameLevel.isKeyReleased(10))) {
                        sprite.setSequence(8, 1);
                    }
                } else if (!GameLevel.isKeyDown(4)
                        && !GameLevel.isKeyDown(12)
                        && !GameLevel.isKeyDown(3)
                        && !GameLevel.isKeyDown(10)) {
                    queueState(0);
                    return;
                }
            }

            if ((sprite.getSequence() != 47
                    && sprite.getSequence() != 46)
                    && (GameLevel.isKeyDown(14)
                    || GameLevel.isKeyDown(2))) {
                if (GameLevel.isKeyDown(14)) {
                    animId = 14;
                } else {
                    animId = 2;
                }
                // A jump in the first 400 ms of running is a standing jump (19 or 22). Later it
                // becomes a running leap (46).
                if (animFrame < 400) {
                    if (attached
                            && GameLevel.nodeData[GameLevel.nodeLinks[entityIndex + 0] + 3] == 1) {

                        GameLevel.clearInput();
                        queueState(19);
                    } else {
                        queueState(22);
                    }
                } else {
                    sprite.setSequence(46, 1);
                }
            } else {
                if (sprite.getSequence() == 8) {
                    // braking
                    timer2 -= (friction * GameLevel.frameTime / 1000);
                    // Below a fifth of DASH_SPEED (48 px/s) the speed snaps to zero rather than
                    // creeping.
                    if (timer2 <= DASH_SPEED / 5) {
                        timer2 = 0;
                    }
                    if (attached) {
                        // The sign of velX is kept and its size is replaced by timer2.
                        velX = (velX < 0 ? -1 : 1) * timer2;
                    }
                    if ((GameLevel.isKeyDown(4)
                            || GameLevel.isKeyDown(12))
                            && facing == 0
                            || (GameLevel.isKeyDown(3)
                            || GameLevel.isKeyDown(10))
                            && facing == 1) {
                        // Pressing forward again during braking starts the run at full DASH_SPEED.
                        timer2 = DASH_SPEED;
                        velX = 1;
                        sprite.setSequence(7, 1);
                    }
                }
                if (sprite.isFinished()) {
                    if (sprite.getSequence() == 47 || sprite.getSequence() == 46) {
                        if (attached && GameLevel.nodeData[GameLevel.nodeLinks[entityIndex + 0] + 3] == 1) {
                            GameLevel.clearInput();
                            queueState(19);
                            return;
                        } else {
                            queueState(17);
                            return;
                        }
                    } else if (!GameLevel.isKeyDown(4) && !GameLevel.isKeyDown(3)
                            && !GameLevel.isKeyDown(10) && !GameLevel.isKeyDown(12)) {
                        queueState(0);
                        return;
                    } else {
                        if (timer2 == 0) {
                            timer2 = DASH_SPEED;
                            velX = 1;
                        }
                        sprite.setSequence(7, 1);
                    }
                }

                if (sprite.getSequence() == 7) {
                    animFrame += GameLevel.frameTime; // time spent running
                }
                applyVelocity();
            }
        }
    }

    public void updateHang(int a) {
        if (a == 0) {
            if (prevState != 5) {
                if (timers[0] == -1) {
                    sprite.setSequence(0, -1);
                } else {
                    sprite.setSequence(3, -1);
                }
            } else {
                sprite.setSequence(2, 1);
            }
        }
        if (a == 1) {
            advanceMove();
        }
    }

    /**
     * Landing slide: the actor decelerates, then turns around with a swing at DASH_SPEED and
     * finishes in state 5.
     */
    public void updateLanding() {
        if (attached) {
            if (GameLevel.nodeLinks[entityIndex + 2] < 0) {
                sprite.setSequence(29, -1);
                queueState(10);
                return;
            }
            attachToPose();
            if ((facing == 1 && (blockedFlags & 4) == 0) || (facing == 0 && (blockedFlags & 8) == 0)) {
                updateNodeLink(velX);
            }
            GameLevel.nodeLinks[entityIndex + 8] += velX;
            GameLevel.nodeLinks[entityIndex + 9] += fallSpeed / 8;
            if (!attached) {
                sprite.setSequence(29, -1);
                queueState(10);
                return;
            }
            if (!moveAlongPath2()) {
                return;
            }
        }

        if (!handleTurnInput()) {
            if (sprite.getSequence() == 5 || sprite.getSequence() == 8) {
                if (animFrame < 400) {
                    // Decel depends on how long the run was: under 400 ms walkDecel (1200/s) is
                    // used, otherwise runDecel (1050/s), so longer runs slide further.
                    timer2 -= (walkDecel * GameLevel.frameTime / 1000);
                }else{
                    timer2 -= (runDecel * GameLevel.frameTime / 1000);
                }
                
                if (timer2 < 0) {
                    timer2 = 0;
                }
            }
            if (sprite.isFinished()) {
                if (sprite.getSequence() == 5 || sprite.getSequence() == 8) {
                    if (timer2 > 0) {
                        // still sliding
                    } else {
                        // A slide that has stopped flips facing before swinging back.
                        facing ^= 1;
                        startSwing(DASH_SPEED);
                        sprite.setSequence(6, 1);
                    }
                } else if (sprite.getSequence() == 6) {
                    queueState(5);
                }
            }
        }
    }

    public void updateAlign(int a) {
        if (a == 0) {
            GameLevel.player.setFlag2(15);
            int i1 = GameLevel.allocEffect(GameLevel.fromFixed(posX), GameLevel.fromFixed(posY));
            GameLevel.setParam(i1, 14, 19);
            GameLevel.setParam(i1, 12, 300);
            GameLevel.setParam(i1, 7, 24);
            GameLevel.setParam(i1, 18, 24);
            GameLevel.setParam(i1, 19, 24);
            // Effect parameters are passed as the raw numbers the effect system expects.
            GameLevel.setParam(i1, 16, 8780264);
            GameLevel.setParam(i1, 17, 125940);
            GameLevel.setParam(i1, 4, 4);
            GameLevel.setParam(i1, 5, 1);
            GameLevel.setParam(i1, 15, 600);
            GameLevel.setParam(i1, 11, 64);
            GameLevel.finishEffect(i1);
        }
        if (a == 1) {
            updateDash();
        }
        if (a == 3) {
            GameLevel.clearEffect(effectId);
        }
    }
    
    public void updateRun(int a) {
        if (a == 0) {
            timer = 0;
            sprite.setSequence(5, 1);
        }

        if (a == 1) {
            updateDeath();
        }
    }

    public boolean checkActionInput() {
        boolean b = false;
        if (animId == 1 || animId == 7 || animId == 9 || animId == 8) {
            velX = 0;
            if (animId == 1 || animId == 8) {
                velX = 0;
            }
            if (animId == 7 || animId == 1 && GameLevel.isKeyDown(3) || animId == 8 && GameLevel.isKeyDown(10)) {
                velX = -1;
            }
            if (animId == 9 || animId == 1 && GameLevel.isKeyDown(4) || animId == 8 && GameLevel.isKeyDown(12)) {
                velX = 1;
            }
            queueState(7);
            b = true;
        }
        return b;
    }

    /**
     * Idle/standing update with every input branch. Only one state is queued per frame.
     */
    public void updateWallGrab() {
        if (attached) {
            int oldY = posY;
            attachToPose();
            GameLevel.nodeLinks[entityIndex + 9] += fallSpeed / 8;
            tryHit(oldY);
        }
        if (phase == 2 && partner != null) {
            if (partner.kind == 26) {
                targetX = partner.posX;
                targetY = GameLevel.toFixed((partner.boundTop + partner.boundBottom) / 2);
            }
        }
       
        // animDone and phase are static. The sequence index equals phase.
        if(animDone == true){
            sprite.setSequence(0 + phase, -1);
        }
        
        if (hasFlag(25) && (GameLevel.isKeyPressed(11) || GameLevel.isKeyPressed(5))) {
            queueState(48);
        } else if (!attached && GameLevel.isPlayerBlocked(this)) {
            int standingState = findStandingType();
            if (standingState != -1) {
                queueState(standingState);
                velX = 0;
            } else {
                sprite.setSequence(29, -1);
                clearFlag2(1);
                moveDirection = 0;
                queueState(10);
            }
        } else {
            animId = GameLevel.pollKey();
            if (GameLevel.isKeyPressed(13)) {
                animId = -1;
                facing = 1;
                sprite.setDirection(2);
                queueState(22);
            } else if (GameLevel.isKeyPressed(15)) {
                animId = -1;
                facing = 0;
                sprite.setDirection(0);
                queueState(22);
            } else if (GameLevel.isKeyDown(14) || GameLevel.isKeyDown(2)) {
                // While attached, the jump keys only matter on a node of type 1. Otherwise the
                // frame ends here.
                if (attached) {
                    if (GameLevel.nodeData[GameLevel.nodeLinks[entityIndex + 0] + 3] == 1) {
                        queueState(19);
                        GameLevel.clearInput();
                    }
                    return;
                }
                if (GameLevel.isKeyDown(14)) {
                    animId = 14;
                } else {
                    animId = 2;
                }

                if (GameLevel.isKeyPressed(10) || GameLevel.isKeyPressed(3)) {
                    facing = 1;
                    sprite.setDirection(2);
                    queueState(22);
                } else if (GameLevel.isKeyPressed(12) || GameLevel.isKeyPressed(4)) {
                    facing = 0;
                    sprite.setDirection(0);
                    queueState(22);
                } else {
                    if (GameLevel.hasOnlyMarkedTiles(this) && (prevState != 11 && prevState != 41)) {
                        queueState(44);
                    } else {
                        queueState(17);
                    }
                }

            } else {
                if (!checkActionInput()) {
                    // keyStates == 1 is a fresh press. A fresh press against the facing only turns
                    // around. A key held longer (>2) or pressed toward the facing starts the run.
                    if ((GameLevel.keyStates[4] == 1 || GameLevel.keyStates[12] == 1) && facing == 1 || (GameLevel.keyStates[3] == 1 || GameLevel.keyStates[10] == 1) && facing == 0) {
                        // a fresh press against the facing turns around
                        facing ^= 1;

                        if (facing == 0) {
                            sprite.setDirection(0);
                        } else {
                            sprite.setDirection(2);
                        }
                    } else if ((GameLevel.keyStates[4] > 0 || GameLevel.keyStates[12] > 0) && facing == 0 || (GameLevel.keyStates[3] > 0 || GameLevel.keyStates[10] > 0) && facing == 1 || GameLevel.keyStates[4] > 2 || GameLevel.keyStates[12] > 2 || GameLevel.keyStates[3] > 2 || GameLevel.keyStates[10] > 2) {
                        clearFlag2(9);
                        queueState(5);
                    }

                    if (!GameLevel.cameraLocked) {
                        if (facing == 0) {
                            GameLevel.setViewport(0, 0, 7, 1);
                        } else {
                            GameLevel.setViewport(0, 0, 8, 1);
                        }
                    }
                }
            }
        }

    }

    public void updateGrounded(int a) {
        if (a == 0) {
            sprite.setSequence(6, 1);
        }
        if (a == 1) {
            drawTargetMarker();
        }
    }

    /**
     * Air drift after falling off: leaving through the bottom of layer 3 gives state 4, and
     * landing goes to 5, 11 or 18.
     */
    public void updateRetreat2() {
        int layerHeight = SoundChannelManager.getLayerPixelHeight(3);
        if (GameLevel.fromFixed(posY) > layerHeight) {
            queueState(4);
        } else if (!tryEscape()) {
            if (hasFlag(12)) {
                queueState(15);
            } else {
                // steering against the movement slows it down
                if (velX != 0) {
                    if ((GameLevel.isKeyDown(4)
                            || GameLevel.isKeyDown(12)
                            || GameLevel.isKeyDown(9))
                            && facing == 1) {
                        // Air control can only bring velX toward zero, never past it, so steering
                        // can stop drift but not reverse it.
                        velX += moveStep * GameLevel.frameTime / 1000;
                        if (velX > 0) {
                            velX = 0;
                        }
                    }
                    if ((GameLevel.isKeyDown(3)
                            || GameLevel.isKeyDown(10)
                            || GameLevel.isKeyDown(7))
                            && facing == 0) {
                        velX -= moveStep * GameLevel.frameTime / 1000;
                        if (velX < 0) {
                            velX = 0;
                        }
                    }
                }

                if (hasFlag(1) && (sprite.getSequence() == 29
                        || sprite.getSequence() == 30
                        || sprite.getSequence() == 54
                        || sprite.getSequence() == 53
                        || sprite.getSequence() == 0)) {
                    // The landing also counts when moveDirection exceeds 405 (225+180) even if
                    // solid.
                    if ((GameLevel.fromFixed(moveDirection) - 225 > 180 || !GameLevel.collidesWithSolid(this))) {
                        if (GameLevel.fromFixed(moveDirection) <= 225
                                && ((GameLevel.isKeyDown(4)
                                || GameLevel.isKeyDown(12))
                                && facing == 0
                                || (GameLevel.isKeyDown(3)
                                || GameLevel.isKeyDown(10))
                                && facing == 1)) {
                            timer2 = DASH_SPEED;
                            resetState();
                            queueState(5);
                        } else {
                            queueState(11);
                        }

                    } else {
                        queueState(18);
                    }
                } else {
                    clearFlag2(7);
                }
            }
        }
    }

    void setTimerOne(int i) {
        timers[1] = i;
    }

    void updateBounce() {
        animId = GameLevel.pollKey();
        if (sprite.getSequence() == 57 || sprite.getSequence() == 56 || !checkActionInput()) {
            int oldY = posY;
            if (attached) {
                attachToPose();
            }
            if (comboCount > 1) {
                if (GameLevel.isKeyDown(2) || GameLevel.isKeyDown(14)) {
                    comboCount = 1;
                    // Slot 9 of the node is pushed by seven times velY, opposite to velY's sign.
                    GameLevel.nodeLinks[entityIndex + 9] -= velY * 7;
                    chargeCounter = 0;
                    sprite.setSequence(19, 1);
                } else {
                    clearFlag2(1);
                    queueState(7);
                    return;
                }
            }
            if (sprite.isFinished()) {
                if (sprite.getSequence() == 19) {
                    clearFlag2(7);
                    chargeCounter = 0;
                    queueState(0);
                } else if (sprite.getSequence() == 57) {
                    tier = 0;
                    queueState(4);
                    // state 4 is queued first so advanceState moves into it immediately.
                    advanceState(this);
                } else {
                    clearFlag2(7);
                    queueState(0);
                }
            }
            return;
        }
        clearFlag2(1);
    }

    /**
     * Adds i to the row offset in timers[4] and re-links this actor into the collision map cell at
     * position + offsets. The position is in pixels.
     */
    void advanceTile(int i) {
        timers[4] += (short) i;
        int col = GameLevel.fromFixed(posX) + timers[3];
        int row = GameLevel.fromFixed(posY) + timers[4];

        int cellIndex = GameLevel.cellIndexAt(collisionMap, col, row);
        GameLevel.linkObject(collisionMap, this, cellIndex);
    }
    
    public void updateSpawn() {
        if (!GameLevel.cameraLocked) {
            if (facing == 0) {
                GameLevel.setViewport(6, 0, 7, 5);
            } else {
                GameLevel.setViewport(0, 0, 8, 5);
            }
        }
        if (sprite.getSequence() == 46) {
            if (sprite.isFinished()) {
                sprite.setSequence(47, 1);
            }
        }
       
        if (attached) {
            attachToPose();
            GameLevel.nodeLinks[entityIndex + 9] += fallSpeed / 8;
        }
        if (!attached) {
            int platformX = GameLevel.findPlatformY(this);
            if (platformX != -1) {
                int y = 0;
                if (facing == 1) {
                    y = platformX - 36;
                } else {
                    y = platformX + 36;
                }
                // snap to the platform, rounding the height up to the 36 pixel grid
                int Y = ((GameLevel.fromFixed(posY) + 36) / 36) * 36;
                prevX = posX = GameLevel.toFixed(y);
                prevY = posY = GameLevel.toFixed(Y);

                queueState(35);
                return;
            } else if (GameLevel.isPlayerBlocked(this)) {
                sprite.setSequence(29, -1);
                clearFlag2(1);
                queueState(10);
                return;
            }
        }

        // When the held action key is released the actor returns to 0 unless keepAction is set.
        // animId -1 means no key is tracked.
        if (animId != -1 && !GameLevel.isKeyDown(animId) && !keepAction) {
            queueState(0);
        } else {
            if (GameLevel.isKeyDown(10) || GameLevel.isKeyDown(3)) {
                facing = 1;
                sprite.setDirection(2);
                queueState(22);
            } else if (GameLevel.isKeyDown(12) || GameLevel.isKeyDown(4)) {
                facing = 0;
                sprite.setDirection(0);
                queueState(22);
            }
        }
    }
   
}
