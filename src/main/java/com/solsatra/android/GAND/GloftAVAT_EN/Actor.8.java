package com.solsatra.android.GAND.GloftAVAT_EN;

class Actor {
    public static int playerAnimBase;
    int health;
    boolean killCounted;
    static final int swingSpeed = GameEngine.fixedTable(135);
    public static Actor partner3;
    int hitCount;
    int targetX2;
    int targetY2;

    public void turnState(int phase)
    {
        if(phase == 0)
        {
            if(kind == 40)
            {
                sprite.setSequence(animBase + 19, 1);
            } else
            if(kind == 41)
            {
                sprite.setSequence(animBase + 24, 1);
            } else
            if(kind == 42)
            {
                sprite.setSequence(animBase + 29, 1);
            }
            if(!isPlayerAhead())
                turnAround();
            stopAll();
        }
        if(phase == 1)
        {
            if(GameLevel.isHitByPlayer(this))
            {
                clearFlag2(1);
                queueState(13);
            }
            if(sprite.isFinished())
                queueState(0);
        }
    }

    public boolean isLinkedChunkType10()
    {
        if(entityIndex == -1) 
            return false;
        int i = GameLevel.nodeLinks[entityIndex];
        return GameLevel.chains[i + 3] == 10;
    }

    public int getAnchorX()
    {
        int i = posX;
        if(entityIndex != -1)
        {
            int j = GameLevel.nodeLinks[entityIndex];
            short word0 = GameLevel.chains[j + 10];
            short word1 = GameLevel.chains[j];
            int l = GameEngine.fixedTable(GameLevel.frameSizes[word1]);
            i = GameLevel.nodeLinks[word0 + 4] + l;
        }
        return i;
    }

    public void stunnedState(int phase)
    {
        if(phase == 0)
        {
            stopAll();
            setTimer(this, 500);
        }
        if(phase == 1)
        {
            tickTimer(this);
        }
        if(phase == 2)
        {
            drawSprite(this);
        }
    }

    void drawGrabLine()
    {
        if(hasTarget)
        {
            int cx = SoundChannelManager.getLayerX(3);
            int cy = SoundChannelManager.getLayerY(3);
            int spr[] = GameLevel.findContact(sprite, GameEngine.zoneTable(posX), GameEngine.zoneTable(posY));
            if(spr != null)
            {
                int sx = spr[0] - cx;
                int sy = spr[1] - cy;
                int fx = targetX2 - cx;
                int fy = targetY2 - cy;
                GameLevel.drawTrack(4, sx, sy, fx, fy);
                grabAnim.setPosition(fx, fy);
                grabAnim.paint();
            }
        }
    }

    public void dyingState(int phase)
    {
        if(phase == 0)
        {
            if(kind == 40)
            {
                sprite.setSequence(23, 1);
            } else
            if(kind == 41)
            {
                sprite.setSequence(28, 1);
            } else
            if(kind == 42)
            {
                sprite.setSequence(33, 1);
            }
            stopAll();
            setFlag2(0);
            if(prevState != 13)
                GameLevel.enemiesDefeated++;
            onDeath(this);
        }
        if(phase == 1 && (sprite.getSequence() == 33 || sprite.getSequence() == 28 || sprite.getSequence() == 23) && sprite.isFinished())
        {
            onAnimationEnd(this);
        }
        if(phase == 2)
        {
            drawDeath(this);
        }
        if(phase == 3)
        {
            exitDeath(this);
        }
    }

    public void waitState(int phase)
    {
        if(phase == 0)
        {
            if(kind == 40)
            {
                sprite.setSequence(0, 1);
            } else
            if(kind == 41)
            {
                sprite.setSequence(8, 1);
            } else
            if(kind == 42)
            {
                sprite.setSequence(12, 1);
            }
            timers[5] = 2000;
        }
        if(phase == 1)
        {
            if(GameLevel.isHitByPlayer(this))
            {
                clearFlag2(1);
                queueState(13);
            } else
            {
                timers[5] -= GameEngine.frameTime;
                if(timers[5] <= 0 && (canAct() || kind == 41))
                {
                    if(shouldAttack())
                        beginAttack();
                    else
                        beginMove();
                }
            }
        }
    }

    boolean isWithinPartnerBounds()
    {
        if(partner3 == null) 
            return false;
        if(partner3.kind != 37) 
            return false;
        if(partner3.state != 6) 
            return false;
        return GameEngine.zoneTable(posX) >= partner3.boundLeft && GameEngine.zoneTable(posX) <= partner3.boundRight;
    }

    public void idleUpdate(int phase)
    {
        if(phase == 0)
        {
            timers[1] = initialHealth;
        }
        if(phase == 1)
        {
            updateCooldownAndRelease();
        }
        if(phase == 3)
        {
            clearFlag2(6);
        }
    }

    public void idleUpdateB(int phase)
    {
        if(phase == 0)
        {
            sprite.setSequence(timers[11] + 5, 1);
            onDeath(this);
        }
        if(phase == 1)
        {
            onAnimationEnd(this);
        }
        if(phase == 2)
        {
            drawDeath(this);
        }
        if(phase == 3)
        {
            exitDeath(this);
        }
    }

    public void broadcastAll(int phase)
    {
        if(phase == 0)
        {
            sprite.setSequence(timers[11] + 2, 1);
            targetIndex2 = -1;
            progress = 0;
            hasTarget = false;
            if(GameLevel.isInsideRect(boundLeft, boundTop, boundRight, boundBottom));
        }
        if(phase == 1)
        {
            updateChase4();
        }
        if(phase == 2 && hasTarget)
        {
            int swx = SoundChannelManager.getLayerX(3);
            int swy = SoundChannelManager.getLayerY(3);
            int i = collisionSampler.doorIds(sprite.getSequence(), sprite.getIndex());
            int k[] = collisionSampler.getFrame(i);
            if(k != null)
            {
                int sx = GameEngine.zoneTable(posX) + k[0] + collisionSampler.offsetX(sprite.getSequence(), sprite.getIndex()) - swx;
                int sy = GameEngine.zoneTable(posY) + k[1] + collisionSampler.offsetY(sprite.getSequence(), sprite.getIndex()) - swy;
                int fx = targetX2 - swx;
                int fy = targetY2 - swy;
                GameLevel.drawTrack(timers[0] != 4 ? 11 : 12, sx, sy, fx, fy);
                if(timers[0] == 4)
                {
                    collisionSampler.drawFrame(GameEngine.graphics, 24, fx, fy, 0);
                } else
                if(timers[0] == 1)
                {
                    collisionSampler.drawFrame(GameEngine.graphics, 23, fx, fy, 0);
                } else
                {
                    GameEngine.setColor(GameLevel.palette[33]);
                    GameEngine.drawArc(fx - 9, fy - 9, 18, 18, 0, 360);
                }
            }
        }
    }

    public void broadcastExceptBoss(int phase)
    {
        if(phase == 0)
        {
            active = true;
        }
        if(phase == 1)
        {
            handleHitFeedback();
        }
        if(phase == 3)
        {
            active = true;
        }
    }

    public void runChaseState(int phase)
    {
        if(phase == 0)
        {
            sprite.setSequence(timers[11] + 6, 2);
            GameLevel.player.sprite.setSequence(-1, 1);
            GameLevel.player.entityIndex = -1;
            GameLevel.player.setFlag2(15);
        }
        if(phase == 1)
        {
            handleTouchTrap();
        }
    }

    public void updateThanatorState(int phase)
    {
        if(phase == 0)
        {
            sprite.setSequence(2, 1);
            targetIndex2 = -1;
            GameLevel.player.clearFlag2(6);
        }
        if(phase == 1)
        {
            updateTrapTimers();
        }
    }

    // While a transition is pending, the exit phase (2) is routed to the previous state.
    void runSpiderState(int phase)
    {
        int sub = state;
        if(phase == 2 && hasNextState)
        {
            sub = prevState;
        }
        switch(sub)
        {
        default:
            (new StringBuffer()).append("cEntity_spider_StateMachine.h:120:State [").append(sub).append("] is undefined.").toString();
            break;

        case 0:
            runDashState(phase);
            break;

        case 1:
            commonState(phase);
            break;

        case 2:
            runAttackState(phase);
            break;

        case 3:
            chaseEntity(phase);
            break;

        case 4:
            alertNearby(phase);
            break;

        case 5:
            guardStance(phase);
            break;

        case 6:
            pounceState(phase);
            break;

        case 7:
            spiderJumpState(phase);
            break;

        case 8:
            spiderGrabState(phase);
            break;

        case 9:
            spiderRetreatState(phase);
            break;

        case 10:
            spiderRecoverState(phase);
            break;

        case 11:
            spiderChargeState(phase);
            break;

        case 12:
            spiderLandState(phase);
            break;
        }
    }

    public void runDashState(int phase)
    {
        if(phase == 0)
        {
            if(prevState == 6)
            {
                timers[4] = 2000;
            } else
            if(prevState == 5)
            {
                timers[4] = GameEngine.randomRange(4000, 6000);
            } else
            {
                timers[4] = 0;
            }
            
            stopAll();
            clearFlag2(0);
            if(sprite.getSequence() != 25)
            {
                int idle = GameEngine.randomRange(0, 3);
                sprite.setSequence(idle + 0, -1);
            }
            setFlag2(4);
            if(hasFlag(9))
            {
                clearFlag2(9);
                if(!isPlayerAhead())
                    resetTargeting();
            }
        }
        if(phase == 1)
        {
            if(sprite.getSequence() == 25)
            {
                if(sprite.isFinished())
                {
                    int idle = GameEngine.randomRange(0, 3);
                    sprite.setSequence(idle + 0, -1);
                }
            } else
            if(GameLevel.isInRange(boundLeft, boundTop, boundRight, boundBottom) && !isPlayerAhead())
            {
                resetTargeting();
                queueState(5);
            } else
            {
                timers[4] -= GameEngine.frameTime;
                if(timers[4] < 0)
                {
                    timers[4] = 0;
                    if(prevState == 6)
                        resetTargeting();
                    queueState(5);
                }
            }
        }
    }

    public void commonState(int phase)
    {
        if(phase == 0)
        {
            enterCommonState(this);
        }
        if(phase == 1)
        {
            updateCommonState(this);
        }
        if(phase == 3)
        {
            exitCommonState(this);
        }
    }

    public void runAttackState(int phase)
    {
        if(phase == 0)
        {
            if(velY != 0)
            {
                sprite.setSequence(8, -1);
            } else
            {
                sprite.setSequence(animBase + 4, 1);
            }
            stopAll();
            if(!hasFlag(1) || velY != 0)
            {
                setVelocity(facing != 1 ? angleLeft : angleRight, dashSpeed3);
                setFlag2(8);
            }
            GameLevel.player.clearFlag2(15);
            if(GameLevel.player.sprite.getSequence() == 192)
                GameLevel.player.sprite.setSequence(playerAnimBase + 0, -1);
        }
        if(phase == 1)
        {
            if(hasFlag(8))
            {
                if(hasFlag(1))
                {
                    clearFlag2(8);
                }
            } else
            if(sprite.isFinished() || sprite.getSequence() == 8 && velY == 0)
                queueState(0);
        }
        if(phase == 3)
            setFlag2(9);
    }

    public void chaseEntity(int phase)
    {
        if(phase == 0)
        {
            stopAll();
            setTimer(this, 500);
            if(!hasFlag(1))
            {
                setVelocity(facing != 1 ? angleLeft : angleRight, dashSpeed3);
                setFlag2(8);
            }
        }
        if(phase == 1)
        {
            if(hasFlag(8))
            {
                if(hasFlag(1))
                {
                    clearFlag2(8);
                    queueState(0);
                }
            } else
            {
                tickTimer(this);
            }
        }
        if(phase == 2)
            drawSprite(this);
    }

    public void alertNearby(int phase)
    {
        if(phase == 0)
        {
            sprite.setSequence(9, 1);
            if(!isPlayerAhead())
                resetTargeting();
            startSwing(-chaseSpeed2);
            setFlag2(0);
            onDeath(this);
            GameLevel.player.clearFlag2(15);
            GameLevel.sendEvent(0, 34, false, 0);
            if(GameLevel.player.sprite.getSequence() == 192)
                GameLevel.player.sprite.setSequence(playerAnimBase + 0, -1);
        }
        if(phase == 1)
        {
            if(GameLevel.isHitByPlayer(this))
            {
                clearFlag2(1);
            }
            if(sprite.getSequence() == 9)
            {
                if(sprite.isFinished())
                {
                    sprite.setSequence(10, 1);
                    stopAll();
                }
            } else
            if(sprite.getSequence() == 10 && sprite.isFinished())
            {
                onAnimationEnd(this);
            }
        }
        if(phase == 2)
        {
            drawDeath(this);
        }
        if(phase == 3)
        {
            exitDeath(this);
            setFlag2(1);
        }
    }

    public void guardStance(int phase)
    {
        if(phase == 0)
        {
            sprite.setSequence(3, -1);
            setSpriteDirection();
            startSwing(lungeSpeed);
            timers[4] = GameEngine.randomRange(4000, 6000);
            if(GameEngine.zoneTable(posX) < timers[0] && facing == 1 || GameEngine.zoneTable(posX) > timers[2] && facing == 0)
                resetTargeting();
        }
        if(phase == 1)
        {
            if(canSeePlayer())
            {
                chooseBehavior();
                if(attackMode == 1)
                {
                    queueState(7);
                } else
                if(attackMode == 2)
                {
                    queueState(6);
                } else
                if(attackMode == 3)
                {
                    queueState(11);
                }
            }
            timers[4] -= GameEngine.frameTime;
            if(timers[4] < 0)
            {
                timers[4] = 0;
                queueState(0);
            }
            if(facing == 0)
            {
                if(GameEngine.zoneTable(posX) >= timers[2])
                    resetTargeting();
            } else
            if(GameEngine.zoneTable(posX) <= timers[0])
                resetTargeting();
        }
    }

    public void pounceState(int phase)
    {
        if(phase == 0)
        {
            timer2 = retreatTime;
            baseSpeedX = 1;
            sprite.setSequence(12, -1);
            if(prevState == 10 && !isPlayerAhead())
                resetTargeting();
            setSpriteDirection();
            applyBaseSpeed();
        }
        if(phase == 1)
        {
            if(!canSeePlayer())
                queueState(0);
            if(sprite.getSequence() == 11)
            {
                timers[4] -= GameEngine.frameTime;
                if(timers[4] < 0)
                {
                    timers[4] = 0;
                    queueState(7);
                }
            } else
            {
                if(facing == 0)
                {
                    if(GameEngine.zoneTable(posX) >= timers[2])
                        attackOrRetreat();
                } else
                if(GameEngine.zoneTable(posX) <= timers[0])
                    attackOrRetreat();
                if(distanceToPlayerX() <= 150)
                    attackOrRetreat();
            }
        }
    }

    void draw()
    {
        if((flags2 & 0x800000) != 0)
            return;
        switch(kind)
        {
        default:
            renderSprite();
            break;

        case 46:
            handleSpecialA();
            break;

        case 48:
            moveStep();
            break;

        case 47:
            handleSpecialB();
            break;

        case 37:
            drawEntity();
            break;

        case 57:
            handleFinalPhase();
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
            handleGroupState();
            break;

        case 90:
            handleChase2();
            break;

        case 91:
            repositionSprite();
            break;

        case 92:
            drawFrame();
            break;

        case 22:
            handleWallHit();
            break;

        case 7:
            renderFrame();
            break;

        case 42:
        case 41:
        case 40:
            moveAndStop();
            break;

        case 8:
            renderAlternate();
            break;

        case 26:
            moveAway();
            break;
        }
    }

    public void spiderJumpState(int phase)
    {
        if(phase == 0)
        {
            stopAll();
            sprite.setSequence(14, 1);
            clearFlag2(4);
        }
        if(phase == 1)
        {
            if(sprite.getSequence() == 14)
            {
                if(GameLevel.rectsOverlap(GameLevel.player.boundLeft, GameLevel.player.boundTop, GameLevel.player.boundRight - GameLevel.player.boundLeft, GameLevel.player.boundBottom - GameLevel.player.boundTop, boundLeft, boundTop, boundRight - boundLeft, boundBottom - boundTop))
                {
                    if(!isPlayerAhead())
                    {
                        resetTargeting();    
                    }
                    queueState(8);
                } else
                if(sprite.isFinished())
                {
                    int i[] = GameLevel.findContact(sprite, GameEngine.zoneTable(posX), GameEngine.zoneTable(posY));
                    if(i != null)
                    {
                        posX = GameEngine.fixedTable(i[0]);
                        posY = GameEngine.fixedTable(i[1]);
                        sprite.setSequence(15, 1);
                        setVelocity(facing == 1 ? dashAngleFar : dashAngleNear, dashSpeed2);
                        GameLevel.sendEvent(0, 35, false, 0);
                    }
                }
            } else
            {
                boolean flag = GameLevel.rectsOverlap(GameLevel.player.boundLeft, GameLevel.player.boundTop, GameLevel.player.boundRight - GameLevel.player.boundLeft, GameLevel.player.boundBottom - GameLevel.player.boundTop, boundLeft, boundTop, boundRight - boundLeft, boundBottom - boundTop);
                int j = (velX <= 0 || GameLevel.player.posX - posX <= 0) && (velX >= 0 || GameLevel.player.posX - posX >= 0) ? 0 : 1;
                if(flag && j != 0)
                {
                    stopAll();
                    int x = facing != 1 ? GameLevel.player.boundLeft - (boundRight - boundLeft >> 1) : GameLevel.player.boundRight + (boundRight - boundLeft >> 1);
                    int y = GameLevel.player.boundBottom;
                    posX = GameEngine.fixedTable(x);
                    posY = GameEngine.fixedTable(y);
                    if(attackMode == 1)
                    {
                        sprite.setSequence(16, 1);
                        queueState(8);
                        clearFlag2(0);
                    } else
                    {
                        GameLevel.player.decrementActionTimer(1);
                        GameLevel.player.queueState(2);
                        queueState(9);
                    }
                } else 
                if(hasFlag(1))
                {
                    stopAll();
                    queueState(10);
                    clearFlag2(0);
                }
            }
        }
    }

    void renderSprite()
    {
        if(sprite != null)
        {
            sprite.paint();
        } else
        {
            collisionSampler.drawFrame(GameEngine.graphics, 0, GameEngine.zoneTable(posX - GameLevel.countH), GameEngine.zoneTable(posY - GameLevel.offsetY), 0);
        }
    }

    public void spiderGrabState(int phase)
    {
        if(phase == 0)
        {
            if(GameLevel.player.state == 4 || GameLevel.player.state == 11)
            {
                queueState(0);
                return;
            }
            int dx = GameEngine.zoneTable(GameLevel.player.posX - posX);
            int dy = GameEngine.zoneTable(GameLevel.player.posY - posY);
            if(dx * dx + dy * dy <= 150 * 150)
            {
                GameLevel.player.setFlag2(15);
                if(attackMode == 1 && cooldown2 <= 0)
                {
                    GameLevel.spawnEffect(16, -1, GameEngine.zoneTable(GameLevel.player.posX) - 0, GameEngine.zoneTable(GameLevel.player.posY) - 132, false);
                    GameLevel.player.setAnimation(192);
                }
            }
        }
        if(phase == 1)
        {
            if(GameLevel.player.state == 4)
            {
                queueState(0);
                return;
            }
            if(GameEngine.isKeyPressed(11) || GameEngine.isKeyPressed(5))
                hitCount++;
            if(sprite.isFinished() || GameLevel.player.sprite.getSequence() != 192 || cooldown2 > 0)
            {
                if(hitCount >= 2)
                {
                    queueState(9);
                    GameLevel.player.queueState(0);
                } else
                {
                    if(cooldown2 <= 0)
                    {
                        GameLevel.player.decrementActionTimer(1);
                        GameLevel.player.queueState(2);
                    }
                    queueState(9);
                }
                GameLevel.player.clearFlag2(15);
                if(attackMode == 1)
                    GameLevel.resetSlot(16);
            }
        }
        if(phase == 3)
        {
            GameLevel.player.clearFlag2(15);
        }
    }

    void updateAnimation()
    {
        if((flags2 & 0x20000000) != 0)
        {
            return;
        }
        if(sprite != null)
        {
            int i = GameEngine.frameTime;
            if(kind == 46 || kind >= 75 && kind <= 85)
            {
                if(GameLevel.frameTick != 0)
                    return;
                i = 1000 / GameSettings.volume;
            }
            if(kind == 37 && state == 10)
                i /= timers[7];
            sprite.advance(i);
        }
        if(health > 0 || state == 4)
            return;
        timer = 0;
        queueState(4);
        advanceState(this);
        if(kind == 57)
            triggerFinale();
        if(kind >= 76 && kind <= 85)
        {
            GameLevel.scrollMode++;
            killCounted = true;
        }
    }

    public void spiderRetreatState(int phase)
    {
        if(phase == 0)
        {
            if(hitCount >= 2 && prevState == 8)
            {
                sprite.setSequence(8, -1);
            } else
            {
                sprite.setSequence(0, 1);
            }
            if(hitCount != 0)
                hitCount = 0;
            
            boolean flag = GameEngine.zoneTable(posX) < timers[0];
            boolean flag2 = GameEngine.zoneTable(posX) > timers[2];
            setVelocity(!flag && !flag2 ? facing != 1 ? angleLeft : angleRight : flag ? angleRight : angleLeft, chaseSpeed2);
        }
        if(phase == 1 && hasFlag(1))
        {
            resetTargeting();
            queueState(5);
            clearFlag2(0);
        }
    }

    void followLinkedChunk()
    {
        if(entityIndex != -1)
        {
            int i = GameLevel.nodeLinks[entityIndex];
            short word0 = GameLevel.chains[i];
            int j = GameEngine.fixedTable(GameLevel.frameSizes[word0 + 0]);
            int k = GameEngine.fixedTable(GameLevel.frameSizes[word0 + 1]);
            prevX = posX;
            prevY = posY;
            posX = j + GameLevel.nodeLinks[entityIndex + 4];
            posY = k + GameLevel.nodeLinks[entityIndex + 5];
            if(attached)
                posY -= GameEngine.fixedTable(2);
            updateHitbox(this);
        }
    }

    public void spiderRecoverState(int phase)
    {
        if(phase == 0)
        {
            setFlag2(4);
            sprite.setSequence(20, -1);
            setSpriteDirection();
            startSwing(swingSpeed);
        }
        if(phase == 1)
        {
            if(sprite.getSequence() == 20)
            {
                timer2 -= recoverRate * GameEngine.frameTime / 1000;
                if(timer2 < 0)
                {
                    timer2 = 0;
                    sprite.setSequence(21, 1);
                }
            } else
            if(sprite.isFinished())
                queueState(0);
        }
    }

    void updateSpecial()
    {
        switch(kind)
        {
        case 46:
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
            updateGroupMember();
            break;

        case 47:
            updateSpecialB();
            break;

        case 48:
            updateStepper();
            break;

        case 57:
            updateFinalPhase();
            break;

        default:
            break;
        }
    }

    public void spiderLandState(int phase)
    {
        if(phase == 0)
        {
            stopAll();
            sprite.setSequence(15, 1);
        }
        if(phase == 1 && sprite.getSequence() == 15 && sprite.isFinished())
        {
            stopAll();
            if(GameLevel.rectsOverlap(GameLevel.player.boundLeft, GameLevel.player.boundTop, GameLevel.player.boundRight - GameLevel.player.boundLeft, GameLevel.player.boundBottom - GameLevel.player.boundTop, boundLeft, boundTop, boundRight - boundLeft, boundBottom - boundTop))
            {
                int x = facing != 1 ?  GameLevel.player.boundLeft + (boundLeft - boundRight >> 1) : GameLevel.player.boundRight - (boundLeft - boundRight >> 1);
                int y = GameLevel.player.boundTop;
                posX = GameEngine.fixedTable(x);
                posY = GameEngine.fixedTable(y);
                GameLevel.player.decrementActionTimer(1);
                GameLevel.player.queueState(2);
                queueState(9);
            } else
            {
                resetTargeting();
                queueState(5);
                clearFlag2(0);
            }
        }
        if(phase == 3 && nextState == 2) {
            boolean flag = GameEngine.zoneTable(posX) < timers[0];
            boolean flag2 = GameEngine.zoneTable(posX) > timers[2];
            setVelocity(!flag && !flag2 ? facing != 1 ? angleLeft : angleRight : flag ? angleRight : angleLeft, chaseSpeed2);
        }
    }

    public void spiderChargeState(int phase)
    {
        if(phase == 0)
        {
            timers[4] = 800;
            stopAll();
            sprite.setSequence(17, 1);
            GameLevel.sendEvent(0, 35, false, 0);
        }
        if(phase == 1)
        {
            if(sprite.getSequence() == 17 && sprite.isFinished())
            {
                timer2 = spitTime;
                baseSpeedX = 1;
                sprite.setSequence(18, -1);
                setSpriteDirection();
                applyBaseSpeed();
            }
            if(facing == 0)
            {
                if(GameEngine.zoneTable(posX) >= timers[2])
                {
                    queueState(12);
                    return;
                }
            } else
            if(GameEngine.zoneTable(posX) <= timers[0])
            {
                queueState(12);
                return;
            }
            boolean flag = GameLevel.rectsOverlap(GameLevel.player.boundLeft, GameLevel.player.boundTop, GameLevel.player.boundRight - GameLevel.player.boundLeft, GameLevel.player.boundBottom - GameLevel.player.boundTop, boundLeft, boundTop, boundRight - boundLeft, boundBottom - boundTop);
            int k = (velX <= 0 || GameLevel.player.posX - posX <= 0) && (velX >= 0 || GameLevel.player.posX - posX >= 0) ? 0 : 1;
            if(flag && k != 0)
                queueState(12);
        }
    }

    boolean isPlayerAhead()
    {
        boolean flag = isRightOf(GameLevel.player);
        if(flag && facing == 1 || !flag && facing == 0)
            return true;
        else
            return false;
    }

    void turnAround()
    {
        facing ^= 1;
        setSpriteDirection();
    }

    // While a transition is pending, the exit phase (2) is routed to the previous state.
    void runThanatorState(int phase)
    {
        int sub = state;
        if(phase == 2 && hasNextState)
        {
            sub = prevState;
        }
        switch(sub)
        {
        default:
            (new StringBuffer()).append("cEntity_thanator_StateMachine.h:111:State [").append(sub).append("] is undefined.").toString();
            break;

        case 0:
            thanatorIdleState(phase);
            break;

        case 1:
            thanatorCommonState(phase);
            break;

        case 2:
            thanatorHitState(phase);
            break;

        case 3:
            thanatorHurtState(phase);
            break;

        case 4:
            thanatorDeathState(phase);
            break;

        case 5:
            thanatorWalkState(phase);
            break;
            
        case 6:
            thanatorRunState(phase);
            break;
            
        case 7:
            thanatorJumpState(phase);
            break;
            
        case 8:
            thanatorGrabState(phase);
            break;
        case 9:
            thanatorRetreatState(phase);
            break;
        case 10:
            thanatorRecoverState(phase);
            break;
        }
    }
    
    void setSpriteDirection()
    {
        if(facing == 0)
            sprite.setDirection(0);
        else
            sprite.setDirection(2);
    }
}
