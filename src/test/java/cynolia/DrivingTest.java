/*
 * Plays the game end to end through a Phone harness: each test starts the game at the main menu,
 * starts or restores a game, presses and releases keys, and waits with time limits until named
 * fields, modes or states reach expected values. Fields are read and set by dotted paths from the
 * game object, such as "rig.vehicle.speed", and static fields and methods through reflection. The
 * tests cover driving and steering, a fare delivered and a fare failed, a drift tip, the shift
 * clock, pausing and hiding, Continue after a save, and the trial ending.
 */
package cynolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.m3g.Transformable;

import org.junit.After;
import org.junit.Test;

public class DrivingTest {
    private Phone phone;

    /**
     * Each test starts its own phone, and this stops it after every test.
     */
    @After
    public void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void arcadeStartsWithTheChosenDriverAndTheCabDrives() throws Exception {
        phone = Phone.startToMenu();
        phone.newGame(0, 2);
        assertEquals(0, phone.getInt("player.gameType"));
        assertEquals(2, phone.getInt("rig.vehicle.difficulty"));
        // Driver 2's vehicle is expected to get a maxSpeed of 3800.
        assertEquals(3800, phone.getInt("rig.vehicle.maxSpeed"));
        int clock = phone.getInt("player.maxTime");
        int x = phone.getInt("rig.vehicle.carPos.z");
        int heading = phone.getInt("rig.vehicle.heading");
        phone.press(Phone.UP);
        // Up stays held until the game clock has dropped by 1000, so the cab drives for that much
        // game time.
        phone.waitForBelow("player.maxTime", clock - 1000, 20000);
        phone.release(Phone.UP);
        assertTrue(phone.getInt("rig.vehicle.speed") > 0);
        assertTrue("forward is +x at the arcade start", phone.getInt("rig.vehicle.carPos.z") > x);
        phone.press(Phone.LEFT);
        phone.waitForAbove("rig.vehicle.heading", heading, 20000); // left turns to a higher heading
        phone.release(Phone.LEFT);
        phone.press(Phone.DOWN);
        phone.waitForBelow("rig.vehicle.speed", 0, 20000); // brake, then reverse
        phone.release(Phone.DOWN);
        // Arcade games cap traffic at TRAFFIC, 10, and at least that many units should be active.
        assertTrue("ten traffic cars run", phone.getInt("rig.activeCount") >= 10);

        // the scene nodes of the cars and fares stand on the map, 8 units a cell, in view or not
        synchronized (phone.lock()) {
            // Read under the phone's lock so the game does not move the nodes while they are
            // checked.
            Object[] nodes = (Object[]) phone.get("world.entityNodes");
            float[] at = new float[3];
            int count = 0;
            for (int i = 0; i < nodes.length; i++) {
                if (nodes[i] != null) {
                    ((Transformable) nodes[i]).getTranslation(at);
                    // At 8 scene units a cell, a node within ±2048 stands within 256 cells of the
                    // map origin.
                    assertTrue(at[0] + ", " + at[2], Math.abs(at[0]) < 2048 && Math.abs(at[2]) < 2048);
                    count++;
                }
            }
            assertTrue(count >= 10);
        }
    }

    @Test
    public void aFareIsPickedUpAndDelivered() throws Exception {
        phone = Phone.startToMenu();
        phone.newGame(0, 0);
        phone.pickUpFirstFare();
        assertTrue(phone.getInt("player.timeLeft") > 0);
        assertEquals("火车站", phone.get("player.message"));
        int cash = phone.getInt("player.cash");
        phone.driveAndStop(52 << 16 | 20000);
        phone.waitForMode(5, 20000);
        assertEquals(1, phone.getInt("player.deliveryCount"));
        assertEquals(2, phone.getInt("player.rank"));
        assertTrue(phone.getInt("player.score") > 0);
        // Cash stands for the clock here: a rank 2 delivery adds 2000.
        assertEquals("rank 2 adds 2 s to the clock", cash + 2000, phone.getInt("player.cash"));
        phone.waitForMode(2, 20000);
        // Back in mode 2, timeLeft is -1 and the session has been written to the save store.
        assertEquals(-1, phone.getInt("player.timeLeft"));
        assertTrue("the session was saved", ((Boolean) phone.type("unnamed.Engine")
                .getMethod("recordStoreExists", new Class[] {String.class}).invoke(null, new Object[] {"cynolia_savegame.dat"})).booleanValue());
    }

    @Test
    public void aFareFailsWhenItsTimerRunsOut() throws Exception {
        phone = Phone.startToMenu();
        phone.newGame(0, 0);
        phone.pickUpFirstFare();
        // A fare timer of 300 runs out at once; the game passes through mode 6 and back to mode 2
        // with no rank and no delivery.
        phone.set("player.timeLeft", new Integer(300));
        phone.waitForMode(6, 20000);
        phone.waitForMode(2, 20000);
        assertEquals(0, phone.getInt("player.rank"));
        assertEquals(0, phone.getInt("player.deliveryCount"));
        assertFalse(((Boolean) phone.call("unnamed.GameLogic", phone.get("player"), "hasFare")).booleanValue());
    }

    @Test
    public void aDriftWithAPassengerAboardPaysATip() throws Exception {
        phone = Phone.startToMenu();
        phone.newGame(0, 0);
        phone.pickUpFirstFare();
        int meter = phone.getInt("player.fareAccumulator");
        phone.drift();
        // A drift with a passenger aboard must raise the fare accumulator and start a combo.
        assertTrue(phone.getInt("player.fareAccumulator") > meter);
        assertTrue(phone.getInt("player.comboCount") > 0);
    }

    @Test
    public void aShiftRunsOnItsOwnClock() throws Exception {
        phone = Phone.startToMenu();
        phone.newGame(1, 0);
        assertEquals(1, phone.getInt("player.gameType"));
        // A shift puts the cab at map x 17 cells, held in carPos.z.
        assertEquals(17 << 16, phone.getInt("rig.vehicle.carPos.z"));
        int clock = phone.getInt("player.maxTime");
        // The shift clock starts above 100000 because newGame gives it SHIFT_LENGTH, 120000.
        assertTrue(clock > 100000);
        phone.waitForBelow("player.maxTime", clock, 20000);
    }

    @Test
    public void pauseHoldsTheClock() throws Exception {
        phone = Phone.startToMenu();
        phone.newGame(0, 0);
        phone.tap(Phone.RIGHT_SOFT);
        assertEquals(3, phone.state());
        assertEquals(Boolean.TRUE, phone.stat("unnamed.TaxiGame", "inPauseMenu"));
        int clock = phone.getInt("player.maxTime");
        // In the menu state update never calls drive, so the clock must not move during a second
        // of real time.
        Thread.sleep(1000);
        assertEquals(clock, phone.getInt("player.maxTime"));
        // Select chooses Resume, the pause menu's first item, and driving goes on.
        phone.tap(Phone.SELECT);
        assertEquals(7, phone.state());
        phone.waitForBelow("player.maxTime", clock, 20000);

        // hidden and shown again: paused until the player resumes
        phone.call("unnamed.GameScreen", null, "requestHide");
        phone.waitForState(3, 20000);
        phone.call("unnamed.GameScreen", null, "requestShow");
        phone.waitFor("the screen to be shown", new Phone.Check() {
            public boolean ok(Phone p) throws Exception {
                return p.stat("unnamed.GameScreen", "suspended").equals(Boolean.FALSE);
            }
        }, 20000);
        assertEquals(3, phone.state());
        // Down moves to Main Menu and select chooses it, leaving currentMenu at 0.
        phone.tap(Phone.DOWN);
        phone.tap(Phone.SELECT);
        assertEquals("back to the main menu", 0, phone.getInt("currentMenu"));
    }

    @Test
    public void continueRestoresASavedGame() throws Exception {
        phone = Phone.startToMenu();
        phone.newGame(0, 1);
        phone.pickUpFirstFare();
        phone.driveAndStop(52 << 16 | 20000);
        phone.waitForMode(5, 20000);
        phone.waitForMode(2, 20000);
        int score = phone.getInt("player.score");
        // The left soft key pauses; down and select choose Main Menu, where Continue now comes
        // first because the save exists.
        phone.tap(Phone.LEFT_SOFT);
        phone.tap(Phone.DOWN);
        phone.tap(Phone.SELECT);
        phone.tap(Phone.SELECT); // Continue, the first item now
        phone.waitForState(7, 20000);
        // Continue must restore score, deliveries, driver and game type from the saved record.
        assertEquals(score, phone.getInt("player.score"));
        assertEquals(1, phone.getInt("player.deliveryCount"));
        assertEquals(1, phone.getInt("rig.vehicle.difficulty"));
        assertEquals(0, phone.getInt("player.gameType"));
    }

    @Test
    public void theClockRunningOutEndsTheTrial() throws Exception {
        phone = Phone.startToMenu();
        phone.newGame(0, 0);
        // A clock of 300 ends the game at once, and without the full version the trial-over state
        // 101 follows.
        phone.set("player.maxTime", new Integer(300));
        phone.waitForState(101, 20000);
        assertEquals(Boolean.FALSE, phone.stat("unnamed.TaxiGame", "fullVersion"));
        // Any key on the trial-over screen leads back to the main menu.
        phone.tap(Phone.SELECT);
        assertEquals(3, phone.state());
        assertEquals(0, phone.getInt("currentMenu"));
    }
}
