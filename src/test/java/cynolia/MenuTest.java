/*
 * Drives the main menu with key taps and checks the effects by reflection on the game controller
 * and on static fields. The tests cover moving between menus, the options and their saving, the
 * paged help, the About dialog, the More games request and exit. Each test starts with the sound
 * prompt answered no and ends by stopping the MIDlet, a step that returns early once the game is
 * already exiting.
 */
package cynolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

public class MenuTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    private boolean dialogShown() throws Exception {
        return ((Boolean) phone.get("dialog.shown")).booleanValue();
    }

    @Test
    public void menusMoveChooseAndGoBack() throws Exception {
        phone = Phone.startToMenu();
        assertEquals(0, phone.getInt("currentMenu"));
        assertEquals(1, phone.getInt("menu.selectedIndex") + 1);
        phone.tap(Phone.UP);
        assertEquals("no wrap at the top", 0, phone.getInt("menu.selectedIndex"));
        phone.tap(Phone.DOWN);
        // SELECT on the second entry opens menu 3, and RIGHT_SOFT backs out one level.
        phone.tap(Phone.SELECT);
        assertEquals("Options", 3, phone.getInt("currentMenu"));
        phone.tap(Phone.RIGHT_SOFT);
        assertEquals(0, phone.getInt("currentMenu"));
        phone.tap(Phone.UP);
        // Back on the first entry, LEFT_SOFT also chooses it, which opens the game types.
        phone.tap(Phone.LEFT_SOFT);
        assertEquals("game types", 1, phone.getInt("currentMenu"));
        phone.tap(Phone.SELECT);
        assertEquals("drivers", 2, phone.getInt("currentMenu"));
        phone.tap(Phone.RIGHT_SOFT);
        assertEquals(1, phone.getInt("currentMenu"));
        // Each RIGHT_SOFT goes back one level, from drivers to game types to the main menu, and
        // the game never leaves state 3.
        phone.tap(Phone.RIGHT_SOFT);
        assertEquals(0, phone.getInt("currentMenu"));
        assertEquals(3, phone.state());
    }

    @Test
    public void optionsChangeSoundVolumeAndVibration() throws Exception {
        phone = Phone.startToMenu();
        assertEquals("the launcher was answered no", Boolean.FALSE, phone.stat("unnamed.GameScreen", "soundEnabled"));
        phone.tap(Phone.DOWN);
        phone.tap(Phone.SELECT);
        // The first SELECT opens Options, and the second toggles sound on its first entry.
        phone.tap(Phone.SELECT);
        assertEquals(Boolean.TRUE, phone.stat("unnamed.GameScreen", "soundEnabled"));
        phone.tap(Phone.DOWN);
        // Each RIGHT steps the volume entry: the first step lands on 100, and the next one wraps
        // round to 20.
        phone.tap(Phone.RIGHT);
        assertEquals(100, phone.stat("unnamed.TaxiGame", "soundLevel"));
        phone.tap(Phone.RIGHT);
        assertEquals("the volume steps round", 20, phone.stat("unnamed.TaxiGame", "soundLevel"));
        phone.tap(Phone.DOWN);
        phone.tap(Phone.SELECT);
        assertEquals(Boolean.FALSE, phone.stat("unnamed.GameScreen", "vibrationEnabled"));

        // saved on exit, read at the next start
        phone.call("unnamed.GameScreen", null, "stop");
        // The null target calls GameScreen.stop as a static method. Both values are then
        // overwritten, so the assertions below pass only if loadSettings reads back the stored 20
        // and false.
        phone.setStat("unnamed.TaxiGame", "soundLevel", new Integer(80));
        phone.setStat("unnamed.GameScreen", "vibrationEnabled", Boolean.TRUE);
        phone.call("unnamed.TaxiGame", phone.game(), "loadSettings");
        assertEquals(20, phone.stat("unnamed.TaxiGame", "soundLevel"));
        assertEquals(Boolean.FALSE, phone.stat("unnamed.GameScreen", "vibrationEnabled"));
    }

    @Test
    public void helpIsPagedAndAboutCentred() throws Exception {
        phone = Phone.startToMenu();
        phone.tap(Phone.DOWN);
        phone.tap(Phone.DOWN);
        phone.tap(Phone.SELECT);
        assertTrue(dialogShown());
        phone.assertDialogTextFits();
        // The first page's footer height is the box that every later page must fit in.
        int box = phone.getInt("dialog.footerView.drawRegion.height");
        phone.waitForBelow("dialog.animTimer", 1, 20000); // the dialog takes keys once it has appeared
        int pages = 0;
        // Each SELECT turns a page and the last one closes the dialog; the cap of 20 ends the loop
        // if the dialog never closes.
        while (dialogShown() && pages < 20) {
            assertTrue("page " + pages + " is no taller than the box", phone.getInt("dialog.footerView.drawRegion.height") <= box);
            phone.tap(Phone.SELECT);
            pages++;
        }
        assertTrue("help has several pages", pages > 2);
        assertEquals(0, phone.getInt("currentMenu"));

        for (int i = 0; i < 3; i++) {
            phone.tap(Phone.DOWN);
        }
        // This opens the dialog whose highlightText flag is checked below; the flag is cleared
        // again when RIGHT_SOFT closes it.
        phone.tap(Phone.SELECT);
        assertTrue(dialogShown());
        assertEquals(Boolean.TRUE, phone.stat("unnamed.TaxiGame", "highlightText"));
        assertTrue(((String) phone.get("dialog.footerText")).startsWith("|疯狂出租车|"));
        phone.tap(Phone.RIGHT_SOFT);
        assertFalse(dialogShown());
        assertEquals(Boolean.FALSE, phone.stat("unnamed.TaxiGame", "highlightText"));
    }

    @Test
    public void moreGamesHandsTheAddressToThePlatform() throws Exception {
        phone = Phone.startToMenu();
        // The real emulator is kept so that the proxy can forward every other call to it, and so
        // the finally block can put it back even if a tap fails.
        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        final String[] request = new String[1];
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                        // Only platformRequest is caught: its address is recorded and false is
                        // returned, which under MIDP means the MIDlet need not exit, so the game
                        // stays in state 3.
                        if (m.getName().equals("platformRequest")) {
                            request[0] = (String) args[0];
                            return Boolean.FALSE;
                        }
                        return m.invoke(emulator, args);
                    }
                }));
        try {
            for (int i = 0; i < 4; i++) {
                phone.tap(Phone.DOWN);
            }
            phone.tap(Phone.SELECT);
        } finally {
            MIDletBridge.setMicroEmulator(emulator);
        }
        // The address handed over is the one held in MainCanvas.message.
        assertEquals(phone.stat("unnamed.MainCanvas", "message"), request[0]);
        assertEquals(3, phone.state());
    }

    @Test
    public void exitEndsTheMidletAndSavesTheSettings() throws Exception {
        phone = Phone.startToMenu();
        for (int i = 0; i < 5; i++) {
            phone.tap(Phone.DOWN);
        }
        // The key is only pressed: instead of waiting on the key queue as tap does, the test waits
        // for the exiting flag.
        phone.press(Phone.SELECT);
        phone.waitFor("the exit", new Phone.Check() {
            public boolean ok(Phone p) throws Exception {
                return p.stat("unnamed.GameScreen", "exiting").equals(Boolean.TRUE);
            }
        }, 20000);
        // The static Engine.recordStoreExists looks up the store, in the in-memory record store
        // that Phone.start chose for MicroEmulator.
        assertTrue(((Boolean) phone.type("unnamed.Engine").getMethod("recordStoreExists", new Class[] {String.class})
                .invoke(null, new Object[] {"cynolia_settings.dat"})).booleanValue());
    }
}
