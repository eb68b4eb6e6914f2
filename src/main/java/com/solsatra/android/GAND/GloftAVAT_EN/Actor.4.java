package com.solsatra.android.GAND.GloftAVAT_EN;

// ================================================================
// CLASSE ACTEUR
// Représente une entité du jeu (joueur, ennemis, pièges),
// chacune pilotée par une machine à états.
// ================================================================

class Actor {

    // =========================================================
    // CHAMPS STATIQUES
    // =========================================================

    public static short[] animData;
    static int grabDistance;
    static int grabStrength;
    static int grabStrengthMax;
    static int grabTimer;
    static boolean grabLocked;

    public static final int phraseDuration = GameEngine.fromInt(225);
    public static final int decayRate = GameEngine.fromInt(300);
    public static boolean flagRL = false;

    // --- Champs d'état de l'acteur ---

    // --- État & transitions ---

    int anchorIndex;

    // --- Boîtes limites ---


    // --- État physique ---
    int prevX;

    public void onRecoverState(int event) {
        if (event == 0) {
            GameLevel.lastEvent = GameLevel.player.posX;
            GameLevel.setViewport(0, 0, 2, 0);
            clearFlag2(8);
            clearFlag2(9);

            cinematicFlag = false;

            // Coming from state 0x15 skips the key event, the cooldown and the sequence choice.
            // Only the flag and viewport reset above is kept.
            if (prevState == 0x15) {
                return;
            }
            GameLevel.sendKeyEvent(0, 0x0E, false, 0);
            moveDirection = 0;
            cooldown = 750;

            // If the actor is moving against the way it faces, it plays sequence 0x05 and sets
            // flag 7. Otherwise it faces its current direction and plays 0x0E, unless sequence
            // 0x12 is already playing.
            if ((facing == 1 && velX > 0) || (facing == 0 && velX < 0)) {
                sprite.setSequence(0x05, 1);
                setFlag2(7);
            } else {
                if (facing == 1) {
                    sprite.setDirection(2);
                } else {
                    sprite.setDirection(0);
                }
                if (sprite.getSequence() != 0x12) {
                    sprite.setSequence(0x0E, 1);
                }
            }
            clearFlag2(0);
        }
        if (event == 1) {
            updateRecovery();
        }
        if (event == 3) {
            cinematicFlag = false;
        }
    }

    // ================================================================
    // état au repos (STAND)
    // ================================================================
    public void onStandState(int event) {
        if (event == 0) {
            chargeCounter = 0;
            comboCount = 0;

            if (hasFlag(14) && anchorIndex != -1) {
                playTrailEffect();
            } else {
                GameLevel.setViewport(0, 0, 2, 1);
            }

            animFrame = 0;
            moveDirection = 0;
            clearFlag2(7);
            setFlag2(1);
            timer2 = DASH_SPEED;
            baseSpeedX = timer2;

            if (facing == 0) {
                sprite.setDirection( 0 );
            } else {
                sprite.setDirection( 2 );
            }

            // The flip check runs only when coming from states 0 or 7, not 6. Direction and base
            // speed are reapplied for all three states.
            if (prevState == 0 || prevState == 7 || prevState == 6) {
                if (prevState != 6) {
                    if (isFlipPressed()) {
                        facing ^= 1;
                    }
                }
                setSpriteDirection();
                applyBaseSpeed();
            }

            sprite.setSequence(0x07, 1);
            if (attached) {
                setFlag2(7);
            }
        }

        if (event == 1) {
            updateStand();
        }

        if (event == 3) {
            timer2 = DASH_SPEED;

            if (nextState != 0 && nextState != 6) {
                clearFlag2(1);
            }

            // un saut ou une chute depuis STAND rompt le point d'accroche
            if (attached) {
                // Only the next states 10 and 12 break the attachment. heldValue keeps the link
                // entry that was read after detaching.
                if ((nextState == 10 || nextState == 12)) {
                    attached = false;
                    GameLevel.detachEntity(entityIndex);
                    // entityIndex is still valid here and is set to -1 only after this read, so
                    // this order has to stay.
                    heldValue = GameLevel.nodeLinks[entityIndex + 0];

                    {
                        entityIndex = -1;
                        clearFlag2(7);
                    }
                }
            }
        }
    }

    // ================================================================
    // Helpers de drapeaux sur les champs entiers `flags`
    // ================================================================
    void setFlag2(int bit) {
        flags |= (1 << bit);
    }

    void clearFlag2(int bit) {
        flags &= ~(1 << bit);
    }

    boolean hasFlag(int bit) {
        return (flags & (1 << bit)) != 0;
    }


    // ================================================================
    // réapparition au point de départ
    // ================================================================
    public void handleRespawnState(int event) {
        if (event == 0) {
            if (GameLevel.currentLevel2 >= 2) {
                GameLevel.debugMode = false;
                phase = 4;
            }

            // Entering this state copies animEnd into tier.
            tier = animEnd;

            GameLevel.comboCount++;

            // réinitialiser la position au point de départ
            posX = prevX = startX;
            posY = prevY = startY;
            velY = 0;
            velX = 0;

            GameLevel.initSlots();

            facing = collideBoxFlip;
            if (facing == 0) {
                sprite.setDirection(0);
            } else {
                sprite.setDirection(2);
            }
            // The state update runs after facing is restored from collideBoxFlip, so it sees the
            // start orientation.
            runStateUpdate(this);
            if (facing == 0) {
                GameLevel.setViewport(0, 0, 7, 1);
            } else {
                GameLevel.setViewport(0, 0, 8, 1);
            }

            GameLevel.initialized = false;

            stopAll();
            moveDirection = 0;

            cooldown2 = 0;

            clearFlag2(8);
            clearFlag2(9);
            clearFlag2(10);
            clearFlag2(11);
            clearFlag2(14);
            clearFlag2(12);
            clearFlag2(13);

            GameLevel.flushFrame();

            sprite.setSequence(phase + 0, -1);

            // animData is optional and is refilled with -1 only when it is present.
            if (animData != null)     {
                GameLevel.fillShorts(animData, 0, -1, animData.length);
            }

            GameLevel.initEventTables();
            Actor s = GameLevel.player;

            partner = null;

            GameLevel.clearPending();

            entityIndex = -1;

            GameLevel.setHighlight(8, -1, false);
        }

        // Every update sets the position back to the start point and queues state 0, so this state
        // lasts one update.
        if (event == 1) {
            posX = prevX = startX;
            posY = prevY = startY;

            queueState(0);

            if (facing == 0) {
                GameLevel.setViewport(0, 0, 7, 1);
            } else {
                GameLevel.setViewport(0, 0, 8, 1);
            }

            GameLevel.flushFrame();
        }

        if (event == 3) {
            timer2 = DASH_SPEED;

            posX = prevX = startX;
            posY = prevY = startY;
            velY = 0;

            velX = 0;

            if (GameLevel.currentLevel2 >= 2) {
                GameLevel.debugMode = false;
                phase = 4;
            }

            if (facing == 0) {
                GameLevel.setViewport(0, 0, 7, 1);
            } else {
                GameLevel.setViewport(0, 0, 8, 1);
            }
        }
    }

    // ================================================================
    // retraite : recul selon l'orientation
    // ================================================================
    public void handleRetreatState(int event) {
        if (event == 0) {
        GameLevel.setViewport(0, 0, 0, 5);

            sprite.setSequence(0x1A, 1);

            clearFlag2(0);
            clearFlag2(1);

            stopAll();

            timers[0] = 800;

            // On entry the actor steps back 36 units away from where it faces, then prevX is
            // synced so no movement is counted for that jump.
            if (facing == 1) {
                posX += GameEngine.fromInt(0x24);
                GameLevel.advancePlayerTile(this);
            } else {
                posX -= GameEngine.fromInt(0x24);
                GameLevel.advancePlayerX(this);
            }

            prevX = posX;
        }
        if (event == 1) {
            updateSlide();

            // timers[0] starts at 800 and counts down by frame time. The viewport is set once it
            // goes below 0, and timers[0] stays at 0 after that.
            timers[0] -= GameEngine.frameTime;
            if (timers[0] < 0) {
                timers[0] = 0;
                GameLevel.setViewport(0, 0, 0, 5);
            }
        }
        if (event == 3) {
            setFlag2(0);

            timer2 = DASH_SPEED;
        }
    }

    // ================================================================
    // éjection après un coup
    // ================================================================
    public void handleLeapState(int event) {
        if (event == 0) {
            GameLevel.setViewport(0, 0, 4, 1);

            stopAll();

            sprite.setSequence(0x32, -1);

            // orienter selon le côté du coup
            if (hasFlag(17)) {
                facing = 0;
                sprite.setDirection( 0 );
            } else if (hasFlag(16)) {
                facing = 1;
                sprite.setDirection( 2 );
            }
            facing ^= 1;
            startSwing(phraseDuration);

            setFlag2(1);

            clearFlag2(7);
            clearFlag2(16);
            clearFlag2(17);
        }
        if (event == 1) {
            if (GameLevel.isPlayerBlocked(this)) {
                clearFlag2(1);
            }

            // décroître timer2 avec le temps écoulé
            timer2 -= ((decayRate * GameEngine.frameTime) / 1000);
            if (timer2 < 0) {
                timer2 = 0;
                queueState(0);
            }
        }
        if (event == 3) {
            velX = 0;
            velY = 0;

            timer2 = DASH_SPEED;

            facing ^= 1;
        }
    }

    public void handleChargeState(int event) {
        if (event == 0) {
        stopAll();
        // The X velocity depends on facing: offsetMidB when facing 1, jumpX otherwise. The Y
        // velocity is distLimit in both cases.
        setVelocity(facing == 1 ? offsetMidB : jumpX, distLimit);

        sprite.setSequence(0x32, -1);
        }
        if (event == 1) {
            if (hasFlag(1)) {
        queueState(3);
        }
        }
        if (event == 3) {
            velX = 0;
            velY = 0;
            timer2 = DASH_SPEED;
        }
    }

    // ================================================================
    // garde : maintenue tant que le drapeau 21 reste posé
    // ================================================================
    public void handleGuardState(int event) {
        if (event == 0) {
            setFlag2(21);
            sprite.setSequence(0x8D, -1);
            velX = 0;
        }
        if (event == 1) {
            if (hasFlag(1)) {
                stopAll();
                clearFlag2(0);
            }
            // Guard lasts only while flag 21 stays set. Clearing it from outside ends the state on
            // the next update.
            if (!hasFlag(21)) {
                queueState(0);
            }
        }
        if (event == 3) {
            velX = 0;
            velY = 0;
            timer2 = DASH_SPEED;

            clearFlag2(21);
        }
    }

    // ================================================================
    // le joueur rejoint le partenaire saisi
    // ================================================================
    public void handleGrabAssistState(int event) {
        if (event == 0) {
        stopAll();
        sprite.setSequence(0x87, -1);
        clearFlag2(1);
        clearFlag2(0);

        partner.queueState(10);

        GameLevel.setScreenSize(1, 0);
        }

        if (event == 1) {
            // attendre que le partenaire soit immobile
            if (partner.velX != 0 || partner.velY != 0) {
            return;
            }

            if (partner.facing != facing) {
            turnAround();
        }

        int[] spriteArr = GameLevel.buildObjectPolygon(partner.sprite, GameEngine.toInt(partner.posX), GameEngine.toInt(partner.posY));
        // A null box only builds a message that is discarded. The index reads that follow will
        // then throw.
        if (spriteArr == null)
            (new StringBuffer()).append("cEntity_player_State_Entity_Grab.h:39:anim = ").append(partner.sprite.getSequence()).append(" | frame = ").append(partner.sprite.getIndex()).toString();
        int spriteCx = spriteArr[4];
        int spriteCy = spriteArr[5];

        // The actor aims at the partner's center only when it is standing still, so an approach
        // already under way is not redirected.
        if (velX == 0 && velY == 0)
            aimAt(spriteCx, spriteCy, 180);

        // Once the actor reaches the partner's center it switches to state 40.
        if (moveByVelocity(spriteCx, spriteCy))
            queueState(40);
        }
    if (event == 2) {
        int camX = SoundChannelManager.cameraX(3);
        int camY = SoundChannelManager.cameraY(3);

        int[] ownBox = GameLevel.buildObjectPolygon(sprite, GameEngine.toInt(posX), GameEngine.toInt(posY));
        int ownX = ownBox[0];
        int ownY = ownBox[1];

        int[] partnerBox = GameLevel.buildObjectPolygon(partner.sprite, GameEngine.toInt(partner.posX), GameEngine.toInt(partner.posY));
        int partnerX = partnerBox[0];
        int partnerY = partnerBox[1];

        // rayon entre le joueur et le partenaire
        GameLevel.playEffect(4, ownX - camX, ownY - camY, partnerX - camX, partnerY - camY);
        }
    }

    // ================================================================
    // le joueur tient le partenaire ; la jauge monte avec les appuis
    // ================================================================
    public void handleGrabHoldState(int event) {
        if (event == 0) {
            stopAll();
            // The gauge starts at 25, which is inside the lowest quarter. Without presses it
            // reaches 0 after about 9 decay steps, roughly 1.35 s.
            grabStrength = 25;
            grabStrengthMax = 100;
            grabTimer = 0;

            sprite.setSequence(0x8C, -1);

            GameLevel.setScreenSize(1, 0);
        }
        if (event == 1) {
            // suivre le partenaire
            int[] heldBox = GameLevel.buildObjectPolygon(partner.sprite, GameEngine.toInt(partner.posX), GameEngine.toInt(partner.posY));
            int heldBoxX = heldBox[4];
            int heldBoxY = heldBox[5];

            int realX = GameEngine.fromInt(heldBoxX);
            posX = realX;
            int realY = GameEngine.fromInt(heldBoxY);
            posY = realY;

            if (GameEngine.isKeyPressed(5) || GameEngine.isKeyPressed(11)) {
                grabStrength += 7;
                grabTimer = 0;
            } else {
                grabTimer += GameEngine.frameTime;

                // la jauge baisse de 3 toutes les 150 ms sans appui
                while (grabTimer > 150) {
                    grabTimer -= 150;
                    grabStrength -= 3;
                }
            }
            // The gauge is clamped to [0, 100] before it is tested. This makes the == 100 and == 0
            // checks below reachable even when a press or the decay overshoots.
            grabStrength = grabStrength < 0 ? 0 : (grabStrength > 100 ? 100 : grabStrength);
            // The gauge splits into quarters: 0-25, 26-50, 51-75 and 76-100. Each quarter picks a
            // hold animation and stores a level from 1 to 4 in partner.timers[7].
            if (grabStrength <= 25) {
                sprite.setSequence(0x88, -1);
                partner.timers[7] = 1;
            } else if (grabStrength <= 50) {
                sprite.setSequence(0x89, -1);
                partner.timers[7] = 2;
            } else if (grabStrength <= 75) {
                sprite.setSequence(0x8A, -1);
                partner.timers[7] = 3;
            } else {
                sprite.setSequence(0x8B, -1);
                partner.timers[7] = 4;
            }
            // A full gauge releases the partner into state 3 and moves this actor to state 8. An
            // empty gauge flags the partner and moves this actor to state 37.
            if (grabStrength == 100) {
                partner.setFlag2(10);
                partner.queueState(3);
                queueState(8);
            } else if (grabStrength == 0) {
                partner.setFlag2(8);
                queueState(37);
            }
        }
        if (event == 2) {
            int camX = SoundChannelManager.cameraX( 3 );
            int camY = SoundChannelManager.cameraY( 3 );
            drawProgressBar(GameEngine.toInt(posX) - camX - 12, boundTop - camY - 96, grabStrength, grabStrengthMax);

            int[] selfBox = GameLevel.buildObjectPolygon(sprite, GameEngine.toInt(posX), GameEngine.toInt(posY));
            int selfX = selfBox[0];
            int selfY = selfBox[1];
            int selfW = selfBox[2];
            int selfH = selfBox[3];
            int[] partnerBox = GameLevel.buildObjectPolygon(partner.sprite, GameEngine.toInt(partner.posX), GameEngine.toInt(partner.posY));
            int partnerX = partnerBox[0];
            int partnerY = partnerBox[1];
            int partnerW = partnerBox[2];
            int partnerH = partnerBox[3];

            GameLevel.playEffect(4, selfX - camX, selfY - camY, partnerX - camX, partnerY - camY);

            // Entries 2 and 3 of each box are drawn as a second beam end, which gives two beams
            // between the pair.
            GameLevel.playEffect(4, selfW - camX, selfH - camY, partnerW - camX, partnerH - camY);
        }
    }

    // ================================================================
    // pas de côté selon le sol libre à droite ou à gauche
    // ================================================================
    public void handleSidestepState(int event) {
        if (event == 0) {
        chargeCounter = 0;

        sprite.setDirection( 0 );

        // The animation and viewport depend on which side has a solid tile just past the bounds at
        // boundBottom. The right side is checked first.
        if (!GameLevel.isTileFree(boundRight + 1, boundBottom)) {
        sprite.setSequence(0x7F, -1);
            GameLevel.setViewport(9, 0, 0x07, 5);
        } else if (!GameLevel.isTileFree(boundLeft - 1, boundBottom)) {
            sprite.setSequence(0x80, -1);
            GameLevel.setViewport(9, 0, 0x08, 5);
        } else {
            GameLevel.setViewport(9, 0, 0, 5);
            sprite.setSequence(0x7D, -1);
            }

            velX = 0;
        velY = 0;

        clearFlag2(0);
        clearFlag2(1);
        clearFlag2(4);
    }

        if (event == 1) {
            updateBodyPosition();
        }

        if (event == 3) {
            if (facing == 1) {
                sprite.setDirection( 2 );
            } else {
                sprite.setDirection( 0 );
            }
            setFlag2(4);
        }
    }

    // ================================================================
    // dash déclenché par appui directionnel
    // ================================================================
    public void handleDashState(int event) {
        if (event == 0) {
            // With no direction key held, entry stops and leaves the sequence and flags as they
            // were.
            if ( ! GameEngine.isKeyDown( 4 ) && ! GameEngine.isKeyDown( 12 ) &&
                 ! GameEngine.isKeyDown( 3 ) && ! GameEngine.isKeyDown( 10 ) ) {
        velX = 0;
                return;
            }
            // Right keys (4, 12) give +dashSpeed with facing 0, and left keys give -dashSpeed with
            // facing 1. If both are held, right wins.
            if (GameEngine.isKeyDown( 4 ) || GameEngine.isKeyDown( 12 )) {
                facing = 0;
                GameLevel.setViewport(9, 0, 7, 5);
                velX = dashSpeed;
            } else {
                facing = 1;
                GameLevel.setViewport(9, 0, 8, 5);
                velX = -dashSpeed;
            }

            sprite.setSequence(0x7E, -1);
            clearFlag2(4);
        }
        if (event == 1) {
        updatePlayerMove();
        }
        if (event == 3) {
            setFlag2(4);
        }
    }

    public void handleRecoilState(int event) {
        if (event == 0) {
            GameLevel.setViewport(9, 0, 0x01, 1);
            sprite.setSequence(0x84, 1);
            velY =  velX = 0;
            clearFlag2(4);
        }
        if (event == 1) {
            if (sprite.isFinished()) {
                queueState(0);
            }
        }
        if (event == 3) {
            setFlag2(0);;
            setFlag2(1);
            setFlag2(4);
            timer2 = DASH_SPEED;
        }
    }

    public void handleStunState(int event) {
        if (event == 0) {
        GameLevel.setViewport(9, 0, 0x01, 1);
            sprite.setSequence(0x83, 1);
            velY =  velX = 0;
        }
        if (event == 1) {
            if ( sprite.isFinished() ) {
                queueState( 41 );
        }
        }
        if (event == 3) {
            clearFlag2(0);
            clearFlag2(1);
        }
    }

    // ================================================================
    // traction d'un point accroché le long d'un arc
    // ================================================================
    public void handlePullState(int event) {
        if (event == 0) {
        int eid = GameLevel.nodeLinks[ grabPoint + 0 ];
        int aL = GameLevel.nodeData[ eid + 10 ];
        int bL = GameLevel.nodeData[ eid + 11 ];

        int dx = GameLevel.nodeLinks[ aL + 4 ] - GameLevel.nodeLinks[ bL + 4 ];
        int dy = GameLevel.nodeLinks[ aL + 5 ] - GameLevel.nodeLinks[ bL + 5 ];
        // The arc radius is fixed on entry as the approximate length between the two linked nodes.
        // Every later move of the point keeps it on that radius.
        grabDistance = GameLevel.approxDistance( dx, dy );

        stopAll();

        grabTimer = 0;
        grabStrength = 0;
        grabStrengthMax = 100;
        grabLocked = false;

                    GameLevel.resetArrows();

        if (facing == 0) {
            GameLevel.playEffect(0x22, GameEngine.toInt( posX ) - SoundChannelManager.cameraX( 3 ) + 120,
                                    GameEngine.toInt( posY ) - SoundChannelManager.cameraY( 3 ) - 48 );
            } else {
                    GameLevel.playEffect(0x1F, GameEngine.toInt( posX ) - SoundChannelManager.cameraX( 3 ) - 120,
                                    GameEngine.toInt( posY ) - SoundChannelManager.cameraY( 3 ) - 48 );
            }
        }
        if (event == 1) {
            if ( GameEngine.isKeyPressed( 5 ) || GameEngine.isKeyPressed( 11 ) ) {
            queueState(21);
            return;
            }
        int eid = GameLevel.nodeLinks[ grabPoint + 0 ];
        int aL = GameLevel.nodeData[ eid + 10 ];
        int bL = GameLevel.nodeData[ eid + 11 ];
            int angle = GameEngine.toInt(( GameLevel.computeAngle( GameLevel.nodeLinks[ bL + 4 ] - GameLevel.nodeLinks[ aL + 4 ],
                                    GameLevel.nodeLinks[ bL + 5 ] - GameLevel.nodeLinks[ aL + 5 ] ) ));
            // hors de l'arc du côté regardé : relâcher le point
            if ( facing == 0 && angle < 64 || facing == 1 && angle > 64 ) {
                GameLevel.nodeLinks[ grabPoint + 10 ] &= ~1;
                return;
            }
            // Bit 0 of the grab point's link word marks it as engaged. It is set again on every
            // valid frame, and exit and the timeout clear it.
            if ( ( GameLevel.nodeLinks[ grabPoint + 10 ] & 1 ) != 1 ) {
                GameLevel.nodeLinks[ grabPoint + 10 ] |= 1;
            }

            int[] ownBox = GameLevel.buildObjectPolygon(sprite, GameEngine.toInt(posX), GameEngine.toInt(posY));
            int cx = GameEngine.toInt(posX);
            int cy = GameEngine.toInt(posY);

            // If buildObjectPolygon gives no box, the actor's own rounded position is used as the
            // reference point.
            if (ownBox != null) {
            cx = ownBox[0];
            cy = ownBox[1];
            }
            int ex = GameEngine.toInt(GameLevel.nodeLinks[ grabPoint + 4 ]) + GameLevel.cellData[ grabOffsetIndex + 0 ];
            int ey = GameEngine.toInt(GameLevel.nodeLinks[ grabPoint + 5 ]) + GameLevel.cellData[ grabOffsetIndex + 1 ];

            grabTimer += GameEngine.frameTime;
            boolean dirOk = (facing == 1 && ( GameEngine.isKeyPressed( 4 ) || GameEngine.isKeyPressed( 12 ) ))
                     || (facing == 0 && ( GameEngine.isKeyPressed( 3 ) || GameEngine.isKeyPressed( 10 ) ));
            if (dirOk) {
                // A direction press adds 5 to strength only during the first 300 ms since the last
                // press, or while strength is below 20. After that, strength cannot climb further
                // through held or slow presses.
                if ( grabTimer <= 300 || grabStrength < 20 ) {
                    grabStrength = GameLevel.clamp(grabStrength + 5, 0, grabStrengthMax);
                }
                // Above 50, each press moves the point one angle step along an arc of radius
                // grabDistance around node aL. The step is +1 when facing 0 and -1 when facing 1.
                if (grabStrength > 50) {
                    if (facing == 0) ++angle; else --angle;
            GameLevel.nodeLinks[ grabPoint + 4 ] = GameEngine.toInt(grabDistance * GameEngine.sinTable(angle)) + GameLevel.nodeLinks[ aL + 4 ];
            GameLevel.nodeLinks[ grabPoint + 5 ] = GameEngine.toInt(grabDistance * GameEngine.cosTable(angle)) + GameLevel.nodeLinks[ aL + 5 ];
            // abandon hors de l'intervalle [32, 96] ou si le point dépasse le joueur
            boolean outOfRange = angle < 32 || angle > 96
                || (facing == 0 && GameEngine.toInt(GameLevel.nodeLinks[ grabPoint + 4 ]) + GameLevel.cellData[ grabOffsetIndex + 0 ] < cx)
                || (facing == 1 && GameEngine.toInt(GameLevel.nodeLinks[ grabPoint + 4 ]) + GameLevel.cellData[ grabOffsetIndex + 0 ] > cx);
            if (outOfRange) { queueState(21); return; }
                }
                grabTimer = 0;
            }
            // After more than 300 ms without a valid press, strength drops by 1 per frame, never
            // below 0. An engaged point is also unlinked and its bit 0 cleared.
            if (grabTimer > 300) {
                grabStrength--;
                if (grabStrength < 0) grabStrength = 0;
                if ( ( GameLevel.nodeLinks[ grabPoint + 10 ] & 1 ) == 1 ) {
            GameLevel.unlinkNode( GameLevel.nodeLinks[ grabPoint + 0 ] );
            GameLevel.nodeLinks[ grabPoint + 10 ] &= (~1);
            }
        }
        }
        if (event == 2) {
            int camX = SoundChannelManager.cameraX( 3 );
            int camY = SoundChannelManager.cameraY( 3 );
            int beamEndX = GameEngine.toInt(GameLevel.nodeLinks[ grabPoint + 4 ]) + GameLevel.cellData[ grabOffsetIndex + 0 ] - camX;
            int beamEndY = GameEngine.toInt(GameLevel.nodeLinks[ grabPoint + 5 ]) + GameLevel.cellData[ grabOffsetIndex + 1 ] - camY;
            drawProgressBar(GameEngine.toInt(posX) - camX - 12, boundTop - camY - 96, grabStrength, grabStrengthMax);
        int[] ownBox = GameLevel.buildObjectPolygon(sprite, GameEngine.toInt(posX), GameEngine.toInt(posY));
        int ownX = GameEngine.toInt(posX);
        int ownY = GameEngine.toInt(posY);
        if (ownBox != null) { ownX = ownBox[0]; ownY = ownBox[1]; }
            GameLevel.playEffect(4, ownX - camX, ownY - camY, beamEndX, beamEndY);
        }
        // Exit always unlinks the point and clears the engaged bit on both the grab point and
        // entityIndex. It then sets both indices to -1, so they must not be used again before a
        // new grab is set up.
        if (event == 3) {
        GameLevel.unlinkNode( GameLevel.nodeLinks[ grabPoint + 0 ] );
        GameLevel.nodeLinks[ entityIndex + 10 ] &= ~1;
        GameLevel.nodeLinks[ grabPoint + 10 ] &= ~1;
        if (facing == 0) {
            // Releases the same effect ID that entry played for this facing: 0x22 when facing 0,
            // 0x1F when facing 1. The facing must not change between entry and exit, or the other
            // ID is released.
            GameLevel.releaseBinding( 0x22 );
        } else {
                    GameLevel.releaseBinding( 0x1F );
        }
        entityIndex = -1;
        grabPoint = -1;
        grabAnim.setSequence( 0, -1 );
        GameEngine.clearFrameState();
        timer2 = DASH_SPEED;
            }
    }

    public void handleCoverState(int event) {
        if (event == 0) {
            GameLevel.setViewport(9, 0, 0, 5);
            if (facing == 1) sprite.setDirection( 2 ); else sprite.setDirection( 0 );
            sprite.setSequence(0x81, 1);
            velX =  velY = 0;
            clearFlag2(1);
            clearFlag2(4);
        }
        if (event == 1) {
            updateLockState();
        }
        if (event == 3) {
            velY = 0;
            setFlag2(4);
        }
    }

    public void handleAttackState(int event) {
        if (event == 0) enterAttack(this);
        if (event == 1) updateAttack(this);
        // With the secret flag set, state 49 is queued before the attack exit runs.
        if (event == 3) {if(GameLevel.hasSecret) queueState(49);exitAttack(this);}
    }

    public void handleRestState(int event) {
        if (event == 0) {
            velX = velY =  0;
            sprite.setSequence( 0x91, 1 );
            clearFlag2(1);
            clearFlag2(0);
            setFlag2(7);
            if ( GameLevel.fillRate == -1 ) {
                GameLevel.setViewport(0, 0, 1, 5);
            }
            timers[1] = 0;
            GameLevel.playEffect(16, GameEngine.toInt(posX) - SoundChannelManager.cameraX( 3 ) - 30,
                                    GameEngine.toInt( posY ) - SoundChannelManager.cameraY( 3 ) - 30 );

        }
        if (event == 1) {
        updateJumpState();
        }
        if (event == 3) {
            setFlag2(0);
            clearFlag2(7);
            GameLevel.releaseBinding( 0x10 );

            if (entityIndex != -1) {
                GameLevel.detachEntity(entityIndex);
                entityIndex = -1;
            }
            active = true;
        }
    }

    // ================================================================
    // un événement négatif fait d'abord se retourner l'acteur
    // ================================================================
    public void handleAlertState(int event) {
        // The sign of the event selects an extra turn. A negative event uses the same case as its
        // absolute value, but the actor turns around first.
        switch ( event < 0 ? -event : event ) {
            default: break;
            case 1:
                if (event < 0) turnAround();
                if (phase < 3) {
            queueState(24);
                } else queueState(30);
                break;
            case 2:
                if (event < 0) turnAround();
                if (phase < 3) {
            queueState(24);
                } else {
                    runStateUpdate( partner );
            // Moving to state 25 needs three things: the pointer over the partner, flag 14 clear,
            // and no active object. The vertical gap to the player must also be smaller than the
            // player's absolute height.
            if (GameLevel.isPointerInRect( partner.boundLeft, partner.boundTop, partner.boundRight, partner.boundBottom )
                    && !hasFlag( 14 ) && GameLevel.activeObject == -1) {
                // écart vertical avec le joueur inférieur à sa hauteur
                if ( ( GameEngine.toInt( partner.posY ) - GameEngine.toInt( GameLevel.player.posY ) < 0 ?
                        -( GameEngine.toInt( partner.posY ) - GameEngine.toInt( GameLevel.player.posY ) ) :
                         ( GameEngine.toInt( partner.posY ) - GameEngine.toInt( GameLevel.player.posY ) ) )
                    < ( GameLevel.player.boundBottom - GameLevel.player.boundTop < 0 ?
                       -( GameLevel.player.boundBottom - GameLevel.player.boundTop ) : GameLevel.player.boundBottom - GameLevel.player.boundTop ) ) {
                    queueState(25);
                }
            } else queueState(30);
                }
                break;
            case 3:
                if (phase < 3) {
                    if (event < 0) turnAround();
                    queueState(24);
                } else queueState(30);
                break;
        }
    }

    public void updateCombatLevel(int event) {
        // Debug mode forces phase 2. Otherwise phase becomes 4 unless the player is in state 32.
        // The sequence is refreshed only in state 0.
        if ( GameLevel.debugMode )
        {
            phase = 2;
        }
        else if ( GameLevel.player.state != 32 )
        {
        phase = 4;
        }
        if ( state == 0 )
    {
            sprite.setSequence(phase + 0, - 1 );
    }
    }

    public void handleCelebrateState(int event) {
        if (event == 0) {
            sprite.setSequence( 0xAD, 1 );
            velX = velY =  0;
            timer2 = timer =  0;
            GameLevel.releaseBinding(17);
            GameLevel.mapIndex = 0;
            GameLevel.setViewport(0, 0, 1, 1);
            setFlag2(6);
        }
        if (event == 1) {
            updateWalkInput();
        }
        if ( event == 3 ) {
            timer2 = DASH_SPEED;
            clearFlag2(6);
        }
    }

    public void handleEscapeState(int event) {
        if (event == 0) {
        if ( GameLevel.currentLevel2 == 1 ) {
                GameLevel.debugMode = false;
                phase = 4;
            } else if ( GameLevel.currentLevel2 == 2 ) {
                GameLevel.flagDS = true;
        }
        }
        if (event == 1) {
            queueState(0);
        }
        if (event == 3) {
            GameLevel.hasSecret = false;
        }
    }

    public void handleDeathSequence(int event) {
        if( event==0 ){
            sprite.setSequence(0xAD, 1);
            velX=0;
            velY=0;
            setFlag2(6);
            int center_x = GameEngine.toInt(posX);
            int center_y = GameEngine.toInt(posY);
            int total_enemy = GameLevel.collectEntities(collisionMap, center_x, center_y, center_x, center_y, actorList);
            // marquer les ennemis visibles à l'écran
            for(int idx = 0; idx < total_enemy; idx++){
                Actor enemy = GameLevel.objectPool[idx];
                if(GameEngine.toInt(enemy.posX) > SoundChannelManager.cameraX( 3 ) && GameEngine.toInt(enemy.posX) < SoundChannelManager.cameraX( 3 ) + ScreenSize.screenWidthValue
                   && GameEngine.toInt(enemy.posY) > SoundChannelManager.cameraY( 3 ) && GameEngine.toInt(enemy.posY) < SoundChannelManager.cameraY( 3 ) + ScreenSize.screenHeightValue
                   && ((enemy.kind == 26 && !enemy.blinkOn || enemy.kind == 40 || enemy.kind == 41 || enemy.kind == 42 || enemy.kind == 9) )
                  ){
                    enemy.setFlag2(7);
                }
            }
            GameLevel.clearEntities();
            GameLevel.wrapFlag = true;
        }
        else if( event==1 ){
            velX=0;
            velY=0;

            final int CS_DEFEAT = 175;
            final int CS_LEVEL_FAIL = 172;
            final int failDelay = 3000;
            // The sequence runs in order: 0xAD plays once, then 175 holds for 100 ms, then 172 is
            // set with a 3000 ms timer and flagRL is set.
            switch(sprite.getSequence()){
                case 0xAD:
                    if( sprite.isFinished() ){
                        sprite.setSequence(CS_DEFEAT, (-1));
                        timers[0] = 100;
                    }
                    break;
                case CS_DEFEAT:
                    GameLevel.setMode(8);
                    timers[0]-=GameEngine.frameTime;
                    if(timers[0]<0){
                        sprite.setSequence(CS_LEVEL_FAIL, (-1));
                        flagRL = true;
                        timers[0] = failDelay;
                    }
                    break;
            }
        }
        else if( event==3 ){
            clearFlag2(6);
            if( GameLevel.currentLevel2==2 ){
                GameLevel.finishCollision();
                // The bonus is given only on level 2, and only if the escape state set flagDS
                // during that level.
                if( GameLevel.flagDS==true ){
                    GameLevel.addBonus(2);
                }
            }
        }
    }

    /**
     * Runs one state-machine event for this actor: 0 is enter, 1 is update, 2 is draw, 3 is exit.
     * Any other state value only builds a message string that is discarded, so the event is
     * silently ignored.
     */
    void dispatchState(int event) {
        // entrée=0, mise à jour=1, dessin=2, sortie=3
        int state = this.state;
        // While a transition is pending, a draw event is sent to the previous state's handler. The
        // screen keeps drawing the state that is still shown until the switch takes effect.
        if (event == 2 && hasNextState) state = this.prevState;
        switch (state) {
            case 0: handleIdleState(event); break;
            case 1: stateIdle(event); break;
            case 2: stateJump(event); break;
            case 3: stateAttack(event); break;
            case 4: stateGrab(event); break;
            case 5: onSpawnEvent(event); break;
            case 6: onRetreatEvent(event); break;
            case 7: onRenderEvent(event); break;
            case 8: onIdleEvent2(event); break;
            case 9: onSummonEvent(event); break;
            case 10: onFeedEvent(event); break;
            default:
                (new StringBuffer()).append("cEntity_trap_StateMachine.h:73:State [").append(state).append("] is undefined.").toString();
                break;
        }
    }

    public void handleIdleState(int event) {
        if (event == 0){
            // With no target, the base sequence from timers[11] is set, unless timers[11] + 3 is
            // already playing.
            if (targetIndex2 == -1) {
                if (sprite.getSequence() != timers[11] + 3)
                    sprite.setSequence(timers[11] + 0, -1);
            }
        }
        if (event == 1) {
            updateTargeting();
        }
    }
}
