package com.solsatra.android.GAND.GloftAVAT_EN;

class Actor {

    public static final int moveSpeed = GameEngine.toFixed( 10 ) ;
    public static final int attackTime = GameEngine.toFixed( 435 ) ;
    int sideSpeed ;
    int bounceCount    ;
    int animFrame2  ;
    public static int accumX , accumY ;
    public static Actor lastTarget ;
    public static boolean animDone ;

    public void runChaseState( int i )
    {
        if ( i == 0 )
        {
            if ( hasFlag( 1 ) )
            {
                stopAll() ;
                clearFlag2( 0 ) ;
            }
            sprite.setSequence( 0 , -1 ) ;
            timers[5] = 10*60 ;
            // The 600 set just above is repeated here, so coming from state 5 gives the same timer
            // as the default. Coming from state 2 starts a pause instead: flag 9 is set and the
            // timer is 0.
            if ( prevState == 5 ) {
                timers[5] = 10*60 ;
            } else if (prevState == 2) {
                timers[5] = 0 ;
                setFlag2( 9 ) ;
            }
        }
        if (i == 1) {
            if ( hasFlag( 1 ) )
            {
                stopAll() ;
                clearFlag2( 0 ) ;
            }
            if ( hasFlag( 10 ) )
            {
                clearFlag2( 10 ) ;
                setFlag2( 6 ) ;
                queueState( 9 ) ;
                return;
            }
            if ( hasFlag( 9 ) )
            {
                // During the pause, the timer drops to 0 or below within one frame, and is then
                // reloaded with 300 for the normal countdown.
                timers[5] -= GameEngine.frameTime ;
                if ( timers[5] <= 0 ) {
                    clearFlag2( 9 ) ;
                    timers[5] = 5*60 ;
                }
                return;
            }
            if ( !isPlayerAhead() ) {
                turnAround() ;
            }
            // Until the player is first seen within 300 px horizontally and under 36 px
            // vertically, the actor does nothing else. After that, timers[6] stays at 1.
            if ( timers[6] == 0 )
            {
                int dy = GameEngine.fromFixed( posY ) - GameEngine.fromFixed( GameLevel.player.posY ) ;
                if ( ( distanceToPlayerX() <= 300 ) && ( ( dy < 0 ? -dy : dy ) < 36 ) )
                {
                    timers[6] = 1 ;
                    GameLevel.player.setFlag2( 20 ) ;
                    partner = this ;
                }
                return;
            }
            if ( ( distanceToPlayerX() <= 150 ) && ( GameLevel.player.state != 36 ) && ( GameLevel.player.state != 3 ) ) {
                queueState( 5 ) ;
            }
            if ( ( distanceToPlayerX() > 390 ) && isInRange() ) {
                queueState( 8 ) ;
            }
            timers[5] -= GameEngine.frameTime ;
            if ( timers[5] <= 0 )
            {
                // When the countdown expires, there is a 70% chance of queueing state 7 and 30% of
                // queueing state 9.
                if ( GameEngine.random( 0 , 100 ) < 70 ) {
                    queueState( 7 ) ;
                } else {
                    queueState( 9 ) ;
                }
                if ( GameLevel.player.state == 3 )
                {
                    GameLevel.player.timer = 15*60 ;
                }
            }
        }
        if ( i == 3 ) {
            clearFlag2( 9 ) ;
        }
    }

    void stopAll() {
        timer2 = 0 ;
        velX = 0 ;
        velY = 0 ;
    }

    public void updateByStage( int i )
    {
        switch ( i )
        {
            case 0:
                clearFlags( this ) ;
                break;

            case 1:
                stopActor( this ) ;
                break;

            case 2:
            case 4:
            case 5:
            default:
                break;

            case 3:
                clearFlagsOnRelease( this ) ;
        }
    }

    void applyBaseSpeed() {
        if (facing == 0) {
            velX = baseSpeedX ;
            velY = sideSpeed ;
            return;
        }
        velX = -baseSpeedX ;
        velY = -sideSpeed ;
    }

    public void runDashState( int i ) {
        if ( i == 0 )
        {
            sprite.setSequence( 28 + animBase , 1 ) ;
            stopAll() ;
            setBaseSpeedX( runSpeed ) ;
            if ( !hasFlag( 1 ) ) {
                setFlag2( 0 ) ;
            }
        }
        if ( i == 1 ) {
            // Only animBase values above 1 can chain straight into state 5; anything else falls
            // back to state 9.
            if ( ( animBase > 1 ) && isPlayerAhead() && ( distanceToPlayerX() <= 150 ) )
            {
                setFlag2( 6 ) ;
                queueState( 5 ) ;
                return;
            }
            queueState( 9 ) ;
        }
    }

    int distanceToPlayerX() {
        int i = GameEngine.fromFixed( GameLevel.player.posX ) - GameEngine.fromFixed( posX ) ;
        return i < 0 ? -i : i;
    }

    /**
     * The sign here is the opposite of applyBaseSpeed: facing 0 gives a negative velX.
     */
    public void setBaseSpeedX( int i ) {
        baseSpeedX = i ;
        if (facing == 0) {
            velX = -baseSpeedX ;
            velY = -sideSpeed ;
            return;
        }
        velX = baseSpeedX ;
        velY = sideSpeed ;
    }

    public void runAttackState( int i ) {
        if ( i == 0 )
        {
            sprite.setSequence( 25 , 1 ) ;
            stopAll() ;
            setTimer( this , 500 ) ;
        }
        if ( i == 1 )
        {
            if ( ( sprite.getSequence() == 25 ) && sprite.isFinished() ) {
                sprite.setSequence( 26 , -1 ) ;
            }
            tickTimer( this ) ;
        }
        if ( i == 2 ) {
            drawSprite( this ) ;
        }
        if ( i == 3 )
        {
            if ( prevState == 10 ) {
                queueState( 9 ) ;
            }
        }
    }

    /**
     * Width and height are passed to rectsOverlap rather than right and bottom edges.
     */
    boolean overlapsPlayer() {
        int left = boundLeft ;
        int top = boundTop ;
        Actor player = GameLevel.player ;
        return GameLevel.rectsOverlap( player.boundLeft , player.boundTop , player.boundRight - player.boundLeft , player.boundBottom - player.boundTop , left , top , boundRight - boundLeft , boundBottom - boundTop );
    }

    int readActorDef( byte[] bArr , int i ) {
        kind = bArr[i + 0] ;
        dataWord = GameEngine.readShort( bArr , i + 1 ) ;
        bounceCount = -1 ;
        animFrame2 = -1 ;
        int i2 = 0 ;
        switch ( kind ) {
            case 7:
                i2 = initFromData( bArr , i ) ;
                GameLevel.player = this ;
                break;

            case 8:
                // Below tier 1, these kinds skip a fixed number of bytes instead of being parsed;
                // the returned count is the record length consumed.
                if ( tier < 1 ) {
                    i2 = 21 ;
                } else {
                    i2 = loadFromBytes( bArr , i ) ;
                }
                break;

            case 22:
                i2 = readBumper( bArr , i ) ;
                break;
            case 26:
                if ( tier < 1 ) {
                    i2 = 10 ;
                } else {
                    i2 = loadSpider( bArr , i ) ;
                }
                break;
            case 37:
                if ( tier < 1 ) {
                    i2 = 11 ;
                } else {
                    i2 = readThanator( bArr , i ) ;
                }
                break;

            case 40:
            case 41:
            case 42:
                if ( tier < 1 ) {
                    i2 = 10 ;
                } else {
                    i2 = readSoldier( bArr , i ) ;
                }
                break;

            case 46:
                i2 = readTypedEntity( bArr , i ) ;
                break;

            case 47:
                i2 = spawnAtCenter( bArr , i ) ;
                break;

            case 48:
                i2 = readPickup( bArr , i ) ;
                break;

            case 57:
                i2 = readStatic( bArr , i ) ;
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
                i2 = readSimpleEntity( bArr , i ) ;
                break;
            case 90:
                i2 = readViperwolf( bArr , i ) ;
                break;
            case 91:
                i2 = readAmp( bArr , i ) ;
                break;
            case 92:
                if ( tier < 1 ) {
                    i2 = 11 ;
                } else {
                    i2 = readFinalBoss( bArr , i ) ;
                }
                break;

            // An unknown kind consumes 0 bytes and marks the actor as invalid with -1.
            default:
                kind = -1 ;
                break;
        }
        return i2 ;
    }

    public void moveAlongPath() {
        // Bounds are looked at one frame ahead; the viewport and lunge follow whether that frame
        // has a hitbox.
        if ( sprite.getIndex() + 1 < sprite.getSequenceLength() )
        {
            computeBounds( this , sprite.getIndex() + 1 , sprite.getSequence() ) ;
            if ( ( hitBox[2] > 0 ) || ( hitBox[3] > 0 ) )
            {
                GameLevel.setViewport( 0 , 0 , 2 , 1 ) ;
                timer2 = chargeTime ;
                velX = 1 ;
            }
        } else {
            GameLevel.setViewport( 0 , 0 , 0 , 1 ) ;
            timer2 = 0 ;
        }
        if ( GameLevel.isBlocked( this ) ) {
            timer2 = 0 ;
            velX = 0 ;
        }
        if ( sprite.isFinished() ) {
            queueState( 0 ) ;
        }
    }

    public void runSeekState( int i )
    {
        if ( i == 0 )
        {
            sprite.setSequence( 0 , -1 ) ;
            int count = GameLevel.collectEntities( collisionMap , SoundChannelManager.getLayerX( 3 ) , SoundChannelManager.getLayerY( 3 ) , SoundChannelManager.getLayerX( 3 ) + ScreenSize.screenWidthValue , SoundChannelManager.getLayerY( 3 ) + ScreenSize.screenHeightValue , actorList ) ;
            int i3 = 0 ;
            // Face away from the first living type-90 actor on screen, relative to the player
            while ( true )
            {
                if ( i3 >= count ) {
                    break;
                }
                // The loop reads objectPool by index. It relies on collectEntities having filled
                // it, even though actorList is what gets passed in.
                Actor other = GameLevel.objectPool[i3] ;
                if ( ( other.kind == 90 ) && ( other.state > 0 ) && ( other != this ) )
                {
                    if ( GameLevel.player.posX > other.posX )
                    {
                        facing = 1 ;
                        sprite.setDirection( 2 ) ;
                    } else {
                        facing = 0 ;
                        sprite.setDirection( 0 ) ;
                    }
                    break;
                } else {
                    i3++;
                }
            }
            // The launch angle depends on the chosen facing, so facing must be settled by the scan
            // above before this call.
            setVelocity( facing == 1 ? leftGap : rightGap , pauseTime ) ;
        }
        if ( ( i == 1 ) && hasFlag( 1 ) ) {
            queueState( 5 ) ;
            clearFlag2( 0 ) ;
        }
    }

    public void updateWander() {
        if ( animBase == 0 )
        {
            // Bounds are checked one frame ahead so the lunge starts on the frame before the
            // hitbox appears; a zero-sized box means that frame has no attack.
            if ( sprite.getIndex() + 1 < sprite.getSequenceLength() )
            {
                computeBounds( this , sprite.getIndex() + 1 , sprite.getSequence() ) ;
                if ( ( hitBox[2] > 0 ) || ( hitBox[3] > 0 ) )
                {
                    timer2 = chargeTime ;
                    velX = 1 ;
                    // The lunge keeps its timer but gets no forward speed while flag 14 is set or
                    // an object is active.
                    if ( hasFlag( 14 ) || ( GameLevel.activeObject != -1 ) ) {
                        velX = 0 ;
                    }
                    GameLevel.setViewport( 0 , 0 , 2 , 1 ) ;
                }
            } else {
                GameLevel.setViewport( 0 , 0 , 0 , 1 ) ;
                timer2 = 0 ;
            }
        }
        // This runs after the lunge setup, so a blocked actor never moves even on an attack frame.
        if ( GameLevel.isBlocked( this ) ) {
            timer2 = 0 ;
            velX = 0 ;
        }
        // A follow-up is only accepted in the second half of the current sequence. The third and
        // fourth steps also need mapIndex(3) above 0 and above 1 respectively.
        if ( ( sprite.getIndex() >= sprite.getSequenceLength() / 2 ) && ( GameEngine.isKeyPressed( 11 ) || GameEngine.isKeyPressed( 5 ) ) && ( ( animBase <= 1 ) || ( ( animBase == 2 ) && ( GameLevel.mapIndex( 3 ) > 0 ) ) || ( ( animBase == 3 ) && ( GameLevel.mapIndex( 3 ) > 1 ) ) ) )
        {
            canRespawn = true ;
        }
        if ( hasFlag( 22 ) ) {
        }
        if ( sprite.isFinished() ) {
            if ( canRespawn )
            {
                timer2 = 0 ;
                animBase++ ;
                // animBase runs 1 to 4 inside the table row; reaching 5 would read into the next
                // phase's row, so the combo ends first.
                if ( animBase >= 5 ) {
                    queueState( 0 ) ;
                    return;
                }
                // animTable holds five entries per phase, indexed from phase 3, so only phases 3
                // and 4 are valid here. For example, phase 4 with animBase 2 reads index (4-3)*5+2
                // = 7; an entry of -1 ends the combo instead of playing a sequence.
                byte b = animTable[( phase - 3 )*5 + animBase] ;
                if ( b != -1 ) {
                    sprite.setSequence( b , 1 ) ;
                } else {
                    queueState( 0 ) ;
                }
            } else {
                queueState( 0 ) ;
            }
            // Both the queued follow-up and the hit marker are reset at the end of every sequence,
            // whether the combo continued or not.
            canRespawn = false ;
            attackHit = false ;
        }
    }

    public void runHitState( int i ) {
        if ( i == 0 )
        {
            setFlag2( 4 ) ;
            sprite.setSequence( 12 , -1 ) ;
            setSpriteDirection() ;
            startSwing( hitTime ) ;
            // A claim by this actor's actionTimer is released when it is hit, so other actors can
            // take it.
            if ( claimedId == actionTimer ) {
                claimedId = -1 ;
            }
        }
        if ( i == 1 )
        {
            if ( sprite.getSequence() == 12 )
            {
                // timer2 decays by fadeSpeed scaled by the frame time in milliseconds. Once it
                // drops below zero it is clamped to 0, and the recovery sequence plays.
                timer2 -= ( GameEngine.frameTime * fadeSpeed ) / 1000;
                if ( timer2 < 0 ) {
                    timer2 = 0 ;
                    sprite.setSequence( 13 , 1 ) ;
                }
            } else {
                if ( sprite.isFinished() ) {
                    queueState( 5 ) ;
                }
            }
        }
    }

    public void onIdleAnimEnd() {
        if ( sprite.isFinished() ) {
            queueState( 0 ) ;
        }
    }

    public void applyDeathTint() {
        if ( sprite.isFinished() )
        {
            int i = GameLevel.allocEffect( boundLeft + ( ( boundRight - boundLeft ) / 2 ) , boundTop + ( ( boundBottom - boundTop ) / 2 ) ) ;
            GameLevel.setEffectParam( i , 14 , 18 ) ;
            GameLevel.setEffectParam( i , 7 , 24 ) ;
            GameLevel.setEffectParam( i , 18 , 16 ) ;
            GameLevel.setEffectParam( i , 19 , 24 ) ;
            GameLevel.setEffectParam( i , 11 , 256 ) ;
            GameLevel.setEffectParam( i , 12 , 80 ) ;
            GameLevel.setEffectParam( i , 13 , 6 ) ;
            GameLevel.setEffectParam( i , 15 , 800 ) ;
            GameLevel.setEffectParam( i , 16 , 16777215 ) ;
            GameLevel.setEffectParam( i , 17 , 177359 ) ;
            GameLevel.setEffectParam( i , 4 , 8 ) ;
            GameLevel.setEffectParam( i , 5 , 1 ) ;
            GameLevel.startEffect( i ) ;
            queueState( 0 ) ;
        }
    }

    public void onAnimDone() {
        if ( sprite.isFinished() ) {
            queueState( 0 ) ;
        }
    }

    public void updateCameraFollow() {
        if ( attached )
        {
            // posY is saved before re-attaching, so tryHit can compare the old height with the new
            // one.
            int i = posY ;
            attachToPose() ;
            // While attached, the actor's node slot 9 gains an eighth of fallSpeed each frame,
            // which acts as gravity on the attached body.
            GameLevel.nodeLinks[entityIndex + 9] += fallSpeed / 8 ;
            tryHit( i ) ;
        }
        int findNearestTarget = findNearestTarget() ;
        int aimX ;
        int aimY ;
        // This reads partner's bounds whenever debugMode is off and phase is not 1, even if
        // partner is null, so callers rely on partner being set in that case.
        if ( ( !GameLevel.debugMode && ( phase != 1 ) ) || ( ( partner != null ) && ( findNearestTarget != 0 ) && ( ( partner.kind != 26 ) || !partner.blinkOn ) ) )
        {
            aimX = GameEngine.toFixed( partner.boundLeft + ( ( partner.boundRight - partner.boundLeft ) / 2 ) ) ;
            aimY = GameEngine.toFixed( partner.boundTop + ( ( partner.boundBottom - partner.boundTop ) / 2 ) ) ;
            if ( ( aimX > posX ) && ( facing == 1 ) ) {
                turnAround() ;
            } else if ( ( aimX < posX ) && ( facing == 0 ) ) {
                turnAround() ;
            }
        } else {
            // No target: aim halfway towards the screen edge in front
            aimX = facing == 0 ? posX + ( ( GameEngine.toFixed( SoundChannelManager.getLayerX( 3 ) + GameEngine.getScreenWidth() ) - posX ) / 2 ) : posX - ( ( posX - GameEngine.toFixed( SoundChannelManager.getLayerX( 3 ) ) ) / 2 ) ;
            aimY = posY - GameEngine.toFixed( 24 ) ;
            aimY -= GameEngine.toFixed( 72 ) ;
        }
        if ( GameLevel.debugMode )
        {
            if ( ( partner != null ) && ( partner.kind == 26 ) )
            {
                targetX = partner.posX ;
                targetY = GameEngine.toFixed( ( partner.boundTop + partner.boundBottom ) / 2 ) ;
            }
            drawAimMarker( aimX , aimY ) ;
        } else {
            drawTargetSprite( aimX , aimY ) ;
        }
        if ( sprite.isFinished() ) {
            queueState( 0 ) ;
        }
    }

    public void runApproach() {
        timer2 = attackTime ;
        if ( sprite.getIndex() == sprite.getSequenceLength() - 1 )
        {
            // The approach ends when the actor is within two thirds of attackRange, when the
            // partner has flag 2 or 3, when the actor has drawn level with or passed the partner,
            // or when timers[0] goes negative.
            int dist = GameLevel.approxDistance( posX - partner.posX , posY - partner.posY ) ;
            setSpriteDirection() ;
            applyBaseSpeed() ;
            boolean approaching ;
            if (facing == 0) {
                approaching = partner.posX <= posX ;
            } else {
                approaching = partner.posX >= posX ;
            }
            boolean stuck = partner.hasFlag( 3 ) || partner.hasFlag( 2 );
            // timers[0] only counts down on the last frame of the sequence.
            timers[0] -= GameEngine.frameTime ;
            if ( ( ( dist <= ( 2 * attackRange ) / 3 ) || stuck || approaching ) || ( timers[0] < 0 ) )
            {
                velX = 0 ;
                velY = 0 ;
                queueState( 26 ) ;
            }
        }
    }

    public void onAnimEnd() {
        if ( sprite.isFinished() ) {
            queueState( 0 ) ;
        }
    }

    public void drawTargetMarker() {
        if ( ( sprite.getSequence() >= 108 ) && ( sprite.getSequence() <= 117 ) )
        {
            int layerX = SoundChannelManager.getLayerX( 3 ) ;
            int layerY = SoundChannelManager.getLayerY( 3 ) ;
            // Blink between red and white
            if ( ( GameEngine.frameCount % 10 ) < 5 ) {
                GameEngine.setColor( 16711680 ) ;
            } else {
                GameEngine.setColor( 16777215 ) ;
            }
            GameEngine.drawArc( GameEngine.fromFixed( targetX ) - layerX - 12 , GameEngine.fromFixed( targetY ) - layerY - 12 , 24 , 24 , 0 , 360 ) ;
            GameEngine.drawLine( ( GameEngine.fromFixed( targetX ) - layerX ) - 18 , GameEngine.fromFixed( targetY ) - layerY , ( GameEngine.fromFixed( targetX ) - layerX ) + 18 , GameEngine.fromFixed( targetY ) - layerY ) ;
            GameEngine.drawLine( GameEngine.fromFixed( targetX ) - layerX , ( GameEngine.fromFixed( targetY ) - layerY ) - 18 , GameEngine.fromFixed( targetX ) - layerX , ( GameEngine.fromFixed( targetY ) - layerY ) + 18 ) ;
        }
    }

    public void updatePlayerMove() {
        if ( attached )
        {
            int i = posY ;
            attachToPose() ;
            GameLevel.nodeLinks[entityIndex + 9] += fallSpeed / 8 ;
            tryHit( i ) ;
        }
        if ( ( ( sprite.getSequence() == 113 ) || ( sprite.getSequence() == 111 ) ) || ( ( ( sprite.getSequence() == 109 ) || ( sprite.getSequence() == 115 ) ) || ( sprite.getSequence() == 117 ) ) )
        {
            // A targetX or targetY below zero means the cursor is cleared; the -1 written in
            // updateAwareness marks this.
            if ( ( targetX >= 0 ) && ( targetY >= 0 ) )
            {
                drawTargetSprite( targetX , targetY ) ;
            }
            if ( sprite.isFinished() ) {
                selectAnimation( targetX , targetY ) ;
            }
        } else if ( GameEngine.isKeyPressed( 6 ) )
        {
            queueState( 0 ) ;
            GameLevel.sendKeyEvent( 0 , 6 , false , 0 ) ;
        } else if ( ( GameEngine.isKeyPressed( 11 ) || GameEngine.isKeyPressed( 5 ) ) && ( targetX >= 0 ) && ( targetY >= 0 ) )
        {
            // This advances to the following sequence number, which the aiming sequences use as
            // their fire variant.
            sprite.setSequence( sprite.getSequence() + 1 , 1 ) ;
            GameLevel.sendKeyEvent( 0 , 33 , false , 0 ) ;
        } else
        {
            int moveX = velX ;
            int moveY = velY ;
            if ( GameEngine.keyStates[4] > 0 ) {
                moveX = GameEngine.scaleInput( GameEngine.keyStates[4] , 16 ) ;
            }
            if ( GameEngine.keyStates[3] > 0 ) {
                moveX = -GameEngine.scaleInput( GameEngine.keyStates[3] , 16 ) ;
            }
            if ( GameEngine.keyStates[1] > 0 ) {
                moveY = -GameEngine.scaleInput( GameEngine.keyStates[1] , 16 ) ;
            }
            if ( GameEngine.keyStates[2] > 0 ) {
                moveY = GameEngine.scaleInput( GameEngine.keyStates[2] , 16 ) ;
            }
            // The later keys in this list override the earlier ones, so when opposite keys are
            // held together, the last one checked sets the direction.
            if ( GameEngine.keyStates[12] > 0 ) {
                moveX = GameEngine.scaleInput( GameEngine.keyStates[12] , 16 ) ;
            }
            if ( GameEngine.keyStates[10] > 0 ) {
                moveX = -GameEngine.scaleInput( GameEngine.keyStates[10] , 16 ) ;
            }
            if ( GameEngine.keyStates[8] > 0 ) {
                moveY = -GameEngine.scaleInput( GameEngine.keyStates[8] , 16 ) ;
            }
            if ( GameEngine.keyStates[14] > 0 ) {
                moveY = GameEngine.scaleInput( GameEngine.keyStates[14] , 16 ) ;
            }
            if ( ( moveX != 0 ) || ( moveY != 0 ) )
            {
                // The step is moveSpeed times the input times frameTime in milliseconds, divided
                // by 1000. The candidate cursor is measured from a point 72 px above the actor.
                int dx = targetX + ( ( ( ( moveSpeed * moveX ) * GameEngine.frameTime ) / 1000 ) - posX ) ;
                int dy = targetY + ( ( ( ( moveSpeed * moveY ) * GameEngine.frameTime ) / 1000 ) - ( posY - GameEngine.toFixed( 72 ) ) ) ;
                int angle = GameEngine.fromFixed( GameLevel.computeAngle( dx , dy ) ) ;
                // The cursor may not come too close or enter the blocked angle ranges
                boolean blocked = ( ( GameEngine.fromFixed( dx ) * GameEngine.fromFixed( dx ) ) + ( GameEngine.fromFixed( dy ) * GameEngine.fromFixed( dy ) ) ) < 50*50 || ( angle <= 224 && angle >= 160 ) || ( angle <= 98 && angle >= 30 ) ;
                if ( !blocked )
                {
                    accumX += ( ( moveSpeed * moveX ) * GameEngine.frameTime ) / 1000 ;
                    accumY += ( ( moveSpeed * moveY ) * GameEngine.frameTime ) / 1000 ;
                }
            }
            int minX = GameEngine.toFixed( SoundChannelManager.getLayerX( 3 ) ) ;
            int minY = GameEngine.toFixed( SoundChannelManager.getLayerY( 3 ) ) ;
            int maxX = GameEngine.toFixed( SoundChannelManager.getLayerX( 3 ) + GameEngine.getScreenWidth() ) ;
            int maxY = GameEngine.toFixed( SoundChannelManager.getLayerY( 3 ) + GameEngine.getScreenHeight() ) ;
            // The cursor is rebuilt from the actor position plus the accumulated offset each
            // frame, then clamped to the visible screen in fixed point.
            targetX = posX + accumX ;
            targetY = posY + accumY ;
            if ( targetX < minX ) {
                targetX = minX ;
            }
            if ( targetY < minY ) {
                targetY = minY ;
            }
            if ( targetX > maxX ) {
                targetX = maxX ;
            }
            if ( targetY > maxY ) {
                targetY = maxY ;
            }
            // When targetX equals posX, facing is left unchanged.
            if ( posX < targetX )
            {
                facing = 0 ;
                sprite.setDirection( 0 ) ;
            } else if ( posX > targetX )
            {
                facing = 1 ;
                sprite.setDirection( 2 ) ;
            }
            selectAnimation( targetX , targetY ) ;
        }
    }

    public void stopOnAnimEnd() {
        if ( sprite.isFinished() ) {
            turnAround() ;
            queueState( 0 ) ;
        }
    }

    public int findStandingType() {
        // Any interaction found maps to type 35; otherwise the result is -1.
        int x = GameLevel.findInteraction( this ) ;
        if ( x != -1 )
        {
            return 35 ;
        }
        return -1;
    }

    public void updateJumpState() {
        if ( sprite.getSequence() == 26 ) {
            if ( sprite.isFinished() )
            {
                turnAround() ;
                sprite.setSequence( 27 , -1 ) ;
                // prevY is set to match so the 96 px shift does not count as a fall.
                posY += GameEngine.toFixed( 96 ) ;
                prevY = posY ;
                runStateUpdate( this ) ;
                if ( GameLevel.isGoalTile( this ) ) {
                    queueState( 12 ) ;
                    return;
                }
                return;
            }
            return;
        }
        if ( sprite.getSequence() == 27 ) {
            if ( GameEngine.isKeyPressed( 1 ) || GameEngine.isKeyPressed( 8 ) )
            {
                clearFlag2( 8 ) ;
                setFlag2( 7 ) ;
                clearFlag2( 9 ) ;
                queueState( 14 ) ;
            } else
            {
                if ( GameEngine.isKeyPressed( 2 ) || GameEngine.isKeyPressed( 14 ) )
                {
                    velY = 0 ;
                    sprite.setSequence( 29 , -1 ) ;
                    // On dropping, the actor moves 21 px against its facing; prevX is synced so
                    // the move is not treated as travel.
                    posX += ( facing == 1 ? 1 : -1 )*GameEngine.toFixed( 21 ) ;
                    prevX = posX ;
                    clearFlag2( 9 ) ;
                    queueState( 10 ) ;
                    return;
                }
                tryLaneSwitch() ;
            }
        }
    }

    public void updateInputState() {
        int findWallY ;
        if ( GameEngine.isKeyPressed( 2 ) || GameEngine.isKeyPressed( 14 ) )
        {
            sprite.setSequence( 29 , -1 ) ;
            clearFlag2( 1 ) ;
            // This is a 171 px drop; prevY is synced for the same reason.
            posY += GameEngine.toFixed( 171 ) ;
            prevY = posY ;
            setFlag2( 0 ) ;
            queueState( 10 ) ;
        } else if ( ( ( GameEngine.isKeyPressed( 1 ) || GameEngine.isKeyPressed( 8 ) ) && ( ( findWallY = GameLevel.findWallY( this ) ) != -1 ) ) )
        {
            queueState( 46 ) ;
        }  else if ( ( ( GameEngine.isKeyPressed( 1 ) || GameEngine.isKeyPressed( 8 ) ) && GameLevel.isFreeZone( this ) ) )
        {
            queueState( 43 ) ;
        } else if ( GameEngine.isKeyDown( 4 ) || GameEngine.isKeyDown( 12 ) ||  GameEngine.isKeyDown( 3 ) || GameEngine.isKeyDown( 10 ) )
        {
            queueState( 42 ) ;
        } else if ( GameEngine.isKeyPressed( 7 ) && !GameLevel.isSolidAt( boundLeft - 1 , boundBottom ) )
        {
            facing = 1 ;
            velX = -1 ;
            sprite.setDirection( 2 ) ;
            sprite.setSequence( 133 , 1 ) ;
            queueState( 7 ) ;
        } else if ( GameEngine.isKeyPressed( 9 ) && !GameLevel.isSolidAt( boundRight + 1 , boundBottom ) )
        {
            facing = 0 ;
            velX = 1 ;
            sprite.setDirection( 0 ) ;
            sprite.setSequence( 133 , 1 ) ;
            queueState( 7 ) ;
        }
    }

    public void updateWalkInput() {
        if ( GameEngine.isKeyDown( 4 ) || GameEngine.isKeyDown( 12 ) ||  GameEngine.isKeyDown( 3 ) || GameEngine.isKeyDown( 10 ) )
        {
            if ( GameEngine.isKeyDown( 4 ) || GameEngine.isKeyDown( 12 ) )
            {
                facing = 0 ;
                GameLevel.setViewport( 9 , 0 , 7 , 5 ) ;
                velX = dashSpeed ;
            } else {
                facing = 1 ;
                GameLevel.setViewport( 9 , 0 , 8 , 5 ) ;
                velX = -dashSpeed ;
            }
            if ( GameEngine.random( 0 , 12 ) == 0 ) {
            }
            // Horizontal speed is cancelled unless there is solid ground just past the leading
            // edge at foot level.
            if ( velX > 0 ) {
                if ( !GameLevel.isSolidAt( boundRight + 1 , boundBottom ) ) {
                    velX = 0 ;
                }
            } else if ( !GameLevel.isSolidAt( boundLeft - 1 , boundBottom ) ) {
                velX = 0 ;
            }
        } else
        {
            velX = 0 ;
            queueState( 41 ) ;
        }
    }

    public void updateLockState() {
        // A pending transition freezes horizontal motion until it is applied.
        if ( nextState != -1 ) {
            velX = 0 ;
        } else if ( ( sprite.getSequence() == 129 ) && sprite.isFinished() )
        {
            sprite.setSequence( 130 , -1 ) ;
            velY = -jumpSpeed2 ;
        }
    }

    public void updateBodyPosition() {
        if ( entityIndex != -1 )
        {
            int node = GameLevel.nodeLinks[entityIndex + 0] ;
            short c = GameLevel.nodeData[node + 0] ;
            int baseX = GameEngine.toFixed( GameLevel.cellData[c + 0] ) ;
            int baseY = GameEngine.toFixed( GameLevel.cellData[c + 1] ) ;
            GameLevel.nodeLinks[entityIndex + 8] += velX ;
            GameLevel.nodeLinks[entityIndex + 9] += velY ;
            velX = 0 ;
            velY = 0 ;
            lastFacing = facing ;
            // Position is derived from the node's cell base plus its offset. Velocity is applied
            // to slots 8 and 9 and then zeroed, so it is consumed once per update.
            posX = baseX + GameLevel.nodeLinks[entityIndex + 4] ;
            posY = baseY + GameLevel.nodeLinks[entityIndex + 5] ;
            if ( active ) {
                if ( GameEngine.isKeyPressed( 11 ) || GameEngine.isKeyPressed( 5 ) )
                {
                    timers[1]++ ;
                    // Shake sideways on each press
                    if ( ( GameEngine.frameCount & 1 ) == 0 ) {
                        GameLevel.nodeLinks[entityIndex + 4] += GameEngine.toFixed( 6 ) ;
                    } else {
                        GameLevel.nodeLinks[entityIndex + 4] -= GameEngine.toFixed( 6 ) ;
                    }
                }
                // Two presses break free; timers[1] is not reset here.
                if ( timers[1] >= 2 )
                {
                    sprite.setSequence( 29 , -1 ) ;
                    updateCombatLevel( 1 ) ;
                    queueState( 10 ) ;
                }
                GameLevel.updateBannerById( 16 , ( GameEngine.fromFixed( posX ) - SoundChannelManager.getLayerX( 3 ) ) - 30 , ( GameEngine.fromFixed( posY ) - SoundChannelManager.getLayerY( 3 ) ) - 30 ) ;
            }
        }
    }

    public void enterNextMode() {
        // Level 1 switches to debugMode phase 2 unless the phase is already 4. Every other case
        // goes to phase 4, and flagDS is set from level 3 on.
        if ( ( GameLevel.currentLevel2 == 1 ) && ( phase != 4 ) )
        {
            GameLevel.debugMode = true ;
            phase = 2 ;
        } else {
            if ( GameLevel.currentLevel2 > 2 ) {
                GameLevel.flagDS = true ;
            }
            phase = 4 ;
        }
        animDone = false ;
        partner = null ;
    }

    public int findNearestTarget() {
        int[] iArr = {0, 0} ;
        int best ;
        if ( hasFlag( 20 ) )
        {
            aimAtTarget( partner , iArr ) ;
            // With flag 20 set, the current partner is kept and only re-scored, and no scan takes
            // place.
            best = iArr[1] ;
        } else {
            int fK = GameEngine.fromFixed( GameLevel.player.posX ) ;
            int fK2 = GameEngine.fromFixed( GameLevel.player.posY ) ;
            // The query covers a single point at the player's position, so only entities that
            // overlap that point are considered.
            int count = GameLevel.collectEntities( collisionMap , fK , fK2 , fK , fK2 , actorList ) ;
            best = 0 ;
            // This starts as a large positive value, so the first tied candidate with a positive
            // offset always replaces it.
            int bestOffset = 268435455 ;
            for ( int i4 = 0 ; i4 < count ; i4++ )
            {
                Actor other = GameLevel.objectPool[i4] ;
                if ( ( other != this ) && ( other.groupId == groupId ) && ( other.kind != 91 ) && aimAtTarget( other , iArr ) )
                {
                    // Prefer the higher score; on a tie, the offset closer to zero on the same side
                    if ( ( iArr[1] < 0 ? -iArr[1] : iArr[1] ) > ( best < 0 ? -best : best ) )
                    {
                        partner = other ;
                        best = iArr[1] ;
                        bestOffset = iArr[0] ;
                    } else if ( ( iArr[1] < 0 ? -iArr[1] : iArr[1] ) == ( best < 0 ? -best : best ) ) {
                        if ( ( iArr[0] < 0 ? -1 : 1 ) == ( bestOffset < 0 ? -1 : 1 ) )
                        {
                            if ( iArr[0] < bestOffset )
                            {
                                partner = other ;
                                best = iArr[1] ;
                                bestOffset = iArr[0] ;
                            }
                        } else if ( iArr[0] > bestOffset )
                        {
                            partner = other ;
                            best = iArr[1] ;
                            bestOffset = iArr[0] ;
                        }
                    }
                }
            }
            // partner is not cleared before the scan, so a partner chosen in an earlier call stays
            // when nothing new scores higher.
            if ( partner != null )
            {
                if ( partner.hasFlag( 5 ) && ( partner.tier > 0 ) && ( lastTarget != partner ) ) {
                    lastTarget = partner ;
                }
            } else {
                lastTarget = null ;
            }
        }
        return best ;
    }

    public void onSpawn() {
    }

    public void onRemove() {
    }

    public void updateAwareness() {
        if ( state == 0 || state == 5) {
            onTick() ;
            int findNearestTarget = findNearestTarget() ;

            // While in phase 2, a kind-26 partner that has just returned to state 0 from state 4
            // counts as no target.
            if ( ( phase == 2 ) && ( partner != null ) && ( partner.kind == 26 ) && ( partner.state == 0 ) && ( partner.prevState == 4 ) ) {
                findNearestTarget = 0 ;
            }
            // noTargetFound is refreshed on every tick spent in state 0 or 5.
            GameLevel.noTargetFound = findNearestTarget == 0 ;
            if ( partner != null && phase == 0  && findNearestTarget >= 2 ) {
                updateCombatLevel( findNearestTarget ) ;
            }
            // In phase 0, tryEscape runs instead, and a successful escape skips the remaining key
            // checks.
            if ( phase != 0 ) {
                if ( GameEngine.isKeyPressed( 11 ) || GameEngine.isKeyPressed( 5 ) )
                {
                    if ( GameEngine.isKeyPressed( 11 ) )
                    {
                        animId = 11 ;
                    } else {
                        animId = 5 ;
                    }
                    if ( findNearestTarget != 0 )
                    {
                        handleAlertState( findNearestTarget ) ;
                    } else if ( phase < 3 )
                    {
                        queueState( 24 ) ;
                    } else {
                        queueState( 30 ) ;
                    }
                }
                if ( ( GameLevel.debugMode ) && ( GameEngine.isKeyDown( 11 ) || GameEngine.isKeyDown( 5 ) ) ) {
                    if ( phase < 3 )
                    {
                        queueState( 24 ) ;
                    } else {
                        queueState( 30 ) ;
                    }
                }
            } else if ( tryEscape() )
            {
                return;
            }
            if ( GameEngine.isKeyPressed( 17 ) && !GameLevel.endFlag && GameLevel.player.tier > 1 && GameLevel.currentLevel2 > 2 )
            {
                queueState( 51 ) ;
            }
            // Aiming mode can be entered from level 3 on when there is no target, or at any time
            // once flagDS is set.
            if ( GameEngine.isKeyPressed( 6 ) && ( ( ( findNearestTarget == 0 && GameLevel.currentLevel2 > 2 ) || GameLevel.flagDS ) ) )
            {
                targetX = -1 ;
                targetY = -1 ;
                queueState( 32 ) ;
            }
        }
    }

    public void onTick() {

    }
}
