package com.solsatra.android.GAND.GloftAVAT_EN;

// A level actor, together with the static table of all actors of the current level.
class Actor {

    /**
     * Ranges are fixed-point and cumulative: 165, then 195, then 240 world units. Targets beyond
     * farRange get priority 0.
     */
    public static final int[] attackTable = new int[] {
        0, 0, 0, 0,
        8, 0, 0, 4,
        8, 0, 0, 3,
        8, 0, 0, 3,
        8, 2, 0, 3
    };
    /**
     * The entries are integer quotients: 24/12 = 2, 24/8 = 3, 32/8 = 4, 30/10 = 3.
     */
    public static final int[] comboTable = new int[] {
        24 / 12, 24 / 8, 24 / 8, 32 / 8,
        24 / 8, 24 / 12, 24 / 8, 24 / 8,
        32 / 8, 30 / 10
    };
    public static final int[] baseScales = new int[] {
        480,
        600,
        800,
        1200
    };
    public static boolean markAll = false;
    static short[] actorIndexByKey;
    static int claimedId;
    static int cooldown3;
    static short[] collisionMap;
    static int mapColumns;
    static int mapRows;
    static boolean skipReset;
    public static Actor partner;
    public static int savedPhase;
    static final int[] levelResourceIds = new int[] {
        -1,
        1,
        2,
        -1,
        3,
        4,
        -1,
        5
    };
    static int spawnTick;
    static int energy;
    int battleRound;
    int palette;
    int targetIndex2;
    int[] timers;
    int actionTimer;
    int dataWord;
    int accelX;
    int tier;
    int animEnd;
    int flags2;

    public static void drawMeter(Actor a) {
        if (GameLevel.currentLevel2 > 2 || GameLevel.hudVisible) {
            if (GameLevel.titleBarY2 > -GameLevel.fontLineHeight && GameLevel.timeoutMs <= 0) {
                GameLevel.titleBarY2 -= 3;
            }
            else if (GameLevel.timeoutMs > 0) {
                if (GameLevel.titleBarY2 < 0) {
                    GameLevel.titleBarY2 += 5;
                    if (GameLevel.titleBarY2 > 0) {
                        GameLevel.titleBarY2 = 0;
                    }
                }
                GameLevel.timeoutMs -= GameEngine.frameTime;
            }
            if (phase > 0 || GameLevel.hudVisible) {
                GameLevel.fontSprite.setPalette(1);
                if (phase == 1) {
                    GameLevel.fontSprite.paintFrame(GameEngine.graphics, 0, 0, (ScreenSize.screenWidthValue >> 1) - GameLevel.fontAscent, GameLevel.titleBarY2, 0);
                    GameLevel.fontSprite.setPalette(0);
                    GameLevel.fontSprite.paintFrame(GameEngine.graphics, 0, 1, (ScreenSize.screenWidthValue >> 1) - GameLevel.fontAscent, GameLevel.titleBarY2, 0);
                    GameLevel.fontSprite.paintFrame(GameEngine.graphics, 0, (GameLevel.titleBarY2 == 0 || (GameLevel.timeoutMs <= 0 && GameLevel.titleBarY2 > -GameLevel.fontLineHeight) ? 3 : 2), (ScreenSize.screenWidthValue >> 1) - GameLevel.fontAscent, GameLevel.titleBarY2, 0);
                }
                else {
                    GameLevel.fontSprite.paintFrame(GameEngine.graphics, 0, 1, (ScreenSize.screenWidthValue >> 1) - GameLevel.fontAscent, GameLevel.titleBarY2, 0);
                    GameLevel.fontSprite.setPalette(0);
                    GameLevel.fontSprite.paintFrame(GameEngine.graphics, 0, 0, (ScreenSize.screenWidthValue >> 1) - GameLevel.fontAscent, GameLevel.titleBarY2, 0);
                    GameLevel.fontSprite.paintFrame(GameEngine.graphics, 0, (GameLevel.titleBarY2 == 0 || (GameLevel.timeoutMs <= 0 && GameLevel.titleBarY2 > -GameLevel.fontLineHeight) ? 3 : 2), (ScreenSize.screenWidthValue >> 1) - GameLevel.fontAscent, GameLevel.titleBarY2, 0);
                }
            }
        }
    }

    public static int getRange(int phase1, int rng) {
        // rng == -1 means the value comes from the damage table's column 3 instead.
        if (rng == -1) {
            return getDamage(phase1, 3);
        }
        // A full count (equal to defaultHealth) for phase 1 or phase 4 gives a fixed 4. Otherwise
        // comboTable is read at rng+phase1, which must stay below its length of 10.
        return phase1 == 1 && GameLevel.counts[4] == GameLevel.defaultHealth ||
               phase1 == 4 && GameLevel.counts[3] == GameLevel.defaultHealth ? 4 :
            comboTable[rng + phase1];
    }

    public static int getDamage(int phase1, int rng) {
        // attackTable has 4 columns per phase, so phase1 must be 0 to 4; for example, phase 4 with
        // rng 3 reads index 19, which is 3.
        int dmg = attackTable[phase1 * 4 + rng];
        // Column 0 is overridden by the upgrade level: phase 1 gives 16 at level 1 and 32 at level
        // 2, and phase 4 gives 12 from level 2. Phase 2 always gives 12.
        if (rng == 0) {
            if (phase1 == 1 && GameLevel.mapIndex(4) > 0) {
                switch (GameLevel.mapIndex(4)) {
                    case 1:
                        dmg = 16;
                        break;
                    case 2:
                        dmg = 32;
                }
            } else if (phase1 == 4 && GameLevel.mapIndex(3) > 1) {
                dmg = 12;
            } else if (phase1 == 2) {
                dmg = 12;
            }
        }
        // The +10 bonus applies after the table lookup, on column 1 only.
        if (rng == 1 && animBase == 3 && GameLevel.counts[0] == GameLevel.defaultHealth) {
            dmg += 10;
        }
        return dmg;
    }

    static void initSlots(int positionX, int positionY) {
        int slot = GameLevel.allocEffect(positionX, positionY);
        GameLevel.setEffectParam(slot, 14, 17);
        GameLevel.setEffectParam(slot, 11, 256);
        GameLevel.setEffectParam(slot, 15, 600);
        GameLevel.setEffectParam(slot, 18, 8);
        GameLevel.setEffectParam(slot, 19, 12);
        GameLevel.setEffectParam(slot, 3, 6);
        GameLevel.startEffect(slot);
        slot = GameLevel.allocEffect(positionX, positionY);
        GameLevel.setEffectParam(slot, 14, 17);
        GameLevel.setEffectParam(slot, 11, 0);
        GameLevel.setEffectParam(slot, 15, 600);
        GameLevel.setEffectParam(slot, 18, 1);
        GameLevel.setEffectParam(slot, 19, 1);
        GameLevel.setEffectParam(slot, 3, 11);
        GameLevel.startEffect(slot);
        GameLevel.sendKeyEvent(0, 3, false, 0);
    }

    public static void computeBounds(Actor a, int frameId, int sequenceId) {
        // The hit box is preset to -1 on every side so that the previous box does not persist if
        // getFrameRect leaves it unwritten.
        hitBox[0] = -1;
        hitBox[1] = -1;
        hitBox[2] = -1;
        hitBox[3] = -1;
        a.collisionSampler.getFrameId(sequenceId, frameId);
        // Flag value 1 mirrors the frame rect when the sprite faces direction 2. The X offset is
        // then subtracted rather than added, so the box reflects around posX.
        int f = a.sprite.getDirection() == 2 ? 1 : 0;
        // The local named y holds the horizontal origin and x holds the vertical one; they are
        // added to hitBox[0] and hitBox[1] respectively.
        int y = GameEngine.toInt(a.posX) + a.collisionSampler.getFrameOffsetX(sequenceId, frameId);
        int x = GameEngine.toInt(a.posY) + a.collisionSampler.getFrameOffsetY(sequenceId, frameId);
        if(a.sprite.getDirection() == 2) {
            y = GameEngine.toInt(a.posX) - a.collisionSampler.getFrameOffsetX(sequenceId, frameId);
        }
        a.collisionSampler.getFrameRect(sequenceId, frameId, 0, hitBox, f);
        hitBox[0] += y;
        hitBox[1] += x;
    }

    public static void setTimer(Actor a, int t) {
        a.timer = t;
    }

    public static Actor findByKey(int id) {
        // Only certain actor kinds are looked up by key; the player is the fallback.
        for (int i = 0; i < actorCount; ++i) {
            Actor actor = actorList[i];
            if  (
                actor.kind == 7 || actor.kind == 47 || actor.kind == 8 || actor.kind == 9 ||
                actor.kind == 24 || actor.kind == 26 || actor.kind == 37 || actor.kind == 92 ||
                actor.kind == 40 || actor.kind == 41 || actor.kind == 42 || actor.kind == 91
            ) {
                if (id == actor.dataWord) {
                    return actor;
                }
            }
        }
        return GameLevel.player;
    }

    static void setLevelState(Actor actor, int pattern, int palette, int battleRound, int endLevel) {
        // Each of the three parameters is left unchanged when passed -1.
        if (pattern != -1) {
            actor.timers[0] = GameLevel.indexOfId(pattern);
            actor.timers[2] = 0;
            actor.timers[3] = GameLevel.readSize(actor.timers[0]);
        }
        if (battleRound != -1) {
            actor.battleRound = battleRound;
            // Reaching round 1 clears bit 0x40 on kinds 76 to 79, and round 2 clears it on kinds
            // 80 to 85.
            if (actor.battleRound == 1 && (actor.kind >= 76 && actor.kind <= 79)) {
                actor.flags &= ~0x40;
            }
            if (actor.battleRound == 2 && (actor.kind >= 80 && actor.kind <= 85)) {
                actor.flags &= ~0x40;
            }
        }
        if (palette != -1) {
            actor.palette = palette;
        }
        // Ending the level saves the current phase into savedPhase before zeroing it, so it can be
        // restored later, then locks input.
        if (endLevel == 1) {
            GameLevel.player.timer = 0;
            Actor player = GameLevel.player;
            savedPhase = phase;
            player = GameLevel.player;
            phase = 0;
            GameLevel.player.setFlag2(6);
            GameLevel.inputLocked = true;
        }
        String str = new StringBuffer().append(" pattern: ").append(pattern).append("   palette: ").append(palette).append("   battleRound: ").append(battleRound).append("   endlevel: ").append(endLevel).toString();
    }

    public static void freezeActors() {
        for (int i = 0; i < actorCount; ++i) {
            Actor actor = actorList[i];
            if ((actor.kind == 7 || actor.kind == 9 || actor.kind == 24 || actor.kind == 26 || actor.kind == 37 ||
                actor.kind == 92 || actor.kind == 40 || actor.kind == 41 || actor.kind == 42))
            {
                actor.setBehavior(1);
            }
        }
    }

    public static void updateProgress() {
        if (energy == 100) {
            return;
        }
        // energy rises linearly from 0 to 100 over 3000 ms after spawnTick; for example, 1500 ms
        // gives 1500*100/3000 = 50. Once it reaches 100 it is no longer recomputed.
        energy = (GameEngine.frameTime - spawnTick) * 100 / 3000;
        if (energy > 100) {
            energy = 100;
        }
        if (energy == 100) {
            return;
        }
    }

    public static void updateTargets() {
        // Triggers actors of kinds 46, 48 and 57 that lie on screen, and clears flag 7 on every actor.
        int targetScreenX = SoundChannelManager.getLayerX(3);
        int targetScreenY = SoundChannelManager.getLayerY(3);
        int positionX = 0;
        int positionY = 0;

        for (int i = 0; i < actorCount; ++i) {
            Actor actor = actorList[i];
            if (actor.kind == 46) {
                positionX = GameEngine.toInt(actor.posX) + actor.timers[5];
                positionY = GameEngine.toInt(actor.posY) + actor.timers[6];
            } else if (actor.kind == 48) {
                positionX = GameEngine.toInt(actor.posX) + actor.timers[3] - targetScreenX;
                positionY = GameEngine.toInt(actor.posY) + actor.timers[4] - targetScreenY;
            } else if (actor.kind == 57) {
                positionX = GameEngine.toInt(actor.posX) - targetScreenX;
                positionY = GameEngine.toInt(actor.posY) - targetScreenY;
            }
            // positionX and positionY keep their values from the previous actor when the kind is
            // not 46, 48 or 57. Such an actor is never triggered, but it still has flag 7 cleared
            // below.
            if (positionX > 0 && positionX <= ScreenSize.screenWidthValue && positionY > 0 && positionY <= ScreenSize.screenHeightValue && actor.state != 4) {
                if (actor.kind == 46 || actor.kind == 48) {
                    actor.triggerAction(9999);
                }
                else if (actor.kind == 57) {
                    actor.onEnterScreen();
                }
            }
            actor.clearFlag2(7);
        }
    }

    static void resetSpawn() {
        cooldown3 = 0;
        claimedId = -1;
    }

    static boolean isSpawnReady() {
        return cooldown3 < 2;
    }

    static void initActors() {
        actorCount = 0;
        // The table and key index are built once and kept across calls; each call only empties the
        // slots and resets the count.
        if (actorList == null) {
            actorList = new Actor[256];
            actorIndexByKey = new short[256];
            GameLevel.fillShorts(actorIndexByKey, 0, -1, actorIndexByKey.length);
        }
        if (collisionMap == null) {
            // The grid uses 512-pixel cells. The +1 covers a partial last cell, so a layer 1100
            // pixels wide gives 1100/512+1 = 3 columns.
            mapColumns = SoundChannelManager.getLayerPixelWidth(3) / 512 + 1;
            mapRows = SoundChannelManager.getLayerPixelHeight(3) / 512 + 1;
            collisionMap = GameLevel.buildGrid(mapColumns, mapRows, 512, 512);
        }
        // All 256 slots are cleared here, even though actorCount is already 0.
        for (int i = 0; i < 256; ++i) {
            actorList[i] = null;
        }
    }

    static void releaseActors() {
        for (int i = 0; i < actorCount; ++i) {
            actorList[i] = null;
        }
        // After this call, initActors must run before any other actor method, since they index
        // actorList and collisionMap directly.
        actorList = null;
        actorIndexByKey = null;
        GameLevel.clearShorts(collisionMap);
        collisionMap = null;
    }

    static void updateActors() {
        int cellX = GameEngine.toInt(GameLevel.player.posX);
        int cellY = GameEngine.toInt(GameLevel.player.posY);
        // Only actors that share the player's grid cell are collected into GameLevel.objectPool
        // and updated in the first loop.
        int nearbyCount = GameLevel.collectEntities(collisionMap, cellX, cellY, cellX, cellY, actorList);

        for (int i = 0; i < nearbyCount; ++i) {
            Actor actor = GameLevel.objectPool[i];
            if (actor != GameLevel.player) {
                // Kind 8 actors with timers[0] of 3 or 4 are skipped near the player and updated
                // in the loop below instead, so each is updated once per call.
                if (actor.kind == 8 && (actor.timers[0] == 4 || actor.timers[0] == 3)) {
                    continue;
                }
                actor.update();
            }
        }
        // These actors are updated wherever they are, not only near the player.
        for (int i = 0; i < actorCount; ++i) {
            Actor actor = actorList[i];
            if (actor.kind == 8 && (actor.timers[0] == 4 || actor.timers[0] == 3)) {
                actor.update();
            }
        }
    }

    static void updateMovingActors() {
        int screenX = SoundChannelManager.getLayerX(3);
        int screenY = SoundChannelManager.getLayerY(3);

        for (int i = 0; i < actorCount; ++i) {
            Actor actor = actorList[i];
            if (actor == GameLevel.player) {
                continue;
            }
            // A kind 46 actor waiting with timers[2] == -1 is started (set to 0) once its strip
            // overlaps the screen rectangle. That rectangle's height is the distance drawn this
            // frame, drainBonus times frameTime in milliseconds.
            if (actor.kind == 46 && actor.state != 4 && GameLevel.rectsOverlap(
                actor.timers[10],
                actor.timers[11] + GameLevel.baseY * actor.timers[1],
                ScreenSize.screenWidthValue,
                actor.boundBottom - actor.boundTop,
                screenX, screenY, ScreenSize.screenWidthValue,
                GameEngine.toInt(GameLevel.drainBonus * GameEngine.frameTime / 1000)
            ) && actor.timers[2] == -1) {
                actor.timers[2] = 0;
            }
            // While markAll is set, flag 7 is raised on every non-player actor each call;
            // updateTargets clears it again.
            if (markAll) {
                actor.setFlag2(7);
            }
            actor.update();
        }
    }

    static void tickActors() {
        for (int i = 0; i < actorCount; ++i) {
            Actor actor = actorList[i];
            if (actor != GameLevel.player) {
                actor.updateSpecial();
            }
        }
    }

    static void onTick2() {
    }

    static void reset() {
        // Level-file loader for actors. It reuses slots from the front of the actor array and
        // chains records by returning the size consumed by each deserialized entry.
        if (skipReset) {
            skipReset = false;
            return;
        }
        GameEngine.openArchive("/13");
        // levelResourceIds holds -1 for some levels; reading those entries depends on how
        // readArchiveEntry handles -1.
        byte[] mapData = GameEngine.readArchiveEntry(levelResourceIds[GameLevel.currentLevel2]);
        boolean lite = GameLevel.isLiteMode();
        GameEngine.closeArchive();
        // actorCount is reset before loading, so slots from a previous level stay in actorList and
        // are reused by loadActor.
        actorCount = 0;
        GameLevel.elapsedTime = 0;
        GameLevel.coinCount = 0;
        GameLevel.streakCount = 0;
        int cursor = 0;

        // Every branch must move cursor forward; a record size of 0 from loadActor relies on the
        // kind 90 slot path to make progress.
        while (cursor < mapData.length) {
            if (mapData[cursor] == 30) {
                // Lite mode skips each hint record as a fixed 6 bytes instead of parsing it, so
                // that record layout must stay 6 bytes long in lite data.
                if (lite) {
                    cursor += 6;
                } else {
                    cursor += GameLevel.readHintRecord(mapData, cursor, 0);
                }
            } else {
                cursor += loadActor(mapData, cursor);
            }
        }
    }

    static int loadActor(byte[] data, int offset) {
        Actor actor;
        // Slots are reused from a previous load when present; only empty slots get a fresh Actor
        // with accelX, tier and targetIndex2 set to their defaults.
        if (actorList[actorCount] == null) {
            actor = new Actor();
            actorList[actorCount] = actor;
            actor.accelX = -1;
            actor.tier = 1;
            actor.targetIndex2 = -1;
        }
        else {
            actor = actorList[actorCount];
            if (actor.kind == 90) {
                actor.tier = actor.animEnd;
                // Returning 0 consumes no bytes and does not advance actorCount, so the loop in
                // reset re-enters loadActor at the same offset with the same slot.
                return 0;
            }
            // A reused kind 8 actor may still own an effect slot from the previous load, which is
            // freed here before the record is read over it.
            if (actor.kind == 8 && actor.targetIndex2 != -1) {
                GameLevel.freeEffect(actor.targetIndex2);
                actor.targetIndex2 = -1;
            }
        }

        actor = actorList[actorCount];
        // actionTimer holds the actor's index in actorList; actorIndexByKey maps dataWord back to
        // this index.
        actor.actionTimer = actorCount;
        ++actorCount;
        int recordSize = actor.readActorDef(data, offset);

        // A reused actor whose accelX is not -1 is unlinked from the grid before it is relinked at
        // its new position. Kinds 46, 47 and 75 to 85 are skipped here and are never linked below
        // either.
        if (actor.accelX != -1 && actor.kind != 46 && actor.kind != 47 && (actor.kind < 75 || actor.kind > 85)) {
            GameLevel.unlinkObject(collisionMap, actor);
        }

        // Kind 48 is not linked into the grid, although it is not excluded from the unlink above.
        if (actor.kind != 46 && actor.kind != 47 && actor.kind != 48 && (actor.kind < 75 || actor.kind > 85)) {
            int cellIndex = GameLevel.cellIndexAt(collisionMap, GameEngine.toInt(actor.posX), GameEngine.toInt(actor.posY));
            GameLevel.linkObject(collisionMap, actor, cellIndex);
        }
        if (actor.dataWord != -1) {
            // dataWord is used directly as an index, so it must lie in 0 to 255 to fit
            // actorIndexByKey.
            actorIndexByKey[actor.dataWord] = (short)actor.actionTimer;
        }
        return recordSize;
    }

    static void drawProgressBar(int x, int y, int latx, int total) {
        // Color fades from red toward green as latx approaches total; total must be nonzero.
        int liquidColor = 255 - latx * 255 / total;
        int color = (latx * 255 / total << 8) | liquidColor << 16;
        // The height is clamped to 0 to 96, and frameCounter&3 adds a small jitter of 0 to 3
        // pixels.
        int damage = GameLevel.clamp(latx * 96 / total - 1 + (GameEngine.frameCount & 3), 0, 96);
        if (damage > 0) {
            GameEngine.fillGradientRect(x, y, 24, damage, 0xFF0000, color, 32);
        }
        GameEngine.setColor(255);
        GameEngine.drawRect(x, y, 24, 96);
    }

    int aimAt(int targetPositionX, int targetPositionY, int height) {
        int angle;
        targetPositionX -= GameEngine.toInt(posX);
        targetPositionY -= GameEngine.toInt(posY);
        angle = GameLevel.computeAngle(targetPositionX, targetPositionY);
        angle = GameEngine.angleFull - GameEngine.toInt(angle);
        velX = GameEngine.fixedCos(angle) * height;
        velY = GameEngine.fixedSin(angle) * height * -1;
        return angle;
    }

    boolean isRightOf(Actor other) {
        return posX > other.posX;
    }

    void shoot(int position, int i1, int i2) {
        switch (i2) {
            default:
                GameLevel.allocProjectile(1, position, i1, GameLevel.sprites.length - 2, GameEngine.randomRange(0, 3), i2);
                break;
            case 0:
                if (!GameLevel.inMenu) {
                    GameLevel.allocProjectile(1, position, i1, GameLevel.sprites.length - 2, 4, i2);
                }
                break;
            case 1:
                if (phase != 3) {
                    GameLevel.allocProjectile(1, position, i1, GameLevel.sprites.length - 2, 3, i2);
                }
                break;
        }
        return;
    }

    public void onAnimationEnd(Actor a) {
        // This actor's own prevState is checked below rather than a.prevState, so the two should
        // be the same object.
        a.timer += GameEngine.frameTime;
        if (a.sprite.isFinished()) {
            // Kinds 40 to 42 that finish while in state 13 are removed by setting kind to -1, and
            // are unset as partner.
            if ((a.kind == 40 || a.kind == 41 || a.kind == 42) && prevState == 13) {
                a.kind = -1;
                if (partner == this) {
                    partner = null;
                }
            }
            if (a.kind != 7) {
                // Kind 26 is not removed when its animation ends. It turns into a dead, blinking
                // actor whose tier and animEnd are set from the selected tier value times 19; this
                // runs only once, guarded by blinkOn.
                if (a.kind == 26) {
                    if (!blinkOn) {
                        lastBlinkTime = GameEngine.frameStartTime;
                        blinkOn = true;
                        isDead = true;
                        setBehavior(0);
                        tier = GameLevel.difficultyScales[GameLevel.selectedIndex3] * 19;
                        animEnd = GameLevel.difficultyScales[GameLevel.selectedIndex3] * 19;
                        if (partner == this) {
                            partner = null;
                        }
                    }
                }
                else {
                    a.kind = -1;
                }
            }
            if (GameLevel.cooldown != -1) {
                GameLevel.resetCooldown();
            }
        }
    }

    public void clearFlags(Actor a) {
        a.flags2 = 0;
    }

    public void stopActor(Actor a) {
        if (!GameLevel.bossActive) {
            a.setBehavior(0);
        }
    }

    public void clearFlagsOnRelease(Actor a) {
        a.flags2 = 0;
    }

    /** Returns true when the given actor cannot be taken as an aim target. */
    public boolean isInvalidTarget(Actor a) {
        // Kind 8 is a valid target only in timers[0] state 5 and not in state 3; removed (-1) and
        // zero-tier actors are never valid.
        if (a.kind == 22 || a.kind == 30
            || (a.kind == 8 && (a.timers[0] != 5 || a.state == 3))
            || a.kind == -1
            || a.tier <= 0) {
            return true;
        }
        return false;
    }

    /** Returns a signed priority for the given target: negative when it lies behind this actor. */
    public int rankTarget(Actor a) {
        int priority = 0;
        if (a == null || isInvalidTarget(a)) {
            return 0;
        }

        // The sign is -1 when the target lies opposite to facing; facing 0 is taken to look toward
        // smaller X.
        int direction = ((facing == 0 && posX > a.posX) || (facing == 1 && posX < a.posX)) ? -1 : 1;
        int distance = GameLevel.approxDistance(posX - a.posX, posY - a.posY);
        priority = direction * (
            distance <= attackRange ? 3 :
                distance <= midRange ? 2 :
                    distance <= farRange ? 1 :
                        0
        );
        return priority;
    }

    boolean isHitBy(Actor hurt) {
        GameLevel.computeBounds(sprite, GameEngine.toInt(posX), GameEngine.toInt(posY), 0, hitBox);

        // For the first sequences only a narrow central strip of both boxes is tested.
        if(sprite.getSequence() <= 2)
        {
            if(GameLevel.rectsOverlap(
                    hurt.boundLeft + (hurt.boundRight - hurt.boundLeft) / 2 - 3, hurt.boundTop, 6, hurt.boundBottom - hurt.boundTop,
                    hitBox[0] + ((hitBox[2] - hitBox[0]) >> 2), hitBox[1], (hitBox[2] - hitBox[0]) >> 1, hitBox[3] - hitBox[1]))
                return true;
        }

        else if (GameLevel.rectsOverlap(
            hurt.boundLeft, hurt.boundTop, hurt.boundRight - hurt.boundLeft, hurt.boundBottom - hurt.boundTop,
            hitBox[0], hitBox[1], hitBox[2] - hitBox[0], hitBox[3] - hitBox[1])) {
            return true;
        }
        return false;
    }

    /** Writes the signed distance and priority of the target and returns true when it is in range. */
    public boolean aimAtTarget(Actor a, int[] out) {
        out[0] = 0;
        out[1] = 0;
        if (a == null || isInvalidTarget(a)) {
            return false;
        }

        int priority;
        int direction;
        int accent = (facing == 0 && posX > a.posX) || (facing == 1 && posX < a.posX) ? -1 : 1;

        int targetY = a.posY;
        int targetX = a.posX;

        if(a.kind == 8) {
            // For kind 8 the aim point is lowered by timers[5]*5 world units.
            targetY += GameEngine.toFixed(a.timers[5] * 5);
        }

        direction = GameLevel.approxDistance(posX - targetX, this.posY - targetY);

        priority = direction <= attackRange ? 3 :
            direction <= midRange ? 2 :
                direction <= farRange ? 1 :
                    0;
        if (priority == 0) {
            return false;
        }

        // out[0] holds the signed distance and out[1] the signed priority 1 to 3; both stay 0
        // whenever false is returned.
        out[0] = direction * accent;
        out[1] = priority * accent;
        return true;
    }

    void setVelocity(int length, int y) {
        velX = GameEngine.toInt(GameEngine.fixedCos(length) * y);
        velY = GameEngine.toInt(GameEngine.fixedSin(length) * y) * -1;
        clearFlag2(1);
        setFlag2(0);
    }

    boolean moveByVelocity(int targetX, int targetY) {
        boolean done = false;

        targetX = GameEngine.toFixed(targetX);
        targetY = GameEngine.toFixed(targetY);
        // velX and velY are units per second; multiplying by frameTime in ms and dividing by 1000
        // gives the step for this frame.
        int movedX = velX * GameEngine.frameTime / 1000;
        int movedY = velY * GameEngine.frameTime / 1000;

        int mX = movedX + posX - targetX;
        int mY = movedY + posY - targetY;

        int pX = posX - targetX;
        int pY = posY - targetY;

        int sgnX = mX >= 0 ? 1 : -1;
        int sgnY = mY >= 0 ? 1 : -1;
        int sgnPX = pX >= 0 ? 1 : -1;
        int sgnPY = pY >= 0 ? 1 : -1;

        // The target is reached once this step would cross it on either axis.
        if (sgnX != sgnPX || sgnY != sgnPY) {
            velX = 0;
            velY = 0;
            posX = targetX;
            posY = targetY;
            done = true;
        }

        return done;
    }

    public int pickFrame(int angle, int default1) {
        // The nested tests return the same value in several places; only the outer bands 190 to
        // 248 and 138 to 180 decide between 94 and 96.
        if (angle <= 248 && angle >= 190) {
            if (angle <= 234 && angle >= 190) {
                if (angle <= 224 && angle >= 190) {
                    return 96;
                }
                return 96;
            }
            return 94;
        }
        if (angle >= 138 && angle <= 180) {
            if (angle >= 148 && angle <= 180) {
                return 96;
            }
            return 94;
        }
        if (angle <= 64 && angle >= 10) {
            default1 = 215;
            if (angle <= 28) {
                default1 = 215;
            }
            if (angle <= 20) {
                return 213;
            }
        }
        else if (angle <= 118 && angle >= 64) {
            default1 = 213;
            if (angle <= 108 && angle >= 64) {
                default1 = 215;
            }
        }
        return default1;
    }

    public void drawAimMarker(int targetX, int targetY) {
        if (sprite.getIndex() == 0) {
            int id = collisionSampler.getFrameId(sprite.getSequence(), sprite.getIndex());
            int[] map2 = collisionSampler.getAnchor(id);
            if (map2 != null) {
                int n = posX + GameEngine.toFixed(map2[0] + collisionSampler.getFrameOffsetX(sprite.getSequence(), sprite.getIndex()));
                int source = GameEngine.toFixed(boundBottom + boundTop >> 1) - GameEngine.toFixed(30);
                // Only the horizontal offset to the target sets the angle.
                int angle = GameLevel.computeAngle(targetX - n, source - source);
                angle = GameEngine.toInt(angle);
                GameLevel.addSprite(collisionSampler, 1, 209, n, source, baseScales[2] * GameEngine.fixedCos(angle), baseScales[2] * GameEngine.fixedSin(angle), getDamage(phase, 0));
                GameLevel.sendKeyEvent(0, 28, false, 0);
            }
        }
    }

    public void drawTargetSprite(int targetX, int targetY) {
        if (sprite.getIndex() == 0) {
            int id = collisionSampler.getFrameId(sprite.getSequence(), sprite.getIndex());
            int[] map2 = collisionSampler.getAnchor(id);
            if(facing == 1 && map2 != null)
                map2[0] -=  ((boundRight - boundLeft) << 1);
            if (map2 != null) {
                int n = posX + GameEngine.toFixed(map2[0] + collisionSampler.getFrameOffsetX(sprite.getSequence(), sprite.getIndex()));
                int source = posY + GameEngine.toFixed(map2[1] + collisionSampler.getFrameOffsetY(sprite.getSequence(), sprite.getIndex()));
                int angle = GameLevel.computeAngle(targetX - n, targetY - source);
                angle = GameEngine.toInt(angle);
                int f2 = 92;
                f2 = pickFrame(angle, f2);
                GameLevel.addSprite(collisionSampler, 1, f2, n, source, baseScales[0] * GameEngine.fixedCos(angle), baseScales[0] * GameEngine.fixedSin(angle), getDamage(phase, 0));
            }
        }
    }

    void selectAnimation(int targetX, int targetY) {
        // The target is raised by 72 units before the angle is taken. The ranges are tested in
        // order, so narrower inner bands win over the wider ones after them.
        targetY += GameEngine.toFixed(72);
        targetX = GameLevel.computeAngle(targetX - posX, targetY - posY);
        targetY = GameEngine.toInt(targetX);
        if (targetY <= 224 && targetY >= 160) {
            sprite.setSequence(116, -1);
            return;
        } else if (targetY <= 235 && targetY >= 149) {
            sprite.setSequence(114, -1);
            return;
        } else if (targetY <= 108 && targetY >= 20) {
            sprite.setSequence(112, -1);
            return;
        } else if (targetY <= 118 && targetY >= 10) {
            sprite.setSequence(110, -1);
            return;
        } else {
            sprite.setSequence(108, -1);
            return;
        }
    }

    void drawHitBoxes(int r, int f) {
        int screenX = SoundChannelManager.getLayerX(3);
        int screenY = SoundChannelManager.getLayerY(3);
        int[] data = null;
        // Each kind group builds its polygon from a different origin: 48 uses the timers[3] and
        // [4] offset without screen scroll, and 75 to 85 double timers[6].
        if (kind >= 75 && kind <= 85) {
            data = GameLevel.buildObjectPolygon(sprite, screenX + GameEngine.toInt(posX), screenY + GameEngine.toInt(posY) + timers[6] * 2);
        }
        else if (kind == 48) {
            data = GameLevel.buildObjectPolygon(sprite, GameEngine.toInt(posX) + timers[3], GameEngine.toInt(posY) + timers[4]);
        }
        else if (kind == 47) {
            data = GameLevel.buildObjectPolygon(sprite, screenX + GameEngine.toInt(posX), screenY + GameEngine.toInt(posY));
        }
        else {
            data = GameLevel.buildObjectPolygon(sprite, screenX + GameEngine.toInt(posX) + timers[5], screenY + GameEngine.toInt(posY) + timers[6]);
        }
        if (data != null) {
            for (int i = 0; i < data.length; i += 2) {
                GameLevel.spawnHotspots(r, GameEngine.toFixed(data[i + 0]), GameEngine.toFixed(data[i + 1]), 2);
            }
        }
    }

    void checkDoorTrigger(int x, int y) {
        if (timers[2] == -1) {
            if (x == timers[1] && y == timers[4]) {
                timers[2] = 0;
                if (kind == 75) {
                    GameLevel.swapFlag = true;
                }
            }
            if (kind == 75 && y == timers[4] && x == timers[1] - 1) {
                timers[2] = 0;
                GameLevel.swapFlag = true;
            }
            // swapFlag passes the trigger along a chain: kind 75 sets it, every kind 76 to 85
            // starts, and kind 85 clears it.
            if (GameLevel.swapFlag && (kind >= 76 && kind <= 85)) {
                timers[2] = 0;
                if (kind == 85) {
                    GameLevel.swapFlag = false;
                }
            }
        }
    }

    void resetState(int state2, int i2) {
        updateKind();
    }

    void setAnimation(int sequence) {
        if (sprite != null) sprite.setSequence(sequence, -1);
    }

    void setFlag(int flags) {
        flags2 |= flags;
        // Bit 0 of flags2 selects the facing direction.
        if ((flags2 & 1) == 0) {
            if (sprite != null) sprite.setDirection(0);
            facing = 0;
        }
        else {
            if (sprite != null) sprite.setDirection(2);
            facing = 1;
        }
    }

    void clearFlag(int flags) {
        flags2 &= ~flags;
        if ((flags2 & 1) == 0) {
            if (sprite != null) sprite.setDirection(0);
            facing = 0;
        }
        else {
            if (sprite != null) sprite.setDirection(2);
            facing = 1;
        }
    }
}
