package com.solsatra.android.GAND.GloftAVAT_EN;

class Actor {
    static int cooldownMs = 5000;
    int setupParam;

    void chaseAndShoot() {
        int i3;
        if (hasFlag(7)) {
            return;
        }
        // Skip entirely when flag 7 is set, so nothing below (timeline, firing, hit counting) runs
        // for this actor.
        prepareFrame(this);
        // The frame bounds are shifted by the pixel offsets in timers[3] and timers[4], so the
        // on-screen test matches where this actor is drawn.
        hitBox[0] += timers[3];
        hitBox[1] += timers[4];
        hitBox[2] += timers[3];
        hitBox[3] += timers[4];
        if (GameLevel.isPointerInRect(hitBox[0], hitBox[1], hitBox[2], hitBox[3])) {
            // timers[0] == -1 means there is no timeline, and timers[1] == -1 means it has not
            // started. The timeline starts at step 0 the first time the actor is visible, and its
            // size is cached in timers[2]. clearPath puts timers[1] back to -1 so it restarts.
            if (timers[0] != -1 && timers[1] == -1) {
                timers[1] = 0;
                timers[2] = GameLevel.readSize(timers[0]);
            }
            updateAnimation();
            if (state == 4) {
                // Sequence 16 exists only on sprites with more than 16 frames. Otherwise -1 is
                // used.
                if (collisionSampler.frames.length > 16) {
                    // initSlots runs only on the switch into the new sequence, so it fires once
                    // per entry into state 4, not every frame.
                    if (this.sprite.getSequence() != 16) {
                        initSlots(GameEngine.fromPixels(this.posX) + timers[3], GameEngine.fromPixels(this.posY) + timers[4]);
                    }
                    this.sprite.setSequence(16, -1);
                } else {
                    if (this.sprite.getSequence() != -1) {
                        initSlots(GameEngine.fromPixels(this.posX) + timers[3], GameEngine.fromPixels(this.posY) + timers[4]);
                    }
                    this.sprite.setSequence(-1, -1);
                }
                // Only in level index 0: each call in state 4 counts up hasTouched.
                if (GameLevel.currentIndex == 0) {
                    GameLevel.hasTouched++;
                    // The test is for exactly 4, so later increments never repeat the reset.
                    // inputLocked also blocks a second reset.
                    if (GameLevel.hasTouched == 4) {
                        if (!GameLevel.inputLocked) {
                            GameLevel.resetLevel(GameLevel.indexOfId(20));
                            GameLevel.player.timer = 0;
                            // The current phase is stored before being cleared so it can be
                            // restored later.
                            savedPhase = phase;
                            phase = 0;
                            GameLevel.player.setFlag2(6);
                        }
                        GameLevel.inputLocked = true;
                    }
                }
            } else {
                int laydisX = SoundChannelManager.getLayerX(3);
                int layerY = SoundChannelManager.getLayerY(3);
                int x = GameEngine.fromPixels(this.posX) + timers[3] - laydisX;
                int deltaY = GameEngine.fromPixels(this.posY) + timers[4] - layerY;

                // The aim angle toward the player is turned back to whole units here. It is
                // divided into 30-unit sectors below, for example 95 / 30 = sector 3.
                int returnAngle = GameEngine.fromPixels(GameLevel.computeAngle(GameEngine.fromPixels(GameLevel.player.posX) - x, GameEngine.fromPixels(GameLevel.player.posY) - deltaY));

                i3 = returnAngle / 30;
                // The aim sequence is only replaced when the current one is below 8 or has
                // finished, so a firing sequence (8 and up) always plays to its end.
                if (this.sprite.getSequence() < 8 || this.sprite.isFinished()) {
                    this.sprite.setSequence(i3, -1);
                }
                this.timer += GameEngine.frameTime;
                int i5;
                // Fires every 1300 ms, and only when there is no timeline. Subtracting instead of
                // zeroing keeps the leftover time, so the rate does not drift with frame length.
                if (this.timer >= 1300 && timers[0] == -1) {
                    this.timer -= 1300;
                    this.sprite.setSequence(i3 + 8, 1);
                    int[] buildObjectPolygon = GameLevel.buildObjectPolygon(this.sprite, GameEngine.fromPixels(this.posX) + timers[3], GameEngine.fromPixels(this.posY) + timers[4]);
                    if (buildObjectPolygon != null) {
                        // The polygon is flat x,y pairs. One projectile spawns at each vertex, all
                        // with the same velocity: sin and cos of the aim angle scaled by 150.
                        for (i5 = 0; i5 < buildObjectPolygon.length; i5 += 2) {
                            GameLevel.addSprite(GameLevel.sprites[4], 7, 16, GameEngine.toFixed(buildObjectPolygon[i5 + 0]), GameEngine.toFixed(buildObjectPolygon[i5 + 1]), GameEngine.sinTable(returnAngle) * 150, GameEngine.cosTable(returnAngle) * 150, 1);
                        }
                    }
                }
                // The timeline advances only on frames where frameTick is 0. timers[1] is the step
                // index and timers[2] carries the value returned from the previous step.
                if (timers[0] != -1 && GameLevel.frameTick == 0) {
                    timers[2] = GameLevel.runTimelineAt(timers[0], 1, timers[1]++, this, timers[2]);
                }
            }
        }
    }

    void moveStep() {
        prepareFrame(this);
        hitBox[0] += timers[3];
        hitBox[1] += timers[4];
        hitBox[2] += timers[3];
        hitBox[3] += timers[4];
        // Position update and drawing happen only while the shifted bounds are on screen.
        if (GameLevel.isPointerInRect(hitBox[0], hitBox[1], hitBox[2], hitBox[3])) {
            int layerX = SoundChannelManager.getLayerX(3);
            int layerY = SoundChannelManager.getLayerY(3);
            this.sprite.setPosition(GameEngine.fromPixels(this.posX) + timers[3] - layerX, GameEngine.fromPixels(this.posY) + timers[4] - layerY);
            drawFrame();
        }
    }

    void render() {
        GameLevel.computeBounds(this.sprite, GameEngine.fromPixels(this.posX) + timers[3], GameEngine.fromPixels(this.posY) + timers[4], 0, hitBox);
    }

    void clearPath() {
        timers[1] = -1;
    }

    void resetToStart() {
        // Start point is fixed-point screen centre horizontally and three quarters down.
        this.posX = prevX = centerX;
        this.posY = prevY = centerY;
    }

    void resetState2() {
        phase2 = 3;
        heroCaught = false;
        cooldown2 = 0;
        resetAnim();
        this.timer = 0;
        phase = 1;
        this.maxHits = 3;
    }

    void resetAnim() {
        this.state = 0;
        this.tier = 1;
        this.animEnd = 1;
    }

    /**
     * Record layout: x at +3, y at +5, signed patrol width at +7, group at +9. Returns 10, the
     * bytes consumed.
     */
    int loadSpider(byte[] data, int offset) {
        clearEntity(this);
        this.queueState(0);
        this.posX = GameEngine.toFixed(GameEngine.readShort(data, offset + 3));
        this.posY = GameEngine.toFixed(GameEngine.readShort(data, offset + 5));
        this.velX = 0;
        this.velY = 0;
        this.prevX = this.posX;
        this.prevY = this.posY;
        new StringBuffer().append("cEntity_spider_Setup.h:41: x : ").append(GameEngine.fromPixels(this.posX)).toString();
        new StringBuffer().append("cEntity_spider_Setup.h:42: y : ").append(GameEngine.fromPixels(this.posY)).toString();
        this.collisionSampler = GameLevel.sprites[3];
        int[] iArr = new int[4];
        this.collisionSampler.fillBounds(iArr, 0, 0, GameEngine.fromPixels(this.posX), GameEngine.fromPixels(this.posY), 0);
        int l = GameEngine.fromPixels(this.posX);
        int m = GameEngine.fromPixels(this.posX) + GameEngine.readShort(data, offset + 7);
        // keep the patrol range ordered: m is the low end, l the high end
        if (m >= l) {
            int tmp = m;
            m = l;
            l = tmp;
        }
        // timers[0] and timers[2] hold the pixel patrol range. timers[1] and timers[3] hold
        // entries 1 and 3 of the sprite bounds taken at the start position.
        this.timers = new int[5];
        this.timers[0] = m;
        this.timers[1] = iArr[1];
        this.timers[2] = l;
        this.timers[3] = iArr[3];
        this.timers[4] = 0;
        this.attackSlot = 5;
        this.facing = 0;
        this.flags = 0;
        this.sprite = new SoundChannelManager(this.collisionSampler, SoundChannelManager.getLayerX(3), SoundChannelManager.getLayerX(3));
        // Health scales with the selected difficulty, for example a scale of 2 gives 38.
        this.tier = 19 * GameLevel.difficultyScales[GameLevel.selectedIndex3];
        this.animEnd = 19 * GameLevel.difficultyScales[GameLevel.selectedIndex3];
        this.groupId = data[offset + 9];
        this.setFlag2(1);
        this.setFlag2(4);
        this.setFlag2(5);
        return 10;
    }

    void setupThanator(byte[] data, int offset) {
        this.posX = GameEngine.toFixed(GameEngine.readShort(data, offset + 3));
        this.posY = GameEngine.toFixed(GameEngine.readShort(data, offset + 5));
        this.velX = 0;
        this.velY = 0;
        this.prevX = this.posX;
        this.prevY = this.posY;
        new StringBuffer().append("cEntity_thanator_Setup.h:47: x : ").append(GameEngine.fromPixels(this.posX)).toString();
        new StringBuffer().append("cEntity_thanator_Setup.h:48: y : ").append(GameEngine.fromPixels(this.posY)).toString();

        this.collisionSampler = GameLevel.sprites[20];

        // timers[0] and timers[1] are a fixed-point range read from the record. timers[3] and
        // timers[4] keep the spawn point.
        this.timers = new int[9];
        this.timers[5] = 0;
        this.timers[0] = GameEngine.toFixed(GameEngine.readShort(data, offset + 7));
        this.timers[1] = GameEngine.toFixed(GameEngine.readShort(data, offset + 9));
        this.timers[3] = this.posX;
        this.timers[4] = this.posY;
        this.timers[6] = 0;
        this.facing = 0;
        this.flags = 0;
        this.sprite = new SoundChannelManager(this.collisionSampler, SoundChannelManager.getLayerX(3), SoundChannelManager.getLayerX(3));
        this.tier = 180;
        this.animEnd = 180;
        this.groupId = 3;
        this.setFlag2(1);
        this.setFlag2(4);
        this.setFlag2(5);
    }

    int readThanator(byte[] data, int offset) {
        clearEntity(this);
        this.queueState(0);
        this.setupThanator(data, offset);
        return 11;
    }

    void setupFinalBoss(byte[] data, int offset) {
        this.posX = GameEngine.toFixed(GameEngine.readShort(data, offset + 3));
        this.posY = GameEngine.toFixed(GameEngine.readShort(data, offset + 5));
        this.velX = 0;
        this.velY = 0;
        this.prevX = this.posX;
        this.prevY = this.posY;
        new StringBuffer().append("cEntity_finalboss_Setup.h:63: x : ").append(GameEngine.fromPixels(this.posX)).toString();
        new StringBuffer().append("cEntity_finalboss_Setup.h:64: y : ").append(GameEngine.fromPixels(this.posY)).toString();
        this.collisionSampler = GameLevel.sprites[39];
        // timers[2] and timers[3] keep the spawn point. timers[0] and timers[1] are fixed-point
        // extents.
        this.timers = new int[10];
        this.timers[4] = 0;
        this.timers[0] = GameEngine.toFixed(GameEngine.readShort(data, offset + 7));
        this.timers[1] = GameEngine.toFixed(GameEngine.readShort(data, offset + 9));
        this.timers[2] = this.posX;
        this.timers[3] = this.posY;
        // Opposite edges are derived from spawn plus extents. For example, spawn x 100 with extent
        // 50 gives timers[9] = 100 and timers[8] = 150.
        this.timers[6] = this.timers[3] + this.timers[1];
        this.timers[7] = this.timers[3];
        this.timers[9] = this.timers[2];
        this.timers[8] = this.timers[2] + this.timers[0];
        this.facing = 0;
        this.flags = 0;
        this.sprite = new SoundChannelManager(this.collisionSampler, SoundChannelManager.getLayerX(3), SoundChannelManager.getLayerX(3));
        this.tier = 180;
        this.animEnd = 180;
        this.groupId = 3;
        this.setFlag2(1);
        this.setFlag2(4);
        this.setFlag2(5);
        // Cleared first so bits from an earlier boss never leak in. The result is 2 | 8 = 10.
        blockMask = (byte)0;
        blockMask = (byte)(blockMask | 2);
        blockMask = (byte)(blockMask | 8);
        bossActive = false;
    }

    int readFinalBoss(byte[] data, int offset) {
        clearEntity(this);
        // Unlike the other loaders, this one queues state 7 rather than 0 before setup.
        this.queueState(7);
        this.setupFinalBoss(data, offset);
        return 11;
    }

    /**
     * Returns 7, the bytes consumed by this record.
     */
    int readAmp(byte[] data, int offset) {
        clearEntity(this);
        this.queueState(0);
        this.posX = GameEngine.toFixed(GameEngine.readShort(data, offset + 3));
        this.posY = GameEngine.toFixed(GameEngine.readShort(data, offset + 5));
        this.velX = 0;
        this.velY = 0;
        this.prevX = this.posX;
        this.prevY = this.posY;
        new StringBuffer().append("cEntity_amp_Setup.h:103: x : ").append(GameEngine.fromPixels(this.posX)).toString();
        new StringBuffer().append("cEntity_amp_Setup.h:104: y : ").append(GameEngine.fromPixels(this.posY)).toString();
        this.collisionSampler = GameLevel.sprites[38];
        this.facing = 0;
        this.flags = 0;
        this.sprite = new SoundChannelManager(this.collisionSampler, SoundChannelManager.getLayerX(3), SoundChannelManager.getLayerX(3));
        this.sprite.setSequence(2, -1);
        this.groupId = 3;
        this.setFlag2(1);
        this.setFlag2(4);
        this.setFlag2(5);
        this.setSpriteDirection();
        return 7;
    }

    int readSoldier(byte[] data, int offset) {
        clearEntity(this);
        this.queueState(0);
        this.posX = GameEngine.toFixed(GameEngine.readShort(data, offset + 3));
        this.posY = GameEngine.toFixed(GameEngine.readShort(data, offset + 5));
        this.velX = 0;
        this.velY = 0;
        this.prevX = this.posX;
        this.prevY = this.posY;

        new StringBuffer().append("cEntity_soldier_Setup.h:49: x : ").append(GameEngine.fromPixels(this.posX)).toString();
        new StringBuffer().append("cEntity_soldier_Setup.h:50: y : ").append(GameEngine.fromPixels(this.posY)).toString();
        this.collisionSampler = GameLevel.sprites[25];

        int[] iArr = new int[4];
        this.collisionSampler.fillBounds(iArr, 0, 0, GameEngine.fromPixels(this.posX), GameEngine.fromPixels(this.posY), 0);
        // A negative patrol width makes the soldier start facing 1, and zero or positive makes it
        // face 0.
        int signX = GameEngine.readShort(data, offset + 7) < 0 ? -1 : 1;
        int l = GameEngine.fromPixels(this.posX);
        int m = GameEngine.fromPixels(this.posX) + GameEngine.readShort(data, offset + 7);
        // keep the patrol range ordered: m is the low end, l the high end
        if (m >= l) {
            int tmp = m;
            m = l;
            l = tmp;
        }
        this.timers = new int[12];
        this.timers[0] = m;
        this.timers[1] = iArr[1];
        this.timers[2] = l;
        this.timers[3] = iArr[3];
        // This byte stays signed, so values above 127 read as negative.
        this.timers[4] = data[offset + 9];
        this.attackSlot = 5;
        this.facing = signX > 0 ? 0 : 1;
        this.flags = 0;
        this.sprite = new SoundChannelManager(this.collisionSampler, SoundChannelManager.getLayerX(3), SoundChannelManager.getLayerX(3));
        this.tier = 39 * GameLevel.difficultyScales[GameLevel.selectedIndex3];
        this.animEnd = 39 * GameLevel.difficultyScales[GameLevel.selectedIndex3];
        this.groupId = 3;
        this.setFlag2(1);
        this.setFlag2(4);
        this.setFlag2(5);
        this.setSpriteDirection();
        return 10;
    }

    /**
     * Record layout: x at +3, y at +5, velocity x at +7, velocity y at +9, raw parameter at +11.
     * Returns 13.
     */
    int readBumper(byte[] data, int offset) {
        clearEntity(this);
        this.queueState(0);
        this.posX = GameEngine.toFixed(GameEngine.readShort(data, offset + 3));
        this.posY = GameEngine.toFixed(GameEngine.readShort(data, offset + 5));
        this.velX = GameEngine.toFixed(GameEngine.readShort(data, offset + 7));
        // always pushes upwards
        this.velY = -Math.abs(GameEngine.toFixed(GameEngine.readShort(data, offset + 9)));
        this.prevX = this.posX;
        this.prevY = this.posY;
        new StringBuffer().append("cEntity_bumper_Setup.h:35: x : ").append(GameEngine.fromPixels(this.posX)).toString();
        new StringBuffer().append("cEntity_bumper_Setup.h:36: y : ").append(GameEngine.fromPixels(this.posY)).toString();
        this.collisionSampler = GameLevel.sprites[4];
        // The sprite is placed in screen space, which is world pixels minus the layer 3 scroll.
        this.sprite = new SoundChannelManager(this.collisionSampler, GameEngine.fromPixels(this.posX) - SoundChannelManager.getLayerX(3), GameEngine.fromPixels(this.posY) - SoundChannelManager.getLayerY(3));
        this.tier = 8;
        this.animEnd = 8;
        this.attackSlot = -1;
        this.timers = new int[1];
        this.timers[0] = GameEngine.readShort(data, offset + 11);
        this.groupId = 3;
        return 13;
    }

    /**
     * Returns 17, the record length. Sprite index comes from +13, timeline id from +9, and raw
     * pixel position from +3 and +5.
     */
    int readScriptedSprite(byte[] data, int offset) {
        this.posX = 0;
        this.posY = 0;
        this.prevX = this.posX;
        this.prevY = this.posY;
        this.collisionSampler = GameLevel.sprites[data[offset + 13]];
        this.sprite = new SoundChannelManager(this.collisionSampler, 0, 0);
        this.tier = GameLevel.difficultyScales[GameLevel.selectedIndex3] * 10;
        this.animEnd = GameLevel.difficultyScales[GameLevel.selectedIndex3] * 10;
        this.timers = new int[12];
        this.timers[0] = GameLevel.indexOfId(data[offset + 9]);
        this.timers[1] = -1;
        this.timers[2] = -1;
        this.timers[3] = GameLevel.readSize(this.timers[0]);
        this.timers[4] = -1;
        this.timers[5] = data[offset + 10];
        // Java bytes sign-extend. Masking restores the unsigned value, for example -56 becomes
        // 200. Only timers[5] is treated as unsigned here.
        if (this.timers[5] < 0) {
            this.timers[5] &= 0xff;
        }
        this.timers[6] = data[offset + 11];
        this.timers[7] = data[offset + 14];
        this.timers[8] = data[offset + 15];
        this.timers[9] = data[offset + 16];
        this.timers[10] = GameEngine.readShort(data, offset + 3);
        this.timers[11] = GameEngine.readShort(data, offset + 5);
        this.setupParam = this.timers[9];
        this.attackSlot = -1;
        this.groupId = 3;
        // A timer of -1 and timers[1] of -1 mark the script as not started yet.
        this.timer = -1;
        this.state = 0;
        return 17;
    }

    /**
     * Returns 15. timers[6] is a 16-bit value, and the rest are signed bytes.
     */
    int readScriptedEffect(byte[] data, int offset) {
        this.posX = 0;
        this.posY = 0;
        this.prevX = this.posX;
        this.prevY = this.posY;
        this.collisionSampler = GameLevel.sprites[6];
        this.sprite = new SoundChannelManager(this.collisionSampler, 0, 0);
        this.tier = 100;
        this.animEnd = 100;
        this.timers = new int[12];
        this.timers[0] = GameLevel.indexOfId(data[offset + 9]);
        this.timers[1] = -1;
        this.timers[2] = -1;
        this.timers[3] = GameLevel.readSize(this.timers[0]);
        this.timers[4] = data[offset + 7];
        this.timers[5] = data[offset + 10];
        this.timers[6] = GameEngine.readShort(data, offset + 11);
        this.timers[7] = data[offset + 14];
        this.attackSlot = -1;
        this.groupId = 3;
        this.timer = -1;
        this.state = 0;
        return 15;
    }

    int readStaticSprite(byte[] data, int offset) {
        this.posX = 0;
        this.posY = 0;
        this.prevX = this.posX;
        this.prevY = this.posY;
        this.collisionSampler = GameLevel.sprites[data[offset + 9]];
        this.sprite = new SoundChannelManager(this.collisionSampler, GameEngine.fromPixels(this.posX), GameEngine.fromPixels(this.posY));
        this.attackSlot = -1;
        // Entries 1 and 2 are left at 0. setupStaticSprite runs after all fields are filled.
        this.timers = new int[7];
        this.timers[0] = GameLevel.indexOfId(data[offset + 7]);
        this.timers[3] = GameEngine.readShort(data, offset + 3);
        this.timers[4] = GameEngine.readShort(data, offset + 5);
        this.timers[5] = data[offset + 10];
        this.timers[6] = data[offset + 11];
        this.groupId = 3;
        setupStaticSprite();
        return 12;
    }

    int readPlayer(byte[] data, int offset) {
        resetToStart();
        this.collisionSampler = GameLevel.sprites[0];
        this.sprite = new SoundChannelManager(this.collisionSampler, ScreenSize.screenWidthValue / 2, ScreenSize.screenHeightValue / 2);
        this.sprite.setSequence(0, -1);
        this.attackSlot = -1;
        this.groupId = 3;
        // resetState2 already sets phase to 1. savedPhase is set as well, so a later restore
        // returns to phase 1.
        resetState2();
        phase = 1;
        savedPhase = 1;
        return 0;
    }

    /**
     * Returns 12. The sprite index comes from +9 and the three parameters from +7, +10 and +11.
     */
    int readAnimatedProp(byte[] data, int offset) {
        this.posX = GameEngine.toFixed(GameEngine.readShort(data, offset + 3));
        this.posY = GameEngine.toFixed(GameEngine.readShort(data, offset + 5));
        this.prevX = this.posX;
        this.prevY = this.posY;
        this.collisionSampler = GameLevel.sprites[data[offset + 9]];
        this.sprite = new SoundChannelManager(this.collisionSampler, GameEngine.fromPixels(this.posX), GameEngine.fromPixels(this.posY));
        this.attackSlot = -1;
        this.timers = new int[3];
        this.timers[0] = data[offset + 7];
        this.timers[1] = data[offset + 10];
        this.timers[2] = data[offset + 11];
        this.groupId = 3;
        setupProp();
        return 12;
    }

    void update() {
        int startX = this.posX;
        int startY = this.posY;
        // While the player is in state 34, every actor except kinds 7 and 47 is frozen. That
        // includes collision checks and grid relinking.
        if (GameLevel.player.state != 34 || kind == 7 || kind == 47) {
            // Collision is checked for group 3 actors outside the excluded kinds, for kind 8 only
            // when timers[0] is 5, and for kind 90 in any state but 0 or 10.
            if ((kind != 7 && kind != 47 && kind != 22 && kind != 30 && kind != 90 && groupId == 3 && (kind != 8 || timers[0] == 5)) || (kind == 90 && state != 10 && state != 0)) {
                checkCollisions(this);
            }

            if (kind == 26) {
                // During the cooldown, kind 26 returns early. It skips its own update and the grid
                // relink below.
                if (GameEngine.frameStartTime - lastBlinkTime < cooldownMs) {
                    return;
                }
                if (blinkOn) {
                    blinkOn = false;
                    sprite.setSequence(25, 1);
                }
            }
            switch (kind) {
                case 7:
                    updateFrame();
                    break;
                case 8:
                    updateFrame2();
                    break;
                case 22:
                    updateSwing();
                    break;
                case 26:
                    updateStateSequence();
                    break;
                case 37:
                    updateSlide();
                    break;
                case 40:
                case 41:
                case 42:
                    processTurn();
                    break;
                case 46:
                    updateTrack();
                    break;
                case 47:
                    updateBurrow();
                    break;
                case 48:
                    chaseAndShoot();
                    break;
                case 57:
                    updateRoute();
                    break;
                case 75:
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
                    updateFlight();
                    break;
                case 90:
                    updateHunt();
                    break;
                case 92:
                    updateAndDraw();
                    break;
                default:
                    updateAnimation();
                    break;
            }
            // An actor is moved between grid cells only when its position changed. Kinds 46, 47
            // and 75–85 are never relinked. It must be unlinked before linking into the new cell.
            if (!(startX == this.posX && startY == this.posY) && kind != 46 && kind != 47 && (kind < 75 || kind > 85)) {
                GameLevel.unlinkObject(collisionMap, this);
                if (kind == 48) {
                    // Kind 48 is drawn at an offset, so its cell is looked up from the offset
                    // position.
                    GameLevel.linkObject(collisionMap, this, GameLevel.cellIndexAt(collisionMap, GameEngine.fromPixels(posX) + timers[3], GameEngine.fromPixels(posY) + timers[4]));
                } else {
                    GameLevel.linkObject(collisionMap, this, GameLevel.cellIndexAt(collisionMap, GameEngine.fromPixels(posX), GameEngine.fromPixels(posY)));
                }
            }
        }
    }

    int readViperwolf(byte[] data, int offset) {
        clearEntity(this);
        this.queueState(0);
        this.posX = GameEngine.toFixed(GameEngine.readShort(data, offset + 3));
        this.posY = GameEngine.toFixed(GameEngine.readShort(data, offset + 5));
        this.velX = 0;
        this.velY = 0;
        this.prevX = this.posX;
        this.prevY = this.posY;
        new StringBuffer().append("cEntity_viperwolf_Setup.h:69: x : ").append(GameEngine.fromPixels(this.posX)).toString();
        new StringBuffer().append("cEntity_viperwolf_Setup.h:70: y : ").append(GameEngine.fromPixels(this.posY)).toString();
        this.collisionSampler = GameLevel.sprites[29];
        this.attackSlot = 5;
        this.facing = 0;
        this.flags = 0;
        this.sprite = new SoundChannelManager(this.collisionSampler, SoundChannelManager.getLayerX(3), SoundChannelManager.getLayerY(3));
        this.tier = GameLevel.difficultyScales[GameLevel.selectedIndex3] * 19;
        this.animEnd = GameLevel.difficultyScales[GameLevel.selectedIndex3] * 19;
        this.groupId = 3;
        this.setFlag2(1);
        this.setFlag2(4);
        this.setFlag2(5);
        this.timers = new int[4];
        this.timers[0] = GameEngine.readShort(data, offset + 7);
        this.timers[1] = 0;
        this.timers[2] = 0;
        // Random starting delay between 90 and 120. This loader returns 0 rather than a record
        // length.
        this.timers[3] = GameEngine.randomRange(90, 120);
        return 0;
    }
}
