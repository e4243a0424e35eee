import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The one screen of the game: a full-screen Canvas whose thread runs World's loop, and which hands
 * paints, keys and the host's notifies to World.
 */
public class GameCanvas extends Canvas implements Runnable {

    public GameCanvas() {
        setFullScreenMode(true);
    }

    public void run() {
        World.runLoop();
    }

    protected void paint(Graphics g) {
        World.render(g);
    }

    protected void keyPressed(int keyCode) {
        synchronized (World.midlet) {
            World.onKeyEvent(keyCode, true);
        }
    }

    protected void keyReleased(int keyCode) {
        synchronized (World.midlet) {
            World.onKeyEvent(keyCode, false);
        }
    }

    protected void hideNotify() {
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
