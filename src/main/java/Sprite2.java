import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image from resource bytes (PNG), with its MIDP transform variants. Transform t (0..7, the
 * TRANS_ values of javax.microedition.lcdui.game.Sprite) gets its own image, built on first use
 * or in advance: bit t of a constructor mask, or setLayer. A variant whose transform has bit 2
 * set (axis swap) is the base image turned, so its width and height are swapped; getWidth and
 * getHeight give the base image's. World's sprite sets keep one Sprite2 per image slot: bit
 * 24 + t of loadedLayers marks variant t as wanted by a loaded group, imageData is the decoded
 * base image (null until decoded). Everything is drawn from its top-left corner unless an anchor
 * is given.
 */
public class Sprite2 {

    /** The decoded base image, or null. */
    Image imageData;
    /** Bit 24 + t: variant t loaded for World's sprite groups. */
    int loadedLayers;
    /**
     * One cached image per transform 0..7, built by variant().
     */
    private final Image[] variants = new Image[8];

    public Sprite2() {
    }

    public Sprite2(Image image) {
        imageData = image;
    }

    public Sprite2(byte[] data) {
        // Mask 1 builds only variant 0, the untransformed image.
        this(data, 1);
    }

    /** Decodes data and builds variant t for each bit t of transformMask. */
    public Sprite2(byte[] data, int transformMask) {
        if (data != null) {
            imageData = Image.createImage(data, 0, data.length);
        }
        for (int t = 0; t < 8; t++) {
            if ((transformMask & 1 << t) != 0) {
                variant(t);
            }
        }
    }

    /** The strip of src from column x, w wide and h high (clamped to src). */
    public Sprite2(Sprite2 src, int x, int w, int h) {
        Image base = src.imageData;
        if (base != null) {
            // Clamped to the base: 40 wide, x 30, w 16 gives w 10. An x at or past the width
            // leaves w at 0 or less, and imageData stays null.
            w = Math.min(w, base.getWidth() - x);
            h = Math.min(h, base.getHeight());
            if (w > 0 && h > 0) {
                imageData = Image.createImage(base, x, 0, w, h, 0);
            }
        }
    }

    /**
     * Makes variant transform ready and marks it in loadedLayers: data is decoded as the base
     * image when none is decoded yet; otherwise the variant is derived from the decoded image.
     */
    public void setLayer(byte[] data, int transform) {
        // data is used only while nothing is decoded; after that every variant comes from the
        // first decoded image.
        if (data != null && imageData == null) {
            imageData = Image.createImage(data, 0, data.length);
        }
        // The bit is set only if the variant exists, i.e. a base image is decoded; transform 5
        // sets bit 29.
        if (variant(transform) != null) {
            loadedLayers |= 1 << transform + 24;
        }
    }

    public boolean hasLoadedLayers() {
        // Bits 24..31 are the loaded marks of variants 0..7.
        return (loadedLayers & 0xFF000000) != 0;
    }

    public int getWidth() {
        return imageData == null ? 0 : imageData.getWidth();
    }

    public int getHeight() {
        return imageData == null ? 0 : imageData.getHeight();
    }

    public void draw(Graphics g, int x, int y) {
        draw(g, x, y, Graphics.TOP | Graphics.LEFT, 0);
    }

    public void drawTransformed(Graphics g, int x, int y, int transform) {
        draw(g, x, y, Graphics.TOP | Graphics.LEFT, transform);
    }

    /** Draws variant transform with the MIDP image anchor (0 = top left). */
    public void draw(Graphics g, int x, int y, int anchor, int transform) {
        Image image = variant(transform);
        if (image != null) {
            // Anchor 0 is passed on as TOP | LEFT.
            g.drawImage(image, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
        }
    }

    /** Draws the w x h region at (srcX, 0) of the base image with its top-left corner at (x, y). */
    public void drawRegion(Graphics g, int srcX, int w, int h, int x, int y) {
        // MIDP drawRegion throws when the region leaves the image, so srcX, w and h are kept
        // inside it.
        if (imageData == null || srcX < 0) {
            return;
        }
        w = Math.min(w, imageData.getWidth() - srcX);
        h = Math.min(h, imageData.getHeight());
        if (w > 0 && h > 0) {
            g.drawRegion(imageData, srcX, 0, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    private Image variant(int transform) {
        // Only the low 3 bits count: transform 9 draws as 1.
        transform &= 7;
        if (variants[transform] == null && imageData != null) {
            // Variant 0 is the base image itself.
            variants[transform] = transform == 0 ? imageData
                    : Image.createImage(imageData, 0, 0, imageData.getWidth(), imageData.getHeight(), transform);
        }
        return variants[transform];
    }
}
