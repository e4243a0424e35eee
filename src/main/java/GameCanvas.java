import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The one screen of the game: a full-screen Canvas whose thread runs World's loop, and which hands
 * paints, keys and the host's notifies to World. Keys only set input bits, which the loop latches,
 * so they do not wait for the loop's lock (the loop holds it while a loading screen is painted).
 */
public class GameCanvas extends Canvas implements Runnable {

    public GameCanvas() {
        setFullScreenMode(true);
    }

    public void run() {
        // The canvas's thread runs World's loop and ends when runLoop returns.
        World.runLoop();
    }

    protected void paint(Graphics g) {
        World.render(g);
    }

    protected void keyPressed(int keyCode) {
        World.onKeyEvent(keyCode, true);
    }

    protected void keyReleased(int keyCode) {
        World.onKeyEvent(keyCode, false);
    }

    protected void hideNotify() {
        // While World.ignoreNotify is set, the host's hide and show notifies neither pause nor
        // resume the game.
        if (!World.ignoreNotify) {
            World.pause(true);
        }
    }

    protected void showNotify() {
        if (!World.ignoreNotify) {
            World.resume();
        }
    }

    protected void sizeChanged(int w, int h) {
        World.resize(w, h);
    }
}
