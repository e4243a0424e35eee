import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The trial that the app property Glu-Demo-Enabled switches on: its menu, status, limits and end. */
public class DemoTest extends GameTest {

    static final int BUY = -3, PLAY_DEMO = 570360189;

    /** The time limit: the status screen shows it, play ends on the demo-over screen, which leads back to the main menu. */
    @Test
    public void timeLimitEndsPlay() throws Exception {
        game = GameHost.toMainMenu("Glu-Demo-Enabled: true", "Glu-Demo-Time-Limit: 5");
        // The demo main menu opens with the buy item selected.
        assertEquals("demo menu", BUY, game.selectedItem());
        game.choose(PLAY_DEMO);
        assertTrue("status screen", game.waitState(33, 3000));
        assertTrue("time shown", String.join(" ", (String[]) game.get("messageLines")).contains("Seconds left: 5."));
        game.press(GameHost.FIRE);
        assertTrue("in play", game.waitState(101, 20000));
        // The 5 second limit must end play well inside the 10 s wait.
        assertTrue("demo over", game.waitState(35, 10000));
        game.press(GameHost.RIGHT_SOFT);
        assertTrue("main menu", game.waitState(18, 5000));
    }

    /** The game limit: each game started takes one, and the count stays down after a restart (record store 3). */
    @Test
    public void gameCountIsKept() throws Exception {
        game = GameHost.toMainMenu("Glu-Demo-Enabled: true", "Glu-Demo-Game-Limit: 3");
        assertEquals(3, game.getInt("leftOffset"));
        game.choose(PLAY_DEMO);
        assertTrue(game.waitState(33, 3000));
        game.press(GameHost.FIRE);
        assertTrue(game.waitState(101, 20000));
        // The count drops once play starts.
        assertEquals(2, game.getInt("leftOffset"));
        // A fresh game after this stop shows whether the count persisted.
        game.stop();

        game = GameHost.toMainMenu("Glu-Demo-Enabled: true", "Glu-Demo-Game-Limit: 3");
        assertEquals("read back from record store 3", 2, game.getInt("leftOffset"));
    }
}
