import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: its first start hands itself to World, shows World's canvas and sets the loop going;
 * later starts resume it, the host's pause pauses it, and its destroy ends the loop.
 */
public class GameMIDletSTRANDED2 extends MIDlet {

    private boolean started;

    /** An app property of the JAD or manifest, or def where it is not set. */
    public String getProperty(String key, String def) {
        String value = getAppProperty(key);
        return (value == null) ? def : value;
    }

    protected void startApp() {
        // startApp runs again after every pause, so only the first call hands the MIDlet to World
        // and sets the canvas; later calls only resume.
        if (!started) {
            started = true;
            World.midlet = this;
            GameCanvas canvas = World.initCanvas();
            World.display.setCurrent(canvas);
        }
        World.resume();
    }

    protected void pauseApp() {
        World.pause(true);
    }

    protected void destroyApp(boolean unconditional) {
        World.pause(true);
        World.gameThread = null;
    }
}
