import javax.microedition.lcdui.Graphics;

/**
 * An animation playing over one of World's sprite sets (World.loadSet / loadGroup fill the
 * tables; set = the id given to the constructor):
 * <ul>
 * <li>frame f: parts animationFrames[set][f][j] (part index 0..402), each drawn at offset
 * animationTimings[set][f][j] = x &lt;&lt; 16 | y (both signed 16-bit) from the anchor point, with
 * its top-left corner there; the part's image is World.getPartImage(part, false) in transform
 * World.getSpriteFlags(part);</li>
 * <li>animation a: frames clipData[set][a][k], each shown clipTimings[set][a][k] ms; a time of 0
 * or less holds that frame for good (Integer.MAX_VALUE in frameTimes).</li>
 * </ul>
 * The anchor point is (drawX + x, drawY + y) for draw(g, x, y). A looping animation wraps to its
 * first frame; a one-shot one stops on its last frame and is then finished.
 */
public class Sprite {

    /** Filled by reset(): left, top, right, bottom (at drawX/drawY), width, height. */
    static final int[] bounds = new int[6];
    /** The frame times (ms) of the animation that a Sprite last started or restarted. */
    static int[] frameTimes = new int[0];

    /** The set id. */
    public int id;
    /** The current animation. */
    public int anim;
    /** Position of the anchor point, added to draw's x and y. */
    public int drawX;
    public int drawY;
    private boolean loop;
    private boolean finished;
    private int frame;
    private int time;

    /** A sprite of set; group is the set's image group, which World loads (only group 0 is used). */
    public Sprite(int set, int group) {
        id = set;
        // A new sprite loops; setAnim(int) keeps whatever mode was set last.
        loop = true;
    }

    public void setAnim(int anim, boolean loop) {
        this.anim = anim;
        this.loop = loop;
        restart();
    }

    /** Starts anim, keeping the loop mode. */
    public void setAnim(int anim) {
        setAnim(anim, loop);
    }

    /** Starts the current animation again from its first frame. */
    public void restart() {
        frame = 0;
        time = 0;
        finished = false;
        int n = getFrameCount();
        // frameTimes is static and shared: each restart replaces it with this sprite's times, so
        // it belongs to whichever sprite restarted last.
        int[] times = new int[n];
        for (int k = 0; k < n; k++) {
            times[k] = frameTime(k);
        }
        frameTimes = times;
    }

    /** Keeps the animation playing: a finished one starts again, a running one goes on. */
    public void play() {
        // A running animation is left alone, so calling this every frame does not rewind it.
        if (finished) {
            restart();
        }
    }

    /** True when the set's tables are loaded and the current animation has frames. */
    public boolean isReady() {
        short[][][] clips = World.clipData;
        return clips != null && id >= 0 && id < clips.length && clips[id] != null && World.animationFrames[id] != null
                && anim >= 0 && anim < clips[id].length && clips[id][anim] != null && clips[id][anim].length > 0;
    }

    /** A one-shot animation that has played its last frame (or cannot play). */
    public boolean isFinished() {
        return !loop && (finished || !isReady());
    }

    /** Nothing to draw: not ready, or the current frame has no parts. */
    public boolean isHidden() {
        return !isReady() || parts() == null || parts().length == 0;
    }

    public int getFrameCount() {
        return isReady() ? World.clipData[id][anim].length : 0;
    }

    /** The index of the current frame within the animation. */
    public int getFrame() {
        return frame;
    }

    public void setFrame(int frame) {
        int n = getFrameCount();
        // Clamped to the animation: frame 9 of 6 frames gives 5; an animation with no frames gives
        // 0.
        this.frame = n == 0 ? 0 : Math.max(0, Math.min(frame, n - 1));
        time = 0;
        finished = false;
    }

    /** Moves the animation on by elapsed ms. */
    public void update(int elapsed) {
        int n = getFrameCount();
        if (n == 0 || finished) {
            return;
        }
        // anim is public and can change without a restart, leaving frame past the new animation's
        // end.
        if (frame >= n) {
            frame = 0;
        }
        time += elapsed;
        int duration;
        // One large elapsed can pass several frames, e.g. 250 ms frames from frame 1 with
        // update(500) end on frame 3. A held frame (MAX_VALUE) stops the loop.
        while ((duration = frameTime(frame)) != Integer.MAX_VALUE && time >= duration) {
            time -= duration;
            if (frame + 1 < n) {
                frame++;
            } else if (loop) {
                frame = 0;
            } else {
                finished = true;
                time = 0;
                return;
            }
        }
        // A held frame never moves on, so its time is dropped and cannot grow without bound.
        if (duration == Integer.MAX_VALUE) {
            time = 0;
        }
    }

    /** Draws the current frame with its anchor point at (drawX + x, drawY + y). */
    public void draw(Graphics g, int x, int y) {
        short[] parts = parts();
        if (parts == null) {
            return;
        }
        // Offsets are indexed by the frame id, not the frame's position in the animation; parts()
        // has checked that the id is in range.
        int[] offsets = World.animationTimings[id][currentFrame()];
        x += drawX;
        y += drawY;
        for (int j = 0; j < parts.length; j++) {
            Sprite2 image = World.getPartImage(parts[j], false);
            if (image != null) {
                // x is the high half with an arithmetic shift and y the low half cast to short, so
                // both keep their sign: 0xFFFE0003 gives x -2, y 3.
                image.drawTransformed(g, x + (offsets[j] >> 16), y + (short) offsets[j], World.getSpriteFlags(parts[j]));
            }
        }
    }

    /** Fills bounds with the current frame's extent around (drawX, drawY). */
    public void reset() {
        int left = 0, top = 0, right = 0, bottom = 0;
        short[] parts = parts();
        if (parts != null && parts.length > 0) {
            int[] offsets = World.animationTimings[id][currentFrame()];
            // The first part sets every edge. With no parts all edges stay 0, and bounds is the
            // anchor point with size 0.
            left = top = Integer.MAX_VALUE;
            right = bottom = Integer.MIN_VALUE;
            for (int j = 0; j < parts.length; j++) {
                Sprite2 image = World.getPartImage(parts[j], false);
                int w = 0, h = 0;
                if (image != null) {
                    // Transform bit 2 turns the part a quarter, so its width and height swap on
                    // screen.
                    boolean swap = (World.getSpriteFlags(parts[j]) & 4) != 0;
                    w = swap ? image.getHeight() : image.getWidth();
                    h = swap ? image.getWidth() : image.getHeight();
                }
                int px = offsets[j] >> 16;
                int py = (short) offsets[j];
                left = Math.min(left, px);
                top = Math.min(top, py);
                right = Math.max(right, px + w);
                bottom = Math.max(bottom, py + h);
            }
        }
        bounds[0] = drawX + left;
        bounds[1] = drawY + top;
        bounds[2] = drawX + right;
        bounds[3] = drawY + bottom;
        bounds[4] = right - left;
        bounds[5] = bottom - top;
    }

    private int frameTime(int k) {
        int t = World.clipTimings[id][anim][k];
        // A time of 0 or less becomes MAX_VALUE, which update reads as hold this frame for good.
        return t <= 0 ? Integer.MAX_VALUE : t;
    }

    private int currentFrame() {
        return World.clipData[id][anim][frame];
    }

    /** The parts of the current frame, or null when there is no valid frame. */
    private short[] parts() {
        // frame may be past the end when anim was changed directly.
        if (!isReady() || frame >= World.clipData[id][anim].length) {
            return null;
        }
        int f = currentFrame();
        short[][] frames = World.animationFrames[id];
        return f >= 0 && f < frames.length && World.animationTimings[id] != null ? frames[f] : null;
    }
}
