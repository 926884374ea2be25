/*
 * Plays a school game with the first driver and checks the hint dialogs that flags raise and the
 * start of the drift task, whose counter shows in player.message.
 */
package cynolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class SchoolTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    /**
     * Waits for state 3 showing the given hint and lets the dialog finish appearing. It then
     * checks the text fits and dismisses the dialog with SELECT, which must return the game to
     * state 7, the state newGame waits for.
     */
    private void waitForHint(final int hint) throws Exception {
        phone.waitFor("hint " + hint, new Phone.Check() {
            public boolean ok(Phone p) throws Exception {
                return p.state() == 3 && p.getInt("hint") == hint;
            }
        }, 20000);
        phone.waitForBelow("dialog.animTimer", 1, 20000); // the dialog takes keys once it has appeared
        phone.assertDialogTextFits();
        phone.tap(Phone.SELECT);
        assertEquals(7, phone.state());
    }

    @Test
    public void flagsGiveHintsAndStartASkillTask() throws Exception {
        phone = Phone.startToMenu();
        phone.newGame(2, 0);
        // Kept to show that passing the flags leaves the clock unchanged.
        int clock = phone.getInt("player.maxTime");
        assertTrue("no traffic before flag 6", phone.getInt("rig.activeCount") < 10);
        phone.press(Phone.UP);
        waitForHint(8);
        phone.release(Phone.UP);
        waitForHint(9);
        assertEquals("no clock", clock, phone.getInt("player.maxTime"));

        // at flag 2 the drift task starts: drift, 0/3
        synchronized (phone.lock()) {
            // Under the frame lock, so no frame runs between stopping the cab and moving it.
            phone.call("unnamed.Vehicle", phone.get("rig.vehicle"), "clearSpeed");
            // Worked: 63 << 16 is the start of column 63, and 101 << 15 is 50.5 cells, the middle
            // of row 50.
            phone.type("unnamed.Vehicle").getMethod("setCarPos", new Class[] {int.class, int.class})
                    .invoke(phone.get("rig.vehicle"), new Object[] {new Integer(63 << 16), new Integer(101 << 15)});
        }
        waitForHint(11);
        assertEquals("漂移: 0/3", phone.get("player.message"));
        phone.drift();
        assertEquals("漂移: 1/3", phone.get("player.message"));
    }
}
