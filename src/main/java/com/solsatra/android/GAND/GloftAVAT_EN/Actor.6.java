package com.solsatra.android.GAND.GloftAVAT_EN;

class Actor {
    static int lifeTimer;
    public static int touchHeldMs;
    static int platformOffset;
    public static int targetOffsetX;
    public static int targetOffsetY;
    static int invulnerableTimer;
    public static final int soundKey = GameEngine.toFixed(240);
    static boolean timedOut = false;
    static int[] hitbox = new int[4];
    static final int grabRange = GameEngine.toFixed(300);
    public boolean recoiling;
    public boolean stateChanged;
    boolean shadowVisible;
    int platformIndex;
    int reach;
    ImageSet frames;
    int x;
    int y;

    /**
     * Called with event 0 on entry, 1 on each update, 2 on draw and 3 on exit, as every state
     * handler here is. Entry saves the shared phase and exit puts it back, so phase stays 1 only
     * while this state runs.
     */
    public void handlePhaseStep(int event) {
        if (event == 0) {
            Actor.savedPhase = Actor.phase;
            Actor.phase = 1;
            int distance;
            if (this.facing == 0) {
                // When facing 0 the target lies halfway between the actor and the right screen
                // edge of layer 3. Otherwise it lies halfway toward the left edge. Both are in
                // fixed point.
                Actor.targetOffsetX = (GameEngine.toFixed(SoundChannelManager.getLayerX(3) + GameEngine.getScreenWidth()) - this.x) / 2;
                distance = Actor.targetOffsetX;
            } else {
                Actor.targetOffsetX = -(this.x - GameEngine.toFixed(SoundChannelManager.getLayerX(3))) / 2;
                distance = -Actor.targetOffsetX;
            }
            // Keeps the sideways target offset at least 50 units, in fixed point, in the facing
            // direction. This stops the move shrinking to nothing when the actor is already near
            // the edge.
            if (distance < GameEngine.toFixed(50)) {
                Actor.targetOffsetX = this.facing == 0 ? GameEngine.toFixed(50) : (-GameEngine.toFixed(50));
            }
            // The upward offset is two thirds of the bounding-box height. For example, a box 60
            // pixels tall gives a target 40 pixels above the actor.
            Actor.targetOffsetY = -(GameEngine.toFixed(this.boundBottom - this.boundTop) * 2 / 3);
            this.velX = 0;
            this.velY = 0;
            this.setFlag2(1);
            this.sprite.setSequence(108, -1);
            GameLevel.playSound(0, 6, false, 0);
        }
        if (event == 1) {
            this.updatePlayerMove();
        }
        if (event == 2) {
            this.drawTargetMarker();
        }
        if (event == 3) {
            Actor.phase = Actor.savedPhase;
        }
    }

    public void handleExitStep(int event) {
        if (event == 0) {
            this.stopAll();
            this.sprite.setSequence(Actor.phase + 88, 1);
        }
        if (event == 1) {
            this.stopOnAnimEnd();
        }
        if (event == 3) {
            this.reach = Actor.soundKey;
        }
    }

    /**
     * Velocities are in fixed-point units per second and are scaled by this frame's length. For
     * example, velX of 1000 units over a 40 ms frame moves x by 40. The multiply comes before the
     * divide so short frames are not rounded away.
     */
    void applyVelocity() {
        this.x += (this.velX * GameEngine.frameTime) / 1000;
        this.y += (this.velY * GameEngine.frameTime) / 1000;
    }

    public void handleEntryState(int event) {
        if (event == 0) {
            this.sprite.setSequence(32, 1);
            this.stopAll();
            GameLevel.player.clearFlag2(20);
            Actor.partner = null;
            beginEntry(this);
        }
        if (event == 1) {
            this.updateEntry(this);
            // The state change is requested only once. It is skipped when a boss is active or when
            // state 23 is already the stage, the pending command or the previous state.
            if (this.sprite.isFinished() && !GameLevel.bossActive && GameLevel.stage != 23 && GameLevel.pendingCommand != 23 && GameLevel.prevState != 23) {
                GameLevel.resetInput();
                GameLevel.setGameState(23);
            }
        }
        if (event == 2) {
            drawEntry(this);
        }
        if (event == 3) {
            endEntry(this);
        }
    }

    public void handleStrikeState(int event) {
        if (event == 0) {
            this.sprite.setSequence(3, 1);
            if (!this.isPlayerAhead()) {
                this.turnAround();
            }
        }
        if (event == 1) {
            Actor actor = GameLevel.player;
            int sequence = this.sprite.getSequence();
            if (sequence == 3 && this.sprite.isFinished()) {
                computeStrikeBox(this);
                // A zero-width or zero-height strike box never counts as a hit, even if it lies
                // inside the player's bounds.
                boolean hit = Actor.hitbox[2] > 0 && Actor.hitbox[3] > 0 && GameLevel.rectsOverlap(Actor.hitbox[0], Actor.hitbox[1], Actor.hitbox[0] + Actor.hitbox[2], Actor.hitbox[1] + Actor.hitbox[3], actor.boundLeft, actor.boundTop, actor.boundRight, actor.boundBottom);
                // Flags 2 and 3 force the hit whatever the box shows. A player already in state 36
                // is not hit again.
                if ((this.hasFlag(3) || this.hasFlag(2) || hit) && actor.state != 36) {
                    if (actor.hasFlag(2)) {
                        actor.setFlag2(16);
                    } else if (actor.hasFlag(3)) {
                        actor.setFlag2(17);
                    } else {
                        // With neither side flag on the player, the knock direction comes from
                        // which side of the player this actor stands on.
                        actor.setFlag2(this.isRightOf(actor) ? 17 : 16);
                    }
                    actor.queueState(36);
                    actor.decrementActionTimer(1);
                }
                this.sprite.setSequence(4, 1);
            } else if (sequence == 4 && this.sprite.isFinished()) {
                this.queueState(0);
            }
        }
        if (event == 3) {
            this.clearFlag2(6);
        }
    }

    /**
     * Fills the shared static hitbox as left, top, width, height, in that index order. Each call
     * overwrites it, so read it before the next actor updates.
     */
    void updateHitbox() {
        // In state 47 the box is all zeros, which the overlap test treats as "no hitbox".
        if (this.state == 47) {
            Actor.hitbox[3] = 0;
            Actor.hitbox[2] = 0;
            Actor.hitbox[1] = 0;
            Actor.hitbox[0] = 0;
        } else {
            int direction = this.sprite.getDirection() == 2 ? 1 : 0;
            // Box 0 is used only while rising (velY below 0) in states 7 and 9. Falling in those
            // states falls through to the later boxes.
            if ((this.state == 7 || this.state == 9) && this.velY < 0) {
                this.frames.getHitbox(Actor.hitbox, 0, GameEngine.fromFixed(this.x), GameEngine.fromFixed(this.y), direction);
            } else if (this.state == 43 || this.state == 41 || this.state == 46 || this.state == 42) {
                this.frames.getHitbox(Actor.hitbox, 3, GameEngine.fromFixed(this.x), GameEngine.fromFixed(this.y), direction);
            } else if (this.state == 17 || this.sprite.getSequence() == 49 || this.sprite.getSequence() == 46 || this.sprite.getSequence() == 53 || this.sprite.getSequence() == 47) {
                this.frames.getHitbox(Actor.hitbox, 2, GameEngine.fromFixed(this.x), GameEngine.fromFixed(this.y), direction);
            } else {
                this.frames.getHitbox(Actor.hitbox, 1, GameEngine.fromFixed(this.x), GameEngine.fromFixed(this.y), direction);
                // In state 19 the grab clamp may only shrink the box. Any left or width value that
                // grows past the unclamped box is put back to that value.
                if (this.state == 19) {
                    int left = Actor.hitbox[0];
                    int right = Actor.hitbox[2];
                    if (this.sprite.getSequence() != -1) {
                        clampGrabHitbox(this);
                        if (Actor.hitbox[0] < left) {
                            Actor.hitbox[0] = left;
                        }
                        if (Actor.hitbox[2] > right) {
                            Actor.hitbox[2] = right;
                        }
                    }
                }
            }
        }
    }

    /**
     * timers[8] holds the id of the effect now shown, or -1 when none is running. Every path that
     * stops the effect must reset it to -1, or the effect will be updated instead of started next
     * time.
     */
    public void handleChargeState2(int event) {
        if (event == 0) {
            this.sprite.setSequence(17, 1);
            GameLevel.playSound(0, 32, false, 0);
        }
        if (event == 1) {
            int sequence = this.sprite.getSequence();
            // Moving more than 390 away from the player during the wind-up aborts to state 8
            // before any other step runs this frame.
            if ((sequence == 17 || sequence == 19) && this.distanceToPlayerX() > 390) {
                this.queueState(8);
                return;
            }
            if (sequence == 17) {
                if (this.distanceToPlayerX() <= 150 && GameLevel.player.state != 36 && GameLevel.player.state != 3) {
                    this.queueState(5);
                }
                if (this.sprite.isFinished()) {
                    // The effect is armed here and started on the next draw of sequence 19.
                    this.timers[8] = -1;
                    this.sprite.setSequence(19, 1);
                }
            } else if (sequence == 19) {
                if (this.sprite.isFinished()) {
                    // The swing angle mirrors with facing, so the bounce always heads the way the
                    // actor looks.
                    this.setVelocity(this.facing == 0 ? Actor.swingAngleAlt : Actor.swingAngle, Actor.bounceForce);
                    this.sprite.setSequence(20, -1);
                }
            } else if (sequence == 20) {
                if (this.hasFlag(1)) {
                    this.stopAll();
                    this.clearFlag2(0);
                    this.sprite.setSequence(22, 1);
                    return;
                }
                if (this.hasFlag(3) || this.hasFlag(2)) {
                    this.clearFlag2(4);
                    this.sprite.setSequence(23, -1);
                    // The remaining horizontal speed is cut to a quarter when the actor meets the
                    // player. That same velocity is then passed to the player, unless the player
                    // holds flag 1, in which case the player is stopped.
                    this.velX /= 4;
                    if (!GameLevel.player.hasFlag(1)) {
                        GameLevel.player.velX = this.velX;
                        GameLevel.player.velY = this.velY;
                        GameLevel.player.setFlag2(0);
                    } else {
                        GameLevel.player.velX = 0;
                        GameLevel.player.velY = 0;
                    }
                    GameLevel.player.queueState(38);
                    GameLevel.player.decrementActionTimer(1);
                }
            } else if (sequence == 23) {
                if (this.hasFlag(1)) {
                    this.stopAll();
                    this.clearFlag2(0);
                    GameLevel.vibrate(150);
                    this.sprite.setSequence(24, 1);
                }
            } else if (sequence == 24) {
                if (this.sprite.isFinished()) {
                    this.sprite.setSequence(21, -1);
                    // Sequences 21 and 0 each count 1200 ms of frame time down to zero or below
                    // before leaving the state.
                    this.timers[5] = 1200;
                }
            } else if (sequence == 21) {
                this.timers[5] -= GameEngine.frameTime;
                if (this.timers[5] <= 0) {
                    this.setFlag2(6);
                    this.queueState(9);
                }
            } else if (sequence == 22) {
                if (this.sprite.isFinished()) {
                    this.sprite.setSequence(0, -1);
                    this.timers[5] = 1200;
                }
            } else if (sequence == 0) {
                this.timers[5] -= GameEngine.frameTime;
                if (this.timers[5] <= 0) {
                    this.queueState(0);
                }
            }
        }
        if (event == 2) {
            if (this.sprite.getSequence() == 19 && !this.stateChanged) {
                int layerX = SoundChannelManager.getLayerX(3);
                int layerY = SoundChannelManager.getLayerY(3);
                int dx = GameEngine.fromFixed(GameLevel.player.x) - layerX;
                int dy = GameLevel.player.boundTop - layerY;
                // The first draw starts the effect and later draws only move it. This keeps a
                // single effect instance alive for the whole sequence.
                if (this.timers[8] == -1) {
                    this.timers[8] = 41;
                    GameLevel.startEffect(41, dx, dy);
                } else {
                    GameLevel.updateEffect(41, dx, dy);
                }
            } else if ((this.sprite.getSequence() == 22 || this.sprite.getSequence() == 23) && this.timers[8] != -1) {
                GameLevel.stopEffect(this.timers[8]);
                this.timers[8] = -1;
            }
        }
        // Leaving the state always ends a running effect, so an interrupted charge does not leave
        // it on screen.
        if (event == 3 && this.timers[8] != -1) {
            GameLevel.stopEffect(this.timers[8]);
            this.timers[8] = -1;
        }
    }

    /**
     * The tier is 6, 7 or 8, rising with Game.progress[5] against the two unlock limits.
     * Difficulty 2 lowers it by 3, to 3, 4 or 5. animEnd is kept equal to it.
     */
    void updateTier() {
        int progress = GameLevel.progress[5];
        if (progress >= GameLevel.unlockMax) {
            this.tier = 8;
        } else if (progress >= GameLevel.unlockMin) {
            this.tier = 7;
        } else {
            this.tier = 6;
        }
        if (GameLevel.difficulty == 2) {
            this.tier -= 3;
        }
        this.animEnd = this.tier;
        GameLevel.lastItem = -1;
    }

    public void handleSwingState(int event) {
        if (event == 0) {
            this.sprite.setSequence(11, 1);
            this.timers[8] = -1;
            GameLevel.playSfx(10);
            GameLevel.vibrate(250);
        }
        if (event == 1) {
            int sequence = this.sprite.getSequence();
            if ((sequence == 11 || sequence == 12) && this.distanceToPlayerX() > 390) {
                this.queueState(8);
                return;
            }
            if (sequence == 11) {
                // Unlike the charge state, this check does not also exclude player state 3.
                if (this.distanceToPlayerX() <= 150 && GameLevel.player.state != 36) {
                    this.queueState(5);
                }
                if (this.sprite.isFinished()) {
                    this.sprite.setSequence(12, -1);
                    this.startSwing(Actor.lungeRange);
                    this.timers[5] = 1200;
                    GameLevel.player.setFlag2(19);
                }
            } else if (sequence == 12) {
                // The grab lands only while the player holds flag 1 and this actor has a side
                // flag. The player's side flags choose the knock direction, and flag 19 set at the
                // swing start is cleared again.
                if (GameLevel.player.hasFlag(1) && (this.hasFlag(3) || this.hasFlag(2))) {
                    this.startSwing(0);
                    this.sprite.setSequence(16, 1);
                    if (GameLevel.player.hasFlag(2)) {
                        GameLevel.player.setFlag2(16);
                    }
                    if (GameLevel.player.hasFlag(3)) {
                        GameLevel.player.setFlag2(17);
                    }
                    GameLevel.player.queueState(36);
                    GameLevel.player.decrementActionTimer(1);
                    GameLevel.player.clearFlag2(19);
                }
                // The 1200 ms window keeps running even on the frame a grab lands. The timeout
                // branch can therefore fire in the same frame as the hit.
                this.timers[5] -= GameEngine.frameTime;
                if (this.timers[5] <= 0) {
                    this.startSwing(0);
                    this.sprite.setSequence(13, 1);
                    GameLevel.player.clearFlag2(19);
                }
            } else if (sequence == 13) {
                if (this.sprite.isFinished()) {
                    this.queueState(9);
                }
            } else if (sequence == 16) {
                if (this.sprite.isFinished()) {
                    this.startSwing(0);
                    this.sprite.setSequence(0, -1);
                    this.timers[5] = 1200;
                }
            } else if (sequence == 0) {
                this.timers[5] -= GameEngine.frameTime;
                if (this.timers[5] <= 0) {
                    this.queueState(9);
                }
            }
            // A player standing inside this actor's horizontal bounds sets phase to 0. The exit
            // handler turns that 0 into 4.
            if (GameEngine.fromFixed(GameLevel.player.x) >= this.boundLeft && GameEngine.fromFixed(GameLevel.player.x) <= this.boundRight) {
                Actor.phase = 0;
            }
            // Input mode 2 lasts only while sequence 12 plays. Every other sequence, and leaving
            // the state, puts it back to 0.
            if (this.sprite.getSequence() == 12) {
                GameLevel.inputMode = 2;
            } else {
                GameLevel.inputMode = 0;
            }
        }
        if (event == 2 && this.sprite.getSequence() == 12 && !this.stateChanged) {
            int layerX = SoundChannelManager.getLayerX(3);
            int layerY = SoundChannelManager.getLayerY(3);
            int dx = GameEngine.fromFixed(GameLevel.player.x) - layerX;
            int dy = GameLevel.player.boundTop - layerY;
            // Only one effect id fits in timers[8]. Effect 36 (player 120 to 270 away and holding
            // flag 1) and effect 15 (player inside the bounds) each stop only their own id, so
            // whichever starts first keeps the slot.
            if (this.distanceToPlayerX() >= 120 && this.distanceToPlayerX() <= 270 && GameLevel.player.hasFlag(1)) {
                if (this.timers[8] == -1) {
                    this.timers[8] = 36;
                    GameLevel.startEffect(36, dx, dy);
                } else {
                    GameLevel.updateEffect(36, dx, dy);
                }
            } else if (this.timers[8] == 36) {
                GameLevel.stopEffect(36);
                this.timers[8] = -1;
            }
            if (GameEngine.fromFixed(GameLevel.player.x) >= this.boundLeft && GameEngine.fromFixed(GameLevel.player.x) <= this.boundRight) {
                if (this.timers[8] == -1) {
                    this.timers[8] = 15;
                    GameLevel.startEffect(15, dx, dy);
                } else {
                    GameLevel.updateEffect(15, dx, dy);
                }
            } else if (this.timers[8] == 15) {
                GameLevel.stopEffect(15);
                this.timers[8] = -1;
            }
        }
        if (event == 3) {
            if (this.timers[8] != -1) {
                GameLevel.stopEffect(this.timers[8]);
                this.timers[8] = -1;
            }
            if (Actor.phase == 0) {
                Actor.phase = 4;
            }
            GameLevel.inputMode = 0;
        }
    }

    void updateFrame() {
        // The life countdown is paused in states 1, 4, 34, 48, 51 and 52 and when lifeTimer is -1.
        // When it runs out it queues state 52 and sets timedOut once per expiry.
        if (Actor.lifeTimer != -1 && this.state != 1 && this.state != 4 && this.state != 34 && this.state != 52 && this.state != 51 && this.state != 48) {
            Actor.lifeTimer -= GameEngine.frameTime;
            if (Actor.lifeTimer < 0) {
                this.queueState(52);
                Actor.timedOut = true;
            }
        }
        // Free-move mode moves the actor 36 pixels per active key and skips all physics and state
        // updates. prevX and prevY follow so no movement delta builds up.
        if (GameLevel.freeMoveEnabled && GameLevel.digitsEntered) {
            if (GameEngine.isKeyActive(14)) {
                this.y += GameEngine.toFixed(36);
                this.reach = Actor.soundKey;
            }
            if (GameEngine.isKeyActive(8)) {
                this.y -= GameEngine.toFixed(36);
                this.reach = Actor.soundKey;
            }
            if (GameEngine.isKeyActive(10)) {
                this.x -= GameEngine.toFixed(36);
                this.reach = Actor.soundKey;
            }
            if (GameEngine.isKeyActive(12)) {
                this.x += GameEngine.toFixed(36);
                this.reach = Actor.soundKey;
            }
            this.prevX = this.x;
            this.prevY = this.y;
            GameLevel.invalidate(0, 0, 1, 1);
            return;
        }
        this.preUpdate();
        // movedX must be read before prevX is overwritten. After this point prevX and x are equal.
        int movedX = this.prevX - this.x;
        this.prevX = this.x;
        this.prevY = this.y;
        // With flag 15 set, outside state 4, the actor is frozen. Only sequence 192 keeps
        // animating.
        if (this.hasFlag(15) && this.state != 4) {
            if (this.sprite.getSequence() == 192) {
                int frameTime = GameEngine.frameTime;
                this.sprite.advance(frameMs);
            }
            return;
        }
        if (Actor.invulnerableTimer > 0) {
            Actor.invulnerableTimer -= GameEngine.frameTime;
        }
        // Ride along with the platform the actor stands on
        if (this.hasFlag(14) && this.platformIndex != -1) {
            // The actor moves by how far the platform moved since the last frame. Y is pinned one
            // pixel above the platform top. platformOffset is shared, so it tracks one platform at
            // a time.
            this.x += GameEngine.toFixed(GameLevel.soundData[this.platformIndex + 5] - Actor.platformOffset);
            Actor.platformOffset = GameLevel.soundData[this.platformIndex + 5];
            this.y = GameEngine.toFixed(GameLevel.platformData[this.platformIndex + 6] - 1);
        }
        // During a boss fight, input, awareness, chase, velocity, gravity and edge checks are all
        // skipped. Only animation, the state update, recoil and the per-state update run.
        if (GameLevel.bossActive) {
            this.updateAnimation();
            onStateChange(this);
            this.updateState(1);
            this.applyRecoil();
            runStateUpdate(this);
            return;
        }
        this.updateTouchInput();
        this.updateAwareness();
        this.checkChaseTrigger();
        onStateChange(this);
        this.updateState(1);
        this.updateAnimation();
        // Flag 7 blocks movement. moveDirection adds up vertical travel only while flag 1 is
        // clear.
        if (!this.hasFlag(7) && (this.velX != 0 || this.velY != 0)) {
            this.applyVelocity();
            if (!this.hasFlag(1)) {
                Actor.moveDirection += (this.velY * GameEngine.frameTime) / 1000;
            }
        }
        if ((this.state == 12 || this.state == 13) && this.nextState != 7) {
            if (GameLevel.moveOnTrack(this)) {
                this.setFlag2(8);
            } else {
                this.clearFlag2(8);
            }
            if (GameLevel.touchesWall(this)) {
                this.setFlag2(10);
            } else {
                this.clearFlag2(10);
            }
        }
        this.clearFlag2(22);
        this.applyGravity();
        this.applyRecoil();
        this.checkEdgeDrop();
        if (GameLevel.cameraLocked) {
            // With the camera locked, x is kept within one screen width starting at
            // Game.pendingAction.
            if (this.x > GameLevel.pendingAction + GameEngine.toFixed(ScreenSize.screenWidthValue)) {
                this.x = GameLevel.pendingAction + GameEngine.toFixed(ScreenSize.screenWidthValue);
            } else if (this.x < GameLevel.pendingAction) {
                this.x = GameLevel.pendingAction;
            }
        }
        runStateUpdate(this);
    }

    public void handleAlertState2(int event) {
        if (event == 0) {
            this.stopAll();
            GameLevel.player.timer = 0;
            if (this.prevState == 9) {
                this.x = GameLevel.player.x;
                this.timers[5] = 1000;
            } else {
                this.updateTouchInput2();
                // A delay of 1 ms runs out on the first update, so the retreat velocity starts at
                // once. Coming from state 9 the actor instead waits 1000 ms above the player.
                this.timers[5] = 1;
            }
            // X is clamped to the range held in timers[0] through timers[1] on entry.
            if (this.x < this.timers[0]) {
                this.x = this.timers[0];
            }
            if (this.x > this.timers[1]) {
                this.x = this.timers[1];
            }
            this.sprite.setSequence(9, -1);
            this.clearFlag2(4);
            this.clearFlag2(0);
        }
        if (event == 1) {
            int sequence = this.sprite.getSequence();
            if (sequence == 9) {
                if (this.timers[5] > 0) {
                    this.timers[5] -= GameEngine.frameTime;
                    if (this.timers[5] <= 0) {
                        this.timers[5] = 0;
                        this.setVelocity(Actor.retreatAngle, Actor.noForce);
                    }
                    return;
                }
                // Turning happens only once the delay is over, and in opposite senses for the two
                // previous states.
                if ((this.prevState == 0 && !this.isPlayerAhead()) || (this.prevState == 9 && this.isPlayerAhead())) {
                    this.turnAround();
                }
                if (this.hasFlag(1)) {
                    this.stopAll();
                    this.clearFlag2(0);
                    this.sprite.setSequence(10, 1);
                    if (this.overlapsPlayer()) {
                        GameLevel.vibrate(150);
                    } else {
                        this.setFlag2(4);
                    }
                    GameLevel.playSfx(8);
                    GameLevel.vibrate(150);
                }
                if (this.overlapsPlayer() && GameLevel.player.state != 38) {
                    if (!GameLevel.player.hasFlag(1)) {
                        GameLevel.player.velX = this.velX;
                        GameLevel.player.velY = this.velY;
                        GameLevel.player.setFlag2(0);
                    } else {
                        GameLevel.player.velX = 0;
                        GameLevel.player.velY = 0;
                    }
                    GameLevel.player.queueState(38);
                    GameLevel.player.decrementActionTimer(1);
                }
            } else if (sequence == 10) {
                if (this.sprite.isFinished()) {
                    if (this.overlapsPlayer() && GameLevel.player.state == 38) {
                        this.sprite.setSequence(24, 1);
                    } else {
                        this.queueState(0);
                        this.setFlag2(4);
                    }
                }
            } else if (sequence == 24) {
                if (this.sprite.isFinished()) {
                    this.updateProgress2();
                    this.startSwing(Actor.grabRange);
                    this.sprite.setSequence(12, -1);
                    this.timers[5] = 1200;
                }
            } else if (sequence == 12) {
                this.timers[5] -= GameEngine.frameTime;
                if (this.timers[5] <= 0) {
                    this.startSwing(0);
                    this.queueState(0);
                    this.setFlag2(4);
                    if (GameLevel.player.hasFlag(21)) {
                        GameLevel.player.clearFlag2(21);
                    }
                }
            }
        }
        if (event == 2) {
            int layerX = SoundChannelManager.getLayerX(3);
            int layerY = SoundChannelManager.getLayerY(3);
            int dx = GameEngine.fromFixed(this.x) - layerX;
            int dy = GameEngine.fromFixed(this.timers[4]) - layerY;
            // Shadow grows as the actor comes closer to the ground
            int frameWidth = this.frames.getFrameWidth(0);
            int frameHeight = this.frames.getFrameHeight(0) / 3;
            int minWidth = frameWidth / 3;
            int minHeight = frameHeight / 3;
            // Scale is 100 when the actor is at its ground line and falls as the height above
            // timers[4] grows. For example, on a 320-pixel screen, a 160-pixel height gives 50.
            // The shadow then shrinks toward a third of its full size.
            int scale = (GameEngine.getScreenHeight() - (GameEngine.fromFixed(this.timers[4]) - GameEngine.fromFixed(this.y))) * 100 / GameEngine.getScreenHeight();
            int width = (frameWidth - minWidth) * scale / 100 + minWidth;
            int height = (frameHeight - minHeight) * scale / 100 + minHeight;
            GameEngine.setColor(1052688);
            GameEngine.fillArc(dx - width / 2, dy - height / 2, width, height, 0, 360);
        }
        if (event == 3) {
            this.setFlag2(4);
        }
    }

    void applyRecoil() {
        if (this.recoiling) {
            this.updateState(3);
            resolveRecoil(this);
        }
    }

    public void handleStunState2(int event) {
        if (event == 0) {
            this.stopAll();
            // The target y is one screen height, less 40 pixels, above the start point. The leap
            // ends when y reaches or passes it.
            this.timers[2] = this.y - GameEngine.toFixed(GameEngine.getScreenHeight()) + GameEngine.toFixed(40);
            this.sprite.setSequence(7, 1);
        }
        if (event == 1) {
            if (this.sprite.getSequence() == 7) {
                if (!this.hasFlag(6) && this.distanceToPlayerX() <= 150 && GameLevel.player.state != 36 && GameLevel.player.state != 3) {
                    this.queueState(5);
                }
                if (this.sprite.isFinished()) {
                    this.sprite.setSequence(8, -1);
                    this.setVelocity(Actor.leapAngle, Actor.leapForce);
                    this.clearFlag2(0);
                    this.setFlag2(6);
                    GameLevel.player.clearFlag2(21);
                }
            } else if (this.y <= this.timers[2]) {
                this.y = this.timers[2];
                this.velX = 0;
                this.velY = 0;
                this.setFlag2(0);
                this.setFlag2(4);
                this.clearFlag2(6);
                this.queueState(8);
            }
        }
    }

    void checkChaseTrigger() {
        // The chase is queued only when flag 9 is set and flag 1 is clear. It is blocked by
        // several states, by state 19 unless attached, by states 20 and 21 when formIndex is 12,
        // and by sequence 32.
        if (this.state != 12 && this.state != 13 && this.state != 14 && this.state != 34 && this.state != 47 && (this.state != 19 || this.attached) && (this.state != 20 && this.state != 21 || Actor.formIndex != 12) && this.hasFlag(9) && !this.hasFlag(1) && this.sprite.getSequence() != 32) {
            this.queueState(12);
        }
    }

    public void handleGuardState2(int event) {
        if (event == 0) {
            this.stopAll();
            GameLevel.player.clearFlag2(19);
            this.sprite.setSequence(13, 1);
            this.timers[7] = 1;
            this.timers[8] = -1;
            this.clearFlag2(4);
        }
        if (event == 1) {
            int sequence = this.sprite.getSequence();
            if (sequence == 13) {
                if (this.sprite.isFinished()) {
                    this.sprite.setSequence(14, -1);
                }
            } else if (sequence == 14) {
                if (this.hasFlag(8)) {
                    this.clearFlag2(8);
                    this.sprite.setSequence(15, 1);
                }
            } else if (sequence == 15 && this.sprite.isFinished()) {
                this.setFlag2(6);
                this.queueState(9);
            }
        }
        // The grab effect is drawn only while the player is in state 40. Exit stops effect 16
        // without checking timers[8].
        if (event == 2 && !this.stateChanged && GameLevel.player.state == 40) {
            int layerX = SoundChannelManager.getLayerX(3);
            int layerY = SoundChannelManager.getLayerY(3);
            int dx = GameEngine.fromFixed(GameLevel.player.x) - layerX;
            int dy = GameLevel.player.boundTop - layerY;
            if (this.timers[8] == -1) {
                this.timers[8] = 16;
                GameLevel.startEffect(16, dx, dy);
            } else {
                GameLevel.updateEffect(16, dx, dy);
            }
        }
        if (event == 3) {
            GameLevel.stopEffect(16);
            this.timers[8] = -1;
            this.timers[7] = 1;
            this.setFlag2(4);
        }
    }

    void checkEdgeDrop() {
        // A drop is queued only over a gap with no ground, and not in states 18 or 7 or while flag
        // 7 is set.
        if (this.state != 18 && this.state != 7 && !this.hasFlag(7) && GameLevel.isOverGap(this) && !GameLevel.hasGround(this)) {
            this.queueState(18);
        }
    }

    void dispatchState2(int event) {
        int state = this.state;
        // While drawing, a state that has just changed is drawn as the previous one
        if (event == 2 && this.stateChanged) {
            state = this.prevState;
        }
        switch (state) {
            case 0: {
                this.handleWaitState(event);
                return;
            }
            case 1: {
                this.handleLeapState2(event);
                return;
            }
            case 2: {
                this.handleSpawnState(event);
                return;
            }
            case 3: {
                this.handleLungeState(event);
                return;
            }
            case 4: {
                this.onAnimEvent(event);
                return;
            }
            case 5: {
                this.onGripEvent(event);
                return;
            }
            case 6: {
                this.onHitEvent(event);
                return;
            }
            case 7: {
                this.onIdleEvent(event);
                return;
            }
            case 9: {
                this.onSwingEvent(event);
                return;
            }
            case 10: {
                this.onAttackEvent(event);
                return;
            }
            default: {
                new StringBuffer().append("cEntity_finalboss_StateMachine.h:75:State [").append(state).append("] is undefined.").toString();
                return;
            }
        }
    }

    void renderFrame() {
        // While invulnerable, the actor is drawn only when bit 64 of the clock is clear. That
        // makes it blink every 64 ms. State 4 is always drawn.
        if (Actor.invulnerableTimer <= 0 || (System.currentTimeMillis() & 64L) == 0L || this.state == 4) {
            this.onRemove();
            this.shadowVisible = true;
            snapToSurface(this);
            this.saveState();
            if (GameLevel.isOptionEnabled(4)) {
                this.drawSprite();
            }
            this.updateState(2);
            this.sprite.setPosition(GameEngine.fromFixed(this.x) - SoundChannelManager.getLayerX(3), GameEngine.fromFixed(this.y) - SoundChannelManager.getLayerY(3));
            this.sprite.getSource().setFrame(0);
            // No shadow is drawn in states 41 to 46, in state 1, or for sequences 133 and 24.
            if ((this.state < 41 || this.state > 46) && this.shadowVisible && this.state != 1 && this.sprite.getSequence() != 133 && this.sprite.getSequence() != 24) {
                GameLevel.drawShadow(GameEngine.fromFixed(this.x), this.boundBottom, this);
            }
            this.renderSprite();
            this.onSpawn();
            if (Actor.phase == 2 && Actor.partner != null && Actor.partner.kind == 26 && Actor.partner.state != 4 && (Actor.partner.state != 0 || Actor.partner.prevState != 4) && Actor.partner.boundTop < this.boundBottom && Actor.partner.boundBottom > this.boundTop && (this.state == 0 || this.state == 24)) {
                this.drawTargetMarker();
            }
            // The clip is reset to the full screen so later drawing is not cut by the sprite's
            // clip.
            GameEngine.setClip(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());
            this.onIdle();
        }
    }

    public void handleWaitState(int event) {
        if (event == 0) {
            if (this.hasFlag(1)) {
                this.stopAll();
            }
            this.sprite.setSequence(0, -1);
            this.timers[4] = 1000;
            this.clearFlag2(8);
        }
        if (event == 1) {
            this.timers[4] -= GameEngine.frameTime;
            // After 1000 ms of waiting, the actor goes to state 6 if near the player and dodging
            // is allowed, otherwise to state 10.
            if (this.timers[4] <= 0) {
                if (this.isNearPlayer() && !Actor.dodgeDisabled) {
                    this.queueState(6);
                } else {
                    this.queueState(10);
                }
            }
        }
    }

    void applyGravity() {
        if (!this.hasFlag(1) && this.hasFlag(0) && !this.hasFlag(9) && !this.hasFlag(7)) {
            // Gravity is skipped in states 12, 13, 15 and 16 even when the flags allow it. Flag 19
            // selects the lighter pull.
            if (this.state != 13 && this.state != 12 && this.state != 15 && this.state != 16) {
                this.advanceVelocity(this.hasFlag(19) ? Actor.gravityAlt : Actor.fallSpeed);
            }
        }
    }

    public void handleLeapState2(int event) {
        if (event == 0) {
            this.beginLeap(this);
        }
        if (event == 1) {
            this.updateLeap(this);
        }
        if (event == 3) {
            endLeap(this);
        }
    }

    public void resetTouch() {
        Actor.pressedKey = -1;
        Actor.touchHeldMs = 0;
        Actor.keyHeld = false;
    }

    public void handleSpawnState(int event) {
        if (event == 0) {
            this.sprite.setSequence(17, 1);
            this.stopAll();
        }
        if (event == 1 && this.sprite.isFinished()) {
            if (!Actor.canRespawn) {
                this.queueState(9);
            } else {
                this.queueState(0);
            }
        }
    }

    /**
     * A touch on the same index within 520 ms of the last new press counts as held. After 520 ms
     * the remembered key is dropped. A different touch restarts the count.
     */
    public void updateTouchInput() {
        int touchIndex = GameEngine.getTouchIndex();
        Actor.keyHeld = false;
        Actor.touchHeldMs += GameEngine.frameTime;
        if (Actor.touchHeldMs <= 520) {
            if (touchIndex != -1 && Actor.pressedKey == touchIndex) {
                Actor.keyHeld = true;
            }
        } else {
            Actor.pressedKey = -1;
        }
        if (Actor.pressedKey != touchIndex && touchIndex != -1) {
            Actor.touchHeldMs = 0;
            Actor.pressedKey = touchIndex;
        }
    }

    public void handleLungeState(int event) {
        if (event == 0) {
            this.sprite.setSequence(25, 1);
            this.stopAll();
            setTimer(this, 500);
        }
        if (event == 1) {
            if (this.sprite.getSequence() == 25 && this.sprite.isFinished()) {
                this.sprite.setSequence(26, -1);
            }
            tickTimer(this);
        }
        if (event == 2) {
            drawTimer(this);
        }
        // Leaving this state queues state 9 only when the state before it was 10.
        if (event == 3 && this.prevState == 10) {
            this.queueState(9);
        }
    }
}
