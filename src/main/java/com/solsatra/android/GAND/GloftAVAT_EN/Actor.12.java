package com.solsatra.android.GAND.GloftAVAT_EN;

class Actor {
    static int spawnX;
    static int spawnY;
    static int stageValue;
    static int stageColumn;
    public static int sharedCounter;
    public static int sharedState;
    public static int areaLeft;
    public static int areaRight;
    public static int areaTop;
    public static int lastKey;
    public static short[] slotTable;
    static int effectHandle;
    public static int attackVariant;
    static int grabbedIndex;
    static SoundChannelManager effectSprite;
    static int aliveCount;
    public static int maxChargeSpeed = GameEngine.toFixed(600);
    public static int chargeAcceleration = GameEngine.toFixed(240);
    static boolean stageFlag = false;
    static int[] hitBox2 = new int[4];
    public static boolean holdClimb = false;
    static final int leapSpeed = GameEngine.toFixed(225);
    static final int angleDownLeft = GameEngine.degreesToFixed(135);
    static final int angleDownRight = GameEngine.degreesToFixed(45);
    public static int triggerLeft = -1;
    public static int triggerTop = -1;
    public static int triggerRight = -1;
    public static int triggerBottom = -1;
    public static boolean triggerFired = false;
    public static final int leapAngleFlipped = GameEngine.degreesToFixed(130);
    public static final int leapAngleUnflipped = GameEngine.degreesToFixed(40);
    public int stateTimer;
    int grabCount;
    int baseSpeedY;
    boolean holdingObject;
    int targetNode;
    int heldObject;
    int heldSlot;
    int comboIndex;
    int hitsLeft;
    ImageSet imageSet;
    int frameCounter;

    // Runs phase i (0 enter, 1 update, 2 draw, 3 exit) of the current viperwolf state.
    void updateWolfState(int i) {
        // Phase 2 (draw) runs the handler of prevState while a state change is pending, so the old
        // state draws this frame and the new one starts drawing only once the switch is done.
        int current = this.state;
        if (i == 2 && hasNextState) {
            current = prevState;
        }
        switch (current) {
            case 0:
                onEnterHidden(i);
                break;
            case 1:
                onEnterTurn(i);
                break;
            case 2:
                onEnterJump(i);
                break;
            case 3:
                onEnterCarry(i);
                break;
            case 4:
                onEnterDeath(i);
                break;
            case 5:
                onEnterWait(i);
                break;
            case 6:
                onEnterChase(i);
                break;
            case 7:
                onEnterExit(i);
                break;
            case 8:
                onEnterRecover(i);
                break;
            case 9:
                onEnterFall(i);
                break;
            case 10:
                onEnterSpawn(i);
                break;
            case 11:
                onEnterFinish(i);
                break;
            default:
                {
                    // An unknown state id does nothing; the message string is built and dropped,
                    // so a bad id fails silently rather than throwing.
                    new StringBuffer().append("cEntity_viperwolf_StateMachine.h:66:State [").append(current)
                            .append("] is undefined.").toString();
                    break;
                }
        }
    }

    public void updateSpawn() {
        facing = GameLevel.isPlayerBehind(this) ? 1 : 0;
        setSpriteDirection();
        applyBaseSpeed();
    }

    public void onEnterHidden(int i) {
        if (i == 0) {
            stopAll();
            clearFlag2(0);
            sprite.setSequence(-1, -1);
            clearFlag2(4);
        }
    }

    public void updateRun() {
        if (GameLevel.checkFall(this)) {
            sprite.setSequence(29, -1);
            clearFlag2(1);
            queueState(10);
        } else if (!GameLevel.isActive(this)) {
            queueState(0);
        } else {
            lastKey = GameEngine.getLastKey();
            if (!GameEngine.isKeyPressed(1) && !GameEngine.isKeyPressed(8)
                    && (!GameEngine.isKeyPressed(9) || facing != 0) && (!GameEngine.isKeyPressed(7) || facing != 1)) {
                // Speed and charge time grow while running on
                timer2 += chargeAcceleration * GameEngine.frameTime / 1000;
                if (timer2 > maxChargeSpeed) {
                    timer2 = maxChargeSpeed;
                }
                chargeTime += GameEngine.frameTime;
                // chargeTime is kept between 1000 and maxTime (4000) ms, so even the first running
                // frame counts as a full second of charge.
                chargeTime = GameLevel.clamp(chargeTime, 1000, maxTime);
                if (!GameEngine.isKeyDown(14) && !GameEngine.isKeyDown(2)) {
                    sprite.setSequence(48, -1);
                } else {
                    sprite.setSequence(49, -1);
                }
                GameLevel.setEffectParam(effectHandle, 8, GameEngine.fromFixed(posX));
                GameLevel.setEffectParam(effectHandle, 9, GameEngine.fromFixed(posY));
            } else {
                clearFlag2(9);
                queueState(7);
            }
        }
    }

    public void onEnterDeath(int i) {
        if (i == 0) {
            sprite.setSequence(6, 1);
            stopAll();
            setFlag2(0);
            clearFlag2(4);
            beginDying(this);
            // aliveCount is static and is lowered once per death, on the enter phase only.
            aliveCount--;
            // The counter at entityData[base + 9] goes up only when the count at base + 8 is above
            // zero, and only if timers[2] is at most 6000 or the cursor entity's tier equals its
            // animEnd.
            if (timers[2] <= 6000 || GameLevel.player.tier == GameLevel.player.animEnd) {
                int base = timers[0];
                if (GameLevel.triggerData[base + 8] > 0) {
                    GameLevel.triggerData[base + 9]++;
                }
            }
            // claimedId is shared by all actors; only the actor that holds the claim gives it
            // back, so other actors' claims stay in place.
            if (claimedId == actionTimer) {
                claimedId = -1;
            }
        }
        if (i == 1) {
            tickDying(this);
        }
        if (i == 2) {
            drawDying(this);
        }
        if (i == 3) {
            endDying(this);
        }
    }

    public void updateHang() {
        if (sprite.getSequence() == 23) {
            velY = 0;
            if (GameLevel.isRising(this)) {
                velY = turnStep;
            } else {
                velY = -turnStep;
            }
        } else {
            velY = 0;
        }
        if (sprite.getSequence() == 23 && sprite.isFinished() && GameLevel.isRising(this)) {
            sprite.setSequence(20, -1);
            velY = 0;
        }
        // A downward velocity during sequence 23 or 20 drops the actor off the hang. It is pushed
        // 21 units away from the wall, and prevX is set to match so the move is not treated as
        // travel.
        if (velY > 0 && (sprite.getSequence() == 23 || sprite.getSequence() == 20)) {
            velY = 0;
            sprite.setSequence(29, -1);
            // facing 1 pushes by +21 and facing 0 by -21, which is the opposite sign from the
            // ledge climb below.
            posX += (facing == 1 ? 1 : -1) * GameEngine.toFixed(21);
            prevX = posX;
            clearFlag2(9);
            queueState(10);
        } else if (sprite.getSequence() == 23 || !tryAttack()) {
            if (findBufferedKey(2) == -1 && findBufferedKey(14) == -1) {
                if (!tryTurn() && (GameEngine.isKeyDown(1) || GameEngine.isKeyDown(2) || GameEngine.isKeyDown(8)
                        || GameEngine.isKeyDown(14)
                        || facing == 1 && (GameEngine.isKeyDown(3) || GameEngine.isKeyDown(10))
                        || facing == 0 && (GameEngine.isKeyDown(4) || GameEngine.isKeyDown(12))
                        || GameEngine.isKeyDown(9) && facing == 0 || GameEngine.isKeyDown(7) && facing == 1)) {
                    if (hasFlag(10) && (GameEngine.isKeyDown(2) || GameEngine.isKeyDown(14))) {
                        velY = 0;
                        sprite.setSequence(29, -1);
                        posX += (facing == 1 ? 1 : -1) * GameEngine.toFixed(21);
                        prevX = posX;
                        clearFlag2(9);
                        queueState(10);
                    } else {
                        queueState(13);
                    }
                }
            } else {
                setFlag2(11);
                // The effect is anchored on the bound edge opposite the facing: the right edge
                // when facing 0 and the left edge when facing 1.
                effectHandle = GameLevel.createEffect(facing == 0 ? boundRight : boundLeft, boundTop);
                GameLevel.setEffectParam(effectHandle, 3, GameEngine.randomInRange(7, 9));
                GameLevel.setEffectParam(effectHandle, 7, 1);
                GameLevel.setEffectParam(effectHandle, 18, 1);
                GameLevel.setEffectParam(effectHandle, 19, 1);
                GameLevel.setEffectParam(effectHandle, 10, 64);
                GameLevel.setEffectParam(effectHandle, 11, 16);
                GameLevel.setEffectParam(effectHandle, 12, 20);
                GameLevel.setEffectParam(effectHandle, 13, 5);
                GameLevel.startEffect(effectHandle);
                queueState(13);
            }
        }
    }

    public void onEnterJump(int i) {
        if (i == 0) {
            sprite.setSequence(attackVariant + 2, 1);
            stopAll();
            if (!hasFlag(1)) {
                setVelocity(facing == 1 ? angleDownRight : angleDownLeft, leapSpeed);
                setFlag2(8);
            }
            if (claimedId == actionTimer) {
                claimedId = -1;
            }
        }
        if (i == 1 && sprite.isFinished()) {
            queueState(5);
        }
        if (i == 3) {
            setFlag2(9);
        }
    }

    public void onEnterTurn(int i) {
        if (i == 0) {
            clearFlags(this);
        }
        if (i == 1) {
            stopActor(this);
        }
        if (i == 3) {
            clearFlagsOnRelease(this);
        }
    }

    // Turns around when the key pointing backwards is pressed.
    public boolean tryTurn() {
        boolean turned;
        if (facing == 0 && (GameEngine.isKeyPressed(3) || GameEngine.isKeyPressed(10) || GameEngine.isKeyPressed(7))
                || facing == 1 && (GameEngine.isKeyPressed(4) || GameEngine.isKeyPressed(12) || GameEngine.isKeyPressed(9))) {
            if (facing == 0) {
                facing = 1;
                // Turning moves posX by one whole unit toward the new facing. prevX is then set
                // equal to posX so this one-unit step is not counted as movement.
                velX = -1;
                posX -= GameEngine.toFixed(1);
            } else if (facing == 1) {
                facing = 0;
                velX = 1;
                posX += GameEngine.toFixed(1);
            }
            prevX = posX;
            setFlag2(7);
            clearFlag2(1);
            clearFlag2(0);
            sprite.setSequence(32, 1);
            queueState(7);
            turned = true;
        } else {
            turned = false;
        }
        return turned;
    }

    public void updateClimb() {
        if (!tryTurn() && !tryAttack()) {
            // effectHandle is -1 when there is no effect; each removal below resets it to -1 so
            // the effect is never removed twice.
            if (effectHandle != -1) {
                int x = facing == 0 ? boundRight : boundLeft;
                GameLevel.setEffectParam(effectHandle, 8, x);
                GameLevel.setEffectParam(effectHandle, 9, boundTop);
            }
            if (hasFlag(10)) {
                velY = 0;
                clearFlag2(11);
                if (effectHandle != -1) {
                    GameLevel.removeEffect(effectHandle);
                    effectHandle = -1;
                }
            }
            if (GameEngine.isKeyDown(1) || GameEngine.isKeyDown(8) || GameEngine.isKeyDown(9) && facing == 0
                    || GameEngine.isKeyDown(7) && facing == 1
                    || facing == 1 && (GameEngine.isKeyDown(3) || GameEngine.isKeyDown(10))
                    || facing == 0 && (GameEngine.isKeyDown(4) || GameEngine.isKeyDown(12))) {
                clearFlag2(11);
                if (effectHandle != -1) {
                    GameLevel.removeEffect(effectHandle);
                    effectHandle = -1;
                }
                if (hasFlag(8)) {
                    clearFlag2(8);
                    setFlag2(7);
                    clearFlag2(9);
                    queueState(14);
                    return;
                }
                velY = leftTurnAngle;
                sprite.setSequence(21, -1);
            }
            if (GameEngine.isKeyDown(2) || GameEngine.isKeyDown(14)) {
                velY = jumpSpeed;
                if (hasFlag(11)) {
                    sprite.setSequence(20, -1);
                    velY = boostSpeed;
                } else {
                    sprite.setSequence(22, -1);
                }
                if (hasFlag(10)) {
                    velY = 0;
                }
                if (hasFlag(1)) {
                    // facing + 1 & 1 flips between 0 and 1, since + binds before &.
                    facing = facing + 1 & 1;
                    if (facing == 1) {
                        sprite.setDirection(2);
                        posX -= GameEngine.toFixed(1);
                    } else {
                        sprite.setDirection(0);
                        posX += GameEngine.toFixed(1);
                    }
                    clearFlag2(9);
                    queueState(0);
                    return;
                }
            }
            // Goes to state 12 only when no movement key that applies to the current facing is
            // held.
            if (!GameEngine.isKeyDown(2) && !GameEngine.isKeyDown(1) && !GameEngine.isKeyDown(14) && !GameEngine.isKeyDown(8)
                    && (!GameEngine.isKeyDown(9) && facing == 0 || !GameEngine.isKeyDown(7) && facing == 1)
                    && (facing != 1 || !GameEngine.isKeyDown(3) && !GameEngine.isKeyDown(10))
                    && (facing != 0 || !GameEngine.isKeyDown(4) && !GameEngine.isKeyDown(12))) {
                queueState(12);
            }
        }
    }

    public void onEnterCarry(int i) {
        if (i == 0) {
            stopAll();
            startTimer(this, 500);
            if (!hasFlag(1)) {
                setVelocity(facing == 1 ? angleDownRight : angleDownLeft, leapSpeed);
                setFlag2(8);
            }
        }
        if (i == 1) {
            if (hasFlag(8)) {
                if (hasFlag(1)) {
                    clearFlag2(8);
                    queueState(0);
                }
            } else {
                tickCarry(this);
            }
        }
        if (i == 2) {
            drawCarry(this);
        }
    }

    public void updateSwim() {
        showEdgeHints();
        velX = 0;
        velY = 0;
        if (GameEngine.isKeyDown(9)) {
            velX = 1;
            velY = -1;
            facing = 0;
        } else if (GameEngine.isKeyDown(7)) {
            velX = -1;
            velY = -1;
            facing = 1;
        } else if (GameEngine.isKeyDown(15)) {
            velX = 1;
            velY = 1;
            facing = 0;
        } else if (GameEngine.isKeyDown(13)) {
            velX = -1;
            velY = 1;
            facing = 1;
        }
        if (!GameEngine.isKeyDown(4) && !GameEngine.isKeyDown(12)) {
            if (GameEngine.isKeyDown(3) || GameEngine.isKeyDown(10)) {
                velX = -1;
                facing = 1;
            }
        } else {
            velX = 1;
            facing = 0;
        }
        if (!GameEngine.isKeyDown(1) && !GameEngine.isKeyDown(8)) {
            if (GameEngine.isKeyDown(2) || GameEngine.isKeyDown(14)) {
                velY = 1;
            }
        } else {
            velY = -1;
        }
        if (!GameEngine.isKeyDown(2) && !GameEngine.isKeyDown(14)) {
            clearFlag2(11);
        }
        if (hasFlag(11)) {
            // Flag 11 forces a fast downward velocity of 4 units, which overrides any direction
            // input.
            velY = 4;
        }
        // With no direction held the actor leaves swimming for state 15, and the particle and edge
        // logic below is skipped.
        if (velX == 0 && velY == 0) {
            queueState(15);
        } else {
            if (effectHandle != -1) {
                GameLevel.setEffectParam(effectHandle, 8, GameEngine.fromFixed(posX));
                GameLevel.setEffectParam(effectHandle, 9, GameEngine.fromFixed(posY));
            }
            // Occasionally emit a one-off particle at the current position
            if (GameEngine.randomInRange(0, 18) == 0) {
                int particle = GameLevel.createEffect(GameEngine.fromFixed(posX), GameEngine.fromFixed(posY));
                GameLevel.setEffectParam(particle, 14, 16);
                GameLevel.setEffectParam(particle, 3, 7);
                GameLevel.setEffectParam(particle, 7, 2);
                GameLevel.setEffectParam(particle, 18, 1);
                GameLevel.setEffectParam(particle, 19, 2);
                GameLevel.setEffectParam(particle, 10, 64);
                GameLevel.setEffectParam(particle, 11, 16);
                GameLevel.setEffectParam(particle, 12, 20);
                GameLevel.setEffectParam(particle, 13, 5);
                GameLevel.startEffect(particle);
            }
            // Within 51 units of an area edge (21 of margin plus 30), pressing outward leaves
            // through state 7. Closer than 21 units, outward motion is simply stopped.
            if (posX <= GameEngine.toFixed(areaLeft + 21 + 30) && GameEngine.isKeyPressed(7)) {
                velX = -1;
                lastKey = 7;
                queueState(7);
            } else if (posX >= GameEngine.toFixed(areaRight - 21 - 30) && GameEngine.isKeyPressed(9)) {
                velX = 1;
                lastKey = 9;
                queueState(7);
            } else {
                if (posX <= GameEngine.toFixed(areaLeft + 21) && velX == -1) {
                    velX = 0;
                }
                if (posX >= GameEngine.toFixed(areaRight - 21) && velX == 1) {
                    velX = 0;
                }
                // Upward motion stops 96 units below areaTop.
                if (posY <= GameEngine.toFixed(areaTop + 96) && velY == -1) {
                    velY = 0;
                }
                // The direction values are -1, 0 or 1, and are turned into fixed-point speeds
                // here. Diagonal motion uses sideFriction and laneFriction, while straight motion
                // uses the larger brakeDrag and slowDrag values.
                if (velX != 0 && velY != 0) {
                    velY *= sideFriction;
                    velX *= laneFriction;
                } else {
                    velY *= brakeDrag;
                    velX *= slowDrag;
                }
                if (hasFlag(11)) {
                    sprite.setSequence(34, 1);
                }
                if (!hasFlag(12) || hasFlag(1)) {
                    queueState(0);
                }
            }
        }
    }

    public void onEnterSpawn(int i) {
        if (i == 0) {
            stopAll();
            setFlag2(0);
            sprite.setSequence(10, 1);
            int base = timers[0];
            // The spawn X is the layer-3 offset plus an even random number up to the screen width.
            // It is clamped to the range from entityData[base + 3] to that value plus base + 5,
            // then converted to fixed point. posY rests on the sum of base + 6 and base + 4.
            posX = SoundChannelManager.getLayerX(3) + GameEngine.randomInRange(0, ScreenSize.screenWidthValue / 2) * 2;
            posX = prevX = GameEngine.toFixed(GameLevel.clamp(posX, GameLevel.triggerData[base + 3],
                    GameLevel.triggerData[base + 3] + GameLevel.triggerData[base + 5]));
            posY = prevY = GameEngine.toFixed(GameLevel.triggerData[base + 6] + GameLevel.triggerData[base + 4]);
            clearFlag2(4);
        }
        if (i == 1 && sprite.isFinished()) {
            queueState(5);
        }
    }

    public void showEdgeHints() {
        GameLevel.showHint(2, 0, 3, 3);
        if (posX <= GameEngine.toFixed(areaLeft + 21)) {
            GameLevel.showHint(2, 0, 8, 3);
        } else if (posX >= GameEngine.toFixed(areaRight - 21)) {
            GameLevel.showHint(2, 0, 7, 3);
        }
    }

    public void onEnterWait(int i) {
        if (i == 0) {
            stopAll();
            setFlag2(0);
            sprite.setSequence(0, -1);
            setFlag2(4);
            // The wait timer restarts each time this state is entered, so the 2000 ms delay always
            // counts from entry.
            timers[1] = 0;
            if (claimedId == actionTimer) {
                claimedId = -1;
            }
        }
        if (i == 1) {
            if (!isPlayerAhead()) {
                resetTargeting();
            }
            // Three bands on the horizontal distance to the player: at or under timers[3] it
            // slides with a negative speed, up to 150 it stands still, and beyond that it slides
            // with a positive speed.
            if (distanceToPlayerX() <= timers[3]) {
                timer2 = -slideSpeed;
                baseSpeedX = 1;
                sprite.setSequence(1, -1);
            } else if (distanceToPlayerX() <= 150) {
                stopAll();
                sprite.setSequence(0, -1);
            } else {
                timer2 = slideSpeed;
                baseSpeedX = 1;
                sprite.setSequence(1, -1);
            }
            if (GameLevel.player.state != 4) {
                timers[1] += GameEngine.frameTime;
                // Only one actor at a time may move on to state 11
                if (timers[1] >= 2000 && claimedId == -1) {
                    claimedId = actionTimer;
                    queueState(11);
                }
            }
        }
    }

    public void updateLedgeClimb() {
        setFlag2(1);
        if (sprite.isFinished()) {
            switch (sprite.getSequence()) {
                case 24:
                    // After sequence 24 the actor moves 42 units along its facing and 96 up, with
                    // prevX and prevY set to match. This must happen before sequence 25 starts so
                    // that sequence plays from the ledge top.
                    posX += (facing == 1 ? -1 : 1) * GameEngine.toFixed(42);
                    posY -= GameEngine.toFixed(96);
                    prevX = posX;
                    prevY = posY;
                    sprite.setSequence(25, 1);
                    break;
                case 25:
                    queueState(0);
                    break;
                default:
                    break;
            }
        }
    }

    public void onEnterFinish(int i) {
        if (i == 0) {
            timer2 = escapeSpeed;
            baseSpeedX = 1;
            sprite.setSequence(8, -1);
            // Targeting is reset only when arriving from state 9 with the player not ahead.
            if (prevState == 9 && !isPlayerAhead()) {
                resetTargeting();
            }
            setSpriteDirection();
            applyBaseSpeed();
        }
        if (i == 1) {
            if (!isHeld()) {
                queueState(5);
            }
            if (sprite.getSequence() == 7) {
                // While sequence 7 plays, timers[1] counts down by frameDelta. It is clamped at 0
                // before moving to state 6, so it never stays negative.
                timers[1] -= GameEngine.frameTime;
                if (timers[1] < 0) {
                    timers[1] = 0;
                    queueState(6);
                }
            } else if (distanceToPlayerX() <= 52) {
                releaseHold();
            }
        }
    }

    public void updateCarry() {
        timer2 = forwardSpeed;
        if (holdingObject) {
            prepareMove();
            shiftCarried(velX);
            // The held object moves by the same velX as the actor and sinks by an eighth of
            // fallSpeed each frame. If the actor is blocked in the direction it is moving, it lets
            // go of the object.
            GameLevel.objectData[heldObject + 8] += velX;
            GameLevel.objectData[heldObject + 9] += fallSpeed / 8;
            if (holdingObject && (velX < 0 && isBlockedLeft() || velX > 0 && isBlockedRight())) {
                holdingObject = false;
                GameLevel.releaseObject(heldObject);
                heldObject = -1;
                clearFlag2(7);
            }
        }
        // A fall is checked only when nothing is carried, so carrying keeps the actor from
        // dropping.
        if (!holdingObject && GameLevel.checkFall(this)) {
            sprite.setSequence(29, -1);
            clearFlag2(1);
            queueState(10);
        } else if (!GameEngine.isKeyDown(14) && !GameEngine.isKeyDown(2) && !GameEngine.isKeyDown(13)
                && !GameEngine.isKeyDown(15) && !holdClimb) {
            queueState(0);
        } else if (!GameEngine.isKeyDown(10) && !GameEngine.isKeyDown(3) && !GameEngine.isKeyDown(13)
                && !GameEngine.isKeyDown(12) && !GameEngine.isKeyDown(4) && !GameEngine.isKeyDown(15)) {
            if (GameEngine.isKeyDown(14)) {
                lastKey = 14;
            } else if (GameEngine.isKeyDown(2)) {
                lastKey = 2;
            }
            queueState(17);
        } else {
            if (!GameEngine.isKeyDown(10) && !GameEngine.isKeyDown(3) && !GameEngine.isKeyDown(13)) {
                if (GameEngine.isKeyDown(12) || GameEngine.isKeyDown(4) || GameEngine.isKeyDown(15)) {
                    facing = 0;
                    sprite.setDirection(0);
                    velX = baseSpeedX;
                    velY = baseSpeedY;
                }
            } else {
                facing = 1;
                sprite.setDirection(2);
                velX = -baseSpeedX;
                velY = -baseSpeedY;
            }
            sprite.setSequence(53, 1);
        }
    }

    public void onEnterChase(int i) {
        if (i == 0) {
            stopAll();
            sprite.setSequence(9, 1);
            clearFlag2(4);
        }
        if (i == 1) {
            if (sprite.getSequence() == 9) {
                if (sprite.isFinished()) {
                    int[] pos = GameLevel.findPlacement(sprite, GameEngine.fromFixed(posX), GameEngine.fromFixed(posY));
                    if (pos != null) {
                        posX = GameEngine.toFixed(pos[0]);
                        posY = GameEngine.toFixed(pos[1]);
                        sprite.setSequence(10, 1);
                        setVelocity(facing == 1 ? leapAngleFlipped : leapAngleUnflipped, spawnSpeed);
                    }
                }
            } else {
                boolean b1 = GameLevel.rectsIntersect(GameLevel.player.boundLeft, GameLevel.player.boundTop,
                        GameLevel.player.boundRight - GameLevel.player.boundLeft,
                        GameLevel.player.boundBottom - GameLevel.player.boundTop,
                        boundLeft, boundTop, boundRight - boundLeft, boundBottom - boundTop);
                // A hit counts only when the boxes overlap and velX points toward the player. It
                // then snaps to the player's leading edge at mid-height.
                boolean towardPlayer = velX > 0 && GameLevel.player.posX - posX > 0
                        || velX < 0 && GameLevel.player.posX - posX < 0;
                if (b1 && towardPlayer) {
                    stopAll();
                    int i2 = facing == 1 ? GameLevel.player.boundRight : GameLevel.player.boundLeft;
                    int i3 = GameLevel.player.boundTop
                            + (GameLevel.player.boundBottom - GameLevel.player.boundTop) / 2;
                    posX = GameEngine.toFixed(i2);
                    posY = GameEngine.toFixed(i3);
                    sprite.setSequence(11, 1);
                    queueState(7);
                    clearFlag2(0);
                } else if (hasFlag(1)) {
                    stopAll();
                    queueState(9);
                    clearFlag2(0);
                }
            }
        }
    }

    public void updatePlayerDeath() {
        tickDying(this);
        if (hasFlag(1) && sprite.getSequence() != 52) {
            sprite.setSequence(52, 1);
            stopAll();
        }
        // After 1000 ms in this state the stage ends. nextState is cleared first so the state
        // queued next is not overridden by an earlier pending change.
        if (stateTimer >= 1000) {
            GameLevel.focusIndex = -1;
            nextState = -1;
            queueState(34);
            GameLevel.triggerEvent(26);
            GameLevel.finishStage();
            clearFlag2(7);
        }
    }

    public void onEnterExit(int i) {
        if (i == 0) {
            GameLevel.player.setFlag2(15);
        }
        if (i == 1 && sprite.isFinished()) {
            GameLevel.player.decrementActionTimer(20);
            GameLevel.player.queueState(2);
            queueState(8);
        }
        if (i == 3) {
            GameLevel.player.clearFlag2(15);
        }
    }

    // Sets the actor up from its level data; the first spawn point is only taken once.
    int spawn(byte[] data, int offset) {
        hitPoints = 100;
        GameLevel.grabState = 0;
        stageValue = -1;
        stageFlag = false;
        // The hitTable row for the stage is read only when its first entry is not -1. stageColumn
        // must fall inside that row.
        if (hitTable[GameLevel.stageIndex][0] != -1) {
            stageValue = hitTable[GameLevel.stageIndex][stageColumn];
        }
        // spawnX and spawnY are static. Once they are set, later calls only reset the hit points
        // and stage values and skip the full setup. This block therefore runs only while one of
        // them is still -1.
        if (spawnX == -1 || spawnY == -1) {
            holdingObject = false;
            heldObject = -1;
            heldSlot = -1;
            grabbedIndex = -1;
            grabCount = 0;
            effectSprite = new SoundChannelManager(GameLevel.imageSets[13], 0, 0);
            initEffects(this);
            queueState(10);
            posX = GameEngine.toFixed(GameEngine.readShort(data, offset + 3));
            posY = GameEngine.toFixed(GameEngine.readShort(data, offset + 5));
            prevX = posX;
            prevY = posY;
            spawnX = posX;
            spawnY = posY;
            targetNode = -1;
            // timers has length 2 here, but other states read timers[2] and timers[3]. Those reads
            // need a longer array.
            timers = new int[2];
            timers[0] = 0;
            timers[1] = 0;
            imageSet = GameLevel.imageSets[0];
            sprite = new SoundChannelManager(imageSet, SoundChannelManager.getLayerX(3), SoundChannelManager.getLayerX(3));
            runStateUpdate(this);
            frameCounter = 0;
            setFlag2(0);
            setFlag2(4);
            facing = 0;
            sharedState = 0;
            resetAnimation();
            targetNode = -1;
            lastKey = -1;
            comboIndex = -1;
            slotTable = new short[25];
            GameLevel.fill(slotTable, 0, -1, slotTable.length);
            initCombo();
            initStats();
            hitsLeft = 3;
            timer2 = DASH_SPEED;
            sharedCounter = 0;
        }
        // Returns 7 in every case, whether or not the full setup above ran.
        return 7;
    }

    void draw() {
        drawEffects(this);
        drawLayer(2);
        // Frame 0 of sequences 28 to 31 is drawn with pass 1. The pass is put back to 0 right
        // after rendering so later sprites are not affected.
        if ((sprite.getSequence() == 28 || sprite.getSequence() == 29 || sprite.getSequence() == 30
                || sprite.getSequence() == 31) && sprite.getFrame() == 0) {
            imageSet.setPass(1);
        }
        sprite.setPosition(GameEngine.fromFixed(posX) - SoundChannelManager.getLayerX(3), GameEngine.fromFixed(posY) - SoundChannelManager.getLayerY(3));
        renderSprite();
        imageSet.setPass(0);
        GameEngine.fillRect(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());
    }

    boolean isInRange() {
        int compare;
        if (isRightOf(GameLevel.player)) {
            compare = GameLevel.player.posX - GameEngine.toFixed(390);
        } else {
            compare = GameLevel.player.posX + GameEngine.toFixed(390);
        }
        // The spot 390 units from the player, on the side this actor is on, must lie between
        // timers[0] and timers[1], inclusive at both ends.
        return compare >= timers[0] && compare <= timers[1];
    }

    void placeBesidePlayer() {
        if (isRightOf(GameLevel.player)) {
            posX = GameLevel.player.posX - GameEngine.toFixed(390);
        } else {
            posX = GameLevel.player.posX + GameEngine.toFixed(390);
        }
        // The actor is also lifted by a full screen height, so it appears from above the view.
        posY -= GameEngine.toFixed(GameEngine.getScreenHeight());
        prevX = posX;
        prevY = posY;
        turnAround();
    }

    void checkBounds() {
        // Looks 225 units ahead in the facing direction and turns around if that point leaves the
        // range from timers[0] to timers[1].
        int predict = (facing == 1 ? -1 : 1) * GameEngine.toFixed(225) + posX;
        if (predict < timers[0] || predict > timers[1]) {
            turnAround();
        }
    }

    void updateAndDraw() {
        prevX = posX;
        prevY = posY;
        // blockMask bit 4 blocks facing 1 and bit 8 blocks facing 0. A blocked facing makes the
        // actor turn before it moves.
        if ((blockMask & 4) != 0 && facing != 0 || (blockMask & 8) != 0 && facing != 1) {
            turnAround();
        }
        // While paused, the animation still updates and state changes are still handled, but
        // velocity, gravity and entity ticks are skipped.
        if (GameLevel.pause) {
            updateAnimation();
            onStateChange(this);
            dispatchState2(1);
            drawOverlay();
        } else {
            // Pending state changes are applied before the animation and the update run, so the
            // new state's update sees its own enter phase.
            onStateChange(this);
            updateAnimation();
            dispatchState2(1);
            applyVelocity();
            maybeFire();
            drawOverlay();
            runStateUpdate(this);
            GameLevel.tickEntity(this);
            if (hasFlag(1)) {
                GameLevel.steerTowardTarget(this);
            }
        }
    }

    void maybeFire() {
        // Flag 0 turns gravity on: fallSpeed is added to the velocity each frame.
        if (hasFlag(0)) {
            advanceVelocity(fallSpeed);
        }
    }

    void drawOverlay() {
        if (fireEnabled) {
            dispatchState2(3);
            advanceState(this);
        }
    }

    void drawShadow() {
        int flipped = sprite.getDirection() == 2 ? 1 : 0;
        imageSet.getFrameRect(hitBox2, 70, GameEngine.fromFixed(posX), GameEngine.fromFixed(posY), flipped);
    }

    void drawFrame() {
        dispatchState2(2);
        sprite.setPosition(GameEngine.fromFixed(posX) - SoundChannelManager.getLayerX(3), GameEngine.fromFixed(posY) - SoundChannelManager.getLayerY(3));
        renderSprite();
        imageSet.setPass(0);
        GameEngine.fillRect(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());
    }

    boolean isNearPlayerY() {
        // Both Y values are converted to whole units before comparing, so the test is within 149
        // units.
        return GameEngine.abs(GameEngine.fromFixed(posY) - GameEngine.fromFixed(GameLevel.player.posY)) < 150;
    }

    // Fires once when the player enters the trigger rectangle.
    public void checkTrigger() {
        // triggerFired is static and is never reset here, so this fires once for all actors. The
        // trigger rectangle is given as edges rather than a width and height.
        if (!triggerFired && GameLevel.rectsOverlap(GameLevel.player.boundLeft, GameLevel.player.boundTop,
                GameLevel.player.boundRight, GameLevel.player.boundBottom,
                triggerLeft, triggerTop, triggerRight, triggerBottom)) {
            GameLevel.player.decrementActionTimer(1);
            GameLevel.player.queueState(2);
            triggerFired = true;
        }
    }
}
