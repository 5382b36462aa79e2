import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless mode inside the test JVM and drives it as a
 * player does. The game runs in MicroEmulator's own MIDlet class loader, so its statics are read
 * and its methods called through that loader by reflection.
 */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static ClassLoader loader;

    private Phone() {
    }

    /** Starts the MIDlet once per JVM and waits until its frame loop runs. */
    public static synchronized void start() throws Exception {
        if (loader != null) {
            return;
        }
        Headless.main(new String[] {"Breaking"});
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        long end = System.currentTimeMillis() + 20000;
        while (get("Breaking", "engine") == null || num("GameCanvas", "frameCounter") < 2) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet's frame loop did not start");
            }
            Thread.sleep(10);
        }
    }

    /** Starts the MIDlet if need be and goes on past the splash to the main menu. */
    public static void mainMenu() throws Exception {
        start();
        if (num("GameCanvas", "screenType") == 16) {
            tap(FIRE);
        }
        if (!await(Phone::inMainMenu, 500)) {
            throw new AssertionError("the main menu did not come");
        }
    }

    /** The main menu is the running screen (head id 1) and nothing waits behind it. */
    public static boolean inMainMenu() throws Exception {
        return num("GameCanvas", "screenType") == 11 && num("GameCanvas", "screenQueue") == 1;
    }

    /** From the main menu: moves the bar down to the item and chooses it. */
    public static void choose(int item) throws Exception {
        for (int n = 0; n < item; n++) {
            tap(DOWN);
        }
        tap(FIRE);
    }

    public static Object get(String type, String name) throws Exception {
        return field(type, name).get(null);
    }

    public static int num(String type, String name) throws Exception {
        Object value = get(type, name);
        return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
    }

    public static void set(String type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }

    /** Calls the static method of that name and argument count. */
    public static Object call(String type, String name, Object... args) throws Exception {
        for (Method method : Class.forName(type, true, loader).getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(type + "." + name);
    }

    private static Field field(String type, String name) throws Exception {
        Field field = Class.forName(type, true, loader).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Waits until the game has drawn this many more frames. */
    public static void frames(int count) throws Exception {
        int target = num("GameCanvas", "frameCounter") + count;
        long end = System.currentTimeMillis() + 20000 + count * 100L;
        while (num("GameCanvas", "frameCounter") < target) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the frame loop stopped");
            }
            Thread.sleep(5);
        }
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits up to this many frames for the condition; returns whether it came. */
    public static boolean await(Condition condition, int maxFrames) throws Exception {
        for (int n = 0; n < maxFrames; n++) {
            if (condition.holds()) {
                return true;
            }
            frames(1);
        }
        return condition.holds();
    }

    public static void press(int keyCode) throws Exception {
        Object engine = get("Breaking", "engine");
        engine.getClass().getMethod("keyPressed", int.class).invoke(engine, keyCode);
    }

    public static void release(int keyCode) throws Exception {
        Object engine = get("Breaking", "engine");
        engine.getClass().getMethod("keyReleased", int.class).invoke(engine, keyCode);
    }

    /** Presses and releases a key, a few frames apart, as a player's tap. */
    public static void tap(int keyCode) throws Exception {
        press(keyCode);
        frames(2);
        release(keyCode);
        frames(2);
    }
}
