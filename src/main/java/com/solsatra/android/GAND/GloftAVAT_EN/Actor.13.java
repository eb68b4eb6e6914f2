package com.solsatra.android.GAND.GloftAVAT_EN;

class Actor
{
	public static final int [] colorTable =
	{
		0xFFFFFF, 0x7FF9F1, 0x1ADBCF
	};
	
	public static final int [] scoreTable =
	{
		500, 125, 62
	};

    public static int clipLeft = -1;
    public static int clipTop = -1;
    public static int clipRight = -1;
    public static int clipBottom = -1;

    int parentIndex;
    int maxLife;
    int life;
    
    public void drawHighlight()
    {
        if((sprite.getSequence() >= 5) && (sprite.getSequence() <= 9))
        {
        	if(!sprite.isFinished())
        		return;
        	
            if(timers[4] < 0)
                return;

            int[] bestFrame = collisionSampler.getFrameData(sprite.getFrameId());

            if (bestFrame == null)
                return;

            if (facing == 1)
                bestFrame[0] = -bestFrame[0];

            int sx = bestFrame[0] + GameEngine.zoneTable(posX) - SoundChannelManager.getLayerX(3);
            int sy = bestFrame[1] + GameEngine.zoneTable(posY) - SoundChannelManager.getLayerY(3);

            int w = sx;
            int h = sy;

            if((blockMask & 4) != 0)
            {
                // comboCount2 picks the axis. With 0 only the x end moves, so the line is
                // horizontal. With 2 only the y end moves, so the line is vertical. With 1 both
                // ends move, giving a diagonal.
                if((comboCount2 == 0) || (comboCount2 == 1))
                    w = GameEngine.zoneTable(timers[9]) - SoundChannelManager.getLayerX(3);
            }
            else
            {
                if((comboCount2 == 0) || (comboCount2 == 1))
                    w = GameEngine.zoneTable(timers[8]) - SoundChannelManager.getLayerX(3);
            }
            if((blockMask & 1) != 0)
            {
                if((comboCount2 == 2) || (comboCount2 == 1))
                    h = GameEngine.zoneTable(timers[7]) - SoundChannelManager.getLayerY(3);
            }
            else
            {
                if((comboCount2 == 2) || (comboCount2 == 1))
                    h = GameEngine.zoneTable(timers[6]) - SoundChannelManager.getLayerY(3);
            }
            
            // The clip rectangle is stored in unscrolled coordinates, because the layer offset
            // that was subtracted above is added back here.
            clipLeft = sx + SoundChannelManager.getLayerX(3);
            clipTop = sy + SoundChannelManager.getLayerY(3);
            clipRight = w + SoundChannelManager.getLayerX(3);
            clipBottom = h + SoundChannelManager.getLayerY(3);
            // There is one pass per colour ring. Index i offsets each line by i pixels, so the
            // rings widen outward, and colorTable and scoreTable must have the same length.
            for (int i = 0; i < scoreTable.length; i++) {
                // This test can never be true, because timers[4] cannot be both below 250 - s and
                // above 250 + s for a positive s. The loop therefore runs for every colour index.
                if(timers[4] < (250 - scoreTable[i]) && timers[4] > (250 + scoreTable[i]))
                    continue;

                if(comboCount2 == 0)
                {
                    l_setColor(i);
                    GameEngine.drawLine(sx, sy + i, w, h + i);
                    GameEngine.drawLine(sx, sy - i, w, h - i);
                }
                else if(comboCount2 == 2)
                {
                    l_setColor(i);
                    GameEngine.drawLine(sx + i, sy, w + i, h);
                    GameEngine.drawLine(sx - i, sy, w - i, h);
                }
                else if(comboCount2 == 1)
                {
                	// This picks which of the two diagonal directions to thicken, based on the
                	// combination of blockMask bits. Without it the extra pixel column would sit
                	// on the wrong side of the line.
                	if((((blockMask & 4) != 0) && ((blockMask & 1) != 0)) || (((blockMask & 8) != 0) && ((blockMask & 2) != 0)))
                    {
                        l_setColor(i);
                        GameEngine.drawLine(sx + i, sy - i, w + i, h - i);
                        GameEngine.drawLine(sx + i - 1, sy - i, w + i - 1, h - i);
                        GameEngine.drawLine(sx - i, sy + i, w - i, h + i);
                        GameEngine.drawLine(sx - i + 1, sy + i, w - i + 1, h + i);
                    }
                    else
                    {
                        l_setColor(i);
                        GameEngine.drawLine(sx + i, sy + i, w + i, h + i);
                        GameEngine.drawLine(sx + i - 1, sy + i, w + i - 1, h + i);
                        GameEngine.drawLine(sx - i, sy - i, w - i, h - i);
                        GameEngine.drawLine(sx - i + 1, sy - i, w - i + 1, h - i);
                    }
                }
            }
        }
    }
    
    void repositionSprite()
    {
        sprite.setPosition(GameEngine.zoneTable(posX) - SoundChannelManager.getLayerX(3), GameEngine.zoneTable(posY) - SoundChannelManager.getLayerY(3));
        renderSprite();
    }

    void processTurn()
    {
        if(hasFlag(7))
            return;

        // A cursor entity in state 48 freezes all actors; prevX and prevY stay unchanged as well.
        if(GameLevel.player.state == 48)
            return;

        prevX = posX;
        prevY = posY;

        // In boss mode only the animation, the state hooks and fire handling run. Movement,
        // gravity and steering are skipped.
        if(GameLevel.bossActive)
        {
                updateAnimation();
                onStateChange(this);
                dispatchState3(1);
                finishTurn();
        }
        else
        {
            onStateChange(this);

            updateAnimation();

            dispatchState3(1);

            // State 4 skips physics and AI but still runs finishTurn, so fire handling keeps
            // working.
            if(state != 4)
            {
                applyVelocity();
                applyPendingEffect();
            }
            finishTurn();

            if(state != 4)
            {
                runStateUpdate(this);

                GameLevel.updateEntity(this);

                if(hasFlag(1))
                    GameLevel.steerTowardTarget(this);

                // States 13 and 1 are excluded so that a blocked actor does not keep re-queueing
                // state 13 every turn.
                if (GameLevel.isPlayerBlocked(this) && state != 13 && state != 1) {
                    clearFlag2(1);
                    queueState(13);
                }
            }
        }
    }

    void applyPendingEffect()
    {
        if(hasFlag(0))
        {
            advanceVelocity(fallSpeed);
        }
    }

    void finishTurn()
    {
        if(fireEnabled)
        {
            dispatchState3(3);
            advanceState(this);
        }
    }


    void drawPathMarkers()
    {
            int direction = (sprite.getDirection() == 2 ? 1 : 0);

            if((sprite.getSequence() == 6) || (sprite.getSequence() == 5))
                collisionSampler.fillHitBox(hitBox, 1, GameEngine.zoneTable(posX), GameEngine.zoneTable(posY), direction);
            else
                collisionSampler.fillHitBox(hitBox, 0, GameEngine.zoneTable(posX), GameEngine.zoneTable(posY), direction);
    }

    void moveAndStop()
    {
        dispatchState3(2);

        if (
                (sprite.getSequence() == 19) ||
                        (sprite.getSequence() == 20) ||
                        (sprite.getSequence() == 21) ||
                        (sprite.getSequence() == 22) ||
                        (sprite.getSequence() == 24) ||
                        (sprite.getSequence() == 25) ||
                        (sprite.getSequence() == 26) ||
                        (sprite.getSequence() == 27) ||
                        (sprite.getSequence() == 29) ||
                        (sprite.getSequence() == 30) ||
                        (sprite.getSequence() == 31) ||
                        (sprite.getSequence() == 32)
                )
            if(sprite.getIndex() == 0) {
                collisionSampler.setOverride(1);
            }


        sprite.setPosition(GameEngine.zoneTable(posX) - SoundChannelManager.getLayerX(3), GameEngine.zoneTable(posY) - SoundChannelManager.getLayerY(3));
        renderSprite();
        collisionSampler.setOverride(0);
    }
    
    void chooseAttackAnim()
    {
        if(kind == 40)
        {
            if(distanceToPlayerX() <= 75)
                queueState(8);
            else
                queueState(12);
        }
        else if(kind == 41) {
            if(distanceToPlayerX() <= 75)
                queueState(8);
            else
                queueState(12);
        }
        else if(kind == 42) {
            queueState(12);
        }
    }

    void chooseAltAttackAnim()
    {
        if(kind == 40)
        {
            if(distanceToPlayerX() <= 75)
                queueState(8);
            else
                queueState(11);
        }
        else if(kind == 41)
        {
            if(distanceToPlayerX() <= 75)
                queueState(8);
            else
                queueState(10);
        }
        else if(kind == 42)
        {
            queueState(9);
        }
    }

    void startSpecialAttack()
    {
        queueState(8);
    }

    void playAttackAnim()
    {
        if(kind == 40)
            sprite.setSequence(37, 1);
        else if(kind == 41)
            sprite.setSequence(38, 1);
        else if(kind == 42)
            sprite.setSequence(39, 1);
    }

    void playRetreatAnim()
    {
        if(kind == 40)
            sprite.setSequence(0, -1);
        else if(kind == 41)
            sprite.setSequence(8, -1);
        else if(kind == 42)
            sprite.setSequence(12, -1);
    }

    void playGuardAnim()
    {
        if(kind == 40)
            sprite.setSequence(1, -1);
        else if(kind == 41)
            sprite.setSequence(9, -1);
        else if(kind == 42)
            sprite.setSequence(13, -1);
    }

    boolean isInRangeOfPlayer()
    {
        if(!GameLevel.isTouchingRectScreen(boundLeft, boundTop, boundRight, boundBottom))
            return false;
        if(distanceToPlayerX() > 75)
            return false;
        if(!isPlayerAhead() && !hasFlag(3) && !hasFlag(2))
            return false;
        if(GameLevel.player.state == 36 || GameLevel.player.state == 3)
            return false;
        return true;
    }

    boolean isOverlapping()
    {
        if(!GameLevel.isTouchingRectScreen(boundLeft, boundTop, boundRight, boundBottom))
            return false;
        return hitsTerrain(2);
    }

    void activateDeathSequence()
    {
        if(fireEnabled)
        {
            dispatchState(3);
            advanceState(this);
        }
    }

    void performStrike()
    {
        if(timers[0] == 4)
            collisionSampler.setOverride(2);
        else
            collisionSampler.setOverride(0);

        if((timers[0] == 5) && (state == 2)
                && (sprite.getSequence() == timers[11] + 4)
                && (sprite.getIndex() == 0))
        {
            collisionSampler.setOverride(1);
        }

        sprite.setPosition(GameEngine.zoneTable(posX) - SoundChannelManager.getLayerX(3), GameEngine.zoneTable(posY) - SoundChannelManager.getLayerY(3));
        renderSprite();
        if(timers[0] == 5)
            collisionSampler.setOverride(0);
        dispatchState(2);
    }

    public void updateTargeting()
    {
        if(GameLevel.player.state == 4 || (GameLevel.digitsEntered && GameLevel.ready))
            return;

        int type = timers[0];

        if(type == 4)
        {
            if(targetIndex2 == -1)
            {
                if(timers[10] == 3)
                    queueState(7);
            }
            else if(GameLevel.isDepleted(targetIndex2, GameEngine.frameTime * 32))
            {
                GameLevel.releaseSlot(targetIndex2);
                targetIndex2 = -1;
                sprite.setSequence(timers[11] + 0, -1);
            }
        }
        else
        {
            int playerDx = GameEngine.zoneTable(GameLevel.player.posX - posX);
            int playerDy = GameEngine.zoneTable(GameLevel.player.posY - posY);
            
            int dist = GameLevel.integerDistance(playerDx, playerDy);
            int ang = GameEngine.zoneTable(GameLevel.computeAngle(playerDx, playerDy));


            if(sprite.getSequence() == timers[11] + 7 || sprite.getSequence() == timers[11] + 3)
            {
                if(sprite.isFinished())
                    sprite.setSequence(timers[11] + 0, -1);
            }
            else if((dist < 0 ? -dist : dist) <= 258 && ang >= 40 && ang <= 80)
            {
                if(type == 0 || type == 3)
                {
                    queueState(6);
                }
                else if(type == 1)
                {
                    // This checks for a distance of at most 258 and an angle between 40 and 80
                    // inclusive. Types 0 and 3 respond with state 6 and type 1 with state 7; any
                    // other type ignores the player.
                    queueState(7);
                }
            }
        }
    }
        

    public void triggerContact()
    {
        if(sprite.isFinished())
        {
            queueState(6);
        }
    }

    public void shootBullet()
    {
        int[] marker = GameLevel.getMarkerPoint(sprite, GameEngine.zoneTable(posX), GameEngine.zoneTable(posY));
        if(marker != null)
        {
            int angle = timers[7];
            int speed = timers[8];
            GameLevel.spawnProjectile(GameLevel.spriteBanks[-2], 0, 7, GameEngine.fixedTable(marker[0]), GameEngine.fixedTable(marker[1]), GameEngine.cosine(angle) * speed, GameEngine.sine(angle) * speed, 8, timers[9]);
            timers[2] = 1;
        }
    }

    public void updateShooter()
    {
        if(sprite.getIndex() == collisionSampler.frameCount(sprite.getSequence()) - 1)
        {
            if(timers[0] == 3)
            {
                timers[1] -= GameEngine.frameTime;
                if(timers[1] < 1)
                {
                    shootBullet();
                    // After each shot the interval reloads to timers[3] * 80. Using += keeps any
                    // overshoot from the frame, so the shot rate does not drift.
                    timers[1] += timers[3] * 40 * 2;
                }
            }
            else if(targetIndex2 == -1)
            {
                spawnTrapProjectile();
            }
            else if(GameLevel.isDepleted(targetIndex2, 256))
            {
                queueState(0);
            }
        }
    }

    void updateCooldownAndRelease()
    {
        timers[1] -= GameEngine.frameTime;

        if(timers[1] < 1)
        {
            GameLevel.player.clearFlag2(6);

            if(timers[0] == 5)
                queueState(10);
            else
                queueState(0);
        }

        if(targetIndex2 != -1)
        {
            if(GameLevel.isDepleted(targetIndex2, 1024))
            {
                GameLevel.releaseSlot(targetIndex2);
                targetIndex2 = -1;
                entityIndex = -1;

                if(timers[0] == 5)
                {
                    sprite.setSequence(timers[11] + 4, -1);
                }
            }
        }
    }

    public void launchProjectile()
    {
        if(GameLevel.player.attached || (GameLevel.player.entityIndex != -1))
        {
            GameLevel.player.attached = false;
            GameLevel.releaseHandle(GameLevel.player.entityIndex);
        }

        // The cursor entity's node is anchored at the slot's end node, which is read from chunks
        // at offset 11. Any previous handle is released first so it is not leaked.
        short finalPath = GameLevel.chains[targetIndex2 + 11];
        GameLevel.player.entityIndex = GameLevel.allocNode(targetIndex2, finalPath, GameLevel.nodeLinks[finalPath + 4], GameLevel.nodeLinks[finalPath + 5], 2);
        GameLevel.player.queueState(47);
        advanceState(GameLevel.player);
        onStateChange(GameLevel.player);
    }

    public void updateChase4()
    {
        if (sprite.getIndex() < collisionSampler.frameCount(sprite.getSequence()) - 1) {
            return;
        }

        int idx = collisionSampler.getMarkerId(sprite.getSequence(), sprite.getIndex());
        int[] hitbox = collisionSampler.getFrameData(idx);

        if (hitbox == null) {
            return;
        }

        // Get marker position
        int mx = GameEngine.zoneTable(posX) + hitbox[0];
        int my = GameEngine.zoneTable(posY) + hitbox[1];

        // Add marker offsets
        mx += collisionSampler.markerOffsetX(sprite.getSequence(), sprite.getIndex());
        my += collisionSampler.markerOffsetY(sprite.getSequence(), sprite.getIndex());


        // Compute destination point
        int px = GameEngine.zoneTable(GameLevel.player.posX);
        int py = GameEngine.zoneTable(GameLevel.player.posY);

        if (timers[0] == 4)
        {
            // Type 4 aims straight down from the marker, timers[5] * 5 pixels below it, instead of
            // at the player.
            py = timers[5] * 5 + my;
            px = mx;
        }


        int length = GameLevel.approxDistance(px - mx, py - my);


        // Advance the projectile's travel progress toward its destination
        progress += (GameEngine.fixedTable(hitRange * GameEngine.frameTime / 1000) / length );


        int sx = SoundChannelManager.getLayerX(3);
        int sy = SoundChannelManager.getLayerY(3);
        // Progress is measured in doubly fixed-point units; this bound represents reaching the
        // destination.
        if (progress < GameEngine.fixedTable(GameEngine.fixedTable(1))) {

            GameLevel.setScaledOffset(px - mx,
                    py - my,
                    GameEngine.zoneTable(progress));

            targetX2 = mx + GameLevel.deltaX;
            targetY2 = my + GameLevel.deltaY;


            hasTarget = true;
            return;
        }

        if (targetIndex2 != -1) {
            if (timers[10] == 6) {
                queueState(0);
            }
            return;
        }


        targetIndex2 = GameLevel.showMessage( timers[0] == 4 ? 12 : 11 , mx, my, 6, length / 5);
        if(timers[0] == 4 || timers[0] == 1)
            GameLevel.chains[targetIndex2 + 8] = (short) -(entityId + 1);

        hasTarget = false;

        int screenX = px - sx;
        int screenY = py - sy;


        short fData = GameLevel.chains[targetIndex2 + 0];


        short w = GameLevel.frameSizes[fData + 0];
        short h = GameLevel.cellData[fData + 1];



        short dep = GameLevel.chains[targetIndex2 + 10];
        short eol = GameLevel.chains[targetIndex2 + 11];


        int amt = (GameEngine.fixedTable(1) / 6);

        int dx = px - mx;
        int dy = py - my;

        int diff = dep;
        int scaleVel = 0;
        // Spread the path nodes evenly along the line to the destination
        for(; diff != eol; diff = GameLevel.nodeLinks[diff + 2])
        {
            GameLevel.setScaledOffset(dx, dy, scaleVel);
            scaleVel += amt;

            int finalX = GameEngine.fixedTable(GameLevel.deltaX + mx - w);
            int finalY = GameEngine.fixedTable(GameLevel.deltaY + my - h);

            GameLevel.nodeLinks[diff + 6] = finalX;
            GameLevel.nodeLinks[diff + 7] = finalY;
            GameLevel.nodeLinks[diff + 4] = finalX;
            GameLevel.nodeLinks[diff + 5] = finalY;
        }


        int finalX = GameEngine.fixedTable(px - w);
        int finalY = GameEngine.fixedTable(py - h);

        // After the loop, diff equals eol; the end node is pinned exactly at the destination,
        // offset by the frame size.
        GameLevel.nodeLinks[diff + 6] = finalX;
        GameLevel.nodeLinks[diff + 7] = finalY;
        GameLevel.nodeLinks[diff + 4] = finalX;
        GameLevel.nodeLinks[diff + 5] = finalY;
        if(timers[0] == 4)
        {
            return;
        }

        if(
                (GameLevel.player.state != 17) &&
                        (GameLevel.player.state != 22) &&
                        (GameLevel.player.sprite.getSequence() != 47) &&
                        (GameLevel.player.sprite.getSequence() != 46)
                )
        {
            launchProjectile();
        }


        // The entity always enters state 8 after the path is built, unless the type is 4, which
        // returned just above.
        queueState(8);
    }
    
    public void handleHitFeedback()
    {
        if(sprite.getSequence() == timers[11] + 7)
        {
            if(sprite.isFinished() && timers[10] == 6)
            {
                queueState(0);
            }
            return;
        }

        if(targetIndex2 != -1 && GameLevel.isBelowThreshold(targetIndex2, 128))
        {
            GameLevel.releaseBinding(16);
            active = false;
        }

        if(targetIndex2 != -1 && GameLevel.isDepleted(targetIndex2, 128))
        {
            if(GameLevel.player.state == 47 && GameLevel.player.entityIndex != -1 && GameLevel.nodeLinks[GameLevel.player.entityIndex + 0] == targetIndex2)
            {
                GameLevel.releaseBinding(16);
                queueState(9);
                GameLevel.player.entityIndex = -1;
            }
            else
            {
                sprite.setSequence(timers[11] + 7, 1);

                queueState(0);
            }

            GameLevel.releaseSlot(targetIndex2);
            targetIndex2 = -1;
        }
    }

    public void handleTouchTrap()
    {
        if(sprite.isFinished())
        {
            GameLevel.player.clearFlag2(15);
            GameLevel.player.queueState(4);
            if(timers[10] == 6)
            {
                queueState(0);
            }
        }
    }
    
    public void spawnTrapProjectile()
    {
        int markerID = collisionSampler.getMarkerId(sprite.getSequence(), sprite.getIndex());
        int[] hitbox = collisionSampler.getFrameData(markerID);
        if(hitbox == null)
        {
            GameEngine.log("ALERT:cEntity_trap_State_Pendulum.h:41:No markers found!");
            new Throwable();
        }
        else
        {
            int px = GameEngine.zoneTable(posX) + hitbox[0] + collisionSampler.markerOffsetX(sprite.getSequence(), sprite.getIndex());
            int py = hitbox[1] + GameEngine.zoneTable(posY) + collisionSampler.markerOffsetY(sprite.getSequence(), sprite.getIndex());

            int layerID = (GameLevel.player.posX < posX ? 2 : 3);

            int timer = timers[5];

            // The trap faces away from the player: it uses layer 2 when the player is to its left
            // and layer 3 otherwise. Type 5 passes 0 instead of the timers[5] value.
            targetIndex2 = GameLevel.showMessage(layerID, px, py, 6, timers[0] == 5 ? 0 : timer);
            GameLevel.chains[targetIndex2 + 4] = (short)(timers[5] * 5);
        }

    }
    
    public void updateTrapTimers()
    {
        if (sprite.getIndex() == collisionSampler.frameCount(sprite.getSequence()) - 1 &&
            targetIndex2 == -1)
        {
            spawnTrapProjectile();
        }

        if((timers[0] == 5) && (targetIndex2 != -1))
        {
            GameLevel.consumeCharge(targetIndex2, 8192);
        }

        if(targetIndex2 != -1 && timers[0] == 2)
        {
            GameLevel.pushObject(targetIndex2, trapDamage);
        }

        // This field shadows nothing here; it accumulates real time and resets every 500 ticks
        // while a slot is held.
        timer += GameEngine.frameTime;

        if(targetIndex2 != -1)
        {
            if(timer >= 500)
            {
                timer = 0;

                short eol = GameLevel.chains[targetIndex2 + 11];
                short dep = GameLevel.chains[targetIndex2 + 10];


                if(timers[0] == 5)
                {
                }
            }
        }
    }

    void updateStateSequence()
    {
        if(blinkOn)
            return;

        if(hasFlag(7))
            return;

        prevX = posX;
        prevY = posY;

        if(GameLevel.bossActive)
        {
            updateAnimation();
            onStateChange(this);
            updateState(1);
            finishStep();
        }
        else
        {
            onStateChange(this);
            updateAnimation();

            updateState(1);

            if(!GameLevel.player.hasFlag(15) && (GameLevel.player.state != 47))
                GameLevel.releaseBinding(16);

            applyVelocity();
            applyBounceEffect();

            finishStep();

            runStateUpdate(this);

            GameLevel.updateEntity(this);

            if(hasFlag(1))
                GameLevel.steerTowardTarget(this);
        }
    }

    void applyBounceEffect()
    {
        if(hasFlag(0))
        {
            advanceVelocity(fallSpeed);
        }
    }

    void finishStep()
    {
        if(fireEnabled)
        {
            updateState(3);
            advanceState(this);
        }
    }


    void updateMarkers()
    {
        if(blinkOn)
        {
            int[] value = hitBox;
            // While blinking, the shared hit box is zeroed so the actor cannot be hit.
            value[0] = value[1] = value[2] = value[3] = 0;
            return;
        }
        int direction = (sprite.getDirection() == 2 ? 1 : 0);

        if((sprite.getSequence() == 11) || (sprite.getSequence() == 12) || (sprite.getSequence() == 14))
            collisionSampler.fillHitBox(hitBox, 6, GameEngine.zoneTable(posX), GameEngine.zoneTable(posY), direction);
        else
            collisionSampler.fillHitBox(hitBox, 1, GameEngine.zoneTable(posX), GameEngine.zoneTable(posY), direction);
    }

    void moveAway() {
        if(blinkOn)
            return;

        updateState(2);

        if ((sprite.getSequence() == 4) ||
                (sprite.getSequence() == 5) ||
                (sprite.getSequence() == 6) ||
                (sprite.getSequence() == 7))
        {
            if (sprite.getIndex() == 0) {
                collisionSampler.setOverride(1);
            }
        }


        sprite.setPosition(GameEngine.zoneTable(posX) - SoundChannelManager.getLayerX(3), GameEngine.zoneTable(posY) - SoundChannelManager.getLayerY(3));
        renderSprite();
        collisionSampler.setOverride(0);
    }

    void resetTargeting()
    {
        turnAround();
        applyBaseSpeed();
    }
    
    boolean canSeePlayer()
    {
        int screenWidth = GameEngine.getScreenWidth();

        // The sight box spans a whole screen width in front of the actor, in the facing direction,
        // and extends (timers[3] - timers[1]) * 2 pixels upward.
        int minH = (timers[3] - timers[1]) * 2;

        int dx = GameEngine.zoneTable(posX) + (facing == 0 ? 0 : -screenWidth);
        int dy = GameEngine.zoneTable(posY) - minH;
        int dw = GameEngine.zoneTable(posX) + (facing != 0 ? 0 : screenWidth);
        int dh = GameEngine.zoneTable(posY);

        if(GameLevel.rectsOverlap(GameLevel.player.boundLeft, GameLevel.player.boundTop, GameLevel.player.boundRight - GameLevel.player.boundLeft, GameLevel.player.boundBottom - GameLevel.player.boundTop, dx, dy, dw - dx, dh - dy))
            return true;

        return false;
    }

    void chooseBehavior()
    {
        int playerCX = (GameLevel.player.boundRight + GameLevel.player.boundLeft) >> 1;
        int playerCY = (GameLevel.player.boundBottom + GameLevel.player.boundTop) >> 1;

        int cy = (boundBottom + boundTop) >> 1;

        int dx = GameEngine.zoneTable(posX) - playerCX;
        int dy = cy - playerCY;

        // This compares squared distances to avoid a square root; within 225 pixels the actor
        // always uses mode 1. Beyond that it picks mode 2 in 8 of 10 cases (randomInt(0, 10) < 8)
        // and mode 3 otherwise, assuming randomInt's upper bound is exclusive.
        if((dx * dx + dy * dy) < (225 * 225))
        {
            attackMode = 1;
        }
        else
        {
            if(GameEngine.randomInt(0, 10) < 8)
                attackMode = 2;
            else
                attackMode = 3;
        }
    }

    void attackOrRetreat()
    {
        if(attackMode == 3)
        {
            timers[4] = 800;
            stopAll();

            sprite.setSequence(16, -1);
            queueState(8);
        }
        else
        {
            timers[4] = 800;
            stopAll();

            sprite.setSequence(11, -1);
        }
    }

    void updateSlide()
    {
        prevX = posX;
        prevY = posY;

        if(GameLevel.bossActive)
        {
            updateAnimation();
            onStateChange(this);
            updateSlideState(1);
            finishSlide();
        }
        else
        {
            onStateChange(this);

            updateAnimation();

            updateSlideState(1);
            applyVelocity();
            applyHazardEffect();

            finishSlide();
            runStateUpdate(this);

            GameLevel.updateEntity(this);

            if(hasFlag(1))
                GameLevel.steerTowardTarget(this);
        }
    }

    void applyHazardEffect()
    {
        if(hasFlag(0))
        {
            advanceVelocity(fallSpeed);
        }
    }

    void finishSlide()
    {
        if(fireEnabled)
        {
            updateSlideState(3);
            advanceState(this);
        }
    }


    void updateMarkersSimple()
    {
        int direction = (sprite.getDirection() == 2 ? 1 : 0);

        collisionSampler.fillHitBox(hitBox, 0, GameEngine.zoneTable(posX), GameEngine.zoneTable(posY), direction);
    }

    // Reads the entity's setup record; returns the number of bytes consumed
    int loadFromData(byte[] data, int offset)
    {
        resetEntity(this);
        posX = GameEngine.fixedTable(GameEngine.readShort(data, offset + 3));
        posY = GameEngine.fixedTable(GameEngine.readShort(data, offset + 5));
        velX = 0;
        velY = 0;
        prevX = posX;
        prevY = posY;

        byte type = data[offset + 7];
        // Types 0, 3 and 5 draw from sprite bank 1, and every other type draws from bank 24.
        if(type != 0 && type != 3 && type != 5)
            collisionSampler = GameLevel.spriteBanks[24];
        else
            collisionSampler = GameLevel.spriteBanks[1];

        // Types 2 and 5 start in state 10, type 3 starts in state 6, and all other types start in
        // state 0.
        if(type != 2 && type != 5)
        {
            if(type == 3)
                queueState(6);
            else
                queueState(0);
        }
        else
        {
            queueState(10);
        }

        // The sprite's initial position takes Sprite.getLayerX(3) for both coordinates;
        // repositionSprite, moveAndStop, performStrike and moveAway set the real screen position
        // later from posX and posY before each render.
        sprite = new SoundChannelManager(collisionSampler, SoundChannelManager.getLayerX(3), SoundChannelManager.getLayerX(3));
        parentIndex = -1;
        timers = new int[12];
        // timers[0] keeps the raw type byte, and every later branch on the entity's behaviour
        // reads it from here instead of from the local type.
        timers[0] = data[offset + 7];
        timers[11] = 0;
        // Type 4 uses sequences shifted by 8, so expressions such as timers[11] + 7 select a
        // different animation set for this type.
        if(timers[0] == 4)
            timers[11] = 8;

        timers[3] = GameEngine.readShort(data, offset + 8);
        timers[6] = GameEngine.readShort(data, offset + 14);
        timers[4] = GameEngine.readShort(data, offset + 10);
        // The value read at offset 12 is scaled by 36/5, so a stored 10 becomes 72; integer
        // division truncates, so a stored 1 becomes 7.
        timers[5] = GameEngine.readShort(data, offset + 12) * 36 / 5;
        timers[1] = 0;
        if(type == 4 || type == 3)
        {
            int delayIndex;
            if(type == 3)
            {
                delayIndex = 3;
            }
            else
            {
                // Type 4 sets timers[10] to 6; updateTargeting, updateChase4, handleHitFeedback
                // and handleTouchTrap test for that value before they return to state 0.
                timers[10] = 6;
                delayIndex = 6;
            }
            // The initial delay is (delay + timers[4]) * 80. Type 3 takes its delay from timers[3]
            // and type 4 from timers[6], so for a delay of 2 and timers[4] = 3 the result is 400.
            // updateShooter and updateCooldownAndRelease count this down by Utils.frameTime.
            timers[1] = timers[delayIndex] * 40 * 2 + timers[4] * 40 * 2;
        }
        timers[7] = GameEngine.readShort(data, offset + 16);
        timers[8] = GameEngine.readShort(data, offset + 18);
        timers[9] = data[offset + 20];
        maxLife = GameLevel.lifeTable[GameLevel.difficulty] * 20;
        life = GameLevel.lifeTable[GameLevel.difficulty] * 20;
        layer = 3;
        // A record is always 21 bytes: the last field read is the byte at offset 20. The caller
        // advances its read offset by this return value.
        return 21;
    }

    private static void l_setColor(int i)
    {
        GameEngine.setColor(colorTable[i]);
    }
}
