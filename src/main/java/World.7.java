import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * All state is held in static fields; the class has no per-instance data.
 */
public final class World {

    private static int backButton;

    private static int counter;

    private static int timer;

    private static String message;

    private static int lastKey2 = -1;

    private static boolean flagA;

    private static boolean flagB;

    private static boolean[] flags;

    private static boolean dirty2;

    private static Sprite2 activeMenu;

    private static Sprite2 backSprite;

    private static Sprite2 backdrop;

    private static Sprite2 enemyFrameD;

    private static Sprite2 cursorSelect;

    private static Sprite2 barCap;

    private static Sprite2[] frameList;

    private static Sprite[] iconSprites = new Sprite[2];

    private static int fadeStep;

    private static int delayTicks;

    private static int fadeSpeed;

    private static int scrollX;

    private static int cursorC;

    private static boolean soundEnabled;

    private static String hintText;

    private static int hintTimer;

    public static boolean[] unlockedFlags;

    /**
     * Command 4 compares op[1], also used as the sprite key, with this hash before it calls
     * initOverlay.
     */
    private static int oldPlayerHash = "old_player".hashCode();

    private static int blockSize;

    private static Hashtable itemIndex;

    private static Hashtable backupStates;

    private static int[][][] mapLayers;

    private static Vector pendingEvents;

    private static Vector activeFlags;

    private static int[] activeScript2;

    public static byte[] paletteData;

    private static Sprite ambientLayer;

    private static boolean redrawFlag;

    private static boolean hasMenu;

    private static boolean menuShown;

    private static boolean hasCutscene;

    public static boolean cutsceneActive;

    private static boolean hardMode;

    private static boolean alarmOn;

    private static int[][] activeScript;

    private static MapObject companionActor;

    private static Hashtable activeSprites;

    public static boolean attackFlag;

    public static MapObject playerActor;

    public static ActorList activeActors;

    private static ActorList activeLayers;

    private static ActorList idleList;

    private static ActorList extraActors;

    public static ActorList deadList;

    private static MapObject activeLayer;

    private static Hashtable actorGroups;

    public static Hashtable animationMap;

    public static Hashtable cacheTable;

    private static Vector entries;

    public static int[] levelSizes;

    public static int viewHeight;

    private static boolean cameraLockX;

    private static boolean cameraLockY;

    private static int cameraMode;

    public static int activeButton;

    private static int tileSetIndex;

    public static byte[] tileMap;

    private static byte[] columnMax;

    private static int mapWidth;

    public static int mapHeight;

    public static int cameraY;

    public static int cameraZ;

    private static int mapPixelSize;

    private static boolean dirtyFlag2;

    private static int boostMeter;

    private static int endX;

    private static byte difficulty;

    public static short[] itemCounts;

    private static short[] attackPower;

    private static short[] defense;

    private static short[] speed;

    private static int[][] frameRanges;

    private static boolean[] featureFlags;

    public static int screenWidth;

    private static String levelName;

    public static int activeInputs;

    static byte[][] dataBlocks;

    private static short[][] patchData;

    private static byte lastKey;

    private static String pendingLevelName;

    // Executes one script command; op[0] selects the command, header belongs to the running script.
    private static void runScript(int[][] script, int[] op) {
        // Commands report back through header[6] of the running script: 0, -1, or a positive count
        // (case 3).
        int[] header = script[0];
        switch (op[0]) {
            case 0:
                loadLevel(op[1]);
                return;

            case 1: {
                MapObject actor = null;
                if (op[2] == -1) {
                    actor = getSprite(op[3]);
                } else {
                    // The loop has no break, so when several actors share the cell, the last one
                    // in the list is chosen.
                    for (int i = 0; i < activeActors.count; i++) {
                        MapObject other;
                        if ((other = activeActors.items[i]).getCellY() == op[2] && other.getCellX() == op[3]) {
                            actor = other;
                        }
                    }
                }
                if (actor != null) {
                    activeLayer = actor;
                } else {
                    activeLayer = MapObject.createAtCell(0, op[2], op[3]);
                }
                if (op[4] == 1) {
                    // levelSizes now refers to the script's own header array, so later writes to
                    // header[6] are visible through it.
                    levelSizes = header;
                    header[6] = 0;
                }
                // op[5] values 1, 2 and 3 map to camera modes 1, 3 and 5. Any other value leaves
                // cameraMode unchanged.
                if (op[5] == 1) {
                    cameraMode = 1;
                } else if (op[5] == 2) {
                    cameraMode = 3;
                } else if (op[5] == 3) {
                    cameraMode = 5;
                }
                if (op[1] == 1) {
                    updateCamera(true);
                    return;
                }
                break;
            }

            case 2: {
                MapObject actor = getSprite(op[2]);
                int id;
                // A group id of -1 means the current level, activeButton.
                if ((id = op[3]) == -1) {
                    id = activeButton;
                }
                moveToGroup(actor, id);
                // With op[1]==1 the actor is placed directly on a cell, unless op[4] is -1.
                // Otherwise it is moved or given a single-waypoint path.
                if (op[1] == 1) {
                    if (op[4] != -1) {
                        actor.setCell(op[4], op[5]);
                    }
                } else {
                    if (op[7] == 1) {
                        actor.moveTo(op[4], op[5]);
                    } else {
                        actor.paths[0] = new int[] { op[4], op[5] };
                        actor.attributes[5] = 0;
                    }
                    if (op[8] == 1) {
                        actor.flags[5] = true;
                    }
                    // Linking the script header into paths[2] pairs with header[6]=0 below;
                    // without the link, header[6] becomes -1.
                    if (op[6] == 1) {
                        actor.paths[2] = header;
                    }
                }
                header[6] = op[6] == 1 ? 0 : -1;
                return;
            }

            case 3:
                if (op[1] != 0 && op[1] != 2) {
                    header[6] = 0;
                    return;
                }
                // Divides by 40 and floors the result at 1, so op[2]=100 gives 2 and op[2]=10
                // still gives 1, never 0. Any op[1] other than 0 or 2 sets 0 instead.
                header[6] = Math.max(1, op[2] / 40);
                return;

            case 4: {
                int id = op[3] == -1 ? activeButton : op[3];
                boolean flag = op[6] == 1;
                int dx = op[7];
                int dy = op[8];
                MapObject actor = createUnit(op[2], id, op[4], op[5]);
                if (op[1] == oldPlayerHash) {
                    actor.initOverlay();
                }
                // Offsets are shifted left by 10 to match the fixed-point positions, so dx=3 adds
                // 3072.
                actor.setPosX(actor.posX + (dx << 10));
                actor.setPosY(actor.posY + (dy << 10));
                actor.flags[0] = true;
                actor.flags[9] = flag;
                boolean run = true;
                // When op[6]==1 and a sprite is already registered under key op[1], the new actor
                // is neither registered nor added to a group.
                if (flag && getSprite(op[1]) != null) {
                    run = false;
                }
                if (run) {
                    registerSprite(actor, op[1]);
                    addToGroup(actor, id);
                    return;
                }
                break;
            }

            case 5: {
                int id;
                MapObject actor = getSprite(id = op[1]);
                unregisterSprite(id);
                if (activeButton != -1 && actor.attributes[0] == activeButton) {
                    removeActor(actor, true);
                }
                // Removes the actor from the first group that contains it only.
                Enumeration enumeration = actorGroups.elements();
                while (enumeration.hasMoreElements()) {
                    Vector group;
                    if ((group = (Vector) enumeration.nextElement()).contains(actor)) {
                        group.removeElement(actor);
                        break;
                    }
                }
                // activeLayer falls back to the player so it never keeps pointing at a removed
                // actor.
                if (actor == activeLayer) {
                    activeLayer = playerActor;
                }
                return;
            }

            case 6:
                showSpeechBubble(readString(op[1]), op[2], op[3] == 1);
                // Writes into the command array itself, so op[4] stays 1 on later reads of this
                // command.
                op[4] = 1;
                header[6] = 0;
                return;

            case 7:
                header[6] = 0;
                return;

            case 8:
                recordEvent(op[1], op[2], op[4] == 1);
                return;

            case 9: {
                int id = op[1];
                int amount = op[2];
                boolean flag = op[3] == 1;
                // Clamped at zero: removing 5 from a count of 3 leaves 0. The name id is the first
                // of six nameIds slots per item.
                itemCounts[id] = (short) Math.max(0, itemCounts[id] - amount);
                if (!flag) {
                    String name = readString(GameData.nameIds[id * 6]);
                    addNotice("- " + name);
                }
                return;
            }

            case 10:
                getSprite(op[1]).setFacing(op[2]);
                return;

            case 11:
                // op[1]==0 stores six values under op[2], replacing any earlier ones. Any other
                // op[1] removes the key.
                if (op[1] == 0) {
                    int[] values = new int[] { op[3], op[4], op[5], op[6], op[7], op[8] };
                    cacheTable.put(new Integer(op[2]), values);
                    return;
                }
                cacheTable.remove(new Integer(op[2]));
                return;

            case 12:
                if (op[1] == 2) {
                    startPhaseB(op[2] == 1);
                    dirtyFlag2 = true;
                } else if (op[1] == 1) {
                    startPhaseA(op[2] == 1);
                }
                header[6] = op[2] == 1 ? -1 : 0;
                // Keeps a reference to this script's header, not a copy.
                activeScript2 = header;
                return;

            case 13: {
                int id;
                int[] entry;
                if (op[1] == 0) {
                    // Entry layout: key, string id, status (set to 1 by op[1]==1), then op[5],
                    // op[6], op[4]. Any op[1] other than 0 or 1 removes the entry.
                    entry = new int[] { op[2], op[3], 0, op[5], op[6], op[4] };
                    id = op[3];
                } else {
                    entry = null;
                    // The loop has no break, so the entry with the lowest index wins. New entries
                    // are inserted at index 0, so this finds the most recently added entry with a
                    // matching key.
                    for (int i = entries.size() - 1; i >= 0; i--) {
                        int[] candidate;
                        if ((candidate = (int[]) entries.elementAt(i)) != null && candidate[0] == op[2]) {
                            entry = candidate;
                        }
                    }
                    if (entry == null) {
                        return;
                    }
                    id = entry[1];
                }
                String name = readString(id);
                if (op[1] == 0) {
                    entries.insertElementAt(entry, 0);
                    addNotice(readString(570360217) + ": " + name);
                    return;
                }
                if (op[1] == 1) {
                    entry[2] = 1;
                    addNotice(readString(570360145));
                    return;
                }
                entries.removeElement(entry);
                return;
            }

            case 14: {
                int id;
                String text = readString(id = op[1]);
                String[] args = null;
                int key = 570360193;
                if (id != 0 && id != 0) {
                    if (id != 0 && id != 570360298) {
                        if (id == 0 || id == 0 || id == 570360123 || id == 570360205) {
                            args = new String[] { readString(key) };
                        }
                    } else {
                        args = new String[] { readString(key), readString(key) };
                    }
                } else {
                    args = new String[] { readString(570360246) };
                }
                if (args != null) {
                    text = formatString(text, args);
                }
                loadScene(text);
                header[6] = 0;
                return;
            }

            case 15:
                applyFlagEvent(op[1]);
                return;

            case 16: {
                int id = op[1];
                Integer index;
                if ((index = (Integer) backupStates.get(new Integer(id))) != null) {
                    removeTrigger(index.intValue());
                    return;
                }
                break;
            }

            case 18:
                if (featureFlags[2]) {
                    pendingLevelName = levelName;
                    handleCommand(35);
                    backButton = 35;
                    return;
                }
                if (op[1] >= 0) {
                    saveGame(1);
                    // The cast keeps only the low 8 bits of op[1].
                    lastKey = (byte) op[1];
                    initGameState();
                    return;
                }
                resetGame();
                return;

            case 19:
                return;

            case 21:
                hasCutscene = op[1] == 0;
                activeInputs = 0;
                return;

            case 24:
                soundEnabled = true;
                fadeStep = op[1];
                delayTicks = op[2];
                // A speed of 0 defaults to 3. A speed of -1 applies the end value at once and
                // clears soundEnabled.
                fadeSpeed = op[3] == 0 ? 3 : op[3];
                header[6] = op[4] == 1 ? 0 : -1;
                cursorC = 0;
                if (delayTicks == 0) {
                    if (fadeStep == 0) {
                        cursorC = 25;
                    } else if (fadeStep == 1) {
                        // Half the view height rounded up: a viewHeight of 175 gives 88.
                        cursorC = viewHeight + 1 >> 1;
                    }
                }
                if (fadeSpeed == -1) {
                    scrollX = cursorC;
                    soundEnabled = false;
                    return;
                }
                break;

            case 25: {
                int id = op[1];
                int arg = op[2];
                int dep = op[3] == -1 ? activeButton : op[3];
                int px = op[4];
                // The sum is shifted as a whole because + binds tighter than <<: op[5]=2 and
                // op[6]=5 give (48 + 5) << 10 = 54272. The first coordinate comes from op[5]/op[6]
                // and the second from op[4]/op[7].
                MapObject actor = MapObject.createAtPixel(4, (op[5] * 24) + op[6] << 10, (px * 24)
                        + op[7] << 10);
                actor.motionData[0] = id;
                actor.resetSprite(arg);
                addToGroup(actor, dep);
                return;
            }

            case 26:
                // op[3]==1 adds to the stored value; otherwise it overwrites it.
                addStat(op[1], op[2], op[3] == 1);
                return;

            case 27:
                // Compound assignment narrows back to short, so results past 32767 wrap.
                attackPower[op[1]] += op[2];
                return;

            case 28:
                attackPower[op[1]] -= op[2];
                return;

            case 29:
                defense[op[1]] += op[2];
                return;

            case 31:
                speed[op[1]] += op[2];
                return;

            case 33:
            case 34: {
                // Command 33 sets the matching unlock flags and 34 clears them. The pair matches
                // in either order, and every matching row is changed.
                boolean flag = op[0] == 33;
                int first = op[1];
                int second = op[2];
                for (int i = 0; i < GameData.triggerTable.length; i++) {
                    if ((GameData.triggerTable[i][0] == first && GameData.triggerTable[i][5] == second)
                            || (GameData.triggerTable[i][0] == second && GameData.triggerTable[i][5] == first)) {
                        unlockedFlags[i] = flag;
                    }
                }
                return;
            }

            case 35: {
                int id = op[1];
                Integer index;
                if ((index = (Integer) backupStates.get(new Integer(id))) != null) {
                    int[][] frame;
                    (frame = findTemplate(index.intValue(), false))[0][5] = 0;
                    frame[0][6] = -1;
                    frame[0][7] = 0;
                    return;
                }
                break;
            }
        }
    }

    /**
     * Stores amount when the key is absent or add is false; otherwise adds it to the old value.
     * Returns the value now stored.
     */
    private static Integer addStat(int id, int amount, boolean add) {
        Integer key = new Integer(id);
        Integer value = new Integer(amount);
        Object old;
        if ((old = itemIndex.get(key)) != null && add) {
            value = new Integer(((Integer) old).intValue() + value.intValue());
        }
        itemIndex.put(key, value);
        return value;
    }

    /**
     * Returns null for an id that was never stored.
     */
    private static Integer getStat(int id) {
        Integer key = new Integer(id);
        return (Integer) itemIndex.get(key);
    }

    private static void applyFlagEvent(int flag) {
        switch (flag) {
            case 0:
                cutsceneActive = true;
                return;

            case 1:
                cutsceneActive = false;
                return;

            case 2:
                return;

            case 3:
                return;

            case 4:
                return;

            case 5:
                return;

            case 6:
                return;

            case 7:
                return;

            case 8:
                return;

            case 9:
                return;

            case 10:
                return;

            case 11:
                return;

            case 12:
                return;

            case 13:
                return;

            case 14:
                return;

            case 15:
                return;

            case 16:
                return;

            case 17:
                // Acts only on a change, so a repeated 17 does not reset endX or boostMeter.
                if (!hardMode) {
                    hardMode = true;
                    endX = 300000;
                    boostMeter = 98;
                    if (GameData.levelData[activeButton * 5 + 1] == 1 && difficulty == 1) {
                        return;
                    }
                }
                break;

            case 18:
                if (hardMode) {
                    hardMode = false;
                    endX = 0;
                    boostMeter = 0;
                    if (GameData.levelData[activeButton * 5 + 1] == 1 && difficulty == 1) {
                        return;
                    }
                }
                break;

            case 19:
                return;

            case 20:
                return;

            case 21:
                attackFlag = false;
                // refreshAnimation is called after the value changes so that it picks up the new
                // motionData[6].
                playerActor.motionData[6] = 100;
                playerActor.refreshAnimation();
                return;

            case 22:
                alarmOn = false;
                return;

            case 23:
                alarmOn = true;
                return;

            case 24:
                return;

            case 25:
                return;

            case 26:
                return;

            case 27:
                difficulty = 0;
                return;

            case 28:
                difficulty = 1;
                return;

            case 29:
                difficulty = 2;
                return;

            case 30:
                return;

            case 31:
                return;

            case 32:
                return;

            case 33:
                return;

            case 34:
                attackFlag = false;
                playerActor.motionData[6] = 25;
                playerActor.refreshAnimation();
                return;

            case 35:
                saveGame(0);
                break;
        }
    }

    /**
     * Drops only the first matching frame from activeFlags, but clears scripts[0] on every sprite
     * whose script carries this id.
     */
    private static void removeTrigger(int id) {
        Enumeration enumeration = activeFlags.elements();
        while (enumeration.hasMoreElements()) {
            int[][] frame;
            if ((frame = (int[][]) enumeration.nextElement())[0][0] == id) {
                activeFlags.removeElement(frame);
                break;
            }
        }
        Enumeration spriteEnumeration = activeSprites.elements();
        while (spriteEnumeration.hasMoreElements()) {
            MapObject actor;
            int[][] frame;
            if ((frame = (actor = (MapObject) spriteEnumeration.nextElement()).scripts[0]) != null
                    && frame[0][0] == id) {
                actor.scripts[0] = null;
            }
        }
    }

    // Loads the level's tile map and actors from its resource.
    private static void loadLevel(int level) {
        resetGame2();
        try {
            int id = GameData.levelData[level * 5];
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(loadResource(id)));
            resetGame2();
            int oldLevel = activeButton;
            activeButton = level;
            byte oldDifficulty = difficulty;
            difficulty = (byte) GameData.levelData[activeButton * 5 + 4];
            if (oldDifficulty != difficulty || oldLevel != activeButton) {
                setMusicTrack(difficulty, activeButton);
            }
            resetGame2();
            // The old lists are emptied before they are replaced, so any other holder of those
            // objects sees zero actors.
            activeActors.count = 0;
            activeLayers.count = 0;
            idleList.count = 0;
            extraActors.count = 0;
            deadList.count = 0;
            activeActors = null;
            activeLayers = null;
            idleList = null;
            extraActors = null;
            deadList = null;
            activeActors = new ActorList();
            activeLayers = new ActorList();
            idleList = new ActorList((byte) 0);
            extraActors = new ActorList((byte) 0);
            deadList = new ActorList((byte) 0);
            tileSetIndex = stream.readByte();
            // The 133 activations run only on the first level load; dirty2 stays true afterwards.
            if (!dirty2) {
                resetGame2();
                for (int i = 0; i < 133; i++) {
                    activate(i, 0);
                    if (i % 5 == 0) {
                        resetGame2();
                    }
                }
                resetGame2();
                dirty2 = true;
            }
            resetGame2();
            mapWidth = stream.readByte();
            // Pixel extents are tile counts times 24: a map 20 tiles high gives cameraY = 480.
            cameraY = (mapHeight = stream.readByte()) * 24;
            cameraZ = mapWidth * 24;
            // The camera is locked on an axis when the map's pixel extent is no larger than the
            // screen extent it is compared with.
            cameraLockX = cameraY <= screenWidth;
            cameraLockY = cameraZ <= viewHeight;
            tileMap = new byte[mapWidth * mapHeight];
            stream.readFully(tileMap);
            resetGame2();
            for (int i = 0; i < tileMap.length; i++) {
                // Only when the tile set has fewer than 300 entries, tiles numbered 100 or above
                // are cleared to -1, which getTile then reports as 255.
                if ((tileMap[i] & 255) >= 100
                        && GameData.tileSets[tileSetIndex].length < 300) {
                    tileMap[i] = -1;
                }
            }
            columnMax = new byte[mapWidth];
            // Each column stores the largest coverAt value found in it, never less than 1.
            for (int x = 0; x < mapWidth; x++) {
                byte best = 1;
                for (int y = 0; y < mapHeight; y++) {
                    byte cover;
                    if ((cover = coverAt(x, y)) > best) {
                        best = cover;
                    }
                }
                columnMax[x] = (byte) best;
            }
            byte count = stream.readByte();
            new ActorList((byte) 0);
            for (int i = 0; i < count; i++) {
                byte kindId = stream.readByte();
                short posX = stream.readShort();
                short posY = stream.readShort();
                byte kind;
                MapObject actor;
                // Kinds 70, 71 and 72 become type-7 objects, kind 74 becomes type 9, and every
                // other kind becomes type 0.
                if ((kind = GameData.spawnTable[kindId][0]) != 70 && kind != 71 && kind != 72) {
                    if (kind == 74) {
                        actor = MapObject.createAtTile(9, posX, posY);
                    } else {
                        actor = MapObject.createAtTile(0, posX, posY);
                    }
                } else {
                    actor = MapObject.createAtTile(7, posX, posY);
                }
                actor.variant = kindId;
                if (actor.kind == 9 && alarmOn) {
                    spawnAtTile(actor);
                }
                actor.flags[0] = true;
                actor.setSpriteId(kind);
                actor.sprite.playAnimation(0, true);
                short frame;
                // When the animation's first patchData value is 1, the sprite is restarted. If its
                // first frame time is then Integer.MAX_VALUE, this spawn is skipped and the actor
                // is never added.
                if ((frame = patchData[actor.sprite.animIndex][0]) == 1) {
                    actor.sprite.restart();
                    if (Sprite.frameTimes[0] == Integer.MAX_VALUE) {
                        continue;
                    }
                }
                // Starts the sprite on a random frame between 0 and the frame count minus one.
                actor.sprite.setFrame(randomRange(0, frame - 1));
                actor.setSize(GameData.spawnTable[kindId][1], GameData.spawnTable[kindId][2]);
                // The spawn-table offset is in whole units, so it is shifted into fixed point
                // before it is subtracted.
                actor.anchorY -= GameData.spawnTable[kindId][3] << 10;
                addActor(actor, false);
            }
            resetGame2();
            // Reapplies the sprite changes stored for this level to actors matched by exact
            // position and sprite id.
            if (animationMap.containsKey(new Integer(activeButton))) {
                Vector frames = (Vector) animationMap.get(new Integer(activeButton));
                for (int i = 0; i < frames.size(); i++) {
                    int[] entry = (int[]) frames.elementAt(i);
                    MapObject actor;
                    if ((actor = findActor(activeLayers, entry[0], entry[1], entry[2])) != null) {
                        actor.resetSprite(entry[3]);
                        // entry[3] equal to 86 collapses the actor's size and anchors to zero.
                        if (entry[3] == 86) {
                            actor.width = actor.height = actor.anchorX = actor.anchorY = 0;
                        } else if (((entry[2] == 70 || entry[2] == 71 || entry[2] == 72)
                                && entry[2] == entry[3])) {
                            actor.sprite.setState(1);
                            actor.flags[1] = true;
                        } else if (entry[2] == 74 && entry[2] == entry[3]) {
                            actor.sprite.setState(1);
                            actor.attributes[1] = -1;
                        } else if (entry[2] == 50 && entry[2] == entry[3]) {
                            removeActor(actor, true);
                        }
                    }
                }
            }
            resetGame2();
            if (actorGroups.containsKey(new Integer(activeButton))) {
                Vector group = (Vector) actorGroups.get(new Integer(activeButton));
                for (int i = 0; i < group.size(); i++) {
                    MapObject actor;
                    // Only kind-1 actors with flags[7] set and motionData[6] at or below zero get
                    // an animation. When anim[1] is 5, anim[10] supplies the start frame;
                    // otherwise frame 0 is used.
                    if ((actor = (MapObject) group.elementAt(i)).kind == 1 && actor.flags[7]
                            && actor.motionData[6] <= 0) {
                        byte[] anim = GameData.animTable[actor.attributes[7]];
                        byte animFrame = 0;
                        if (anim[1] == 5) {
                            animFrame = anim[10];
                        }
                        actor.sprite.playAnimation(animFrame, true);
                    }
                    addActor(actor, false);
                }
            }
            resetGame2();
            flushAddedActors();
            updateCamera(true);
            mapPixelSize = mapWidth * 24;
            initCursor();
            collectActiveLayers(activeActors);
            stream.close();
        } catch (Exception e) {
        }
        // Runs whether or not the loading above finished, so the hint always follows activeButton.
        int hintIndex;
        if ((hintIndex = GameData.levelData[activeButton * 5 + 3]) != -1) {
            hintText = readString(hintIndex);
            hintTimer = 1500;
        } else {
            hintTimer = 0;
            hintText = null;
        }
        resetGame2();
    }

    private static void setMusicTrack(int state, int level) {
        int track;
        if (state == 0) {
            if (level != 6 && level != 43) {
                track = 184549749;
            } else {
                track = 184549749;
            }
        } else if (state == 1 && (level == -1 || GameData.levelData[level * 5 + 1] != 0)) {
            track = 184549749;
        } else {
            track = 184549749;
        }
        // saveEvent runs only when the track changes. lastKey2 starts at -1, so the first call
        // always fires.
        if (track != lastKey2) {
            saveEvent(lastKey2 = track);
        }
    }

    /**
     * Returns the first actor whose fixed-point position and sprite id all match exactly, or null.
     */
    private static MapObject findActor(ActorList list, int x, int y, int z) {
        for (int i = 0; i < list.count; i++) {
            MapObject actor;
            if ((actor = list.items[i]).posX == x && actor.posY == y
                    && actor.spriteId == z) {
                return actor;
            }
        }
        return null;
    }

    private static boolean isInBounds(int x, int y) {
        if (x < 0 || x > mapWidth - 1 || y < 0 || y > mapHeight - 1) {
            return false;
        }
        return true;
    }

    public static int getTile(int x, int y) {
        if (!isInBounds(x, y)) {
            return 255;
        }
        // The map is stored column by column, so index = x * mapHeight + y; with mapHeight 10,
        // cell (2, 3) is byte 23. The & 255 reads the byte unsigned, so a cleared tile (-1) reads
        // as 255, the same value returned for cells outside the map.
        return tileMap[x * mapHeight + y] & 255;
    }

    public static boolean isSolid(int x, int y) {
        byte terrain;
        // terrainAt returning -1 has every bit set, so it would pass the mask test; it is excluded
        // first. Otherwise all four bits of 120 (bits 3 to 6) must be set for the cell to count as
        // solid.
        if ((terrain = terrainAt(x, y)) != -1 && (terrain & 120) == 120) {
            return true;
        }
        return false;
    }

}
