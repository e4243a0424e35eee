import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Canvas;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test harness: starts the game's MIDlet in MicroEmulator's headless host in this JVM, the way the
 * emulator loads it, reads and writes World's static fields through the MIDlet's class loader and
 * presses keys on the shown canvas. Record stores are files under user.home (target/home).
 */
public class GameHost {

    /**
     * MIDP key codes for the soft keys, the directions and fire, passed to the canvas key methods.
     */
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    public final Object midlet;
    public final Class<?> world;

    private GameHost(Object midlet) throws Exception {
        this.midlet = midlet;
        // World is loaded through the MIDlet's class loader, since that is the copy the running
        // game uses.
        this.world = midlet.getClass().getClassLoader().loadClass("World");
    }

    /** Starts the MIDlet with the app properties of game.jad plus the given "Key: value" lines. */
    public static GameHost start(String... properties) throws Exception {
        // The extra "Key: value" lines are added after game.jad's own lines, in a temporary copy
        // that is deleted when the JVM exits.
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        try (FileWriter w = new FileWriter(jad)) {
            w.write(new String(java.nio.file.Files.readAllBytes(new File("game.jad").toPath()), "UTF-8"));
            for (String p : properties) {
                w.write(p + "\n");
            }
        }
        Object before = MIDletBridge.getCurrentMIDlet();
        // With "--rms file", record stores become files under user.home, which is what
        // clearRecordStores deletes. 240 x 320 is the screen size.
        Headless.main(new String[] {"--rms", "file", "--resizableDevice", "240", "320", "--propertiesjad", jad.getPath(), "GameMIDletSTRANDED2"});
        Object midlet = MIDletBridge.getCurrentMIDlet();
        // Comparing with the MIDlet from before means a previous test's MIDlet is never taken for
        // a new one.
        if (midlet == null || midlet == before) {
            throw new IllegalStateException("the MIDlet did not start");
        }
        return new GameHost(midlet);
    }

    /** Forgets every record store, as on a new device. */
    public static void clearRecordStores() {
        deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
    }

    private static void deleteTree(File f) {
        // listFiles returns null for a plain file or a missing path, so both fall through to
        // delete. A failed delete is ignored, so a missing tree is fine.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }

    private Field field(String name) throws Exception {
        // getDeclaredField finds only fields declared on World itself, not inherited ones.
        Field f = world.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public Object get(String name) throws Exception {
        // The read is made under the MIDlet's monitor, the same lock the game loop holds, so it
        // doesn't see a frame half updated.
        synchronized (midlet) {
            return field(name).get(null);
        }
    }

    public int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    public void set(String name, Object value) throws Exception {
        synchronized (midlet) {
            field(name).set(null, value);
        }
    }

    /** Calls a static World method under the loop's lock. */
    public Object call(String name, Object... args) throws Exception {
        // The first method with this name and argument count wins, so overloads with the same
        // count can't be told apart. Boxed arguments are unboxed by invoke.
        for (Method m : world.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                synchronized (midlet) {
                    return m.invoke(null, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The screen state (World.screenState). */
    public int state() throws Exception {
        return getInt("screenState");
    }

    /** The string id of the menu item under the cursor. */
    public int selectedItem() throws Exception {
        synchronized (midlet) {
            Object[] layout = (Object[]) get("currentLayout");
            // layout[1][3] is the cursor index into the id array layout[0].
            return ((int[]) layout[0])[((int[]) layout[1])[3]];
        }
    }

    /** Moves the menu cursor down to the item with this string id and selects it. */
    public void choose(int itemId) throws Exception {
        // Capped at 12 presses, so an id missing from the menu fails instead of looping forever.
        for (int i = 0; i < 12 && selectedItem() != itemId; i++) {
            press(DOWN);
        }
        if (selectedItem() != itemId) {
            throw new AssertionError("no menu item " + itemId);
        }
        press(FIRE);
    }

    /** Starts the game and goes through the sound question (answered No) and the title to the main menu. */
    public static GameHost toMainMenu(String... properties) throws Exception {
        GameHost game = start(properties);
        if (!game.waitState(32, 10000)) {
            throw new AssertionError("no sound question");
        }
        game.press(LEFT_SOFT);
        if (!game.waitState(14, 20000) || !game.pressUntil(FIRE, 18, 10)) {
            throw new AssertionError("no main menu");
        }
        return game;
    }

    /** From the main menu, Play with no save: a new game, in play (state 101). */
    public static GameHost newGame(String... properties) throws Exception {
        GameHost game = toMainMenu(properties);
        // Play's string id, FrontEndTest.PLAY. With no save it goes straight into a new game.
        game.choose(570360199);
        if (!game.waitState(101, 20000)) {
            throw new AssertionError("no game, state " + game.state());
        }
        // Gives the first frames of play time to settle before the test reads positions.
        Thread.sleep(500);
        return game;
    }

    /** A field of an object of the game (a MapObject, say). */
    public static Object field(Object obj, String name) throws Exception {
        // Only fields declared on the object's own class are found, not those of its superclasses.
        Field f = obj.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(obj);
    }

    /** The player's position in pixels. */
    public int[] pos() throws Exception {
        Object p = get("playerActor");
        // Positions are fixed point with 10 fraction bits. For example, 159744 >> 10 = 156 px.
        return new int[] {((Number) field(p, "posX")).intValue() >> 10, ((Number) field(p, "posY")).intValue() >> 10};
    }

    /** The pixel position of the first object on the map drawn with this sprite id, or null. */
    public int[] actor(int spriteId) throws Exception {
        synchronized (midlet) {
            // The items array can hold null slots, which are skipped. The first match in array
            // order is returned.
            for (Object o : (Object[]) field(get("activeActors"), "items")) {
                if (o != null && ((Number) field(o, "spriteId")).intValue() == spriteId) {
                    return new int[] {((Number) field(o, "posX")).intValue() >> 10, ((Number) field(o, "posY")).intValue() >> 10};
                }
            }
        }
        return null;
    }

    /** The count of an item in the bag. */
    public int count(int item) throws Exception {
        // itemCounts is indexed by item id, so an id past its end throws.
        return ((short[]) get("itemCounts"))[item];
    }

    /** Whether a notice with this text is shown or waiting (waits up to two seconds). */
    public boolean notice(String text) throws Exception {
        // String.valueOf keeps a null field from throwing. Both the notice on screen and the
        // queued ones are searched.
        return waitFor(() -> String.valueOf(get("noticeText")).contains(text)
                || String.valueOf(get("pendingNotices")).contains(text), 2000);
    }

    /** Holds a direction key until the player stops moving (blocked) or the time runs out. */
    public int[] walk(int code, long maxMillis) throws Exception {
        key("keyPressed", code);
        long end = System.currentTimeMillis() + maxMillis;
        int[] last = pos();
        int still = 0;
        // The player counts as blocked after 4 samples 100 ms apart, about 400 ms, at the same
        // pixel.
        while (System.currentTimeMillis() < end && still < 4) {
            Thread.sleep(100);
            int[] now = pos();
            still = (now[0] == last[0] && now[1] == last[1]) ? still + 1 : 0;
            last = now;
        }
        key("keyReleased", code);
        // Waits after release so the player has stopped before the final position is read.
        Thread.sleep(200);
        return pos();
    }

    /** Holds a direction key until the check holds (or the time runs out). */
    public boolean walkUntil(int code, Check check, long maxMillis) throws Exception {
        key("keyPressed", code);
        boolean ok = waitFor(check, maxMillis);
        key("keyReleased", code);
        Thread.sleep(200);
        return ok;
    }

    public Canvas canvas() throws Exception {
        return (Canvas) get("canvas");
    }

    private void key(String method, int code) throws Exception {
        // The method is looked up on Canvas, but invoke still dispatches to the game canvas's
        // override.
        Method m = Canvas.class.getDeclaredMethod(method, int.class);
        m.setAccessible(true);
        m.invoke(canvas(), code);
    }

    /** Presses and releases a key, a few frames apart, as a player does. */
    public void press(int code) throws Exception {
        key("keyPressed", code);
        // The 200 ms hold spans several frames, so the loop sees the key down before it is
        // released.
        Thread.sleep(200);
        key("keyReleased", code);
        Thread.sleep(200);
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    /** Waits until the check holds; false when the time runs out. */
    public boolean waitFor(Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (check.ok()) {
                return true;
            }
            Thread.sleep(50);
        }
        // One last check after the deadline, so a condition that came true during the final sleep
        // still counts. With 0 ms it checks once.
        return check.ok();
    }

    public boolean waitState(int state, long millis) throws Exception {
        return waitFor(() -> state() == state, millis);
    }

    /** Presses the key once a second until the state is reached (a title that waits for a key). */
    public boolean pressUntil(int code, int state, int tries) throws Exception {
        for (int i = 0; i < tries && state() != state; i++) {
            press(code);
            // Each press is followed by up to a second of waiting for the state.
            waitState(state, 1000);
        }
        return state() == state;
    }

    /** Calls the host's lifecycle method on the MIDlet (startApp, pauseApp). */
    public void host(String method) throws Exception {
        Method m = midlet.getClass().getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(midlet);
        // Gives the loop time to react before the caller reads fields.
        Thread.sleep(300);
    }

    /** Calls a host notification on the canvas (hideNotify, showNotify). */
    public void hostCanvas(String method) throws Exception {
        Method m = canvas().getClass().getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(canvas());
        Thread.sleep(300);
    }

    /** Ends this MIDlet's loop, as the host's destroy does. */
    public void stop() throws Exception {
        Method m = midlet.getClass().getDeclaredMethod("destroyApp", boolean.class);
        m.setAccessible(true);
        // Unconditional destroy. The loop is expected to end within the 200 ms that follows.
        m.invoke(midlet, true);
        Thread.sleep(200);
    }
}
