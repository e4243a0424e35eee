import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class World {

    private static int nextState3;

    private static String message;

    private static boolean flagB;

    private static boolean[] flags;

    private static Sprite2 backdrop;

    private static Sprite2 enemyFrameD;

    private static Sprite2 barCap;

    private static int pendingAction = -1;

    private static int fadeStep;

    private static int delayTicks;

    private static int fadeSpeed;

    private static int scrollX;

    private static int cursorC;

    private static int hintTimer;

    public static int selectedIndex = -1;

    private static int oldPlayerHash = "old_player".hashCode();

    public static MapObject activeSpriteA;

    public static boolean attackFlag;

    public static int bossTimer;

    public static MapObject activeScreen;

    public static int activeButton;

    public static byte[] tileMap;

    private static boolean isAlerted;

    private static int difficultyIndex;

    private static String[] labels;

    private static int[][] frameRanges;

    private static int selectedRow;

    private static int listScroll;

    private static int visibleRows;

    private static int columnCount;

    private static Sprite2 menuLayer;

    private static int dropTimer;

    public static byte alphaLevel;

    private static long elapsedTicks;

    private static Sprite2 backgroundLayer;

    private static Sprite2 endSprite;

    private static Sprite animController;

    private static boolean[] featureFlags;

    private static boolean demoNoticeDone;

    private static boolean inRecordWrite;

    private static boolean hasRecord2;

    private static boolean showInfoPanel;

    private static Sprite infoPanel;

    private static GameCanvas canvas;

    public static GameMIDletSTRANDED2 midlet;

    private static int idleThreshold;

    private static boolean needsRepaint;

    private static boolean paused;

    private static boolean repaintPending;

    public static Display display;

    public static int screenHeight;

    public static int screenWidth;

    private static int anchorY;

    private static int anchorX;

    private static boolean doubleBuffer;

    private static Image backBuffer;

    private static String pendingText;

    private static long lastFrameStart;

    private static long totalElapsed;

    public static int frameCounter;

    private static Thread gameThread;

    private static Thread loopThread;

    private static String demoUrl;

    private static String demoUpgradeUrl;

    private static String gameOverText;

    private static String demoInfoText;

    private static String levelName;

    private static int defaultSlot;

    private static int demoTimeLimit;

    private static String saveKey;

    private static String creditsText;

    private static boolean cheatsEnabled;

    private static boolean moreEntries;

    public static boolean ignoreNotify;

    private static int topOffset;

    private static String menuLabel;

    private static boolean dirty;

    private static long demoElapsed;

    private static long demoTimeLimitMs;

    private static long demoStartTime;

    private static boolean demoTimerActive;

    private static int nextState2;

    private static boolean skipNextTick;

    private static int eventCounter;

    private static boolean pointerHeld;

    private static boolean altLabel;

    private static Player currentPlayer;

    private static int activeIndex;

    private static int pendingInput;

    public static int activeInputs;

    private static int leftKeyCode;

    private static int rightKeyCode;

    private static int backKeyCode;

    private static boolean mirrorKeys;

    private static Command leftCommand;

    private static Command rightCommand;

    private static char[] cancelChars;

    private static Sprite2 loadingBar;

    private static int leftAlign;

    private static int rightAlign;

    private static int leftSoftkeyType;

    private static int cancelPriority;

    private static int labelWidth;

    private static MapObject[] actors;

    private static boolean localisationTest;

    private static boolean loadPaused;

    static byte[][] stringTable;

    private static Object[] currentLayout;

    private static Sprite2 currentSprite;

    private static String[] demoMenuTexts;

    public static int currentState;

    public static TextRenderer textRenderer;

    private static int sceneX;

    private static int sceneY;

    private static int progress;

    private static int baseX;

    private static int baseY;

    private static Sprite2 gameLayer;

    private static Sprite2 displaySprite;

    private static boolean dialogShown;


    /**
     * Reads the application properties. Integer.parseInt throws NumberFormatException on a
     * non-numeric value, so a malformed key code or idle threshold aborts the whole load.
     */
    private static void loadAppProperties() {
        menuLabel = midlet.getProperty("MIDlet-Version", "0.0.0");
        leftKeyCode = Integer.parseInt(midlet.getProperty("Glu-Left-Key-Code", String.valueOf(-21)));
        rightKeyCode = Integer.parseInt(midlet.getProperty("Glu-Right-Key-Code", String.valueOf(-22)));
        backKeyCode = Integer.parseInt(midlet.getProperty("Glu-Back-Key-Code", String.valueOf(-8)));
        // The assignment keeps the reverse flag for later drawing, and the branch swaps the two
        // command priorities, so "+" and "-" trade places when the property is true.
        if (mirrorKeys = parseBoolean(midlet.getProperty("Glu-Softkey-Reverse", null))) {
            leftSoftkeyType = 2;
            cancelPriority = 1;
        } else {
            leftSoftkeyType = 1;
            cancelPriority = 2;
        }
        loadingBar = new Sprite2(loadResource(33554825));
        cancelChars = "OK".toCharArray();
        leftCommand = new Command("+", 1, leftSoftkeyType);
        rightCommand = new Command("-", 1, cancelPriority);
        ignoreNotify = parseBoolean(midlet.getProperty("Glu-Ignore-Notify", null));
        moreEntries = parseBoolean(midlet.getProperty("Glu-No-Vibration", null));
        doubleBuffer = parseBoolean(midlet.getProperty("Glu-Use-Double-Buffer", null));
        cheatsEnabled = parseBoolean(midlet.getProperty("Glu-Cheats-Enable", null));
        localisationTest = parseBoolean(midlet.getProperty("Glu-Test-Localisation", null));
        idleThreshold = Integer.parseInt(midlet.getProperty("Glu-Idle-Threshold", "0"));
        selectByName(midlet.getProperty("Glu-Locale", null));
    }

    private static void loadDemoProperties() {
        featureFlags[2] = parseBoolean(midlet.getProperty("Glu-Demo-Enabled", null));
        if (featureFlags[2]) {
            demoUrl = midlet.getProperty("Glu-Demo-URL", readString(570360171));
            midlet.getProperty("Glu-Demo-Text", null);
            demoMenuTexts[3] = midlet.getProperty("Glu-Demo-Menu", readString(570360196));
            defaultSlot = Integer.parseInt(midlet.getProperty("Glu-Demo-Game-Limit", "0"));
            demoTimeLimit = Integer.parseInt(midlet.getProperty("Glu-Demo-Time-Limit", "0"));
            // With neither limit given, the demo falls back to a one-game limit, so an enabled
            // demo is never unlimited.
            if ((defaultSlot == 0) && (demoTimeLimit == 0)) {
                defaultSlot = 1;
            }
            if (demoTimeLimit != 0) {
                // The multiplication is done in int, so only limits up to 2147483 seconds convert
                // without wrapping. For example, 300 becomes 300000 ms.
                demoTimeLimitMs = (demoTimeLimit * 1000);
                demoTimerActive = true;
            }
            Integer.parseInt(midlet.getProperty("Glu-Demo-Game-Limit", "0"));
            String infoText = midlet.getProperty("Glu-Demo-Info-Text", readString(570360206));
            if (defaultSlot != 0) {
                infoText += (" " + formatString(readString(570360111), new String[]{String.valueOf(defaultSlot)}) + ".");
            }
            if (demoTimeLimit != 0) {
                infoText += (" " + formatString(readString(570360150), new String[]{String.valueOf(demoTimeLimit)}) + ".");
            }
            // '~' marks alternative text parts: the first for a game limit, the second for a time limit
            int start;
            // start is the index just past the first '~', or 0 when there is none. With any '~'
            // present, exactly three are expected; with fewer, substring throws. For example,
            // "Play ~A~B~ now" gives "Play A now" under a game limit and "Play B now" otherwise.
            // The limit sentences appended above sit after the last '~' and always survive.
            if ((start = infoText.indexOf(126) + 1) == 0) {
                demoInfoText = infoText;
            } else {
                int secondTilde = infoText.indexOf(126, start);
                int lastTilde = infoText.lastIndexOf(126);
                demoInfoText = infoText.substring(0, start - 1);
                if (defaultSlot != 0) {
                    demoInfoText += infoText.substring(start, secondTilde);
                } else {
                    demoInfoText += infoText.substring(secondTilde + 1, lastTilde);
                }
                demoInfoText += infoText.substring(lastTilde + 1);
            }
            midlet.getProperty("Glu-Demo-Play-Exp", null);
            levelName = midlet.getProperty("Glu-Demo-Time-Exp-Prompt", readString(570360334));
            midlet.getProperty("Glu-Demo-Time-Expired-URL-Text", null);
            gameOverText = midlet.getProperty("Glu-Demo-Upgrade-Prompt", readString(570360316));
            demoUpgradeUrl = midlet.getProperty("Glu-Demo-Upgrade-URL-Text", null);
            midlet.getProperty("Glu-Demo-Unavailable-Text", null);
        }
        saveKey = midlet.getProperty("Glu-Upsell-Enabled", "false");
        creditsText = midlet.getProperty("Glu-Upsell-URL", null);
        // Upsell is on unless the property is exactly "false". A missing property defaults to
        // "false", and any other spelling, including "FALSE", turns it on.
        featureFlags[0] = !"false".equals(saveKey);
    }

    private static void saveSettings() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(512);
            DataOutputStream out;
            (out = new DataOutputStream(buffer)).writeBoolean(altLabel);
            out.writeBoolean(demoNoticeDone);
            out.writeBoolean(inRecordWrite);
            out.writeBoolean(hasRecord2);
            // pad the record to a fixed size of 512 bytes
            int remaining = 512 - buffer.size();
            while (true) {
                int left = remaining;
                remaining = left - 1;
                if (left <= 0) {
                    break;
                }
                buffer.write(0);
            }
            buffer.close();
            writeRecordStore(0, 1, buffer.toByteArray());
            return;
        } catch (IOException ex) {
            return;
        }
    }

    public static void resize(int width, int height) {
        // The logical screen includes topOffset, so all later drawing uses the taller height.
        int totalHeight = height + topOffset;
        // The back buffer is reallocated only when it is missing or when the new size is larger.
        // Shrinking keeps the old, bigger image.
        if (doubleBuffer && ((backBuffer == null) || (totalHeight > screenHeight) || (width > screenWidth))) {
            // Dropping the old image first lets it be collected before the new allocation.
            backBuffer = null;
            backBuffer = Image.createImage(width, totalHeight);
        }
        screenWidth = width;
        // These are the centre anchors. For example, a width of 240 gives anchorX 120.
        anchorX = width >>> 1;
        screenHeight = totalHeight;
        anchorY = totalHeight >>> 1;
    }

    public static void runLoop() {
        Thread current = Thread.currentThread();
        // Only one thread may run the loop. A newcomer waits while another owns loopThread, and it
        // gives up as soon as it is no longer gameThread.
        synchronized (canvas) {
            while (loopThread != null) {
                if (gameThread != current) {
                    return;
                }
                long waitMs = 50L;
                try {
                    Thread.sleep(waitMs);
                } catch (InterruptedException ex) {
                }
            }
            loopThread = current;
        }
        do {
            repaintPending = false;
            long currentTimeMillis;
            long delta;
            // Busy-waits until at least 10 ms have passed since the last frame.
            while ((delta = (currentTimeMillis = System.currentTimeMillis()) - lastFrameStart) < 10L) {
            }
            lastFrameStart = currentTimeMillis;
            // A gap longer than idleThreshold (for example, after the device suspended the app)
            // triggers an in-game pause. skipNextTick exempts the frame right after a long
            // blocking load.
            if ((idleThreshold > 0) && (delta > idleThreshold) && !skipNextTick) {
                pause(false);
            }
            skipNextTick = false;
            // The delta is clamped to 150 ms so one stall cannot make the simulation jump.
            if (delta > 150L) {
                delta = 150L;
            }
            if (paused) {
                long pauseMs = 50L;
                try {
                    Thread.sleep(pauseMs);
                } catch (InterruptedException ex) {
                }
            } else {
                // Pending input is latched into activeIndex and cleared under the midlet lock.
                // Input that arrives after this point is handled next frame.
                synchronized (midlet) {
                    activeIndex = pendingInput;
                    pendingInput = 0;
                    updateGame((int) delta);
                }
                // State 40 ends the application. Clearing gameThread makes this loop exit, and
                // notifyDestroyed runs even if opening pendingText fails.
                if (currentState == 40) {
                    gameThread = null;
                    if (pendingText != null) {
                        MIDlet midletRef = midlet;
                        String pendingCopy = pendingText;
                        MIDlet app = midletRef;
                        try {
                            try {
                                app.platformRequest(pendingCopy);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            app.notifyDestroyed();
                        } catch (Exception ex) {
                            app.notifyDestroyed();
                        }
                        pendingText = null;
                    } else {
                        midlet.notifyDestroyed();
                    }
                }
            }
            if (!paused) {
                repaintNow();
            }
            long sleepMs = 100L;
            if (frameCounter == 0) {
                // This evaluates to 60, because delta is always at least 10 here.
                sleepMs = Math.max(0L - delta, 60L);
            }
            totalElapsed += delta;
            if (sleepMs > 0L) {
                long sleepTime = sleepMs;
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException ex) {
                }
            }
        } while (gameThread == loopThread);
        loopThread = null;
    }

    public static void render(Graphics screen) {
        // Paints that repaintNow did not request are ignored, so the screen keeps its last frame.
        if (!needsRepaint) {
            return;
        }
        try {
            Graphics target;
            if (doubleBuffer && (backBuffer != null)) {
                target = backBuffer.getGraphics();
            } else {
                target = screen;
            }
            // dirty forces a single full clear, which the scene-drawing states below request for
            // the next paint.
            if (dirty) {
                resetClip(target);
                fillScreen(target, 0);
                dirty = false;
            }
            if (showInfoPanel) {
                Graphics gfx = target;
                fillScreen(target, 0);
                String text;
                if (((text = readString(570360290)) != null) && (textRenderer != null)) {
                    textRenderer.drawString(gfx, text, screenWidth >> 1, screenHeight >> 1, 33);
                }
                if (infoPanel != null) {
                    infoPanel.draw(gfx, screenWidth >> 1, (screenHeight >> 1) + 10);
                }
            } else {
                Graphics gfx = target;
                // The demo clock advances only once it has been started (demoElapsed non-zero) and
                // not in state 101.
                if (demoTimerActive && (currentState != 101) && (demoElapsed != 0L)) {
                    demoElapsed = (System.currentTimeMillis() - demoStartTime);
                }
                if (currentState >= 100) {
                    if (doubleBuffer && (activeButton == -1)) {
                        fillScreen(gfx, 0);
                    }
                    if (currentState == 102) {
                        Graphics gx = gfx;
                        gfx.setColor(6050372);
                        gx.fillRect(0, 0, screenWidth, screenHeight);
                        gx.setColor(5720096);
                        gx.fillRect(0, 56, screenWidth, screenHeight - 56);
                        gx.fillRect(0, 56, screenWidth, screenHeight);
                        gx.setColor(6032996);
                        gx.fillRect(0, 32, screenWidth, 19);
                        gx.setColor(4471348);
                        gx.fillRect(0, 51, screenWidth, 1);
                        gx.setColor(10253884);
                        gx.fillRect(0, 52, screenWidth, 1);
                        gx.setColor(16580252);
                        gx.fillRect(0, 53, screenWidth, 1);
                        gx.setColor(7622172);
                        gx.fillRect(0, 54, screenWidth, 1);
                        gx.setColor(9734740);
                        gx.fillRect(0, 55, screenWidth, 1);
                        textRenderer.drawString(gx, labels[0 + difficultyIndex], screenWidth / 2, 41, 3);
                        if (difficultyIndex > 0) {
                            textRenderer.drawString(gx, "<-", 0, 41, 6);
                        }
                        // The arrows appear only when there is a neighbouring tab in that
                        // direction.
                        if (difficultyIndex < (columnCount - 1)) {
                            textRenderer.drawString(gx, "->", screenWidth, 41, 10);
                        }
                        if (difficultyIndex == 0) {
                            int listY = 63;
                            Graphics listGfx = gx;
                            if (frameRanges.length > 0) {
                                if (listScroll > 0) {
                                    menuLayer.draw(listGfx, screenWidth / 2, 63);
                                }
                                // The lower marker shows only when rows remain below the visible
                                // window.
                                if ((listScroll + visibleRows) < frameRanges.length) {
                                    menuLayer.draw(listGfx, screenWidth / 2, 189, 3);
                                }
                                listY += 10;
                                String ellipsis = "...";
                                int rowIndex;
                                for (int row = 0; (row < visibleRows) && ((rowIndex = row + listScroll) < frameRanges.length); row++) {
                                    if ((row % 2) == 0) {
                                        listGfx.setColor(6378041);
                                        listGfx.fillRect(0, listY + 1, screenWidth, textRenderer.getLineHeight());
                                    }
                                    int selOffset = 0;
                                    if (rowIndex == selectedRow) {
                                        fillAlphaRect(listGfx, -1442840576, 0, listY + 1, screenWidth, textRenderer.getLineHeight());
                                        // The selected row slides left by dropTimer >> 10 pixels.
                                        // For example, 2048 shifts it by 2.
                                        selOffset = dropTimer >> 10;
                                    }
                                    int rowCount;
                                    String rowText;
                                    // Column 1 is a string id and column 2 a count. The count is
                                    // shown as " (n)" unless it is 1.
                                    if ((rowCount = frameRanges[rowIndex][2]) == 1) {
                                        rowText = readString(frameRanges[rowIndex][1]);
                                    } else {
                                        rowText = readString(frameRanges[rowIndex][1]) + " (" + rowCount + ")";
                                    }
                                    int maxWidth = 168;
                                    int ellipsisWidth = textRenderer.stringWidth(ellipsis);
                                    int rowWidth = textRenderer.stringWidth(rowText);
                                    // Unselected rows wider than 168 px are clipped short to leave
                                    // room for "...". The selected row is drawn at full width and
                                    // scrolls instead.
                                    if ((rowIndex != selectedRow) && (rowWidth > 168)) {
                                        maxWidth = 168 - ellipsisWidth;
                                    }
                                    // The clip is pushed and popped so the narrowed rectangle does
                                    // not affect later rows.
                                    pushClip(listGfx);
                                    listGfx.clipRect(2, 0, maxWidth, screenHeight);
                                    textRenderer.drawString(listGfx, rowText, 2 - selOffset, listY, 20);
                                    popClip(listGfx);
                                    if ((rowIndex != selectedRow) && (rowWidth > maxWidth)) {
                                        textRenderer.drawString(listGfx, ellipsis, maxWidth + 2, listY, 20);
                                    }
                                    listY += textRenderer.getLineHeight();
                                }
                            } else {
                                String emptyText = readString(570360163);
                                textRenderer.drawString(listGfx, emptyText, screenWidth >> 1, screenHeight >> 1, 65);
                            }
                        } else if (difficultyIndex == 1) {
                            drawList(gx, 63);
                        } else if (difficultyIndex == 3) {
                            drawAltList(gx, 63);
                        } else if (difficultyIndex == 2) {
                            drawNameList(gx, 63);
                        }
                        if (activeScreen != null) {
                            activeScreen.draw(gx, 0, 0);
                        }
                    } else if (currentState != 108) {
                        if (currentState == 109) {
                            paint(gfx);
                            Graphics gx = gfx;
                            if (backgroundLayer != null) {
                                backgroundLayer.draw(gx, 0, 0);
                            }
                            if (animController != null) {
                                animController.draw(gx, 0, 320);
                            }
                            if (endSprite != null) {
                                endSprite.draw(gx, screenWidth >> 1, 12, 17, 0);
                            }
                            if (isAlerted) {
                                paintWorld(gfx);
                            }
                            if (activeSpriteA != null) {
                                activeSpriteA.draw(gfx, getViewX(), getViewY());
                                gfx.setColor(16711680);
                            }
                            if (activeScreen != null) {
                                activeScreen.draw(gfx, 0, 0);
                            }
                        } else {
                            paint(gfx);
                            if (currentState == 104) {
                                paintDialog(gfx);
                                setSoftLabels(32);
                            }
                        }
                    }
                } else {
                    switch (currentState) {
                        case 2:
                        case 3:
                        case 5:
                            resetClip(gfx);
                            fillScreen(gfx, 0);
                            gfx.setColor(16777215);
                            gfx.drawString("...", anchorX, screenHeight / 2, 17);
                            break;
                        case 9:
                        case 10:
                        case 11:
                            dirty = true;
                            if (displaySprite != null) {
                                displaySprite.draw(gfx, sceneX, sceneY);
                            }
                            break;
                        case 12:
                            dirty = true;
                            gameLayer.draw(gfx, baseX, baseY);
                            break;
                        case 13:
                            {
                                dirty = true;
                                gfx.setColor(0);
                                gameLayer.draw(gfx, baseX, baseY);
                                // Each step divides with truncation, in this order. For example, a
                                // height of 100 and progress 750 give 300000/1000/10/3 + 1 = 11
                                // lines in each of the 10 bands.
                                int lines = (((gameLayer.getHeight() * progress) << 2) / 1000 / 10 / 3) + 1;
                                for (int col = 0; col < 10; col++) {
                                    int width = gameLayer.getWidth();
                                    int rowY = sceneY + ((gameLayer.getHeight() * col) / 10);
                                    for (int line = 0; line < lines; line++) {
                                        gfx.drawLine(sceneX, rowY + line, sceneX + width, rowY + line);
                                    }
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    if (currentSprite != null) {
                        currentSprite.draw(gfx, 0, 0);
                    }
                    // The dialog overlay is drawn for every low state except 29.
                    if ((currentState < 100) && (currentState != 29)) {
                        paintDialog(gfx);
                    }
                    if (currentLayout != null) {
                        invokeLayout(0, 2, new Object[]{gfx}, currentLayout);
                    }
                }
                Graphics hudGfx = target;
                if (labelWidth > 0) {
                    resetClip(hudGfx);
                    // The softkey image holds four equal tiles side by side. The index picks the
                    // tile, -1 hides that side, and mirrorKeys swaps the sides.
                    int tile = loadingBar.getWidth() / 4;
                    int leftIdx;
                    if ((leftIdx = mirrorKeys ? rightAlign : leftAlign) != -1) {
                        loadingBar.drawRegion(hudGfx, tile * leftIdx, tile, labelWidth, 0, screenHeight - labelWidth);
                    }
                    int rightIdx;
                    if ((rightIdx = mirrorKeys ? leftAlign : rightAlign) != -1) {
                        loadingBar.drawRegion(hudGfx, tile * rightIdx, tile, labelWidth, screenWidth - tile, screenHeight - labelWidth);
                    }
                }
            }
            // After a pause, the frame is blanked instead of being presented from the back buffer.
            if (repaintPending) {
                resetClip(target);
                fillScreen(target, 0);
            } else if (doubleBuffer && (backBuffer != null)) {
                screen.drawImage(backBuffer, 0, 0, 0);
            }
            needsRepaint = false;
            return;
        } catch (Exception ex) {
            // Any exception while drawing clears gameThread, which ends runLoop.
            gameThread = null;
            return;
        }
    }

    /**
     * Only a call with stopAudio set marks the game paused and stops the loop's updates. The idle
     * path (false) just switches running game states to the pause menu.
     */
    protected static void pause(boolean stopAudio) {
        if (!paused) {
            if (stopAudio) {
                stopSound();
                paused = true;
                loadPaused = true;
            }
            // State 103 is preserved as the return state. Other states from 100 up, except 109, go
            // through 101.
            if ((currentState >= 100) && (currentState != 109)) {
                flagB = true;
                if (currentState == 103) {
                    nextState2 = 103;
                    runInState(103);
                } else {
                    nextState2 = -1;
                    runInState(101);
                }
                nextState3 = 31;
                runStateMachine(31);
            }
            removeInputFlag(-1);
            dirty = true;
            dialogShown = true;
        }
        // This is set even when already paused, so every call blanks the next frame.
        repaintPending = true;
    }

    protected static void resume() {
        dialogShown = true;
        if (paused) {
            paused = false;
            loadPaused = false;
            // Resetting the frame clock keeps the paused time out of the next delta. Without this,
            // the idle check would pause again immediately.
            lastFrameStart = System.currentTimeMillis();
            // The thread is started only if none exists. runLoop itself rejects a second
            // concurrent loop.
            if (gameThread == null) {
                (gameThread = new Thread(canvas)).start();
            }
        }
    }

    private static void showLoadingScreen() {
        if (demoStartTime != 0L) {
            demoElapsed = (System.currentTimeMillis() - demoStartTime);
        } else {
            demoStartTime = (demoElapsed = 0L);
        }
        // This keeps the time spent on this blocking load from counting as idle in runLoop.
        skipNextTick = true;
        activeIndex = (activeInputs = 0);
        if (infoPanel != null) {
            infoPanel.setFrameTime(150);
        }
        eventCounter++;
        // The panel is painted synchronously once, then the flag is cleared, so only this single
        // frame shows it.
        showInfoPanel = true;
        repaintNow();
        showInfoPanel = false;
        System.gc();
    }

    private static void repaintNow() {
        // This must be set before repaint, because render returns early without it.
        // serviceRepaints blocks until the paint is done.
        needsRepaint = true;
        ((Canvas) canvas).repaint();
        ((Canvas) canvas).serviceRepaints();
    }

    private static Player createPlayer(int type) {
        Player player = null;
        int typeBits;
        String mimeType;
        // the resource format is encoded in the high bits of the id
        if ((typeBits = type & 0x1f000000) == 184549376) {
            mimeType = "audio/midi";
        } else if (typeBits == 167772160) {
            mimeType = "audio/mpeg";
        } else {
            mimeType = "audio/x-wav";
        }
        try {
            player = Manager.createPlayer(openResource(type), mimeType);
        } catch (Exception ex) {
        }
        return player;
    }

    private static void playSound(int id, boolean loop) {
        // Sound plays only while pointerHeld is set. An id of 0 means no sound.
        if (!pointerHeld || (id == 0)) {
            return;
        }
        if (!pointerHeld || (id == 0)) {
            return;
        }
        stopSound();
        Player player;
        currentPlayer = player = createPlayer(id);
        try {
            if (loop) {
                // A loop count of -1 repeats without end. A null player throws here, and the
                // exception is swallowed.
                player.setLoopCount(-1);
            }
            player.start();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private static void stopSound() {
        Player playerRef;
        if ((playerRef = currentPlayer) == null) {
            return;
        }
        try {
            playerRef.stop();
            playerRef.deallocate();
        } catch (Exception ex) {
        }
        // close runs even when stop or deallocate fails, and the field is always cleared
        // afterwards.
        playerRef.close();
        currentPlayer = null;
    }

    public static void vibrate(int durationMs) {
        // Vibration is gated by the altLabel setting.
        if (!altLabel) {
            return;
        }
        display.vibrate(durationMs);
    }

    private static byte[] readBytes(DataInputStream stream, int count) throws IOException {
        byte[] bytes = new byte[count];
        // readFully throws EOFException if the stream ends before count bytes.
        stream.readFully(bytes);
        return bytes;
    }

    public static byte[] readByteArray2(DataInputStream stream) throws IOException {
        short count;
        // The length is a signed 16-bit prefix, so the maximum is 32767. A negative value throws
        // NegativeArraySizeException.
        byte[] bytes = new byte[count = stream.readShort()];
        for (int i = 0; i < count; i++) {
            bytes[i] = stream.readByte();
        }
        return bytes;
    }

    public static byte[][] readByteArrays(DataInputStream stream) throws IOException {
        short count;
        // The outer count is also a signed short, and each entry carries its own short length
        // prefix.
        byte[][] arrays = new byte[count = stream.readShort()][];
        for (int i = 0; i < count; i++) {
            arrays[i] = readByteArray2(stream);
        }
        return arrays;
    }
}
