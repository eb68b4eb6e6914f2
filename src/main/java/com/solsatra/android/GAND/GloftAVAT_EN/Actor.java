package com.solsatra.android.GAND.GloftAVAT_EN;

class Actor
{
	static boolean kind26Hit;
	static int collideBoxType;
	static int startX;
	static int startY;
	static boolean collideBoxActive;
	static int collideBoxFlip;
	static int collideBoxWidth;
	static int collideBoxHeight;
	public static int hookAnchorX;
	public static int hookAnchorY;
	public static boolean hookAttached;
	public static int hookLength;
	static int ropeIndex;
	public static int respawnX;
	public static int respawnY;
	public static int checkpointX;
	public static int checkpointY;
	public static int cameraTargetX;
	public static int cameraTargetY;
	public static short[] respawnPoints;
	static int hitStopTimer;
	static int shakeTimer;
	static int comboTimer;
	public static int animBase;
	public static boolean comboActive;
	static int comboStep;
	static int comboInputTimer;
	public static int throwTargetX;
	public static int throwTargetY;
	public static int throwAngle;
	public static int throwPower;
	public static int throwCount;
	static int slideTimer;
	static int dashTimer;
	static int chargeTimer;
	static int chargeLevel;
	static boolean chargeReady;
	static int runTimer;
	static int jumpTimer;
	static int fallStartY;
	static int landTimer;
	static int wallX;
	static int wallY;
	static int ledgeX;
	static int ledgeY;
	static int ropeX;
	static int ropeY;
	static int ropeLengthCurrent;
	static int ropeAngle;
	static SoundChannelManager hookSprite;
	public static byte blockMask;
	public static boolean bossDefeated;
	public static int phase;
	public static int phaseTimer;
	public static Actor grabbedActor;
	public static Actor riddenActor;
	static int soldierCount;
	static int alertTimer;
	static int actorCount;
	static Actor[] actorList;
	static int viperCount;
	static int viperTimer;
	static short[] actorIndices;
	static short[] actorGrid;
	static int activeCount;
	static int visibleCount;
	static boolean listDirty;
	static int respawnDelay = 5000;
	public final static int stepLevel1 = GameEngine.toFixed(4);
	public final static int stepLevel2 = GameEngine.toFixed(5);
	public final static int stepLevel3 = GameEngine.toFixed(7);
	public final static int stepLevel4 = GameEngine.toFixed(10);
	public final static int stepLevel5 = GameEngine.toFixed(12);
	public final static int[] stepLevels = new int[] { stepLevel1, stepLevel2, stepLevel3, stepLevel4, stepLevel5 };
	static final int tickUnit = GameEngine.toFixed(2);
	public final static int DASH_SPEED = GameEngine.toFixed(240);
	public final static int arcRadius = GameEngine.toFixed(397);
	public final static int hitRadius = GameEngine.toFixed(135);
	public final static int SWING_BOOST = GameEngine.toFixed(300);
	public final static int SLIDE_SPEED = GameEngine.toFixed(150);
	public final static int liftScaleFull = GameEngine.toFixed(300);
	public final static int liftFull = -GameEngine.toFixed(405);
	public final static int forwardScaleFull = GameEngine.toFixed(300);
	public final static int forwardFull = -GameEngine.toFixed(465);
	public final static int floorOffset = -GameEngine.toFixed(465);
	public final static int GRAVITY = -GameEngine.toFixed(495);
	public final static int forwardScaleHalf = forwardScaleFull * 3 / 4;
	public final static int forwardHalf = forwardFull * 11 / 14;
	public final static int swingHalf = GRAVITY * 5 / 8;
	public final static int gravityAlt = GameEngine.toFixed(750);
	public final static int swingEighth = swingHalf / 8;
	public final static int leftTurnAngle = -GameEngine.toFixed(180);
	public final static int jumpSpeed = GameEngine.toFixed(270);
	public final static int turnStep = -GameEngine.toFixed(45);
	public final static int boostSpeed = GameEngine.toFixed(525);
	public final static int slowDrag = GameEngine.toFixed(112);
	public final static int brakeDrag = GameEngine.toFixed(142);
	public final static int laneFriction = GameEngine.toFixed(79);
	public final static int sideFriction = GameEngine.toFixed(100);
	public final static int landSpeed = GameEngine.toFixed(75);
	public final static int wallOffset = GameEngine.toFixed(112);
	public final static int moveStep = GameEngine.toFixed(540);
	public static int maxTime = 4000;
	public final static int forwardScaleSmall = forwardScaleFull / 3;
	public final static int forwardSmall = forwardFull / 2;
	public final static int swingSmall = GRAVITY / 2;
	public static int maxSpeed = GameEngine.toFixed(600);
	public static int accelRate = GameEngine.toFixed(240);
	public final static int forwardSpeed = GameEngine.toFixed(180);
	public final static int slowTimer = GameEngine.toFixed(225);
	public final static int wallRange = GameEngine.toFixed(112);
	public final static int wallRangeNeg = -GameEngine.toFixed(112);
	public final static int grabHeight = GameEngine.toFixed(300);
	public final static int ropeLength = GameEngine.toFixed(435);
	public final static int jumpArc = GameEngine.toFixed(1050);
	public final static int fallLimit = GameEngine.toFixed(1200);
	public final static int maxFall = GameEngine.toFixed(768);
	public final static int chargeTime = GameEngine.toFixed(135);
	public final static int slideDistance = GameEngine.toFixed(360);
	public final static int hitInset = GameEngine.toFixed(22);
	public final static int edgeInset = GameEngine.toFixed(45);
	public final static int SWING_SPEED = DASH_SPEED / 18;
	public final static int CLIMB_SPEED = GameEngine.toFixed(60);
	public final static int HANG_SPEED = GameEngine.toFixed(135);
	public final static int ROLL_SPEED = GameEngine.toFixed(270);
	public final static int dashSpeed = GameEngine.toFixed(112);
	public final static int jumpSpeed2 = GameEngine.toFixed(360);
	public final static int liftScaleSide = GameEngine.toFixed(345);
	public final static int liftSide = -GameEngine.toFixed(75);
	static boolean hitPaused = false;
	static final int[][] hitTable = { { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { -1 } };
	static int[] hitBox = new int[4];
	static final String[] stateNames =
	{
		"IDLE", "CINEMATIC", "HURT", "STUN", "DIE", "RUN", "RUN_TURN", "JUMP", "JUMP_BACK", "RUNNING_JUMP", "FALL", "LAND",
		"WALL_HANG", "WALL_RIDE", "PLATFORM_CLIMB", "WALL_CLIMB", "WALL_CLIMB_IDLE", "CROUCHED", "SLIDE", "HANGING_ROPE",
		"FIRING_HOOK", "RETURN_HOOK", "ROLL", "ATTACK", "THROW", "DASH", "DASH_HIT", "SPECIAL_HIT", "POWER_HIT", "CHARGE",
		"HIT", "DASH_STOP", "FREE_TARGETING", "REVERSE HIT", "RESPAWN", "RECOVERY", "HURT_SLIDE", "HURT_JUMP", "HURT_LAYDOWN",
		"ENTITY_GRAB", "ENTITY_RIDE", "ROOF IDLE", "ROOF MOVE", "ROOF CLIMB", "ROOF DESCEND", "MOVE BOULDER", "ROOF_LEAP",
		"CAPTURED", "PRAY"
	};
	public static boolean inputLocked = false;
	static final int SLOW_DOWN = GameEngine.toFixed(200);
	static final int rangeMid = SWING_SPEED * 40 * 3 / 2;
	static final int rangeSmall = GameEngine.toFixed(60);
	static final int MAX_DESCENT = GameEngine.toFixed(390);
	static final int DESCENT_STEP = GameEngine.toFixed(30);
	static final int chaseSpeed = ScreenSize.screenWidthValue / 2 + (ScreenSize.screenWidthValue / 4);
	static final int hitRange = DASH_SPEED * 8;
	static final int retreatSpeed = hitRange;
	static final int pullSpeed = hitRange;
	public static int cooldown = 0;
	public static boolean cinematicFlag = false;
	static final int distLimit = GameEngine.toFixed(300);
	static final int offsetNear = GameEngine.toAngle(135);
	static final int offsetMidB = GameEngine.toAngle(45);
	public static boolean powerHitReady = false;
	public static byte[] animTable = new byte[] { 73, 74, 75, -1, -1, 76, 77, 78, 79, 85 };
	public final static int grabInset = GameEngine.toFixed(10);
	static final int offsetFar = GameEngine.toFixed(300);
	static final int offsetMidC = GameEngine.toAngle(135);
	static final int offsetMidD = GameEngine.toAngle(45);
	public static final int attackRange = GameEngine.toFixed(165);
	public static final int midRange = attackRange + GameEngine.toFixed(30);
	public static final int farRange = midRange + GameEngine.toFixed(45);
	public static int scoreA = 0;
	public static int speedBase = 25;
	public static boolean bossIntroShown = false;
	static final String roleStates[] =
	{
		"IDLE", "CINEMATIC", "HURT", "STUN", "DIE", "PREPARE", "ATTACK", "STICK", "CAPTURE", "EAT", "CLOCK"
	};
	static public int initialHealth = 1000;
	public static boolean active = true;
	static final int trapDamage = GameEngine.toFixed(8);
	static final int jumpForce = GameEngine.toFixed(256);
	static final int lungeSpeed = GameEngine.toFixed(67);
	static final int retreatTime = GameEngine.toFixed(180);
	static final int dashSpeed2 = GameEngine.toFixed(300);
	static final int chaseSpeed2 = GameEngine.toFixed(300);
	static final int dashSpeed3 = GameEngine.toFixed(225);
	static final int recoverRate = GameEngine.toFixed(225);
	static final int dashAngleFar = GameEngine.toAngle(175);
	static final int dashAngleNear = GameEngine.toAngle(5);
	static final int angleLeft = GameEngine.toAngle(135);
	static final int angleRight = GameEngine.toAngle(45);
	static final int spitTime = GameEngine.toFixed(250);
	static int attackMode = 0;
	static final String[] spiderStates =
	{
		"IDLE", "CINEMATIC", "HURT", "STUN", "DIE", "SPIDER_PATROL", "SPIDER_RUSH", "SPIDER_JUMP", "SPIDER_ATTACK",
		"SPIDER_JUMP_BACK", "SPIDER_SLIDE"
	};
	static final String[] grabberStates =
	{
		"IDLE", "CINEMATIC", "HURT", "STUN", "DIE", "ATTACK_CLOSE", "ATTACK_RUSH", "ATTACK_JUMP", "JUMP_IN", "JUMP_OUT",
		"GRABBED"
	};
	static final int attackRange2 = GameEngine.toFixed(300);
	static final int jumpRange = GameEngine.toFixed(360);
	static final int dashRange = GameEngine.toFixed(240);
	static final int lungeRange = GameEngine.toFixed(300);
	static final int chaseRange = GameEngine.toFixed(360);
	static final int spitRange = GameEngine.toFixed(360);
	static final int leapAngle = GameEngine.toAngle(90);
	static final int retreatAngle = GameEngine.toAngle(270);
	static final int swingAngle = GameEngine.toAngle(145);
	static final int swingAngleAlt = GameEngine.toAngle(35);
	static final int bounceForce = GameEngine.toFixed(712);
	static final int leapForce = GameEngine.toFixed(1536);
	static final int noForce = GameEngine.toFixed(0);
	public final static int runSpeed = GameEngine.toFixed(750);
	public static boolean dodgeDisabled = false;
	public static boolean bossActive = false;
	static final String[] jumperStates =
	{
		"IDLE", "CINEMATIC", "HURT", "STUN", "DIE", "ATTACK_CLOSE", "ATTACK_RUSH", "ATTACK_JUMP", "JUMP_IN", "JUMP_OUT",
		"GRABBED"
	};
	static final int GRIP_SPEED = GameEngine.toFixed(150);
	public final static int maxDrift = GameEngine.toFixed(500);
	public static boolean spawnLocked = false;
	public static boolean spawnPending = false;
	public static int comboCount2 = 0;
	public static boolean scoreFlashing = false;
	public static boolean clipEnabled = false;
	static boolean soldierAlerted = false;
	static final int turnAngle = GameEngine.toFixed(67);
	static final int hopHeight = GameEngine.toFixed(135);
	static final int diveSpeed = GameEngine.toFixed(465);
	static final int sideAngleBack = GameEngine.toAngle(180);
	static final int sideAngleZero = GameEngine.toAngle(0);
	static final int sideAngleRight = GameEngine.toAngle(180);
	static final int sideAngleFront = GameEngine.toAngle(0);
	static final int frontAngleBack = GameEngine.toAngle(180);
	static final int frontAngleZero = GameEngine.toAngle(0);
	static final int sweepSpeed = GameEngine.toAngle(60);
	static final int sweepLimit = GameEngine.toAngle(45);
	static final int sweepLimitNeg = -GameEngine.toAngle(45);
	static final String[] soldierStates =
	{
		"IDLE", "CINEMATIC", "HURT", "STUN", "DIE", "SOLDIER_PATROL_GUARD", "SOLDIER_PATROL_MOVE", "SOLDIER_PATROL_SCAN",
		"SOLDIER_ATTACK_CLOSE", "SOLDIER_ATTACK_FLAMETHROW", "SOLDIER_ATTACK_GRENADE", "SOLDIER_ATTACK_GUN", "SOLDIER_ALERT"
	};
	static final int sideRangeA = GameEngine.toFixed(180);
	static final int sideRangeB = GameEngine.toFixed(180);
	static final int sideRangeC = GameEngine.toFixed(240);
	static final int sideRangeD = GameEngine.toFixed(180);
	static final int centerX = GameEngine.toFixed(ScreenSize.screenWidthValue / 2);
	static final int centerY = GameEngine.toFixed((ScreenSize.screenHeightValue * 3) / 4);
	static final int bottomEdge = GameEngine.toFixed((ScreenSize.screenHeightValue * 4) / 5);
	static final int cornerOffset = GameEngine.toFixed(120);
	static final int cornerInset = GameEngine.toFixed(50);
	static final int leftEdgeNeg = -GameEngine.toFixed(220);
	static final int rightEdge = GameEngine.toFixed(100);
	static final int topEdgeNeg = -GameEngine.toFixed(560);
	static int rangeCounter = 40;
	public static final int slideSpeed = GameEngine.toFixed(45);
	public static final int escapeSpeed = GameEngine.toFixed(200);
	public static final int hitTime = GameEngine.toFixed(90);
	public static final int spawnSpeed = GameEngine.toFixed(200);
	public static final int pauseTime = GameEngine.toFixed(140);
	public static final int pounceSpeed = GameEngine.toFixed(220);
	public static final int fadeSpeed = GameEngine.toFixed(150);
	public final static int rightSpawnX = GameEngine.toAngle(130);
	public final static int leftSpawnX = GameEngine.toAngle(40);
	public final static int rightGap = GameEngine.toAngle(135);
	public final static int leftGap = GameEngine.toAngle(45);
	static final String[] viperStates =
	{
		"IDLE", "CINEMATIC", "HURT", "STUN", "DIE", "VIPER_WAIT", "VIPER_JUMP", "VIPER_ATTACK", "VIPER_JUMP_BACK",
		"VIPER_SLIDE", "VIPER_APPEARS", "VIPER_RUSH"
	};
	public int timer;
	public int prevState;
	public int state;
	public int nextState;
	public boolean fireEnabled;
	public boolean hasNextState;
	int hookTimer;
	boolean hookActive;
	int hookX;
	int hookY;
	int patrolTimer;
	int soldierRole;
	int soldierTimer;
	int gunTimer;
	public int fadeAlpha;
	boolean onScreen;
	boolean needsSurfaceSnap;
	int tF;
	int homeX;
	int homeY;
	int moveRange;
	int boundLeft;
	int boundTop;
	int boundRight;
	int boundBottom;
	int[] params;
	int attackSlot;
	int patrolMinX;
	int patrolMaxX;
	int velX;
	int velY;
	int flags;
	int groupId;
	ImageSet collisionSampler;
	boolean removed;
	int entityId;
	int layer;
	int paletteIndex;
	int spriteIndex;
	int templateId;
	int kind;
	int facing;
	int originX;
	int originY;
	int posX;
	int posY;
	int speed;
	int currentAnim;
	int lastHitAnimBase;
	int targetDistance;
	boolean blinkOn = false;
	long lastBlinkTime = 0;
	boolean isDead = false;
	SoundChannelManager sprite = null;

	/**
	 * Commits the queued state: the current state becomes prevState, nextState becomes current,
	 * and the queue is cleared to -1. hasNextState is raised so the next onStateChange runs the
	 * entry logic for the new state exactly once. Firing is turned off on every transition.
	 */
	static void advanceState(Actor actor)
	{
		actor.fireEnabled = false;
		actor.hasNextState = true;
		actor.prevState = actor.state;
		actor.state = actor.nextState;
		actor.nextState = -1;
	}

	/**
	 * Runs the entry step for a freshly committed state, only when advanceState or resetActor
	 * raised hasNextState. The flag is cleared first, so repeated calls in the same frame do
	 * nothing. Kinds not listed get only the animFrame reset and no per-kind dispatch.
	 */
	static void onStateChange(Actor actor)
	{
		if(actor.hasNextState)
		{
			actor.hasNextState = false;
			// Entering state 0 sets animFrame to -1, which matches no combo level, so the next hit
			// is never taken as a repeat of the last one.
			if(actor.state == 0)
				actor.lastHitAnimBase = -1;
			switch(actor.kind)
			{
				default :
					break;

				case 26: // '\032'
					actor.dispatchState5(0);
					break;

				case 7: // '\007'
					actor.updateState(0);
					break;

				case 8: // '\b'
					actor.dispatchState(0);
					break;

				case 92: // '\\'
					actor.dispatchState2(0);
					break;

				case 22: // '\026'
					actor.updateByMode(0);
					break;

				case 90: // 'Z'
					actor.dispatchState4(0);
					break;

				case 37: // '%'
					actor.updateThanatorState(0);
					break;

				case 40: // '('
				case 41: // ')'
				case 42: // '*'
					actor.dispatchState3(0);
					break;
			}
		}
	}

	/**
	 * Fills the static hitBox with the actor's current bounds through a per-kind routine and
	 * copies it into boundLeft, boundTop, boundRight and boundBottom. Because hitBox is shared, it
	 * must be copied before any other actor's bounds are computed.
	 */
	public static void runStateUpdate(Actor actor)
	{
		switch(actor.kind)
		{
			default :
				updateHitbox(actor);
				break;

			case 40: // '('
			case 41: // ')'
			case 42: // '*'
				actor.drawPathMarkers();
				break;

			case 7: // '\007'
				actor.computeShardBounds();
				break;

			case 26: // '\032'
				actor.updateMarkers();
				break;

			case 37: // '%'
				actor.updateMarkersSimple();
				break;

			case 92: // '\\'
				actor.drawShadow();
				break;

			case 47: // '/'
				actor.updateHazardBounds();
				break;

			case 48: // '0'
				actor.updateBossBounds();
				break;

			case 57: // '9'
				actor.updateSpecialBounds();
				break;

			case 46: // '.'
			case 75: // 'K'
			case 76: // 'L'
			case 77: // 'M'
			case 78: // 'N'
			case 79: // 'O'
			case 80: // 'P'
			case 81: // 'Q'
			case 82: // 'R'
			case 83: // 'S'
			case 84: // 'T'
			case 85: // 'U'
				actor.updateItemBounds();
				break;
		}
		// If the kind's routine or updateHitbox writes nothing (for example when the sprite has no
		// sequence), these copies take whatever hitBox still holds from the previous call.
		actor.boundLeft = hitBox[0];
		actor.boundTop = hitBox[1];
		actor.boundRight = hitBox[2];
		actor.boundBottom = hitBox[3];
	}

	/**
	 * Samples the collision rectangle of the actor's current animation frame at its pixel position
	 * into hitBox. Direction 2 is treated as horizontally flipped. With no sequence (-1) hitBox is
	 * not touched.
	 */
	static void updateHitbox(Actor actor)
	{
		if(actor.sprite.getSequence() != -1)
		{
			boolean flip;
			if(actor.sprite.getDirection() == 2)
				flip = true;
			else
				flip = false;
			actor.collisionSampler.getFrameRect(hitBox, actor.collisionSampler.getAnimFrame(actor.sprite.getSequence(), actor.sprite.getIndex()), GameEngine.fromFixed(actor.posX), GameEngine.fromFixed(actor.posY), flip ? 1 : 0);
		}
	}

	/**
	 * Checks whether the player's attack hits this actor and, if so, applies the hit state,
	 * damage, knockback, hit-stop mode and the hit spark. Dead actors (state 4) and, after its
	 * first hit, kind 26 are skipped, and kind 91 can never be hit.
	 */
	static void tryAttack(Actor actor)
	{
		if(actor.state == 4)
			return;
		Actor player = GameLevel.player;
		if(actor.kind == 26 && kind26Hit)
			return;
		int state;
		// During a power hit (player state 27) the reaction state comes from the phase and this
		// actor's attack slot. Any other attack reacts with state 2.
		if(player.state == 27)
			state = getRange(phase, actor.attackSlot);
		else
			state = 2;
		// the player is in one of the attacking states, or jumping during a cinematic
		boolean b = (player.state == 26 || player.state == 30 || player.state == 27 || player.state == 23 || player.state == 33 || player.state == 24);
		b = (b) || ((player.state == 7 || player.state == 9) && cinematicFlag);
		if(actor.kind == 91)
			b = false;
		if(b)
		{
			// Order matters: the actor's bounds are copied out of hitBox first, then applyFrame
			// overwrites hitBox with the player's attack frame, which the overlap test reads
			// below.
			runStateUpdate(actor);
			applyFrame(player);
			// A zero-size attack frame counts as no hit, except for a throw (state 24) in debug
			// mode. Actors with flag 6 are never hit.
			if(((hitBox[2] > 0 && hitBox[3] > 0) || ((player.state == 24 && GameLevel.debugMode)))
                    && !actor.hasFlag(6))
			{
				// For kind 8 the bottom bound is cut to half the box height plus params[5] * 5 +
				// 12. For example, with top 100, bottom 180 and params[5] 2 it becomes 100 + 40 +
				// 22 = 162.
				if(actor.kind == 8)
					actor.boundBottom = (actor.boundBottom - actor.boundTop) / 2 + (actor.params[5] * 5 + 12) + actor.boundTop;
				// A hit is ignored only when the actor is already in the reaction state or in hurt
				// state 2 and animFrame already equals the current combo level. This stops one
				// swing from landing every frame while still letting the next combo level hit
				// again.
				if((GameLevel.clipRectsOverlap(hitBox[0], hitBox[1], hitBox[0] + hitBox[2], hitBox[1] + hitBox[3], actor.boundLeft, actor.boundTop, actor.boundRight, actor.boundBottom) || GameLevel.checkPlayerHits(actor)) && (actor.state != state && actor.state != 2 || actor.lastHitAnimBase != animBase))
				{
					// Any queued transition is dropped so the reaction state set below is not
					// overridden.
					if(actor.state != 4)
						actor.nextState = -1;
					if(actor.kind == 8)
					{
						// Kind 8 takes no damage here. It only switches from state 10 to state 2,
						// and only when tF is not -1, and that switch is committed at once rather
						// than waiting for the next update.
						if(actor.state == 10 && actor.tF != -1)
						{
							actor.queueState(2);
							advanceState(actor);
							onStateChange(actor);
						}
					}
					else
					{
						// Latches so later calls skip kind 26 until kind26Hit is cleared
						// elsewhere.
						if(actor.kind == 26)
							kind26Hit = true;
						actor.lastHitAnimBase = animBase;
						actor.queueState(state);
						// Damage is the phase's base value plus the combo level times the
						// per-level bonus. For example, base 10, bonus 5 at animBase 2 gives 20.
						actor.decrementActionTimer(getDamage(phase, 0) + animBase * getDamage(phase, 1));
						// Knockback pushes the actor away from the player by stepLevels[animBase].
						// Equal positions push right. animBase must stay between 0 and 4 or the
						// lookup overflows.
						actor.posX += (actor.posX - player.posX >= 0 ? 1 : -1) * stepLevels[animBase];
						// Levels 0 to 2 send key event 9, and levels 3 and above send event 10.
						if(animBase < 3)
							GameLevel.sendKeyEvent(0, 9, false, 0);
						else
							GameLevel.sendKeyEvent(0, 10, false, 0);
					}
					player.setFlag2(22);
					if(animBase == 3)
						GameLevel.playSoundThrottled(150);
					// The level mode is 2, 4, 6, ... up to 10, growing with the combo level.
					GameLevel.setMode((animBase + 1) * 2);
					// The spark is centred on the midpoint of the level's clip rectangle, not on
					// either actor.
					int x = GameLevel.clipLeft + ((GameLevel.clipRight - GameLevel.clipLeft) / 2);
					int y = GameLevel.clipTop + ((GameLevel.clipBottom - GameLevel.clipTop) / 2);
					// No spark for kind 8 in phase 2.
					if(actor.kind != 8 || phase != 2)
					{
						spawnHitEffect(x, y, player.facing);
					}
				}
			}
		}
	}

	/**
	 * Allocates an effect at x, y, sets its parameters and starts it. Parameter 10 takes 152 when
	 * facing is 1 and 0xe8 for any other value, so the spark follows the player's direction.
	 */
	static void spawnHitEffect(int x, int y, int facing)
	{
		int effect = GameLevel.allocEffect(x, y);
		GameLevel.setEffectParam(effect, 14, 18);
		GameLevel.setEffectParam(effect, 7, 24);
		GameLevel.setEffectParam(effect, 18, 16);
		GameLevel.setEffectParam(effect, 19, 24);
		GameLevel.setEffectParam(effect, 11, 16);
		GameLevel.setEffectParam(effect, 10, facing != 1 ? 0xe8 : 152);
		GameLevel.setEffectParam(effect, 16, 0xffffff);
		GameLevel.setEffectParam(effect, 17, 0xe8e1e1);
		GameLevel.setEffectParam(effect, 4, 2);
		GameLevel.setEffectParam(effect, 5, 1);
		GameLevel.setEffectParam(effect, 12, 150);
		GameLevel.setEffectParam(effect, 13, 120);
		GameLevel.setEffectParam(effect, 15, 250);
		GameLevel.startEffect(effect);
	}

	/**
	 * Counts the timer down by the frame time and queues state 0 once it reaches zero or below. It
	 * keeps queuing state 0 every frame after that until the state changes or the timer is
	 * reloaded.
	 */
	public static void tickTimer(Actor actor)
	{
		actor.timer -= GameEngine.frameTime;
		if(actor.timer <= 0)
			actor.queueState(0);
	}

	/**
	 * Stores a fixed-point start position. Any systemType below 1 means not flipped, and 1 or more
	 * means flipped.
	 */
	static void setCollideBox(int fixedH, int fixedV, int systemType)
	{
		startX = GameEngine.toFixed(fixedH);
		startY = GameEngine.toFixed(fixedV);
		if(systemType < 1)
			collideBoxFlip = 0;
		else
			collideBoxFlip = 1;
	}

	/**
	 * Computes the screen position of frame 0 of the current sequence, adding the frame offset
	 * when one exists, then subtracting the scroll of layer 3. Only kind 7 actually paints, using
	 * animation 158.
	 */
	public static void drawSprite(Actor actor)
	{
		int frame = actor.collisionSampler.getAnimFrame(actor.sprite.getSequence(), 0);
		int[] kv = actor.collisionSampler.getFrameOffset(frame);
		int x = GameEngine.fromFixed(actor.posX);
		int y = GameEngine.fromFixed(actor.posY);
		if(kv != null)
		{
			x = GameEngine.fromFixed(actor.posX) + (kv[0] + actor.collisionSampler.getAnimFrameOffsetX(actor.sprite.getSequence(), 0));
			y = GameEngine.fromFixed(actor.posY) + (kv[1] + actor.collisionSampler.getAnimFrameOffsetY(actor.sprite.getSequence(), 0));
		}
		x -= SoundChannelManager.getLayerX(3);
		y -= SoundChannelManager.getLayerY(3);
		if(actor.kind == 7)
		{
			// cycle through the frames of animation 158 as the timer runs down
			int id = GameLevel.sprites[0].getFrameCount(158);
			// One pass through the animation lasts frameCount * (1000 / frameRate) ms of timer,
			// and the remainder picks the frame. For example, with 4 frames at 25 fps, 160 ms per
			// pass, a timer of 1000 gives 6 % 4 = frame 2. The frame runs backwards as the timer
			// falls. A frame rate above 1000 would make this divide by zero.
			int time = actor.timer / (id * (1000 / GameSettings.frameRate));
			int seq2 = time % id;
			GameLevel.sprites[0].paintAnimFrame(GameEngine.graphics, 158, seq2, x, y, 0);
		}
	}

	/**
	 * On death, every actor except the player and kinds 37 and 92 spawns a drop 72 px above its
	 * position. The first death also adds a coin. Motion and the timer are always cleared.
	 */
	public static void onDeath(Actor actor)
	{
		if(actor != GameLevel.player && actor.kind != 37 && actor.kind != 92)
		{
			// isDead guards the coin and drop so they are not given twice.
			if(!actor.isDead)
			{
				GameLevel.killCount++;
			}
			int x = GameEngine.fromFixed(actor.posX) - ((1 - 0) * 36 / 2);
			int y = GameEngine.fromFixed(actor.posY) - 72;
			if(!actor.isDead)
			{
				GameLevel.allocProjectile(1, x, y - GameEngine.randomRange(0, 36), 10, GameEngine.randomRange(0, 3), -1);
			}
		}
		actor.timer = 0;
		actor.velX = 0;
		actor.velY = 0;
		actor.speed = 0;
	}

	/**
	 * Resets every actor in groupId found in the grid cell at the player's position. Indexing the
	 * results uses objectPool rather than actorList, so both must be filled in the same order by
	 * collectEntities.
	 */
	static void broadcastToGroup(int groupId, int arg1, int arg2)
	{
		int s = GameEngine.fromFixed(GameLevel.player.posX);
		int s2 = GameEngine.fromFixed(GameLevel.player.posY);
		int count = GameLevel.collectEntities(actorGrid, s, s2, s, s2, actorList);
		for(int i = 0; i < count; i++)
		{
			Actor actor = GameLevel.objectPool[i];
			if(actor != GameLevel.player && actor.kind != -1 && actor.groupId == groupId)
				actor.resetState(arg1, arg2);
		}

	}

	/**
	 * Resets every live non-player actor. groupId is not used here.
	 */
	static void broadcastAll(int groupId, int arg1, int arg2)
	{
		for(int i = 0; i < actorCount; i++)
		{
			Actor actor = actorList[i];
			if(actor != GameLevel.player && actor.kind != -1)
				actor.resetState(arg1, arg2);
		}

	}

	public static void idleUpdate(Actor actor)
	{
	}

	/**
	 * Same as broadcastAll but leaves kind 48 untouched.
	 */
	static void broadcastExceptBoss(int groupId, int arg1, int arg2)
	{
		for(int i = 0; i < actorCount; i++)
		{
			Actor actor = actorList[i];
			if(actor != GameLevel.player && actor.kind != -1 && actor.kind != 48)
				actor.resetState(arg1, arg2);
		}

	}

	public static void idleUpdateB(Actor actor)
	{
	}

	/**
	 * State -1 with hasNextState raised puts the actor in a "no state yet" condition, and the next
	 * onStateChange runs the entry logic.
	 */
	static void resetActor(Actor actor)
	{
		actor.prevState = -1;
		actor.nextState = -1;
		actor.fireEnabled = false;
		actor.hasNextState = true;
		actor.state = -1;
	}

	/**
	 * Finds a tile of type 13 with parameter 2 that overlaps the actor's box, using the current
	 * frame rectangle when there is one, and draws the clipped region from the tile's top edge in
	 * screen space. The search stops at the first match and clears needsSurfaceSnap. With no match
	 * the flag stays set, so the search is tried again.
	 */
	public static void snapToSurface(Actor actor)
	{
		int bl = actor.boundLeft;
		int bt = actor.boundTop;
		int bw = actor.boundRight - actor.boundLeft;
		int bh = actor.boundBottom - actor.boundTop;

		if(actor.sprite.getSequence() != -1 && actor.sprite.getIndex() != -1)
		{
			boolean flip = actor.sprite.getDirection() == 2;
			actor.collisionSampler.getAnimFrameRect(hitBox, actor.sprite.getSequence(), actor.sprite.getIndex(), GameEngine.fromFixed(actor.posX), GameEngine.fromFixed(actor.posY), flip ? 1 : 0);
			bl = hitBox[0];
			bt = hitBox[1];
			bw = hitBox[2] - hitBox[0];
			bh = hitBox[3] - hitBox[1];
		}

		int x = SoundChannelManager.getLayerX(3);
		int y = SoundChannelManager.getLayerY(3);
		// The query covers a single point, the box's top-left corner, so only tiles in that cell
		// are tested.
		int count = GameLevel.collectCellData(GameLevel.bulletData, bl, bt, bl, bt, GameLevel.tileData);
		for(int i = 0; i < count; i++)
		{
			short index = GameLevel.visibleIndices[i];
			if(GameLevel.getTileType(index) == 13 && GameLevel.getTileParam(index) == 2 &&
					GameLevel.rectsOverlap(GameLevel.tileData[index + 3], GameLevel.tileData[index + 4], GameLevel.tileData[index + 5], GameLevel.tileData[index + 6], bl, bt, bw, bh))
			{
				GameLevel.drawClippedRegion(actor, bl - x, GameLevel.tileData[index + 4] - y, bw, GameLevel.tileData[index + 6]);
				actor.needsSurfaceSnap = false;
				break;
			}
		}
	}

	/**
	 * Recomputes hitBox from the actor's current frame. Any hitBox value read before this call is
	 * overwritten.
	 */
	public static void applyFrame(Actor actor)
	{
		computeBounds(actor, actor.sprite.getIndex(), actor.sprite.getSequence());
	}

    // Names the game calls these by
    public static void updateBounds(Actor actor) { runStateUpdate(actor); }
    int spawnAtCenter(byte[] data, int offset) { return readPlayer(data, offset); }
    int loadFromBytes(byte[] data, int offset) { return loadFromData(data, offset); }
    int initFromData(byte[] data, int offset) { return spawn(data, offset); }
    int readPickup(byte[] data, int offset) { return readStaticSprite(data, offset); }
    int readSimpleEntity(byte[] data, int offset) { return readScriptedEffect(data, offset); }
    int readTypedEntity(byte[] data, int offset) { return readScriptedSprite(data, offset); }
    int readStatic(byte[] data, int offset) { return readAnimatedProp(data, offset); }
    void setupStaticSprite() { clearPath(); }
    void updateBossBounds() { render(); }
    void updateItemBounds() { computeSpriteBoundsAt(); }
    void updateHazardBounds() { updateSpriteBounds(); }
    void updateSpecialBounds() { refreshBounds(); }
    static void prepareFrame(Actor actor) { updateHitbox(actor); }
    void setupProp() { resetOnSpawn(); }
    public void updateDeath(Actor a) { onAnimationEnd(a); }
    public void tickDying(Actor a) { onAnimationEnd(a); }
    public static void beginDying(Actor actor) { onDeath(actor); }
    public static void beginEntry(Actor actor) { onDeath(actor); }
    public static void startTimer(Actor a, int t) { setTimer(a, t); }
    public static void tickCarry(Actor actor) { tickTimer(actor); }
    public static void drawTimer(Actor actor) { drawSprite(actor); }
    public static void drawCarry(Actor actor) { drawSprite(actor); }
    public void enterCommonState(Actor a) { clearFlags(a); }
    public void enterAttack(Actor a) { clearFlags(a); }
    public void beginJump(Actor a) { clearFlags(a); }
    public void updateCommonState(Actor a) { stopActor(a); }
    public void exitAttack(Actor a) { clearFlagsOnRelease(a); }
    public void endLeap(Actor a) { clearFlagsOnRelease(a); }
    public void exitCommonState(Actor a) { clearFlagsOnRelease(a); }
    void setAction(int i3) { queueState(i3); }
    void setState(int i3) { queueState(i3); }
    void changeState(int i3) { queueState(i3); }
    void updateBurrow() { updateAttack(); }
    void handleSpecialB() { drawBlinking(); }
    void updateSpecialB() { checkHits(); }
    void updateFlight() { updateLayer(); }
    void handleGroupState() { drawWithPalette(); }
    void handleSpecialA() { drawIcon(); }
    void updateGroupMember() { handlePlayerHit(); }
    void updateRoute() { checkPointerHit(); }
    void handleFinalPhase() { checkPointerDraw(); }
    void updateFinalPhase() { resetOnSpawn(); }
    static void clearEntity(Actor actor) { resetActor(actor); }
    static void resetEntity(Actor actor) { resetActor(actor); }
    static void swingUtil_updateProjectileArc(Actor actor) { advanceState(actor); }
    static void refreshActor(Actor actor) { advanceState(actor); }

	// Members the game's pieces use

	/** Puts an actor back on the node it hangs from; followLinkedChunk does that. */
	void attachToPose() { followLinkedChunk(); }

	/** The player's bounds for runStateUpdate: the current frame's collision rectangle. */
	void computeShardBounds() { updateHitbox(this); }

	/** Kind 48's part of updateSpecial; nothing is known to run there. */

	// Speed along a ground slope, split into x and y (GameLevel.17).
	int slopeVelX;
	int slopeVelY;
	// The actor's links in its grid cell's list: next and previous actor slot, the cell, and the
	// actor's own slot in actorList.
	short nextInCell = -1;
	short prevInCell = -1;
	int gridCell = -1;
	short index = -1;
	int accelY;
	// Flags of the last map collision.
	int collisionFlags;
	boolean canGrab = true;
	int pendingTarget = -1;
	boolean interactFlag = false;
	// The lift record (spriteData offset) the player stands on, -1 for none.
	int actorPointer = -1;

	public static int limitBottom;
	public static int difficultyLevel;
	public static boolean invulnerable = false;
	// Multiplies the push direction of a hurt player.
	static int knockbackSpeed = -1;
	// Full-screen white flash: frame count against its length.
	static boolean flashActive = false;
	static int flashFrame = 0;
	static int flashDuration = 10;
	// Pickup charges, at most 3 each.
	static int specialCharges = 0;
	static int bonusCharges = 0;
	static int activeNode = -1;
	static int popupTimer = 0;
	static int attachedActor = -1;
	static boolean fadeActive = false;
	// Top and bottom of the area collected from the zones.
	static int topLimit;
	static int bottomLimit;
	static int countV;
	static boolean flagSE = false;
	static boolean scrollPaused = false;
	static boolean scriptActive = false;
	// The boss whose health bar is shown.
	static Actor boss = null;
	static final int defaultVelocity = 0;
	static int linkClockwise;
	static int groundLevel;
	static int freezeTimer = 0;
	static boolean touchedTop = false;

    // Other names the pieces call these by
    void resetAttack() { fireProjectileAt(); }
    int nextScriptOffset() { return resetSprite(); }
    static void registerActor(Actor actor) { advanceState(actor); }
    void dispatchState4(int i) { updateWolfState(i); }
    void dispatchState5(int phase) { runSpiderState(phase); }
    public boolean hasSpecialPose() { return isLinkedChunkType10(); }
    public void updateRopeState() { onRopeEvent_Update(); }
    static void updateAll() { updateActors(); }
    public void triggerAction(int scale) { decrementActionTimer(scale); }
    static void drawLayer(int groupId, int arg1, int arg2) { broadcastAll(groupId, arg1, arg2); }
    void drawTargetLine() { drawGrabLine(); }
    void handleWallHit() { drawTurret(); }
    public void resetTraversal() { resetTouch(); }
    void playWalkAnim() { playGuardAnim(); }
    boolean isPlayerBehind(Actor other) { return isRightOf(other); }
    public int getPosX() { return getAnchorX(); }
    void updateEquipment() { updateTier(); }
    void onTrigger(int x, int y) { checkDoorTrigger(x, y); }
    void chasePlayer() { chooseAltAttackAnim(); }
    public void updateChase3() { updateClimb(); }
    void updateSlideState(int phase) { runThanatorState(phase); }
    public int findBufferedKey(int key) { return consumeKey(key); }
    void onScriptIntExtra(int flags) { clearFlag(flags); }
    static void setActorArea(Actor actor, int pattern, int palette, int battleRound, int endLevel) { setLevelState(actor, pattern, palette, battleRound, endLevel); }
    void computeTier() { updateTier(); }
    public void updateStand() { updateRun(); }
    public void updateCruise() { updateClimb(); }
    public void updateSteer() { updateSwim(); }
    public void onAttackEvent2(int phase) { dyingState(phase); }
    boolean isNearPlayer() { return isNearPlayerY(); }

    // Members the game's pieces use (2)
    // Soldier (kinds 40-42) states 2 and 3, trap (kind 8) states 5 and 7-10, per-kind draws.
    void onAnimEvent2(int phase) { turnState(phase); }
    void onHitEvent2(int phase) { stunnedState(phase); }
    void onSpawnEvent(int event) { idleUpdateB(event); }
    void onRenderEvent(int event) { broadcastAll(event); }
    void onIdleEvent2(int event) { broadcastExceptBoss(event); }
    void onSummonEvent(int event) { runChaseState(event); }
    void onFeedEvent(int event) { idleUpdate(event); }
    void renderAlternate() { performStrike(); }
    void handleChase2() { drawSprite2(); }
    // Kind 37: placed at its layer-3 screen position, drawn, then its state's draw event.
    void drawEntity() {
        sprite.setPosition(GameEngine.zoneTable(posX) - SoundChannelManager.getLayerX(3), GameEngine.zoneTable(posY) - SoundChannelManager.getLayerY(3));
        renderSprite();
        updateSlideState(2);
    }
    void updateTrack() { updateFlight(); }
    // Soldier guard wait: attack when the player is in its zone, else walk (state 7).
    boolean shouldAttack() { return isOverlapping(); }
    void beginAttack() { chooseAttackAnim(); }
    void beginMove() { queueState(7); }
    // Walking starts without the end-of-bound pause; the speed points along the facing.
    void startMoving() { timers[5] = 0; }
    void setWalkSpeed(int speed) { baseSpeedX = speed; applyBaseSpeed(); }
    // 0: attack sequence 2, 1: sequence 6, 2: a pause.
    int chooseAttack() { return GameEngine.randomRange(0, 3); }
    // State 1 is the cinematic hold for every kind, 0 lets the actor go again.
    void setBehavior(int b) { queueState(b); }
    // Script commands 22 and 23 on a track's actor, as GameLevel's own script does for its owner.
    void onScriptByte(int value) { setAnimation(value); }
    void onScriptInt(int value) { setFlag(value); }
    void setDestination(int x, int y) { posX = prevX = GameEngine.toFixed(x); posY = prevY = GameEngine.toFixed(y); }
    // Rope hold entry: launch at the given angle and speed.
    void setViewport(int angle, int speed) { setVelocity(angle, speed); }
    static void prepareAll() { updateTargets(); }
    static void resetAll() { releaseActors(); }
    static void drawLayer(int groupId) { drawLayer(groupId, 0, 0); }
    // Strike and grab boxes: the current frame's box (x, y, w, h) in Actor.hitbox.
    static void computeStrikeBox(Actor a) { applyFrame(a); System.arraycopy(hitBox, 0, hitbox, 0, 4); }
    static void clampGrabHitbox(Actor a) { computeStrikeBox(a); }
    static void updateEntry(Actor a) { a.onAnimationEnd(a); }
    static void prepareAttach(Actor a) { a.velX = 0; a.velY = 0; }
    // Chunk records (GameLevel.15): the slot the actor came from, and the chunk's y offset in pixels.
    int chunkSlot = -1;
    void setChunk(int k) { chunkSlot = k; }
    void shiftY(int dy) { posY += GameEngine.toFixed(dy); prevY = posY; updateHitbox(this); }
    void applyPlayerFlash() { flashActive = true; flashFrame = 0; }
    // Drawn again over the white flash.
    void onFlash() { draw(); }
    boolean hasStateFlag() { return invulnerableTimer > 0; }
    void destroy() { tier = 0; queueState(4); }
    void onEnterScreen() { onScreen = true; }
    void triggerFinale() { bossDefeated = true; }
    // Player states whose update only waits for the sequence to end.
    void updateCrouch() { onIdleAnimEnd(); }
    void updateExit() { onIdleAnimEnd(); }
    void updateRecovery() { onIdleAnimEnd(); }
    void updateSpecialMove() { onIdleAnimEnd(); }
    void updateDash() { onIdleAnimEnd(); }
    void updateRopePosition() { posX = getAnchorX(); }
    // Carrying (Actor.12): velX from the carry speed and facing; let go of the held object.
    boolean isHeld() { return holdingObject; }
    void releaseHold() {
        if (holdingObject) { holdingObject = false; GameLevel.releaseObject(heldObject); heldObject = -1; clearFlag2(7); }
    }
    void prepareMove() { velX = facing == 0 ? timer2 : -timer2; }
    void shiftCarried(int dx) { posX += dx * GameEngine.frameTime / 1000; }
    boolean isBlockedLeft() { return GameLevel.isBlocked(this); }
    boolean isBlockedRight() { return GameLevel.isBlocked(this); }
    // Spawn set-up: first sequence, no combo in progress, full health.
    void resetAnimation() { sprite.setSequence(0, -1); }
    void initCombo() { comboActive = false; comboStep = 0; comboTimer = 0; comboInputTimer = 0; }
    void initStats() { updateTier(); }

    // Names the state layer and the actors call these by
    void resetMovement() { applyBaseSpeed(); }
    void endScript() { clearPath(); }
    boolean isInPlayerZone() { return isWithinPartnerBounds(); }
    public void thanatorCommonState(int phase) { commonState(phase); }
    public void thanatorRunState(int phase) { pounceState(phase); }
    public void updateAttackCooldown() { updateShooter(); }
    public void updateFinish() { updateLedgeClimb(); }
    static void resolveRecoil(Actor actor) { advanceState(actor); }
    public void beginLeap(Actor a) { clearFlags(a); }
    public void setSpeed(int i) { setBaseSpeedX(i); }
    boolean canAct() { return isNearPlayerY(); }
    void updateSwing() { updateSimple(); }

// A level actor, together with the static table of all actors of the current level.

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
        energy = (GameEngine.frameDelta - spawnTick) * 100 / 3000;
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
            actorGrid = collisionMap;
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
        GameLevel.killCount = 0;
        GameLevel.streakCount = 0;
        int cursor = 0;

        // Every branch must move cursor forward.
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
                // A reload (a retry: same level, same slots) keeps the viperwolf in its slot; the
                // slot and the wolf's own record (readViperwolf's 9 bytes) are passed over.
                ++actorCount;
                return 9;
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
            GameLevel.relinkNode(offset, nT);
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
        // A null box only builds a message that is discarded, and the actor waits for a frame
        // that has one.
        if (spriteArr == null)
            (new StringBuffer()).append("cEntity_player_State_Entity_Grab.h:39:anim = ").append(partner.sprite.getSequence()).append(" | frame = ").append(partner.sprite.getIndex()).toString();
        if (spriteArr == null) return;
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
        if (ownBox == null) return;
        int ownX = ownBox[0];
        int ownY = ownBox[1];

        int[] partnerBox = GameLevel.buildObjectPolygon(partner.sprite, GameEngine.toInt(partner.posX), GameEngine.toInt(partner.posY));
        if (partnerBox == null) return;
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
            if (heldBox == null) return;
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

/**
 * Player-side actor driven by per-state handlers. Each stateX(initVal) is called with 0 on entry,
 * 1 on each update, 2 on draw and 3 on exit; a handler ignores any value it has no branch for.
 */

//Static variables
    static boolean attackHit;
    static int bonusCounter;
    public static int leftLimit;
    public static int rangeRight;
    public static boolean canRespawn;
    public static int aimLevel;

	/**
	 * Filled by GameLevel.collectEntities in stateQuake and passed back with collisionMap as that
	 * call's buffers.
	 */

    /**
     * Fixed-point constants built with Engine.toFixed, so they share units with posX, posY, velX,
     * velY and timer2 and can be added to them directly.
     */
    public static final int backSpeed = -GameEngine.toFixed(112);
    /**
     * Indexed by (phase - 3) * 5 + animBase in stateGuard. The -1 entries are not valid sequences,
     * so any phase and animBase pair that lands on them must not reach setSequence.
     */

//Public variables
	/**
	 * State this actor left. Entry handlers compare against it to pick camera, animation and
	 * carry-over behaviour.
	 */
	/**
	 * State queued to follow. Exit handlers read it to decide whether to keep flags or release a
	 * held entity; -1 means nothing is queued.
	 */

//Private variables
    /**
     * Slot index into GameLevel.chunks, or -1 when none is held. stateAttack releases it on exit
     * before clearing it.
     */
    int lockedTarget;
    /**
     * Index into GameLevel.cells for the entity this actor carries. It is valid only while
     * attached is true and must be freed with GameLevel.freeActor before it is set back to -1.
     */
    /**
     * Slot 11 holds the base sequence number for this actor's idle, attack and grab animations: +1
     * idle, +2 attack, +3 attack exit, +4 grab.
     */
    int pendingBonus;
    int peakDelta;
//--------------------

    public void stateIdle(int initVal) {
        if (initVal == 0) {
            this.sprite.setSequence(this.timers[11] + 1, 1);
        }
        if (initVal == 1) {
            triggerContact();
        }
    }

    public void stateAttack(int initVal) {
        if (initVal == 0) {
            this.sprite.setSequence(this.timers[11] + 2, 1);
            this.targetIndex2 = -1;
            this.entityIndex = -1;
            this.timers[2] = 0;
        }
        if (initVal == 1) {
            updateAttackCooldown();
        }
        if (initVal == 3) {
            if (this.targetIndex2 != -1) {
                GameLevel.releaseSlot(this.targetIndex2);
            }
            this.targetIndex2 = -1;
            this.sprite.setSequence(this.timers[11] + 3, 1);
        }
    }

    public void stateGrab(int initVal) {
        if (initVal == 0) {
            this.sprite.setSequence(this.timers[11] + 4, 1);
            if (this.targetIndex2 != -1) {
                // Offset 0 of the chunk points into cellData and offset 11 points into cells. The
                // player's side of the wall line, cellData x in fixed point plus the cell's x
                // offset, decides which way the cell is pushed.
                short xVal = GameLevel.chains[this.targetIndex2 + 0];
                int wallVal = GameLevel.chains[this.targetIndex2 + 11];
                if (GameLevel.player.posX < GameEngine.toFixed(GameLevel.cellData[xVal + 0]) + GameLevel.nodeLinks[wallVal + 4]) {
                    GameLevel.nodeLinks[wallVal + 8] += jumpForce;
                } else {
                    GameLevel.nodeLinks[wallVal + 8] -= jumpForce;
                }
                GameLevel.sendKeyEvent(0, 9, false, 0);
            }
            this.tier = this.animEnd;
            GameLevel.player.setFlag2(6);
            setFlag2(6);
        }
        if (initVal == 1) {
            // When coming from state 3, jump to the last frame so the check below queues state 3
            // on this same update instead of replaying the sequence.
            if (this.prevState == 3) {
                this.sprite.clampIndex(this.sprite.getSequenceLength() - 1);
            }
            if (this.sprite.getIndex() == this.sprite.getSequenceLength() - 1) {
                queueState(3);
            }
        }
    }

    public void stateJump(int initVal) {
        if (initVal == 0) {
            beginJump(this);
        }
        if (initVal == 1) {
            stopActor(this);
        }
        if (initVal == 3) {
            clearFlagsOnRelease(this);
        }
    }

    public void stateRun(int initVal) {
        if (initVal == 0) {
            if (hasFlag(14) && this.lockedTarget != -1) {
                playTrailEffect();
            } else {
                GameLevel.configureCamera(0, 0, 1, 1);
            }
            this.timer2 = 0;
            // Sequence 8 flips facing and re-applies base speed, so the turn is taken into account
            // before sequence 6 starts.
            if (this.sprite.getSequence() == 8) {
                this.facing ^= 1;
                applyBaseSpeed();
                this.sprite.setSequence(6, 1);
            } else if (this.sprite.getSequence() != 5) {
                this.sprite.setSequence(5, 1);
            }
            if (this.attached) {
                setFlag2(7);
            }
        }
        if (initVal == 1) {
            updateLanding();
        }
        if (initVal == 3) {
            // Restores the full dash speed for whatever state comes next, since timer2 was zeroed
            // on entry.
            this.timer2 = DASH_SPEED;
        }
    }

    public void stateDash(int initVal) {
        if (initVal == 0) {
            this.chargeCounter = 0;
            this.comboCount = 0;
            // Keeps the carried entity only when coming from state 19 with both indices set and a
            // chunk type other than 10. Any other entry starts unattached.
            if (this.prevState == 19 && this.heldValue != -1 && this.entityIndex != -1 && GameLevel.chains[this.heldValue + 3] != 10) {
                this.attached = true;
            }
            this.bonusCounter = 0;
            if (hasFlag(14) && this.lockedTarget != -1) {
                playTrailEffect();
            } else if (this.prevState == 11) {
                GameLevel.configureCamera(0, 0, 0, 1);
            } else if (this.prevState == 14) {
                GameLevel.configureCamera(0, 0, 0, 1);
            } else {
                GameLevel.configureCamera(0, 2000, 0, 1);
            }
            this.sprite.setSequence(this.phase + 0, -1);
            this.velX = 0;
            this.velY = 0;
            if (this.attached) {
                setFlag2(7);
            } else {
                clearFlag2(7);
            }
            setFlag2(1);
            this.animFrame = 0;
            this.moveDirection = 0;
        }
        if (initVal == 1) {
            updateGrounded();
        }
        if (initVal == 3) {
            // Flag 1 stays set only when moving on to state 5 or 2.
            if (this.nextState != 5 && this.nextState != 2) {
                clearFlag2(1);
            }
            if (this.attached) {
                // States 10 and 12 do not carry, so the held entity is freed here. Leaving it
                // attached would leave entityIndex pointing at a slot the next state never
                // releases.
                if (this.nextState == 10 || this.nextState == 12) {
                    this.attached = false;
                    GameLevel.freeActor(this.entityIndex);
                    this.entityIndex = -1;
                }
            }
        }
    }

    public void stateLand(int initVal) {
        if (initVal == 0) {
            clearFlag2(1);
            clearFlag2(14);
            setFlag2(0);
            this.lockedTarget = -1;
            this.bonusCounter = 0;
            // After states 7 and 9 the incoming moveDirection is kept; stateThrow later reads it
            // as a landing value when prevState is 10.
            if (this.prevState != 7 && this.prevState != 9) {
                this.moveDirection = 0;
            }
            this.sprite.setSequence(29, -1);
            this.animId = -1;
            if (this.prevState == 41) {
                GameLevel.configureCamera(9, 0, 0, 2);
            } else {
                GameLevel.configureCamera(6, 0, 1, 2);
            }
        }
        if (initVal == 1) {
            updateRetreat2();
        }
        // Segments are drawn only once the accumulated moveDirection reaches 225 in whole units.
        if (initVal == 2 && GameEngine.toInt(this.moveDirection) >= 225) {
            drawSegments();
        }
    }

    public void stateThrow(int initVal) {
        if (initVal == 0) {
            if (this.attached) {
                int chunkIndex = GameLevel.nodeLinks[this.entityIndex + 0];
                short wallIdx = GameLevel.chains[chunkIndex + 0];
                // These two conversions discard their results and have no effect on the state.
                GameEngine.toFixed(GameLevel.cellData[wallIdx + 0]);
                GameEngine.toFixed(GameLevel.cellData[wallIdx + 1]);
                GameLevel.nodeLinks[this.entityIndex + 8] += this.velX;
                short wallType = GameLevel.chains[chunkIndex + 3];
                int pushY;
                if (wallType == 6) {
                    this.sprite.setSequence(156, 1);
                    // Wall type 6 pushes the carried cell eight times harder vertically and sets
                    // comboCount to 2. The landing checks below read that value and undo seven of
                    // the eight parts with velY * 7.
                    pushY = this.velY * 8;
                    this.comboCount = 2;
                    int effect = GameLevel.allocEffect(GameEngine.toInt(this.posX), GameEngine.toInt(this.posY));
                    GameLevel.setEffectParam(effect, 14, 18);
                    GameLevel.setEffectParam(effect, 7, 16);
                    GameLevel.setEffectParam(effect, 18, 16);
                    GameLevel.setEffectParam(effect, 19, 16);
                    GameLevel.setEffectParam(effect, 16, 6451119);
                    GameLevel.setEffectParam(effect, 17, 10463970);
                    GameLevel.setEffectParam(effect, 11, 64);
                    GameLevel.setEffectParam(effect, 4, 4);
                    GameLevel.setEffectParam(effect, 5, 1);
                    GameLevel.setEffectParam(effect, 12, 350);
                    GameLevel.commitEffect(effect);
                } else {
                    setupNodeProperties(wallType);
                    pushY = this.velY;
                    this.chargeCounter = 0;
                    this.comboCount = 0;
                }
                GameLevel.nodeLinks[this.entityIndex + 9] += pushY;
                GameLevel.configureCamera(0, 0, 1, 1);
                attachToPose();
                this.prevX = this.posX;
                this.prevY = this.posY;
            } else {
                this.chargeCounter = 0;
                this.comboCount = 0;
                GameLevel.configureCamera(0, 0, 0, 1);
            }
            this.animId = -1;
            if (this.prevState == 10) {
                // Converts moveDirection to whole units and takes away 225. For example, a stored
                // 300 becomes 75, which is the 0 to 180 light-landing band.
                this.moveDirection = GameEngine.toInt(this.moveDirection) - 225;
                int damage;
                // Bands on the reduced value: up to 0 no effect, up to 180 light, up to 390 one
                // point of damage, above that heavy. comboCount 2 or knockoutLocked turn a heavy
                // landing into sequence 55 with comboCount 3.
                if (this.moveDirection <= 0) {
                    this.sprite.setSequence(54, 1);
                    if (this.comboCount == 2) {
                        this.comboCount = 1;
                        GameLevel.nodeLinks[this.entityIndex + 9] -= this.velY * 7;
                        this.chargeCounter = 0;
                    }
                    damage = 0;
                } else if (this.moveDirection <= 180) {
                    this.sprite.setSequence(55, 1);
                    if (this.comboCount == 2) {
                        this.comboCount = 1;
                        GameLevel.nodeLinks[this.entityIndex + 9] -= this.velY * 7;
                        this.chargeCounter = 0;
                    } else {
                        GameLevel.setMode(4);
                    }
                    damage = 0;
                } else if (this.moveDirection <= 390) {
                    this.sprite.setSequence(56, 1);
                    if (this.comboCount == 2) {
                        damage = 1;
                    } else {
                        GameLevel.setMode(8);
                        GameLevel.playSoundThrottled(150);
                        damage = 1;
                    }
                } else if (this.comboCount == 2 || Actor.invulnerable) {
                    this.comboCount = 3;
                    this.sprite.setSequence(55, 1);
                    damage = 0;
                } else {
                    this.sprite.setSequence(57, 1);
                    GameLevel.setMode(10);
                    GameLevel.playSoundThrottled(250);
                    damage = 0;
                }
                // Any band up to 390 that overlaps a solid collapses to sequence 54 with
                // moveDirection cleared.
                if (GameLevel.collidesWithSolid(this) && this.moveDirection <= 390) {
                    this.sprite.setSequence(54, 1);
                    this.moveDirection = 0;
                }
                if (this.sprite.getSequence() == 57 || this.comboCount == 2) {
                    if (GameLevel.collidesWithSolid(this)) {
                        this.sprite.setSequence(54, 1);
                    }
                } else if (damage > 0) {
                    // Damage that would leave tier at 0 or below plays the knockout sequence
                    // 57 instead of subtracting, unless knockouts are locked.
                    if (this.tier - damage <= 0) {
                        if (!Actor.invulnerable) {
                            this.sprite.setSequence(57, 1);
                        }
                    } else {
                        decrementActionTimer(damage);
                    }
                }
            } else if (!hasFlag(13)) {
                this.sprite.setSequence(13, 1);
            } else {
                this.sprite.setSequence(54, 1);
            }
            if (this.comboCount == 1) {
                this.chargeCounter = 0;
            }
            this.velX = 0;
            this.pendingBonus = 0;
            this.velY = 0;
            this.peakDelta = 0;
            setFlag2(7);
            clearFlag2(13);
        }
        if (initVal == 1) {
            updateBounce();
        }
        if (initVal == 3) {
            this.moveDirection = 0;
            // Leaving for state 10 while attached frees the carried entity and clears both
            // indices, so nothing stays held across that change.
            if (this.attached && this.nextState == 10) {
                this.attached = false;
                GameLevel.freeActor(this.entityIndex);
                this.entityIndex = -1;
                this.heldValue = -1;
            }
        }
    }

    boolean tryHit(int limitY) {
        // A carried tile is only placed while the actor is at or above limitY. A smaller y counts
        // as higher.
        if (this.attached && this.posY <= limitY) {
            int chunkIdx = GameLevel.nodeLinks[this.entityIndex + 0];
            if (GameLevel.isMovableTile(chunkIdx)) {
                int chunkType = GameLevel.chains[chunkIdx + 0];
                short nodeIdx = GameLevel.chains[chunkIdx + 9];
                int edgeX;
                if (nodeIdx != -1) {
                    edgeX = GameEngine.toFixed(GameLevel.cellData[chunkType + 0]) + GameLevel.nodeLinks[nodeIdx + 4];
                } else {
                    edgeX = 0;
                }
                // place the tile once the reference point and this actor are on different sides of its edge
                if (nodeIdx == -1
                        || (GameLevel.lastEvent - edgeX == 0 ? 0 : GameLevel.lastEvent - edgeX < 0 ? -1 : 1) != (this.posX - edgeX == 0 ? 0 : this.posX - edgeX < 0 ? -1 : 1)) {
                    // Side passed to placeOnTile: 1 when the actor is left of the edge, 0 when
                    // right, and the facing value when it stands exactly on it.
                    GameLevel.placeOnTile(chunkIdx, nodeIdx, this.posX < edgeX ? 1 : this.posX > edgeX ? 0 : this.facing);
                    clearFlag2(1);
                    clearFlag2(7);
                    this.sprite.setSequence(29, -1);
                    queueState(10);
                    return true;
                }
            }
        }
        return false;
    }

    public void stateCrouch(int initVal) {
        if (initVal == 0) {
            // Sequences 46 and 47 are left running so re-entering a crouch does not restart them.
            if (this.sprite.getSequence() != 47) {
                if (this.sprite.getSequence() != 46) {
                    this.sprite.setSequence(47, 1);
                    if (this.prevState == 22) {
                        this.sprite.clampIndex(this.sprite.getSequenceLength() - 1);
                    }
                }
            }
            this.velX = 0;
            this.velY = 0;
            clearFlag2(7);
            setFlag2(1);
            this.animFrame = 0;
        }
        if (initVal == 1) {
            updateCrouch();
        }
    }

    public void stateShoot(int initVal) {
        if (initVal == 0) {
            this.chargeCounter = 0;
            GameLevel.configureCamera(5, 0, 2, 2);
            clearFlag2(7);
            setFlag2(1);
            this.timer2 = DASH_SPEED;
            // bonusCounter is raised to 1000 unless it is chained from state 7 with a value
            // already at or above that.
            if (this.bonusCounter < 1000 || this.prevState != 7) {
                this.bonusCounter = 1000;
            }
            GameLevel.steerTowardTarget(this);
            initLane();
            this.sprite.setSequence(48, -1);
            this.effectId = GameLevel.allocEffect(GameEngine.toInt(this.posX), GameEngine.toInt(this.posY));
            GameLevel.setEffectParam(this.effectId, 3, 6);
            GameLevel.setEffectParam(this.effectId, 7, 2);
            GameLevel.setEffectParam(this.effectId, 18, 1);
            GameLevel.setEffectParam(this.effectId, 19, 2);
            GameLevel.setEffectParam(this.effectId, 10, this.facing == 1 ? 208 : 176);
            GameLevel.setEffectParam(this.effectId, 11, 16);
            GameLevel.setEffectParam(this.effectId, 12, 1);
            GameLevel.setEffectParam(this.effectId, 13, 0);
            GameLevel.commitEffect(this.effectId);
        }
        if (initVal == 1) {
            updateCruise();
        }
        if (initVal == 2) {
            drawSegments();
        }
        if (initVal == 3) {
            // Flag 1 stays set only when moving on to state 0. The effect is always released and
            // effectId reset, so effect handles do not leak.
            if (this.nextState != 0) {
                clearFlag2(1);
            }
            GameLevel.releaseEffect(this.effectId);
            this.effectId = -1;
        }
    }

    public void stateHurt(int initVal) {
        if (initVal == 0) {
            this.chargeCounter = 0;
            if (GameLevel.isLocked) {
                GameLevel.isDragging = true;
            }
            GameEngine.clearKeys();
            if (this.attached) {
                this.attached = false;
                GameLevel.freeActor(this.entityIndex);
                this.entityIndex = -1;
            }
            this.heldValue = -1;
            if (this.prevState == 19) {
                // Coming from state 19, the actor is moved down 96 units and its state logic run
                // once before the hurt handling.
                this.posY += GameEngine.toFixed(96);
                runStateUpdate(this);
            }
            GameLevel.configureCamera(7, 0, 1, 2);
            clearFlag2(10);
            clearFlag2(11);
            this.velX = 0;
            this.velY = 0;
            if (this.prevState != 13 && this.prevState != 35 && (this.prevState != 21 || this.formIndex != 12)) {
                this.sprite.setSequence(23, 1);
                int fx = this.facing == 0 ? this.boundRight : this.boundLeft;
                int effect = GameLevel.allocEffect(fx, this.boundTop);
                GameLevel.setEffectParam(effect, 14, 16);
                GameLevel.setEffectParam(effect, 3, 7);
                GameLevel.setEffectParam(effect, 7, 2);
                GameLevel.setEffectParam(effect, 18, 2);
                GameLevel.setEffectParam(effect, 19, 2);
                GameLevel.setEffectParam(effect, 10, 64);
                GameLevel.setEffectParam(effect, 11, 16);
                GameLevel.setEffectParam(effect, 12, 20);
                GameLevel.setEffectParam(effect, 13, 5);
                GameLevel.commitEffect(effect);
            } else {
                this.sprite.setSequence(20, -1);
            }
            // If the current tile is not safe, the actor is lifted 36 units. prevY is synced with
            // it so the shift is not treated as movement.
            if (!GameLevel.isSafeTile(this)) {
                this.posY -= GameEngine.toFixed(36);
                this.prevY = this.posY;
                runStateUpdate(this);
            }
            GameLevel.attachActor(this);
            clearFlag2(1);
        }
        if (initVal == 1) {
            updateSpawn();
        }
    }

    public void stateLadder(int initVal) {
        if (initVal == 0) {
            clearFlag2(7);
            GameLevel.configureCamera(7, 0, 1, 2);
        }
        if (initVal == 1) {
            updateChase3();
        }
        if (initVal == 2) {
            if (hasFlag(11)) {
                drawSegments();
            }
        }
        if (initVal == 3) {
            if (this.effectId != -1) {
                GameLevel.releaseEffect(this.effectId);
                this.effectId = -1;
            }
            GameLevel.sendServiceCommand(0);
        }
    }

    public void stateClimb(int initVal) {
        if (initVal == 0) {
            this.chargeCounter = 0;
            this.heldValue = -1;
            resetTraversal();
            this.velX = 0;
            this.velY = 0;
            this.sprite.setSequence(33, -1);
            clearFlag2(11);
            if (this.prevState != 16) {
                int effect = GameLevel.allocEffect(GameEngine.toInt(this.posX), GameEngine.toInt(this.posY));
                GameLevel.setEffectParam(effect, 14, 16);
                GameLevel.setEffectParam(effect, 3, 7);
                GameLevel.setEffectParam(effect, 7, 2);
                GameLevel.setEffectParam(effect, 18, 2);
                GameLevel.setEffectParam(effect, 19, 2);
                GameLevel.setEffectParam(effect, 10, 64);
                GameLevel.setEffectParam(effect, 11, 16);
                GameLevel.setEffectParam(effect, 12, 20);
                GameLevel.setEffectParam(effect, 13, 5);
                GameLevel.commitEffect(effect);
            }
        }
        if (initVal == 1) {
            // Any of these direction keys starts the action. The effect is created only when key 2
            // or 14 was consumed.
            if (GameEngine.isKeyDown(9) || GameEngine.isKeyDown(7) || GameEngine.isKeyDown(15) || GameEngine.isKeyDown(13) || GameEngine.isKeyDown(4) || GameEngine.isKeyDown(12) || GameEngine.isKeyDown(3) || GameEngine.isKeyDown(10) || GameEngine.isKeyDown(1) || GameEngine.isKeyDown(8) || GameEngine.isKeyDown(2) || GameEngine.isKeyDown(14)) {
                if (!(consumeKey(2) == -1 && consumeKey(14) == -1)) {
                    setFlag2(11);
                    this.effectId = GameLevel.allocEffect(GameEngine.toInt(this.posX), GameEngine.toInt(this.posY));
                    GameLevel.setEffectParam(this.effectId, 3, GameEngine.randomRange(7, 9));
                    GameLevel.setEffectParam(this.effectId, 7, 1);
                    GameLevel.setEffectParam(this.effectId, 18, 0);
                    GameLevel.setEffectParam(this.effectId, 19, 1);
                    GameLevel.setEffectParam(this.effectId, 10, 64);
                    GameLevel.setEffectParam(this.effectId, 11, 16);
                    GameLevel.setEffectParam(this.effectId, 12, 20);
                    GameLevel.setEffectParam(this.effectId, 13, 5);
                    GameLevel.commitEffect(this.effectId);
                }
                // Edge zones: within 51 units of leftLimit (21 + 30), pressing key 7 moves left;
                // within 51 units of rangeRight, pressing key 9 moves right; otherwise state 16 is
                // queued with a random animId.
                if (this.posX <= GameEngine.toFixed((this.leftLimit + 21) + 30) && GameEngine.isKeyPressed(7)) {
                    this.velX = -1;
                    this.animId = 7;
                    queueState(7);
                } else if (this.posX < GameEngine.toFixed((this.rangeRight - 21) - 30) || !GameEngine.isKeyPressed(9)) {
                    this.animId = GameEngine.nextRandom();
                    queueState(16);
                } else {
                    this.velX = 1;
                    this.animId = 9;
                    queueState(7);
                }
            }
        }
        // The effect survives into state 16, which reuses effectId; any other next state releases
        // it.
        if (initVal == 3 && this.effectId != -1 && this.nextState != 16) {
            GameLevel.releaseEffect(this.effectId);
            this.effectId = -1;
        }
    }

    public void stateSwim(int initVal) {
        if (initVal == 0) {
            this.sprite.setSequence(35, -1);
            resetTraversal();
        }
        if (initVal == 1) {
            updateSteer();
        }
        if (initVal == 2) {
            if (hasFlag(11)) {
                drawSegments();
            }
        }
        if (initVal == 3) {
            if (this.effectId != -1) {
                GameLevel.releaseEffect(this.effectId);
                this.effectId = -1;
            }
            GameLevel.sendServiceCommand(0);
        }
    }

    public void stateSlide(int initVal) {
        if (initVal == 0) {
            this.chargeCounter = 0;
            if (this.prevState != 35) {
                GameLevel.configureCamera(0, 0, 1, 1);
            }
            this.sprite.setSequence(24, 1);
            this.velY = 0;
            this.velX = 0;
            clearFlag2(8);
            setFlag2(1);
            GameLevel.sendKeyEvent(0, 14, false, 0);
        }
        if (initVal == 1) {
            updateFinish();
        }
        if (initVal == 3) {
            clearFlag2(8);
        }
    }

    public void stateRoll(int initVal) {
        if (initVal == 0) {
            GameLevel.configureCamera(0, 0, 2, 1);
            this.sprite.setSequence(53, 1);
            applyPlayerFlash();
            applyBaseSpeed();
        }
        if (initVal == 1) {
            updateExit();
        }
    }

    public void stateKnockback(int initVal) {
        if (initVal == 0) {
            GameLevel.sendKeyEvent(0, 4, false, 5);
            GameLevel.configureCamera(0, 0, 1, 1);
            this.velY = 0;
            if (hasFlag(24)) {
                clearFlag2(24);
                // timer2 decays by a quarter each update in the update branch below. Flag 24
                // starts it at three times slowTimer for a longer slide.
                this.timer2 = slowTimer * 3;
            } else if (hasFlag(27)) {
                stopAll();
                this.velY = backSpeed;
                this.velX = 0;
                clearFlag2(27);
            } else if (hasFlag(26)) {
                stopAll();
                this.velY = backSpeed;
                this.velX = 0;
            } else {
                this.timer2 = slowTimer;
            }
            clearFlag2(10);
            clearFlag2(9);
            clearFlag2(1);
            clearFlag2(7);
            this.sprite.setSequence(50, 1);
            // With an active object present, all horizontal movement is cancelled and flag 1 is
            // set.
            if (GameLevel.activeObject != -1) {
                setFlag2(1);
                this.timer2 = 0;
                this.velX = 0;
            }
        }
        if (initVal == 1) {
            // Builds and discards a string and has no effect.
            new StringBuffer().append("cEntity_player_State_Hurt.h:67:m_vx = ").append(this.velX).toString();
            if (this.sprite.getSequence() == this.phase + 0 || this.sprite.getSequence() == 192) {
                this.sprite.setSequence(50, 1);
            }
            if (this.attached) {
                GameLevel.freeActor(this.entityIndex);
                this.attached = false;
            }
            if (!(this.prevState != 19 || this.entityIndex == -1 || this.targetIndex == -1)) {
                GameLevel.releaseSlot(GameLevel.nodeLinks[this.entityIndex + 0]);
            }
            // Geometric decay: 1000 becomes 750, then 563. Integer division makes small values
            // stop shrinking at 3 and below, so the clamp only guards against negatives.
            this.timer2 -= this.timer2 / 4;
            if (this.timer2 < 0) {
                this.timer2 = 0;
            }
            if (GameLevel.isPlayerBlocked(this)) {
                clearFlag2(1);
            }
            if (this.sprite.isFinished()) {
                queueState(0);
            }
            // Any queued state without flag 1 gets overridden by the airborne state 10.
            if (!(this.nextState == -1 || hasFlag(1))) {
                this.velY = 0;
                this.timer2 = 0;
                this.sprite.setSequence(29, -1);
                queueState(10);
            }
        }
        if (initVal == 3) {
            this.timer2 = DASH_SPEED;
            if (this.sprite.getDirection() == 2) {
                this.facing = 1;
            } else {
                this.facing = 0;
            }
            // cooldown2 is static, so this cooldown is shared by every Actor.
            this.cooldown2 = 1200;
            clearFlag2(26);
        }
    }

    public void stateDeath(int initVal) {
        if (initVal == 0) {
            this.sprite.setSequence(51, 1);
            this.velX = 0;
            this.velY = 0;
            setTimer(this, 500);
        }
        if (initVal == 1) {
            tickTimer(this);
        }
        if (initVal == 2) {
            drawSprite(this);
        }
    }

    public void stateBounce(int initVal) {
        if (initVal == 0) {
            if (this.sprite.getSequence() != -1) {
                if (!hasFlag(1)) {
                    this.sprite.setSequence(31, 1);
                } else {
                    this.sprite.setSequence(52, 1);
                    stopAll();
                }
            }
            GameLevel.player.clearFlag2(20);
            GameLevel.configureCamera(0, 0, 0, 0);
            this.timer = 0;
            GameLevel.releaseBinding(16);
            GameLevel.sendKeyEvent(0, 20, false, 0);
            if (this.velY < 0) {
                this.velY = 0;
            }
        }
        if (initVal == 1) {
            updateAlign();
        }
        if (initVal == 2) {
            idleUpdate(this);
        }
        if (initVal == 3) {
            clearFlag2(7);
        }
    }

    public void stateSpecialA(int initVal) {
        if (initVal == 0) {
            int phaseDiff;
            // phase is static and shared. A 0 is taken from the current sequence and mapped into
            // the range 1..4, and anything outside that range becomes 4.
            if (phase == 0) {
                phase = this.sprite.getSequence() - 0;
                if (phase > 4 || phase <= 0) {
                    phase = 4;
                }
            }
            // Phases 3 and 4 skip sequence 60, so the sequence maps from 1..4 to 58, 59, 61, 62.
            if (phase <= 2) {
                phaseDiff = phase;
            } else {
                phaseDiff = phase + 1;
            }
            this.sprite.setSequence(phaseDiff + 57, 1);
            stopAll();
            GameLevel.sendKeyEvent(0, 10, false, 0);
        }
        if (initVal == 1) {
            updateSpecialMove();
        }
        if (initVal == 3) {
            this.timer2 = DASH_SPEED;
            this.velX = 1;
        }
    }

    public void stateGuard(int initVal) {
        if (initVal == 0) {
            animBase = 0;
            attackHit = false;
            GameLevel.configureCamera(0, 0, 2, 1);
            stopAll();
            if (phase == 0) {
                queueState(0);
                return;
            }
            // Only phase 3 or higher gives a non-negative index, and animTable allows phases 3 and
            // 4. With animBase 0, phase 4 reads entry 5.
            this.sprite.setSequence(animTable[(((phase - 3) * 5) + 0) + animBase], 1);
            canRespawn = false;
            setFlag2(1);
            GameLevel.sendKeyEvent(0, 10, false, 0);
        }
        if (initVal == 1) {
            if (phase != 0) {
                if (this.sprite.getSequence() == phase + 0 || this.sprite.getSequence() == 192) {
                    this.sprite.setSequence(animTable[(((phase - 3) * 5) + 0) + animBase], 1);
                }
                updateWander();
            } else {
                queueState(0);
                return;
            }
        }
        if (initVal == 3) {
            this.timer2 = DASH_SPEED;
            this.velX = 1;
            animBase = 0;
            attackHit = false;
        }
    }

    public void stateTaunt(int initVal) {
        if (initVal == 0) {
            this.sprite.setSequence(phase + 82, 1);
            animBase = 3;
        }
        if (initVal == 1) {
            onIdleAnimEnd();
        }
    }

    public void stateQuake(int initVal) {
        if (initVal == 0) {
            this.sprite.setSequence(176, 1);
            int level = GameLevel.mapIndex(1);
            // Map index 1 gives state 2 and 2 gives state 3; any other value gives state 4.
            int deathAnim = level == 1 ? 2 : level == 2 ? 3 : 4;
            int px = GameEngine.toInt(this.posX);
            int py = GameEngine.toInt(this.posY);
            // Only kinds 9, 26 and 90 whose bounds contain the pointer are sent the map-dependent
            // state.
            int count = GameLevel.collectEntities(collisionMap, px, py, px, py, actorList);
            for (int j = 0; j < count; j++) {
                Actor other = GameLevel.objectPool[j];
                if ((other.kind == 9 || other.kind == 26 || other.kind == 90) && GameLevel.isPointerInRect(other.boundLeft, other.boundTop, other.boundRight, other.boundBottom)) {
                    other.queueState(deathAnim);
                }
            }
            this.spawnTick = GameEngine.frameDelta;
            this.energy = 0;
        }
        if (initVal == 1) {
            applyDeathTint();
        }
    }

    public void stateKick(int initVal) {
        if (initVal == 0) {
            this.sprite.setSequence(phase + 65, 1);
            animBase = 1;
        }
        if (initVal == 1) {
            onAnimDone();
        }
    }

    public void stateInteract(int initVal) {
        if (initVal == 0) {
            // phase 0 defaults to 2 in debug mode and to 1 otherwise.
            if (this.phase == 0) {
                if (GameLevel.debugMode) {
                    this.phase = 2;
                } else {
                    this.phase = 1;
                }
            }
            if (this.phase == 2 && this.partner != null && this.partner.kind == 26) {
                // Partner kind 26 within textWidthLimit ahead, vertically overlapping and not in
                // state 4 selects the alternate sequence one above the base.
                if (((this.facing == 0 && this.partner.posX > this.posX && this.partner.posX < this.posX + TextConstants.textWidthLimit) || (this.facing == 1 && this.partner.posX < this.posX && this.partner.posX > this.posX - TextConstants.textWidthLimit)) && (this.partner.state != 0 || this.partner.prevState != 4) && this.partner.boundTop < this.boundBottom && this.partner.boundBottom > this.boundTop && this.partner.state != 4) {
                    this.sprite.setSequence((this.phase + 57) + 1, 1);
                } else {
                    this.sprite.setSequence(this.phase + 57, 1);
                }
            } else {
                this.sprite.setSequence(this.phase + 57, 1);
            }
            int rank;
            // rank is the absolute value of rankTarget. A rank of 3 gives aim level 2, 2 gives 1,
            // and anything else 0.
            if (rankTarget(this.partner) < 0) {
                rank = -rankTarget(this.partner);
            } else {
                rank = rankTarget(this.partner);
            }
            if (rank == 3) {
                this.aimLevel = 2;
            } else if (rank == 2) {
                this.aimLevel = 1;
            } else {
                this.aimLevel = 0;
            }
            this.velX = 0;
            this.velY = 0;
            setFlag2(1);
            if (!(this.phase == 2 || this.partner == null)) {
                selectAnimation(GameEngine.toFixed(this.partner.boundLeft + ((this.partner.boundRight - this.partner.boundLeft) / 2)), GameEngine.toFixed(this.partner.boundTop + ((this.partner.boundBottom - this.partner.boundTop) / 2)));
                this.sprite.setSequence(this.sprite.getSequence() + 1, 1);
            }
        }
        if (initVal == 1) {
            if (!(this.phase != 2 || this.sprite.getSequence() == this.phase + 57 || this.sprite.getSequence() == (this.phase + 57) + 1)) {
                this.sprite.setSequence(this.phase + 57, 1);
            }
            updateCameraFollow();
        }
    }

    public void stateHeavy(int initVal) {
        if (initVal == 0) {
            GameLevel.configureCamera(0, 0, 2, 1);
            this.sprite.setSequence(this.phase + 62, 1);
            clearFlag2(7);
            GameLevel.sendKeyEvent(0, 14, false, 0);
            // Slot 0 starts at 250 for the approach logic.
            this.timers[0] = 250;
        }
        if (initVal == 1) {
            runApproach();
        }
    }

    public void stateCharge(int initVal) {
        if (initVal == 0) {
            this.sprite.setSequence(this.phase + 69, 1);
            this.velX = 0;
            this.velY = 0;
        }
        if (initVal == 1) {
            onAnimEnd();
        }
    }

    static int lifeTimer = -1;
    public static int touchHeldMs;
    static int platformOffset;
    public static int targetOffsetX;
    public static int targetOffsetY;
    static int invulnerableTimer;
    public static final int soundKey = GameEngine.toFixed(240);
    static boolean timedOut = false;
    static int[] hitbox = new int[4];
    static final int grabRange = GameEngine.toFixed(300);
    boolean shadowVisible;
    int platformIndex;
    int reach;

    /**
     * Called with event 0 on entry, 1 on each update, 2 on draw and 3 on exit, as every state
     * handler here is. Entry saves the shared phase and exit puts it back, so phase stays 1 only
     * while this state runs.
     */
    public void handlePhaseStep(int event) {
        if (event == 0) {
            Actor.savedPhase = Actor.phase;
            Actor.phase = 1;
            int distance;
            if (this.facing == 0) {
                // When facing 0 the target lies halfway between the actor and the right screen
                // edge of layer 3. Otherwise it lies halfway toward the left edge. Both are in
                // fixed point.
                Actor.targetOffsetX = (GameEngine.toFixed(SoundChannelManager.getLayerX(3) + GameEngine.getScreenWidth()) - this.posX) / 2;
                distance = Actor.targetOffsetX;
            } else {
                Actor.targetOffsetX = -(this.posX - GameEngine.toFixed(SoundChannelManager.getLayerX(3))) / 2;
                distance = -Actor.targetOffsetX;
            }
            // Keeps the sideways target offset at least 50 units, in fixed point, in the facing
            // direction. This stops the move shrinking to nothing when the actor is already near
            // the edge.
            if (distance < GameEngine.toFixed(50)) {
                Actor.targetOffsetX = this.facing == 0 ? GameEngine.toFixed(50) : (-GameEngine.toFixed(50));
            }
            // The upward offset is two thirds of the bounding-box height. For example, a box 60
            // pixels tall gives a target 40 pixels above the actor.
            Actor.targetOffsetY = -(GameEngine.toFixed(this.boundBottom - this.boundTop) * 2 / 3);
            this.velX = 0;
            this.velY = 0;
            this.setFlag2(1);
            this.sprite.setSequence(108, -1);
            GameLevel.playSound(0, 6, false, 0);
        }
        if (event == 1) {
            this.updatePlayerMove();
        }
        if (event == 2) {
            this.drawTargetMarker();
        }
        if (event == 3) {
            Actor.phase = Actor.savedPhase;
        }
    }

    public void handleExitStep(int event) {
        if (event == 0) {
            this.stopAll();
            this.sprite.setSequence(Actor.phase + 88, 1);
        }
        if (event == 1) {
            this.stopOnAnimEnd();
        }
        if (event == 3) {
            this.reach = Actor.soundKey;
        }
    }

    /**
     * Velocities are in fixed-point units per second and are scaled by this frame's length. For
     * example, velX of 1000 units over a 40 ms frame moves x by 40. The multiply comes before the
     * divide so short frames are not rounded away.
     */
    void applyVelocity() {
        this.posX += (this.velX * GameEngine.frameTime) / 1000;
        this.posY += (this.velY * GameEngine.frameTime) / 1000;
    }

    public void handleEntryState(int event) {
        if (event == 0) {
            this.sprite.setSequence(32, 1);
            this.stopAll();
            GameLevel.player.clearFlag2(20);
            Actor.partner = null;
            beginEntry(this);
        }
        if (event == 1) {
            this.updateEntry(this);
            // The state change is requested only once. It is skipped when a boss is active or when
            // state 23 is already the stage, the pending command or the previous state.
            if (this.sprite.isFinished() && !GameLevel.bossActive && GameLevel.currentState != 23 && GameLevel.nextStateRequest != 23 && GameLevel.prevState != 23) {
                GameLevel.resetInput();
                GameLevel.setGameState(23);
            }
        }
        if (event == 2) {
            drawEntry(this);
        }
        if (event == 3) {
            endEntry(this);
        }
    }

    public void handleStrikeState(int event) {
        if (event == 0) {
            this.sprite.setSequence(3, 1);
            if (!this.isPlayerAhead()) {
                this.turnAround();
            }
        }
        if (event == 1) {
            Actor actor = GameLevel.player;
            int sequence = this.sprite.getSequence();
            if (sequence == 3 && this.sprite.isFinished()) {
                computeStrikeBox(this);
                // A zero-width or zero-height strike box never counts as a hit, even if it lies
                // inside the player's bounds.
                boolean hit = Actor.hitbox[2] > 0 && Actor.hitbox[3] > 0 && GameLevel.clipRectsOverlap(Actor.hitbox[0], Actor.hitbox[1], Actor.hitbox[0] + Actor.hitbox[2], Actor.hitbox[1] + Actor.hitbox[3], actor.boundLeft, actor.boundTop, actor.boundRight, actor.boundBottom);
                // Flags 2 and 3 force the hit whatever the box shows. A player already in state 36
                // is not hit again.
                if ((this.hasFlag(3) || this.hasFlag(2) || hit) && actor.state != 36) {
                    if (actor.hasFlag(2)) {
                        actor.setFlag2(16);
                    } else if (actor.hasFlag(3)) {
                        actor.setFlag2(17);
                    } else {
                        // With neither side flag on the player, the knock direction comes from
                        // which side of the player this actor stands on.
                        actor.setFlag2(this.isRightOf(actor) ? 17 : 16);
                    }
                    actor.queueState(36);
                    actor.decrementActionTimer(1);
                }
                this.sprite.setSequence(4, 1);
            } else if (sequence == 4 && this.sprite.isFinished()) {
                this.queueState(0);
            }
        }
        if (event == 3) {
            this.clearFlag2(6);
        }
    }

    /**
     * Fills the shared static hitbox as left, top, width, height, in that index order. Each call
     * overwrites it, so read it before the next actor updates.
     */
    void updateHitbox() {
        // In state 47 the box is all zeros, which the overlap test treats as "no hitbox".
        if (this.state == 47) {
            Actor.hitbox[3] = 0;
            Actor.hitbox[2] = 0;
            Actor.hitbox[1] = 0;
            Actor.hitbox[0] = 0;
        } else {
            int direction = this.sprite.getDirection() == 2 ? 1 : 0;
            // Box 0 is used only while rising (velY below 0) in states 7 and 9. Falling in those
            // states falls through to the later boxes.
            if ((this.state == 7 || this.state == 9) && this.velY < 0) {
                this.collisionSampler.getHitbox(Actor.hitbox, 0, GameEngine.fromFixed(this.posX), GameEngine.fromFixed(this.posY), direction);
            } else if (this.state == 43 || this.state == 41 || this.state == 46 || this.state == 42) {
                this.collisionSampler.getHitbox(Actor.hitbox, 3, GameEngine.fromFixed(this.posX), GameEngine.fromFixed(this.posY), direction);
            } else if (this.state == 17 || this.sprite.getSequence() == 49 || this.sprite.getSequence() == 46 || this.sprite.getSequence() == 53 || this.sprite.getSequence() == 47) {
                this.collisionSampler.getHitbox(Actor.hitbox, 2, GameEngine.fromFixed(this.posX), GameEngine.fromFixed(this.posY), direction);
            } else {
                this.collisionSampler.getHitbox(Actor.hitbox, 1, GameEngine.fromFixed(this.posX), GameEngine.fromFixed(this.posY), direction);
                // In state 19 the grab clamp may only shrink the box. Any left or width value that
                // grows past the unclamped box is put back to that value.
                if (this.state == 19) {
                    int left = Actor.hitbox[0];
                    int right = Actor.hitbox[2];
                    if (this.sprite.getSequence() != -1) {
                        clampGrabHitbox(this);
                        if (Actor.hitbox[0] < left) {
                            Actor.hitbox[0] = left;
                        }
                        if (Actor.hitbox[2] > right) {
                            Actor.hitbox[2] = right;
                        }
                    }
                }
            }
        }
    }

    /**
     * timers[8] holds the id of the effect now shown, or -1 when none is running. Every path that
     * stops the effect must reset it to -1, or the effect will be updated instead of started next
     * time.
     */
    public void handleChargeState2(int event) {
        if (event == 0) {
            this.sprite.setSequence(17, 1);
            GameLevel.playSound(0, 32, false, 0);
        }
        if (event == 1) {
            int sequence = this.sprite.getSequence();
            // Moving more than 390 away from the player during the wind-up aborts to state 8
            // before any other step runs this frame.
            if ((sequence == 17 || sequence == 19) && this.distanceToPlayerX() > 390) {
                this.queueState(8);
                return;
            }
            if (sequence == 17) {
                if (this.distanceToPlayerX() <= 150 && GameLevel.player.state != 36 && GameLevel.player.state != 3) {
                    this.queueState(5);
                }
                if (this.sprite.isFinished()) {
                    // The effect is armed here and started on the next draw of sequence 19.
                    this.timers[8] = -1;
                    this.sprite.setSequence(19, 1);
                }
            } else if (sequence == 19) {
                if (this.sprite.isFinished()) {
                    // The swing angle mirrors with facing, so the bounce always heads the way the
                    // actor looks.
                    this.setVelocity(this.facing == 0 ? Actor.swingAngleAlt : Actor.swingAngle, Actor.bounceForce);
                    this.sprite.setSequence(20, -1);
                }
            } else if (sequence == 20) {
                if (this.hasFlag(1)) {
                    this.stopAll();
                    this.clearFlag2(0);
                    this.sprite.setSequence(22, 1);
                    return;
                }
                if (this.hasFlag(3) || this.hasFlag(2)) {
                    this.clearFlag2(4);
                    this.sprite.setSequence(23, -1);
                    // The remaining horizontal speed is cut to a quarter when the actor meets the
                    // player. That same velocity is then passed to the player, unless the player
                    // holds flag 1, in which case the player is stopped.
                    this.velX /= 4;
                    if (!GameLevel.player.hasFlag(1)) {
                        GameLevel.player.velX = this.velX;
                        GameLevel.player.velY = this.velY;
                        GameLevel.player.setFlag2(0);
                    } else {
                        GameLevel.player.velX = 0;
                        GameLevel.player.velY = 0;
                    }
                    GameLevel.player.queueState(38);
                    GameLevel.player.decrementActionTimer(1);
                }
            } else if (sequence == 23) {
                if (this.hasFlag(1)) {
                    this.stopAll();
                    this.clearFlag2(0);
                    GameLevel.vibrate(150);
                    this.sprite.setSequence(24, 1);
                }
            } else if (sequence == 24) {
                if (this.sprite.isFinished()) {
                    this.sprite.setSequence(21, -1);
                    // Sequences 21 and 0 each count 1200 ms of frame time down to zero or below
                    // before leaving the state.
                    this.timers[5] = 1200;
                }
            } else if (sequence == 21) {
                this.timers[5] -= GameEngine.frameTime;
                if (this.timers[5] <= 0) {
                    this.setFlag2(6);
                    this.queueState(9);
                }
            } else if (sequence == 22) {
                if (this.sprite.isFinished()) {
                    this.sprite.setSequence(0, -1);
                    this.timers[5] = 1200;
                }
            } else if (sequence == 0) {
                this.timers[5] -= GameEngine.frameTime;
                if (this.timers[5] <= 0) {
                    this.queueState(0);
                }
            }
        }
        if (event == 2) {
            if (this.sprite.getSequence() == 19 && !this.fireEnabled) {
                int layerX = SoundChannelManager.getLayerX(3);
                int layerY = SoundChannelManager.getLayerY(3);
                int dx = GameEngine.fromFixed(GameLevel.player.posX) - layerX;
                int dy = GameLevel.player.boundTop - layerY;
                // The first draw starts the effect and later draws only move it. This keeps a
                // single effect instance alive for the whole sequence.
                if (this.timers[8] == -1) {
                    this.timers[8] = 41;
                    GameLevel.startEffect(41, dx, dy);
                } else {
                    GameLevel.updateEffect(41, dx, dy);
                }
            } else if ((this.sprite.getSequence() == 22 || this.sprite.getSequence() == 23) && this.timers[8] != -1) {
                GameLevel.stopEffect(this.timers[8]);
                this.timers[8] = -1;
            }
        }
        // Leaving the state always ends a running effect, so an interrupted charge does not leave
        // it on screen.
        if (event == 3 && this.timers[8] != -1) {
            GameLevel.stopEffect(this.timers[8]);
            this.timers[8] = -1;
        }
    }

    /**
     * The tier is 6, 7 or 8, rising with Game.progress[5] against the two unlock limits.
     * Difficulty 2 lowers it by 3, to 3, 4 or 5. animEnd is kept equal to it.
     */
    void updateTier() {
        int progress = GameLevel.counts[5];
        if (progress >= GameLevel.unlockMax) {
            this.tier = 8;
        } else if (progress >= GameLevel.unlockMin) {
            this.tier = 7;
        } else {
            this.tier = 6;
        }
        if (GameLevel.selectedIndex3 == 2) {   // the difficulty chosen (difficulty is the mode)
            this.tier -= 3;
        }
        this.animEnd = this.tier;
        GameLevel.lastItem = -1;
    }

    public void handleSwingState(int event) {
        if (event == 0) {
            this.sprite.setSequence(11, 1);
            this.timers[8] = -1;
            GameLevel.playSfx(10);
            GameLevel.vibrate(250);
        }
        if (event == 1) {
            int sequence = this.sprite.getSequence();
            if ((sequence == 11 || sequence == 12) && this.distanceToPlayerX() > 390) {
                this.queueState(8);
                return;
            }
            if (sequence == 11) {
                // Unlike the charge state, this check does not also exclude player state 3.
                if (this.distanceToPlayerX() <= 150 && GameLevel.player.state != 36) {
                    this.queueState(5);
                }
                if (this.sprite.isFinished()) {
                    this.sprite.setSequence(12, -1);
                    this.startSwing(Actor.lungeRange);
                    this.timers[5] = 1200;
                    GameLevel.player.setFlag2(19);
                }
            } else if (sequence == 12) {
                // The grab lands only while the player holds flag 1 and this actor has a side
                // flag. The player's side flags choose the knock direction, and flag 19 set at the
                // swing start is cleared again.
                if (GameLevel.player.hasFlag(1) && (this.hasFlag(3) || this.hasFlag(2))) {
                    this.startSwing(0);
                    this.sprite.setSequence(16, 1);
                    if (GameLevel.player.hasFlag(2)) {
                        GameLevel.player.setFlag2(16);
                    }
                    if (GameLevel.player.hasFlag(3)) {
                        GameLevel.player.setFlag2(17);
                    }
                    GameLevel.player.queueState(36);
                    GameLevel.player.decrementActionTimer(1);
                    GameLevel.player.clearFlag2(19);
                }
                // The 1200 ms window keeps running even on the frame a grab lands. The timeout
                // branch can therefore fire in the same frame as the hit.
                this.timers[5] -= GameEngine.frameTime;
                if (this.timers[5] <= 0) {
                    this.startSwing(0);
                    this.sprite.setSequence(13, 1);
                    GameLevel.player.clearFlag2(19);
                }
            } else if (sequence == 13) {
                if (this.sprite.isFinished()) {
                    this.queueState(9);
                }
            } else if (sequence == 16) {
                if (this.sprite.isFinished()) {
                    this.startSwing(0);
                    this.sprite.setSequence(0, -1);
                    this.timers[5] = 1200;
                }
            } else if (sequence == 0) {
                this.timers[5] -= GameEngine.frameTime;
                if (this.timers[5] <= 0) {
                    this.queueState(9);
                }
            }
            // A player standing inside this actor's horizontal bounds sets phase to 0. The exit
            // handler turns that 0 into 4.
            if (GameEngine.fromFixed(GameLevel.player.posX) >= this.boundLeft && GameEngine.fromFixed(GameLevel.player.posX) <= this.boundRight) {
                Actor.phase = 0;
            }
            // Input mode 2 lasts only while sequence 12 plays. Every other sequence, and leaving
            // the state, puts it back to 0.
            if (this.sprite.getSequence() == 12) {
                GameLevel.inputMode = 2;
            } else {
                GameLevel.inputMode = 0;
            }
        }
        if (event == 2 && this.sprite.getSequence() == 12 && !this.fireEnabled) {
            int layerX = SoundChannelManager.getLayerX(3);
            int layerY = SoundChannelManager.getLayerY(3);
            int dx = GameEngine.fromFixed(GameLevel.player.posX) - layerX;
            int dy = GameLevel.player.boundTop - layerY;
            // Only one effect id fits in timers[8]. Effect 36 (player 120 to 270 away and holding
            // flag 1) and effect 15 (player inside the bounds) each stop only their own id, so
            // whichever starts first keeps the slot.
            if (this.distanceToPlayerX() >= 120 && this.distanceToPlayerX() <= 270 && GameLevel.player.hasFlag(1)) {
                if (this.timers[8] == -1) {
                    this.timers[8] = 36;
                    GameLevel.startEffect(36, dx, dy);
                } else {
                    GameLevel.updateEffect(36, dx, dy);
                }
            } else if (this.timers[8] == 36) {
                GameLevel.stopEffect(36);
                this.timers[8] = -1;
            }
            if (GameEngine.fromFixed(GameLevel.player.posX) >= this.boundLeft && GameEngine.fromFixed(GameLevel.player.posX) <= this.boundRight) {
                if (this.timers[8] == -1) {
                    this.timers[8] = 15;
                    GameLevel.startEffect(15, dx, dy);
                } else {
                    GameLevel.updateEffect(15, dx, dy);
                }
            } else if (this.timers[8] == 15) {
                GameLevel.stopEffect(15);
                this.timers[8] = -1;
            }
        }
        if (event == 3) {
            if (this.timers[8] != -1) {
                GameLevel.stopEffect(this.timers[8]);
                this.timers[8] = -1;
            }
            if (Actor.phase == 0) {
                Actor.phase = 4;
            }
            GameLevel.inputMode = 0;
        }
    }

    void updateFrame() {
        // The life countdown is paused in states 1, 4, 34, 48, 51 and 52 and when lifeTimer is -1.
        // When it runs out it queues state 52 and sets timedOut once per expiry.
        if (Actor.lifeTimer != -1 && this.state != 1 && this.state != 4 && this.state != 34 && this.state != 52 && this.state != 51 && this.state != 48) {
            Actor.lifeTimer -= GameEngine.frameTime;
            if (Actor.lifeTimer < 0) {
                this.queueState(52);
                Actor.timedOut = true;
            }
        }
        // Free-move mode moves the actor 36 pixels per active key and skips all physics and state
        // updates. prevX and prevY follow so no movement delta builds up.
        if (GameLevel.freeMoveEnabled && GameLevel.digitsEntered) {
            if (GameEngine.isKeyActive(14)) {
                this.posY += GameEngine.toFixed(36);
                this.reach = Actor.soundKey;
            }
            if (GameEngine.isKeyActive(8)) {
                this.posY -= GameEngine.toFixed(36);
                this.reach = Actor.soundKey;
            }
            if (GameEngine.isKeyActive(10)) {
                this.posX -= GameEngine.toFixed(36);
                this.reach = Actor.soundKey;
            }
            if (GameEngine.isKeyActive(12)) {
                this.posX += GameEngine.toFixed(36);
                this.reach = Actor.soundKey;
            }
            this.prevX = this.posX;
            this.prevY = this.posY;
            GameLevel.invalidate(0, 0, 1, 1);
            return;
        }
        this.preUpdate();
        // movedX must be read before prevX is overwritten. After this point prevX and x are equal.
        int movedX = this.prevX - this.posX;
        this.prevX = this.posX;
        this.prevY = this.posY;
        // With flag 15 set, outside state 4, the actor is frozen. Only sequence 192 keeps
        // animating.
        if (this.hasFlag(15) && this.state != 4) {
            if (this.sprite.getSequence() == 192) {
                int frameTime = GameEngine.frameTime;
                this.sprite.advance(frameTime);
            }
            return;
        }
        if (Actor.invulnerableTimer > 0) {
            Actor.invulnerableTimer -= GameEngine.frameTime;
        }
        // Ride along with the platform the actor stands on
        if (this.hasFlag(14) && this.platformIndex != -1) {
            // The actor moves by how far the platform moved since the last frame. Y is pinned one
            // pixel above the platform top. platformOffset is shared, so it tracks one platform at
            // a time.
            this.posX += GameEngine.toFixed(GameLevel.platformData[this.platformIndex + 5] - Actor.platformOffset);
            Actor.platformOffset = GameLevel.platformData[this.platformIndex + 5];
            this.posY = GameEngine.toFixed(GameLevel.platformData[this.platformIndex + 6] - 1);
        }
        // During a boss fight, input, awareness, chase, velocity, gravity and edge checks are all
        // skipped. Only animation, the state update, recoil and the per-state update run.
        if (GameLevel.bossActive) {
            this.updateAnimation();
            onStateChange(this);
            this.updateState(1);
            this.applyRecoil();
            runStateUpdate(this);
            return;
        }
        this.updateTouchInput();
        this.updateAwareness();
        this.checkChaseTrigger();
        onStateChange(this);
        this.updateState(1);
        this.updateAnimation();
        // Flag 7 blocks movement. moveDirection adds up vertical travel only while flag 1 is
        // clear.
        if (!this.hasFlag(7) && (this.velX != 0 || this.velY != 0)) {
            this.applyVelocity();
            if (!this.hasFlag(1)) {
                Actor.moveDirection += (this.velY * GameEngine.frameTime) / 1000;
            }
        }
        if ((this.state == 12 || this.state == 13) && this.nextState != 7) {
            if (GameLevel.moveOnTrack(this)) {
                this.setFlag2(8);
            } else {
                this.clearFlag2(8);
            }
            if (GameLevel.touchesWall(this)) {
                this.setFlag2(10);
            } else {
                this.clearFlag2(10);
            }
        }
        this.clearFlag2(22);
        this.applyGravity();
        this.applyRecoil();
        this.checkEdgeDrop();
        if (GameLevel.scrollLocked) {
            // With the camera locked, x is kept within one screen width starting at
            // Game.pendingAction.
            if (this.posX > GameLevel.pendingAction + GameEngine.toFixed(ScreenSize.screenWidthValue)) {
                this.posX = GameLevel.pendingAction + GameEngine.toFixed(ScreenSize.screenWidthValue);
            } else if (this.posX < GameLevel.pendingAction) {
                this.posX = GameLevel.pendingAction;
            }
        }
        runStateUpdate(this);
    }

    public void handleAlertState2(int event) {
        if (event == 0) {
            this.stopAll();
            GameLevel.player.timer = 0;
            if (this.prevState == 9) {
                this.posX = GameLevel.player.posX;
                this.timers[5] = 1000;
            } else {
                this.updateTouchInput2();
                // A delay of 1 ms runs out on the first update, so the retreat velocity starts at
                // once. Coming from state 9 the actor instead waits 1000 ms above the player.
                this.timers[5] = 1;
            }
            // X is clamped to the range held in timers[0] through timers[1] on entry.
            if (this.posX < this.timers[0]) {
                this.posX = this.timers[0];
            }
            if (this.posX > this.timers[1]) {
                this.posX = this.timers[1];
            }
            this.sprite.setSequence(9, -1);
            this.clearFlag2(4);
            this.clearFlag2(0);
        }
        if (event == 1) {
            int sequence = this.sprite.getSequence();
            if (sequence == 9) {
                if (this.timers[5] > 0) {
                    this.timers[5] -= GameEngine.frameTime;
                    if (this.timers[5] <= 0) {
                        this.timers[5] = 0;
                        this.setVelocity(Actor.retreatAngle, Actor.noForce);
                    }
                    return;
                }
                // Turning happens only once the delay is over, and in opposite senses for the two
                // previous states.
                if ((this.prevState == 0 && !this.isPlayerAhead()) || (this.prevState == 9 && this.isPlayerAhead())) {
                    this.turnAround();
                }
                if (this.hasFlag(1)) {
                    this.stopAll();
                    this.clearFlag2(0);
                    this.sprite.setSequence(10, 1);
                    if (this.overlapsPlayer()) {
                        GameLevel.vibrate(150);
                    } else {
                        this.setFlag2(4);
                    }
                    GameLevel.playSfx(8);
                    GameLevel.vibrate(150);
                }
                if (this.overlapsPlayer() && GameLevel.player.state != 38) {
                    if (!GameLevel.player.hasFlag(1)) {
                        GameLevel.player.velX = this.velX;
                        GameLevel.player.velY = this.velY;
                        GameLevel.player.setFlag2(0);
                    } else {
                        GameLevel.player.velX = 0;
                        GameLevel.player.velY = 0;
                    }
                    GameLevel.player.queueState(38);
                    GameLevel.player.decrementActionTimer(1);
                }
            } else if (sequence == 10) {
                if (this.sprite.isFinished()) {
                    if (this.overlapsPlayer() && GameLevel.player.state == 38) {
                        this.sprite.setSequence(24, 1);
                    } else {
                        this.queueState(0);
                        this.setFlag2(4);
                    }
                }
            } else if (sequence == 24) {
                if (this.sprite.isFinished()) {
                    this.updateProgress2();
                    this.startSwing(Actor.grabRange);
                    this.sprite.setSequence(12, -1);
                    this.timers[5] = 1200;
                }
            } else if (sequence == 12) {
                this.timers[5] -= GameEngine.frameTime;
                if (this.timers[5] <= 0) {
                    this.startSwing(0);
                    this.queueState(0);
                    this.setFlag2(4);
                    if (GameLevel.player.hasFlag(21)) {
                        GameLevel.player.clearFlag2(21);
                    }
                }
            }
        }
        if (event == 2) {
            int layerX = SoundChannelManager.getLayerX(3);
            int layerY = SoundChannelManager.getLayerY(3);
            int dx = GameEngine.fromFixed(this.posX) - layerX;
            int dy = GameEngine.fromFixed(this.timers[4]) - layerY;
            // Shadow grows as the actor comes closer to the ground
            int frameWidth = this.collisionSampler.getFrameWidth(0);
            int frameHeight = this.collisionSampler.getFrameHeight(0) / 3;
            int minWidth = frameWidth / 3;
            int minHeight = frameHeight / 3;
            // Scale is 100 when the actor is at its ground line and falls as the height above
            // timers[4] grows. For example, on a 320-pixel screen, a 160-pixel height gives 50.
            // The shadow then shrinks toward a third of its full size.
            int scale = (GameEngine.getScreenHeight() - (GameEngine.fromFixed(this.timers[4]) - GameEngine.fromFixed(this.posY))) * 100 / GameEngine.getScreenHeight();
            int width = (frameWidth - minWidth) * scale / 100 + minWidth;
            int height = (frameHeight - minHeight) * scale / 100 + minHeight;
            GameEngine.setColor(1052688);
            GameEngine.fillArc(dx - width / 2, dy - height / 2, width, height, 0, 360);
        }
        if (event == 3) {
            this.setFlag2(4);
        }
    }

    void applyRecoil() {
        if (this.fireEnabled) {
            this.updateState(3);
            resolveRecoil(this);
        }
    }

    public void handleStunState2(int event) {
        if (event == 0) {
            this.stopAll();
            // The target y is one screen height, less 40 pixels, above the start point. The leap
            // ends when y reaches or passes it.
            this.timers[2] = this.posY - GameEngine.toFixed(GameEngine.getScreenHeight()) + GameEngine.toFixed(40);
            this.sprite.setSequence(7, 1);
        }
        if (event == 1) {
            if (this.sprite.getSequence() == 7) {
                if (!this.hasFlag(6) && this.distanceToPlayerX() <= 150 && GameLevel.player.state != 36 && GameLevel.player.state != 3) {
                    this.queueState(5);
                }
                if (this.sprite.isFinished()) {
                    this.sprite.setSequence(8, -1);
                    this.setVelocity(Actor.leapAngle, Actor.leapForce);
                    this.clearFlag2(0);
                    this.setFlag2(6);
                    GameLevel.player.clearFlag2(21);
                }
            } else if (this.posY <= this.timers[2]) {
                this.posY = this.timers[2];
                this.velX = 0;
                this.velY = 0;
                this.setFlag2(0);
                this.setFlag2(4);
                this.clearFlag2(6);
                this.queueState(8);
            }
        }
    }

    void checkChaseTrigger() {
        // The chase is queued only when flag 9 is set and flag 1 is clear. It is blocked by
        // several states, by state 19 unless attached, by states 20 and 21 when formIndex is 12,
        // and by sequence 32.
        if (this.state != 12 && this.state != 13 && this.state != 14 && this.state != 34 && this.state != 47 && (this.state != 19 || this.attached) && (this.state != 20 && this.state != 21 || Actor.formIndex != 12) && this.hasFlag(9) && !this.hasFlag(1) && this.sprite.getSequence() != 32) {
            this.queueState(12);
        }
    }

    public void handleGuardState2(int event) {
        if (event == 0) {
            this.stopAll();
            GameLevel.player.clearFlag2(19);
            this.sprite.setSequence(13, 1);
            this.timers[7] = 1;
            this.timers[8] = -1;
            this.clearFlag2(4);
        }
        if (event == 1) {
            int sequence = this.sprite.getSequence();
            if (sequence == 13) {
                if (this.sprite.isFinished()) {
                    this.sprite.setSequence(14, -1);
                }
            } else if (sequence == 14) {
                if (this.hasFlag(8)) {
                    this.clearFlag2(8);
                    this.sprite.setSequence(15, 1);
                }
            } else if (sequence == 15 && this.sprite.isFinished()) {
                this.setFlag2(6);
                this.queueState(9);
            }
        }
        // The grab effect is drawn only while the player is in state 40. Exit stops effect 16
        // without checking timers[8].
        if (event == 2 && !this.fireEnabled && GameLevel.player.state == 40) {
            int layerX = SoundChannelManager.getLayerX(3);
            int layerY = SoundChannelManager.getLayerY(3);
            int dx = GameEngine.fromFixed(GameLevel.player.posX) - layerX;
            int dy = GameLevel.player.boundTop - layerY;
            if (this.timers[8] == -1) {
                this.timers[8] = 16;
                GameLevel.startEffect(16, dx, dy);
            } else {
                GameLevel.updateEffect(16, dx, dy);
            }
        }
        if (event == 3) {
            GameLevel.stopEffect(16);
            this.timers[8] = -1;
            this.timers[7] = 1;
            this.setFlag2(4);
        }
    }

    void checkEdgeDrop() {
        // A drop is queued only over a gap with no ground, and not in states 18 or 7 or while flag
        // 7 is set.
        if (this.state != 18 && this.state != 7 && !this.hasFlag(7) && GameLevel.isOverGap(this) && !GameLevel.hasGround(this)) {
            this.queueState(18);
        }
    }

    void dispatchState2(int event) {
        int state = this.state;
        // While drawing, a state that has just changed is drawn as the previous one
        if (event == 2 && this.fireEnabled) {
            state = this.prevState;
        }
        switch (state) {
            case 0: {
                this.handleWaitState(event);
                return;
            }
            case 1: {
                this.handleLeapState2(event);
                return;
            }
            case 2: {
                this.handleSpawnState(event);
                return;
            }
            case 3: {
                this.handleLungeState(event);
                return;
            }
            case 4: {
                this.onAnimEvent(event);
                return;
            }
            case 5: {
                this.onGripEvent(event);
                return;
            }
            case 6: {
                this.onHitEvent(event);
                return;
            }
            case 7: {
                this.onIdleEvent(event);
                return;
            }
            case 9: {
                this.onSwingEvent(event);
                return;
            }
            case 10: {
                this.onAttackEvent(event);
                return;
            }
            default: {
                new StringBuffer().append("cEntity_finalboss_StateMachine.h:75:State [").append(state).append("] is undefined.").toString();
                return;
            }
        }
    }

    void renderFrame() {
        // While invulnerable, the actor is drawn only when bit 64 of the clock is clear. That
        // makes it blink every 64 ms. State 4 is always drawn.
        if (Actor.invulnerableTimer <= 0 || (System.currentTimeMillis() & 64L) == 0L || this.state == 4) {
            this.onRemove();
            this.shadowVisible = true;
            snapToSurface(this);
            this.saveState();
            if (GameLevel.isOptionEnabled(4)) {
                this.drawSprite();
            }
            this.updateState(2);
            this.sprite.setPosition(GameEngine.fromFixed(this.posX) - SoundChannelManager.getLayerX(3), GameEngine.fromFixed(this.posY) - SoundChannelManager.getLayerY(3));
            this.sprite.getSource().setFrame(0);
            // No shadow is drawn in states 41 to 46, in state 1, or for sequences 133 and 24.
            if ((this.state < 41 || this.state > 46) && this.shadowVisible && this.state != 1 && this.sprite.getSequence() != 133 && this.sprite.getSequence() != 24) {
                GameLevel.drawShadow(GameEngine.fromFixed(this.posX), this.boundBottom, this);
            }
            this.renderSprite();
            this.onSpawn();
            if (Actor.phase == 2 && Actor.partner != null && Actor.partner.kind == 26 && Actor.partner.state != 4 && (Actor.partner.state != 0 || Actor.partner.prevState != 4) && Actor.partner.boundTop < this.boundBottom && Actor.partner.boundBottom > this.boundTop && (this.state == 0 || this.state == 24)) {
                this.drawTargetMarker();
            }
            // The clip is reset to the full screen so later drawing is not cut by the sprite's
            // clip.
            GameEngine.setClip(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());
            this.onIdle();
        }
    }

    public void handleWaitState(int event) {
        if (event == 0) {
            if (this.hasFlag(1)) {
                this.stopAll();
            }
            this.sprite.setSequence(0, -1);
            this.timers[4] = 1000;
            this.clearFlag2(8);
        }
        if (event == 1) {
            this.timers[4] -= GameEngine.frameTime;
            // After 1000 ms of waiting, the actor goes to state 6 if near the player and dodging
            // is allowed, otherwise to state 10.
            if (this.timers[4] <= 0) {
                if (this.isNearPlayer() && !Actor.dodgeDisabled) {
                    this.queueState(6);
                } else {
                    this.queueState(10);
                }
            }
        }
    }

    void applyGravity() {
        if (!this.hasFlag(1) && this.hasFlag(0) && !this.hasFlag(9) && !this.hasFlag(7)) {
            // Gravity is skipped in states 12, 13, 15 and 16 even when the flags allow it. Flag 19
            // selects the lighter pull.
            if (this.state != 13 && this.state != 12 && this.state != 15 && this.state != 16) {
                this.advanceVelocity(this.hasFlag(19) ? Actor.gravityAlt : Actor.fallSpeed);
            }
        }
    }

    public void handleLeapState2(int event) {
        if (event == 0) {
            this.beginLeap(this);
        }
        if (event == 1) {
            this.updateLeap(this);
        }
        if (event == 3) {
            endLeap(this);
        }
    }

    public void resetTouch() {
        Actor.pressedKey = -1;
        Actor.touchHeldMs = 0;
        Actor.keyHeld = false;
    }

    public void handleSpawnState(int event) {
        if (event == 0) {
            this.sprite.setSequence(17, 1);
            this.stopAll();
        }
        if (event == 1 && this.sprite.isFinished()) {
            if (!Actor.canRespawn) {
                this.queueState(9);
            } else {
                this.queueState(0);
            }
        }
    }

    /**
     * A touch on the same index within 520 ms of the last new press counts as held. After 520 ms
     * the remembered key is dropped. A different touch restarts the count.
     */
    public void updateTouchInput() {
        int touchIndex = GameEngine.getTouchIndex();
        Actor.keyHeld = false;
        Actor.touchHeldMs += GameEngine.frameTime;
        if (Actor.touchHeldMs <= 520) {
            if (touchIndex != -1 && Actor.pressedKey == touchIndex) {
                Actor.keyHeld = true;
            }
        } else {
            Actor.pressedKey = -1;
        }
        if (Actor.pressedKey != touchIndex && touchIndex != -1) {
            Actor.touchHeldMs = 0;
            Actor.pressedKey = touchIndex;
        }
    }

    public void handleLungeState(int event) {
        if (event == 0) {
            this.sprite.setSequence(25, 1);
            this.stopAll();
            setTimer(this, 500);
        }
        if (event == 1) {
            if (this.sprite.getSequence() == 25 && this.sprite.isFinished()) {
                this.sprite.setSequence(26, -1);
            }
            tickTimer(this);
        }
        if (event == 2) {
            drawTimer(this);
        }
        // Leaving this state queues state 9 only when the state before it was 10.
        if (event == 3 && this.prevState == 10) {
            this.queueState(9);
        }
    }

	// Trail history: five shorts per frame (x, y, sequence, frame index, flip)
	static int lastDistanceDelta;
	static int pullX;
	static int pullY;

	// Physics

	// Swing / rope physics constants

	public static boolean gameOver = false;
	// Queued attack state
	public static boolean attackQueued = false;
	public static boolean idling = false;
	public static boolean attacking = false;

	// Clip rect
	public static boolean comboStarted = false;

	int aimIndex;
	// Entity fields
	// Timer array for state machine
	// Position and state
	// rendering

	public void saveState() {
		int[] i = { 1, 2, 3, 5, 8, 13, 21 };
		int v;
		// Shift every stored frame one slot back, then store the current frame in the last slot
		for (v = 5; v < animData.length; v += 5) {
			animData[v - 5 + 0] = animData[v + 0];
			if (this.state != 7 && this.state != 9) {
				animData[v - 5 + 1] = animData[v + 1];
			} else {
				// In states 7 and 9 the stored y is not copied but rebuilt from posY plus
				// i[v/5]*v, so each older frame sits a growing step away from the current
				// position. For v=10 the offset is 3*10 = 30 pixels.
				animData[v - 5 + 1] = (short) GameEngine.toInt(this.posY + GameEngine.toFixed(i[v / 5] * v));
			}
			animData[v - 5 + 2] = animData[v + 2];
			animData[v - 5 + 3] = animData[v + 3];
			animData[v - 5 + 4] = animData[v + 4];
		}

		// The loop leaves v equal to animData.length, so v-5 is the start of the last five-short
		// frame. This relies on the length being a multiple of five and at least five.
		v -= 5;
		animData[v + 0] = (short) GameEngine.toInt(this.prevX);
		if (this.state != 7 && this.state != 9) {
			animData[v + 1] = (short) GameEngine.toInt(this.prevY);
		} else {
			// Same spacing as the shifted frames. The last slot uses index v/5, so the array i
			// must have more entries than there are frames.
			animData[v + 1] = (short) GameEngine.toInt(GameEngine.toFixed(i[v / 5] * v) + this.posY);
		}
		animData[v + 2] = (short) this.sprite.getSequence();
		animData[v + 3] = (short) this.sprite.getIndex();
		// The flip flag is stored as 1 only when the sprite direction is 2, and 0 otherwise.
		animData[v + 4] = (short) (this.sprite.getDirection() == 2 ? 1 : 0);
	}

	public void onAnimEvent(int event) {
		if (event == 0) {
			this.sprite.setSequence(18, 1);
			stopAll();
			GameLevel.player.clearFlag2(20);
			partner = null;
			onDeath(this);
		}
		if (event == 1) {
			updateDeath(this);
			if (this.sprite.isFinished()) {
				GameLevel.pauseGame();
				gameOver = true;
				GameLevel.showScreen(GameLevel.loadScreen(25));
			}
		}
		if (event == 2) {
			drawDeath(this);
		}
		if (event == 3) {
			exitDeath(this);
		}
	}

	public void drawSprite() {
		if (!GameLevel.bossActive) {
			int offX = SoundChannelManager.getLayerX(3);
			int offY = SoundChannelManager.getLayerY(3);
			ImageSet sprite = this.sprite.getSource();

			// Slots 15..19 hold the fourth stored frame. A sequence or frame index of -1 marks an
			// empty frame and is not drawn.
			if (animData[17] != -1 && animData[18] != -1) {
				// The stored frame is skipped when it matches the current sequence, index and
				// whole-pixel position, so an identical copy is not drawn on top of the live
				// sprite.
				if (animData[17] != this.sprite.getSequence() || animData[18] != this.sprite.getIndex() || animData[15] != (short) GameEngine.toInt(this.posX)
						|| animData[16] != (short) GameEngine.toInt(this.posY)) {
					sprite.setLayer(1);
					sprite.draw(GameEngine.graphics, animData[17], animData[18], animData[15] - offX, animData[16] - offY, animData[19]);
				}
			}
		}
	}

	public void onGripEvent(int event) {
		if (event != 0) {
			if (event != 1) {
				if (event == 3) {
					Actor.attackQueued = false;
				}
			} else {
				if (this.sprite.isFinished()) {
					if (Actor.attackQueued) {
						GameLevel.player.decrementActionTimer(1);
					}
					this.queueState(9);
				}
			}
		} else {
			stopAll();
			this.sprite.setSequence(3, 1);
			this.velX /= 4;
			if (!GameLevel.player.hasFlag(1)) {
				GameLevel.player.velX = this.velX;
				GameLevel.player.velY = this.velY;
				GameLevel.player.setFlag2(0);
			} else {
				GameLevel.player.velX = 0;
				GameLevel.player.velY = 0;
			}

			if (Actor.attackQueued) {
				if (GameLevel.player.hasFlag(1)) {
					GameLevel.player.queueState(38);
				} else {
					GameLevel.player.queueState(2);
				}
			}
			this.clearFlag2(8);
		}
	}

	public void drawSegments() {
		if (!GameLevel.hasAction(4)) {
			int offX = SoundChannelManager.getLayerX(3);
			int offY = SoundChannelManager.getLayerY(3);
			ImageSet sprite = this.sprite.getSource();

			int i = 0;
			int layer;

			// The first segment goes on layer 3, each further one on the next layer up
			if (animData[0 + 2] != -1 && animData[0 + 3] != -1) {
				sprite.setLayer(3);
				sprite.draw(GameEngine.graphics, animData[0 + 2], animData[0 + 3], animData[0 + 0] - offX, animData[0 + 1] - offY, animData[0 + 4]);
				i = 0 + 5;
				layer = 3 + 1;
			} else {
				layer = 3;
			}

			for (; i < animData.length; i += 5) {
				if (animData[i + 2] != -1 && animData[i + 3] != -1) {
					sprite.setLayer(layer);
					sprite.draw(GameEngine.graphics, animData[i + 2], animData[i + 3], animData[i + 0] - offX, animData[i + 1] - offY, animData[i + 4]);
					// The layer stops rising at partCount-1, so long trails reuse the top layer
					// instead of going past the sprite's parts.
					if (layer < sprite.getPaletteCount() - 1) {
						layer++;
					}
				}
			}

			this.renderSprite();
		}
	}

	public void onHitEvent(int event) {
		if (event == 0) {
			this.stopAll();
			this.sprite.setSequence(1, 1);
			this.clearFlag2(8);
			Actor.attackQueued = false;
		}
		if (event == 1) {
			if (this.sprite.isFinished() && this.sprite.getSequence() == 1) {
				this.sprite.setSequence(2, -1);
				// Sequence 1 is a one-shot lead-in. When it ends, the looping sequence 2 begins
				// with a 3000 ms timeout held in timers[4].
				this.setSpeed(GRIP_SPEED);
				this.setFlag2(6);
				this.timers[4] = 3000;
			}
			if (this.sprite.getSequence() == 2) {
				// Flag 8 leaves to state 5 early with the attack queued. Running out the timer
				// leaves to the same state with attackQueued cleared.
				if (this.hasFlag(8)) {
					this.queueState(5);
					this.clearFlag2(8);
					Actor.attackQueued = true;
				}
				this.timers[4] -= GameEngine.frameTime;
				if (this.timers[4] <= 0) {
					this.queueState(5);
					this.clearFlag2(8);
					Actor.attackQueued = false;
				}
			}
		}
	}

	void onIdle() {
	}

	public void onIdleEvent(int event) {
		if (event == 0) {
			this.timers[4] = 2000;
			// randomRange(0, 4) is taken as one of the corners 0..3 handled by setDirection. Any
			// other value leaves the position unchanged.
			int rx = GameEngine.randomRange(0, 4);
			this.setDirection(rx);
			int dx = GameEngine.toInt(GameLevel.player.posX) - GameEngine.toInt(this.posX);
			int dy = GameEngine.toInt(GameLevel.player.posY) - GameEngine.toInt(this.posY);
			// Too close to the player: take the next corner instead
			if (dx * dx + dy * dy <= 22500) {
				// Steps to the next corner and wraps 3 back to 0. The new corner is not checked
				// against the radius again.
				this.setDirection(++rx > 3 ? 0 : rx);
			}
			this.sprite.setSequence(19, -1);
			idling = true;
			this.prevX = this.posX;
			this.prevY = this.posY;
		}
		if (event == 1) {
			if (this.sprite.getSequence() == 19) {
				this.timers[4] -= GameEngine.frameTime;
				if (this.timers[4] <= 0) {
					GameLevel.player.clearFlag2(21);
					this.sprite.setSequence(16, 1);
				}
			} else if (this.sprite.isFinished()) {
				this.queueState(0);
			}
		}
		if (event == 3) {
			idling = false;
			this.clearFlag2(6);
		}
	}

	public void playTrailEffect() {
		if (this.hasFlag(14) && this.aimIndex != -1) {
			// frameData[aimIndex + 12] picks a 7- or 8-part viewport. An aimIndex of -1 means no
			// aim data, and nothing is done.
			int parts = GameLevel.frameData[this.aimIndex + 12] != 0 ? 7 : 8;
			GameLevel.setViewport(8, 0, parts, 1);
		}
	}

	public void setDirection(int value) {
		// Each case moves the actor to one corner of the box given by timers[8]/[9] (x) and
		// timers[6]/[7] (y). Cases 0 and 1 use timers[6] and turn dodging off.
		switch (value) {
		case 0:
			Actor.blockMask = 5;
			this.posX = this.timers[8];
			this.posY = this.timers[6];
			dodgeDisabled = true;
			break;
		case 1:
			Actor.blockMask = 9;
			this.posX = this.timers[9];
			this.posY = this.timers[6];
			dodgeDisabled = true;
			break;
		case 2:
			Actor.blockMask = 10;
			this.posX = this.timers[9];
			this.posY = this.timers[7];
			dodgeDisabled = false;
			break;
		case 3:
			Actor.blockMask = 6;
			this.posX = this.timers[8];
			this.posY = this.timers[7];
			dodgeDisabled = false;
			break;
		default:
			break;
		}
	}

	void applyRecoil2() {
		int prevSeg = GameLevel.nodeLinks[this.entityIndex + 1], nextSeg = GameLevel.nodeLinks[this.entityIndex + 2];
		// The sign flips with each frame tick, so the impulse jiggles back and forth instead of
		// building up one way.
		int sign = (GameEngine.frameTime & 1) == 0 ? 1 : -1;
		int impulse = GameEngine.toFixed(sign * 10);

		// The node is pushed one way and both neighbour nodes the opposite way by the same amount.
		GameLevel.nodeLinks[this.entityIndex + 8] = GameLevel.nodeLinks[this.entityIndex + 8] + impulse;

		GameLevel.nodeLinks[prevSeg + 8] = GameLevel.nodeLinks[prevSeg + 8] - impulse;
		GameLevel.nodeLinks[nextSeg + 8] = GameLevel.nodeLinks[nextSeg + 8] - impulse;
	}

	public void onSwingEvent(int event) {
		if (event == 0) {
			this.sprite.setSequence(15, 1);
			this.setFlag2(6);
		}
		if (event == 1 && this.sprite.isFinished()) {
			this.queueState(7);
		}
	}

	void updateChase() {
		int nodeIdx = GameLevel.nodeLinks[this.entityIndex + 0];
		int nidx = GameLevel.nodeData[nodeIdx + 10];

		int angle = GameLevel.computeAngle(GameLevel.nodeLinks[this.entityIndex + 4] - GameLevel.nodeLinks[nidx + 4], GameLevel.nodeLinks[this.entityIndex + 5] - GameLevel.nodeLinks[nidx + 5])
				>> GameSettings.fixedBits;
		// lastDistance of -1 marks the first sample after a reset. The delta is forced to 0 so a
		// stale angle gives no false swing.
		int deltaAng = angle - lastDistance;
		if (lastDistance == -1) {
			deltaAng = 0;
		}
		int sd, nsd;

		if (deltaAng == 0) {
			lastDistance = angle;
			lastDistanceDelta = deltaAng;
			// After 200 ms of clinging to a movable tile, the node is marked released (type 9)
			// whenever the swing stalls or turns against lastFacing. onRopeEvent_Update then
			// detaches the actor.
			if (clingTime >= 200 && GameLevel.isMovableTile(nodeIdx)) {
				GameLevel.nodeData[nodeIdx + 3] = 9;
			}
		} else {
			if (deltaAng > 0) {
				if (clingTime >= 200 && lastFacing == 0 && GameLevel.isMovableTile(nodeIdx)) {
					GameLevel.nodeData[nodeIdx + 3] = 9;
				}
				lastFacing = 1;
			} else if (deltaAng < 0) {
				if (clingTime >= 200 && lastFacing == 1 && GameLevel.isMovableTile(nodeIdx)) {
					GameLevel.nodeData[nodeIdx + 3] = 9;
				}
				lastFacing = 0;
			}

			// Only the signs of this delta and the last delta are compared. A sign change marks
			// the swing's turning point.
			sd = (deltaAng == 0) ? 0 : ((deltaAng < 0) ? -1 : 1);
			nsd = (lastDistanceDelta == 0) ? 0 : ((lastDistanceDelta < 0) ? -1 : 1);

			// The swing direction has just reversed
			if (sd != nsd) {
				// Turning around only happens near either end of the arc (angle below 28 or above
				// 100) and only when the swing heads away from where the actor faces.
				if ((lastFacing != this.facing) && (angle < 28 || angle > 100)) {
					this.sprite.setSequence(40, 1);
					int tile = GameLevel.nodeData[nodeIdx + 0];
					int tileOffX = GameLevel.cellData[tile + 0];
					int tileOffY = GameLevel.cellData[tile + 1];
					int effectX = tileOffX + GameEngine.toInt(GameLevel.nodeLinks[nidx + 4]);
					int effectY = GameEngine.toInt(GameLevel.nodeLinks[nidx + 5]) + tileOffY;
					int particle;
					// Tile type 4 gets the larger effect at the pivot node. Other types get a
					// smaller one at the actor's own position.
					if (GameLevel.nodeData[nodeIdx + 3] == 4) {
						particle = GameLevel.allocEffect(effectX, effectY);
						GameLevel.setCellField(particle, 14, 18);
						GameLevel.setCellField(particle, 7, 4);
						GameLevel.setCellField(particle, 18, 4);
						GameLevel.setCellField(particle, 19, 4);
						GameLevel.setCellField(particle, 10, 64);
						GameLevel.setCellField(particle, 11, 128);
						GameLevel.setCellField(particle, 12, 40);
						GameLevel.setCellField(particle, 13, 10);
						// Fields 7, 18 and 19 are set twice. The second set of values is the one
						// that holds.
						GameLevel.setCellField(particle, 7, 12);
						GameLevel.setCellField(particle, 18, 6);
						GameLevel.setCellField(particle, 19, 12);
						GameLevel.setCellField(particle, 16, 8780264);
						GameLevel.setCellField(particle, 17, 125940);
						GameLevel.setCellField(particle, 4, 3);
						GameLevel.setCellField(particle, 5, 1);
						GameLevel.setCellField(particle, 15, 800);
					} else {
						particle = GameLevel.allocEffect(GameEngine.toInt(this.posX), GameEngine.toInt(this.posY));
						GameLevel.setCellField(particle, 14, 16);
						GameLevel.setCellField(particle, 3, 1);
						GameLevel.setCellField(particle, 7, 4);
						GameLevel.setCellField(particle, 18, 2);
						GameLevel.setCellField(particle, 19, 4);
						GameLevel.setCellField(particle, 10, 64);
						GameLevel.setCellField(particle, 11, 8);
						GameLevel.setCellField(particle, 12, 30);
						GameLevel.setCellField(particle, 13, 5);
					}
					GameLevel.addNodeToList(particle);
				} else if (this.sprite.getSequence() == 39) {
					this.selectSwingState(angle);
				}
			}

			if (this.sprite.getSequence() == 40) {
				if (this.sprite.isFinished()) {
					// The turn sequence 40 must end before facing flips and sequence 39 starts.
					// Until then selectSwingState is held off.
					this.turnAround();
					this.sprite.setSequence(39, 1);
				}
			} else if (this.sprite.getSequence() != 39) {
				this.selectSwingState(angle);
			}
			lastDistance = angle;
			lastDistanceDelta = deltaAng;
		}
	}

	public void onAttackEvent(int event) {
		if (event == 0) {
			stopAll();
			this.sprite.setSequence(4, 1);
			comboCount2 = 0;
			this.clearFlag2(8);
			Actor.comboStarted = false;
			attacking = true;
		}
		if (event == 1) {
			if (this.hasFlag(8)) {
				this.queueState(5);
				this.clearFlag2(8);
				Actor.attackQueued = true;
				return;
			}

			if (this.sprite.getSequence() == 4) {
				if (this.sprite.isFinished()) {
					this.sprite.setSequence(5, 1);
					this.timers[4] = 500;
				}
				return;
			}

			// The attack sequences 5..9 wait for 500 ms in timers[4] after they finish. Sequence 5
			// then leads to 10, and the others lead to 10 + combo, or 12 + combo when dodging is
			// allowed.
			if (this.sprite.getSequence() >= 5 && this.sprite.getSequence() <= 9 && this.sprite.isFinished()) {
				this.timers[4] -= GameEngine.frameTime;
				if (this.timers[4] <= 0) {
					if (this.sprite.getSequence() == 5) {
						this.sprite.setSequence(10, 1);
					} else {
						this.sprite.setSequence(comboCount2 + 10 + (dodgeDisabled ? 0 : 2), 1);
					}
					Actor.clipLeft = -1;
					Actor.clipTop = -1;
					Actor.clipRight = -1;
					Actor.clipBottom = -1;
					Actor.comboStarted = false;
				}
			}

			if (this.sprite.getSequence() >= 10 && this.sprite.getSequence() <= 14 && this.sprite.isFinished()) {
				// Sequences 12 and 14 end the combo. Sequences 10, 11 and 13 raise comboCount2 and
				// go back to the wind-up sequences.
				if (this.sprite.getSequence() == 14 || this.sprite.getSequence() == 12) {
					this.queueState(9);
					return;
				}
				comboCount2++;
				this.timers[4] = 500;
				this.sprite.setSequence(comboCount2 + 5 + (dodgeDisabled ? 0 : 2), 1);
			}

			if (Actor.clipLeft != -1) {
				checkTrigger();
			}
		}
		if (event == 2) {
			drawHighlight();
		}
		if (event == 3) {
			this.clearFlag2(6);
			attacking = false;
		}
	}

	void dispatchState3(int event) {
		int s = this.state;
		// While a state change is pending, drawing (event 2) stays with the previous state, so the
		// frame shows what was updated last.
		if (event == 2 && this.hasNextState) {
			s = this.prevState;
		}

		switch (s) {
		case 0:
			onRunEvent(event);
			break;

		case 1:
			onRopeEvent(event);
			break;

		case 2:
			onAnimEvent2(event);
			break;

		case 3:
			onHitEvent2(event);
			break;

		case 4:
			onAttackEvent2(event);
			break;

		case 5:
			onChargeEvent(event);
			break;

		case 6:
			stepIdle(event);
			break;

		case 7:
			stepWalk(event);
			break;

		case 8:
			stepAttack(event);
			break;

		case 9:
			stepPatrol(event);
			break;

		case 10:
			stepSpecial(event);
			break;

		case 11:
			updateStanding(event);
			break;

		case 12:
			updateSlide(event);
			break;

		case 13:
			updateStart(event);
			break;

		default:
			// An unknown state only builds a message string. No handler runs.
			new StringBuffer().append("cEntity_soldier_StateMachine.h:125:State [").append(s)
					.append("] is undefined.").toString();
			break;
		}
	}

	public boolean hasFloorAhead() {
		// An entityIndex of -1 or below means the actor is not on a rope, so there is no floor to
		// test.
		if (this.entityIndex <= -1) {
			return false;
		}

		int a = GameLevel.nodeLinks[this.entityIndex + 0];
		int b = GameLevel.nodeData[a + 10];

		if (GameLevel.nodeLinks[this.entityIndex + 1] == b && GameLevel.nodeLinks[this.entityIndex + 3] == 0) {
			int ti = GameLevel.nodeData[a + 0];
			int wx = GameEngine.toInt(GameLevel.nodeLinks[b + 4]) + GameLevel.cellData[ti + 0];
			int wy = GameLevel.cellData[ti + 1] + GameEngine.toInt(GameLevel.nodeLinks[b + 5]);
			int slot = GameLevel.lookupTile(wx, wy);
			// Tile type 25 counts as no floor or wall. Any other tile at the end node's world
			// position does.
			return GameLevel.tileTypes[slot] != 25;
		}

		return false;
	}

	public void onRunEvent(int event) {
		if (event == 0) {
			this.playRetreatAnim();
			if (this.prevState == 2) {
				this.timers[5] = 2000;
				this.setFlag2(10);
			}
		}
		if (event == 1) {
			if (GameLevel.isPlayerBlocked(this)) {
				this.clearFlag2(1);
				this.queueState(13);
			}

			if (this.hasFlag(10)) {
				this.timers[5] -= GameEngine.frameTime;
				if (this.timers[5] <= 0) {
					this.clearFlag2(10);
				}
			} else if (this.timers[4] == 0) {
				this.queueState(6);
			} else if (this.timers[4] == 1) {
				this.queueState(7);
			} else if (this.timers[4] == 2) {
				this.queueState(5);
			}
		}
	}

	public boolean hasWallAhead() {
		int a = GameLevel.nodeLinks[this.entityIndex + 0];
		int b = GameLevel.nodeData[a + 11];
		if (GameLevel.nodeLinks[this.entityIndex + 2] != b || GameLevel.nodeLinks[b + 3] != 0) {
			return false;
		}
		int ti = GameLevel.nodeData[a + 0];
		int wx = GameEngine.toInt(GameLevel.nodeLinks[b + 4]) + GameLevel.cellData[ti + 0];
		int wy = GameLevel.cellData[ti + 1] + GameEngine.toInt(GameLevel.nodeLinks[b + 5]);
		int slot = GameLevel.lookupTile(wx, wy);
		return GameLevel.tileTypes[slot] != 25;
	}

	public void onRopeEvent_Update() {
		int a = GameLevel.nodeLinks[this.entityIndex + 0];
		short b = GameLevel.nodeData[a + 3];
		// Reaching a safe tile steps the actor 36 pixels along its facing and hands control to
		// state 12.
		if (GameLevel.isSafeTile(this)) {
			this.setFlag2(9);
			this.clearFlag2(1);
			if (this.facing == 0) {
				this.posX += GameEngine.toFixed(36);
				GameLevel.advancePlayerTile(this);
			} else {
				this.posX -= GameEngine.toFixed(36);
				GameLevel.advancePlayerX(this);
			}
			this.prevX = this.posX;
			this.queueState(12);
		} else {
			int iy = this.posY;
			updateRopePosition();
			if (GameLevel.isMovableTile(a)) {
				clingTime += GameEngine.frameTime;
			}
			// tryHit is tried only after 200 ms of clinging, using the y from before the rope
			// position update.
			if (clingTime >= 200) {
				if (tryHit(iy)) {
					return;
				}
			}
			// The rope node was marked as released
			if (GameLevel.nodeData[a + 3] == 9) {
				int dx = posX - prevX;

				// The release speed is eight times the last frame's x movement plus half
				// SLIDE_SPEED, signed by facing. When there is no movement, velX is kept.
				if (dx != 0) {
					if (this.facing == 0) {
						velX = (dx < 0 ? -dx : dx) * 8 + SLIDE_SPEED / 2;
					} else {
						velX = -(dx < 0 ? -dx : dx) * 8 - SLIDE_SPEED / 2;
					}
				}

				GameLevel.relinkNode(a, GameLevel.nodeData[a + 9]);
				this.clearFlag2(1);
				this.clearFlag2(7);
				this.sprite.setSequence(29, -1);
				this.queueState(10);
				this.applyRecoil();
				swingUtil_updateProjectileArc(this);
				return;
			}
			if (b == 13) {
				this.clearFlag2(23);
				// On type 13 the descent speed rises by DESCENT_STEP each frame, up to
				// MAX_DESCENT.
				this.baseSpeedX += DESCENT_STEP;
				if (this.baseSpeedX > MAX_DESCENT) {
					this.baseSpeedX = MAX_DESCENT;
				}
				GameLevel.nodeLinks[this.entityIndex + 9] += fallSpeed / 4;
				this.moveNodeBackward(this.baseSpeedX);
				if (hasWallAhead() || GameEngine.isKeyPressed(14) || GameEngine.isKeyPressed(2)) {
					// Pressing down drops the actor 96 pixels, which clears the rope before
					// falling.
					if (GameEngine.isKeyPressed(14) || GameEngine.isKeyPressed(2))
						this.posY += GameEngine.toFixed(96);
					this.queueState(10);
					this.clearFlag2(1);
					this.clearFlag2(7);
					this.applyBaseSpeed();
					this.sprite.setSequence(29, -1);
					this.applyRecoil();
					swingUtil_updateProjectileArc(this);
					return;
				}
				velX = baseSpeedX;
			} else if (b != 0 && b != 4 && b != 10) {
				if (b == 1) {
					GameLevel.nodeLinks[this.entityIndex + 9] += fallSpeed / 8;
					if (!GameEngine.isKeyDown(2) && !GameEngine.isKeyDown(14)) {
						if (GameEngine.isKeyDown(1) || GameEngine.isKeyDown(8)) {
							this.queueState(0);
						}
					} else {
						this.clearFlag2(1);
						this.clearFlag2(7);
						this.sprite.setSequence(29, -1);
						this.queueState(10);
						this.applyRecoil();
						swingUtil_updateProjectileArc(this);
					}
				}
			} else {
				int typeX = GameLevel.nodeData[a + 8];
				if (typeX == 3 || typeX == 4) {
					this.sprite.setSequence(29, -1);
					this.queueState(10);
					this.applyRecoil();
					swingUtil_updateProjectileArc(this);
					return;
				}
				if (!GameEngine.isKeyDown(1) && !GameEngine.isKeyDown(8)) {
					if (GameEngine.isKeyDown(2) || GameEngine.isKeyDown(14)) {
						if (b == 10 && hasFlag(1)) {
							// On a type 10 node with flag 1 set, the actor snaps to boundBottom
							// and goes back to state 0 instead of rolling.
							prevY = this.posY = GameEngine.toFixed(boundBottom);
							this.sprite.setSequence(phase + 0, -1);
							this.queueState(0);
							return;
						}
						this.clearFlag2(1);
						this.clearFlag2(23);
						this.moveNodeBackward(ROLL_SPEED);
						if (b == 10)
							this.applyRecoil2();
						if (hasWallAhead() && b == 4
								&& (GameEngine.isKeyPressed(14) || GameEngine.isKeyPressed(2))) {
							this.clearFlag2(1);
							this.clearFlag2(7);
							this.sprite.setSequence(29, -1);
							this.queueState(10);
							this.applyRecoil();
							swingUtil_updateProjectileArc(this);
							return;
						}
					}
				} else {
					this.clearFlag2(1);
					this.clearFlag2(23);
					if (b != 10)
						this.moveNodeForward(CLIMB_SPEED);
					else {
						this.moveNodeForward(HANG_SPEED);
						this.applyRecoil2();
					}
					this.sprite.setSequence(157, -1);
				}
				if (b == 10 && !GameEngine.isKeyDown(1) && !GameEngine.isKeyDown(8)) {
					this.sprite.setSequence(44, 1);
				}
				if (effectId != -1 && !GameEngine.isKeyDown(2) && !GameEngine.isKeyDown(14)) {
					GameLevel.freeEffect(effectId);
					effectId = -1;
				}
			}
			if (b != 0 && b != 4) {
				if (b == 1 && this.sprite.getSequence() != 29) {
					if (!GameEngine.isKeyDown(3) && !GameEngine.isKeyDown(10)) {
						if (!GameEngine.isKeyDown(4) && !GameEngine.isKeyDown(12)) {
							this.sprite.setSequence(37, -1);
						} else {
							this.sprite.setSequence(38, -1);
							this.updateNodeLink(DASH_SPEED);
						}
					} else {
						this.sprite.setSequence(38, -1);
						this.updateNodeLink(-DASH_SPEED);
					}
				}
			} else if (lastFacing != 1 && (lastDistanceDelta < 0 ? -lastDistanceDelta : lastDistanceDelta) >= 2
					|| !GameEngine.isKeyDown(3) && !GameEngine.isKeyDown(10)) {
				if ((lastFacing == 0 || (lastDistanceDelta < 0 ? -lastDistanceDelta : lastDistanceDelta) < 2)
						&& (GameEngine.isKeyDown(4) || GameEngine.isKeyDown(12))) {
					this.addNodeEnergy(SWING_SPEED);
				}
			} else {
				this.addNodeEnergy(-SWING_SPEED);
			}
			if (!GameEngine.isKeyPressed(9) && !GameEngine.isKeyPressed(7)
					&& !GameEngine.isKeyPressed(11)
					&& !GameEngine.isKeyPressed(5)) {
				if (this.hasFlag(23)) {
					int limit = GameLevel.nodeData[a + 10];
					int rdist = GameLevel.cellDistance(limit, GameLevel.nodeData[a + 11]);
					// A zero rope length is raised to 1 to avoid dividing by zero. Once past 85%
					// of the rope, the slow-down flag is dropped except on type 13.
					if (rdist == 0) {
						rdist = 1;
					}
					int ndist = GameLevel.cellDistance(limit, this.entityIndex);
					if ((ndist * 100 / rdist) > 85 && b != 13) {
						this.clearFlag2(23);
					} else {
						this.moveNodeBackward(SLOW_DOWN);
					}
				}
				if ((b == 0 || b == 4) && !GameEngine.isKeyDown(1) && !GameEngine.isKeyDown(8)) {
					this.updateChase();
				}
				if (b == 10) {
					this.prevX = this.posX;
				}
				return;
			}

			// Jumping off the rope
			int segLen = GameLevel.nodeLinks[this.entityIndex + 4] - GameLevel.nodeLinks[this.entityIndex + 6];
			int diff = GameLevel.nodeLinks[this.entityIndex + 5] - GameLevel.nodeLinks[this.entityIndex + 7];

			new StringBuffer().append("cEntity_player_State_Hanging_Rope.h:1244:RP_SWING_SPEED = ")
					.append(SWING_SPEED).append(", u = ").append(segLen)
					.append(", v = ").append(diff).toString();

			int facing = lastFacing;

			if (b == 1) {
				facing = this.facing;
			}
			if (!GameEngine.isKeyPressed(11) && !GameEngine.isKeyPressed(5)) {
				if (GameEngine.isKeyPressed(9)) {
					// A jump along the swing direction scales with the x speed, eight times
					// segLen. Against it, the jump gets only the fixed boost.
					if (facing == 0)
						velX = (segLen < 0 ? -segLen : segLen) * 8 + SWING_BOOST;
					else
						velX = SWING_BOOST;
				} else if (facing == 1) {
					velX = -(segLen < 0 ? -segLen : segLen) * 8 - SWING_BOOST;
				} else {
					velX = -SWING_BOOST;
				}
			} else {
				if (facing == 0)
					velX = (segLen < 0 ? -segLen : segLen) * 8 + SWING_BOOST;
				else
					velX = -(segLen < 0 ? -segLen : segLen) * 8 - SWING_BOOST;
			}

			if (b == 13) {
				this.applyBaseSpeed();
				velX = velX + (velX < 0 ? -1 : 1) * SWING_BOOST;
			}
			// The vertical launch is eight times the y speed plus GRAVITY. GRAVITY is negative, so
			// this adds an upward kick.
			velY = (diff * 8 + GRAVITY);

			this.sprite.setSequence(15, 1);
			this.clearFlag2(1);
			this.clearFlag2(7);
			this.queueState(7);
			int ni = GameLevel.nodeData[a + 10];
			// The offset from the pivot node is stored in whole pixels for the arc step that
			// follows.
			pullX = GameEngine.toInt(GameLevel.nodeLinks[ni + 4] - GameLevel.nodeLinks[this.entityIndex + 4]);
			pullY = GameEngine.toInt(GameLevel.nodeLinks[ni + 5] - GameLevel.nodeLinks[this.entityIndex + 5]);
			if (b == 10) {
				// On type 10 both neighbour nodes take twice the launch speed as recoil.
				GameLevel.nodeLinks[GameLevel.nodeLinks[this.entityIndex + 1] + 8] -= velX << 1;
				GameLevel.nodeLinks[GameLevel.nodeLinks[this.entityIndex + 2] + 8] -= velX << 1;
			}
			this.applyRecoil();
			swingUtil_updateProjectileArc(this);
		}
	}

	public void onRopeEvent(int event) {
		if (event != 0) {
			if (event != 1) {
				if (event != 2) {
					if (event == 3) {
						clearFlagsOnRelease(this);
					}
				}
			} else {
				stopActor(this);
			}
		} else {
			clearFlags(this);
		}
	}

    public static int playerAnimBase;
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
            int l = GameEngine.fixedTable(GameLevel.cellData[word1]);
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
        if(partner == null) 
            return false;
        if(partner.kind != 37) 
            return false;
        if(partner.state != 6) 
            return false;
        return GameEngine.zoneTable(posX) >= partner.boundLeft && GameEngine.zoneTable(posX) <= partner.boundRight;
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

    public void trapFireState(int phase)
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
                i = 1000 / GameSettings.tickRate;
            }
            if(kind == 37 && state == 10)
                i /= timers[7];
            sprite.advance(i);
        }
        if(tier > 0 || state == 4)
            return;
        timer = 0;
        queueState(4);
        advanceState(this);
        if(kind == 57)
            triggerFinale();
        if(kind >= 76 && kind <= 85)
        {
            GameLevel.hasTouched++;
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
            int j = GameEngine.fixedTable(GameLevel.cellData[word0 + 0]);
            int k = GameEngine.fixedTable(GameLevel.cellData[word0 + 1]);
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
            handleSwingState(phase);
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

    public static final int moveSpeed = GameEngine.toFixed( 10 ) ;
    public static final int attackTime = GameEngine.toFixed( 435 ) ;
    int sideSpeed ;
    int bounceCount    ;
    int animFrame2  ;
    public static int accumX , accumY ;
    public static Actor lastTarget ;
    public static boolean animDone ;

    public void thanatorIdleState( int i )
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

    public void thanatorHurtState( int i ) {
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

    /** Kind 37's hit state: the same stagger as handleLungeState. */
    public void thanatorHitState(int i) { handleLungeState(i); }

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
                GameLevel.player = GameLevel.focusSprite = this ;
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
            if ( GameEngine.isKeyPressed( 17 ) && !GameLevel.endFlag2 && GameLevel.player.tier > 1 && GameLevel.currentLevel2 > 2 )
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

    public static int fallHeight;
    /**
     * Derived launch values: the half scale is 3/4 of full, half forward is 11/14 of full, and the
     * half swing is 5/8 of GRAVITY. The small values are a third or a half of full.
     */
    /**
     * hitRange is used as the pull and retreat speed as well as the hit distance.
     */

    public void tickRest() {
        if (GameEngine.isKeyReleased(11) || GameEngine.isKeyReleased(5) || !hasFlag(25)) {
            queueState(0);
            return;
        }
        if (sprite.getSequence() == 173 && sprite.isFinished()) {
            sprite.setSequence(175, -1);
        }
        this.timer += GameEngine.frameTime;
        // Adds one regen tick per 200 ms of rest. The remainder is carried over, so short frames
        // are not lost.
        if (this.timer >= 200) {
            this.timer -= 200;
            GameLevel.regenCounter++;
        }
    }

    void updateFrame2() {
        // In mode 4, the slot named by timers[10] alternates between 3 and 6. Each period is twice
        // that slot's value times 40 ms.
        if (timers[0] == 4) {
            timers[1] -= GameEngine.frameTime;
            if (timers[1] < 1) {
                if (timers[10] == 6) {
                    timers[10] = 3;
                } else {
                    timers[10] = 6;
                }
                timers[1] += timers[timers[10]] * 2 * 40;
            }
        }
        this.prevX = this.posX;
        this.prevY = this.posY;
        onStateChange(this);
        updateAnimation();
        dispatchState(1);
        // Velocity is not applied while a boss is active.
        if (!GameLevel.bossActive) {
            applyVelocity();
        }
        // A queued state sends the actor into the death/transition sequence before the state
        // update runs.
        if (this.nextState != -1) {
            activateDeathSequence();
        }
        runStateUpdate(this);
    }

    void updateChase2() {
        int[] polygonPts;
        // Form 12 skips the blocked-pose swap. Otherwise, while blocked, sequence 123 replaces 119
        // and the actor returns through state 29, and it swaps back once unblocked.
        if (formIndex != 12) {
            boolean flagHit_0 = GameLevel.isPlayerBlocked(this);
            if (sprite.getSequence() != 123 && flagHit_0 && !attached) {
                clearFlag2(1);
                clearFlag2(7);
                setFlag2(0);
                sprite.setSequence(123, 1);
                sprite.advance(GameEngine.frameTime);
                formIndex = 10;
                returnState = 29;
                returnArg = 0;
            } else if (sprite.getSequence() == 123 && !flagHit_0) {
                setFlag2(1);
                clearFlag2(0);
                sprite.setSequence(119, 1);
                sprite.advance(GameEngine.frameTime);
                formIndex = 0;
            }
        }
        int[] polygPts = GameLevel.buildObjectPolygon(sprite, GameEngine.fromFixed(this.posX), GameEngine.fromFixed(this.posY));
        if (polygPts != null) {
            int hitX1 = polygPts[0];
            int hitY1 = polygPts[1];
            int destX;
            int destY;
            int maxSpeed;
            // Destination priority: a grab point first, then the partner when flag 18 is set, then
            // a fixed angled offset ahead of the actor, otherwise the chosen box shape.
            if (grabPoint != -1) {
                destX = GameEngine.fromFixed(GameLevel.nodeLinks[(grabPoint + 4)]) + GameLevel.cellData[(grabOffsetIndex + 0)];
                destY = GameEngine.fromFixed(GameLevel.nodeLinks[(grabPoint + 5)]) + GameLevel.cellData[(grabOffsetIndex + 1)];
                maxSpeed = hitRange;
            } else if (targetIndex == -1 && hasFlag(18)) {
                // With no partner the partner-pull flag is dropped; otherwise the same missing
                // partner would be looked up again every frame.
                if (partner == null) {
                    clearFlag2(18);
                    return;
                }
                polygonPts = GameLevel.buildObjectPolygon(partner.sprite, GameEngine.fromFixed(partner.posX), GameEngine.fromFixed(partner.posY));
                if (polygonPts == null) {
                    return;
                }
                destX = polygonPts[0];
                destY = polygonPts[1];
                maxSpeed = hitRange;
            } else if (targetIndex == -1) {
                // The offset side is flipped in form 12, so the reach goes opposite to the usual
                // facing.
                if ((facing == 1 && formIndex != 12) || (facing == 0 && formIndex == 12)) {
                    destX = hitX1 - GameEngine.fromFixed(GameEngine.sinTable(32) * chaseSpeed);
                    destY = hitY1 - GameEngine.fromFixed(GameEngine.cosTable(32) * chaseSpeed);
                } else {
                    destX = hitX1 + GameEngine.fromFixed(GameEngine.sinTable(32) * chaseSpeed);
                    destY = hitY1 - GameEngine.fromFixed(GameEngine.cosTable(32) * chaseSpeed);
                }
                maxSpeed = pullSpeed;
            } else {
                destX = GameLevel.boxShapes[(targetIndex + 3)];
                destY = GameLevel.boxShapes[(targetIndex + 4)];
                maxSpeed = hitRange;
            }
            int dstMag = GameLevel.approxDistance(destX - hitX1, destY - hitY1);
            // Progress moves toward 1.0 by distance-per-frame over the total distance. A speed of
            // 200 units/s at a 50 ms frame over a 100-unit gap adds 10/100 of the way each frame.
            // dstMag is a divisor, so a zero distance is not guarded here.
            this.progress += GameEngine.toFixed((maxSpeed * GameEngine.frameTime) / 1000) / dstMag;
            SoundChannelManager.getLayerX(3);
            SoundChannelManager.getLayerY(3);
            // Progress is double fixed point, so the limit is toFixed applied twice to 1. While
            // below it, the hit point is only moved part way toward the destination.
            if (this.progress < GameEngine.toFixed(GameEngine.toFixed(1))) {
                GameLevel.setScaledOffset(destX - hitX1, destY - hitY1, GameEngine.fromFixed(this.progress));
                this.targetX2 = hitX1 + GameLevel.bonusCount;
                this.targetY2 = hitY1 + GameLevel.hitTop;
                this.hasTarget = true;
            } else {
                // Clamps to exactly 1.0 so the retreat in updateRetreat starts from the full pull
                // and counts back down to zero.
                this.progress = GameEngine.toFixed(GameEngine.toFixed(1));
                // Keeps the vector from the destination back to the hit point; updateRetreat
                // replays it in reverse.
                pullX = hitX1 - destX;
                pullY = hitY1 - destY;
                this.targetX2 = destX;
                this.targetY2 = destY;
                this.hasTarget = true;
                grabAnim.advance(GameEngine.frameTime);
                if (grabPoint != -1) {
                    grabAnim.setSequence(1, -1);
                    if (!sprite.isFinished()) {
                        return;
                    }
                    queueState(45);
                } else if (targetIndex == -1 && hasFlag(18)) {
                    clearFlag2(18);
                    queueState(39);
                } else if (targetIndex != -1) {
                    int iEnem = GameLevel.createEffect(GameLevel.boxShapes[(targetIndex + 3)], GameLevel.boxShapes[(targetIndex + 4)]);
                    GameLevel.setEffectParam(iEnem, 14, 18);
                    GameLevel.setEffectParam(iEnem, 7, 10);
                    GameLevel.setEffectParam(iEnem, 18, 8);
                    GameLevel.setEffectParam(iEnem, 19, 10);
                    GameLevel.setEffectParam(iEnem, 11, 256);
                    GameLevel.setEffectParam(iEnem, 12, 60);
                    GameLevel.setEffectParam(iEnem, 13, 2);
                    GameLevel.setEffectParam(iEnem, 15, 500);
                    GameLevel.setEffectParam(iEnem, 16, 16777215);
                    GameLevel.setEffectParam(iEnem, 17, 177359);
                    GameLevel.setEffectParam(iEnem, 4, 4);
                    GameLevel.setEffectParam(iEnem, 5, 1);
                    GameLevel.startEffect(iEnem);
                    clearFlag2(7);
                    clearFlag2(1);
                    clearFlag2(9);
                    clearFlag2(11);
                    grabAnim.setSequence(1, -1);
                    // Waits for the current animation to end. It also waits while the target is
                    // still nearer than its own radius, unless the actor came from state 7.
                    if (!sprite.isFinished() || (dstMag < GameLevel.boxShapes[(targetIndex + 5)] && prevState != 7)) {
                        return;
                    }
                    // The segment length is the distance divided by 6, which matches 7 nodes
                    // spanning the pull line.
                    int hPath1 = GameLevel.createPath(4, destX, destY, 7, dstMag / 6);
                    int hArrow1 = GameLevel.nodeData[hPath1 + 0];
                    int x1Set = GameLevel.cellData[hArrow1 + 0];
                    int y1Set = GameLevel.cellData[hArrow1 + 1];
                    int iCurrentName1 = GameLevel.nodeData[hPath1 + 10];
                    int iTotalName1 = GameLevel.nodeData[hPath1 + 11];
                    int leftNoteId = GameEngine.toFixed(1) / 7;
                    int hitTxprev = hitX1 - destX;
                    int hitTyprev = hitY1 - destY;
                    int _seg = 0;
                    int pMulAdd = iCurrentName1;
                    // spread the path nodes along the pull line; each node stores the next one's index at offset 2
                    for (; pMulAdd != iTotalName1; pMulAdd = GameLevel.nodeLinks[pMulAdd + 2]) {
                        // Each pass moves the offset one seventh further along the line from the
                        // target back toward the actor, so a 7-node path is spread evenly over the
                        // pull distance.
                        GameLevel.setScaledOffset(hitTxprev, hitTyprev, _seg);
                        _seg += leftNoteId;
                        // Node positions are stored in fixed point relative to the arrow origin
                        // (x1Set, y1Set), which is why the origin is subtracted before conversion.
                        int fx14 = GameEngine.toFixed((destX + GameLevel.bonusCount) - x1Set);
                        int fy14 = GameEngine.toFixed((destY + GameLevel.hitTop) - y1Set);
                        // Both the current (4,5) and previous (6,7) position slots get the same
                        // value, so the node starts at rest with no implied velocity on its first
                        // step.
                        GameLevel.nodeLinks[pMulAdd + 6] = fx14;
                        GameLevel.nodeLinks[pMulAdd + 7] = fy14;
                        GameLevel.nodeLinks[pMulAdd + 4] = fx14;
                        GameLevel.nodeLinks[pMulAdd + 5] = fy14;
                    }
                    // The final node is pinned to the actor's hit point rather than to an
                    // interpolated point, so the path always ends exactly at the actor.
                    int fx152 = GameEngine.toFixed(hitX1 - x1Set);
                    int fy152 = GameEngine.toFixed(hitY1 - y1Set);
                    GameLevel.nodeLinks[pMulAdd + 6] = fx152;
                    GameLevel.nodeLinks[pMulAdd + 7] = fy152;
                    GameLevel.nodeLinks[pMulAdd + 4] = fx152;
                    GameLevel.nodeLinks[pMulAdd + 5] = fy152;
                    // An actor can hold only one attachment; the old one is released before a new
                    // one is made on the fresh path, or the old entity index would be lost.
                    if (this.attached) {
                        this.attached = false;
                        GameLevel.removeAttachment(this.entityIndex);
                    }
                    // The new attachment hangs from the path's last node, at its just-set
                    // position.
                    this.entityIndex = GameLevel.attachToPath(hPath1, iTotalName1, GameLevel.nodeLinks[iTotalName1 + 4], GameLevel.nodeLinks[iTotalName1 + 5], 2);
                    queueState(19);
                } else {
                    if (!sprite.isFinished()) {
                        return;
                    }
                    queueState(21);
                }
                applyRecoil();
                onStateChange(this);
            }
        }
    }

    public void stepWalk(int subFrame) {
        if (subFrame == 0) {
            playWalkAnim();
            startMoving();
            setWalkSpeed(turnAngle);
            // already past the walk bounds in the facing direction: turn back
            if (GameEngine.fromFixed(posX) < timers[0] && facing == 1 || GameEngine.fromFixed(posX) > timers[2] && facing == 0) {
                turnAround();
                resetMovement();
            }
        }
        if (subFrame == 1) {
            if (GameLevel.isPlayerBlocked(this)) {
                clearFlag2(1);
                queueState(13);
            } else if (isOverlapping()) {
                if (isInRangeOfPlayer()) {
                    startSpecialAttack();
                } else {
                    chasePlayer();
                }
            } else if (timers[5] > 0) {
                timers[5] -= GameEngine.frameTime;
                if (timers[5] <= 0) {
                    turnAround();
                    setWalkSpeed(turnAngle);
                    playWalkAnim();
                }
            } else if (facing == 0) {
                if (GameEngine.fromFixed(posX) >= timers[2]) {
                    timers[5] = 2000;
                    stopAll();
                    playRetreatAnim();
                }
            } else if (GameEngine.fromFixed(posX) <= timers[0]) {
                timers[5] = 2000;
                stopAll();
                playRetreatAnim();
            }
        }
    }

    public void stepIdle(int subFrame) {
        if (subFrame == 0) {
            playRetreatAnim();
            timers[5] = 4000;
        }
        if (subFrame == 1) {
            if (GameLevel.isPlayerBlocked(this)) {
                clearFlag2(1);
                queueState(13);
            } else if (isOverlapping()) {
                if (isInRangeOfPlayer()) {
                    startSpecialAttack();
                } else {
                    attackPlayer();
                }
            } else if (timers[5] > 0) {
                timers[5] -= GameEngine.frameTime;
                if (timers[5] <= 0) {
                    turnAround();
                    timers[5] = 4000;
                }
            }
        }
    }

    boolean tryEscape() {
        // Escape is refused when coming from state 47, when phase is not zero, and when neither
        // key 5 nor key 11 was pressed this frame.
        if (prevState == 47) {
            return false;
        }
        if (phase != 0) {
            return false;
        }
        if (!GameEngine.isKeyPressed(5) && !GameEngine.isKeyPressed(11)) {
            return false;
        }
        // Saves the current state to resume after the escape. State 13 is stored as 12 in the
        // state field itself, while formIndex keeps 13.
        formIndex = state;
        if (state == 13) {
            state = 12;
        }
        queueState(20);
        return true;
    }

    void updateRetreat() {
        if (formIndex != 12) {
            boolean gblockedFlag_0 = GameLevel.isPlayerBlocked(this);
            if (sprite.getSequence() != 124 && gblockedFlag_0 && formIndex != 7 && !attached) {
                clearFlag2(1);
                clearFlag2(7);
                setFlag2(0);
                sprite.setSequence(124, 1);
                sprite.advance(GameEngine.frameTime);
                formIndex = 10;
                returnState = 29;
                returnArg = 0;
            } else if (sprite.getSequence() == 124 && !gblockedFlag_0) {
                setFlag2(1);
                clearFlag2(0);
                sprite.setSequence(120, 1);
                sprite.advance(GameEngine.frameTime);
                formIndex = 0;
            }
        }
        if (grabAnim.getSequence() != 0) {
            if (GameEngine.fromFixed(this.posX) > GameLevel.boxShapes[(targetIndex + 3)]) {
                grabAnim.setDirection(2);
            } else {
                grabAnim.setDirection(0);
            }
            grabAnim.setSequence(0, -1);
        }
        if (sprite.getSequence() != 120 && sprite.getSequence() != 124 && sprite.getSequence() != 122) {
            int fIdleAnim = 120;
            if (formIndex == 7 || formIndex == 9 || formIndex == 10) {
                fIdleAnim = 124;
            } else if (formIndex == 12 || formIndex == 13) {
                fIdleAnim = 122;
            }
            sprite.setSequence(fIdleAnim, 1);
        }
        int dstMag = GameLevel.approxDistance(pullX, pullY);
        // This mirrors the advance in updateChase2, counting progress from 1.0 toward zero over
        // the stored pull vector. A zero-length pull would divide by zero.
        this.progress -= GameEngine.toFixed((retreatSpeed * GameEngine.frameTime) / 1000) / dstMag;
        // Below 1, the pull has finished returning. Forms 7, 9 and 10 with no box target restore
        // the sequence and frame saved when the actor became blocked.
        if (this.progress < 1) {
            if (targetIndex == -1 && (formIndex == 7 || formIndex == 9 || formIndex == 10)) {
                sprite.setSequence(returnState, 1);
                sprite.clampIndex(returnArg);
            }
            targetIndex = -1;
            // When the retreat came from state 19, the path attachment owns the next state, so no
            // state is queued here.
            if (prevState == 19) {
                return;
            }
            // formIndex holds the state saved by tryEscape, so the actor resumes what it was doing
            // before the grab.
            queueState(formIndex);
            applyRecoil();
            onStateChange(this);
        } else {
            GameLevel.setScaledOffset(pullX, pullY, GameEngine.fromFixed(this.progress));
            int[] polygonPts = GameLevel.buildObjectPolygon(sprite, GameEngine.fromFixed(this.posX), GameEngine.fromFixed(this.posY));
            if (polygonPts != null) {
                // The offset is subtracted here, while updateChase2 adds it, because the motion
                // now runs back from the destination.
                this.targetX2 = polygonPts[0] - GameLevel.bonusCount;
                this.targetY2 = polygonPts[1] - GameLevel.hitTop;
                this.hasTarget = true;
                grabAnim.advance(GameEngine.frameTime);
            }
        }
    }

    public void stepAttack(int subFrame) {
        if (subFrame == 0) {
            stopAll();
            if (!isPlayerAhead()) {
                turnAround();
            }
            playRetreatAnim();
            timers[5] = 1000;
        }
        if (subFrame == 1) {
            if (timers[5] > 0) {
                timers[5] -= GameEngine.frameTime;
                // Waiting is cancelled once the player is more than 75 units away. Kinds 40 and 41
                // play their own strike sequence, and other kinds go to state 9.
                if (distanceToPlayerX() > 75) {
                    queueState(0);
                } else if (timers[5] <= 0) {
                    if (kind == 40) {
                        sprite.setSequence(7, 1);
                    } else if (kind == 41) {
                        sprite.setSequence(11, 1);
                    } else {
                        queueState(9);
                    }
                }
            } else if (sprite.isFinished()) {
                queueState(0);
            } else {
                Actor act = GameLevel.player;
                applyFrame(this);
                // A hit applies only when the frame hitbox has a non-negative size, the player is
                // not already in hit state 36 or flagged 6, and the boxes overlap. The knockback
                // flag depends on the side.
                if (hitBox[2] >= 0 && hitBox[3] >= 0 && act.state != 36 && !GameLevel.player.hasFlag(6) && GameLevel.clipRectsOverlap(hitBox[0], hitBox[1], hitBox[0] + hitBox[2], hitBox[1] + hitBox[3], act.boundLeft, act.boundTop, act.boundRight, act.boundBottom)) {
                    act.setFlag2(isRightOf(act) ? 17 : 16);
                    act.queueState(36);
                    act.decrementActionTimer(1);
                }
            }
        }
    }

    public void updateStrike() {
        attachToPose();
        // Sequence 32 runs the body even when an escape would be possible, so that sequence is
        // never cut short by tryEscape.
        if (sprite.getSequence() == 32 || !tryEscape()) {
            cooldown -= GameEngine.frameTime;
            if (sprite.getSequence() == 16) {
                // Re-entering state 15 is allowed at once from other states. From states 15 or 16
                // it waits for the shared cooldown to run out.
                if (hasFlag(12) && ((prevState != 15 && prevState != 16) || cooldown <= 0)) {
                    queueState(15);
                    return;
                } else if (velY > 0) {
                    sprite.setSequence(17, 1);
                }
            }
            if (velY != 0 && sprite.getSequence() != 32 && sprite.getSequence() != 14 && sprite.getSequence() != 16 && sprite.getSequence() != 15 && sprite.getSequence() != 133) {
                if (GameEngine.isKeyDown(4) || GameEngine.isKeyDown(12) || GameEngine.isKeyDown(9)) {
                    velX += (moveStep * GameEngine.frameTime) / 1000;
                    sprite.setDirection(0);
                    facing = 0;
                }
                if (GameEngine.isKeyDown(3) || GameEngine.isKeyDown(10) || GameEngine.isKeyDown(7)) {
                    velX -= (moveStep * GameEngine.frameTime) / 1000;
                    sprite.setDirection(2);
                    facing = 1;
                }
            }
            if ((GameEngine.isKeyDown(5) || GameEngine.isKeyDown(11)) && (sprite.getSequence() == 16 || sprite.getSequence() == 15) && phase == 4) {
                if (hasFlag(12) && ((prevState != 15 && prevState != 16) || cooldown <= 0)) {
                    queueState(15);
                    return;
                } else {
                    sprite.setSequence(211, 1);
                    cinematicFlag = true;
                }
            }
            if (hasFlag(12) && ((prevState != 15 && prevState != 16) || cooldown <= 0)) {
                queueState(15);
            } else if ((sprite.getSequence() != 10 && sprite.getSequence() != 11 && sprite.getSequence() != 12 && sprite.getSequence() != 134 && sprite.getSequence() != 17 && sprite.getSequence() != 211) || velY < 0 || GameEngine.fromFixed(fallHeight) < 225) {
                if (sprite.isFinished()) {
                    switch (sprite.getSequence()) {
                        case 9:
                        case 14:
                        case 32:
                        case 133:
                            int lastSeq = sprite.getSequence();
                            clearFlag2(14);
                            this.aimIndex = -1;
                            if (sprite.getSequence() == 32 || sprite.getSequence() == 133) {
                                if (facing == 1) {
                                    sprite.setDirection(2);
                                } else {
                                    sprite.setDirection(0);
                                }
                                // Leaving sequences 32 or 133 moves the actor 21 units in its
                                // facing direction and resets the previous position, so that jump
                                // is not read as movement.
                                int sign = facing == 1 ? -1 : 1;
                                posX += sign * GameEngine.toFixed(21);
                                this.prevX = posX;
                                this.prevY = posY;
                                clearFlag2(9);
                                clearFlag2(7);
                                setFlag2(0);
                            }
                            this.bounceCount = -1;
                            if (!(sprite.getSequence() == 32 || sprite.getSequence() == 133)) {
                                if (this.animId == -1 || !GameEngine.isKeyDown(this.animId)) {
                                    if (this.prevState != 18) {
                                        // velX is a direction sign here and becomes a launch
                                        // speed. A held action key gives the full scale, and a
                                        // release after state 18 gives the smallest scale.
                                        velX *= forwardScaleHalf;
                                    } else {
                                        velX *= forwardScaleSmall;
                                    }
                                    setFlag2(13);
                                } else {
                                    velX *= forwardScaleFull;
                                }
                            } else if (sprite.getSequence() == 133) {
                                velX *= liftScaleSide;
                            } else {
                                velX *= liftScaleFull;
                            }
                            // With sideways speed the launch uses the paired lift values; with
                            // none it is a vertical swing, or a swing driven from the attached
                            // path when there are combos.
                            if (velX != 0) {
                                if (!(sprite.getSequence() == 32 || sprite.getSequence() == 133)) {
                                    if (this.animId == -1 || !GameEngine.isKeyDown(this.animId)) {
                                        if (this.prevState != 18) {
                                            velY = forwardHalf;
                                        } else {
                                            velY = forwardSmall;
                                        }
                                        setFlag2(13);
                                    } else {
                                        velY = forwardFull;
                                    }
                                } else if (sprite.getSequence() == 133) {
                                    velY = liftSide;
                                } else {
                                    velY = liftFull;
                                }
                                if (sprite.getSequence() == 133) {
                                    sprite.setSequence(134, 1);
                                } else {
                                    sprite.setSequence(15, 1);
                                }
                            } else {
                                if (this.comboCount <= 1 || this.entityIndex == -1) {
                                    if (this.animId == -1 || !GameEngine.isKeyDown(this.animId)) {
                                        if (this.prevState != 18) {
                                            velY = swingHalf;
                                        } else {
                                            velY = swingSmall;
                                        }
                                        setFlag2(13);
                                    } else {
                                        velY = GRAVITY;
                                    }
                                } else {
                                    int pathIndex = GameLevel.nodeLinks[(this.entityIndex + 0)];
                                    int cur = GameLevel.nodeData[pathIndex + 10];
                                    int colEndId = GameLevel.nodeData[pathIndex + 11];
                                    int cur_x0 = GameLevel.nodeLinks[(cur + 4)];
                                    int cur_x1 = GameLevel.nodeLinks[(colEndId + 4)] - cur_x0;
                                    // velX holds how far the attached node is from the middle of
                                    // the path span, as an absolute value.
                                    velX = ((cur_x0 + (cur_x1 / 2)) - GameLevel.nodeLinks[(this.entityIndex + 4)]) < 0 ? -((cur_x0 + (cur_x1 / 2)) - GameLevel.nodeLinks[(this.entityIndex + 4)]) : (cur_x0 + (cur_x1 / 2)) - GameLevel.nodeLinks[(this.entityIndex + 4)];
                                    // Within 40% of the half span of the centre, the offset counts
                                    // as zero, which gives the strongest swing factor.
                                    if (((velX * 100) / (cur_x1 / 2)) < 40) {
                                        velX = 0;
                                    }
                                    // chargeCounter is negative upward. It is first capped at
                                    // GRAVITY, then pushed by the path's value, scaled by how near
                                    // to the centre the node is, and shifted back out of fixed
                                    // point.
                                    if (chargeCounter > GRAVITY) {
                                        chargeCounter = GRAVITY;
                                    }
                                    chargeCounter -= GameEngine.toFixed(GameLevel.nodeData[pathIndex + 6]);
                                    chargeCounter *= GameEngine.toFixed((cur_x1 / 2) - velX) / (cur_x1 / 2);
                                    chargeCounter >>= GameSettings.fixedBits;
                                    // A swing too weak to lift past half of GRAVITY is either
                                    // cancelled (coming from state 11) or raised to full GRAVITY.
                                    if (chargeCounter > GRAVITY / 2) {
                                        if (this.prevState == 11) {
                                            queueState(0);
                                            return;
                                        }
                                        chargeCounter = GRAVITY;
                                    }
                                    // Bounds the upward speed to twice the path's value at slot 7
                                    // times 36. A slot value of 5 caps it at -toFixed(360).
                                    int maxchg = -GameEngine.toFixed((GameLevel.nodeData[pathIndex + 7] * 2) * 36);
                                    if (chargeCounter < maxchg) {
                                        chargeCounter = maxchg;
                                    }
                                    velY = chargeCounter;
                                }
                                sprite.setSequence(10, 1);
                            }
                            // Detaches only when leaving sequences 9 or 14. The swing launches
                            // from 32 and 133 keep their attachment.
                            if (this.attached && (lastSeq == 9 || lastSeq == 14)) {
                                this.attached = false;
                                GameLevel.removeAttachment(this.entityIndex);
                                this.entityIndex = -1;
                            }
                            this.animId = -1;
                            clearFlag2(1);
                            clearFlag2(7);
                            setFlag2(0);
                            break;
                        case 10:
                        case 11:
                        case 12:
                        case 16:
                        case 17:
                        case 134:
                        case 211:
                            if (sprite.getSequence() == 10 && velY > 0) {
                                sprite.setSequence(11, 1);
                            }
                            if (!hasFlag(1)) {
                                break;
                            } else if (GameLevel.collidesWithSolid(this)) {
                                queueState(18);
                                break;
                            } else if ((GameEngine.isKeyDown(4) || GameEngine.isKeyDown(12)) && facing == 0) {
                                queueState(5);
                                break;
                            } else if ((GameEngine.isKeyDown(3) || GameEngine.isKeyDown(10)) && facing == 1) {
                                queueState(5);
                                break;
                            } else {
                                this.animId = GameEngine.getLastKey();
                                if (!checkActionInput()) {
                                    queueState(11);
                                }
                                return;
                            }
                        case 15:
                            sprite.setSequence(16, 1);
                            break;
                        default:
                            break;
                    }
                } else if (this.attached) {
                    attachToPose();
                    int[] links = GameLevel.nodeLinks;
                    int slot = this.entityIndex + 9;
                    // Adds an eighth of fallSpeed to the attached node each frame, so gravity
                    // pulls on the path while the actor hangs.
                    links[slot] = links[slot] + (fallSpeed / 8);
                } else if (sprite.getSequence() == 12 || sprite.getSequence() == 10 || sprite.getSequence() == 11 || sprite.getSequence() == 16 || sprite.getSequence() == 134 || sprite.getSequence() == 17 || sprite.getSequence() == 211) {
                    if (sprite.getSequence() == 10 && velY > 0) {
                        sprite.setSequence(11, 1);
                    }
                    if (hasFlag(1)) {
                        if (GameLevel.collidesWithSolid(this)) {
                            queueState(18);
                        } else if ((GameEngine.isKeyDown(4) || GameEngine.isKeyDown(12)) && facing == 0) {
                            queueState(5);
                        } else if ((GameEngine.isKeyDown(3) || GameEngine.isKeyDown(10)) && facing == 1) {
                            queueState(5);
                        } else {
                            this.animId = GameEngine.getLastKey();
                            if (!checkActionInput()) {
                                queueState(11);
                            }
                            return;
                        }
                    }
                }
                // Triggers an event only when the actor has fallen, and not when it comes from
                // state 41.
                if (fallHeight > 0 && this.prevState != 41) {
                    GameLevel.triggerEvent(1, 2);
                }
            } else {
                sprite.setSequence(29, -1);
                queueState(10);
            }
        }
    }

    public void stepPatrol(int subFrame) {
        if (subFrame == 0) {
            stopAll();
            sprite.setSequence(14, -1);
            timers[5] = 200;
            timers[11] = 0;
            timers[10] = 0;
            clearFlag2(9);
        }
        if (subFrame == 1) {
            if (isOverlapping() || timers[4] == 2) {
                if (hasFlag(9)) {
                    timers[5] -= GameEngine.frameTime;
                    if (timers[5] <= 0) {
                        timers[5] = 200;
                        clearFlag2(9);
                        return;
                    }
                    return;
                }
                if (timers[10] == 0) {
                    // Sweeps the aim angle up to +45 degrees, then down to -45. At the bottom it
                    // resets to zero and sets flag 9 for a 3.5 s pause.
                    timers[11] += (GameEngine.toFixed(sweepSpeed) * GameEngine.frameTime) / 1000;
                    if (timers[11] >= GameEngine.toFixed(sweepLimit)) {
                        timers[11] = GameEngine.toFixed(sweepLimit);
                        timers[10] = 1;
                    }
                } else {
                    timers[11] -= (GameEngine.toFixed(sweepSpeed) * GameEngine.frameTime) / 1000;
                    if (timers[11] <= GameEngine.toFixed(sweepLimitNeg)) {
                        timers[11] = 0;
                        timers[10] = 0;
                        timers[5] = 3500;
                        setFlag2(9);
                    }
                }
                int degs = GameEngine.fromFixed(timers[11]);
                // Picks one of five aim sequences from the angle, with thresholds at ±10 and ±30
                // degrees.
                if (degs > GameEngine.toAngle(30)) {
                    sprite.setSequence(16, -1);
                } else if (degs > GameEngine.toAngle(10)) {
                    sprite.setSequence(15, -1);
                } else if (degs < (- GameEngine.toAngle(30))) {
                    sprite.setSequence(18, -1);
                } else if (degs < (- GameEngine.toAngle(10))) {
                    sprite.setSequence(17, -1);
                } else {
                    sprite.setSequence(14, -1);
                }
                // Wraps a negative angle into the table range before the sin/cos lookups.
                while (degs < 0) {
                    degs += GameEngine.angleFull;
                }
                // Fires one projectile every 200 ms. Adding the period back keeps the rate steady
                // even after a long frame.
                timers[5] -= GameEngine.frameTime;
                if (timers[5] <= 0) {
                    timers[5] += 200;
                    int[] rp = GameLevel.buildObjectPolygon(sprite, GameEngine.fromFixed(this.posX), GameEngine.fromFixed(this.posY));
                    if (rp != null) {
                        int dir = sprite.getDirection() == 2 ? -1 : 1;
                        GameLevel.addSprite(GameLevel.sprites[26], 5, 1, GameEngine.toFixed(rp[0]), GameEngine.toFixed(rp[1]), dir * (GameEngine.sinTable(degs) * 96), (GameEngine.cosTable(degs) * 96) * -1, 1);
                    }
                }
            } else {
                queueState(12);
            }
        }
    }

    public void resetState() {
        resetMovement();
    }

    public void stepSpecial(int subFrame) {
        if (subFrame == 0) {
            stopAll();
            sprite.setSequence(10, 1);
            clearFlag2(8);
        }
        if (subFrame == 1) {
            if (isOverlapping() || timers[4] == 2) {
                if (isInRangeOfPlayer()) {
                    startSpecialAttack();
                } else if (sprite.isFinished()) {
                    queueState(0);
                } else if (!hasFlag(8)) {
                    int[] rp = GameLevel.buildObjectPolygon(sprite, GameEngine.fromFixed(this.posX), GameEngine.fromFixed(this.posY));
                    if (rp != null) {
                        int rAngle = Actor.sideAngleRight;
                        if (facing == 0) {
                            rAngle = Actor.sideAngleFront;
                        }
                        GameLevel.addSpriteWithFlag(collisionSampler, 4, 34, GameEngine.toFixed(rp[0]), GameEngine.toFixed(rp[1]), GameEngine.sinTable(rAngle) * 288, GameEngine.cosTable(rAngle) * 288, 1, 1);
                        setFlag2(8);
                    }
                }
            } else {
                queueState(12);
            }
        }
    }

    // --- Movement tuning ---
    public static final int runDecel = GameLevel.toFixed(1050);               // deceleration after running for a while
    public static final int walkDecel = GameLevel.toFixed(1200);              // deceleration at walking pace
    public static final int friction = GameLevel.toFixed(768);                // slow-down while braking

    int prevVelX;


    public static int animFrame;



    int blockedFlags;

    public static int targetX;
    public static int targetY;



    /**
     * Static like the other input flags, so setting it keeps every actor's action going, not only
     * one.
     */
    public static boolean keepAction = false; // keeps the action going after its key is released
    static boolean wasAttacking = false;

    /**
     * comboCount, chargeCounter and effectId are static, so every Actor shares them; a combo or
     * charge started by one actor is seen by all of them.
     */

    /**
     * Per-frame update while the actor is in the air. It returns at once when tryEscape() takes
     * over, and otherwise moves the take-off sequences along 5 -> 14 -> 15 -> 16 -> 17 and leaves
     * by queueing the next state.
     */
    public void updateAirborne() {
        if (!tryEscape()) {
            // cooldown is static and only counts down here. A second queueState(15) right after
            // state 15 or 16 has to wait until it reaches zero or less.
            cooldown -= GameLevel.frameTime;
            if (sprite.getSequence() == 17 || sprite.getSequence() == 16
                    || sprite.getSequence() == 15 || sprite.getSequence() == 211) {
                // The && binds tighter than ||. This reads as hasFlag(12) && ((prevState is
                // neither 15 nor 16) || cooldown <= 0).
                if (hasFlag(12) && (prevState != 15 && prevState != 16 || cooldown <= 0)) {
                    queueState(15);
                    return;
                }
                // moveDirection is fixed point. The 225 threshold is compared after fromFixed, so
                // the raw value must be at least toFixed(225).
                if (sprite.getSequence() != 15 && GameLevel.fromFixed(moveDirection) >= 225) {
                    sprite.setSequence(30, -1);
                    queueState(10);
                    return;
                }
            }
            if ((GameLevel.isKeyDown(5) || GameLevel.isKeyDown(11))
                    && (sprite.getSequence() == 16 || sprite.getSequence() == 15) && phase == 4) {
                if (hasFlag(12) && (prevState != 15 && prevState != 16 || cooldown <= 0)) {
                    queueState(15);
                    return;
                }
                sprite.setSequence(211, 1);
                cinematicFlag = true;
            }
            // While the current sequence is still playing, the actor only follows its node.
            // Sequences 17 and 211 are also sent to the switch below once flag 1 is set, so they
            // do not wait to finish.
            if (!sprite.isFinished() && (sprite.getSequence() != 17
                    && sprite.getSequence() != 211 || !hasFlag(1))) {
                if (attached) {
                    attachToPose();
                    if (entityIndex != -1) {
                        // Each frame adds an eighth of fallSpeed to slot 9 of the linked node.
                        // With fallSpeed = toFixed(1125) that is toFixed(1125)/8 per frame.
                        GameLevel.nodeLinks[entityIndex + 9] += fallSpeed / 8;
                    }
                }
            } else {
                int seq = sprite.getSequence();
                switch (seq) {
                    case 5:
                        // turn around
                        facing = facing + 1 & 1;
                        if (facing == 1) {
                            sprite.setDirection(2);
                        } else {
                            sprite.setDirection(0);
                        }
                        sprite.setSequence(14, 1);
                        clearFlag2(7);
                        break;
                    case 14:
                        // take off: detach from the node and start the jump
                        if (attached) {
                            attached = false;
                            GameLevel.releaseEntity(entityIndex);
                            entityIndex = -1;
                            clearFlag2(1);
                        }
                        clearFlag2(14);
                        aimIndex = -1;
                        sprite.setSequence(15, 1);
                        // The old horizontal speed is kept in prevVelX before the jump speed
                        // replaces it.
                        prevVelX = velX;
                        velX = facing == 0 ? forwardScaleFull : -forwardScaleFull;
                        velY = forwardFull;
                        // peakDelta is twice the upward impulse, so it is negative. The check at
                        // line 140 compares velY with peakDelta / 2, which is the starting impulse
                        // forwardFull, to decide when to switch to sequence 17.
                        peakDelta = velY * 2;
                        bounceCount = -1;
                        clearFlag2(1);
                        break;
                    case 15:
                        sprite.setSequence(16, 1);
                        break;
                    case 16:
                    case 17:
                    case 211:
                        if (moveDirection > 0) {
                            GameLevel.setScreenSize(1, 2);
                        }
                        // Sequence 16 turns into 17 only once velY is greater than peakDelta / 2.
                        // Every other sequence in this group keeps its current sequence.
                        if (sprite.getSequence() != 16
                                || velY <= peakDelta / 2) {
                            // still rising
                        } else {
                            sprite.setSequence(17, 1);
                        }
                        // Flag 1 marks the landing. A solid collision goes to 18, and holding
                        // toward the facing goes to 5. After that, an action key goes through
                        // checkActionInput, and with no action the actor goes to 11.
                        if (hasFlag(1)) {
                            if (GameLevel.collidesWithSolid(this)) {
                                queueState(18);
                                break;
                            }
                            if (facing == 0
                                    && (GameLevel.isKeyDown(4)
                                    || GameLevel.isKeyDown(12))
                                    || facing == 1
                                    && (GameLevel.isKeyDown(10)
                                    || GameLevel.isKeyDown(3))) {
                                resetState();
                                queueState(5);
                                break;
                            }
                            animId = GameLevel.pollKey();
                            if (!checkActionInput()) {
                                queueState(11);
                                break;
                            }
                            // checkActionInput already queued state 7, so return here. This skips
                            // the flag update below.
                            return;
                        }
                        break;
                }
            }
            // While turning (5) or taking off (14), flag 7 stays as it is. Every other sequence
            // clears flag 7 and sets flag 0.
            if (sprite.getSequence() != 14 && sprite.getSequence() != 5) {
                clearFlag2(7);
                setFlag2(0);
            }
        }
    }

    /**
     * Mode-based update: a == 0 enters the state and a == 1 ticks it. timers[5] is a wait in ms,
     * timers[6] a random value, and timers[7] the attack count, with -1 meaning not started.
     */
    public void updateStanding(int a) {
        switch (a) {
            case 0:
                stopAll();
                sprite.setSequence(0, -1);
                timers[5] = 0;
                timers[7] = -1;
                timers[6] = -1;
                break;

            case 1:
                if (!isOverlapping() && timers[4] != 2) {
                    queueState(12);
                } else if (isInRangeOfPlayer()) {
                    startSpecialAttack();
                } else {
                    // While the wait runs, the actor does nothing else. The wait counts down by
                    // frameTime, so it can go below zero before the next pick.
                    if (timers[5] > 0) {
                        timers[5] -= GameLevel.frameTime;
                    } else {
                        if (timers[6] == -1) {
                            // randomInt(0, 5) times 3 gives values spaced by 3. With an exclusive
                            // upper bound that is 0..12, with an inclusive one 0..15.
                            int tRand = GameLevel.randomInt(0, 5);
                            timers[6] = tRand * 3;
                            timers[7] = 0;
                        }
                        if (isAttacking()) {
                            if (sprite.getSequence() != 1
                                    && sprite.getSequence() != 9
                                    && sprite.getSequence() != 13) {
                                startSwing(hopHeight);
                                playGuardAnim();
                            }

                            //Turns mob around
                            if ((GameLevel.fromFixed(posX) < timers[0] && facing == 1)
                                    || ((GameLevel.fromFixed(posX) > timers[2] && facing == 0))) {
                                turnAround();
                                applyVelocity();
                                queueState(6);
                            }

                            // wasAttacking is static and shared by every Actor. It makes the first
                            // frame without an attack reset to sequence 0 once.
                            wasAttacking = true;
                        } else {
                            if (wasAttacking) {
                                sprite.setSequence(0, -1);
                                stopAll();
                                wasAttacking = false;
                            }

                            int seq = sprite.getSequence();
                            if (seq != 0 && seq != 5) {
                                if (seq == 2) {
                                    if (!hasFlag(8)) {
                                        resetAttack();
                                    }

                                    if (sprite.isFinished()) {
                                        sprite.setSequence(0, -1);
                                        timers[5] = 500;
                                        timers[7]++;
                                    }
                                } else if (seq == 6) {
                                    if (!hasFlag(8)) {
                                        resetAttack();
                                    }

                                    if (sprite.isFinished()) {
                                        sprite.setSequence(5, -1);
                                        timers[5] = 500;
                                        timers[7]++;
                                    }
                                }
                            } else {
                                // The attack picker can return 0, 1 or 2. Choice 2 is a 1000 ms
                                // pause that still counts as an attack. Any other result only
                                // clears flag 8.
                                int attack = chooseAttack();
                                if (attack == 0) {
                                    sprite.setSequence(2, 1);
                                } else if (attack == 1) {
                                    sprite.setSequence(6, 1);
                                } else if (attack == 2) {
                                    timers[5] = 1000;
                                    timers[7]++;
                                }
                                clearFlag2(8);
                            }

                            // pause after three attacks
                            if (timers[7] == 3) {
                                timers[7] = -1;
                                timers[6] = -1;
                                timers[5] = 2000;
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Slide state: a == 0 starts a 1000 ms slide, and a == 1 counts it down and goes back to state
     * 0 when it runs out.
     */
    public void updateSlide(int a) {
        switch (a) {
            case 0:
                stopAll();
                playAttackAnim();
                timers[5] = 1000;
                break;

            case 1:
                // A follow-up attack starts only after one of sequences 37 to 39 has finished
                // while the actor is still overlapping.
                if ((sprite.getSequence() == 37 || sprite.getSequence() == 39 || sprite.getSequence() == 38) && sprite.isFinished() && isOverlapping()) {
                    if (isInRangeOfPlayer()) {
                        startSpecialAttack();
                    } else {
                        chooseAltAttackAnim();
                    }
                }
                timers[5] -= GameLevel.frameTime;
                if (timers[5] <= 0) {
                    queueState(0);
                }
                break;
        }
    }

    /**
     * True when a key away from the current facing is down or was just released, and no key toward
     * the facing is held. Keys 3 and 10 point to the left side (facing 1) and keys 4 and 12 to the
     * right side (facing 0).
     */
    public boolean isFlipPressed() {
        return facing == 0
                && (GameLevel.isKeyDown(3) || GameLevel.isKeyReleased(3) || GameLevel.isKeyDown(10) || GameLevel.isKeyReleased(10))
                && !GameLevel.isKeyDown(4) && !GameLevel.isKeyDown(12) || facing == 1
                && (GameLevel.isKeyDown(4) || GameLevel.isKeyReleased(4) || GameLevel.isKeyDown(12) || GameLevel.isKeyReleased(12))
                && !GameLevel.isKeyDown(3) && !GameLevel.isKeyDown(10);
    }

    public void updateStart(int a) {
        if (a == 0) {
            sprite.setSequence(43, 1);
            clearFlag2(1);
            // World.cursorIndex goes up once, on entry only.
            GameLevel.cursorIndex++;
            velY = diveSpeed;
        }

        // The actor leaves the dive for state 4 when it sinks below the pixel height of layer 3 or
        // when flag 1 is set.
        if (a == 1) {
            int layerHeight = SoundChannelManager.getLayerPixelHeight(3);
            if (GameLevel.fromFixed(posY) > layerHeight) {
                queueState(4);
            } else if (hasFlag(1)) {
                queueState(4);
            }
        }
    }

    /**
     * Returns true when a turn or move key started a state change this frame. Any input matched
     * here clears flag 9 first.
     */
    public boolean handleTurnInput() {
        boolean flag = false;
        // Precedence groups this as key1 || key8 || (key9 && facing 0) || (key7 && facing 1).
        if (GameLevel.isKeyPressed(1) || GameLevel.isKeyPressed(8) || GameLevel.isKeyPressed(9) && facing == 0 || GameLevel.isKeyPressed(7) && facing == 1) {
            clearFlag2(9);
            if (sprite.getSequence() == 8) {
                velX = 0;
                if (GameLevel.isKeyPressed(8)) {
                    velX = 0;
                } else if (GameLevel.isKeyPressed(9) && facing == 0) {
                    // Here velX holds a direction (-1, 0 or 1), not a fixed-point speed. States 7
                    // and 9 read it that way.
                    velX = 1;
                } else if (GameLevel.isKeyPressed(7) && facing == 1) {
                    velX = -1;
                }
                queueState(7);
            } else {
                if (GameLevel.isKeyPressed(10) || GameLevel.isKeyPressed(3)) {
                    velX = -1;
                }
                if (GameLevel.isKeyPressed(12) || GameLevel.isKeyPressed(4)) {
                    velX = 1;
                }
                queueState(9);
            }
            flag = true;
        } else if (GameLevel.isKeyPressed(7) && facing == 0 || GameLevel.isKeyPressed(9) && facing == 1) {
            clearFlag2(9);
            // Pressing toward the back reverses the direction. A stationary actor takes its
            // direction from the key instead.
            velX = -velX;
            if (velX == 0) {
                if (GameLevel.isKeyPressed(9)) {
                    velX = 1;
                } else if (GameLevel.isKeyPressed(7)) {
                    velX = -1;
                }
            }
            queueState(9);
            flag = true;
        }
        return flag;
    }

    /**
     * Dispatches a == 0/1/2/3 to the handler for the current state. For a == 2 with a state change
     * pending, the old state's handler runs instead.
     */
    void updateByMode(int a) {
        int activeState = state;
        if (a == 2) {
            if (hasNextState) {
                activeState = prevState;
            }
        }

        switch (activeState) {
            case 5:
                updateAlign(a);
                break;
            case 6:
                updateRun(a);
                break;
            case 7:
                updateGrounded(a);
                break;
            case 0:
                updateHang(a);
                break;
            default:
                // Unknown states only build this message. Nothing else happens to it.
                String message = ("cEntity_bumper_StateMachine.h:29:State [") + (activeState) + ("] is undefined.");
        }
    }

    /**
     * Returns false when the actor was set back to state 10 at the end of a path. The caller must
     * then stop its update for this frame.
     */
    public boolean moveAlongPath2() {
        boolean flag = true;
        // Moving right with a floor ahead, or left with no wall ahead, means the path goes on.
        // Otherwise the actor snaps to the neighbour node.
        if ((velX > 0 || !hasFloorAhead()) && (velX < 0 || !hasWallAhead())) {
            // not at the end of the path
        } else {
            int i = GameLevel.nodeLinks[entityIndex + 0];
            int i1 = GameLevel.nodeData[i + 10];
            int i2 = GameLevel.nodeData[i + 11];
            int i3 = GameLevel.nodeData[i + 0];
            if (velX < 0) {
                // Slots 10 and 11 of the node hold the left and right neighbour links. The actor
                // takes the neighbour's y from slot 5.
                posY = GameLevel.nodeLinks[(i1) + 5];
            } else if (velX > 0) {
                posY = GameLevel.nodeLinks[(i2) + 5];
            }

            // The cell's value at offset 1, minus 2 pixels, is added as a vertical offset in fixed
            // point.
            posY += GameLevel.toFixed(GameLevel.cellData[i3 + 1] - 2);
            updateHitbox(this);

            // Bits 4 (left) and 8 (right) in blockedFlags stop release on that side.
            if ((facing == 1 && (blockedFlags & 4) == 0) || (facing == 0 && (blockedFlags & 8) == 0)) {
                if (GameLevel.isPlayerBlocked(this)) {
                    sprite.setSequence(29, -1);
                    queueState(10);
                    flag = false;
                } else {
                    attached = false;
                    GameLevel.releaseEntity(entityIndex);
                    entityIndex = -1;
                    heldValue = -1;
                    clearFlag2(7);
                }
            }
        }
        return flag;
    }

    /**
     * Ground movement while walking or running on a node or on the floor.
     */
    public void updateFalling() {
        if (attached) {
            // A negative node slot 2 means the link is gone, and the actor falls into state 10.
            if (GameLevel.nodeLinks[entityIndex + 2] < 0) {
                sprite.setSequence(29, -1);
                queueState(10);
                return;
            }
            int i = GameLevel.nodeLinks[entityIndex + 1];
            int i1 = GameLevel.nodeLinks[entityIndex + 2];

            attachToPose();
            if ((facing == 1 && (blockedFlags & 4) == 0) || (facing == 0 && (blockedFlags & 8) == 0)) {
                updateNodeLink(velX);
            }
            GameLevel.nodeLinks[entityIndex + 8] += velX;
            GameLevel.nodeLinks[entityIndex + 9] += fallSpeed / 8;
            // moveAlongPath2 may have queued state 10. Return so no input is processed after that.
            if (attached && !moveAlongPath2()) {
                return;
            }
        }
        clearFlag2(8);

        if (!attached && GameLevel.isPlayerBlocked(this)) {
            int standingState = findStandingType();
            if (standingState != -1) {
                queueState(standingState);
                velX = 0;
            } else {
                sprite.setSequence(29, -1);
                clearFlag2(1);
                queueState(10);
            }
        } else if (isFlipPressed()) {
            queueState(6);
        } else if (handleTurnInput()) {
            animId = GameLevel.pollKey();
        } else {
            if (sprite.getSequence() == 7) {
                if (GameLevel.isSafeTile(this)) {
                    setFlag2(8);
                    clearFlag2(1);

                    if (facing == 0) {
                        // A step of 36 pixels is one tile, the same grid used for snapping in
                        // updateSpawn.
                        posX += GameLevel.toFixed(36);
                        GameLevel.advancePlayerTile(this);
                    } else {
                        posX -= GameLevel.toFixed(36);
                        GameLevel.advancePlayerX(this);
                    }
                    prevX = posX;
                    queueState(12);
                    return;
                }
                // animFrame counts ms of running. After 400 ms, letting go of the forward keys
                // starts braking (sequence 8) rather than a stop.
                if (animFrame >= 400) {
                    if ((facing == 0
                            && !GameLevel.isKeyDown(4)
                            && !GameLevel.isKeyReleased(4)
                            && !GameLevel.isKeyDown(12)
                            && !GameLevel.isKeyReleased(12))
                            || (facing == 1
                            && !GameLevel.isKeyDown(3)
                            && !GameLevel.isKeyReleased(3)
                            && !GameLevel.isKeyDown(10)
                            && !GameLevel.isKeyReleased(10))) {
                        sprite.setSequence(8, 1);
                    }
                } else if (!GameLevel.isKeyDown(4)
                        && !GameLevel.isKeyDown(12)
                        && !GameLevel.isKeyDown(3)
                        && !GameLevel.isKeyDown(10)) {
                    queueState(0);
                    return;
                }
            }

            if ((sprite.getSequence() != 47
                    && sprite.getSequence() != 46)
                    && (GameLevel.isKeyDown(14)
                    || GameLevel.isKeyDown(2))) {
                if (GameLevel.isKeyDown(14)) {
                    animId = 14;
                } else {
                    animId = 2;
                }
                // A jump in the first 400 ms of running is a standing jump (19 or 22). Later it
                // becomes a running leap (46).
                if (animFrame < 400) {
                    if (attached
                            && GameLevel.nodeData[GameLevel.nodeLinks[entityIndex + 0] + 3] == 1) {

                        GameLevel.clearInput();
                        queueState(19);
                    } else {
                        queueState(22);
                    }
                } else {
                    sprite.setSequence(46, 1);
                }
            } else {
                if (sprite.getSequence() == 8) {
                    // braking
                    timer2 -= (friction * GameLevel.frameTime / 1000);
                    // Below a fifth of DASH_SPEED (48 px/s) the speed snaps to zero rather than
                    // creeping.
                    if (timer2 <= DASH_SPEED / 5) {
                        timer2 = 0;
                    }
                    if (attached) {
                        // The sign of velX is kept and its size is replaced by timer2.
                        velX = (velX < 0 ? -1 : 1) * timer2;
                    }
                    if ((GameLevel.isKeyDown(4)
                            || GameLevel.isKeyDown(12))
                            && facing == 0
                            || (GameLevel.isKeyDown(3)
                            || GameLevel.isKeyDown(10))
                            && facing == 1) {
                        // Pressing forward again during braking starts the run at full DASH_SPEED.
                        timer2 = DASH_SPEED;
                        velX = 1;
                        sprite.setSequence(7, 1);
                    }
                }
                if (sprite.isFinished()) {
                    if (sprite.getSequence() == 47 || sprite.getSequence() == 46) {
                        if (attached && GameLevel.nodeData[GameLevel.nodeLinks[entityIndex + 0] + 3] == 1) {
                            GameLevel.clearInput();
                            queueState(19);
                            return;
                        } else {
                            queueState(17);
                            return;
                        }
                    } else if (!GameLevel.isKeyDown(4) && !GameLevel.isKeyDown(3)
                            && !GameLevel.isKeyDown(10) && !GameLevel.isKeyDown(12)) {
                        queueState(0);
                        return;
                    } else {
                        if (timer2 == 0) {
                            timer2 = DASH_SPEED;
                            velX = 1;
                        }
                        sprite.setSequence(7, 1);
                    }
                }

                if (sprite.getSequence() == 7) {
                    animFrame += GameLevel.frameTime; // time spent running
                }
                applyVelocity();
            }
        }
    }

    public void updateHang(int a) {
        if (a == 0) {
            if (prevState != 5) {
                if (timers[0] == -1) {
                    sprite.setSequence(0, -1);
                } else {
                    sprite.setSequence(3, -1);
                }
            } else {
                sprite.setSequence(2, 1);
            }
        }
        if (a == 1) {
            advanceMove();
        }
    }

    /**
     * Landing slide: the actor decelerates, then turns around with a swing at DASH_SPEED and
     * finishes in state 5.
     */
    public void updateLanding() {
        if (attached) {
            if (GameLevel.nodeLinks[entityIndex + 2] < 0) {
                sprite.setSequence(29, -1);
                queueState(10);
                return;
            }
            attachToPose();
            if ((facing == 1 && (blockedFlags & 4) == 0) || (facing == 0 && (blockedFlags & 8) == 0)) {
                updateNodeLink(velX);
            }
            GameLevel.nodeLinks[entityIndex + 8] += velX;
            GameLevel.nodeLinks[entityIndex + 9] += fallSpeed / 8;
            if (!attached) {
                sprite.setSequence(29, -1);
                queueState(10);
                return;
            }
            if (!moveAlongPath2()) {
                return;
            }
        }

        if (!handleTurnInput()) {
            if (sprite.getSequence() == 5 || sprite.getSequence() == 8) {
                if (animFrame < 400) {
                    // Decel depends on how long the run was: under 400 ms walkDecel (1200/s) is
                    // used, otherwise runDecel (1050/s), so longer runs slide further.
                    timer2 -= (walkDecel * GameLevel.frameTime / 1000);
                }else{
                    timer2 -= (runDecel * GameLevel.frameTime / 1000);
                }
                
                if (timer2 < 0) {
                    timer2 = 0;
                }
            }
            if (sprite.isFinished()) {
                if (sprite.getSequence() == 5 || sprite.getSequence() == 8) {
                    if (timer2 > 0) {
                        // still sliding
                    } else {
                        // A slide that has stopped flips facing before swinging back.
                        facing ^= 1;
                        startSwing(DASH_SPEED);
                        sprite.setSequence(6, 1);
                    }
                } else if (sprite.getSequence() == 6) {
                    queueState(5);
                }
            }
        }
    }

    public void updateAlign(int a) {
        if (a == 0) {
            GameLevel.player.setFlag2(15);
            int i1 = GameLevel.allocEffect(GameLevel.fromFixed(posX), GameLevel.fromFixed(posY));
            GameLevel.setParam(i1, 14, 19);
            GameLevel.setParam(i1, 12, 300);
            GameLevel.setParam(i1, 7, 24);
            GameLevel.setParam(i1, 18, 24);
            GameLevel.setParam(i1, 19, 24);
            // Effect parameters are passed as the raw numbers the effect system expects.
            GameLevel.setParam(i1, 16, 8780264);
            GameLevel.setParam(i1, 17, 125940);
            GameLevel.setParam(i1, 4, 4);
            GameLevel.setParam(i1, 5, 1);
            GameLevel.setParam(i1, 15, 600);
            GameLevel.setParam(i1, 11, 64);
            GameLevel.finishEffect(i1);
        }
        if (a == 1) {
            attackPlayer();
        }
        if (a == 3) {
            GameLevel.clearEffect(effectId);
        }
    }
    
    public void updateRun(int a) {
        if (a == 0) {
            timer = 0;
            sprite.setSequence(5, 1);
        }

        if (a == 1) {
            countdown();
        }
    }

    public boolean checkActionInput() {
        boolean b = false;
        if (animId == 1 || animId == 7 || animId == 9 || animId == 8) {
            velX = 0;
            if (animId == 1 || animId == 8) {
                velX = 0;
            }
            if (animId == 7 || animId == 1 && GameLevel.isKeyDown(3) || animId == 8 && GameLevel.isKeyDown(10)) {
                velX = -1;
            }
            if (animId == 9 || animId == 1 && GameLevel.isKeyDown(4) || animId == 8 && GameLevel.isKeyDown(12)) {
                velX = 1;
            }
            queueState(7);
            b = true;
        }
        return b;
    }

    /**
     * Idle/standing update with every input branch. Only one state is queued per frame.
     */
    public void updateWallGrab() {
        if (attached) {
            int oldY = posY;
            attachToPose();
            GameLevel.nodeLinks[entityIndex + 9] += fallSpeed / 8;
            tryHit(oldY);
        }
        if (phase == 2 && partner != null) {
            if (partner.kind == 26) {
                targetX = partner.posX;
                targetY = GameLevel.toFixed((partner.boundTop + partner.boundBottom) / 2);
            }
        }
       
        // animDone and phase are static. The sequence index equals phase.
        if(animDone == true){
            sprite.setSequence(0 + phase, -1);
        }
        
        if (hasFlag(25) && (GameLevel.isKeyPressed(11) || GameLevel.isKeyPressed(5))) {
            queueState(48);
        } else if (!attached && GameLevel.isPlayerBlocked(this)) {
            int standingState = findStandingType();
            if (standingState != -1) {
                queueState(standingState);
                velX = 0;
            } else {
                sprite.setSequence(29, -1);
                clearFlag2(1);
                moveDirection = 0;
                queueState(10);
            }
        } else {
            animId = GameLevel.pollKey();
            if (GameLevel.isKeyPressed(13)) {
                animId = -1;
                facing = 1;
                sprite.setDirection(2);
                queueState(22);
            } else if (GameLevel.isKeyPressed(15)) {
                animId = -1;
                facing = 0;
                sprite.setDirection(0);
                queueState(22);
            } else if (GameLevel.isKeyDown(14) || GameLevel.isKeyDown(2)) {
                // While attached, the jump keys only matter on a node of type 1. Otherwise the
                // frame ends here.
                if (attached) {
                    if (GameLevel.nodeData[GameLevel.nodeLinks[entityIndex + 0] + 3] == 1) {
                        queueState(19);
                        GameLevel.clearInput();
                    }
                    return;
                }
                if (GameLevel.isKeyDown(14)) {
                    animId = 14;
                } else {
                    animId = 2;
                }

                if (GameLevel.isKeyPressed(10) || GameLevel.isKeyPressed(3)) {
                    facing = 1;
                    sprite.setDirection(2);
                    queueState(22);
                } else if (GameLevel.isKeyPressed(12) || GameLevel.isKeyPressed(4)) {
                    facing = 0;
                    sprite.setDirection(0);
                    queueState(22);
                } else {
                    if (GameLevel.hasOnlyMarkedTiles(this) && (prevState != 11 && prevState != 41)) {
                        queueState(44);
                    } else {
                        queueState(17);
                    }
                }

            } else {
                if (!checkActionInput()) {
                    // keyStates == 1 is a fresh press. A fresh press against the facing only turns
                    // around. A key held longer (>2) or pressed toward the facing starts the run.
                    if ((GameLevel.keyStates[4] == 1 || GameLevel.keyStates[12] == 1) && facing == 1 || (GameLevel.keyStates[3] == 1 || GameLevel.keyStates[10] == 1) && facing == 0) {
                        // a fresh press against the facing turns around
                        facing ^= 1;

                        if (facing == 0) {
                            sprite.setDirection(0);
                        } else {
                            sprite.setDirection(2);
                        }
                    } else if ((GameLevel.keyStates[4] > 0 || GameLevel.keyStates[12] > 0) && facing == 0 || (GameLevel.keyStates[3] > 0 || GameLevel.keyStates[10] > 0) && facing == 1 || GameLevel.keyStates[4] > 2 || GameLevel.keyStates[12] > 2 || GameLevel.keyStates[3] > 2 || GameLevel.keyStates[10] > 2) {
                        clearFlag2(9);
                        queueState(5);
                    }

                    if (!GameLevel.scrollLocked) {
                        if (facing == 0) {
                            GameLevel.setViewport(0, 0, 7, 1);
                        } else {
                            GameLevel.setViewport(0, 0, 8, 1);
                        }
                    }
                }
            }
        }

    }

    public void updateGrounded(int a) {
        if (a == 0) {
            sprite.setSequence(6, 1);
        }
        if (a == 1) {
            waitForAnim();
        }
    }

    /**
     * Air drift after falling off: leaving through the bottom of layer 3 gives state 4, and
     * landing goes to 5, 11 or 18.
     */
    public void updateRetreat2() {
        int layerHeight = SoundChannelManager.getLayerPixelHeight(3);
        if (GameLevel.fromFixed(posY) > layerHeight) {
            queueState(4);
        } else if (!tryEscape()) {
            if (hasFlag(12)) {
                queueState(15);
            } else {
                // steering against the movement slows it down
                if (velX != 0) {
                    if ((GameLevel.isKeyDown(4)
                            || GameLevel.isKeyDown(12)
                            || GameLevel.isKeyDown(9))
                            && facing == 1) {
                        // Air control can only bring velX toward zero, never past it, so steering
                        // can stop drift but not reverse it.
                        velX += moveStep * GameLevel.frameTime / 1000;
                        if (velX > 0) {
                            velX = 0;
                        }
                    }
                    if ((GameLevel.isKeyDown(3)
                            || GameLevel.isKeyDown(10)
                            || GameLevel.isKeyDown(7))
                            && facing == 0) {
                        velX -= moveStep * GameLevel.frameTime / 1000;
                        if (velX < 0) {
                            velX = 0;
                        }
                    }
                }

                if (hasFlag(1) && (sprite.getSequence() == 29
                        || sprite.getSequence() == 30
                        || sprite.getSequence() == 54
                        || sprite.getSequence() == 53
                        || sprite.getSequence() == 0)) {
                    // The landing also counts when moveDirection exceeds 405 (225+180) even if
                    // solid.
                    if ((GameLevel.fromFixed(moveDirection) - 225 > 180 || !GameLevel.collidesWithSolid(this))) {
                        if (GameLevel.fromFixed(moveDirection) <= 225
                                && ((GameLevel.isKeyDown(4)
                                || GameLevel.isKeyDown(12))
                                && facing == 0
                                || (GameLevel.isKeyDown(3)
                                || GameLevel.isKeyDown(10))
                                && facing == 1)) {
                            timer2 = DASH_SPEED;
                            resetState();
                            queueState(5);
                        } else {
                            queueState(11);
                        }

                    } else {
                        queueState(18);
                    }
                } else {
                    clearFlag2(7);
                }
            }
        }
    }

    void setTimerOne(int i) {
        timers[1] = i;
    }

    void updateBounce() {
        animId = GameLevel.pollKey();
        if (sprite.getSequence() == 57 || sprite.getSequence() == 56 || !checkActionInput()) {
            int oldY = posY;
            if (attached) {
                attachToPose();
            }
            if (comboCount > 1) {
                if (GameLevel.isKeyDown(2) || GameLevel.isKeyDown(14)) {
                    comboCount = 1;
                    // Slot 9 of the node is pushed by seven times velY, opposite to velY's sign.
                    GameLevel.nodeLinks[entityIndex + 9] -= velY * 7;
                    chargeCounter = 0;
                    sprite.setSequence(19, 1);
                } else {
                    clearFlag2(1);
                    queueState(7);
                    return;
                }
            }
            if (sprite.isFinished()) {
                if (sprite.getSequence() == 19) {
                    clearFlag2(7);
                    chargeCounter = 0;
                    queueState(0);
                } else if (sprite.getSequence() == 57) {
                    tier = 0;
                    queueState(4);
                    // state 4 is queued first so advanceState moves into it immediately.
                    advanceState(this);
                } else {
                    clearFlag2(7);
                    queueState(0);
                }
            }
            return;
        }
        clearFlag2(1);
    }

    /**
     * Adds i to the row offset in timers[4] and re-links this actor into the collision map cell at
     * position + offsets. The position is in pixels.
     */
    void advanceTile(int i) {
        timers[4] += (short) i;
        int col = GameLevel.fromFixed(posX) + timers[3];
        int row = GameLevel.fromFixed(posY) + timers[4];

        int cellIndex = GameLevel.cellIndexAt(collisionMap, col, row);
        GameLevel.linkObject(collisionMap, this, cellIndex);
    }
    
    public void updateSpawn() {
        if (!GameLevel.scrollLocked) {
            if (facing == 0) {
                GameLevel.setViewport(6, 0, 7, 5);
            } else {
                GameLevel.setViewport(0, 0, 8, 5);
            }
        }
        if (sprite.getSequence() == 46) {
            if (sprite.isFinished()) {
                sprite.setSequence(47, 1);
            }
        }
       
        if (attached) {
            attachToPose();
            GameLevel.nodeLinks[entityIndex + 9] += fallSpeed / 8;
        }
        if (!attached) {
            int platformX = GameLevel.findPlatformY(this);
            if (platformX != -1) {
                int y = 0;
                if (facing == 1) {
                    y = platformX - 36;
                } else {
                    y = platformX + 36;
                }
                // snap to the platform, rounding the height up to the 36 pixel grid
                int Y = ((GameLevel.fromFixed(posY) + 36) / 36) * 36;
                prevX = posX = GameLevel.toFixed(y);
                prevY = posY = GameLevel.toFixed(Y);

                queueState(35);
                return;
            } else if (GameLevel.isPlayerBlocked(this)) {
                sprite.setSequence(29, -1);
                clearFlag2(1);
                queueState(10);
                return;
            }
        }

        // When the held action key is released the actor returns to 0 unless keepAction is set.
        // animId -1 means no key is tracked.
        if (animId != -1 && !GameLevel.isKeyDown(animId) && !keepAction) {
            queueState(0);
        } else {
            if (GameLevel.isKeyDown(10) || GameLevel.isKeyDown(3)) {
                facing = 1;
                sprite.setDirection(2);
                queueState(22);
            } else if (GameLevel.isKeyDown(12) || GameLevel.isKeyDown(4)) {
                facing = 0;
                sprite.setDirection(0);
                queueState(22);
            }
        }
    }

    // -1 until spawn has set the player up (spawn tests for it).
    static int spawnX = -1;
    static int spawnY = -1;
    static int stageValue;
    static int stageColumn;
    public static int sharedCounter;
    public static int sharedState;
    public static int areaLeft;
    public static int areaRight;
    public static int areaTop;
    public static int lastKey;
    public static short[] slotTable;
    static int effectHandle;
    public static int attackVariant;
    static int grabbedIndex;
    static SoundChannelManager effectSprite;
    static int aliveCount;
    public static int maxChargeSpeed = GameEngine.toFixed(600);
    public static int chargeAcceleration = GameEngine.toFixed(240);
    static boolean stageFlag = false;
    static int[] hitBox2 = new int[4];
    public static boolean holdClimb = false;
    static final int leapSpeed = GameEngine.toFixed(225);
    static final int angleDownLeft = GameEngine.degreesToFixed(135);
    static final int angleDownRight = GameEngine.degreesToFixed(45);
    public static int triggerLeft = -1;
    public static int triggerTop = -1;
    public static int triggerRight = -1;
    public static int triggerBottom = -1;
    public static boolean triggerFired = false;
    public static final int leapAngleFlipped = GameEngine.degreesToFixed(130);
    public static final int leapAngleUnflipped = GameEngine.degreesToFixed(40);
    public int stateTimer;
    int grabCount;
    int baseSpeedY;
    boolean holdingObject;
    int targetNode;
    int heldObject;
    int heldSlot;
    int comboIndex;
    int hitsLeft;
    ImageSet imageSet;
    int frameCounter;

    // Runs phase i (0 enter, 1 update, 2 draw, 3 exit) of the current viperwolf state.
    void updateWolfState(int i) {
        // Phase 2 (draw) runs the handler of prevState while a state change is pending, so the old
        // state draws this frame and the new one starts drawing only once the switch is done.
        int current = this.state;
        if (i == 2 && hasNextState) {
            current = prevState;
        }
        switch (current) {
            case 0:
                onEnterHidden(i);
                break;
            case 1:
                onEnterTurn(i);
                break;
            case 2:
                onEnterJump(i);
                break;
            case 3:
                onEnterCarry(i);
                break;
            case 4:
                onEnterDeath(i);
                break;
            case 5:
                onEnterWait(i);
                break;
            case 6:
                onEnterChase(i);
                break;
            case 7:
                onEnterExit(i);
                break;
            case 8:
                onEnterRecover(i);
                break;
            case 9:
                onEnterFall(i);
                break;
            case 10:
                onEnterSpawn(i);
                break;
            case 11:
                onEnterFinish(i);
                break;
            default:
                {
                    // An unknown state id does nothing; the message string is built and dropped,
                    // so a bad id fails silently rather than throwing.
                    new StringBuffer().append("cEntity_viperwolf_StateMachine.h:66:State [").append(current)
                            .append("] is undefined.").toString();
                    break;
                }
        }
    }

    public void facePlayer() {
        facing = GameLevel.isPlayerBehind(this) ? 1 : 0;
        setSpriteDirection();
        applyBaseSpeed();
    }

    public void onEnterHidden(int i) {
        if (i == 0) {
            stopAll();
            clearFlag2(0);
            sprite.setSequence(-1, -1);
            clearFlag2(4);
        }
    }

    public void updateRun() {
        if (GameLevel.checkFall(this)) {
            sprite.setSequence(29, -1);
            clearFlag2(1);
            queueState(10);
        } else if (!GameLevel.isActive(this)) {
            queueState(0);
        } else {
            lastKey = GameEngine.getLastKey();
            if (!GameEngine.isKeyPressed(1) && !GameEngine.isKeyPressed(8)
                    && (!GameEngine.isKeyPressed(9) || facing != 0) && (!GameEngine.isKeyPressed(7) || facing != 1)) {
                // Speed and charge time grow while running on
                timer2 += chargeAcceleration * GameEngine.frameTime / 1000;
                if (timer2 > maxChargeSpeed) {
                    timer2 = maxChargeSpeed;
                }
                chargeTimer += GameEngine.frameTime;
                // chargeTime is kept between 1000 and maxTime (4000) ms, so even the first running
                // frame counts as a full second of charge.
                chargeTimer = GameLevel.clamp(chargeTimer, 1000, maxTime);
                if (!GameEngine.isKeyDown(14) && !GameEngine.isKeyDown(2)) {
                    sprite.setSequence(48, -1);
                } else {
                    sprite.setSequence(49, -1);
                }
                GameLevel.setEffectParam(effectHandle, 8, GameEngine.fromFixed(posX));
                GameLevel.setEffectParam(effectHandle, 9, GameEngine.fromFixed(posY));
            } else {
                clearFlag2(9);
                queueState(7);
            }
        }
    }

    public void onEnterDeath(int i) {
        if (i == 0) {
            sprite.setSequence(6, 1);
            stopAll();
            setFlag2(0);
            clearFlag2(4);
            beginDying(this);
            // aliveCount is static and is lowered once per death, on the enter phase only.
            aliveCount--;
            // The counter at entityData[base + 9] goes up only when the count at base + 8 is above
            // zero, and only if timers[2] is at most 6000 or the cursor entity's tier equals its
            // animEnd.
            if (timers[2] <= 6000 || GameLevel.player.tier == GameLevel.player.animEnd) {
                int base = timers[0];
                if (GameLevel.triggerData[base + 8] > 0) {
                    GameLevel.triggerData[base + 9]++;
                }
            }
            // claimedId is shared by all actors; only the actor that holds the claim gives it
            // back, so other actors' claims stay in place.
            if (claimedId == actionTimer) {
                claimedId = -1;
            }
        }
        if (i == 1) {
            tickDying(this);
        }
        if (i == 2) {
            drawDying(this);
        }
        if (i == 3) {
            endDying(this);
        }
    }

    public void updateHang() {
        if (sprite.getSequence() == 23) {
            velY = 0;
            if (GameLevel.isRising(this)) {
                velY = turnStep;
            } else {
                velY = -turnStep;
            }
        } else {
            velY = 0;
        }
        if (sprite.getSequence() == 23 && sprite.isFinished() && GameLevel.isRising(this)) {
            sprite.setSequence(20, -1);
            velY = 0;
        }
        // A downward velocity during sequence 23 or 20 drops the actor off the hang. It is pushed
        // 21 units away from the wall, and prevX is set to match so the move is not treated as
        // travel.
        if (velY > 0 && (sprite.getSequence() == 23 || sprite.getSequence() == 20)) {
            velY = 0;
            sprite.setSequence(29, -1);
            // facing 1 pushes by +21 and facing 0 by -21, which is the opposite sign from the
            // ledge climb below.
            posX += (facing == 1 ? 1 : -1) * GameEngine.toFixed(21);
            prevX = posX;
            clearFlag2(9);
            queueState(10);
        } else if (sprite.getSequence() == 23 || !tryEscape()) {
            if (findBufferedKey(2) == -1 && findBufferedKey(14) == -1) {
                if (!tryTurn() && (GameEngine.isKeyDown(1) || GameEngine.isKeyDown(2) || GameEngine.isKeyDown(8)
                        || GameEngine.isKeyDown(14)
                        || facing == 1 && (GameEngine.isKeyDown(3) || GameEngine.isKeyDown(10))
                        || facing == 0 && (GameEngine.isKeyDown(4) || GameEngine.isKeyDown(12))
                        || GameEngine.isKeyDown(9) && facing == 0 || GameEngine.isKeyDown(7) && facing == 1)) {
                    if (hasFlag(10) && (GameEngine.isKeyDown(2) || GameEngine.isKeyDown(14))) {
                        velY = 0;
                        sprite.setSequence(29, -1);
                        posX += (facing == 1 ? 1 : -1) * GameEngine.toFixed(21);
                        prevX = posX;
                        clearFlag2(9);
                        queueState(10);
                    } else {
                        queueState(13);
                    }
                }
            } else {
                setFlag2(11);
                // The effect is anchored on the bound edge opposite the facing: the right edge
                // when facing 0 and the left edge when facing 1.
                effectHandle = GameLevel.createEffect(facing == 0 ? boundRight : boundLeft, boundTop);
                GameLevel.setEffectParam(effectHandle, 3, GameEngine.randomInRange(7, 9));
                GameLevel.setEffectParam(effectHandle, 7, 1);
                GameLevel.setEffectParam(effectHandle, 18, 1);
                GameLevel.setEffectParam(effectHandle, 19, 1);
                GameLevel.setEffectParam(effectHandle, 10, 64);
                GameLevel.setEffectParam(effectHandle, 11, 16);
                GameLevel.setEffectParam(effectHandle, 12, 20);
                GameLevel.setEffectParam(effectHandle, 13, 5);
                GameLevel.startEffect(effectHandle);
                queueState(13);
            }
        }
    }

    public void onEnterJump(int i) {
        if (i == 0) {
            sprite.setSequence(attackVariant + 2, 1);
            stopAll();
            if (!hasFlag(1)) {
                setVelocity(facing == 1 ? angleDownRight : angleDownLeft, leapSpeed);
                setFlag2(8);
            }
            if (claimedId == actionTimer) {
                claimedId = -1;
            }
        }
        if (i == 1 && sprite.isFinished()) {
            queueState(5);
        }
        if (i == 3) {
            setFlag2(9);
        }
    }

    public void onEnterTurn(int i) {
        if (i == 0) {
            clearFlags(this);
        }
        if (i == 1) {
            stopActor(this);
        }
        if (i == 3) {
            clearFlagsOnRelease(this);
        }
    }

    // Turns around when the key pointing backwards is pressed.
    public boolean tryTurn() {
        boolean turned;
        if (facing == 0 && (GameEngine.isKeyPressed(3) || GameEngine.isKeyPressed(10) || GameEngine.isKeyPressed(7))
                || facing == 1 && (GameEngine.isKeyPressed(4) || GameEngine.isKeyPressed(12) || GameEngine.isKeyPressed(9))) {
            if (facing == 0) {
                facing = 1;
                // Turning moves posX by one whole unit toward the new facing. prevX is then set
                // equal to posX so this one-unit step is not counted as movement.
                velX = -1;
                posX -= GameEngine.toFixed(1);
            } else if (facing == 1) {
                facing = 0;
                velX = 1;
                posX += GameEngine.toFixed(1);
            }
            prevX = posX;
            setFlag2(7);
            clearFlag2(1);
            clearFlag2(0);
            sprite.setSequence(32, 1);
            queueState(7);
            turned = true;
        } else {
            turned = false;
        }
        return turned;
    }

    public void updateClimb() {
        if (!tryTurn() && !tryEscape()) {
            // effectHandle is -1 when there is no effect; each removal below resets it to -1 so
            // the effect is never removed twice.
            if (effectHandle != -1) {
                int x = facing == 0 ? boundRight : boundLeft;
                GameLevel.setEffectParam(effectHandle, 8, x);
                GameLevel.setEffectParam(effectHandle, 9, boundTop);
            }
            if (hasFlag(10)) {
                velY = 0;
                clearFlag2(11);
                if (effectHandle != -1) {
                    GameLevel.removeEffect(effectHandle);
                    effectHandle = -1;
                }
            }
            if (GameEngine.isKeyDown(1) || GameEngine.isKeyDown(8) || GameEngine.isKeyDown(9) && facing == 0
                    || GameEngine.isKeyDown(7) && facing == 1
                    || facing == 1 && (GameEngine.isKeyDown(3) || GameEngine.isKeyDown(10))
                    || facing == 0 && (GameEngine.isKeyDown(4) || GameEngine.isKeyDown(12))) {
                clearFlag2(11);
                if (effectHandle != -1) {
                    GameLevel.removeEffect(effectHandle);
                    effectHandle = -1;
                }
                if (hasFlag(8)) {
                    clearFlag2(8);
                    setFlag2(7);
                    clearFlag2(9);
                    queueState(14);
                    return;
                }
                velY = leftTurnAngle;
                sprite.setSequence(21, -1);
            }
            if (GameEngine.isKeyDown(2) || GameEngine.isKeyDown(14)) {
                velY = jumpSpeed;
                if (hasFlag(11)) {
                    sprite.setSequence(20, -1);
                    velY = boostSpeed;
                } else {
                    sprite.setSequence(22, -1);
                }
                if (hasFlag(10)) {
                    velY = 0;
                }
                if (hasFlag(1)) {
                    // facing + 1 & 1 flips between 0 and 1, since + binds before &.
                    facing = facing + 1 & 1;
                    if (facing == 1) {
                        sprite.setDirection(2);
                        posX -= GameEngine.toFixed(1);
                    } else {
                        sprite.setDirection(0);
                        posX += GameEngine.toFixed(1);
                    }
                    clearFlag2(9);
                    queueState(0);
                    return;
                }
            }
            // Goes to state 12 only when no movement key that applies to the current facing is
            // held.
            if (!GameEngine.isKeyDown(2) && !GameEngine.isKeyDown(1) && !GameEngine.isKeyDown(14) && !GameEngine.isKeyDown(8)
                    && (!GameEngine.isKeyDown(9) && facing == 0 || !GameEngine.isKeyDown(7) && facing == 1)
                    && (facing != 1 || !GameEngine.isKeyDown(3) && !GameEngine.isKeyDown(10))
                    && (facing != 0 || !GameEngine.isKeyDown(4) && !GameEngine.isKeyDown(12))) {
                queueState(12);
            }
        }
    }

    public void onEnterCarry(int i) {
        if (i == 0) {
            stopAll();
            startTimer(this, 500);
            if (!hasFlag(1)) {
                setVelocity(facing == 1 ? angleDownRight : angleDownLeft, leapSpeed);
                setFlag2(8);
            }
        }
        if (i == 1) {
            if (hasFlag(8)) {
                if (hasFlag(1)) {
                    clearFlag2(8);
                    queueState(0);
                }
            } else {
                tickCarry(this);
            }
        }
        if (i == 2) {
            drawCarry(this);
        }
    }

    public void updateSwim() {
        showEdgeHints();
        velX = 0;
        velY = 0;
        if (GameEngine.isKeyDown(9)) {
            velX = 1;
            velY = -1;
            facing = 0;
        } else if (GameEngine.isKeyDown(7)) {
            velX = -1;
            velY = -1;
            facing = 1;
        } else if (GameEngine.isKeyDown(15)) {
            velX = 1;
            velY = 1;
            facing = 0;
        } else if (GameEngine.isKeyDown(13)) {
            velX = -1;
            velY = 1;
            facing = 1;
        }
        if (!GameEngine.isKeyDown(4) && !GameEngine.isKeyDown(12)) {
            if (GameEngine.isKeyDown(3) || GameEngine.isKeyDown(10)) {
                velX = -1;
                facing = 1;
            }
        } else {
            velX = 1;
            facing = 0;
        }
        if (!GameEngine.isKeyDown(1) && !GameEngine.isKeyDown(8)) {
            if (GameEngine.isKeyDown(2) || GameEngine.isKeyDown(14)) {
                velY = 1;
            }
        } else {
            velY = -1;
        }
        if (!GameEngine.isKeyDown(2) && !GameEngine.isKeyDown(14)) {
            clearFlag2(11);
        }
        if (hasFlag(11)) {
            // Flag 11 forces a fast downward velocity of 4 units, which overrides any direction
            // input.
            velY = 4;
        }
        // With no direction held the actor leaves swimming for state 15, and the particle and edge
        // logic below is skipped.
        if (velX == 0 && velY == 0) {
            queueState(15);
        } else {
            if (effectHandle != -1) {
                GameLevel.setEffectParam(effectHandle, 8, GameEngine.fromFixed(posX));
                GameLevel.setEffectParam(effectHandle, 9, GameEngine.fromFixed(posY));
            }
            // Occasionally emit a one-off particle at the current position
            if (GameEngine.randomInRange(0, 18) == 0) {
                int particle = GameLevel.createEffect(GameEngine.fromFixed(posX), GameEngine.fromFixed(posY));
                GameLevel.setEffectParam(particle, 14, 16);
                GameLevel.setEffectParam(particle, 3, 7);
                GameLevel.setEffectParam(particle, 7, 2);
                GameLevel.setEffectParam(particle, 18, 1);
                GameLevel.setEffectParam(particle, 19, 2);
                GameLevel.setEffectParam(particle, 10, 64);
                GameLevel.setEffectParam(particle, 11, 16);
                GameLevel.setEffectParam(particle, 12, 20);
                GameLevel.setEffectParam(particle, 13, 5);
                GameLevel.startEffect(particle);
            }
            // Within 51 units of an area edge (21 of margin plus 30), pressing outward leaves
            // through state 7. Closer than 21 units, outward motion is simply stopped.
            if (posX <= GameEngine.toFixed(areaLeft + 21 + 30) && GameEngine.isKeyPressed(7)) {
                velX = -1;
                lastKey = 7;
                queueState(7);
            } else if (posX >= GameEngine.toFixed(areaRight - 21 - 30) && GameEngine.isKeyPressed(9)) {
                velX = 1;
                lastKey = 9;
                queueState(7);
            } else {
                if (posX <= GameEngine.toFixed(areaLeft + 21) && velX == -1) {
                    velX = 0;
                }
                if (posX >= GameEngine.toFixed(areaRight - 21) && velX == 1) {
                    velX = 0;
                }
                // Upward motion stops 96 units below areaTop.
                if (posY <= GameEngine.toFixed(areaTop + 96) && velY == -1) {
                    velY = 0;
                }
                // The direction values are -1, 0 or 1, and are turned into fixed-point speeds
                // here. Diagonal motion uses sideFriction and laneFriction, while straight motion
                // uses the larger brakeDrag and slowDrag values.
                if (velX != 0 && velY != 0) {
                    velY *= sideFriction;
                    velX *= laneFriction;
                } else {
                    velY *= brakeDrag;
                    velX *= slowDrag;
                }
                if (hasFlag(11)) {
                    sprite.setSequence(34, 1);
                }
                if (!hasFlag(12) || hasFlag(1)) {
                    queueState(0);
                }
            }
        }
    }

    public void onEnterSpawn(int i) {
        if (i == 0) {
            stopAll();
            setFlag2(0);
            sprite.setSequence(10, 1);
            int base = timers[0];
            // The spawn X is the layer-3 offset plus an even random number up to the screen width.
            // It is clamped to the range from entityData[base + 3] to that value plus base + 5,
            // then converted to fixed point. posY rests on the sum of base + 6 and base + 4.
            posX = SoundChannelManager.getLayerX(3) + GameEngine.randomInRange(0, ScreenSize.screenWidthValue / 2) * 2;
            posX = prevX = GameEngine.toFixed(GameLevel.clamp(posX, GameLevel.triggerData[base + 3],
                    GameLevel.triggerData[base + 3] + GameLevel.triggerData[base + 5]));
            posY = prevY = GameEngine.toFixed(GameLevel.triggerData[base + 6] + GameLevel.triggerData[base + 4]);
            clearFlag2(4);
        }
        if (i == 1 && sprite.isFinished()) {
            queueState(5);
        }
    }

    public void showEdgeHints() {
        GameLevel.showHint(2, 0, 3, 3);
        if (posX <= GameEngine.toFixed(areaLeft + 21)) {
            GameLevel.showHint(2, 0, 8, 3);
        } else if (posX >= GameEngine.toFixed(areaRight - 21)) {
            GameLevel.showHint(2, 0, 7, 3);
        }
    }

    public void onEnterWait(int i) {
        if (i == 0) {
            stopAll();
            setFlag2(0);
            sprite.setSequence(0, -1);
            setFlag2(4);
            // The wait timer restarts each time this state is entered, so the 2000 ms delay always
            // counts from entry.
            timers[1] = 0;
            if (claimedId == actionTimer) {
                claimedId = -1;
            }
        }
        if (i == 1) {
            if (!isPlayerAhead()) {
                resetTargeting();
            }
            // Three bands on the horizontal distance to the player: at or under timers[3] it
            // slides with a negative speed, up to 150 it stands still, and beyond that it slides
            // with a positive speed.
            if (distanceToPlayerX() <= timers[3]) {
                timer2 = -slideSpeed;
                baseSpeedX = 1;
                sprite.setSequence(1, -1);
            } else if (distanceToPlayerX() <= 150) {
                stopAll();
                sprite.setSequence(0, -1);
            } else {
                timer2 = slideSpeed;
                baseSpeedX = 1;
                sprite.setSequence(1, -1);
            }
            if (GameLevel.player.state != 4) {
                timers[1] += GameEngine.frameTime;
                // Only one actor at a time may move on to state 11
                if (timers[1] >= 2000 && claimedId == -1) {
                    claimedId = actionTimer;
                    queueState(11);
                }
            }
        }
    }

    public void updateLedgeClimb() {
        setFlag2(1);
        if (sprite.isFinished()) {
            switch (sprite.getSequence()) {
                case 24:
                    // After sequence 24 the actor moves 42 units along its facing and 96 up, with
                    // prevX and prevY set to match. This must happen before sequence 25 starts so
                    // that sequence plays from the ledge top.
                    posX += (facing == 1 ? -1 : 1) * GameEngine.toFixed(42);
                    posY -= GameEngine.toFixed(96);
                    prevX = posX;
                    prevY = posY;
                    sprite.setSequence(25, 1);
                    break;
                case 25:
                    queueState(0);
                    break;
                default:
                    break;
            }
        }
    }

    public void onEnterFinish(int i) {
        if (i == 0) {
            timer2 = escapeSpeed;
            baseSpeedX = 1;
            sprite.setSequence(8, -1);
            // Targeting is reset only when arriving from state 9 with the player not ahead.
            if (prevState == 9 && !isPlayerAhead()) {
                resetTargeting();
            }
            setSpriteDirection();
            applyBaseSpeed();
        }
        if (i == 1) {
            if (!isHeld()) {
                queueState(5);
            }
            if (sprite.getSequence() == 7) {
                // While sequence 7 plays, timers[1] counts down by frameDelta. It is clamped at 0
                // before moving to state 6, so it never stays negative.
                timers[1] -= GameEngine.frameTime;
                if (timers[1] < 0) {
                    timers[1] = 0;
                    queueState(6);
                }
            } else if (distanceToPlayerX() <= 52) {
                releaseHold();
            }
        }
    }

    public void updateCarry() {
        timer2 = forwardSpeed;
        if (holdingObject) {
            prepareMove();
            shiftCarried(velX);
            // The held object moves by the same velX as the actor and sinks by an eighth of
            // fallSpeed each frame. If the actor is blocked in the direction it is moving, it lets
            // go of the object.
            GameLevel.objectData[heldObject + 8] += velX;
            GameLevel.objectData[heldObject + 9] += fallSpeed / 8;
            if (holdingObject && (velX < 0 && isWallBeside(-1) || velX > 0 && isWallBeside(1))) {
                holdingObject = false;
                GameLevel.releaseObject(heldObject);
                heldObject = -1;
                clearFlag2(7);
            }
        }
        // A fall is checked only when nothing is carried, so carrying keeps the actor from
        // dropping.
        if (!holdingObject && GameLevel.checkFall(this)) {
            sprite.setSequence(29, -1);
            clearFlag2(1);
            queueState(10);
        } else if (!GameEngine.isKeyDown(14) && !GameEngine.isKeyDown(2) && !GameEngine.isKeyDown(13)
                && !GameEngine.isKeyDown(15) && !holdClimb) {
            queueState(0);
        } else if (!GameEngine.isKeyDown(10) && !GameEngine.isKeyDown(3) && !GameEngine.isKeyDown(13)
                && !GameEngine.isKeyDown(12) && !GameEngine.isKeyDown(4) && !GameEngine.isKeyDown(15)) {
            if (GameEngine.isKeyDown(14)) {
                lastKey = 14;
            } else if (GameEngine.isKeyDown(2)) {
                lastKey = 2;
            }
            queueState(17);
        } else {
            if (!GameEngine.isKeyDown(10) && !GameEngine.isKeyDown(3) && !GameEngine.isKeyDown(13)) {
                if (GameEngine.isKeyDown(12) || GameEngine.isKeyDown(4) || GameEngine.isKeyDown(15)) {
                    facing = 0;
                    sprite.setDirection(0);
                    velX = baseSpeedX;
                    velY = baseSpeedY;
                }
            } else {
                facing = 1;
                sprite.setDirection(2);
                velX = -baseSpeedX;
                velY = -baseSpeedY;
            }
            sprite.setSequence(53, 1);
        }
    }

    public void onEnterChase(int i) {
        if (i == 0) {
            stopAll();
            sprite.setSequence(9, 1);
            clearFlag2(4);
        }
        if (i == 1) {
            if (sprite.getSequence() == 9) {
                if (sprite.isFinished()) {
                    int[] pos = GameLevel.findPlacement(sprite, GameEngine.fromFixed(posX), GameEngine.fromFixed(posY));
                    if (pos != null) {
                        posX = GameEngine.toFixed(pos[0]);
                        posY = GameEngine.toFixed(pos[1]);
                        sprite.setSequence(10, 1);
                        setVelocity(facing == 1 ? leapAngleFlipped : leapAngleUnflipped, spawnSpeed);
                    }
                }
            } else {
                boolean b1 = GameLevel.rectsIntersect(GameLevel.player.boundLeft, GameLevel.player.boundTop,
                        GameLevel.player.boundRight - GameLevel.player.boundLeft,
                        GameLevel.player.boundBottom - GameLevel.player.boundTop,
                        boundLeft, boundTop, boundRight - boundLeft, boundBottom - boundTop);
                // A hit counts only when the boxes overlap and velX points toward the player. It
                // then snaps to the player's leading edge at mid-height.
                boolean towardPlayer = velX > 0 && GameLevel.player.posX - posX > 0
                        || velX < 0 && GameLevel.player.posX - posX < 0;
                if (b1 && towardPlayer) {
                    stopAll();
                    int i2 = facing == 1 ? GameLevel.player.boundRight : GameLevel.player.boundLeft;
                    int i3 = GameLevel.player.boundTop
                            + (GameLevel.player.boundBottom - GameLevel.player.boundTop) / 2;
                    posX = GameEngine.toFixed(i2);
                    posY = GameEngine.toFixed(i3);
                    sprite.setSequence(11, 1);
                    queueState(7);
                    clearFlag2(0);
                } else if (hasFlag(1)) {
                    stopAll();
                    queueState(9);
                    clearFlag2(0);
                }
            }
        }
    }

    public void updatePlayerDeath() {
        tickDying(this);
        stateTimer = timer;   // this piece's name for the time tickDying counts since the state began
        if (hasFlag(1) && sprite.getSequence() != 52) {
            sprite.setSequence(52, 1);
            stopAll();
        }
        // After 1000 ms in this state the stage ends. nextState is cleared first so the state
        // queued next is not overridden by an earlier pending change.
        if (stateTimer >= 1000) {
            GameLevel.focusIndex = -1;
            nextState = -1;
            queueState(34);
            GameLevel.triggerEvent(26);
            GameLevel.finishStage();
            clearFlag2(7);
        }
    }

    public void onEnterExit(int i) {
        if (i == 0) {
            GameLevel.player.setFlag2(15);
        }
        if (i == 1 && sprite.isFinished()) {
            GameLevel.player.decrementActionTimer(20);
            GameLevel.player.queueState(2);
            queueState(8);
        }
        if (i == 3) {
            GameLevel.player.clearFlag2(15);
        }
    }

    // Sets the actor up from its level data; the first spawn point is only taken once.
    int spawn(byte[] data, int offset) {
        tier = 100;
        GameLevel.grabState = 0;
        stageValue = -1;
        stageFlag = false;
        // The hitTable row for the stage is read only when its first entry is not -1. stageColumn
        // must fall inside that row.
        if (hitTable[GameLevel.stageIndex][0] != -1) {
            stageValue = hitTable[GameLevel.stageIndex][stageColumn];
        }
        // spawnX and spawnY are static. Once they are set, later calls only reset the hit points
        // and stage values and skip the full setup. This block therefore runs only while one of
        // them is still -1.
        if (spawnX == -1 || spawnY == -1) {
            holdingObject = false;
            heldObject = -1;
            heldSlot = -1;
            grabbedIndex = -1;
            grabCount = 0;
            grabAnim = effectSprite = new SoundChannelManager(GameLevel.sprites[13], 0, 0);
            initEffects(this);
            queueState(10);
            posX = GameEngine.toFixed(GameEngine.readShort(data, offset + 3));
            posY = GameEngine.toFixed(GameEngine.readShort(data, offset + 5));
            prevX = posX;
            prevY = posY;
            spawnX = posX;
            spawnY = posY;
            targetNode = -1;
            // timers has length 2 here, but other states read timers[2] and timers[3]. Those reads
            // need a longer array.
            timers = new int[2];
            timers[0] = 0;
            timers[1] = 0;
            collisionSampler = imageSet = GameLevel.sprites[0];
            sprite = new SoundChannelManager(imageSet, SoundChannelManager.getLayerX(3), SoundChannelManager.getLayerX(3));
            runStateUpdate(this);
            frameCounter = 0;
            setFlag2(0);
            setFlag2(4);
            facing = 0;
            sharedState = 0;
            resetAnimation();
            targetNode = -1;
            lastKey = -1;
            comboIndex = -1;
            slotTable = new short[25];
            GameLevel.fill(slotTable, 0, -1, slotTable.length);
            initCombo();
            initStats();
            hitsLeft = 3;
            timer2 = DASH_SPEED;
            sharedCounter = 0;
        }
        // Returns 7 in every case, whether or not the full setup above ran.
        return 7;
    }

    void drawWithEffects() {
        drawEffects(this);
        drawLayer(2);
        // Frame 0 of sequences 28 to 31 is drawn with pass 1. The pass is put back to 0 right
        // after rendering so later sprites are not affected.
        if ((sprite.getSequence() == 28 || sprite.getSequence() == 29 || sprite.getSequence() == 30
                || sprite.getSequence() == 31) && sprite.getFrame() == 0) {
            imageSet.setPass(1);
        }
        sprite.setPosition(GameEngine.fromFixed(posX) - SoundChannelManager.getLayerX(3), GameEngine.fromFixed(posY) - SoundChannelManager.getLayerY(3));
        renderSprite();
        imageSet.setPass(0);
        GameEngine.fillRect(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());
    }

    boolean isInRange() {
        int compare;
        if (isRightOf(GameLevel.player)) {
            compare = GameLevel.player.posX - GameEngine.toFixed(390);
        } else {
            compare = GameLevel.player.posX + GameEngine.toFixed(390);
        }
        // The spot 390 units from the player, on the side this actor is on, must lie between
        // timers[0] and timers[1], inclusive at both ends.
        return compare >= timers[0] && compare <= timers[1];
    }

    void placeBesidePlayer() {
        if (isRightOf(GameLevel.player)) {
            posX = GameLevel.player.posX - GameEngine.toFixed(390);
        } else {
            posX = GameLevel.player.posX + GameEngine.toFixed(390);
        }
        // The actor is also lifted by a full screen height, so it appears from above the view.
        posY -= GameEngine.toFixed(GameEngine.getScreenHeight());
        prevX = posX;
        prevY = posY;
        turnAround();
    }

    void checkBounds() {
        // Looks 225 units ahead in the facing direction and turns around if that point leaves the
        // range from timers[0] to timers[1].
        int predict = (facing == 1 ? -1 : 1) * GameEngine.toFixed(225) + posX;
        if (predict < timers[0] || predict > timers[1]) {
            turnAround();
        }
    }

    void updateAndDraw() {
        prevX = posX;
        prevY = posY;
        // blockMask bit 4 blocks facing 1 and bit 8 blocks facing 0. A blocked facing makes the
        // actor turn before it moves.
        if ((blockMask & 4) != 0 && facing != 0 || (blockMask & 8) != 0 && facing != 1) {
            turnAround();
        }
        // While paused, the animation still updates and state changes are still handled, but
        // velocity, gravity and entity ticks are skipped.
        if (GameLevel.paused) {
            updateAnimation();
            onStateChange(this);
            dispatchState2(1);
            drawOverlay();
        } else {
            // Pending state changes are applied before the animation and the update run, so the
            // new state's update sees its own enter phase.
            onStateChange(this);
            updateAnimation();
            dispatchState2(1);
            applyVelocity();
            maybeFire();
            drawOverlay();
            runStateUpdate(this);
            GameLevel.tickEntity(this);
            if (hasFlag(1)) {
                GameLevel.steerTowardTarget(this);
            }
        }
    }

    void maybeFire() {
        // Flag 0 turns gravity on: fallSpeed is added to the velocity each frame.
        if (hasFlag(0)) {
            advanceVelocity(fallSpeed);
        }
    }

    void drawOverlay() {
        if (fireEnabled) {
            dispatchState2(3);
            advanceState(this);
        }
    }

    void drawShadow() {
        int flipped = sprite.getDirection() == 2 ? 1 : 0;
        imageSet.getFrameRect(hitBox2, 70, GameEngine.fromFixed(posX), GameEngine.fromFixed(posY), flipped);
    }

    void drawFrame() {
        dispatchState2(2);
        sprite.setPosition(GameEngine.fromFixed(posX) - SoundChannelManager.getLayerX(3), GameEngine.fromFixed(posY) - SoundChannelManager.getLayerY(3));
        renderSprite();
        imageSet.setPass(0);
        GameEngine.fillRect(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());
    }

    boolean isNearPlayerY() {
        // Both Y values are converted to whole units before comparing, so the test is within 149
        // units.
        return GameEngine.absInt(GameEngine.fromFixed(posY) - GameEngine.fromFixed(GameLevel.player.posY)) < 150;
    }

    // Fires once when the player enters the trigger rectangle.
    public void checkTrigger() {
        // triggerFired is static and is never reset here, so this fires once for all actors. The
        // trigger rectangle is the beam's box (its two ends) that drawHighlight keeps.
        if (!triggerFired && GameLevel.clipRectsOverlap(GameLevel.player.boundLeft, GameLevel.player.boundTop,
                GameLevel.player.boundRight, GameLevel.player.boundBottom,
                GameEngine.min(clipLeft, clipRight), GameEngine.min(clipTop, clipBottom), GameEngine.max(clipLeft, clipRight), GameEngine.max(clipTop, clipBottom))) {
            GameLevel.player.decrementActionTimer(1);
            GameLevel.player.queueState(2);
            triggerFired = true;
        }
    }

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
            GameLevel.spawnProjectile(GameLevel.sprites[GameLevel.sprites.length - 2], 0, 7, GameEngine.fixedTable(marker[0]), GameEngine.fixedTable(marker[1]), GameEngine.cosine(angle) * speed, GameEngine.sine(angle) * speed, 8, timers[9]);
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

            targetX2 = mx + GameLevel.bonusCount;
            targetY2 = my + GameLevel.hitTop;


            hasTarget = true;
            return;
        }

        if (targetIndex2 != -1) {
            if (timers[10] == 6) {
                queueState(0);
            }
            return;
        }


        targetIndex2 = GameLevel.createPath( timers[0] == 4 ? 12 : 11 , mx, my, 6, length / 5);
        if(timers[0] == 4 || timers[0] == 1)
            GameLevel.chains[targetIndex2 + 8] = (short) -(entityId + 1);

        hasTarget = false;

        int screenX = px - sx;
        int screenY = py - sy;


        short fData = GameLevel.chains[targetIndex2 + 0];


        short w = GameLevel.cellData[fData + 0];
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

            int finalX = GameEngine.fixedTable(GameLevel.bonusCount + mx - w);
            int finalY = GameEngine.fixedTable(GameLevel.hitTop + my - h);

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
            targetIndex2 = GameLevel.createPath(layerID, px, py, 6, timers[0] == 5 ? 0 : timer);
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
            collisionSampler = GameLevel.sprites[24];
        else
            collisionSampler = GameLevel.sprites[1];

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

    static final int airSpeedX;
    static final int walkSpeedX;
    static final int walkSpeedUp;
    static final int walkSpeedDown;
    static final int groundLimitY;
    static final int jumpHoldSpeed;
    static final int crouchSpeed;
    static final int leapRiseSpeed;
    static final int leapFallSpeed;
    static final int bulletSpeed;
    static final int fireAngleLeft;
    static final int fireAngleRight;
    static final int[] soldierRoles;

    public int maxHits;
    public static boolean controlsLocked = false;
    boolean explosionPending;
    int sideOffsetB;
    static int phase2;
    static boolean heroCaught;

    void updateAttack() {
        prevX = posX;
        prevY = posY;
        int sX = SoundChannelManager.getLayerX(3);
        int sY = SoundChannelManager.getLayerY(3);
        // State 34 lasts a single frame: it is set below after a full reset and cleared here on
        // the next update.
        if (state == 34) {
            state = 0;
            resetAnim();
            return;
        }
        // cooldown2 is the invulnerability time in milliseconds; while it is positive it counts
        // down by the frame time and the death handling below is skipped.
        if (cooldown2 <= 0) {
            updateAnimation();
            cooldown2 = 0;
            if (state == 4) {
                sprite.setSequence(-1, -1);
                if (timer == 0) {
                    initSlots(sX + GameEngine.fromFixed(posX), sY + GameEngine.fromFixed(posY));
                    GameLevel.lastItem = phase2;
                    // phase2 counts the remaining lives: the last one left is stored for the level
                    // before the decrement, and reaching 0 takes the game-over path instead of a
                    // respawn.
                    phase2--;
                    if (phase2 > 0) {
                        resetAnim();
                        // On respawn phase 3 drops to 2 and any other phase of 1 or more drops to
                        // 1, so firing power is reduced by at most one step.
                        if (phase >= 1) {
                            if (phase == 3) {
                                phase = 2;
                            } else {
                                phase = 1;
                            }
                        } else {
                            phase = 0;
                        }
                        sprite.setSequence(1, -1);
                        // The respawn grants 1000 ms of invulnerability, which drawBlinking shows
                        // by flashing.
                        cooldown2 = 1000;
                        return;
                    }
                    phase = 1;
                    GameLevel.sendKeyEvent(0, 20, false, 0);
                }
                timer += GameEngine.frameTime;
                // After 1000 ms in the death state the level is reinitialized and state 34 is set,
                // so the next update only clears it and resets the animation.
                if (timer >= 1000) {
                    GameLevel.initialized = false;
                    resetToStart();
                    GameLevel.initObjects();
                    sprite.setSequence(1, -1);
                    resetState2();
                    state = 34;
                    GameLevel.setGameState(26);
                }
                return;
            }
        } else {
            cooldown2 -= GameEngine.frameTime;
            resetAnim();
        }
        if (!GameLevel.bossActive && !controlsLocked) {
            handleInput();
        }
        runStateUpdate(this);
        // The four clamps keep the hero on screen: the left edge at 0, the top at 30 unless input
        // is locked, the right edge at rightLimit and the bottom 25 pixels above the screen
        // height.
        if (boundLeft < 0) {
            posX += GameEngine.toFixed(0 - boundLeft);
        }
        if (boundTop < 30 && !GameLevel.inputLocked) {
            posY -= GameEngine.toFixed(boundTop - 30);
        }
        // Leaving through the top is allowed only while input is locked, and it signals the
        // level exit.
        if (boundBottom < 0 && GameLevel.inputLocked) {
            GameLevel.exitReached = true;
            GameLevel.enableFlag();   // the mode-1 update's name for it (debugEnabled2): the results
        }
        if (boundRight > GameLevel.rightLimit) {
            posX = GameEngine.toFixed(GameLevel.rightLimit - ((boundRight - boundLeft) / 2));
        }
        if (boundBottom > Screen.screenHeightValue - 25) {
            posY = GameEngine.toFixed(Screen.screenHeightValue - 25 - ((boundBottom - boundTop) / 2));
            if (sprite.getSequence() == 4) {
                sprite.setSequence(1, -1);
            }
        }
        // Bounds are recomputed because the clamps above may have moved posX and posY.
        runStateUpdate(this);
        if (GameEngine.isKeyPressed(17) && phase2 > 1) {
            controlsLocked = true;
        }
        if ((GameEngine.isKeyPressed(5) || GameEngine.isKeyPressed(11)) && !GameLevel.bossActive && !GameLevel.isMuted && !controlsLocked) {
            maxHits = 0;
        }
        timer += GameEngine.frameTime;
        // The hero fires at most every 150 ms, and no more than 3 shots per key press unless
        // isMuted is set; pressing a fire key resets the shot counter.
        if ((timer >= 150) && (phase >= 1) && ((maxHits < 3) || GameLevel.isMuted) && !GameLevel.bossActive && !controlsLocked) {
            timer = 0;
            maxHits++;
            int[] hits = GameLevel.spriteHitPoints(sprite, sX + GameEngine.fromFixed(posX), sY + GameEngine.fromFixed(posY));
            if (hits != null) {
                int i;
                // Hit points come as x,y pairs. Phase 2 starts at the second pair, phase 1 uses
                // only the first pair, and phase 3 uses all pairs.
                if (phase == 2) {
                    i = 2;
                } else {
                    i = 0;
                }
                while ((i < hits.length) && ((phase != 1) || (i < 2))) {
                    GameLevel.sendKeyEvent(0, 7, false, 15);
                    GameLevel.addSprite(GameLevel.sprites[4], 10, 17, GameEngine.toFixed(hits[i + 0]), GameEngine.toFixed(hits[i + 1]), 0, bulletSpeed, 10);
                    i += 2;
                }
            }
        }
    }

    void drawBlinking() {
        if (state == 4) {
        }
        // blink while invulnerable
        if (cooldown2 <= 0 || (System.currentTimeMillis() & 64) == 0) {
            sprite.setPosition(GameEngine.fromFixed(posX), GameEngine.fromFixed(posY));
            renderSprite();
        }
    }

    boolean isAirborne() {
        return sprite.getSequence() >= 5;
    }

    boolean isKnockedBack() {
        return sprite.getSequence() == 7;
    }

    void handleInput() {
        if (!GameEngine.isKeyDown(11) && !GameEngine.isKeyDown(5)) {
            heroCaught = false;
        }
        // After input has been locked for more than 2000 ms, the hero is forced into the jump
        // sequence and all keys are cleared so no held key keeps acting.
        if (GameLevel.inputLocked && (timer > 2000)) {
            heroCaught = true;
            if (sprite.getSequence() < 5) {
                sprite.setSequence(5, 1);
            }
            GameEngine.resetKeys();
        }
        // Sequences 5 and above count as airborne, and only they get the air steering below;
        // sequences 5, 6, 7 and 9 then run a fixed chain of jump, crouch, leap and fall phases.
        if (sprite.getSequence() >= 5) {
            if (GameEngine.isKeyDown(10) || GameEngine.isKeyDown(3)) {
                posX -= ((airSpeedX * GameEngine.frameTime) / 1000);
            }
            if (GameEngine.isKeyDown(12) || GameEngine.isKeyDown(4)) {
                posX += ((airSpeedX * GameEngine.frameTime) / 1000);
            }
        }
        if (sprite.getSequence() == 5) {
            if (GameEngine.isKeyDown(11) || GameEngine.isKeyDown(5)) {
                posY += ((jumpHoldSpeed * GameEngine.frameTime) / 1000);
            }
            if (sprite.isFinished()) {
                if (heroCaught) {
                    sprite.setSequence(6, 1);
                } else {
                    sprite.setSequence(1, -1);
                }
            }
        } else if (sprite.getSequence() == 6) {
            posY += ((crouchSpeed * GameEngine.frameTime) / 1000);
            if (sprite.isFinished()) {
                sprite.setSequence(7, 1);
                checkHits();
            }
        } else if (sprite.getSequence() == 7) {
            posY += ((leapRiseSpeed * GameEngine.frameTime) / 1000);
            checkHits();
            if (sprite.isFinished()) {
                // While input is locked and more than 2000 ms have passed, the leap sequence is
                // restarted instead of moving on to the fall, so the hero stays in the leap.
                if (GameLevel.inputLocked && (timer > 2000)) {
                    sprite.setSequenceStart(7);
                } else {
                    sprite.setSequence(9, 1);
                }
            }
        } else if (sprite.getSequence() == 9) {
            posY += ((leapFallSpeed * GameEngine.frameTime) / 1000);
            // The fall stops at groundLimitY, four fifths of the screen height in fixed point, and
            // the sequence goes back to 1.
            if (posY > groundLimitY) {
                posY = groundLimitY;
                sprite.setSequence(1, 1);
            }
            if (sprite.isFinished()) {
                sprite.setSequence(1, 1);
            }
        } else {
            boolean leftPressed = GameEngine.isKeyDown(10) || GameEngine.isKeyDown(3);
            int dirX = ((leftPressed) ? -1 : 0);
            // When left and right are both held, right wins because it is tested last.
            if (GameEngine.isKeyDown(12) || GameEngine.isKeyDown(4)) {
                dirX = 1;
            }
            boolean upPressed = GameEngine.isKeyDown(8) || GameEngine.isKeyDown(1);
            int dirY = ((upPressed) ? -1 : 0);
            if (GameEngine.isKeyDown(14) || GameEngine.isKeyDown(2)) {
                dirY = 1;
            }
            // The diagonal keys are checked after the single-direction keys, so they override any
            // up, down, left or right held at the same time.
            if (GameEngine.isKeyDown(13)) {
                dirY = 1;
                dirX = -1;
            }
            if (GameEngine.isKeyDown(15)) {
                dirY = 1;
                dirX = 1;
            }
            if (GameEngine.isKeyDown(9)) {
                dirY = -1;
                dirX = 1;
            }
            if (GameEngine.isKeyDown(7)) {
                dirY = -1;
                dirX = -1;
            }
            if (dirY < 0) {
                sprite.setSequence(0, -1);
            } else {
                if (dirY > 0) {
                    sprite.setSequence(4, -1);
                } else {
                    if (dirX > 0) {
                        sprite.setSequence(3, -1);
                    } else {
                        if (dirX < 0) {
                            sprite.setSequence(2, -1);
                        } else {
                            sprite.setSequence(1, -1);
                        }
                    }
                }
            }
            // Upward walking uses walkSpeedUp (240) and downward walkSpeedDown (180), so vertical
            // speed depends on direction; horizontal speed is always walkSpeedX.
            int speedY = walkSpeedUp;
            if (dirY > 0) {
                speedY = walkSpeedDown;
            }
            // diagonal movement is scaled by the 45 degree components
            if ((dirX != 0) && (dirY != 0)) {
                // cos(32) and sin(32) scale the speed by the 45 degree components, then fromFixed
                // drops the extra fixed-point factor the product carries, so diagonal steps are
                // not faster than straight ones.
                posX += ((((((dirX * GameEngine.fromFixed(walkSpeedX * GameEngine.cos(32)))) * GameEngine.frameTime) / 1000)));
                posY += ((((((dirY * GameEngine.fromFixed(speedY * GameEngine.sin(32)))) * GameEngine.frameTime) / 1000)));
            } else {
                posX += ((((((dirX * walkSpeedX)) * GameEngine.frameTime) / 1000)));
                posY += ((((((dirY * speedY)) * GameEngine.frameTime) / 1000)));
            }
        }
    }

    void updateSpriteBounds() {
        GameLevel.getSpriteRect(sprite, GameEngine.fromFixed(posX), GameEngine.fromFixed(posY), 0, hitBox);
    }

    void checkHits() {
        updateSpriteBounds();
        int i = hitBox[0];
        int j = hitBox[1];
        int k = hitBox[2] - i;
        int l = hitBox[3] - j;
        int i1 = GameLevel.collectEntities(collisionMap, SoundChannelManager.getLayerX(3), SoundChannelManager.getLayerY(3), SoundChannelManager.getLayerX(3), SoundChannelManager.getLayerY(3), actorList);
        for (int j1 = 0; j1 < i1; j1++) {
            Actor obj = GameLevel.objectPool[j1];
            // Kind 46 pool objects are skipped while timers[2] is -1, meaning they are inactive;
            // objects already in state 4 are skipped as well.
            if (obj.kind == 46) {
                if (obj.timers[2] == -1) {
                    continue;
                }

            }
            if (obj.state == 4) {
                continue;
            }
            runStateUpdate(obj);
            if (!GameLevel.rectsOverlap(obj.boundLeft - SoundChannelManager.getLayerX(3), obj.boundTop - SoundChannelManager.getLayerY(3), obj.boundRight - obj.boundLeft, obj.boundBottom - obj.boundTop, boundLeft, boundTop, boundRight - boundLeft, boundBottom - boundTop)) {
                continue;
            }
            // Kind 57 dies on contact; every other object takes a 9999 hit.
            if (obj.kind == 57) {
                obj.startDeath();
            } else {
                obj.decrementActionTimer(9999);
            }
        }

        for (int k1 = 0; k1 < actorCount; k1++) {
            Actor actor1 = actorList[k1];
            if (actor1.kind != 46) {
                continue;
            }
            if (actor1.timers[2] == -1) {
                continue;
            }
            runStateUpdate(actor1);
            if (!GameLevel.rectsOverlap(actor1.boundLeft - SoundChannelManager.getLayerX(3), actor1.boundTop - SoundChannelManager.getLayerY(3), actor1.boundRight - actor1.boundLeft, actor1.boundBottom - actor1.boundTop, boundLeft, boundTop, boundRight - boundLeft, boundBottom - boundTop)) {
                continue;
            }
            actor1.decrementActionTimer(9999);
            // Only the first overlapping active kind 46 actor is hit each call.
            return;
        }

    }

    void resetOnSpawn() {
        sprite.setSequence(timers[0], -1);
        tier = timers[2];
        animEnd = timers[2];
        timer = 0;
        state = 0;
        nextState = -1;
    }

    void checkPointerHit() {
        updateHitbox(this);
        if (GameLevel.isPointerInRect(hitBox[0], hitBox[1], hitBox[2], hitBox[3])) {
            updateAnimation();
            // Coins are counted only once the death sequence, stored in timers[1], has finished;
            // the sequence is then hidden so it cannot count twice.
            if (state == 4 && sprite.getSequence() == timers[1] && sprite.isFinished()) {
                sprite.setSequence(-1, 1);
                GameLevel.killCount++;
            }
        }
    }

    void checkPointerDraw() {
        updateHitbox(this);
        if (GameLevel.isPointerInRect(hitBox[0], hitBox[1], hitBox[2], hitBox[3])) {
            int sX = SoundChannelManager.getLayerX(3);
            int sY = SoundChannelManager.getLayerY(3);
            sprite.setPosition(GameEngine.fromFixed(posX) - sX, GameEngine.fromFixed(posY) - sY);
            renderSprite();
        }
    }

    void refreshBounds() {
        GameLevel.getSpriteRect(sprite, GameEngine.fromFixed(posX), GameEngine.fromFixed(posY), 0, hitBox);
    }

    void startDeath() {
        sprite.setSequence(timers[1], 1);
        state = 4;
        initSlots(GameEngine.fromFixed(posX), GameEngine.fromFixed(posY));
    }

    void updateHunt() {
        prevX = posX;
        prevY = posY;
        if (GameLevel.bossActive) {
            updateAnimation();
            onStateChange(this);
            dispatchState4(1);
            drawPlayer();
            return;
        }
        // timers[2] works as elapsed time here and advances only while the actor is outside state
        // 0.
        if (state != 0) {
            timers[2] += GameEngine.frameTime;
        }
        onStateChange(this);
        updateAnimation();
        dispatchState4(1);
        applyVelocity();
        applyBounceEffect();
        finishStep();
        runStateUpdate(this);
        GameLevel.checkCollisions(this);
        if (hasFlag(1)) {
            GameLevel.processActor(this);
        }
    }

    void drawPlayer() {
        if (fireEnabled) {
            dispatchState4(3);
            advanceState(this);
            return;
        }
    }

    void drawSprite2() {
        dispatchState4(2);
        if ((sprite.getSequence() == 2 || sprite.getSequence() == 3 || sprite.getSequence() == 4 || sprite.getSequence() == 5) && sprite.getIndex() == 0) {
            collisionSampler.setPalette(1);
        }
        sprite.setPosition(GameEngine.fromFixed(posX) - SoundChannelManager.getLayerX(3),
                GameEngine.fromFixed(posY) - SoundChannelManager.getLayerY(3));
        renderSprite();
        collisionSampler.setPalette(0);
    }

    boolean hitsPlayerAhead() {
        int scrW = GameEngine.getScreenWidth();
        int scrH = GameEngine.getScreenHeight() / 2;
        int x1 = GameEngine.fromFixed(posX) + ((facing == 0) ? 0 : -scrW);
        int y1 = GameEngine.fromFixed(posY) - scrH;
        int x2 = GameEngine.fromFixed(posX) + ((facing != 0) ? 0 : scrW);
        int y2 = GameEngine.fromFixed(posY);
        return GameLevel.rectsOverlap(GameLevel.player.boundLeft, GameLevel.player.boundTop, GameLevel.player.boundRight - GameLevel.player.boundLeft, GameLevel.player.boundBottom - GameLevel.player.boundTop, x1, y1, x2 - x1, y2 - y1);
    }

    void prepareDive() {
        timers[1] = 200;
        stopAll();
        sprite.setSequence(7, -1);
    }

    boolean isFarFromPlayer() {
        Actor p = GameLevel.player;
        int px = GameEngine.fromFixed(p.posX);
        int py = GameEngine.fromFixed(p.posY);
        int sx = GameEngine.fromFixed(posX);
        int x1 = timers[0];
        int y1 = timers[1];
        int x2 = timers[2];
        int y2 = timers[3];
        int lx = p.boundLeft;
        int ly = p.boundTop;
        // timers[0..3] are read here as a rectangle's corners (x1, y1, x2, y2), so x2 and y2 must
        // not be smaller than x1 and y1 or the width or height goes negative.
        if (GameLevel.rectsOverlap(x1, y1, x2 - x1, y2 - y1, lx, ly, p.boundRight - lx, p.boundBottom - ly)) {
            return false;
        }
        // Compares squared horizontal pixel distance against 14400, which is 120 squared, so no
        // square root is needed; the vertical distance plays no part.
        return ((px - sx) * (px - sx)) > 14400;
    }

    int computeMoveDir() {
        int dir = timers[6] + timers[7];
        // timers[6] + timers[7] indexes soldierRoles, which has 15 entries, so their sum must stay
        // in 0..14 or an ArrayIndexOutOfBoundsException is thrown.
        int v = soldierRoles[dir];
        int s = GameLevel.player.boundTop;
        // Role 0 is turned into 1 only while the player's top edge is below this actor's top edge;
        // otherwise the table value is returned unchanged.
        if (v == 0 && s > boundTop) {
            return 1;
        }
        return v;
    }

    void fireProjectileAt() {
        int[] sp = GameLevel.spriteHitPoints(sprite, GameEngine.fromFixed(posX), GameEngine.fromFixed(posY));
        if (sp != null) {
            int angle;
            if (facing == 0) {
                angle = fireAngleRight;
            } else {
                angle = fireAngleLeft;
            }
            int dist = distanceToPlayerX();
            // The distance is clamped to 75..360 first, so the speed mapping below never goes
            // outside 96..192 whatever the player's position.
            if (dist < 75) {
                dist = 75;
            } else {
                if (dist > 360) {
                    dist = 360;
                }
            }
            // map the clamped distance 75..360 to a launch speed of 96..192
            dist -= 75;
            // Maps the clamped distance linearly: 75 gives 0*96/285+96 = 96, 360 gives
            // 285*96/285+96 = 192, and 217 gives 142*96/285+96 = 143 with integer division.
            dist = (dist * 96) / 285 + 96;
            GameLevel.sendKeyEvent(0, 7, false, 5);
            GameLevel.addSprite(collisionSampler, 3, 36, GameEngine.toFixed(sp[0]), GameEngine.toFixed(sp[1]), dist * GameEngine.cos(angle), dist * GameEngine.sin(angle), 1);
            setFlag2(8);
        }
    }

    void updateSimple() {
        prevX = posX;
        prevY = posY;
        onStateChange(this);
        updateAnimation();
        updateByMode(1);
        finishModeState();
    }

    void finishModeState() {
        if (fireEnabled) {
            updateByMode(3);
            advanceState(this);
            return;
        }
    }

    void drawTurret() {
        if (timers[0] == -1) {
            collisionSampler.setPalette(0);
        } else {
            collisionSampler.setPalette(1);
        }
        updateByMode(2);
        sprite.setPosition(GameEngine.fromFixed(posX) - SoundChannelManager.getLayerX(3), GameEngine.fromFixed(posY) - SoundChannelManager.getLayerY(3));
        renderSprite();
        collisionSampler.setPalette(0);
    }

    public void updateMarch() {
        if (sprite.isFinished()) {
            if (timers[0] == -1) {
                sprite.setSequence(0, -1);
            } else {
                sprite.setSequence(3, -1);
            }
        }
        if (!isHitBy(GameLevel.player)) {
            return;
        }
        // Contact does not trigger when the player is above this actor or moving upward, unless
        // the player is in state 0 or 5.
        if (((GameLevel.player.prevY > posY) || (GameLevel.player.velY < 0)) && (GameLevel.player.state != 0) && (GameLevel.player.state != 5)) {
            return;
        }
        else if (timers[0] == -1) {
            sprite.setSequence(1, 1);
        } else {
            sprite.setSequence(4, 1);
        }
        queueState(5);
    }

    public void attackPlayer() {
        if (sprite.isFinished()) {
            if (timers[0] == -1) {
                queueState(0);
            } else {
                queueState(6);
            }
            GameLevel.player.velX = 0;
            GameLevel.player.clearFlag2(15);
            GameLevel.player.queueState(7);
            GameLevel.player.applyRecoil();
            onStateChange(GameLevel.player);
            GameLevel.player.velX = velX;
            // The player's knockback copies this actor's horizontal velocity and takes 1.5 times
            // its vertical velocity, for example velY 40 gives 60.
            GameLevel.player.velY = (3 * velY) / 2;
            GameLevel.player.accelY = 0;
            // Facing follows the knockback direction; with zero velX the player's facing stays as
            // it was.
            if (GameLevel.player.velX > 0) {
                GameLevel.player.facing = 0;
                GameLevel.player.sprite.setDirection(0);
            } else if (GameLevel.player.velX < 0) {
                GameLevel.player.facing = 1;
                GameLevel.player.sprite.setDirection(2);
            }
            GameLevel.player.sprite.setSequence(10, 1);
            GameLevel.player.clearFlag2(7);
            GameLevel.sendKeyEvent(0, 0, false, 0);
            GameLevel.setViewport(1, 0, 1, 2);
        }
    }

    public void countdown() {
        timer += GameEngine.frameTime;
        if (timer >= timers[0]) {
            queueState(7);
        }
    }

    public void waitForAnim() {
        if (sprite.isFinished()) {
            queueState(0);
        }
    }

    void initSprite() {
        sprite = new SoundChannelManager(collisionSampler, 0, 0);
        if (kind != 46) {
            timers[0] = GameLevel.indexOfId(31);
        }
        // timers[2] set to -1 marks the actor inactive, and the update and draw methods return
        // early while it holds.
        timers[2] = -1;
        timers[3] = GameLevel.readSize(timers[0]);
        if (kind != 46) {
            tier = 100;
            animEnd = 100;
            battleRound = 0;
            // Non-46 actors start one full screen up and to the left, which places them off
            // screen.
            posX = -GameEngine.toFixed(Screen.screenWidthValue);
            posY = -GameEngine.toFixed(Screen.screenHeightValue);
        } else {
            tier = timers[8];
            animEnd = timers[8];
        }
        state = 0;
        nextState = -1;
    }

    void handlePlayerHit() {
        if (timers[2] == -1) {
            return;
        }
        if (hasFlag(7)) {
            return;
        }
        updateAnimation();
        int sX;
        int sY;
        if (state == 4) {
            sX = SoundChannelManager.getLayerX(3);
            sY = SoundChannelManager.getLayerY(3);
            initSlots(GameEngine.fromFixed(posX) + sX + timers[5], GameEngine.fromFixed(posY) + sY + timers[6]);
            resetSprite();
            GameLevel.killCount++;
            sprite.setSequence(-1, -1);
            if (timers[7] != -1) {
                shoot(sX + GameEngine.fromFixed(posX) + timers[5], sY + GameEngine.fromFixed(posY) + timers[6], timers[7]);
            }
            return;
        }
        // Collision needs no invulnerability and the actor on the ground. If the player is in the
        // leap sequence (7) only this actor is hurt; otherwise the player takes a hit too.
        if (GameLevel.rectsOverlap(boundLeft - SoundChannelManager.getLayerX(3), boundTop - SoundChannelManager.getLayerY(3), boundRight - boundLeft, boundBottom - boundTop, GameLevel.player.boundLeft, GameLevel.player.boundTop, GameLevel.player.boundRight - GameLevel.player.boundLeft, GameLevel.player.boundBottom - GameLevel.player.boundTop) && (cooldown2 <= 0) && !isAirborne()) {
            if (GameLevel.player.sprite.getSequence() != 7) {
                GameLevel.player.decrementActionTimer(9999);
                phase2 = 1;
            }
            decrementActionTimer(30);
            // When tier reaches 0 the actor is reset to its inactive spawn values, with timers[2]
            // back to -1, rather than removed.
            if (tier <= 0) {
                sX = SoundChannelManager.getLayerX(3);
                sY = SoundChannelManager.getLayerY(3);
                initSlots(sX + GameEngine.fromFixed(posX) + timers[5], sY + GameEngine.fromFixed(posY) + timers[6]);
                resetSprite();
                sprite.setSequence(-1, -1);
                timers[2] = -1;
                timers[3] = GameLevel.readSize(timers[0]);
                tier = timers[8];
                animEnd = timers[8];
                state = 0;
                nextState = -1;
            }
        }
        // The script runs only on frame ticks equal to 0; timers[2] is the step index it is given
        // and it advances on each run, and an exception from the script is ignored.
        if (GameLevel.frameTick == 0) {
            try {
                timers[3] = GameLevel.runScript(timers[0], 1, timers[2]++, this, timers[3]);
            } catch (Exception e) {
            }
        }
        runStateUpdate(this);
    }

    void updateLayer() {
        if (timers[2] == -1) {
            return;
        }
        if (battleRound == 0) {
            setFlag2(6);
        }
        updateAnimation();
        short sTemp;
        if (state == 2) {
            state = 0;
        }
        if (state == 4 && explosionPending) {
            int sX = SoundChannelManager.getLayerX(3);
            int sY = SoundChannelManager.getLayerY(3);
            explosionPending = false;
            initSlots(GameEngine.fromFixed(posX) + sX + timers[5], GameEngine.fromFixed(posY) + sY + timers[6]);
            shoot(sX + GameEngine.fromFixed(posX) + timers[5], sY + GameEngine.fromFixed(posY) + timers[6], timers[7]);
            if (GameLevel.hasTouched == 4 || GameLevel.hasTouched == 10) {
                GameLevel.eventFrame = GameEngine.frameCount;
            }
        }
        checkHitPlayer();
        sideOffsetB += GameEngine.frameTime;
        if (state != 4) {
            // Kinds up to 79 fire in round 1 and higher kinds in round 2. A random result of 2 is
            // turned into 5, and bursts happen every 20th frame during the first 3000 ms of each
            // 5000 ms cycle.
            if (kind <= 79) {
                if (battleRound == 1) {
                    int i = GameEngine.random(0, 3);
                    if (i == 2) {
                        i = 5;
                    }
                    if (GameEngine.frameCount % 20 == 0 && sideOffsetB <= 3000) {
                        drawHitBoxes(i, 0);
                    }
                }
            } else {
                if (kind > 79 && battleRound == 2) {
                    int i = GameEngine.random(0, 6);
                    if (i == 2) {
                        i = 5;
                    }
                    if (GameEngine.frameCount % 20 == 0 && sideOffsetB <= 3000 && i != 2) {
                        drawHitBoxes(i, 0);
                    }
                }
            }

        }
        if (sideOffsetB > 5000) {
            sideOffsetB = 0;
        }
        if (GameLevel.frameTick == 0) {
            timers[3] = GameLevel.runScript(timers[0], 1, timers[2]++, this, timers[3]);
        }
        switch (kind) {
            case 75:
                sTemp = (short) (sprite.getSequence() != 0 ? 0 : -1);
                break;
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
                // Kinds 76 to 85 map to sequence (kind-76)*2+1, plus 1 in state 4; kind 80 for
                // example uses 9, and 10 when dying. The sequence is reset only if it differs, so
                // the animation does not restart.
                sTemp = (short) ((kind - 76) * 2 + 1);
                if (state == 4) {
                    sTemp++;
                }
                if (sprite.getSequence() == sTemp) {
                    sTemp = -1;
                }
                break;
            default:
                sTemp = -1;
        }
        if (sTemp != -1) {
            sprite.setSequence(sTemp, -1);
        }
        // Once the script ends, with timers[2] at -1, events 4 and 10 advance battleRound and
        // switch scripts, but only from the frame after eventFrame.
        if ((timers[0] != -1) && (timers[2] == -1)) {
            if (GameLevel.hasTouched == 4 && battleRound == 1 && GameEngine.frameCount >= GameLevel.eventFrame + 1) {
                battleRound++;
                timers[0] = GameLevel.indexOfId(16);
            }
            if (GameLevel.hasTouched == 10 && GameEngine.frameCount >= GameLevel.eventFrame + 1) {
                battleRound++;
                timers[0] = GameLevel.indexOfId(17);
                GameLevel.killCount++;
            }
            timers[2] = 0;
            timers[3] = GameLevel.readSize(timers[0]);
        }
        // From round 3 on, while input is not locked, effects are spawned at random, roughly on a
        // quarter of every tenth frame.
        if ((battleRound > 2) && (GameEngine.frameCount % 10 == 0) && (GameEngine.random(0, 3) == 1) && !GameLevel.inputLocked) {
            initSlots(GameEngine.fromFixed(posX) + timers[5], GameEngine.fromFixed(posY) + timers[6]);
        }
        runStateUpdate(this);
    }

    void drawWithPalette() {
        if (timers[2] == -1) {
            return;
        }
        collisionSampler.setPalette(palette);
        sprite.setPosition(GameEngine.fromFixed(posX) + timers[5], GameEngine.fromFixed(posY) + timers[6]);
        renderSprite();
    }

    void drawIcon() {
        if (timers[2] == -1) {
            return;
        }
        if (GameLevel.inputLocked) {
            return;
        }
        // shadow pass, drawn with palette 1 at a small offset
        collisionSampler.setPalette(1);
        sprite.setPosition(GameEngine.fromFixed(posX) + 3, GameEngine.fromFixed(posY) + 10);
        if (kind != 75 && kind != 82) {
            sprite.paint();
        }
        GameEngine.setRenderMode(11);
        if (state == 2) {
            collisionSampler.setPalette(2);
        } else {
            collisionSampler.setPalette(palette);
        }
        sprite.setPosition(GameEngine.fromFixed(posX), GameEngine.fromFixed(posY));
        renderSprite();
    }

    int resetSprite() {
        timers[2] = -1;
        timers[3] = GameLevel.readSize(timers[0]);
        return timers[3];

    }

    void computeSpriteBoundsAt() {
        GameLevel.getSpriteRect(sprite, GameEngine.fromFixed(posX) + timers[5] + SoundChannelManager.getLayerX(3), GameEngine.fromFixed(posY) + timers[6] + SoundChannelManager.getLayerY(3), 0, hitBox);
    }

    void checkHitPlayer() {
        if (battleRound == 0) {
            return;
        }
        // Contact damage applies only in rounds 1 and 2, and kinds 80 and up are harmless in round
        // 1.
        if ((state != 4) && ((battleRound != 1) || (kind < 80)) && (battleRound <= 2) && GameLevel.rectsOverlap(boundLeft - SoundChannelManager.getLayerX(3), boundTop - SoundChannelManager.getLayerY(3), boundRight - boundLeft, boundBottom - boundTop, GameLevel.player.boundLeft, GameLevel.player.boundTop, GameLevel.player.boundRight - GameLevel.player.boundLeft, GameLevel.player.boundBottom - GameLevel.player.boundTop)) {
            if (cooldown2 <= 0) {
                GameLevel.player.decrementActionTimer(9999);
                // A player in the leap sequence (7) kills this actor outright; otherwise it loses
                // 1. In both cases state 2 is set, which updateLayer clears on the next update.
                if (GameLevel.player.sprite.getSequence() == 7) {
                    decrementActionTimer(9999);
                    phase2 = 1;
                } else {
                    decrementActionTimer(1);
                }
                state = 2;

            }
        }
    }

    void resetPosition() {
        sprite.setSequence(0, -1);
        tier = timers[6];
        animEnd = timers[6];
        timer = 0;
        state = 0;
        nextState = -1;
        posX = 0;
        posY = 0;
        timers[1] = 0;
        if (timers[0] != -1) {
            timers[2] = GameLevel.readSize(timers[0]);
        }
    }

    static {
        hitBox = new int[4];
        fireAngleLeft = GameEngine.toAngle(180);
        fireAngleRight = GameEngine.toAngle(0);
        soldierRoles = new int[]{0, 0, 0, 0, 0, 1, 1, 2, 1, 1, 2, 0, 0, 1, 2};
        airSpeedX = GameEngine.toFixed(180);
        walkSpeedX = GameEngine.toFixed(180);
        walkSpeedUp = GameEngine.toFixed(240);
        walkSpeedDown = GameEngine.toFixed(180);
        groundLimitY = GameEngine.toFixed((Screen.screenHeightValue * 4) / 5);
        jumpHoldSpeed = GameEngine.toFixed(120);
        crouchSpeed = GameEngine.toFixed(50);
        leapRiseSpeed = -GameEngine.toFixed(220);
        leapFallSpeed = GameEngine.toFixed(100);
        bulletSpeed = -GameEngine.toFixed(560);
        // The player's trail (saveState and its draw): five shorts a frame, one frame for each of
        // saveState's seven steps; -1 marks a frame not drawn.
        animData = new short[5 * 7];
        java.util.Arrays.fill(animData, (short) -1);
    }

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
                if (collisionSampler.getAnimCount() > 16) {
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
            renderSprite();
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
        // The record is the kind and key that readActorDef reads.
        return 3;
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
        // Random starting delay between 90 and 120.
        this.timers[3] = GameEngine.randomRange(90, 120);
        return 9;
    }

    // The player at the start of a run: full health, movement stopped, and startState queued.
    void reset(int startState) {
        initStats();
        stopAll();
        queueState(startState);
    }

    // Names Game.java calls these by

    /** The player draw of paint's bit 9; GameLevel.16 render calls resetState(0, 0) at the same step. */
    void draw(int x, int y) { resetState(x, y); }

    /** The current sequence has played to its end. */
    boolean isAnimationDone() { return sprite.isFinished(); }

    // Draw and exit phases of the death and boss-entry states: the empty per-phase helpers.
    static void drawDeath(Actor actor) { idleUpdate(actor); }
    static void exitDeath(Actor actor) { idleUpdateB(actor); }
    static void drawEntry(Actor actor) { idleUpdate(actor); }
    static void endEntry(Actor actor) { idleUpdateB(actor); }

    // Update phase of the cinematic-hold state (finalboss state 1), as updateCommonState.
    void updateLeap(Actor actor) { stopActor(actor); }

    // The player's per-frame refill of the energy meter emptied by the quake move.
    void preUpdate() { updateProgress(); }

    // Kind 37 drop (state 8) started away from state 9: reappear 390 px beside the player, a
    // screen above.
    void updateTouchInput2() { placeBesidePlayer(); }

    // Kind 37 drop (state 8): the held player's lift sequence 24 has ended, before the 1200 ms
    // hold in sequence 12. What the original did here is not in the pieces: no field or routine
    // of the pieces is left for this step.
    void updateProgress2() { }

    // Soldier (kinds 40-42) state 5: guard in place, then attack or walk.
    public void onChargeEvent(int event) { waitState(event); }

    // Kind 37 states. 0 idle (thanatorIdleState), 2 hit (thanatorHitState) and 3 hurt
    // (thanatorHurtState) are written above; 1 is commonState; 6 is handleSwingState (called
    // from the table).
    public void thanatorDeathState(int phase) { handleEntryState(phase); }
    public void thanatorWalkState(int phase) { handleStrikeState(phase); }
    public void thanatorJumpState(int phase) { handleChargeState2(phase); }
    public void thanatorGrabState(int phase) { handleAlertState2(phase); }
    public void thanatorRetreatState(int phase) { handleStunState2(phase); }
    public void thanatorRecoverState(int phase) { handleGuardState2(phase); }

    // Kind 37's enter call in onStateChange goes to its state table.
    public void updateThanatorState(int phase) { runThanatorState(phase); }

    // Kind 48's part of updateSpecial (run for each actor as startLevel sets up a mode-1 level,
    // as kind 57's resetOnSpawn): its start values, sequence 0 and its timeline at step 0.
    void updateStepper() { resetPosition(); }

    // Player hanging after the turn (sequence 27), neither up nor down pressed. The step it took
    // is not in the pieces.
    void tryLaneSwitch() { }

    // Soldier wait (updateStanding): it walks its patrol while the player is away from it, and
    // attacks once the player is near or inside its patrol box.
    boolean isAttacking() { return isFarFromPlayer(); }

    // Bumper (kind 22) state 0 update: back to its idle sequence, and bounce a player landing on it.
    void advanceMove() { updateMarch(); }

    // Map collision after the move.
    static void checkCollisions(Actor actor) { GameLevel.resolveCollision(actor); }

    // Draw and exit phases of the dying state.
    static void drawDying(Actor actor) { idleUpdate(actor); }
    static void endDying(Actor actor) { idleUpdateB(actor); }

    // The player's effect layer (effectSprite, on sprite set 13): nothing shows until a sequence
    // is set on it.
    static void initEffects(Actor actor) {
        effectSprite.setSequence(-1, -1);
    }

    // Drawn at the actor's screen position, under the actor's own sprite.
    static void drawEffects(Actor actor) {
        if (effectSprite != null && effectSprite.getSequence() != -1) {
            effectSprite.advance(GameEngine.frameTime);
            effectSprite.setPosition(GameEngine.fromFixed(actor.posX) - SoundChannelManager.getLayerX(3),
                    GameEngine.fromFixed(actor.posY) - SoundChannelManager.getLayerY(3));
            effectSprite.paint();
        }
    }

    // Viperwolf state 8, after the bite (state 7): it leaps back off the player, as in its hurt
    // jump, and waits again (state 5) once it has landed.
    public void onEnterRecover(int i) {
        if (i == 0) {
            stopAll();
            sprite.setSequence(10, 1);
            setVelocity(facing == 1 ? angleDownRight : angleDownLeft, leapSpeed);
        }
        if (i == 1 && hasFlag(1)) {
            stopAll();
            queueState(5);
        }
    }

    // Viperwolf state 9, landed from a leap that missed the player (state 6): it stands for one
    // idle sequence, then runs at the player again (state 11, which turns it round first).
    public void onEnterFall(int i) {
        if (i == 0) {
            stopAll();
            setFlag2(0);
            sprite.setSequence(0, 1);
        }
        if (i == 1 && sprite.isFinished()) {
            queueState(11);
        }
    }

    // Carrying (Actor.12 updateCarry): a filled tile just past the left (side < 0) or right edge of
    // the actor's box, on any row the box spans, blocks the move that way.
    boolean isWallBeside(int side) {
        runStateUpdate(this);
        int column = GameLevel.toColumn(side < 0 ? boundLeft - 1 : boundRight);
        for (int row = GameLevel.toRow(boundTop); row <= GameLevel.toRow(boundBottom - 1); row++) {
            if (GameLevel.tileTypes[GameLevel.tileIndexAt(column, row)] != -1) {
                return true;
            }
        }
        return false;
    }

    // Members the game's pieces use (helper 5)

    /** Draws every live actor except the given one (the player, drawn on its own). */
    static void drawActors(Actor except) {
        for (int i = 0; i < actorCount; i++) {
            Actor actor = actorList[i];
            if (actor != except && actor.kind != -1) {
                actor.updateKind();
            }
        }
    }

    /** The per-kind draw (flags2 bit 23 hides the actor). */
    void updateKind() { draw(); }

    // The attack state's update of the enter/update/exit triple (clearFlags, stopActor, clearFlagsOnRelease).
    void updateAttack(Actor a) { stopActor(a); }

    // Trap (kind 8) state 6: plays sequence 2, frees the player (flag 6) and runs the trap timers.
    void onRetreatEvent(int event) { trapFireState(event); }

    // Player state 0 per frame: ground movement, standing on a node or on the floor.
    void updateGrounded() { updateWallGrab(); }

    // Player state 4 per frame: sequence 52 once flag 1 is set, then after 1000 ms the respawn state 34.
    void updateAlign() { updatePlayerDeath(); }

    // Set-up step of the player's state with sequence 48, between steerTowardTarget and the
    // effect: no lane data or other field of that step exists in the pieces.
    void initLane() { }

    // Names the game calls these by
    /** Recomputes the actor's bounds (boundLeft ... boundBottom) at its current position. */
    static void refreshBounds(Actor actor) { runStateUpdate(actor); }
    /** Drops the held key and touch of the actor's controls. */
    void resetInput() { resetTouch(); }

    /** The player is in one of its death states (3 stateDeath, 51 handleDeathSequence). */
    boolean hasDead() {
        return state == 3 || state == 51;
    }

    /** No actor state drains: the upward scroll keeps its own speed. */
    boolean isDraining() { return false; }
}
