package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.m3g.AnimationController;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

public class GameLogicTest {
    @ClassRule
    public static final ExternalResource PHONE = TestMap.phone();

    /**
     * A road along row 70 with the destination (unit 15) in cell 60 and the passenger (unit 16) in cell
     * 60 - distance beside the cab; the route was started as at a pickup and the passenger has reached the cab.
     */
    private static TaxiGame pickUp(int gameType, int distance, int clock) throws Exception {
        // Only the passenger and destination entries go on the map, so they become units 15 and 16
        // after the 15 traffic units.
        RoadMap map = new TestMap().fill(0, 70, 90, 70, 1).entry(60, 70, 2, 0).entry(60 - distance, 70, 1, 0).load();
        TaxiGame game = TestMap.game(map);
        TaxiGameScene scene = new TaxiGameScene();
        scene.speedFont = new TextRenderer(null);
        // Every animation slot gets its own controller before the logic is bound to the scene.
        AnimationController[] animations = (AnimationController[]) TestMap.get(scene, "animControllers");
        for (int i = 0; i < animations.length; i++) {
            animations[i] = new AnimationController();
        }
        game.world = scene;
        GameLogic logic = game.player;
        logic.bind(null, game, game.rig, scene);
        logic.cabMeter = game.rig.vehicle;
        logic.gameType = gameType;
        logic.setCash(clock);
        // Or-ing in 32768, half of 65536, puts the cab at the centre of the passenger's cell.
        game.rig.vehicle.setCarPos((60 - distance) << 16 | 32768, 70 << 16 | 32768);
        logic.targetIndex = 15;
        game.rig.activate(15);
        // Distances are counted from the destination cell, so the route is `distance` cells long.
        map.computeDistances(TestMap.cell(60, 70), 1);
        logic.pickupIndex = 16;
        logic.mode = 3;
        logic.onStateChange();
        return game;
    }

    @Test
    public void fareTimeLimitFollowsTheRouteLength() throws Exception {
        // 12 s, then 0.75 s a cell up to 18 cells, 0.5 s a cell up to 45, 0.45 s a cell beyond
        int[][] cases = {{10, 19500}, {30, 31500}, {50, 41250}};
        for (int[] c : cases) {
            TaxiGame shift = pickUp(1, c[0], 60000);
            assertEquals(c[1], shift.player.timeLeft);
            assertEquals(60000, shift.player.maxTime);
            // Once picked up, the passenger unit is removed (type -1).
            assertEquals(-1, shift.rig.getUnit(16).type);
        }
        // Game type 2 doubles the same 10-cell limit: 2 * 19500.
        assertEquals(39000, pickUp(2, 10, 60000).player.timeLeft);

        // arcade: the clock gains half the limit, and never runs out before the fare's limit
        GameLogic arcade = pickUp(0, 10, 60000).player;
        // 60000 + 19500 / 2 = 69750.
        assertEquals(69750, arcade.maxTime);
        assertEquals(69750, arcade.cash);
        // 1000 + 9750 falls short of the 19500 limit, so the clock is raised to the limit itself.
        arcade = pickUp(0, 10, 1000).player;
        assertEquals(19500, arcade.maxTime);
        assertEquals(19500, arcade.cash);
    }

    @Test
    public void dropOffRanksTheDeliveryByTimeLeft() throws Exception {
        // Each row is time left, expected rank and clock bonus. More than 15000 ms ranks 3 with
        // +5000, more than 5000 ranks 2 with +2000, and 5000 or less ranks 1 with nothing.
        int[][] cases = {{15001, 3, 5000}, {15000, 2, 2000}, {5001, 2, 2000}, {5000, 1, 0}};
        for (int[] c : cases) {
            TaxiGame game = pickUp(0, 10, 60000);
            GameLogic logic = game.player;
            logic.timeLeft = c[0];
            // Entering state 5 a second time must not count the delivery again: one delivery, one
            // bonus, one score.
            logic.setState(5);
            logic.setState(5);
            assertEquals(c[1], logic.rank);
            assertEquals(69750 + c[2], logic.maxTime);
            assertEquals(69750 + c[2], logic.cash);
            // the meter, 531 a cell of the route, plus 0.6 a millisecond left
            assertEquals(531 * 10 + c[0] * 6 / 10, logic.score);
            assertEquals(1, logic.deliveryCount);
            assertFalse(game.rig.getUnit(15).active);
            // After drop-off the route distances are cleared, so even a cell on the old route
            // reads as unreached.
            assertEquals(32767, game.rig.map.getDistance(55, 70));
        }
        // a shift's clock gets no bonus
        GameLogic shift = pickUp(1, 10, 60000).player;
        shift.timeLeft = 20000;
        shift.setState(5);
        assertEquals(3, shift.rank);
        assertEquals(60000, shift.maxTime);
    }

    @Test
    public void tierOfSortsScoresIntoTheEightClasses() {
        // Each pair is a score and its class. Classes change at 100000, 500000 and 1000000, and
        // negative scores fall in class 0.
        int[][] cases = {{-5, 0}, {0, 0}, {1, 1}, {99999, 1}, {100000, 2}, {499999, 5}, {500000, 6},
            {999999, 6}, {1000000, 7}, {Integer.MAX_VALUE, 7}};
        for (int[] c : cases) {
            assertEquals("score " + c[0], c[1], GameLogic.tierOf(c[0]));
        }
    }

    @Test
    public void boxOverlapOfTurnedBoxes() throws Exception {
        TestMap.setUpEngine();
        // Half-extents in 16.16 fixed point: the cube is 0.25 x 1 x 0.25 cells and the bar 2 x 1 x
        // 0.375. Angles are degrees << 16.
        Vector3 cube = new Vector3(16384, 65536, 16384);
        Vector3 bar = new Vector3(131072, 65536, 24576);
        Vector3 o = new Vector3();
        // The cube half-widths add up to 32768, so an x offset of 20000 overlaps, while 40000 does
        // not. The 140000 y offset is beyond 2 * 65536.
        assertTrue(GameLogic.boxOverlap(cube, o, 0, cube, new Vector3(20000, 0, 5000), 0));
        assertFalse(GameLogic.boxOverlap(cube, o, 0, cube, new Vector3(40000, 0, 0), 0));
        assertFalse(GameLogic.boxOverlap(cube, o, 0, cube, new Vector3(0, 140000, 0), 0));

        // a bar along x misses a box 1.5 cells along z until it is turned a right angle
        Vector3 ahead = new Vector3(0, 0, 98304);
        // Unturned, z reach is 24576 + 16384 = 40960, short of 98304. Turned 90 degrees, the bar's
        // 131072 reaches it.
        assertFalse(GameLogic.boxOverlap(bar, o, 0, cube, ahead, 0));
        assertTrue(GameLogic.boxOverlap(bar, o, 90 << 16, cube, ahead, 0));
        assertTrue(GameLogic.boxOverlap(cube, ahead, 0, bar, o, 90 << 16));
        assertFalse(GameLogic.boxOverlap(cube, ahead, 0, bar, o, 180 << 16));
        Vector3 square = new Vector3(65536, 65536, 65536);
        Vector3 far = new Vector3(0, 0, 163840);
        // Far is 2.5 cells: 65536 + 24576 misses it, while 65536 + 131072 reaches it once the bar
        // is turned.
        assertFalse(GameLogic.boxOverlap(square, o, 0, bar, far, 0));
        assertTrue(GameLogic.boxOverlap(square, o, 0, bar, far, 90 << 16));

        // turned 45 degrees, the bar reaches along one diagonal and not the other
        assertTrue(GameLogic.boxOverlap(bar, o, 45 << 16, cube, new Vector3(65536, 0, 65536), 0));
        assertFalse(GameLogic.boxOverlap(bar, o, 45 << 16, cube, new Vector3(65536, 0, -65536), 0));
    }
}
