package unnamed;

import java.io.IOException;

// Manages the world objects loaded from the map and keeps them in awake and sleeping lists.
public final class UnitMap {
  public Vehicle viewport;
  public RoadMap map;

  public final void limitActive(int max) {
    for (int i = 0; i < unitCount; i++) {
      if (units[i].type != 4) continue;
      if (max-- > 0) activate(i);
      else {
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
  private int unitCount = 0;
  private int sleepHead = 0;
  public int awakeHead = -1;
  private int scanIndex = -1;
  private int activeCount = 0;
  private int pendingActivations = 0;
  private int pendingDeactivations = 0;
  private boolean changed = false;
  private int tickRemainder = 0;
  private boolean phaseFlag = true;

  private static final int UPDATE_BUDGET = 30;
  private static final int CRASH_VICINITY = 655360;  // 10 * 65536

  public final void start(TaxiGame c, GameLogic g) throws IOException {
    game = c;
    map = new RoadMap();
    session = g;
    viewport = new Vehicle(c, this);
    loadMap();
  }

  private void loadMap() throws IOException {
    map.load(Engine.readResource("/testmap.dat"));
    unitCount = map.entryCount;
    units = new MapAgent[unitCount];
    for (int i = 0; i < unitCount; i++) {
      units[i] = new MapAgent();
      units[i].world = game;
      map.getEntry(i).height = i;
      units[i].bind(map.getEntry(i));
      units[i].setElevation(map.computeCost(units[i].x, units[i].y));
      units[i].lapIndex = i - 1;
      units[i].lapCount = i == map.entryCount - 1 ? -1 : i + 1;
      units[i].active = false;
      if (units[i].type != 12
          && units[i].type != 1
          && units[i].type != 2
          && units[i].type != 4)
        remove(i);
    }
    sleepHead = map.entryCount > 0 ? 0 : -1;
    awakeHead = -1;
    scanUnits(-1);
  }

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
      if ((unit = getUnit(i)).type == 1 && unit.placement.duration == 29)
        remove(i);
    }
  }

  // Moves the unit from the sleeping list to the head of the awake list.
  public final void activate(int i) {
    if (units[i].active) return;
    if (units[i].type == 2 && units[i].group != session.targetIndex) return;
    if (units[i].lapIndex == -1) {
      sleepHead = units[i].lapCount;
      if (sleepHead != -1) units[sleepHead].lapIndex = -1;
    } else {
      units[units[i].lapIndex].lapCount = units[i].lapCount;
      if (units[i].lapCount != -1)
        units[units[i].lapCount].lapIndex = units[i].lapIndex;
    }
    units[i].active = true;
    units[i].lapCount = awakeHead;
    units[i].lapIndex = -1;
    if (awakeHead != -1) units[awakeHead].lapIndex = i;
    awakeHead = i;
    changed = true;
    pendingActivations++;
    activeCount++;
  }

  // Moves the unit from the awake list to the head of the sleeping list.
  public final void deactivate(int i) {
    if (!units[i].active) return;
    if (units[i].lapIndex == -1) {
      awakeHead = units[i].lapCount;
      if (awakeHead != -1) units[awakeHead].lapIndex = -1;
    } else {
      units[units[i].lapIndex].lapCount = units[i].lapCount;
      if (units[i].lapCount != -1)
        units[units[i].lapCount].lapIndex = units[i].lapIndex;
    }
    units[i].active = false;
    units[i].lapCount = sleepHead;
    units[i].lapIndex = -1;
    if (sleepHead != -1) units[sleepHead].lapIndex = i;
    sleepHead = i;
    changed = true;
    pendingDeactivations++;
    activeCount--;
  }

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

  private void resolveCollisions() {
    MapAgent aggressor = getAwakeHead();
    while (aggressor != null) {
      if (aggressor.kind == 0 || aggressor.kind == 4) {
        aggressor.commitPosition();
        if (aggressor.type == 1) aggressor.tryPass();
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
        int probe = aggressor.probeBase + victim.probeBase;
        if (dx <= probe && dz <= probe) {
          collisionCalc.difference(aggressor.anchor, victim.anchor);
          int anchorDist = collisionCalc.lengthSquared();
          collisionCalc.difference(aggressor.pos, victim.pos);
          int posDist = collisionCalc.lengthSquared();
          int maxLen = aggressor.heightMax + victim.heightMax;
          if (posDist <= Engine.fixedMul(maxLen, maxLen) && anchorDist >= posDist) {
            boolean overlap = GameLogic.boxOverlap(
              victim.scratch, victim.pos, victim.heading,
              aggressor.scratch, aggressor.pos, aggressor.heading);
            if (overlap) {
              int power = Math.max(Math.max(Math.abs(aggressor.speed), Math.abs(victim.speed)), 500);
              collisionCalc.y = 0;
              collisionCalc.normalize();
              int thrust = -(power * 3 >> 4);
              if (thrust < -2800) thrust = -2800;
              int vKick = Vector3.dot(collisionCalc, victim.delta);
              collisionCalc.x = -collisionCalc.x;
              collisionCalc.z = -collisionCalc.z;
              int aKick = Vector3.dot(collisionCalc, aggressor.delta);
              victim.followOther(aggressor, collisionCalc, power, thrust, vKick > aKick);
              collisionCalc.x = -collisionCalc.x;
              collisionCalc.z = -collisionCalc.z;
              aggressor.followOther(victim, collisionCalc, power, thrust, aKick > vKick);
            }
          } else if (aggressor.kind == 2 && victim.kind == 2) {
            if (anchorDist > posDist) {
              aggressor.checkDefend(victim.pos);
              victim.checkDefend(aggressor.pos);
            }
          }
        } else {
          if (aggressor.kind == 2 && victim.kind == 2) {
            int adx = Math.abs(aggressor.anchor.x - victim.anchor.x);
            int adz = Math.abs(aggressor.anchor.z - victim.anchor.z);
            if (adx > dx || adz > dz) {
              aggressor.checkDefend(victim.pos);
              victim.checkDefend(aggressor.pos);
            }
          }
        }
        victim = getNext(victim);
      }
      if (aggressor.kind == 2 && aggressor.speed != 0
        && !aggressor.hasFlag(1) && !aggressor.hasFlag(4)) {
        steerTarget.set(viewport.getCarZ(), viewport.getCarY(), viewport.getCarX());
        aggressor.checkDefend(steerTarget);
      }
      aggressor.commitPosition();
      aggressor = getNext(aggressor);
    }
  }

  private boolean isCrowded(MapAgent v) {
    if (v == null) return false;
    int scaled = v.heightMax << 2;
    MapAgent unit = getAwakeHead();
    while (unit != null) {
      if (v != unit && unit.kind == 2) {
        proximityCalc.difference(v.pos, unit.pos);
        int limit = scaled + unit.heightMax;
        if (proximityCalc.lengthSquared() < Engine.fixedMul(limit, limit)) return true;
      }
      unit = getNext(unit);
    }
    return false;
  }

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

  public final MapAgent getNext(MapAgent current) {
    return current != null ? getUnit(current.lapCount) : null;
  }

  public static int nextIndexOf(MapAgent current) {
    return current != null ? current.lapCount : -1;
  }

  public final int findUnitIndex(int duration) {
    for (int i = 0; i < unitCount; i++) {
      FrameInfo d;
      if ((d = units[i].placement) == null) continue;
      if (session.gameType != 2 && d.width == 2 || session.gameType == 2 && d.width == 12) {
        if (d.duration == duration)
          return i;
      }
    }
    if (session.gameType == 2) {
      for (int i = 0; i < unitCount; i++) {
        FrameInfo d;
        if ((d = units[i].placement) == null) continue;
        if (d.width == 2 && d.duration == duration)
          return i;
      }
      return -1;
    }
    return -1;
  }

  public final int findTileOf(int duration) {
    for (int i = 0; i < unitCount; i++) {
      FrameInfo d;
      if ((d = units[i].placement) == null) continue;
      if (session.gameType != 2 && d.width == 2 && d.duration == duration
        || d.width == 12 && d.duration == duration && session.gameType == 2)
        return (d.originX >> 16) + (d.originY >> 16 << 7);
    }
    if (session.gameType == 2) {
      for (int i = 0; i < unitCount; i++) {
        FrameInfo d;
        if ((d = units[i].placement) == null) continue;
        if (d.width == 2 && d.duration == duration)
          return (d.originX >> 16) + (d.originY >> 16 << 7);
      }
      return -1;
    }
    return -1;
  }

  private int pickSpawnTile() {
    int px = viewport.getCarZ() >> 16;
    int py = viewport.getCarX() >> 16;
    int nx = 0;
    int ny = 0;
    int step = 0;
    while (step < 4) {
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
    int target = 6 + Engine.randomInt(4);
    for (int i = 0; i < target; i++) {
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

  private void scanUnits(int max) {
    if (max > unitCount || max < 0) max = unitCount;
    int carA = viewport.getCarZ();
    int carB = viewport.getCarX();
    int spawnCount = 0;
    for (int i = 0; i < max; i++) {
      scanIndex++;
      if (scanIndex >= unitCount) scanIndex = 0;
      if (units[scanIndex].type == -1) continue;
      boolean outside = units[scanIndex].isOutside(carA, carB, CRASH_VICINITY);
      if ((units[scanIndex].type == 2
          || units[scanIndex].type == 12) && units[scanIndex].group != session.targetIndex)
        outside = true;
      if (outside && units[scanIndex].type == 4) {
        if (units[scanIndex].active) {
          outside = false;
          if (spawnCount >= 2) {
            units[scanIndex].place(-262144, -262144);
            continue;
          }
          int cell = pickSpawnTile();
          int tileX = (cell & 127) << 16 | 32768;
          int tileY = cell >> 7 << 16 | 32768;
          units[scanIndex].place(tileX, tileY);
          if (cell == -1 || isCrowded(units[scanIndex])
            || !units[scanIndex].isOutside(viewport.getCarZ(), viewport.getCarX(), 393216)) {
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

  public final void advance(int ticks) {
    tickRemainder += ticks;
    int batch = 0;
    while (tickRemainder >= 20 && batch < 6) {
      viewport.resync();
      if (phaseFlag) applyMapEffects();
      viewport.finishStep();
      if (phaseFlag) resolveCollisions();
      tickRemainder -= 20;
      batch++;
      phaseFlag = !phaseFlag;
    }
    if (batch >= 6 || tickRemainder < 0)
      tickRemainder = 0;
    tickUnits();
    scanUnits(UPDATE_BUDGET);
  }
}
