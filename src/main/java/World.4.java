import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * Static holder for the world view: it draws the tile map with its actors, the HUD and overlays,
 * and runs the four-tab menu. Positions ending in >>10 or <<10 carry 10 fractional bits, so 1024
 * is one pixel.
 */
public final class World {
    private static int nextState3;
    private static String message;
    private static boolean[] flags;
    private static Sprite2 activeMenu;
    private static Sprite2 backSprite;
    private static Sprite2 backdrop;
    private static Sprite2 enemyFrameD;
    private static Sprite2 cursorSelect;
    private static Sprite2 barCap;
    private static Sprite2[] frameList;
    private static int pendingAction = -1;
    private static Sprite[] iconSprites = new Sprite[2];
    private static int fadeStep;
    private static int scrollX;
    private static String hintText;
    private static int hintTimer;
    public static int selectedIndex = -1;
    public static boolean[] unlockedFlags;
    public static byte[] paletteData;
    private static Sprite ambientLayer;
    private static Sprite altCursorSprite;
    private static boolean dirtyFlag2;
    private static boolean hardMode;
    public static MapObject activeSpriteA;
    public static MapObject enemyActor;
    public static boolean bossActive;
    public static int bossTimer;
    private static int[] attributes;
    public static MapObject activeScreen;
    private static int lastIndex;
    public static MapObject playerActor;
    private static Vector entries;
    private static int[] cameraShift;
    private static String activeTitle;
    private static int noticeY;
    private static int noticeWidth;
    private static int noticeX;
    private static String dialogText;
    private static int barTop;
    public static int viewHeight;
    public static int[] cameraPos;
    public static byte[] tileMap;
    private static byte[] columnMax;
    private static int mapWidth;
    public static int mapHeight;
    private static boolean isAlerted;
    private static int endX;
    public static short[] itemCounts;
    private static int difficultyIndex;
    private static int[][] frameRanges;
    private static int selectedRow;
    private static int listScroll;
    private static int visibleRows;
    private static int columnCount;
    private static int cooldownTimer;
    private static int dropTimer;
    private static int blinkTimer;
    private static int messageTimer;
    private static boolean initDone;
    private static char[][] textColumns;
    private static MapObject bossSprite;
    public static byte alphaLevel;
    public static int screenHeight;
    public static int screenWidth;
    private static Thread gameThread;
    private static int activeIndex;
    public static int activeInputs;
    private static Sprite[][] actorGrid;
    private static Sprite hoverMarker;
    private static MapObject[] actors;
    static byte[][] stringTable;
    public static TextRenderer textRenderer;

    private static void paint(Graphics g) {
        if (tileMap != null) {
            int offsetX = getScrollX();
            int offsetY = getScrollY();
            int viewLeft = cameraPos[0] + cameraShift[0];
            int viewTop = cameraPos[1] + cameraShift[1];
            int actorIdx = 0;
            paintBackground(g, 0);
            int row = Math.max(0, viewTop / 24);
            int firstCol = Math.max(0, viewLeft / 24);
            int lastRow;
            int visibleEnd = lastRow = Math.min(mapWidth, (viewTop + viewHeight) / 24 + 1);
            // extend the drawn rows below the view where taller columns still reach into it
            int probe = lastRow + 1;
            // Probes at most six rows past the visible bottom. A probed row is kept only while its
            // columnMax exceeds its distance below visibleEnd. For example, the row three below
            // needs a columnMax of at least 4.
            for (int step = 0; step < 6 && probe < mapWidth; step++, probe++) {
                if (columnMax[probe] > probe - visibleEnd) {
                    lastRow = probe;
                }
            }
            // From here on, lastRow is an exclusive bound. The row loop tests with !=, so row must
            // not start past it.
            if (lastRow < mapWidth) {
                lastRow++;
            }
            int lastCol = Math.min(mapHeight - 1, (viewLeft + screenWidth) / 24 + 1);
            int tileOffsetX = offsetX + 12;
            for (; row != lastRow; row++) {
                // mapHeight is the row stride here, the tiles per row, while mapWidth bounds the
                // row count.
                int rowStart = row * mapHeight;
                // x is the tile's horizontal centre and y the row's bottom edge. With no scroll,
                // column 2 gives x = 60, and row 0 gives y = 24.
                int tileY = row * 24 + 24 + offsetY;
                for (int col = firstCol; col <= lastCol; col++) {
                    int tileX = col * 24 + tileOffsetX;
                    int tile = tileMap[rowStart + col] & 0xff;
                    actorGrid[0][tile].draw(g, tileX, tileY);
                }
                // actors are sorted by row and drawn interleaved with the tile rows
                MapObject actor;
                // 6144 is 24 << 10, one tile row in fixed point. actorIdx is never reset between
                // rows, so each actor is drawn once, after the tiles of its own row. The first
                // null entry ends the list, and any actors after it are not drawn.
                for (; actorIdx < actors.length && (actor = actors[actorIdx]) != null && actor.getRow(6144) <= row; actorIdx++) {
                    if (actor.kind == 1 && actor.flags[6]) {
                        hoverMarker.x = actor.sprite.x;
                        hoverMarker.y = actor.sprite.y - 2;
                        hoverMarker.draw(g, offsetX, offsetY);
                    }
                    if (alphaLevel != -1 && actor == bossSprite) {
                        if (bossSprite.props[1] == 1 && bossSprite.motionData[6] == 0) {
                            // shadow shrinks as the boss moves away from its anchor
                            g.setColor(0x000000);
                            // 10240 is 10 << 10 and 24576 is 24 << 10, so the size is 10 * (1 -
                            // offset / 24) pixels. An offset of 12 px gives a 5 px shadow,
                            // shrinking to 0 at 24 px.
                            int shadowSize = mulFixed(10240, 1024 - divFixed(vectorLength(new int[]{bossSprite.motionData[0], bossSprite.motionData[1]}), 24576)) >> 10;
                            g.fillArc(getScrollX() + bossSprite.sprite.x + (bossSprite.motionData[0] >> 10) - (shadowSize >> 1),
                                    getScrollY() + bossSprite.sprite.y + (bossSprite.motionData[1] >> 10) - (shadowSize >> 1), shadowSize, shadowSize, 0, 360);
                        }
                    }
                    actor.render(g, offsetX, offsetY);
                    // When both depths are equal, both conditions hold, and the tether is drawn
                    // after each of the two actors.
                    if (bossActive && (actor == playerActor && playerActor.depth >= bossSprite.depth || actor == bossSprite && bossSprite.depth >= playerActor.depth)) {
                        // line from the player to the boss, drawn after whichever of the two is further back
                        playerActor.sprite.refresh();
                        int startX;
                        if (playerActor.props[1] == 0) {
                            startX = getScrollX() + playerActor.sprite.x;
                        } else if (playerActor.props[1] == 2) {
                            startX = getScrollX() + playerActor.sprite.x - Sprite.bounds[4] / 4 + (bossTimer > 0 ? 5 : 6);
                        } else if (playerActor.props[1] == 4) {
                            startX = getScrollX() + playerActor.sprite.x - 1;
                        } else {
                            startX = getScrollX() + playerActor.sprite.x + Sprite.bounds[4] / 4 - (bossTimer > 0 ? 6 : 7);
                        }
                        int lift = -(playerActor.elevation >> 10);
                        int startY = playerActor.props[1] == 0 ? getScrollY() + playerActor.sprite.y - Sprite.bounds[5] / 2 - (bossTimer > 0 ? 2 : 0) + lift
                                : playerActor.props[1] != 2 && playerActor.props[1] == 4
                                ? getScrollY() + playerActor.sprite.y - Sprite.bounds[5] / 2 - (bossTimer > 0 ? 2 : 0) + lift
                                : getScrollY() + playerActor.sprite.y - Sprite.bounds[5] / 2 + lift;
                        int midX;
                        if (playerActor.props[1] == 0) {
                            midX = getScrollX() + playerActor.sprite.x;
                        } else if (playerActor.props[1] == 2) {
                            midX = getScrollX() + playerActor.sprite.x + Sprite.bounds[5] + (bossTimer > 0 ? 5 : 6);
                        } else if (playerActor.props[1] == 4) {
                            midX = getScrollX() + playerActor.sprite.x - 1;
                        } else {
                            midX = getScrollX() + playerActor.sprite.x - Sprite.bounds[5] - (bossTimer > 0 ? 6 : 7);
                        }
                        int midLift = -(playerActor.elevation >> 10);
                        int midY = playerActor.props[1] == 0 ? getScrollY() + playerActor.sprite.y - Sprite.bounds[5] * 3 / 2 - (bossTimer > 0 ? 2 : 0) + midLift
                                : playerActor.props[1] != 2 && playerActor.props[1] == 4
                                ? getScrollY() + playerActor.sprite.y - Sprite.bounds[5] * 3 / 2 - (bossTimer > 0 ? 2 : 0) + midLift
                                : getScrollY() + playerActor.sprite.y - Sprite.bounds[5] * 3 / 2 + midLift;
                        g.setColor(11184810);
                        g.drawLine(startX, startY, midX, midY);
                        int tipX = getScrollX() + bossSprite.sprite.x;
                        int tipY = getScrollY() + bossSprite.sprite.y - 3 - (bossSprite.elevation >> 10);
                        // Each step of props[2] subtracts 0x3333, dimming green and blue. A value
                        // of 1 gives 0xFFCCCC. Only values 0 to 5 stay within the green and blue
                        // bytes, and 5 gives pure red.
                        g.setColor(16777215 - bossSprite.props[2] * 13107);
                        g.drawLine(midX, midY, tipX, tipY);
                    }
                }
            }
            MapObject actor;
            // Actors whose row lies past the last drawn row are still rendered here, after every
            // tile.
            for (; actorIdx < actors.length && (actor = actors[actorIdx]) != null; actorIdx++) {
                actor.render(g, offsetX, offsetY);
            }
            if (dirtyFlag2) {
                Sprite marker = ambientLayer;
                // altCursorSprite takes over while its animation is unfinished. Without an
                // enemyActor, the marker stays where it was last placed.
                if (!altCursorSprite.isFinished()) {
                    marker = altCursorSprite;
                }
                if (enemyActor != null) {
                    marker.x = enemyActor.sprite.x;
                    marker.y = enemyActor.sprite.y - (enemyActor.elevation >> 10);
                    if (enemyActor.props[7] == 36) {
                        marker.y -= 15;
                    }
                }
                marker.draw(g, offsetX, offsetY);
            }
        }
        if (isAlerted) {
            drawAlert(g);
        }
        if (fadeStep != -1) {
            g.setColor(0x000000);
            // While fadeStep is not -1, bars scrollX pixels tall cover the top and bottom of the
            // view area.
            g.fillRect(0, barTop, screenWidth, scrollX);
            g.fillRect(0, barTop + viewHeight - scrollX, screenWidth, scrollX);
        }
        if (activeTitle != null) {
            int y = barTop + 22;
            int titlePad = 3;
            int align;
            int tx;
            // A title that fits is centred. A wider one is drawn from noticeX, a fixed-point
            // scroll position. Both the box and the text are lifted by noticeY.
            if (noticeWidth < screenWidth) {
                tx = screenWidth >> 1;
                align = Graphics.BASELINE | Graphics.HCENTER;
            } else {
                tx = noticeX >> 10;
                align = Graphics.BASELINE | Graphics.LEFT;
            }
            int th = textRenderer.getLineHeight();
            fillTranslucentRect(g, 0xaa000000, 0, y - noticeY, screenWidth, th + titlePad);
            textRenderer.drawString(g, activeTitle, tx, (y + th) - noticeY, align);
        }
        activeMenu.draw(g, 0, 0);
        int hpLeftX = 57;
        int hpY = 8;
        drawHealthBar(g, hpLeftX, hpY);
        int faceX;
        int faceY;
        Sprite2 face;
        if (hardMode) {
            faceX = 153;
            faceY = 14;
            face = cursorSelect;
        } else {
            faceX = 152;
            faceY = 13;
            face = enemyFrameD;
        }
        // dir is expected in 0 to 5. Only 1 and 4 keep the base height. Directions 0 and 3 move
        // the face 10 px left, and 2 and 5 move it 10 px right.
        int dir = endX / 100000;
        if (dir != 1 && dir != 4) {
            faceY += 6;
        }
        if (dir == 0) {
            faceX -= 10;
        } else if (dir == 2) {
            faceX += 10;
        } else if (dir == 3) {
            faceX -= 10;
        } else if (dir == 5) {
            faceX += 10;
        }
        face.drawAnchored(g, faceX, faceY, Graphics.BOTTOM | Graphics.LEFT);
        int barX = 142;
        int barY = 0;
        backdrop.drawTransformed(g, barX, barY, 0);
        int barWidth = backdrop.getWidth();
        // The second copy overlaps the first by one pixel, so the two halves meet without a gap.
        backdrop.drawTransformed(g, barX + barWidth - 1, barY, 2);
        backSprite.draw(g, barX, 17);
        if (pendingAction != -1) {
            // hudIconPositions holds x,y pairs, so entry n sits at 2n and 2n+1.
            int actionX = GameData.hudIconPositions[pendingAction << 1];
            int actionY = GameData.hudIconPositions[(pendingAction << 1) + 1];

            frameList[pendingAction].draw(g, actionX, actionY);
        }
        // The hint is shown only when no alert, fade or overlay is active.
        if (hintTimer > 0 && !isAlerted && fadeStep == -1 && activeSpriteA == null && activeScreen == null) {
            int th = textRenderer.getLineHeight();
            fillTranslucentRect(g, 0xaa000000, 0, (screenHeight >> 1) - th, screenWidth, th + 3);
            textRenderer.drawString(g, hintText, screenWidth >> 1, screenHeight >> 1, Graphics.BASELINE | Graphics.HCENTER);
        }
        if (dialogText != null) {
            drawHud(g);
        }
        if (activeSpriteA != null) {
            activeSpriteA.render(g, getScrollX(), getScrollY());
            g.setColor(16711680);
        }
        if (activeScreen != null) {
            activeScreen.render(g, 0, 0);
        }
    }

    private static void drawHealthBar(Graphics g, int offsetX, int offsetY) {
        int width = 40 << 10;
        int max = 102400;
        // motionData[6] is read as health on a 0 to 100 scale, since 102400 is 100 << 10. Health
        // 50 gives a 20 px bar out of 40. Values above 100 draw past 40 px.
        int val = playerActor.motionData[6] << 10;
        int barW = mulFixed(divFixed(val, max), width) >> 10;
        int x0 = 57;
        int y0 = 9;
        g.setColor(13703994);
        // The layered one-pixel stripes are drawn over the 8 px fill. barCap then closes the bar
        // at its current end.
        g.fillRect(x0, y0, barW, 8);
        g.setColor(8248007);
        g.fillRect(x0, y0, barW, 1);
        g.setColor(16777215);
        g.fillRect(x0, y0 + 1, barW, 1);
        g.setColor(7937311);
        g.fillRect(x0, y0 + 6, barW, 1);
        g.setColor(3451566);
        g.fillRect(x0, y0 + 7, barW, 1);
        barCap.draw(g, x0 + barW, y0 - 2);
    }

    private static void updateMenu(int dt) {
        if (cooldownTimer != 0) {
            cooldownTimer -= mulFixed((dt << 10), 100);
            if (cooldownTimer <= 0) {
                cooldownTimer = 0;
            }
        }
        // This runs a marquee for text wider than its box. Here blinkTimer holds the text width,
        // dropTimer the fixed-point offset, and messageTimer a 1200 pause. Scrolling stops once
        // the offset reaches width - 168; for a 200 px text, that is 32 px.
        if ((blinkTimer != 0) && (messageTimer == 0)) {
            int diff = mulFixed((dt << 10), 50);
            int total = dropTimer += diff;
            if ((total >> 10) >= blinkTimer - 168) {
                messageTimer = 1200;
            }
        } else if ((blinkTimer != 0) && ((messageTimer -= dt) <= 0)) {
            if (dropTimer != 0) {
                dropTimer = 0;
                messageTimer = 1200;
            } else {
                messageTimer = 0;
            }
        }
        int prevRow = selectedRow;
        if (difficultyIndex == 0) {
            int oldRow = selectedRow;
            if (isInputPending(256)) {
                if (--selectedRow < 0) selectedRow = 0;
            } else if (isInputPending(128) && ++selectedRow >= frameRanges.length) {
                selectedRow = frameRanges.length - 1;
            }
            if ((oldRow != selectedRow) && (frameRanges != null) && (frameRanges.length > 0)) {
                String text;
                int count;
                if ((count = frameRanges[selectedRow][2]) == 1) {
                    text = readString(frameRanges[selectedRow][1]);
                } else {
                    text = readString(frameRanges[selectedRow][1]) + " (" + count + ")";
                }
                showMessage(text, 168);
            }
            if (selectedRow < listScroll) {
                listScroll = Math.max(0, selectedRow - visibleRows + 1);
            } else if (selectedRow >= listScroll + visibleRows) {
                listScroll = selectedRow;
            }
            setSoftLabels(2);
            // Types 14 and 15 always switch to label set 3. Types 16 to 18 do so only while they
            // differ from lastIndex.
            if ((frameRanges != null) && (frameRanges.length > 0) &&
                    ((frameRanges[selectedRow][0] == 14) ||
                     (frameRanges[selectedRow][0] == 15) ||
                     ((frameRanges[selectedRow][0] != lastIndex) &&
                      (((frameRanges[selectedRow][0] == 18) ||
                        (frameRanges[selectedRow][0] == 17)) || (frameRanges[selectedRow][0] == 16))))) {
                setSoftLabels(3);
            }
            if ((frameRanges.length > 0 && (isInputPending(4194304) || isInputPending(16)) &&
                 (difficultyIndex == 0))) {
                int type = frameRanges[selectedRow][0];
                if ((type == 16) || (type == 17) || (type == 18)) {
                    lastIndex = type;
                } else if ((type == 14) || (type == 15)) {
                    // Types 14 and 15 use the same health field as the bar. Below 100 they show
                    // label set 3, and at full health set 1.
                    if (playerActor.motionData[6] < 100) {
                        textRenderer.wrapText(readString(0), 152);
                        setSoftLabels(3);
                    } else {
                        textRenderer.wrapText(readString(0), 152);
                        setSoftLabels(1);
                    }
                }
            }
            if ((difficultyIndex == 0) && (prevRow != selectedRow)) {
                boolean pbHeader = (frameRanges != null) &&
                        (frameRanges.length != 0) &&
                        ((frameRanges[selectedRow][0] == 14) ||
                         (frameRanges[selectedRow][0] == 15)) &&
                        ((frameRanges[prevRow][0] != 14) &&
                         (frameRanges[prevRow][0] != 15));
                boolean ppbHeader = (frameRanges != null) &&
                        (frameRanges.length != 0) &&
                        ((frameRanges[selectedRow][0] != 14) &&
                         (frameRanges[selectedRow][0] != 15)) &&
                        ((frameRanges[prevRow][0] == 14) ||
                         (frameRanges[prevRow][0] == 15));
                if (pbHeader || ppbHeader) {
                    int headerOffset = ((Sprite2) null).getWidth() << 10;
                    cooldownTimer = headerOffset;
                }
            }
        } else if (difficultyIndex == 1) {
            int oldRow = selectedRow;
            if (isInputPending(256)) {
                if (--selectedRow < 0) selectedRow = 0;
            } else if (isInputPending(128) && ++selectedRow >= entries.size()) {
                selectedRow = entries.size() - 1;
            }
            if (selectedRow < listScroll) {
                listScroll = Math.max(0, selectedRow - visibleRows + 1);
            } else if (selectedRow >= listScroll + visibleRows) {
                listScroll = selectedRow;
            }
            if (oldRow != selectedRow) {
                if (entries.size() > 0) {
                    showMessage(readString((((int[])entries.elementAt(selectedRow))[1])), 168);
                } else {
                    blinkTimer = 0;
                    dropTimer = 0;
                }
            }
        } else if (difficultyIndex == 3) {
            // With initDone set, this tab is the help list, and up and down wrap around. Without
            // it, one wrapped entry is read a page at a time.
            int count = initDone ? GameData.helpEntries.length : textColumns[1].length;
            if (isInputPending(256)) {
                if (initDone) {
                    if (--selectedRow < 0) selectedRow = count - 1;
                } else {
                    if (listScroll > 0) {
                        // Paging up jumps to the row just above the current page, then back by
                        // visibleRows.
                        selectedRow = listScroll - 1;
                        listScroll = Math.max(0, selectedRow - visibleRows + 1);
                    }
                }
            } else if (isInputPending(128)) {
                if (initDone) {
                    if (++selectedRow >= count) selectedRow = 0;
                } else {
                    if ((listScroll + visibleRows) < count) {
                        selectedRow = listScroll + visibleRows;
                        listScroll = selectedRow;
                    }
                }
            }
            if (selectedRow < listScroll) {
                listScroll = Math.max(0, selectedRow - visibleRows + 1);
            } else if (selectedRow >= listScroll + visibleRows) {
                listScroll = selectedRow;
            }
            if (initDone && (isInputPending(4194304) || isInputPending(16))) {
                initDone = false;
                String caseStr = buildLabel(GameData.helpEntries[selectedRow][1]);
                textColumns = textRenderer.wrapText(caseStr, 168);
                // 113 is the list area height in pixels. A line height of 14 gives 8 rows.
                int rows = 113 / textRenderer.getLineHeight();
                visibleRows = Math.min(textColumns[1].length, rows);
                listScroll = 0;
                selectedRow = 0;
                setSoftLabels(2);
            } else if (!initDone && isInputPending(2097152)) {
                initDone = true;
                int rows = 113 / textRenderer.getLineHeight();
                visibleRows = Math.min(GameData.helpEntries.length, rows);
                listScroll = 0;
                selectedRow = 0;
                activeInputs = 0;
                activeIndex = 0;
                textColumns = null;
                setSoftLabels(3);
            }
        } else if (difficultyIndex == 2) {
            int oldRow = selectedRow;
            if (isInputPending(256)) {
                // The item tab wraps at both ends, unlike the frameRanges and entries tabs, which
                // clamp.
                if (selectedRow > 0) selectedRow--;
                else selectedRow = GameData.itemOrder.length - 1;
            } else if (isInputPending(128)) {
                if (selectedRow < GameData.itemOrder.length - 1) selectedRow++;
                else selectedRow = 0;
            }
            if (oldRow != selectedRow) {
                int itemId = GameData.itemOrder[selectedRow];
                // Only owned items show a description. itemInfo uses six slots per item, with the
                // string key first.
                if (itemCounts[itemId] > 0) {
                    showMessage(readString(GameData.itemInfo[itemId * 6]), 168);
                } else {
                    blinkTimer = 0;
                    dropTimer = 0;
                }
            }
            if (selectedRow < listScroll) {
                listScroll = Math.max(0, selectedRow - visibleRows + 1);
            } else if (selectedRow >= listScroll + visibleRows) {
                listScroll = selectedRow;
            }
        }
        boolean rebuild = false;
        int prevDiff = difficultyIndex;
        if (isInputPending(2097152)) {
            nextState3 = 101;
            activeInputs = 0;
            activeIndex = 0;
        } else if (isInputActive(64) || isInputActive(32)) {
            // Tabs change only while 64 or 32 is held. A new press then moves one tab and clamps
            // at 0 and at columnCount - 1.
            if (isInputPending(64) && --difficultyIndex < 0) {
                difficultyIndex = 0;
            } else if (isInputPending(32) && ++difficultyIndex >= columnCount) {
                difficultyIndex = columnCount - 1;
            }
        }
        if (prevDiff != difficultyIndex) {
            rebuild = true;
            selectedRow = 0;
            listScroll = 0;
        }
        if (rebuild) {
            if (difficultyIndex == 1) {
                int height = 0;
                visibleRows = entries.size();
                // Each row costs a line plus 5 px, and non-header rows with item[3] set take one
                // more line. The row that reaches 113 is left out. At line height 14, five single
                // rows fit (95 px), and the sixth would reach 114.
                for (int idx = 0; idx < entries.size(); idx++) {
                    height += textRenderer.getLineHeight() + 5;
                    int[] item = (int[])entries.elementAt(idx);
                    boolean isHeader = item[2] == 1;
                    if ((item[3] != -1) && !isHeader) height += textRenderer.getLineHeight();
                    if (height >= 113) {
                        visibleRows = idx;
                        break;
                    }
                }
                if (entries.size() > 0) {
                    // The entries tab scrolls against 176 here, but against 168 when the row
                    // changes.
                    showMessage(readString(((int[])entries.elementAt(selectedRow))[1]), 176);
                } else {
                    blinkTimer = 0;
                    dropTimer = 0;
                }
                setSoftLabels(2);
            } else if (difficultyIndex == 3) {
                int rows = 113 / textRenderer.getLineHeight();
                visibleRows = Math.min(GameData.helpEntries.length, rows);
                initDone = true;
                setSoftLabels(3);
            } else if (difficultyIndex == 0) {
                blinkTimer = 0;
                dropTimer = 0;
                int rows = 113 / textRenderer.getLineHeight();
                visibleRows = Math.min(frameRanges.length, rows);
                // selectedRow was just reset to 0, so with an empty list it becomes -1.
                if (selectedRow >= frameRanges.length) {
                    selectedRow = frameRanges.length - 1;
                }
                setSoftLabels(2);
            } else if (difficultyIndex == 2) {
                int rows = 113 / textRenderer.getLineHeight();
                visibleRows = Math.min(GameData.itemOrder.length, rows);
                blinkTimer = 0;
                dropTimer = 0;
                setSoftLabels(2);
            }
        }
    }

    private static String buildLabel(int key) {
        int defaultKey = 570360193;
        String text = readString(key);
        String[] parts = null;
        // Each listed key reads its own format arguments. Any other key is returned as read,
        // without formatting.
        if (key == 570360190) {
            parts = new String[] {
               readString(570360216), readString(570360174), readString(570360159),
                readString(570360234), readString(defaultKey),
               readString(570360246), readString(570360239)
            };
        } else if (key == 570360210) {
            parts = new String[] {
                readString(570360246)
            };
        } else if (key == 0) {
            parts = new String[] {
                readString(570360216), readString(570360174), ""
            };
        } else if (key == 570360123) {
            parts = new String[] {
                readString(defaultKey)
            };
        } else if ((key == 0) || (key == 570360298)) {
            parts = new String[] {
                readString(defaultKey), readString(defaultKey)
            };
        } else if ((key == 0) || (key == 570360205)) {
            parts = new String[] { readString(defaultKey) };
        }
        String result = (parts == null) ? text : formatString(text, parts);
        // Only this key receives an extra suffix after formatting.
        if (key == 570360190) {
            result = result + (readString(570360089));
        }
        return result;
    }

    private static void showMessage(String text, int minWidth) {
        int w = textRenderer.stringWidth(text);
        // Storing the width turns on marquee scrolling for text wider than minWidth. Otherwise the
        // text stays still. The offset is reset, and the first pause starts in both cases.
        if (w > minWidth) {
            blinkTimer = w;
        } else {
            blinkTimer = 0;
        }
        dropTimer = 0;
        messageTimer = 1200;
    }

}
