/*
 * Holds level-wide state in static fields and runs the camera, a pool of linked objects and slots,
 * and segment collision tests. updateCamera (called through clampCamera while scrollPhase is 0)
 * asks updateCameraX and updateCameraY for a target position and applies edge locks and partner
 * centering. It then eases the smoothed position toward that target at a speed scaled by timeStep
 * and clamps it to the level and to optional bounds. Objects in objectLinks own doubly linked
 * chains of slots in slotLinks; freed entries go onto free lists headed by freeObjectHead and
 * freeSlotHead. findFirstHit tests a probe box from collisionScratch against the segments between
 * an object's slots, and setStateIndex switches node states in objectLinksAlt.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

public class GameLevel extends GameEngine implements GameListener, GameEventListener
{
    /**
     * Top edge of the optional camera bounds; -1 disables the bounds together with boundsLeft.
     */
    static int objectTotal;
    static int boundsLeft;
    static int boundsRight;
    static int boundsBottom;
    /**
     * Used as a pixel coordinate (through toFixed) for the horizontal edge locks and centred drag
     * targets, not as a tile count.
     */
    static int collisionCount;
    static int liveObjectCount;
    static int liveSlotCount;
    /**
     * Per-object record: +2 links the free list, +3 and +8 are type codes read by the collision
     * code, +5 counts slots, +10 is the last slot of the chain and +11 the first.
     */
    /**
     * Per-slot record: +0 owning object, +1 next slot, +2 previous slot (reused as the free-list
     * link), +3 a value merged into the previous slot on unlink, and +4/+5 a fixed-point x/y.
     */
    static int[] slotLinks;
    /**
     * Entries 4..7 hold the probe box read by findFirstHit, and entries 2..3 receive the hit point
     * it finds.
     */
    static int[] collisionScratch = new int[10];
    public static int collisionResult;
    static short[] objectLinksAlt;
    static byte[] stateCodes;
    public static short[] tileDataB;
    static int levelPhase;
    static boolean levelLoaded;
    public static boolean debugEnabled = false;
    public static boolean dualTouchEnabled;
    public static boolean isPaused;
    static int touchStartX;
    static int touchEndX;
    static int touchEndY;
    public static SoundChannelManager[] actorSlots;
    public static int[] actorSlotLinks;
    public static int actorSlotCount;
    public static ImageSet spriteSheet;
    static final int[] xOffsetTable = { -2147483562, -2147483613, 38, 43, 44, 46 };
    static final int[] yOffsetTable = { 146, 132, 135, 140, 141, 143 };
    static int frameDelays[] = { 12, 8, 10, 10, 8 };
    static boolean hasGroundContact;
    static boolean hasWallContact;
    static boolean hasLadderContact;
    static int ladderDirection;
    /**
     * cameraX2 and cameraY2 are the smoothed camera position that clamping applies to; cameraX and
     * cameraY are the target it eases toward.
     */
    static int cameraX;
    static int xSpeed;
    static int ySpeed;
    static int leftLockMode;
    static int scrollY;
    static int scrollPhase;
    static int freeObjectHead;
    static int freeSlotHead;
    static Actor focusSprite;
    /**
     * Screen rectangle as x, y, width, height in which the focus sprite is kept; cameraX = posX -
     * toFixed(focusBounds[0]) puts the sprite at screen x focusBounds[0].
     */
    static int[] focusBounds;
    static int frameTick;
    static int objectStateIndex;
    static int currentPathIndex;
    static final int pathBounds[];
    static int finalCount;
    static int progressCounts[];

    static boolean cameraFollowing = true;

    /**
     * Returns nothing; leaves cameraX2/cameraY2 equal to the target clamped to the layer-3 size,
     * because the smoothed value from updateCamera is overwritten by the target.
     */
    static void clampCamera()
    {
        if(scrollPhase == 0)
            updateCamera();
        cameraX2 = cameraX;
        cameraY2 = cameraY;
        int level_width = SoundChannelManager.getLayerPixelWidth(3);
        int level_height = SoundChannelManager.getLayerPixelHeight(3);
        // Range is 0 to toFixed(width - screen width); e.g. an 800-pixel layer on a 480-pixel
        // screen caps the camera at toFixed(320). If the layer is narrower than the screen the cap
        // is negative, and any non-negative value is set to it.
        cameraX2 = cameraX2 >= 0 ? (cameraX2 <= toFixed(level_width - getScreenWidth()) ? cameraX2 :
                toFixed(level_width - getScreenWidth())) : 0;
        cameraY2 = cameraY2 >= 0 ? (cameraY2 <= toFixed(level_height - getScreenHeight()) ? cameraY2 :
                toFixed(level_height - getScreenHeight())) : 0;
    }

    /**
     * The loop re-reads the tail at +10 on each pass because freeSlot moves the tail back, so it
     * ends once the chain is empty and +10 is -1.
     */
    static void freeObject(int idx_object)
    {
        // release every slot still attached to the object
        for(short slot = objectLinks[idx_object + 10]; slot != -1; slot = objectLinks[idx_object + 10])
            freeSlot(slot);
        unlinkObject(idx_object);
        // Pushes the record onto the free list, reusing offset +2 as the link.
        objectLinks[idx_object + 2] = (short) freeObjectHead;
        freeObjectHead = idx_object;
        liveObjectCount--;
    }


    /**
     * Returns the approximate distance from this slot to the next one in its chain, or 0 for the
     * last slot.
     */
    static int slotAngle(int idx_slot)
    {
        int mover = 0;
        int next_slot = slotLinks[idx_slot + 1];
        if(next_slot != -1)
        {
            int dist_x = slotLinks[next_slot + 4] - slotLinks[idx_slot + 4];
            int dist_y = slotLinks[next_slot + 5] - slotLinks[idx_slot + 5];
            mover = approxDistance(dist_x, dist_y);
        }
        return mover;
    }


    /**
     * Queries a single point by passing the same corner twice; the result is kept in
     * collisionResult for callers to read.
     */
    public static void checkCollision(int x, int y)
    {
        collisionResult = collectCellData(tileDataB, x, y, x, y, zoneTable);
    }

    /**
     * True only when a partner with flag 5 and a positive tier exists and no drag scroll is active
     * on either axis; updateCamera then centres between the two actors.
     */
    static boolean isRidingPlatform() {
        return focusSprite != null && Actor.partner != null && Actor.partner.hasFlag(5) && Actor.partner.tier > 0 &&
                bonusIndex == 0 && verticalDragState == 0;
    }

    static void updateCamera()
    {

        boolean partnerCheck = isRidingPlatform();
        // Outside debug mode the edge-lock modes 9 to 14 are reset to leftLockMode 2 and scrollY
        // 1, so the lock branches below only take effect while debugging.
        if(!debugEnabled)
        {
            if((leftLockMode >= 9 && leftLockMode <= 14) ||
                    (scrollY >= 9 && scrollY <= 14))
            {
                leftLockMode = 2;
                scrollY = 1;
            }
        }

        // Carries the smoothed camera along by the focus sprite's movement this frame, so
        // following modes do not lag behind before easing starts.
        if((bonusIndex == 0 || dragAxisLock != -1 ||
                (bonusIndex >= 9 && bonusIndex <= 14)) &&
                    (leftLockMode != 0 || partnerCheck))
            cameraX2 += focusSprite.posX - focusSprite.prevX;
        updateCameraX();
        if((verticalDragState == 0 || dragAxisLock != -1 ||
                (verticalDragState >= 9 && verticalDragState <= 14))
                    && scrollY != 0)
            cameraY2 += focusSprite.posY - focusSprite.prevY;
        updateCameraY();
        // Left-edge lock at mapWidthTiles: the target follows with a lead only while the smoothed
        // camera is right of the edge, or on it without facing 1; otherwise both positions are
        // pinned to the edge.
        if(leftLockMode == 9)
        {
            if(cameraX2 >= toFixed(mapWidthTiles) &&
                    (cameraX2 != toFixed(mapWidthTiles) || focusSprite.facing != 1))
            {
                if(focusSprite.facing == 0)
                    cameraX = focusSprite.posX - toFixed(focusBounds[0]);
                else
                    cameraX = focusSprite.posX - toFixed(focusBounds[0] + focusBounds[2]);
                if(cameraX < toFixed(mapWidthTiles))
                    cameraX = toFixed(mapWidthTiles);
            } else {
                cameraX2 = toFixed(mapWidthTiles);
                cameraX = cameraX2;
            }
        } else if(leftLockMode == 10)
        {
            if(cameraX2 <= toFixed(mapWidthTiles - ScreenSize.screenWidthValue) &&
                    (cameraX2 != toFixed(mapWidthTiles - ScreenSize.screenWidthValue) ||
                    focusSprite.facing != 0))
            {
                if(focusSprite.facing == 0)
                    cameraX = focusSprite.posX - toFixed(focusBounds[0]);
                else
                    cameraX = focusSprite.posX - toFixed(focusBounds[0] + focusBounds[2]);
                if(cameraX > toFixed(mapWidthTiles - ScreenSize.screenWidthValue))
                    cameraX = toFixed(mapWidthTiles - ScreenSize.screenWidthValue);
            } else
            {
                cameraX2 = toFixed(mapWidthTiles - ScreenSize.screenWidthValue);
                cameraX = cameraX2;
            }
        }
        // Vertical locks move target and smoothed position together, so no easing happens on this
        // axis while they apply.
        if(scrollY == 11)
        {
            if(cameraY2 <= toFixed(mapHeightTiles))
            {
                cameraY2 = toFixed(mapHeightTiles);
                cameraY = cameraY2;
            } else
            {
                cameraY2 += focusSprite.posY - focusSprite.prevY;
                cameraY = cameraY2;
            }
        } else if(scrollY == 12)
        {
            if(cameraY2 >= toFixed(mapHeightTiles - ScreenSize.screenHeightValue))
            {
                cameraY2 = toFixed(mapHeightTiles - ScreenSize.screenHeightValue);
                cameraY = cameraY2;
            } else
            {
                cameraY2 += focusSprite.posY - focusSprite.prevY;
                cameraY = cameraY2;
            }
        }
        if(partnerCheck)
        {
            // center the camera between the focused actor and its partner
            Actor focusActor = focusSprite.posX < Actor.partner.posX ? focusSprite : Actor.partner;
            Actor partnerActor = focusSprite.posX >= Actor.partner.posX ? focusSprite : Actor.partner;
            // Aims at the middle of the gap between the left actor's right bound and the right
            // actor's left bound, minus half the screen; e.g. bounds 100 and 300 on a 480-wide
            // screen give 200 - 240 = -40 pixels, in fixed point.
            int mediumPosX = toFixed(focusActor.boundRight);
            mediumPosX += (toFixed(partnerActor.boundLeft) - toFixed(focusActor.boundRight)) / 2;
            mediumPosX -= toFixed(getScreenWidth() / 2);
            // Takes the centred target only if isHitboxAt accepts it and the focus sprite is not
            // in state 0 or 5.
            if(isHitboxAt(mediumPosX, cameraY) && focusSprite.state != 0 && focusSprite.state != 5)
                cameraX = mediumPosX;
        }
        int dist_x = cameraX - cameraX2;
        int dist_y = cameraY - cameraY2;
        // Easing rate: the full fixedRatio of the distance when dual touch is paused, otherwise
        // divided by 400 while moving, 700 while still (slower), and 400 times 2 in player state
        // 48.
        if(dualTouchEnabled && isPaused)
        {
            xSpeed = fixedRatio(dist_x);
            ySpeed = fixedRatio(dist_y);
        } else
        {
            if(player.state == 48)
            {
                xSpeed = fixedRatio(dist_x) / 400 * 2;
                ySpeed = fixedRatio(dist_y) / 400 * 2;
            } else
            {
                if(focusSprite.velX != 0)
                {
                    xSpeed = fixedRatio(dist_x) / 400;
                    ySpeed = fixedRatio(dist_y) / 400;
                } else
                {
                    xSpeed = fixedRatio(dist_x) / 700;
                    ySpeed = fixedRatio(dist_y) / 700;
                }
            }
        }
        // The rate is scaled by mulFixed with 10 and multiplied by -1 when the distance is
        // negative.
        xSpeed = (dist_x < 0 ? -1 : 1) * mulFixed(10, xSpeed);
        ySpeed = mulFixed(10, ySpeed) * (dist_y < 0 ? -1 : 1);
        int level_height;
        int level_width;
        // Horizontal easing is skipped while a horizontal drag scroll moves with nonzero velocity,
        // since updateCameraX already moved cameraX2 directly.
        if((dragAxisLock != -1 || bonusIndex != 1 || horizontalDragVelocity == 0) &&
                cameraX2 != cameraX)
        {
            // Snaps to the target when the remaining distance is no more than one step, which
            // prevents overshoot; e.g. remaining 5 with a step of 8 lands exactly on the target.
            int step = xSpeed * frameTime;
            if((cameraX - cameraX2 < 0 ? -(cameraX - cameraX2) : cameraX - cameraX2) <= (step < 0 ? -step : step))
                cameraX2 = cameraX;
            else
                cameraX2 += step;
        }
        if((dragAxisLock != -1 || verticalDragState != 1 || verticalDragVelocity == 0) &&
                cameraY2 != cameraY)
        {
            int step = ySpeed * frameTime;
            if((cameraY - cameraY2 < 0 ? -(cameraY - cameraY2) : cameraY - cameraY2) <= (step < 0 ? -step : step))
                cameraY2 = cameraY;
            else
                cameraY2 += step;
        }
        level_width = SoundChannelManager.getLayerPixelWidth(3);
        level_height = SoundChannelManager.getLayerPixelHeight(3);
        cameraX2 = cameraX2 >= 0 ? (cameraX2 <= toFixed(level_width - getScreenWidth()) ? cameraX2 :
                toFixed(level_width - getScreenWidth())) : 0;
        cameraY2 = cameraY2 >= 0 ? (cameraY2 <= toFixed(level_height - getScreenHeight()) ? cameraY2 :
                toFixed(level_height - getScreenHeight())) : 0;
        // Optional bounds limit x to boundsLeft..boundsRight - screen width and y to
        // objectTotal..boundsBottom - screen height; they apply after the layer clamp, so they win
        // where the two disagree.
        if(boundsLeft != -1 && objectTotal != -1)
        {
            cameraX2 = cameraX2 >= toFixed(boundsLeft) ? (cameraX2 <= toFixed(boundsRight -
                    getScreenWidth()) ? cameraX2 : toFixed(boundsRight -
                    getScreenWidth())) : toFixed(boundsLeft);
            cameraY2 = cameraY2 >= toFixed(objectTotal) ? (cameraY2 <= toFixed(boundsBottom -
                    getScreenHeight()) ? cameraY2 : toFixed(boundsBottom -
                    getScreenHeight())) : toFixed(objectTotal);
        }
        // The rest runs only during an active drag scroll with no axis lock: horizontal with
        // bonusIndex 1 or vertical with verticalDragState 1, and a nonzero velocity.
        if(dragAxisLock != -1 || !(bonusIndex == 1 && horizontalDragVelocity != 0 ||
                verticalDragState == 1 && verticalDragVelocity != 0))
            return;
        Actor.runStateUpdate(player);
        // Visible rectangle in pixels: left/top from the smoothed camera, right/bottom one screen
        // size further.
        int next_pos_x = toInt(cameraX2);
        int next_pos_y = toInt(cameraY2);
        int edge_x = toInt(cameraX2) + getScreenWidth();
        int edge_y = toInt(cameraY2) + getScreenHeight();
        boolean player_inside = false;
        int partner_xpos = 0;
        int partner_ypos = 0;
        // In state 19 the player is attached to a slot; the anchor is the tail slot of that slot's
        // owner plus the owner's box offset from objectBoxes, converted to pixels.
        if(player.entityIndex != -1 && player.state == 19)
        {
            int obj_next_slot = slotLinks[player.entityIndex + 0];
            int bubble = objectLinks[obj_next_slot + 10];
            partner_xpos = slotLinks[bubble + 4];
            partner_ypos = slotLinks[bubble + 5];
            int next_obj = objectLinks[obj_next_slot + 0];
            partner_xpos += toFixed(objectBoxes[next_obj + 0]);
            partner_ypos += toFixed(objectBoxes[next_obj + 1]);
            player_inside = true;
            partner_xpos = toInt(partner_xpos);
            partner_ypos = toInt(partner_ypos);
        }
        boolean partner_left = false;
        boolean partner_right = false;
        boolean partner_up = false;
        boolean partner_down = false;
        // Scrolling right leaves the player behind when its right bound is left of the screen; if
        // attached, the anchor must be off screen too. Scrolling left mirrors this with the right
        // edge.
        if(bonusIndex == 1 && dragAxisLock == -1)
        {
            if(horizontalDragVelocity > 0)
                if(player_inside && partner_xpos < next_pos_x && player.boundRight < next_pos_x ||
                    !player_inside && player.boundRight < next_pos_x)
                    partner_left = true;
            if(horizontalDragVelocity < 0)
                if(player_inside && partner_xpos > edge_x && player.boundLeft > edge_x ||
                    !player_inside && player.boundLeft > edge_x)
                    partner_right = true;
        }
        if(verticalDragState == 1 && dragAxisLock == -1)
        {
            if(verticalDragVelocity > 0)
                if(player.boundBottom < next_pos_y)
                    partner_up = true;
            if(verticalDragVelocity < 0)
                if(player.boundTop > edge_y)
                    partner_down = true;
        }
        // A player left off screen is sent to state 4 once and the drag scroll is ended by
        // clearing every drag field; an earlier state 4 is not queued again.
        if((partner_left || partner_right || partner_up || partner_down) && player.state != 4)
        {
            player.queueState(4);
            bonusIndex = 0;
            verticalDragState = 0;
            horizontalDragVelocity = 0;
            verticalDragVelocity = 0;
            dragAxisLock = -1;
        }
    }

    /**
     * Detaches a slot from its owner's chain, updating the first and last pointers when it sat at
     * either end.
     */
    static void unlinkSlot(int idx_slot)
    {
        int obj_index = slotLinks[idx_slot + 0];
        int next_slot = slotLinks[idx_slot + 1];
        int prev_slot = slotLinks[idx_slot + 2];
        if(prev_slot != -1)
            slotLinks[prev_slot + 3] += slotLinks[idx_slot + 3];
        if(next_slot == -1)
            objectLinks[obj_index + 10] = (short) prev_slot;
        else
            slotLinks[next_slot + 2] = prev_slot;
        if(prev_slot == -1)
            objectLinks[obj_index + 11] = (short) next_slot;
        else
            slotLinks[prev_slot + 1] = next_slot;
        objectLinks[obj_index + 5]--;
    }

    /**
     * Computes progress within the current stage. Stage 0 uses pathBounds[0] as the full bar and
     * stage 1 the span between pathBounds[0] and pathBounds[1]. Stage 2 compares the whole count
     * with finalCount.
     */
    static void drawBonusMeter(int current_progress, int time_remaining)
    {
        int totalProgress = progressCounts[currentPathIndex];
        int eventType = mapIndex(currentPathIndex);
        if(eventType < 2)
        {
            int nextEventType = eventType + 1;
        }
        int threshValue = eventType == 2 ? finalCount : pathBounds[eventType];
        int countValue;
        if(eventType > 0 && eventType < 2)
        {
            int oldThreshValue = pathBounds[eventType - 1];
            // E.g. pathBounds {10, 25} and a total of 18 in stage 1 give threshold 15 and count 8.
            threshValue = pathBounds[eventType] - oldThreshValue;
            countValue = totalProgress - oldThreshValue;
        } else
            countValue = totalProgress;
        ImageSet meterImages = modeIndex != 1 ? widgets[34] : widgets[widgets.length - 4];
        int meterFrame[] = null;
        // Frame 21, 23 or 8 of the meter images supplies the layout for layout types 0, 2 and the
        // rest.
        if(ScreenSizeProbe.layoutType == 0)
            meterFrame = meterImages.getFrameData(21);
        else if(ScreenSizeProbe.layoutType == 2)
            meterFrame = meterImages.getFrameData(23);
        else
            meterFrame = meterImages.getFrameData(8);
        int meterWidth = 0;
        int meterHeight = 0;
        int meterPosX = 0;
        int meterPosY = 0;
        int barX = 0;
        int barY = 0;
        if(meterFrame != null)
        {
            // frame is anchored at the bottom left corner of the screen
            int meterOffsetX = 0 - meterFrame[0];
            int meterOffsetY = getScreenHeight() - meterFrame[1];
            // Frame data 12..15 give the bar rectangle and 16..17 the meter position, all shifted
            // by the anchor offset.
            barX = meterFrame[12] + meterOffsetX;
            barY = meterFrame[13] + meterOffsetY;
            meterWidth = meterFrame[14] + meterOffsetX - barX;
            meterHeight = meterFrame[15] + meterOffsetY - barY;
            meterPosX = meterOffsetX + meterFrame[16];
            meterPosY = meterFrame[17] + meterOffsetY;
        }
        // Without layout data the width stays 0 and nothing is drawn.
        if(meterWidth == 0)
            return;
        meterImages.paint(graphics, 13, meterPosX, meterPosY, 0);
        if(countValue != 0)
        {
            // Bar length scales the count to the meter width; e.g. count 8 of 15 on a 60-pixel
            // meter gives 32 pixels.
            int barWidth = (countValue * meterWidth) / threshValue;
            int markerWidth = meterImages.getFrameWidth(12);
            // Once the total reaches finalCount the bar and marker area get a yellow outline
            // instead of the animated fill.
            if(totalProgress >= finalCount)
            {
                setClip(barX, barY, meterWidth + 1 + markerWidth + 1, meterHeight);
                setColor(0xffe112);
                drawRectOutline(barX, barY, meterWidth + 1 + markerWidth + 1, meterHeight);
            } else
            {
                setClip(barX, barY, barWidth, meterHeight);
                // The fill is animation sequence 0 clipped to the bar length, advancing one frame
                // every two ticks.
                meterImages.paintFrame(graphics, 0, (frameTick / 2) % meterImages.getFrameCount(0), barX, barY, 0);
                setClip(0, 0, ScreenSize.screenWidthValue, ScreenSize.screenHeightValue);
                // The end marker blinks with a period of 400 frameCounter units but stays visible
                // while key 11 or 5 is held.
                boolean blinkState = (frameCounter / 200) % 2 == 1;
                if(isKeyDown(11) || isKeyDown(5) || !blinkState)
                    meterImages.paint(graphics, 12, barX + barWidth + 1, barY, 0);
            }
            setClip(0, 0, ScreenSize.screenWidthValue, ScreenSize.screenHeightValue);
        }
    }

    /**
     * Walks nodes through +4 and each node's entries from +6 through +2 while an entry's first
     * element is 0; returns the first node holding an entry with the given value, or -1.
     */
    static int findNodeWithValue(int idx_node, int value)
    {
        for(; idx_node != -1; idx_node = objectLinksAlt[idx_node + 4])
        {
            for(int entry = objectLinksAlt[idx_node + 6]; entry != -1 && objectLinksAlt[entry] == 0;
                    entry = objectLinksAlt[entry + 2])
            {
                if(getEntryValue(entry) == value)
                    return idx_node;
            }
        }
        return -1;
    }




    /**
     * Chooses the horizontal camera target by leftLockMode; only the drag branch with nonzero
     * velocity moves cameraX2 itself.
     */
    static void updateCameraX()
    {
        if(bonusIndex == 1 && dragAxisLock == -1)
        {
            if(horizontalDragVelocity != 0)
                cameraX2 += horizontalDragVelocity * frameTime / 1000;
            else
                cameraX = toFixed(mapWidthTiles) - toFixed(getScreenWidth() / 2);
        } else
        if(leftLockMode == 7 || leftLockMode == 8)
        {
            if(leftLockMode == 7)
                cameraX = focusSprite.posX - toFixed(focusBounds[0]);
            else
                cameraX = focusSprite.posX - toFixed(focusBounds[0] + focusBounds[2]);
        } else
        if(leftLockMode == 3)
        {
            // Mode 3 centres on a sprite whose velocity is under one whole unit, and otherwise
            // puts it at the trailing side of the focus box, leaving room ahead.
            if(toInt(focusSprite.velX) == 0)
            {
                cameraX = focusSprite.posX - toFixed(focusBounds[0] + focusBounds[2] / 2);
                return;
            }
            int posY = focusSprite.velX < 0 ? -1 : 1;
            if(posY > 0)
                cameraX = focusSprite.posX - toFixed(focusBounds[0]);
            else
                cameraX = focusSprite.posX - toFixed(focusBounds[0] + focusBounds[2]);
        } else
        if(leftLockMode == 2)
        {
            // Mode 2 keeps the previous target while the sprite is still, so the camera stays
            // where it was.
            if(toInt(focusSprite.velX) != 0)
            {
                int val_y = focusSprite.velX < 0 ? -1 : 1;
                if(val_y > 0)
                    cameraX = focusSprite.posX - toFixed(focusBounds[0]);
                else
                    cameraX = focusSprite.posX - toFixed(focusBounds[0] + focusBounds[2]);
            }
        } else
        if(leftLockMode == 4)
        {
            // Mode 4 places the sprite on the leading side of the focus box, mirroring mode 2.
            if(toInt(focusSprite.velX) != 0)
            {
                int val_y = focusSprite.velX < 0 ? -1 : 1;
                if(val_y > 0)
                    cameraX = focusSprite.posX - toFixed(focusBounds[0] + focusBounds[2]);
                else
                    cameraX = focusSprite.posX - toFixed(focusBounds[0]);
            }
        } else
        if(leftLockMode == 1)
        {
            cameraX = focusSprite.posX - toFixed(focusBounds[0] + focusBounds[2] / 2);
            // Kind 7 in state 19 with a special pose is centred on getPosX() instead of posX.
            if(focusSprite.kind == 7 && focusSprite.state == 19 && focusSprite.hasSpecialPose())
                cameraX = focusSprite.getPosX() - toFixed(focusBounds[0] + focusBounds[2] / 2);
        } else if(leftLockMode == 13)
        {
            // Mode 13 first sets the target to the edge; once it is already there, the smoothed
            // camera is snapped to it too.
            if(cameraX == toFixed(mapWidthTiles))
                cameraX2 =  cameraX;
            else
                cameraX = toFixed(mapWidthTiles);
        }
    }

    /**
     * Ignores -1, so callers can pass an empty chain end unchecked; otherwise the slot goes onto
     * the free list through +2.
     */
    static void freeSlot(int idx_slot)
    {
        if(idx_slot == -1)
            return;
        unlinkSlot(idx_slot);
        slotLinks[idx_slot + 2] = freeSlotHead;
        freeSlotHead = idx_slot;
        liveSlotCount--;
    }

    /**
     * Vertical counterpart of updateCameraX, selected by scrollY and using focusBounds[1] and [3].
     */
    static void updateCameraY()
    {
        if(verticalDragState == 1 && dragAxisLock == -1)
        {
            if(verticalDragVelocity != 0)
                cameraY2 += verticalDragVelocity * frameTime / 1000;
            else
                cameraY = toFixed(mapHeightTiles) - toFixed(getScreenHeight() / 2);

        } else
        if(scrollY == 5 || scrollY == 6)
        {
            if(scrollY == 5)
                cameraY = focusSprite.posY - toFixed(focusBounds[1]);
            else
                cameraY = focusSprite.posY - toFixed(focusBounds[1] + focusBounds[3]);
        } else
        if(scrollY == 3)
        {
            if(toInt(focusSprite.velY) == 0)
            {
                cameraY = focusSprite.posY - toFixed(focusBounds[1] + focusBounds[3] / 2);
                return;
            }
            int val_y = focusSprite.velY < 0 ? -1 : 1;
            if(val_y > 0)
                cameraY = focusSprite.posY - toFixed(focusBounds[1]);
            else
                cameraY = focusSprite.posY - toFixed(focusBounds[1] + focusBounds[3]);
        } else
        if(scrollY == 2)
        {
            if(toInt(focusSprite.velY) != 0)
            {
                int val_y = focusSprite.velY < 0 ? -1 : 1;
                if(val_y > 0)
                    cameraY = focusSprite.posY - toFixed(focusBounds[1]);
                else
                    cameraY = focusSprite.posY - toFixed(focusBounds[1] + focusBounds[3]);
            }
        } else
        if(scrollY == 1)
        {
            cameraY = focusSprite.posY - toFixed(focusBounds[1] + focusBounds[3] / 2);
        } else if(scrollY == 14)
        {
            if(cameraY == toFixed(mapHeightTiles))
                cameraY2 = cameraY;
            else
                cameraY = toFixed(mapHeightTiles);
        }
    }

    /**
     * Exactly one of the two conditions holds for every listed object, so each of the first
     * collisionCount entries of spriteOrder is updated once.
     */
    static void updateCollisions(int level_index)
    {
        for(int i = 0; i < collisionCount; i++)
        {
            short col_index = spriteOrder[i];
            short rs2 = objectLinks[col_index + 8];
            short rs1 = objectLinks[col_index + 3];
            if(rs1 != 9 && rs1 != 0 || rs1 == 0 && rs2 != 8 && rs2 != 3 && rs2 != 4)
                updateObjectState(col_index, level_index);
            if(rs1 == 9 || rs1 == 0 && (rs2 == 8 || rs2 == 3 || rs2 == 4))
                updateObjectState(col_index, level_index);
        }

    }

    /**
     * Copies the value at offset state (12 or 13 from setStateIndex) into +11 for each entry of
     * the chain.
     */
    static void setNodeValue(int idx_val, int state)
    {
        for(int index = idx_val; index != -1 && objectLinksAlt[index] == 0;
                index = objectLinksAlt[index])
        {
            objectLinksAlt[index + 11] = objectLinksAlt[index + state];
            // Adding 2 before the loop update makes the update read the link at +2, the same entry
            // chain findNodeWithValue walks.
            index += 2;
        }

    }

    /**
     * Returns the earlier vertex of the first chain segment the probe hits, walking from the last
     * slot toward the first, and writes the hit point to collisionScratch[2..3]; types 3 and 4
     * never hit.
     */
    static int findFirstHit(int col_object)
    {
        short sh_temp = objectLinks[col_object + 8];
        if(sh_temp == 3 || sh_temp == 4)
            return -1;
        short last_slot = objectLinks[col_object + 11];
        int swap_temp = 0;
        int col_box_x1 = collisionScratch[4];
        int col_box_y1 = collisionScratch[5];
        int col_box_x2 = collisionScratch[6];
        int col_box_y2 = collisionScratch[7];
        sh_temp = objectLinks[col_object + 3];
        if(sh_temp == 1 || sh_temp == 5 || sh_temp == 6)
        {
            // vertical probe through the middle of the box
            col_box_x1 += col_box_x2 / 2;
            // The vertical probe runs from the box top to half its height below the bottom; e.g. y
            // 10, height 20 spans 10 to 40.
            col_box_y2 += col_box_y2 / 2 + col_box_y1;
            col_box_x2 = col_box_x1;
            // Probe types are tested in pixels, so the probe is shifted down by Precision.redBits
            // and slot points pass through toInt.
            col_box_x1 >>= GameEngine.redBits;
            col_box_x2 >>= GameEngine.redBits;
            col_box_y1 >>= GameEngine.redBits;
            col_box_y2 >>= GameEngine.redBits;
        } else if(sh_temp == 0 || sh_temp == 10)
        {
            // horizontal probe along the top of the box
            col_box_x2 += col_box_x1;
            col_box_y2 = col_box_y1;
            col_box_x1 >>= GameEngine.redBits;
            col_box_x2 >>= GameEngine.redBits;
            col_box_y1 >>= GameEngine.redBits;
            col_box_y2 >>= GameEngine.redBits;
        }
        int iterator = objectLinks[col_object + 10];
        while(iterator != last_slot)
        {
            // Each step tests the segment from the current slot to its previous slot, stopping
            // once the first slot is reached.
            int obj_index = slotLinks[iterator + 2];
            int slot_box_x1 = slotLinks[iterator + 4];
            int slot_box_y1 = slotLinks[iterator + 5];
            int slot_box_x2 = slotLinks[obj_index + 4];
            int slot_box_y2 = slotLinks[obj_index + 5];
            if(sh_temp == 1 || sh_temp == 5 || sh_temp == 6 || sh_temp == 0 || sh_temp == 10)
            {
                if(rectsOverlap(col_box_x1, col_box_y1, col_box_x2, col_box_y2, toInt(slot_box_x1),
                        toInt(slot_box_y1), toInt(slot_box_x2), toInt(slot_box_y2)) == 1)
                {
                    collisionScratch[2] = toFixed(hitX);
                    collisionScratch[3] = toFixed(hitY);
                    return obj_index;
                }
            } else if(segmentsCross(slot_box_x1, slot_box_y1, slot_box_x2, slot_box_y2, col_box_x1,
                    col_box_y1, col_box_x2, col_box_y2) != 0)
            {
                int lead_x = hitPoints[0][0];
                int lead_y = hitPoints[0][1];
                int target_x = hitPoints[1][0];
                int target_y = hitPoints[1][1];
                // The swaps make x1/y1 the larger and x2/y2 the smaller corner of the segment's
                // box.
                if(slot_box_x1 <= slot_box_x2)
                {
                    swap_temp = slot_box_x2;
                    slot_box_x2 = slot_box_x1;
                    slot_box_x1 = swap_temp;
                }
                if(slot_box_y1 <= slot_box_y2)
                {
                    swap_temp = slot_box_y2;
                    slot_box_y2 = slot_box_y1;
                    slot_box_y1 = swap_temp;
                }
                // A crossing point counts as outside when it lies beyond that box; at least one
                // point must be inside for a hit.
                boolean eligible_first = lead_x < slot_box_x2 || lead_x > slot_box_x1 || lead_y < slot_box_y2 || lead_y > slot_box_y1;
                boolean eligible_second = target_x < slot_box_x2 || target_x > slot_box_x1 || target_y < slot_box_y2 || target_y > slot_box_y1;
                // The inside point is reported, and if both are inside, the one with the smaller
                // y.
                if(!eligible_first || !eligible_second)
                {
                    if(eligible_second)
                    {
                        collisionScratch[2] = lead_x;
                        collisionScratch[3] = lead_y;
                    } else if(eligible_first)
                    {
                        collisionScratch[2] = target_x;
                        collisionScratch[3] = target_y;
                    } else
                    if(lead_y < target_y)
                    {
                        collisionScratch[2] = lead_x;
                        collisionScratch[3] = lead_y;
                    } else
                    {
                        collisionScratch[2] = target_x;
                        collisionScratch[3] = target_y;
                    }
                    return obj_index;
                }
            }
            iterator = obj_index;
        }

        return -1;
    }

    /**
     * Runs only when widgets[22] is loaded; it creates four sprites on spriteSheet with all three
     * links per slot set to -1.
     */
    public static void initActorSlots()
    {
        if(widgets[22] != null)
        {
            actorSlots = new SoundChannelManager[4];
            actorSlotLinks = new int[12];
            actorSlotCount = 0;

            for(int i = 0; i < 4; i++)
            {
                actorSlots[i] = new SoundChannelManager(spriteSheet, 0, 0);
                actorSlotLinks[i * 3 + 0] = -1;
                actorSlotLinks[i * 3 + 1] = -1;
                actorSlotLinks[i * 3 + 2] = -1;
            }

        }
    }

    /**
     * Ignores -1 and does nothing when the node is already in the requested state. Offset +5
     * selects the actor and +6 the entry.
     */
    static void setStateIndex(int idx_next_state, int non_entry_value)
    {
        if(idx_next_state == -1)
            return;
        if(objectLinksAlt[idx_next_state + 1] != non_entry_value)
        {
            SoundChannelManager obj_sprite = actorTable[objectLinksAlt[idx_next_state + 5]];
            objectLinksAlt[idx_next_state + 1] = (short) non_entry_value;
            int refer_value = objectLinksAlt[idx_next_state + 6];
            // State 0 steps the sprite back one sequence, or to 13 for entry kind 79, restores
            // value set 12 and clears all contact flags.
            if(non_entry_value == 0)
            {
                if(objectLinksAlt[refer_value + 1] == 79)
                    obj_sprite.setSequence(13, -1);
                else
                    obj_sprite.setSequence(obj_sprite.getSequence() - 1, -1);
                setNodeValue(objectLinksAlt[idx_next_state + 6], 12);
                hasGroundContact = false;
                hasWallContact = false;
                hasLadderContact = false;
            } else
            {
                // Other states step the sequence forward, or to 15 for kind 79, and apply value
                // set 13.
                if(objectLinksAlt[refer_value + 1] == 79)
                    obj_sprite.setSequence(15, -1);
                else
                    obj_sprite.setSequence(obj_sprite.getSequence() + 1, -1);
                setNodeValue(objectLinksAlt[idx_next_state + 6], 13);
                // Under state codes 6 or 10 the entry kind sets ground, wall or ladder contact;
                // under 11 kinds 74, 75 and 76 give ladderDirection 0, 1 and 2.
                if(stateCodes[objectStateIndex] == 6 || stateCodes[objectStateIndex] == 10)
                {
                    if(objectLinksAlt[refer_value + 1] == 13 || objectLinksAlt[refer_value + 1] == 14)
                        hasGroundContact = true;
                    else
                    if(objectLinksAlt[refer_value + 1] == 160 || objectLinksAlt[refer_value + 1] == 21)
                        hasWallContact = true;
                    else
                    if(objectLinksAlt[refer_value + 1] == 188 || objectLinksAlt[refer_value + 1] == 225)
                        hasLadderContact = true;
                } else if(stateCodes[objectStateIndex] == 11)
                {
                    if(objectLinksAlt[refer_value + 1] == 74)
                        ladderDirection = 0;
                    else
                    if(objectLinksAlt[refer_value + 1] == 75)
                        ladderDirection = 1;
                    else
                    if(objectLinksAlt[refer_value + 1] == 76)
                        ladderDirection = 2;
                }
            }
        }
    }


}
