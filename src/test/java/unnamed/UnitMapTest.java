package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static unnamed.TestMap.cell;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class UnitMapTest {
    /**
     * 15 traffic units, 5 map entries and 4 spare slots.
     */
    private static final int UNITS = 15 + 5 + 4;

    /** Units 0..14 are traffic; 15 a passenger going to 3, 16 its destination, 17 a driving-school flag 3,
     *  18 another kind of entry with 5, 19 the destination 4; the last four are spare. A traffic record is skipped. */
    private static TaxiGame game() throws Exception {
        return TestMap.game(new TestMap().fill(0, 60, 40, 100, 1).entry(20, 70, 1, 3).entry(30, 90, 2, 3)
                .entry(25, 80, 12, 3).entry(26, 80, 7, 5).entry(31, 91, 2, 4).entry(27, 80, 4, 0).load());
    }

    @Test
    public void unitsMoveBetweenTheAwakeAndSleepingLists() throws Exception {
        TaxiGame game = game();
        UnitMap rig = game.rig;
        assertEquals(Arrays.asList(), awake(rig));
        rig.activate(15);
        rig.activate(0);
        // A second activation neither moves nor duplicates the unit. New awake units go to the
        // head.
        rig.activate(0);
        assertEquals(Arrays.asList(0, 15), awake(rig));
        assertSame(rig.getUnit(1), rig.getSleepHead());

        // A destination stays asleep until it is the player's target.
        rig.activate(16);
        assertFalse(rig.getUnit(16).active);
        game.player.targetIndex = 16;
        rig.activate(16);
        assertEquals(Arrays.asList(16, 0, 15), awake(rig));
        // Counts 0, 15 and 16. The repeated and refused activations add nothing.
        assertEquals(3, rig.consumeActivations());

        rig.deactivate(0);
        assertEquals(Arrays.asList(16, 15), awake(rig));
        rig.deactivate(16);
        assertEquals(Arrays.asList(15), awake(rig));
        // A deactivated unit goes to the head of the sleeping list.
        assertSame(rig.getUnit(16), rig.getSleepHead());
        rig.remove(15);
        assertEquals(Arrays.asList(), awake(rig));
        assertEquals(-1, rig.getUnit(15).type);
        // Deactivating 0 and 16 and removing 15 each count.
        assertEquals(3, rig.consumeDeactivations());
    }

    /** The awake list, after checking that both lists are well linked and hold every unit once. */
    private static List<Integer> awake(UnitMap rig) {
        List<Integer> awake = walk(rig, rig.getAwakeHead(), true);
        List<Integer> asleep = walk(rig, rig.getSleepHead(), false);
        HashSet<Integer> all = new HashSet<Integer>(awake);
        all.addAll(asleep);
        // 24 distinct units whose list sizes add to 24: none missing, none in both lists.
        assertEquals(UNITS, all.size());
        assertEquals(UNITS, awake.size() + asleep.size());
        return awake;
    }

    private static List<Integer> walk(UnitMap rig, MapAgent head, boolean active) {
        List<Integer> list = new ArrayList<Integer>();
        int previous = -1;
        for (MapAgent unit = head; unit != null; unit = rig.getNext(unit)) {
            assertEquals(previous, unit.prevIndex);
            assertEquals(active, unit.active);
            previous = unit.placement.index;
            list.add(previous);
        }
        return list;
    }

    @Test
    public void findsTheDestinationOfAPassenger() throws Exception {
        TaxiGame game = game();
        UnitMap rig = game.rig;
        assertEquals(16, rig.findUnitIndex(3));
        assertEquals(cell(30, 90), rig.findTileOf(3));
        // Id 5 belongs to an entry that is no destination.
        assertEquals(-1, rig.findUnitIndex(5));
        assertEquals(-1, rig.findTileOf(5));

        // the driving school leads to its flags first, else to a destination
        game.player.gameType = 2;
        assertEquals(17, rig.findUnitIndex(3));
        assertEquals(cell(25, 80), rig.findTileOf(3));
        assertEquals(19, rig.findUnitIndex(4));
        assertEquals(cell(31, 91), rig.findTileOf(4));
        assertEquals(-1, rig.findUnitIndex(5));
        assertEquals(-1, rig.findTileOf(5));
    }

    @Test
    public void trafficWithNoTrackToRespawnOnIsParked() throws Exception {
        // no track cell anywhere near the cab: the spawn tile can't be found
        TaxiGame game = game();
        // Rows 60..100 hold the only road, so nothing near (30,30) is track.
        game.rig.vehicle.setCarPos(30 << 16, 30 << 16);
        game.rig.activate(0);
        Method scan = UnitMap.class.getDeclaredMethod("scanUnits", int.class);
        scan.setAccessible(true);
        scan.invoke(game.rig, UNITS);
        // Parked at -4 << 16 on both axes, off the map.
        assertEquals(-262144, game.rig.getUnit(0).x);
        assertEquals(-262144, game.rig.getUnit(0).y);
    }

    @Test
    public void anAgentPushedTowardALedgeFallsFaster() throws Exception {
        // a car on ground half a cell high, pushed toward the lower row 71
        TaxiGame game = TestMap.game(new TestMap().fill(10, 70, 30, 70, 1 | 2 << 9).fill(10, 71, 30, 71, 1).load());
        MapAgent car = game.rig.getUnit(0);
        car.place(20 << 16 | 32768, 70 << 16 | 32768);
        car.knockBack(null, new Vector3(0, 0, 65536), 65536, -65536, false);
        // the fall speed, 0.9 a step, gains the half cell of the drop
        assertEquals(-58982 + 32768, TestMap.get(car, "climb"));
    }
}
