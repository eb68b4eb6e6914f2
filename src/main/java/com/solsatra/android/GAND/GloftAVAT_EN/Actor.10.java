package com.solsatra.android.GAND.GloftAVAT_EN;

class Actor {

    public static int fallHeight;
    /**
     * Derived launch values: the half scale is 3/4 of full, half forward is 11/14 of full, and the
     * half swing is 5/8 of GRAVITY. The small values are a third or a half of full.
     */
    /**
     * hitRange is used as the pull and retreat speed as well as the hit distance.
     */

    public void tickRest() {
        if (GameEngine.isKeyReleased(11) || GameEngine.isKeyReleased(5) || !hasFlag(25)) {
            queueState(0);
            return;
        }
        if (sprite.getSequence() == 173 && sprite.isFinished()) {
            sprite.setSequence(175, -1);
        }
        this.timer += GameEngine.frameTime;
        // Adds one regen tick per 200 ms of rest. The remainder is carried over, so short frames
        // are not lost.
        if (this.timer >= 200) {
            this.timer -= 200;
            GameLevel.regenCounter++;
        }
    }

    void updateFrame2() {
        // In mode 4, the slot named by timers[10] alternates between 3 and 6. Each period is twice
        // that slot's value times 40 ms.
        if (timers[0] == 4) {
            timers[1] -= GameEngine.frameTime;
            if (timers[1] < 1) {
                if (timers[10] == 6) {
                    timers[10] = 3;
                } else {
                    timers[10] = 6;
                }
                timers[1] += timers[timers[10]] * 2 * 40;
            }
        }
        this.prevX = this.posX;
        this.prevY = this.posY;
        onStateChange(this);
        updateAnimation();
        dispatchState(1);
        // Velocity is not applied while a boss is active.
        if (!GameLevel.bossActive) {
            applyVelocity();
        }
        // A queued state sends the actor into the death/transition sequence before the state
        // update runs.
        if (this.nextState != -1) {
            activateDeathSequence();
        }
        runStateUpdate(this);
    }

    void updateChase2() {
        int[] polygonPts;
        // Form 12 skips the blocked-pose swap. Otherwise, while blocked, sequence 123 replaces 119
        // and the actor returns through state 29, and it swaps back once unblocked.
        if (formIndex != 12) {
            boolean flagHit_0 = GameLevel.isPlayerBlocked(this);
            if (sprite.getSequence() != 123 && flagHit_0 && !attached) {
                clearFlag2(1);
                clearFlag2(7);
                setFlag2(0);
                sprite.setSequence(123, 1);
                sprite.advance(GameEngine.frameTime);
                formIndex = 10;
                returnState = 29;
                returnArg = 0;
            } else if (sprite.getSequence() == 123 && !flagHit_0) {
                setFlag2(1);
                clearFlag2(0);
                sprite.setSequence(119, 1);
                sprite.advance(GameEngine.frameTime);
                formIndex = 0;
            }
        }
        int[] polygPts = GameLevel.buildObjectPolygon(sprite, GameEngine.fromFixed(this.posX), GameEngine.fromFixed(this.posY));
        if (polygPts != null) {
            int hitX1 = polygPts[0];
            int hitY1 = polygPts[1];
            int destX;
            int destY;
            int maxSpeed;
            // Destination priority: a grab point first, then the partner when flag 18 is set, then
            // a fixed angled offset ahead of the actor, otherwise the chosen box shape.
            if (grabPoint != -1) {
                destX = GameEngine.fromFixed(GameLevel.nodeLinks[(grabPoint + 4)]) + GameLevel.cellData[(grabOffsetIndex + 0)];
                destY = GameEngine.fromFixed(GameLevel.nodeLinks[(grabPoint + 5)]) + GameLevel.cellData[(grabOffsetIndex + 1)];
                maxSpeed = hitRange;
            } else if (targetIndex == -1 && hasFlag(18)) {
                // With no partner the partner-pull flag is dropped; otherwise the same missing
                // partner would be looked up again every frame.
                if (partner == null) {
                    clearFlag2(18);
                    return;
                }
                polygonPts = GameLevel.buildObjectPolygon(partner.sprite, GameEngine.fromFixed(partner.posX), GameEngine.fromFixed(partner.posY));
                if (polygonPts == null) {
                    return;
                }
                destX = polygonPts[0];
                destY = polygonPts[1];
                maxSpeed = hitRange;
            } else if (targetIndex == -1) {
                // The offset side is flipped in form 12, so the reach goes opposite to the usual
                // facing.
                if ((facing == 1 && formIndex != 12) || (facing == 0 && formIndex == 12)) {
                    destX = hitX1 - GameEngine.fromFixed(GameEngine.sinTable(32) * chaseSpeed);
                    destY = hitY1 - GameEngine.fromFixed(GameEngine.cosTable(32) * chaseSpeed);
                } else {
                    destX = hitX1 + GameEngine.fromFixed(GameEngine.sinTable(32) * chaseSpeed);
                    destY = hitY1 - GameEngine.fromFixed(GameEngine.cosTable(32) * chaseSpeed);
                }
                maxSpeed = pullSpeed;
            } else {
                destX = GameLevel.boxShapes[(targetIndex + 3)];
                destY = GameLevel.boxShapes[(targetIndex + 4)];
                maxSpeed = hitRange;
            }
            int dstMag = GameLevel.approxDistance(destX - hitX1, destY - hitY1);
            // Progress moves toward 1.0 by distance-per-frame over the total distance. A speed of
            // 200 units/s at a 50 ms frame over a 100-unit gap adds 10/100 of the way each frame.
            // dstMag is a divisor, so a zero distance is not guarded here.
            this.progress += GameEngine.toFixed((maxSpeed * GameEngine.frameTime) / 1000) / dstMag;
            SoundChannelManager.getLayerX(3);
            SoundChannelManager.getLayerY(3);
            // Progress is double fixed point, so the limit is toFixed applied twice to 1. While
            // below it, the hit point is only moved part way toward the destination.
            if (this.progress < GameEngine.toFixed(GameEngine.toFixed(1))) {
                GameLevel.setScaledOffset(destX - hitX1, destY - hitY1, GameEngine.fromFixed(this.progress));
                this.targetX2 = hitX1 + GameLevel.bonusCount;
                this.targetY2 = hitY1 + GameLevel.hitTop;
                this.hasTarget = true;
            } else {
                // Clamps to exactly 1.0 so the retreat in updateRetreat starts from the full pull
                // and counts back down to zero.
                this.progress = GameEngine.toFixed(GameEngine.toFixed(1));
                // Keeps the vector from the destination back to the hit point; updateRetreat
                // replays it in reverse.
                pullX = hitX1 - destX;
                pullY = hitY1 - destY;
                this.targetX2 = destX;
                this.targetY2 = destY;
                this.hasTarget = true;
                grabAnim.advance(GameEngine.frameTime);
                if (grabPoint != -1) {
                    grabAnim.setSequence(1, -1);
                    if (!sprite.isFinished()) {
                        return;
                    }
                    queueState(45);
                } else if (targetIndex == -1 && hasFlag(18)) {
                    clearFlag2(18);
                    queueState(39);
                } else if (targetIndex != -1) {
                    int iEnem = GameLevel.createEffect(GameLevel.boxShapes[(targetIndex + 3)], GameLevel.boxShapes[(targetIndex + 4)]);
                    GameLevel.setEffectParam(iEnem, 14, 18);
                    GameLevel.setEffectParam(iEnem, 7, 10);
                    GameLevel.setEffectParam(iEnem, 18, 8);
                    GameLevel.setEffectParam(iEnem, 19, 10);
                    GameLevel.setEffectParam(iEnem, 11, 256);
                    GameLevel.setEffectParam(iEnem, 12, 60);
                    GameLevel.setEffectParam(iEnem, 13, 2);
                    GameLevel.setEffectParam(iEnem, 15, 500);
                    GameLevel.setEffectParam(iEnem, 16, 16777215);
                    GameLevel.setEffectParam(iEnem, 17, 177359);
                    GameLevel.setEffectParam(iEnem, 4, 4);
                    GameLevel.setEffectParam(iEnem, 5, 1);
                    GameLevel.startEffect(iEnem);
                    clearFlag2(7);
                    clearFlag2(1);
                    clearFlag2(9);
                    clearFlag2(11);
                    grabAnim.setSequence(1, -1);
                    // Waits for the current animation to end. It also waits while the target is
                    // still nearer than its own radius, unless the actor came from state 7.
                    if (!sprite.isFinished() || (dstMag < GameLevel.boxShapes[(targetIndex + 5)] && prevState != 7)) {
                        return;
                    }
                    // The segment length is the distance divided by 6, which matches 7 nodes
                    // spanning the pull line.
                    int hPath1 = GameLevel.createPath(4, destX, destY, 7, dstMag / 6);
                    int hArrow1 = GameLevel.nodeData[hPath1 + 0];
                    int x1Set = GameLevel.cellData[hArrow1 + 0];
                    int y1Set = GameLevel.cellData[hArrow1 + 1];
                    int iCurrentName1 = GameLevel.nodeData[hPath1 + 10];
                    int iTotalName1 = GameLevel.nodeData[hPath1 + 11];
                    int leftNoteId = GameEngine.toFixed(1) / 7;
                    int hitTxprev = hitX1 - destX;
                    int hitTyprev = hitY1 - destY;
                    int _seg = 0;
                    int pMulAdd = iCurrentName1;
                    // spread the path nodes along the pull line; each node stores the next one's index at offset 2
                    for (; pMulAdd != iTotalName1; pMulAdd = GameLevel.nodeLinks[pMulAdd + 2]) {
                        // Each pass moves the offset one seventh further along the line from the
                        // target back toward the actor, so a 7-node path is spread evenly over the
                        // pull distance.
                        GameLevel.setScaledOffset(hitTxprev, hitTyprev, _seg);
                        _seg += leftNoteId;
                        // Node positions are stored in fixed point relative to the arrow origin
                        // (x1Set, y1Set), which is why the origin is subtracted before conversion.
                        int fx14 = GameEngine.toFixed((destX + GameLevel.bonusCount) - x1Set);
                        int fy14 = GameEngine.toFixed((destY + GameLevel.hitTop) - y1Set);
                        // Both the current (4,5) and previous (6,7) position slots get the same
                        // value, so the node starts at rest with no implied velocity on its first
                        // step.
                        GameLevel.nodeLinks[pMulAdd + 6] = fx14;
                        GameLevel.nodeLinks[pMulAdd + 7] = fy14;
                        GameLevel.nodeLinks[pMulAdd + 4] = fx14;
                        GameLevel.nodeLinks[pMulAdd + 5] = fy14;
                    }
                    // The final node is pinned to the actor's hit point rather than to an
                    // interpolated point, so the path always ends exactly at the actor.
                    int fx152 = GameEngine.toFixed(hitX1 - x1Set);
                    int fy152 = GameEngine.toFixed(hitY1 - y1Set);
                    GameLevel.nodeLinks[pMulAdd + 6] = fx152;
                    GameLevel.nodeLinks[pMulAdd + 7] = fy152;
                    GameLevel.nodeLinks[pMulAdd + 4] = fx152;
                    GameLevel.nodeLinks[pMulAdd + 5] = fy152;
                    // An actor can hold only one attachment; the old one is released before a new
                    // one is made on the fresh path, or the old entity index would be lost.
                    if (this.attached) {
                        this.attached = false;
                        GameLevel.removeAttachment(this.entityIndex);
                    }
                    // The new attachment hangs from the path's last node, at its just-set
                    // position.
                    this.entityIndex = GameLevel.attachToPath(hPath1, iTotalName1, GameLevel.nodeLinks[iTotalName1 + 4], GameLevel.nodeLinks[iTotalName1 + 5], 2);
                    queueState(19);
                } else {
                    if (!sprite.isFinished()) {
                        return;
                    }
                    queueState(21);
                }
                applyRecoil();
                onStateChange(this);
            }
        }
    }

    public void stepWalk(int subFrame) {
        if (subFrame == 0) {
            playWalkAnim();
            startMoving();
            setWalkSpeed(turnAngle);
            // already past the walk bounds in the facing direction: turn back
            if (GameEngine.fromFixed(posX) < timers[0] && facing == 1 || GameEngine.fromFixed(posX) > timers[2] && facing == 0) {
                turnAround();
                resetMovement();
            }
        }
        if (subFrame == 1) {
            if (GameLevel.isPlayerBlocked(this)) {
                clearFlag2(1);
                queueState(13);
            } else if (isOverlapping()) {
                if (isInRangeOfPlayer()) {
                    startSpecialAttack();
                } else {
                    chasePlayer();
                }
            } else if (timers[5] > 0) {
                timers[5] -= GameEngine.frameTime;
                if (timers[5] <= 0) {
                    turnAround();
                    setWalkSpeed(turnAngle);
                    playWalkAnim();
                }
            } else if (facing == 0) {
                if (GameEngine.fromFixed(posX) >= timers[2]) {
                    timers[5] = 2000;
                    stopAll();
                    playRetreatAnim();
                }
            } else if (GameEngine.fromFixed(posX) <= timers[0]) {
                timers[5] = 2000;
                stopAll();
                playRetreatAnim();
            }
        }
    }

    public void stepIdle(int subFrame) {
        if (subFrame == 0) {
            playRetreatAnim();
            timers[5] = 4000;
        }
        if (subFrame == 1) {
            if (GameLevel.isPlayerBlocked(this)) {
                clearFlag2(1);
                queueState(13);
            } else if (isOverlapping()) {
                if (isInRangeOfPlayer()) {
                    startSpecialAttack();
                } else {
                    attackPlayer();
                }
            } else if (timers[5] > 0) {
                timers[5] -= GameEngine.frameTime;
                if (timers[5] <= 0) {
                    turnAround();
                    timers[5] = 4000;
                }
            }
        }
    }

    boolean tryEscape() {
        // Escape is refused when coming from state 47, when phase is not zero, and when neither
        // key 5 nor key 11 was pressed this frame.
        if (prevState == 47) {
            return false;
        }
        if (phase != 0) {
            return false;
        }
        if (!GameEngine.isKeyPressed(5) && !GameEngine.isKeyPressed(11)) {
            return false;
        }
        // Saves the current state to resume after the escape. State 13 is stored as 12 in the
        // state field itself, while formIndex keeps 13.
        formIndex = state;
        if (state == 13) {
            state = 12;
        }
        queueState(20);
        return true;
    }

    void updateRetreat() {
        if (formIndex != 12) {
            boolean gblockedFlag_0 = GameLevel.isPlayerBlocked(this);
            if (sprite.getSequence() != 124 && gblockedFlag_0 && formIndex != 7 && !attached) {
                clearFlag2(1);
                clearFlag2(7);
                setFlag2(0);
                sprite.setSequence(124, 1);
                sprite.advance(GameEngine.frameTime);
                formIndex = 10;
                returnState = 29;
                returnArg = 0;
            } else if (sprite.getSequence() == 124 && !gblockedFlag_0) {
                setFlag2(1);
                clearFlag2(0);
                sprite.setSequence(120, 1);
                sprite.advance(GameEngine.frameTime);
                formIndex = 0;
            }
        }
        if (grabAnim.getSequence() != 0) {
            if (GameEngine.fromFixed(this.posX) > GameLevel.boxShapes[(targetIndex + 3)]) {
                grabAnim.setDirection(2);
            } else {
                grabAnim.setDirection(0);
            }
            grabAnim.setSequence(0, -1);
        }
        if (sprite.getSequence() != 120 && sprite.getSequence() != 124 && sprite.getSequence() != 122) {
            int fIdleAnim = 120;
            if (formIndex == 7 || formIndex == 9 || formIndex == 10) {
                fIdleAnim = 124;
            } else if (formIndex == 12 || formIndex == 13) {
                fIdleAnim = 122;
            }
            sprite.setSequence(fIdleAnim, 1);
        }
        int dstMag = GameLevel.approxDistance(pullX, pullY);
        // This mirrors the advance in updateChase2, counting progress from 1.0 toward zero over
        // the stored pull vector. A zero-length pull would divide by zero.
        this.progress -= GameEngine.toFixed((retreatSpeed * GameEngine.frameTime) / 1000) / dstMag;
        // Below 1, the pull has finished returning. Forms 7, 9 and 10 with no box target restore
        // the sequence and frame saved when the actor became blocked.
        if (this.progress < 1) {
            if (targetIndex == -1 && (formIndex == 7 || formIndex == 9 || formIndex == 10)) {
                sprite.setSequence(returnState, 1);
                sprite.clampIndex(returnArg);
            }
            targetIndex = -1;
            // When the retreat came from state 19, the path attachment owns the next state, so no
            // state is queued here.
            if (prevState == 19) {
                return;
            }
            // formIndex holds the state saved by tryEscape, so the actor resumes what it was doing
            // before the grab.
            queueState(formIndex);
            applyRecoil();
            onStateChange(this);
        } else {
            GameLevel.setScaledOffset(pullX, pullY, GameEngine.fromFixed(this.progress));
            int[] polygonPts = GameLevel.buildObjectPolygon(sprite, GameEngine.fromFixed(this.posX), GameEngine.fromFixed(this.posY));
            if (polygonPts != null) {
                // The offset is subtracted here, while updateChase2 adds it, because the motion
                // now runs back from the destination.
                this.targetX2 = polygonPts[0] - GameLevel.bonusCount;
                this.targetY2 = polygonPts[1] - GameLevel.hitTop;
                this.hasTarget = true;
                grabAnim.advance(GameEngine.frameTime);
            }
        }
    }

    public void stepAttack(int subFrame) {
        if (subFrame == 0) {
            stopAll();
            if (!isPlayerAhead()) {
                turnAround();
            }
            playRetreatAnim();
            timers[5] = 1000;
        }
        if (subFrame == 1) {
            if (timers[5] > 0) {
                timers[5] -= GameEngine.frameTime;
                // Waiting is cancelled once the player is more than 75 units away. Kinds 40 and 41
                // play their own strike sequence, and other kinds go to state 9.
                if (distanceToPlayerX() > 75) {
                    queueState(0);
                } else if (timers[5] <= 0) {
                    if (kind == 40) {
                        sprite.setSequence(7, 1);
                    } else if (kind == 41) {
                        sprite.setSequence(11, 1);
                    } else {
                        queueState(9);
                    }
                }
            } else if (sprite.isFinished()) {
                queueState(0);
            } else {
                Actor act = GameLevel.player;
                applyFrame(this);
                // A hit applies only when the frame hitbox has a non-negative size, the player is
                // not already in hit state 36 or flagged 6, and the boxes overlap. The knockback
                // flag depends on the side.
                if (hitBox[2] >= 0 && hitBox[3] >= 0 && act.state != 36 && !GameLevel.player.hasFlag(6) && GameLevel.clipRectsOverlap(hitBox[0], hitBox[1], hitBox[0] + hitBox[2], hitBox[1] + hitBox[3], act.boundLeft, act.boundTop, act.boundRight, act.boundBottom)) {
                    act.setFlag2(isRightOf(act) ? 17 : 16);
                    act.queueState(36);
                    act.decrementActionTimer(1);
                }
            }
        }
    }

    public void updateStrike() {
        attachToPose();
        // Sequence 32 runs the body even when an escape would be possible, so that sequence is
        // never cut short by tryEscape.
        if (sprite.getSequence() == 32 || !tryEscape()) {
            cooldown -= GameEngine.frameTime;
            if (sprite.getSequence() == 16) {
                // Re-entering state 15 is allowed at once from other states. From states 15 or 16
                // it waits for the shared cooldown to run out.
                if (hasFlag(12) && ((prevState != 15 && prevState != 16) || cooldown <= 0)) {
                    queueState(15);
                    return;
                } else if (velY > 0) {
                    sprite.setSequence(17, 1);
                }
            }
            if (velY != 0 && sprite.getSequence() != 32 && sprite.getSequence() != 14 && sprite.getSequence() != 16 && sprite.getSequence() != 15 && sprite.getSequence() != 133) {
                if (GameEngine.isKeyDown(4) || GameEngine.isKeyDown(12) || GameEngine.isKeyDown(9)) {
                    velX += (moveStep * GameEngine.frameTime) / 1000;
                    sprite.setDirection(0);
                    facing = 0;
                }
                if (GameEngine.isKeyDown(3) || GameEngine.isKeyDown(10) || GameEngine.isKeyDown(7)) {
                    velX -= (moveStep * GameEngine.frameTime) / 1000;
                    sprite.setDirection(2);
                    facing = 1;
                }
            }
            if ((GameEngine.isKeyDown(5) || GameEngine.isKeyDown(11)) && (sprite.getSequence() == 16 || sprite.getSequence() == 15) && phase == 4) {
                if (hasFlag(12) && ((prevState != 15 && prevState != 16) || cooldown <= 0)) {
                    queueState(15);
                    return;
                } else {
                    sprite.setSequence(211, 1);
                    cinematicFlag = true;
                }
            }
            if (hasFlag(12) && ((prevState != 15 && prevState != 16) || cooldown <= 0)) {
                queueState(15);
            } else if ((sprite.getSequence() != 10 && sprite.getSequence() != 11 && sprite.getSequence() != 12 && sprite.getSequence() != 134 && sprite.getSequence() != 17 && sprite.getSequence() != 211) || velY < 0 || GameEngine.fromFixed(fallHeight) < 225) {
                if (sprite.isFinished()) {
                    switch (sprite.getSequence()) {
                        case 9:
                        case 14:
                        case 32:
                        case 133:
                            int lastSeq = sprite.getSequence();
                            clearFlag2(14);
                            this.aimIndex = -1;
                            if (sprite.getSequence() == 32 || sprite.getSequence() == 133) {
                                if (facing == 1) {
                                    sprite.setDirection(2);
                                } else {
                                    sprite.setDirection(0);
                                }
                                // Leaving sequences 32 or 133 moves the actor 21 units in its
                                // facing direction and resets the previous position, so that jump
                                // is not read as movement.
                                int sign = facing == 1 ? -1 : 1;
                                posX += sign * GameEngine.toFixed(21);
                                this.prevX = posX;
                                this.prevY = posY;
                                clearFlag2(9);
                                clearFlag2(7);
                                setFlag2(0);
                            }
                            this.bounceCount = -1;
                            if (!(sprite.getSequence() == 32 || sprite.getSequence() == 133)) {
                                if (this.animId == -1 || !GameEngine.isKeyDown(this.animId)) {
                                    if (this.prevState != 18) {
                                        // velX is a direction sign here and becomes a launch
                                        // speed. A held action key gives the full scale, and a
                                        // release after state 18 gives the smallest scale.
                                        velX *= forwardScaleHalf;
                                    } else {
                                        velX *= forwardScaleSmall;
                                    }
                                    setFlag2(13);
                                } else {
                                    velX *= forwardScaleFull;
                                }
                            } else if (sprite.getSequence() == 133) {
                                velX *= liftScaleSide;
                            } else {
                                velX *= liftScaleFull;
                            }
                            // With sideways speed the launch uses the paired lift values; with
                            // none it is a vertical swing, or a swing driven from the attached
                            // path when there are combos.
                            if (velX != 0) {
                                if (!(sprite.getSequence() == 32 || sprite.getSequence() == 133)) {
                                    if (this.animId == -1 || !GameEngine.isKeyDown(this.animId)) {
                                        if (this.prevState != 18) {
                                            velY = forwardHalf;
                                        } else {
                                            velY = forwardSmall;
                                        }
                                        setFlag2(13);
                                    } else {
                                        velY = forwardFull;
                                    }
                                } else if (sprite.getSequence() == 133) {
                                    velY = liftSide;
                                } else {
                                    velY = liftFull;
                                }
                                if (sprite.getSequence() == 133) {
                                    sprite.setSequence(134, 1);
                                } else {
                                    sprite.setSequence(15, 1);
                                }
                            } else {
                                if (this.comboCount <= 1 || this.entityIndex == -1) {
                                    if (this.animId == -1 || !GameEngine.isKeyDown(this.animId)) {
                                        if (this.prevState != 18) {
                                            velY = swingHalf;
                                        } else {
                                            velY = swingSmall;
                                        }
                                        setFlag2(13);
                                    } else {
                                        velY = GRAVITY;
                                    }
                                } else {
                                    int pathIndex = GameLevel.nodeLinks[(this.entityIndex + 0)];
                                    int cur = GameLevel.nodeData[pathIndex + 10];
                                    int colEndId = GameLevel.nodeData[pathIndex + 11];
                                    int cur_x0 = GameLevel.nodeLinks[(cur + 4)];
                                    int cur_x1 = GameLevel.nodeLinks[(colEndId + 4)] - cur_x0;
                                    // velX holds how far the attached node is from the middle of
                                    // the path span, as an absolute value.
                                    velX = ((cur_x0 + (cur_x1 / 2)) - GameLevel.nodeLinks[(this.entityIndex + 4)]) < 0 ? -((cur_x0 + (cur_x1 / 2)) - GameLevel.nodeLinks[(this.entityIndex + 4)]) : (cur_x0 + (cur_x1 / 2)) - GameLevel.nodeLinks[(this.entityIndex + 4)];
                                    // Within 40% of the half span of the centre, the offset counts
                                    // as zero, which gives the strongest swing factor.
                                    if (((velX * 100) / (cur_x1 / 2)) < 40) {
                                        velX = 0;
                                    }
                                    // chargeCounter is negative upward. It is first capped at
                                    // GRAVITY, then pushed by the path's value, scaled by how near
                                    // to the centre the node is, and shifted back out of fixed
                                    // point.
                                    if (chargeCounter > GRAVITY) {
                                        chargeCounter = GRAVITY;
                                    }
                                    chargeCounter -= GameEngine.toFixed(GameLevel.nodeData[pathIndex + 6]);
                                    chargeCounter *= GameEngine.toFixed((cur_x1 / 2) - velX) / (cur_x1 / 2);
                                    chargeCounter >>= GameSettings.redBits;
                                    // A swing too weak to lift past half of GRAVITY is either
                                    // cancelled (coming from state 11) or raised to full GRAVITY.
                                    if (chargeCounter > GRAVITY / 2) {
                                        if (this.prevState == 11) {
                                            queueState(0);
                                            return;
                                        }
                                        chargeCounter = GRAVITY;
                                    }
                                    // Bounds the upward speed to twice the path's value at slot 7
                                    // times 36. A slot value of 5 caps it at -toFixed(360).
                                    int maxchg = -GameEngine.toFixed((GameLevel.nodeData[pathIndex + 7] * 2) * 36);
                                    if (chargeCounter < maxchg) {
                                        chargeCounter = maxchg;
                                    }
                                    velY = chargeCounter;
                                }
                                sprite.setSequence(10, 1);
                            }
                            // Detaches only when leaving sequences 9 or 14. The swing launches
                            // from 32 and 133 keep their attachment.
                            if (this.attached && (lastSeq == 9 || lastSeq == 14)) {
                                this.attached = false;
                                GameLevel.removeAttachment(this.entityIndex);
                                this.entityIndex = -1;
                            }
                            this.animId = -1;
                            clearFlag2(1);
                            clearFlag2(7);
                            setFlag2(0);
                            break;
                        case 10:
                        case 11:
                        case 12:
                        case 16:
                        case 17:
                        case 134:
                        case 211:
                            if (sprite.getSequence() == 10 && velY > 0) {
                                sprite.setSequence(11, 1);
                            }
                            if (!hasFlag(1)) {
                                break;
                            } else if (GameLevel.collidesWithSolid(this)) {
                                queueState(18);
                                break;
                            } else if ((GameEngine.isKeyDown(4) || GameEngine.isKeyDown(12)) && facing == 0) {
                                queueState(5);
                                break;
                            } else if ((GameEngine.isKeyDown(3) || GameEngine.isKeyDown(10)) && facing == 1) {
                                queueState(5);
                                break;
                            } else {
                                this.animId = GameEngine.getLastKey();
                                if (!checkActionInput()) {
                                    queueState(11);
                                }
                                return;
                            }
                        case 15:
                            sprite.setSequence(16, 1);
                            break;
                        default:
                            break;
                    }
                } else if (this.attached) {
                    attachToPose();
                    int[] links = GameLevel.nodeLinks;
                    int slot = this.entityIndex + 9;
                    // Adds an eighth of fallSpeed to the attached node each frame, so gravity
                    // pulls on the path while the actor hangs.
                    links[slot] = links[slot] + (fallSpeed / 8);
                } else if (sprite.getSequence() == 12 || sprite.getSequence() == 10 || sprite.getSequence() == 11 || sprite.getSequence() == 16 || sprite.getSequence() == 134 || sprite.getSequence() == 17 || sprite.getSequence() == 211) {
                    if (sprite.getSequence() == 10 && velY > 0) {
                        sprite.setSequence(11, 1);
                    }
                    if (hasFlag(1)) {
                        if (GameLevel.collidesWithSolid(this)) {
                            queueState(18);
                        } else if ((GameEngine.isKeyDown(4) || GameEngine.isKeyDown(12)) && facing == 0) {
                            queueState(5);
                        } else if ((GameEngine.isKeyDown(3) || GameEngine.isKeyDown(10)) && facing == 1) {
                            queueState(5);
                        } else {
                            this.animId = GameEngine.getLastKey();
                            if (!checkActionInput()) {
                                queueState(11);
                            }
                            return;
                        }
                    }
                }
                // Triggers an event only when the actor has fallen, and not when it comes from
                // state 41.
                if (fallHeight > 0 && this.prevState != 41) {
                    GameLevel.triggerEvent(1, 2);
                }
            } else {
                sprite.setSequence(29, -1);
                queueState(10);
            }
        }
    }

    public void stepPatrol(int subFrame) {
        if (subFrame == 0) {
            stopAll();
            sprite.setSequence(14, -1);
            timers[5] = 200;
            timers[11] = 0;
            timers[10] = 0;
            clearFlag2(9);
        }
        if (subFrame == 1) {
            if (isOverlapping() || timers[4] == 2) {
                if (hasFlag(9)) {
                    timers[5] -= GameEngine.frameTime;
                    if (timers[5] <= 0) {
                        timers[5] = 200;
                        clearFlag2(9);
                        return;
                    }
                    return;
                }
                if (timers[10] == 0) {
                    // Sweeps the aim angle up to +45 degrees, then down to -45. At the bottom it
                    // resets to zero and sets flag 9 for a 3.5 s pause.
                    timers[11] += (GameEngine.toFixed(sweepSpeed) * GameEngine.frameTime) / 1000;
                    if (timers[11] >= GameEngine.toFixed(sweepLimit)) {
                        timers[11] = GameEngine.toFixed(sweepLimit);
                        timers[10] = 1;
                    }
                } else {
                    timers[11] -= (GameEngine.toFixed(sweepSpeed) * GameEngine.frameTime) / 1000;
                    if (timers[11] <= GameEngine.toFixed(sweepLimitNeg)) {
                        timers[11] = 0;
                        timers[10] = 0;
                        timers[5] = 3500;
                        setFlag2(9);
                    }
                }
                int degs = GameEngine.fromFixed(timers[11]);
                // Picks one of five aim sequences from the angle, with thresholds at ±10 and ±30
                // degrees.
                if (degs > GameEngine.toAngle(30)) {
                    sprite.setSequence(16, -1);
                } else if (degs > GameEngine.toAngle(10)) {
                    sprite.setSequence(15, -1);
                } else if (degs < (- GameEngine.toAngle(30))) {
                    sprite.setSequence(18, -1);
                } else if (degs < (- GameEngine.toAngle(10))) {
                    sprite.setSequence(17, -1);
                } else {
                    sprite.setSequence(14, -1);
                }
                // Wraps a negative angle into the table range before the sin/cos lookups.
                while (degs < 0) {
                    degs += GameEngine.angleFull;
                }
                // Fires one projectile every 200 ms. Adding the period back keeps the rate steady
                // even after a long frame.
                timers[5] -= GameEngine.frameTime;
                if (timers[5] <= 0) {
                    timers[5] += 200;
                    int[] rp = GameLevel.buildObjectPolygon(sprite, GameEngine.fromFixed(this.posX), GameEngine.fromFixed(this.posY));
                    if (rp != null) {
                        int dir = sprite.getDirection() == 2 ? -1 : 1;
                        GameLevel.addSprite(GameLevel.sprites[26], 5, 1, GameEngine.toFixed(rp[0]), GameEngine.toFixed(rp[1]), dir * (GameEngine.sinTable(degs) * 96), (GameEngine.cosTable(degs) * 96) * -1, 1);
                    }
                }
            } else {
                queueState(12);
            }
        }
    }

    public void resetState() {
        resetMovement();
    }

    public void stepSpecial(int subFrame) {
        if (subFrame == 0) {
            stopAll();
            sprite.setSequence(10, 1);
            clearFlag2(8);
        }
        if (subFrame == 1) {
            if (isOverlapping() || timers[4] == 2) {
                if (isInRangeOfPlayer()) {
                    startSpecialAttack();
                } else if (sprite.isFinished()) {
                    queueState(0);
                } else if (!hasFlag(8)) {
                    int[] rp = GameLevel.buildObjectPolygon(sprite, GameEngine.fromFixed(this.posX), GameEngine.fromFixed(this.posY));
                    if (rp != null) {
                        int rAngle = Actor.sideAngleRight;
                        if (facing == 0) {
                            rAngle = Actor.sideAngleFront;
                        }
                        GameLevel.addSpriteWithFlag(collisionSampler, 4, 34, GameEngine.toFixed(rp[0]), GameEngine.toFixed(rp[1]), GameEngine.sinTable(rAngle) * 288, GameEngine.cosTable(rAngle) * 288, 1, 1);
                        setFlag2(8);
                    }
                }
            } else {
                queueState(12);
            }
        }
    }
}
