/*
 * Builds a small map in memory, writes it in the little-endian byte layout that RoadMap.load
 * reads, and prepares the static engine state and game objects the tests need. Callers chain fill
 * and entry, then call load, which first sets up Engine's strings and sine tables. game wraps the
 * loaded map in a TaxiGame with one unit per entry, writing private UnitMap fields by reflection
 * through set. phone is a JUnit rule that swaps the emulator's device and MicroEmulator for
 * proxies and puts the saved ones back afterwards.
 */
package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.rules.ExternalResource;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * A map in RoadMap.load's format, built in the test, and what the emulator would
 * otherwise load or provide: the strings, Engine's sine tables, UnitMap's units, fonts and record stores.
 */
final class TestMap {
    /**
     * A grid of 128 by 128 tile values indexed by cell; its 16384 shorts become the 32768 tile
     * bytes that load writes after the header.
     */
    private final short[] tiles = new short[16384];
    private final List<int[]> records = new ArrayList<int[]>();

    static int cell(int x, int y) {
        // Row-major with 128 cells a row, so cell(3, 2) = 3 + 256 = 259; there is no bounds check,
        // and an x above 127 lands in the next row.
        return x + (y << 7);
    }

    /**
     * Both corners are inclusive; a cell index beyond 16383 throws ArrayIndexOutOfBoundsException.
     */
    TestMap fill(int x0, int y0, int x1, int y1, int tile) {
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                tiles[cell(x, y)] = (short) tile;
            }
        }
        return this;
    }

    /** An entry at the centre of cell (x, y). */
    TestMap entry(int x, int y, int type, int id) {
        // Each record is 19 ints, which load writes as 76 bytes; slots left unset stay 0.
        int[] r = new int[19];
        // 16.16 fixed point with half a cell in the low half, so x = 20 gives 1310720 + 32768 =
        // 1343488.
        r[0] = x << 16 | 32768;
        r[1] = y << 16 | 32768;
        r[3] = type;
        r[6] = id;
        records.add(r);
        return this;
    }

    RoadMap load() throws Exception {
        setUpEngine();
        // With two records the size is 16 header + 32768 tiles + 4 count + 152 = 32940 bytes.
        ByteBuffer b = ByteBuffer.allocate(16 + 32768 + 4 + records.size() * 76).order(ByteOrder.LITTLE_ENDIAN);
        // The 16 header bytes are skipped and stay zero.
        b.position(16);
        for (short t : tiles) {
            b.putShort(t);
        }
        b.putInt(records.size());
        for (int[] r : records) {
            for (int v : r) {
                b.putInt(v);
            }
        }
        RoadMap map = new RoadMap();
        map.load(b.array());
        return map;
    }

    static void setUpEngine() throws Exception {
        // The strings are filled only when none are set, so an earlier test's strings are kept;
        // the tables are rebuilt on every call.
        if (Engine.strings == null) {
            Engine.strings = new String[229];
            for (int i = 0; i < 229; i++) {
                Engine.strings[i] = "s" + i;
            }
        }
        int[] sin = new int[4097];
        int[] asin = new int[4097];
        for (int i = 0; i <= 4096; i++) {
            // A quarter turn in 4096 steps scaled by 65536 gives sin[2048] = 46341 and sin[4096] =
            // 65536; asin maps i/4096 to radians times 65536, so asin[4096] = 102944.
            sin[i] = (int) Math.round(65536 * Math.sin(i * Math.PI / 8192));
            asin[i] = (int) Math.round(65536 * Math.asin(i / 4096.0));
        }
        set(Engine.class, "sinTable", sin);
        set(Engine.class, "asinTable", asin);
    }

    /** A game whose UnitMap holds the map's units as UnitMap.loadMap leaves them: all asleep, in index order. */
    static TaxiGame game(RoadMap map) throws Exception {
        TaxiGame game = new TaxiGame(null);
        game.player = new GameLogic();
        game.rig = new UnitMap();
        game.rig.map = map;
        game.rig.vehicle = new Vehicle(game, game.rig);
        int n = map.entryCount;
        MapAgent[] units = new MapAgent[n];
        for (int i = 0; i < n; i++) {
            units[i] = new MapAgent();
            units[i].world = game;
            // The entry's index is set before bind, and later code reads it back through
            // placement.index.
            map.getEntry(i).index = i;
            units[i].bind(map.getEntry(i));
            units[i].setElevation(map.heightAt(units[i].x, units[i].y));
            // This links the units 0..n-1 into one chain, which UnitMapTest walks as the sleeping
            // list; the last unit gets -1.
            units[i].prevIndex = i - 1;
            units[i].nextIndex = i == n - 1 ? -1 : i + 1;
        }
        set(game.rig, "game", game);
        set(game.rig, "session", game.player);
        set(game.rig, "units", units);
        set(game.rig, "unitCount", n);
        // remove works on the units installed by the reflective writes above, so this loop must
        // come after them.
        for (int i = 0; i < n; i++) {
            int t = units[i].type;
            if (t != 1 && t != 2 && t != 4 && t != 12) {
                game.rig.remove(i);
            }
        }
        return game;
    }

    static void set(Object target, String name, Object value) throws Exception {
        // A Class target means a static field, which is set with a null instance. Otherwise the
        // field must be declared on the object's own class, not on a superclass.
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target instanceof Class ? null : target, value);
    }

    static Object get(Object target, String name) throws Exception {
        // Only fields declared on the runtime class are found; inherited fields are not.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /** Fakes, around a test class, the font metrics (8 pixels a character) and record stores (the save after a delivery) that the emulator provides. */
    static ExternalResource phone() {
        return new ExternalResource() {
            private Device device;
            private MicroEmulator emulator;

            protected void before() throws Exception {
                // The real device and emulator are saved before they are replaced, so that after
                // can restore them.
                device = DeviceFactory.getDevice();
                emulator = MIDletBridge.getMicroEmulator();
                ClassLoader loader = TestMap.class.getClassLoader();
                // With this proxy, stringWidth gives 8 per character ("hello" is 40), charsWidth
                // gives 8 times its length argument, any other int method gives 8, and all other
                // methods return null.
                final FontManager fonts = (FontManager) Proxy.newProxyInstance(loader, new Class<?>[] {FontManager.class},
                        (p, m, a) -> m.getName().equals("stringWidth") ? 8 * ((String) a[1]).length()
                                : m.getName().equals("charsWidth") ? 8 * (Integer) a[3] : m.getReturnType() == int.class ? 8 : null);
                set(DeviceFactory.class, "device", Proxy.newProxyInstance(loader, new Class<?>[] {Device.class},
                        (p, m, a) -> m.getName().equals("getFontManager") ? fonts : null));
                // A new in-memory store manager is made on each before, so saved records last
                // until after.
                final RecordStoreManager records = new MemoryRecordStoreManager();
                MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(loader, new Class<?>[] {MicroEmulator.class},
                        (p, m, a) -> m.getName().equals("getRecordStoreManager") ? records : null));
            }

            protected void after() {
                try {
                    set(DeviceFactory.class, "device", device);
                } catch (Exception e) {
                    // after cannot throw checked exceptions, so a reflection failure is rethrown
                    // as an AssertionError.
                    throw new AssertionError(e);
                }
                MIDletBridge.setMicroEmulator(emulator);
            }
        };
    }
}
