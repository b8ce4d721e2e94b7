package game;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game started by MicroEmulator headless, as the phone starts it. Keys go to the game's screen
 * through the emulator; the game's objects are read by name from the MIDlet's class loader.
 */
class Phone {
    static final int UP = -1, DOWN = -2, LEFT = '4', RIGHT = '6', SELECT = -5, SPACE = ' ';

    /** Starts the game on a phone whose record stores are files in a new folder. */
    static void start() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "phone").toString());
        restart();
    }

    /** Starts the game again on the same phone, as after Exit. */
    static void restart() throws Exception {
        Headless.main(new String[] {"--rms", "file", "--appclasspath", "target/classes", "game.Game"});
        until(() -> game() && get("game.Menu.instance") != null, 20000);
    }

    /** A path such as "game.Room.instance.roomType": a class, then fields. */
    static Object get(String path) throws Exception {
        String[] parts = path.split("\\.");
        Class type = type(parts[0] + "." + parts[1]);
        Object value = null;
        for (int i = 2; i < parts.length && (i == 2 || value != null); i++) {
            value = field(value == null ? type : value.getClass(), parts[i]).get(value);
        }
        return value;
    }

    static Class type(String name) throws Exception {
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(name);
    }

    /** Calls a method of an object, or a static one when target is a Class. */
    static Object call(Object target, String name, Object... args) throws Exception {
        for (Class c = target instanceof Class ? (Class) target : target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Field field(Class c, String name) throws NoSuchFieldException {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static boolean until(Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (check.ok()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    static boolean waitFor(final String path, final Object expected, long millis) throws Exception {
        return until(() -> expected.equals(get(path)), millis);
    }

    static Object player() throws Exception {
        return get("game.GameStateMachine.instance");
    }

    static int x() throws Exception {
        return (Integer) call(player(), "getPosX");
    }

    static int y() throws Exception {
        return (Integer) call(player(), "getPosY");
    }

    /** 0 bullets, 1 dynamite, 2 lives. */
    static int counter(int id) throws Exception {
        return (Integer) call(get("game.Room.instance"), "getCounter", id);
    }

    /** The room's actors of a sprite type that are engaged. */
    static int engaged(int type) throws Exception {
        int n = 0;
        for (Object actor : ((java.util.Vector) get("game.GameView.instance.actors")).toArray()) {
            if (field(actor.getClass(), "typeId").getInt(actor) == type && (Boolean) call(actor, "isEngaged")) {
                n++;
            }
        }
        return n;
    }

    /** Whether the game is the MIDlet running on the phone. */
    static boolean game() {
        return MIDletBridge.getCurrentMIDlet().getClass().getName().equals("game.Game");
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void press(int key) {
        display().keyPressed(key);
    }

    static void release(int key) {
        display().keyReleased(key);
    }

    static void key(int key) throws InterruptedException {
        press(key);
        Thread.sleep(60);
        release(key);
        Thread.sleep(60);
    }

    /** Holds a key for the given time. */
    static void hold(int key, long millis) throws InterruptedException {
        press(key);
        Thread.sleep(millis);
        release(key);
    }

    static Displayable current() {
        return display().getCurrent();
    }

    static void command(Command command) {
        display().commandAction(command, current());
    }

    /** From the intro to room 0 of a new game. */
    static void newGame() throws Exception {
        check(until(() -> get("game.Menu.instance.state").equals(2) || get("game.Menu.instance.state").equals(3), 30000), "title");
        if (get("game.Menu.instance.state").equals(2)) {
            key(SPACE);
            check(waitFor("game.Menu.instance.state", 3, 5000), "title picture");
        }
        key(SELECT);
        check(waitFor("game.Menu.instance.state", 8, 5000), "story");
        key('2');
        check(waitFor("game.GameStateMachine.instance.state", 3, 10000), "room 0");
    }

    static void check(boolean ok, String what) {
        if (!ok) {
            throw new AssertionError("not reached: " + what);
        }
    }

    interface Step {
        void run() throws Exception;
    }

    /** Runs code on the display thread, between two ticks of the game, and waits for it. */
    static void serially(final Step code) throws Exception {
        final Exception[] failure = {null};
        final boolean[] done = {false};
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
            try {
                code.run();
            } catch (Exception e) {
                failure[0] = e;
            } finally {
                done[0] = true;
            }
        });
        until(() -> done[0], 10000);
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    /** Opens the options list with key 5 and selects an entry. */
    static void choose(int entry) throws Exception {
        options().setSelectedIndex(entry, true);
        command(List.SELECT_COMMAND);
    }

    static List options() throws Exception {
        key('5');
        until(() -> current() instanceof List, 5000);
        return (List) current();
    }

    /** Writes the level record as Save level does and loads it through the options list. */
    static void loadRoom(final int room, final int bullets, final int dynamite, final int lives) throws Exception {
        waitFor("game.GameStateMachine.instance.state", 3, 8000);
        serially(() -> {
            try {
                RecordStore.deleteRecordStore("level");
            } catch (Exception e) {
            }
            RecordStore rs = RecordStore.openRecordStore("level", true);
            rs.addRecord(new byte[] {(byte) room, (byte) bullets, (byte) dynamite, (byte) lives}, 0, 4);
            rs.closeRecordStore();
        });
        choose(0);
        waitFor("game.Room.instance.roomType", room, 10000);
        waitFor("game.MenuScreen.state", 3, 10000);
        waitFor("game.GameStateMachine.instance.state", 3, 5000);
    }
}
