import java.io.DataInputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class World {

    private static String statusText;
    private static boolean[] slotFlags;
    private static Sprite2 cursorSprite;
    private static Sprite2 arrowSprite;
    private static Sprite2 frameSprite;
    private static int scrollX;
    private static int originX;
    private static int originY;
    private static int areaWidth;
    private static int areaHeight;
    private static int animFrame;
    private static int animCount;
    private static int animDelay;
    public static boolean battleMode;
    private static int[] counters;
    public static Entity activeEntity;
    private static Hashtable menuSelections;
    private static String resourceName;
    public static byte[] dataBytes;
    private static byte stateCode;
    private static int[][] tileGrid;
    private static short[][] contIDs;
    private static boolean[] featureFlags;
    private static boolean nobodyInParty;
    private static boolean saved;
    private static Sprite pageSprite;
    public static int graphicHeight;
    public static int graphicWidth;
    /** Vertical position passed when a menu is opened. */
    private static int menuTop;
    /** Horizontal centre used for centred text. */
    private static int centerX;
    private static Image bufferImage;
    private static boolean partyFrozen;
    private static boolean girlNudeStore;
    private static boolean[] disabledButtons;
    private static int activeIndex;
    private static char[] highScoreText;
    private static char[] obtainText;
    private static char[] noItemError;
    private static char[] keychainText;
    private static char[] featherText;
    private static Entity[] entities;
    /** Set while the sprites of the startup batch are being created. */
    private static boolean spriteLoading;
    /** Menu item labels. */
    private static String[] menuLabels;
    private static short[] mapFrames;
    private static Sprite2[] frames;
    private static byte[] hudIDs;
    private static short[] timeUpID;
    private static boolean[] loadedSets;
    private static short[] entryCounts;
    static byte[][] menuStrings;
    static short[][][] pressIDs;
    static int[][][] timeUpIDs;
    private static short[] partsCounts;
    private static short[][] tuneID;
    static short[][][] timingIDs;
    static int[][][] musicID;
    private static byte[] partsStatuses;
    private static boolean[][] sfxID;
    private static byte[][][] sfxStatuses;
    private static Object[] menuItems;
    private static Sprite2 currentSprite;
    private static String[] discountStrings;
    public static int currentState;
    public static TextRenderer textRenderer;
    private static int nextState;
    private static Sprite2 contentBG;
    private static Sprite2[] miniStates;
    private static int loadProgress;
    /** Total number of loading steps during startup. */
    private static int loadTicksTarget;
    private static boolean buildScreens;
    private static TextRenderer wigText;
    private static Sprite[] buttons;
    private static Sprite2 pageHeader;
    private static Sprite2 contentSprite;
    private static Object[] messageLines;
    private static int dialogType;
    private static int loadPercent;
    private static int tickCounter;
    private static char[] topLineChars;
    private static char[] bottomLineChars;
    private static int dialogLeft;
    private static int dialogTop;
    private static int dialogWidth;
    private static int dialogHeight;
    private static int dialogFlags;
    private static boolean dialogVisible;
    /** Output of the alignment helpers: position, then size. */
    private static int[] location;
    private static int selectedIndex2;
    private static char[][] wrappedText;
    private static int visibleLines;
    private static int scrollRange;
    private static int firstLine;
    private static boolean dialogShown;

    private static void loadResources()
    {
        loadAll(resolveIds(622133507));
        contentBG = new Sprite2(getSpriteBytes(33554902));
        evict(33554902);
        featherText = readString(570360306).toCharArray();
        obtainText = readString(570360156).toCharArray();
        highScoreText = readString(570360325).toCharArray();
        noItemError = readString(570360113).toCharArray();
        keychainText = readString(570360338).toCharArray();
        wigText = textRenderer = new TextRenderer(144116807328858580L);
        if (!isInitialized())
        {
            if (!isInitialized())
            {
                try
                {
                    // Read the offset table and size the per-entry caches.
                    DataInputStream dis = openResource(50332180);
                    evict(50332180);
                    mapFrames = new short[12];
                    for (int i = 0; i < mapFrames.length; i++)
                    {
                        mapFrames[i] = dis.readShort();
                    }
                    frames = new Sprite2[236];
                    timeUpID = new short[403];
                    hudIDs = new byte[403];
                    // Each record is a short followed by a byte, so this read order must match the
                    // resource layout.
                    for (int i2 = 0; i2 < timeUpID.length; i2++)
                    {
                        timeUpID[i2] = dis.readShort();
                        hudIDs[i2] = dis.readByte();
                    }
                    // These 133-entry arrays are parallel and indexed by the same entry number.
                    loadedSets = new boolean[133];
                    entryCounts = new short[133];
                    menuStrings = new byte[133][];
                    pressIDs = new short[133][][];
                    timeUpIDs = new int[133][][];
                    partsCounts = new short[133];
                    tuneID = new short[133][];
                    timingIDs = new short[133][][];
                    musicID = new int[133][][];
                    partsStatuses = new byte[133];
                    sfxID = new boolean[133][];
                    sfxStatuses = new byte[133][][];
                    dis.close();
                }
                catch (Exception e) { }
            }
            activate(115, 0);
            pageSprite = new Sprite(115, 0);
            pageSprite.setAnimation(0, true);
            int[] pressIDs2 = resolveIds(134217737);
            for (int i = 0; i < pressIDs2.length; i++)
            {
                // Sets bits 24 and 25 of every id before preloading; the other bits are kept.
                pressIDs2[i] |= 3 << 24;
            }
            preload(pressIDs2);
        }
    }

    /** Updates the loading progress shown on screen; a negative value keeps the last one. */
    private static void loadSBH(int p)
    {
        // A negative value repeats the last progress.
        if (p >= 0)
        {
            loadProgress = p;
        }
        loadPercent = loadProgress;
        repaintCanvas();
        try
        {
            // A short pause after each repaint request during loading.
            Thread.sleep(5L);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }
    }

    public static void buildScreens()
    {
        // Stays false for the whole build.
        buildScreens = false;
        try
        {
            loadSBH(0);
            int[] resourceTiles = resolveIds(622133508);
            int[] messages = resolveIds(622133504);
            try
            {
                // If any load throws, the later loads and the contIDs sizing are skipped, but the
                // build still continues.
                Catalog.load(421);
                Catalog.load(453);
                Catalog.load(299);
                Catalog.load(268);
                Catalog.load(343);
                // One row per Catalog group, each as long as that group.
                contIDs = new short[Catalog.groups.length][];
                for (int i = 0; i < Catalog.groups.length; i++)
                {
                    contIDs[i] = new short[Catalog.groups[i].length];
                }
            }
            catch (Exception e) { }
            // 48 fixed steps, plus one per primary and secondary id, plus four extra. With 10 and
            // 5 ids this is 67.
            loadTicksTarget = 48 + Catalog.primaryIds.length;
            loadTicksTarget += Catalog.secondaryIds.length;
            int[] extraSteps = { 0, 0, 0, 0 };
            loadTicksTarget += extraSteps.length;
            loadSBH(15);
            loadAll(resourceTiles);
            spriteLoading = true;
            miniStates = new Sprite2[messages.length];
            for (int g = 0; g < messages.length; g++)
            {
                // An id of 0 leaves that miniStates slot null.
                if (messages[g] != 0)
                {
                    miniStates[g] = new Sprite2(getSpriteBytes(messages[g]));
                }
                loadSBH(45);
            }
            spriteLoading = false;
            readString(570360281);
            for (int k = 0; k < Catalog.primaryIds.length; k++)
            {
                loadEntry(Catalog.primaryIds[k]);
            }
            // Every entry is loaded before any is activated.
            for (int k = 0; k < Catalog.secondaryIds.length; k++)
            {
                loadEntry(Catalog.secondaryIds[k]);
            }
            for (int k = 0; k < Catalog.primaryIds.length; k++)
            {
                activate(Catalog.primaryIds[k], 0);
                loadSBH(60);
            }
            for (int k = 0; k < Catalog.secondaryIds.length; k++)
            {
                activate(Catalog.secondaryIds[k], 0);
                loadSBH(75);
            }
            loadSBH(100);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Set even when the build threw, so anything waiting on it always goes on.
        buildScreens = true;
    }

    /**
     * Builds menu text: kind 0 turns the ids in args[0] into item labels,
     * kind 1 turns the two ids in args[5] into a pair of labels.
     */
    private static Object[] tempAmount(int id, int kind, Object[] args)
    {
        if (kind == 0)
        {
            int[] hiddenTable = (int[]) args[1];
            int playerID = hiddenTable[2];
            int[] tableIn = (int[]) args[0];
            String[] newTable = new String[tableIn.length];
            for (int i = 0; i < newTable.length; i++)
            {
                String label = null;
                // Mode -1 takes labels from menuLabels by position; -5 builds three on/off labels
                // from the flags. Any slot left null falls back to the id in tableIn.
                if (playerID == -1)
                {
                    label = menuLabels[i];
                }
                else if (playerID == -5)
                {
                    if (i == 0)
                    {
                        label = readString(570360125) + " " + (nobodyInParty ?
                                                               readString(570360144) : readString(570360302));
                    }
                    else if (i == 1)
                    {
                        label = readString(570360336) + " " + (girlNudeStore ?
                                                               readString(570360144) : readString(570360302));
                    }
                    else if (i == 2)
                    {
                        label = readString(0) + " " + (saved ? readString(570360144) :
                                                       readString(570360302));
                    }
                }
                if (label == null)
                {
                    // A negative id indexes discountStrings with the sign dropped: -3 reads
                    // discountStrings[3].
                    label = (tableIn[i] >= 0) ? readString(tableIn[i]) : discountStrings[-tableIn[i]];
                }
                newTable[i] = label;
            }
            return newTable;
        }
        if (kind == 1)
        {
            Object pair = args[5];
            if (pair == null)
            {
                return null;
            }
            int[] ids = (int[]) pair;
            int first = ids[0];
            int second = ids[1];
            String firstLabel = (first >= 0) ? readString(first) : discountStrings[-first];
            String secondLabel = (second >= 0) ? readString(second) : discountStrings[-second];
            return new String[] { firstLabel, secondLabel };
        }
        return null;
    }

    private static Object[] tempBase(int x, int y, int index, int flags)
    {
        return useHealingItem(0, 1, new Object[]
        {
            new int[] { x, y, index, 0, flags }
        }, menuItems);
    }

    private static void tempAction(int id, int selection)
    {
        int attack = useAttackItem(new boolean[] { true, !partyFrozen, false });
        // The first two ids match the labels tempAmount builds for mode -5, which is passed as the
        // third value below; the 0 entry becomes readString(0) for the third toggle.
        int[] labels = { 570360125, 570360336, 0 };
        menuItems = useHealingItem(0, 0, new Object[]
        {
            labels, new int[] { attack, attack, -5, selection }, null
        }, null);
        int flags;
        if (graphicHeight < 250)
        {
            flags = 408;
        }
        else
        {
            flags = 432;
        }
        // Bit 8 anchors the menu to the bottom, one line height above the screen edge. 408 has it
        // and 432 does not, so screens under 250 px tall get a bottom menu and others open at
        // menuTop.
        tempBase(centerX, (flags & 8) != 0 ? graphicHeight - textRenderer.getLineHeight() : menuTop, 0, flags);
    }

    /**
     * Draw a rectangle filled with a color, inset from the given bounds.
     *
     * @param g  the graphics context
     * @param x  The x-coordinate position of the shape.
     * @param y  The y-coordinate position of the shape.
     * @param width  The width of the shape.
     * @param height  The height of the shape.
     * @param color  the color to use
     */
    private static void drawPanel(Graphics g, int x, int y, int width, int height, int color)
    {
        // Leaves 2 px on the left and right and 1 px at the top and bottom: bounds (0, 0, 100, 20)
        // fill (2, 1, 96, 18).
        clearRectangle(g, color, x + 2, y + 1, width - 2 - 2, height - 1 - 1);
    }

    private static void initDialog(int type)
    {
        dialogType = type;
        dialogVisible = false;
        dialogLeft = 0;
        dialogTop = 0;
        dialogWidth = graphicWidth;
        dialogHeight = graphicHeight;
        dialogFlags = 0;
        contentSprite = null;
        messageLines = null;
        wrappedText = null;
        loadPercent = 0;
        // Clears both title lines.
        setDialogText((String) null, null);
    }

    private static void setDialogText(String dialog, String dialog2)
    {
        topLineChars = (bottomLineChars = null);
        if (dialog != null)
        {
            topLineChars = dialog.toCharArray();
        }
        if (dialog2 != null)
        {
            bottomLineChars = dialog2.toCharArray();
        }
    }

    private static void soundDialog(String text, String title)
    {
        initDialog(2);
        messageLines = new String[]
        {
            text
        };
        setDialogText(title, null);
        layoutDialog();
        // Created once and reused as the scroll arrows for later dialogs.
        if (pageHeader == null)
        {
            pageHeader = new Sprite2(loadResource(33554925), 9);
        }
    }

    private static void setLine(String tableIn)
    {
        initDialog(3);
        setDialogText(tableIn, null);
        layoutDialog();
    }

    private static void eventEnd(Sprite2 textTable)
    {
        initDialog(4);
        contentSprite = textTable;
        layoutDialog();
        // handleInput advances timer 0 by the elapsed time while the dialog stays type 4.
        setTimer(0, 2000);
    }

    private static void layoutDialog()
    {
        String str = null;
        switch (dialogType)
        {
            case 1:
                StringBuffer sb = new StringBuffer(500);
                for (int i = 0; i < messageLines.length; i++)
                {
                    // \013 marks each line as centred for paintDialog.
                    sb.append('\013').append(messageLines[i]).append('\n');
                }
                str = sb.toString();
                break;
            case 2:
                str = (String) messageLines[0];
                break;
            case 3:
                setDialogSize(dialogWidth, dialogHeight);
                break;
            case 4:
                // Type 4 takes the sprite's size; type 3 keeps the current size but still applies
                // the fit alignment.
                setDialogSize(contentSprite.getWidth(), contentSprite.getHeight());
                break;
        }
        if (str != null)
        {
            wrapDialogText(str);
        }
        dialogVisible = true;
    }

    private static void wrapDialogText(String dialog)
    {
        if (dialog != null)
        {
            // Wraps at the current width; the dialog is resized only afterwards.
            int maxVisible = (wrappedText = wigText.wrap(dialog, getInnerWidth()))[1].length;
            // Can be zero when the title lines leave less than one line height inside the frame.
            visibleLines = Math.min(maxVisible, getInnerHeight() / wigText.getLineHeight());
            // This is the number of distinct first-line positions. With 10 wrapped lines and 4
            // visible it is 7, so firstLine runs 0 to 6; a value of 1 means everything fits and no
            // scroll bar is drawn.
            scrollRange = maxVisible - visibleLines + 1;
            firstLine = 0;
            int maxLineWidth = 0;
            if ((dialogFlags & 64) != 0)
            {
                int i = 0;
                do
                {
                    if (i >= wrappedText[3].length)
                    {
                        break;
                    }
                    maxLineWidth = Math.max(wrappedText[3][i], maxLineWidth);
                    i++;
                }
                while (true);
            }
            else
            {
                maxLineWidth = dialogWidth;
            }
            // Adds back the 3 px border on each side and 4 px for the scroll bar, the same amounts
            // getInnerWidth removes. With flag 64 the width shrinks to the widest wrapped line.
            setDialogSize((maxLineWidth + 3 + 3) + 4,
                          (visibleLines * wigText.getLineHeight()) + 3 + 3);
        }
    }

    private static void scrollToLine(int itemIn)
    {
        if (dialogType == 1)
        {
            selectedIndex2 = itemIn;
            // Wraps around both ends: with 5 lines, -1 becomes 4 and 5 becomes 0. The index is
            // compared with wrapped-line positions, so each message is treated as one wrapped
            // line. An empty messageLines makes the modulo throw ArithmeticException.
            selectedIndex2 = ((selectedIndex2 + messageLines.length) % messageLines.length);
            // Shifts the window by the least amount that keeps the selection visible.
            if (selectedIndex2 < firstLine)
            {
                firstLine = selectedIndex2;
            }
            else if (selectedIndex2 >= firstLine + visibleLines)
            {
                firstLine = (selectedIndex2 - visibleLines + 1);
            }
        }
    }

    private static void handleInput(int elapsed)
    {
        if (!dialogVisible)
        {
            return;
        }
        boolean moved = activeIndex != 0;
        boolean up = isInputPending(256);
        boolean down = isInputPending(128);
        // Accumulates time for the 500 ms blink cycle of lines starting with \003.
        tickCounter += elapsed;
        switch (dialogType)
        {
            case 1:
                if (up)
                {
                    scrollToLine(selectedIndex2 - 1);
                    break;
                }
                else if (down)
                {
                    scrollToLine(selectedIndex2 + 1);
                    break;
                }
                break;
            case 2:
            case 5:
                if (up)
                {
                    firstLine = Math.max(0, firstLine - 1);
                }
                else if (down)
                {
                    // Keeps firstLine within 0 to scrollRange - 1.
                    firstLine = Math.min(firstLine + 1, scrollRange - 1);
                }
                if (buttons[0] != null)
                {
                    break;
                }
                break;
            case 4:
                // A key press while button 0 is enabled turns the end dialog into type 6;
                // otherwise its timer keeps running.
                if (disabledButtons[0] || !moved)
                {
                    tickTimer(0, elapsed);
                    break;
                }
                dialogType = 6;
                break;
        }
    }

    private static void paintDialog(Graphics g)
    {
        if (!dialogVisible)
        {
            return;
        }
        // dialogShown is set only by the type 3 branch below, so until a loading bar has been
        // painted once, every paint of a visible dialog just sleeps 85 ms and draws nothing.
        if (!dialogShown)
        {
            try
            {
                Thread.sleep(85L);
            }
            catch (InterruptedException e)
            {
            }
            return;
        }
        int bounds = dialogLeft;
        int bounds2 = dialogTop;
        int width = dialogWidth;
        int height = dialogHeight;
        int y = bounds2;
        int availableHeight = bounds2;
        int lineHeight = wigText.getLineHeight() + 2;
        int availableWidth = width;
        int heightPad = 0;
        if (bottomLineChars != null)
        {
            // The bottom title line sits one line height above the dialog and the top one above
            // that. With dialogTop 100 and line height 14 they draw at 86 and 72, and the frame
            // starts at 69.
            availableHeight = bounds2 - lineHeight;
            availableWidth = Math.max(width, wigText.getWidth(bottomLineChars));
            heightPad = lineHeight;
        }
        if (topLineChars != null)
        {
            y = availableHeight - lineHeight;
            availableWidth = Math.max(availableWidth, wigText.getWidth(topLineChars));
            heightPad += lineHeight;
        }
        int widthPad = availableWidth - width;
        // The frame widens to the widest title line, growing equally on both sides, and is clamped
        // to the screen.
        int frameX = Math.max(0, bounds - widthPad / 2 - 3);
        int frameY = Math.max(0, y - 3);
        int frameWidth = Math.min(graphicWidth, width + widthPad + 3 + 3);
        int drawHeight = Math.min(graphicHeight, height + heightPad + 3 + 3);
        if (dialogType != 3)
        {
            // Type 6 clears its area only when currentSprite is null; type 3 draws no frame at
            // all.
            if (dialogType == 6 && currentSprite == null)
            {
                g.setClip(frameX, frameY, frameWidth, drawHeight);
                fillRect(g, 0);
            }
            else if (dialogType != 6)
            {
                drawPanel(g, frameX, frameY, frameWidth, drawHeight, 1996488704);
                g.setClip(frameX, frameY, frameWidth, drawHeight);
            }
        }
        if (topLineChars != null)
        {
            wigText.drawChars(g, topLineChars, centerX, y);
        }
        if (bottomLineChars != null)
        {
            wigText.drawChars(g, bottomLineChars, centerX, availableHeight);
        }
        switch (dialogType)
        {
            case 1:
            {
                int barX = bounds;
                if ((currentState == 32 && nextState == 7) ||
                        currentState == 4)
                {
                    g.setColor(1458579);
                }
                else
                {
                    g.setColor(6050372);
                }
                if (scrollRange <= 1)
                {
                    // Matches textX += 2 below, so the highlight lines up with the text when no
                    // scroll bar takes space.
                    barX += 2;
                }
                g.fillRect(barX + 3, bounds2 + 3 + ((selectedIndex2 - firstLine) *
                                                    wigText.getLineHeight()), getInnerWidth(), wigText.getLineHeight());
                break;
            }
            case 2:
            case 5:
                break;
            case 3:
                g.setColor(0);
                g.fillRect(bounds, bounds2, width - 1, height - 1);
                g.setColor(15906560);
                g.drawRect(bounds, bounds2, width - 1, height - 1);
                // The inner bar is inset 2 px and scaled by loadPercent: width 200 at 50% fills 96
                // px.
                g.fillRect(bounds + 2, bounds2 + 2, (width * loadPercent / 100) - 4,
                           height - 4);
                dialogShown = true;
                return;
            case 4:
                contentSprite.draw(g, bounds, bounds2);
                if (!disabledButtons[0])
                {
                    int poX = centerX;
                    // The prompt starts at two-thirds of the screen height, e.g. 213 on a 320 px
                    // screen.
                    int poY = (graphicHeight << 1) / 3;
                    drawPanel(g, 0, poY - 10, graphicWidth, textRenderer.getLineHeight() * (featureFlags[2] ? 4 : 3), 1996488704);
                    if (featureFlags[2])
                    {
                        textRenderer.drawString(g, readString(570360283), poX, poY, 1 | 16);
                        poY += textRenderer.getLineHeight() * 3 / 2;
                    }
                    textRenderer.drawString(g, readString(570360292), poX, poY, 1 | 16);
                    setSoftLabels(32);
                }
            // Type 4 falls through to here on purpose, so its prompt is the last thing drawn and
            // the wrapped-text code below never runs for it.
            default:
                return;
        }
        int textX = bounds;
        if (wrappedText != null)
        {
            if ((currentState == 32 && nextState == 7) ||
                    currentState == 4)
            {
                g.setColor(15906560);
                g.drawRect(bounds, bounds2, width - 1, height - 1);
                g.setColor(16777215);
            }
            if (scrollRange > 1)
            {
                int scrollBarHeight = getInnerHeight();
                int scrollWidth = 3;
                // The handle is at least 10 px, and its travel is spread over firstLine 0 to
                // scrollRange - 1. With inner height 60 and scrollRange 7 the handle is 10 px, and
                // firstLine 3 puts it 25 px down.
                int scrollHandleHeight = Math.max(10, scrollBarHeight / scrollRange);
                int scrollOffsetY = scrollBarHeight - scrollHandleHeight;
                g.fillRect(bounds + width - 3 - 4 + 1, bounds2 + 3 +
                           (scrollOffsetY * 100 * firstLine) / (scrollRange - 1) / 100,
                           scrollWidth, scrollHandleHeight);
            }
            else
            {
                textX += 2;
            }
            int wrappedY = bounds2 + 3;
            for (int i = firstLine; i < firstLine + visibleLines; i++)
            {
                boolean drawCursor = true;
                int anchor = 20;
                int start = 0;
                int startX = textX + 3;
                char[] chars = wrappedText[0];
                char[] lineStarts = wrappedText[1];
                char[] lineLengths = wrappedText[2];
                // Leading control characters: \003 blinks the line, \013 centres it, \f aligns it right.
                do
                {
                    boolean break2 = false;
                    switch (chars[lineStarts[i] + start])
                    {
                        case '\003':
                            drawCursor = (tickCounter % 500) < 250;
                            break;
                        case '\013':
                            anchor = 1 | 16;
                            // Centres within the frame with an odd-width correction: width 101
                            // gives textX + 48.
                            startX = textX + width / 2 - 2 * (width % 2);
                            break;
                        case '\f':
                            anchor = 8 | 16;
                            // Right alignment anchors at the inner right edge.
                            startX += getInnerWidth();
                            break;
                        default:
                            break2 = true;
                            break;
                    }
                    if (break2)
                    {
                        break;
                    }
                    start++;
                }
                while (true);
                if (drawCursor)
                {
                    wigText.drawClipped(g, chars, lineStarts[i] + start,
                                        lineLengths[i] - start,
                                        startX, wrappedY, textX, bounds2, width, height, anchor);
                }
                wrappedY += wigText.getLineHeight();
            }
            if (scrollRange > 1)
            {
                // Arrows show only when more lines lie above or below.
                if (firstLine > 0)
                {
                    pageHeader.draw(g, textX + width - 4 - 10, bounds2 - 1);
                }
                if (firstLine < scrollRange - 1)
                {
                    pageHeader.drawTransformed(g, textX + width - 4 - 10, bounds2 + height - 5, 3);
                }
            }
        }
    }

    /**
     * Return the width of the interior area of the dialog.
     *
     * @return  the width of the interior area of the dialog
     */
    private static int getInnerWidth()
    {
        // Removes a 3 px border on each side plus 4 px for the scroll bar: width 200 gives 190.
        return (dialogWidth - 3 - 3) - 4;
    }

    /**
     * Return the height of the interior area of the dialog.
     *
     * @return  the height of the interior area of the dialog
     */
    private static int getInnerHeight()
    {
        // Each title line also takes its line height plus 2: height 200, line height 12 and both
        // titles give 166.
        int height = (dialogHeight - 3 - 3);
        int linesHeight = wigText.getLineHeight() + 2;
        if (topLineChars != null)
        {
            height -= linesHeight;
        }
        if (bottomLineChars != null)
        {
            height -= linesHeight;
        }
        return height;
    }

    private static void setDialogBounds(int px, int py, int pw, int ph, int flags)
    {
        dialogLeft = px;
        dialogTop = py;
        dialogWidth = pw;
        dialogHeight = ph;
        dialogFlags = flags;
        // Bits 16, 2, 256 and 64 steer the horizontal axis (centre, right, stretch, fit), and 32,
        // 8, 512 and 128 steer the vertical one. location must hold two ints.
        alignSpan(dialogLeft, dialogWidth, graphicWidth, (dialogFlags & 16)
                  != 0, (dialogFlags & 2) != 0, (dialogFlags & 256)
                  != 0, (dialogFlags & 64) != 0);
        dialogLeft = location[0];
        dialogWidth = location[1];
        alignSpan(dialogTop, dialogHeight, graphicHeight, (dialogFlags & 32)
                  != 0, (dialogFlags & 8) != 0, (dialogFlags & 512)
                  != 0, (dialogFlags & 128) != 0);
        dialogTop = location[0];
        dialogHeight = location[1];
        layoutDialog();
    }

    private static void setDialogSize(int key, int loc)
    {
        alignFixed(dialogLeft, dialogWidth, key, (dialogFlags & 16)
                   != 0, (dialogFlags & 2) != 0, (dialogFlags & 64)
                   != 0);
        dialogLeft = location[0];
        dialogWidth = location[1];
        alignFixed(dialogTop, dialogHeight, loc, (dialogFlags & 32)
                   != 0, (dialogFlags & 8) != 0, (dialogFlags & 128)
                   != 0);
        dialogTop = location[0];
        dialogHeight = location[1];
        // Clearing the flags makes the alignment apply once; a later call keeps the size as it
        // stands.
        dialogFlags = 0;
    }

    /**
     * Writes a position and size for one axis into location. The given position is the anchor: the
     * centre when loc is set, the far edge when right is set, else the near edge. With stretch or
     * fit, the size becomes the whole extent, the anchor, or the rest after it. Centred at 120 on
     * a 240 screen gives 0 and 240; left at 10 gives 10 and 230.
     */
    private static void alignSpan(int isMedicine, int item, int menu, boolean loc, boolean right, boolean book, boolean text)
    {
        int npmonster = item;
        if (book || text)
        {
            if (loc)
            {
                npmonster = menu;
            }
            else if (right)
            {
                npmonster = isMedicine;
            }
            else
            {
                npmonster = menu - isMedicine;
            }
        }
        if (loc)
        {
            isMedicine -= (npmonster / 2);
        }
        else if (right)
        {
            isMedicine -= npmonster;
        }
        location[0] = isMedicine;
        location[1] = npmonster;
    }

    /**
     * Acts only when the fit flag is set. The size becomes fBox, and the position moves by half
     * the difference when centred, or is replaced by fList - fBox when right-aligned. Position 20,
     * size 200 and content 150 with centring give 45 and 150.
     */
    private static void alignFixed(int item, int fList, int fBox, boolean bFList, boolean dialog, boolean dialog2)
    {
        if (dialog2)
        {
            if (bFList)
            {
                item += (fList - fBox) / 2;
            }
            else if (dialog)
            {
                item = (fList - fBox);
            }
            fList = fBox;
        }
        location[0] = item;
        location[1] = fList;
    }
}
