package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.TestMap.cell;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class RoadMapTest {
    /**
     * Distance of a cell the route never reached.
     */
    private static final int FAR = 32767;
    /**
     * heightAt's value for a point off the map or on an empty tile.
     */
    private static final int WALL = 536870912;

    @Test
    public void routeDistancesGoAroundHolesAndTheNextStepFollowsThem() throws Exception {
        // a 5x5 square with a hole in column 12 open only on row 74; a passenger on row 100
        RoadMap map = new TestMap().fill(10, 70, 14, 74, 1).fill(12, 70, 12, 73, 0)
                .fill(29, 99, 31, 101, 1).entry(30, 100, 1, 0).load();
        int source = cell(10, 70);
        // A limit of 1 leaves the search unfinished (dirty) with the far side unreached. A limit
        // of -1 runs it until dirty clears.
        map.computeDistances(source, 1);
        assertTrue(map.dirty);
        assertEquals(FAR, map.getDistance(14, 70));
        map.computeDistances(source, -1);
        assertFalse(map.dirty);
        // Distances count four-way steps: the gap at (12,74) is 2 across plus 4 down. (14,70)
        // mirrors the source across the gap, so it is 12.
        assertEquals(6, map.getDistance(12, 74));
        assertEquals(12, map.getDistance(14, 70));
        // A cell inside the hole is never reached.
        assertEquals(FAR, map.getDistance(12, 72));
        // The source cell leads to itself.
        assertEquals(source, map.nextStepTowardSource(source));

        int c = cell(14, 70);
        int steps = 0;
        // Each step must reach an 8-way neighbour with a smaller distance, so from distance 12 the
        // walk cannot take more than 12 steps.
        while (c != source) {
            int n = map.nextStepTowardSource(c);
            // A cell index keeps x in its low 7 bits and y above them.
            int dx = (n & 127) - (c & 127);
            int dy = (n >> 7) - (c >> 7);
            assertTrue(n != c && Math.abs(dx) <= 1 && Math.abs(dy) <= 1);
            assertTrue(map.getDistance(n & 127, n >> 7) < map.getDistance(c & 127, c >> 7));
            // a diagonal step never cuts the corner of the hole
            assertTrue(map.getTile(c + dx) != 0 && map.getTile(c + (dy << 7)) != 0);
            c = n;
            assertTrue(++steps <= 12);
        }

        // no source cell: the passengers are the sources
        map.computeDistances(-1, -1);
        // Passenger entry cells are the sources. The diagonal neighbour (31,101) counts two steps.
        assertEquals(0, map.getDistance(30, 100));
        assertEquals(1, map.getDistance(31, 100));
        assertEquals(2, map.getDistance(31, 101));
        assertEquals(FAR, map.getDistance(14, 70));

        // after a reset the passengers are found again as the sources
        map.resetDistances();
        map.computeDistances(-1, -1);
        assertEquals(1, map.getDistance(31, 100));
    }

    @Test
    public void routesDropOffLedgesButDoNotClimbThem() throws Exception {
        // cell 12 stands a quarter cell higher than the threshold allows to climb
        RoadMap map = new TestMap().fill(10, 80, 13, 80, 1).fill(12, 80, 12, 80, 1 | 1 << 9).load();
        // Distances describe travel toward the source. From 12 the route steps down onto 11, but
        // from 13 it would have to climb onto 12.
        map.computeDistances(cell(10, 80), -1);
        assertEquals(2, map.getDistance(12, 80));
        assertEquals(FAR, map.getDistance(13, 80));
        // An unreached cell's next step is the cell itself.
        assertEquals(cell(13, 80), map.nextStepTowardSource(cell(13, 80)));

        // A threshold of one full cell lets the quarter-cell step be climbed.
        map.threshold = 65536;
        map.resetDistances();
        map.computeDistances(cell(10, 80), -1);
        assertEquals(3, map.getDistance(13, 80));
        assertEquals(cell(12, 80), map.nextStepTowardSource(cell(13, 80)));
    }

    @Test
    public void trafficKeepsItsLaneAlongTheTrack() throws Exception {
        // +x straight, a curve turning to -y, two -y straights; cell 9 is no track
        RoadMap map = new TestMap().fill(9, 70, 9, 70, 1).fill(10, 70, 10, 70, 2 | 1 << 7)
                .fill(11, 70, 11, 70, 6).fill(11, 68, 11, 69, 2).load();
        int curve = cell(11, 70);
        // One cell per call. The curve takes five calls before reaching the -y straights.
        int[] cells = {cell(10, 70), curve, curve, curve, curve, curve, cell(11, 69), cell(11, 68)};
        int[][] xs = new int[2][8];
        int[][] ys = new int[2][8];
        for (int lane = 0; lane < 2; lane++) {
            int[] state = {cell(10, 70), -1};
            for (int i = 0; i < 8; i++) {
                // The result packs the position within state[0]'s cell: x fraction in the low 16
                // bits, y fraction in the high 16 bits.
                int p = map.advanceOnTrack(state, lane);
                assertEquals(cells[i], state[0]);
                xs[lane][i] = ((state[0] & 127) << 16) + (p & 0xffff);
                // The unsigned shift keeps fractions of 32768 and above positive.
                ys[lane][i] = (state[0] >> 7 << 16) + (p >>> 16);
                if (i > 0) {
                    double d = Math.hypot(xs[lane][i] - xs[lane][i - 1], ys[lane][i] - ys[lane][i - 1]);
                    // Every call moves forward, never more than one cell.
                    assertTrue(d > 0 && d <= 65536);
                }
            }
            // the curve starts level with the straight before it and ends in line with the one after it
            assertEquals(ys[lane][0], ys[lane][1]);
            assertEquals(xs[lane][5], xs[lane][6]);
            assertEquals(xs[lane][6], xs[lane][7]);
        }
        // The two lanes differ on both straights.
        assertTrue(ys[0][0] != ys[1][0] && xs[0][7] != xs[1][7]);

        // a turned tile turns its lane with it: across the travel, always on the same side
        for (int r = 0; r < 4; r++) {
            RoadMap turned = new TestMap().fill(20, 80, 20, 80, 2 | r << 7).load();
            int[] state = {cell(20, 80), -1};
            int p = turned.advanceOnTrack(state, 0);
            int next = turned.nextTrackCell(cell(20, 80));
            int tx = (next & 127) - 20;
            int ty = (next >> 7) - 80;
            int ox = (p & 0xffff) - 32768;
            int oy = (p >>> 16) - 32768;
            // The track leads to an orthogonal neighbour. The lane offset from the cell centre is
            // square to that direction (zero dot product), always on the positive cross-product
            // side.
            assertEquals(1, Math.abs(tx) + Math.abs(ty));
            assertEquals(0, tx * ox + ty * oy);
            assertTrue(tx * oy - ty * ox > 0);
        }

        // On a cell that is no track, advancing stays put and returns the cell centre.
        int[] off = {cell(9, 70), 3};
        assertEquals(32768 << 16 | 32768, map.advanceOnTrack(off, 0));
        assertEquals(cell(9, 70), off[0]);
        assertTrue(map.isTrackCell(curve) && !map.isTrackCell(cell(9, 70)));
    }

    @Test
    public void visibilityListsTheMapCellsInView() throws Exception {
        // walls two cells high in column 24 and in row 83
        RoadMap map = new TestMap().fill(0, 60, 40, 100, 1).fill(24, 78, 24, 82, 1 | 8 << 9)
                .fill(16, 83, 24, 83, 1 | 8 << 9).load();
        NodeSlots out = new NodeSlots();
        int x = 20 << 16 | 32768;
        int y = 80 << 16 | 32768;
        // Positions are 16.16 fixed point at the centre of (20,80), looking along +x with a 6-cell
        // range.
        map.castVisibility(x, y, 0, 65536, 6 << 16, out);
        Set<Integer> seen = keys(out);
        // The wall cell itself is listed, but nothing behind it and nothing behind the viewer.
        assertTrue(seen.contains(cell(20, 80)) && seen.contains(cell(23, 80)) && seen.contains(cell(24, 80)));
        assertFalse(seen.contains(cell(25, 80)));
        assertFalse(seen.contains(cell(17, 80)));

        // 102944 is pi/2 in 16.16 (65536 * 1.5708), so this looks along +y.
        map.castVisibility(x, y, 102944, 65536, 6 << 16, out);
        seen = keys(out);
        assertTrue(seen.contains(cell(20, 82)) && seen.contains(cell(20, 83)));
        assertFalse(seen.contains(cell(20, 84)));
        assertFalse(seen.contains(cell(23, 80)));
    }

    private static Set<Integer> keys(NodeSlots out) {
        Set<Integer> seen = new HashSet<Integer>();
        for (int i = 0; i < out.count; i++) {
            // A cell listed twice fails here.
            assertTrue(seen.add(out.keys[i]));
        }
        return seen;
    }

    @Test
    public void groundHeightFollowsTilesRampsAndRotation() throws Exception {
        // ramps (14) rising half a cell, rotated 0, 2, 1, 3; flats at heights 0, 3 and 2
        RoadMap map = new TestMap().fill(5, 69, 9, 69, 1).fill(5, 70, 5, 70, 1 | 3 << 9)
                .fill(6, 70, 6, 70, 14).fill(6, 71, 6, 71, 1 | 2 << 9).fill(7, 70, 7, 70, 14 | 2 << 7)
                .fill(8, 70, 8, 70, 14 | 1 << 7).fill(9, 70, 9, 70, 14 | 3 << 7).fill(1, 71, 1, 71, 1).load();
        // Height 3 in quarter cells: 3 * 16384 = 49152.
        assertEquals(49152, height(map, 5, 0.1, 0.9));
        // the ramp joins its lower and upper neighbours
        assertEquals(height(map, 6, 0.75, -0.01), height(map, 6, 0.75, 0));
        // Tolerance of 64 for the sample a fraction inside the cell.
        assertEquals(height(map, 6, 0.75, 1.0), height(map, 6, 0.75, 0.999), 64);
        assertTrue(height(map, 6, 0.75, 0.25) < height(map, 6, 0.75, 0.75));
        // half a turn mirrors it, and so do a quarter and three quarters
        assertEquals(height(map, 6, 0.75, 0.875), height(map, 7, 0.25, 0.125));
        assertEquals(height(map, 8, 0.375, 0.375), height(map, 8, 0.375, 0.625));
        assertTrue(height(map, 8, 0.25, 0.5) != height(map, 8, 0.75, 0.5));
        assertEquals(height(map, 8, 0.25, 0.125), height(map, 9, 0.75, 0.875));

        // the map's edges do not wrap onto the next row
        assertEquals(WALL, map.heightAt(-1, 70 << 16));
        assertEquals(WALL, map.heightAt(129 << 16, 70 << 16));
        // Cell (20,70) is an empty tile.
        assertEquals(WALL, height(map, 20, 0.5, 0.5));
    }

    /** Ground height at a point of row 70, in cell x at fractions fx, fy. */
    private static int height(RoadMap map, int x, double fx, double fy) {
        return map.heightAt((x << 16) + (int) (fx * 65536), (70 << 16) + (int) (fy * 65536));
    }
}
