import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bitmap font. new TextRenderer(ids) packs the image resource id in the high 32 bits and the
 * metrics resource id in the low 32; both are read with World.loadResource. An image id of -1
 * (e.g. -65536L), or a missing or unusable image or metrics, gives the boot font: the MIDP
 * system font, drawn in white.
 * <p>
 * Metrics (big-endian): u16 first char code, u16 char count, u8 cell width, u8 cell height,
 * u8 columns, then one u8 advance width per char. Char first + i is glyph i of the image, a
 * grid of cells: cell i is at ((i % columns) * cell width, (i / columns) * cell height); its
 * left advance-width pixels (at most the cell width) are drawn in the image's own colours. The
 * line height is the cell height. Chars below 32 (layout codes such as \n, \003, \013, \f) are
 * not drawn and have no width; other chars outside the font draw as '?' if the font has one,
 * else as nothing.
 */
public class TextRenderer {

    private Image image;
    private int first, count, cellWidth, cellHeight, columns;
    private byte[] widths;
    private Font font;

    public TextRenderer(long ids) {
        // The arithmetic shift keeps the sign of the high half, so -65536L gives -1; (int) ids is
        // the low half, the metrics id.
        int imageId = (int) (ids >> 32);
        if (imageId != -1) {
            try {
                load(World.loadResource(imageId), World.loadResource((int) ids));
            } catch (RuntimeException e) {
                image = null;
            }
        }
        if (image == null) {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
    }

    private void load(byte[] imageBytes, byte[] m) {
        if (imageBytes == null || m == null || m.length < 7) {
            return;
        }
        first = (m[0] & 0xFF) << 8 | m[1] & 0xFF;
        // count is limited to the widths actually present: 10 metrics bytes declaring 95 chars
        // give count 3.
        count = Math.min((m[2] & 0xFF) << 8 | m[3] & 0xFF, m.length - 7);
        cellWidth = m[4] & 0xFF;
        cellHeight = m[5] & 0xFF;
        columns = m[6] & 0xFF;
        widths = new byte[count];
        System.arraycopy(m, 7, widths, 0, count);
        Image img = Image.createImage(imageBytes, 0, imageBytes.length);
        // Rows round up: 95 chars in 16 columns need 6 rows.
        int rows = columns == 0 ? 0 : (count + columns - 1) / columns;
        // The image must hold every cell, or drawRegion would throw for a glyph outside it. Fewer
        // chars than columns fill only count cells of the first row. Zero columns or cell height
        // keep the boot font.
        if (columns > 0 && cellHeight > 0 && img.getWidth() >= Math.min(count, columns) * cellWidth
                && img.getHeight() >= rows * cellHeight) {
            image = img;
        }
    }

    public int getLineHeight() {
        // font is set exactly when image is null.
        return image == null ? font.getHeight() : cellHeight;
    }

    public int stringWidth(String s) {
        return s == null ? 0 : getWidth(s.toCharArray());
    }

    public int getWidth(char[] chars) {
        return width(chars, 0, chars.length);
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        if (s != null) {
            char[] chars = s.toCharArray();
            draw(g, chars, 0, chars.length, x, y, anchor);
        }
    }

    /** Draws chars centred on x, with their top at y. */
    public void drawChars(Graphics g, char[] chars, int x, int y) {
        draw(g, chars, 0, chars.length, x, y, Graphics.HCENTER | Graphics.TOP);
    }

    /** Draws len chars from start at (x, y) by anchor, within the clip rectangle (cx, cy, cw, ch). */
    public void drawClipped(Graphics g, char[] chars, int start, int len, int x, int y, int cx, int cy, int cw, int ch, int anchor) {
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        g.clipRect(cx, cy, cw, ch);
        draw(g, chars, start, len, x, y, anchor);
        // clipRect only narrows the clip, so the caller's clip is put back afterwards.
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Breaks s into lines at most width wide: at spaces (which are dropped), at '\n', and inside
     * words that alone are too wide. Returns {chars of s, line starts, line lengths, line
     * widths}; an empty or null s has no lines, and a final '\n' starts no line.
     */
    public char[][] wrap(String s, int width) {
        char[] chars = s == null ? new char[0] : s.toCharArray();
        int n = chars.length;
        // Every line takes at least one char, so n + 1 slots always suffice.
        char[] starts = new char[n + 1], lengths = new char[n + 1], widths = new char[n + 1];
        int lines = 0;
        int pos = 0;
        while (pos < n) {
            int start = pos, end = pos, w = 0, lastSpace = -1;
            while (end < n && chars[end] != '\n') {
                int cw = charWidth(chars[end]);
                if (chars[end] == ' ') {
                    lastSpace = end;
                } else if (w + cw > width && end > start) {
                    break;
                }
                w += cw;
                end++;
            }
            int next;
            if (end >= n || chars[end] == '\n') {
                // Skips the '\n'. At the end of the text next is n + 1, which ends the loop.
                next = end + 1;
            } else if (lastSpace > start) {
                end = lastSpace;
                next = lastSpace + 1;
            } else {
                // No space to break at: the char that overflowed starts the next line.
                next = end;
            }
            starts[lines] = (char) start;
            lengths[lines] = (char) (end - start);
            widths[lines] = (char) width(chars, start, end - start);
            lines++;
            pos = next;
        }
        return new char[][] {chars, copy(starts, lines), copy(lengths, lines), copy(widths, lines)};
    }

    private static char[] copy(char[] a, int n) {
        char[] b = new char[n];
        System.arraycopy(a, 0, b, 0, n);
        return b;
    }

    private void draw(Graphics g, char[] chars, int start, int len, int x, int y, int anchor) {
        int w = width(chars, start, len);
        int h = getLineHeight();
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            // BASELINE is placed like BOTTOM: one line height up.
            y -= h;
        }
        if (image == null) {
            // The caller's colour and font are saved here and put back below.
            int color = g.getColor();
            Font old = g.getFont();
            g.setColor(0xFFFFFF);
            g.setFont(font);
            for (int i = start; i < start + len; i++) {
                char c = chars[i];
                if (c >= ' ') {
                    g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
                    x += font.charWidth(c);
                }
            }
            g.setColor(color);
            g.setFont(old);
            return;
        }
        for (int i = start; i < start + len; i++) {
            int glyph = glyph(chars[i]);
            if (glyph >= 0) {
                // The drawn width is clipped to the cell, but the pen still moves by the full
                // advance width.
                int gw = Math.min(widths[glyph] & 0xFF, cellWidth);
                if (gw > 0) {
                    g.drawRegion(image, glyph % columns * cellWidth, glyph / columns * cellHeight, gw, cellHeight, 0, x, y,
                            Graphics.TOP | Graphics.LEFT);
                }
                x += widths[glyph] & 0xFF;
            }
        }
    }

    private int width(char[] chars, int start, int len) {
        int w = 0;
        for (int i = start; i < start + len; i++) {
            w += charWidth(chars[i]);
        }
        return w;
    }

    private int charWidth(char c) {
        if (c < ' ') {
            return 0;
        }
        if (image == null) {
            return font.charWidth(c);
        }
        int glyph = glyph(c);
        return glyph < 0 ? 0 : widths[glyph] & 0xFF;
    }

    /** The glyph index of c, the one of '?' for a char outside the font, or -1. */
    private int glyph(char c) {
        if (c < ' ') {
            return -1;
        }
        int i = c - first;
        if (i < 0 || i >= count) {
            // A char outside the font falls back to '?'; if '?' is outside too, the result is -1
            // and the char draws as nothing.
            i = '?' - first;
        }
        return i >= 0 && i < count ? i : -1;
    }
}
