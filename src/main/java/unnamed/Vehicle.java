package unnamed;

/**
 * Player car controller: steering and throttle modes, speed integration,
 * sliding, collision against the terrain and the traffic agents, and the
 * ground-following tilt of the car body.
 */
public final class Vehicle {
	/** Orientation basis of the collision probe (right / up / forward), rebuilt by {@code probeTrack}. */
	public Vector3[] basis = new Vector3[3];
	/** Probe point at the predicted position, rebuilt by {@code probeTrack}. */
	public Vector3 probePos = new Vector3();
	/** Probe point at the current position, rebuilt by {@code probeTrack}. */
	public Vector3 prevProbePos = new Vector3();
	/** Scratch contact normal written by the collision routines. */
	private Vector3 hitNormal = new Vector3();
	/** Per-probe contact normals from the terrain collision tests. */
	private Vector3[] contactVecs = new Vector3[13];
	/** Per-call view of {@code contactVecs} (entries are null when no normal is wanted). */
	private Vector3[] contactScratch = new Vector3[13];
	/** Terrain heights under the four wheels, filled by {@code sampleGround}. */
	public int[] probeHeights = new int[4];
	private TaxiGame owner;
	private UnitMap world;

	public int difficulty;

	public Vector3 carPos = new Vector3();

	public Vector3 carDir = new Vector3();

	public int heading;
	/** Eased front/back tilt of the car body. */
	public int bodyPitch;
	/** Eased side tilt of the car body. */
	public int bodyRoll;
	/** Raw front/back terrain tilt sampled by {@code updateTilt}. */
	public int frontAngle;
	/** Raw side terrain tilt sampled by {@code updateTilt}. */
	public int sideAngle;

	/** Position the vehicle moves to this frame if nothing blocks it. */
	private Vector3 nextPos = new Vector3();
	/** Forward direction the vehicle turns to this frame if nothing blocks it. */
	private Vector3 visualDir = new Vector3();
	/** Heading the vehicle turns to this frame if nothing blocks it. */
	private int visualHeading;

	/** Current steering input: 0 none, -1/1 turn, -2/2 drift turn. */
	private int driftState;
	/** Current throttle mode. */
	private int mode;
	/** Throttle mode as requested, before it was remapped by {@code setMode}. */
	private int lastMode;
	/** Growth of the turn rate per frame. */
	private int turnAccel;
	/** Upper limit of the turn rate. */
	private int turnCap;
	/** Turn rate a new steering input starts with. */
	private int startTurnRate;
	/** Forward speed. */
	public int speed;
	/** Max forward speed. */
	public int maxSpeed;
	public int reverseLimit;
	private int accelStep;
	private int downshiftRate;
	/** Divisor of the per-frame speed drag. */
	private int dragDiv;
	/** Acceleration while boosting. */
	private int boostAccel;
	/** Speed a boost is capped at. */
	private int maxSpeedCap;
	private int modeTimer;
	private int boostTimer;
	/** Speed to restore once a wall scrape or turn ends. */
	private int peakSpeed;
	private int speedFactor;
	private int steerFactor;
	private int cooldownTimer;
	/** Set while the car is scraping along a wall this frame. */
	private boolean wallHit;
	public boolean sliding;
	/** Delay before a held drift turns into a slide. */
	private int slideDelay;
	private Vector3 slideStart = new Vector3();
	private Vector3 slideVel = new Vector3();
	/** Sideways speed along {@code slideVel}. */
	public int slideSpeed;

	/** Vertical speed; negative moves the car up. */
	private int skid;
	/** Bounce factor of collisions. */
	private int grip;
	private boolean bounced;

	/** Consecutive frames with a blocked move. */
	private int bumpCount;
	private Vector3 carHalfSize = new Vector3();
	private int carFlatRadius;
	private int carRadius;
	/** Current turn rate. */
	private int turnFactor;

	public Vehicle(TaxiGame owner, UnitMap world) {
		this.owner = owner;
		this.world = world;

		speed = 0;
		heading = 0;
		bodyPitch = 0;
		bodyRoll = 0;
		frontAngle = 0;
		sideAngle = 0;

		driftState = 0;

		mode = 0;
		wallHit = false;
		sliding = false;
		cooldownTimer = 0;

		boostAccel = 0;
		maxSpeedCap = 0;
		boostTimer = 0;
		bumpCount = 0;
		bounced = false;
		grip = 0x10000;

		difficulty = 0;

		maxSpeed = 4800;

		reverseLimit = -2000;
		accelStep = 24;
		downshiftRate = 80;
		dragDiv = 200;

		boostAccel = 72;
		maxSpeedCap = maxSpeed;

		speed = 0;

		turnAccel = 6400;
		turnCap = 2359296;
		startTurnRate = 16384;

		turnFactor = startTurnRate;

		peakSpeed = 0;

		speedFactor = 100;
		steerFactor = 25;

		setHeading(225 * 0x10000);

		// This replaces the handling values set above with those of car type 0.
		setDifficulty(0);

		slideVel.x = 0;
		slideVel.y = 0;
		slideVel.z = 0;
		slideSpeed = 0;

		skid = 0;

		carPos.x = 0;
		carPos.y = 0;
		carPos.z = 0;

		setCarPos(0x6 * 0x10000, 0x6 * 0x10000);

		for (int i = 0; i < 13; i++) {
			contactVecs[i] = new Vector3();
		}
		for (int i = 0; i < 3; i++) {
			basis[i] = new Vector3();
		}
	}

	/** Resets all per-session vehicle state, places the car at the start for the current game type and snaps the body tilt. */
	public final void reset() {
		driftState = 0;

		mode = 0;
		lastMode = 0;
		wallHit = false;
		sliding = false;
		cooldownTimer = 0;

		bumpCount = 0;
		bounced = false;

		speed = 0;
		peakSpeed = 0;
		modeTimer = 0;
		boostTimer = 0;

		slideVel.x = 0;
		slideVel.y = 0;
		slideVel.z = 0;
		slideSpeed = 0;

		skid = 0;
		if (owner.player.gameType == 2) {
			// The heading is set before the position because sampleGround uses its direction.
			setHeading(225 * 0x10000);

			setCarPos(0x38 * 0x10000, 0x29 * 0x10000);
		} else if (owner.player.gameType == 1) {

			setHeading(0xA << 16);

			setCarPos(17 * 0x10000, 3719168);
		} else {

			setHeading(190 * 0x10000);

			setCarPos(45 * 0x10000, 5136384);
		}
		updateTilt(true);
	}

	/**
	 * Applies a steering input: 0 none, -1/1 turn, -2/2 drift turn. A drift
	 * turn starts the slide countdown unless the car is already sliding.
	 */
	public final void steer(int input) {
		turnFactor = startTurnRate;

		driftState = input;

		// No drift turn at low speed.
		if (Math.abs(this.speed) <= 600) {
			if (driftState == -2)
				driftState = -1;
			else if (driftState == 2)
				driftState = 1;
		}

		if (sliding && driftState == -1)
			driftState = -2;
		else if (sliding && driftState == 1)
			driftState = 2;

		// Remember the speed reached before turning so it can be restored.
		if (driftState != 0) {
			int speed = this.speed;
			// peakSpeed is kept only with no throttle mode, and it is never above maxSpeed.
			if (mode != 0 || speed == 0) {
				peakSpeed = 0;
			} else if (speed > 0 && peakSpeed < speed) {
				peakSpeed = speed;
			} else if (speed < 0 && peakSpeed > speed) {
				peakSpeed = speed;
			}
			if (peakSpeed > maxSpeed)
				peakSpeed = maxSpeed;
		}

		// A drift turn waits out slideDelay as a plain turn. The heading at its start becomes the
		// slide direction.
		if ((driftState == -2 || driftState == 2) && !sliding) {
			if (driftState == -2) {
				driftState = -1;
			} else if (driftState == 2) {
				driftState = 1;
			}
			slideDelay = 350;
			slideStart.copyFrom(carDir);
		}
	}

	/**
	 * Starts a slide: the direction stored when the drift began becomes the
	 * slide direction and the forward speed is moved into {@code slideSpeed}.
	 */
	private void beginSlide() {
		if (sliding)
			return;
		sliding = true;
		// The forward speed becomes the slide speed, so the car keeps travelling on its old line
		// while it turns.
		slideVel.copyFrom(slideStart);
		slideSpeed = speed;
		speed = 0;
		cooldownTimer = 3000;
		owner.player.onProgressTick(0, 25);
		if (driftState == -1) {
			driftState = -2;
			return;
		}
		if (driftState == 1) {
			driftState = 2;
		}
	}

	/**
	 * Switches the throttle mode. A throttle against the current direction of
	 * travel becomes braking (5), a boost request (3) becomes throttle (1) and
	 * starts the boost timer when slow enough.
	 */
	public final void setMode(int engine) {
		int pick = engine;
		lastMode = pick;
		if (this.speed > 0 && pick == -1) {
			pick = 5;
		} else if (this.speed < 0 && pick == 1) {
			pick = 5;
		} else if (pick == 3) {
			pick = 1;
			// A boost starts only from 0 to 600 and only when none is running. Braking cancels
			// both boost and recovery.
			if (this.speed > 600 || this.speed < 0 || boostTimer > 0) {
			} else {
				boostTimer = 2000;
				owner.player.onProgressTick(1, 0);
			}
		} else if (pick == 6 && this.speed != 0) {
			owner.player.onProgressTick(3, 0);
		}
		mode = pick;
		modeTimer = 0;
		peakSpeed = 0;
		if (isBraking()) {
			boostTimer = 0;
			cooldownTimer = 0;
		}
	}

	/** True when the throttle mode is one of the braking modes (4, 5, 6). */
	public final boolean isBraking() {
		return (mode == 4 || mode == 5 || mode == 6);
	}

	/** Releases steering and throttle input. */
	public final void stop() {
		steer(0);
		setMode(0);
	}

	public final void setHeading(int carheading) {
		heading = carheading;
		// The heading is in 16.16 degrees, and the direction is (sin, 0, cos): 225° gives x = z ≈
		// -46341.
		carDir.x = Engine.sin(Engine.fixedMul(heading, 1144));
		carDir.y = 0;
		carDir.z = Engine.cos(Engine.fixedMul(heading, 1144));
		visualDir.copyFrom(carDir);
		visualHeading = heading;
	}

	public final int getCarZ() {
		return carPos.z;
	}

	public final int getCarX() {
		return carPos.x;
	}

	public final int getCarY() {
		return carPos.y;
	}

	public final void setCarPos(int z, int x) {
		carPos.x = x;
		carPos.z = z;
		// sampleGround reads nextPos and visualDir, so nextPos must hold the new position first.
		nextPos.copyFrom(carPos);
		carPos.y = sampleGround();
	}

	/** Releases the input and zeroes forward, sideways and vertical speed. */
	public final void clearSpeed() {
		stop();
		speed = 0;
		slideSpeed = 0;
		skid = 0;
	}

	/** Current speed in display units. */
	public final int getSpeedScale() {
		// Speed 4300 gives 4300 × 8 × 50 × 146600 / 65536 >> 16 = 58.
		int magnitude = Math.abs(speed);
		if (sliding)
			magnitude += Math.abs(slideSpeed);
		magnitude = magnitude << 3;
		magnitude = 50 * magnitude;
		magnitude = Engine.fixedMul(magnitude, 146600);
		return magnitude >> 16;
	}

	/** Max speed in the same display units as {@code getSpeedScale()}. */
	public final int getMaxSpeedScale() {
		int magnitude = this.maxSpeed;
		magnitude = magnitude << 3;
		magnitude = 50 * magnitude;
		magnitude = Engine.fixedMul(magnitude, 146600);
		return magnitude >> 16;
	}

	/** True when any of forward, sideways or vertical speed is non-zero. */
	public final boolean isMoving() {
		return (this.speed != 0 || this.slideSpeed != 0 || skid != 0);
	}

	/** True when the car is less than 4096 units above the ground. */
	private boolean isOnGround() {
		int dy = sampleGround();
		return (this.carPos.y - dy < 4096);
	}

	/**
	 * Predicts this frame's heading, speed and position from the committed
	 * state; {@code finishStep} then checks and commits them.
	 */
	public final void resync() {
		// The order matters: updateSkid samples the ground at the nextPos that resolveCollision
		// settled.
		nextPos.copyFrom(carPos);
		visualDir.copyFrom(carDir);
		visualHeading = heading;
		updateVisual(20);
		updateSpeed(20);
		resolveCollision();

		updateSkid();
	}

	/** Checks the predicted move against the traffic, commits it and updates the body tilt. */
	public final void finishStep() {

		resolveBump();

		// The tilt reads carPos and carDir, so it must run after resolveBump has committed the
		// move.
		updateTilt(false);
	}

	/** Loads the handling values of the given car type. */
	public final void setDifficulty(int dif) {
		difficulty = dif;
		switch (dif) {
		case 0:
			maxSpeed = 4300;
			reverseLimit = -2000;
			accelStep = 24;
			downshiftRate = 80;
			dragDiv = 200;
			boostAccel = 72;
			maxSpeedCap = maxSpeed;
			turnAccel = 6400;
			turnCap = 2359296;
			speedFactor = 100;
			steerFactor = 25;
			grip = 0x10000;
			break;
		case 1:
			maxSpeed = 4700;
			reverseLimit = -2000;
			accelStep = 26;
			downshiftRate = 85;
			dragDiv = 200;
			boostAccel = 72;
			maxSpeedCap = maxSpeed;
			turnAccel = 5000;
			turnCap = 1966080;
			speedFactor = 90;
			steerFactor = 23;
			grip = 81920;
			break;
		case 2:
			maxSpeed = 3800;
			reverseLimit = -2000;
			accelStep = 23;
			downshiftRate = 80;
			dragDiv = 185;
			boostAccel = 70;
			maxSpeedCap = maxSpeed;
			turnAccel = 7500;
			turnCap = 2621440;
			speedFactor = 110;
			steerFactor = 28;
			grip = 81920;
			break;
		case 3:
			maxSpeed = 3700;
			reverseLimit = -2000;
			accelStep = 22;
			downshiftRate = 80;
			dragDiv = 190;
			boostAccel = 70;
			maxSpeedCap = maxSpeed;
			turnAccel = 5500;
			turnCap = 1966080;
			speedFactor = 90;
			steerFactor = 23;
			grip = 49152;
			break;
		default:
			break;
		}
		// Reach of the car's box in the traffic collision test.
		carHalfSize.set(10993, 0, 4063);
		carFlatRadius = carHalfSize.length();
		carHalfSize.set(10993, 2490, 4063);
		carRadius = carHalfSize.length();

	}

	/**
	 * Turns the predicted heading by the current steering input; the turn is
	 * undone and the car pushed back if a corner would hit a wall.
	 */
	private void updateVisual(int ei) {

		if (driftState == 0) {
			visualHeading = heading;
			visualDir.x = carDir.x;
			visualDir.y = 0;
			visualDir.z = carDir.z;
			// steering let go: a drift turn's slide countdown ends with it
			slideDelay = 0;

			return;
		}

		if (slideDelay > 0) {
			slideDelay -= ei;
			if (slideDelay <= 0) {
				beginSlide();
			}
		}

		int turnPositive = (driftState == 1 || driftState == 2) ? 1 : 0;
		int moveSpeed = this.speed;
		if (sliding)
			moveSpeed += slideSpeed;

		// The turn rate starts at startTurnRate on each steer() call and grows by turnAccel every
		// call, up to the limit below.
		turnFactor += turnAccel;
		int maxTurn = 0;

		if (driftState == 1 || driftState == -1) {

			// The plain-turn limit peaks at 0.6 × maxSpeed. With maxSpeed 4300 and steerFactor 25,
			// speed 2580 allows 193500 (about 2.95° per call), and full speed allows 107500 (about
			// 1.64°). A drift turn allows speedFactor × speed: 430000, about 6.6°.
			maxTurn = steerFactor * ((6 * moveSpeed) - 5 * moveSpeed * moveSpeed / maxSpeed);

		} else {
			maxTurn = speedFactor * moveSpeed;
		}

		if (maxTurn < 0) {
			maxTurn = -maxTurn;
		}
		if (maxTurn > turnCap) {
			maxTurn = turnCap;
		}

		if (turnFactor > maxTurn)
			turnFactor = maxTurn;

		{

			visualHeading = this.heading;
			// Reversing swaps the turn direction, so the steering still matches the wheel.
			if (moveSpeed < 0)
				turnPositive = turnPositive != 0 ? 0 : 1;
			if (turnPositive != 0) {

				visualHeading += turnFactor;

			} else {
				visualHeading -= turnFactor;

			}

			while (visualHeading >= 360 * 0x10000) {
				visualHeading -= 360 * 0x10000;
			}
			while (visualHeading < 0) {
				visualHeading += 360 * 0x10000;
			}
			visualDir.x = Engine.sin(Engine.fixedMul(visualHeading, 1144));
			visualDir.y = 0;
			visualDir.z = Engine.cos(Engine.fixedMul(visualHeading, 1144));

			// If a corner would swing into a wall, the turn is cancelled and the car is shifted
			// 1024 units opposite the contact normal.
			if (checkCorners(visualDir.x, visualDir.z, hitNormal)) {
				visualHeading = this.heading;
				visualDir.x = carDir.x;
				visualDir.y = 0;
				visualDir.z = carDir.z;
				carPos.x += Engine.fixedMul(hitNormal.x, -1024);
				carPos.z += Engine.fixedMul(hitNormal.z, -1024);
			}
		}

	}

	/**
	 * Updates the throttle timers, picks the effective throttle mode, and
	 * integrates the forward and sideways speed with their limits.
	 */
	private void updateSpeed(int ei) {

		// Braking from setMode (5) held at a standstill for 500 of ei time (25 calls at ei 20)
		// switches to the requested mode. Holding reverse after a stop therefore starts reversing.
		if (mode == 5) {
			if (this.speed == 0 && this.slideSpeed == 0) {
				modeTimer += ei;
				if (modeTimer >= 500) {
					mode = lastMode;
					modeTimer = 0;
				}
			}
		}

		if (boostTimer > 0) {
			boostTimer -= ei;
			if (boostTimer <= 0 && mode == 3)
				mode = 1;
		}

		int target = this.mode;

		int acceleration = 0;

		cooldownTimer -= ei;

		// Without boost, a speed drop below peakSpeed is made up again.
		boolean boostGate = mode == 3 || boostTimer > 0;

		// While cooldownTimer runs (3000 after a slide starts), lost speed is recovered at 1.5 ×
		// accelStep. Coasting straight, or along a wall, recovers it at accelStep. A drift turn
		// recovers it at 1.5 ×.
		if (!boostGate || isBraking()) {
			if (cooldownTimer > 0) {
				if (this.speed >= 0 && peakSpeed > this.speed)
					target = 2;
				else if (this.speed <= 0 && peakSpeed < this.speed)
					target = -2;
			} else if ((driftState == 0 && mode == 0) || (mode == 0 && wallHit)) {
				if (this.speed >= 0 && peakSpeed > this.speed)
					target = 1;
				else if (this.speed <= 0 && peakSpeed < this.speed)
					target = -1;
			} else if (driftState == -2 || driftState == 2) {
				if (this.speed >= 0 && peakSpeed > this.speed)
					target = 2;
				else if (this.speed <= 0 && peakSpeed < this.speed)
					target = -2;
			}
		} else {
			target = 3;
		}

		int prevSpeed = this.speed;
		// Drag toward standstill, stronger while scraping a wall.
		int drag = -this.speed / dragDiv;
		if (wallHit)
			drag = drag * 3 >> 1;
		if (target == -1) {
			acceleration = -(accelStep);
		} else if (target == 1) {
			if (this.speed <= maxSpeed) {
				acceleration = accelStep;
			}
		} else if (target == -2) {
			acceleration = -(accelStep * 3 >> 1);
		} else if (target == 0) {

			if (!wallHit) {
				if (driftState == 0 && this.speed <= maxSpeed) {
					drag = 0;
				} else if (this.speed > maxSpeed && drag == 0) {
					drag = 1;
				}
			}
		} else if (target == 2) {
			if (this.speed <= maxSpeed) {
				acceleration = accelStep * 3 >> 1;
			}
		} else if (target == 3) {
			acceleration = boostAccel;
		} else if (target == 5) {
			if (this.speed > 0) {
				acceleration = -(downshiftRate);
			} else {
				acceleration = downshiftRate;
			}
		} else if (target == 4) {
			if (this.speed > 0) {
				acceleration = -(downshiftRate);
			} else {
				acceleration = downshiftRate;
			}
		} else if (target == 6) {
			if (this.speed > 0) {
				acceleration = -((downshiftRate << 1));
			} else {
				acceleration = ((downshiftRate << 1));
			}
		}
		acceleration += drag;

		prevSpeed = this.speed;

		this.speed += acceleration;
		// Braking and coasting stop at zero and never cross it. Reverse and forward are clipped
		// only while the speed is still moving past the limit.
		if (target == 0 || target == 5 || target == 4 || target == 6) {
			if (prevSpeed >= 0 && this.speed < 0 || prevSpeed <= 0 && this.speed > 0)
				this.speed = 0;
		} else if (target == -1 || target == -2) {
			if (this.speed < reverseLimit && this.speed <= prevSpeed)
				this.speed = reverseLimit;
		} else if (target == 1 || target == 2) {

			if (this.speed > maxSpeed && this.speed >= prevSpeed)
				this.speed = maxSpeed;
		} else if (target == 3) {
			if (this.speed >= maxSpeedCap) {
				this.speed = maxSpeedCap;
				boostTimer = 0;
			}
		}

		// When recovery replaced the requested mode, a speed that overshoots peakSpeed is clipped
		// to it, and the recovery ends.
		if (target != mode && target != 3) {
			if (this.speed > 0 && peakSpeed < this.speed && this.speed >= prevSpeed) {
				this.speed = peakSpeed;
				peakSpeed = 0;
			} else if (this.speed < 0 && peakSpeed > this.speed
					&& this.speed <= prevSpeed) {
				this.speed = peakSpeed;
				peakSpeed = 0;
			}
		}
		// The slide decays by slideSpeed/dragDiv, doubled while drifting, plus 2 × accelStep/3.
		// slideSpeed 4000, dragDiv 200 and accelStep 24 give -56. The decay is at least 10 per
		// call, and the slide never changes sign.
		acceleration = -this.slideSpeed / dragDiv;
		if (driftState == -2 || driftState == 2 || sliding) {
			acceleration = acceleration << 1;
			if (this.slideSpeed > 0) {
				acceleration = acceleration - (accelStep << 1) / 3;
			} else if (this.slideSpeed < 0) {
				acceleration = acceleration + (accelStep << 1) / 3;
			}
		}

		if (this.slideSpeed > 0 && acceleration > -10)
			acceleration = -10;
		else if (this.slideSpeed < 0 && acceleration < 10)
			acceleration = 10;

		prevSpeed = this.slideSpeed;

		this.slideSpeed += acceleration;
		if (prevSpeed >= 0 && this.slideSpeed < 0 || prevSpeed <= 0 && this.slideSpeed > 0)
			this.slideSpeed = 0;

		if (this.slideSpeed == 0 && sliding) {
			sliding = false;
		}
	}

	/**
	 * Vertical motion: falls with gravity while above the ground, lands on the
	 * ground, and reports a jump once the car is high enough at speed.
	 */
	private void updateSkid() {

		nextPos.y = carPos.y;
		int groundY = sampleGround();
		int dy = groundY - carPos.y;
		int prevSkid = this.skid;
		if (dy < 0 || this.skid < 0) {
			// Positive skid falls: 80 more per call, capped at 52428.
			skid += 80;
			if (skid > 2621440 * 2 / 100)
				skid = 2621440 * 2 / 100;
			nextPos.y = carPos.y - skid;
			if (nextPos.y < groundY) {

				nextPos.y = groundY;

				bounced = false;
				if (prevSkid > 0)
					skid = prevSkid;
				else
					skid = 0;
			}
		} else {
			bounced = false;
			skid = 0;
			nextPos.y = groundY;
		}
		// Ground above the car is climbed at no more than 2000 or half the speed per call. Speed
		// 3000 allows 1500, and a stopped car does not climb.
		if (dy > 2000)
			dy = 2000;
		int speed2 = Math.abs(this.speed >> 1);
		if (dy > speed2)
			dy = speed2;
		if (dy > 0 && skid > -dy)
			skid = -dy;

		// A jump is reported once: at speed above 2400 and more than 6000 above the ground. It can
		// be reported again only after bounced is cleared by landing.
		if (bounced == false && this.speed > 2400
				&& carPos.y - groundY > 6000) {
			bounced = true;
			owner.player.onProgressTick(4, 25);
		}
	}

	/**
	 * Checks the predicted position against the traffic agents. On contact the
	 * car bounces off and keeps its old position and heading; otherwise the
	 * predicted position and heading are committed.
	 */
	private void resolveBump() {
		boolean bumped = false;
		Vector3 bumpNormal = new Vector3();
		int test;
		if ((test = probeTrack(nextPos.x, nextPos.z, bumpNormal)) != 0
				&& (bumpNormal.x != 0 || bumpNormal.z != 0)) {
			bumped = true;
			// swap x and z
			bumpNormal.x = bumpNormal.x ^ bumpNormal.z;
			bumpNormal.z = bumpNormal.z ^ bumpNormal.x;
			bumpNormal.x = bumpNormal.x ^ bumpNormal.z;
			bumpNormal.normalize();
		}
		if (bumped) {

			bumpCount += 1;
			owner.player.endCombo(true);
			bounced = true;
			// The bounce is an eighth of the larger speed times grip. Speed 4000 with grip 0x10000
			// gives slideSpeed 500 and skid -1000, a hop.
			int box = Math.max(Math.abs(this.speed), Math.abs(this.slideSpeed));
			if (bumpNormal.y != 0) {
				skid = -Math.abs(skid >> 1);
				if (skid > -1000) {
					skid = -1000;
				}
				if (skid < -2000) {
					skid = -2000;
				}
			} else {
				slideSpeed = Engine.fixedMul(Math.abs(box) / 8, grip);
				skid = -Math.abs(slideSpeed << 1);
				bumpNormal.y = 0;
				bumpNormal.normalize();
				slideVel.copyFrom(bumpNormal);

				int collide = Vector3.dot(bumpNormal, carDir);
				if (this.speed < 0)
					collide = -collide;

				// -53683 is about -0.82 in 16.16. Anything less head-on than that, for the first
				// two consecutive bumps, only bounces sideways harder, ×1.5.
				if (collide > -53683 && bumpCount <= 2) {
					// glancing hit: bounce sideways
					slideSpeed = slideSpeed * 3 >> 1;
				} else {
					// A head-on hit keeps peakSpeed and scales speed by 1 - grip/2: half at grip
					// 0x10000, 0.625 at 49152. A kind-3 hit, or the fourth consecutive bump, stops
					// the car dead.
					if (test != 2 && bumpCount <= 3) {
						if (peakSpeed < this.speed) {
							peakSpeed = this.speed;
						}
						this.speed = Engine.fixedMul(this.speed,
								65536 - (grip >> 1));
					} else {
						this.speed = 0;
						peakSpeed = 0;
					}
					sliding = false;
					cooldownTimer = 0;
					boostTimer = 0;
					triggerFeedback();
				}

			}

			// A bumped frame discards the predicted heading and position, so the car stays where
			// it was.
			visualHeading = heading;

			visualDir.x = carDir.x;
			visualDir.y = 0;
			visualDir.z = carDir.z;

			nextPos.x = carPos.x;
			nextPos.y = carPos.y;
			nextPos.z = carPos.z;

		} else {

			bumpCount = 0;

			heading = visualHeading;

			carDir.x = visualDir.x;
			carDir.y = 0;
			carDir.z = visualDir.z;

			carPos.x = nextPos.x;
			carPos.y = nextPos.y;
			carPos.z = nextPos.z;
		}
	}

	private void triggerFeedback() {
		if (GameScreen.isVibrationEnabled()) {
			if (this.slideSpeed > 400) {
				GameScreen.vibrate(500);
			}
		}
	}

	/**
	 * Near-miss tracking for an agent the car did not hit: flags it while close
	 * and reports a pass once it is left behind. Returns true when a pass was
	 * reported.
	 */
	private boolean checkObstacle(MapAgent agent, int distSq, int reach) {

		if (distSq < 0) {
			agent.clearFlag(0x10);
			return false;
		}

		switch (agent.type) {
		case 4: {
			int dx = Math.abs(agent.pos.x - nextPos.z);
			int dz = Math.abs(agent.pos.z - nextPos.x);

			int range;
			if (distSq < Engine.fixedMul(range = ((agent.radius * 3) >> 1) + reach, range)
					&& dx < range && dz < range) {
				if (Math.abs(this.speed) > 0x4b0)
					agent.setFlag(0x10);

			} else if (agent.hasFlag(0x20)) {
				// (radius + reach) << 1: the shift applies to the sum.
				if (distSq > Engine.fixedMul(range = agent.radius + reach << 1, range)) {
					agent.clearFlag(0x20);
					agent.clearFlag(0x10);
				}
			} else if (agent.hasFlag(0x10)) {

				agent.clearFlag(0x10);
				// The pass scores 25 or 50, depending on whether dot(side, carDir) is below 56756
				// (about 0.866).
				if (Math.abs(this.speed) > 0x4b0) {
					Vector3 side = new Vector3(agent.offsetY, 0, agent.offsetX);
					if (Vector3.dot(side, carDir) < 56756) {
						owner.player.onProgressTick(2, 25);
					} else {
						owner.player.onProgressTick(2, 50);
					}
					return true;
				}
			}

			break;
		}
		default:
			break;
		}
		return false;
	}

	/**
	 * Tests the car at the given position against the awake traffic agents and
	 * pushes each hit agent away. Returns 0 for no contact, 2 for a hit on a
	 * kind-3 agent and 1 for any other hit; {@code normal} receives the summed
	 * contact normal.
	 */
	private int probeTrack(int x, int z, Vector3 normal) {
		int contact = 0;
		// Agent positions keep the car's z in x and its x in z, so the probe is built swapped.
		// resolveBump swaps the normal back. 2490 lifts the probe to the middle of the car's box
		// height.
		probePos.set(z, nextPos.y + 2490, x);
		prevProbePos.set(carPos.z, carPos.y + 2490, carPos.x);
		basis[0].set(0x10000, 0, 0);
		basis[1].set(0, 0x10000, 0);
		basis[2].set(0, 0, 0x10000);
		// fixedMul by 1144 turns 16.16 degrees into 16.16 radians: 65536 (1 degree) gives 1144,
		// about 0.01746.
		int angle = Engine.fixedMul(360 * 0x10000 - this.visualHeading, 1144);
		basis[0].set(Engine.cos(angle), 0, -Engine.sin(angle));
		basis[2].set(Engine.sin(angle), 0, Engine.cos(angle));
		if (normal != null)
			normal.set(0, 0, 0);
		Vector3 offset = new Vector3();
		for (MapAgent agent = world.getAwakeHead(); agent != null; agent = world
				.getNext(agent)) {
			if (agent.kind != 0) {
				int dx = Math.abs(agent.pos.x - probePos.x);
				int dz = Math.abs(agent.pos.z - probePos.z);
				int boxReach = agent.flatRadius + carFlatRadius;
				offset.difference(prevProbePos, agent.anchor);
				int prevDistSq = offset.lengthSquared();
				offset.difference(probePos, agent.pos);
				int distSq = offset.lengthSquared();

				int range;
				// Once a bump has happened (bumpCount > 0), an agent that is getting farther away
				// no longer counts as a hit, so the car can back out of contact. The dx/dz
				// box-reach test skips boxOverlap for agents that are clearly apart.
				if (distSq <= Engine.fixedMul(range = agent.radius + carRadius, range)
						&& (prevDistSq >= distSq || bumpCount <= 0)
						&& dx <= boxReach && dz <= boxReach) {
					if (GameLogic.boxOverlap(agent.scratch,
							agent.pos, agent.heading, carHalfSize,
							probePos, heading)) {

						if (agent.kind == 3) {
							contact = 2;
						} else {
							contact = 1;
						}

						int prevHeight = prevProbePos.y - agent.anchor.y;
						int height = probePos.y - agent.pos.y;
						int top = 2490 + (agent.size >> 1);

						// coming down onto the agent from above pushes upward
						if (((prevHeight > top && height < top)
								|| (probePos.y > agent.pos.y && prevProbePos.y > probePos.y))
								&& !isOnGround()) {
							offset.y = 65536;
						} else {
							offset.y = 0;
						}
						// Kinds 1 and 4 are knocked away but add nothing to the normal. A hit on
						// them alone leaves the normal zero, so resolveBump does not block the
						// car.
						if (normal != null && agent.kind != 1 && agent.kind != 4) {
							offset.normalize();
							normal.subtract(offset);
						}

						// push is the largest of twice the forward speed, twice the sideways
						// speed, the agent's speed and 2000, scaled by 1.5 - grip/2. For speed
						// 3000 with grip 0x10000, that is 6000 × 1.0 = 6000.
						int push = Engine.fixedMul(
								Math.max(
										Math.max(
												Math.max(
														Math.abs(this.speed << 1),
														Math.abs(this.slideSpeed << 1)),
												Math.abs(agent.speed)),
										2000),
								98304 - (grip >> 1));

						// A push lined up with the car's heading (|dot| above 50000, about 0.76)
						// is halved, unless the car is sliding on a line that does not match it.
						if (Math.abs(Vector3.dot(offset, this.carDir)) > 50000
								&& (this.slideSpeed == 0
										|| Math.abs(Vector3.dot(offset, slideVel)) > 50000)) {
							push = push >> 1;
						}

						// The lift is 3/16 of the push, upward. Push 6000 gives -1125, never
						// beyond -2800. A landing contact gives no lift. A lift of zero becomes
						// -600, so a pushed agent always rises.
						int lift = -(push * 3 >> 4);

						if (agent.kind == 2)
							lift = Engine.fixedMul(lift, agent.knockScale);

						if (lift < -2800) {
							lift = -2800;
						}

						if (offset.y != 0) {
							lift = 0;
							offset.y = 0;
						} else if (lift == 0) {
							lift = -600;
						}

						offset.normalize();
						offset.x = -offset.x;
						offset.z = -offset.z;

						agent.knockBack(null, offset, push + accelStep, lift, false);
					} else {
						checkObstacle(agent, distSq, carRadius);
					}
				} else {
					checkObstacle(agent, distSq, carRadius);
				}
			}
		}
		if (normal != null) {
			normal.normalize();
		}
		return contact;
	}

	/**
	 * Terrain wall test for a move to (x, z) with probes along the car's body:
	 * only the front when {@code noSlide} is set, all 13 otherwise.
	 * {@code normal}, if given, receives the averaged contact normal.
	 */
	private boolean checkCollision(int x, int z, Vector3 normal, boolean noSlide) {
		// A positive speed moves the car along -carDir (see resolveCollision). With only the front
		// probes in use, the reach is negated so those probes sit at the end the car is moving
		// toward.
		int reach = 10993;
		if (speed > 0 && noSlide)
			reach = -10993;
		int fwdX = Engine.fixedMul(carDir.x, reach);
		int fwdZ = Engine.fixedMul(carDir.z, reach);
		int nextFwdX = Engine.fixedMul(visualDir.x, reach);
		int nextFwdZ = Engine.fixedMul(visualDir.z, reach);

		int frontX = carPos.x + fwdX;
		int frontZ = carPos.z + fwdZ;
		int nextFrontX = x + nextFwdX;
		int nextFrontZ = z + nextFwdZ;

		int sideX = Engine.fixedMul(-carDir.z, 4063);
		int sideZ = Engine.fixedMul(carDir.x, 4063);
		int nextSideX = Engine.fixedMul(-visualDir.z, 4063);
		int nextSideZ = Engine.fixedMul(visualDir.x, 4063);

		// How far the car is above the terrain under it, never negative. An airborne car can clear
		// walls that much higher. heightAt takes (z, x) in that order.
		int minfloor = carPos.y - world.map.heightAt(carPos.z, carPos.x);
		if (minfloor < 0) {
			minfloor = 0;
		}
		for (int i = 0; i < 13; i++) {
			if (normal != null) {
				contactScratch[i] = contactVecs[i];
			} else {
				contactScratch[i] = null;
			}
		}
		RoadMap roadMap = world.map;
		boolean fin1 = isBlocked(carPos.x, carPos.z, minfloor, x, z,
				roadMap, contactScratch[0]);

		int hit = (isBlocked(frontX, frontZ, minfloor, nextFrontX, nextFrontZ,
				roadMap, contactScratch[1]) || fin1) ? 1 : 0;

		hit = (isBlocked(frontX + sideX, frontZ + sideZ, minfloor, nextFrontX + nextSideX,
				nextFrontZ + nextSideZ, roadMap, contactScratch[2]) || hit != 0) ? 1 : 0;

		hit = (isBlocked(frontX - sideX, frontZ - sideZ, minfloor, nextFrontX - nextSideX,
				nextFrontZ - nextSideZ, roadMap, contactScratch[3]) || hit != 0) ? 1 : 0;

		if (!noSlide) {
			int rearX = carPos.x - fwdX;
			int rearZ = carPos.z - fwdZ;
			int nextRearX = x - nextFwdX;
			int nextRearZ = z - nextFwdZ;

			hit = (isBlocked(rearX, rearZ, minfloor, nextRearX, nextRearZ,
					roadMap, contactScratch[4]) || hit != 0) ? 1 : 0;
			hit = (isBlocked(rearX + sideX, rearZ + sideZ, minfloor, nextRearX + nextSideX,
					nextRearZ + nextSideZ, roadMap, contactScratch[5]) || hit != 0) ? 1 : 0;
			hit = (isBlocked(rearX - sideX, rearZ - sideZ, minfloor, nextRearX - nextSideX,
					nextRearZ - nextSideZ, roadMap, contactScratch[6]) || hit != 0) ? 1 : 0;

			int leftX = carPos.x + sideX;
			int leftZ = carPos.z + sideZ;
			int nextLeftX = x + nextSideX;
			int nextLeftZ = z + nextSideZ;
			int halfFwdX = nextFwdX >> 1;
			int halfFwdZ = nextFwdZ >> 1;

			hit = (isBlocked(leftX, leftZ, minfloor, nextLeftX, nextLeftZ,
					roadMap, contactScratch[7]) || hit != 0) ? 1 : 0;
			hit = (isBlocked(leftX + fwdX, leftZ + fwdZ, minfloor, nextLeftX + halfFwdX,
					nextLeftZ + halfFwdZ, roadMap, contactScratch[8]) || hit != 0) ? 1 : 0;
			hit = (isBlocked(leftX - fwdX, leftZ - fwdZ, minfloor, nextLeftX - halfFwdX,
					nextLeftZ - halfFwdZ, roadMap, contactScratch[9]) || hit != 0) ? 1 : 0;

			int rightX = carPos.x - sideX;
			int rightZ = carPos.z - sideZ;
			int nextRightX = x - nextSideX;
			int nextRightZ = z - nextSideZ;

			hit = (isBlocked(rightX, rightZ, minfloor, nextRightX, nextRightZ,
					roadMap, contactScratch[10]) || hit != 0) ? 1 : 0;
			hit = (isBlocked(rightX + fwdX, rightZ + fwdZ, minfloor, nextRightX + halfFwdX,
					nextRightZ + halfFwdZ, roadMap, contactScratch[11]) || hit != 0) ? 1 : 0;
			hit = (isBlocked(rightX - fwdX, rightZ - fwdZ, minfloor, nextRightX - halfFwdX,
					nextRightZ - halfFwdZ, roadMap, contactScratch[12]) || hit != 0) ? 1 : 0;
		}

		if (hit != 0) {
			if (normal != null) {
				normal.set(0, 0, 0);

				// Only probes 0 to 3 were written when noSlide is set. The unused entries must not
				// be summed.
				int count = noSlide ? 4 : 13;
				for (int i2 = 0; i2 < count; i2++) {
					normal.add(contactVecs[i2]);
				}
				normal.normalize();

				return true;
			} else
				return true;
		} else {
			return false;
		}
	}

	/**
	 * Terrain wall test of the four body corners when the car turns to the
	 * direction (dirX, dirZ) in place.
	 */
	private boolean checkCorners(int dirX, int dirZ, Vector3 normal) {
		int reach = 10993;
		int fwdX = Engine.fixedMul(carDir.x, reach);
		int fwdZ = Engine.fixedMul(carDir.z, reach);
		int sideX = Engine.fixedMul(-carDir.z, 4063);
		int sideZ = Engine.fixedMul(carDir.x, 4063);
		int nextFwdX = Engine.fixedMul(dirX, reach);
		int nextFwdZ = Engine.fixedMul(dirZ, reach);
		int nextSideX = Engine.fixedMul(-dirZ, 4063);
		int nextSideZ = Engine.fixedMul(dirX, 4063);
		int minfloor = carPos.y - world.map.heightAt(carPos.z, carPos.x);
		if (minfloor < 0) {
			minfloor = 0;
		}

		for (int i = 0; i < 4; i++) {
			if (normal != null) {
				contactScratch[i] = contactVecs[i];
			} else {
				contactScratch[i] = null;
			}
		}
		RoadMap roadMap = world.map;

		boolean fin1 = isBlocked(
				carPos.x + fwdX + sideX, carPos.z + fwdZ + sideZ,
				minfloor, carPos.x + nextFwdX + nextSideX,
				carPos.z + nextFwdZ + nextSideZ,
				roadMap, contactScratch[0]);
		int hit = (isBlocked(
				carPos.x + fwdX - sideX, carPos.z + fwdZ - sideZ,
				minfloor, carPos.x + nextFwdX - nextSideX,
				carPos.z + nextFwdZ - nextSideZ,
				roadMap, contactScratch[1]) || fin1) ? 1 : 0;

		hit = (isBlocked(
				carPos.x - fwdX + sideX, carPos.z - fwdZ + sideZ,
				minfloor, carPos.x - nextFwdX + nextSideX,
				carPos.z - nextFwdZ + nextSideZ,
				roadMap, contactScratch[2]) || hit != 0) ? 1 : 0;
		if ((hit = (isBlocked(
				carPos.x - fwdX - sideX, carPos.z - fwdZ - sideZ,
				minfloor, carPos.x - nextFwdX - nextSideX,
				carPos.z - nextFwdZ - nextSideZ,
				roadMap, contactScratch[3]) || hit != 0) ? 1 : 0) != 0) {
			if (normal != null) {
				normal.set(0, 0, 0);
				for (int i = 0; i < 4; i++) {
					normal.add(contactVecs[i]);
				}

				normal.normalize();
				return true;
			} else {
				return true;
			}
		} else {
			return false;
		}

	}

	/**
	 * True when the terrain at (toX, toZ) is more than 8192 units above the
	 * terrain at (fromX, fromZ) plus {@code clearance}. {@code normal}, if
	 * given, receives the normalised direction back from the wall.
	 */
	public static boolean isBlocked(int fromX, int fromZ, int clearance, int toX,
			int toZ, RoadMap roadMap, Vector3 normal) {
		int fromHeight = roadMap.heightAt(fromZ, fromX) + clearance;
		int toHeight;

		// Moving onto terrain more than 8192 above the start height plus clearance is a wall. The
		// normal's x and z are the whole-cell step from the start cell to the target cell, so it
		// points along the move. For example, from x 3.9 to x 4.1 in 16.16 gives x = 65536.
		if ((toHeight = roadMap.heightAt(toZ, toX)) - fromHeight > 8192) {
			if (normal != null) {
				normal.x = -((fromX >> 16) - (toX >> 16) << 16);
				normal.y = 0;
				normal.z = -((fromZ >> 16) - (toZ >> 16) << 16);
				if (normal.x == 0 && normal.z == 0) {

					// Both points lie in the same cell, so each axis takes ±65536 from the sign of
					// the raw difference. A difference of exactly zero gives -65536.
					if (fromX - toX < 0)
						normal.x = 65536;
					else
						normal.x = -65536;
					if (fromZ - toZ < 0)
						normal.z = 65536;
					else
						normal.z = -65536;
				}

				// diagonal: keep only the axis that is actually blocked
				if (normal.x != 0 && normal.z != 0) {
					// Each axis is retested alone, with no normal. If only the x move or only the
					// z move is blocked, that axis is kept; if both or neither are blocked, the
					// diagonal stays.
					boolean base = isBlocked(fromX, fromZ, clearance, toX, fromZ, roadMap, null);
					boolean miss = isBlocked(fromX, fromZ, clearance, fromX, toZ, roadMap, null);
					if (base && !miss) {
						normal.z = 0;
					} else if (!base && miss) {
						normal.x = 0;
					}
				}
				normal.normalize();

			}
			return true;
		} else {
			// A clear probe writes a zero normal, so summing every contactVecs entry in the
			// callers adds only the blocked probes.
			if (normal != null) {

				normal.x = 0;
				normal.y = 0;
				normal.z = 0;
			}
		}

		return false;
	}

	/**
	 * Moves the predicted position by the forward and sideways speed. A wall
	 * hit either slides the car along the wall on one axis or stops it and
	 * bounces it off.
	 */
	private void resolveCollision() {
		wallHit = false;
		if (this.speed == 0 && this.slideSpeed == 0) {
			nextPos.x = carPos.x;
			nextPos.z = carPos.z;
			return;
		}
		// Positive speed moves the car against visualDir. The sideways step runs against slideVel.
		int forwardStep = -this.speed;
		int sideStep = -this.slideSpeed;

		nextPos.x = carPos.x
				+ Engine.fixedMul(visualDir.x, forwardStep)
				+ Engine.fixedMul(slideVel.x, sideStep);
		nextPos.z = carPos.z
				+ Engine.fixedMul(visualDir.z, forwardStep)
				+ Engine.fixedMul(slideVel.z, sideStep);
		int anyHit = 0;
		int slideHit = 0;
		int noSlide = (sideStep == 0) ? 1 : 0;
		if (checkCollision(nextPos.x, nextPos.z, hitNormal, noSlide != 0)) {
			int headOn = Vector3.dot(hitNormal, visualDir);
			if (this.speed > 0) {
				headOn = -headOn;
			}
			if (anyHit == 0) {
				// 56756 is about 0.866 (cos 30°). A hit less head-on than that first tries to keep
				// only the x move, then only the z move. peakSpeed is remembered so the speed lost
				// scraping the wall is made up again.
				if (headOn <= 56756) {
					// try moving along one axis only
					if (!checkCollision(nextPos.x, carPos.z, null, noSlide != 0)) {
						nextPos.z = carPos.z;
						wallHit = true;
						if (this.speed > 0 && peakSpeed < this.speed) {
							peakSpeed = this.speed;
						} else if (this.speed < 0 && peakSpeed > this.speed) {
							peakSpeed = this.speed;
						}
					} else if (!checkCollision(carPos.x, nextPos.z, null, noSlide != 0)) {
						nextPos.x = carPos.x;
						wallHit = true;
						if (this.speed > 0 && peakSpeed < this.speed) {
							peakSpeed = this.speed;
						} else if (this.speed < 0 && peakSpeed > this.speed) {
							peakSpeed = this.speed;
						}
					} else {
						anyHit = 1;
					}
				} else {
					anyHit = 1;
				}
			}
			if (anyHit == 0 && this.slideSpeed != 0) {
				int collide = Vector3.dot(hitNormal, slideVel);
				if (collide < 0) {
					collide = -collide;
				}
				if (collide > 56756) {
					slideHit = 1;
				}
			}

		}
		if (anyHit != 0) {

			// Full stop. The bounce is an eighth of the larger of the two speeds times grip. It is
			// set along hitNormal, so the negated side step carries the car back from the wall.
			// skid gives a hop of twice that size.
			slideSpeed = Engine.fixedMul(
					Math.abs((Math.abs(this.speed) > Math.abs(this.slideSpeed) ? this.speed
							: this.slideSpeed)) / 8, grip);
			slideVel.copyFrom(hitNormal);
			skid = -(slideSpeed << 1);
			this.speed = 0;
			peakSpeed = 0;
			sliding = false;
			cooldownTimer = 0;
			boostTimer = 0;
			nextPos.x = carPos.x;
			nextPos.y = carPos.y;
			nextPos.z = carPos.z;
			bounced = true;
			owner.player.endCombo(true);
			triggerFeedback();

		} else if (slideHit != 0) {

			// Only the slide ran into the wall. It bounces back with an eighth of its speed, and
			// the forward speed is kept.
			slideSpeed = Engine.fixedMul(Math.abs(slideSpeed) / 8, grip);
			slideVel.copyFrom(hitNormal);
			skid = -(slideSpeed << 1);
			sliding = false;
		}
	}

	/**
	 * Samples the terrain tilt under the car into {@code frontAngle} and
	 * {@code sideAngle} and, while on the ground, eases the body tilt
	 * {@code bodyPitch}/{@code bodyRoll} toward it ({@code first} snaps it).
	 */
	private void updateTilt(boolean first) {
		int fwdX = Engine.fixedMul(carDir.x, 10973);
		int fwdZ = Engine.fixedMul(carDir.z, 10973);
		int sideX = Engine.fixedMul(-carDir.z, 4053);
		int sideZ = Engine.fixedMul(carDir.x, 4053);

		int leftPitch = GameLogic.slopeAngle(carPos.z + sideZ, carPos.x + sideX,
				fwdZ, fwdX, 21986, world.map);

		int rightPitch = GameLogic.slopeAngle(carPos.z - sideZ, carPos.x - sideX,
				fwdZ, fwdX, 21986, world.map);

		frontAngle = (leftPitch + rightPitch) >> 1;
		int front = frontAngle;

		// The tilt eases only on the ground. In the air the body keeps its last tilt.
		if (isOnGround()) {
			// braking tips the nose down, boosting lifts it
			if (mode == 6 && this.speed > 0) {
				// 65536 × 3 is 3° in 16.16: a hard brake dips the nose, and a boost lifts it.
				front = front - 65536 * 3;
			} else if (boostTimer > 0) {
				front = front + 65536 * 3;
			}
			if (first) {
				bodyPitch = front;
			} else {
				bodyPitch = clampDelta(bodyPitch, front);

			}
		}

		int frontRoll = GameLogic.slopeAngle(carPos.z + fwdZ, carPos.x + fwdX,
				sideZ, sideX, 8126, world.map);

		int backRoll = GameLogic.slopeAngle(carPos.z - fwdZ, carPos.x - fwdX,
				sideZ, sideX, 8126, world.map);
		sideAngle = (frontRoll + backRoll) >> 1;
		int rear = sideAngle;
		if (isOnGround()) {
			int ticker = this.speed;
			if (driftState == -2 || driftState == 2) {
				ticker += this.slideSpeed;
			}

			// lean into the turn
			if (driftState < 0) {
				// Speed 3000 leans the body by 195000, about 3°.
				rear += ticker * 65;
			} else if (driftState > 0) {
				rear -= ticker * 65;
			}

			if (first) {
				bodyRoll = rear;
			} else {
				bodyRoll = clampDelta(bodyRoll, rear);
			}
		}
	}

	/** Returns {@code target}, but lowers {@code current} by at most 52428 per call. */
	private static int clampDelta(int current, int target) {
		int lowered;
		// A rise is taken at once. A drop moves at most 52428 (0.8°) per call.
		if (target < current && (lowered = current - 52428) > target) {
			target = lowered;
		}
		return target;
	}

	/**
	 * Ground height at the predicted position: the average of the four wheel
	 * heights, where a wheel more than 16384 off the centre height counts as
	 * the centre height, and never below the centre height.
	 */
	private int sampleGround() {
		int y0 = world.map.heightAt(nextPos.z, nextPos.x);
		int fwdX = Engine.fixedMul(visualDir.x, 10973);
		int fwdZ = Engine.fixedMul(visualDir.z, 10973);
		int sideX = Engine.fixedMul(-visualDir.z, 4053);
		int sideZ = Engine.fixedMul(visualDir.x, 4053);
		probeHeights[0] = world.map.heightAt(nextPos.z + fwdZ
				+ sideZ, nextPos.x + fwdX + sideX);
		probeHeights[1] = world.map.heightAt(nextPos.z + fwdZ
				- sideZ, nextPos.x + fwdX - sideX);
		probeHeights[2] = world.map.heightAt(nextPos.z - fwdZ
				+ sideZ, nextPos.x - fwdX + sideX);
		probeHeights[3] = world.map.heightAt(nextPos.z - fwdZ
				- sideZ, nextPos.x - fwdX - sideX);

		int max = 0;
		for (int i = 0; i < 4; i++) {
			// A wheel more than 16384 off the centre height counts as the centre height. Centre 0
			// with wheels 1000, 1000, 20000 and 0 gives (1000 + 1000 + 0 + 0) / 4 = 500.
			if (Math.abs(probeHeights[i] - y0) < 16384) {
				max += probeHeights[i];
			} else {
				max += y0;
			}
		}

		max /= 4;

		if (max < y0) {
			max = y0;
		}
		return max;

	}
}
