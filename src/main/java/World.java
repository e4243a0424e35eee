import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Global game state kept in static fields. initGameState builds a session, releaseGameState drops
 * it, and handleCommand reacts to command codes.
 */
public final class World
{
        private static int currentState;
        private static int nextState;
        private static int lastLevel;
        private static String message;
        private static int lastKey2 = -1;
        private static boolean flagA;
        private static boolean flagB;
        private static boolean[] flags;
        private static boolean dirty2;
        private static Sprite2 activeMenuSprite;
        private static Sprite2 dialogSprite;
        private static Sprite2 backSprite;
        private static Sprite2 assetA;
        private static Sprite2 assetE;
        private static Sprite2 cursorSelect;
        private static Sprite2[] frameList;
        private static int pendingAction = -1;
        private static Sprite[] iconSprites = new Sprite[2];
        private static Sprite[] buildingSlots = new Sprite[2];
        private static int fadeStep;
        private static int barStart;
        private static int barTarget;
        private static int delayTicks;
        private static int fadeSpeed;
        private static boolean soundEnabled;
        private static String hintText;
        private static int hintTimer;
        public static int selectedIndex = -1;
        public static boolean[] unlockedFlags;
        public static final int playerHash = "player".hashCode();
        private static int oldPlayerHash = "old_player".hashCode();
        private static int switchesOnHash;
        private static int sleepingAlexHash;
        private static int seedTypesHash;
        private static int dinoRemainsTypesHash;
        private static int fishTypesHash;
        private static int gameOverHash;
        private static Hashtable itemIndex;
        private static Hashtable backupStates;
        private static int[][][] mapLayers;
        private static Vector pendingEvents;
        private static Vector activeFlags;
        private static int[] activeScript2;
        private static int[] blockIndex;
        public static byte[] paletteData;
        private static Sprite ambientLayer;
        private static Sprite altCursorSprite;
        private static boolean dirtyFlag2;
        private static boolean hasMenu;
        private static boolean hasDialog;
        private static boolean hasCutscene;
        public static boolean cutsceneActive;
        private static SceneData cachedScene;
        private static boolean hardMode;
        private static boolean alarmOn;
        private static int[] spriteFlags;
        private static int[][] activeScript;
        private static boolean gameOver;
        public static MapObject activeSpriteA;
        private static MapObject companionActor;
        private static boolean redrawNeeded;
        private static boolean stepDone;
        private static Hashtable activeSprites;
        private static MapObject targetSprite;
        public static MapObject enemyActor;
        public static boolean attackFlag;
        public static boolean hitFlag;
        public static boolean dirtyFlag;
        public static boolean bossActive;
        public static MapObject cursorActor;
        public static int bossTimer;
        public static int bossCooldown;
        private static int[] attributes;
        public static MapObject activeScreen;
        public static int idleCounter;
        private static int lastIndex2;
        private static boolean dashFlag2;
        public static MapObject playerActor;
        public static ActorList activeActors;
        private static ActorList activeLayers;
        private static ActorList idleList;
        private static ActorList extraActors;
        public static ActorList deadList;
        private static MapObject activeLayer;
        private static MapObject activeUnit;
        private static Hashtable cache;
        private static Hashtable actorGroups;
        public static Hashtable animationMap;
        public static Hashtable cacheTable;
        private static Vector entries;
        public static int[] areaCount;
        public static boolean fastForward;
        private static int[] goalCounts;
        private static int[] cameraShift;
        private static Vector pendingNotices;
        private static String activeTitle;
        private static int noticeY;
        private static int noticeTargetY;
        private static int noticeWidth;
        private static int noticeX;
        private static int noticeMinX;
        private static int noticeTimer;
        private static int noticeState;
        private static Vector iconQueue;
        private static String dialogText;
        private static Sprite iconView2;
        private static int iconY;
        private static int iconTargetY;
        private static int iconX;
        private static int iconState;
        private static int barTop;
        public static int viewHeight;
        public static int[] cameraPos;
        private static boolean cameraLockX;
        private static boolean cameraLockY;
        private static int cameraMode;
        private static int blockId;
        public static int currentSprite;
        private static int tileSetIndex;
        public static byte[] tileMap;
        private static byte[] columnMax;
        private static int mapWidth;
        public static int mapHeight;
        public static int cameraY;
        public static int cameraZ;
        private static int mapPixelSize;
        private static int phase;
        private static boolean isAlerted;
        private static int bonusScore;
        private static int boostMeter;
        private static int phaseTimer;
        private static int endX;
        private static boolean pendingSound;
        private static byte difficulty;
        private static boolean[] spriteVisible;
        private static boolean isSaved;
        private static boolean hintShown;
        private static byte lastInput;
        public static short[] itemCounts;
        private static byte[] saveBytes;
        private static boolean[] blockedFlags;
        private static int difficultyIndex;
        private static String[] labels;
        private static Sprite iconSprite2;
        private static boolean[] seenFlags;
        private static short[][] frameTable;
        private static short[] paletteIndex;
        private static short[] attackPower;
        private static short[] defense;
        private static short[] speed;
        private static short[] heights;
        private static int[][] frameRanges;
        private static int selectedRow;
        private static int listScroll;
        private static int visibleRows;
        private static int columnCount;
        private static int direction;
        private static Sprite2 menuLayer;
        private static int selected;
        private static int dropTimer;
        private static int blinkTimer;
        private static boolean initDone;
        private static char[][] textColumns;
        private static MapObject bossSprite;
        public static byte alphaLevel;
        private static boolean marqueeActive;
        private static int marqueeOffset;
        private static int marqueeDir;
        private static int marqueeRow;
        private static long elapsedTicks;
        private static short[][] indexTable;
        private static byte phaseCode;
        private static int phaseTimer2;
        private static Sprite2 backgroundLayer;
        private static Sprite2 endSprite;
        private static Sprite animController;
        private static byte[] saveData2;
        private static boolean[] featureFlags;
        private static boolean demoNoticeDone;
        private static boolean inRecordWrite;
        private static boolean hasRecord2;
        private static boolean showInfoPanel;
        private static Sprite infoPanel;
        private static GameCanvas canvas;
        public static GameMIDletSTRANDED2 midlet;
        private static int idleThreshold;
        public static Thread[] workerThreads;
        private static boolean needsRepaint;
        private static boolean paused;
        private static boolean repaintPending;
        public static Display display;
        public static int screenHeight;
        public static int screenWidth;
        private static int animationTick4;
        private static int horizontalSpacing;
        private static boolean suppressDraw;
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
        private static int topOffset;
        private static int leftOffset;
        private static int rightOffset;
        private static String menuLabel;
        private static String backLabel;
        private static boolean moreEntries;
        private static boolean labelsLoaded;
        public static boolean ignoreNotify;
        private static int statusCode;
        private static String statusText;
        private static boolean dirty;
        private static long demoElapsed;
        private static long demoTimeLimitMs;
        private static long demoStartTime;
        private static boolean demoTimerActive;
        private static int pressedKey;
        private static boolean skipNextTick;
        private static int eventCounter;
        private static boolean pointerHeld;
        private static boolean altLabel;
        private static Player currentPlayer;
        private static byte[] sinTable;
        private static byte[] sqrtTable;
        private static Random random;
        private static boolean[] disabledButtons;
        private static int[] timerValues;
        private static int[] timerReloads;
        private static Stack undoStack;
        private static int leftKeyCode;
        private static int rightKeyCode;
        public static int activeInputs;
        private static int okKeyCode;
        private static int backKeyCode;
        private static int fireKeyCode;
        private static boolean mirrorKeys;
        private static Command leftCommand;
        private static Command rightCommand;
        private static char[] glyphChars;
        private static char[] rightLabelChars;
        private static char[] headerChars;
        private static char[] bodyChars;
        private static char[] footerChars;
        private static char[] buttonChars;
        private static char[] cancelChars;
        private static Sprite2 loadingBar;
        private static int leftAlign;
        private static int rightAlign;
        private static int leftSoftkeyType;
        private static int cancelPriority;
        private static final char[] emptyLabel;
        private static int labelWidth;
        private static Sprite[][] actorGrid;
        private static Sprite cursorActor2;
        private static Sprite hoverMarker;
        private static MapObject[] actors;
        private static int[] bitValues;
        private static int[] sectionSizes;
        private static int subtypeCount;
        private static boolean showDebugText;
        private static boolean incremental;
        private static int lastLength;
        private static boolean scanFailed;
        private static int loadIndex;
        private static int loadProgress;
        private static int[] entryIds;
        private static int[] entryOffsets;
        private static DataInputStream archiveStream;
        private static byte[] entryBytes;
        private static byte[] copyBuffer;
        private static Hashtable byteCache;
        private static String[] archiveNames;
        private static String[] itemDescriptions;
        private static int[] aliasTable;
        private static int[] aliasTargets;
        private static int currentArchiveIndex;
        private static short[] headerOffsets;
        private static Sprite2[] slots;
        private static byte[] slotFlags;
        private static short[] slotIndices;
        private static boolean[] loadedSets;
        private static short[] entryCounts;
        static byte[][] stringTable;
        static short[][][] animationFrames;
        static int[][][] animationTimings;
        private static short[] countTable;
        private static short[][] patchData;
        static short[][][] clipData;
        static int[][][] clipTimings;
        private static byte[] groupCounts;
        private static boolean[][] collisionMaps;
        private static byte[][][] groupMasks;
        private static Object[] currentLayout;
        private static Sprite2 currentSpriteSheet;
        private static byte startLevel;
        private static String[] demoMenuTexts;
        public static int speedLevel;
        public static TextRenderer textRenderer;
        private static boolean dialogConfirmed;
        private static int dialogProgress;
        private static int dialogTextWidth;
        private static int dialogLineCount;
        private static String pendingLevelName;
        private static String currentText;
        private static int[] stateStack;
        private static int stackTop;
        private static int sourceX;
        private static int lastSelected;
        private static int sceneX;
        private static int sceneY;
        private static int selectAccel;
        private static int centerOffset;
        private static int sceneTimer;
        private static Sprite2 gameLayer;
        private static Sprite2 displaySprite;
        private static Sprite2[] frames;
        private static int loadedItems;
        private static int totalItems;
        private static int frameIndex;
        private static boolean drawingFlag;
        private static boolean redrawPending;
        private static TextRenderer rootBar;
        private static Sprite[] buttons;
        private static Sprite2 overlay;
        private static Sprite2 contentSprite;
        private static Object[] messageLines;
        private static int[] validIds;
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
        private static int[] alignResult;
        private static int selectedIndex2;
        private static char[][] wrappedText;
        private static int visibleLines;
        private static int scrollRange;
        private static int firstLine;
        private static boolean dialogShown;

        static
        {
                // Persistent values are keyed by the hash of their name
                "enclosures".hashCode();
                "biogroups".hashCode();
                switchesOnHash = "switches_on_count".hashCode();
                sleepingAlexHash = "sleeping_alex".hashCode();
                "fish_in_aquarium".hashCode();
                "seeds_in_garden".hashCode();
                seedTypesHash = "seed_types".hashCode();
                dinoRemainsTypesHash = "dino_remains_types".hashCode();
                fishTypesHash = "fish_types".hashCode();
                gameOverHash = "game_over".hashCode();
                "dummy_timemachine".hashCode();
                itemIndex = new Hashtable();
                pendingEvents = new Vector();
                blockIndex = null;
                lastIndex2 = -1;
                dashFlag2 = false;
                entries = new Vector();
                goalCounts = new int[2];
                cameraShift = new int[2];
                cameraPos = new int[2];
                cameraMode = -1;
                blockId = 0;
                currentSprite = -1;
                bonusScore = 0;
                // initGameState sets this back to 0, so 98 only holds before the first game.
                boostMeter = 98;
                pendingSound = true;
                lastInput = 0;
                // 135 entries per stat. initGameState reallocates them at the same size for a
                // fresh session.
                itemCounts = new short[135];
                attackPower = new short[135];
                defense = new short[135];
                speed = new short[135];
                heights = new short[135];
                marqueeActive = false;
                marqueeOffset = 0;
                marqueeDir = 0;
                marqueeRow = -1;
                elapsedTicks = 0L;
                phaseCode = -1;
                featureFlags = new boolean[3];
                hasRecord2 = false;
                showInfoPanel = false;
                infoPanel = null;
                idleThreshold = 0;
                workerThreads = new Thread[4];
                needsRepaint = true;
                paused = true;
                repaintPending = false;
                backBuffer = null;
                pendingText = null;
                frameCounter = 0;
                labelsLoaded = false;
                ignoreNotify = true;
                dirty = true;
                demoElapsed = 0L;
                // One minute, in milliseconds.
                demoTimeLimitMs = 60000L;
                demoStartTime = 0L;
                demoTimerActive = false;
                pressedKey = -1;
                skipNextTick = false;
                eventCounter = 0;
                char[] ellipsis = {'.', '.', '.'};
                Font.getFont(0, 0, 8);
                new StringBuffer();
                new Hashtable();
                System.currentTimeMillis();
                pointerHeld = true;
                altLabel = true;
                currentPlayer = null;
                int[] bounceOffsets = {0, 1, 2, 3, 3, 3, 2, 1, 0};
                // Seeded from the clock, so sequences differ between runs.
                random = new Random(System.currentTimeMillis());
                disabledButtons = new boolean[5];
                timerValues = new int[5];
                timerReloads = new int[5];
                undoStack = new Stack();
                // A static final field must be assigned exactly once, here in the static
                // initializer.
                emptyLabel = new char[0];
                labelWidth = 0;
                int[] softKeyMap = {126, -1, -1, 123, 124, 125, 127, 129, 130, 132};
                // Entry i is 1 << i for i from 0 to 31. Bit 31 is Integer.MIN_VALUE because int is
                // signed.
                bitValues = new int[] {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072,
                                262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432, 67108864, 134217728, 268435456,
                                536870912, 1073741824, Integer.MIN_VALUE};
                sectionSizes = new int[] {4, 0};
                copyBuffer = new byte[128];
                byteCache = new Hashtable();
                demoMenuTexts = new String[4];
                speedLevel = 2;
                dialogTextWidth = 1;
                stateStack = new int[10];
                stackTop = 0;
                drawingFlag = false;
                redrawPending = false;
                new Hashtable();
                new Vector(0, 1);
                buttons = new Sprite[2];
                alignResult = new int[2];
                dialogShown = true;
        }

        /**
         * Builds a session from startLevel. -1, 0 and 1 start fresh, while higher values keep
         * saved stats. -1 loads level 0, and any other value loads that block. Persistent actors
         * and sprites from an earlier session are filtered, not discarded.
         */
        private static void initGameState()
        {
                eventCounter = 0;

                World.resetGame2();

                // startLevel -1 makes both flags true, 0 or 1 makes only flag2 true, and 2 or more
                // makes both false. So flag2 also covers the -1 case.
                boolean flag1 = World.startLevel == -1;
                boolean flag2 = World.startLevel <= 1;

                flags = new boolean[2];
                barTop = 24;
                // The view is the screen minus the 24-pixel bar, so a 320-pixel screen leaves 296.
                viewHeight = screenHeight - barTop;
                World.fadeStep = -1;

                World.hardMode = false;
                World.boostMeter = 0;
                World.hintTimer = 0;

                pendingNotices = new Vector();
                World.activeTitle = null;
                World.noticeState = 0;
                World.noticeY = 41;

                World.resetGame2();
                World.initSprites();

                World.resetGame2();

                World.activate(98, 0);

                World.hoverMarker = new Sprite(98, 0);

                World.hoverMarker.setAnimation(0, true);

                // 100 actor slots, new for every session.
                World.actors = new MapObject[100];
                World.resetGame2();

                // These containers are reused when they exist, so persistent objects from the last
                // session carry over and are filtered below. releaseGameState nulls them, which
                // forces new ones.
                if (activeActors == null)
                        activeActors = new ActorList();
                if (actorGroups == null)
                        actorGroups = new Hashtable(50);
                if (activeSprites == null)
                        activeSprites = new Hashtable();

                // Only persistent objects of kind 1 survive a new game
                for (int i = 0; i < activeActors.count;)
                {
                        MapObject mapobject;
                        if ((mapobject = activeActors.items[i]).kind != 1 || !mapobject.flags[9])
                        {
                                // Moves the count - (i + 1) items after i down one slot. With i =
                                // 2 and count 5, items 3 and 4 are copied into slots 2 and 3.
                                System.arraycopy(activeActors.items, i + 1, activeActors.items, i, activeActors.count - (i + 1));
                                activeActors.count--;
                        }
                        else
                              i++;
                }

                // Only the Vectors held in the table change here, not the table itself, so the key
                // enumeration is unaffected. Groups that end up empty stay in the table.
                Enumeration t_enum = actorGroups.keys();
                while (t_enum.hasMoreElements())
                {
                        int group_name_hash = ((Integer) t_enum.nextElement()).intValue();
                        Vector a_group = (Vector) actorGroups.get(new Integer(group_name_hash));
                        for (int i = 0; i < a_group.size();)
                        {
                                MapObject mapobject;
                                if ((mapobject = (MapObject) a_group.elementAt(i)).kind != 1 || !mapobject.flags[9])
                                {
                                        a_group.removeElementAt(i);
                                }
                                else
                                      i++;
                        }
                }

                // Keys are collected first and removed after the enumeration ends, so the table is
                // not changed while its keys are being walked.
                Vector a_vector = new Vector();
                Enumeration t_enum2 = activeSprites.keys();
                while (t_enum2.hasMoreElements())
                {
                        int group_name_hash;
                        MapObject mapobject1 = (MapObject) activeSprites.get(new Integer(group_name_hash = ((Integer) t_enum2.nextElement()).intValue()));
                        // Java binds && before ||, so a sprite is kept only when its kind is 1 and
                        // it is either the player (motionData[4] equals playerHash) or has
                        // flags[9] set. Every other key is queued for removal.
                        if (mapobject1.kind != 1 || mapobject1.motionData[4] != playerHash && !mapobject1.flags[9])
                        {
                                a_vector.addElement(new Integer(group_name_hash));
                        }
                }

                for (int i = 0; i < a_vector.size(); i++)
                {
                        activeSprites.remove(a_vector.elementAt(i));
                }

                World.resetGame2();

                // Unlike activeActors, these lists start empty every session.
                World.activeLayers = new ActorList();
                World.idleList = new ActorList((byte) 0);
                World.extraActors = new ActorList((byte) 0);
                World.deadList = new ActorList((byte) 0);

                cache = new Hashtable();
                animationMap = new Hashtable();

                pendingNotices = new Vector();
                iconQueue = new Vector();

                // Created only when missing, so unlock state outlives a new game. releaseGameState
                // resets it by nulling the array.
                if (unlockedFlags == null)
                {
                        unlockedFlags = new boolean[GameData.unlockNames.length];
                        for (int i = 0; i < unlockedFlags.length; i++)
                        {
                                unlockedFlags[i] = false;
                        }
                }

                if (World.spriteFlags == null)
                {
                        // '\n' is char 10, so this allocates 10 slots, each then set to -1.
                        World.spriteFlags = new int['\n'];
                        for (int i = 0; i < World.spriteFlags.length; i++)
                        {
                                World.spriteFlags[i] = -1;
                        }
                }

                World.hitFlag = false;

                World.attackFlag = false;

                World.dirtyFlag = false;
                World.bossActive = false;

                World.bossCooldown = -1;

                World.alarmOn = true;

                World.pendingAction = -1;

                World.hasMenu = false;
                World.hasDialog = false;

                World.hasCutscene = false;

                World.difficulty = 1;

                // The flag list is rebuilt when it is missing or when startLevel is 0 or 1. With
                // -1 or 2 and above, the existing entries are kept and filtered below.
                if (activeFlags == null || (flag2 && !flag1))
                {
                        activeFlags = new Vector();
                }

                // Only entries whose [0][2] equals 1 survive. i moves on only when an entry is
                // kept.
                for (int i = 0; i < activeFlags.size();)
                {
                        boolean flag3 = ((int[][]) activeFlags.elementAt(i))[0][2] == 1;
                        if (flag3)
                        {
                                i++;
                        }
                        else
                        {
                                activeFlags.removeElementAt(i);
                        }
                }

                World.resetGame2();

                // A fresh session for startLevel -1, 0 or 1 gets new stat arrays, blocked flags,
                // player and lookup tables. From 2 upward, restoreGameState keeps the old ones
                // instead.
                if (flag2)
                {
                        itemCounts = new short[135];
                        attackPower = new short[135];
                        defense = new short[135];
                        speed = new short[135];
                        heights = new short[135];

                        blockedFlags = new boolean[GameData.blockTypes.length];

                        World.cutsceneActive = false;
                        World.endX = 0;

                        World.hardMode = false;

                        World.pendingSound = true;

                        World.resetGame2();

                        // The player is registered under playerHash, the key the sprite filter
                        // above keeps across sessions.
                        World.playerActor = MapObject.createAtPixel(1, 0, 0);

                        World.playerActor.resetSprite(0);
                        World.playerActor.refreshAnimation();

                        World.playerActor.attributes[0] = -1;
                        World.playerActor.setSize(16,12);

                        World.registerSprite(World.playerActor, playerHash);

                        World.playerActor.motionData[6] = 100;

                        World.resetGame2();

                        // New lookup tables are made only for a fresh session; restoreGameState
                        // keeps the existing ones.
                        itemIndex = new Hashtable();

                        entries = new Vector();
                        cacheTable = new Hashtable();

                        // A fresh session starts the switches count at 5 and the game_over stat at
                        // 0.
                        World.addStat(World.switchesOnHash, 5, false);
                        World.addStat(World.gameOverHash, 0, false);

                } else
                {
                     World.restoreGameState();
                }

                World.resetGame2();

                // Exactly one of these two loads runs. A set startLevel loads that block, and -1
                // loads level 0.
                if (flag1 == false)
                {
                        World.loadBlock(World.startLevel);
                        World.resetGame2();
                }

                if (flag1)
                {
                        World.loadLevel2(0);
                }

                World.resetGame2();

                updateScripts();

                World.collectActiveLayers(World.activeActors);
                World.resetGame2();
        }


        private static void releaseGameState()
        {
               // Drops the session's references so the memory can be reclaimed. initGameState
               // checks most of these for null and rebuilds them, but it recreates itemCounts only
               // when startLevel is 1 or less.
               itemIndex = null;
               backupStates = null;

               unlockedFlags = null;

               mapLayers = null;

               pendingEvents = null;
               activeFlags = null;

               spriteFlags = null;
               activeSprites = null;

               activeSpriteA = null;
               companionActor = null;
               targetSprite = null;

               enemyActor = null;
               cursorActor = null;

               attributes = null;
               activeScreen = null;
               playerActor = null;

               activeActors = null;
               activeLayers = null;
               idleList = null;
               extraActors = null;
               deadList = null;

               activeLayer = null;
               activeUnit = null;

               cache = null;
               actorGroups = null;
               animationMap = null;
               cacheTable = null;

               entries = null;

               tileMap = null;

               // Back to -1, the same value the static initializer sets.
               World.currentSprite = -1;

               itemCounts = null;
               paletteIndex = null;
               frameRanges = null;

               bossSprite = null;

               World.dirty2 = false;
        }


        /**
         * Keeps session data from before instead of starting fresh, making sure the player, its
         * registration and the base stats exist.
         */
        private static void restoreGameState()
        {
                // initGameState reaches this only when startLevel is 2 or more, so from there this
                // block always runs and playerActor is non-null below.
                if (World.startLevel != -1)
                {
                        if (World.playerActor == null)
                        {
                                World.playerActor = MapObject.createAtPixel(1, 0, 0);

                                World.playerActor.resetSprite(0);
                                World.playerActor.refreshAnimation();

                                World.playerActor.setSize(16, 12);

                                World.registerSprite(World.playerActor, playerHash);

                                World.playerActor.motionData[6] = 100;
                        }

                        if (World.cacheTable == null)
                        {
                                World.cacheTable = new Hashtable();
                        }
                }

                // Registered again even when the player already existed, and attributes[0] is set
                // to -1 as for a new player.
                World.registerSprite(World.playerActor, playerHash);
                World.playerActor.attributes[0] = -1;

                if (World.itemIndex == null)
                {
                        World.itemIndex = new Hashtable();
                }

                // A saved switches count is kept, and only a missing one is seeded with 5.
                // game_over is reset to 0 either way.
                if (World.getStat(World.switchesOnHash) == null)
                {
                          World.addStat(World.switchesOnHash, 5, false);
                }

                World.addStat(World.gameOverHash, 0, false);
                Vector a_vector = new Vector();

                // Cached entries survive only when element 5 is 1. Keys are gathered first and
                // removed afterwards, so the table is not changed mid-enumeration.
                Enumeration a_enum = World.cacheTable.keys();

                while (a_enum.hasMoreElements())
                {
                        int group_name_hash;
                        int ai[] = (int[]) World.cacheTable.get(new Integer(group_name_hash = ((Integer) a_enum.nextElement()).intValue()));
                        if (ai[5] != 1)
                        {
                                a_vector.addElement(new Integer(group_name_hash));
                        }
                }

                // The removal sits in the update clause, so the body is empty.
                for (Enumeration a_enum2 = a_vector.elements(); a_enum2.hasMoreElements(); World.cacheTable.remove(a_enum2.nextElement()))
                {
                        ;
                }
        }

        /**
         * Builds the shared UI sprites. Each Sprite2 takes a numeric resource id.
         */
        private static void initSprites()
        {
                // Called with the same pair as the Sprite(1, 0) objects built below and ahead of
                // them, just as activate(98, 0) precedes the hover marker in initGameState.
                World.activate(1, 0);

                World.ambientLayer = new Sprite(1, 0);
                World.ambientLayer.setAnimation(4, true);
                World.ambientLayer.refresh();

                World.altCursorSprite = new Sprite(1, 0);
                World.altCursorSprite.setAnimation(10, false);
                World.altCursorSprite.refresh();

                World.dirtyFlag2 = false;

                World.iconView2 = new Sprite(1, 0);
                World.iconView2.setAnimation(0, false);
                World.iconView2.refresh();

                World.iconSprite2 = new Sprite(1, 0);
                World.iconSprite2.setAnimation(0, false);
                World.iconSprite2.refresh();

                World.resetGame2();
                World.activeMenuSprite = new Sprite2(World.loadResource(33554804));
                World.dialogSprite = new Sprite2(World.loadResource(33554730));
                World.backSprite = new Sprite2(World.loadResource(33554822), 5);
                World.assetA = new Sprite2(World.loadResource(33554818));
                World.assetE = new Sprite2(World.loadResource(33554865));

                // One Sprite2 per id in the same order, so frameList[i] matches
                // GameData.frameResourceIds[i]. An empty id list gives an empty array.
                World.frameList = new Sprite2[GameData.frameResourceIds.length];

                for (int i = 0; i < World.frameList.length; i++)
                {
                        World.frameList[i] = new Sprite2(World.loadResource(GameData.frameResourceIds[i]));
                }

                World.cursorSelect = new Sprite2(World.loadResource(33554816));

                World.resetGame2();
        }

        /**
         * Releases five resources and drops the index table and message.
         */
        private static void freeMemory()
        {
                GameData.releaseResource(421);
                GameData.releaseResource(453);
                GameData.releaseResource(299);
                GameData.releaseResource(268);
                GameData.releaseResource(343);

                World.indexTable = null;
                World.message = null;
                World.flagA = false;

                // System.gc() only asks the VM to collect and may do nothing.
                java.lang.System.gc();
        }


        /**
         * Dispatches a command code. Codes not listed only clear flagB, and they may still show a
         * pending message.
         */
        private static void handleCommand(int command)
        {

                // Cleared before dispatch, for every command including unknown ones.
                World.flagB = false;

                switch (command)
                {
                        // Starts or restarts a session with the current startLevel.
                        case 100:
                              initGameState();
                              break;

                        // All three hide the dialog first. 107 and 102 then set soft labels 3, and
                        // 103 sets 0.
                        case 107:
                        case 102:
                        case 103:
                              World.dialogVisible = false;

                              if (command == 107 || command == 102)
                              {
                                    World.setSoftLabels(3);
                                    break;
                              }

                              if (command == 103)
                              {
                                    World.setSoftLabels(0);
                                    break;
                              } else
                              {
                                    World.setSoftLabels(2);
                                    break;
                              }

                        // Picks music from the current difficulty and currentSprite; initGameState
                        // sets difficulty to 1.
                        case 101:
                              World.dialogVisible = false;
                              World.setSoftLabels(24);

                              World.setMusicTrack(World.difficulty, World.currentSprite);
                              break;

                        case 104:
                              // Loads the message that the dialog block after the switch shows,
                              // stops sound and sets lastLevel to 18.
                              World.message = readString(570360134);
                              World.stopSound();
                              lastLevel = 18;
                              break;
                }

                // message is not cleared here. Once set, it reopens the dialog after every later
                // command until something nulls it, as freeMemory does.
                if (World.message != null)
                {
                        World.dialogVisible = true;

                        World.showMessageDialog(World.message, null);
                        // Centers the dialog by halving the screen size with an unsigned shift. A
                        // 240 by 320 screen gives 120, 160.
                        World.setDialogBounds(screenWidth >>> 1,screenHeight >>> 1, 0, 0, 432);

                        World.setSoftLabels(0);
                        // flags is allocated in initGameState, so that must have run before a
                        // message reaches this line.
                        World.flags[0] = true;
                }
        }
}
