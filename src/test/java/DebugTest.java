import org.junit.Test;
public class DebugTest {
    @Test public void dbg() throws Exception {
        GameHost.clearRecordStores();
        GameHost game = GameHost.newGame();
        game.walkUntil(GameHost.RIGHT, () -> game.pos()[0] >= 204, 5000);
        game.walk(GameHost.DOWN, 4000);
        game.press(GameHost.FIRE);
        System.out.println("AXE " + game.count(1));
        game.walkUntil(GameHost.LEFT, () -> game.pos()[0] <= 132, 4000);
        game.walkUntil(GameHost.DOWN, () -> game.pos()[1] >= 300, 4000);
        int[] p = game.walk(GameHost.RIGHT, 4000);
        System.out.println("POS " + p[0] + "," + p[1]);
        for (int i = 0; i < 14; i++) {
            Object pl = game.get("playerActor");
            Object sp = GameHost.field(pl, "sprite");
            System.out.println("i=" + i + " pend=" + game.get("pendingAction") + " target=" + game.get("targetSprite") + " cursor=" + game.get("cursorActor") + " dirty=" + game.get("dirtyFlag") + " idle=" + game.get("idleCounter") + " boss=" + game.get("bossCooldown") + " anim=" + GameHost.field(sp, "anim") + " wood=" + game.count(6) + " facing=" + ((byte[]) GameHost.field(pl, "attributes"))[1]);
            game.press(GameHost.FIRE);
            Thread.sleep(600);
        }
        game.stop();
    }
}
