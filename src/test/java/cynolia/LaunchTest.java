/*
 * Starts the MIDlet and follows it from the launcher through the sound prompt, answered yes, to
 * the main menu. It then pauses and resumes the MIDlet as the platform would, and checks that the
 * game screen's suspended flag goes on and then off. Each wait polls through Phone under the
 * game's frame lock, and the finally block ends the MIDlet so its game thread stops.
 */
package cynolia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LaunchTest {
    @Test
    public void splashThenSoundPromptThenTheCityLoadsToTheMainMenu() throws Exception {
        Phone phone = Phone.start();
        try {
            assertEquals("unnamed.Launcher", phone.screenName());
            assertEquals(4, phone.stat("unnamed.MainCanvas", "state"));
            phone.waitFor("the prompt", new Phone.Check() {
                public boolean ok(Phone p) throws Exception {
                    return p.stat("unnamed.MainCanvas", "state").equals(2);
                }
            }, 10000);
            // The key is held until MainCanvas leaves state 2, so the launcher reads it before it
            // is released.
            phone.answer(Phone.LEFT_SOFT);
            assertEquals(Boolean.TRUE, phone.stat("unnamed.GameScreen", "soundEnabled"));
            phone.waitFor("the game screen", new Phone.Check() {
                public boolean ok(Phone p) {
                    return p.screenName().equals("unnamed.GameScreen");
                }
            }, 20000);
            phone.waitForState(3, 60000);

            // paused by the system, then resumed: the game screen runs again
            phone.midlet.getClass().getMethod("pauseApp").invoke(phone.midlet);
            waitForSuspended(phone, true);
            // getMethod finds only public methods, here and for pauseApp above, so the MIDlet
            // class must declare both public.
            phone.midlet.getClass().getMethod("startApp").invoke(phone.midlet);
            waitForSuspended(phone, false);
            assertEquals("unnamed.GameScreen", phone.screenName());
        } finally {
            phone.stop();
        }
    }

    private static void waitForSuspended(Phone phone, final boolean suspended) throws Exception {
        phone.waitFor("suspended " + suspended, new Phone.Check() {
            public boolean ok(Phone p) throws Exception {
                return p.stat("unnamed.GameScreen", "suspended").equals(Boolean.valueOf(suspended));
            }
        }, 20000);
    }
}
