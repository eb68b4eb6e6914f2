package com.solsatra.android.GAND.GloftAVAT_EN;

class Actor
{
    public static int pressedKey;
    public static boolean keyHeld;
    public static int moveDirection;
    public static int animId;
    static int comboCount;
    static int chargeCounter;
    static int effectId;
    static int lastDistance;
    static int lastFacing;
    static int clingTime;
    static int targetIndex;
    static int grabPoint;
    static int grabOffsetIndex;
    static int returnState;
    static int returnArg;
    static int formIndex;
    static SoundChannelManager grabAnim;
    static int cooldown2;

    /** Vertical velocity in fixed point */
    /** Vertical velocity in fixed point */
    public static final int fallSpeed = GameEngine.toFixed(1125);
    /** Vertical velocity in fixed point */
    static final int jumpX = GameEngine.toFixedAngle(135);

    int progress;
    boolean hasTarget;
    boolean attached;
    int entityIndex;
    int heldValue;
    int timer2;
    /** Direction being faced, 0 is right, 1 is left. */
    int prevY;
    /** Entity position in fixed point */
    int baseSpeedX;

    void startSwing(int framesI)
    {
        timer2 = framesI;
        baseSpeedX = 1;
        applyBaseSpeed();
    }

    /** Scans the tiles under the hit box from the facing side, stopping at the first solid one. */
    boolean hitsTerrain(int seq)
    {
        Actor player = GameLevel.player;
        // The last argument is 1 when the sprite direction is 2 and 0 otherwise, matching the
        // convention that facing 1 goes with sprite direction 2.
        collisionSampler.sample(hitBox, seq, GameEngine.toInt(posX), GameEngine.toInt(posY), sprite.getDirection() == 2 ? 1 : 0);

        int x1 = hitBox[0];
        int y1 = hitBox[1];
        int x2 = hitBox[2];
        int y2 = hitBox[3];
        int i3 = GameLevel.hintIndexFor(x1);
        int i4 = GameLevel.hintIndexForY(y1);
        int i5 = GameLevel.hintIndexFor(x2);
        int i6 = GameLevel.hintIndexForY(y2);
        int pX1 = player.boundLeft;
        int pY = player.boundTop;
        int pX2 = player.boundRight;
        int pY2 = player.boundBottom;
        int width = pX2 - pX1;
        int height = pY2 - pY;

        // Scans each tile row from the facing side toward the far edge; in each row the scan stops
        // at the first tile whose tileAt is not -1, so a tile beyond that one can never report a
        // hit.
        if (facing == 0)  {
            for(int y = i4;y <= i6;++y)
                for(int x = i3;x <= i5;++x)
                {
                    if (GameLevel.tileAt(x, y) != -1) break;

                    // Tile indices are turned back into pixel rectangles 36 wide and 36 high; this
                    // matches the 36 used for rope rows in tryGrabRope.
                    if( GameLevel.rectsOverlap(36*x, 36*y, 36, 36,
                                               pX1, pY, width, height) ){
                        return true;
                    }
                }
        }       else
        {
            // Facing left, each row is scanned from the right column index down to the left one,
            // so the first tile reached is the one on the facing side.
            for(int y = i4;y <= i6;++y)
                for(int x = i5;x >= i3;--x)
                {
                    if (GameLevel.tileAt(x, y) != -1) break;

                    if( GameLevel.rectsOverlap(36*x, 36*y, 36, 36,
                                               pX1, pY, width, height) ){
                        return true;

                    }
                }
        }
        return false;
    }

    /** Advances speedY. */
    void advanceVelocity(int scale)
    {
        // The scale is divided by 1000, so the added amount is speedScale times scale per
        // thousand; for example, speedScale 4096 and scale 250 add 1024.
        velY += (GameEngine.frameTime * scale) / 1000;
    }

    public void decrementActionTimer(int scale)
    {
        // Nothing is subtracted while the state is 4.
        if( this.state != 4 ){
            // For kind 7 the previous tier is published to GameLevel.lastItem before it is
            // decremented, and it is clamped at 0 so it never goes negative. The tier only drops
            // while the level is not loaded.
            if (kind == 7)
            {
                GameLevel.lastItem = this.tier;
                if (!GameLevel.loaded) {
                    this.tier -= scale;
                    if (this.tier < 0)
                    { this.tier = 0; }
                }
            }
            else if( this.kind != 8 && (this.kind != 47 || !GameLevel.loaded) )
            {
                this.tier -= scale;
            }
        }
    }

    void queueState(int i3)
    {
        // While cooldown2 is positive, kind 7 cannot be put into state 2.
        if ((cooldown2 > 0) && (kind == 7) && (i3 == 2))
        {
            return;
        }

        // State 2 is refused while the current state is 4, 34 or 52.
        if ((  ((i3 == 2) &&
                ((state == 4) || (state == 34) || (state == 52)))))
        {
            return;
        }

        // A queued state blocks a new request. A queued 2 can only be replaced by 1, and a queued
        // 4 or 1 cannot be replaced at all. While in state 4, only 34 gets through, except for
        // kinds 26 and 40. While kind 7 is in state 52, only 34 gets through.
        if (((nextState == 2) && (i3 != 1)) || (nextState == 4) || ((state == 4) &&
                (i3 != 34) && (kind != 26) && (kind != 40)) || (nextState == 1)
                || ((kind == 7) && (state == 52) && (i3 != 34)))
        {
            return;
        }

        if (kind == 7)
        {
            final int iF = i3;
            // For kind 7, a queued 36, 37 or 38 can only be replaced by state 1.
            if (((nextState == 37) || (nextState == 38) || (nextState == 36)) &&
                    (iF != 1))
            {
                return;
            }
            clearFlag2(15);
        }

        // Reaching this point with a state already queued only logs; the new request then
        // overwrites the queued one.
        if (nextState != -1)
        {
            GameEngine.log("Switching state before allowing next state to start.");
            GameEngine.log("Trying to change state to:" + i3);
            GameEngine.log("Next state queued already is:" + nextState);
        }

        // fireEnabled marks that a queued state is waiting to be applied.
        nextState = i3;
        fireEnabled = true;
    }

    /**
     * Dispatches an event to the handler of the current state.
     *
     * @param i3 The type of function call. 0 to initialize.
     */
    void updateState(int i3)
    {
        int stateId = this.state;
        // With event 2 (paint) and a pending transition, the previous state handles the call, so
        // drawing stays with the state that was being shown.
        if ((i3 == 2) && (hasNextState))
        {
            stateId = this.prevState;
        }

        switch (stateId)
        {
            case 2:
                stateKnockback(i3);
                break;
            case 12:
                stateHurt(i3);
                break;
            case 30:
                stateGuard(i3);
                break;
            case 17:
                stateCrouch(i3);
                break;
            case 10:
                stateLand(i3);
                break;
            case 0:
                stateDash(i3);
                break;
            case 24:
                stateInteract(i3);
                break;
            case 9:
                onRecoverState(i3);
                break;
            case 41:
                handleSidestepState(i3);
                break;
            case 42:
                handleDashState(i3);
                break;
            case 43:
                handleRecoilState(i3);
                break;
            case 35:
                handleRetreatState(i3);
                break;
            case 37:
                handleChargeState(i3);
                break;
            case 31:
                stateCharge(i3);
                break;
            case 27:
                stateTaunt(i3);
                break;
            case 21:
                enterRopeSwing(i3);
                break;
            case 22:
                stateRoll(i3);
                break;
            case 6:
                stateRun(i3);
                break;
            case 14:
                stateSlide(i3);
                break;
            case 15:
                stateClimb(i3);
                break;
            case 16:
                stateSwim(i3);
                break;
            case 13:
                stateLadder(i3);
                break;
            case 34:
                handleRespawnState(i3);
                break;
            case 1:
                handleAttackState(i3);
                break;
            case 4:
                stateBounce(i3);
                break;
            case 5:
                onStandState(i3);
                break;
            case 23:
                stateSpecialA(i3);
                break;
            case 3:
                stateDeath(i3);
                break;
            case 51:
                handleDeathSequence(i3);
                break;
            case 38:
                handleGuardState(i3);
                break;
            case 46:
                handleCoverState(i3);
                break;
            case 44:
                handleStunState(i3);
                break;
            case 36:
                handleLeapState(i3);
                break;
            case 7:
                enterRopeClimb(i3);
                break;
            case 20:
                enterRopeGrab(i3);
                break;
            case 39:
                handleGrabAssistState(i3);
                break;
            case 8:
                enterRopeHold(i3);
                break;
            case 40:
                handleGrabHoldState(i3);
                break;
            case 45:
                handlePullState(i3);
                break;
            case 25:
                stateHeavy(i3);
                break;
            case 26:
                stateKick(i3);
                break;
            case 32:
                handlePhaseStep(i3);
                break;
            case 33:
                handleExitStep(i3);
                break;
            case 28:
                stateQuake(i3);
                break;
            case 11:
                stateThrow(i3);
                break;
            case 18:
                stateShoot(i3);
                break;
            case 49:
                handleEscapeState(i3);
                break;
            case 48:
                handleCelebrateState(i3);
                break;
            case 47:
                handleRestState(i3);
                break;
            case 19:
                enterRopeRelease(i3);
                break;
            default:
                // The string is built but never used, so an unknown state does nothing.
                new StringBuffer().append("cEntity_player_StateMachine.h:350:State [").append(stateId)
                        .append("] is undefined.").toString();
                break;
        }
    }

    public int consumeKey(int key)
    {
        // Returns the key only while a key is held and it equals the requested one; otherwise it
        // returns -1.
        return ((keyHeld == false) || (pressedKey != key) ? -1 : pressedKey);
    }

    public void tryGrabRope(int i)
    {
        // One pixel above the top of tile row i, with rows 36 pixels high.
        final int topCoord = i * 36 - 1;
        // The grab only happens from states 10, 7, 9 or 46, when none of the listed rope sequences
        // is already playing and no state is queued.
        if (((this.state == 10) || (this.state == 7) || (this.state == 9)
                || (this.state == 46))
                && (this.sprite.getSequence() != 129) && (this.sprite.getSequence() != 125)
                && (this.sprite.getSequence() != 127)
                && (this.sprite.getSequence() != 128)
                && (this.sprite.getSequence() != 133)
                && (this.nextState == -1))
        {
            this.velX = 0;
            this.velY = 0;
            // prevY is set to the new posY, so no vertical movement is seen from the snap.
            this.posY = GameEngine.toFixed(topCoord);
            this.prevY = this.posY;
            this.sprite.setSequence(125, -1);
            queueState(41);
            // advanceState runs at once, so state 41 starts in this frame instead of the next.
            advanceState(this);
        }
    }

    void addNodeEnergy(int i) {
        int offset = GameLevel.nodeLinks[entityIndex + 0];
        short T = GameLevel.nodeData[offset + 3];

        // Node type 10, or a node with no previous link (-1), does not collect energy.
        if ((T == 10) || (GameLevel.nodeLinks[entityIndex+1] == -1)) {
            return;
        }

        GameLevel.nodeLinks[entityIndex + 8] += i;
        // Slot 9 gets half of the absolute amount; for example, i = -6 adds -6 to slot 8 and 3 to
        // slot 9.
        GameLevel.nodeLinks[entityIndex + 9] = GameLevel.nodeLinks[entityIndex + 9] + ((i < 0 ? -i : i) / 2);
    }

    /**
     * Only types 5 and 1 make an effect; any other type returns before commitEffect. The effect
     * allocated earlier for such a type is never committed.
     */
    void setupNodeProperties(int type) {
        int id = GameLevel.allocEffect(GameEngine.toInt(posX), GameEngine.toInt(posY));
        if (type == 5) {
            GameLevel.setAttr(id, 14, 16);
            GameLevel.setAttr(id, 3, GameEngine.randomRange(4, 6));
            GameLevel.setAttr(id, 7, 1);

            GameLevel.setAttr(id, 18, 1);
            GameLevel.setAttr(id, 19, 1);

            GameLevel.setAttr(id, 10, 0x40);
            GameLevel.setAttr(id, 11, 0);
            GameLevel.setAttr(id, 12, 0);
            GameLevel.setAttr(id, 13, 0);
        } else if (type == 1) {
            GameLevel.setAttr(id, 14, 16);
            GameLevel.setAttr(id, 3, GameEngine.randomRange(1, 3));
            GameLevel.setAttr(id, 7, 1);

            GameLevel.setAttr(id, 18, 1);
            GameLevel.setAttr(id, 19, 1);
            GameLevel.setAttr(id, 10, 0x40);

            GameLevel.setAttr(id, 11, 8);
            GameLevel.setAttr(id, 12, 20);
            GameLevel.setAttr(id, 13, 5);

        } else {
            return;

        }
        GameLevel.commitEffect(id);

    }

    void maybeSetupNode(int type) {
        // randomRange(0, 3) == 0 decides whether an effect is made; how often that happens depends
        // on whether the upper bound is inclusive.
        if (GameEngine.randomRange(0, 3) == 0) {
            setupNodeProperties(type);
        }
    }

    /**
     * Slot 3 of this node holds the distance left before the next node. If the step goes past it,
     * the leftover distance (delta2) is carried across a node swap.
     */
    void moveNodeForward(int change) {
        int delta = (GameEngine.frameTime * change) / 1000;
        int dOffset = entityIndex + 3;
        if (delta > GameLevel.nodeLinks[dOffset]) {

            int nextNode = GameLevel.nodeLinks[entityIndex+2];
            GameEngine.check(nextNode != -1, "Next node not found!");
            int delta2 = delta - GameLevel.nodeLinks[dOffset];

            // The remaining distance is handed to the next node before the swap, so the total
            // along the chain stays the same.
            GameLevel.nodeLinks[nextNode+3] += GameLevel.nodeLinks[dOffset];

            int prevNode = GameLevel.nodeLinks[entityIndex + 1];
            int cN = GameLevel.nodeLinks[prevNode + 1];
            // With no node two steps back, the entity stops at the chain end with zero distance
            // left and the extra motion is dropped.
            if (cN == -1) {
                GameLevel.nodeLinks[dOffset] = 0;

            } else {
                int nt2 = GameLevel.nodeLinks[prevNode + 0];
                int nt3 = GameLevel.nodeData[nt2 + 3];

                maybeSetupNode(nt3);

                // Example: if the step is 10, 4 remain here and the previous node holds 12, then
                // delta2 is 6. This node keeps 12 - 6 = 6 and the previous node gets 6.
                GameLevel.nodeLinks[dOffset] = GameLevel.nodeLinks[prevNode + 3] - delta2;
                GameLevel.nodeLinks[prevNode + 3] = delta2;

                // Relinks next to prev, and then puts this entity between the previous node and
                // the one before it.
                GameLevel.nodeLinks[nextNode+1] = prevNode;
                GameLevel.nodeLinks[prevNode+2] = nextNode;

                // Swap
                GameLevel.nodeLinks[entityIndex + 1] = cN;
                GameLevel.nodeLinks[entityIndex+2] = prevNode;
                GameLevel.nodeLinks[prevNode+1] = entityIndex;
                GameLevel.nodeLinks[cN + 2] = entityIndex;

            }
        } else {
            int nextNode = GameLevel.nodeLinks[entityIndex+2];
            GameEngine.check(nextNode != -1, "Next node not found!");

            GameLevel.nodeLinks[nextNode+3] += delta;
            GameLevel.nodeLinks[dOffset] -= delta;
        }
    }

    void moveNodeBackward(int change) {
        int delta = (GameEngine.frameTime * change) / 1000;
        int nextNode = GameLevel.nodeLinks[entityIndex+2];
        int nextAmt = nextNode + 3;
        // The mirror of moveNodeForward. The next node's slot 3 is the room on the other side.
        if (delta > GameLevel.nodeLinks[nextAmt])
        {
            int delta2 = delta - GameLevel.nodeLinks[nextAmt];
            int pP = GameLevel.nodeLinks[nextNode + 2];
            // With no node after next, the entity reaches the end of the chain; the leftover
            // delta2 is dropped.
            if (pP == -1) {
                GameLevel.nodeLinks[entityIndex+3] += GameLevel.nodeLinks[nextAmt];
                GameLevel.nodeLinks[nextAmt] = 0;
            } else {
                int nt2 = GameLevel.nodeLinks[nextNode + 0];
                int nt3 = GameLevel.nodeData[nt2 + 3];

                maybeSetupNode(nt3);

                GameLevel.nodeLinks[nextAmt] += GameLevel.nodeLinks[entityIndex + 3];
                GameLevel.nodeLinks[entityIndex + 3] = delta2;

                // pP's slot 3 may go negative here.
                GameLevel.nodeLinks[pP + 3] -= delta2; // now can have negative values
                int next2 = GameLevel.nodeLinks[entityIndex + 1];

                // Swap
                GameLevel.nodeLinks[next2 + 2] = nextNode;
                GameLevel.nodeLinks[nextNode + 1] = next2;
                GameLevel.nodeLinks[entityIndex + 1] = nextNode;
                GameLevel.nodeLinks[entityIndex+2] = pP;
                GameLevel.nodeLinks[nextNode + 2] = entityIndex;
                GameLevel.nodeLinks[pP + 1] = entityIndex;

            }

        } else {

            GameLevel.nodeLinks[entityIndex + 3] += delta;
            GameLevel.nodeLinks[nextAmt] -= delta;
            // Only one trail effect is kept at a time, in effectId. It is freed when the rope
            // release exits.
            if (effectId == -1) {
                int nt2 = GameLevel.nodeLinks[nextNode + 0];
                short nT3 = GameLevel.nodeData[nt2 + 3];

                // Types 0 and 10 make an effect on three of four random draws, and type 13 always
                // does; && binds before ||.
                if ( ((nT3 == 0) || (nT3 == 10)) && (GameEngine.randomRange(0,3) != 0) ||
                     nT3 == 13)    {
                    effectId = GameLevel.allocEffect(GameEngine.toInt(posX),GameEngine.toInt(posY));
                    GameLevel.setAttr(effectId, 14, 16);
                    GameLevel.setAttr(effectId, 3, GameEngine.randomRange(1, 3));
                    GameLevel.setAttr(effectId, 7, 3);
                    if (nT3 == 13) {

                        GameLevel.setAttr(effectId, 18, 2);
                        GameLevel.setAttr(effectId, 19, 3);

                        GameLevel.setAttr(effectId, 12, 40);
                    } else
                    {
                        GameLevel.setAttr(effectId, 18, 1);
                        GameLevel.setAttr(effectId, 19, 1);

                        GameLevel.setAttr(effectId, 12, 20);
                    }
                    GameLevel.setAttr(effectId, 10, 0x40);

                    GameLevel.setAttr(effectId, 11, 8);
                    GameLevel.setAttr(effectId, 13, 5);

                    GameLevel.commitEffect(effectId);
                }
            }
        }
    }

    void updateNodeLink(int nodeDelta)
    {
        // A zero step, or a next link below 0, leaves the node and the facing unchanged.
        if (nodeDelta == 0) return;

        if (GameLevel.nodeLinks[entityIndex+2] < 0) {
            return;
        }

        int start = entityIndex;
        int dir = nodeDelta;

        int prevNode = GameLevel.nodeLinks[start + 1];
        int nextNode = GameLevel.nodeLinks[start + 2];

        if (dir < 0)
        {
            // A negative step moves forward and makes the entity face left (1); a positive step
            // moves backward and makes it face right (0).
            moveNodeForward(-dir);

            if (facing == 0) turnAround();

        } else
        {
            moveNodeBackward(dir);
            if (facing == 1) turnAround();
        }

        int offset = GameLevel.nodeLinks[start + 0];

        short nT = GameLevel.nodeData[offset + 9];

        // A type of -1 always ends the ride. For a movable tile, it also ends when the entity has
        // passed node nT in either direction. It then drops into state 10 with sequence 29.
        if ((nT == -1)
                || (GameLevel.isMovableTile(offset)
                    && (((prevNode == nT) && (GameLevel.nodeLinks[start + 2] == nT))
                        || ((nextNode == nT) && (GameLevel.nodeLinks[start + 1] == nT)))))
        {
            short actionState = GameLevel.nodeData[offset + 0];
            GameLevel.tileIndex(offset, nT, prevNode == nT ? 1 : 0);
            clearFlag2(1);
            clearFlag2(7);
            sprite.setSequence(29, -1);

            queueState(10);
        }
    }

    public void selectSwingState(int dist)
    {
        // Distances are mirrored over 128 when facing left, so the same thresholds apply to both
        // sides.
        if (facing == 1) { // Flip
            dist = 128 - dist;
        }

        // Checked from high to low, so each branch covers one band: 80 and up, 78 to 79, 48 to 77,
        // and below 48.
        if (dist >= 80)
        {
            sprite.setSequence(42, 1);
        }
        else if (dist >= 78) {
            sprite.setSequence(43, 1);
        }   else if (dist >= 48)
        {
            sprite.setSequence(44, 1);
        }
        else
        {
            sprite.setSequence(45, 1);
        }
    }

    public void enterRopeRelease(int i)
    {
        if (i == 0)
        {
            GameLevel.activeObject = -1;
            chargeCounter = 0;
            comboCount = 0;
            clingTime = 0;
            lastDistance = -1;

            // Event 0, entry: resets the combo and cling counters and takes the node type NT,
            // which decides the camera and the sprite.
            final int nI  = GameLevel.nodeLinks[ this.entityIndex + 0];
            final short NT = GameLevel.nodeData[nI + 3];

            if (GameLevel.fillRate == -1 )
            {
                if (NT == 13) {
                    GameLevel.setViewport(9, 0, 2, 1);

                } else {
                    GameLevel.setViewport(3, 0, 1, 1);
                }
            }

            setFlag2(7);
            clearFlag2(1);
            if( NT == 1 ) {
                sprite.setSequence(37, -1);
            } else {
                this.sprite.setSequence(41, 1);
            }

            final short cI = GameLevel.nodeData[nI + 0];
            final int coordX = GameEngine.toFixed(GameLevel.cellData[cI + 0]);
            final int coordY = GameEngine.toFixed(GameLevel.cellData[cI + 1]);

            // The actor's velocity is put into the node before it is zeroed, so the rope keeps the
            // swing momentum.
            GameLevel.nodeLinks[ this.entityIndex + 8] += this.velX;
            GameLevel.nodeLinks[ this.entityIndex + 9] += this.velY;

            this.velX = 0;
            this.velY = 0;

            lastFacing = this.facing;
            int xV = GameLevel.nodeLinks[ this.entityIndex + 4];
            int yV = GameLevel.nodeLinks[ this.entityIndex + 5];
            this.posX = coordX + xV;
            this.posY = coordY + yV;

            if( NT == 0 || NT == 4) {

                setFlag2(23);
                final int cX = GameEngine.toInt(coordX);
                final int cY = GameEngine.toInt(coordY);

                final short nP = GameLevel.nodeData[nI + 10];
                final int FX_LAYER = GameLevel.allocEffect(cX + GameEngine.toInt(GameLevel.nodeLinks[nP+4]), cY + GameEngine.toInt(GameLevel.nodeLinks[nP+5]));

                if ( GameLevel.nodeData[nI + 3] == 4 ) {
                    GameLevel.setAttr(FX_LAYER, 14, 18);
                    GameLevel.setAttr(FX_LAYER, 7, 4);
                    GameLevel.setAttr(FX_LAYER, 18, 4);
                    GameLevel.setAttr(FX_LAYER, 19, 4);
                    GameLevel.setAttr(FX_LAYER, 10, 0x40);
                    GameLevel.setAttr(FX_LAYER, 12, 80);
                    GameLevel.setAttr(FX_LAYER, 13, 10);
                    GameLevel.setAttr(FX_LAYER, 7, 20);
                    GameLevel.setAttr(FX_LAYER, 18, 12);
                    GameLevel.setAttr(FX_LAYER, 19, 20);
                    GameLevel.setAttr(FX_LAYER, 16, 8780264);
                    GameLevel.setAttr(FX_LAYER, 17, 125940);
                    GameLevel.setAttr(FX_LAYER, 4, 4);
                    GameLevel.setAttr(FX_LAYER, 5, 1);
                    GameLevel.setAttr(FX_LAYER, 15, 600);

                } else {
                    GameLevel.setAttr(FX_LAYER, 14, 16);
                    GameLevel.setAttr(FX_LAYER, 7, 4);
                    GameLevel.setAttr(FX_LAYER, 18, 4);
                    GameLevel.setAttr(FX_LAYER, 19, 4);
                    GameLevel.setAttr(FX_LAYER, 3, 1);
                    GameLevel.setAttr(FX_LAYER, 10, 0x40);
                    GameLevel.setAttr(FX_LAYER, 11, 32);
                    GameLevel.setAttr(FX_LAYER, 12, 30);
                    GameLevel.setAttr(FX_LAYER, 13, 5);
                }
                GameLevel.commitEffect(FX_LAYER);
            }

            // Only after state 20 with form 7, 9 or 10 and a target: an extra push of rangeMid
            // goes to the rope. It is negated when facing left, and is skipped when the angle to
            // the target is outside 32 to 128 (facing left) or above 96 (facing right).
            if( (prevState == 20 )
                    && ((formIndex == 7) || (formIndex == 9) || (formIndex == 10))
                    && (targetIndex != -1) )
            {
                int northWest = rangeMid;
                int targX = GameLevel.boxShapes[targetIndex + 3];
                int targY = GameLevel.boxShapes[targetIndex + 4];

                int dirAngle = GameLevel.computeAngle((GameEngine.toInt(this.posX)) - targX , (GameEngine.toInt(this.posY)) - targY);
                dirAngle = GameEngine.toInt(dirAngle);
                new StringBuffer().append("cEntity_player_State_Hanging_Rope.h:738:angle = ").append(dirAngle).toString();

                if (lastFacing == 1) {
                    if (dirAngle < 32) {

                        return;
                    }
                    if (dirAngle > 128) {

                        return;

                    }
                    northWest = -northWest;
                } else {
                    if (dirAngle > 96) {
                        return;
                    }
                }
                GameLevel.nodeLinks[ this.entityIndex + 8] += northWest;
                updateRopeState();
            }

            if (NT == 13) {

                final short hN = GameLevel.nodeData[nI + 11];
                final short pIndex = GameLevel.nodeData[nI + 10];

                if (GameLevel.nodeLinks[ pIndex + 4] < GameLevel.nodeLinks[ hN + 4]) {
                    this.facing = 0;
                } else {
                    this.facing = 1;
                }

                setSpriteDirection();
                // baseSpeedX gets velX kept between rangeSmall and MAX_DESCENT, but velX was
                // zeroed above, so the value depends only on clamp's lower bound.
                baseSpeedX = GameLevel.clamp(velX, rangeSmall, MAX_DESCENT);

            }

        }

        if( i == 1 )
        {
            updateRopeState();
        }

        if (i == 2) // Paint
        {
            // Paint needs both a target and an attached node; otherwise nothing is drawn.
            if ((targetIndex == -1) || (this.entityIndex == -1)) {
                return;
            }
            final int nodeId = GameLevel.nodeLinks[ this.entityIndex + 0];
            final int nodeS = GameLevel.nodeData[nodeId + 10];
            final short nodeCelL = GameLevel.nodeData[nodeId + 0];
            final int nodeX = GameLevel.cellData[nodeCelL + 0];
            final int nodeY = GameLevel.cellData[nodeCelL + 1];
            final int lX = SoundChannelManager.getLayerX(3);
            final int lY = SoundChannelManager.getLayerY(3);
            final int dX = GameEngine.toInt(GameLevel.nodeLinks[ nodeS+4]);
            final int dY = GameEngine.toInt(GameLevel.nodeLinks[ nodeS+5]);

            grabAnim.setPosition(nodeX + dX - lX, nodeY + dY - lY);

            grabAnim.advance(GameEngine.frameTime);
            grabAnim.paint();
        }

        // Exit: frees the trail effect and releases the target link or the entity. Every path that
        // releases the entity also sets entityIndex to -1; where posY moves down 96 it goes below
        // the rope.
        if ( i == 3 )
        {
            if (effectId != -1) {
                GameLevel.freeEffect(effectId);
                effectId = -1;
            }
            clearFlag2(23);

            if( targetIndex != -1 ){
                targetIndex = -1;

                GameLevel.releaseLink(GameLevel.nodeLinks[ this.entityIndex + 0]);
                this.entityIndex = -1;

                this.posY += GameEngine.toFixed(96);

            } else

            {
                // Going to state 0 with a special pose keeps the entity attached and leaves the
                // position as it is.
                if ((this.nextState == 0) && (!this.hasSpecialPose()))
                {
                    // Nothing to release
                } else {

                    GameLevel.releaseEntity(this.entityIndex);

                    if ((this.nextState != 7)
                            && (this.nextState != 10)
                            && (this.nextState != 12)
                            && ((this.nextState != 0)
                            || (!this.hasSpecialPose())))
                    {
                        this.entityIndex = -1;

                    } else

                    {
                        this.attached = false;
                        if (this.entityIndex > -1 )
                            this.heldValue = GameLevel.nodeLinks[ this.entityIndex + 0];
                        this.entityIndex = -1;

                        if ((this.nextState != 0) || (!this.hasSpecialPose()))
                        {

                            this.posY += GameEngine.toFixed(96);
                        }
                    }
                }
            }
        }
    }

    public void enterRopeGrab(int i)
    {
        if (i == 0)
        {
            this.progress = 0;

            if (this.prevState != 5) {
                this.timer2 = 0;
            }

            targetIndex = GameLevel.findNearestItem(GameEngine.toInt(this.posX), GameEngine.toInt(this.posY));

            if( (targetIndex != -1) && ((prevState == 12)||(prevState == 13)))
            {
                int dist = GameLevel.approxDistance( GameLevel.boxShapes[targetIndex + 3] - GameEngine.toInt(posX), GameLevel.boxShapes[targetIndex + 4]  - GameEngine.toInt(posY));

                if (dist >= GameLevel.cullLimit)
                {
                    targetIndex = -1;
                }
            }

            // When targetIndex is -1 this reads boxShapes[5], so the check is not limited to a
            // found target.
            if (GameLevel.boxShapes[targetIndex + 6] >= 1) {
                targetIndex = -1;
            }

            grabPoint = -1;

            if ((targetIndex == -1)&& this.isInPlayerZone())
            {
                setFlag2(18);
            }
            else if ((targetIndex == -1) && (this.prevState != 7)&& (this.prevState != 9)&& (this.prevState != 10))
            {
                grabPoint = GameLevel.findTarget(GameEngine.toInt(this.posX), GameEngine.toInt(this.posY), this.facing);
                if (grabPoint != -1) {

                    // findTarget packs the offset index in the high 16 bits and the point in the
                    // low 16.
                    grabOffsetIndex = grabPoint >> 16;
                    grabPoint &= 0xFFFF;

                }
            }

            if (targetIndex != -1)
            {
                if (GameLevel.boxShapes[targetIndex + 3] < GameEngine.toInt(this.posX))
                {
                    this.facing = 1;
                    this.sprite.setDirection(2);
                }
                else if (GameLevel.boxShapes[targetIndex + 3] > GameEngine.toInt(this.posX))
                {
                    this.facing = 0;
                    this.sprite.setDirection(0);
                }
            }
            returnState = this.sprite.getSequence();
            returnArg = this.sprite.getIndex();
            int seq = 119;
            if ((this.prevState == 7) || (this.prevState == 9) || (this.prevState == 10))
            {
                seq = 123;
            }
            else
            {
                if( formIndex == 12) {
                    seq = 121;
                }
                setFlag2(1);
            }
            sprite.setSequence(seq, 1);

            // Form 12 flips the grab animation against the facing.
            if (((facing == 1) && formIndex != 12) || ((facing == 0)  && formIndex == 12))
            {
                grabAnim.setDirection(2);
            }   else
            {
                grabAnim.setDirection(0);
            }

            grabAnim.setSequence(0, -1);
            GameLevel.sendKeyEvent(0, 13, false, 0);
        }

        if (i == 1)
        {
            if (attached) {
                attachToPose();
                // While attached, an eighth of fallSpeed is added to the node's slot 9 on every
                // update.
                GameLevel.nodeLinks[ entityIndex + 9] += fallSpeed / 8;
            }

            if (moveDirection > 0) GameLevel.setScreenSize(1, 2);
            updateChase2();
        }
        if (i == 2)
        {
            drawTargetLine();
        }
        if (i == 3)
        {
            this.timer2 =  DASH_SPEED;
            if (this.nextState != 21) {
                hasTarget = false;
            }

        }
    }

    public void enterRopeSwing(int i)
    {

        if (i == 1)
        {
            if (attached) {
                attachToPose();
                GameLevel.nodeLinks[ entityIndex + 9] += fallSpeed / 8;

            }

            if (moveDirection > 0) GameLevel.setScreenSize(1, 2);
            updateRetreat();
        }
        if (i == 2) // Paint
        {
            drawTargetLine();
        }
        if (i == 3) // Exit
        {
            timer2 =  DASH_SPEED;
            hasTarget = false;
            targetIndex = -1;
        }
    }

    public void enterRopeClimb(int i)
    {
        if (i == 0)
        {
            if (this.nextState == 41)
            {
                return;
            }

            if (this.prevState != 19) {
                GameLevel.sendKeyEvent(0, 14, false, 0);

            }

            GameLevel.lastEvent = GameLevel.player.posX;
            if (this.prevState == 41)
            {
                GameLevel.setScreenSize(-1, 0);
            }
            else if (this.prevState == 0 ||
                     this.prevState == 5
                     || this.prevState == 21)
            {
                GameLevel.setViewport(0, 0, 2, 0);
            }
            else
            {
                if (comboCount > 1) {

                    GameLevel.sendKeyEvent(0, 0, false, 0);
                    GameLevel.setViewport(4, 0, 1, 2);
                } else
                if (GameLevel.activeObject != -1) {
                    GameLevel.setViewport(4, 0, 2, 0);
                }else
                    GameLevel.setViewport(4, 0, 2, 2);

            }

            clearFlag2(9);
            clearFlag2(1);
            setFlag2(0);

            // Coming from state 21 without a target only sets sequence 11; the rest of the setup
            // is skipped.
            if ((targetIndex == -1) && (this.prevState == 21))
            {
                this.sprite.setSequence(11, 1);
                return;
            }
            cooldown = 750;
            moveDirection = 0;
            // The facing is turned to match the sign of velX, so a landing keeps the direction of
            // motion.
            if (((this.facing == 0) && (this.velX < 0))
                    || ((this.facing == 1) && (this.velX > 0)))
            {
                final int v8 = this.facing;
                this.facing = (v8 ^ 1);
            }

            if ((this.sprite.getSequence() == 32)
                    || (this.sprite.getSequence() == 133))
            {
                setFlag2(7);
            }
            else if (this.facing == 1)
            {
                this.sprite.setDirection(2);
            } else {
                this.sprite.setDirection(0);
            }
            if ((this.sprite.getSequence() != 32) && (this.sprite.getSequence() != 15)
                    && (this.sprite.getSequence() != 133))
            {
                if (this.prevState == 18)
                {
                    this.sprite.setSequence(10, 1);
                    // Holding the same key gives the full jump velocity, otherwise the half one.
                    // animId is then cleared so it cannot fire again.
                    if ((animId != -1) && GameEngine.isKeyDown(animId))
                    {
                        this.velY = forwardFull;
                    }
                    else
                    {
                        this.velY = forwardSmall;
                    }
                    animId = -1;
                }
                else
                {
                    setFlag2(7);
                    if (this.velX == 0)
                    {
                        this.sprite.setSequence(9, 1);
                    }
                    else
                    {
                        this.sprite.setSequence(14, 1);
                    }
                }

            }

            // During a combo, the frame is clamped against the event data of the sequence before
            // the current one.
            if( comboCount > 1 ) {
                this.sprite.clampIndex(this.sprite.getSource().updateEvents(this.sprite.getSequence() - 1));
            }
            cinematicFlag = false;
        }

        if (i == 1) {
            updateStrike();
        }
        // Segments are drawn only while velY is below GRAVITY, that is, rising faster than that
        // value.
        if ((i == 2) && (this.velY < GRAVITY))
        {
            drawSegments();
        }
        if (i == 3)
        {
            clearFlag2(7);
            this.timer2 =  DASH_SPEED;
            cinematicFlag = false;

        }
    }

    public void enterRopeHold(int i)
    {
        if (i == 0)
        {
            setViewport(facing == 1 ? offsetMidB : jumpX, distLimit);
            sprite.setSequence(29, -1);
        }
        if (i == 1)
        {
            // Nothing is done until flag 1 is set. After that, state 11 is queued unless an action
            // input took the update.
            if (!hasFlag(1)) {
                return;
            }
            animId = GameEngine.nextRandom();
            if (checkActionInput()) {
                return;
            }
            queueState(11);

            return;


        }
        if (i == 3)
        {
            this.velX = 0;
            this.velY = 0;
            this.timer2 = DASH_SPEED;
        }
    }
}
