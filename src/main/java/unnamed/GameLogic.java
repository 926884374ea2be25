/*
 * Runs the rules of a taxi-fare game: carrying one fare from pickup to drop-off, a per-fare timer,
 * an overall time budget, score, combo bonuses and task progress counters. bind must come before
 * any other call, and cabMeter must be set before reset. Each frame, update eases the shown fare
 * and score toward their targets, spends time and calls setState. onStateChange then moves the
 * waiting modes on: 3 goes to 4 with completeFare, 5 and 6 return to 2, and 7 ends the game. The
 * static helpers slopeAngle and boxOverlap share static scratch objects, so overlapping calls
 * would overwrite each other's values.
 */
package unnamed;

import java.io.IOException;

public final class GameLogic {
	/**
	 * Target counts for progress indexes 0 to 5, used by startProgress when no goal is given; a
	 * goal of 0 means onProgressTick never counts that index.
	 */
	public static final int[] PROGRESS_GOALS = { 3, 1, 5, 2, 0, 1 };
	/**
	 * Inclusive upper bounds for tierOf: 0, 99999, 199999, 299999, 399999, 499999 and 999999.
	 */
	public static final int[] SCORE_TIERS = { 0, 0x1869f, 0x30d3f, 0x493df, 0x61a7f, 0x7a11f, 999999 };

	/**
	 * Scratch rectangle reused by boxOverlap, first for box A's frame and then for box B's.
	 */
	private static Rect LOCAL_BOX;
	private TaxiGame screen;
	private UnitMap world = null;
	private TaxiGameScene hud;
	public Vehicle cabMeter = null;
	public int mode;
	public int gameType;
	/**
	 * Placement index of the passenger being carried, or -1 when none.
	 */
	private int activeFare = -1;
	/**
	 * Unit index of the selected destination, checked by update for the drop-off flag.
	 */
	private int currentFareIndex;
	public int targetIndex = -1;
	/**
	 * Fare earned on the current trip; displayFare is eased toward it by update.
	 */
	private int fareAccumulator = 0;
	public int displayFare = 0;

	private int fareRate;
	private int fareTimeLimit = -1;
	/**
	 * Per-fare milliseconds left: -1 when no fare, 1 while a pickup is under way, then the limit
	 * set by completeFare.
	 */
	public int timeLeft = -1;
	private int comboCount;
	private int comboBonus;
	public int pickupIndex;
	public String message;
	public int countdown;
	public int rank;
	public int arcadeTime = 55000;
	public int cash;
	public int maxTime = 0;
	public int tripCount = 0;
	public int deliveryCount = 0;
	public int score = 0;
	public int displayScore = 0;
	private int scoreRate;
	private int progressIndex;
	private int progressCount;
	private int progressGoal;
	private boolean paused;

	public GameLogic() {
		gameType = 0;
		cash = 0;
		arcadeTime = 55000;
		mode = 0;
		paused = false;
		progressIndex = -1;
		progressCount = 0;
		progressGoal = 0;
	}

	public final void bind(GameScreen gameScreen, TaxiGame screen, UnitMap world, TaxiGameScene hud) {
		this.screen = screen;
		this.world = world;
		this.hud = hud;
	}

	/**
	 * Starts a new run: in game type 0 the time budget comes from arcadeTime, and a non-positive
	 * budget falls back to 60. maxTime then mirrors cash as the remaining time.
	 */
	public final void reset() {
		this.activeFare = -1;
		this.targetIndex = -1;
		this.displayFare = 0;
		this.fareAccumulator = 0;
		this.timeLeft = -1;
		if (this.gameType == 0) {
			this.cash = this.arcadeTime;
		}
		if (this.cash <= 0) {
			this.cash = 60;
		}
		this.maxTime = this.cash;
		this.tripCount = 0;
		this.deliveryCount = 0;
		this.displayScore = 0;
		this.score = 0;
		this.progressIndex = -1;
		this.progressCount = 0;
		this.progressGoal = 0;
		this.countdown = 0;
		this.resetCombo();
		this.cabMeter.reset();
		this.message = null;
	}

	/**
	 * Ends the game by deleting the saved record before the screen moves to state 3 and menu 7.
	 */
	private void finishGame() throws IOException {
		Engine.deleteRecordStore("cynolia_savegame.dat");
		this.screen.setState(3);
		this.screen.showMenu(7);
	}

	/**
	 * Returns a 16.16 rate per millisecond that closes the gap in about 2000 ms, with a magnitude
	 * of at least 8192. Example: from 0 to 5310 gives about 2.655 per ms. If from equals to, the
	 * floor gives 8192, which does no harm because approach stops at the target.
	 */
	private static int countRate(int from, int to) {
		int angle = Engine.floatToFixed((to - from) / 2000.0f);
		if (angle >= 0 && angle < 8192) {
			angle = 8192;
		}
		if (angle < 0 && angle > -8192) {
			angle = -8192;
		}
		return angle;
	}

	/**
	 * Moves current toward target by the whole part of a 16.16 step, never past the target. The
	 * step's sign is dropped and it is raised to at least one unit. Example: current 10, target
	 * 12, step 0x30000 gives 13, which is clamped to 12.
	 */
	private static int approach(int current, int target, int step) {
		if (step < 0) {
			step = -step;
		}
		if (step < 0x10000) {
			step = 0x10000;
		}
		int unit = step >> 16;
		if (current != target) {
			if (current < target) {
				if ((current += unit) > target) {
					current = target;
				}
			} else if ((current -= unit) < target) {
				current = target;
			}
		}
		return current;
	}

	public final void update(int delta) throws IOException {
		// The counters ease using the uncapped delta, before the mode 7 return, so they keep
		// rolling on the end screen.
		this.displayFare = approach(this.displayFare, this.fareAccumulator, Engine.fixedMul(this.fareRate, delta << 16));
		this.displayScore = approach(this.displayScore, this.score, Engine.fixedMul(this.scoreRate, delta << 16));
		if (this.countdown > 0) {
			this.countdown -= delta;
		}
		if (this.mode == 7) {
			return;
		}
		// From here the timers use a delta capped at 120 ms, so one long frame cannot drain much
		// time.
		if (delta > 120) {
			delta = 120;
		}
		// Game type 2 spends no overall time. When the budget runs out, the screen goes to state
		// 101 unless fullVersion is set; otherwise the game enters end mode 7.
		if (!this.paused && this.gameType != 2) {
			this.maxTime -= delta;
			if (this.maxTime < 0) {
				if (!this.screen.fullVersion) {
					this.screen.setState(101);
					return;
				}
				if (this.screen.fullVersion) {
					setState(7);
				}
				return;
			}
		}
		if (this.timeLeft > 0) {
			// Drops the fare off once the destination unit carries flag 65536 and the cab stands
			// still. pickUpFare clears that flag, so a fresh fare cannot end at once.
			if (this.world.getUnit(this.currentFareIndex).hasFlag(65536) && !this.cabMeter.isMoving()) {
				this.setState(5);
				return;
			}
			if (!this.paused) {
				this.timeLeft -= delta;
				if (this.timeLeft <= 0) {
					setState(6);
				}
				// Fires event 3 only on the frame in which timeLeft crosses 15000 ms, so it shows
				// once per fare.
				if (this.timeLeft <= 15000 && this.timeLeft + delta > 15000) {
					this.screen.showEvent(3);
					return;
				}
			}
		} else {
			if (this.gameType == 2) {
				// agentIndex follows the agent through the walk because world.remove takes an
				// index, not the agent.
				int agentIndex = this.world.awakeHead;
				for (MapAgent agent = this.world.getAwakeHead(); agent != null; agent = this.world.getNext(agent)) {
					if (agent.type == 12 && !agent.isOutside(this.cabMeter.getCarZ(), this.cabMeter.getCarX(), 65536)) {
						this.world.remove(agentIndex);
						if (agent.placement.id == 4) {
							// For id 4, the map threshold is raised only while selectFare computes
							// distances, and resetThreshold restores it.
							this.world.map.threshold = 65536;
						}
						int unitType;
						// The unit type to select is placement id plus 1, with 3 skipped. Example:
						// id 2 gives 4.
						if ((unitType = agent.placement.id + 1) == 3) {
							++unitType;
						}
						this.selectFare(this.world.findUnitIndex(unitType));
						this.world.map.resetThreshold();
						switch (agent.placement.id) {
							case 0: {
								this.screen.showEvent(8);
								break;
							}
							case 1: {
								this.screen.showEvent(9);
								break;
							}
							case 2: {
								this.screen.showEvent(11);
								break;
							}
							case 4: {
								this.screen.showEvent(12);
								break;
							}
							case 5: {
								if (this.screen.taskDone) {
									this.screen.showEvent(13);
									break;
								}
								this.screen.showEvent(22);
								break;
							}
							case 6: {
								this.screen.showEvent(14);
								this.world.limitActive(10);
								break;
							}
							case 7: {
								this.screen.showEvent(15);
								break;
							}
							case 8: {
								if (this.screen.taskDone) {
									this.screen.showEvent(17);
									break;
								}
								this.screen.showEvent(16);
								break;
							}
							case 9: {
								this.screen.showEvent(18);
								break;
							}
							case 10: {
								if (this.screen.taskDone) {
									this.screen.showEvent(20);
								} else {
									this.screen.showEvent(19);
								}
								// Selects and resets every unit with placement type 1 and id 29;
								// when there are several, the last one stays selected.
								for (int i = 0; i < this.world.map.entryCount; ++i) {
									if (this.world.getUnit(i).placement.type == 1 && this.world.getUnit(i).placement.id == 29) {
										this.selectFare(i);
										this.world.getUnit(i).reset();
									}
								}
								break;
							}
							case 11: {
								this.screen.showEvent(21);
								break;
							}
						}
					}
					agentIndex = UnitMap.nextIndexOf(agent);
				}
			}
			// While driving with the cab at rest, the first awake agent of type 1 within 49152
			// (0.75 of a cell) starts a pickup.
			if (!this.cabMeter.isMoving() && this.mode == 2) {
				int agentIndex = this.world.awakeHead;
				for (MapAgent agent = this.world.getAwakeHead(); agent != null; agent = this.world.getNext(agent)) {
					if (agent.type == 1 && !agent.isOutside(this.cabMeter.getCarZ(), this.cabMeter.getCarX(), 49152)) {
						this.pickupIndex = agentIndex;
						this.setState(3);
						return;
					}
					agentIndex = UnitMap.nextIndexOf(agent);
				}
			}
		}
	}

	/**
	 * Points navigation at a unit, or clears distances when the index has no unit.
	 */
	public final void selectFare(int index) {
		this.currentFareIndex = index;
		final MapAgent mapAgent;
		if ((mapAgent = this.world.getUnit(index)) == null) {
			this.world.map.resetDistances();
			return;
		}
		this.targetIndex = mapAgent.placement.index;
		// The cell index is the column plus 128 times the row, taken from the integer parts of x
		// and y. Example: x 0x58000 and y 0x30000 give 5 + 3*128 = 389.
		this.world.map.computeDistances((mapAgent.x >> 16) + (mapAgent.y >> 9 & 0x3f80), -1);
	}

	/**
	 * Setting the current mode again does nothing, so each entry action runs once per change.
	 */
	public final void setState(final int mode) throws IOException {
		if (this.mode == mode) {
			return;
		}
		this.mode = mode;
		switch (this.mode) {
			case 1: {
				this.paused = true;
				return;
			}
			case 2: {
				this.paused = false;
				this.screen.cameraMode = 0;
				this.screen.world.setAnimation(1);
				return;
			}
			case 4: {
				if (this.world.getUnit(this.pickupIndex).stateWords[1] == 0) {
					this.screen.world.setAnimation(2);
					return;
				}
				this.screen.world.setAnimation(3);
				return;
			}
			case 6: {
				this.screen.ejectPassenger();
				this.cancelFare();
				return;
			}
			// Falls through into case 8, so a pickup also pauses the timers; mode 4 leaves paused
			// unchanged, and timeLeft stays at 1 during the pickup.
			case 3: {
				this.screen.callPassenger(this.pickupIndex);
				this.cabMeter.stop();
				this.pickUpFare(this.pickupIndex);
				this.screen.world.setAnimation(0);
			}
			case 8: {
				this.paused = true;
				break;
			}
			case 7: {
				this.paused = true;
				this.cabMeter.stop();
				this.cabMeter.setMode(4);
				this.screen.startEndView();
				break;
			}
			case 5: {
				this.paused = true;
				this.cabMeter.stop();
				this.screen.dropOffPassenger();
				this.dropOff();
				break;
			}
		}
	}

	/**
	 * True only in driving mode 2 and fail mode 6.
	 */
	public final boolean isActive() {
		if (this.mode != 2 && this.mode != 6) {
			return false;
		}
		return true;
	}

	/**
	 * Starts carrying the passenger: it clears four of the passenger's flags and takes the
	 * destination from the passenger's placement id. It then routes distances toward that
	 * destination.
	 */
	private void pickUpFare(final int index) {
		final MapAgent passenger = this.world.getUnit(index);
		this.activeFare = passenger.placement.index;
		passenger.clearFlag(2048);
		passenger.clearFlag(512);
		passenger.clearFlag(131072);
		passenger.clearFlag(262144);
		this.screen.world.setRiderTexture(this.activeFare);
		this.currentFareIndex = this.world.findUnitIndex(passenger.placement.id);
		final MapAgent destination = this.world.getUnit(this.currentFareIndex);
		destination.clearFlag(65536);
		this.targetIndex = destination.placement.index;
		this.message = destination.placement.label;
		this.world.map.computeDistances(this.world.findTileOf(passenger.placement.id), 1);
		++this.tripCount;
		// A value of 1 only marks a fare as in progress for update; completeFare sets the real
		// limit.
		this.timeLeft = 1;
	}

	/**
	 * Runs after the pickup finishes. It removes the picked-up agent, prices the trip at 531 per
	 * distance step from the cab's cell and sets the time limit from the same distance.
	 */
	private void completeFare() {
		this.world.remove(this.pickupIndex);
		if (this.world.map.dirty) {
			this.world.map.computeDistances(this.world.map.sourceCell, -1);
		}
		final short distance = this.world.map.getDistance(this.world.vehicle.getCarZ() >> 16, this.world.vehicle.getCarX() >> 16);
		this.fareAccumulator = 531 * distance;
		this.fareRate = countRate(this.displayFare, this.fareAccumulator);
		this.timeLeft = 12000;
		// Time limit: 12000 ms, plus 750 per step up to 18, plus 500 per step from 19 to 45, plus
		// 450 per step beyond. Example: distance 50 gives 12000+13500+13500+2250 = 41250 ms.
		this.timeLeft += 750 * ((distance > 18) ? 18 : distance);
		if (distance > 18) {
			this.timeLeft += 500 * ((distance > 45) ? 27 : (distance - 18));
		}
		if (distance > 45) {
			this.timeLeft += 450 * (distance - 45);
		}
		if (this.gameType == 2) {
			this.timeLeft <<= 1;
		}
		this.fareTimeLimit = this.timeLeft;
		// Clearing pickupIndex is what lets hasFare report a fare in progress.
		this.pickupIndex = -1;
		if (this.gameType == 0) {
			// Game type 0 adds half the fare limit to the time budget (x*4>>3). If the budget is
			// still below the limit, it is raised to the limit, and cash grows by the same
			// difference.
			this.maxTime += this.fareTimeLimit * 4 >> 3;
			this.cash += this.fareTimeLimit * 4 >> 3;
			if (this.maxTime < this.fareTimeLimit) {
				this.cash += this.fareTimeLimit - this.maxTime;
				this.maxTime = this.fareTimeLimit;
			}
		}
		this.screen.showEvent(1);
	}

	private void dropOff() throws IOException {
		// Each remaining millisecond is worth 0.6 points. Example: 20000 ms left adds 12000 before
		// the fare is added.
		this.score += this.timeLeft * 60 * 10 / 1000;
		this.score += this.fareAccumulator;
		this.scoreRate = countRate(this.displayScore, this.score);
		this.countdown = 3000;
		// Rank 3 above 15 s left, rank 2 above 5 s, otherwise rank 1; cancelFare uses rank 0.
		if (this.timeLeft > 15000) {
			this.rank = 3;
		} else if (this.timeLeft > 5000) {
			this.rank = 2;
		} else {
			this.rank = 1;
		}
		this.world.map.resetDistances();
		this.world.deactivate(this.targetIndex);
		if (this.gameType == 0) {
			if (this.rank == 3) {
				this.maxTime += 5000;
				this.cash += 5000;
			} else if (this.rank == 2) {
				this.maxTime += 2000;
				this.cash += 2000;
			}
		}
		++this.deliveryCount;
		if (this.gameType != 2) {
			this.screen.saveGame(this.targetIndex);
		}
		// The fare target drops to 0, so the shown fare counts down to zero.
		this.fareAccumulator = 0;
		this.fareRate = countRate(this.displayFare, this.fareAccumulator);
		this.resetCombo();
		this.screen.showEvent(5);
	}

	private void clearFare() {
		this.activeFare = -1;
		this.targetIndex = -1;
		this.timeLeft = -1;
		this.fareTimeLimit = -1;
	}

	/**
	 * Ends a failed fare. In game type 2 the same passenger is selected and reset again, so the
	 * fare can be retried.
	 */
	private void cancelFare() {
		this.world.map.resetDistances();
		this.world.deactivate(this.targetIndex);
		if (this.gameType == 2) {
			this.selectFare(this.activeFare);
			this.world.getUnit(this.activeFare).reset();
		}
		this.fareAccumulator = 0;
		this.fareRate = countRate(this.displayFare, this.fareAccumulator);
		this.countdown = 3000;
		this.rank = 0;
		this.resetCombo();
		this.screen.showEvent(4);
	}

	private void clearFareData() {
		this.activeFare = -1;
		this.targetIndex = -1;
		this.timeLeft = -1;
		this.fareTimeLimit = -1;
		this.fareAccumulator = 0;
		this.fareRate = countRate(this.displayFare, this.fareAccumulator);
	}

	private void resetCombo() {
		this.endCombo(false);
	}

	/**
	 * Walks the awake agents only while a combo is running. It clears flag 16 from each one, and
	 * with mark set, agents that had flag 16 gain flag 32.
	 */
	public final void endCombo(final boolean mark) {
		if (this.comboCount > 0) {
			for (MapAgent mapAgent = this.world.getAwakeHead(); mapAgent != null; mapAgent = this.world.getNext(mapAgent)) {
				if (mark && mapAgent.hasFlag(16)) {
					mapAgent.setFlag(32);
				}
				mapAgent.clearFlag(16);
			}
		}
		this.comboCount = 0;
		this.comboBonus = 0;
	}

	/**
	 * Adds a combo-scaled bonus only while a fare is being carried and the mode is not 6. The nth
	 * bonus in a row pays amount times n, so amounts of 100 give 100, then 200. It returns the
	 * last bonus even when nothing was added.
	 */
	private int addFare(final int amount, final int bonusType) {
		if (this.hasFare() && this.mode != 6) {
			++this.comboCount;
			this.comboBonus = amount * this.comboCount;
			this.fareAccumulator += this.comboBonus;
			this.fareRate = countRate(this.displayFare, this.fareAccumulator);
			// Formats cents as dollars with two decimals. Example: 205 gives "$2." then "0" then
			// "5", which reads "$2.05".
			String s = "$" + this.comboBonus / 100 + ".";
			if (this.comboBonus % 100 < 10) {
				s = s + "0";
			}
			final String amountText = s + this.comboBonus % 100;
			this.hud.showMessage(amountText, 1500, 0);
			final String bonusText = Engine.getString(138 + bonusType);
			this.hud.showMessage(bonusText, 1500, 1);
			if (this.comboCount > 1) {
				final String comboText = Engine.getString(91) + this.comboCount;
				this.hud.showMessage(comboText, 1500, 2);
			}
		}
		return this.comboBonus;
	}

	public final void setProgress(final int progressIndex) {
		this.startProgress(progressIndex, -1);
	}

	/**
	 * A goal of -1 with an index from 0 to 5 takes the goal from PROGRESS_GOALS; any other goal is
	 * used as given. Index -1 stops tracking and leaves the message unchanged.
	 */
	private void startProgress(final int progressIndex, final int progressGoal) {
		this.progressIndex = progressIndex;
		this.progressCount = 0;
		this.screen.clearTaskDone();
		if (progressGoal == -1 && progressIndex > -1 && progressIndex < 6) {
			this.progressGoal = GameLogic.PROGRESS_GOALS[progressIndex];
		} else {
			this.progressGoal = progressGoal;
		}
		if (progressIndex == -1) {
			return;
		}
		this.message = Engine.getString(138 + progressIndex) + ": " + this.progressCount + "/" + this.progressGoal;
	}

	/**
	 * A nonzero amount always goes to addFare first. A tick counts only for the tracked index
	 * while below the goal, and reaching the goal marks the task done and stops tracking.
	 */
	public final void onProgressTick(final int bonusType, final int amount) {
		if (amount != 0) {
			this.addFare(amount, bonusType);
		}
		if (bonusType == this.progressIndex && this.progressCount < this.progressGoal) {
			if (this.gameType == 2 && !this.hasFare()) {
				this.hud.showMessage(Engine.getString(138 + bonusType), 1500, 0);
			}
			++this.progressCount;
			if (this.progressCount == this.progressGoal) {
				this.screen.markTaskDone();
				this.progressIndex = -1;
			} else if (this.progressCount > this.progressGoal) {
				this.progressCount = this.progressGoal;
			}
			this.message = Engine.getString(138 + bonusType) + ": " + this.progressCount + "/" + this.progressGoal;
		}
	}

	/**
	 * True once a passenger is aboard and the pickup has completed (pickupIndex cleared by
	 * completeFare).
	 */
	public final boolean hasFare() {
		if (this.activeFare != -1 && this.pickupIndex == -1) {
			return true;
		}
		return false;
	}

	public final void setScore(final int score) {
		this.score = score;
		this.scoreRate = countRate(this.displayScore, this.score);
	}

	public final void setCash(final int cash) {
		this.cash = cash;
		this.maxTime = cash;
	}

	/**
	 * Returns the first tier whose bound is at least the value; values of 0 or less give 0, and
	 * values above 999999 give 7. Example: 150000 gives 2.
	 */
	public static int tierOf(final int value) {
		if (value <= 0) {
			return 0;
		}
		int i;
		for (i = 0; i < 7; ++i) {
			if (value <= GameLogic.SCORE_TIERS[i]) {
				return i;
			}
		}
		return i;
	}

	/**
	 * Moves on from the modes that wait for a signal. Modes 1 and 2 wait for nothing, and 7 ends
	 * the game.
	 */
	public final void onStateChange() throws IOException {
		switch (this.mode) {
			case 1:
			case 2: {
				return;
			}
			case 3: {
				this.setState(4);
				// setState(4) runs first so the pickup animation starts, then completeFare prices
				// the trip.
				this.completeFare();
				return;
			}
			case 4: {
				this.setState(2);
				this.screen.cameraMode = 0;
				return;
			}
			case 5: {
				this.clearFare();
				this.setState(2);
				this.screen.cameraMode = 0;
				break;
			}
			case 6: {
				this.clearFareData();
				this.setState(2);
				return;
			}
			case 7: {
				this.finishGame();
				return;
			}
			default: {
				break;
			}
		}
	}

	/**
	 * Samples ground height at dx,dz in front of and behind the point. It forms the slope vector
	 * (span, height change) and takes the angle to the X axis. The result is negative when the
	 * front is higher.
	 */
	public static int slopeAngle(final int x, final int z, final int dx, final int dz, final int span, final RoadMap map) {
		final int frontX = x + dx;
		final int frontZ = z + dz;
		final int backX = x - dx;
		final int backZ = z - dz;
		final int frontHeight = map.heightAt(frontX, frontZ);
		final int backHeight = map.heightAt(backX, backZ);
		GameLogic.TEMP_VECTOR.x = span;
		GameLogic.TEMP_VECTOR.z = 0;
		GameLogic.TEMP_VECTOR.y = frontHeight - backHeight;
		GameLogic.TEMP_VECTOR.normalize();

		int cosine;
		// The dot product is clamped to plus or minus one so arc cosine gets a valid input.
		if ((cosine = Vector3.dot(GameLogic.TEMP_VECTOR, GameLogic.REFERENCE_VECTOR)) > 65536) {
			cosine = 65536;
		}
		if (cosine < -65536) {
			cosine = -65536;
		}
		// 3754936 converts radians to degrees in 16.16 fixed point; the result is capped at 35 degrees
		int force;
		if ((force = Engine.fixedMul(Engine.fixedArcCos(cosine), 3754936)) > 2293760) {
			force = 2293760;
		}
		if (backHeight < frontHeight) {
			force = -force;
		}
		return force;
	}

	/**
	 * Sizes are half-extents. The boxes overlap when the Y ranges meet and a corner of either box
	 * lies inside the other in X and Z, tested in that box's rotated frame.
	 */
	public static boolean boxOverlap(final Vector3 sizeA, final Vector3 posA, final int angleA, final Vector3 sizeB, final Vector3 posB, final int angleB) {
		if (Math.abs(posA.y - posB.y) > sizeA.y + sizeB.y) {
			return false;
		}
		// 1144 converts degrees to radians in 16.16 fixed point
		final int radiansA = Engine.fixedMul(angleA, 1144);
		final int cosA = Engine.cos(radiansA);
		final int sinA = Engine.sin(radiansA);
		final int radiansB = Engine.fixedMul(angleB, 1144);
		final int cosB = Engine.cos(radiansB);
		final int sinB = Engine.sin(radiansB);
		// test the corners of box B inside box A's local frame
		GameLogic.LOCAL_BOX.left = -sizeA.x;
		GameLogic.LOCAL_BOX.top = -sizeA.z;
		GameLogic.LOCAL_BOX.width = sizeA.x << 1;
		GameLogic.LOCAL_BOX.height = sizeA.z << 1;
		final int axisXx = Engine.fixedMul(sizeB.x, cosB);
		final int axisXz = Engine.fixedMul(sizeB.x, sinB);
		final int axisZx = -Engine.fixedMul(sizeB.z, sinB);
		final int axisZz = Engine.fixedMul(sizeB.z, cosB);
		int signX = 1;
		int signZ = 1;
		// The signs step through (1,1), (-1,1), (1,-1) and (-1,-1), so each of the four corners is
		// tested once.
		for (int i = 0; i < 4; ++i) {
			final int cornerX = posB.x - posA.x + signX * axisXx + signZ * axisZx;
			final int cornerZ = posB.z - posA.z + signX * axisXz + signZ * axisZz;
			final int localX = Engine.fixedMul(cornerX, cosA) + Engine.fixedMul(cornerZ, sinA);
			final int localZ = Engine.fixedMul(cornerZ, cosA) - Engine.fixedMul(cornerX, sinA);
			if (GameLogic.LOCAL_BOX.contains(localX, localZ)) {
				return true;
			}
			signX *= -1;
			if (i == 1) {
				signZ = -1;
			}
		}
		// then the corners of box A inside box B's local frame
		GameLogic.LOCAL_BOX.left = -sizeB.x;
		GameLogic.LOCAL_BOX.top = -sizeB.z;
		GameLogic.LOCAL_BOX.width = sizeB.x << 1;
		GameLogic.LOCAL_BOX.height = sizeB.z << 1;
		final int otherAxisXx = Engine.fixedMul(sizeA.x, cosA);
		final int otherAxisXz = Engine.fixedMul(sizeA.x, sinA);
		final int otherAxisZx = -Engine.fixedMul(sizeA.z, sinA);
		final int otherAxisZz = Engine.fixedMul(sizeA.z, cosA);
		int otherSignX = 1;
		int otherSignZ = 1;
		int corner = 0;
		while (corner < 4) {
			final int cornerX = posA.x - posB.x + otherSignX * otherAxisXx + otherSignZ * otherAxisZx;
			final int cornerZ = posA.z - posB.z + otherSignX * otherAxisXz + otherSignZ * otherAxisZz;
			final int localX = Engine.fixedMul(cornerX, cosB) + Engine.fixedMul(cornerZ, sinB);
			final int localZ = Engine.fixedMul(cornerZ, cosB) - Engine.fixedMul(cornerX, sinB);
			if (GameLogic.LOCAL_BOX.contains(localX, localZ)) {
				return true;
			}
			otherSignX *= -1;
			if (corner == 1) {
				otherSignZ = -1;
			}
			++corner;
		}
		return false;
	}

	/**
	 * Scratch vector for slopeAngle.
	 */
	private static Vector3 TEMP_VECTOR;

	/**
	 * Unit X axis in 16.16, the reference that slope vectors are measured against.
	 */
	private static Vector3 REFERENCE_VECTOR;

	static {
		LOCAL_BOX = new Rect();
		TEMP_VECTOR = new Vector3();
		REFERENCE_VECTOR = new Vector3(65536, 0, 0);
	}
}
