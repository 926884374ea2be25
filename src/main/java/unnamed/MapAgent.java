/*
 * Moves one object on a road map in 16.16 fixed point, with a bit-flag word that picks its state.
 * bind and reset load type-specific sizes from a FrameInfo placement. Each tick, update works out
 * the next x, y and z from speed, direction, collision, gravity and per-type logic, and
 * commitPosition later makes them current. knockBack, tryDodge and brakeFor start reactions from
 * outside, and flag 256 is raised whenever position or pose changes so that probeSides refreshes
 * pitch and roll. Headings use a full turn of 360 << 16, so 11796480 is half a turn.
 */
package unnamed;

public final class MapAgent {
    /**
     * Gives access to the map (rig.map), the player vehicle, the camera position and the passenger
     * calls on world.world.
     */
    public TaxiGame world;
    public int type;
    /**
     * Current position, with z as height; pos and anchor store it as (x, height, y) with y in the
     * z slot.
     */
    public int x, y, z;
    private int extentX;
    private int extentY;
    public int size;
    public int group;
    public int heading;
    /**
     * Trails heading by at most ten degrees per updateHeading call; it snaps to heading on
     * steering, spins and camera facing.
     */
    private int headingSmooth;
    public int pitch;
    public int roll;
    /**
     * Bit set read through hasFlag, setFlag and clearFlag; each bit's effect comes only from the
     * methods that test it.
     */
    private int flags;
    public int lockSlot;
    private int turnBias;
    /**
     * For type 4, [0] is a packed tile index (column plus row * 128), [1] is working state for
     * advanceOnTrack, and [2], [3] are the current track target in fixed point.
     */
    public int[] stateWords = new int[4];
    /**
     * Counted down once per type 4 update; addCooldown only ever raises it.
     */
    private int cooldown;
    public int kind;
    /**
     * Fixed-point multiplier on knock-back push and sink, so 65536 passes them through unchanged.
     */
    public int knockScale;
    /**
     * offsetX and offsetY form the unit direction of travel, with 65536 meaning 1.0.
     */
    public int offsetX;
    public int offsetY;
    public int speed;
    /**
     * Vertical speed; positive values lower nextZ, so it grows by 160 per update as gravity while
     * airborne.
     */
    private int climb;
    /**
     * Last moveTo target; -1 until one is set, so atGoal stays false for a new agent away from
     * (-1, -1).
     */
    private int goalX;
    private int goalY;
    private int targetSpeed;
    private int targetHeading;
    /**
     * Tentative position worked out by update and made current by commitPosition.
     */
    private int nextX;
    private int nextY;
    private int nextZ;
    private int timer;
    public FrameInfo placement;
    /**
     * Local frame: axes[0] is sideways and axes[2] forward, both rebuilt from heading; axes[1]
     * stays straight up.
     */
    public Vector3[] axes = new Vector3[3];
    public Vector3 scratch = new Vector3();
    public Vector3 pos = new Vector3();
    public Vector3 anchor = new Vector3();
    /**
     * For kind 2 only, goal is the point 1.5 times the step toward the goal, delta is the travel
     * direction and goalDist the squared length of that step; brakeFor reads all three.
     */
    public Vector3 goal = new Vector3();
    public Vector3 delta = new Vector3();
    public int goalDist;
    private int turnThreshold;
    private int sideThreshold;
    /**
     * radius uses the half extents and half the height; flatRadius uses only the two horizontal
     * half extents.
     */
    public int radius;
    public int flatRadius;
    public int nextIndex;
    public int prevIndex;
    public boolean active;
    public Vector3 tmpA = new Vector3();
    public Vector3 tmpB = new Vector3();

    /**
     * Starts unbound, with knockScale at 1.0 and goals at -1; axes are filled here because bind
     * may not run before use.
     */
    public MapAgent() {
        placement = null;
        flags = 0;
        offsetX = 0;
        offsetY = 0;
        speed = 0;
        climb = 0;
        knockScale = 0x20000;
        cooldown = 0;
        goalX = -1;
        goalY = -1;
        int i = 0;
        do {
            if (i >= 3) break;
            axes[i] = new Vector3();
            ++i;
        } while (true);
        return;
    }

    /**
     * Binding runs reset first and then frees lockSlot, so a rebound agent never keeps an old
     * slot.
     */
    public final void bind(FrameInfo framePlacement) {
        placement = framePlacement;
        reset();
        lockSlot = -1;
    }

    /**
     * Does nothing while unbound. Otherwise it restores origin, group and type, zeroes motion and
     * pose, and sets flags to just 256 so the new state gets probed. Types share the default sizes
     * unless listed; type 6 keeps whatever knockScale held before.
     */
    public final void reset() {
        if (placement == null) {
            return;
        }
        type = placement.type;
        x = placement.originX;
        y = placement.originY;
        group = placement.index;
        heading = 0;
        headingSmooth = 0;
        pitch = 0;
        roll = 0;
        z = 0;
        flags = 0x100;
        offsetX = 0;
        offsetY = 0;
        speed = 0;
        climb = 0;
        nextX = x;
        nextY = y;
        turnBias = 0;
        // kind picks later behaviour: 0 skips the pose refresh at the end of update (unless type
        // is 1), 1 and 2 take knock-back, 2 can brake, 3 ignores knock-back and 4 only flags it.
        switch (type) {
            case 0: {
                extentX = 2458;
                extentY = 2458;
                size = 4096;
                kind = 1;
                knockScale = 98304;
                break;
            }
            case 1: {
                extentX = 2458;
                extentY = 2458;
                size = 8192;
                kind = 0;
                knockScale = 0;
                setFlag(128);
                setFlag(2048);
                break;
            }
            case 2: {
                extentX = 65536;
                extentY = 65536;
                size = 32768;
                kind = 4;
                knockScale = 0;
                break;
            }
            case 4: {
                extentX = 17588;
                extentY = 7160;
                size = 6000;
                kind = 2;
                knockScale = 58982;
                break;
            }
            case 6: {
                extentX = 2458;
                extentY = 2458;
                size = 62783;
                kind = 3;
                break;
            }
            case 8: {
                extentX = 4096;
                extentY = 4096;
                size = 4096;
                kind = 1;
                knockScale = 98304;
                break;
            }
            case 9: 
            case 10: {
                extentX = 5579;
                extentY = 7700;
                size = 7537;
                kind = 1;
                knockScale = 81920;
                break;
            }
            case 12: {
                size = 2458;
                extentY = 2458;
                extentX = 2458;
                kind = 0;
                knockScale = 65536;
                setFlag(512);
                stateWords[0] = 0;
                break;
            }
            default: {
                size = 2458;
                extentY = 2458;
                extentX = 2458;
                kind = 0;
                knockScale = 65536;
                break;
            }
        }
        // Height slot is the base plus half of size, so it marks the vertical centre; type 0, for
        // example, centres 2048 above ground.
        pos.set(nextX, nextZ + (size >> 1), nextY);
        anchor.set(x, z + (size >> 1), y);
        // For type 0 the half extents are 1229 each, so flatRadius is the length of (1229, 0,
        // 1229).
        scratch.set(extentX >> 1, 0, extentY >> 1);
        flatRadius = scratch.length();
        scratch.set(extentX >> 1, size >> 1, extentY >> 1);
        radius = scratch.length();
        axes[0].set(65536, 0, 0);
        axes[1].set(0, 65536, 0);
        axes[2].set(0, 0, 65536);
    }

    /**
     * Sets both current and next position so that no later commitPosition moves the agent back,
     * drops it onto the map height and clears the motion bits and cooldown.
     */
    public final void place(int posX, int posY) {
        x = posX;
        nextX = x;
        y = posY;
        nextY = y;
        z = world.rig.map.heightAt(x, y);
        nextZ = z;
        pos.set(nextX, nextZ + (size >> 1), nextY);
        anchor.set(x, z + (size >> 1), y);
        setFlag(256);
        clearFlag(1);
        clearFlag(2);
        clearFlag(4);
        clearFlag(8);
        clearFlag(16);
        cooldown = 0;
    }

    /**
     * Changes only the height; x, y and heading keep their values.
     */
    public final void setElevation(int elevation) {
        z = elevation;
        nextZ = z;
        pos.set(nextX, nextZ + (size >> 1), nextY);
        anchor.set(x, z + (size >> 1), y);
        setFlag(256);
    }

    /**
     * Box test around (maxX, maxY): true when either axis differs by more than margin, e.g. margin
     * 1000 with dx = 1500 and dy = 0 gives true.
     */
    public final boolean isOutside(int maxX, int maxY, int margin) {
        int dx = maxX - x;
        if (dx > margin || dx < -margin) {
            return true;
        }
        int dy = maxY - y;
        if (dy > margin || dy < -margin) {
            return true;
        }
        return false;
    }

    public final boolean hasFlag(int bit) {
        if ((flags & bit) != 0) {
            return true;
        }
        return false;
    }

    public final void setFlag(int bit) {
        flags |= bit;
    }

    public final void clearFlag(int bit) {
        flags = flags & ~bit;
    }

    /**
     * Has no effect while flag 1 is set; otherwise flag 4 turns into flag 8 at the next
     * commitPosition, and flag 8 makes applySteering aim for zero speed.
     */
    private void haltMovement() {
        if (!hasFlag(1)) {
            setFlag(4);
            addCooldown(false);
        }
    }

    private void resetPath() {
        speed = 0;
        targetSpeed = 0;
        turnBias = 0;
        clearFlag(64);
    }

    /**
     * Cancels any pending move so the next commitPosition keeps the agent in place.
     */
    private void syncPosition() {
        nextX = x;
        nextY = y;
        nextZ = z;
    }

    private void setMotion(int dirX, int dirY, int moveSpeed, int climbRate, int biasValue) {
        offsetX = dirX;
        offsetY = dirY;
        speed = moveSpeed;
        climb = climbRate;
        turnBias = biasValue;
    }

    /**
     * Snaps at once: the input vector is scaled to unit length with fixed-point sqrt and divide,
     * and speed and heading are taken without easing. The axes are rebuilt only when the heading
     * really changes. A zero vector gives a zero length as divisor.
     */
    private void steerTo(int headingX, int headingY, int steerSpeed) {
        int lengthSq = Engine.fixedMul(headingX, headingX) + Engine.fixedMul(headingY, headingY);
        int length = Engine.fixedSqrt(lengthSq);
        offsetX = Engine.fixedDiv(headingX, length);
        offsetY = Engine.fixedDiv(headingY, length);
        speed = steerSpeed;
        targetSpeed = steerSpeed;
        int newHeading = TaxiGame.computeAngle(headingX, headingY);
        if (heading != newHeading) {
            heading = newHeading;
            targetHeading = heading;
            axes[0].set(65536, 0, 0);
            axes[2].set(0, 0, 65536);
            // headings are fixed-point degrees (a full turn is 360 << 16); 1144 converts them to radians
            int angle = Engine.fixedMul(23592960 - heading, 1144);
            axes[0].set(Engine.cos(angle), 0, -Engine.sin(angle));
            axes[2].set(Engine.sin(angle), 0, Engine.cos(angle));
        }
        headingSmooth = heading;
    }

    /**
     * Only records targets; applySteering later eases heading and speed toward them.
     */
    private void setTarget(int targetX, int targetY, int targetSpd) {
        targetHeading = TaxiGame.computeAngle(targetX, targetY);
        targetSpeed = targetSpd;
    }

    /**
     * Type 4 eases toward the target through setTarget; all other types steer there at once.
     * Setting flag 64 turns on the goal snapping in update.
     */
    public final void moveTo(int targetX, int targetY, int moveSpeed) {
        int dx = targetX - x;
        int dy = targetY - y;
        if (type == 4) {
            this.setTarget(dx, dy, moveSpeed);
        } else {
            this.steerTo(dx, dy, moveSpeed);
        }
        goalX = targetX;
        goalY = targetY;
        this.setFlag(64);
    }

    /**
     * Sets up a knock-back motion and raises flag 1, which update then drives with decay, gravity
     * and spin. A kind 1 leader does not affect agents of other kinds. Sink drops to zero when the
     * leader is above and rising, so a landing leader cannot push this agent down.
     */
    public final void knockBack(MapAgent leader, Vector3 reference, int push, int sink, boolean hardPush) {
        if (kind == 3) {
            return;
        }
        if (kind == 4) {
            this.setFlag(65536);
            return;
        }
        if (kind != 1 && leader != null && leader.kind == 1) {
            return;
        }
        this.syncPosition();
        if (leader != null && leader.pos.y > pos.y && leader.anchor.y > leader.pos.y) {
            sink = 0;
        }
        // reverse becomes the spin sign: +1 or -1 by the quadrant the push falls in, measured on
        // the local side and forward axes.
        int reverse = 1;
        int side = Vector3.dot(reference, axes[0]);
        int forward = Vector3.dot(reference, axes[2]);
        if (side > 0 && forward > 0 || side < 0 && forward < 0) {
            reverse = -1;
        }
        // With knockScale 98304 (1.5), push 2000 gives velX 3000.
        int velX = Engine.fixedMul(push, knockScale);
        int velY = Engine.fixedMul(sink, knockScale);
        int elevation = 0;
        // For a downward sink the ground one step ahead is sampled; if it is lower, the drop is
        // added to velY, e.g. heights 5000 here and 3000 ahead add 2000.
        if (velY < 0) {
            elevation = world.rig.map.heightAt(x, y);
            int nextTileX = x + Engine.fixedMul(reference.x, velX);
            int nextTileY = y + Engine.fixedMul(reference.z, velX);
            int dropDiff = elevation - world.rig.map.heightAt(nextTileX, nextTileY);
            elevation = dropDiff;
            if (dropDiff > 0) {
                velY += elevation;
            }
        }
        this.setMotion(reference.x, reference.z, velX, velY, reverse);
        this.setFlag(1);
        this.addCooldown(hardPush);
    }

    /**
     * Only type 1 can return. It clears the dodge bits, goes back to camera-facing (2048),
     * teleports to the origin and hands the passenger slot back.
     */
    public final void returnToOrigin() {
        if (type != 1) {
            return;
        }
        this.clearFlag(131072);
        this.clearFlag(262144);
        this.clearFlag(64);
        this.clearFlag(512);
        this.setFlag(2048);
        this.place(placement.originX, placement.originY);
        speed = 0;
        world.world.releasePassenger(group);
    }

    /**
     * Only while the player vehicle moves and no dodge is running. The agent must be near the car,
     * and the car must move toward it within a narrow cone (the dot of unit vectors must reach
     * 59395 of 65536). It then walks to whichever side point, 12189 units off to the left or
     * right, is closer in height to where it stands.
     */
    public final boolean tryDodge() {
        Vehicle car;
        if ((car = world.rig.vehicle).speed == 0) {
            return false;
        }
        if (hasFlag(131072) || hasFlag(262144)) {
            return false;
        }
        // The car's coordinates are put in swapped order, and tmpA's x and z are swapped again
        // after normalizing, so the dot with carDir is taken in the car's axis order.
        tmpB.set(car.getCarZ(), car.getCarY(), car.getCarX());
        tmpA.difference(pos, tmpB);
        if (tmpA.lengthSquared() > 16595) {
            return false;
        }
        tmpA.normalize();
        int swap = tmpA.x;
        tmpA.x = tmpA.z;
        tmpA.z = swap;
        int facing = Vector3.dot(tmpA, car.carDir);
        // The sign of the car's speed sets the direction used for the cone test, so cars in
        // reverse are handled.
        if (car.speed > 0) {
            facing = -facing;
        }
        if (facing < 59395) {
            return false;
        }
        int baseHeight = world.rig.map.heightAt(x, y);
        int offset = 12189;
        int dirX = -car.carDir.x;
        int dirY = car.carDir.z;
        int sampleX = x + Engine.fixedMul(dirX, offset);
        int sampleY = y + Engine.fixedMul(dirY, offset);
        int sideHeight = world.rig.map.heightAt(sampleX, sampleY);
        int altX = x + Engine.fixedMul(car.carDir.x, offset);
        int altY = y + Engine.fixedMul(-car.carDir.z, offset);
        int altHeight = world.rig.map.heightAt(altX, altY);
        // Sloped ground on the first side sends the agent to the other side instead.
        if (Math.abs(baseHeight - sideHeight) > Math.abs(baseHeight - altHeight)) {
            sampleX = altX;
            sampleY = altY;
        }
        this.moveTo(sampleX, sampleY, 2000);
        this.setFlag(131072);
        this.clearFlag(2048);
        // update counts timer down by 40 per tick once the dodge point is reached, so the wait
        // lasts 25 ticks.
        timer = 1000;
        world.world.assignPassenger(group);
        world.world.setPassengerAnimWeight(group, 0);
        return true;
    }

    /**
     * Only for moving kind 2 agents that are neither knocked back nor already halting. Returns
     * true when hitPoint lies ahead along the current path (within goalDist of the projected goal
     * and in line with travel) or close beside the agent in the travel direction.
     */
    public final boolean brakeFor(Vector3 hitPoint) {
        if (speed == 0 || kind != 2) {
            return false;
        }
        if (hasFlag(1) || hasFlag(4)) {
            return false;
        }
        tmpA.difference(goal, hitPoint);
        tmpA.y = 0;
        if (tmpA.lengthSquared() < goalDist) {
            tmpA.normalize();
            int lead = Vector3.dot(tmpA, delta);
            if (lead > turnThreshold) {
                this.haltMovement();
                return true;
            }
        }
        tmpA.difference(hitPoint, pos);
        tmpA.y = 0;
        if (tmpA.lengthSquared() < sideThreshold) {
            tmpA.normalize();
            int side = Vector3.dot(tmpA, delta);
            if (side > 56755) {
                this.haltMovement();
                return true;
            }
        }
        return false;
    }

    public final boolean atGoal() {
        if (goalX == x && goalY == y) {
            return true;
        }
        return false;
    }

    /**
     * Squares are taken with fixedMul, so the test is in fixed-point units: threshold 6000 matches
     * a distance of 6000.
     */
    private boolean nearGoal(int threshold) {
        int dx = goalX - x;
        int dy = goalY - y;
        int dist = Engine.fixedMul(dx, dx) + Engine.fixedMul(dy, dy);
        if (dist <= Engine.fixedMul(threshold, threshold)) {
            return true;
        }
        return false;
    }

    /**
     * Easing step for agents driven by setTarget; flag 8 makes it brake to zero, and the return
     * value is true only when the heading moved.
     */
    private boolean applySteering() {
        boolean changedHeading = this.updateHeading(targetHeading);
        int desiredSpeed = targetSpeed;
        if (this.hasFlag(8)) {
            desiredSpeed = 0;
        }
        this.updateSpeed(desiredSpeed);
        return changedHeading;
    }

    /**
     * Rotates by the shorter way: delta is wrapped into plus or minus half a turn. E.g. from 350
     * to 10 degrees gives -340, wrapped to +20, so the heading ends at 370, wrapped to 10. The
     * step cap is 137.5 degrees, or 3 degrees while flag 2 is set; flag 2 clears once the target
     * is reached.
     */
    private boolean updateHeading(int desiredHeading) {
        boolean changed = false;
        int next = desiredHeading;
        if (next != heading || this.hasFlag(2)) {
            int delta = next - heading;
            while (delta > 11796480) {
                delta -= 23592960;
            }
            while (delta < -11796480) {
                delta += 23592960;
            }
            int step = 9011200;
            if (this.hasFlag(2)) {
                step = 196608;
            }
            if (step > Math.abs(delta)) {
                step = Math.abs(delta);
            }
            if (delta < 0) {
                step = -step;
            }
            next = heading + step;
            while (next >= 23592960) {
                next -= 23592960;
            }
            while (next < 0) {
                next += 23592960;
            }
            // The travel direction follows the heading as it turns, so speed is applied along the
            // new heading.
            offsetX = Engine.cos(Engine.fixedMul(next, 1144));
            offsetY = Engine.sin(Engine.fixedMul(next, 1144));
            if (next == desiredHeading && this.hasFlag(2)) {
                this.clearFlag(2);
            }
        }
        if (heading != next) {
            changed = true;
        }
        heading = next;
        if (heading != headingSmooth) {
            int delta2 = heading - headingSmooth;
            while (delta2 > 11796480) {
                delta2 -= 23592960;
            }
            while (delta2 < -11796480) {
                delta2 += 23592960;
            }
            // headingSmooth follows heading by at most ten degrees per call, the same shortest
            // way.
            int step2 = 655360;
            if (655360 > Math.abs(delta2)) {
                step2 = Math.abs(delta2);
            }
            if (delta2 < 0) {
                step2 = -step2;
            }
            headingSmooth += step2;
            while (headingSmooth >= 23592960) {
                headingSmooth -= 23592960;
            }
            while (headingSmooth < 0) {
                headingSmooth += 23592960;
            }
        }
        return changed;
    }

    /**
     * Accelerates by 100 per call and brakes by 320, e.g. from 0 to 2400 takes 24 calls. Frozen
     * while flag 2 holds heading recovery. Flag 8 ends once speed reaches zero.
     */
    private boolean updateSpeed(int desiredSpeed) {
        if (this.hasFlag(2)) {
            return false;
        }
        int previous = speed;
        if (speed != desiredSpeed) {
            int delta = desiredSpeed - speed;
            int step = 100;
            if (delta < 0) {
                step = 320;
            }
            if (step > Math.abs(delta)) {
                step = Math.abs(delta);
            }
            if (delta < 0) {
                step = -step;
            }
            speed += step;
        }
        if (speed == 0 && this.hasFlag(8)) {
            this.clearFlag(8);
        }
        if (previous != speed) {
            return true;
        }
        return false;
    }

    /**
     * Only when the tile at stateWords[0] has code 82: bits 7 and 8 of that tile pick one of four
     * diagonal shifts of one tile (65536) applied to the track target.
     */
    private void runCommand(RoadMap roadMap) {
        int tile = roadMap.getTile(stateWords[0]);
        if ((tile & 0x7F) == 82) {
            switch (roadMap.getTile(stateWords[0]) >> 7 & 3) {
                case 0: {
                    stateWords[2] = stateWords[2] + -65536;
                    stateWords[3] = stateWords[3] + -65536;
                    break;
                }
                case 1: {
                    stateWords[2] = stateWords[2] + 65536;
                    stateWords[3] = stateWords[3] + -65536;
                    break;
                }
                case 2: {
                    stateWords[2] = stateWords[2] + 65536;
                    stateWords[3] = stateWords[3] + 65536;
                    break;
                }
                case 3: {
                    stateWords[2] = stateWords[2] + -65536;
                    stateWords[3] = stateWords[3] + 65536;
                    break;
                }
            }
        }
    }

    /**
     * Fills in nextX, nextY and nextZ and may change heading, speed and flags, but leaves x, y and
     * z to commitPosition. Steps run in order: horizontal move and collision, spin, facing,
     * height, per-type logic, then the refresh of pos, anchor, axes and braking data.
     */
    public final void update(RoadMap coll) {
        boolean positionChanged = false;
        boolean rotationChanged = false;
        // Flag 65536 only holds from a knockBack until the next update.
        if (kind == 4) {
            this.clearFlag(65536);
        }
        if (speed == 0) {
            nextX = x;
            nextY = y;
        } else {
            nextX = x + Engine.fixedMul(offsetX, speed);
            nextY = y + Engine.fixedMul(offsetY, speed);
            // Knock-back friction: a twentieth of the speed, at least 80 per tick, e.g. 2400 drops
            // by 120 and 1000 by 80. It never crosses zero.
            if (hasFlag(1)) {
                int decay = -speed / 20;
                if (speed > 0 && decay > -80) {
                    decay = -80;
                } else if (speed < 0 && decay < 80) {
                    decay = 80;
                }
                int newSpeed = speed + decay;
                if (speed >= 0 && newSpeed < 0 || speed <= 0 && newSpeed > 0) {
                    newSpeed = 0;
                }
                speed = newSpeed;
            }
            if (hasFlag(64)) {
                // Snaps to the goal on any axis the step would overshoot. Type 4 is exempt so it
                // keeps going past track points.
                if ((x <= goalX && nextX > goalX || x >= goalX && nextX < goalX) && type != 4) {
                    nextX = goalX;
                }
                if ((y <= goalY && nextY > goalY || y >= goalY && nextY < goalY) && type != 4) {
                    nextY = goalY;
                }
            }
            // Flag 128 turns off wall checks. When a wall blocks, the agent keeps its place and
            // loses a quarter of its speed.
            if (!hasFlag(128)) {
                int diff = z - coll.heightAt(x, y);
                if (Vehicle.isBlocked(y, x, diff, nextY, nextX, coll, tmpA)) {
                    nextX = x;
                    nextY = y;
                    speed = speed * 3 >> 2;
                    // reflect the direction off the blocking surface
                    int nx = -tmpA.z;
                    int ny = -tmpA.x;
                    int dot = Engine.fixedMul(nx, offsetX) + Engine.fixedMul(ny, offsetY) << 1;
                    offsetX += Engine.fixedMul(nx, -dot);
                    offsetY += Engine.fixedMul(ny, -dot);
                }
            }
            if (nextX != x || nextY != y) {
                positionChanged = true;
            }
        }
        // While knocked back, the agent spins at speed * 50 * reverse per tick, so the spin slows
        // as friction slows it.
        if (hasFlag(1) && turnBias != 0) {
            int turnRate = speed * 50 * turnBias;
            heading += turnRate;
            while (heading >= 23592960) {
                heading -= 23592960;
            }
            while (heading < 0) {
                heading += 23592960;
            }
            headingSmooth = heading;
            rotationChanged = true;
        }
        // Facing flags set the heading toward the camera at once: 512 looks at it, 1024 turns a
        // quarter turn from it and 2048 turns away. Flag 4096 instead spins two degrees per tick.
        if (hasFlag(512) || hasFlag(1024) || hasFlag(2048)) {
            Vector3 camera = world.cameraPos;
            int desired = TaxiGame.computeAngle(camera.z - x, camera.x - y);
            if (hasFlag(1024)) {
                desired += 5898240;
            } else if (hasFlag(2048)) {
                desired -= 11796480;
            }
            while (desired >= 23592960) {
                desired -= 23592960;
            }
            while (desired < 0) {
                desired += 23592960;
            }
            if (heading != desired) {
                rotationChanged = true;
            }
            heading = desired;
            headingSmooth = heading;
        } else if (hasFlag(4096)) {
            int desired = heading + 131072;
            while (desired >= 23592960) {
                desired -= 23592960;
            }
            while (desired < 0) {
                desired += 23592960;
            }
            if (heading != desired) {
                rotationChanged = true;
            }
            heading = desired;
            headingSmooth = heading;
        }
        int groundHeight = coll.heightAt(nextX, nextY);
        // Airborne or knocked back: gravity adds 160 to climb, up to 52428. On landing the agent
        // bounces with three quarters of the fall speed, or half if that exceeds 2800, and never
        // more than 2800; e.g. prev 4000 gives -3000, which is above the cap, so -2000.
        if (hasFlag(1)) {
            int diff = groundHeight - z;
            int prevClimb = climb;
            if (diff < 0 || climb < 0) {
                climb += 160;
                if (climb > 52428) {
                    climb = 52428;
                }
                nextZ = z - climb;
                if (nextZ < groundHeight) {
                    nextZ = groundHeight;
                    climb = -(prevClimb * 3 >> 2);
                    if (climb < -2800) {
                        climb = -(prevClimb >> 1);
                        if (climb < -2800) {
                            climb = -2800;
                        }
                    }
                }
            } else {
                climb = 0;
                nextZ = groundHeight;
            }
            // Uphill, the lift per tick is capped at 2000 and at half the speed, which limits how
            // fast a knocked agent can climb.
            if (diff > 2000) {
                diff = 2000;
            }
            int maxClimb = Math.abs(speed >> 1);
            if (diff > maxClimb) {
                diff = maxClimb;
            }
            if (diff > 0 && climb > -diff) {
                climb = -diff;
            }
        } else {
            climb = 0;
            nextZ = groundHeight;
        }
        // When the knock-back has settled, flag 1 gives way to flag 2, which turns the heading
        // back slowly and holds speed.
        if (hasFlag(1) && climb == 0 && speed == 0) {
            this.clearFlag(1);
            this.setFlag(2);
        }
        switch (type) {
            case 1: {
                // Dodge state: on the first tick at the dodge point the agent faces the camera and
                // stops, and after 25 ticks walks home at 700 with flag 262144. Arriving home
                // releases the passenger slot.
                if (hasFlag(131072) && this.atGoal()) {
                    if (timer == 1000) {
                        setFlag(512);
                        resetPath();
                    }
                    timer -= 40;
                    if (timer <= 0) {
                        this.moveTo(placement.originX, placement.originY, 700);
                        this.clearFlag(131072);
                        this.clearFlag(2048);
                        this.clearFlag(512);
                        this.setFlag(262144);
                        world.world.setPassengerAnimWeight(group, 0);
                    }
                    break;
                }
                if (!hasFlag(262144) || !this.atGoal()) break;
                this.clearFlag(262144);
                this.clearFlag(512);
                this.setFlag(2048);
                this.resetPath();
                world.world.releasePassenger(group);
                break;
            }
            case 4: {
                // Seeds track following: the tile index is column + row * 128, e.g. x = 3 << 16
                // and y = 5 << 16 give 3 + 640 = 643. Each advanceOnTrack result packs the offset
                // within the tile, low half for x and high half for y, which is added to the
                // tile's origin.
                if (stateWords[0] == -1) {
                    stateWords[0] = (x >> 16) + (y >> 9 & 0x3F80);
                    stateWords[1] = -1;
                    int packed = coll.advanceOnTrack(stateWords, group & 1);
                    stateWords[2] = (packed & 65535) + ((stateWords[0] & 127) << 16);
                    stateWords[3] = (stateWords[0] >> 7 << 16) + (packed >>> 16);
                    this.runCommand(coll);
                    // The agent is placed on the first point and steered toward the second, so it
                    // starts already on the track.
                    this.place(stateWords[2], stateWords[3]);
                    packed = coll.advanceOnTrack(stateWords, group & 1);
                    stateWords[2] = (packed & 65535) + ((stateWords[0] & 127) << 16);
                    stateWords[3] = (stateWords[0] >> 7 << 16) + (packed >>> 16);
                    this.runCommand(coll);
                    this.steerTo(stateWords[2] - x, stateWords[3] - y, 2400);
                    this.setFlag(256);
                }
                // During cooldown the agent waits, unless it is still braking under flag 8 and
                // moving.
                if (cooldown > 0) {
                    --cooldown;
                    if (!this.hasFlag(8) || speed == 0) {
                        break;
                    }
                }
                if (hasFlag(1)) {
                    break;
                }
                // Within 6000 of the current point, the next one is fetched ahead of time so the
                // agent does not stop at each point.
                if (this.nearGoal(6000)) {
                    int nextPacked = coll.advanceOnTrack(stateWords, group & 1);
                    stateWords[2] = (nextPacked & 65535) + ((stateWords[0] & 127) << 16);
                    stateWords[3] = (stateWords[0] >> 7 << 16) + (nextPacked >>> 16);
                    this.runCommand(coll);
                }
                this.moveTo(stateWords[2], stateWords[3], 2400);
                boolean headingChanged = this.applySteering();
                if (headingChanged) {
                    rotationChanged = true;
                }
            }
        }
        if (positionChanged || rotationChanged) {
            setFlag(256);
        }
        // Kind 0 agents other than type 1 keep their pos, anchor and axes from the last reset,
        // place or setElevation.
        if (kind == 0 && type != 1) {
            return;
        }
        pos.set(nextX, nextZ + (size >> 1), nextY);
        anchor.set(x, z + (size >> 1), y);
        if (rotationChanged && kind != 0) {
            axes[0].set(65536, 0, 0);
            axes[2].set(0, 0, 65536);
            int angle = Engine.fixedMul(23592960 - heading, 1144);
            axes[0].set(Engine.cos(angle), 0, -Engine.sin(angle));
            axes[2].set(Engine.sin(angle), 0, Engine.cos(angle));
        }
        // Braking data for brakeFor is recomputed only while a kind 2 agent drives normally;
        // otherwise the last values are kept.
        if (speed != 0 && !hasFlag(1) && kind == 2) {
            goal.set(goalX, 0, goalY);
            delta.difference(goal, pos);
            delta.y = 0;
            delta.x = delta.x * 3 >> 1;
            delta.z = delta.z * 3 >> 1;
            goal.x = pos.x + delta.x;
            goal.z = pos.z + delta.z;
            goalDist = delta.lengthSquared();
            delta.set(offsetX, 0, offsetY);
            turnThreshold = 61583;
        }
    }

    /**
     * Only runs after a change (flag 256), when the agent is within 4096 of the ground and is not
     * type 2. The sample distance is a quarter of the summed extents, e.g. 1229 for type 0,
     * spanning twice that.
     */
    public final void probeSides() {
        if (!hasFlag(256)) {
            return;
        }
        RoadMap coll = world.rig.map;
        int groundHeight = coll.heightAt(x, y);
        if (z - groundHeight >= 4096 || type == 2) {
            return;
        }
        int searchDepth = extentX + extentY >> 2;
        pitch = GameLogic.slopeAngle(x, y, searchDepth, 0, searchDepth << 1, coll);
        roll = GameLogic.slopeAngle(x, y, 0, searchDepth, searchDepth << 1, coll);
    }

    /**
     * Makes the values from update current. A halt asked for by flag 4 becomes flag 8 only here,
     * so braking starts on the next update.
     */
    public final void commitPosition() {
        x = nextX;
        y = nextY;
        z = nextZ;
        if (hasFlag(4)) {
            clearFlag(4);
            setFlag(8);
        }
    }

    /**
     * A knock-back leaves the agent waiting 25 plus a random count from randomInt(25) ticks, and
     * 25 more for a hard push. A shorter wait never replaces a longer one.
     */
    private void addCooldown(boolean hardPush) {
        int delay = 25 + Engine.randomInt(25);
        if (hardPush) {
            delay += 25;
        }
        if (delay > cooldown) {
            cooldown = delay;
        }
    }
}
