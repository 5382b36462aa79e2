import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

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

    /** Starts the MIDlet if need be and goes on past the splash, or from play, to the main menu. */
    public static void mainMenu() throws Exception {
        start();
        if (num("GameCanvas", "pressedKey") != 0) {
            release(num("GameCanvas", "pressedKey"));
        }
        if (showing(6)) {
            playOn();
        }
        if (inPlay()) {
            tap(LEFT_SOFT);
            if (!await(() -> showing(13), 100)) {
                throw new AssertionError("no pause menu");
            }
            tap(UP);
            tap(FIRE);
        }
        if (num("GameCanvas", "screenType") == 16) {
            tap(FIRE);
        }
        if (!await(Phone::inMainMenu, 500)) {
            throw new AssertionError("the main menu did not come");
        }
    }

    /** A screen of this type runs. */
    public static boolean showing(int screenType) throws Exception {
        return num("GameCanvas", "screenQueue") != 0 && num("GameCanvas", "screenType") == screenType;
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

    /** Plays: no screen runs and a level is loaded. */
    public static boolean inPlay() throws Exception {
        return num("GameCanvas", "screenQueue") == 0 && get("GameCanvas", "map") != null;
    }

    /** Pages every open dialog to its end with the 0 key until play goes on. */
    public static void playOn() throws Exception {
        for (int n = 0; n < 1500 && !inPlay(); n++) {
            if (showing(6) && (num("GameCanvas", "screenQueue") & 0xff) == 1) {
                tap('0');
            } else {
                frames(1);
            }
        }
        if (!inPlay()) {
            throw new AssertionError("play did not go on: screen " + num("GameCanvas", "screenType") + ", queue "
                    + Integer.toHexString(num("GameCanvas", "screenQueue")) + " "
                    + Integer.toHexString(num("GameCanvas", "screenQueueNext")));
        }
    }

    /** From the main menu or from play: a new game, past level 1's start dialog. */
    public static void newGame() throws Exception {
        mainMenu();
        choose(0);
        playOn();
    }

    /** The hero's map column. */
    public static int heroColumn() throws Exception {
        return (num("Hero", "tileIndex") + num("GameCanvas", "mapHeight")) / num("GameCanvas", "mapHeight");
    }

    /**
     * Setup for a test: carries the hero this many columns along its row, then lets the game's
     * own camera scroll bring the view (and the enemies on it) after the hero.
     */
    public static void carryHero(int columns) throws Exception {
        onGameThread(() -> {
            set("Hero", "tileIndex", num("Hero", "tileIndex") + columns * num("GameCanvas", "mapHeight"));
            set("Hero", "posX", (short) (num("Hero", "posX") + columns * 16));
            set("GameCanvas", "scrollX", (num("Hero", "posX") - 16) / 6 * 6);
        });
        if (!await(() -> num("GameCanvas", "scrollX") == 0, 200)) {
            throw new AssertionError("the view did not follow the hero");
        }
    }

    /** Holds a key until the hero reaches the column (or the frames run out). */
    public static void walkTo(int keyCode, int column) throws Exception {
        press(keyCode);
        await(() -> keyCode == RIGHT ? heroColumn() >= column : heroColumn() <= column, 400);
        release(keyCode);
        frames(2);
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

    /** A field of one of the game's objects, an enemy say. */
    public static int num(Object object, String name) throws Exception {
        Object value = object.getClass().getField(name).get(object);
        return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
    }

    /** The low byte (the foreground) of the map cell at this column and row. */
    public static int cell(int column, int row) throws Exception {
        return ((short[]) get("GameCanvas", "map"))[column * num("GameCanvas", "mapHeight") + row] & 0xff;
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

    /** Waits up to this many frames for the condition, read between two frames; returns whether it came. */
    public static boolean await(Condition condition, int maxFrames) throws Exception {
        final boolean[] holds = new boolean[1];
        for (int n = 0; n <= maxFrames; n++) {
            onGameThread(() -> holds[0] = condition.holds());
            if (holds[0] || n == maxFrames) {
                return holds[0];
            }
            frames(1);
        }
        return false;
    }

    public interface Action {
        void run() throws Exception;
    }

    /** Runs the action on the game's event thread, between two frames, as a key event runs. */
    public static void onGameThread(final Action action) throws Exception {
        final Exception[] failure = new Exception[1];
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
            try {
                action.run();
            } catch (Exception e) {
                failure[0] = e;
            } finally {
                done.countDown();
            }
        });
        if (!done.await(20, TimeUnit.SECONDS)) {
            throw new AssertionError("the game's event thread did not answer");
        }
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    public static void press(int keyCode) throws Exception {
        Object engine = get("Breaking", "engine");
        onGameThread(() -> engine.getClass().getMethod("keyPressed", int.class).invoke(engine, keyCode));
    }

    public static void release(int keyCode) throws Exception {
        Object engine = get("Breaking", "engine");
        onGameThread(() -> engine.getClass().getMethod("keyReleased", int.class).invoke(engine, keyCode));
    }

    /** Presses and releases a key, a few frames apart, as a player's tap. */
    public static void tap(int keyCode) throws Exception {
        press(keyCode);
        frames(2);
        release(keyCode);
        frames(2);
    }
}
