package com.solsatra.android.GAND.GloftAVAT_EN;

class Actor {

    static final int airSpeedX;
    static final int walkSpeedX;
    static final int walkSpeedUp;
    static final int walkSpeedDown;
    static final int groundLimitY;
    static final int jumpHoldSpeed;
    static final int crouchSpeed;
    static final int leapRiseSpeed;
    static final int leapFallSpeed;
    static final int bulletSpeed;
    static final int fireAngleLeft;
    static final int fireAngleRight;
    static final int[] soldierRoles;

    public int maxHits;
    public static boolean controlsLocked = false;
    boolean explosionPending;
    int sideOffsetB;
    static int phase2;
    static boolean heroCaught;

    void updateAttack() {
        prevX = posX;
        prevY = posY;
        int sX = SoundChannelManager.getLayerX(3);
        int sY = SoundChannelManager.getLayerY(3);
        // State 34 lasts a single frame: it is set below after a full reset and cleared here on
        // the next update.
        if (state == 34) {
            state = 0;
            resetAnim();
            return;
        }
        // cooldown2 is the invulnerability time in milliseconds; while it is positive it counts
        // down by the frame time and the death handling below is skipped.
        if (cooldown2 <= 0) {
            updateAnimation();
            cooldown2 = 0;
            if (state == 4) {
                sprite.setSequence(-1, -1);
                if (timer == 0) {
                    initSlots(sX + GameEngine.fromFixed(posX), sY + GameEngine.fromFixed(posY));
                    GameLevel.lastItem = phase2;
                    // phase2 counts the remaining lives: the last one left is stored for the level
                    // before the decrement, and reaching 0 takes the game-over path instead of a
                    // respawn.
                    phase2--;
                    if (phase2 > 0) {
                        resetAnim();
                        // On respawn phase 3 drops to 2 and any other phase of 1 or more drops to
                        // 1, so firing power is reduced by at most one step.
                        if (phase >= 1) {
                            if (phase == 3) {
                                phase = 2;
                            } else {
                                phase = 1;
                            }
                        } else {
                            phase = 0;
                        }
                        sprite.setSequence(1, -1);
                        // The respawn grants 1000 ms of invulnerability, which drawBlinking shows
                        // by flashing.
                        cooldown2 = 1000;
                        return;
                    }
                    phase = 1;
                    GameLevel.sendKeyEvent(0, 20, false, 0);
                }
                timer += GameEngine.frameTime;
                // After 1000 ms in the death state the level is reinitialized and state 34 is set,
                // so the next update only clears it and resets the animation.
                if (timer >= 1000) {
                    GameLevel.initialized = false;
                    resetToStart();
                    GameLevel.initObjects();
                    sprite.setSequence(1, -1);
                    resetState2();
                    state = 34;
                    GameLevel.setGameState(26);
                }
                return;
            }
        } else {
            cooldown2 -= GameEngine.frameTime;
            resetAnim();
        }
        if (!GameLevel.bossActive && !controlsLocked) {
            handleInput();
        }
        runStateUpdate(this);
        // The four clamps keep the hero on screen: the left edge at 0, the top at 30 unless input
        // is locked, the right edge at rightLimit and the bottom 25 pixels above the screen
        // height.
        if (boundLeft < 0) {
            posX += GameEngine.toFixed(0 - boundLeft);
        }
        if (boundTop < 30 && !GameLevel.inputLocked) {
            posY -= GameEngine.toFixed(boundTop - 30);
        }
        // Leaving through the bottom is allowed only while input is locked, and it signals the
        // level exit.
        if (boundBottom < 0 && GameLevel.inputLocked) {
            GameLevel.exitReached = true;
        }
        if (boundRight > GameLevel.rightLimit) {
            posX = GameEngine.toFixed(GameLevel.rightLimit - ((boundRight - boundLeft) / 2));
        }
        if (boundBottom > Screen.screenHeightValue - 25) {
            posY = GameEngine.toFixed(Screen.screenHeightValue - 25 - ((boundBottom - boundTop) / 2));
            if (sprite.getSequence() == 4) {
                sprite.setSequence(1, -1);
            }
        }
        // Bounds are recomputed because the clamps above may have moved posX and posY.
        runStateUpdate(this);
        if (GameEngine.isKeyPressed(17) && phase2 > 1) {
            controlsLocked = true;
        }
        if ((GameEngine.isKeyPressed(5) || GameEngine.isKeyPressed(11)) && !GameLevel.bossActive && !GameLevel.isMuted && !controlsLocked) {
            maxHits = 0;
        }
        timer += GameEngine.frameTime;
        // The hero fires at most every 150 ms, and no more than 3 shots per key press unless
        // isMuted is set; pressing a fire key resets the shot counter.
        if ((timer >= 150) && (phase >= 1) && ((maxHits < 3) || GameLevel.isMuted) && !GameLevel.bossActive && !controlsLocked) {
            timer = 0;
            maxHits++;
            int[] hits = GameLevel.spriteHitPoints(sprite, sX + GameEngine.fromFixed(posX), sY + GameEngine.fromFixed(posY));
            if (hits != null) {
                int i;
                // Hit points come as x,y pairs. Phase 2 starts at the second pair, phase 1 uses
                // only the first pair, and phase 3 uses all pairs.
                if (phase == 2) {
                    i = 2;
                } else {
                    i = 0;
                }
                while ((i < hits.length) && ((phase != 1) || (i < 2))) {
                    GameLevel.sendKeyEvent(0, 7, false, 15);
                    GameLevel.addSprite(GameLevel.sprites[4], 10, 17, GameEngine.toFixed(hits[i + 0]), GameEngine.toFixed(hits[i + 1]), 0, bulletSpeed, 10);
                    i += 2;
                }
            }
        }
    }

    void drawBlinking() {
        if (state == 4) {
        }
        // blink while invulnerable
        if (cooldown2 <= 0 || (System.currentTimeMillis() & 64) == 0) {
            sprite.setPosition(GameEngine.fromFixed(posX), GameEngine.fromFixed(posY));
            renderSprite();
        }
    }

    boolean isAirborne() {
        return sprite.getSequence() >= 5;
    }

    boolean isKnockedBack() {
        return sprite.getSequence() == 7;
    }

    void handleInput() {
        if (!GameEngine.isKeyDown(11) && !GameEngine.isKeyDown(5)) {
            heroCaught = false;
        }
        // After input has been locked for more than 2000 ms, the hero is forced into the jump
        // sequence and all keys are cleared so no held key keeps acting.
        if (GameLevel.inputLocked && (timer > 2000)) {
            heroCaught = true;
            if (sprite.getSequence() < 5) {
                sprite.setSequence(5, 1);
            }
            GameEngine.resetKeys();
        }
        // Sequences 5 and above count as airborne, and only they get the air steering below;
        // sequences 5, 6, 7 and 9 then run a fixed chain of jump, crouch, leap and fall phases.
        if (sprite.getSequence() >= 5) {
            if (GameEngine.isKeyDown(10) || GameEngine.isKeyDown(3)) {
                posX -= ((airSpeedX * GameEngine.frameTime) / 1000);
            }
            if (GameEngine.isKeyDown(12) || GameEngine.isKeyDown(4)) {
                posX += ((airSpeedX * GameEngine.frameTime) / 1000);
            }
        }
        if (sprite.getSequence() == 5) {
            if (GameEngine.isKeyDown(11) || GameEngine.isKeyDown(5)) {
                posY += ((jumpHoldSpeed * GameEngine.frameTime) / 1000);
            }
            if (sprite.isFinished()) {
                if (heroCaught) {
                    sprite.setSequence(6, 1);
                } else {
                    sprite.setSequence(1, -1);
                }
            }
        } else if (sprite.getSequence() == 6) {
            posY += ((crouchSpeed * GameEngine.frameTime) / 1000);
            if (sprite.isFinished()) {
                sprite.setSequence(7, 1);
                checkHits();
            }
        } else if (sprite.getSequence() == 7) {
            posY += ((leapRiseSpeed * GameEngine.frameTime) / 1000);
            checkHits();
            if (sprite.isFinished()) {
                // While input is locked and more than 2000 ms have passed, the leap sequence is
                // restarted instead of moving on to the fall, so the hero stays in the leap.
                if (GameLevel.inputLocked && (timer > 2000)) {
                    sprite.setSequenceStart(7);
                } else {
                    sprite.setSequence(9, 1);
                }
            }
        } else if (sprite.getSequence() == 9) {
            posY += ((leapFallSpeed * GameEngine.frameTime) / 1000);
            // The fall stops at groundLimitY, four fifths of the screen height in fixed point, and
            // the sequence goes back to 1.
            if (posY > groundLimitY) {
                posY = groundLimitY;
                sprite.setSequence(1, 1);
            }
            if (sprite.isFinished()) {
                sprite.setSequence(1, 1);
            }
        } else {
            boolean leftPressed = GameEngine.isKeyDown(10) || GameEngine.isKeyDown(3);
            int dirX = ((leftPressed) ? -1 : 0);
            // When left and right are both held, right wins because it is tested last.
            if (GameEngine.isKeyDown(12) || GameEngine.isKeyDown(4)) {
                dirX = 1;
            }
            boolean upPressed = GameEngine.isKeyDown(8) || GameEngine.isKeyDown(1);
            int dirY = ((upPressed) ? -1 : 0);
            if (GameEngine.isKeyDown(14) || GameEngine.isKeyDown(2)) {
                dirY = 1;
            }
            // The diagonal keys are checked after the single-direction keys, so they override any
            // up, down, left or right held at the same time.
            if (GameEngine.isKeyDown(13)) {
                dirY = 1;
                dirX = -1;
            }
            if (GameEngine.isKeyDown(15)) {
                dirY = 1;
                dirX = 1;
            }
            if (GameEngine.isKeyDown(9)) {
                dirY = -1;
                dirX = 1;
            }
            if (GameEngine.isKeyDown(7)) {
                dirY = -1;
                dirX = -1;
            }
            if (dirY < 0) {
                sprite.setSequence(0, -1);
            } else {
                if (dirY > 0) {
                    sprite.setSequence(4, -1);
                } else {
                    if (dirX > 0) {
                        sprite.setSequence(3, -1);
                    } else {
                        if (dirX < 0) {
                            sprite.setSequence(2, -1);
                        } else {
                            sprite.setSequence(1, -1);
                        }
                    }
                }
            }
            // Upward walking uses walkSpeedUp (240) and downward walkSpeedDown (180), so vertical
            // speed depends on direction; horizontal speed is always walkSpeedX.
            int speedY = walkSpeedUp;
            if (dirY > 0) {
                speedY = walkSpeedDown;
            }
            // diagonal movement is scaled by the 45 degree components
            if ((dirX != 0) && (dirY != 0)) {
                // cos(32) and sin(32) scale the speed by the 45 degree components, then fromFixed
                // drops the extra fixed-point factor the product carries, so diagonal steps are
                // not faster than straight ones.
                posX += ((((((dirX * GameEngine.fromFixed(walkSpeedX * GameEngine.cos(32)))) * GameEngine.frameTime) / 1000)));
                posY += ((((((dirY * GameEngine.fromFixed(speedY * GameEngine.sin(32)))) * GameEngine.frameTime) / 1000)));
            } else {
                posX += ((((((dirX * walkSpeedX)) * GameEngine.frameTime) / 1000)));
                posY += ((((((dirY * speedY)) * GameEngine.frameTime) / 1000)));
            }
        }
    }

    void updateSpriteBounds() {
        GameLevel.getSpriteRect(sprite, GameEngine.fromFixed(posX), GameEngine.fromFixed(posY), 0, hitBox);
    }

    void checkHits() {
        updateSpriteBounds();
        int i = hitBox[0];
        int j = hitBox[1];
        int k = hitBox[2] - i;
        int l = hitBox[3] - j;
        int i1 = GameLevel.computeBounds(collisionMap, SoundChannelManager.getLayerX(3), SoundChannelManager.getLayerY(3), SoundChannelManager.getLayerX(3), SoundChannelManager.getLayerY(3), actorList);
        for (int j1 = 0; j1 < i1; j1++) {
            Actor obj = GameLevel.objectPool[j1];
            // Kind 46 pool objects are skipped while timers[2] is -1, meaning they are inactive;
            // objects already in state 4 are skipped as well.
            if (obj.kind == 46) {
                if (obj.timers[2] == -1) {
                    continue;
                }

            }
            if (obj.state == 4) {
                continue;
            }
            runStateUpdate(obj);
            if (!GameLevel.rectsOverlap(obj.boundLeft - SoundChannelManager.getLayerX(3), obj.boundTop - SoundChannelManager.getLayerY(3), obj.boundRight - obj.boundLeft, obj.boundBottom - obj.boundTop, boundLeft, boundTop, boundRight - boundLeft, boundBottom - boundTop)) {
                continue;
            }
            // Kind 57 dies on contact; every other object takes a 9999 hit.
            if (obj.kind == 57) {
                obj.startDeath();
            } else {
                obj.decrementActionTimer(9999);
            }
        }

        for (int k1 = 0; k1 < actorCount; k1++) {
            Actor actor1 = actorList[k1];
            if (actor1.kind != 46) {
                continue;
            }
            if (actor1.timers[2] == -1) {
                continue;
            }
            runStateUpdate(actor1);
            if (!GameLevel.rectsOverlap(actor1.boundLeft - SoundChannelManager.getLayerX(3), actor1.boundTop - SoundChannelManager.getLayerY(3), actor1.boundRight - actor1.boundLeft, actor1.boundBottom - actor1.boundTop, boundLeft, boundTop, boundRight - boundLeft, boundBottom - boundTop)) {
                continue;
            }
            actor1.decrementActionTimer(9999);
            // Only the first overlapping active kind 46 actor is hit each call.
            return;
        }

    }

    void resetOnSpawn() {
        sprite.setSequence(timers[0], -1);
        tier = timers[2];
        animEnd = timers[2];
        timer = 0;
        state = 0;
        nextState = -1;
    }

    void checkPointerHit() {
        updateHitbox(this);
        if (GameLevel.isPointerInRect(hitBox[0], hitBox[1], hitBox[2], hitBox[3])) {
            updateAnimation();
            // Coins are counted only once the death sequence, stored in timers[1], has finished;
            // the sequence is then hidden so it cannot count twice.
            if (state == 4 && sprite.getSequence() == timers[1] && sprite.isFinished()) {
                sprite.setSequence(-1, 1);
                GameLevel.killCount++;
            }
        }
    }

    void checkPointerDraw() {
        updateHitbox(this);
        if (GameLevel.isPointerInRect(hitBox[0], hitBox[1], hitBox[2], hitBox[3])) {
            int sX = SoundChannelManager.getLayerX(3);
            int sY = SoundChannelManager.getLayerY(3);
            sprite.setPosition(GameEngine.fromFixed(posX) - sX, GameEngine.fromFixed(posY) - sY);
            renderSprite();
        }
    }

    void refreshBounds() {
        GameLevel.getSpriteRect(sprite, GameEngine.fromFixed(posX), GameEngine.fromFixed(posY), 0, hitBox);
    }

    void startDeath() {
        sprite.setSequence(timers[1], 1);
        state = 4;
        initSlots(GameEngine.fromFixed(posX), GameEngine.fromFixed(posY));
    }

    void updateHunt() {
        prevX = posX;
        prevY = posY;
        if (GameLevel.bossActive) {
            updateAnimation();
            onStateChange(this);
            dispatchState4(1);
            drawPlayer();
            return;
        }
        // timers[2] works as elapsed time here and advances only while the actor is outside state
        // 0.
        if (state != 0) {
            timers[2] += GameEngine.frameTime;
        }
        onStateChange(this);
        updateAnimation();
        dispatchState4(1);
        applyVelocity();
        applyBounceEffect();
        finishStep();
        runStateUpdate(this);
        GameLevel.checkCollisions(this);
        if (hasFlag(1)) {
            GameLevel.processActor(this);
        }
    }

    void drawPlayer() {
        if (fireEnabled) {
            dispatchState4(3);
            advanceState(this);
            return;
        }
    }

    void drawSprite2() {
        dispatchState4(2);
        if ((sprite.getSequence() == 2 || sprite.getSequence() == 3 || sprite.getSequence() == 4 || sprite.getSequence() == 5) && sprite.getIndex() == 0) {
            collisionSampler.setPalette(1);
        }
        sprite.setPosition(GameEngine.fromFixed(posX) - SoundChannelManager.getLayerX(3),
                GameEngine.fromFixed(posY) - SoundChannelManager.getLayerY(3));
        renderSprite();
        collisionSampler.setPalette(0);
    }

    boolean hitsPlayerAhead() {
        int scrW = GameEngine.getScreenWidth();
        int scrH = GameEngine.getScreenHeight() / 2;
        int x1 = GameEngine.fromFixed(posX) + ((facing == 0) ? 0 : -scrW);
        int y1 = GameEngine.fromFixed(posY) - scrH;
        int x2 = GameEngine.fromFixed(posX) + ((facing != 0) ? 0 : scrW);
        int y2 = GameEngine.fromFixed(posY);
        return GameLevel.rectsOverlap(GameLevel.player.boundLeft, GameLevel.player.boundTop, GameLevel.player.boundRight - GameLevel.player.boundLeft, GameLevel.player.boundBottom - GameLevel.player.boundTop, x1, y1, x2 - x1, y2 - y1);
    }

    void prepareDive() {
        timers[1] = 200;
        stopAll();
        sprite.setSequence(7, -1);
    }

    boolean isFarFromPlayer() {
        Actor p = GameLevel.player;
        int px = GameEngine.fromFixed(p.posX);
        int py = GameEngine.fromFixed(p.posY);
        int sx = GameEngine.fromFixed(posX);
        int x1 = timers[0];
        int y1 = timers[1];
        int x2 = timers[2];
        int y2 = timers[3];
        int lx = p.boundLeft;
        int ly = p.boundTop;
        // timers[0..3] are read here as a rectangle's corners (x1, y1, x2, y2), so x2 and y2 must
        // not be smaller than x1 and y1 or the width or height goes negative.
        if (GameLevel.rectsOverlap(x1, y1, x2 - x1, y2 - y1, lx, ly, p.boundRight - lx, p.boundBottom - ly)) {
            return false;
        }
        // Compares squared horizontal pixel distance against 14400, which is 120 squared, so no
        // square root is needed; the vertical distance plays no part.
        return ((px - sx) * (px - sx)) > 14400;
    }

    int computeMoveDir() {
        int dir = timers[6] + timers[7];
        // timers[6] + timers[7] indexes soldierRoles, which has 15 entries, so their sum must stay
        // in 0..14 or an ArrayIndexOutOfBoundsException is thrown.
        int v = soldierRoles[dir];
        int s = GameLevel.player.boundTop;
        // Role 0 is turned into 1 only while the player's top edge is below this actor's top edge;
        // otherwise the table value is returned unchanged.
        if (v == 0 && s > boundTop) {
            return 1;
        }
        return v;
    }

    void fireProjectileAt() {
        int[] sp = GameLevel.spriteHitPoints(sprite, GameEngine.fromFixed(posX), GameEngine.fromFixed(posY));
        if (sp != null) {
            int angle;
            if (facing == 0) {
                angle = fireAngleRight;
            } else {
                angle = fireAngleLeft;
            }
            int dist = distanceToPlayerX();
            // The distance is clamped to 75..360 first, so the speed mapping below never goes
            // outside 96..192 whatever the player's position.
            if (dist < 75) {
                dist = 75;
            } else {
                if (dist > 360) {
                    dist = 360;
                }
            }
            // map the clamped distance 75..360 to a launch speed of 96..192
            dist -= 75;
            // Maps the clamped distance linearly: 75 gives 0*96/285+96 = 96, 360 gives
            // 285*96/285+96 = 192, and 217 gives 142*96/285+96 = 143 with integer division.
            dist = (dist * 96) / 285 + 96;
            GameLevel.sendKeyEvent(0, 7, false, 5);
            GameLevel.addSprite(collisionSampler, 3, 36, GameEngine.toFixed(sp[0]), GameEngine.toFixed(sp[1]), dist * GameEngine.cos(angle), dist * GameEngine.sin(angle), 1);
            setFlag2(8);
        }
    }

    void updateSimple() {
        prevX = posX;
        prevY = posY;
        onStateChange(this);
        updateAnimation();
        updateByMode(1);
        maybeFire();
    }

    void maybeFire() {
        if (fireEnabled) {
            updateByMode(3);
            advanceState(this);
            return;
        }
    }

    void drawTurret() {
        if (timers[0] == -1) {
            collisionSampler.setPalette(0);
        } else {
            collisionSampler.setPalette(1);
        }
        updateByMode(2);
        sprite.setPosition(GameEngine.fromFixed(posX) - SoundChannelManager.getLayerX(3), GameEngine.fromFixed(posY) - SoundChannelManager.getLayerY(3));
        renderSprite();
        collisionSampler.setPalette(0);
    }

    public void updateMarch() {
        if (sprite.isFinished()) {
            if (timers[0] == -1) {
                sprite.setSequence(0, -1);
            } else {
                sprite.setSequence(3, -1);
            }
        }
        if (!isHitBy(GameLevel.player)) {
            return;
        }
        // Contact does not trigger when the player is above this actor or moving upward, unless
        // the player is in state 0 or 5.
        if (((GameLevel.player.prevY > posY) || (GameLevel.player.velY < 0)) && (GameLevel.player.state != 0) && (GameLevel.player.state != 5)) {
            return;
        }
        else if (timers[0] == -1) {
            sprite.setSequence(1, 1);
        } else {
            sprite.setSequence(4, 1);
        }
        queueState(5);
    }

    public void attackPlayer() {
        if (sprite.isFinished()) {
            if (timers[0] == -1) {
                queueState(0);
            } else {
                queueState(6);
            }
            GameLevel.player.velX = 0;
            GameLevel.player.clearFlag2(15);
            GameLevel.player.queueState(7);
            GameLevel.player.applyRecoil();
            onStateChange(GameLevel.player);
            GameLevel.player.velX = velX;
            // The player's knockback copies this actor's horizontal velocity and takes 1.5 times
            // its vertical velocity, for example velY 40 gives 60.
            GameLevel.player.velY = (3 * velY) / 2;
            GameLevel.player.accelY = 0;
            // Facing follows the knockback direction; with zero velX the player's facing stays as
            // it was.
            if (GameLevel.player.velX > 0) {
                GameLevel.player.facing = 0;
                GameLevel.player.sprite.setDirection(0);
            } else if (GameLevel.player.velX < 0) {
                GameLevel.player.facing = 1;
                GameLevel.player.sprite.setDirection(2);
            }
            GameLevel.player.sprite.setSequence(10, 1);
            GameLevel.player.clearFlag2(7);
            GameLevel.sendKeyEvent(0, 0, false, 0);
            GameLevel.setViewport(1, 0, 1, 2);
        }
    }

    public void countdown() {
        timer += GameEngine.frameTime;
        if (timer >= timers[0]) {
            queueState(7);
        }
    }

    public void waitForAnim() {
        if (sprite.isFinished()) {
            queueState(0);
        }
    }

    void initSprite() {
        sprite = new SoundChannelManager(collisionSampler, 0, 0);
        if (kind != 46) {
            timers[0] = GameLevel.indexOfId(31);
        }
        // timers[2] set to -1 marks the actor inactive, and the update and draw methods return
        // early while it holds.
        timers[2] = -1;
        timers[3] = GameLevel.readSize(timers[0]);
        if (kind != 46) {
            tier = 100;
            animEnd = 100;
            battleRound = 0;
            // Non-46 actors start one full screen up and to the left, which places them off
            // screen.
            posX = -GameEngine.toFixed(Screen.screenWidthValue);
            posY = -GameEngine.toFixed(Screen.screenHeightValue);
        } else {
            tier = timers[8];
            animEnd = timers[8];
        }
        state = 0;
        nextState = -1;
    }

    void handlePlayerHit() {
        if (timers[2] == -1) {
            return;
        }
        if (hasFlag(7)) {
            return;
        }
        updateAnimation();
        int sX;
        int sY;
        if (state == 4) {
            sX = SoundChannelManager.getLayerX(3);
            sY = SoundChannelManager.getLayerY(3);
            initSlots(GameEngine.fromFixed(posX) + sX + timers[5], GameEngine.fromFixed(posY) + sY + timers[6]);
            resetSprite();
            GameLevel.killCount++;
            sprite.setSequence(-1, -1);
            if (timers[7] != -1) {
                shoot(sX + GameEngine.fromFixed(posX) + timers[5], sY + GameEngine.fromFixed(posY) + timers[6], timers[7]);
            }
            return;
        }
        // Collision needs no invulnerability and the actor on the ground. If the player is in the
        // leap sequence (7) only this actor is hurt; otherwise the player takes a hit too.
        if (GameLevel.rectsOverlap(boundLeft - SoundChannelManager.getLayerX(3), boundTop - SoundChannelManager.getLayerY(3), boundRight - boundLeft, boundBottom - boundTop, GameLevel.player.boundLeft, GameLevel.player.boundTop, GameLevel.player.boundRight - GameLevel.player.boundLeft, GameLevel.player.boundBottom - GameLevel.player.boundTop) && (cooldown2 <= 0) && !isAirborne()) {
            if (GameLevel.player.sprite.getSequence() != 7) {
                GameLevel.player.decrementActionTimer(9999);
                phase2 = 1;
            }
            decrementActionTimer(30);
            // When tier reaches 0 the actor is reset to its inactive spawn values, with timers[2]
            // back to -1, rather than removed.
            if (tier <= 0) {
                sX = SoundChannelManager.getLayerX(3);
                sY = SoundChannelManager.getLayerY(3);
                initSlots(sX + GameEngine.fromFixed(posX) + timers[5], sY + GameEngine.fromFixed(posY) + timers[6]);
                resetSprite();
                sprite.setSequence(-1, -1);
                timers[2] = -1;
                timers[3] = GameLevel.readSize(timers[0]);
                tier = timers[8];
                animEnd = timers[8];
                state = 0;
                nextState = -1;
            }
        }
        // The script runs only on frame ticks equal to 0; timers[2] is the step index it is given
        // and it advances on each run, and an exception from the script is ignored.
        if (GameLevel.frameTick == 0) {
            try {
                timers[3] = GameLevel.runScript(timers[0], 1, timers[2]++, this, timers[3]);
            } catch (Exception e) {
            }
        }
        runStateUpdate(this);
    }

    void updateLayer() {
        if (timers[2] == -1) {
            return;
        }
        if (battleRound == 0) {
            setFlag2(6);
        }
        updateAnimation();
        short sTemp;
        if (state == 2) {
            state = 0;
        }
        if (state == 4 && explosionPending) {
            int sX = SoundChannelManager.getLayerX(3);
            int sY = SoundChannelManager.getLayerY(3);
            explosionPending = false;
            initSlots(GameEngine.fromFixed(posX) + sX + timers[5], GameEngine.fromFixed(posY) + sY + timers[6]);
            shoot(sX + GameEngine.fromFixed(posX) + timers[5], sY + GameEngine.fromFixed(posY) + timers[6], timers[7]);
            if (GameLevel.hasTouched == 4 || GameLevel.hasTouched == 10) {
                GameLevel.eventFrame = GameEngine.frameCount;
            }
        }
        checkHitPlayer();
        sideOffsetB += GameEngine.frameTime;
        if (state != 4) {
            // Kinds up to 79 fire in round 1 and higher kinds in round 2. A random result of 2 is
            // turned into 5, and bursts happen every 20th frame during the first 3000 ms of each
            // 5000 ms cycle.
            if (kind <= 79) {
                if (battleRound == 1) {
                    int i = GameEngine.random(0, 3);
                    if (i == 2) {
                        i = 5;
                    }
                    if (GameEngine.frameCount % 20 == 0 && sideOffsetB <= 3000) {
                        drawHitBoxes(i, 0);
                    }
                }
            } else {
                if (kind > 79 && battleRound == 2) {
                    int i = GameEngine.random(0, 6);
                    if (i == 2) {
                        i = 5;
                    }
                    if (GameEngine.frameCount % 20 == 0 && sideOffsetB <= 3000 && i != 2) {
                        drawHitBoxes(i, 0);
                    }
                }
            }

        }
        if (sideOffsetB > 5000) {
            sideOffsetB = 0;
        }
        if (GameLevel.frameTick == 0) {
            timers[3] = GameLevel.runScript(timers[0], 1, timers[2]++, this, timers[3]);
        }
        switch (kind) {
            case 75:
                sTemp = (short) (sprite.getSequence() != 0 ? 0 : -1);
                break;
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
                // Kinds 76 to 85 map to sequence (kind-76)*2+1, plus 1 in state 4; kind 80 for
                // example uses 9, and 10 when dying. The sequence is reset only if it differs, so
                // the animation does not restart.
                sTemp = (short) ((kind - 76) * 2 + 1);
                if (state == 4) {
                    sTemp++;
                }
                if (sprite.getSequence() == sTemp) {
                    sTemp = -1;
                }
                break;
            default:
                sTemp = -1;
        }
        if (sTemp != -1) {
            sprite.setSequence(sTemp, -1);
        }
        // Once the script ends, with timers[2] at -1, events 4 and 10 advance battleRound and
        // switch scripts, but only from the frame after eventFrame.
        if ((timers[0] != -1) && (timers[2] == -1)) {
            if (GameLevel.hasTouched == 4 && battleRound == 1 && GameEngine.frameCount >= GameLevel.eventFrame + 1) {
                battleRound++;
                timers[0] = GameLevel.indexOfId(16);
            }
            if (GameLevel.hasTouched == 10 && GameEngine.frameCount >= GameLevel.eventFrame + 1) {
                battleRound++;
                timers[0] = GameLevel.indexOfId(17);
                GameLevel.killCount++;
            }
            timers[2] = 0;
            timers[3] = GameLevel.readSize(timers[0]);
        }
        // From round 3 on, while input is not locked, effects are spawned at random, roughly on a
        // quarter of every tenth frame.
        if ((battleRound > 2) && (GameEngine.frameCount % 10 == 0) && (GameEngine.random(0, 3) == 1) && !GameLevel.inputLocked) {
            initSlots(GameEngine.fromFixed(posX) + timers[5], GameEngine.fromFixed(posY) + timers[6]);
        }
        runStateUpdate(this);
    }

    void drawWithPalette() {
        if (timers[2] == -1) {
            return;
        }
        collisionSampler.setPalette(palette);
        sprite.setPosition(GameEngine.fromFixed(posX) + timers[5], GameEngine.fromFixed(posY) + timers[6]);
        renderSprite();
    }

    void drawIcon() {
        if (timers[2] == -1) {
            return;
        }
        if (GameLevel.inputLocked) {
            return;
        }
        // shadow pass, drawn with palette 1 at a small offset
        collisionSampler.setPalette(1);
        sprite.setPosition(GameEngine.fromFixed(posX) + 3, GameEngine.fromFixed(posY) + 10);
        if (kind != 75 && kind != 82) {
            sprite.paint();
        }
        GameEngine.setRenderMode(11);
        if (state == 2) {
            collisionSampler.setPalette(2);
        } else {
            collisionSampler.setPalette(palette);
        }
        sprite.setPosition(GameEngine.fromFixed(posX), GameEngine.fromFixed(posY));
        renderSprite();
    }

    int resetSprite() {
        timers[2] = -1;
        timers[3] = GameLevel.readSize(timers[0]);
        return timers[3];

    }

    void computeSpriteBoundsAt() {
        GameLevel.getSpriteRect(sprite, GameEngine.fromFixed(posX) + timers[5] + SoundChannelManager.getLayerX(3), GameEngine.fromFixed(posY) + timers[6] + SoundChannelManager.getLayerY(3), 0, hitBox);
    }

    void checkHitPlayer() {
        if (battleRound == 0) {
            return;
        }
        // Contact damage applies only in rounds 1 and 2, and kinds 80 and up are harmless in round
        // 1.
        if ((state != 4) && ((battleRound != 1) || (kind < 80)) && (battleRound <= 2) && GameLevel.rectsOverlap(boundLeft - SoundChannelManager.getLayerX(3), boundTop - SoundChannelManager.getLayerY(3), boundRight - boundLeft, boundBottom - boundTop, GameLevel.player.boundLeft, GameLevel.player.boundTop, GameLevel.player.boundRight - GameLevel.player.boundLeft, GameLevel.player.boundBottom - GameLevel.player.boundTop)) {
            if (cooldown2 <= 0) {
                GameLevel.player.decrementActionTimer(9999);
                // A player in the leap sequence (7) kills this actor outright; otherwise it loses
                // 1. In both cases state 2 is set, which updateLayer clears on the next update.
                if (GameLevel.player.sprite.getSequence() == 7) {
                    decrementActionTimer(9999);
                    phase2 = 1;
                } else {
                    decrementActionTimer(1);
                }
                state = 2;

            }
        }
    }

    void resetPosition() {
        sprite.setSequence(0, -1);
        tier = timers[6];
        animEnd = timers[6];
        timer = 0;
        state = 0;
        nextState = -1;
        posX = 0;
        posY = 0;
        timers[1] = 0;
        if (timers[0] != -1) {
            timers[2] = GameLevel.readSize(timers[0]);
        }
    }

    static {
        hitBox = new int[4];
        fireAngleLeft = GameEngine.toAngle(180);
        fireAngleRight = GameEngine.toAngle(0);
        soldierRoles = new int[]{0, 0, 0, 0, 0, 1, 1, 2, 1, 1, 2, 0, 0, 1, 2};
        airSpeedX = GameEngine.toFixed(180);
        walkSpeedX = GameEngine.toFixed(180);
        walkSpeedUp = GameEngine.toFixed(240);
        walkSpeedDown = GameEngine.toFixed(180);
        groundLimitY = GameEngine.toFixed((Screen.screenHeightValue * 4) / 5);
        jumpHoldSpeed = GameEngine.toFixed(120);
        crouchSpeed = GameEngine.toFixed(50);
        leapRiseSpeed = -GameEngine.toFixed(220);
        leapFallSpeed = GameEngine.toFixed(100);
        bulletSpeed = -GameEngine.toFixed(560);
    }

}
