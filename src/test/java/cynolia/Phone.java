package cynolia;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet headless in MicroEmulator, presses the phone's keys and reads
 * the game's statics and fields through the MIDlet's class loader.
 */
public final class Phone {
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int SELECT = -5;
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;

    public final MIDlet midlet;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** Starts the MIDlet and waits for the launcher. */
    public static Phone start() throws Exception {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "memory", "cynolia.CTMIDlet"});
        long end = System.currentTimeMillis() + 20000;
        while (MIDletBridge.getCurrentMIDlet() == before || MIDletBridge.getCurrentMIDlet() == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(20);
        }
        Phone phone = new Phone(MIDletBridge.getCurrentMIDlet());
        phone.waitFor("the launcher", new Check() {
            public boolean ok(Phone p) {
                return p.screenName().equals("unnamed.Launcher");
            }
        }, 10000);
        return phone;
    }

    /** Starts the MIDlet, answers the sound prompt with no and waits for the main menu. */
    public static Phone startToMenu() throws Exception {
        Phone phone = start();
        phone.waitFor("the sound prompt", new Check() {
            public boolean ok(Phone p) throws Exception {
                return p.stat("unnamed.MainCanvas", "state").equals(2);
            }
        }, 10000);
        phone.answer(RIGHT_SOFT);
        phone.waitForState(3, 60000);
        return phone;
    }

    /** Answers the launcher's sound prompt with a soft key, held until the launcher has taken it. */
    public void answer(int keyCode) throws Exception {
        press(keyCode);
        waitFor("the answer", new Check() {
            public boolean ok(Phone p) throws Exception {
                return !p.stat("unnamed.MainCanvas", "state").equals(2);
            }
        }, 20000);
        release(keyCode);
    }

    /** From the main menu (no savegame): game type 0 arcade, 1 shift, 2 school; driver 0..3. */
    public void newGame(int type, int driver) throws Exception {
        tap(SELECT);
        for (int i = 0; i < type; i++) {
            tap(DOWN);
        }
        tap(SELECT);
        for (int i = 0; i < driver; i++) {
            tap(DOWN);
        }
        tap(SELECT);
        waitForState(7, 20000);
    }

    /** Drives ahead until the cab passes map column x (16.16; +x at the arcade start), then brakes hard until it stands. */
    public void driveAndStop(final int x) throws Exception {
        press(UP);
        waitFor("the cab to reach " + x, new Check() {
            public boolean ok(Phone p) throws Exception {
                return p.getInt("rig.vehicle.carPos.z") >= x;
            }
        }, 20000);
        release(UP);
        press(SELECT);
        waitFor("the cab to stop", new Check() {
            public boolean ok(Phone p) throws Exception {
                return p.getInt("rig.vehicle.speed") == 0;
            }
        }, 20000);
        release(SELECT);
    }

    /** Waits for the fare mode of GameLogic. */
    public void waitForMode(final int mode, long ms) throws Exception {
        waitFor("mode " + mode, new Check() {
            public boolean ok(Phone p) throws Exception {
                return p.getInt("player.mode") == mode;
            }
        }, ms);
    }

    /** Arcade: picks up the passenger straight ahead of the start. */
    public void pickUpFirstFare() throws Exception {
        driveAndStop(48 << 16 | 58000);
        waitForMode(4, 20000);
        waitForMode(2, 20000);
    }

    /** Throttle until the cab is fast enough to drift (Vehicle.steer asks for more than 600), then drift left until it slides. */
    public void drift() throws Exception {
        press(UP);
        waitForAbove("rig.vehicle.speed", 600, 20000);
        press('r');
        waitFor("the slide", new Check() {
            public boolean ok(Phone p) throws Exception {
                return p.get("rig.vehicle.sliding").equals(Boolean.TRUE);
            }
        }, 20000);
        release('r');
        release(UP);
    }

    public interface Check {
        boolean ok(Phone p) throws Exception;
    }

    /** Waits until the check holds; it runs between two of the game's frames. */
    public void waitFor(String what, Check check, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!holds(check)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    private boolean holds(Check check) throws Exception {
        synchronized (lock()) {
            return check.ok(this);
        }
    }

    /** The game thread holds this lock through each frame. */
    public Object lock() throws Exception {
        return field(type("unnamed.GameScreen"), null, "lock");
    }

    public void waitForAbove(final String path, final int limit, long ms) throws Exception {
        waitFor(path + " above " + limit, new Check() {
            public boolean ok(Phone p) throws Exception {
                return p.getInt(path) > limit;
            }
        }, ms);
    }

    public void waitForBelow(final String path, final int limit, long ms) throws Exception {
        waitFor(path + " below " + limit, new Check() {
            public boolean ok(Phone p) throws Exception {
                return p.getInt(path) < limit;
            }
        }, ms);
    }

    public void waitForState(final int state, long ms) throws Exception {
        waitFor("state " + state, new Check() {
            public boolean ok(Phone p) throws Exception {
                return p.state() == state;
            }
        }, ms);
    }

    public int state() throws Exception {
        return ((Integer) call("unnamed.TaxiGame", null, "getState")).intValue();
    }

    public Class type(String name) throws Exception {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    public Object stat(String cls, String name) throws Exception {
        return field(type(cls), null, name);
    }

    public void setStat(String cls, String name, Object value) throws Exception {
        Field f = findField(type(cls), name);
        f.set(null, value);
    }

    /** The running game's controller. */
    public Object game() throws Exception {
        return stat("unnamed.GameScreen", "game");
    }

    /** A field of the controller or, through dots, of its parts: "player.score". */
    public Object get(String path) throws Exception {
        Object o = game();
        String[] names = path.split("\\.");
        for (int i = 0; i < names.length; i++) {
            o = field(o.getClass(), o, names[i]);
        }
        return o;
    }

    public int getInt(String path) throws Exception {
        return ((Integer) get(path)).intValue();
    }

    public void set(String path, Object value) throws Exception {
        int dot = path.lastIndexOf('.');
        Object o = dot < 0 ? game() : get(path.substring(0, dot));
        synchronized (lock()) {
            findField(o.getClass(), path.substring(dot + 1)).set(o, value);
        }
    }

    public static Object field(Class c, Object o, String name) throws Exception {
        return findField(c, name).get(o);
    }

    private static Field findField(Class c, String name) throws Exception {
        for (Class k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Fails if a piece of the shown dialog's text, split at '|' and '^', is wider than the
     * width TextLayout breaks its lines at, measured with the game's font.
     */
    public void assertDialogTextFits() throws Exception {
        Object font = get("font");
        Method width = font.getClass().getMethod("stringWidth", new Class[] {String.class});
        int area = getInt("dialog.footerView.viewport.width") - 4;
        String[] pieces = ((String) get("dialog.footerText")).split("[|^]");
        for (int i = 0; i < pieces.length; i++) {
            int w = ((Integer) width.invoke(font, new Object[] {pieces[i]})).intValue();
            if (w > area) {
                throw new AssertionError("\"" + pieces[i] + "\" is " + w + " px wide, the dialog's text area " + area);
            }
        }
    }

    public Object call(String cls, Object target, String name) throws Exception {
        Method m = type(cls).getDeclaredMethod(name, new Class[0]);
        m.setAccessible(true);
        synchronized (lock()) {
            return m.invoke(target, new Object[0]);
        }
    }

    public String screenName() {
        Object current = Display.getDisplay(midlet).getCurrent();
        return current == null ? "" : current.getClass().getName();
    }

    public void press(int keyCode) throws Exception {
        key("keyPressed", keyCode);
    }

    public void release(int keyCode) throws Exception {
        key("keyReleased", keyCode);
    }

    /** Presses and releases a key, then waits until the game has handled both. */
    public void tap(int keyCode) throws Exception {
        press(keyCode);
        Thread.sleep(100);
        release(keyCode);
        waitFor("the key to be handled", new Check() {
            public boolean ok(Phone p) throws Exception {
                return p.stat("unnamed.GameScreen", "queueSize").equals(new Integer(0));
            }
        }, 20000);
    }

    private void key(String method, int keyCode) throws Exception {
        Object current = Display.getDisplay(midlet).getCurrent();
        Method m = Canvas.class.getDeclaredMethod(method, new Class[] {int.class});
        m.setAccessible(true);
        m.invoke(current, new Object[] {new Integer(keyCode)});
    }

    /** Ends the MIDlet so its game thread stops. */
    public void stop() throws Exception {
        if (stat("unnamed.GameScreen", "exiting").equals(Boolean.TRUE)) {
            return;
        }
        Method m = midlet.getClass().getMethod("destroyApp", new Class[] {boolean.class});
        m.invoke(midlet, new Object[] {Boolean.TRUE});
    }
}
