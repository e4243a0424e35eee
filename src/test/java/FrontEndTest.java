import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start and the main menu, driven by keys as a player drives them. */
public class FrontEndTest extends GameTest {

    /**
     * Menu string ids; selectedItem() compares against these, and choose() looks for them in the
     * current layout.
     */
    static final int PLAY = 570360199, OPTIONS = 570360115, HELP = 570360074, ABOUT = 570360142,
            EXIT = 570360101, SOUND = 570360125, VIBRATION = 570360336;

    /** Boot: the sound question, then logo, loading and title, then a key leads to the main menu. */
    @Test
    public void bootReachesMainMenu() throws Exception {
        // Each test begins with no record stores, so this is a first boot and the sound question
        // comes up.
        game = GameHost.start();
        assertTrue("sound question", game.waitState(32, 10000));
        // The left soft key answers No to sound, which the options test then expects to find as
        // "sound off".
        game.press(GameHost.LEFT_SOFT);
        assertTrue("title", game.waitState(14, 20000));
        // The title waits for a key, so FIRE is repeated, up to 10 tries at about a second each,
        // until the main menu appears.
        assertTrue("main menu", game.pressUntil(GameHost.FIRE, 18, 10));
        assertEquals("Play is selected", PLAY, game.selectedItem());
    }

    /** Options: sound and vibration toggle, and the choices (other than a first boot's) are read back at the next start. */
    @Test
    public void optionsAreKeptAfterRestart() throws Exception {
        game = GameHost.toMainMenu();
        game.choose(OPTIONS);
        assertTrue(game.waitState(25, 3000));
        assertEquals("sound off, as answered", false, game.get("soundOn"));
        assertEquals("vibration on", true, game.get("vibrationOn"));
        game.choose(VIBRATION);
        assertEquals(false, game.get("vibrationOn"));
        game.choose(SOUND);
        assertEquals(true, game.get("soundOn"));
        game.press(GameHost.RIGHT_SOFT);
        assertTrue("back to the main menu", game.waitState(18, 3000));
        // Only @Before clears record stores, so the choices just made survive into the next start.
        game.stop();

        // The values are checked while the restarted game is still on the sound question, before
        // that question is answered again.
        game = GameHost.start();
        assertTrue(game.waitState(32, 10000));
        assertEquals("sound read back", true, game.get("soundOn"));
        assertEquals("vibration read back", false, game.get("vibrationOn"));
    }

    /** Help and About show their pages, and Back returns to the main menu. */
    @Test
    public void helpAndAboutReturn() throws Exception {
        game = GameHost.toMainMenu();
        game.choose(HELP);
        assertTrue(game.waitState(27, 3000));
        assertTrue("help text", ((String[]) game.get("messageLines"))[0].startsWith("Help text: controls. Move with "));
        game.press(GameHost.RIGHT_SOFT);
        assertTrue(game.waitState(18, 3000));
        game.choose(ABOUT);
        assertTrue(game.waitState(28, 3000));
        assertTrue("about text with the version", ((String[]) game.get("messageLines"))[0].contains("version 1.0.0"));
        game.press(GameHost.RIGHT_SOFT);
        assertTrue(game.waitState(18, 3000));
    }

    /** Exit asks first; No stays, Yes quits. */
    @Test
    public void exitAsksThenQuits() throws Exception {
        game = GameHost.toMainMenu();
        game.choose(EXIT);
        assertTrue("question", game.waitState(32, 3000));
        // The cursor starts on No, so FIRE alone keeps the game running, while DOWN then FIRE
        // picks Yes.
        game.press(GameHost.FIRE);
        assertTrue("No returns", game.waitState(18, 3000));
        game.choose(EXIT);
        assertTrue(game.waitState(32, 3000));
        game.press(GameHost.DOWN);
        game.press(GameHost.FIRE);
        assertTrue("Yes quits", game.waitState(40, 3000));
        // Reaching state 40 isn't enough: the loop thread has to be gone as well.
        assertTrue("loop ended", game.waitFor(() -> game.get("gameThread") == null, 3000));
        // Cleared so @After doesn't call destroyApp on a MIDlet that has already quit.
        game = null;
    }

    /** With Glu-Locale = multi the language list comes first, and a choice goes on to the sound question. */
    @Test
    public void languageListThenSoundQuestion() throws Exception {
        game = GameHost.start("Glu-Locale: multi");
        assertTrue("language list", game.waitState(4, 10000));
        // The index stays -1 until a language is picked from the list.
        assertEquals(-1, game.getInt("currentArchiveIndex"));
        game.press(GameHost.DOWN);
        game.press(GameHost.FIRE);
        assertTrue("sound question", game.waitState(32, 10000));
        assertFalse(game.getInt("currentArchiveIndex") == -1);
    }
}
