/*
 * Starts one game for every test through GameHost and reaches its classes by reflection, loading
 * them from the game's own class loader so they share the running World's tables and state. type
 * finds a class by name, and invoke calls a declared method, static when the target is a Class.
 * The tests cover sprite animation timing, image transforms, font wrapping, the path search and
 * the reloading of GameData's resources. Record stores are cleared before the game starts, and the
 * game is stopped once all tests have run.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The classes that World draws, writes and searches with, in a running game: sprites, images, the
 * font, the path search and the game's tables.
 */
public class ClassesTest {

    private static GameHost game;

    @BeforeClass
    public static void start() throws Exception {
        GameHost.clearRecordStores();
        game = GameHost.newGame();
    }

    @AfterClass
    public static void stop() throws Exception {
        game.stop();
    }

    /**
     * Classes must come from the game's loader: a Sprite loaded elsewhere would read a different
     * World, whose tables may be unloaded.
     */
    private static Class<?> type(String name) throws Exception {
        return game.world.getClassLoader().loadClass(name);
    }

    private static Object invoke(Object target, String name, Object... args) throws Exception {
        // The first declared method matching both name and argument count is used, so overloads
        // that share a count cannot be told apart.
        for (Method m : (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                // A Class target stands for a static call, so the receiver passed is null.
                return m.invoke(target instanceof Class ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** An animation of the player's set advances a frame each frame time and ends after its last. */
    @Test
    public void animationAdvancesOverTime() throws Exception {
        Constructor<?> c = type("Sprite").getDeclaredConstructor(int.class, int.class);
        c.setAccessible(true);
        Object sprite = c.newInstance(0, 0);
        // false makes the animation one-shot, so update stops on the last frame and marks it
        // finished instead of wrapping to frame 0.
        invoke(sprite, "setAnim", 23, false);
        assertEquals(6, invoke(sprite, "getFrameCount"));
        assertEquals(0, invoke(sprite, "getFrame"));
        invoke(sprite, "update", 250);
        assertEquals(1, invoke(sprite, "getFrame"));
        invoke(sprite, "update", 500);
        assertEquals(3, invoke(sprite, "getFrame"));
        assertFalse((Boolean) invoke(sprite, "isFinished"));
        // After 1750 ms in all, the clip has run past its last frame, which sets finished;
        // isFinished is true only because loop is false.
        invoke(sprite, "update", 1000);
        assertTrue("a one-shot animation ends", (Boolean) invoke(sprite, "isFinished"));
    }

    /** A quarter turn of an image swaps its width and height. */
    @Test
    public void transformSwapsWidthAndHeight() throws Exception {
        Image source = Image.createImage(16, 8);
        Graphics g = source.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 16, 8);
        Object image = type("Sprite2").getDeclaredConstructor(Image.class).newInstance(source);
        Image target = Image.createImage(32, 32);
        // Anchor 0 means top left; transform 5 has bit 2 set (axis swap), so the 16x8 source draws
        // as an 8-wide, 16-high variant.
        invoke(image, "draw", target.getGraphics(), 0, 0, 0, 5);
        int[] pixels = new int[32 * 32];
        target.getRGB(pixels, 0, 32, 0, 0, 32, 32);
        int w = 0, h = 0;
        // The target starts blank, so the black pixels alone give the drawn extent: the largest
        // column and row plus one.
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xFFFFFF) == 0) {
                w = Math.max(w, i % 32 + 1);
                h = Math.max(h, i / 32 + 1);
            }
        }
        assertEquals(8, w);
        assertEquals(16, h);
    }

    /** The font wraps text into lines no wider than the width. */
    @Test
    public void textWrapsAtWidth() throws Exception {
        Object font = game.get("textRenderer");
        // wrap returns {chars, line starts, line lengths, line widths}, so lines[1].length is the
        // line count.
        char[][] lines = (char[][]) invoke(font, "wrap", "The storm wrecked your boat too, did it?", 80);
        assertTrue("several lines", lines[1].length > 1);
        for (int i = 0; i < lines[1].length; i++) {
            assertTrue(lines[3][i] <= 80);
        }
        assertEquals("the first line", "The storm", new String(lines[0], lines[1][0], lines[2][0]).trim());
    }

    /** The path search goes round the rocks of the first map (row 2, columns 6 to 9). */
    @Test
    public void pathGoesAroundBlockedCells() throws Exception {
        // The path is a flat array of (row, column) pairs, ending with the goal (1, 7).
        int[] path = (int[]) game.call("findPath", 3, 7, 1, 7);
        assertTrue("a way", path != null && path.length > 4);
        for (int i = 0; i < path.length; i += 2) {
            assertFalse("through a rock at " + path[i] + "," + path[i + 1], path[i] == 2 && path[i + 1] >= 6 && path[i + 1] <= 9);
        }
        assertArrayEquals(new int[] {1, 7}, new int[] {path[path.length - 2], path[path.length - 1]});
    }

    /** The five data resources load again after release, with the player's animation row. */
    @Test
    public void gameDataLoadsItsResources() throws Exception {
        Class<?> data = type("GameData");
        int[] ids = {421, 453, 299, 268, 343};
        synchronized (game.midlet) {
            for (int id : ids) {
                invoke(data, "releaseResource", id);
            }
            Field f = data.getDeclaredField("unitTypes");
            f.setAccessible(true);
            // Releasing all five ids must leave unitTypes null before the loads fill it again.
            assertEquals(null, f.get(null));
            for (int id : ids) {
                invoke(data, "load", id);
            }
            // Row 0 of unitTypes is the player's animation row.
            assertArrayEquals(new byte[] {0, 0, 2, 3, 4, 5, 6, 7, 8, 9, 2}, ((byte[][]) f.get(null))[0]);
        }
    }
}
