import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Play, from the main menu's Play on the game's own maps (src/data, content in maps.txt and scripts.txt). */
public class PlayTest extends GameTest {

    /**
     * Menu string ids, matched by GameHost.choose.
     */
    static final int CONTINUE = 570360240;
    static final int RESUME = 570360186, OPTIONS = 570360115, HELP = 570360074, MAIN_MENU = 570360258;

    /** New game: the first map, the player at the start and the HUD. */
    @Test
    public void newGameStartsOnFirstMap() throws Exception {
        game = GameHost.newGame();
        assertEquals(0, game.getInt("currentLevel"));
        int[] p = game.pos();
        // 156 = 6 * 24 + 12 and 204 = 8 * 24 + 12: the centre of column 6, row 8 on 24 px tiles.
        assertEquals(156, p[0]);
        assertEquals(204, p[1]);
        assertNotNull("HUD", game.get("hudBar"));
        assertEquals("start stones", 10, game.count(16));
    }

    /** Walking: keys move the player, water and a character stop him, the camera follows, the warp leads on and saves. */
    @Test
    public void walkingIsBlockedAndWarpLeadsOn() throws Exception {
        game = GameHost.newGame();
        int[] p = game.walk(GameHost.LEFT, 4000);
        // Column 3 spans x 72 to 95 (3 * 24 = 72), so the player stops somewhere on that tile.
        assertTrue("stopped by the water at col 3, x " + p[0], p[0] >= 72 && p[0] < 96);
        assertEquals(204, p[1]);
        int camera = ((int[]) game.get("cameraPos"))[0];
        // x 204 is the centre of column 8.
        assertTrue(game.walkUntil(GameHost.RIGHT, () -> game.pos()[0] >= 204, 5000));
        assertTrue("camera follows", ((int[]) game.get("cameraPos"))[0] != camera);
        p = game.walk(GameHost.UP, 4000);
        assertTrue("stopped below the fisherman, y " + p[1], p[1] > 132 && p[1] < 160);
        assertTrue(game.walkUntil(GameHost.DOWN, () -> game.pos()[1] >= 190, 3000));
        assertTrue("warp to map 1", game.walkUntil(GameHost.RIGHT, () -> game.getInt("currentLevel") == 1, 8000));
        assertTrue("autosaved", game.waitFor(() -> (Boolean) game.call("hasSaveData"), 3000));
    }

    /** Talking: the action key on the fisherman runs his script: bubbles, a paged text window, a gift and a quest. */
    @Test
    public void talkingRunsTheScript() throws Exception {
        game = GameHost.newGame();
        boolean[] seen = talkToFisherman();
        assertTrue("speech bubble", seen[0]);
        assertTrue("text window", seen[1]);
        assertEquals("the rod is given", 1, game.count(13));
        assertTrue("quest added", game.waitFor(() -> ((java.util.Vector) game.get("quests")).size() == 1, 5000));
    }

    /** Walks from the start to the fisherman and talks until he gives the rod; whether a bubble and a window showed. */
    private boolean[] talkToFisherman() throws Exception {
        assertTrue(game.walkUntil(GameHost.RIGHT, () -> game.pos()[0] >= 204, 5000));
        game.walk(GameHost.UP, 4000);
        boolean[] seen = new boolean[2];
        // Up to 15 FIRE presses, one per text page, until the rod (item 13) arrives. The bubble
        // and the window are sampled after each press, so one that opens and closes in between is
        // missed.
        for (int i = 0; i < 15 && game.count(13) == 0; i++) {
            game.press(GameHost.FIRE);
            seen[0] |= game.get("speechBubble") != null;
            seen[1] |= game.get("textWindow") != null;
        }
        return seen;
    }

    /** Fishing: with the fisherman's rod, on the south shore, cast, reel in at a bite, and the catch is counted. */
    @Test
    public void fishingCatchesAFish() throws Exception {
        game = GameHost.newGame();
        talkToFisherman();
        assertEquals("rod", 1, game.count(13));
        // Closes any speech left over from the talk so the next FIRE casts instead of turning a
        // page.
        for (int i = 0; i < 10 && game.get("speechBubble") != null; i++) {
            game.press(GameHost.FIRE);
        }
        assertTrue(game.walkUntil(GameHost.LEFT, () -> game.pos()[0] <= 160, 4000));
        game.walk(GameHost.DOWN, 8000);
        // The walk has to end on the shore tile, where the action icon becomes 3, the fishing
        // action.
        assertEquals("fishing action on the shore", 3, game.getInt("actionIcon"));
        // A catch may be either item 7 or item 8, so their sum is checked. Each cast gets 3 s,
        // then FIRE is pressed until the bite's text window opens or fishing ends, and one more
        // FIRE closes it.
        for (int casts = 0; casts < 8 && game.count(7) + game.count(8) == 0; casts++) {
            game.press(GameHost.FIRE);
            Thread.sleep(3000);
            for (int i = 0; i < 40 && game.get("textWindow") == null && (Boolean) game.get("isFishing"); i++) {
                game.press(GameHost.FIRE);
            }
            game.press(GameHost.FIRE);
            Thread.sleep(300);
        }
        assertEquals("a fish is caught", 1, game.count(7) + game.count(8));
    }

    /** Items: picking up the axe, opening the chest and felling the tree raise the counts, with notices. */
    @Test
    public void pickUpOpenChestFellTree() throws Exception {
        game = GameHost.newGame();
        assertTrue(game.walkUntil(GameHost.RIGHT, () -> game.pos()[0] >= 204, 5000));
        game.walk(GameHost.DOWN, 4000);
        game.press(GameHost.FIRE);
        assertEquals("axe picked up", 1, game.count(1));
        assertTrue(game.notice("Axe"));

        assertTrue(game.walkUntil(GameHost.LEFT, () -> game.pos()[0] <= 132, 4000));
        assertTrue(game.walkUntil(GameHost.DOWN, () -> game.pos()[1] >= 298, 4000));
        int[] p = game.walk(GameHost.RIGHT, 4000);
        assertTrue("stopped left of the tree on its row, at " + p[0] + "," + p[1], p[0] < 192 && p[1] < 312);
        // Chops until the target is gone or wood is already in the bag, 600 ms apart to let each
        // swing finish.
        for (int i = 0; i < 20 && game.get("targetSprite") != null && game.count(6) == 0; i++) {
            game.press(GameHost.FIRE);
            Thread.sleep(600);
        }
        // Lets the felled tree's wood land before its sprite is looked up.
        Thread.sleep(1500);
        int[] wood = game.actor(69);
        if (wood != null) {
            // The felled tree's wood flies off: the player walks to it and picks it up.
            game.walkUntil(wood[0] > game.pos()[0] ? GameHost.RIGHT : GameHost.LEFT,
                    () -> Math.abs(game.pos()[0] - wood[0]) <= 18, 3000);
            // 18 px is taken as near enough to pick the wood up.
            for (int i = 0; i < 5 && game.count(6) == 0; i++) {
                game.press(GameHost.FIRE);
                Thread.sleep(300);
            }
        }
        assertEquals("wood from the felled tree", 1, game.count(6));
        assertTrue(game.notice("Wood"));

        assertTrue(game.walkUntil(GameHost.UP, () -> game.pos()[1] <= 204, 5000));
        assertTrue(game.walkUntil(GameHost.RIGHT, () -> game.pos()[0] >= 300, 5000));
        game.walk(GameHost.UP, 5000);
        game.press(GameHost.FIRE);
        assertEquals("chest opened", 1, game.count(31));
    }

    /** In-game menu (left soft key): the items, quests, catalogue and help tabs, and choosing a weapon in the bag. */
    @Test
    public void bagTabsAndUsingAnItem() throws Exception {
        game = GameHost.newGame();
        assertEquals("the stones are the weapon", 16, game.getInt("equippedItem"));
        game.press(GameHost.LEFT_SOFT);
        assertTrue("bag", game.waitState(102, 3000));
        int[][] rows = (int[][]) game.get("bagItems");
        int spear = -1;
        for (int i = 0; i < rows.length; i++) {
            // The last row with item 17 wins, since the loop doesn't break.
            if (rows[i][0] == 17) {
                spear = i;
            }
        }
        assertTrue("spears listed", spear >= 0);
        for (int i = 0; i < spear; i++) {
            game.press(GameHost.DOWN);
        }
        // The cursor starts on row 0, so spear DOWN presses land on the spear row.
        assertEquals(spear, game.getInt("selectedRow"));
        game.press(GameHost.FIRE);
        assertEquals("spears chosen", 17, game.getInt("equippedItem"));
        // Each RIGHT moves one tab along: 1, 2, 3.
        for (int tab = 1; tab < 4; tab++) {
            game.press(GameHost.RIGHT);
            assertEquals(tab, game.getInt("bagTab"));
        }
        game.press(GameHost.RIGHT_SOFT);
        assertTrue("back to play", game.waitState(101, 3000));
    }

    /** Pause menu (right soft key): Resume, Options and Help return to it or to play; main menu after its question. */
    @Test
    public void pauseMenu() throws Exception {
        game = GameHost.newGame();
        game.press(GameHost.RIGHT_SOFT);
        assertTrue("pause menu", game.waitState(31, 3000));
        game.choose(RESUME);
        assertTrue("resumed", game.waitState(101, 3000));
        game.press(GameHost.RIGHT_SOFT);
        assertTrue(game.waitState(31, 3000));
        game.choose(OPTIONS);
        assertTrue("options", game.waitState(25, 3000));
        game.press(GameHost.RIGHT_SOFT);
        assertTrue("back to the pause menu", game.waitState(31, 3000));
        game.choose(HELP);
        assertTrue("help", game.waitState(27, 3000));
        game.press(GameHost.RIGHT_SOFT);
        assertTrue(game.waitState(31, 3000));
        game.choose(MAIN_MENU);
        assertTrue("question", game.waitState(32, 3000));
        // On the question the cursor starts on No, so DOWN then FIRE answers Yes.
        game.press(GameHost.DOWN);
        game.press(GameHost.FIRE);
        assertTrue("main menu", game.waitState(18, 5000));
    }

    /** Day and night: the clock turns night at half its cycle, the dark comes, and day returns. */
    @Test
    public void dayAndNight() throws Exception {
        game = GameHost.newGame();
        assertEquals(false, game.get("isNight"));
        // Just short of the half-cycle turn, so the game's own running clock carries it over into
        // night.
        game.set("dayTime", 299000);
        assertTrue("night", game.waitFor(() -> (Boolean) game.get("isNight"), 3000));
        assertTrue("darkness grows", game.waitFor(() -> game.getInt("darkness") > 0, 3000));
        // Again just short of a turn, this time back to day.
        game.set("dayTime", 599000);
        assertTrue("day", game.waitFor(() -> !(Boolean) game.get("isNight"), 3000));
    }

    /** A hostile character: it hurts the player until he dies, the game-over message shows, and a key wakes him on level 14. */
    @Test
    public void hostileKillsAndPlayerRecovers() throws Exception {
        game = GameHost.newGame();
        assertTrue("warp to map 1", game.walkUntil(GameHost.RIGHT, () -> game.getInt("currentLevel") == 1, 8000));
        Object player = game.get("playerActor");
        // The array is taken once, and the player's health is read from index 6.
        int[] motion = (int[]) GameHost.field(player, "motionData");
        assertTrue("damage", game.walkUntil(GameHost.RIGHT, () -> motion[6] < 100, 15000));
        assertTrue("game over", game.waitState(104, 30000));
        assertTrue("recovery", game.pressUntil(GameHost.FIRE, 101, 10));
        assertTrue("health back", game.waitFor(() -> ((int[]) GameHost.field(game.get("playerActor"), "motionData"))[6] > 0, 10000));
        // 8 * 24 + 12 = 204 and 7 * 24 + 12 = 180: the centre of column 8, row 7. The cutscene has
        // to be over too.
        assertTrue("wakes on level 14 at row 7, column 8", game.waitFor(() -> game.getInt("currentLevel") == 14
                && game.pos()[0] == 8 * 24 + 12 && game.pos()[1] == 7 * 24 + 12 && !(Boolean) game.get("hasCutscene"), 10000));
        assertTrue("and walks on", game.walkUntil(GameHost.LEFT, () -> game.pos()[0] < 8 * 24, 3000));
    }

    /** Two hostiles near the player: he turns to the nearer by |dx| + |dy|, not to one whose offsets cancel. */
    @Test
    public void playerTurnsToTheNearestHostile() throws Exception {
        game = GameHost.newGame();
        // The player stands at row 8, column 6: one boar 2 rows up and 2 columns right, one 3 columns right.
        Object right;
        // Both join in one hold of the loop's lock, so no frame sees the diagonal boar alone.
        synchronized (game.midlet) {
            game.call("addToGroup", game.call("createUnit", 2, 0, 6, 8), 0);
            // Distance by |dx| + |dy|: the diagonal boar is 48 + 48 = 96 px away, the right one 72
            // px. Signed, the diagonal's offsets +48 and -48 add to 0, which would wrongly make it
            // the nearest.
            game.call("addToGroup", right = game.call("createUnit", 2, 0, 8, 9), 0);
        }
        assertTrue(game.waitFor(() -> game.get("enemyActor") != null, 2000));
        assertTrue("the boar 72 px away, not the one 96 px away", game.get("enemyActor") == right);
    }

    /** Save and Continue: the warp autosaves; Continue from the main menu restores the map, position and counts. */
    @Test
    public void continueRestoresTheAutosave() throws Exception {
        game = GameHost.newGame();
        assertTrue("warp to map 1", game.walkUntil(GameHost.RIGHT, () -> game.getInt("currentLevel") == 1, 8000));
        assertTrue("autosaved", game.waitFor(() -> (Boolean) game.call("hasSaveData"), 3000));
        int[] saved = game.pos();
        // Record stores are kept until the next test, so the autosave is there on the next start.
        game.stop();

        game = GameHost.toMainMenu();
        game.choose(FrontEndTest.PLAY);
        // With a save, Play asks Continue or New game (state 19) instead of starting at once.
        assertTrue("continue or new game", game.waitState(19, 3000));
        game.choose(CONTINUE);
        assertTrue("in play", game.waitState(101, 20000));
        assertEquals("map", 1, game.getInt("currentLevel"));
        int[] p = game.pos();
        // Allows up to one 24 px tile of difference from the saved position.
        assertTrue("position " + p[0] + "," + p[1], Math.abs(p[0] - saved[0]) < 24 && Math.abs(p[1] - saved[1]) < 24);
        assertEquals("stones", 10, game.count(16));
        assertEquals("spears", 2, game.count(17));
    }

    /** The ending: the trigger on the second map plays the ending, and a key returns to the main menu. */
    @Test
    public void endingReturnsToMainMenu() throws Exception {
        game = GameHost.newGame();
        assertTrue("warp to map 1", game.walkUntil(GameHost.RIGHT, () -> game.getInt("currentLevel") == 1, 8000));
        // Either condition ends the walk up, since the ending trigger may already fire on the way.
        assertTrue(game.walkUntil(GameHost.UP, () -> game.pos()[1] < 60 || game.state() == 109, 6000));
        assertTrue("ending", game.walkUntil(GameHost.RIGHT, () -> game.state() == 109, 8000));
        // The ending can take many pages, hence up to 30 tries.
        assertTrue("main menu", game.pressUntil(GameHost.FIRE, 18, 30));
    }

    /** The host's pause (pauseApp, hideNotify) stops the game on the pause menu; its resume goes on. */
    @Test
    public void hostPauseAndResume() throws Exception {
        game = GameHost.newGame();
        game.host("pauseApp");
        assertEquals(true, game.get("paused"));
        assertEquals("pause menu", 31, game.state());
        // startApp clears paused but leaves the game on the pause menu, so Resume is still chosen
        // by hand.
        game.host("startApp");
        assertEquals(false, game.get("paused"));
        game.choose(RESUME);
        assertTrue(game.waitState(101, 3000));
        game.hostCanvas("hideNotify");
        assertEquals(true, game.get("paused"));
        game.hostCanvas("showNotify");
        assertTrue(game.waitFor(() -> !(Boolean) game.get("paused"), 2000));
        game.choose(RESUME);
        assertTrue("loop runs again", game.waitState(101, 3000));
    }

    /** Music plays when sound is switched on: the title music, then the map's music in play. */
    @Test
    public void musicPlaysWhenSoundIsOn() throws Exception {
        game = GameHost.start();
        assertTrue(game.waitState(32, 10000));
        // DOWN then FIRE answers Yes to sound, so music starts playing at the title.
        game.press(GameHost.DOWN);
        game.press(GameHost.FIRE);
        assertTrue(game.waitState(14, 20000));
        assertTrue("title music", game.get("currentPlayer") != null);
        assertTrue(game.pressUntil(GameHost.FIRE, 18, 10));
        game.choose(FrontEndTest.PLAY);
        assertTrue(game.waitState(101, 20000));
        assertTrue("music in play", game.waitFor(() -> game.get("currentPlayer") != null, 3000));
    }
}
