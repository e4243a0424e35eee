import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static screen state machine: states below 100 are intro and menu screens set up in
 * runStateMachine and ticked in updateState, 100 and up go to handleCommand, and a back stack
 * records previous screens.
 */
public final class World
{
    private static final int ACTION_BACK = 1;
    private final static int F_DEMO = 2;

    private static int nextState3;
    private static int blockSize;
    private static int blockOffset;
    private static String levelName;
    private static int lastKey2 = -1;
    private static boolean flagA;
    private static boolean[] keyStates;
    private static boolean hasData;
    private static Sprite2 gameLayer;
    private static Sprite2 backgroundLayer;
    private static Sprite2 cursorSelect;
    private static Sprite2 barCap;
    private static int last_layer_index = -1;
    private static int numSprites;
    private static int layerX;
    private static int levelHeight;
    private static int parallaxFactor;
    private static int oldPlayerHash = "old_player".hashCode();
    private static int remainingMoves;
    private static int levelProgress;
    private static int hintTimer;
    private static int fadeStep;
    private static int[] blockIndex;
    private static int[] spriteFlags;
    private static int[] tileFlags;
    public static boolean drawingFlag;
    private static MapObject activeLayer;
    private static Hashtable cache;
    public static byte[] tileMap;
    public static byte alphaLevel;
    private static byte phaseCode;
    private static Sprite2 endSprite;
    private static Sprite2 lastSprite;
    private static Sprite camera;
    private static boolean[] flags;
    private static boolean demoNoticeDone1;
    private static boolean inRecordWrite1;
    private static GameCanvas canvas;
    public static int screenHeight;
    public static int screenWidth;
    private static int anchorY;
    private static int anchorX;
    private static String confirmedText;
    private static String demoUrl;
    private static String infoFormat;
    private static String gameOverText;
    private static String demoStatusFormat;
    private static String demoNotice;
    private static int defaultSlot;
    private static int activeSlot;
    private static int remainingMillis;
    private static String creditsText;
    private static boolean cheatsEnabled;
    private static String menuLabel;
    private static boolean dirty;
    private static long demoElapsed;
    private static long demoStartTime;
    private static int nextState2;
    private static boolean pointerHeld;
    private static boolean unused2;
    private static int activeIndex;
    public static int activeInputs;
    private static MapObject[] actors;
    private static int loadIndex;
    private static String[] archiveNames;
    private static String[] itemDescriptions;
    private static int[] archiveIds;
    private static int[] aliasTable;
    private static int currentArchiveIndex;
    static byte[][] stringTable;
    private static Object[] currentLayout;
    private static Sprite2 currentSprite;
    private static byte lastKey;
    private static String[] demoMenuTexts;
    public static int currentState;
    public static TextRenderer textRenderer;
    private static boolean confirmed;
    private static int nextState;
    private static int altNextState;
    private static int subSelect;
    private static String noticeText;
    private static String pendingText;
    private static int[] stateStack;
    private static int stackTop;
    private static int sceneX;
    private static int sceneY;
    private static int centerOffset;
    private static int bounceRange;
    private static int progress;
    private static int baseX;
    private static int baseY;
    private static Sprite2 backdrop;
    private static Sprite2 displaySprite;
    private static Sprite2[] frames;
    private static int loadedItems;
    private static int totalItems;
    private static int frameIndex;
    private static boolean loadComplete;
    private static boolean redrawPending;
    private static TextRenderer rootBar;
    private static Sprite2 overlay;
    private static int dialogType;
    private static int loadPercent;
    private static boolean dialogVisible;
    private static boolean dialogShown;

    private static void runStateMachine(int newState)
    {
        // The body runs again only while the resolved state is still ACTION_BACK; a normal pop
        // leaves the loop after one pass.
        do
        {
            if (flagA) {
                freeMemory();
            }

            // The exit switch below looks at currentState, which still holds the state being left,
            // because currentState is only assigned after the loop.
            int can_exit = 0;
            switch (currentState) {
                case 25:
                    // Leaving state 25 stores the options that screen changed.
                    saveState();
                    break;
                case 32:
                    // Leaving a confirmation clears its text and resets the targets, so the next
                    // confirmation starts from 0 and ACTION_BACK.
                    demoMenuTexts[0] = null;
                    nextState = 0;
                    altNextState = 1;
                    break;
                default:
                    break;
            }

            int softKeys = 0;
            switch (newState) {
                case ACTION_BACK:
                    {
                        // pop state
                        int top = stateStack[--stackTop];
                        // Each stack entry packs the state into the low 16 bits and the selected
                        // menu item above them, e.g. state 18 with item 3 is 18 | 3 << 16 =
                        // 196626, which pops back to 18 and 3.
                        newState = top & 0xffff;
                        // The restored item index is passed to the new layout as its fourth int,
                        // so the screen reopens on the item that was chosen; fresh screens get 0,
                        // the first item.
                        can_exit = top >>> 16;
                        // States of 100 and up are game states, so a popped game state drops the
                        // menu sprite.
                        if (newState >= 100) {
                            currentSprite = null;
                        }
                        break;
                    }
                case 6:
                    nextState = 7;
                    altNextState = 8;
                    demoMenuTexts[0] = readString(570360108);
                    newState = 32;
                    break;
                case 14:
                    // blank flash
                    if (frames != null && frameIndex < frames.length) {
                        // Each pass renders the next frame, or a black screen when the frame is
                        // null, into a new full-screen image with the sprite anchored top-centre
                        // 12 px down (17 is HCENTER | TOP).
                        Sprite2 s = new Sprite2(loadResource(587137515));
                        Image tmp = Image.createImage(screenWidth, screenHeight);
                        Graphics g = tmp.getGraphics();
                        if (frames[frameIndex] != null) {
                            frames[frameIndex].draw(g, 0, 0);
                        } else {
                            g.setColor(0);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                        }
                        s.drawAnchored(g, screenWidth >> 1, 12, 17);
                        displaySprite = currentSprite = new Sprite2(tmp);
                        frameIndex++;
                    } else {
                        frames = null;
                        frameIndex = 0;
                        displaySprite = null;
                        newState = 18;
                    }
                    break;
                case 34:
                    pendingText = demoUrl;
                    demoMenuTexts[0] = gameOverText;
                    nextState = 38;
                    // subSelect is set to 1, which equals ACTION_BACK, so cancelling this
                    // confirmation pops the stack.
                    altNextState = subSelect;
                    newState = 32;
                    break;
                case 36: // credits
                    pendingText = creditsText;
                    demoMenuTexts[0] = readString(570360313);
                    nextState = 38;
                    newState = 32;
                    break;
                default:
                    break;
            }

            // Entering the game clears the back stack, so back cannot return to menus from inside
            // it.
            if (newState >= 100) {
                stackTop = 0;
                handleCommand(newState);
            } else {
                int screenType;
                // 408 has bit 8 set and 432 does not, so on screens under 250 px the label row is
                // docked at the bottom (screenHeight minus one text line) and on taller ones at
                // anchorY.
                if (screenHeight < 250) {
                    screenType = 408;
                } else {
                    screenType = 432;
                }

                switch (newState) {
                    case 4:
                        currentLayout = processState(0, 0, new Object[]{
                                            archiveIds,
                                            new int[]{maskForCount(archiveIds.length),
                                                      maskForCount(archiveIds.length),
                                                      -1,
                                                      can_exit},
                                            null},
                                            null);
                        buildLabelArgs(anchorX, anchorY, 0, 240);
                        softKeys = 1;
                        break;
                    case 9:
                        {
                            dialogVisible = false;
                            int height = backdrop.getHeight();
                            frames = new Sprite2[3];
                            frames[0] = new Sprite2(backdrop, 0, 29, height);
                            frames[1] = new Sprite2(backdrop, 0, 39, height);
                            frames[2] = backdrop;
                            progress = 0;
                            // The addition binds before the shift, so this is half of screen width
                            // plus logo width, e.g. (240 + 100) >> 1 = 170, the distance the logo
                            // travels.
                            centerOffset = screenWidth + backdrop.getWidth() >> 1;
                            // bounceRange is the gap above the logo when it is vertically centred,
                            // so the bounce never lifts it off the screen.
                            bounceRange = (screenHeight - height) / 2;
                            baseX = (screenWidth - backdrop.getWidth()) / 2;
                            baseY = bounceRange;
                            playSound(184549735, false);
                            break;
                        }
                    case 10:
                        progress = 0;
                        sceneX = baseX;
                        sceneY = baseY;
                        advanceIntro();
                        break;
                    case 11:
                        displaySprite = backdrop;
                        startTimer(1, 800);
                        break;
                    case 12:
                        showMessage(readString(570360290));
                        // The dialog sits one text line plus 10 px below the logo.
                        placeDialog(anchorX, baseY + backdrop.getHeight() + textRenderer.getHeight() + 10, backdrop.getWidth(), 10, 16);
                        redrawPending = true;
                        break;
                    case 13:
                        progress = 0;
                        dialogVisible = false;
                        startTimer(1, 1000);
                        stopSound();
                        playSound(184549817, false);
                        break;
                    case 14:
                        if (displaySprite != null) {
                            showImage(displaySprite);
                            placeDialog(anchorX, anchorY, 0, 0, 240);
                        }
                        break;
                    case 18:
                        {
                            int itemMask = packFlags(new boolean[]{true,
                                                          flags[F_DEMO],
                                                          flags[0],
                                                          false,
                                                          true,
                                                          true,
                                                          true,
                                                          flags[1],
                                                          true});
                            if (flags[F_DEMO])
                            {
                                currentLayout = processState(0, 0, new Object[]
                                {
                                    new int[]{-3, 570360189, 570360207,
                                              0,
                                              570360115, 570360074, 570360142,
                                              0,
                                              570360101
                                    },
                                    new int[] {itemMask, itemMask, -2, can_exit},
                                    new int[] {570360258, 32767}
                                }
                                , null);
                            }
                            else
                            {
                                currentLayout = processState(0, 0, new Object[]
                                {
                                    new int[]{570360199, -3, 570360207,
                                              0,
                                              570360115, 570360074, 570360142,
                                              0,
                                              570360101},
                                    new int[] {itemMask, itemMask, -2, can_exit},
                                    new int[] {570360258, 32767}
                                }
                                , null);
                            }
                            // The item lists differ only in their first two entries; in demo mode
                            // the -3 item comes first.
                            buildLabelArgs(anchorX, ((screenType & 8) != 0) ? (screenHeight - textRenderer.getHeight()) : anchorY, 0, screenType);
                            currentSprite = null;
                            if (overlay == null)
                            {
                                overlay = new Sprite2(loadResource(33554925), 9);
                            }
                            pendingText = null;
                            softKeys = 3;
                            // The main menu is a root, so the back stack is emptied here.
                            stackTop = 0;
                            break;
                        }
                    case 19:
                        {
                            int itemMask = packFlags(new boolean[]{true, true});
                            currentLayout = processState(0, 0, new Object[] {
                                                new int[]{570360240, 570360253},
                                                new int[] {itemMask, itemMask, -2, can_exit},
                                                new int[] {570360081, 32767}},
                                                null);
                            buildLabelArgs(anchorX, ((screenType & 8) != 0) ? (screenHeight - textRenderer.getHeight()) : anchorY, 0, screenType);
                            softKeys = 1;
                            break;
                        }
                    case 20:
                        {
                            int itemMask = packFlags(new boolean[]{true, true, true, true, true, true, true, true, true});
                            currentLayout = processState(0, 0, new Object[]{
                                                       new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0},
                                                       new int[]{itemMask, itemMask, -2, can_exit},
                                                       new int[]{0, 32767}},
                                                   null);
                            buildLabelArgs(anchorX,
                            (screenType & 8) != 0 ? (screenHeight - textRenderer.getHeight()) : anchorY,
                            0, screenType);
                            softKeys = 1;
                            break;
                        }
                    case 25:
                        showNotice(-5, can_exit);
                        softKeys = 4;
                        break;
                    case 27:
                        {
                            String info = readString(570360190);
                            showText(formatString(info + readString(570360089),
                                    new String[]{readString(570360216), readString(570360174), readString(570360159),
                                    readString(570360234), readString(570360193), readString(570360246),
                                    readString(570360239)}), null);
                            int dialogFlags = 32;
                            int y = anchorY;
                            // Screens under 200 px tall dock the text at the bottom with flag 8
                            // instead of 32.
                            if (screenHeight < 200)
                            {
                                dialogFlags = 8;
                                y = screenHeight - textRenderer.getHeight();
                            }
                            placeDialog(0, y, 0, anchorY, 0x100 | dialogFlags);
                            break;
                        }
                    case 28: // version
                        {
                            String info = formatString(readString(570360324),
                                    new String[]{readString(570360116), menuLabel, readString(570360291),
                                    readString(570360171), readString(570360112),
                                    "$Name: STRANDED2_20090517-0211_J $"});
                            if (cheatsEnabled) {
                                // The extra line is only appended when cheats are enabled.
                                info = info + "\n\n" + readString(570360153);
                            }
                            showText(info, null);
                            int dialogFlags = 32;
                            int y = anchorY;
                            if (screenHeight < 200)
                            {
                                dialogFlags = 8;
                                y = screenHeight - textRenderer.getHeight();
                            }
                            placeDialog(0, y, 0, anchorY, 0x100 | dialogFlags);
                            break;
                        }
                    case 29:
                        // In demo mode each start takes one from activeSlot and stores it as a
                        // single byte, so values above 127 would not survive the cast.
                        if (flags[F_DEMO] && defaultSlot > 0) {
                            activeSlot--;
                            writeRecordStore(3, 1, new byte[] {(byte) activeSlot});
                        }

                        stackTop = 0;
                        activeInputs = 0;
                        break;
                    case 31:
                        currentLayout =
                            processState(0, 0, new Object[]{
                                             new int[]{570360186, 570360115, 570360074, 570360258},
                                             new int[]{31, 31, -3, can_exit},
                                             new int[]{570360250, 32767}},
                                         null);
                        buildLabelArgs(anchorX, screenHeight - textRenderer.getHeight(), 0, 408);
                        stopSound();
                        lastKey2 = -1;
                        softKeys = 1;
                        break;
                    case 32:
                        {
                            // text before '|' is the title, the rest the body
                            String text = demoMenuTexts[0];
                            String title = text;
                            String body = null;
                            int index;
                            if (text != null && (index = text.indexOf('|')) != -1)
                            {
                                title = text.substring(0, index);
                                body = text.substring(index + 1);
                            }

                            demoMenuTexts[1] = title;
                            demoMenuTexts[2] = body;
                            currentLayout = processState(
                                0, 0, new Object[]{
                                    new int[]{570360155, 570360287},
                                    new int[] {3, 3, -6, can_exit},
                                    new int[]{-1, -2}
                                }, null);
                            // Only the startup question (nextState 7) uses the narrower placement.
                            if (nextState != 7)
                            {
                                buildLabelArgs(anchorX, (screenType & 8) != 0 ? (screenHeight - textRenderer.getHeight()) : anchorY, 0, screenType);
                            }
                            else
                            {
                                buildLabelArgs(anchorX, anchorY, screenWidth / 3, 176);
                            }

                            softKeys = 1;
                            break;
                        }
                    case 33:
                        {
                            // remainingMillis is shown in whole seconds, e.g. 45500 shows as 45.
                            String[] args = {String.valueOf(activeSlot), String.valueOf(remainingMillis / 1000)};
                            showText(formatString(replaceAll(demoStatusFormat, "|", "\n"), args), readString(570360283));
                            placeDialog(anchorX, anchorY, 0, 0, 240);
                            softKeys = 1;
                            break;
                        }
                    case 34:
                        showText(formatString(replaceAll(infoFormat, "|", "\n"), new String[]{demoUrl}), null);
                        placeDialog(anchorX, anchorY, 0, 0, 240);
                        stackTop = 0;
                        softKeys = 1;
                        break;
                    case 35:
                        showText(replaceAll(noticeText, "|", "\n"), readString(570360311));
                        placeDialog(anchorX, anchorY, 0, 0, 240);
                        stackTop = 0;
                        softKeys = 3;
                        break;
                    case 37:
                        showText(replaceAll(replaceAll(readString(570360339), "|", "\n"), "%0s", pendingText), null);
                        placeDialog(anchorX, anchorY, 0, 0, 240);
                        break;
                    case 38:
                    case 40:
                        dialogVisible = false;
                        stackTop = 0;
                        break;
                    default:
                        break;
                }

                // Bit 2 adds the back label whenever there is a screen to return to.
                if (stackTop > 0) {
                    softKeys |= 2;
                }

                setSoftLabels(softKeys);
                dialogShown = true;
                dirty        = true;
            }
        } while (newState == ACTION_BACK);
        // currentState changes only after the new screen is fully set up.
        currentState = newState;
    }

	private static void updateState(int elapsed)
	{
        // Any active input skips the intro animation straight to the loading screen.
        boolean busy = (activeIndex != 0);
        int prevDialogType = dialogType;
        boolean menuPressed      = isInputPending(8388608);
        boolean actionPressed    = isInputPending(16777216);
        int next = 0;
        sceneX = baseX;
        sceneY = baseY;

        if (currentState >= 100)
        {
            updateGame(elapsed);

            // Game states leave by setting nextState3.
            next = nextState3;
        }
        else
        {
            if (menuPressed)
            {
                if (stackTop > 0)
                {
                    // Back pops when the stack has entries; on the main menu it asks for
                    // confirmation before going to state 40.
                    next = ACTION_BACK;
                }
                else if (currentState == 18)
                {
                    demoMenuTexts[0]  = readString(570360304);
                    nextState     = 40;
                    next          = 32;

                    pushStackEntry();
				}
                else if (currentState == 35)
                {
                    // Leaving state 35 drops the game objects and the demo timers before returning
                    // to the main menu.
                    next            = 18;
                    nextState3      = 18;
                    endSprite       = null;
                    camera          = null;
                    lastSprite      = null;
                    phaseCode       = -1;

                    releaseGameState();
                    stopSound();

                    demoStartTime   = 0L;
                    demoElapsed = 0L;
                }
			}

            if (actionPressed && currentLayout != null)
			{
                // Index 3 of the second layout array holds the selected item, and the first array
                // maps it to that item's string id.
                int menuFlags   = ((int[]) currentLayout[1])[3];
                int layoutIndex = ((int[]) currentLayout[0])[menuFlags];

                switch (currentState)
				{
                    case 18:
                        if (layoutIndex == 570360199 || layoutIndex == 570360189)
                        {
                            // Without a save a new game starts directly, and lastKey 1 tells state
                            // 29 to reset progress.
                            if (!flags[F_DEMO] && hasSaveData())
                            {
                                next = 19;
                            }
                            else if (flags[F_DEMO])
                            {
                                next = 33;
                            }
                            else
                            {
                                next    = 29;
                                lastKey = 1;
                            }
                        }
                        else if (layoutIndex != 0)
                        {
                            if (layoutIndex == 570360115)
                            {
                                next = 25;
                            }
                            else if (layoutIndex == 570360074)
                            {
                                next = 27;
                            }
                            else if (layoutIndex == 570360142)
                            {
                                next = 28;
                            }
                            else if (layoutIndex == 570360207)
                            {
                                next = 36;
                            }
                            else if (flags[F_DEMO] && layoutIndex == -3)
                            {
                                subSelect = 1;
                                next = 34;
                            }
                            else
                            {
                                demoMenuTexts[0]  = readString(570360304);
                                nextState     = 40;
                                next          = 32;
                            }
                        }
                        break;

                    case 19:
                        if (layoutIndex == 0)
                        {
                            next = 20;
                        }
                        else if (layoutIndex == 570360253)
                        {
                            lastKey = 1;
                            nextState = 29;
                            altNextState = 1;
                            demoMenuTexts[0] = readString(570360226);
                            next = 32;
                        }
                        else if (layoutIndex == 570360240)
                        {
                            next    = 29;
                            lastKey = -1;
                        }
                        break;

                    case 20:
                        next        = 29;
                        // The selected row index is passed on as the slot for state 29.
                        lastKey = (byte) menuFlags;
                        break;

                    case 25:
                        if (layoutIndex == 570360125 || layoutIndex == 570360225)
                        {
                            boolean soundFlag = false;

                            if (layoutIndex == 570360125)
                            {
                                if (!demoNoticeDone1)
                                {
                                    soundFlag = true;
                                }
                                demoNoticeDone1 = !demoNoticeDone1;
                                if (demoNoticeDone1)
                                {
                                    inRecordWrite1 = false;
                                    unused2      = false;
                                }
                                inRecordWrite1 = false;
                            }
                            else if (layoutIndex == 570360225)
                            {
                                if (!inRecordWrite1)
                                {
                                    soundFlag = true;
                                }
                                inRecordWrite1 = !inRecordWrite1;
                                if (inRecordWrite1)
                                {
                                    demoNoticeDone1 = false;
                                    unused2       = false;
                                }
                                // After the second option is toggled both flags end up equal;
                                // toggling the first one always clears inRecordWrite1.
                                demoNoticeDone1 = inRecordWrite1;
                            }

                            // setPointerState(false) flips pointerHeld, so this brings pointerHeld
                            // back in line with whether either option is on and starts or stops
                            // the sound to match.
                            if (!demoNoticeDone1 && !inRecordWrite1 && pointerHeld
                                    || (demoNoticeDone1 || inRecordWrite1) && !pointerHeld)
                            {
                                setPointerState(false);
                            }
                            else if (pointerHeld && demoNoticeDone1
                            		&& inRecordWrite1
                            		|| soundFlag)
                            {
                                // Clearing pointerHeld first makes the following call flip it back
                                // to true and play a sound again, which restarts it.
                                pointerHeld = false;
                                setPointerState(false);
                            }
                        }

                        // This item enables the pointer state and then switches both options and
                        // pointerHeld off.
                        if (layoutIndex == 570360336)
                        {
                            setPointerState(true);

                            pointerHeld = false;
                            demoNoticeDone1   = false;
                            inRecordWrite1   = false;
                        }

                        showNotice(-5, menuFlags);
                        break;

                    case 31:
                        if (layoutIndex == 570360074)
                        {
                            next = 27;
                        }
                        else if (layoutIndex == 570360115)
                        {
                            next = 25;
                        }
                        else if (layoutIndex == 570360258)
                        {
                            demoMenuTexts[0] = readString(570360200);
                            if (flags[F_DEMO])
                            {
                                noticeText = demoNotice;
                                nextState = 35;
                            }
                            else
                            {
                                nextState = 18;
                            }
                            next = 32;
                        }
                        else
				{
                            currentSprite = null;
                            if (nextState2 != -1)
                            {
                                next       = nextState2;
                                nextState2 = -1;
                            }
                            else
                            {
                                next = 101;
                            }
                        }
                        selectItem(-1);
                        break;

                    default:
                        break;
				}

                // The entry is pushed while currentState is still the screen being left, so back
                // returns there with its selection; the targets set in the switch below are never
                // pushed.
                if (next != 0)
                {
                    pushStackEntry();
                }

                switch (currentState)
                {
                    case 4:
                        selectArchive(archiveNames[((int[]) currentLayout[1])[3]]);
                        next = 5;
                        break;

                    case 32:
                        // The second item confirms and goes to nextState; anything else goes to
                        // altNextState.
                        next = (layoutIndex == 570360287) ? nextState : altNextState;
                        confirmed = (layoutIndex == 570360287);

                        // A confirmed return to the main menu discards the running game state.
                        if (nextState == 18 && confirmed)
                        {
                            releaseGameState();
                        }
                        break;

                    case 33:
                        lastKey = 0;
                        next = 29;
                        break;

                    case 34:
                        next = 40;
                        break;

                    case 35:
                        pendingText      = demoUrl;
                        demoMenuTexts[0] = gameOverText;
                        next        = 38;
                        break;

                    default:
                        break;
                }
            }

            switch (currentState)
            {
                case 2:
                    currentState = 3;
                    break;

                case 3: // initialize archive indexes
                    try {
                        DataInputStream in = openResource(538247430);
                        // The index resource is an int count followed by that many ints, then an
                        // unsigned byte count of entries, each made of two UTF strings and an int.
                        aliasTable = new int[in.readInt()];
                        for (int i = 0; i < aliasTable.length; ++i) {
                            aliasTable[i] = in.readInt();
                        }
                        int count = in.readUnsignedByte();
                        archiveNames = new String[count];
                        itemDescriptions = new String[count];
                        archiveIds = new int[count];
                        for (int i = 0; i < count; ++i) {
                            archiveNames[i] = in.readUTF();
                            itemDescriptions[i] = in.readUTF();
                            archiveIds[i] = in.readInt();
                        }
                        in.close();
                    } catch (IOException ignored) {
                    }

                    loadAppProperties();
                    resize(((Displayable) canvas).getWidth(), ((Displayable) canvas).getHeight());
                    try {
                        // Record stores 0 to 2 are created on first run; creation errors are
                        // ignored.
                        if (!hasRecordStore(0)) {
                            createRecordStore(0);
                        }

                        if (!hasRecordStore(1)) {
                            createRecordStore(1);
                        }

                        if (!hasRecordStore(2)) {
                            createRecordStore(2);
                        }
                    } catch (Exception ignored) {
                    }

                    loadSlot(0);
                    resetDialog(0);
                    rootBar = textRenderer = new TextRenderer(-65536L);
                    // Without a selected archive the archive chooser (state 4) comes first.
                    next = (currentArchiveIndex == -1) ? 4 : 5;
                    break;

                case 5:
                    loadGraphics();
                    loadMenus();
                    next = 6;
                    break;

                case 7:
                case 8:
                    // States 7 and 8 are the two answers to the question set up in state 6; both
                    // copy the answer into both options and pointerHeld.
                    pointerHeld = confirmed;
                    if (confirmed)
                    {
                        unused2 = false;
                    }
                    if (confirmed)
                    {
                        demoNoticeDone1 = true;
                        inRecordWrite1 = true;
                    }
                    else
                    {
                        demoNoticeDone1 = false;
                        inRecordWrite1 = false;
                    }
                    next = 9;
                    break;

                case 9:
                    {
                        // Each tick adds at most 200 ms, so one long stall cannot jump past the
                        // bounce animation.
                        progress += Math.min(elapsed, 200);
                        if (busy)
                        {
                            next = 12;
                            break;
                        }
                        if (progress > 1500)
                        {
                            next = 10;
                            break;
                        }
                        // logo bounces while sliding in from the right
                        int phase = progress % 500 - 250;
                        // phase runs from -250 to 249 and repeats every 500 ms, and 62500 is 250
                        // squared, so sceneY is bounceRange at each bounce edge and 0 mid-bounce.
                        sceneY = bounceRange * (phase * phase) / 62500;
                        // At progress 0 this gives screenWidth, just off the right edge, and at
                        // 1500 it gives screenWidth - centerOffset; with a 240 px screen and a 100
                        // px logo that is 240 - 170 = 70, the same as baseX.
                        sceneX = screenWidth - centerOffset + centerOffset * (1500 - progress) / 1500;
                        displaySprite = frames[0];
                        break;
                    }

                case 10:
                    if (busy)
                    {
                        next = 12;
                        break;
                    }
                    if (timerElapsed(1, elapsed))
                    {
                        progress++;
                    }
                    if (frames != null && progress < frames.length)
                    {
                        displaySprite = frames[progress];
                        break;
                    }
                    next = 11;
                    break;

                case 11:
                    if (!busy && !timerElapsed(1, elapsed))
                    {
                        break;
                    }
                    next = 12;
                    break;

                case 12:
                    // The 100 check runs before loadPercent is updated, so the move to state 13
                    // happens on the tick after the bar reaches 100.
                    if (loadPercent >= 100)
                    {
                        next = 13;
                    }
                    if (redrawPending)
                    {
                        refreshDisplay();
                        redrawPending = false;
                        break;
                    }
                    if (loadComplete)
                    {
                        loadPercent = 100;
                        break;
                    }
                    // The +1 keeps the divisor non-zero when totalItems is 0 and keeps the bar
                    // below 100 until loadComplete; 3 loaded plus loadIndex 1 of 9 items gives 400
                    // / 10 = 40.
                    loadPercent = Math.min(100, (loadedItems + loadIndex) * 100 / (totalItems + 1));
                    break;

                case 13:
                    if (!busy && !timerElapsed(1, elapsed))
                    {
                        progress += elapsed;
                        break;
                    }
                    backdrop = null;
                    next = 14;
                    break;

                case 14:
                    // dialogType is read before this tick's updates, so while it was 6 state 14 is
                    // entered again to show the next flash frame.
                    if (prevDialogType == 6)
                    {
                        next = 14;
                    }
                    break;

                case 17:
                    next = 18;
                    break;

                case 29:
                    // lastKey 1 means a new game, so progress is reset before the game starts at
                    // state 100.
                    if (lastKey == 1)
                    {
                        resetProgress();
                    }
                    currentSprite = null;

                    stopSound();
                    saveEvent(lastKey2);
                    next = 100;
                    break;

                case 38:
                    confirmedText = pendingText;
                    next       = 40;
                    break;

                default:
                    break;
            }
        }

		// Transitions run only after all input and state handling for this tick, so the last value
		// of next wins.
		if (next != 0) {
			runStateMachine(next);
		}

        if (currentLayout != null) {
            processState(0, 3, new Object[]{new int[]{elapsed}}, currentLayout);
        }
        handleInput(elapsed);
    }

    private static void pushStackEntry()
    {
        // low 16 bits: state, high bits: selected item
        stateStack[stackTop++] = currentState | ((int[]) currentLayout[1])[3] << 16;
    }

    private static void setPointerState(boolean enable)
    {
        boolean wasHeld = pointerHeld;
        boolean wasSet = unused2;
        // With enable false pointerHeld flips; with enable true it keeps its old value.
        pointerHeld = !enable && !wasHeld || true & enable & wasHeld;
        unused2 = enable && !wasSet || true & !enable & wasSet;
        // This assignment decides unused2: it ends true only when enabling while it was false, and
        // false in every other case.
        unused2 = enable && !wasSet || true & enable & !wasSet;
        // Only a false-to-true change of unused2 stops the sound and vibrates.
        if (enable && !wasSet) {
            stopSound();
            vibrate(800);
            return;
        }
        // Disabling while held only stops the sound; otherwise one of the two sounds starts,
        // chosen by inRecordWrite1.
        if (!enable) {
            if (wasHeld) {
                stopSound();
                return;
            }
            if (inRecordWrite1) {
                playSound(184549817, false);
                return;
            }
            playSound(184549735, false);
        }
    }
}
