import org.junit.After;
import org.junit.Before;

/** A test of one game run: each test starts on a new device (no record stores) and its game is stopped after it. */
public abstract class GameTest {

    protected GameHost game;

    @Before
    public void newDevice() {
        // Every test starts as a first boot, with no options and no save.
        GameHost.clearRecordStores();
    }

    @After
    public void stopGame() throws Exception {
        // Tests that end the game themselves set game to null, so it isn't destroyed twice.
        if (game != null) {
            game.stop();
        }
    }
}
