/*
 * Runs the per-frame behaviour of short-lived level objects such as shots, hazards and effects,
 * and adds two movement helpers. Each object is a record of int slots in cellLists, found by a
 * base offset, with its animation held in enemySprites. runBehavior picks the code for the
 * object's behaviour type. That code moves the object with stepEntity and tests it against the
 * player, other actors or pickups. A hit deals damage through decrementActionTimer, and the record
 * is freed by writing -1 to its slot 3. consumeCharge spreads an amount along a linked chain in
 * nodeLinks, and moveOnTrack snaps an actor's vertical position to the 36-pixel tile grid.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

public class GameLevel
    extends GameEngine
    implements GameListener, GameEventListener
{

    static int frameCycleTable[];
    static boolean redrawTimerA;
    static int scenePhase;
    static int sceneTimer;
    static int hudOffset;
    static boolean redrawTimerB;
    static int hudSlideX;
    static int playerAnimY;
    static int colBoxScratch[];
    static int numVisibleItems;
    /**
     * Scratch box filled by fillObjectBounds and read as left, top, right, bottom; width and
     * height are taken as right minus left and bottom minus top.
     */
    /**
     * Flat array of object records addressed as base offset plus slot. Slots 4 and 5 hold
     * fixed-point position, 8 and 9 velocity, 11 the damage amount or a packed value, 13 a mapData
     * target, and 3 is set to -1 to free the record.
     */
    /**
     * Animation per object, indexed by runBehavior's k argument, which is passed separately from
     * the record offset.
     */
    /**
     * Entries addressed as index plus slot; slot 0 is compared with a record's slot 0, slot 6 is a
     * counter and slot 14 holds behaviour bits.
     */
    /**
     * Pickup entries: slots 3 and 4 are the position, and slot 6 is the state, where 1 means it
     * can be hit and 2 means it has been hit.
     */
    /**
     * Path targets for type 2 objects: slots 3 and 4 are the target point, and slot 9 picks the
     * arrival test.
     */
    static int scrollTargetX;
    static int scrollTargetY;
    static int gameTimer;
    static boolean playerOnGround;
    static boolean keyHeld;
    static boolean upKeyReleased;
    /**
     * A value of -1 means nothing is pending.
     */
    static int scoreChangePending = -1;
    static int todoList[] = new int[7];
    static final int StarItem_Anim_ID[] = {
        18, 19
    };
    static final int CherryItem_Anim_ID[] = {
        6, 7
    };
    static int dispatchRewardKind = -1;
    static short activePickupIdx[] = new short[128];
    /**
     * Filled by collectCellData with offsets into boxShapes; only the first entries, up to the
     * count it returns, are read.
     */
    /**
     * Filled by collectEntities; only the first entries, up to the returned count, are valid for
     * the current frame.
     */
    /**
     * Slots 2 and 3 give the fixed-point reset point used when a sequence 209 shot is blocked.
     */
    public static final byte AnimTranslationList[] = {
        -1, 1, -1, -1, 3, 4, -1, 5
    };
    /**
     * Reused as an x, y, width, height scratch rectangle for the pickup hit test.
     */
    /**
     * When true, kind 26 actors never take the 999 damage from shots in type 1.
     */
    public static final byte gameConfig[];
    static final int animRemap[];
    public static final String textTable[];
    static int fadeTimer;
    /**
     * Doubled and scaled by frame time for type 11 objects while the player is dead.
     */
    static final int PLAYER_DROP_DEAD_SPEED;

    /**
     * Updates one object for one frame: i is the behaviour type, j is the record's base offset in
     * cellLists, and k is its enemySprites index. Every branch ends by either changing the
     * animation sequence or freeing the record, so a freed record must not be updated again.
     */
    static void runBehavior(int i, int j, int k)
    {
        switch(i)
        {
        case 0: // '\0'
            // Sequences 6 and 7 are in flight and sequence 8 is the ending animation.
            switch(enemySprites[k].getSequence())
            {
            case 6: // '\006'
                if(stepEntity(j, k))
                {
                    resetEffect(j);
                    enemySprites[k].setSequence(8, 1);
                    return;
                }
                if(checkPlayerZone())
                {
                    enemySprites[k].setSequence(8, 1);
                    // The player is pushed in the direction of the object's horizontal speed; a
                    // zero speed leaves player.velX as it was before the knockback scaling.
                    if(cellLists[j + 8] > 0)
                    {
                        player.velX = 1;
                        player.facing = 0;
                    } else
                    if(cellLists[j + 8] < 0)
                    {
                        player.velX = -1;
                        player.facing = 1;
                    }
                    // These are zeroed only after the push direction has been read from slot 8.
                    cellLists[j + 8] = 0;
                    cellLists[j + 9] = 0;
                    player.velX *= Actor.knockbackSpeed;
                    player.nextState = -1;
                    player.queueState(2);
                    player.decrementActionTimer(cellLists[j + 11]);
                }
                // A positive vertical speed switches sequence 6 to 7, so sequence 7 is only used
                // once the object is moving down the screen.
                if(cellLists[j + 9] > 0)
                    enemySprites[k].setSequence(7, 1);
                return;

            case 7: // '\007'
                if(stepEntity(j, k))
                {
                    resetEffect(j);
                    enemySprites[k].setSequence(8, 1);
                    return;
                }
                if(checkPlayerZone())
                {
                    enemySprites[k].setSequence(8, 1);
                    if(cellLists[j + 8] > 0)
                    {
                        player.velX = 1;
                        player.facing = 0;
                    } else
                    if(cellLists[j + 8] < 0)
                    {
                        player.velX = -1;
                        player.facing = 1;
                    }
                    cellLists[j + 8] = 0;
                    cellLists[j + 9] = 0;
                    player.velX *= Actor.knockbackSpeed;
                    player.nextState = -1;
                    player.queueState(2);
                    player.decrementActionTimer(cellLists[j + 11]);
                }
                return;

            case 8: // '\b'
                // The record stays alive until the ending animation completes, so it keeps being
                // drawn until then.
                if(enemySprites[k].isFinished())
                    cellLists[j + 3] = -1;
                break;
            }
            break;

        case 1: // '\001'
            int seq = enemySprites[k].getSequence();
            // The first list holds the flight sequences. Each has an impact sequence one higher,
            // except 209, whose impact is 178. An object in an impact sequence is freed when it
            // finishes; any other sequence is left alone.
            if(seq != 92 && seq != 100 && seq != 94 && seq != 102 && seq != 96 && seq != 104 && seq != 98 && seq != 106 && seq != 215 && seq != 213 && seq != 217 && seq != 209)
            {
                if((seq == 93 || seq == 101 || seq == 95 || seq == 103 || seq == 97 || seq == 105 || seq == 99 || seq == 107 || seq == 216 || seq == 214 || seq == 218 || seq == 178) && enemySprites[k].isFinished())
                    cellLists[j + 3] = -1;
                break;
            }
            if(stepEntity(j, k))
            {
                // A blocked 209 shot moves to counters2[2],[3], shifted 36 pixels (fixed-point)
                // toward its direction of travel, before its impact sequence 178 plays.
                if(seq == 209)
                {
                    cellLists[j + 4] = counters2[2];
                    cellLists[j + 5] = counters2[3];
                    if(cellLists[j + 8] > 0)
                        cellLists[j + 4] += GameEngine.toFixed(36);
                    else
                        cellLists[j + 4] -= GameEngine.toFixed(36);
                    cellLists[j + 8] = 0;
                    cellLists[j + 9] = 0;
                    enemySprites[k].setSequence(178, 1);
                    return;
                } else
                {
                    resetEffect(j);
                    enemySprites[k].setSequence(seq + 1, 1);
                    return;
                }
            }
            enemySprites[k].setSequence(seq, 1);
            int l = hitBox[0];
            int j1 = hitBox[1];
            // Accepts one screen beyond each side of the view at layer 3's origin. For example,
            // with screen width 240 and layer X 1000, left edges from 760 to 1480 pass; anything
            // outside starts the impact sequence.
            if(l < SoundChannelManager.getLayerX(3) - ((ScreenSize.screenWidthValue))
                || l > SoundChannelManager.getLayerX(3) + ((ScreenSize.screenWidthValue << 1))
                || j1 < SoundChannelManager.getLayerY(3) - ((ScreenSize.screenHeightValue))
                || j1 > SoundChannelManager.getLayerY(3) + ((ScreenSize.screenHeightValue << 1)))
            {
                if(seq == 209)
                    enemySprites[k].setSequence(178, 1);
                else
                    enemySprites[k].setSequence(seq + 1, 1);
            }
            int k2 = hitBox[2] - l;
            int l3 = hitBox[3] - j1;
            if(!isInsideView(l, j1))
            {
                cellLists[j + 3] = -1;
                return;
            }
            // Gathers actors near the shot's corner into objectPool; the loop below only reads the
            // j5 entries it reports.
            int j5 = collectEntities(Actor.collisionMap, l, j1, l, j1, Actor.actorList);
            for(int l6 = 0; l6 < j5; l6++)
            {
                Actor actor = objectPool[l6];
                // Skips the player, free actors (kind -1) and, for sequence 209, kind 26 actors
                // that are already in state 4.
                if(actor == player || actor.kind == -1 || seq == 209 && actor.kind == 26 && actor.state == 4)
                    continue;
                boolean flag = false;
                // For kind 26, the tested box is stretched upward by the player's height and only
                // counts when its vertical span overlaps the player's. For example, an actor from
                // 200 to 260 with a player 50 tall is tested from 150 with height 110.
                if(actor.kind == 26)
                {
                    if(actor.boundTop < player.boundBottom && actor.boundBottom > player.boundTop)
                        flag = rectsOverlap(actor.boundLeft, actor.boundTop - (player.boundBottom - player.boundTop), actor.boundRight - actor.boundLeft, (actor.boundBottom - actor.boundTop + (player.boundBottom - player.boundTop)), l, j1, k2, l3);
                } else
                {
                    flag = rectsOverlap(actor.boundLeft, actor.boundTop, actor.boundRight - actor.boundLeft, actor.boundBottom - actor.boundTop, l, j1, k2, l3);
                }
                // Actors with flag 6 are never hit; the first overlapping actor without it stops
                // the shot, and the method returns.
                if(!actor.hasFlag(6) && flag)
                {
                    cellLists[j + 8] = 0;
                    cellLists[j + 9] = 0;
                    if(seq == 209)
                        enemySprites[k].setSequence(178, 1);
                    else
                        enemySprites[k].setSequence(seq + 1, 1);
                    // The impact point's y moves to the vertical centre of the kind 26 actor.
                    if(actor.kind == 26 && actor.state != 4)
                        cellLists[j + 5] = GameEngine.toFixed(actor.boundBottom - (actor.boundBottom - actor.boundTop) / 2);
                    if(actor.state != 4)
                    {
                        actor.queueState(2);
                        if(actor.kind == 26 && !debugMode)
                        {
                            // Facing 0 goes with positive x motion in this method. A kind 26 actor
                            // takes 999 when the shot's left edge is on the half of its box it
                            // faces; otherwise it takes the slot 11 amount.
                            if(actor.facing == 0 && l > actor.boundLeft + (actor.boundRight - actor.boundLeft) / 2)
                                actor.decrementActionTimer(999);
                            else
                            if(actor.facing == 1 && l < actor.boundRight - (actor.boundRight - actor.boundLeft) / 2)
                                actor.decrementActionTimer(999);
                            else
                                actor.decrementActionTimer(cellLists[j + 11]);
                        } else
                        if(actor.kind == 40 || actor.kind == 42 || actor.kind == 41)
                        {
                            // Kinds 40 to 42 take 999 when the shot's top is above their vertical
                            // centre.
                            if(j1 < actor.boundBottom - (actor.boundBottom - actor.boundTop) / 2)
                                actor.decrementActionTimer(999);
                            else
                                actor.decrementActionTimer(cellLists[j + 11]);
                        } else
                        {
                            actor.decrementActionTimer(cellLists[j + 11]);
                        }
                    }
                    return;
                }
            }

            // With no actor hit, the shot is tested against pickups. Animation 17 of sprites[4]
            // advances one frame every 4 game frames: with 6 frames, frameCounter 30 gives 7 % 6 =
            // 1.
            ImageSet sprite = sprites[4];
            int i7 = SoundChannelManager.getLayerX(3);
            int j7 = SoundChannelManager.getLayerY(3);
            int k7 = (GameEngine.frameCount / 4) % sprite.getAnimFrameCount(17);
            int l7 = sprite.getAnimFrame(17, 0);
            int i8 = collectCellData(iconShapes, i7, j7, i7, j7, boxShapes);
            for(int j8 = 0; j8 < i8; j8++)
            {
                short word0 = visibleIndices[j8];
                if(boxShapes[word0 + 6] != 1)
                    continue;
                short word1 = boxShapes[word0 + 3];
                short word2 = boxShapes[word0 + 4];
                int k8 = sprite.getAnimFrameFlags(17, k7);
                // The frame rectangle is placed at the pickup's position, less the offset of the
                // animation's first frame, so the box matches what is drawn.
                sprite.getAnimFrameRect(17, k7, 0, rewards, k8);
                rewards[0] += word1;
                rewards[1] += word2;
                int ai[] = sprite.getFrameOffset(l7);
                if(ai != null)
                {
                    rewards[0] -= ai[0];
                    rewards[1] -= ai[1];
                }
                if(rectsOverlap(rewards[0], rewards[1], rewards[2], rewards[3], l, j1, k2, l3))
                {
                    // A hit pickup moves to state 2, fadeAlpha restarts from 0, and the shot is
                    // freed.
                    boxShapes[word0 + 6] = 2;
                    fadeAlpha = 0;
                    cellLists[j + 3] = -1;
                }
                // The loop stops at the first pickup in state 1, hit or not, so at most one pickup
                // is tested per frame.
                break;
            }

            break;

        case 3: // '\003'
            // Direction 0 is set for positive speed and 2 otherwise, including zero speed.
            if(cellLists[j + 8] > 0)
                enemySprites[k].setDirection(0);
            else
                enemySprites[k].setDirection(2);
            if(stepEntity(j, k))
            {
                resetEffect(j);
                cellLists[j + 3] = -1;
                return;
            }
            // The object is freed on touch. A player in state 4, 2 or 3 gets no reaction or
            // damage.
            if(checkPlayerZone() && !player.hasFlag(6))
            {
                cellLists[j + 3] = -1;
                if(player.state != 4 && player.state != 2 && player.state != 3)
                {
                    if(cellLists[j + 8] > 0)
                        player.facing = 0;
                    else
                    if(cellLists[j + 8] < 0)
                        player.facing = 1;
                    player.velX = 0;
                    player.nextState = -1;
                    player.queueState(2);
                    player.setFlag2(27);
                    player.decrementActionTimer(cellLists[j + 11]);
                }
            }
            break;

        case 2: // '\002'
            // Type 2 objects travel toward the mapData entry in slot 13; the position is read in
            // pixels for the bounds and arrival tests.
            int i1 = GameEngine.fromFixed(cellLists[j + 4]);
            int k1 = GameEngine.fromFixed(cellLists[j + 5]);
            fillObjectBounds(enemySprites[k], hitBox, i1, k1);
            int i3 = cellLists[j + 13];
            SoundChannelManager soundchannelmanager = enemySprites[k];
            int j3 = soundchannelmanager.getSequence();
            // When isPlayerInZone holds at sequence 0, sequence 13 starts and the touch branch is
            // skipped for this frame.
            if(i3 != -1 && isPlayerInZone() && j3 == 0)
            {
                soundchannelmanager.setSequence(13, 1);
            } else
            if(i3 != -1 && checkPlayerZone() && (j3 == 0 || j3 == 3))
            {
                if(cellLists[j + 8] > 0)
                {
                    player.velX = 1;
                    player.facing = 0;
                } else
                if(cellLists[j + 8] < 0)
                {
                    player.velX = -1;
                    player.facing = 1;
                }
                // A touch moves sequence 0 to 13 and sequence 3 to 4.
                if(j3 == 0)
                    soundchannelmanager.setSequence(13, 1);
                else
                    soundchannelmanager.setSequence(soundchannelmanager.getSequence() + 1, 1);
                player.velX *= Actor.knockbackSpeed;
                player.nextState = -1;
                player.queueState(2);
                player.setFlag2(26);
                player.velX = 0;
                player.decrementActionTimer(cellLists[j + 11]);
            }
            // Sequence 13 is followed by 14; finishing sequence 14 or 4 frees the record.
            if(soundchannelmanager.isFinished())
            {
                if(j3 == 13)
                    soundchannelmanager.setSequence(14, 1);
                else
                if(j3 == 14 || j3 == 4)
                    cellLists[j + 3] = -1;
            }
            // With no target left, the object only plays out its animation and is then freed.
            if(i3 == -1)
            {
                if(soundchannelmanager.isFinished())
                    cellLists[j + 3] = -1;
                return;
            }
            short word0 = mapData[i3 + 3];
            short word1 = mapData[i3 + 4];
            boolean flag7 = false;
            // Slot 9 picks the arrival test: 0 means y has reached or passed the target going
            // down, 1 going up, 2 means x going left, 3 going right. For example, case 0 with
            // target y 300 and y 305 counts as arrived; any other value never arrives.
            switch(mapData[i3 + 9])
            {
            default:
                break;

            case 0: // '\0'
                if(k1 >= word1)
                    flag7 = true;
                break;

            case 1: // '\001'
                if(k1 <= word1)
                    flag7 = true;
                break;

            case 2: // '\002'
                if(i1 <= word0)
                    flag7 = true;
                break;

            case 3: // '\003'
                if(i1 >= word0)
                    flag7 = true;
                break;
            }
            // Clearing slot 13 makes arrival happen only once. The position snaps to the target so
            // any overshoot is removed, and the sequence advances unless it is already 14.
            if(flag7)
            {
                cellLists[j + 13] = -1;
                if(soundchannelmanager.getSequence() == 0)
                    soundchannelmanager.setSequence(13, 1);
                else
                if(soundchannelmanager.getSequence() != 14)
                    soundchannelmanager.setSequence(soundchannelmanager.getSequence() + 1, 1);
                resetEffect(j);
                cellLists[j + 4] = GameEngine.toFixed(word0);
                cellLists[j + 5] = GameEngine.toFixed(word1);
            }
            break;

        case 4: // '\004'
            int l2 = enemySprites[k].getSequence();
            // Sequence 34 is a sliding phase, 35 a settling phase, and any other sequence is the
            // active hazard.
            if(l2 == 34)
            {
                if(cellLists[j + 8] > 0)
                    enemySprites[k].setDirection(0);
                else
                if(cellLists[j + 8] < 0)
                    enemySprites[k].setDirection(2);
                // Speed decays to 95% each frame and stops once it is at or below toFixed(16). For
                // example, 17 units becomes about 16.15 and then 15.34, stopping on the second
                // step.
                int i4 = cellLists[j + 8] * 95 / 100;
                if((i4 < 0 ? -i4 : i4) <= GameEngine.toFixed(16))
                {
                    // Slot 10 keeps the sign of travel because the velocity is zeroed here, and
                    // the later touch branch reads its push direction from it.
                    cellLists[j + 10] = cellLists[j + 8] < 0 ? -1 : 1;
                    cellLists[j + 8] = 0;
                    cellLists[j + 9] = 0;
                    enemySprites[k].setSequence(35, 1);
                } else
                {
                    cellLists[j + 8] = i4;
                    if(stepEntity(j, k))
                    {
                        cellLists[j + 10] = cellLists[j + 8] < 0 ? -1 : 1;
                        cellLists[j + 12] = 0;
                        resetEffect(j);
                        enemySprites[k].setSequence(35, 1);
                    } else
                    if(checkPlayerZone())
                    {
                        cellLists[j + 10] = cellLists[j + 8] < 0 ? -1 : 1;
                        cellLists[j + 8] = 0;
                        cellLists[j + 9] = 0;
                        enemySprites[k].setSequence(35, 1);
                    }
                }
            } else
            if(l2 == 35)
            {
                if(stepEntity(j, k))
                {
                    cellLists[j + 8] = 0;
                    cellLists[j + 9] = 0;
                    cellLists[j + 12] = 0;
                }
                if(enemySprites[k].isFinished())
                {
                    // After settling, the object switches to sprites[26] at sequence 0 and sends
                    // key event (0, 3), so later frames take the active branch.
                    ImageSet sprite1 = sprites[26];
                    enemySprites[k].reset();
                    enemySprites[k].setSource(sprite1);
                    enemySprites[k].setSequence(0, 1);
                    sendKeyEvent(0, 3, false, 0);
                }
            } else
            {
                // The touch test only runs when buildObjectPolygon returns a shape for the current
                // frame.
                if(buildObjectPolygon(enemySprites[k], GameEngine.fromFixed(cellLists[j + 4]), GameEngine.fromFixed(cellLists[j + 5])) != null)
                {
                    fillObjectBounds(enemySprites[k], hitBox, GameEngine.fromFixed(cellLists[j + 4]), GameEngine.fromFixed(cellLists[j + 5]));
                    if(checkPlayerZone() && player.state != 2 && !player.hasFlag(6))
                    {
                        int j4 = cellLists[j + 10] < 0 ? -1 : 1;
                        if(j4 > 0)
                        {
                            player.velX = 1;
                            player.facing = 0;
                        } else
                        {
                            player.velX = -1;
                            player.facing = 1;
                        }
                        player.velX = 0;
                        player.nextState = -1;
                        player.queueState(2);
                        player.setFlag2(24);
                        player.decrementActionTimer(cellLists[j + 11]);
                    }
                }
                if(enemySprites[k].isFinished())
                    cellLists[j + 3] = -1;
            }
            break;

        case 5: // '\005'
            int i2 = enemySprites[k].getSequence();
            // Sequence 1 is active; sequence 2 follows a hit and only plays out before the record
            // is freed.
            if(i2 == 1)
            {
                fillObjectBounds(enemySprites[k], hitBox, GameEngine.fromFixed(cellLists[j + 4]), GameEngine.fromFixed(cellLists[j + 5]));
                if(checkPlayerZone())
                {
                    if(cellLists[j + 8] > 0)
                    {
                        player.velX = 1;
                        player.facing = 0;
                    } else
                    if(cellLists[j + 8] < 0)
                    {
                        player.velX = -1;
                        player.facing = 1;
                    }
                    player.velX = 0;
                    player.nextState = -1;
                    player.queueState(2);
                    player.decrementActionTimer(cellLists[j + 11]);
                    enemySprites[k].setSequence(2, 1);
                }
                if(enemySprites[k].isFinished())
                    cellLists[j + 3] = -1;
            } else
            if(i2 == 2 && enemySprites[k].isFinished())
                cellLists[j + 3] = -1;
            break;

        case 6: // '\006'
            // Slot 11 packs a dataTable index with a countdown; dataTableIndex and tileLowBits
            // unpack it, and packPair writes it back.
            int j2 = dataTableIndex(cellLists[j + 11]);
            if(cellLists[j + 0] < dataTable[j2 + 0])
            {
                cellLists[j + 3] = -1;
                break;
            }
            // Bit 2 makes the object timed. For example, 120 ms left with 50 ms frames becomes 70,
            // then 20, and on the third frame -30 frees it. Without bit 2, the object lives until
            // its animation ends.
            if((dataTable[j2 + 14] & 2) != 0)
            {
                int k3 = tileLowBits(cellLists[j + 11]) - GameEngine.frameTime;
                if(k3 <= 0)
                {
                    // In both exits, the entry's slot 6 counter rises only when the record's slot
                    // 0 is strictly above the entry's slot 0.
                    if(dataTable[j2 + 0] < cellLists[j + 0])
                        dataTable[j2 + 6]++;
                    cellLists[j + 3] = -1;
                    break;
                }
                cellLists[j + 11] = packPair(j2, k3);
            } else
            if(enemySprites[k].isFinished())
            {
                if(dataTable[j2 + 0] < cellLists[j + 0])
                    dataTable[j2 + 6]++;
                cellLists[j + 3] = -1;
                break;
            }
            // Bit 1 adds gravity: fallSpeed 600 over a 40 ms frame adds 24 to the vertical speed.
            if((dataTable[j2 + 14] & 1) != 0)
                cellLists[j + 9] += (Actor.fallSpeed * GameEngine.frameTime) / 1000;
            break;

        case 7: // '\007'
        case 8: // '\b'
        case 9: // '\t'
            // Sequence 18 is the ending animation for types 7, 8 and 9.
            if(enemySprites[k].getSequence() == 18)
            {
                if(enemySprites[k].isFinished())
                    cellLists[j + 3] = -1;
                break;
            }
            if(i == 9 && tickWave(j))
                steerEnemy(j, k);
            // Bounds here are screen-relative, by subtracting layer 3's origin, so the screen test
            // uses 0,0 and the screen size.
            fillObjectBounds(enemySprites[k], hitBox, GameEngine.fromFixed(cellLists[j + 4]) - SoundChannelManager.getLayerX(3), GameEngine.fromFixed(cellLists[j + 5]) - SoundChannelManager.getLayerY(3));
            boolean flag = checkPlayerZone();
            boolean flag1 = rectsOverlap(0, 0, ScreenSize.screenWidthValue, ScreenSize.screenHeightValue, hitBox[0], hitBox[1], hitBox[2] - hitBox[0], hitBox[3] - hitBox[1]);
            // Touch damage is a fixed 10 rather than slot 11, and no damage is dealt while
            // player.hasStateFlag() holds.
            if(flag && !player.hasStateFlag())
            {
                int l4 = cellLists[j + 10] & 0xffff;
                int k6 = cellLists[j + 10] >> 16;
                enemySprites[k].setSequence(18, 1);
                cellLists[j + 8] = 0;
                cellLists[j + 9] = 0;
                player.decrementActionTimer(10);
            }
            // The object is freed as soon as its box no longer overlaps the screen.
            if(!flag1)
                cellLists[j + 3] = -1;
            break;

        case 10: // '\n'
            if(enemySprites[k].getSequence() == 18)
            {
                if(enemySprites[k].isFinished())
                    cellLists[j + 3] = -1;
                break;
            }
            if(stepEntity(j, k))
            {
                resetEffect(j);
                enemySprites[k].setSequence(18, 1);
                break;
            }
            fillObjectBounds(enemySprites[k], hitBox, GameEngine.fromFixed(cellLists[j + 4]), GameEngine.fromFixed(cellLists[j + 5]));
            int k4 = hitBox[0];
            int l5 = hitBox[1];
            int i6 = hitBox[2] - k4;
            int j6 = hitBox[3] - l5;
            // The first pass skips state 4, free actors and kind 30. runStateUpdate refreshes each
            // actor's bounds before intersects reads them.
            int i5 = collectEntities(Actor.collisionMap, k4, l5, k4, l5, Actor.actorList);
            for(int l1 = 0; l1 < i5; l1++)
            {
                Actor actor1 = objectPool[l1];
                if(actor1.state == 4 || actor1.kind == -1 || actor1.kind == 30)
                    continue;
                Actor.runStateUpdate(actor1);
                if(intersects(actor1))
                {
                    enemySprites[k].setSequence(18, 1);
                    cellLists[j + 8] = 0;
                    cellLists[j + 9] = 0;
                    actor1.decrementActionTimer(cellLists[j + 11]);
                    return;
                }
            }

            // The second pass scans the whole actor list for kind 46 and kinds 75 to 85 whose
            // timers[2] is not -1. It skips those with flag 6 and, for kinds 75 to 85, those in
            // state 4.
            for(int j9 = 0; j9 < Actor.actorCount; j9++)
            {
                Actor actor2 = Actor.actorList[j9];
                if(!((actor2.kind == 46 || actor2.kind >= 75 && actor2.kind <= 85) && actor2.timers[2] != -1 && (actor2.kind < 75 || actor2.kind > 85 || actor2.state != 4) && !actor2.hasFlag(6)))
                    continue;
                Actor.runStateUpdate(actor2);
                if(intersects(actor2))
                {
                    enemySprites[k].setSequence(18, 1);
                    cellLists[j + 8] = 0;
                    cellLists[j + 9] = 0;
                    actor2.decrementActionTimer(cellLists[j + 11]);
                    // Kinds 75 to 85 have their state set to 2 directly instead of through
                    // queueState.
                    if(actor2.kind >= 75 && actor2.kind <= 85)
                        actor2.state = 2;
                    return;
                }
            }

            // Here hitBox is in world space, so the layer origin is subtracted before the screen
            // test.
            if(!rectsOverlap(0, 0, ScreenSize.screenWidthValue, ScreenSize.screenHeightValue, hitBox[0] - SoundChannelManager.getLayerX(3), hitBox[1] - SoundChannelManager.getLayerY(3), hitBox[2] - hitBox[0], hitBox[3] - hitBox[1]))
                cellLists[j + 3] = -1;
            break;

        case 11: // '\013'
            // The object falls only while the player is dead, at twice the drop speed per second:
            // a speed of 300 gives 30 per 50 ms frame.
            if(player.hasDead())
                cellLists[j + 5] += ((PLAYER_DROP_DEAD_SPEED << 1) * GameEngine.frameTime) / 1000;
            fillObjectBounds(enemySprites[k], hitBox, GameEngine.fromFixed(cellLists[j + 4]) - SoundChannelManager.getLayerX(3), GameEngine.fromFixed(cellLists[j + 5]) - SoundChannelManager.getLayerY(3));
            // The record is freed once its top edge is below the bottom of the screen.
            if(hitBox[1] > ScreenSize.screenHeightValue)
                cellLists[j + 3] = -1;
            break;

        case 12: // '\f'
            if(enemySprites[k].isFinished())
                cellLists[j + 3] = -1;
            break;
        }
    }

    // Spreads j over the links of node i's chain, each capped at k; true once the end of the chain is reached
    static boolean consumeCharge(int i, int j)
    {
        // Per-link cap: the fixed-point length is split evenly over the gaps between nodes. For
        // example, length 90 with 4 nodes gives toFixed(90)/3. nodeData[i+5] must not be 1, since
        // that would divide by zero.
        int k = GameEngine.toFixed(nodeData[i + 4]) / (nodeData[i + 5] - 1);
        // The walk starts after the head link at nodeData[i+10]. The head's slot 3 is never
        // changed, and its slot 5 is the base of the running sums.
        int l = nodeData[i + 10];
        int i1 = nodeLinks[l + 2];
        int j1 = l;
        for(; j > 0 && i1 != -1; i1 = nodeLinks[j1 + 2])
        {
            // A link already at the cap passes the whole amount on; a link below it takes all of j
            // first.
            if(nodeLinks[i1 + 3] != k)
            {
                nodeLinks[i1 + 3] += j;
                // If the amount fits under the cap, the walk stops here, and this link's slots 5
                // and 7 are not recomputed in this call.
                if(nodeLinks[i1 + 3] <= k)
                    break;
                // Otherwise the link is clamped to the cap and j is reduced by the excess.
                j -= nodeLinks[i1 + 3] - k;
                nodeLinks[i1 + 3] = k;
            }
            // Slots 5 and 7 get the running sum, which is the previous link's slot 5 plus this
            // link's slot 3. For example, a base of 0 followed by two full links of 30 gives 30
            // and then 60.
            int k1 = nodeLinks[j1 + 5] + nodeLinks[i1 + 3];
            nodeLinks[i1 + 5] = k1;
            nodeLinks[i1 + 7] = k1;
            j1 = i1;
        }

        // Returns false when the walk stopped by the break or because j ran out before the last
        // link.
        return i1 == -1;
    }

    /**
     * Turns x, y, width, height into corners: (10, 20, 30, 40) becomes (10, 20, 40, 60).
     */
    public static boolean intersectsRect(int i, int j, int k, int l)
    {
        return isTouchInRect(i, j, i + k, j + l);
    }

    static boolean moveOnTrack(Actor actor)
    {
        // Bounds are refreshed first because the tile lookups below read them.
        Actor.runStateUpdate(actor);
        // Tiles are 36 pixels; the probe columns lie one tile beyond each side, the row is the one
        // holding the top edge, and l is the actor's height.
        int i = (actor.boundLeft / 36) - 1;
        int j = (actor.boundRight / 36) + 1;
        int k = actor.boundTop / 36;
        int l = actor.boundBottom - actor.boundTop;
        int i1;
        if(actor.facing == 0)
            i1 = tileIndexAt(j, k);
        else
            i1 = tileIndexAt(i, k);
        // For tile types 0 to 23, posY is clamped to row top plus height. For example, top 80
        // gives row 2; with height 30 the limit is 102, so posY 100 becomes 102 and the method
        // returns true.
        if(tileTypes[i1] != -1 && tileTypes[i1] < 24)
        {
            if(GameEngine.fromFixed(actor.posY) <= k * 36 + l)
            {
                actor.posY = GameEngine.toFixed(k * 36 + l);
                Actor.runStateUpdate(actor);
                return true;
            }
        } else
        if(tileTypes[i1] == -1)
        {
            if(GameEngine.fromFixed(actor.posY) <= k * 36 + l + 36)
            {
                actor.posY = GameEngine.toFixed(k * 36 + l + 36);
                Actor.runStateUpdate(actor);
                return true;
            }
        } else
        if(tileTypes[i1] > 24 && GameEngine.fromFixed(actor.posY) <= k * 36 + l + 36)
        {
            int j1;
            if(actor.facing == 0)
                j1 = tileIndexAt(j, k + 1);
            else
                j1 = tileIndexAt(i, k + 1);
            while(tileTypes[j1] == tileTypes[i1])
            {
                k++;
                if(actor.facing == 0)
                    j1 = tileIndexAt(j, k + 1);
                else
                    j1 = tileIndexAt(i, k + 1);
            }

            actor.posY = GameEngine.toFixed(k * 36 + l + 36);
        }
        // A final refresh keeps the bounds in step with any posY change; only the first two
        // branches return true.
        Actor.runStateUpdate(actor);
        return false;
    }

}
