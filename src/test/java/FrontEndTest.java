import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The start and the main menu, driven by keys as a player drives them. */
public class FrontEndTest {

    static final int PLAY = 570360199;

    private GameHost game;

    @After
    public void stop() throws Exception {
        if (game != null) {
            game.stop();
        }
    }

    /** Boot: the sound question, then logo, loading and title, then a key leads to the main menu. */
    @Test
    public void bootReachesMainMenu() throws Exception {
        GameHost.clearRecordStores();
        game = GameHost.start();
        assertTrue("sound question", game.waitState(32, 10000));
        game.press(GameHost.LEFT_SOFT);
        assertTrue("title", game.waitState(14, 20000));
        assertTrue("main menu", game.pressUntil(GameHost.FIRE, 18, 10));
        assertEquals("Play is selected", PLAY, game.selectedItem());
    }
}
