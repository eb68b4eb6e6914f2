package com.solsatra.android.GAND.GloftAVAT_EN;

class Actor
{
    public static byte blockMask;
    public static final int fallSpeed = Utils.fixedTable(1125);
    static int[] hitBox = new int[4];
    static final int hitRange = Actor.DASH_SPEED * 8;
    public static boolean active = true;
    static final int trapDamage = Utils.fixedTable(8);
    static int attackMode = 0;
    public static int comboCount2 = 0;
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

    public int timer;
    public int state;
    public boolean fireEnabled;
    int progress;
    boolean hasTarget;
    int targetX2;
    int targetY2;
    int targetIndex2;
    int entityIndex;
    int boundLeft;
    int boundTop;
    int boundRight;
    int boundBottom;
    int[] timers;
    int parentIndex;
    int velX;
    int velY;
    int layer;
    AnimationData collisionSampler;
    int entityId;
    int kind;
    int facing;
    int prevX;
    int prevY;
    int posX;
    int posY;
    int maxLife;
    int life;
    boolean blinkOn = false;
    Sprite sprite = null;
    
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

            int sx = bestFrame[0] + Utils.zoneTable(posX) - Sprite.getLayerX(3);
            int sy = bestFrame[1] + Utils.zoneTable(posY) - Sprite.getLayerY(3);

            int w = sx;
            int h = sy;

            if((blockMask & 4) != 0)
            {
                // comboCount2 picks the axis. With 0 only the x end moves, so the line is
                // horizontal. With 2 only the y end moves, so the line is vertical. With 1 both
                // ends move, giving a diagonal.
                if((comboCount2 == 0) || (comboCount2 == 1))
                    w = Utils.zoneTable(timers[9]) - Sprite.getLayerX(3);
            }
            else
            {
                if((comboCount2 == 0) || (comboCount2 == 1))
                    w = Utils.zoneTable(timers[8]) - Sprite.getLayerX(3);
            }
            if((blockMask & 1) != 0)
            {
                if((comboCount2 == 2) || (comboCount2 == 1))
                    h = Utils.zoneTable(timers[7]) - Sprite.getLayerY(3);
            }
            else
            {
                if((comboCount2 == 2) || (comboCount2 == 1))
                    h = Utils.zoneTable(timers[6]) - Sprite.getLayerY(3);
            }
            
            // The clip rectangle is stored in unscrolled coordinates, because the layer offset
            // that was subtracted above is added back here.
            clipLeft = sx + Sprite.getLayerX(3);
            clipTop = sy + Sprite.getLayerY(3);
            clipRight = w + Sprite.getLayerX(3);
            clipBottom = h + Sprite.getLayerY(3);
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
                    Utils.drawLine(sx, sy + i, w, h + i);
                    Utils.drawLine(sx, sy - i, w, h - i);
                }
                else if(comboCount2 == 2)
                {
                    l_setColor(i);
                    Utils.drawLine(sx + i, sy, w + i, h);
                    Utils.drawLine(sx - i, sy, w - i, h);
                }
                else if(comboCount2 == 1)
                {
                	// This picks which of the two diagonal directions to thicken, based on the
                	// combination of blockMask bits. Without it the extra pixel column would sit
                	// on the wrong side of the line.
                	if((((blockMask & 4) != 0) && ((blockMask & 1) != 0)) || (((blockMask & 8) != 0) && ((blockMask & 2) != 0)))
                    {
                        l_setColor(i);
                        Utils.drawLine(sx + i, sy - i, w + i, h - i);
                        Utils.drawLine(sx + i - 1, sy - i, w + i - 1, h - i);
                        Utils.drawLine(sx - i, sy + i, w - i, h + i);
                        Utils.drawLine(sx - i + 1, sy + i, w - i + 1, h + i);
                    }
                    else
                    {
                        l_setColor(i);
                        Utils.drawLine(sx + i, sy + i, w + i, h + i);
                        Utils.drawLine(sx + i - 1, sy + i, w + i - 1, h + i);
                        Utils.drawLine(sx - i, sy - i, w - i, h - i);
                        Utils.drawLine(sx - i + 1, sy - i, w - i + 1, h - i);
                    }
                }
            }
        }
    }
    
    void repositionSprite()
    {
        sprite.setPosition(Utils.zoneTable(posX) - Sprite.getLayerX(3), Utils.zoneTable(posY) - Sprite.getLayerY(3));
        renderSprite();
    }

    void processTurn()
    {
        if(hasFlag(7))
            return;

        // A cursor entity in state 48 freezes all actors; prevX and prevY stay unchanged as well.
        if(Game.cursorEntity.state == 48)
            return;

        prevX = posX;
        prevY = posY;

        // In boss mode only the animation, the state hooks and fire handling run. Movement,
        // gravity and steering are skipped.
        if(Game.bossActive)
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

                Game.updateEntity(this);

                if(hasFlag(1))
                    Game.steerTowardTarget(this);

                // States 13 and 1 are excluded so that a blocked actor does not keep re-queueing
                // state 13 every turn.
                if (Game.isPlayerBlocked(this) && state != 13 && state != 1) {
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
                collisionSampler.fillHitBox(hitBox, 1, Utils.zoneTable(posX), Utils.zoneTable(posY), direction);
            else
                collisionSampler.fillHitBox(hitBox, 0, Utils.zoneTable(posX), Utils.zoneTable(posY), direction);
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


        sprite.setPosition(Utils.zoneTable(posX) - Sprite.getLayerX(3), Utils.zoneTable(posY) - Sprite.getLayerY(3));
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
        if(!Game.isTouchingRectScreen(boundLeft, boundTop, boundRight, boundBottom))
            return false;
        if(distanceToPlayerX() > 75)
            return false;
        if(!isPlayerAhead() && !hasFlag(3) && !hasFlag(2))
            return false;
        if(Game.cursorEntity.state == 36 || Game.cursorEntity.state == 3)
            return false;
        return true;
    }

    boolean isOverlapping()
    {
        if(!Game.isTouchingRectScreen(boundLeft, boundTop, boundRight, boundBottom))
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

        sprite.setPosition(Utils.zoneTable(posX) - Sprite.getLayerX(3), Utils.zoneTable(posY) - Sprite.getLayerY(3));
        renderSprite();
        if(timers[0] == 5)
            collisionSampler.setOverride(0);
        dispatchState(2);
    }

    public void updateTargeting()
    {
        if(Game.cursorEntity.state == 4 || (Game.digitsEntered && Game.ready))
            return;

        int type = timers[0];

        if(type == 4)
        {
            if(targetIndex2 == -1)
            {
                if(timers[10] == 3)
                    queueState(7);
            }
            else if(Game.isDepleted(targetIndex2, Utils.frameTime * 32))
            {
                Game.releaseSlot(targetIndex2);
                targetIndex2 = -1;
                sprite.setSequence(timers[11] + 0, -1);
            }
        }
        else
        {
            int playerDx = Utils.zoneTable(Game.cursorEntity.posX - posX);
            int playerDy = Utils.zoneTable(Game.cursorEntity.posY - posY);
            
            int dist = Game.integerDistance(playerDx, playerDy);
            int ang = Utils.zoneTable(Game.computeAngle(playerDx, playerDy));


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
        int[] marker = Game.getMarkerPoint(sprite, Utils.zoneTable(posX), Utils.zoneTable(posY));
        if(marker != null)
        {
            int angle = timers[7];
            int speed = timers[8];
            Game.spawnProjectile(Game.spriteBanks[-2], 0, 7, Utils.fixedTable(marker[0]), Utils.fixedTable(marker[1]), Utils.cosine(angle) * speed, Utils.sine(angle) * speed, 8, timers[9]);
            timers[2] = 1;
        }
    }

    public void updateShooter()
    {
        if(sprite.getIndex() == collisionSampler.frameCount(sprite.getSequence()) - 1)
        {
            if(timers[0] == 3)
            {
                timers[1] -= Utils.frameTime;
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
            else if(Game.isDepleted(targetIndex2, 256))
            {
                queueState(0);
            }
        }
    }

    void updateCooldownAndRelease()
    {
        timers[1] -= Utils.frameTime;

        if(timers[1] < 1)
        {
            Game.cursorEntity.clearFlag2(6);

            if(timers[0] == 5)
                queueState(10);
            else
                queueState(0);
        }

        if(targetIndex2 != -1)
        {
            if(Game.isDepleted(targetIndex2, 1024))
            {
                Game.releaseSlot(targetIndex2);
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
        if(Game.cursorEntity.attached || (Game.cursorEntity.entityIndex != -1))
        {
            Game.cursorEntity.attached = false;
            Game.releaseHandle(Game.cursorEntity.entityIndex);
        }

        // The cursor entity's node is anchored at the slot's end node, which is read from chunks
        // at offset 11. Any previous handle is released first so it is not leaked.
        short finalPath = Game.chunks[targetIndex2 + 11];
        Game.cursorEntity.entityIndex = Game.allocNode(targetIndex2, finalPath, Game.cells[finalPath + 4], Game.cells[finalPath + 5], 2);
        Game.cursorEntity.queueState(47);
        advanceState(Game.cursorEntity);
        onStateChange(Game.cursorEntity);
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
        int mx = Utils.zoneTable(posX) + hitbox[0];
        int my = Utils.zoneTable(posY) + hitbox[1];

        // Add marker offsets
        mx += collisionSampler.markerOffsetX(sprite.getSequence(), sprite.getIndex());
        my += collisionSampler.markerOffsetY(sprite.getSequence(), sprite.getIndex());


        // Compute destination point
        int px = Utils.zoneTable(Game.cursorEntity.posX);
        int py = Utils.zoneTable(Game.cursorEntity.posY);

        if (timers[0] == 4)
        {
            // Type 4 aims straight down from the marker, timers[5] * 5 pixels below it, instead of
            // at the player.
            py = timers[5] * 5 + my;
            px = mx;
        }


        int length = Game.approxDistance(px - mx, py - my);


        // Advance the projectile's travel progress toward its destination
        progress += (Utils.fixedTable(hitRange * Utils.frameTime / 1000) / length );


        int sx = Sprite.getLayerX(3);
        int sy = Sprite.getLayerY(3);
        // Progress is measured in doubly fixed-point units; this bound represents reaching the
        // destination.
        if (progress < Utils.fixedTable(Utils.fixedTable(1))) {

            Game.setScaledOffset(px - mx,
                    py - my,
                    Utils.zoneTable(progress));

            targetX2 = mx + Game.deltaX;
            targetY2 = my + Game.deltaY;


            hasTarget = true;
            return;
        }

        if (targetIndex2 != -1) {
            if (timers[10] == 6) {
                queueState(0);
            }
            return;
        }


        targetIndex2 = Game.showMessage( timers[0] == 4 ? 12 : 11 , mx, my, 6, length / 5);
        if(timers[0] == 4 || timers[0] == 1)
            Game.chunks[targetIndex2 + 8] = (short) -(entityId + 1);

        hasTarget = false;

        int screenX = px - sx;
        int screenY = py - sy;


        short fData = Game.chunks[targetIndex2 + 0];


        short w = Game.frameSizes[fData + 0];
        short h = Game.frameSizes[fData + 1];



        short dep = Game.chunks[targetIndex2 + 10];
        short eol = Game.chunks[targetIndex2 + 11];


        int amt = (Utils.fixedTable(1) / 6);

        int dx = px - mx;
        int dy = py - my;

        int diff = dep;
        int scaleVel = 0;
        // Spread the path nodes evenly along the line to the destination
        for(; diff != eol; diff = Game.cells[diff + 2])
        {
            Game.setScaledOffset(dx, dy, scaleVel);
            scaleVel += amt;

            int finalX = Utils.fixedTable(Game.deltaX + mx - w);
            int finalY = Utils.fixedTable(Game.deltaY + my - h);

            Game.cells[diff + 6] = finalX;
            Game.cells[diff + 7] = finalY;
            Game.cells[diff + 4] = finalX;
            Game.cells[diff + 5] = finalY;
        }


        int finalX = Utils.fixedTable(px - w);
        int finalY = Utils.fixedTable(py - h);

        // After the loop, diff equals eol; the end node is pinned exactly at the destination,
        // offset by the frame size.
        Game.cells[diff + 6] = finalX;
        Game.cells[diff + 7] = finalY;
        Game.cells[diff + 4] = finalX;
        Game.cells[diff + 5] = finalY;
        if(timers[0] == 4)
        {
            return;
        }

        if(
                (Game.cursorEntity.state != 17) &&
                        (Game.cursorEntity.state != 22) &&
                        (Game.cursorEntity.sprite.getSequence() != 47) &&
                        (Game.cursorEntity.sprite.getSequence() != 46)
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

        if(targetIndex2 != -1 && Game.isBelowThreshold(targetIndex2, 128))
        {
            Game.releaseBinding(16);
            active = false;
        }

        if(targetIndex2 != -1 && Game.isDepleted(targetIndex2, 128))
        {
            if(Game.cursorEntity.state == 47 && Game.cursorEntity.entityIndex != -1 && Game.cells[Game.cursorEntity.entityIndex + 0] == targetIndex2)
            {
                Game.releaseBinding(16);
                queueState(9);
                Game.cursorEntity.entityIndex = -1;
            }
            else
            {
                sprite.setSequence(timers[11] + 7, 1);

                queueState(0);
            }

            Game.releaseSlot(targetIndex2);
            targetIndex2 = -1;
        }
    }

    public void handleTouchTrap()
    {
        if(sprite.isFinished())
        {
            Game.cursorEntity.clearFlag2(15);
            Game.cursorEntity.queueState(4);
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
            Utils.log("ALERT:cEntity_trap_State_Pendulum.h:41:No markers found!");
            new Throwable();
        }
        else
        {
            int px = Utils.zoneTable(posX) + hitbox[0] + collisionSampler.markerOffsetX(sprite.getSequence(), sprite.getIndex());
            int py = hitbox[1] + Utils.zoneTable(posY) + collisionSampler.markerOffsetY(sprite.getSequence(), sprite.getIndex());

            int layerID = (Game.cursorEntity.posX < posX ? 2 : 3);

            int timer = timers[5];

            // The trap faces away from the player: it uses layer 2 when the player is to its left
            // and layer 3 otherwise. Type 5 passes 0 instead of the timers[5] value.
            targetIndex2 = Game.showMessage(layerID, px, py, 6, timers[0] == 5 ? 0 : timer);
            Game.chunks[targetIndex2 + 4] = (short)(timers[5] * 5);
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
            Game.consumeCharge(targetIndex2, 8192);
        }

        if(targetIndex2 != -1 && timers[0] == 2)
        {
            Game.pushObject(targetIndex2, trapDamage);
        }

        // This field shadows nothing here; it accumulates real time and resets every 500 ticks
        // while a slot is held.
        timer += Utils.frameTime;

        if(targetIndex2 != -1)
        {
            if(timer >= 500)
            {
                timer = 0;

                short eol = Game.chunks[targetIndex2 + 11];
                short dep = Game.chunks[targetIndex2 + 10];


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

        if(Game.bossActive)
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

            if(!Game.cursorEntity.hasFlag(15) && (Game.cursorEntity.state != 47))
                Game.releaseBinding(16);

            applyVelocity();
            applyBounceEffect();

            finishStep();

            runStateUpdate(this);

            Game.updateEntity(this);

            if(hasFlag(1))
                Game.steerTowardTarget(this);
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
            collisionSampler.fillHitBox(hitBox, 6, Utils.zoneTable(posX), Utils.zoneTable(posY), direction);
        else
            collisionSampler.fillHitBox(hitBox, 1, Utils.zoneTable(posX), Utils.zoneTable(posY), direction);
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


        sprite.setPosition(Utils.zoneTable(posX) - Sprite.getLayerX(3), Utils.zoneTable(posY) - Sprite.getLayerY(3));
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
        int screenWidth = Utils.getScreenWidth();

        // The sight box spans a whole screen width in front of the actor, in the facing direction,
        // and extends (timers[3] - timers[1]) * 2 pixels upward.
        int minH = (timers[3] - timers[1]) * 2;

        int dx = Utils.zoneTable(posX) + (facing == 0 ? 0 : -screenWidth);
        int dy = Utils.zoneTable(posY) - minH;
        int dw = Utils.zoneTable(posX) + (facing != 0 ? 0 : screenWidth);
        int dh = Utils.zoneTable(posY);

        if(Game.rectsOverlap(Game.cursorEntity.boundLeft, Game.cursorEntity.boundTop, Game.cursorEntity.boundRight - Game.cursorEntity.boundLeft, Game.cursorEntity.boundBottom - Game.cursorEntity.boundTop, dx, dy, dw - dx, dh - dy))
            return true;

        return false;
    }

    void chooseBehavior()
    {
        int playerCX = (Game.cursorEntity.boundRight + Game.cursorEntity.boundLeft) >> 1;
        int playerCY = (Game.cursorEntity.boundBottom + Game.cursorEntity.boundTop) >> 1;

        int cy = (boundBottom + boundTop) >> 1;

        int dx = Utils.zoneTable(posX) - playerCX;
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
            if(Utils.randomInt(0, 10) < 8)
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

        if(Game.bossActive)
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

            Game.updateEntity(this);

            if(hasFlag(1))
                Game.steerTowardTarget(this);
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

        collisionSampler.fillHitBox(hitBox, 0, Utils.zoneTable(posX), Utils.zoneTable(posY), direction);
    }

    // Reads the entity's setup record; returns the number of bytes consumed
    int loadFromData(byte[] data, int offset)
    {
        resetEntity(this);
        posX = Utils.fixedTable(Utils.readShort(data, offset + 3));
        posY = Utils.fixedTable(Utils.readShort(data, offset + 5));
        velX = 0;
        velY = 0;
        prevX = posX;
        prevY = posY;

        byte type = data[offset + 7];
        // Types 0, 3 and 5 draw from sprite bank 1, and every other type draws from bank 24.
        if(type != 0 && type != 3 && type != 5)
            collisionSampler = Game.spriteBanks[24];
        else
            collisionSampler = Game.spriteBanks[1];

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
        sprite = new Sprite(collisionSampler, Sprite.getLayerX(3), Sprite.getLayerX(3));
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

        timers[3] = Utils.readShort(data, offset + 8);
        timers[6] = Utils.readShort(data, offset + 14);
        timers[4] = Utils.readShort(data, offset + 10);
        // The value read at offset 12 is scaled by 36/5, so a stored 10 becomes 72; integer
        // division truncates, so a stored 1 becomes 7.
        timers[5] = Utils.readShort(data, offset + 12) * 36 / 5;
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
        timers[7] = Utils.readShort(data, offset + 16);
        timers[8] = Utils.readShort(data, offset + 18);
        timers[9] = data[offset + 20];
        maxLife = Game.lifeTable[Game.difficulty] * 20;
        life = Game.lifeTable[Game.difficulty] * 20;
        layer = 3;
        // A record is always 21 bytes: the last field read is the byte at offset 20. The caller
        // advances its read offset by this return value.
        return 21;
    }

    private static void l_setColor(int i)
    {
        Utils.setColor(colorTable[i]);
    }
}
