import java.util.Hashtable;
import java.util.Vector;

/**
 * Static world state and the per-frame world update: actors, timers, the camera and pending warps.
 */
public final class World {

    private static int nextState;
    private static int frameTime;
    private static String romanField;
    private static int lastKey2 = -1;
    private static boolean flagB;
    private static boolean[] flags;
    private static boolean dirty2;
    private static Sprite2 activeMenu;
    private static Sprite2 backSprite;
    private static Sprite2 backdrop;
    private static Sprite2 enemyFrameD;
    private static Sprite2 cursorSelect;
    private static Sprite2[] frameList;
    private static Sprite[] iconSprites = new Sprite[2];
    private static Sprite[] buildingSlots = new Sprite[2];
    private static int fadeStep;
    private static int delayTicks;
    private static int fadeSpeed;
    private static int scrollX;
    private static int cursorC;
    private static boolean soundEnabled;
    private static String hintText;
    private static int hintTimer;
    /**
     * -1 means no warp is pending.
     */
    public static int pendingWarp = -1;
    public static boolean[] activeAi;
    /**
     * Used as the event target id when pushing events to the player.
     */
    public static final int playerHash = "player".hashCode();
    private static int slotIndex;
    private static Hashtable stashItems;
    private static Vector pendingEvents;
    private static int[] blockIndex;
    public static byte[] spriteRefCounts;
    private static Sprite ambientLayer;
    private static Sprite altCursorSprite;
    private static boolean dirtyFlag2;
    private static boolean hasMenu;
    private static boolean hasDialog;
    private static boolean hasCutscene;
    private static boolean hardMode;
    private static boolean gameOver;
    public static MapObject activeSpriteA;
    private static MapObject companionActor;
    private static Hashtable activeSprites;
    public static MapObject bossActor;
    private static int[] attributes;
    public static MapObject activeScreen;
    private static int lastIndex;
    public static MapObject player;
    public static ActorList activeActors;
    private static ActorList activeLayers;
    private static ActorList idleList;
    private static ActorList extraActors;
    public static ActorList nearbyAllies;
    private static MapObject activeLayer;
    private static Vector entries;
    public static int[] tileQuery;
    public static int tileHeight;
    public static int[] cameraPos;
    private static boolean cameraLockX;
    private static boolean cameraLockY;
    private static int cameraMode;
    public static int levelIndex;
    public static byte[] tileMap;
    public static int startix;
    public static int startiy;
    private static int mapPixelSize;
    private static boolean isAlerted;
    private static int bonusScore;
    private static int boostMeter;
    private static int endX;
    private static boolean pendingSound;
    public static short[] inventory;
    private static int difficultyIndex;
    private static String[] labels;
    private static short[] paletteIndex;
    private static int[][] frameRanges;
    private static int selectedRow;
    private static int listScroll;
    private static int visibleRows;
    private static int columnCount;
    private static Sprite2 menuLayer;
    private static int dropTimer;
    private static int blinkTimer;
    private static boolean initDone;
    private static boolean assetsLoaded;
    public static int screenHeight;
    public static int screenWidth;
    static byte[][] stringTable;
    public static int currentState;
    public static TextRenderer textRenderer;

    /**
     * Per-frame world update. In state 101 it reacts to the two input keys and builds the item list; afterwards it
     * updates the overlay actors, timers, nearby-actor lists, actors, the ambient sprite, the slide value, the camera
     * and a pending warp.
     */
    private static void updateWorld(int elapsed) {
        // Cleared every frame; only key handling and the game-end path set it.
        nextState = 0;
        if (currentState == 101 && activeScreen == null && activeSpriteA == null) {
            final boolean keyReturn = isInputPending(2097152);
            final boolean keyFire = isInputPending(4194304);
            if (keyReturn) {
                runInState(101);
                nextState = 31;
            } else if (keyFire) {
                if (!assetsLoaded) {
                    activate(109, 0);
                    iconSprites[0] = new Sprite(109, 0);
                    iconSprites[1] = new Sprite(109, 0);
                    iconSprites[0].play(0, true);
                    iconSprites[1].play(1, true);
                    activate(110, 0);
                    buildingSlots[0] = new Sprite(110, 0);
                    buildingSlots[1] = new Sprite(110, 0);
                    buildingSlots[0].play(0, true);
                    buildingSlots[1].play(1, true);
                    labels = new String[6];
                    labels[0] = readString(570360303);
                    labels[1] = readString(570360243);
                    labels[2] = readString(570360242);
                    labels[3] = readString(570360282);
                    labels[4] = readString(0);
                    labels[5] = readString(0);
                    activate(96, 0);
                    for (int i = 0; i < 2; ++i) {
                        menuLayer = new Sprite2(loadResource(33554925), 9);
                    }
                    activate(112, 0);
                    new Sprite(112, 0).play(0, true);
                    assetsLoaded = true;
                }
                // Bubble pass that moves entries whose third value is 1 behind the others
                boolean swapped = true;
                // Adjacent swaps happen only between an entry with third value 1 and one without.
                // The relative order within each group is therefore kept.
                while (swapped) {
                    swapped = false;
                    for (int i2 = 1; i2 < entries.size(); ++i2) {
                        final int[] entry = (int[]) entries.elementAt(i2);
                        final int[] prev = (int[]) entries.elementAt(i2 - 1);
                        final int at = (entry[2] == 1) ? 1 : 0;
                        final int bt = (prev[2] == 1) ? 1 : 0;
                        if (at == 0 && bt != 0) {
                            entries.removeElementAt(i2);
                            entries.insertElementAt(entry, i2 - 1);
                            swapped = true;
                        }
                    }
                }
                initDone = true;
                paletteIndex = inventory;
                columnCount = 4;
                difficultyIndex = 0;
                final Vector list = new Vector<>();
                // itemTable holds six values per item. Column 0 is the name index, column 1 the
                // sort key, and columns 2 and 3 the two prices.
                for (int i3 = 0; i3 < paletteIndex.length; ++i3) {
                    final short n = paletteIndex[i3];
                    final int nameIndex = GameData.itemTable[i3 * 6];
                    final int priceA = GameData.itemTable[i3 * 6 + 2];
                    final int priceB = GameData.itemTable[i3 * 6 + 3];
                    // difficultyIndex is set to 0 just above, so priceA is the price taken here.
                    final int price = (difficultyIndex == 0) ? priceA : priceB;
                    // Items with a zero count never appear, and neither do the item indices listed
                    // below.
                    if (n > 0) {
                        boolean skip = false;
                        switch (i3) {
                            case 22:
                            case 28:
                            case 59:
                            case 60:
                            case 61:
                            case 62:
                            case 63:
                            case 74:
                            case 75:
                            case 77:
                            case 132:
                            case 133:
                                skip = true;
                                break;
                        }
                        if (!skip) {
                            // Each row is {item index, name index, count, price}.
                            list.addElement(new int[]{i3, nameIndex, n, price});
                        }
                    }
                }
                frameRanges = new int[list.size()][];
                for (int i4 = 0; i4 < frameRanges.length; ++i4) {
                    frameRanges[i4] = (int[]) list.elementAt(i4);
                }
                // Sort descending by the item's sort key
                for (boolean swapped2 = true; swapped2; ) {
                    swapped2 = false;
                    for (int i5 = 1; i5 < frameRanges.length; ++i5) {
                        final int[] row = frameRanges[i5];
                        final int[] prevRow = frameRanges[i5 - 1];
                        if (GameData.itemTable[6 * row[0] + 1] > GameData.itemTable[6 * prevRow[0] + 1]) {
                            frameRanges[i5] = prevRow;
                            frameRanges[i5 - 1] = row;
                            swapped2 = true;
                        }
                    }
                }
                // Rows that fit in 113 pixels, capped at the row count; a line height of 16 gives
                // 7 rows.
                visibleRows = Math.min(frameRanges.length, 113 / textRenderer.getLineHeight());
                if (selectedRow >= frameRanges.length) {
                    selectedRow = frameRanges.length - 1;
                }
                selectedRow = 0;
                listScroll = 0;
                dropTimer = 0;
                blinkTimer = 0;
                final short n2;
                if ((n2 = inventory[77]) != 0) {
                    // Splits the count into its decimal digits
                    final Vector vector = new Vector<>();
                    int n3 = 0;
                    // One iteration per decimal digit, least significant first. For 305 the passes
                    // give 5, 0, 3, and the loop stops at 10000 because that exceeds 3050.
                    for (int n4 = 10; n4 <= n2 * 10; n4 *= 10) {
                        final int n5 = (n2 % n4 - n3) * 10 / n4;
                        n3 += n2 % n4 - n3;
                        vector.addElement(new Byte((byte) n5));
                    }
                    final byte[] array = new byte[vector.size()];
                    // Reverses the collected digits so they are stored most significant first; 305
                    // becomes {3, 0, 5}.
                    for (int i6 = 0; i6 < array.length; ++i6) {
                        array[array.length - i6 - 1] = (byte) vector.elementAt(i6);
                    }
                } else {
                    (new byte[1])[0] = 0;
                }
                runInState(101);
                nextState = 102;
            }
        }
        if (activeSpriteA != null) {
            activeSpriteA.update(elapsed);
        }
        if (activeScreen != null) {
            activeScreen.update(elapsed);
        }
        updateNotices(elapsed);
        // The hint counts down only while nothing is alerted, fading or overlaid, and it clears
        // when the count reaches zero.
        if (!isAlerted && fadeStep == -1 && activeSpriteA == null && activeScreen == null && hintTimer > 0
                && (hintTimer -= elapsed) <= 0) {
            hintTimer = 0;
            hintText = null;
        }
        if (activeSpriteA == null && activeScreen == null && levelIndex >= 0) {
            endX += elapsed;
            // endX cycles through 0 to 599999 in the units of elapsed. hardMode holds during the
            // second half of the cycle, from 300000 on.
            while (endX >= 600000) {
                endX -= 600000;
            }
            final boolean levelFlag = GameData.levelTable[levelIndex * 5 + 1] == 1;
            if (boostMeter > 0 && !hardMode) {
                // Outside hardMode the meter drains towards 0; inside it, the meter fills towards
                // the cap of 98. Both use the same rate of 15 applied to elapsed.
                if ((boostMeter -= mulFixed(3 * 5, elapsed << 10) >> 10) < 0) {
                    boostMeter = 0;
                }
            } else if (boostMeter != 98 && hardMode && (boostMeter += mulFixed(3 * 5, elapsed << 10) >> 10) > 98) {
                boostMeter = 98;
            }
            if (endX >= 300000 && !hardMode) {
                hardMode = true;
            } else if (endX < 300000 && hardMode) {
                hardMode = false;
            }
            // The event needs a full meter during hardMode. pendingSound is cleared so it is
            // pushed only once.
            if (hardMode && pendingSound && levelFlag && boostMeter == 98) {
                pushEvent(readString(570360188), playerHash, true);
                pendingSound = false;
            }
        }
        if (tileMap != null) {
            collectNearbyActors();
            collectNearbyPlayers();
            updateEnemies(elapsed);
        }
        if (levelIndex != -1) {
            updateActors(elapsed);
        }
        if (!gameOver) {
            int ended = 0;
            if (getStat(slotIndex).intValue() == 1) {
                ended = 1;
            }
            if (ended == 0) {
                // Actors before the player in the list are updated this frame. Once the player is
                // found with motionData[6] at 0, the loop stops and the remaining actors are not
                // updated.
                for (int j = 0; j < activeActors.count; ++j) {
                    final MapObject mapObject2;
                    if ((mapObject2 = activeActors.items[j]) == player && mapObject2.motionData[6] == 0) {
                        ended = 1;
                        break;
                    }
                    mapObject2.update(elapsed);
                }
            }
            if (ended != 0) {
                bonusScore = 0;
                startPhaseB(false);
                isAlerted = true;
                handleCommand(104);
                nextState = 104;
                lastKey2 = -1;
                // Ending returns before the actor queues, camera and pending warp are processed.
                return;
            }
        }
        // Removals are flushed before additions, then the active layers are rebuilt from the
        // resulting list.
        flushRemovedActors();
        flushAddedActors();
        collectActiveLayers(activeActors);
        // The ambient block runs while a boss exists or the alternate cursor sprite is still
        // playing.
        if (bossActor != null || !altCursorSprite.isFinished()) {
            // lastIndex falls back to 0 when it is unset or its inventory count is zero.
            if (lastIndex == -1 || inventory[lastIndex] == 0) {
                lastIndex = 0;
            }
            if (!dirtyFlag2 && inventory[0] > 0) {
                dirtyFlag2 = true;
                ambientLayer.restart();
                updateMusicTrack();
            } else if (dirtyFlag2 || !altCursorSprite.isFinished()) {
                if (bossActor != null) {
                    updateMusicTrack();
                }
                ambientLayer.update(elapsed);
                if (!altCursorSprite.isFinished()) {
                    altCursorSprite.update(elapsed);
                    if (altCursorSprite.isFinished()) {
                        dirtyFlag2 = false;
                    }
                }
            }
        } else if (altCursorSprite.isFinished()) {
            dirtyFlag2 = false;
        }
        updateScripts();
        final int direction;
        if (soundEnabled) {
            if ((direction = ((cursorC > scrollX) ? 1 : -1)) > 0) {
                if ((scrollX += fadeSpeed) >= cursorC) {
                    scrollX = cursorC;
                    soundEnabled = false;
                    if (direction < 0 && cursorC == 0) {
                        fadeStep = -1;
                    }
                }
            } else if (direction < 0 && (scrollX -= fadeSpeed) <= cursorC) {
                scrollX = cursorC;
                soundEnabled = false;
                // Reaching 0 while sliding down resets fadeStep to -1. When scrollX already equals
                // cursorC, direction is -1, so the value snaps and sliding stops at once.
                if (direction < 0 && cursorC == 0) {
                    fadeStep = -1;
                }
            }
        }
        updateCamera(false);
        if (pendingWarp != -1) {
            final byte b7 = GameData.warpTable[pendingWarp][1];
            final byte b8 = GameData.warpTable[pendingWarp][2];
            final byte b9 = GameData.warpTable[pendingWarp][3];
            final byte b10 = GameData.warpTable[pendingWarp][4];
            final byte b11 = GameData.warpTable[pendingWarp][5];
            final byte b12 = GameData.warpTable[pendingWarp][6];
            final byte b13 = GameData.warpTable[pendingWarp][7];
            final byte b14 = GameData.warpTable[pendingWarp][8];
            final boolean b15 = GameData.warpTable[pendingWarp][9] == 1;
            // pendingWarp is cleared before positioning, so a warp set during positionPlayer stays
            // pending for a later frame.
            pendingWarp = -1;
            // Table columns go out in swapped pairs: 2 before 1, 4 before 3 and 7 before 6.
            // Columns 5 and 8 keep their places.
            positionPlayer(b8, b7, b10, b9, b11, b13, b12, b14, b15);
            saveGame(1);
        }
    }

    /**
     * Picks the ambient sprite's animation from the boss actor's remaining health, keeping the current frame.
     * Nothing changes unless the boss actor is of a matching kind.
     */
    private static void updateMusicTrack() {
        short n = -1;
        if (bossActor.kind == 1 && bossActor.flags[7]) {
            n = GameData.enemyTable[bossActor.variant * 10 + 6];
        } else if (bossActor.kind == 1 && bossActor.attributes[7] == 36) {
            n = 0 + (1 << 1) + (1 << 3);
        } else if (bossActor.kind == 1 && bossActor.attributes[7] == 34) {
            n = 200 * 2;
        }
        // n only acts as a gate here: a negative value means the boss is not of a matching kind,
        // so nothing changes.
        if (n < 0) {
            return;
        }
        int n2;
        // Buckets the boss's motionData[6] in steps of 33: 1 to 33 give animation 4, 34 to 66 give
        // 8, and anything higher gives 6. A value of 0 also gives 4, because Java truncates -1/33
        // to 0.
        if ((n2 = (bossActor.motionData[6] - 1) / 33) == 0) {
            n2 = (0 + (1 << 2));
        } else if (n2 == 1) {
            n2 = 0 + (1 << 3);
        } else {
            n2 = 0 + (1 << 1) + (1 << 2);
        }
        // The current frame is carried over so that switching animation does not restart the
        // ambient sprite.
        if (ambientLayer.animation != n2) {
            final int frame = ambientLayer.getFrame();
            ambientLayer.setAnimation(n2);
            ambientLayer.setFrame(frame);
        }
    }

    /**
     * Collects actors within a 60-pixel square around the player and at most 24 pixels of altitude apart
     * into {@code extraActors}.
     */
    private static void collectNearbyActors() {
        final int left = player.posX - 30 * (1 << 10);
        final int top = player.posY - 30 * (1 << 10);
        final int size = 60 * (1 << 10);
        extraActors.count = 0;
        for (int i = 0; i < activeActors.count; ++i) {
            final MapObject mapObject;
            // Offsets are 30 pixels in 10-bit fixed point, so the square is centred on the player.
            // Actors are tested at their anchored bounds.
            if ((mapObject = activeActors.items[i]) != player && Math.abs(player.altitude - mapObject.altitude) <= 24 * (1 << 10)
                    && rectOverlaps(left, top, size, size, mapObject.posX + mapObject.anchorX, mapObject.posY + mapObject.anchorY, mapObject.width, mapObject.height)) {
                extraActors.add(mapObject);
            }
        }
    }

    /**
     * Collects living actors of kind 1 on the player's team within a 216-pixel square around the player,
     * limited to the matching types, into {@code nearbyAllies}.
     */
    private static void collectNearbyPlayers() {
        final int left = player.posX - 108 * (1 << 10);
        final int top = player.posY - 108 * (1 << 10);
        final int size = 216 * (1 << 10);
        nearbyAllies.count = 0;
        for (int i = 0; i < activeActors.count; ++i) {
            final MapObject mapObject;
            // Same team means an equal attributes[0]; actors with motionData[6] at 0 are left out.
            if ((mapObject = activeActors.items[i]) != player && mapObject.kind == 1 && mapObject.motionData[6] > 0 && mapObject.attributes[0] == player.attributes[0]) {
                if (!rectOverlaps(left, top, size, size, mapObject.posX + mapObject.anchorX, mapObject.posY + mapObject.anchorY, mapObject.width, mapObject.height)) {
                    continue;
                }
                if (mapObject.flags[8] || GameData.typeTable[mapObject.attributes[7]][1] == 5 || mapObject.attributes[7] == 36 || mapObject.attributes[7] == 34) {
                    nearbyAllies.add(mapObject);
                }
            }
        }
    }

    /**
     * Moves the camera towards the centre of {@code activeLayer}, instantly or eased by the frame time and
     * limited by {@code cameraMode}, then clamps it to the map and centres locked axes.
     */
    private static void updateCamera(final boolean instant) {
        if (activeLayer != null) {
            final int altitude = activeLayer.altitude;
            final int rawX = (activeLayer.posX >> 10) - (screenWidth >> 1);
            // Altitude is subtracted so that a raised object is framed higher. Y is clamped here
            // to mapPixelSize - tileHeight, while X only gets its lower bound at this point.
            final int targetY = Math.min(Math.max(0, (activeLayer.posY - altitude >> 10) - (screenHeight >> 1)), mapPixelSize - tileHeight);
            final int targetX = Math.max(0, rawX);
            // Once the camera sits on its target, a pending tileQuery is released by setting its
            // slot 6 to -1. Otherwise the speed limit is lifted by setting cameraMode to -1.
            if (cameraPos[0] == targetX && cameraPos[1] == targetY) {
                if (tileQuery != null) {
                    tileQuery[6] = -1;
                    tileQuery = null;
                } else {
                    cameraMode = -1;
                }
            }
            final int[] pos = cameraPos;
            final int viewWidth = screenWidth;
            final int viewHeight = tileHeight;
            final int mapWidth = startix;
            final int mapHeight = startiy;
            final boolean lockX = cameraLockX;
            final boolean lockY = cameraLockY;
            final int mode = cameraMode;
            final int clampedX = Math.min(Math.max(targetX, 0), mapWidth - viewWidth);
            final int clampedY = Math.min(Math.max(targetY, 0), mapHeight - viewHeight);
            if (instant) {
                pos[0] = clampedX;
                pos[1] = clampedY;
            } else {
                // Each frame covers a fraction of the remaining distance scaled by frameTime. Mode
                // -2 doubles the move, a mode of 0 or more caps it at that many pixels, and -1
                // leaves it uncapped.
                final int step = mulFixed(5, frameTime << 10);
                int dx = mulFixed(step, clampedX - pos[0]);
                int dy = mulFixed(step, clampedY - pos[1]);
                if (mode == -2) {
                    dx <<= 1;
                    dy <<= 1;
                } else if (mode != -1) {
                    dx = clampMagnitude(dx, mode);
                    dy = clampMagnitude(dy, mode);
                }
                // A minimum move of one pixel keeps the easing from stalling short of the target.
                if (dx == 0 && pos[0] != clampedX) {
                    dx = pos[0] < clampedX ? 1 : -1;
                }
                if (dy == 0 && pos[1] != clampedY) {
                    dy = pos[1] < clampedY ? 1 : -1;
                }
                if (dx > 0 && pos[0] > clampedX || dx < 0 && pos[0] < clampedX) {
                    pos[0] = clampedX;
                } else {
                    pos[0] += dx;
                }
                if (dy > 0 && pos[1] > clampedY || dy < 0 && pos[1] < clampedY) {
                    pos[1] = clampedY;
                } else {
                    pos[1] += dy;
                }
            }
            // If the map is smaller than the view, the lower bound wins and the position ends at
            // 0.
            if (pos[0] < 0) {
                pos[0] = 0;
            } else if (pos[0] + screenWidth > mapWidth) {
                pos[0] = mapWidth - screenWidth;
            }
            if (pos[1] < 0) {
                pos[1] = 0;
            } else if (pos[1] + viewHeight > mapHeight) {
                pos[1] = mapHeight - viewHeight;
            }
            // A locked axis ignores the target and centres the map. A map 200 pixels wide in a
            // 240-pixel view gives -20.
            if (lockX) {
                pos[0] = (mapWidth - viewWidth) / 2;
            }
            if (lockY) {
                pos[1] = (mapHeight - viewHeight) / 2;
            }
        }
    }

    /**
     * Queues a {@link MapObject} for addition to {@code activeActors}; when {@code b} is true the queue is flushed at once.
     */
    public static void addActor(final MapObject mapObject, final boolean b) {
        // Additions wait in activeLayers so actors can be added while activeActors is being
        // iterated.
        activeLayers.add(mapObject);
        if (b) {
            flushAddedActors();
        }
    }

    /**
     * Moves all queued additions into {@code activeActors}.
     */
    private static void flushAddedActors() {
        for (int i = 0; i < activeLayers.count; ++i) {
            final MapObject mapObject;
            (mapObject = activeLayers.items[i]).onAdded();
            activeActors.add(mapObject);
        }
        activeLayers.count = 0;
    }

    /**
     * Queues a {@link MapObject} for removal; when {@code b} is true the queue is flushed at once.
     * The object is also taken out of the pending additions.
     */
    public static void removeActor(final MapObject mapObject, final boolean b) {
        idleList.add(mapObject);
        if (b) {
            flushRemovedActors();
        }
        // An object queued for both addition and removal is dropped from the additions, so it
        // never enters activeActors through this queue.
        activeLayers.remove(mapObject);
    }

    /**
     * Removes all queued objects from {@code activeActors}. For kind 1 objects, unless {@code blockIndex[0]} is 2,
     * the reference count of their sprite id is lowered and the resource is released when it reaches zero.
     */
    private static void flushRemovedActors() {
        final ActorList list = idleList;
        for (int i = 0; i < list.count; ++i) {
            final MapObject obj = list.items[i];
            // Reference counting is skipped while blockIndex[0] is 2, and sprite ids 0 and 15 are
            // never counted.
            final boolean blocked = blockIndex != null && blockIndex[0] == 2;
            if (obj.kind == 1 && !blocked && obj.spriteId != 0 && obj.spriteId != 15) {
                // The count is floored at 0 and the resource is released when it gets there.
                if (--spriteRefCounts[obj.spriteId] <= 0) {
                    spriteRefCounts[obj.spriteId] = 0;
                    deactivate(obj.sprite.resourceId, 0);
                }
            }
            activeActors.remove(obj);
            // Layers are rebuilt after every single removal, not once per flush.
            collectActiveLayers(activeActors);
        }
        list.count = 0;
    }

    /**
     * Converts a fixed-point coordinate (10 fraction bits) to a 24-pixel tile index.
     */
    public static int pixelToTile(final int in) {
        final int tile;
        // Converts to whole pixels, then tiles. 50 pixels gives tile 2, and -5 pixels gives tile
        // -1 because negative values are shifted down by one.
        return (tile = in >> 10) / 24 - ((tile < 0) ? 1 : 0);
    }

    /**
     * Limits the magnitude of {@code n} to {@code n2}, keeping its sign.
     */
    private static int clampMagnitude(final int n, final int n2) {
        if (n < 0) {
            // n2 is treated as a non-negative limit; n = -7 with n2 = 3 gives -3.
            return Math.max(n, -n2);
        }
        if (n > 0) {
            return Math.min(n, n2);
        }
        return n;
    }

    /**
     * Returns {@code true} when any of {@code hasMenu}, {@code hasDialog} or {@code hasCutscene} is set.
     */
    public static boolean isAnyMenuOpen() {
        return hasMenu || hasDialog || hasCutscene;
    }

    /**
     * Tests whether the player's bounds overlap the inclusive tile rectangle from ({@code left}, {@code top})
     * to ({@code right}, {@code bottom}).
     */
    public static boolean isTileInView(final int top, final int left, final int bottom, final int right) {
        // Tile to fixed point: tile 2 starts at pixel 48, which is 49152. Note the parameter order
        // is top, left, bottom, right.
        final int n5 = left * 24 << 10;
        final int n6 = top * 24 << 10;
        // Widths are inclusive of the last tile, so left 2 and right 3 give 48 pixels.
        return rectOverlaps(player.getLeft(), player.getTop(), player.width, player.height, n5, n6, ((right + 1) * 24 << 10) - n5, ((bottom + 1) * 24 << 10) - n6);
    }

    /**
     * Returns whether the player's probe point lies inside the given inclusive bounds.
     */
    private static boolean isPlayerInRect(final int minX, final int minY, final int maxX, final int maxY) {
        final int[] probeNeighbor;
        if ((probeNeighbor = player.probeNeighbor(false))[0] >= minX && probeNeighbor[0] <= maxX && probeNeighbor[1] >= minY && probeNeighbor[1] <= maxY) {
            return true;
        }
        return false;
    }
}
