/*
 * Turns the entries of a loaded road map into agents and keeps each agent in one of two doubly
 * linked lists, awake or sleeping, threaded through the units array by prevIndex and nextIndex.
 * start must run first, because loading already measures distances to the Vehicle it creates.
 * advance turns elapsed ticks into fixed 20-tick steps, runs map effects and pairwise collisions
 * on awake agents every second step, then rescans a slice of all agents. That rescan wakes agents
 * near the car and puts far ones to sleep, except awake type-4 agents, which are moved to a fresh
 * track cell near the car instead. Callers read the change flag and counters through the consume
 * methods, which clear them.
 */
package unnamed;

import java.io.IOException;

// Manages the world objects loaded from the map and keeps them in awake and sleeping lists.
public final class UnitMap {
  public Vehicle vehicle;
  public RoadMap map;

  /**
   * Keeps the first max type-4 agents by index awake. It parks the rest off the map and puts them
   * to sleep, then runs two full scans so every agent is rechecked against the car.
   */
  public final void limitActive(int max) {
    for (int i = 0; i < unitCount; i++) {
      if (units[i].type != 4) continue;
      if (max-- > 0) activate(i);
      else {
        // Positions are 16.16 fixed point, so this tile is (-4,-4), outside every map cell; a
        // later scan sees the agent as far from the car.
        units[i].place(-262144, -262144);
        deactivate(i);
      }
    }
    scanUnits(-1);
    scanUnits(-1);
  }

  private TaxiGame game = null;
  private GameLogic session = null;
  private MapAgent[] units = null;
  /**
   * Equals map.entryCount after loading; every index check in the getters uses it as the bound.
   */
  private int unitCount = 0;
  /**
   * List heads hold an index into units, or -1 when the list is empty.
   */
  private int sleepHead = 0;
  public int awakeHead = -1;
  /**
   * Round-robin cursor shared by every scan; starting at -1 makes the first scan begin at 0.
   */
  private int scanIndex = -1;
  private int activeCount = 0;
  private int pendingActivations = 0;
  private int pendingDeactivations = 0;
  private boolean changed = false;
  /**
   * Ticks not yet used up by a 20-tick step, carried over to the next advance call.
   */
  private int tickRemainder = 0;
  private boolean phaseFlag = true;

  private static final int UPDATE_BUDGET = 30;
  private static final int ACTIVE_RADIUS = 655360;  // 10 * 65536

  /**
   * The Vehicle must exist before loadMap, because loadMap ends with a scan that reads the car
   * position.
   */
  public final void start(TaxiGame taxiGame, GameLogic logic) throws IOException {
    game = taxiGame;
    map = new RoadMap();
    session = logic;
    vehicle = new Vehicle(taxiGame, this);
    loadMap();
  }

  /**
   * Chains every agent into the sleeping list in index order. Unsupported types are marked -1 but
   * stay linked; scanUnits skips them, so they never wake.
   */
  private void loadMap() throws IOException {
    map.load(Engine.readResource("/testmap.dat"));
    unitCount = map.entryCount;
    units = new MapAgent[unitCount];
    for (int i = 0; i < unitCount; i++) {
      units[i] = new MapAgent();
      units[i].world = game;
      map.getEntry(i).index = i;
      units[i].bind(map.getEntry(i));
      units[i].setElevation(map.heightAt(units[i].x, units[i].y));
      units[i].prevIndex = i - 1;
      // The last entry gets -1 as its next index, which ends the list.
      units[i].nextIndex = i == map.entryCount - 1 ? -1 : i + 1;
      units[i].active = false;
      if (units[i].type != 12
          && units[i].type != 1
          && units[i].type != 2
          && units[i].type != 4)
        remove(i);
    }
    sleepHead = map.entryCount > 0 ? 0 : -1;
    awakeHead = -1;
    // Full scan, so agents already near the car start awake.
    scanUnits(-1);
  }

  /**
   * Moves every agent back to its origin, re-marks unsupported types, puts all to sleep, then also
   * drops type-1 agents whose placement id is 29.
   */
  public final void updateUnits() {
    for (int i = 0; i < unitCount; i++) {
      units[i].returnToOrigin();
      units[i].reset();
      if (units[i].type != 12
          && units[i].type != 1
          && units[i].type != 2
          && units[i].type != 4)
        remove(i);
    }
    for (int i = 0; i < unitCount; i++) deactivate(i);
    for (int i = 0; i < map.entryCount; i++) {
      MapAgent unit;
      if ((unit = getUnit(i)).type == 1 && unit.placement.id == 29)
        remove(i);
    }
  }

  // Moves the unit from the sleeping list to the head of the awake list.
  public final void activate(int i) {
    if (units[i].active) return;
    // A type-2 agent only wakes when its group is the session's current target.
    if (units[i].type == 2 && units[i].group != session.targetIndex) return;
    // Unlinks from the sleeping list; a missing previous node means the agent was the head.
    if (units[i].prevIndex == -1) {
      sleepHead = units[i].nextIndex;
      if (sleepHead != -1) units[sleepHead].prevIndex = -1;
    } else {
      units[units[i].prevIndex].nextIndex = units[i].nextIndex;
      if (units[i].nextIndex != -1)
        units[units[i].nextIndex].prevIndex = units[i].prevIndex;
    }
    units[i].active = true;
    units[i].nextIndex = awakeHead;
    units[i].prevIndex = -1;
    if (awakeHead != -1) units[awakeHead].prevIndex = i;
    awakeHead = i;
    changed = true;
    pendingActivations++;
    activeCount++;
  }

  // Moves the unit from the awake list to the head of the sleeping list.
  public final void deactivate(int i) {
    if (!units[i].active) return;
    if (units[i].prevIndex == -1) {
      awakeHead = units[i].nextIndex;
      if (awakeHead != -1) units[awakeHead].prevIndex = -1;
    } else {
      units[units[i].prevIndex].nextIndex = units[i].nextIndex;
      if (units[i].nextIndex != -1)
        units[units[i].nextIndex].prevIndex = units[i].prevIndex;
    }
    units[i].active = false;
    units[i].nextIndex = sleepHead;
    units[i].prevIndex = -1;
    if (sleepHead != -1) units[sleepHead].prevIndex = i;
    sleepHead = i;
    changed = true;
    pendingDeactivations++;
    activeCount--;
  }

  /**
   * Sleeps the agent first so the awake list never holds a type -1 entry.
   */
  public final void remove(int i) {
    if (units[i].active) deactivate(i);
    units[i].type = -1;
  }

  public Vector3 collisionCalc = new Vector3();
  public Vector3 steerTarget = new Vector3();
  public Vector3 proximityCalc = new Vector3();

  private void applyMapEffects() {
    MapAgent unit = getAwakeHead();
    while (unit != null) {
      unit.update(map);
      unit = getNext(unit);
    }
  }

  private void tickUnits() {
    MapAgent unit = getAwakeHead();
    while (unit != null) {
      unit.probeSides();
      unit = getNext(unit);
    }
  }

  /**
   * Tests each awake pair once, since the inner walk starts after the aggressor. Kinds 0 and 4
   * never collide, and two kind-3 agents ignore each other. Each agent commits its position only
   * after all its pairs are handled.
   */
  private void resolveCollisions() {
    MapAgent aggressor = getAwakeHead();
    while (aggressor != null) {
      if (aggressor.kind == 0 || aggressor.kind == 4) {
        aggressor.commitPosition();
        if (aggressor.type == 1) aggressor.tryDodge();
        aggressor = getNext(aggressor);
        continue;
      }
      MapAgent victim = getNext(aggressor);
      while (victim != null) {
        if (victim.kind == 0 || victim.kind == 4 || (victim.kind == 3 && aggressor.kind == 3)) {
          victim = getNext(victim);
          continue;
        }
        int dx = Math.abs(aggressor.pos.x - victim.pos.x);
        int dz = Math.abs(aggressor.pos.z - victim.pos.z);
        int probe = aggressor.flatRadius + victim.flatRadius;
        // A cheap square test on x and z comes first; the squared distances are compared only
        // after it passes.
        if (dx <= probe && dz <= probe) {
          collisionCalc.difference(aggressor.anchor, victim.anchor);
          int anchorDist = collisionCalc.lengthSquared();
          collisionCalc.difference(aggressor.pos, victim.pos);
          int posDist = collisionCalc.lengthSquared();
          int maxLen = aggressor.radius + victim.radius;
          // Requires a 16.16 fixed-point squared overlap and that the anchor distance is not
          // smaller than the current one, so the pair is not moving apart.
          if (posDist <= Engine.fixedMul(maxLen, maxLen) && anchorDist >= posDist) {
            boolean overlap = GameLogic.boxOverlap(
              victim.scratch, victim.pos, victim.heading,
              aggressor.scratch, aggressor.pos, aggressor.heading);
            if (overlap) {
              // Example: with speeds 8000 and 300, power is 8000 and thrust is -(24000>>4) =
              // -1500. A power of 20000 would give -3750, which is clamped to -2800.
              int power = Math.max(Math.max(Math.abs(aggressor.speed), Math.abs(victim.speed)), 500);
              collisionCalc.y = 0;
              collisionCalc.normalize();
              int thrust = -(power * 3 >> 4);
              if (thrust < -2800) thrust = -2800;
              // Each side's delta is projected on the contact direction; whichever projects
              // further gets true in its knockBack call.
              int vKick = Vector3.dot(collisionCalc, victim.delta);
              collisionCalc.x = -collisionCalc.x;
              collisionCalc.z = -collisionCalc.z;
              int aKick = Vector3.dot(collisionCalc, aggressor.delta);
              victim.knockBack(aggressor, collisionCalc, power, thrust, vKick > aKick);
              // Flips the direction back, so the aggressor is pushed opposite to the victim.
              collisionCalc.x = -collisionCalc.x;
              collisionCalc.z = -collisionCalc.z;
              aggressor.knockBack(victim, collisionCalc, power, thrust, aKick > vKick);
            }
          } else if (aggressor.kind == 2 && victim.kind == 2) {
            // Two kind-2 agents that are close but not touching both brake if they were farther
            // apart at their anchors.
            if (anchorDist > posDist) {
              aggressor.brakeFor(victim.pos);
              victim.brakeFor(aggressor.pos);
            }
          }
        } else {
          if (aggressor.kind == 2 && victim.kind == 2) {
            int adx = Math.abs(aggressor.anchor.x - victim.anchor.x);
            int adz = Math.abs(aggressor.anchor.z - victim.anchor.z);
            // Outside the square test, the pair still brakes when either axis gap was larger at
            // the anchors, that is, when they are closing.
            if (adx > dx || adz > dz) {
              aggressor.brakeFor(victim.pos);
              victim.brakeFor(aggressor.pos);
            }
          }
        }
        victim = getNext(victim);
      }
      if (aggressor.kind == 2 && aggressor.speed != 0
        && !aggressor.hasFlag(1) && !aggressor.hasFlag(4)) {
        // The car's Z goes into x and its X into z, the same axis swap scanUnits uses for map
        // coordinates.
        steerTarget.set(vehicle.getCarZ(), vehicle.getCarY(), vehicle.getCarX());
        aggressor.brakeFor(steerTarget);
      }
      aggressor.commitPosition();
      aggressor = getNext(aggressor);
    }
  }

  /**
   * True when another awake kind-2 agent lies within four of this agent's radii plus its own
   * radius. Example: both radii 65536 (1.0) give a limit of 5.0, compared as 25.0 squared.
   */
  private boolean isCrowded(MapAgent agent) {
    if (agent == null) return false;
    int scaled = agent.radius << 2;
    MapAgent unit = getAwakeHead();
    while (unit != null) {
      if (agent != unit && unit.kind == 2) {
        proximityCalc.difference(agent.pos, unit.pos);
        int limit = scaled + unit.radius;
        if (proximityCalc.lengthSquared() < Engine.fixedMul(limit, limit)) return true;
      }
      unit = getNext(unit);
    }
    return false;
  }

  /**
   * Read-and-clear: only the first call after a list change returns true.
   */
  public final boolean consumeChanged() {
    if (changed) {
      changed = false;
      return true;
    }
    return false;
  }

  public final int consumeActivations() {
    int result = pendingActivations;
    pendingActivations = 0;
    return result;
  }

  public final int consumeDeactivations() {
    int result = pendingDeactivations;
    pendingDeactivations = 0;
    return result;
  }

  public final MapAgent getAwakeHead() {
    return awakeHead >= 0 && awakeHead < unitCount ? units[awakeHead] : null;
  }

  public final MapAgent getSleepHead() {
    return sleepHead >= 0 && sleepHead < unitCount ? units[sleepHead] : null;
  }

  public final MapAgent getUnit(int i) {
    return i >= 0 && i < unitCount ? units[i] : null;
  }

  /**
   * Returns null at the end of a list, because -1 fails the range check in getUnit.
   */
  public final MapAgent getNext(MapAgent current) {
    return current != null ? getUnit(current.nextIndex) : null;
  }

  public static int nextIndexOf(MapAgent current) {
    return current != null ? current.nextIndex : -1;
  }

  /**
   * In game type 2 a type-12 placement with the id wins, with type 2 as the fallback. In other
   * types only type 2 counts. The first match by index is returned.
   */
  public final int findUnitIndex(int id) {
    for (int i = 0; i < unitCount; i++) {
      FrameInfo d;
      if ((d = units[i].placement) == null) continue;
      if (session.gameType != 2 && d.type == 2 || session.gameType == 2 && d.type == 12) {
        if (d.id == id)
          return i;
      }
    }
    if (session.gameType == 2) {
      for (int i = 0; i < unitCount; i++) {
        FrameInfo d;
        if ((d = units[i].placement) == null) continue;
        if (d.type == 2 && d.id == id)
          return i;
      }
      return -1;
    }
    return -1;
  }

  /**
   * Same priority as findUnitIndex, but returns the packed tile of the placement origin. Example:
   * originX 327680 (5.0) and originY 196608 (3.0) give 5 + 3*128 = 389.
   */
  public final int findTileOf(int id) {
    for (int i = 0; i < unitCount; i++) {
      FrameInfo d;
      if ((d = units[i].placement) == null) continue;
      if (session.gameType != 2 && d.type == 2 && d.id == id
        || d.type == 12 && d.id == id && session.gameType == 2)
        return (d.originX >> 16) + (d.originY >> 16 << 7);
    }
    if (session.gameType == 2) {
      for (int i = 0; i < unitCount; i++) {
        FrameInfo d;
        if ((d = units[i].placement) == null) continue;
        if (d.type == 2 && d.id == id)
          return (d.originX >> 16) + (d.originY >> 16 << 7);
      }
      return -1;
    }
    return -1;
  }

  /**
   * Starts at the car's tile and takes four random-walk steps to neighbouring track cells. It then
   * follows nextTrackCell for 6 plus randomInt(4) cells and takes 2 plus randomInt(2) more random
   * steps. It returns the packed cell, x in the low 7 bits, or -1 if the last step is off track.
   */
  private int pickSpawnTile() {
    int px = vehicle.getCarZ() >> 16;
    int py = vehicle.getCarX() >> 16;
    int nx = 0;
    int ny = 0;
    int step = 0;
    while (step < 4) {
      int dir = Engine.randomInt(8);
      int attempts = 0;
      while (true) {
        // (dir + 1) & 7 turns clockwise through the eight neighbours from a random start. After
        // nine failed tries the last neighbour tried is taken anyway.
        switch (dir = dir + 1 & 7) {
          case 0: nx = px; ny = py + 1; break;
          case 1: nx = px - 1; ny = py + 1; break;
          case 2: nx = px - 1; ny = py; break;
          case 3: nx = px - 1; ny = py - 1; break;
          case 4: nx = px; ny = py - 1; break;
          case 5: nx = px + 1; ny = py - 1; break;
          case 6: nx = px + 1; ny = py; break;
          default: nx = px + 1; ny = py + 1; break;
        }
        if (map.isTrackCell((ny << 7) + nx) || ++attempts > 8) break;
      }
      px = nx;
      py = ny;
      step++;
    }
    int trackSteps = 6 + Engine.randomInt(4);
    for (int i = 0; i < trackSteps; i++) {
      int encoded = map.nextTrackCell(px | py << 7);
      px = encoded & 127;
      py = encoded >> 7;
    }
    int jitter = 2 + Engine.randomInt(2);
    step = 0;
    while (step < jitter) {
      int dir = Engine.randomInt(8);
      int attempts = 0;
      while (true) {
        switch (dir = dir + 1 & 7) {
          case 0: nx = px; ny = py + 1; break;
          case 1: nx = px - 1; ny = py + 1; break;
          case 2: nx = px - 1; ny = py; break;
          case 3: nx = px - 1; ny = py - 1; break;
          case 4: nx = px; ny = py - 1; break;
          case 5: nx = px + 1; ny = py - 1; break;
          case 6: nx = px + 1; ny = py; break;
          default: nx = px + 1; ny = py + 1; break;
        }
        if (map.isTrackCell((ny << 7) + nx) || ++attempts > 8) break;
      }
      px = nx;
      py = ny;
      step++;
    }
    if (!map.isTrackCell(nx + (ny << 7))) return -1;
    return nx + (ny << 7);
  }

  /**
   * Visits at most max agents round-robin; a negative max or one above unitCount means the whole
   * array. Agents of type 2 or 12 outside the target group count as far away.
   */
  private void scanUnits(int max) {
    if (max > unitCount || max < 0) max = unitCount;
    int carMapX = vehicle.getCarZ();
    int carMapY = vehicle.getCarX();
    int spawnCount = 0;
    for (int i = 0; i < max; i++) {
      scanIndex++;
      if (scanIndex >= unitCount) scanIndex = 0;
      if (units[scanIndex].type == -1) continue;
      boolean outside = units[scanIndex].isOutside(carMapX, carMapY, ACTIVE_RADIUS);
      if ((units[scanIndex].type == 2
          || units[scanIndex].type == 12) && units[scanIndex].group != session.targetIndex)
        outside = true;
      if (outside && units[scanIndex].type == 4) {
        if (units[scanIndex].active) {
          outside = false;
          // After two failed relocations in one scan, the remaining far type-4 agents are parked
          // off-map but stay awake, so the next scan tries again.
          if (spawnCount >= 2) {
            units[scanIndex].place(-262144, -262144);
            continue;
          }
          int cell = pickSpawnTile();
          // Puts the agent at the tile centre. Example: cell 389 gives x 5<<16|32768 = 360448
          // (5.5) and y 229376 (3.5).
          int tileX = (cell & 127) << 16 | 32768;
          int tileY = cell >> 7 << 16 | 32768;
          units[scanIndex].place(tileX, tileY);
          // Rejects a missing tile, a crowded spot or a tile within 393216 of the car (6.0 in
          // 16.16), then parks the agent.
          if (cell == -1 || isCrowded(units[scanIndex])
            || !units[scanIndex].isOutside(vehicle.getCarZ(), vehicle.getCarX(), 393216)) {
            units[scanIndex].place(-262144, -262144);
            spawnCount++;
            continue;
          }
          units[scanIndex].stateWords[0] = -1;
          units[scanIndex].update(map);
        }
      }
      if (units[scanIndex].active && outside) {
        if (units[scanIndex].type == 1)
          units[scanIndex].returnToOrigin();
        deactivate(scanIndex);
      } else if (!units[scanIndex].active && !outside)
        activate(scanIndex);
    }
  }

  /**
   * Runs one 20-tick step per 20 ticks, at most six per call. Example: 50 ticks run two steps and
   * keep 10. 200 ticks run six steps, and the other 80 are dropped so no backlog builds. The
   * vehicle steps every time, while map effects and collisions alternate on and off through
   * phaseFlag.
   */
  public final void advance(int ticks) {
    tickRemainder += ticks;
    int batch = 0;
    while (tickRemainder >= 20 && batch < 6) {
      vehicle.resync();
      if (phaseFlag) applyMapEffects();
      vehicle.finishStep();
      if (phaseFlag) resolveCollisions();
      tickRemainder -= 20;
      batch++;
      phaseFlag = !phaseFlag;
    }
    // Also clears a negative remainder, which comes from negative ticks.
    if (batch >= 6 || tickRemainder < 0)
      tickRemainder = 0;
    // Side probing and the 30-agent scan run once per call, however many steps ran.
    tickUnits();
    scanUnits(UPDATE_BUDGET);
  }
}
