import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

// ─────────────────────────────────────────────────────────────────────────────
//  Game
//
//  Starts the packed MIDlet in MicroEmulator's headless mode, as
//  org.microemu.app.Headless does, with the JAD's properties and the Nokia
//  stand-in on the app classpath, and reads what a player would see.  The
//  MIDlet's classes live in the emulator's class loader, so its own fields
//  and methods are reached by name.
// ─────────────────────────────────────────────────────────────────────────────
class Game {

    // ── the running MIDlet and its PinballCanvas ─────────────────────────
    final MIDlet midlet;
    /**
     * Typed Object because the canvas class lives in the emulator's loader; it is reached only
     * through get, set and call.
     */
    final Object engine;

    private Game(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        this.engine = get(midlet, "engine");
    }

    // ── starts a new emulator with an empty record store ──────────────────
    static Game start() throws Exception {
        return start("target/DeLight.jad");
    }

    static Game start(String jad) throws Exception {
        // Clears the previous test's MIDlet so that getCurrentMIDlet below can only return the one
        // this start creates.
        MIDletBridge.setCurrentMIDlet(null);
        Common common = new Common(new NoUiContext());
        // "--rms memory" keeps the record stores in memory, so every start begins with none. A JAD
        // written by a test can be passed in to change the game's properties.
        common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory",
                "--appclasspath", "target/DeLight-nokia-stub.jar", "--appclasspath", "target/DeLight.jar",
                "--propertiesjad", jad, "DeLight")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        // Starts the MIDlet, so it is current when the constructor reads its engine.
        common.initMIDlet(true);
        return new Game(MIDletBridge.getCurrentMIDlet());
    }

    // ── ends the game's threads so that the next start runs alone ─────────
    void stop() throws Exception {
        set(engine, "gameThread", null);
        // Both threads are ended, so a later start in the same JVM does not run beside this game's
        // threads.
        call(get(engine, "soundPlayer"), "stopThread");
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    Displayable current() {
        return display().getCurrent();
    }

    // ── true while the screen shown is one of the game's `className` ──────
    boolean showing(String className) {
        Displayable d = current();
        return d != null && d.getClass().getName().equals(className);
    }

    void press(int key) {
        display().keyPressed(key);
    }

    void release(int key) {
        display().keyReleased(key);
    }

    void tap(int key) throws Exception {
        press(key);
        // The pauses give the game's thread time to act on the press before the release, and on
        // the release before the next key.
        Thread.sleep(150);
        release(key);
        Thread.sleep(150);
    }

    // ── skips the logo and waits for the main menu ────────────────────────
    List menu() throws Exception {
        tap(Canvas.KEY_NUM0);
        // The logo can stay about three seconds, so five seconds leaves a margin.
        if (!waitFor(5000, () -> current() instanceof List)) throw new AssertionError("no menu");
        return (List) current();
    }

    // ── picks an item of the current list with the select key ───────────
    void select(String item) throws Exception {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            // There is no break, so the last matching item is selected. With no match the
            // selection stays as it was, and the select key is still pressed.
            if (list.getString(i).equals(item)) list.setSelectedIndex(i, true);
        }
        // -5 is the key code these tests send as the select key.
        tap(-5);
    }

    // ── New game from the menu; the ball waits on the plunger ─────────────
    void newGame() throws Exception {
        menu();
        select("New game");
        // subState 110 is the ball waiting on the plunger; launch() expects 120 next.
        if (!waitFor(3000, () -> num(engine, "subState") == 110)) throw new AssertionError("no game");
    }

    // ── holds 5 and lets go: the ball is in play ─────────────────────────
    void launch() throws Exception {
        press(Canvas.KEY_NUM5);
        // How long 5 is held is how long the plunger is pulled.
        Thread.sleep(300);
        release(Canvas.KEY_NUM5);
        if (!waitFor(3000, () -> num(engine, "subState") == 120)) throw new AssertionError("not launched");
    }

    // ── stops the game loop, so that the test alone moves the game ────────
    void hold() throws Exception {
        call(engine, "pauseGame");
        Thread.sleep(200);
    }

    // ── fields 3–6 of a slot: blink period (0 off, 1 steady), phase, … ────
    int[] slot(int group, int idx) throws Exception {
        // This returns the game's own array, not a copy. A write such as slot(7, 2)[3] = 0 changes
        // the running game.
        return ((int[][][]) get(engine, "slots"))[group][idx];
    }

    // ── the soft key that carries `cmd` on the current screen ─────────────
    void command(Object cmd) {
        display().commandAction((Command) cmd, current());
    }

    // ── waits up to `ms` for `test`; false if it never held ──────────────
    static boolean waitFor(long ms, Check test) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!test.holds()) {
            // The test is checked before the deadline, so it runs at least once even for ms 0. The
            // 20 ms sleep sets how finely the wait resolves.
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
        return true;
    }

    interface Check {
        boolean holds() throws Exception;
    }

    // ── the game's fields and methods, reached by name ────────────────────
    static Object get(Object o, String name) throws Exception {
        return field(o.getClass(), name).get(o);
    }

    static int num(Object o, String name) throws Exception {
        // Going through Number accepts byte, short, int and long fields. A long is cut to its low
        // 32 bits.
        return ((Number) get(o, name)).intValue();
    }

    static void set(Object o, String name, Object value) throws Exception {
        // Field.set unboxes the value, so an int field needs an Integer or a narrower boxed
        // number. A null for a primitive field throws.
        field(o.getClass(), name).set(o, value);
    }

    static Object call(Object o, String name, Object... args) throws Exception {
        // Passing a Class calls a static method, with a null receiver.
        Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
        // Superclasses are searched too, so private methods of a parent are found. The first
        // method whose name and argument count fit is the one invoked.
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && fits(m.getParameterTypes(), args)) {
                    m.setAccessible(true);
                    return m.invoke(o instanceof Class ? null : o, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        if (types.length != args.length) return false;
        for (int i = 0; i < types.length; i++) {
            // Primitive parameters are not checked here; invoke unboxes, or throws
            // IllegalArgumentException. A null argument never fits a reference parameter, because
            // isInstance(null) is false.
            if (!types[i].isPrimitive() && !types[i].isInstance(args[i])) return false;
        }
        return true;
    }

    private static Field field(Class<?> c, String name) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            try {
                // The nearest declaration wins when a subclass shadows a parent's field.
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    // ── the single record of a record store, or null ──────────────────────
    static byte[] record(String name) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            // Record id 1 is the first record added to a store. A missing store (openRecordStore
            // with false) or record falls to the catch and gives null.
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    // ── the emulator's context without a window, as Headless has it ──────
    static class NoUiContext implements EmulatorContext {
        private DisplayComponent displayComponent = new NoUiDisplayComponent();
        private InputMethod inputMethod = new J2SEInputMethod();
        private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private FontManager fontManager = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() {
            return displayComponent;
        }

        public InputMethod getDeviceInputMethod() {
            return inputMethod;
        }

        public DeviceDisplay getDeviceDisplay() {
            return deviceDisplay;
        }

        public FontManager getDeviceFontManager() {
            return fontManager;
        }

        public InputStream getResourceAsStream(String name) {
            // Resources come through the MIDlet's class, so they are read from its loader and the
            // app classpath.
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }

        public boolean platformRequest(String url) {
            // Platform requests are always refused.
            return false;
        }
    }
}
