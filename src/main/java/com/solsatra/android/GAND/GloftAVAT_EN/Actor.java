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
				GameLevel.coinCount++;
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
		int count = GameLevel.collectCellData(GameLevel.tileGrid, bl, bt, bl, bt, GameLevel.tileData);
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
    int readSimpleEntity(byte[] data, int offset) { return readScriptedSprite(data, offset); }
    int readTypedEntity(byte[] data, int offset) { return readScriptedEffect(data, offset); }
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
    void updateFinalPhase() { startDeath(); }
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
    void destroy() { health = 0; queueState(4); }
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
    void initStats() { health = initialHealth; }
}
