import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
/**
 * Global game state kept in static fields. initGameState builds a session, releaseGameState drops
 * it, and handleCommand reacts to command codes.
 */
public final class World
{
        private static int requestedState;
        private static int frameTime;
        private static int returnState;
        private static String message;
        private static int currentTrack = -1;
        private static boolean freeMemoryPending;
        private static boolean pauseMenuPending;
        private static boolean[] messageFlags;
        private static boolean groupsPreloaded;
        private static Sprite2 hudBar;
        private static Sprite2 facePlate;
        private static Sprite2 faceFrame;
        private static Sprite2 daySprite;
        private static Sprite2 nightSprite;
        private static Sprite2 healthBarCap;
        private static Sprite2[] actionIcons;
        private static int actionIcon = -1;
        private static Sprite[] iconSprites = new Sprite[2];
        private static Sprite[] buildingSlots = new Sprite[2];
        private static int barMode;
        private static int barStart;
        private static int barSpeed;
        private static int barHeight;
        private static int barTargetHeight;
        private static boolean barsMoving;
        private static String hintText;
        private static int hintTimer;
        public static int pendingWarp = -1;
        public static boolean[] disabledWarps;
        public static final int playerHash = "player".hashCode();
        private static int oldPlayerHash = "old_player".hashCode();
        private static int switchesOnHash;
        private static int sleepingAlexHash;
        private static int seedTypesHash;
        private static int dinoRemainsTypesHash;
        private static int fishTypesHash;
        private static int gameOverHash;
        private static Hashtable statValues;
        private static Hashtable backupStates;
        private static int[][][] blockEvents;
        private static Vector pendingEvents;
        private static Vector runningScripts;
        private static int[] fadeScript;
        private static int[] currentCommand;
        public static byte[] spriteRefCounts;
        private static Sprite targetMarker;
        private static Sprite hitEffect;
        private static boolean markerVisible;
        private static boolean textWindowOpen;
        private static boolean hasDialog;
        private static boolean hasCutscene;
        public static boolean cutsceneActive;
        private static SceneData searchNode;
        private static boolean isNight;
        private static boolean spawnersOn;
        private static int[] spriteFlags;
        private static int[][] recoveryScript;
        private static boolean gameOver;
        public static MapObject speechBubble;
        private static MapObject bubbleSpeaker;
        private static boolean bubbleHandled;
        private static boolean windowHandled;
        private static Hashtable activeSprites;
        private static MapObject targetSprite;
        public static MapObject enemyActor;
        public static boolean playerHurt;
        public static boolean attacking;
        public static boolean chopping;
        public static boolean isFishing;
        public static MapObject chopTarget;
        public static int reelTimer;
        public static int chopCooldown;
        private static int[] facedTile;
        public static MapObject textWindow;
        public static int chopCount;
        private static int equippedItem;
        private static boolean dashFlag2;
        public static MapObject playerActor;
        public static ActorList activeActors;
        private static ActorList pendingAdds;
        private static ActorList pendingRemovals;
        private static ActorList nearbyActors;
        public static ActorList nearbyEnemies;
        private static MapObject cameraTarget;
        private static MapObject activeUnit;
        private static Hashtable cache;
        private static Hashtable actorGroups;
        public static Hashtable spriteChanges;
        public static Hashtable zoneTable;
        private static Vector quests;
        public static int[] cameraWaitScript;
        public static boolean keepPlayerInView;
        private static int[] goalCounts;
        private static int[] cameraShift;
        private static Vector pendingNotices;
        private static String noticeText;
        private static int noticeY;
        private static int noticeTargetY;
        private static int noticeWidth;
        private static int noticeX;
        private static int noticeMinX;
        private static int noticeTimer;
        private static int noticeState;
        private static Vector iconQueue;
        private static String progressText;
        private static Sprite progressIcon;
        private static int iconY;
        private static int iconTargetY;
        private static int iconTimer;
        private static int iconState;
        private static int barTop;
        public static int viewHeight;
        public static int[] cameraPos;
        private static boolean cameraLockX;
        private static boolean cameraLockY;
        private static int cameraMode;
        private static int blockId;
        public static int currentLevel;
        private static int tileSetIndex;
        public static byte[] tileMap;
        private static byte[] rowMaxCover;
        private static int mapRows;
        public static int mapColumns;
        public static int mapPixelWidth;
        public static int mapPixelHeight;
        private static int mapPixelSize;
        private static int phase;
        private static boolean fadeActive;
        private static int fadeColor;
        private static int darkness;
        private static int phaseTimer;
        private static int dayTime;
        private static boolean nightHintPending;
        private static byte areaType;
        private static boolean[] spriteVisible;
        private static boolean isSaved;
        private static boolean hintShown;
        private static byte lastInput;
        public static short[] itemCounts;
        private static byte[] saveBytes;
        private static boolean[] catalogueSeen;
        private static int bagTab;
        private static String[] labels;
        private static Sprite questIcon;
        private static boolean[] seenFlags;
        private static short[][] frameTable;
        private static short[] bagCounts;
        private static short[] attackPower;
        private static short[] defense;
        private static short[] speed;
        private static short[] heights;
        private static int[][] bagItems;
        private static int selectedRow;
        private static int listScroll;
        private static int visibleRows;
        private static int bagTabCount;
        private static int slideOffset;
        private static Sprite2 listArrow;
        private static int rowScroll;
        private static int rowTextWidth;
        private static int rowScrollPause;
        private static boolean helpListShown;
        private static char[][] wrappedHelp;
        private static MapObject bobber;
        public static byte hookedFish;
        private static boolean bagLoaded;
        private static int marqueeOffset;
        private static int marqueeDir;
        private static int marqueeRow;
        private static long marqueePauseStart;
        private static short[][] indexTable;
        private static byte endingStep;
        private static int endingTimer;
        private static Sprite2 endingBackground;
        private static Sprite2 endingLogo;
        private static Sprite endingAnim;
        private static byte[] savedGame;
        private static boolean[] featureFlags;
        private static boolean soundOn;
        private static boolean musicOn;
        private static boolean hasRecord2;
        private static boolean loadingScreenVisible;
        private static Sprite loadingSpinner;
        private static GameCanvas canvas;
        public static GameMIDletSTRANDED2 midlet;
        private static int idleThreshold;
        public static Thread[] workerThreads;
        private static boolean needsRepaint;
        private static boolean paused;
        private static boolean blankNextFrame;
        public static Display display;
        public static int screenHeight;
        public static int screenWidth;
        private static int menuTop;
        private static int centerX;
        private static boolean useDoubleBuffer;
        private static Image backBuffer;
        private static String pendingText;
        private static long lastFrameStart;
        private static long totalElapsed;
        public static int frameCounter;
        static Thread gameThread;
        private static Thread loopThread;
        private static String demoUrl;
        private static String demoUpgradeUrl;
        private static String gameOverText;
        private static String demoInfoText;
        private static String levelName;
        private static int topOffset;
        private static int leftOffset;
        private static int rightOffset;
        private static String upsellSetting;
        private static String upsellUrl;
        private static boolean cheatsEnabled;
        private static boolean noVibration;
        public static boolean ignoreNotify;
        private static int canvasVariance;
        private static String appVersion;
        private static boolean dirty;
        private static long demoElapsed;
        private static long demoTimeLimitMs;
        private static long demoStartTime;
        private static boolean demoTimerActive;
        private static int pauseReturnState;
        private static boolean skipIdleCheck;
        private static int loadingScreenCount;
        private static boolean audioOn;
        private static boolean vibrationOn;
        private static Player currentPlayer;
        private static byte[] sinTable;
        private static byte[] sqrtTable;
        private static Random random;
        private static boolean[] timerActive;
        private static int[] timerValues;
        private static int[] timerReloads;
        private static Stack clipStack;
        private static int leftKeyCode;
        private static int rightKeyCode;
        public static int activeInputs;
        private static int okKeyCode;
        private static int backKeyCode;
        private static int fireKeyCode;
        private static boolean mirrorKeys;
        private static Command leftCommand;
        private static Command rightCommand;
        private static char[] leftLabelChars;
        private static char[] rightLabelChars;
        private static char[] changeChars;
        private static char[] backChars;
        private static char[] bagChars;
        private static char[] pauseChars;
        private static char[] okChars;
        private static Sprite2 loadingBar;
        private static int leftKeyTile;
        private static int rightKeyTile;
        private static int leftSoftkeyType;
        private static int cancelPriority;
        private static final char[] emptyLabel;
        private static int labelWidth;
        private static Sprite[][] tileSprites;
        private static Sprite tileSetSprite;
        private static Sprite hoverMarker;
        private static MapObject[] actors;
        private static int[] bitValues;
        private static int[] sectionSizes;
        private static int cachedLength;
        private static boolean showDebugText;
        private static boolean discardCache;
        private static int loadedCount;
        private static boolean loadingPaused;
        private static int openArchiveId;
        private static int archivePos;
        private static int[] entryIds;
        private static int[] entryOffsets;
        private static DataInputStream archiveStream;
        private static byte[] entryBytes;
        private static byte[] copyBuffer;
        private static Hashtable byteCache;
        private static String[] archiveNames;
        private static String[] itemDescriptions;
        private static int[] languageArchiveIds;
        private static int[] aliasTargets;
        private static int currentArchiveIndex;
        private static short[] slotGroupSizes;
        private static Sprite2[] slots;
        private static byte[] slotFlags;
        private static short[] slotIndices;
        private static boolean[] loadedSets;
        private static short[] entryCounts;
        static byte[][] stringTable;
        static short[][][] animationFrames;
        static int[][][] animationTimings;
        private static short[] clipCounts;
        private static short[][] clipLengths;
        static short[][][] clipData;
        static int[][][] clipTimings;
        private static byte[] groupCounts;
        private static boolean[][] groupLoaded;
        private static byte[][][] groupMasks;
        private static Object[] currentLayout;
        private static Sprite2 currentSpriteSheet;
        private static byte startLevel;
        private static String[] demoMenuTexts;
        public static int screenState;
        public static TextRenderer textRenderer;
        private static boolean dialogConfirmed;
        private static int confirmState;
        private static int cancelState;
        private static int dialogLineCount;
        private static String pendingLevelName;
        private static String currentText;
        private static int[] stateStack;
        private static int stackTop;
        private static int logoX;
        private static int logoY;
        private static int logoTravel;
        private static int bounceRange;
        private static int logoTimer;
        private static int logoBaseX;
        private static int logoBaseY;
        private static Sprite2 logoImage;
        private static Sprite2 displaySprite;
        private static Sprite2[] frames;
        private static int loadedItems;
        private static int totalItems;
        private static int frameIndex;
        private static boolean loadComplete;
        private static boolean loadPending;
        private static TextRenderer dialogFont;
        private static Sprite[] buttons;
        private static Sprite2 scrollArrow;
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
        private static int selectedLine;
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
                statValues = new Hashtable();
                pendingEvents = new Vector();
                currentCommand = null;
                equippedItem = -1;
                dashFlag2 = false;
                quests = new Vector();
                goalCounts = new int[2];
                cameraShift = new int[2];
                cameraPos = new int[2];
                cameraMode = -1;
                blockId = 0;
                currentLevel = -1;
                fadeColor = 0;
                // initGameState sets this back to 0, so 98 only holds before the first game.
                darkness = 98;
                nightHintPending = true;
                lastInput = 0;
                // 135 entries per stat. initGameState reallocates them at the same size for a
                // fresh session.
                itemCounts = new short[135];
                attackPower = new short[135];
                defense = new short[135];
                speed = new short[135];
                heights = new short[135];
                bagLoaded = false;
                marqueeOffset = 0;
                marqueeDir = 0;
                marqueeRow = -1;
                marqueePauseStart = 0L;
                endingStep = -1;
                featureFlags = new boolean[3];
                hasRecord2 = false;
                loadingScreenVisible = false;
                loadingSpinner = null;
                idleThreshold = 0;
                workerThreads = new Thread[4];
                needsRepaint = true;
                paused = true;
                blankNextFrame = false;
                backBuffer = null;
                pendingText = null;
                frameCounter = 0;
                noVibration = false;
                ignoreNotify = true;
                dirty = true;
                demoElapsed = 0L;
                // One minute, in milliseconds.
                demoTimeLimitMs = 60000L;
                demoStartTime = 0L;
                demoTimerActive = false;
                pauseReturnState = -1;
                skipIdleCheck = false;
                loadingScreenCount = 0;
                char[] ellipsis = {'.', '.', '.'};
                Font.getFont(0, 0, 8);
                new StringBuffer();
                new Hashtable();
                System.currentTimeMillis();
                audioOn = true;
                vibrationOn = true;
                currentPlayer = null;
                int[] bounceOffsets = {0, 1, 2, 3, 3, 3, 2, 1, 0};
                // Seeded from the clock, so sequences differ between runs.
                random = new Random(System.currentTimeMillis());
                timerActive = new boolean[5];
                timerValues = new int[5];
                timerReloads = new int[5];
                clipStack = new Stack();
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
                screenState = 2;
                cancelState = 1;
                stateStack = new int[10];
                stackTop = 0;
                loadComplete = false;
                loadPending = false;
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
                loadingScreenCount = 0;

                World.showLoadingScreen();

                // startLevel -1 makes both flags true, 0 or 1 makes only freshSession true, and 2
                // or more makes both false. So freshSession also covers the -1 case.
                boolean fromSave = World.startLevel == -1;
                boolean freshSession = World.startLevel <= 1;

                messageFlags = new boolean[2];
                barTop = 24;
                // The view is the screen minus the 24-pixel bar, so a 320-pixel screen leaves 296.
                viewHeight = screenHeight - barTop;
                World.barMode = -1;

                World.isNight = false;
                World.darkness = 0;
                World.hintTimer = 0;

                pendingNotices = new Vector();
                World.noticeText = null;
                World.noticeState = 0;
                World.noticeY = 41;

                World.showLoadingScreen();
                World.initSprites();

                World.showLoadingScreen();

                World.loadGroup(98, 0);

                World.hoverMarker = new Sprite(98, 0);

                World.hoverMarker.setAnim(0, true);

                // 100 actor slots, new for every session.
                World.actors = new MapObject[100];
                World.showLoadingScreen();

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
                        MapObject actor;
                        if ((actor = activeActors.items[i]).kind != 1 || !actor.flags[9])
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
                Enumeration groupKeys = actorGroups.keys();
                while (groupKeys.hasMoreElements())
                {
                        int groupHash = ((Integer) groupKeys.nextElement()).intValue();
                        Vector group = (Vector) actorGroups.get(new Integer(groupHash));
                        for (int i = 0; i < group.size();)
                        {
                                MapObject actor;
                                if ((actor = (MapObject) group.elementAt(i)).kind != 1 || !actor.flags[9])
                                {
                                        group.removeElementAt(i);
                                }
                                else
                                      i++;
                        }
                }

                // Keys are collected first and removed after the enumeration ends, so the table is
                // not changed while its keys are being walked.
                Vector staleKeys = new Vector();
                Enumeration spriteKeys = activeSprites.keys();
                while (spriteKeys.hasMoreElements())
                {
                        int spriteHash;
                        MapObject actor = (MapObject) activeSprites.get(new Integer(spriteHash = ((Integer) spriteKeys.nextElement()).intValue()));
                        // Java binds && before ||, so a sprite is kept only when its kind is 1 and
                        // it is either the player (motionData[4] equals playerHash) or has
                        // flags[9] set. Every other key is queued for removal.
                        if (actor.kind != 1 || actor.motionData[4] != playerHash && !actor.flags[9])
                        {
                                staleKeys.addElement(new Integer(spriteHash));
                        }
                }

                for (int i = 0; i < staleKeys.size(); i++)
                {
                        activeSprites.remove(staleKeys.elementAt(i));
                }

                World.showLoadingScreen();

                // Unlike activeActors, these lists start empty every session.
                World.pendingAdds = new ActorList();
                World.pendingRemovals = new ActorList((byte) 0);
                World.nearbyActors = new ActorList((byte) 0);
                World.nearbyEnemies = new ActorList((byte) 0);

                cache = new Hashtable();
                spriteChanges = new Hashtable();

                pendingNotices = new Vector();
                iconQueue = new Vector();

                // Created only when missing, so unlock state outlives a new game. releaseGameState
                // resets it by nulling the array.
                if (disabledWarps == null)
                {
                        disabledWarps = new boolean[GameData.warpTable.length];
                        for (int i = 0; i < disabledWarps.length; i++)
                        {
                                disabledWarps[i] = false;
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

                World.attacking = false;

                World.playerHurt = false;

                World.chopping = false;
                World.isFishing = false;

                World.chopCooldown = -1;

                World.spawnersOn = true;

                World.actionIcon = -1;

                World.textWindowOpen = false;
                World.hasDialog = false;

                World.hasCutscene = false;

                World.areaType = 1;

                // The flag list is rebuilt when it is missing or when startLevel is 0 or 1. With
                // -1 or 2 and above, the existing entries are kept and filtered below.
                if (runningScripts == null || (freshSession && !fromSave))
                {
                        runningScripts = new Vector();
                }

                // Only entries whose [0][2] equals 1 survive. i moves on only when an entry is
                // kept.
                for (int i = 0; i < runningScripts.size();)
                {
                        if (((int[][]) runningScripts.elementAt(i))[0][2] == 1)
                        {
                                i++;
                        }
                        else
                        {
                                runningScripts.removeElementAt(i);
                        }
                }

                World.showLoadingScreen();

                // A fresh session for startLevel -1, 0 or 1 gets new stat arrays, blocked flags,
                // player and lookup tables. From 2 upward, restoreGameState keeps the old ones
                // instead.
                if (freshSession)
                {
                        itemCounts = new short[135];
                        attackPower = new short[135];
                        defense = new short[135];
                        speed = new short[135];
                        heights = new short[135];

                        catalogueSeen = new boolean[GameData.itemOrder.length];

                        World.cutsceneActive = false;
                        World.dayTime = 0;

                        World.isNight = false;

                        World.nightHintPending = true;

                        World.showLoadingScreen();

                        // The player is registered under playerHash, the key the sprite filter
                        // above keeps across sessions.
                        World.playerActor = MapObject.createAtPixel(1, 0, 0);

                        World.playerActor.resetSprite(0);
                        World.playerActor.refreshAnimation();

                        World.playerActor.attributes[0] = -1;
                        World.playerActor.setSize(16,12);

                        World.registerSprite(World.playerActor, playerHash);

                        World.playerActor.motionData[6] = 100;

                        World.showLoadingScreen();

                        // New lookup tables are made only for a fresh session; restoreGameState
                        // keeps the existing ones.
                        statValues = new Hashtable();

                        quests = new Vector();
                        zoneTable = new Hashtable();

                        // A fresh session starts the switches count at 5 and the game_over stat at
                        // 0.
                        World.addStat(World.switchesOnHash, 5, false);
                        World.addStat(World.gameOverHash, 0, false);

                } else
                {
                     World.restoreGameState();
                }

                World.showLoadingScreen();

                // Exactly one of these two loads runs. A set startLevel loads that block, and -1
                // loads level 0.
                if (fromSave == false)
                {
                        World.loadBlock(World.startLevel);
                        World.showLoadingScreen();
                }

                if (fromSave)
                {
                        World.loadGame(0);
                }

                World.showLoadingScreen();

                doScriptStep();

                World.collectVisibleActors(World.activeActors);
                World.showLoadingScreen();
        }


        private static void releaseGameState()
        {
               // Drops the session's references so the memory can be reclaimed. initGameState
               // checks most of these for null and rebuilds them, but it recreates itemCounts only
               // when startLevel is 1 or less.
               statValues = null;
               backupStates = null;

               disabledWarps = null;

               blockEvents = null;

               pendingEvents = null;
               runningScripts = null;

               spriteFlags = null;
               activeSprites = null;

               speechBubble = null;
               bubbleSpeaker = null;
               targetSprite = null;

               enemyActor = null;
               chopTarget = null;

               facedTile = null;
               textWindow = null;
               playerActor = null;

               activeActors = null;
               pendingAdds = null;
               pendingRemovals = null;
               nearbyActors = null;
               nearbyEnemies = null;

               cameraTarget = null;
               activeUnit = null;

               cache = null;
               actorGroups = null;
               spriteChanges = null;
               zoneTable = null;

               quests = null;

               tileMap = null;

               // Back to -1, the same value the static initializer sets.
               World.currentLevel = -1;

               itemCounts = null;
               bagCounts = null;
               bagItems = null;

               bobber = null;

               World.groupsPreloaded = false;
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

                        if (World.zoneTable == null)
                        {
                                World.zoneTable = new Hashtable();
                        }
                }

                // Registered again even when the player already existed, and attributes[0] is set
                // to -1 as for a new player.
                World.registerSprite(World.playerActor, playerHash);
                World.playerActor.attributes[0] = -1;

                if (World.statValues == null)
                {
                        World.statValues = new Hashtable();
                }

                // A saved switches count is kept, and only a missing one is seeded with 5.
                // game_over is reset to 0 either way.
                if (World.getStat(World.switchesOnHash) == null)
                {
                          World.addStat(World.switchesOnHash, 5, false);
                }

                World.addStat(World.gameOverHash, 0, false);
                Vector staleKeys = new Vector();

                // Cached entries survive only when element 5 is 1. Keys are gathered first and
                // removed afterwards, so the table is not changed mid-enumeration.
                Enumeration zoneKeys = World.zoneTable.keys();

                while (zoneKeys.hasMoreElements())
                {
                        int zoneHash;
                        int zone[] = (int[]) World.zoneTable.get(new Integer(zoneHash = ((Integer) zoneKeys.nextElement()).intValue()));
                        if (zone[5] != 1)
                        {
                                staleKeys.addElement(new Integer(zoneHash));
                        }
                }

                // The removal sits in the update clause, so the body is empty.
                for (Enumeration toRemove = staleKeys.elements(); toRemove.hasMoreElements(); World.zoneTable.remove(toRemove.nextElement()))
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
                // them, just as loadGroup(98, 0) precedes the hover marker in initGameState.
                World.loadGroup(1, 0);

                World.targetMarker = new Sprite(1, 0);
                World.targetMarker.setAnim(4, true);
                World.targetMarker.reset();

                World.hitEffect = new Sprite(1, 0);
                World.hitEffect.setAnim(10, false);
                World.hitEffect.reset();

                World.markerVisible = false;

                World.progressIcon = new Sprite(1, 0);
                World.progressIcon.setAnim(0, false);
                World.progressIcon.reset();

                World.questIcon = new Sprite(1, 0);
                World.questIcon.setAnim(0, false);
                World.questIcon.reset();

                World.showLoadingScreen();
                World.hudBar = new Sprite2(World.loadResource(33554804));
                World.facePlate = new Sprite2(World.loadResource(33554730));
                World.faceFrame = new Sprite2(World.loadResource(33554822), 5);
                World.daySprite = new Sprite2(World.loadResource(33554818));
                World.nightSprite = new Sprite2(World.loadResource(33554865));

                // One Sprite2 per id in the same order, so actionIcons[i] matches
                // GameData.frameResourceIds[i]. An empty id list gives an empty array.
                World.actionIcons = new Sprite2[GameData.frameResourceIds.length];

                for (int i = 0; i < World.actionIcons.length; i++)
                {
                        World.actionIcons[i] = new Sprite2(World.loadResource(GameData.frameResourceIds[i]));
                }

                World.healthBarCap = new Sprite2(World.loadResource(33554816));

                World.showLoadingScreen();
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
                World.freeMemoryPending = false;

                // System.gc() only asks the VM to collect and may do nothing.
                java.lang.System.gc();
        }


        /**
         * Dispatches a command code. Codes not listed only clear pauseMenuPending, and they may
         * still show a pending message.
         */
        private static void handleCommand(int command)
        {

                // Cleared before dispatch, for every command including unknown ones.
                World.pauseMenuPending = false;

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

                        // Picks music from the current areaType and currentLevel; initGameState
                        // sets areaType to 1.
                        case 101:
                              World.dialogVisible = false;
                              World.setSoftLabels(24);

                              World.setMusicTrack(World.areaType, World.currentLevel);
                              break;

                        case 104:
                              // Loads the message that the dialog block after the switch shows,
                              // stops sound and sets returnState to 18.
                              World.message = readString(570360134);
                              World.stopSound();
                              returnState = 18;
                              break;
                }

                // message is not cleared here. Once set, it reopens the dialog after every later
                // command until something nulls it, as freeMemory does.
                if (World.message != null)
                {
                        World.dialogVisible = true;

                        World.showTextDialog(World.message, null);
                        // Centers the dialog by halving the screen size with an unsigned shift. A
                        // 240 by 320 screen gives 120, 160.
                        World.setDialogBounds(screenWidth >>> 1,screenHeight >>> 1, 0, 0, 432);

                        World.setSoftLabels(0);
                        // messageFlags is allocated in initGameState, so that must have run before
                        // a message reaches this line.
                        World.messageFlags[0] = true;
                }
        }

    /**
     * Per-frame world update. In state 101 it reacts to the two input keys and builds the item list; afterwards it
     * updates the overlay actors, timers, nearby-actor lists, actors, the ambient sprite, the slide value, the camera
     * and a pending warp.
     */
    private static void updateWorld(int elapsed) {
        // Cleared every frame; only key handling and the game-end path set it.
        requestedState = 0;
        if (screenState == 101 && textWindow == null && speechBubble == null) {
            final boolean keyReturn = isInputPending(2097152);
            final boolean keyFire = isInputPending(4194304);
            if (keyReturn) {
                runInState(101);
                requestedState = 31;
            } else if (keyFire) {
                if (!bagLoaded) {
                    loadGroup(109, 0);
                    iconSprites[0] = new Sprite(109, 0);
                    iconSprites[1] = new Sprite(109, 0);
                    iconSprites[0].setAnim(0, true);
                    iconSprites[1].setAnim(1, true);
                    loadGroup(110, 0);
                    buildingSlots[0] = new Sprite(110, 0);
                    buildingSlots[1] = new Sprite(110, 0);
                    buildingSlots[0].setAnim(0, true);
                    buildingSlots[1].setAnim(1, true);
                    labels = new String[6];
                    labels[0] = readString(570360303);
                    labels[1] = readString(570360243);
                    labels[2] = readString(570360242);
                    labels[3] = readString(570360282);
                    labels[4] = readString(0);
                    labels[5] = readString(0);
                    loadGroup(96, 0);
                    for (int i = 0; i < 2; ++i) {
                        listArrow = new Sprite2(loadResource(33554925), 9);
                    }
                    loadGroup(112, 0);
                    new Sprite(112, 0).setAnim(0, true);
                    bagLoaded = true;
                }
                // Bubble pass that moves entries whose third value is 1 behind the others
                boolean swapped = true;
                // Adjacent swaps happen only between an entry with third value 1 and one without.
                // The relative order within each group is therefore kept.
                while (swapped) {
                    swapped = false;
                    for (int pos = 1; pos < quests.size(); ++pos) {
                        final int[] entry = (int[]) quests.elementAt(pos);
                        final int[] prev = (int[]) quests.elementAt(pos - 1);
                        final int at = (entry[2] == 1) ? 1 : 0;
                        final int bt = (prev[2] == 1) ? 1 : 0;
                        if (at == 0 && bt != 0) {
                            quests.removeElementAt(pos);
                            quests.insertElementAt(entry, pos - 1);
                            swapped = true;
                        }
                    }
                }
                helpListShown = true;
                bagCounts = itemCounts;
                bagTabCount = 4;
                bagTab = 0;
                final Vector list = new Vector<>();
                // itemTable holds six values per item. Column 0 is the name index, column 1 the
                // sort key, and columns 2 and 3 the two prices.
                for (int item = 0; item < bagCounts.length; ++item) {
                    final short itemCount = bagCounts[item];
                    final int nameIndex = GameData.itemTable[item * 6];
                    final int priceA = GameData.itemTable[item * 6 + 2];
                    final int priceB = GameData.itemTable[item * 6 + 3];
                    // bagTab is set to 0 just above, so priceA is the price taken here.
                    final int price = (bagTab == 0) ? priceA : priceB;
                    // Items with a zero count never appear, and neither do the item indices listed
                    // below.
                    if (itemCount > 0) {
                        boolean skip = false;
                        switch (item) {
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
                            list.addElement(new int[]{item, nameIndex, itemCount, price});
                        }
                    }
                }
                bagItems = new int[list.size()][];
                for (int rowIndex = 0; rowIndex < bagItems.length; ++rowIndex) {
                    bagItems[rowIndex] = (int[]) list.elementAt(rowIndex);
                }
                // Sort descending by the item's sort key
                for (boolean rowsSwapped = true; rowsSwapped; ) {
                    rowsSwapped = false;
                    for (int sortPos = 1; sortPos < bagItems.length; ++sortPos) {
                        final int[] row = bagItems[sortPos];
                        final int[] prevRow = bagItems[sortPos - 1];
                        if (GameData.itemTable[6 * row[0] + 1] > GameData.itemTable[6 * prevRow[0] + 1]) {
                            bagItems[sortPos] = prevRow;
                            bagItems[sortPos - 1] = row;
                            rowsSwapped = true;
                        }
                    }
                }
                // Rows that fit in 113 pixels, capped at the row count; a line height of 16 gives
                // 7 rows.
                visibleRows = Math.min(bagItems.length, 113 / textRenderer.getLineHeight());
                if (selectedRow >= bagItems.length) {
                    selectedRow = bagItems.length - 1;
                }
                selectedRow = 0;
                listScroll = 0;
                rowScroll = 0;
                rowTextWidth = 0;
                final short storedCount;
                if ((storedCount = itemCounts[77]) != 0) {
                    // Splits the count into its decimal digits
                    final Vector digits = new Vector<>();
                    int consumed = 0;
                    // One iteration per decimal digit, least significant first. For 305 the passes
                    // give 5, 0, 3, and the loop stops at 10000 because that exceeds 3050.
                    for (int power = 10; power <= storedCount * 10; power *= 10) {
                        final int digit = (storedCount % power - consumed) * 10 / power;
                        consumed += storedCount % power - consumed;
                        digits.addElement(new Byte((byte) digit));
                    }
                    final byte[] digitBytes = new byte[digits.size()];
                    // Reverses the collected digits so they are stored most significant first; 305
                    // becomes {3, 0, 5}.
                    for (int digitIndex = 0; digitIndex < digitBytes.length; ++digitIndex) {
                        digitBytes[digitBytes.length - digitIndex - 1] = (byte) digits.elementAt(digitIndex);
                    }
                } else {
                    (new byte[1])[0] = 0;
                }
                runInState(101);
                requestedState = 102;
            }
        }
        if (speechBubble != null) {
            speechBubble.update(elapsed);
        }
        if (textWindow != null) {
            textWindow.update(elapsed);
        }
        updateNotices(elapsed);
        // The hint counts down only while nothing is alerted, fading or overlaid, and it clears
        // when the count reaches zero.
        if (!fadeActive && barMode == -1 && speechBubble == null && textWindow == null && hintTimer > 0
                && (hintTimer -= elapsed) <= 0) {
            hintTimer = 0;
            hintText = null;
        }
        if (speechBubble == null && textWindow == null && currentLevel >= 0) {
            dayTime += elapsed;
            // dayTime cycles through 0 to 599999 in the units of elapsed. isNight holds during the
            // second half of the cycle, from 300000 on.
            while (dayTime >= 600000) {
                dayTime -= 600000;
            }
            final boolean levelFlag = GameData.levelTable[currentLevel * 5 + 1] == 1;
            if (darkness > 0 && !isNight) {
                // Outside isNight the meter drains towards 0; inside it, the meter fills towards
                // the cap of 98. Both use the same rate of 15 applied to elapsed, at least 1 a
                // frame, so that short frames still move it.
                if ((darkness -= Math.max(1, mulFixed(3 * 5, elapsed << 10) >> 10)) < 0) {
                    darkness = 0;
                }
            } else if (darkness != 98 && isNight && (darkness += Math.max(1, mulFixed(3 * 5, elapsed << 10) >> 10)) > 98) {
                darkness = 98;
            }
            if (dayTime >= 300000 && !isNight) {
                isNight = true;
            } else if (dayTime < 300000 && isNight) {
                isNight = false;
            }
            // The event needs a full meter during isNight. nightHintPending is cleared so it is
            // pushed only once.
            if (isNight && nightHintPending && levelFlag && darkness == 98) {
                showSpeechBubble(readString(570360188), playerHash, true);
                nightHintPending = false;
            }
        }
        if (tileMap != null) {
            collectNearbyActors();
            collectNearbyEnemies();
            updatePlayer(elapsed);
        }
        if (currentLevel != -1) {
            updateTileSprites(elapsed);
        }
        if (!gameOver) {
            int ended = 0;
            if (getStat(gameOverHash).intValue() == 1) {
                ended = 1;
            }
            if (ended == 0) {
                // Actors before the player in the list are updated this frame. Once the player is
                // found with motionData[6] at 0, the loop stops and the remaining actors are not
                // updated.
                for (int j = 0; j < activeActors.count; ++j) {
                    final MapObject actor;
                    if ((actor = activeActors.items[j]) == playerActor && actor.motionData[6] == 0) {
                        ended = 1;
                        break;
                    }
                    actor.update(elapsed);
                }
            }
            if (ended != 0) {
                fadeColor = 0;
                startFadeOut(false);
                fadeActive = true;
                handleCommand(104);
                requestedState = 104;
                currentTrack = -1;
                // Ending returns before the actor queues, camera and pending warp are processed.
                return;
            }
        }
        // Removals are flushed before additions, then the active layers are rebuilt from the
        // resulting list.
        flushRemovedActors();
        flushAddedActors();
        collectVisibleActors(activeActors);
        // The ambient block runs while a boss exists or the alternate cursor sprite is still
        // playing.
        if (enemyActor != null || !hitEffect.isFinished()) {
            // equippedItem falls back to 0 when it is unset or its inventory count is zero.
            if (equippedItem == -1 || itemCounts[equippedItem] == 0) {
                equippedItem = 0;
            }
            if (!markerVisible && itemCounts[0] > 0) {
                markerVisible = true;
                targetMarker.restart();
                if (enemyActor != null) {
                    updateMusicTrack();
                }
            } else if (markerVisible || !hitEffect.isFinished()) {
                if (enemyActor != null) {
                    updateMusicTrack();
                }
                targetMarker.update(elapsed);
                if (!hitEffect.isFinished()) {
                    hitEffect.update(elapsed);
                    if (hitEffect.isFinished()) {
                        markerVisible = false;
                    }
                }
            }
        } else if (hitEffect.isFinished()) {
            markerVisible = false;
        }
        doScriptStep();
        final int direction;
        if (barsMoving) {
            if ((direction = ((barTargetHeight > barHeight) ? 1 : -1)) > 0) {
                if ((barHeight += barSpeed) >= barTargetHeight) {
                    barHeight = barTargetHeight;
                    barsMoving = false;
                    if (direction < 0 && barTargetHeight == 0) {
                        barMode = -1;
                    }
                }
            } else if (direction < 0 && (barHeight -= barSpeed) <= barTargetHeight) {
                barHeight = barTargetHeight;
                barsMoving = false;
                // Reaching 0 while sliding down resets barMode to -1. When barHeight already equals
                // barTargetHeight, direction is -1, so the value snaps and sliding stops at once.
                if (direction < 0 && barTargetHeight == 0) {
                    barMode = -1;
                }
            }
        }
        updateCamera(false);
        if (pendingWarp != -1) {
            final byte zoneLeft = GameData.warpTable[pendingWarp][1];
            final byte zoneTop = GameData.warpTable[pendingWarp][2];
            final byte zoneRight = GameData.warpTable[pendingWarp][3];
            final byte zoneBottom = GameData.warpTable[pendingWarp][4];
            final byte targetLevel = GameData.warpTable[pendingWarp][5];
            final byte targetCol = GameData.warpTable[pendingWarp][6];
            final byte targetRow = GameData.warpTable[pendingWarp][7];
            final byte facing = GameData.warpTable[pendingWarp][8];
            final boolean faceOnArrival = GameData.warpTable[pendingWarp][9] == 1;
            // pendingWarp is cleared before positioning, so a warp set during positionPlayer stays
            // pending for a later frame.
            pendingWarp = -1;
            // Table columns go out in swapped pairs: 2 before 1, 4 before 3 and 7 before 6.
            // Columns 5 and 8 keep their places.
            positionPlayer(zoneTop, zoneLeft, zoneBottom, zoneRight, targetLevel, targetRow, targetCol, facing, faceOnArrival);
            saveGame(1);
        }
    }

    /**
     * Picks the ambient sprite's animation from the boss actor's remaining health, keeping the current frame.
     * Nothing changes unless the boss actor is of a matching kind.
     */
    private static void updateMusicTrack() {
        short gateValue = -1;
        if (enemyActor.kind == 1 && enemyActor.flags[7]) {
            gateValue = GameData.producerTable[enemyActor.variant * 10 + 6];
        } else if (enemyActor.kind == 1 && enemyActor.attributes[7] == 36) {
            gateValue = 0 + (1 << 1) + (1 << 3);
        } else if (enemyActor.kind == 1 && enemyActor.attributes[7] == 34) {
            gateValue = 200 * 2;
        }
        // gateValue only acts as a gate here: a negative value means the boss is not of a matching
        // kind, so nothing changes.
        if (gateValue < 0) {
            return;
        }
        int anim;
        // Buckets the boss's motionData[6] in steps of 33: 1 to 33 give animation 4, 34 to 66 give
        // 8, and anything higher gives 6. A value of 0 also gives 4, because Java truncates -1/33
        // to 0.
        if ((anim = (enemyActor.motionData[6] - 1) / 33) == 0) {
            anim = (0 + (1 << 2));
        } else if (anim == 1) {
            anim = 0 + (1 << 3);
        } else {
            anim = 0 + (1 << 1) + (1 << 2);
        }
        // The current frame is carried over so that switching animation does not restart the
        // ambient sprite.
        if (targetMarker.anim != anim) {
            final int frame = targetMarker.getFrame();
            targetMarker.setAnim(anim);
            targetMarker.setFrame(frame);
        }
    }

    /**
     * Collects actors within a 60-pixel square around the player and at most 24 pixels of altitude apart
     * into {@code nearbyActors}.
     */
    private static void collectNearbyActors() {
        final int left = playerActor.posX - 30 * (1 << 10);
        final int top = playerActor.posY - 30 * (1 << 10);
        final int size = 60 * (1 << 10);
        nearbyActors.count = 0;
        for (int i = 0; i < activeActors.count; ++i) {
            final MapObject actor;
            // Offsets are 30 pixels in 10-bit fixed point, so the square is centred on the player.
            // Actors are tested at their anchored bounds.
            if ((actor = activeActors.items[i]) != playerActor && Math.abs(playerActor.altitude - actor.altitude) <= 24 * (1 << 10)
                    && rectOverlaps(left, top, size, size, actor.posX + actor.anchorX, actor.posY + actor.anchorY, actor.width, actor.height)) {
                nearbyActors.add(actor);
            }
        }
    }

    /**
     * Collects living actors of kind 1 on the player's team within a 216-pixel square around the player,
     * limited to the matching types, into {@code nearbyEnemies}.
     */
    private static void collectNearbyEnemies() {
        final int left = playerActor.posX - 108 * (1 << 10);
        final int top = playerActor.posY - 108 * (1 << 10);
        final int size = 216 * (1 << 10);
        nearbyEnemies.count = 0;
        for (int i = 0; i < activeActors.count; ++i) {
            final MapObject actor;
            // Same team means an equal attributes[0]; actors with motionData[6] at 0 are left out.
            if ((actor = activeActors.items[i]) != playerActor && actor.kind == 1 && actor.motionData[6] > 0 && actor.attributes[0] == playerActor.attributes[0]) {
                if (!rectOverlaps(left, top, size, size, actor.posX + actor.anchorX, actor.posY + actor.anchorY, actor.width, actor.height)) {
                    continue;
                }
                if (actor.flags[8] || GameData.unitTypes[actor.attributes[7]][1] == 5 || actor.attributes[7] == 36 || actor.attributes[7] == 34) {
                    nearbyEnemies.add(actor);
                }
            }
        }
    }

    /**
     * Moves the camera towards the centre of {@code cameraTarget}, instantly or eased by the frame
     * time and limited by {@code cameraMode}, then clamps it to the map and centres locked axes.
     */
    private static void updateCamera(final boolean instant) {
        if (cameraTarget != null) {
            final int altitude = cameraTarget.altitude;
            final int rawX = (cameraTarget.posX >> 10) - (screenWidth >> 1);
            // Altitude is subtracted so that a raised object is framed higher. Y is clamped here
            // to mapPixelSize - viewHeight, while X only gets its lower bound at this point.
            final int targetY = Math.min(Math.max(0, (cameraTarget.posY - altitude >> 10) - (screenHeight >> 1)), mapPixelSize - viewHeight);
            final int targetX = Math.max(0, rawX);
            // Once the camera sits on its target, a pending cameraWaitScript is released by setting
            // its slot 6 to -1. Otherwise the speed limit is lifted by setting cameraMode to -1.
            if (cameraPos[0] == targetX && cameraPos[1] == targetY) {
                if (cameraWaitScript != null) {
                    cameraWaitScript[6] = -1;
                    cameraWaitScript = null;
                } else {
                    cameraMode = -1;
                }
            }
            final int[] pos = cameraPos;
            final int viewWidth = screenWidth;
            final int viewHeight = World.viewHeight;
            final int pixelWidth = mapPixelWidth;
            final int pixelHeight = mapPixelHeight;
            final boolean lockX = cameraLockX;
            final boolean lockY = cameraLockY;
            final int mode = cameraMode;
            final int clampedX = Math.min(Math.max(targetX, 0), pixelWidth - viewWidth);
            final int clampedY = Math.min(Math.max(targetY, 0), pixelHeight - viewHeight);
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
                if (dx > 0 && pos[0] + dx > clampedX || dx < 0 && pos[0] + dx < clampedX) {
                    pos[0] = clampedX;
                } else {
                    pos[0] += dx;
                }
                if (dy > 0 && pos[1] + dy > clampedY || dy < 0 && pos[1] + dy < clampedY) {
                    pos[1] = clampedY;
                } else {
                    pos[1] += dy;
                }
            }
            // If the map is smaller than the view, the lower bound wins and the position ends at
            // 0.
            if (pos[0] < 0) {
                pos[0] = 0;
            } else if (pos[0] + screenWidth > pixelWidth) {
                pos[0] = pixelWidth - screenWidth;
            }
            if (pos[1] < 0) {
                pos[1] = 0;
            } else if (pos[1] + viewHeight > pixelHeight) {
                pos[1] = pixelHeight - viewHeight;
            }
            // A locked axis ignores the target and centres the map. A map 200 pixels wide in a
            // 240-pixel view gives -20.
            if (lockX) {
                pos[0] = (pixelWidth - viewWidth) / 2;
            }
            if (lockY) {
                pos[1] = (pixelHeight - viewHeight) / 2;
            }
        }
    }

    /**
     * Queues a {@link MapObject} for addition to {@code activeActors}; when {@code flushNow} is
     * true the queue is flushed at once.
     */
    public static void addActor(final MapObject actor, final boolean flushNow) {
        // Additions wait in pendingAdds so actors can be added while activeActors is being
        // iterated.
        pendingAdds.add(actor);
        if (flushNow) {
            flushAddedActors();
        }
    }

    /**
     * Moves all queued additions into {@code activeActors}.
     */
    private static void flushAddedActors() {
        for (int i = 0; i < pendingAdds.count; ++i) {
            final MapObject actor;
            (actor = pendingAdds.items[i]).reapplyPos();
            activeActors.add(actor);
        }
        pendingAdds.count = 0;
    }

    /**
     * Queues a {@link MapObject} for removal; when {@code flushNow} is true the queue is flushed
     * at once. The object is also taken out of the pending additions.
     */
    public static void removeActor(final MapObject actor, final boolean flushNow) {
        pendingRemovals.add(actor);
        if (flushNow) {
            flushRemovedActors();
        }
        // An object queued for both addition and removal is dropped from the additions, so it
        // never enters activeActors through this queue.
        pendingAdds.remove(actor);
    }

    /**
     * Removes all queued objects from {@code activeActors}. For kind 1 objects, unless {@code
     * currentCommand[0]} is 2, the reference count of their sprite id is lowered and the resource
     * is released when it reaches zero.
     */
    private static void flushRemovedActors() {
        final ActorList list = pendingRemovals;
        for (int i = 0; i < list.count; ++i) {
            final MapObject actor = list.items[i];
            // Reference counting is skipped while currentCommand[0] is 2, and sprite ids 0 and 15
            // are never counted.
            final boolean blocked = currentCommand != null && currentCommand[0] == 2;
            if (actor.kind == 1 && !blocked && actor.spriteId != 0 && actor.spriteId != 15) {
                // The count is floored at 0 and the resource is released when it gets there.
                if (--spriteRefCounts[actor.spriteId] <= 0) {
                    spriteRefCounts[actor.spriteId] = 0;
                    unloadGroup(actor.sprite.id, 0);
                }
            }
            activeActors.remove(actor);
            // Layers are rebuilt after every single removal, not once per flush.
            collectVisibleActors(activeActors);
        }
        list.count = 0;
    }

    /**
     * Converts a fixed-point coordinate (10 fraction bits) to a 24-pixel tile index.
     */
    public static int pixelToTile(final int coord) {
        final int pixels;
        // Converts to whole pixels, then tiles. 50 pixels gives tile 2, and -5 pixels gives tile
        // -1 because negative values off a tile edge are shifted down by one.
        return (pixels = coord >> 10) / 24 - ((pixels % 24 < 0) ? 1 : 0);
    }

    /**
     * Limits the magnitude of {@code value} to {@code bound}, keeping its sign.
     */
    private static int clampMagnitude(final int value, final int bound) {
        if (value < 0) {
            // bound is treated as a non-negative limit; value = -7 with bound = 3 gives -3.
            return Math.max(value, -bound);
        }
        if (value > 0) {
            return Math.min(value, bound);
        }
        return value;
    }

    /**
     * Returns {@code true} when any of {@code textWindowOpen}, {@code hasDialog} or {@code
     * hasCutscene} is set.
     */
    public static boolean isAnyMenuOpen() {
        return textWindowOpen || hasDialog || hasCutscene;
    }

    /**
     * Tests whether the player's bounds overlap the inclusive tile rectangle from ({@code left}, {@code top})
     * to ({@code right}, {@code bottom}).
     */
    public static boolean isTileInView(final int top, final int left, final int bottom, final int right) {
        // Tile to fixed point: tile 2 starts at pixel 48, which is 49152. Note the parameter order
        // is top, left, bottom, right.
        final int originX = left * 24 << 10;
        final int originY = top * 24 << 10;
        // Widths are inclusive of the last tile, so left 2 and right 3 give 48 pixels.
        return rectOverlaps(playerActor.getLeft(), playerActor.getTop(), playerActor.width, playerActor.height, originX, originY, ((right + 1) * 24 << 10) - originX, ((bottom + 1) * 24 << 10) - originY);
    }

    /**
     * Returns whether the player's probe point lies inside the given inclusive bounds.
     */
    private static boolean isPlayerInRect(final int minX, final int minY, final int maxX, final int maxY) {
        final int[] probeNeighbor;
        if ((probeNeighbor = playerActor.probeNeighbor(false))[0] >= minX && probeNeighbor[0] <= maxX && probeNeighbor[1] >= minY && probeNeighbor[1] <= maxY) {
            return true;
        }
        return false;
    }


    // then applies movement and the action key.
    private static void updatePlayer(int elapsed) {
		// Free movement and interaction only run when no sprite or screen is up, slot 0 is empty
		// and cameraWaitScript is unset. Otherwise the tail below only sets labels and
		// clears targets.
		if (speechBubble == null && textWindow == null && playerActor.paths[0] == null && cameraWaitScript == null) {
			if (!isAnyMenuOpen() && !cutsceneActive && playerActor.motionData[6] != 0) {
				enemyActor = null;
				if (nearbyEnemies.count > 0) {
					MapObject nearest = null;
					int nearestDistance = Integer.MAX_VALUE;
					for (int i = 0; i < nearbyEnemies.count; i++) {
						MapObject enemy = nearbyEnemies.items[i];
						int distance = Math.abs(enemy.posX - playerActor.posX) + Math.abs(enemy.posY - playerActor.posY);
						if (distance < nearestDistance) {
							nearest = enemy;
							nearestDistance = distance;
						}
					}
					enemyActor = nearest;
					chopping = false;
					playerHurt = false;
					if (isFishing) {
						endFishing(false);
					}
					if (!playerActor.isMoving()) {
						byte direction = directionTowards(playerActor.getCellX(), playerActor.getCellY(),
								enemyActor.getCellX(), enemyActor.getCellY());
						playerActor.setFacing(direction);
					}
					playerActor.refreshAnimation();
				}
				boolean hadNoTrigger = facedTile == null;
				MapObject previousTarget = targetSprite;
				MapObject found = null;
				for (int i = 0; i < nearbyActors.count; i++) {
					MapObject candidate = nearbyActors.items[i];
					// Actors matching this condition are not interaction candidates.
					if ((candidate.kind != 1 || candidate.scripts[0] == null
							&& (!candidate.flags[7] || candidate.motionData[6] != 0))
							&& (candidate.kind != 0 || (candidate.spriteId != 15 || !isSaved)
									&& (candidate.spriteId != 82 || !hintShown && candidate.variant == 5)
									&& (candidate.spriteId != 18 || dashFlag2) && candidate.spriteId != 83
									&& (candidate.spriteId != 10 || itemCounts[76] <= 0 && itemCounts[1] <= 0)
									&& (candidate.spriteId != 87 && candidate.spriteId != 88 || itemCounts[1] <= 0))
							&& candidate.kind != 4 && candidate.kind != 8
							&& (candidate.kind != 9 || candidate.attributes[1] == -1 || itemCounts[26] <= 0
									|| candidate.variant == 84)
							&& (candidate.kind != 10 || candidate.attributes[1] <= 0 && itemCounts[26] <= 0)
							&& (candidate.kind != 7 || candidate.flags[1])
							&& candidate.kind != 12
							|| !(candidate.spriteId != 87 && candidate.spriteId != 88 && candidate.spriteId != 10
									&& (candidate.kind != 10 || candidate.attributes[1] <= 0))
							&& (!(playerActor.posY - playerActor.height / 2 < candidate.posY + candidate.height / 2
									&& (playerActor.posX + playerActor.width / 2 < candidate.posX - candidate.width / 2
											|| playerActor.posX - playerActor.width / 2 > candidate.posX + candidate.width / 2))
									|| candidate.spriteId == 87 && candidate.sprite.anim == 2
									|| candidate.spriteId == 88 && candidate.sprite.anim == 2
									|| candidate.spriteId == 10 && candidate.sprite.anim == 2)) {
						continue;
					}
					// only a candidate in front of the player counts
					boolean ahead;
					switch (playerActor.attributes[1]) {
					case 0:
						ahead = candidate.posY < playerActor.posY;
						break;
					case 2:
						ahead = candidate.posX > playerActor.posX;
						break;
					case 4:
						ahead = candidate.posY > playerActor.posY;
						break;
					case 6:
						ahead = candidate.posX < playerActor.posX;
						break;
					default:
						ahead = false;
						break;
					}
					// The first candidate ahead in list order wins, not the nearest one.
					if (ahead) {
						found = candidate;
						break;
					}
				}
				targetSprite = found;
				// The trigger is looked up again on every frame.
				facedTile = null;
				if (targetSprite == null) {
					if (chopCount > 0) {
						chopCount = 0;
					}
					if ((facedTile = playerActor.probeNeighbor(true)) == null) {
						Enumeration enumeration = runningScripts.elements();
						while (enumeration.hasMoreElements()) {
							int[][] script = (int[][]) enumeration.nextElement();
							// Row 0 of a script is its header and [0][5] is the command counter,
							// so the current command sits at counter + 1. next is null once
							// counter + 2 runs past the end.
							int[] current = script[script[0][5] + 1];
							int[] next = script[0][5] + 2 > script.length - 1 ? null : script[script[0][5] + 2];
							boolean waiting = current[0] == 7 && current[1] == 2;
							boolean waitingNext = current[0] == 7 && next != null && next[0] == 7 && next[1] == 2
									&& checkCondition(current);
							if (!waiting && !waitingNext) {
								continue;
							}
							int[] command = waiting ? current : next;
							int[] area = (int[]) zoneTable.get(new Integer(command[2]));
							// A waiting command only fires when its area belongs to the active
							// button and the player stands inside the area's rectangle.
							if (area[0] == currentLevel && isPlayerInRect(area[1], area[2], area[3], area[4])) {
								facedTile = playerActor.probeNeighbor(false);
								break;
							}
						}
					}
					// The action is chosen only when a trigger newly appears. While the same
					// trigger persists, it is not re-chosen each frame.
					if (hadNoTrigger && facedTile != null) {
						int tile = facedTile[2];
						byte terrain;
						// Action 3 is used when the tile's terrain and elevation test passes or
						// the tile is 9, 19 or 21. Any other tile gives 0.
						if (!(((terrain = terrainOf(tile)) & 1) == 0 && (terrain & 0x78) != 120
								&& elevationOf(tile) == 5) && tile != 9 && tile != 19 && tile != 21) {
							actionIcon = 0;
						} else {
							actionIcon = 3;
						}
					}
				} else if (previousTarget != targetSprite) {
					updateActionIcon();
				}
				// A present enemy with item 0 in stock overrides any other action. The action is
				// cleared only when nothing is left to interact with.
				if (enemyActor != null && itemCounts[0] > 0) {
					actionIcon = 6;
				} else if (facedTile == null && targetSprite == null && actionIcon != -1) {
					actionIcon = -1;
				}
			} else {
				targetSprite = null;
				enemyActor = null;
			}
			if (!isAnyMenuOpen() && !cutsceneActive && !isFishing) {
				setSoftLabels(24);
			}
			playerActor.velX = 0;
			playerActor.velY = 0;
			int dx = 0;
			int dy = 0;
			if (!isAnyMenuOpen() && !playerHurt && !chopping) {
				// A key listed in both a horizontal and a vertical group moves diagonally on its
				// own. Of two opposing keys, the later test wins.
				if (isInputActive(64) || isInputActive(524288) || isInputActive(8192)) {
					dx = -77;
				}
				if (isInputActive(32) || isInputActive(131072) || isInputActive(2048)) {
					dx = 77;
				}
				if (isInputActive(256) || isInputActive(524288) || isInputActive(131072)) {
					dy = -77;
				}
				if (isInputActive(128) || isInputActive(8192) || isInputActive(2048)) {
					dy = 77;
				}
				// diagonal movement is scaled down by about 1/sqrt(2)
				if (dx != 0 && dy != 0) {
					dx = mulFixed(724, dx << 10) >> 10;
					dy = mulFixed(724, dy << 10) >> 10;
				}
				playerActor.velX = dx;
				playerActor.velY = dy;
				// The action key only acts while the player stands still. Priority goes to the
				// target, then a trigger (only with no enemy), then the enemy.
				if (speechBubble == null && (playerActor.velX == 0 && playerActor.velY == 0) && isInputPending(16)) {
					if (targetSprite != null) {
						playerActor.stop();
						interactWith(targetSprite);
					} else if (facedTile != null && enemyActor == null) {
						playerActor.stop();
						castLine(facedTile);
					} else if (enemyActor != null) {
						playerActor.stop();
						byte direction = directionTowards(playerActor.getCellX(), playerActor.getCellY(),
								enemyActor.getCellX(), enemyActor.getCellY());
						playerActor.setFacing(direction);
						attacking = true;
						playerActor.sprite.setAnim(1);
						// The -1 test comes first, so itemCounts is never indexed with -1. An
						// empty or unset choice falls back to item 0.
						if (equippedItem == -1 || itemCounts[equippedItem] == 0) {
							equippedItem = 0;
						}
						if (equippedItem != -1 && itemCounts[equippedItem] > 0) {
							useSelectedItem();
							// Frames past 1 and before the last three count as mid-swing and only
							// keep the effect playing. Any other frame starts a new hit on the
							// enemy.
							if (targetMarker.getFrame() > 1 && targetMarker.getFrame() < targetMarker.getFrameCount() - 3) {
								hitEffect.play();
							} else {
								enemyActor.takeDamage(33);
								hitEffect.restart();
								vibrate(150);
							}
						}
					}
				} else if (playerActor.velX != 0 || playerActor.velY != 0) {
					// Moving cancels at most one thing per frame, in this order: the hit flag,
					// then the boss cooldown, then the boss fight.
					if (attacking) {
						attacking = false;
					} else if (chopCooldown >= 0) {
						chopCooldown = -1;
					} else if (isFishing) {
						endFishing(false);
					}
				}
			}
			// A chopCooldown of -1 means inactive. Otherwise it counts elapsed time up
			// from 0 and expires past 800.
			if (chopCooldown >= 0 && (chopCooldown += elapsed) > 800) {
				chopCooldown = -1;
				playerActor.refreshAnimation();
			}
			if (isFishing) {
				updateFishing(elapsed);
			}
			return;
		}
		// Label set 0 is used when nothing is shown but slot 0 or cameraWaitScript is still
		// empty. Label set 1 is used when a sprite or screen is up, or both are filled.
		if (speechBubble == null && textWindow == null && (playerActor.paths[0] == null || cameraWaitScript == null)) {
			setSoftLabels(0);
		} else {
			setSoftLabels(1);
		}
		targetSprite = null;
		enemyActor = null;
		if (isFishing && (bobber.motionData[6] -= elapsed) <= 0) {
			bobber.motionData[6] = randomRange(400, 600);
		}
	}

    public static void updateActionIcon() {
		if (targetSprite.kind == 1 && !targetSprite.flags[7]) {
			actionIcon = 1;
		} else if (targetSprite.spriteId == 87
				|| targetSprite.spriteId == 88
				|| targetSprite.spriteId == 10) {
			actionIcon = 2;
		} else if (targetSprite.kind == 9 || targetSprite.kind == 10 && targetSprite.attributes[1] == 0) {
			actionIcon = 4;
		} else if (targetSprite.kind == 10 && targetSprite.attributes[1] > 0
				|| targetSprite.spriteId == 50) {
			actionIcon = 5;
		} else if (targetSprite.kind != 1 || !targetSprite.flags[7] || targetSprite.motionData[6] == 0) {
			actionIcon = 0;
		}
	}

    private static void updateFishing(int elapsed) {
		if (isInputPending(16) && (bobber.attributes[1] == 3 || bobber.attributes[1] == 2)) {
			// The first press sets the timer to 280 and later presses add 70. With attribute 1 at
			// 2, only the later presses count, so the fourth of them ends the fight.
			if (reelTimer == 0) {
				vibrate(100);
				reelTimer = 280;
			} else {
				reelTimer += 70;
				if (bobber.attributes[1] == 2) {
					if (++bobber.attributes[2] >= 4) {
						vibrate(250);
						bobber.attributes[1] = 4;
						bobber.motionData[6] = 0;
						showTextWindow(readString(570360255));
						endFishing(false);
						removeInputFlag(16);

						leftKeyCode = 0;
					}
				}
			}
		} else if (bobber.attributes[1] == 4 && textWindow == null) {
			endFishing(true);
			return;
		}

		if (reelTimer != 0) {
			reelTimer -= elapsed;
			if (reelTimer < 0) {
				reelTimer = 0;
				// When the timer runs out, it is clamped to 0 and the boss is not moved this
				// frame.
				return;
			}
			// endFishing earlier in this call may already have cleared bobber.
			if (bobber != null) {
				int scaled = mulFixed(elapsed << 10, 13);
				bobber.shiftX(-mulFixed(bobber.motionData[3], scaled));
				bobber.shiftY(-mulFixed(bobber.motionData[4], scaled));
			}
		}
	}

    public static void endFishing(boolean victory) {
		isFishing = false;
		if (bobber != null) {
			removeActor(bobber, false);
			bobber = null;
		}
		cameraTarget = playerActor;

		if (victory) {
			// The event table holds 8 entries per level, and a win records the first of them:
			// hookedFish 2 reads entry 16.
			addItem(GameData.itemStats[hookedFish << 3], 1, false);
		}
	}

    // Eight-way direction code from (x1, y1) towards (x2, y2); 0 = up, counted clockwise in steps of 45 degrees
    private static byte compassDirection(int x1, int y1, int x2, int y2) {
		if (x1 == x2) {
			return y1 < y2 ? (byte) 2 : (byte) 6;
		}
		if (y1 == y2) {
			return x1 < x2 ? (byte) 4 : (byte) 0;
		}
		if (x2 < x1) {
			return y2 < y1 ? (byte) 7 : (byte) 1;
		}
		return y2 < y1 ? (byte) 5 : (byte) 3;
	}

    /**
	 * Diagonal codes collapse to the neighbouring axis code on the side of the larger offset. A
	 * tie goes to the second choice: offsets of 3 and 3 from code 1 give 0.
	 */
    public static byte directionTowards(int x1, int y1, int x2, int y2) {
		byte dir = compassDirection(x1, y1, x2, y2);
		if (dir == 7) {
			return Math.abs(x1 - x2) < Math.abs(y1 - y2) ? (byte) 6 : (byte) 0;
		}
		if (dir == 1) {
			return Math.abs(x1 - x2) < Math.abs(y1 - y2) ? (byte) 2 : (byte) 0;
		}
		if (dir == 3) {
			return Math.abs(x1 - x2) < Math.abs(y1 - y2) ? (byte) 2 : (byte) 4;
		}
		if (dir == 5) {
			return Math.abs(x1 - x2) < Math.abs(y1 - y2) ? (byte) 6 : (byte) 4;
		}
		return dir;
	}

    /**
	 * Odd codes fold onto 2 (1, 3) or 6 (5, 7). Even codes pass through unchanged.
	 */
    public static byte toAxisDirection(byte dir) {
		switch (dir) {
		case 1:
		case 3: return 2;
		case 5:
		case 7: return 6;
		}
		return dir;
	}

    /**
	 * Maps codes 0..7 onto four groups. Any other value gives -1.
	 */
    public static int quadrantOf(int dir) {
		switch (dir) {
		case 0: return 0;
		case 1:
		case 2:
		case 3: return 1;
		case 4: return 2;
		case 5:
		case 6:
		case 7: return 3;
		default: return -1;
		}
	}

    private static void updateGame(int frameDelta) {
		requestedState = 0;
		int cmd = screenState;

		// The dialog is hidden one frame after messageFlags[0] was handled, since that
		// branch sets messageFlags[1].
		if (messageFlags[1]) {
			dialogVisible = false;
			messageFlags[1] = false;
		}

		if (messageFlags[0] && leftKeyCode != 0) {
			if (cmd == 104) {
				requestedState = 101;

				message = null;
				messageFlags[0] = false;
				messageFlags[1] = true;

				// This script is built once, and its counter fields and arguments are reset every
				// time it is queued again.
				if (recoveryScript == null) {
					recoveryScript = new int[7][];
					recoveryScript[0] = new int[] { -10, 0, 0, -1, 0, 0, -1, 0,
							0 };
					recoveryScript[1] = new int[] { 21, 0 };
					recoveryScript[2] = new int[] { 15, 21 };
					recoveryScript[3] = new int[] { 0, 0 };
					recoveryScript[4] = new int[] { 2, 1, playerHash, 0, 0, 0, 0,
							0 };
					recoveryScript[5] = new int[] { 12, 1, 0 };
					recoveryScript[6] = new int[] { 21, 1 };
				}

				recoveryScript[0][5] = 0;
				recoveryScript[0][6] = -1;
				recoveryScript[0][7] = 0;
				recoveryScript[3][1] = 14;
				recoveryScript[4][3] = 14;
				recoveryScript[4][4] = 7;
				recoveryScript[4][5] = 8;
				runningScripts.addElement(recoveryScript);
				gameOver = true;
			} else {
				requestedState = returnState;
				// freeMemoryPending is only set when returning to state 30 or 18.
				if (requestedState == 30 || requestedState == 18)
					freeMemoryPending = true;

				message = null;
				messageFlags[0] = false;
				messageFlags[1] = true;
			}
		}

		switch (cmd) {
		default:
			break;
		case 100:
			runStateMachine(101);
			break;

		case 101:
			// Pressing input 512 while 1024 is not pending sets every listed item to 100.
			if (cheatsEnabled && !isInputPending(1024) && isInputPending(512)) {
				for (int i = 0; i < GameData.itemIds.length; i++) {
					itemCounts[GameData.itemIds[i]] = 100;
				}
			}

			// pauseMenuPending records state 101 on the stack and leaves for state 31
			// without updating the world.
			if (pauseMenuPending) {
				runInState(101);
				requestedState = 31;
			} else {
				tickFade();
				frameTime = frameDelta;
				updateWorld(frameDelta);
			}
			break;

		case 102:
			updateMenu(frameDelta);
			break;

		case 104:
			tickFade();
			break;

		case 106:
			updateWorld(frameDelta);
			break;

		case 109:
			updateWorld(frameDelta);
			tickFade();

			if (speechBubble != null)
				speechBubble.update(frameDelta);
			if (textWindow != null) {
				textWindow.update(frameDelta);
			}
			if (endingAnim != null)
				endingAnim.update(frameDelta);

			// Phase code steps: wait for phase 0, wait 1000, play the animation, wait for its end,
			// then wait 1000 and load. Input is accepted during the whole of step 3, even before
			// the load, then phase 3 is awaited and the code parks at -1.
			switch (endingStep) {
			case 0:
				if (phase == 0) {
					endingTimer = 1000;
					endingStep = 1;
				}
				break;
			case 1:
				endingTimer -= frameDelta;
				if (endingTimer <= 0) {
					loadGroup(104, 0);

					endingAnim = new Sprite(104, 0);
					endingAnim.setAnim(0, false);
					endingStep = 2;
				}
				break;
			case 2:
				if (endingAnim.isFinished()) {
					endingStep = 3;
					endingTimer = 1000;

				}
				break;
			case 3:
				if (endingTimer > 0) {
					endingTimer -= frameDelta;
					if (endingTimer <= 0) {
						endingLogo = new Sprite2(
								loadResource(587137515));

						endingTimer = 0;

						showTextWindow(readString(570360274));
						setSoftLabels(1);
					}
				}
				if (isInputPending(16) || isInputPending(4194304)) {
					endingStep = 4;
					setSoftLabels(0);
					textWindow = null;
					speechBubble = null;

					startFadeOut(false);

					clearSaveData();
				}
				break;

			case 4:
				if (phase == 3) {
					handleCommand(18);
					requestedState = 18;

					endingBackground = null;
					endingAnim = null;
					endingLogo = null;
					endingStep = -1;
					releaseGameState();
				}
				break;
			}

			break;
		}

		if (demoTimerActive) {
			switch (screenState) {
			case 100:
				return;
			case 101:
				// The first frame in state 101 stores the start time in demoElapsed. After that,
				// demoStartTime holds the time since then, and the level switch needs
				// featureFlags[2].
				if (demoElapsed == 0) {
					demoElapsed = System.currentTimeMillis();
					demoStartTime = 0;
					return;
				}
				demoStartTime = System.currentTimeMillis() - demoElapsed;
				if (demoStartTime >= demoTimeLimitMs && featureFlags[2]) {
					pendingLevelName = levelName;
					handleCommand(35);
					requestedState = 35;
				}
				break;
			}
		}
	}

    /**
	 * screenState is swapped only for pushStackEntry, so the entry records the given state
	 * while callers still see the previous one.
	 */
    private static void runInState(int state) {
		int previous = screenState;
		screenState = state;
		pushStackEntry();
		screenState = previous;
	}


    private static void paint(Graphics g) {
        if (tileMap != null) {
            int offsetX = getScrollX();
            int offsetY = getScrollY();
            int viewLeft = cameraPos[0] + cameraShift[0];
            int viewTop = cameraPos[1] + cameraShift[1];
            int actorIdx = 0;
            fillScreen(g, 0);
            int row = Math.max(0, viewTop / 24);
            int firstCol = Math.max(0, viewLeft / 24);
            int lastRow;
            int visibleEnd = lastRow = Math.min(mapRows, (viewTop + viewHeight) / 24 + 1);
            // extend the drawn rows below the view where taller columns still reach into it
            int probe = lastRow + 1;
            // Probes at most six rows past the visible bottom. A probed row is kept only while its
            // rowMaxCover exceeds its distance below visibleEnd. For example, the row three below
            // needs a rowMaxCover of at least 4.
            for (int step = 0; step < 6 && probe < mapRows; step++, probe++) {
                if (rowMaxCover[probe] > probe - visibleEnd) {
                    lastRow = probe;
                }
            }
            // From here on, lastRow is an exclusive bound. The row loop tests with !=, so row must
            // not start past it.
            if (lastRow < mapRows) {
                lastRow++;
            }
            int lastCol = Math.min(mapColumns - 1, (viewLeft + screenWidth) / 24 + 1);
            int tileOffsetX = offsetX + 12;
            for (; row != lastRow; row++) {
                // mapColumns is the row stride here, the tiles per row, while mapRows bounds the
                // row count.
                int rowStart = row * mapColumns;
                // x is the tile's horizontal centre and y the row's bottom edge. With no scroll,
                // column 2 gives x = 60, and row 0 gives y = 24.
                int tileY = row * 24 + 24 + offsetY;
                for (int col = firstCol; col <= lastCol; col++) {
                    int tileX = col * 24 + tileOffsetX;
                    int tile = tileMap[rowStart + col] & 0xff;
                    tileSprites[0][tile].draw(g, tileX, tileY);
                }
                // actors are sorted by row and drawn interleaved with the tile rows
                MapObject actor;
                // 6144 is 24 << 10, one tile row in fixed point. actorIdx is never reset between
                // rows, so each actor is drawn once, after the tiles of its own row. The first
                // null entry ends the list, and any actors after it are not drawn.
                for (; actorIdx < actors.length && (actor = actors[actorIdx]) != null && actor.getCellYOffset(6144) <= row; actorIdx++) {
                    if (actor.kind == 1 && actor.flags[6]) {
                        hoverMarker.drawX = actor.sprite.drawX;
                        hoverMarker.drawY = actor.sprite.drawY - 2;
                        hoverMarker.draw(g, offsetX, offsetY);
                    }
                    if (hookedFish != -1 && actor == bobber) {
                        if (bobber.attributes[1] == 1 && bobber.motionData[6] == 0) {
                            // shadow shrinks as the boss moves away from its anchor
                            g.setColor(0x000000);
                            // 10240 is 10 << 10 and 24576 is 24 << 10, so the size is 10 * (1 -
                            // offset / 24) pixels. An offset of 12 px gives a 5 px shadow,
                            // shrinking to 0 at 24 px.
                            int shadowSize = mulFixed(10240, 1024 - divFixed(vectorLength(new int[]{bobber.motionData[0], bobber.motionData[1]}), 24576)) >> 10;
                            g.fillArc(getScrollX() + bobber.sprite.drawX + (bobber.motionData[0] >> 10) - (shadowSize >> 1),
                                    getScrollY() + bobber.sprite.drawY + (bobber.motionData[1] >> 10) - (shadowSize >> 1), shadowSize, shadowSize, 0, 360);
                        }
                    }
                    actor.render(g, offsetX, offsetY);
                    // When both depths are equal, both conditions hold, and the tether is drawn
                    // after each of the two actors.
                    if (isFishing && (actor == playerActor && playerActor.posY >= bobber.posY || actor == bobber && bobber.posY >= playerActor.posY)) {
                        // line from the player to the boss, drawn after whichever of the two is further back
                        playerActor.sprite.reset();
                        int startX;
                        if (playerActor.attributes[1] == 0) {
                            startX = getScrollX() + playerActor.sprite.drawX;
                        } else if (playerActor.attributes[1] == 2) {
                            startX = getScrollX() + playerActor.sprite.drawX - Sprite.bounds[4] / 4 + (reelTimer > 0 ? 5 : 6);
                        } else if (playerActor.attributes[1] == 4) {
                            startX = getScrollX() + playerActor.sprite.drawX - 1;
                        } else {
                            startX = getScrollX() + playerActor.sprite.drawX + Sprite.bounds[4] / 4 - (reelTimer > 0 ? 6 : 7);
                        }
                        int lift = -(playerActor.altitude >> 10);
                        int startY = playerActor.attributes[1] == 0 ? getScrollY() + playerActor.sprite.drawY - Sprite.bounds[5] / 2 - (reelTimer > 0 ? 2 : 0) + lift
                                : playerActor.attributes[1] != 2 && playerActor.attributes[1] == 4
                                ? getScrollY() + playerActor.sprite.drawY - Sprite.bounds[5] / 2 - (reelTimer > 0 ? 2 : 0) + lift
                                : getScrollY() + playerActor.sprite.drawY - Sprite.bounds[5] / 2 + lift;
                        int midX;
                        if (playerActor.attributes[1] == 0) {
                            midX = getScrollX() + playerActor.sprite.drawX;
                        } else if (playerActor.attributes[1] == 2) {
                            midX = getScrollX() + playerActor.sprite.drawX + Sprite.bounds[5] + (reelTimer > 0 ? 5 : 6);
                        } else if (playerActor.attributes[1] == 4) {
                            midX = getScrollX() + playerActor.sprite.drawX - 1;
                        } else {
                            midX = getScrollX() + playerActor.sprite.drawX - Sprite.bounds[5] - (reelTimer > 0 ? 6 : 7);
                        }
                        int midLift = -(playerActor.altitude >> 10);
                        int midY = playerActor.attributes[1] == 0 ? getScrollY() + playerActor.sprite.drawY - Sprite.bounds[5] * 3 / 2 - (reelTimer > 0 ? 2 : 0) + midLift
                                : playerActor.attributes[1] != 2 && playerActor.attributes[1] == 4
                                ? getScrollY() + playerActor.sprite.drawY - Sprite.bounds[5] * 3 / 2 - (reelTimer > 0 ? 2 : 0) + midLift
                                : getScrollY() + playerActor.sprite.drawY - Sprite.bounds[5] * 3 / 2 + midLift;
                        g.setColor(11184810);
                        g.drawLine(startX, startY, midX, midY);
                        int tipX = getScrollX() + bobber.sprite.drawX;
                        int tipY = getScrollY() + bobber.sprite.drawY - 3 - (bobber.altitude >> 10);
                        // Each step of bobber.attributes[2] subtracts 0x3333, dimming green and
                        // blue. A value of 1 gives 0xFFCCCC. Only values 0 to 5 stay within the
                        // green and blue bytes, and 5 gives pure red.
                        g.setColor(16777215 - bobber.attributes[2] * 13107);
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
            if (markerVisible) {
                Sprite marker = targetMarker;
                // hitEffect takes over while its animation is unfinished. Without an
                // enemyActor, the marker stays where it was last placed.
                if (!hitEffect.isFinished()) {
                    marker = hitEffect;
                }
                if (enemyActor != null) {
                    marker.drawX = enemyActor.sprite.drawX;
                    marker.drawY = enemyActor.sprite.drawY - (enemyActor.altitude >> 10);
                    if (enemyActor.attributes[7] == 36) {
                        marker.drawY -= 15;
                    }
                }
                marker.draw(g, offsetX, offsetY);
            }
        }
        if (fadeActive) {
            paintFade(g);
        }
        if (barMode != -1) {
            g.setColor(0x000000);
            // While barMode is not -1, bars barHeight pixels tall cover the top and bottom of the
            // view area.
            g.fillRect(0, barTop, screenWidth, barHeight);
            g.fillRect(0, barTop + viewHeight - barHeight, screenWidth, barHeight);
        }
        if (noticeText != null) {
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
            fillColorRect(g, 0xaa000000, 0, y - noticeY, screenWidth, th + titlePad);
            textRenderer.drawString(g, noticeText, tx, (y + th) - noticeY, align);
        }
        hudBar.draw(g, 0, 0);
        int hpLeftX = 57;
        int hpY = 8;
        drawHealthBar(g, hpLeftX, hpY);
        int faceX;
        int faceY;
        Sprite2 face;
        if (isNight) {
            faceX = 153;
            faceY = 14;
            face = nightSprite;
        } else {
            faceX = 152;
            faceY = 13;
            face = daySprite;
        }
        // dir is expected in 0 to 5. Only 1 and 4 keep the base height. Directions 0 and 3 move
        // the face 10 px left, and 2 and 5 move it 10 px right.
        int dir = dayTime / 100000;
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
        face.draw(g, faceX, faceY, Graphics.BOTTOM | Graphics.LEFT, 0);
        int barX = 142;
        int barY = 0;
        faceFrame.drawTransformed(g, barX, barY, 0);
        int barWidth = faceFrame.getWidth();
        // The second copy overlaps the first by one pixel, so the two halves meet without a gap.
        faceFrame.drawTransformed(g, barX + barWidth - 1, barY, 2);
        facePlate.draw(g, barX, 17);
        if (actionIcon != -1) {
            // hudIconPositions holds x,y pairs, so entry n sits at 2n and 2n+1.
            int actionX = GameData.hudIconPositions[actionIcon << 1];
            int actionY = GameData.hudIconPositions[(actionIcon << 1) + 1];

            actionIcons[actionIcon].draw(g, actionX, actionY);
        }
        // The hint is shown only when no alert, fade or overlay is active.
        if (hintTimer > 0 && !fadeActive && barMode == -1 && speechBubble == null && textWindow == null) {
            int th = textRenderer.getLineHeight();
            fillColorRect(g, 0xaa000000, 0, (screenHeight >> 1) - th, screenWidth, th + 3);
            textRenderer.drawString(g, hintText, screenWidth >> 1, screenHeight >> 1, Graphics.BASELINE | Graphics.HCENTER);
        }
        if (progressText != null) {
            drawProgressNotice(g);
        }
        if (speechBubble != null) {
            speechBubble.render(g, getScrollX(), getScrollY());
            g.setColor(16711680);
        }
        if (textWindow != null) {
            textWindow.render(g, 0, 0);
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
        // The layered one-pixel stripes are drawn over the 8 px fill. healthBarCap then closes the
        // bar at its current end.
        g.fillRect(x0, y0, barW, 8);
        g.setColor(8248007);
        g.fillRect(x0, y0, barW, 1);
        g.setColor(16777215);
        g.fillRect(x0, y0 + 1, barW, 1);
        g.setColor(7937311);
        g.fillRect(x0, y0 + 6, barW, 1);
        g.setColor(3451566);
        g.fillRect(x0, y0 + 7, barW, 1);
        healthBarCap.draw(g, x0 + barW, y0 - 2);
    }

    private static void updateMenu(int dt) {
        if (slideOffset != 0) {
            slideOffset -= mulFixed((dt << 10), 100);
            if (slideOffset <= 0) {
                slideOffset = 0;
            }
        }
        // This runs a marquee for text wider than its box. Here rowTextWidth holds the text width,
        // rowScroll the fixed-point offset, and rowScrollPause a 1200 pause. Scrolling stops once
        // the offset reaches width - 168; for a 200 px text, that is 32 px.
        if ((rowTextWidth != 0) && (rowScrollPause == 0)) {
            int diff = mulFixed((dt << 10), 50);
            int total = rowScroll += diff;
            if ((total >> 10) >= rowTextWidth - 168) {
                rowScrollPause = 1200;
            }
        } else if ((rowTextWidth != 0) && ((rowScrollPause -= dt) <= 0)) {
            if (rowScroll != 0) {
                rowScroll = 0;
                rowScrollPause = 1200;
            } else {
                rowScrollPause = 0;
            }
        }
        int prevRow = selectedRow;
        if (bagTab == 0) {
            int oldRow = selectedRow;
            if (isInputPending(256)) {
                if (--selectedRow < 0) selectedRow = 0;
            } else if (isInputPending(128) && ++selectedRow >= bagItems.length) {
                selectedRow = bagItems.length - 1;
            }
            if ((oldRow != selectedRow) && (bagItems != null) && (bagItems.length > 0)) {
                String text;
                int count;
                if ((count = bagItems[selectedRow][2]) == 1) {
                    text = readString(bagItems[selectedRow][1]);
                } else {
                    text = readString(bagItems[selectedRow][1]) + " (" + count + ")";
                }
                startRowScroll(text, 168);
            }
            if (selectedRow < listScroll) {
                listScroll = Math.max(0, selectedRow - visibleRows + 1);
            } else if (selectedRow >= listScroll + visibleRows) {
                listScroll = selectedRow;
            }
            setSoftLabels(2);
            // Types 14 and 15 always switch to label set 3. Types 16 to 18 do so only while they
            // differ from equippedItem.
            if ((bagItems != null) && (bagItems.length > 0) &&
                    ((bagItems[selectedRow][0] == 14) ||
                     (bagItems[selectedRow][0] == 15) ||
                     ((bagItems[selectedRow][0] != equippedItem) &&
                      (((bagItems[selectedRow][0] == 18) ||
                        (bagItems[selectedRow][0] == 17)) || (bagItems[selectedRow][0] == 16))))) {
                setSoftLabels(3);
            }
            if ((bagItems.length > 0 && (isInputPending(4194304) || isInputPending(16)) &&
                 (bagTab == 0))) {
                int type = bagItems[selectedRow][0];
                if ((type == 16) || (type == 17) || (type == 18)) {
                    equippedItem = type;
                } else if ((type == 14) || (type == 15)) {
                    // Types 14 and 15 use the same health field as the bar. Below 100 they show
                    // label set 3, and at full health set 1.
                    if (playerActor.motionData[6] < 100) {
                        textRenderer.wrap(readString(0), 152);
                        setSoftLabels(3);
                    } else {
                        textRenderer.wrap(readString(0), 152);
                        setSoftLabels(1);
                    }
                }
            }
            if ((bagTab == 0) && (prevRow != selectedRow)) {
                boolean pbHeader = (bagItems != null) &&
                        (bagItems.length != 0) &&
                        ((bagItems[selectedRow][0] == 14) ||
                         (bagItems[selectedRow][0] == 15)) &&
                        ((bagItems[prevRow][0] != 14) &&
                         (bagItems[prevRow][0] != 15));
                boolean ppbHeader = (bagItems != null) &&
                        (bagItems.length != 0) &&
                        ((bagItems[selectedRow][0] != 14) &&
                         (bagItems[selectedRow][0] != 15)) &&
                        ((bagItems[prevRow][0] == 14) ||
                         (bagItems[prevRow][0] == 15));
                if (pbHeader || ppbHeader) {
                    int headerOffset = loadingBar.getWidth() << 10;
                    slideOffset = headerOffset;
                }
            }
        } else if (bagTab == 1) {
            int oldRow = selectedRow;
            if (isInputPending(256)) {
                if (--selectedRow < 0) selectedRow = 0;
            } else if (isInputPending(128) && ++selectedRow >= quests.size()) {
                selectedRow = quests.size() - 1;
            }
            if (selectedRow < listScroll) {
                listScroll = Math.max(0, selectedRow - visibleRows + 1);
            } else if (selectedRow >= listScroll + visibleRows) {
                listScroll = selectedRow;
            }
            if (oldRow != selectedRow) {
                if (quests.size() > 0) {
                    startRowScroll(readString((((int[])quests.elementAt(selectedRow))[1])), 168);
                } else {
                    rowTextWidth = 0;
                    rowScroll = 0;
                }
            }
        } else if (bagTab == 3) {
            // With helpListShown set, this tab is the help list, and up and down wrap around.
            // Without it, one wrapped entry is read a page at a time.
            int count = helpListShown ? GameData.helpEntries.length : wrappedHelp[1].length;
            if (isInputPending(256)) {
                if (helpListShown) {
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
                if (helpListShown) {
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
            if (helpListShown && (isInputPending(4194304) || isInputPending(16))) {
                helpListShown = false;
                String caseStr = formatHelpText(GameData.helpEntries[selectedRow][1]);
                wrappedHelp = textRenderer.wrap(caseStr, 168);
                // 113 is the list area height in pixels. A line height of 14 gives 8 rows.
                int rows = 113 / textRenderer.getLineHeight();
                visibleRows = Math.min(wrappedHelp[1].length, rows);
                listScroll = 0;
                selectedRow = 0;
                setSoftLabels(2);
            } else if (!helpListShown && isInputPending(2097152)) {
                helpListShown = true;
                int rows = 113 / textRenderer.getLineHeight();
                visibleRows = Math.min(GameData.helpEntries.length, rows);
                listScroll = 0;
                selectedRow = 0;
                activeInputs = 0;
                leftKeyCode = 0;
                wrappedHelp = null;
                setSoftLabels(3);
            }
        } else if (bagTab == 2) {
            int oldRow = selectedRow;
            if (isInputPending(256)) {
                // The item tab wraps at both ends, unlike the bagItems and quests tabs, which
                // clamp.
                if (selectedRow > 0) selectedRow--;
                else selectedRow = GameData.itemOrder.length - 1;
            } else if (isInputPending(128)) {
                if (selectedRow < GameData.itemOrder.length - 1) selectedRow++;
                else selectedRow = 0;
            }
            if (oldRow != selectedRow) {
                int itemId = GameData.itemOrder[selectedRow];
                // Only owned items show a description. GameData.itemTable uses six slots per item,
                // with the string key first.
                if (itemCounts[itemId] > 0) {
                    startRowScroll(readString(GameData.itemTable[itemId * 6]), 168);
                } else {
                    rowTextWidth = 0;
                    rowScroll = 0;
                }
            }
            if (selectedRow < listScroll) {
                listScroll = Math.max(0, selectedRow - visibleRows + 1);
            } else if (selectedRow >= listScroll + visibleRows) {
                listScroll = selectedRow;
            }
        }
        boolean rebuild = false;
        int prevDiff = bagTab;
        if (isInputPending(2097152)) {
            requestedState = 101;
            activeInputs = 0;
            leftKeyCode = 0;
        } else if (isInputActive(64) || isInputActive(32)) {
            // Tabs change only while 64 or 32 is held. A new press then moves one tab and clamps
            // at 0 and at bagTabCount - 1.
            if (isInputPending(64) && --bagTab < 0) {
                bagTab = 0;
            } else if (isInputPending(32) && ++bagTab >= bagTabCount) {
                bagTab = bagTabCount - 1;
            }
        }
        if (prevDiff != bagTab) {
            rebuild = true;
            selectedRow = 0;
            listScroll = 0;
        }
        if (rebuild) {
            if (bagTab == 1) {
                int height = 0;
                visibleRows = quests.size();
                // Each row costs a line plus 5 px, and non-header rows with item[3] set take one
                // more line. The row that reaches 113 is left out. At line height 14, five single
                // rows fit (95 px), and the sixth would reach 114.
                for (int idx = 0; idx < quests.size(); idx++) {
                    height += textRenderer.getLineHeight() + 5;
                    int[] item = (int[])quests.elementAt(idx);
                    boolean isHeader = item[2] == 1;
                    if ((item[3] != -1) && !isHeader) height += textRenderer.getLineHeight();
                    if (height >= 113) {
                        visibleRows = idx;
                        break;
                    }
                }
                if (quests.size() > 0) {
                    // The quests tab scrolls against 176 here, but against 168 when the row
                    // changes.
                    startRowScroll(readString(((int[])quests.elementAt(selectedRow))[1]), 176);
                } else {
                    rowTextWidth = 0;
                    rowScroll = 0;
                }
                setSoftLabels(2);
            } else if (bagTab == 3) {
                int rows = 113 / textRenderer.getLineHeight();
                visibleRows = Math.min(GameData.helpEntries.length, rows);
                helpListShown = true;
                setSoftLabels(3);
            } else if (bagTab == 0) {
                rowTextWidth = 0;
                rowScroll = 0;
                int rows = 113 / textRenderer.getLineHeight();
                visibleRows = Math.min(bagItems.length, rows);
                // selectedRow was just reset to 0, so with an empty list it becomes -1.
                if (selectedRow >= bagItems.length) {
                    selectedRow = bagItems.length - 1;
                }
                setSoftLabels(2);
            } else if (bagTab == 2) {
                int rows = 113 / textRenderer.getLineHeight();
                visibleRows = Math.min(GameData.itemOrder.length, rows);
                rowTextWidth = 0;
                rowScroll = 0;
                setSoftLabels(2);
            }
        }
    }

    private static String formatHelpText(int key) {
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

    private static void startRowScroll(String text, int minWidth) {
        int w = textRenderer.stringWidth(text);
        // Storing the width turns on marquee scrolling for text wider than minWidth. Otherwise the
        // text stays still. The offset is reset, and the first pause starts in both cases.
        if (w > minWidth) {
            rowTextWidth = w;
        } else {
            rowTextWidth = 0;
        }
        rowScroll = 0;
        rowScrollPause = 1200;
    }


    // リスト
    private static void drawQuestList(Graphics g, int y) {
		
		// リスト出力
		if(quests.size() > 0) {
			
			// スクロールボタン出力
			if(listScroll > 0 ) 
				listArrow.draw(g, screenWidth/2, 63);
			if(listScroll+visibleRows < quests.size())
				listArrow.drawTransformed(g, screenWidth/2, 189, 3);
			
			y += 10;
			
			// テキストのクリッピング領域指定
			pushClip(g);
			// The clip spans 63 to 191, between the two scroll arrows drawn at 63 and 189.
			g.setClip(0, 63, screenWidth, 128);
			
			// リスト出力
			int i;
			
			int ellipsisWidth = textRenderer.stringWidth("...");
			
			for(i=0;i<visibleRows;i++) {
				
				// インデックス計算
				int idx = listScroll+i;
				if(idx >= quests.size()) break;
				
				// 横スクロール量
				int	textShift = 0; 
				
				// ストライプを出す
				if( (idx%2) == 0 ) {
					// Stripes follow the entry index, so they move with the items when the list
					// scrolls.
					g.setColor(0x615239);
					g.fillRect(0, y+1, screenWidth+6, textRenderer.getLineHeight());
				}
				
				drawCursor:
				{
					// 選択フレームを出す
					if(idx == selectedRow) {
						fillColorRect(g,0xAA000000, 0, y+1, 
								Math.min(screenWidth, screenWidth+6), textRenderer.getLineHeight());
						// rowScroll is in 1/1024 px units. For example,
						// 5120 shifts the selected name 5 px left.
						textShift = (rowScroll>>10);
					}
				}
				
				// Entry layout: [1] name string id; [2]==1 selects icon frame 0 and suppresses the
				// counter row; [3] item index or -1; [4] required count; [5] extra string id or
				// -1.
				int[] entry = (int[])quests.elementAt(idx);
				boolean hideCounter = (entry[2]==1);
				
				drawIcon:
				{
					// アイコン出す
					if( (hideCounter) ){
						questIcon.setFrame( 0 );
					}
					else {
						questIcon.setFrame( 2 );
					}
					questIcon.draw(g, 4, y+1+10);
				}
				
				// 項目名
				{
					// 表示するもの決定
					String name = readString( ((int[])quests.elementAt(idx))[1] );
					
					if(name != null) {
						int w;		// テキスト幅
						
						// テキスト幅チェック
						w = textRenderer.stringWidth( name );
						
						// Unselected names wider than 158 px are clipped ellipsisWidth short so
						// "..." fits after them. The selected name is not shortened.
						int clipDelta = (idx!=selectedRow
								&& w>158)
									? -ellipsisWidth : 0;
						
						// クリッピング領域変更
						if(textShift!=0||clipDelta!=0) {
							pushClip(g);
							g.clipRect(10, 0, 168+clipDelta, screenHeight);
						}
						
						// テキスト出力
						textRenderer.drawString(g, name, 
											10-textShift, y,
											Graphics.TOP|Graphics.LEFT);
						
						
						// テキスト出した後の処理
						if(textShift!=0||clipDelta!=0) { 	// 元に戻す
							popClip(g);
							
							// 省略記号を出す
							if(clipDelta!=0) 
								textRenderer.drawString(g, "...", 
														10+168+clipDelta,y, 
														Graphics.TOP|Graphics.LEFT);
						}
					}
				}
				
				// An entry with a counter row is two text lines tall, but it still counts as one
				// of visibleRows.
				int itemIndex = ((int[])quests.elementAt(idx))[3];	// アイテム番号取得
				
				if(itemIndex != -1 && !hideCounter) {
					
					int need = ((int[])quests.elementAt(idx))[4];
					int num = itemCounts[ itemIndex ];

					// The result reads like "3/10 name", with " (extra)" appended when [5] is not
					// -1.
					String counterText = num
							+"/"+need
							+" "+readString(GameData.itemTable[itemIndex*6]);
					int extraId = ((int[])quests.elementAt(idx))[5];
					if(extraId != -1) {
						counterText += " ("+readString(extraId)+")";
					}
					// 数値出力
					y += textRenderer.getLineHeight();

					int w = textRenderer.stringWidth( counterText );
					
					if(w <= screenWidth)
						textRenderer.drawString(g, counterText,
												screenWidth>>1, y, 
												Graphics.TOP | Graphics.HCENTER);
					else {
						if(idx == selectedRow) {
							pushClip(g);
							g.setClip(0, y, screenWidth, textRenderer.getLineHeight());
							
							// スクロールオフセットを計算
							if(marqueeRow != selectedRow) {
								marqueeOffset = 0; 
								marqueeDir = 0;
								marqueePauseStart = System.currentTimeMillis();
							}
							else if(marqueeDir==0){
								if(System.currentTimeMillis()-marqueePauseStart>=1000)
									marqueeDir = (marqueeOffset==0)?1:-1;
							}
							else {
								if( (marqueeOffset += (marqueeDir*2)) <= 0 ) {
									marqueeOffset = 0;
									marqueeDir = 0;
									marqueePauseStart = System.currentTimeMillis();
								}
								else if( (marqueeOffset+screenWidth) >= textRenderer.stringWidth( counterText ) ) {
									marqueeOffset = textRenderer.stringWidth( counterText )-screenWidth;
									marqueeDir = 0;
									marqueePauseStart = System.currentTimeMillis();
								}
							}

							// テキスト出力
							textRenderer.drawString(g, counterText, 0-marqueeOffset, y,
													Graphics.TOP|Graphics.LEFT);
						}
						else {
							// 選択されていない行は省略記号付きで出力
							pushClip(g);
							g.setClip(0, y, screenWidth-ellipsisWidth, textRenderer.getLineHeight());
							textRenderer.drawString(g, counterText, 0, y, Graphics.TOP|Graphics.LEFT);
							g.setClip(0, y, screenWidth, textRenderer.getLineHeight());
							textRenderer.drawString(g, "...", screenWidth-ellipsisWidth, y, Graphics.TOP|Graphics.LEFT);
						}
						
						// This records the selection the offset belongs to. A different value at
						// the check above resets the scroll.
						marqueeRow = selectedRow;
						
						// Closes the pushClip from either branch above.
						popClip(g);
					}
				}
				
				y += textRenderer.getLineHeight() +5;
			}
			// テキストのクリッピング領域指定
			popClip(g);
		}
		
		else { // リストが空の場合
			
			// テキスト出力
			String emptyText = readString( 570360162 );
			textRenderer.drawString(g, emptyText, screenWidth>>1, screenHeight>>1, 
					Graphics.HCENTER|Graphics.BASELINE);
		}
		
	}

    // リスト
    private static void drawHelpList(Graphics g, int y) {
		
		// テキスト表示モードかチェック
		if(!helpListShown) {
			
			// スクロールボタン出力
			if(listScroll>0) 
				listArrow.draw(g, screenWidth/2, 63);
			if(listScroll+visibleRows<wrappedHelp[1].length)
				listArrow.drawTransformed(g, screenWidth/2, 189, 3);
			
			int clipHeight = Math.min(visibleRows, wrappedHelp[1].length) *textRenderer.getLineHeight();
			// wrappedHelp[0] holds the characters, [1] each line's start offset and [2]
			// each line's length. The line count is [1].length.
			char[] text = wrappedHelp[0];
			char[] offsets = wrappedHelp[1];
			char[] lengths = wrappedHelp[2];
			// y is fixed here; the argument is ignored in this mode.
			y = 59+14;
			int end = Math.min(wrappedHelp[1].length, listScroll+visibleRows);
			
			// 表示範囲の行を出力
			for(int i=listScroll;i<end;i++) {
				textRenderer.drawClipped(g, text, offsets[i], lengths[i], 8, y, 8,
										73, 168, clipHeight, Graphics.TOP|Graphics.LEFT);
				y += textRenderer.getLineHeight();
			}
			return;
		}
		
		// スクロールボタン出力
		if(listScroll>0) 
			listArrow.draw(g, screenWidth/2, 63);
		if(listScroll+visibleRows<GameData.helpEntries.length)
			listArrow.drawTransformed(g, screenWidth/2, 189, 3);
		
		y += 10;
		
		// リスト出力
		for(int i=0;i<visibleRows;i++) {
			int idx = listScroll+i;
			if(idx >= GameData.helpEntries.length) break;
			if(idx == selectedRow)
				fillColorRect(g,0xAA000000, 8, y+1, screenWidth-16, textRenderer.getLineHeight());
			textRenderer.drawString(g, 
					 readString(GameData.helpEntries[idx][0]),
							screenWidth>>1 , y, 0x11);
			y += textRenderer.getLineHeight();
		}
	}

    // リスト
    private static void drawCatalogue(Graphics g, int y) {
		
		// スクロールボタン出力
		if(listScroll>0) 
			listArrow.draw(g, screenWidth/2, 63);
		if(listScroll+visibleRows<GameData.itemOrder.length)
			listArrow.drawTransformed(g, screenWidth/2, 189, 3);
		
		// リスト出力
		
		y += 10;
		
		String name = "???";
		
		int ellipsisWidth = textRenderer.stringWidth("...");
		
		for(int i=0;i<visibleRows;i++) {
			int idx = i+listScroll;
			if(idx >= GameData.itemOrder.length) break;
			
			int textShift = 0;
			
			// ストライプ出す
			if( (i%2) == 0 ) {
				g.setColor(0x615239);
				g.fillRect(0, y+1, screenWidth, textRenderer.getLineHeight());
			}
			
			// 選択項目
			if(idx == selectedRow) {
				fillColorRect(g,0xAA000000, 0, y+1, 
										screenWidth, textRenderer.getLineHeight());
				textShift = (rowScroll>>10);
			}
			
			int itemIndex;
			
			// 名前取得
			if(catalogueSeen[idx]) {
				
				// GameData.itemTable holds 6 ints per template, and the first is
				// the name string id.
				itemIndex = GameData.itemOrder[idx];
				name = readString(GameData.itemTable[itemIndex*6]);
			}
			else {
				name = "???";
			}
			
			// clipWidth is the clip width: 168, or 168 minus the "..." width for an unselected
			// name that overflows.
			int clipWidth = (idx!=selectedRow&&
									textRenderer.stringWidth(name)
									> 168) ? 168-ellipsisWidth : 168;
			
			// クリッピング領域変更
			pushClip(g);
			g.clipRect(2, 0,	clipWidth, screenHeight);
			
			// テキスト出力
			textRenderer.drawString(g, name, 2-textShift, y, 20);

			// クリッピング領域元に戻す
			popClip(g);
			
			if(idx!=selectedRow&&
					textRenderer.stringWidth(name) 
 					> clipWidth)
				textRenderer.drawString(g, "...", clipWidth+2, y, 20);
			
			y += textRenderer.getLineHeight();
		}
	}

    // 指定IDでスプライトを登録
    private static void registerSprite(MapObject o, int id) {
		// Keys are boxed ids. A kind 1 object keeps its own id in motionData[4] until it is
		// unregistered.
		activeSprites.put(new Integer(id), o);
		
		// 種類1ならIDを保持する
		if(o.kind == 1)
			o.motionData[4] = id;
	}

    // 指定IDのスプライトを削除
    private static void unregisterSprite(int id) {
		// The object is looked up before removal. The id must be registered, because o.kind is
		// read unconditionally.
		MapObject o = getSprite(id);
		
		activeSprites.remove(new Integer(id));
		
		// 種類1なら保持していたIDを消す
		if(o.kind == 1)
			o.motionData[4] = -1;
	}

    // 指定IDのスプライトを取得
    private static MapObject getSprite(int id) {
		return (MapObject)activeSprites.get(new Integer(id));
	}

    // X座標取得
    public static int getScrollX() {
		return (-cameraPos[0] 
										+ cameraShift[0]);
	}

    // Y座標取得
    public static int getScrollY() {
		// barTop pushes the map below the top bar.
		return (-cameraPos[1] 
										+ barTop
										+ cameraShift[1]);
	}

    // マップを読み込み
    private static void loadBlock(int block) {
		
		Vector mapHeaders = new Vector();
		
		{ // すでにある処理済みイベントリストのクリーンアップ処理
			// Repeatable events (header[4]==1) and events whose position header[5] has not reached
			// the last command are kept. The i-- compensates for the removal so no element is
			// skipped.
			Vector keptEvents = new Vector();
			int i;
			
			if(pendingEvents == null) pendingEvents = new Vector();
			
			// 整理開始
			for(i=0;i<pendingEvents.size();i++) {
				
				int[][] event = (int[][])pendingEvents.elementAt(i);
				
				// 繰り返し可能なものか、まだ最後まで進んでいないものは残す
				if( event[0][4]==1 ||
						event[0][5]<event.length-1
						) { 
					keptEvents.addElement(event);
				}
				else {
					pendingEvents.removeElement(event);
					i--;
				}
			}
			
			// 下の処理で追記される
			mapHeaders = keptEvents;
		}
		// Events kept from the previous list had their map Mob parameters offset when first read.
		int carried = mapHeaders.size();
		
		// Any read error ends parsing. Events already read are still placed on the field below.
		try {
			
			{ // ブロック内のイベントリスト読み込み
				
				if(backupStates==null)backupStates = new Hashtable();
				blockId = block;
				
				int blockOffset = GameData.blockOffsets[block];
				DataInputStream dis
						= new DataInputStream(new ByteArrayInputStream(loadResource(blockOffset)));
				
				// Event, parameter and command counts are signed bytes, so each is at most 127.
				int i;
				
				// イベント数取得
				byte events = dis.readByte();
				
				// イベント数だけ読み込み
				for(i=0;i<events;i++) {
					
					Vector headerPartVec= new Vector();			// イベントヘッダ部分
					
					// [ ヘッダデータ部準備 ]
					
					int id = dis.readShort();		// イベントID (+ 10000*ブロック(マップMob用))
					int stateIndex = dis.readInt();
					boolean autoStart = dis.readBoolean();
					boolean boardQuest = dis.readBoolean();
					int mapCode = dis.readInt();
					boolean repeatable = dis.readBoolean();
					int moveType = dis.readByte();						// モード
					
					// Map Mob ids get block*10000 so equal local ids in different blocks stay
					// distinct. For example, id 12 in block 3 becomes 30012.
					if(boardQuest)
						id += block*10000;													// (マップMob専用)
					
					// バックアップテーブルにも保管
					if(stateIndex!=-1)backupStates.put(new Integer(stateIndex),new Integer(id));	// ステート
					
					// Header layout: [0] id, [1] autoStart, [2] map Mob flag, [3] mapCode, [4]
					// repeatable flag, [5] position starting at 0, [6] -1, [7] 0, [8] mode, [9..]
					// parameters.
					headerPartVec.addElement(new Integer(id));
					headerPartVec.addElement(new Integer(autoStart?1:0));
					headerPartVec.addElement(new Integer(boardQuest?1:0));
					headerPartVec.addElement(new Integer(mapCode));
					headerPartVec.addElement(new Integer(repeatable?1:0));
					headerPartVec.addElement(new Integer(0));
					headerPartVec.addElement(new Integer(-1));
					headerPartVec.addElement(new Integer(0));
					headerPartVec.addElement(new Integer(moveType));
					
					int params,j;
					
					params = dis.readByte();
					for(j=0;j<params;j++)
						headerPartVec.addElement(new Integer(dis.readShort()));	// パラメータ部分
					
					// [ イベント部準備 ]
					
					int cmdNum = dis.readByte();												// コマンド部分
					
					// Row 0 is the header, and rows 1 to cmdNum are the commands.
					int[][] eventData = new int[cmdNum+1][];					// コマンドのパラメータ部分を全部読み込んでeventDataに入れます
					eventData[0] = toIntArray(headerPartVec);	// ヘッダーデータの設定
					
					// コマンドを読み込み
					for(j=0;j<cmdNum;j++)
						eventData[j+1] = readCommand(dis);
					
					boolean isNewEvent = true;
					
					// マップMobは重複を避け、記録があれば処理済みに入れる
					if(boardQuest) {
						int k;
						
						for(k=0;k<mapHeaders.size();k++) {
							
							int[][] existing = (int[][])mapHeaders.elementAt(k);
							// A map Mob already kept from the previous list is not added twice. A
							// recorded id also places the fresh copy in the processed list.
							if(id == existing[0][0]) {
								isNewEvent = false;
								break;
							}
						}
						
						if(hasRecord(id))
							pendingEvents.addElement(eventData);			// 処理済み
					}
					
					if(isNewEvent) mapHeaders.addElement(eventData);				// 未処理
				}
				
				// 読み込み完了
				dis.close();
			}
		}
		catch(Exception e) {
		}
		
		// フィールド上のイベントをセットします
		blockEvents = new int[mapHeaders.size()][][];
		
		for(int i=0;i<mapHeaders.size();i++) {
			
			blockEvents[i] = (int[][])mapHeaders.elementAt(i);
			
			boolean autoStart = blockEvents[i][0][1]==1;
			boolean boardQuest = blockEvents[i][0][2]==1;
			
			if(autoStart) {
				
				// Events are added to runningScripts only when startLevel is set,
				// and map Mobs only once per id.
				if(startLevel != -1) {
					
					boolean shouldAdd = true;

					if(boardQuest) {
						int id = blockEvents[i][0][0];
						int j;
						
						for(j=0;j<runningScripts.size();j++) {
							int[][] script = (int[][])runningScripts.elementAt(j);
							if(id == script[0][0]) {
								shouldAdd = false;
								break;
							}
						}
					}
					
					if(shouldAdd) {
						runningScripts.addElement(blockEvents[i]);
					}
				}
			}
		}
		
		// イベントデータが見つからなくなったバックアップステートを破棄します
		{
			Enumeration keys = backupStates.keys();
			
			while(keys.hasMoreElements()) {
				Integer key = (Integer)keys.nextElement();
				if(findTemplate(((Integer)backupStates.get(key)).intValue(),false)==null)
					backupStates.remove(key);
			}
		}
		
		// マップMobのIDに10000*block を追加します
		{
			for(int i=carried;i<blockEvents.length;i++) {
				int[] headerData = blockEvents[i][0];
				int j;
				
				// Parameters from index 9 are event ids. Those referring to map Mobs get the same
				// block*10000 offset.
				for(j=9;j<headerData.length;j++) {
					if(findTemplate(headerData[j],true)[0][2] == 1) {
						headerData[j] += block*10000;
					}
				}
			}
		}
	}

    // イベント起動済を保存確認
    private static boolean hasRecord(int id) {
		
		int i;
		for(i=0;i<pendingEvents.size();i++) {
			
			if(id == ((int[][])pendingEvents.elementAt(i))[0][0])
				return true;
		}
		
		return false;
	}

    // 指定IDのイベントデータ読み込み
    private static int[][] loadRecord(int id, int block) {
		
		try {
			
			int blockOffset = GameData.blockOffsets[block];
			
			DataInputStream dis = 
					new DataInputStream(new ByteArrayInputStream(loadResource(blockOffset)));
			
			int eventCount = dis.readByte();
			int i;
			for(i=0;i<eventCount;i++) {
				
				Vector headerValues = new Vector();
				
				int eventId = dis.readShort();		// イベントID
				int stateIndex = dis.readInt();
				boolean autoStart = dis.readBoolean();
				boolean boardQuest = dis.readBoolean();
				int mapCode = dis.readInt();
				boolean repeatable = dis.readBoolean();
				int mode = dis.readByte();						// モード
				
				if(boardQuest)
					eventId += block*10000;													// 10000をかけてマップMobの識別番号とします
				
				// Only the requested event's backup state is stored.
				if(stateIndex!=-1){ if(eventId == id)backupStates.put(new Integer(stateIndex),new Integer(eventId));}
				
				headerValues.addElement(new Integer(eventId));
				headerValues.addElement(new Integer(autoStart?1:0));
				headerValues.addElement(new Integer(boardQuest?1:0));
				headerValues.addElement(new Integer(mapCode));
				headerValues.addElement(new Integer(repeatable?1:0));
				headerValues.addElement(new Integer(0));
				headerValues.addElement(new Integer(-1));
				headerValues.addElement(new Integer(0));
				headerValues.addElement(new Integer(mode));
				
				int paramCount,j;
				
				// パラメータ取得
				paramCount = dis.readByte();
				
				for(j=0;j<paramCount;j++) {
					headerValues.addElement(new Integer(dis.readShort()));
				}
				
				// イベントデータの準備
				int commandCount = dis.readByte();
				
				int[][] eventData = new int[commandCount+1][];
				eventData[0] = toIntArray(headerValues);
				
				// Unlike loadBlock, every parameter of a map Mob event is offset here.
				if(boardQuest && paramCount>0) {
					int paramIndex;
					for(paramIndex=9; paramIndex<eventData[0].length; paramIndex++)
						eventData[0][paramIndex] += block*10000;
				}
					
				// コマンドの読み込み
				for(j=0;j<commandCount;j++) {
					eventData[j+1] = readCommand(dis);
				}
				
				// 該当する者が見つかったらロード終了
				if(eventId == id) {
					dis.close();
					return eventData;
				}
			}
			
			// 読み込み完了
			dis.close();
		}
		catch(Exception e) {
		}
		
		return null;
	}

    // コマンドを1件読み込み
    private static int[] readCommand(DataInputStream dis) throws IOException {
		
		int cmdId = dis.readByte();
		// recordSizes gives the parameter count for each command, and each parameter is a 4-byte
		// int.
		int paramCount = GameData.recordSizes[cmdId] + 1;
		int[] ci = new int[paramCount];
		
		// コマンド+パラメータのint配列を作ります
		ci[0] = cmdId;
		
		// 今来たコマンドに属するパラメータの数だけ読み込み
		for(int i=1;i<ci.length;i++)
			ci[i] = dis.readInt();
		
		return ci;
	}

    // 通知表示更新
    private static void updateNotices(int delta) {
		
		{
			// Notice states: 0 idle, 1 slide in, 2 pause before the horizontal scroll, 3
			// horizontal scroll, 4 hold, 5 slide out. Nothing runs while pendingNotices is null.
			if(pendingNotices != null)
				switch(noticeState) {
					
					// 表示してないときの処理
				case 0:
					// 次のテキストがあれば起動
					if( pendingNotices.size() > 0 ) {
						
						// テキスト取得
						noticeText = (String)pendingNotices.elementAt(0);
						
						// 表示位置指定
						noticeY = 41;
						noticeTargetY = 0;
						// Slide positions are in 1/1024 px units, and the unary minus applies
						// before the shift. For a 300 px title on a 240 px screen, noticeMinX =
						// -(300-240+4)<<10 = -65536, which is 64 px of travel: the overflow plus 4
						// px.
						noticeX = 0;
						
						// 幅の確認
						if( (noticeWidth=textRenderer.stringWidth(noticeText)) <= screenWidth) {
							
							// 横に動く必要なし
							noticeMinX = noticeX;
							noticeTimer = 60;
						}
						else {
							
							// 幅の差だけ動かさないといけない
							noticeMinX = - (	noticeWidth
									- screenWidth + 4
									) << 10;
							noticeTimer = 15;
						}
						
						// 先頭のテキスト消す
						pendingNotices.removeElementAt(0);
						
						noticeState = 1;
					}
					break;
					
					// スライドイン中
					
				case 1:
				// States 1 and 5 share one easing. Each frame noticeY moves half the remaining
				// distance, with integer division, and snaps once within 2. From 41 to 0 it goes
				// 41, 21, 11, 6, 3, 2, 1 and then snaps to 0.
				case 5:
					// スライドアウト中
					
					if(noticeY != noticeTargetY
							&& Math.abs((noticeY += (noticeTargetY-noticeY)/2)
									-noticeTargetY) < 2 )
					{
						noticeY = noticeTargetY;
						
						// A title that fits already sits at noticeMinX, so it skips the pause and
						// scroll and holds for its 60 frames.
						if(noticeState == 1) {
							if(noticeX <=noticeMinX) {
								
								// 待機状態へ
								noticeState = 4;
							}
							else {
								
								// スライド前の待機状態へ
								noticeState = 2;
							}
						}
						else {
							// 表示状態をリセット
							noticeText = null;
							noticeState = 0;
						}
					}
					break;
					
					// 待機中
				case 2:
				case 4: 
					if( --noticeTimer <= 0) {
						if(noticeState == 2) {
							
							// スライド状態へ
							noticeState = 3;
						}
						else {
							// スライドアウトへ
							noticeTargetY = 41;
							
							noticeState = 5;
						}
					}
					else {
						// While a notice waits, a queued notice cuts any remaining wait above 15
						// frames down to 15.
						if(noticeTimer > 15) {
							if(pendingNotices.size()>0)
								noticeTimer = 15;
						}
					}
					break;
					
					// スライド状態
				case 3:
					// noticeX is in 1/1024 px units, so 20<<8 equals 5<<10: the text slides 5 px
					// left per frame until it reaches noticeMinX.
					if( (noticeX -= 20 << 8) <= noticeMinX) {
						noticeX = noticeMinX;
						noticeTimer = 15;
						noticeState = 4;
						
					}
					break;
				}
		}
		
		
		// Each iconQueue element is an Object[] of {String text, Boolean}. The icon notice uses
		// only states 0, 1, 2 and 5.
		if(iconQueue != null) { // アイコンお知らせ
			switch(iconState) {
				
			case 0:
				
				// 次のテキストがあれば起動
				if( iconQueue.size() > 0 ) {
					
					// テキスト取得
					Object[] entry = (Object[])iconQueue.elementAt(0);
					
					// テキストとアイコン設定
					progressText = (String)entry[0];
					boolean goalMet = (Boolean)entry[1];
					
					if(goalMet)
						progressIcon.setFrame(0);
					else
						progressIcon.setFrame(2);
					
					// 表示位置指定
					iconY = -textRenderer.stringWidth(progressText);
					// iconY starts the text's width away from the target and eases to 10.
					// Slide-out eases it back to that distance.
					iconTargetY = 10;
					iconTimer = 60;
					
					// 先頭のテキスト消す
					iconQueue.removeElementAt(0);
					
					// スライドイン状態へ
					iconState = 1;
				}
				break;
				
			case 1:
				// 完全に定位置に到達するまでには時間が必要
			case 5:
				// スライドアウト中
				
				if(iconY != iconTargetY
						&& Math.abs((iconY += (iconTargetY-iconY)/2)
								-iconTargetY) < 2 )
				{
					iconY = iconTargetY;
					
					if(iconState == 1) {
						// 待機状態へ
						iconState = 2;
					}
					else {
						// 表示状態をリセット
						progressText = null;
						iconState = 0;
					}
				}
				
				break;
				
			case 2:
				// アイコンお知らせ待機処理
				
				if( --iconTimer <= 0)
				{
					if(iconState == 2) {
						
						// スライドアウトへ
						iconTargetY = -textRenderer.stringWidth(progressText);
						
						iconState = 5;
					}
				}
				break;
			}
			
			// The icon animates only while an icon notice is on screen.
			if(iconState!=0)
				progressIcon.update(delta);
		}
		
	}

    // テキスト通知
    private static void addNotice(String text) {
		
		// とりあえずキューに入れる
		pendingNotices.addElement(text);
		
		// 待機時間を短くする(ただしやりすぎない)
		if(noticeState == 4 && noticeTimer > 15)
			noticeTimer = 15;
	}


    /**
     * Runs one frame of every pending script. A script is an int[][] whose row 0 is a header: [3]
     * is the owning sprite id or -1, [4] is 1 for a looping script, [5] is the index of the
     * current command minus one, [6] is -1 while running, 0 while waiting, or a positive frame
     * countdown, [7] is 1 once the current command has been run. Entries from [9] on are template
     * ids started when the script ends.
     */
    private static void doScriptStep() {
        int[][] scr;
        int[]   lbl0;
        int[]   lbl1;
        int[]   lbl2;
        int i;
        bubbleHandled     = false;
        windowHandled         = false;
        final Enumeration enumeration = runningScripts.elements();
        // A nonzero requestedState halts the whole pass, including any script that is partway
        // through a run of commands.
        while (enumeration.hasMoreElements() && requestedState==0) {
            scr   = (int[][]) enumeration.nextElement();
            lbl0  = scr[0];
            // previous is null only while the script is on its first command.
            int[] previous = lbl0[5]>0?scr[lbl0[5]]:null;
            lbl1 = scr[lbl0[5]+1];
            lbl2 = lbl0[5]+2<scr.length?scr[lbl0[5]+2]:null;
            if (lbl0[6]==-1) {
                // Runs consecutive commands in this same frame until one leaves [6] other than -1
                // (a waiting command) or the end is reached. A waiting command is handled by the
                // switch below on later frames, and is passed over once it sets [6] back to -1.
                while (lbl0[6]==-1 && requestedState==0) {
                    if (lbl0[7]==1) {
                        previous          = lbl1;
                        lbl1              = lbl2;
                        lbl0[5]           += 1;
                        lbl2 = lbl0[5]+2<scr.length?scr[lbl0[5]+2]:null;
                        lbl0[7]           = 0;
                    }
                    // lbl1 becomes null only after stepping past the last command, so previous
                    // then holds the last command and is never null here.
                    if (lbl1==null) {
                        if (lbl0[3]!=-1) {
                            final MapObject spr = (MapObject) activeSprites
                                .get(new Integer(lbl0[3]));
                            if (spr==activeUnit || spr==null) {
                                releaseInteraction();
                            }
                        }
                        if (previous[0]==6) {
                            cameraTarget = playerActor;
                        }
                        if (runningScripts.contains(scr) && lbl0[4]!=1) {
                            runningScripts.removeElement(scr);
                        }
                        i = lbl0.length-8;
                        // A looping script restarts at its first command and stays in
                        // runningScripts; any other script detaches from its owner's slot 0.
                        if ( lbl0[4] == 1 ) {
                            lbl0[5] = 0;
                            lbl0[6] = -1;
                        } else {
                            if (lbl0[3]!=-1) {
                                final MapObject spr =
                                    (MapObject) activeSprites.get(new Integer(lbl0[3]));
                                if (spr!=null) {
                                    spr.scripts[0] = null;
                                }
                            }
                        }
                        // Each trailing id starts a new script from its template: attached to its
                        // owner sprite when it has one, otherwise queued here from the start.
                        for (int j=9; j < lbl0.length; j++) {
                            if (i > 0) {
                                final int[][] events = findTemplate(lbl0[j],true);
                                if (events[0][3]!=-1) {
                                    ((MapObject)activeSprites.get(new Integer(events[0][3]))).scripts[0] = events;
                                } else {
                                    events[0][5] = 0;
                                    events[0][6] = -1;
                                    runningScripts.addElement(events);
                                }
                            }
                        }
                        if (scr==recoveryScript) {
                            gameOver = false;
                            setMusicTrack(areaType, currentLevel);
                        }
                        break;
                    } else {
                        if (lbl0[7]==0) {
                            currentCommand = lbl1;
                            runScriptCommand(scr,lbl1);
                            currentCommand = null;
                            lbl0[7] = 1;
                        }
                    }
                }
            } else {
                // count down a waiting state; reaching zero releases it
                if (lbl0[6] > 0) {
                    lbl0[6]--;
                    if (lbl0[6] == 0) {
                        lbl0[6] = -1;
                    }
                }
                switch (lbl1[0]) {
                    case 7:
                        i = -1;
                        boolean pass = true;
                        // Checks the whole run of consecutive condition commands (type 7) after
                        // the current one; every one must pass before the script moves on.
                        for (int j=lbl0[5]; j<(scr.length-1) && scr[j+1][0]==7; j++) {
                            final int[] item = scr[j+1];
                            final int textId = item[5];
                            if (checkCondition(item)) {
                                if (item[1]!=1 && item[1]!=2) {
                                    final MapObject spr = getSprite(lbl0[3]);
                                    if (spr!=null) {
                                        spr.flags[2] = false;
                                    }
                                } else if (item[1]==1 && item[3]==1) {
                                    activeInputs = 0;
                                    // Pushes the player back by one and a half look-ahead steps,
                                    // which undoes the step that checkCondition kind 1 tested
                                    // ahead, and then stops the player.
                                    playerActor.shiftX(-(3*mulFixed(frameTime<<10, playerActor.velX))/2);
                                    playerActor.shiftY(-(3*mulFixed(frameTime<<10, playerActor.velY))/2);
                                    playerActor.stop();
                                }
                                i = j;
                                continue;
                            }
                            if ( lbl0[3] != -1 && activeUnit != null) {
                                releaseInteraction();
                            }
                            // Only one speech bubble at a time: a failed condition adds no text
                            // while a dialog is open.
                            if (speechBubble==null && textId!=-1) {
                                if (lbl0[3]!=-1) {
                                    final MapObject spr = getSprite(lbl0[3]);
                                    // The first failure for a sprite shows a bubble only when
                                    // item[6] is 1; after that flags[2] is set and later failures
                                    // always show it, until a condition of a kind other than 1 or
                                    // 2 passes and clears it.
                                    if ((spr.flags[2] || item[6]==1) && textId!=-1) {
                                        showSpeechBubble(
                                            readString(textId),
                                             item[7]==-1?lbl0[3]:item[7], true);
                                    }
                                    if (!spr.flags[2]) {
                                        spr.flags[2] = true;
                                    }
                                } else {
                                    showSpeechBubble(readString(textId),
                                        item[7]==-1?playerHash:item[7], true);
                                }
                            }
                            pass = false;
                            break;
                        }
                        if (pass) {
                            // Pointing [5] at the last passed condition makes the next advance
                            // skip the whole block. A failure leaves [6] at 0 so the block is
                            // rechecked next frame.
                            lbl0[5] = i;
                            lbl0[6] = -1;
                        } else {
                            lbl0[6] = 0;
                        }
                        break;
                    case 3:
                        if (lbl1[1]==1 || lbl1[1]==2) {
                            if (lbl0[6]==-1 || isInputActive(16777216)) {
                                lbl0[6] = -1;
                            }
                        } else if (lbl1[1]==0 && lbl0[6]==-1) {
                        }
                        break;

                    case 6:
                        advanceDialog(scr);
                        // Tells the end of the method that the dialog was already advanced this
                        // frame, so it is not advanced twice.
                        bubbleHandled = true;
                        break;

                    case 14:
                        // Pages the window on key 16777216 once it has finished moving.
                        // attributes[1] is the first shown line and attributes[2] the lines per
                        // page. The script is released only after the last page.
                        if (textWindow==null || textWindow.isAtTarget() && isInputPending(16777216)) {
                            if (textWindow!=null && textWindow.attributes[1]+textWindow.attributes[2]<textWindow.textLines[0][2].length) {
                                textWindow.attributes[1] += textWindow.attributes[2];
                            } else {
                                textWindow = null;
                                setSoftLabels(0);
                                textWindowOpen = false;
                                scr[0][6] = -1;
                            }
                        }
                        // Marks the key as used by a script window this frame, so the generic
                        // close at the end of the method does not act on the same press.
                        windowHandled = true;
                        break;

                    case 24:
                        if (!barsMoving) {
                            lbl0[6] = -1;
                        }
                        break;

                    default:
                        break;
                }
            }
        }
        if (speechBubble!=null && !bubbleHandled) {
            advanceDialog(null);
        }
        // Either key closes a window no script is waiting on. A press while it is still moving
        // snaps it to its target (motionData[2..3]) instead.
        if (textWindow!=null && !windowHandled && (isInputPending(4194304) || isInputPending(16))) {
            if (textWindow.isAtTarget()) {
                setSoftLabels(0);
                textWindow = null;
                textWindowOpen = false;
            } else {
                textWindow.motionData[0] = textWindow.motionData[2];
                textWindow.motionData[1] = textWindow.motionData[3];
            }
        }
    }

    /**
     * A null title does nothing. The window is centred in 10-bit fixed point: a 240 pixel wide
     * screen gives x = 120<<10 = 122880.
     */
    public static void showTextWindow(final String title) {
        if (title==null) {
            return;
        }
        activeInputs = 0;
        playerActor.stop();
        textWindowOpen = true;
        textWindow = createTextBox(title,screenWidth>>1<<10,screenHeight>>1<<10,3,2,-1);
        setSoftLabels(1);
    }

    public static void showSpeechBubble(String text, final int speakerHash, final boolean focusSpeaker) {
        activeInputs = 0;
        playerActor.stop();
        int nameId;
        // Prefixes "(name)" and a line break when the speaker's talker slot names a string. Slot
        // -1 means no name.
        if ((bubbleSpeaker=(MapObject)activeSprites.get(new Integer(speakerHash)))!=null && (nameId=GameData.talkerSlots[bubbleSpeaker.attributes[7]])!=-1) {
            text = '('+readString(nameId)+')'+"\n"+text;
        }
        speechBubble = createTextBox(text,screenWidth>>2<<10,screenHeight<<10,33,1,speakerHash);
        bubbleHandled  = true;
        if (focusSpeaker && !isVisibleActor(bubbleSpeaker)) {
            cameraTarget = bubbleSpeaker;
        }
        setSoftLabels(1);
    }

    /**
     * Best-first search over tiles with a step cost of 1024 and a Manhattan distance term scaled
     * by 1024. Two steps taken with 3 tiles left gives 2048 + 3072 = 5120. Returns flattened x,y
     * pairs from the first step to the goal, or null when nothing is found within 100 expansions
     * or on any exception. Equal start and end give just {startX,startY}.
     */
    public static int[] findPath(final int startX, final int startY, final int endX, final int endY) {
        if (startX==endX&&startY==endY) {
            return new int[] {startX,startY};
        }
        try {
            searchNode = new SceneData(null,startX,startY,0,0);
            final Hashtable openMap = new Hashtable();
            // Tile keys are cast to short, so they stay distinct only while mapRows*mapColumns is
            // at most 32768.
            openMap.put(new Short((short)(startX*mapColumns+startY)),searchNode);
            final Vector openList = new Vector();
            for (int i=0; i < 100; i++) {
                if (searchNode==null) {
                    return null;
                }
                searchNode.state = 2;
                for (int x=-1; x<=1; x++) {
                    for (int y=-1; y<=1; y++) {
                        // Skips the four diagonals, so moves are horizontal or vertical.
                        if (Math.abs(x)+Math.abs(y)!=2) {
                            final int currentX = searchNode.x+x;
                            final int currentY = searchNode.y+y;
                            // The goal is accepted as soon as it is adjacent, before isWalkable is
                            // asked, so the goal tile itself need not pass isWalkable.
                            if (currentX==endX && currentY==endY) {
                                return buildPath(startX,startY,currentX,currentY);
                            }
                            final SceneData tile;
                            if (currentX>=0 && currentX<mapRows && currentY>=0 && currentY<mapColumns
                                    && ((tile = (SceneData)openMap.get(new Short((short)(currentX*mapColumns+currentY))))==null
                                    || tile.state!=2)) {
                                // Only tiles for which isWalkable returns true are entered.
                                if (isWalkable(currentX,currentY)) {
                                    final int cost = searchNode.cost+(Math.abs(y)+Math.abs(x)==2?361:1024);
                                    final int cartesian = Math.abs(currentX-endX)+Math.abs(currentY-endY);
                                    final int priority = cost+(cartesian<<10);
                                    if (tile==null || tile.state!=1) {
                                        final SceneData adjacent = new SceneData(searchNode,currentX,currentY,cost,priority);
                                        openMap.put(new Short((short)(currentX*mapColumns+currentY)),adjacent);
                                        boolean added = false;
                                        for (int j=0; j<openList.size(); j++) {
                                            final SceneData loop = (SceneData)openList.elementAt(j);
                                            // Keeps openList sorted by ascending priority. An
                                            // equal priority goes after the existing entries.
                                            if (adjacent.priority<loop.priority) {
                                                openList.insertElementAt(adjacent,j);
                                                added = true;
                                                break;
                                            }
                                        }
                                        if (!added) {
                                            openList.addElement(adjacent);
                                        }
                                    } else if (cost<tile.cost) {
                                        tile.parent = searchNode;
                                        tile.cost = cost;
                                        tile.priority = priority;
                                    }
                                } else if (currentX==endX && currentY==endY) {
                                    return buildPath(startX,startY,currentX,currentY);
                                }
                            }
                        }
                    }
                }
                if (openList.size()==0) {
                    searchNode = null;
                } else {
                    searchNode = (SceneData)openList.elementAt(0);
                    openList.removeElementAt(0);
                }
            }
        } catch (Exception e) {}
        searchNode = null;
        return null;
    }

    /**
     * Walks parents back from last (the node beside the goal), leaving out the start. Start (0,0),
     * goal (2,0) through (1,0) gives {1,0,2,0}.
     */
    private static int[] buildPath(final int startX, final int startY, final int endX, final int endY) {
        final Vector points = new Vector();
        points.addElement(new int[] {endX,endY});
        for (SceneData node = searchNode; node!=null&&(node.x!=startX||node.y!=startY); node=node.parent) {
            points.addElement(new int[] {node.x,node.y});
        }
        searchNode = null;
        final int[] path = new int[points.size()<<1];
        for (int i=points.size()-1, j=0; i>=0; i--) {
            final int[] point = (int[])points.elementAt(i);
            path[j]   = (short)point[0];
            path[j+1] = (short)point[1];
            j+=2;
        }
        return path;
    }

    /**
     * Also resets hintTimer and hintText, so every new window starts from its first
     * entry with its own label.
     */
    private static MapObject createTextBox(final String text, final int posX, final int posY,
            final int x1, final int y1, final int x4) {
        final MapObject sprite = MapObject.createAtPixel(2,posX, posY );
        sprite.motionData[4] = x1;
        sprite.attributes[5] = (byte) y1;
        sprite.motionData[5] = x4;
        sprite.setLabel(text, 0);
        sprite.flags[1] = true;
        hintTimer = 0;
        hintText = null;
        return sprite;
    }

    private static void drawProgressNotice(final Graphics g) {
        final int fontHeight = textRenderer.getLineHeight();
        fillColorRect(g,0xaa000000,iconY-10,100-fontHeight,35,fontHeight+3);
        if (!progressIcon.isHidden()) {
            progressIcon.draw(g,iconY-5,100);
        }
        textRenderer.drawString(g,progressText,iconY,100,68);
    }

    /**
     * text[0] holds the characters, text[1] the line offsets, text[2] the line lengths and
     * text[3][0] the widest line. A width or height of -1 is sized to fit, with at most maxLines
     * lines plus 10 pixels.
     */
    public static void drawTextBox(final Graphics g, int x, int y, int width, int height,
        final char[][] text, final int maxLines, int lineStart, final int anchor,
                                   final boolean fill, final int delay) {
        final int lcharsUsed = text[1].length;
        if (width==-1) {
            width = text[3][0]+10;
        }
        if (height==-1) {
            height = Math.min(lcharsUsed, maxLines)*textRenderer.getLineHeight()+10;
        }
        if ((anchor&Graphics.RIGHT)>0) {
            x -= width;
        } else if ((anchor&Graphics.HCENTER)>0) {
            x -= width/2;
        }
        if ((anchor&Graphics.BOTTOM)>0) {
            y -= height;
        } else if ((anchor&Graphics.VCENTER)>0) {
            y -= height/2;
        }
        // Only x is kept on screen, with a 3 pixel margin. y is not clamped.
        if (x<0) {
            x = 3;
        } else if (x+width>screenWidth) {
            x = screenWidth-3-width;
        }
        g.setColor(0x000000);
        g.fillRect(x,y,width,height);
        // Drawing the grey box 2 pixels inside the black one leaves a 2 pixel black border.
        g.setColor(0x666666);
        g.fillRect(x+2,y+2,width-4,height-4);
        if (fill) {
            final char []textLines  = text[0];
            final char []lineOffset = text[1];
            final char []lineLength = text[2];
            y += 5;
            for (int lines = 0; lines < maxLines && lineStart < lcharsUsed; lineStart++,lines++) {
                textRenderer.drawClipped(g,textLines,
                        lineOffset[lineStart],lineLength[lineStart],x+5,y,
                        x,y,width,height,20);
                y  += textRenderer.getLineHeight();
            }
        }
    }

    /**
	 * data[1] selects the test: 0 item count, 3 sprite motion, 1 and 2 zones, 4 option and level,
	 * 5 cached collection totals. Any other kind passes.
	 */
    public static boolean checkCondition(int[] data) {
		if (data[1]==0) {
			int id = data[2];
			int amount = data[3];
			boolean useLEQ = data[4]==1;
			int count = 0;
			// Ids 75, 28 and 132 stand for totals over groups of item slots rather than a single
			// slot.
			if (id == 75) {
				for (int i = 0; i < itemCounts.length; i++) {
					if (i >= 64 && i <= 72) {
						count += itemCounts[i];
					}
				}
			} else if (id == 28) {
				for (int i = 0; i < itemCounts.length; i++) {
					switch (i) {
						case 31:
						case 32:
						case 33:
						case 40:
						case 41:
						case 42:
						case 55:
						case 56:
						case 57:
							count += itemCounts[i];
							break;
						default:
							break;
					}
				}
			} else if (id == 132) {
				for (int i = 0; i < itemCounts.length; i++) {
					if ((i >= 34 && i <= 39) || (i >= 43 && i <= 54) || (i >= 78 && i <= 128)) {
						count += itemCounts[i];
					}
				}
			} else {
				count = itemCounts[id];
			}
			// data[4]==1 tests count < amount (strictly less). Otherwise it tests count >= amount.
			if(useLEQ) {
				if (count<amount) {
					return true;
				}
				return false;
			}
			if (count>=amount) {
				return true;
			}
			return false;
		} else if (data[1]==3) {
			if (data[2]==playerHash) {
				if (playerActor.motionData[6]==0) {
					return true;
				}
				return false;
			}
			MapObject sp = getSprite(data[2]);
			// A missing sprite passes. Only a kind-1 sprite with motionData[6] above zero fails.
			if (sp!=null && sp.kind==1 && sp.motionData[6]>0) {
				return false;
			}
			return true;
		} else if (data[1]==1) {
			int[] zone = (int[])zoneTable.get(new Integer(data[2]));
			if (zone==null) {
				return false;
			}
			// The zone applies only when zone[0] matches currentLevel. The player is
			// moved one look-ahead step for the test and always put back.
			if (currentLevel==zone[0]) {
				int x = playerActor.posX;
				int y = playerActor.posY;
				playerActor.posX+=mulFixed(playerActor.velX, frameTime<<10);
				playerActor.posY+=mulFixed(playerActor.velY, frameTime<<10);
				boolean over = isTileInView(zone[1],zone[2],zone[3],zone[4]);
				playerActor.posX = x;
				playerActor.posY = y;
				return over;
			}
			return false;
		} else if (data[1]==2) {
			int[] zone = (int[])zoneTable.get(new Integer(data[2]));
			if (zone==null) {
				return false;
			}
			if (currentLevel==zone[0]) {
				return zone==null ? true:false;
			}
			return false;
		} else if (data[1]==4) {
			int value = data[2];
			if (value==0 && !isNight) {
				return true;
			}
			if (value==1 && isNight) {
				return true;
			}
			if (value==2 && areaType==0) {
				return true;
			}
			if (value==3 && areaType==1) {
				return true;
			}
			if (value==4 && areaType==2) {
				return true;
			}
			return false;
		} else if (data[1]==5) {
			Integer key = new Integer(data[2]);
			Integer count = getStat(data[2]);
			// The three special keys are recounted on every call and the result is stored in
			// statValues. Other keys use whatever getStat returns, and null fails.
			if (key.intValue()==seedTypesHash) {
				int p = 0;
				if (itemCounts[31]>0) {
					p++;
				}
				if (itemCounts[32]>0) {
					p++;
				}
				if (itemCounts[33]>0) {
					p++;
				}
				if (itemCounts[40]>0) {
					p++;
				}
				if (itemCounts[41]>0) {
					p++;
				}
				if (itemCounts[42]>0) {
					p++;
				}
				if (itemCounts[55]>0) {
					p++;
				}
				if (itemCounts[56]>0) {
					p++;
				}
				if (itemCounts[57]>0) {
					p++;
				}
				Integer counted = new Integer(p);
				statValues.put(key,counted);
				count = counted;
			} else if (key.intValue()==dinoRemainsTypesHash) {
				int p = 0;
				// Counts slots 2, 3 and 4 of each 10-entry record, leaving out the last record.
				for (int j = 0; j < GameData.producerTable.length/10-1; j++) {
					if (itemCounts[GameData.producerTable[j*10+4]]>0) {
						p++;
					}
					if (itemCounts[GameData.producerTable[j*10+3]]>0) {
						p++;
					}
					if (itemCounts[GameData.producerTable[j*10+2]]>0) {
						p++;
					}
				}
				Integer counted = new Integer(p);
				statValues.put(key,counted);
				count = counted;
			} else if (key.intValue()==fishTypesHash) {
				int p = 0;
				for (int j = 0; j < GameData.itemStats.length/8; j++) {
					if (itemCounts[GameData.itemStats[j<<3]]>0) {
						p++;
					}
				}
				Integer counted = new Integer(p);
				statValues.put(key,counted);
				count = counted;
			}
			Integer lookup=new Integer(data[3]);
			if (count!=null) {
				if (count.intValue()==lookup.intValue()) {
					return true;
				}
				return false;
			}
			return false;
		}

		return true;
	}

    /**
	 * Called with the script when it runs a text command, or with null from the end of
	 * doScriptStep. Only a script gets its wait released.
	 */
    private static void advanceDialog(final int[][] textScriptEventData) {
        if (speechBubble.isAtTarget()) {
            if (isInputPending(16) || isInputPending(4194304)) {
                if (speechBubble.attributes[1]+speechBubble.attributes[2]<speechBubble.textLines[0][2].length) {
                    speechBubble.attributes[1] += speechBubble.attributes[2];
                    return;
                }
                speechBubble = null;
                bubbleSpeaker       = null;
                setSoftLabels(0);
                if (textScriptEventData != null) {
                    textScriptEventData[0][6] = -1;
                }
                if (textScriptEventData != null) {
                    // A script owned by a sprite keeps the current focus when its text closes.
                    if (textScriptEventData[0][3]!=-1) {
                        return;
                    }
                    final int[][] d = textScriptEventData;
                    final int nextLine = textScriptEventData[0][5]+1;
                    // the next command is another text line: keep the current focus
                    if (nextLine<d.length-1 && d[nextLine+1][0]==6) {
                        return;
                    }
                }
                cameraTarget = playerActor;
            }
        } else if (isInputPending(4194304) || isInputPending(16)) {
            speechBubble.motionData[0] = speechBubble.motionData[2];
            speechBubble.motionData[1] = speechBubble.motionData[3];
        }
    }


    // Executes one script command; op[0] selects the command, header belongs to the running script.
    private static void runScriptCommand(int[][] script, int[] op) {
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
                    cameraTarget = actor;
                } else {
                    cameraTarget = MapObject.createAtCell(0, op[2], op[3]);
                }
                if (op[4] == 1) {
                    // cameraWaitScript now refers to the script's own header array, so later writes
                    // to header[6] are visible through it.
                    cameraWaitScript = header;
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
                // A group id of -1 means the current level, currentLevel.
                if ((id = op[3]) == -1) {
                    id = currentLevel;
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
                int id = op[3] == -1 ? currentLevel : op[3];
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
                if (currentLevel != -1 && actor.attributes[0] == currentLevel) {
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
                // cameraTarget falls back to the player so it never keeps pointing at a removed
                // actor.
                if (actor == cameraTarget) {
                    cameraTarget = playerActor;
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
                addItem(op[1], op[2], op[4] == 1);
                return;

            case 9: {
                int id = op[1];
                int amount = op[2];
                boolean flag = op[3] == 1;
                // Clamped at zero: removing 5 from a count of 3 leaves 0. The name id is the first
                // of six GameData.itemTable slots per item.
                itemCounts[id] = (short) Math.max(0, itemCounts[id] - amount);
                if (!flag) {
                    String name = readString(GameData.itemTable[id * 6]);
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
                    zoneTable.put(new Integer(op[2]), values);
                    return;
                }
                zoneTable.remove(new Integer(op[2]));
                return;

            case 12:
                if (op[1] == 2) {
                    startFadeOut(op[2] == 1);
                    fadeActive = true;
                } else if (op[1] == 1) {
                    startFadeIn(op[2] == 1);
                }
                header[6] = op[2] == 1 ? -1 : 0;
                // Keeps a reference to this script's header, not a copy.
                fadeScript = header;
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
                    for (int i = quests.size() - 1; i >= 0; i--) {
                        int[] candidate;
                        if ((candidate = (int[]) quests.elementAt(i)) != null && candidate[0] == op[2]) {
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
                    quests.insertElementAt(entry, 0);
                    addNotice(readString(570360217) + ": " + name);
                    return;
                }
                if (op[1] == 1) {
                    entry[2] = 1;
                    addNotice(readString(570360145));
                    return;
                }
                quests.removeElement(entry);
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
                showTextWindow(text);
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
                    requestedState = 35;
                    return;
                }
                if (op[1] >= 0) {
                    saveGame(1);
                    // The cast keeps only the low 8 bits of op[1].
                    startLevel = (byte) op[1];
                    initGameState();
                    return;
                }
                startEnding();
                return;

            case 19:
                return;

            case 21:
                hasCutscene = op[1] == 0;
                activeInputs = 0;
                return;

            case 24:
                barsMoving = true;
                barMode = op[1];
                barStart = op[2];
                // A speed of 0 defaults to 3. A speed of -1 applies the end value at once and
                // clears barsMoving.
                barSpeed = op[3] == 0 ? 3 : op[3];
                header[6] = op[4] == 1 ? 0 : -1;
                barTargetHeight = 0;
                if (barStart == 0) {
                    if (barMode == 0) {
                        barTargetHeight = 25;
                    } else if (barMode == 1) {
                        // Half the view height rounded up: a viewHeight of 175 gives 88.
                        barTargetHeight = viewHeight + 1 >> 1;
                    }
                }
                if (barSpeed == -1) {
                    barHeight = barTargetHeight;
                    barsMoving = false;
                    return;
                }
                break;

            case 25: {
                int id = op[1];
                int arg = op[2];
                int dep = op[3] == -1 ? currentLevel : op[3];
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
                for (int i = 0; i < GameData.warpTable.length; i++) {
                    if ((GameData.warpTable[i][0] == first && GameData.warpTable[i][5] == second)
                            || (GameData.warpTable[i][0] == second && GameData.warpTable[i][5] == first)) {
                        disabledWarps[i] = flag;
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
        if ((old = statValues.get(key)) != null && add) {
            value = new Integer(((Integer) old).intValue() + value.intValue());
        }
        statValues.put(key, value);
        return value;
    }

    /**
     * Returns null for an id that was never stored.
     */
    private static Integer getStat(int id) {
        Integer key = new Integer(id);
        return (Integer) statValues.get(key);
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
                // Acts only on a change, so a repeated 17 does not reset dayTime or darkness.
                if (!isNight) {
                    isNight = true;
                    dayTime = 300000;
                    darkness = 98;
                    if (GameData.levelTable[currentLevel * 5 + 1] == 1 && areaType == 1) {
                        return;
                    }
                }
                break;

            case 18:
                if (isNight) {
                    isNight = false;
                    dayTime = 0;
                    darkness = 0;
                    if (GameData.levelTable[currentLevel * 5 + 1] == 1 && areaType == 1) {
                        return;
                    }
                }
                break;

            case 19:
                return;

            case 20:
                return;

            case 21:
                playerHurt = false;
                // refreshAnimation is called after the value changes so that it picks up the new
                // motionData[6].
                playerActor.motionData[6] = 100;
                playerActor.refreshAnimation();
                return;

            case 22:
                spawnersOn = false;
                return;

            case 23:
                spawnersOn = true;
                return;

            case 24:
                return;

            case 25:
                return;

            case 26:
                return;

            case 27:
                areaType = 0;
                return;

            case 28:
                areaType = 1;
                return;

            case 29:
                areaType = 2;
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
                playerHurt = false;
                playerActor.motionData[6] = 25;
                playerActor.refreshAnimation();
                return;

            case 35:
                saveGame(0);
                break;
        }
    }

    /**
     * Drops only the first matching frame from runningScripts, but clears scripts[0] on every
     * sprite whose script carries this id.
     */
    private static void removeTrigger(int id) {
        Enumeration enumeration = runningScripts.elements();
        while (enumeration.hasMoreElements()) {
            int[][] frame;
            if ((frame = (int[][]) enumeration.nextElement())[0][0] == id) {
                runningScripts.removeElement(frame);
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
        showLoadingScreen();
        try {
            int id = GameData.levelTable[level * 5];
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(loadResource(id)));
            showLoadingScreen();
            int oldLevel = currentLevel;
            currentLevel = level;
            byte oldDifficulty = areaType;
            areaType = (byte) GameData.levelTable[currentLevel * 5 + 4];
            if (oldDifficulty != areaType || oldLevel != currentLevel) {
                setMusicTrack(areaType, currentLevel);
            }
            showLoadingScreen();
            // The old lists are emptied before they are replaced, so any other holder of those
            // objects sees zero actors.
            activeActors.count = 0;
            pendingAdds.count = 0;
            pendingRemovals.count = 0;
            nearbyActors.count = 0;
            nearbyEnemies.count = 0;
            activeActors = null;
            pendingAdds = null;
            pendingRemovals = null;
            nearbyActors = null;
            nearbyEnemies = null;
            activeActors = new ActorList();
            pendingAdds = new ActorList();
            pendingRemovals = new ActorList((byte) 0);
            nearbyActors = new ActorList((byte) 0);
            nearbyEnemies = new ActorList((byte) 0);
            tileSetIndex = stream.readByte();
            // The 133 activations run only on the first level load; groupsPreloaded stays true
            // after.
            if (!groupsPreloaded) {
                showLoadingScreen();
                for (int i = 0; i < 133; i++) {
                    loadGroup(i, 0);
                    if (i % 5 == 0) {
                        showLoadingScreen();
                    }
                }
                showLoadingScreen();
                groupsPreloaded = true;
            }
            showLoadingScreen();
            mapRows = stream.readByte();
            // Pixel extents are tile counts times 24: a map 20 tiles high gives mapPixelWidth =
            // 480.
            mapPixelWidth = (mapColumns = stream.readByte()) * 24;
            mapPixelHeight = mapRows * 24;
            // The camera is locked on an axis when the map's pixel extent is no larger than the
            // screen extent it is compared with.
            cameraLockX = mapPixelWidth <= screenWidth;
            cameraLockY = mapPixelHeight <= viewHeight;
            tileMap = new byte[mapRows * mapColumns];
            stream.readFully(tileMap);
            showLoadingScreen();
            for (int i = 0; i < tileMap.length; i++) {
                // Only when the tile set has fewer than 300 entries, tiles numbered 100 or above
                // are cleared to -1, which getTile then reports as 255.
                if ((tileMap[i] & 255) >= 100
                        && GameData.tileInfo[tileSetIndex].length < 300) {
                    tileMap[i] = -1;
                }
            }
            rowMaxCover = new byte[mapRows];
            // Each row stores the largest coverAt value found in it, never less than 1.
            for (int x = 0; x < mapRows; x++) {
                byte best = 1;
                for (int y = 0; y < mapColumns; y++) {
                    byte cover;
                    if ((cover = coverAt(x, y)) > best) {
                        best = cover;
                    }
                }
                rowMaxCover[x] = best;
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
                if ((kind = GameData.spriteMetrics[kindId][0]) != 70 && kind != 71 && kind != 72) {
                    if (kind == 74) {
                        actor = MapObject.createAtTile(9, posX, posY);
                    } else {
                        actor = MapObject.createAtTile(0, posX, posY);
                    }
                } else {
                    actor = MapObject.createAtTile(7, posX, posY);
                }
                actor.variant = kindId;
                if (actor.kind == 9 && spawnersOn) {
                    spawnAtTile(actor);
                }
                actor.flags[0] = true;
                actor.setSpriteId(kind);
                actor.sprite.setAnim(0, true);
                short frame;
                // When the animation's first clipLengths value is 1, the sprite is restarted. If
                // its first frame time is then Integer.MAX_VALUE, this spawn is skipped and the
                // actor is never added.
                if ((frame = clipLengths[actor.sprite.id][0]) == 1) {
                    actor.sprite.restart();
                    if (Sprite.frameTimes[0] == Integer.MAX_VALUE) {
                        continue;
                    }
                }
                // Starts the sprite on a random frame between 0 and the frame count minus one.
                actor.sprite.setFrame(randomRange(0, frame - 1));
                actor.setSize(GameData.spriteMetrics[kindId][1], GameData.spriteMetrics[kindId][2]);
                // The spawn-table offset is in whole units, so it is shifted into fixed point
                // before it is subtracted.
                actor.anchorY -= GameData.spriteMetrics[kindId][3] << 10;
                addActor(actor, false);
            }
            showLoadingScreen();
            // Reapplies the sprite changes stored for this level to actors matched by exact
            // position and sprite id.
            if (spriteChanges.containsKey(new Integer(currentLevel))) {
                Vector frames = (Vector) spriteChanges.get(new Integer(currentLevel));
                for (int i = 0; i < frames.size(); i++) {
                    int[] entry = (int[]) frames.elementAt(i);
                    MapObject actor;
                    if ((actor = findActor(pendingAdds, entry[0], entry[1], entry[2])) != null) {
                        actor.resetSprite(entry[3]);
                        // entry[3] equal to 86 collapses the actor's size and anchors to zero.
                        if (entry[3] == 86) {
                            actor.width = actor.height = actor.anchorX = actor.anchorY = 0;
                        } else if (((entry[2] == 70 || entry[2] == 71 || entry[2] == 72)
                                && entry[2] == entry[3])) {
                            actor.sprite.setAnim(1);
                            actor.flags[1] = true;
                        } else if (entry[2] == 74 && entry[2] == entry[3]) {
                            actor.sprite.setAnim(1);
                            actor.attributes[1] = -1;
                        } else if (entry[2] == 50 && entry[2] == entry[3]) {
                            removeActor(actor, true);
                        }
                    }
                }
            }
            showLoadingScreen();
            if (actorGroups.containsKey(new Integer(currentLevel))) {
                Vector group = (Vector) actorGroups.get(new Integer(currentLevel));
                for (int i = 0; i < group.size(); i++) {
                    MapObject actor;
                    // Only kind-1 actors with flags[7] set and motionData[6] at or below zero get
                    // an animation. When anim[1] is 5, anim[10] supplies the start frame;
                    // otherwise frame 0 is used.
                    if ((actor = (MapObject) group.elementAt(i)).kind == 1 && actor.flags[7]
                            && actor.motionData[6] <= 0) {
                        byte[] anim = GameData.unitTypes[actor.attributes[7]];
                        byte animFrame = 0;
                        if (anim[1] == 5) {
                            animFrame = anim[10];
                        }
                        actor.sprite.setAnim(animFrame, true);
                    }
                    addActor(actor, false);
                }
            }
            showLoadingScreen();
            flushAddedActors();
            updateCamera(true);
            mapPixelSize = mapRows * 24;
            initTileSprites();
            collectVisibleActors(activeActors);
            stream.close();
        } catch (Exception e) {
        }
        // Runs whether or not the loading above finished, so the hint always follows currentLevel.
        int hintIndex;
        if ((hintIndex = GameData.levelTable[currentLevel * 5 + 3]) != -1) {
            hintText = readString(hintIndex);
            hintTimer = 1500;
        } else {
            hintTimer = 0;
            hintText = null;
        }
        showLoadingScreen();
    }

    private static void setMusicTrack(int state, int level) {
        int track;
        if (state == 0) {
            if (level != 6 && level != 43) {
                track = 184549749;
            } else {
                track = 184549749;
            }
        } else if (state == 1 && (level == -1 || GameData.levelTable[level * 5 + 1] != 0)) {
            track = 184549749;
        } else {
            track = 184549749;
        }
        // playTrack runs only when the track changes. currentTrack starts at -1, so the first call
        // always fires.
        if (track != currentTrack) {
            playTrack(currentTrack = track);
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
        if (x < 0 || x > mapRows - 1 || y < 0 || y > mapColumns - 1) {
            return false;
        }
        return true;
    }

    public static int getTile(int x, int y) {
        if (!isInBounds(x, y)) {
            return 255;
        }
        // The map is stored row by row, x being the row, so index = x * mapColumns + y; with
        // mapColumns 10, cell (2, 3) is byte 23. The & 255 reads the byte unsigned, so a cleared
        // tile (-1) reads as 255, the same value returned for cells outside the map.
        return tileMap[x * mapColumns + y] & 255;
    }

    public static boolean isWalkable(int x, int y) {
        byte terrain;
        // terrainAt returning -1 has every bit set, so it would pass the mask test; it is excluded
        // first. Otherwise all four bits of 120 (bits 3 to 6) must be set for the cell to count as
        // solid.
        if ((terrain = terrainAt(x, y)) != -1 && (terrain & 120) == 120) {
            return true;
        }
        return false;
    }


    private static final byte terrainAt(final int x, final int y)
  	{
  		if (!isInBounds(x, y)) return -1;
  		// tileMap is stored column by column: cell (x, y) is byte x * mapColumns + y, so
  		// with mapColumns 20 the cell (2, 3) is byte 43. The byte is read unsigned, and 255
  		// means no tile.
  		return terrainOf(tileMap[x * mapColumns + y] & 0xFF);
  	}

    private static final byte terrainOf(final int tile)
  	{
  		// Each tile has three bytes in tileInfo: terrain flags, elevation and cover. Tile 7 uses
  		// bytes 21, 22 and 23.
  		if (tile != 255)
  			return GameData.tileInfo[tileSetIndex][tile * 3];
  		else return -1;
  	}

    private static final byte elevationAt(final int x, final int y)
  	{
  		if (!isInBounds(x, y)) return -1;
  		return elevationOf(tileMap[x * mapColumns + y] & 0xFF);
  	}

    private static final byte elevationOf(final int tile)
  	{
  		if (tile != 255)
  			return GameData.tileInfo[tileSetIndex][tile * 3 + 1];
  		else return -1;
  	}

    public static final byte coverAt(final int x, final int y)
  	{
  		if (!isInBounds(x, y)) return -1;

  		final int tile;

  		if ((tile = tileMap[x * mapColumns + y] & 0xFF) != 255)
  			return GameData.tileInfo[tileSetIndex][tile * 3 + 2];
  		else return -1;
  	}

    public static final boolean isWater(final int tile)
  	{
  		final byte flagBits;

  		if ((flagBits = terrainOf(tile)) != -1 && (flagBits & 1) == 0 && elevationOf(tile) == 5) return true;
  		return false;
  	}

    public static final int findNeighbor(final int x, final int y, final int dir)
  	{
  		final byte terrainBelow;

  		// Only three directions are handled: 2 checks y + 1, 4 checks x + 1 and 6 checks y - 1.
  		// Any other dir returns -1. A neighbor is refused when its terrain bit 0 is set or bits 3
  		// to 6 (0x78) are all set.
  		if (dir == 2 && (terrainBelow = terrainAt(x, y + 1)) != -1 && (terrainBelow & 1) == 0 && (terrainBelow & 0x78) != 120 && elevationAt(x, y) == 5 && elevationAt(x, y + 1) == 5) return getTile(x, y + 1);

  		final byte terrainRight;

  		// Stepping to x + 1 is also allowed from a cell whose tile is 9, 19 or 21, even when its
  		// elevation is not 5.
  		if (dir == 4 && (terrainRight = terrainAt(x + 1, y)) != -1 && (terrainRight & 1) == 0 && (terrainRight & 0x78) != 120 && (elevationAt(x, y) == 5 || getTile(x, y) == 9 || getTile(x, y) == 19 || getTile(x, y) == 21) && elevationAt(x + 1, y) == 5) return getTile(x + 1, y);

  		final byte terrainAbove;

  		if (dir == 6 && (terrainAbove = terrainAt(x, y - 1)) != -1 && (terrainAbove & 1) == 0 && (terrainAbove & 0x78) != 120 && elevationAt(x, y) == 5 && elevationAt(x, y - 1) == 5) return getTile(x, y - 1);

  		return -1;
  	}

    private static final void addItem(int id, final int amount, final boolean notify)
  	{
  		// The cast keeps the count a short, so totals past 32767 wrap to negative.
  		itemCounts[id] += (short) amount;

  		if (id == 0) playerActor.refreshAnimation();

  		// equippedItem is set only while it is -1, so it keeps the first of items 16, 17 or
  		// 18 that is recorded.
  		if (equippedItem == -1 && (id == 16 || id == 17 || id == 18)) equippedItem = id;

  		// A tracked flag turns on once its item count is positive, and it is never cleared here.
  		for (int i = 0; i < catalogueSeen.length; ++i) if (!catalogueSeen[i] && itemCounts[GameData.itemOrder[i]] > 0) catalogueSeen[i] = true;

  		// With notify set, the count still changes, but no notice and no progress icons are
  		// queued.
  		if (notify) return;

  		final int tableOffset;

  		if ((tableOffset = id * 6) != -1)
  		{
  			String label = readString(GameData.itemTable[tableOffset]);
  			// Gaining 3 shows "+ name(3)". A single item shows no count.
  			if (amount > 1) label = label + "(" + amount + ")";
  			addNotice("+ " + label);
  		}

  		// Every entry whose slot 3 is this item queues an icon with "count/goal" text and whether
  		// the goal is met. For example, 3 of 5 gives "3/5" and false.
  		for (int i = 0; i < quests.size(); ++i)
  			if (((int[]) quests.elementAt(i))[3] == id)
  			{
  				final int required = ((int[]) quests.elementAt(i))[4];
  				final short count = itemCounts[id];
  				final int goal = required;
  				final Object[] icon = {new StringBuffer().append(count).append("/").append(goal).toString(), new Boolean(count >= goal)};

  				iconQueue.addElement(icon);
  			}
  	}

    /** An attack uses up one of the chosen item, without a notice. */
    private static void useSelectedItem() {
        addItem(equippedItem, -1, true);
    }

    private static final void interactWith(final MapObject unit)
  	{
  		if (unit.kind == 1)
  		{
  			// A producer whose countdown in motionData[6] is exactly 0 yields the item in column 4
  			// of its producerTable row. Setting the countdown to -1 keeps it from yielding again.
  			if (unit.flags[7] && unit.motionData[6] == 0)
  			{
  				int index;

  				for (index = 0; index < GameData.producerTable.length / 10; ++index)
  					if (GameData.producerTable[1 + index * 10] == unit.attributes[7]) break;

  				if (index < GameData.producerTable.length)
  				{
  					addItem(GameData.producerTable[4 + index * 10], 1, false);
  					unit.motionData[6] = -1;
  				}

  				return;
  			}

  			if (unit.scripts[0] != null)
  			{
  				activeUnit = unit;
  				final byte unitType = unit.attributes[7];

  				// Units whose type has 0 in column 1 turn to face the player before the dialog.
  				// Directions 0, 2, 4 and 6 use animation columns 2, 3, 4 and 5.
  				if (unit.kind == 1 && GameData.unitTypes[unit.attributes[7]][1] == 0)
  					switch (toAxisDirection(compassDirection(unit.getCellY(), unit.getCellX(), playerActor.getCellY(), playerActor.getCellX())))
  					{
  					case 4:
  						unit.sprite.setAnim(GameData.unitTypes[unitType][4], false);
  						break;

  					case 0:
  						unit.sprite.setAnim(GameData.unitTypes[unitType][2], false);
  						break;

  					case 2:
  						unit.sprite.setAnim(GameData.unitTypes[unitType][3], false);
  						break;

  					case 6:
  						unit.sprite.setAnim(GameData.unitTypes[unitType][5], false);
  						break;
  					}

  				// A script is queued only once, even when the unit is used again.
  				if (!runningScripts.contains(activeUnit.scripts[0])) runningScripts.addElement(activeUnit.scripts[0]);

  				hasDialog = true;

  				setSoftLabels(1);

  				return;
  			}
  		}
  		else if (unit.kind == 4)
  		{
  			addItem(unit.motionData[0], 1, false);

  			if (unit.kind == 1) unregisterSprite(unit.motionData[4]);

  			if (currentLevel != -1 && unit.attributes[0] == currentLevel) removeActor(unit, true);

  			final Enumeration groups = actorGroups.elements();
  			// The pickup leaves only the first group that holds it.
  			while (groups.hasMoreElements())
  			{
  				final Vector group;
  				if ((group = (Vector) groups.nextElement()).contains(unit))
  				{
  					group.removeElement(unit);
  					break;
  				}
  			}

  			// If cameraTarget pointed at the picked-up object, it falls back to
  			// playerActor.
  			if (unit == cameraTarget) cameraTarget = playerActor;

  			return;
  		}
  		else
  		{
  			if (unit.kind == 8)
  			{
  				if (unit.spriteId == 69) addItem(6, 1, false);
  				else addItem(29, 1, false);

  				removeActor(unit, true);

  				return;
  			}

  			if (unit.spriteId == 87 || unit.spriteId == 88 || unit.spriteId == 10)
  			{
  				chopTarget = unit;
  				chopping = true;
  				chopCooldown = -1;

  				// The player turns toward the unit: facing 6 when the player is to its right, 2
  				// otherwise.
  				if (playerActor.posX > unit.posX) playerActor.setFacing(6);
  				else playerActor.setFacing(2);

  				playerActor.applyAnimation(true);

  				return;
  			}

  			// flags[1] marks the object as opened, so each one grants its item only once.
  			if (unit.kind == 7 && !unit.flags[1])
  			{
  				unit.flags[1] = true;

  				int itemId;

  				switch (unit.variant)
  				{
  				case 40:
  					itemId = 31;
  					break;

  				case 41:
  					itemId = 32;
  					break;

  				case 42:
  					itemId = 33;
  					break;

  				case 45:
  					itemId = 40;
  					break;

  				case 46:
  					itemId = 41;
  					break;

  				case 47:
  					itemId = 42;
  					break;

  				case 48:
  					itemId = 55;
  					break;

  				case 49:
  					itemId = 56;
  					break;

  				case 50:
  					itemId = 57;
  					break;

  				default:
  					itemId = -1;
  					break;
  				}

  				addItem(itemId, 1, false);
  				unit.sprite.setFrame(1);

  				// The opened object is stored under the current currentLevel
  				// together with its position, and saveGame writes this map out.
  				final Integer key = new Integer(currentLevel);

  				Vector changes;

  				if (spriteChanges.containsKey(key)) changes = (Vector) spriteChanges.get(key);
  				else
  				{
  					changes = new Vector();
  					spriteChanges.put(key, changes);
  				}

  				changes.addElement(new int[]{unit.posX, unit.posY, unit.spriteId, unit.spriteId});
  			}
  		}
  	}

    private static final void startEnding()
  	{
  		endingStep = 0;
  		endingTimer = 0;
  		endingBackground = new Sprite2(loadResource(570753310));
  		endingLogo = null;
  		endingAnim = null;

  		startFadeIn(false);

  		handleCommand(109);

  		requestedState = 109;
  	}

    private static final void castLine(final int[] tile)
  	{
  		// Nothing spawns unless the target tile is passable, no spawn is running,
  		// speechBubble is null and the player is standing still.
  		if (isWater(tile[2]) && !isFishing && speechBubble == null && playerActor.velX == 0 && playerActor.velY == 0)
  		{
  			isFishing = true;
  			reelTimer = 0;
  			playerActor.applyAnimation(true);

  			final MapObject lure;

  			(lure = MapObject.createAtPixel(6, playerActor.posX, playerActor.posY)).motionData[6] = 0;
  			lure.attributes[1] = lure.attributes[2] = 0;
  			lure.flags[1] = false;
  			lure.resetSprite(61);
  			lure.motionData[0] = (lure.motionData[1] = (lure.motionData[2] = (lure.motionData[3] = (lure.motionData[4] = (lure.motionData[5] = 0)))));
  			lure.playMoveAnim();
  			lure.motionData[5] = 70000;

  			// The launch follows the player's facing in attributes[1]: 0 gives a negative Y speed,
  			// 2 a positive X, 4 a positive Y and anything else a negative X. The cross axis gets a
  			// random spread within 20000 either way.
  			if (playerActor.attributes[1] == 0)
  			{
  				lure.motionData[3] = randomRange(-20000, 20000);
  				lure.motionData[4] = -60000;
  			}
  			else if (playerActor.attributes[1] == 2)
  			{
  				lure.motionData[3] = 80000;
  				lure.motionData[4] = randomRange(-20000, 20000);
  			}
  			else if (playerActor.attributes[1] == 4)
  			{
  				lure.motionData[3] = randomRange(-20000, 20000);
  				lure.motionData[4] = 60000;
  			}
  			else
  			{
  				lure.motionData[3] = -80000;
  				lure.motionData[4] = randomRange(-20000, 20000);
  			}

  			lure.motionData[0] = playerActor.posX;
  			lure.motionData[1] = playerActor.posY;
  			lure.motionData[2] = 24576;

  			addActor(bobber = lure, true);

  			cameraTarget = bobber;
  			// -1 means no spawn entry was chosen, and it stays -1 when the roll misses.
  			hookedFish = -1;

  			// Spawn rows have 8 values: column 1 is areaType, 2 is weight, 3 is mode, and 6 is
  			// the level or -1 for any. Mode 1 rows count only at night, mode 0 rows
  			// only by day, and other values in both.
  			int totalWeight = 0;

  			// total weight of the spawn entries that match owner, areaType and mode
  			for (int i = 0; i < GameData.itemStats.length / 8; ++i)
  				if ((GameData.itemStats[(i << 3) + 6] == -1 || GameData.itemStats[(i << 3) + 6] == currentLevel) && GameData.itemStats[(i << 3) + 1] == areaType && (GameData.itemStats[(i << 3) + 3] != 1 && !isNight || GameData.itemStats[(i << 3) + 3] != 0 && isNight))
  					totalWeight += GameData.itemStats[(i << 3) + 2];

  			// The roll range is the total weight scaled by 100/60, so about 60% of rolls land on
  			// an entry. With weights 10 and 20 the total is 30 and the roll spans 0 to 50. Rolls
  			// up to 10 pick the first entry, because <= sends a roll on a boundary to the earlier
  			// one. Rolls 11 to 29 pick the second, and 30 or more pick nothing.
  			final int roll;

  			// weighted pick; rolls past the total spawn nothing
  			if ((roll = randomRange(0, totalWeight * 100 / 60)) < totalWeight)
  				for (int weightSum = 0, j = 0; j < GameData.itemStats.length / 8; ++j)
  					if ((GameData.itemStats[(j << 3) + 6] == -1 || GameData.itemStats[(j << 3) + 6] == currentLevel) && GameData.itemStats[(j << 3) + 1] == areaType && (GameData.itemStats[(j << 3) + 3] != 1 && !isNight || GameData.itemStats[(j << 3) + 3] != 0 && isNight))
  					{
  						if (roll <= weightSum + GameData.itemStats[(j << 3) + 2])
  						{
  							hookedFish = (byte) j;
  							break;
  						}

  						weightSum += GameData.itemStats[(j << 3) + 2];
  					}
  		}
  	}

    public static final MapObject createUnit(final int unitType, final int team, final int cellX, final int cellY)
  	{
  		final byte spriteIndex = GameData.unitTypes[unitType][0];

  		final MapObject unit;
  		(unit = MapObject.createAtCell(1, cellX, cellY)).attributes[7] = (byte) unitType;
  		unit.attributes[2] = -1;
  		unit.attributes[3] = -1;
  		unit.attributes[4] = -1;
  		unit.attributes[0] = (byte) team;
  		unit.motionData[7] = -1;
  		unit.resetSprite(spriteIndex);

  		int i = 0;

  		boolean isProducer;

  		while (true)
  		{
  			// A type is a producer when some producerTable row of 10 values has it in column 1.
  			// variant keeps that row's index.
  			if (i >= GameData.producerTable.length / 10)
  			{
  				isProducer = false;
  				break;
  			}
  			if (GameData.producerTable[1 + i * 10] == unitType)
  			{
  				isProducer = true;
  				break;
  			}
  			++i;
  		}

  		// Types 0 and 8 and producers get no overlay.
  		if (unitType != 0 && !isProducer && unitType != 8) unit.initOverlay();

  		if (isProducer)
  		{
  			unit.flags[7] = true;

  			for (int j = 0; j < GameData.producerTable.length / 10; ++j)
  			{
  				if (GameData.producerTable[1 + j * 10] == unitType)
  				{
  					unit.variant = j;
  					break;
  				}
  			}

  		}

  		// motionData[6] is the countdown that interactWith checks for 0. Producers start
  		// from column 6 of their row, type 34 from 400 and type 36 from 10. Everything else
  		// gets -1, so it never fires.
  		if (isProducer)
  		{
  			unit.motionData[6] = GameData.producerTable[6 + unit.variant * 10];
  		}
  		else if (unit.attributes[7] == 34)
  		{
  			unit.motionData[6] = 400;
  		}
  		else if (unit.attributes[7] == 36)
  		{
  			unit.motionData[6] = 10;
  		}
  		else
  		{
  			unit.motionData[6] = -1;
  		}

  		if (unitType == 37)
  		{
  			unit.setSize(GameData.spriteMetrics[12][1], GameData.spriteMetrics[12][2]);
  			// The metric is shifted left by 10 to match anchorY's scale, so a value of 8 moves the
  			// anchor by 8192.
  			unit.anchorY -= GameData.spriteMetrics[12][3] << 10;
  		}

  		unit.selectAnimation();

  		return unit;
  	}

    public static final MapObject createDrop(final int spriteId, final int posX, final int posY)
  	{
  		final MapObject drop;
  		(drop = MapObject.createAtPixel(8, posX, posY)).resetSprite(spriteId);
  		drop.attributes[1] = 0;
  		drop.motionData[0] = posX;
  		drop.motionData[1] = posY;

  		// chopTarget must be non-null here, as interactWith leaves it.
  		if (chopTarget.spriteId == 10) drop.motionData[2] = 73728;
  		else drop.motionData[2] = 122880;

  		int randomRange;

  		// The angle, in degrees, points away from the player: 315 to 360 when the player is to the
  		// left, 180 to 225 otherwise. Adding 90 turns the sine into the X component, so the speeds
  		// are 15000 times cos and sin.
  		if (playerActor.posX < posX) randomRange = randomRange(315, 360);
  		else randomRange = randomRange(180, 225);

  		drop.motionData[3] = mulFixed(15000, sinFixed(randomRange + 90));
  		drop.motionData[4] = mulFixed(15000, sinFixed(randomRange));
  		drop.motionData[5] = 20000;

  		return drop;
  	}

    /**
  	 * Writes the whole world state to one byte stream and hands it to saveSlot. The field order is
  	 * the file format: a reader has to consume the same fields in exactly this order. Modes 0 and
  	 * 1 go to slot 1, modes 2 and 3 to slot 2.
  	 */
    private static final void saveGame(final int mode)
  	{
  		// Any exception, including one from saveSlot, is dropped and the method returns normally.
  		try
  		{
  			final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
  			final DataOutputStream out;
  			(out = new DataOutputStream(buffer)).writeByte(blockId);
  			out.writeByte(currentLevel);

  			writeShortArray(itemCounts, out);
  			writeShortArray(attackPower, out);
  			writeShortArray(defense, out);
  			writeShortArray(speed, out);
  			writeShortArray(heights, out);

  			writeBooleanArray(seenFlags, out);

  			// A null frameTable is written as count 0, the same bytes as an empty table.
  			if (frameTable == null)
  			{
  				out.writeByte(0);
  			}
  			else
  			{
  				out.writeByte(frameTable.length);
  				for (int i = 0; i < frameTable.length; ++i) writeShortArray(frameTable[i], out);

  			}

  			writeByteArray(saveBytes, out);
  			writeBooleanArray(catalogueSeen, out);
  			writeBooleanArray(spriteVisible, out);

  			out.writeBoolean(fadeActive);
  			out.writeInt(phase);
  			out.writeInt(fadeColor);
  			out.writeBoolean(isNight);
  			out.writeBoolean(nightHintPending);
  			out.writeInt(dayTime);
  			out.writeBoolean(isSaved);
  			out.writeBoolean(hintShown);
  			out.writeBoolean(spawnersOn);
  			out.writeBoolean(dashFlag2);
  			writeIntArray(spriteFlags, out);
  			out.writeByte(areaType);
  			out.writeBoolean(keepPlayerInView);
  			writeIntArray(goalCounts, out);
  			out.writeByte(lastInput);

  			// Counts, and for the later maps the keys too, go through writeByte, which keeps only
  			// the low 8 bits. A map with more than 255 entries, or a key above 255, does not read
  			// back as written. statValues keys and values are written as full ints.
  			out.writeByte(statValues.size());

  			Enumeration enumeration = statValues.keys();

  			while (enumeration.hasMoreElements())
  			{
  				final Integer key = (Integer) enumeration.nextElement();
  				final Integer value = (Integer) statValues.get(key);
  				out.writeInt(key);
  				out.writeInt(value);
  			}

  			out.writeByte(zoneTable.size());

  			enumeration = zoneTable.keys();

  			while (enumeration.hasMoreElements())
  			{
  				final Integer tableKey = (Integer) enumeration.nextElement();
  				final int[] tableRow = (int[]) zoneTable.get(tableKey);
  				out.writeInt(tableKey);
  				writeIntArray(tableRow, out);
  			}

  			out.writeByte(cache.size());

  			enumeration = cache.keys();

  			while (enumeration.hasMoreElements())
  			{
  				final Integer cacheKey = (Integer) enumeration.nextElement();
  				final Vector cacheList = (Vector) cache.get(cacheKey);
  				out.writeByte(cacheKey);
  				out.writeByte(cacheList.size());

  				for (int j = 0; j < cacheList.size(); ++j) writeShortArray((short[]) cacheList.elementAt(j), out);

  			}

  			out.writeByte(spriteChanges.size());

  			enumeration = spriteChanges.keys();

  			while (enumeration.hasMoreElements())
  			{
  				final Integer animKey = (Integer) enumeration.nextElement();
  				final Vector animList = (Vector) spriteChanges.get(animKey);
  				out.writeByte(animKey);
  				out.writeByte(animList.size());

  				for (int k = 0; k < animList.size(); ++k) writeIntArray((int[]) animList.elementAt(k), out);

  			}

  			// This zero byte is always written, so a reader must skip one byte before the entry
  			// count.
  			out.writeByte(0);
  			out.writeByte(quests.size());

  			enumeration = quests.elements();

  			while (enumeration.hasMoreElements()) writeIntArray((int[]) enumeration.nextElement(), out);


  			// Only modes 0 and 1 save scripts. Only the first row of each script is written, and
  			// scripts whose first value is negative are left out.
  			if (mode == 0 || mode == 1)
  			{
  				final Vector savedScripts = new Vector();
  				enumeration = runningScripts.elements();
  				int[][] script;

  				while (enumeration.hasMoreElements()) if ((script = (int[][]) enumeration.nextElement())[0][0] >= 0) savedScripts.addElement(script);

  				out.writeByte(savedScripts.size());
  				enumeration = savedScripts.elements();

  				while (enumeration.hasMoreElements())
  				{
  					script = (int[][]) enumeration.nextElement();
  					writeIntArray(script[0], out);
  				}

  				final Vector savedEvents = new Vector();
  				enumeration = pendingEvents.elements();

  				while (enumeration.hasMoreElements()) if ((script = (int[][]) enumeration.nextElement())[0][0] >= 0) savedEvents.addElement(script);


  				out.writeByte(savedEvents.size());
  				enumeration = savedEvents.elements();

  				while (enumeration.hasMoreElements())
  				{
  					script = (int[][]) enumeration.nextElement();
  					writeIntArray(script[0], out);
  				}
  			}

  			Enumeration entries;
  			// Modes 0, 1 and 3 keep every tracked sprite. Mode 2 keeps only those whose
  			// motionData[4] equals playerHash.
  			if (mode == 0 || mode == 1 || mode == 3)
  			{
  				out.writeByte(activeSprites.size());
  				entries = activeSprites.elements();
  			}
  			else
  			{
  				// only the player's own sprites are kept
  				final Vector ownSprites = new Vector();
  				enumeration = activeSprites.elements();
  				MapObject candidate;

  				while (enumeration.hasMoreElements()) if ((candidate = (MapObject) enumeration.nextElement()).motionData[4] == playerHash) ownSprites.addElement(candidate);

  				entries = ownSprites.elements();
  				out.writeByte(ownSprites.size());
  			}

  			while (entries.hasMoreElements()) out.write(((MapObject) entries.nextElement()).serialize());

  			out.writeByte(actorGroups.size());
  			entries = actorGroups.keys();

  			while (entries.hasMoreElements())
  			{
  				final Integer groupKey = (Integer) entries.nextElement();
  				final Vector group = (Vector) actorGroups.get(groupKey);
  				out.writeByte(groupKey);
  				final Vector savedMembers = new Vector();

  				// Only members of kind 4 are saved, each as spriteId, item id, posX and posY.
  				// Other kinds in the group are dropped.
  				for (int l = 0; l < group.size(); ++l)
  				{
  					final MapObject member;
  					if ((member = (MapObject) group.elementAt(l)).kind == 4)
  						savedMembers.addElement(new int[]{member.spriteId, member.motionData[0], member.posX, member.posY});
  				}

  				out.writeByte(savedMembers.size());

  				for (int l = 0; l < savedMembers.size(); ++l) writeIntArray((int[]) savedMembers.elementAt(l), out);

  			}

  			out.close();
  			// savedGame holds the bytes only while saveSlot runs and is cleared right
  			// after.
  			savedGame = buffer.toByteArray();
  			saveSlot(mode == 2 || mode == 3 ? 2 : 1);
  			savedGame = null;
  			buffer.close();
  		}
  		catch (Exception ex)
  		{
  		}
  	}


    // bit flags start at byte offset 4
    private static boolean testBit(byte[]buffer,int bit){
  		// Bits are LSB-first within each byte. bit=10 tests byte 5 with mask 4.
  		if((buffer[4+(bit/8)]&(1<<(bit%8)))!=0)return true;
  		return false;
  	}

    // big-endian unsigned 16-bit value stored at bytes 2..3
    private static int readUnsignedShort2(byte[]buffer){
  		// The short cast and &65535 keep the value unsigned, so bytes 0x12,0x34 give 4660 and
  		// 0xFF,0xFF give 65535 rather than -1.
  		int value=buffer[2];
        value=value<<8&65280;
  		int lowByte=buffer[3];
        value=value|(lowByte&255);
  		value=(short)value;
  		return value&65535;
  	}

    public static GameCanvas initCanvas(){
		GameCanvas gameCanvas=canvas=new GameCanvas();
  		display=Display.getDisplay(midlet);
  		String variance=midlet.getProperty("Glu-Canvas-Variance","0");
  		// A non-numeric property value throws NumberFormatException out of this method.
  		canvasVariance=Integer.parseInt(variance);
  		int width=canvas.getWidth();
  		resize(width,canvas.getHeight());
  		return gameCanvas;
	}

    /**
 * Parses slot 1 in a fixed field order that must match the writer byte for byte. Any exception
 * drops the rest silently, yet the camera and phase reset below still run.
 */
    private static void loadGame(int mode){
		loadSlot(1);
  		try{
	  		DataInputStream stream=new DataInputStream(new ByteArrayInputStream(savedGame));
	  		int block=stream.readByte();
	  		int level=stream.readByte();
	  		blockId=block;
	  		itemCounts=readShortArray2(stream);
	  		attackPower=readShortArray2(stream);
	  		defense=readShortArray2(stream);
	  		speed=readShortArray2(stream);
	  		heights=readShortArray2(stream);
	  		seenFlags=readBooleanArray(stream);
	  		int amount=stream.readByte();
	  		frameTable=new short[amount][];
	  		int frame=0;
	  		while(frame<frameTable.length){
	  			frameTable[frame]=readShortArray2(stream);
	  			frame++;
	  		}
	  		saveBytes=readByteArray(stream);
	  		catalogueSeen=readBooleanArray(stream);
	  		cutsceneActive=false;
	  		spriteVisible=readBooleanArray(stream);
	  		fadeActive=stream.readBoolean();
	  		phase=stream.readInt();
	  		fadeColor=stream.readInt();
	  		isNight=stream.readBoolean();
	  		if(isNight){
	  			amount=98;
	  		}else{
	  			amount=0;
	  		}
	  		darkness=amount;
	  		nightHintPending=stream.readBoolean();
	  		dayTime=stream.readInt();
	  		isSaved=stream.readBoolean();
	  		hintShown=stream.readBoolean();
	  		spawnersOn=stream.readBoolean();
	  		dashFlag2=stream.readBoolean();
	  		spriteFlags=readIntArray(stream);
	  		areaType=stream.readByte();
	  		keepPlayerInView=stream.readBoolean();
	  		goalCounts=readIntArray(stream);
	  		lastInput=stream.readByte();
	  		byte itemTotal=stream.readByte();
	  		int item=0;
	  		while(item<itemTotal){
	  			int key=stream.readInt();
	  			int value=stream.readInt();
	  			Integer boxedKey=new Integer(key);
	  			Integer boxedValue=new Integer(value);
	  			statValues.put(boxedKey,boxedValue);
	  			item++;
	  		}
	  		byte cacheCount=stream.readByte();
	  		int cacheIndex=0;
	  		while(cacheIndex<cacheCount){
	  			int cacheKey=stream.readInt();
	  			int[]cacheValues=readIntArray(stream);
	  			Integer boxedCacheKey=new Integer(cacheKey);
	  			zoneTable.put(boxedCacheKey,cacheValues);
	  			cacheIndex++;
	  		}
	  		// These byte pairs are read only to keep the stream aligned, and the values are
	  		// discarded.
	  		byte skipCount=stream.readByte();
	  		int skipIndex=0;
	  		while(skipIndex<skipCount){
	  			stream.readByte();
	  			stream.readByte();
	  			skipIndex++;
	  		}
	  		byte animCount=stream.readByte();
	  		int animIndex=0;
	  		while(animIndex<animCount){
	  			byte animKey=stream.readByte();
	  			byte stateCount=stream.readByte();
	  			Vector states=new Vector();
	  			int stateIndex=0;
	  			while(stateIndex<stateCount){
	  				int[]state=readIntArray(stream);
	  				states.addElement(state);
	  				// Only groups equal to currentLevel touch live actors.
	  				// Sprite 86 also collapses the actor's size and anchor to
	  				// zero.
	  				if(animKey==currentLevel){
	  					MapObject actor=findActor(pendingAdds,state[0],state[1],state[2]);
	  					if(actor!=null){
	  						actor.resetSprite(state[3]);
	  						if(state[3]==86){
	  							actor.width=0;
	  							actor.height=0;
	  							actor.anchorX=0;
	  							actor.anchorY=0;
	  						}
	  					}
	  				}
	  				stateIndex++;
	  			}
	  			Integer boxedAnimKey=new Integer(animKey);
	  			spriteChanges.put(boxedAnimKey,states);
	  			animIndex++;
	  		}
	  		// Skips one byte so the following count lines up.
	  		stream.readByte();
	  		int entryCount=stream.readByte();
	  		quests=new Vector();
	  		int entryIndex=0;
	  		while(entryIndex<entryCount){
	  			int[]entryData=readIntArray(stream);
	  			int[] entry;
	  			// An empty saved array is stored as null but still appended, so indexes in entries
	  			// stay aligned with the saved order.
	  			if(entryData.length==0){
	  				entry=null;
	  			}else{
	  				entry=entryData;
	  			}
	  			quests.addElement(entry);
	  			entryIndex++;
	  		}
	  		pendingEvents=new Vector();
	  		runningScripts=new Vector();
	  		loadBlock(blockId);
	  		byte flagCount=stream.readByte();
	  		int flagIndex=0;
	  		while(flagIndex<flagCount){
	  			int[]row=readIntArray(stream);
	  			int templateId=row[0];
	  			int[][]template=findTemplate(templateId,true);
	  			// findTemplate returns the stored array itself, so this overwrites row 0 of the
	  			// shared template with the saved state.
	  			template[0]=row;
	  			runningScripts.addElement(template);
	  			flagIndex++;
	  		}
	  		byte eventCount=stream.readByte();
	  		int eventIndex=0;
	  		while(eventIndex<eventCount){
	  			int[]eventRow=readIntArray(stream);
	  			int eventId=eventRow[0];
	  			int[][]eventTemplate=findTemplate(eventId,true);
	  			eventTemplate[0]=eventRow;
	  			// Events that already have a record are not queued again.
	  			if(!hasRecord(eventRow[0]))pendingEvents.addElement(eventTemplate);
	  			eventIndex++;
	  		}
	  		byte spriteCount=stream.readByte();
	  		int spriteIndex=0;
	  		while(spriteIndex<spriteCount){
	  			MapObject restored=MapObject.deserialize(stream,true);
	  			// Objects whose motionData[4] equals oldPlayerHash are read and
	  			// dropped.
	  			if(restored.motionData[4]!=oldPlayerHash){
	  				registerSprite(restored,restored.motionData[4]);
	  				addToGroup(restored,restored.attributes[0]);
	  				// The player is recognised by motionData[4] equal to the hash of "player".
	  				if(restored.motionData[4]==playerHash){
	  					playerActor=restored;
	  					restored.motionData[5]=300;
	  					playerActor.refreshAnimation();
	  				}
	  			}
	  			spriteIndex++;
	  		}
	  		byte groupCount=stream.readByte();
	  		int groupIndex=0;
	  		while(groupIndex<groupCount){
	  			byte groupId=stream.readByte();
	  			byte memberCount=stream.readByte();
	  			int memberIndex=0;
	  			while(memberIndex<memberCount){
	  				int[]memberData=readIntArray(stream);
	  				MapObject member=MapObject.createAtPixel(4,memberData[2],memberData[3]);
	  				member.motionData[0]=memberData[1];
	  				member.resetSprite(memberData[0]);
	  				addToGroup(member,groupId);
	  				memberIndex++;
	  			}
	  			groupIndex++;
	  		}
	  		loadLevel(level);
	  		stream.close();
	  		savedGame=null;
  		}catch(Exception ex){
  		}
  		// Runs even when parsing failed, so the camera follows playerActor from the previous
  		// state.
  		cameraTarget=playerActor;
  		updateCamera(true);
  		startFadeIn(false);
  	}

    private static void addToGroup(MapObject actor,int group){
  		// Group ids are stored in a byte, so only -128..127 round-trip and compare correctly in
  		// moveToGroup.
  		if(currentLevel==group)addActor(actor,true);
  		Vector members;
  		if(actorGroups.containsKey(new Integer(group))){
	  		members=(Vector)actorGroups.get(new Integer(group));
  		}else{
	  		members=new Vector();
	  		actorGroups.put(new Integer(group),members);
  		}
  		members.addElement(actor);
  		actor.attributes[0]=(byte)group;
  	}

    private static void moveToGroup(MapObject actor,int newGroup){
		Vector oldMembers,newMembers;
  		int oldGroup=actor.attributes[0];
  		// Same group is a no-op. Otherwise at most one of remove or add runs, because the old and
  		// new groups differ.
  		if(oldGroup==newGroup)return;else{
		  	if(oldGroup==currentLevel)removeActor(actor,true);else if(newGroup==currentLevel)addActor(actor,true);
  		}
		oldMembers=(Vector)actorGroups.get(new Integer(oldGroup));
		if(oldMembers!=null)oldMembers.removeElement(actor);
		newMembers=(Vector)actorGroups.get(new Integer(newGroup));
		if(newMembers==null){
		  	newMembers=new Vector();
			actorGroups.put(new Integer(newGroup),newMembers);
		}
		newMembers.addElement(actor);
		actor.attributes[0]=(byte)newGroup;
  	}

    private static void positionPlayer(int topRow,int leftColumn,int bottomRow,int rightColumn,int level,int row,int column,int facing,boolean stopOnArrival){
		loadingScreenCount=0;
		loadLevel(level);
		moveToGroup(playerActor,level);
		// When all four bounds are -1 the player is placed by cell. Otherwise it is positioned in
		// 24-pixel tiles in 10-bit fixed point, where cell 3 is 73728.
		if(topRow==-1&&leftColumn==-1&&bottomRow==-1&&rightColumn==-1){

			playerActor.setRow(row);
			playerActor.setColumn(column);
		}else{
			int oldX=playerActor.posX;
			int oldY=playerActor.posY;
			playerActor.setPosX(column*24<<10);
			playerActor.setPosY(row*24<<10);
			// Facing 0 or 4 keeps the X offset relative to leftColumn and centres Y.
			// Other facings keep the Y offset relative to topRow and centre X. 12288 is
			// half a tile.
			if(facing!=0&&facing!=4){
				playerActor.shiftY(oldY-(topRow*24<<10));
				playerActor.shiftX(12288);
			}else{
				playerActor.shiftX(oldX-(leftColumn*24<<10));
				playerActor.shiftY(12288);
			}
			// The clamp runs from the target rectangle's near edge minus the anchor plus one pixel
			// (1024) to its far edge plus the anchor minus one pixel.
			int minX=(column*24<<10)-playerActor.anchorX;
			minX+=1024;
			int maxX=(column+(rightColumn-leftColumn)+1)*24<<10;
			maxX=(maxX+playerActor.anchorX)-1024;
			int minY=(row*24<<10)-playerActor.anchorY;
			minY+=1024;
			int maxY=(row+(bottomRow-topRow)+1)*24<<10;
			maxY=(maxY+playerActor.anchorY)-1024;
			playerActor.setPosX(Math.max(playerActor.posX,minX));
			playerActor.setPosX(Math.min(playerActor.posX,maxX));
			playerActor.setPosY(Math.max(playerActor.posY,minY));
			playerActor.setPosY(Math.min(playerActor.posY,maxY));
		}
		if(stopOnArrival){
			playerActor.stop();
			playerActor.setFacing(facing);
		}else playerActor.refreshAnimation();
			updateCamera(true);
			collectVisibleActors(activeActors);
			if(stopOnArrival)startFadeIn(false);
			// GameData.levelTable has five entries per level, and entry 1 enables the
			// one-time bubble below.
			boolean bubbleEnabled=GameData.levelTable[(level*5)+1]==1;
			if(isNight&&nightHintPending&&bubbleEnabled){
				String text=readString(570360188);
				showSpeechBubble(text,playerHash,true);
				// Clearing nightHintPending keeps the bubble from showing twice.
				nightHintPending=false;
			}
	}

    private static void releaseInteraction(){
  		if(activeUnit!=null){
	  		if(activeUnit.kind==1&&GameData.unitTypes[activeUnit.attributes[7]][1]==0)activeUnit.sprite.setAnim(GameData.unitTypes[activeUnit.attributes[7]][10],true);
	  		runningScripts.removeElement(activeUnit.scripts[0]);
  		}
  		activeUnit=null;
  		cameraTarget=playerActor;
  		hasDialog=false;
  		setSoftLabels(0);
  	}

    public static int[][]findTemplate(int id,boolean loadMissing){
	  		int i=0;
	  		while(i<blockEvents.length){
		  		// The first pass matches the exact id in row[0][0]. The second accepts id +
		  		// 10000*k for k from 0 to blockId, but only if row[0][2] is 1. For id=42 and
		  		// blockId 2 it accepts 42, 10042 and 20042.
		  		if(blockEvents[i]!=null&&blockEvents[i][0][0]==id)return blockEvents[i];
		  		i++;
	  		}
	  		i=0;
	  		while(i<blockEvents.length){
		  		if(blockEvents[i]!=null){
			  		int k=0;
			  		while(k<=blockId){
						if(blockEvents[i][0][0]==(((10000*k)+id))&&blockEvents[i][0][2]==1)return blockEvents[i];
				  		k++;
			  		}
		  		}
		  		i++;
	  		}
	  		// Ids above 10000 carry their block in the ten-thousands, so 20042 loads from block 2.
	  		if(loadMissing&&id>10000)return loadRecord(id,id/10000);
	  		return null;
  	}

    private static int[]toIntArray(Vector list){
	  		int[]result=new int[list.size()];
	  		int i=0;
	  		while(i<result.length){
		  		result[i]=((Integer)list.elementAt(i)).intValue();
		  		i++;
	  		}
	  		return result;
  	}

    public static int indexOfByte(byte[]values,int value){
	  		// -1 is never searched. value is compared against signed bytes, so 128..255
	  		// never match.
	  		if(value!=(-1)){
		   		int i=0;
		   		while(i<values.length){
			   		if(value==values[i])return i;
			   		i++;
		   		}
		   		return -1;
	  		}
	  		return -1;
	  	}

    public static boolean rectOverlaps(int x1,int y1,int w1,int h1,int x2,int y2,int w2,int h2){
		// Edges are inclusive, so rectangles that only touch count as overlapping.
		if(x2+w2<x1||x2>x1+w1|| y2+h2<y1||y2
                >y1+h1)return false;
		return true;
	}

    public static boolean pointInRect(int x,int y,int rx,int ry,int rw,int rh){
		if(x>=rx&&x<=rx+rw&&y>=ry&&y
                <=ry+rh)return true;
		return false;
	}

    private static void startFadeOut(boolean skip){
		// Passing true skips the timed phase and jumps straight to its end state.
		if(skip){
			phase=3;return;
		}phaseTimer=0;
		phase=2;
  	}

    private static void startFadeIn(boolean skip){
		if(skip){
			phase=0;return;
		}phaseTimer=0;
		phase=1;
  	}

    private static void tickFade(){
			// Phases 1 and 2 are timed. After six ticks, 1 ends in 0 and 2 ends in 3, releasing
			// fadeScript by setting its index 6 to -1.
			if(phase==1||phase==2){
				if(phaseTimer>5){
					 int finishedPhase=phase;
					 if(fadeScript!=null){
						 fadeScript[6]=(-1);
						 fadeScript=null;
					}if(finishedPhase==1)fadeActive=false;
					 if(phase==1)phase=0;else if(phase==2)phase=3;return;
				}phaseTimer++;
		}}

    private static void paintFade(Graphics g){
			pushClip(g);
			g.setClip(0,barTop,screenWidth,viewHeight);
			// Only phase 3 paints, filling the view with fadeColor as the colour. The
			// clip is restored afterwards.
			if(phase==3)fillScreen(g,fadeColor);
			popClip(g);
	  }

    private static void fillColorRect(Graphics g,int color,int x,int y,int w,int h){
	  	// Only the width is clamped, so x plus width can still exceed the screen.
	  	if(w>screenWidth)w=screenWidth;
	  	int argb=color&0xFF000000;
	  	int rgb=color&0xFFFFFF;
	  	// Partial alpha is forced opaque, so 0x80FF0000 becomes 0xFFFF0000. Alpha 0 and 0xFF pass
	  	// unchanged.
	  	if(argb!=(-16777216)&&argb!=0)argb=rgb|0xFF000000;else argb=color;
	  	g.setColor(argb);
	  	g.fillRect(x,y,w,h);
  	}

    public static int fromFixed(int value){
  		return value;
  	}

    public static int toFixed(int value){
  		return value;
  	}

    // fixed point with 10 fractional bits
    public static int mulFixed(int a,int b){
		// Uses a 64-bit product so two values near 2^20 don't overflow before the shift. For
		// 1.5*2.0: 1536*2048>>10 = 3072.
		long product=a;
  		long factor=b;
  		product*=factor;
  		product>>=10;
  		return (int)product;
  	}

    private static int divFixed(int dividend,int divisor){
  		// A zero divisor throws ArithmeticException.
  		long quotient=((long)dividend)<<10;
  		quotient/=(long)divisor;
  		return (int)quotient;
  	}

    public static int scaleFixed(int velocity,int acceleration,int time){
		int linear=mulFixed(velocity,time);
		int timeSquared=mulFixed(time,time);
		// Returns velocity*time + 0.5*acceleration*time^2, where 512 is 0.5. With
		// velocity=1024, acceleration=2048 and time=2048 this gives 2048 + 4096 = 6144,
		// which is 6.0.
		return linear+mulFixed(mulFixed(512,acceleration),timeSquared);
  	}

    private static void spawnAtTile(MapObject producer){
  		int row=0;
  		// GameData.producerTable rows are 10 shorts. Column 0 is the variant, column 8 is 0
  		// for normal or 1 for night, and column 1 is the unit type, with -1 meaning none.
  		// Only the first matching row spawns, one cell left of producer.
  		while(row<(GameData.producerTable.length/10)){
	  		short rowVariant=GameData.producerTable[row*10];
	  		short mode=GameData.producerTable[(row*10)+8];
	  		if(rowVariant==producer.variant)if((mode==0&&!isNight)||(mode==1&&isNight)){
		  		short unitType=GameData.producerTable[(row*10)+1];
		  		if(unitType!=(-1)){
			  		int group=currentLevel;
			  		int cellY=producer.getCellY();
			  		int cellX=producer.getCellX();
			  		MapObject unit=createUnit(unitType,group,cellY,cellX-1);
			  		unit.flags[0]=true;
			  		unit.variant=row;
			  		addActor(unit,false);
					return;
		 }
  		}row++;}
  	}

    private static boolean saveSlot(int slot){
	  		try{
		  		// Slots 1 and 2 are stored as a 16-bit length plus bytes, with null stored as
		  		// length 0. Other slots write nothing but still return true.
		  		if(slot==0)saveSettings();else if(slot==1||slot==2){
			  		ByteArrayOutputStream buffer=new ByteArrayOutputStream();
			  		DataOutputStream out=new DataOutputStream(buffer);
			  		if(savedGame==null)out.writeShort(0);else{
				  		int length=savedGame.length;
				  		out.writeShort(length);
				  		out.write(savedGame);
			  		}byte[]data=buffer.toByteArray();
			  		writeRecordStore(slot,1,data);
		  		}
		  		return true;
	  		}catch(Exception e){
		  		return false;
	  		}
  		}

    private static void loadSlot(int slot){
  		try{
  			DataInputStream in;
  			// Slot 0 holds four booleans in a fixed order. If it can't be read, the store is
  			// deleted and vibrationOn falls back to false.
  			if(hasRecordStore(slot))if(slot==0){
		  		byte loaded=0;
		  		if(hasRecordStore(0))try{
			  		byte[]data=readRecordStore(0,1);
			  		ByteArrayInputStream buffer=new ByteArrayInputStream(data);
			  		in=new DataInputStream(buffer);
			  		vibrationOn=in.readBoolean();
			  		soundOn=in.readBoolean();
			  		musicOn=in.readBoolean();
			  		hasRecord2=in.readBoolean();
			  		loaded=1;
		  		}catch(IOException e){
			  		try{
			  		RecordStore.deleteRecordStore(recordStoreName(0));
			  		}catch(Exception ignored){
			  		}
		  	}if(loaded==0)vibrationOn=false;
		  	// With featureFlags[2] set, leftOffset comes from the first byte of store 3 when it
		  	// exists.
		  	if(featureFlags[2]){
			  	if(hasRecordStore(3))leftOffset=readRecordStore(3,1)[0];else leftOffset=topOffset;return;
		  	}return;
  		}else if(slot==1||slot==2){
	  		byte[]data=readRecordStore(slot,1);
	  		ByteArrayInputStream buffer=new ByteArrayInputStream(data);
	  		in=new DataInputStream(buffer);
	  		// If slot 1 or 2 is missing or unreadable, savedGame is left as it was,
	  		// because every exception is swallowed.
	  		int length=in.readUnsignedShort();
	  		savedGame=new byte[length];
	  		in.readFully(savedGame);
	  		in.close();
	  		buffer.close();
  	}}catch(Exception e){
  		}
  		}

    private static void clearSaveData(){
  		try{
	   		// An empty array, not null, marks "no save", which hasSaveData reads as false.
	   		byte[]empty=new byte[0];
	   		savedGame=empty;
	   		saveSlot(1);
  		}catch(Exception e){
	   		e.printStackTrace();
  		}
  		}

    private static boolean hasSaveData(){
	   		boolean hasData=false;
	   		try{
		   		// A missing record leaves savedGame null, so .length throws and the
		   		// method returns false. savedGame is cleared afterwards either way.
		   		loadSlot(1);
		   		byte[]data=savedGame;
		   		int length=data.length;
		   		hasData=length>0;
		   		savedGame=null;
	   		}catch(Exception e){
	   		}
	   		return hasData;
  	}

    public static void writeBooleanArray(boolean[]values,DataOutputStream out)throws IOException{
	  		// Counts are 16-bit, and null is written the same as empty. The readers always return
	  		// arrays, never null.
	  		if(values==null)out.writeShort(0);else{
		   		int length=values.length;
		   		out.writeShort(length);
		   		int i=0;
		   		while(i<values.length){
			   		boolean value=values[i];
			   		out.writeBoolean(value);
			   		i++;
		   		}
	  		}
  	}

    public static void writeByteArray(byte[]data,DataOutputStream out)throws IOException{
	  		if(data==null)out.writeShort(0);else{
		   		int length=data.length;
		   		out.writeShort(length);
		   		out.write(data);
	  		}
  	}

    private static void writeShortArray(short[]values,DataOutputStream out)throws IOException{
	  		int i=0;
	  		if(values==null)out.writeShort(0);else{
		   		int length=values.length;
		   		out.writeShort(length);
		   		while(i<values.length){
			   		int value=values[i];
			   		out.writeShort(value);
			   		i++;
		   		}
	  		}
  	}

    public static void writeIntArray(int[]values,DataOutputStream out)throws IOException{
	  		int i=0;
	  		if(values==null)out.writeShort(0);else{
		   		out.writeShort(values.length);
		   		while(i<values.length){
			   		out.writeInt(values[i]);
			   		i++;
		   		}
	  		}
  	}

    public static byte[]readByteArray(DataInputStream stream)throws IOException{
	  		return readBytes(stream,stream.readShort());
  	}

    private static short[]readShortArray2(DataInputStream stream)throws IOException{
	  		int length=stream.readShort();
	  		short[]values=new short[length];
	  		int i=0;
	  		while(i<values.length){
		   		int value=stream.readShort();
		   		values[i]=(short)value;
		   		i++;
	  		}
	  		return values;
  	}

    public static int[]readIntArray(DataInputStream stream)throws IOException{
	  		short length=stream.readShort();
	  		int[]values=new int[length];
	  		int i=0;
	  		while(i<length){
		   		values[i]=stream.readInt();
		   		i++;
	  		}
	  		return values;
  	}

    public static int[][]readIntArray2D(DataInputStream stream)throws IOException{
	  		int count=stream.readShort();
	  		int[][]rows=new int[count][];
	  		int i=0;
	  		while(i<rows.length){
		   		short length=stream.readShort();
		   		// Zero-length rows come back as null, matching how writeIntArray2D writes null
		   		// rows.
		   		if(length>0){
			   		rows[i]=new int[length];
			   		int j=0;
			   		while(j<length){
				   		rows[i][j]=stream.readInt();
				   		j++;
			   		}
		   		}
		   		i++;
	  		}
	  		return rows;
  	}

    public static boolean[]readBooleanArray(DataInputStream stream)throws IOException{
	  		int length=stream.readShort();
	  		boolean[]values=new boolean[length];
	  		int i=0;
	  		while(i<values.length){
		   		values[i]=stream.readBoolean();
		   		i++;
	  		}
	  		return values;
  	}

    public static void writeIntArray2D(int[][]rows,DataOutputStream out)throws IOException{
	  		if(rows==null)out.writeShort(0);else{int length=rows.length;
		   		out.writeShort(length);
		   		int i=0;
		   		while(i<rows.length){
			   		if(rows[i]==null)out.writeShort(0);else writeIntArray(rows[i],out);
			   		i++;
		   		}
	  		}
  		}

    private static void playTrack(int sound){
	  		// musicOn stays true only while the sound call runs.
	  		musicOn=true;
	  		int noSound=-1;
	  		if(sound!=noSound)if(sound==184549749)playSound(sound,true);else if(sound==184549749)playSound(sound,true);else if(sound==184549749)playSound(sound,true);else if(sound==184549817)playSound(sound,true);else if(sound==184549749)playSound(sound,true);else if(sound==184549749)playSound(sound,true);
	  		musicOn=false;
  	}

    public static void playHitSound(){
	  		if(soundOn)playSound(0,false);
  	}


    /**
     * Reads the application properties. Integer.parseInt throws NumberFormatException on a
     * non-numeric value, so a malformed key code or idle threshold aborts the whole load.
     */
    private static void loadAppProperties() {
        appVersion = midlet.getProperty("MIDlet-Version", "0.0.0");
        okKeyCode = Integer.parseInt(midlet.getProperty("Glu-Left-Key-Code", String.valueOf(-21)));
        backKeyCode = Integer.parseInt(midlet.getProperty("Glu-Right-Key-Code", String.valueOf(-22)));
        fireKeyCode = Integer.parseInt(midlet.getProperty("Glu-Back-Key-Code", String.valueOf(-8)));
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
        okChars = "OK".toCharArray();
        leftCommand = new Command("+", 1, leftSoftkeyType);
        rightCommand = new Command("-", 1, cancelPriority);
        ignoreNotify = parseBoolean(midlet.getProperty("Glu-Ignore-Notify", null));
        noVibration = parseBoolean(midlet.getProperty("Glu-No-Vibration", null));
        useDoubleBuffer = parseBoolean(midlet.getProperty("Glu-Use-Double-Buffer", null));
        cheatsEnabled = parseBoolean(midlet.getProperty("Glu-Cheats-Enable", null));
        showDebugText = parseBoolean(midlet.getProperty("Glu-Test-Localisation", null));
        idleThreshold = Integer.parseInt(midlet.getProperty("Glu-Idle-Threshold", "0"));
        selectByName(midlet.getProperty("Glu-Locale", null));
    }

    private static void loadDemoProperties() {
        featureFlags[2] = parseBoolean(midlet.getProperty("Glu-Demo-Enabled", null));
        if (featureFlags[2]) {
            demoUrl = midlet.getProperty("Glu-Demo-URL", readString(570360171));
            midlet.getProperty("Glu-Demo-Text", null);
            demoMenuTexts[3] = midlet.getProperty("Glu-Demo-Menu", readString(570360196));
            topOffset = Integer.parseInt(midlet.getProperty("Glu-Demo-Game-Limit", "0"));
            rightOffset = Integer.parseInt(midlet.getProperty("Glu-Demo-Time-Limit", "0"));
            // With neither limit given, the demo falls back to a one-game limit, so an enabled
            // demo is never unlimited.
            if ((topOffset == 0) && (rightOffset == 0)) {
                topOffset = 1;
            }
            if (rightOffset != 0) {
                // The multiplication is done in int, so only limits up to 2147483 seconds convert
                // without wrapping. For example, 300 becomes 300000 ms.
                demoTimeLimitMs = (rightOffset * 1000);
                demoTimerActive = true;
            }
            Integer.parseInt(midlet.getProperty("Glu-Demo-Game-Limit", "0"));
            String infoText = midlet.getProperty("Glu-Demo-Info-Text", readString(570360206));
            if (topOffset != 0) {
                infoText += (" " + formatString(readString(570360111), new String[]{String.valueOf(topOffset)}) + ".");
            }
            if (rightOffset != 0) {
                infoText += (" " + formatString(readString(570360150), new String[]{String.valueOf(rightOffset)}) + ".");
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
                if (topOffset != 0) {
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
        upsellSetting = midlet.getProperty("Glu-Upsell-Enabled", "false");
        upsellUrl = midlet.getProperty("Glu-Upsell-URL", null);
        // Upsell is on unless the property is exactly "false". A missing property defaults to
        // "false", and any other spelling, including "FALSE", turns it on.
        featureFlags[0] = !"false".equals(upsellSetting);
    }

    private static void saveSettings() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(512);
            DataOutputStream out;
            (out = new DataOutputStream(buffer)).writeBoolean(vibrationOn);
            out.writeBoolean(soundOn);
            out.writeBoolean(musicOn);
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
        // The logical screen includes canvasVariance, so all later drawing uses the taller height.
        int totalHeight = height + canvasVariance;
        // The back buffer is reallocated only when it is missing or when the new size is larger.
        // Shrinking keeps the old, bigger image.
        if (useDoubleBuffer && ((backBuffer == null) || (totalHeight > screenHeight) || (width > screenWidth))) {
            // Dropping the old image first lets it be collected before the new allocation.
            backBuffer = null;
            backBuffer = Image.createImage(width, totalHeight);
        }
        screenWidth = width;
        // These are the centre anchors. For example, a width of 240 gives centerX 120.
        centerX = width >>> 1;
        screenHeight = totalHeight;
        menuTop = totalHeight >>> 1;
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
            blankNextFrame = false;
            long currentTimeMillis;
            long delta;
            // Busy-waits until at least 10 ms have passed since the last frame.
            while ((delta = (currentTimeMillis = System.currentTimeMillis()) - lastFrameStart) < 10L) {
            }
            lastFrameStart = currentTimeMillis;
            // A gap longer than idleThreshold (for example, after the device suspended the app)
            // triggers an in-game pause. skipIdleCheck exempts the frame right after a long
            // blocking load.
            if ((idleThreshold > 0) && (delta > idleThreshold) && !skipIdleCheck) {
                pause(false);
            }
            skipIdleCheck = false;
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
                // Pending input is latched into leftKeyCode and cleared under the midlet lock.
                // Input that arrives after this point is handled next frame.
                synchronized (midlet) {
                    leftKeyCode = rightKeyCode;
                    rightKeyCode = 0;
                    updateState((int) delta);
                }
                // State 40 ends the application. Clearing gameThread makes this loop exit, and
                // notifyDestroyed runs even if opening pendingText fails.
                if (screenState == 40) {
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
            if (useDoubleBuffer && (backBuffer != null)) {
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
            if (loadingScreenVisible) {
                Graphics gfx = target;
                fillScreen(target, 0);
                String text;
                if (((text = readString(570360290)) != null) && (textRenderer != null)) {
                    textRenderer.drawString(gfx, text, screenWidth >> 1, screenHeight >> 1, 33);
                }
                if (loadingSpinner != null) {
                    loadingSpinner.draw(gfx, screenWidth >> 1, (screenHeight >> 1) + 10);
                }
            } else {
                Graphics gfx = target;
                // The demo clock advances only once it has been started (demoElapsed non-zero) and
                // not in state 101.
                if (demoTimerActive && (screenState != 101) && (demoElapsed != 0L)) {
                    demoElapsed = (System.currentTimeMillis() - demoStartTime);
                }
                if (screenState >= 100) {
                    if (useDoubleBuffer && (currentLevel == -1)) {
                        fillScreen(gfx, 0);
                    }
                    if (screenState == 102) {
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
                        textRenderer.drawString(gx, labels[0 + bagTab], screenWidth / 2, 41, 3);
                        if (bagTab > 0) {
                            textRenderer.drawString(gx, "<-", 0, 41, 6);
                        }
                        // The arrows appear only when there is a neighbouring tab in that
                        // direction.
                        if (bagTab < (bagTabCount - 1)) {
                            textRenderer.drawString(gx, "->", screenWidth, 41, 10);
                        }
                        if (bagTab == 0) {
                            int listY = 63;
                            Graphics listGfx = gx;
                            if (bagItems.length > 0) {
                                if (listScroll > 0) {
                                    listArrow.draw(listGfx, screenWidth / 2, 63);
                                }
                                // The lower marker shows only when rows remain below the visible
                                // window.
                                if ((listScroll + visibleRows) < bagItems.length) {
                                    listArrow.drawTransformed(listGfx, screenWidth / 2, 189, 3);
                                }
                                listY += 10;
                                String ellipsis = "...";
                                int rowIndex;
                                for (int row = 0; (row < visibleRows) && ((rowIndex = row + listScroll) < bagItems.length); row++) {
                                    if ((row % 2) == 0) {
                                        listGfx.setColor(6378041);
                                        listGfx.fillRect(0, listY + 1, screenWidth, textRenderer.getLineHeight());
                                    }
                                    int selOffset = 0;
                                    if (rowIndex == selectedRow) {
                                        fillColorRect(listGfx, -1442840576, 0, listY + 1, screenWidth, textRenderer.getLineHeight());
                                        // The selected row slides left by rowTextWidth >> 10
                                        // pixels. For example, 2048 shifts it by 2.
                                        selOffset = rowTextWidth >> 10;
                                    }
                                    int rowCount;
                                    String rowText;
                                    // Column 1 is a string id and column 2 a count. The count is
                                    // shown as " (n)" unless it is 1.
                                    if ((rowCount = bagItems[rowIndex][2]) == 1) {
                                        rowText = readString(bagItems[rowIndex][1]);
                                    } else {
                                        rowText = readString(bagItems[rowIndex][1]) + " (" + rowCount + ")";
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
                        } else if (bagTab == 1) {
                            drawQuestList(gx, 63);
                        } else if (bagTab == 3) {
                            drawHelpList(gx, 63);
                        } else if (bagTab == 2) {
                            drawCatalogue(gx, 63);
                        }
                        if (textWindow != null) {
                            textWindow.render(gx, 0, 0);
                        }
                    } else if (screenState != 108) {
                        if (screenState == 109) {
                            paint(gfx);
                            Graphics gx = gfx;
                            if (endingBackground != null) {
                                endingBackground.draw(gx, 0, 0);
                            }
                            if (endingAnim != null) {
                                endingAnim.draw(gx, 0, 320);
                            }
                            if (endingLogo != null) {
                                endingLogo.draw(gx, screenWidth >> 1, 12, 17, 0);
                            }
                            if (fadeActive) {
                                paintFade(gfx);
                            }
                            if (speechBubble != null) {
                                speechBubble.render(gfx, getScrollX(), getScrollY());
                                gfx.setColor(16711680);
                            }
                            if (textWindow != null) {
                                textWindow.render(gfx, 0, 0);
                            }
                        } else {
                            paint(gfx);
                            if (screenState == 104) {
                                paintDialog(gfx);
                                setSoftLabels(32);
                            }
                        }
                    }
                } else {
                    switch (screenState) {
                        case 2:
                        case 3:
                        case 5:
                            resetClip(gfx);
                            fillScreen(gfx, 0);
                            gfx.setColor(16777215);
                            gfx.drawString("...", centerX, screenHeight / 2, 17);
                            break;
                        case 9:
                        case 10:
                        case 11:
                            dirty = true;
                            if (displaySprite != null) {
                                displaySprite.draw(gfx, logoX, logoY);
                            }
                            break;
                        case 12:
                            dirty = true;
                            logoImage.draw(gfx, logoBaseX, logoBaseY);
                            break;
                        case 13:
                            {
                                dirty = true;
                                gfx.setColor(0);
                                logoImage.draw(gfx, logoBaseX, logoBaseY);
                                // Each step divides with truncation, in this order. For example, a
                                // height of 100 and progress 750 give 300000/1000/10/3 + 1 = 11
                                // lines in each of the 10 bands.
                                int lines = (((logoImage.getHeight() * logoTimer) << 2) / 1000 / 10 / 3) + 1;
                                for (int col = 0; col < 10; col++) {
                                    int width = logoImage.getWidth();
                                    int rowY = logoY + ((logoImage.getHeight() * col) / 10);
                                    for (int line = 0; line < lines; line++) {
                                        gfx.drawLine(logoX, rowY + line, logoX + width, rowY + line);
                                    }
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    if (currentSpriteSheet != null) {
                        currentSpriteSheet.draw(gfx, 0, 0);
                    }
                    // The dialog overlay is drawn for every low state except 29.
                    if ((screenState < 100) && (screenState != 29)) {
                        paintDialog(gfx);
                    }
                    if (currentLayout != null) {
                        handleMenu(0, 2, new Object[]{gfx}, currentLayout);
                    }
                }
                Graphics hudGfx = target;
                if (labelWidth > 0) {
                    resetClip(hudGfx);
                    // The softkey image holds four equal tiles side by side. The index picks the
                    // tile, -1 hides that side, and mirrorKeys swaps the sides.
                    int tile = loadingBar.getWidth() / 4;
                    int leftIdx;
                    if ((leftIdx = mirrorKeys ? rightKeyTile : leftKeyTile) != -1) {
                        loadingBar.drawRegion(hudGfx, tile * leftIdx, tile, labelWidth, 0, screenHeight - labelWidth);
                    }
                    int rightIdx;
                    if ((rightIdx = mirrorKeys ? leftKeyTile : rightKeyTile) != -1) {
                        loadingBar.drawRegion(hudGfx, tile * rightIdx, tile, labelWidth, screenWidth - tile, screenHeight - labelWidth);
                    }
                }
            }
            // After a pause, the frame is blanked instead of being presented from the back buffer.
            if (blankNextFrame) {
                resetClip(target);
                fillScreen(target, 0);
            } else if (useDoubleBuffer && (backBuffer != null)) {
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
                loadingPaused = true;
            }
            // State 103 is preserved as the return state. Other states from 100 up, except 109, go
            // through 101.
            if ((screenState >= 100) && (screenState != 109)) {
                pauseMenuPending = true;
                if (screenState == 103) {
                    pauseReturnState = 103;
                    runInState(103);
                } else {
                    pauseReturnState = -1;
                    runInState(101);
                }
                requestedState = 31;
                runStateMachine(31);
            }
            removeInputFlag(-1);
            dirty = true;
            dialogShown = true;
        }
        // This is set even when already paused, so every call blanks the next frame.
        blankNextFrame = true;
    }

    protected static void resume() {
        dialogShown = true;
        if (paused) {
            paused = false;
            loadingPaused = false;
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
        skipIdleCheck = true;
        leftKeyCode = (activeInputs = 0);
        if (loadingSpinner != null) {
            loadingSpinner.update(150);
        }
        loadingScreenCount++;
        // The panel is painted synchronously once, then the flag is cleared, so only this single
        // frame shows it.
        loadingScreenVisible = true;
        repaintNow();
        loadingScreenVisible = false;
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
        // Sound plays only while audioOn is set. An id of 0 means no sound.
        if (!audioOn || (id == 0)) {
            return;
        }
        if (!audioOn || (id == 0)) {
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
        // Vibration is gated by the vibrationOn setting.
        if (!vibrationOn) {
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


    /**
	 * The count is a signed short, so an array can hold at most 32767 entries, and a negative
	 * count throws.
	 */
    public static short[] readShortArray(DataInputStream is) throws IOException {
		short[] arr = new short[is.readShort()];
		for (int i = 0; i < arr.length; i++) {
			arr[i] = is.readShort();
		}
		return arr;
	}

    public static short[][] readShortArray2D(DataInputStream is) throws IOException {
		short[][] arr = new short[is.readShort()][];
		for (int i = 0; i < arr.length; i++) {
			arr[i] = readShortArray(is);
		}
		return arr;
	}

    public static int[] readIntArray2(DataInputStream is) throws IOException {
		int[] arr = new int[is.readShort()];
		for (int i = 0; i < arr.length; i++) {
			arr[i] = is.readInt();
		}
		return arr;
	}

    /**
	 * Writes big-endian, the order readShort expects.
	 */
    private static short writeShort(byte[] buf, int pos, short val) {
		buf[pos] = (byte) (val >> 8);
		buf[pos + 1] = (byte) val;
		return val;
	}

    /**
	 * Ids with these type bits and no bits in 16711680 are composites. The base bytes are copied
	 * and the top resource is overlaid from offset 41, so the base array is left unchanged. The
	 * top resource must fit within base.length - 41.
	 */
    public static byte[] getSpriteBytes(int id) {
		if ((id & 520093696) == 100663296) {
			int index = id & 32767;
			if ((id & 16711680) == 0) {
				int baseId = aliasTargets[index];
				int topId = aliasTargets[index + 2];
				byte[] base = getSpriteBytes(baseId);
				byte[] top = loadResource(topId);
				if (top == null) {
					return base;
				}
				byte[] data = new byte[base.length];
				System.arraycopy(base, 0, data, 0, base.length);
				System.arraycopy(top, 0, data, 41, top.length);
				return data;
			}
		}
		return loadResource(id);
	}

    /**
	 * The output is scaled so that unit length is about 1024. For example, (3200, 0) gives dest[0]
	 * near 1024. Each component must stay below 2^21 in magnitude, or the shift by 10 overflows.
	 */
    public static final void normalizeVector(int[] dest, int[] src) {
		int len = vectorLength(src);
		if (len != 0) {
			dest[0] = (src[0] << 10) / len;
			dest[1] = (src[1] << 10) / len;
		} else {
			dest[0] = dest[1] = 0;
		}
	}

    /**
	 * Returns a length in the same units as the input. Each component is shifted right by 5 before
	 * squaring so the squares fit in an int, and the result is shifted left by 5 at the end. For
	 * example, (3200, 0) becomes 100 and n = 10000.
	 */
    private static int vectorLength(int[] v) {
		int x = v[0] >> 5;
		int y = v[1] >> 5;
		int n = x * x + y * y;
		int result;
		// A negative n means the sum of squares overflowed, so the length is clamped to 65535
		// before the final shift.
		if (n < 0) {
			result = 65535;
		} else {
			boolean exact = false;
			boolean oneStep = false;
			if (sqrtTable == null) {
				initSqrtTable();
			}
			// Each range of n indexes the 256-entry table with a shift that brings n into 0..255,
			// then scales the entry back up. Only n below 65536 counts as exact enough to skip
			// Newton refinement.
			if (n >= 65536) {
				if (n >= 16777216) {
					if (n >= 268435456) {
						if (n >= 1073741824) {
							result = unsignedByte(sqrtTable[n >> 24]) << 8;
						} else {
							result = unsignedByte(sqrtTable[n >> 22]) << 7;
						}
					} else if (n >= 67108864) {
						result = unsignedByte(sqrtTable[n >> 20]) << 6;
					} else {
						result = unsignedByte(sqrtTable[n >> 18]) << 5;
					}
				} else {
					if (n >= 1048576) {
						if (n >= 4194304) {
							result = unsignedByte(sqrtTable[n >> 16]) << 4;
						} else {
							result = unsignedByte(sqrtTable[n >> 14]) << 3;
						}
					} else if (n >= 262144) {
						result = unsignedByte(sqrtTable[n >> 12]) << 2;
					} else {
						result = unsignedByte(sqrtTable[n >> 10]) << 1;
					}
					oneStep = true;
				}
			} else {
				if (n < 256) {
					return (unsignedByte(sqrtTable[n]) >> 4) << 5;
				}
				if (n >= 4096) {
					if (n >= 16384) {
						result = unsignedByte(sqrtTable[n >> 8]) + 1;
					} else {
						result = (unsignedByte(sqrtTable[n >> 6]) >> 1) + 1;
					}
				} else if (n >= 1024) {
					result = (unsignedByte(sqrtTable[n >> 4]) >> 2) + 1;
				} else {
					result = (unsignedByte(sqrtTable[n >> 2]) >> 3) + 1;
				}
				exact = true;
			}
			// refine the table estimate with Newton steps for large values
			if (!exact) {
				if (oneStep) {
					result = (result + 1 + n / result) >> 1;
				} else {
					int estimate = (result + 1 + n / result) >> 1;
					result = (estimate + 1 + n / estimate) >> 1;
				}
			}
			// Newton steps can overshoot by one, so this keeps result * result no greater than n.
			if (result * result > n) {
				result--;
			}
		}
		return result << 5;
	}

    private static void initSqrtTable() {
		sqrtTable = new byte[] { 0, 16, 22, 27, 32, 35, 39, 42, 45, 48, 50, 53, 55, 57, 59, 61, 64, 65, 67, 69, 71, 73,
				75, 76, 78, 80, 81, 83, 84, 86, 87, 89, 90, 91, 93, 94, 96, 97, 98, 99, 101, 102, 103, 104, 106, 107,
				108, 109, 110, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125, 126, -128, -128,
				-127, -126, -125, -124, -123, -122, -121, -120, -119, -118, -117, -116, -115, -114, -113, -112, -112,
				-111, -110, -109, -108, -107, -106, -106, -105, -104, -103, -102, -101, -101, -100, -99, -98, -97, -96,
				-96, -95, -94, -93, -93, -92, -91, -90, -89, -89, -88, -87, -86, -86, -85, -84, -83, -83, -82, -81,
				-80, -80, -79, -78, -78, -77, -76, -75, -75, -74, -73, -73, -72, -71, -71, -70, -69, -69, -68, -67,
				-67, -66, -65, -64, -64, -63, -63, -62, -61, -61, -60, -59, -59, -58, -57, -57, -56, -55, -55, -54,
				-53, -53, -52, -52, -51, -50, -50, -49, -48, -48, -47, -47, -46, -45, -45, -44, -44, -43, -42, -42,
				-41, -41, -40, -39, -39, -38, -38, -37, -37, -36, -35, -35, -34, -34, -33, -32, -32, -31, -31, -30,
				-30, -29, -29, -28, -27, -27, -26, -26, -25, -25, -24, -24, -23, -22, -22, -21, -21, -20, -20, -19,
				-19, -18, -18, -17, -16, -16, -15, -15, -14, -14, -13, -13, -12, -12, -11, -11, -10, -10, -9, -9, -8,
				-8, -7, -7, -6, -6, -5, -5, -4, -4, -3, -3, -2, -2, -1 };
	}

    /**
	 * Takes an angle in degrees and returns a value in -1024..1024. The angle is folded into 0..90
	 * by symmetry. For example, -200 is negated to 200, mirrored to 160, then to 20, and the two
	 * sign flips cancel.
	 */
    private static int sinFixed(int deg) {
		boolean lowerHalf = false;
		boolean negated = false;
		if (deg < 0) {
			negated = true;
			deg = -deg;
		}
		while (deg >= 360) {
			deg -= 360;
		}
		if (deg > 180) {
			lowerHalf = true;
			deg = 360 - deg;
		}
		if (deg > 90 && deg <= 180) {
			deg = 180 - deg;
		}
		// An angle of exactly 90 uses the full 256 directly because the table holds only 0..89.
		int v = 256;
		if ((deg = deg * 90 / 90) < 90) {
			if (sinTable == null) {
				sinTable = new byte[] { 0, 4, 8, 13, 17, 22, 26, 31, 35, 40, 44, 48, 53, 57, 61, 66, 70, 74, 79, 83, 87,
						91, 95, 100, 104, 108, 112, 116, 120, 124, -128, -125, -121, -117, -113, -110, -106, -102, -99,
						-95, -92, -89, -85, -82, -79, -75, -72, -69, -66, -63, -60, -58, -55, -52, -49, -47, -44, -42,
						-39, -37, -35, -33, -30, -28, -26, -24, -23, -21, -19, -18, -16, -14, -13, -12, -10, -9, -8, -7,
						-6, -5, -4, -4, -3, -2, -2, -1, -1, -1, -1, -1, -1 };
			}
			v = unsignedByte(sinTable[deg]);
		}
		if (lowerHalf) {
			v = -v;
		}
		if (negated) {
			v = -v;
		}
		// The shift by 2 scales the table's 0..256 up to 0..1024.
		return v << 2;
	}

    /**
	 * Maps a stored byte to 0..255.
	 */
    private static int unsignedByte(byte b) {
		int value = b;
		if (b < 0) {
			value += 256;
		}
		return value;
	}

    /**
	 * Both ends are inclusive, and max must be at least min. For example, with 0..3 the divisor is
	 * 536870912, so the quotient is 0..3.
	 */
    public static int randomRange(int min, int max) {
		return min + Math.abs(random.nextInt()) / ((Integer.MAX_VALUE / (max - min + 1)) + 1);
	}

    /**
	 * arr must be sorted ascending. Passing a negative max searches through the last element.
	 * Returns the index of key, or -1.
	 */
    public static int binarySearch(int[] arr, int key, int min, int max) {
		if (max < 0) {
			max = arr.length - 1;
		}
		int low = min;
		while (low <= max) {
			int i = (low + max) >> 1;
			int j = arr[i];
			if (j == key) {
				return i;
			}
			if (key < j) {
				max = i - 1;
			} else {
				if (key > j) {
					low = i + 1;
				}
			}
		}
		return -1;
	}

    /**
	 * Elements are ordered by (value & mask) but swapped whole, so unmasked bits move with their
	 * key. The first element is the pivot, and ties go to its left. Recursion handles the left
	 * part while the loop continues on the right part.
	 */
    private static void quickSort(int[] arr, int left, int right, int mask) {
		while (right - left >= 1) {
			int start = left;
			int end = right;
			int pivot = arr[left] & mask;
			while (end > start) {
				for (; (arr[start] & mask) <= pivot && start <= right && end > start; start++) {
				}
				for (; (arr[end] & mask) > pivot && end >= left && end >= start; end--) {
				}
				if (end > start) {
					int swap = arr[start];
					arr[start] = arr[end];
					arr[end] = swap;
				}
			}
			int swap = arr[left];
			arr[left] = arr[end];
			arr[end] = swap;
			quickSort(arr, left, end - 1, mask);
			left = end + 1;
		}
	}

    private static String recordStoreName(int slot) {
		return "stranded2_" + String.valueOf(slot);
	}

    /**
	 * A store that is missing or empty both report false.
	 */
    private static boolean hasRecordStore(int slot) {
		int count = 0;
		RecordStore store = null;
		boolean found = false;
		try {
			store = RecordStore.openRecordStore(recordStoreName(slot), false);
			count = store.getNumRecords();
		} catch (Exception ignored) {
		}

		closeStore(store);

		if (count != 0) {
			found = true;
		}
		return found;
	}

    private static byte[] readRecordStore(int slot, int recId) {
		RecordStore rs = null;
		byte[] ret = null;
		try {
			rs = RecordStore.openRecordStore(recordStoreName(slot), false);
			ret = rs.getRecord(1);
		} catch (Exception ignored) {
		}

		closeStore(rs);
		return ret;
	}

    /**
	 * Opens the store, creating it if needed, and writes record 1. A newly created store has no
	 * record 1, so setRecord throws and addRecord creates the first record instead. Any other
	 * failure returns false.
	 */
    private static boolean writeRecordStore(int slot, int recId, byte[] data) {
		RecordStore rs = null;
		boolean ret = false;
		String recordStoreName = recordStoreName(slot);
		try {
			try {
				try {
					rs = RecordStore.openRecordStore(recordStoreName, false);
				} catch (Exception e) {
					closeStore(null);
					rs = RecordStore.openRecordStore(recordStoreName, true);
				}
				rs.setRecord(1, data, 0, data.length);
				ret = true;
			} catch (InvalidRecordIDException e) {
				// a new store has no first record yet
				rs.addRecord(data, 0, data.length);
				ret = true;
			}
		} catch (Exception ignored) {
		}

		closeStore(rs);
		return ret;
	}

    private static void closeStore(RecordStore rs) {
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception ignored) {
			}
		}
	}

    /**
	 * Placeholders are %0s, %1s and so on, indexed by position in args.
	 */
    public static String formatString(String s, String[] args) {
		for (int i = 0; i < args.length; i++) {
			s = replaceAll(s, "%" + i + "s", args[i]);
		}

		return replaceAll(s, "%s", "s");
	}

    /**
	 * val must not contain key, because each search restarts from the beginning of s. A null val
	 * is treated as "".
	 */
    private static String replaceAll(String s, String key, String val) {
		if (val == null) {
			val = "";
		}

		int index;
		while ((index = s.indexOf(key)) != -1) {
			s = s.substring(0, index) + val + s.substring(index + key.length());
		}

		return s;
	}

    /**
	 * Accepts "true" in any case, or exactly "1". null gives false.
	 */
    private static boolean parseBoolean(String s) {
		if (s != null && ("true".equals(s.toLowerCase()) || "1".equals(s))) {
			return true;
		}
		return false;
	}

    /**
	 * A reload of 0 makes this a one-shot timer.
	 */
    private static void setTimer(int id, int time) {
		timerReloads[id] = 0;
		timerValues[id] = time;
		timerActive[id] = true;
	}

    /**
	 * Timer 1 repeats every 250.
	 */
    private static void startRepeatTimer() {
		setTimer(1, 250);
		timerReloads[1] = 250;
	}

    /**
	 * Returns true on the tick the timer expires. A repeating timer adds its reload so the
	 * overshoot carries over. A large dt still fires only once.
	 */
    private static boolean tickTimer(int id, int dt) {
		boolean expired = false;
		if (timerActive[id]) {
			timerValues[id] -= dt;
			if (timerValues[id] <= 0) {
				if (timerReloads[id] > 0) {
					timerValues[id] += timerReloads[id];
				} else {
					timerActive[id] = false;
				}
				expired = true;
			}
		}
		return expired;
	}

    private static void fillScreen(Graphics g, int col) {
		g.setColor(col);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

    /**
	 * Every pushClip needs a matching popClip. Popping an empty stack throws.
	 */
    public static void pushClip(Graphics g) {
		clipStack.push(new int[] { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() });
	}

    public static void popClip(Graphics g) {
		int[] clip = (int[]) clipStack.pop();
		g.setClip(clip[0], clip[1], clip[2], clip[3]);
	}

    private static void resetClip(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
	}

    public static void onKeyEvent(int key, boolean isPressed) {
		int flag = keyToFlag(key);
		if (isPressed) {
			int okSide = 1;
			int backSide = -1;
			if (mirrorKeys) {
				okSide = -1;
				backSide = 1;
			}
			boolean softKey = false;
			int side = 0;
			// Soft keys match their code under either sign. A soft-key press sets no input flags
			// at all.
			if (key == okKeyCode || key == -okKeyCode) {
				softKey = true;
				side = okSide;
			} else if (key == backKeyCode || key == -backKeyCode) {
				softKey = true;
				side = backSide;
			}

			if (softKey) {
				Command command = leftCommand;
				char[] label = leftLabelChars;
				if (side == -1) {
					command = rightCommand;
					label = rightLabelChars;
				}
				// a soft key without a label does nothing
				if (label != emptyLabel) {
					handleCommandPriority(command);
				}
				return;
			}
			if (key == fireKeyCode) {
				addInputFlag(10485760);
				return;
			}
			// These two bits are only queued and never held in activeInputs.
			if (flag != 4194304 && flag != 2097152) {
				activeInputs |= flag;
			}
			addInputFlag(flag);
			return;
		}
		// A release clears held bits only. Bits already queued for the frame stay queued.
		removeInputFlag(flag);
	}

    private static int keyToFlag(int keyCode) {
		switch (keyCode) {
		case Canvas.KEY_STAR:
			return 512;
		case '#':
			return 1024;
		case Canvas.KEY_NUM0:
			return 1048576;
		case Canvas.KEY_NUM1:
			return 524288;
		// Some digits combine several bits. For example, 262400 is 262144|256, so 2 also sets the
		// 256 bit that UP sets. In the same way, 4 carries 64, 6 carries 32, 8 carries 128, and 5
		// carries FIRE's 16777216|16.
		case Canvas.KEY_NUM2:
			return 262400;
		case Canvas.KEY_NUM3:
			return 131072;
		case Canvas.KEY_NUM4:
			return 65600;
		case Canvas.KEY_NUM5:
			return 16810000;
		case Canvas.KEY_NUM6:
			return 16416;
		case Canvas.KEY_NUM7:
			return 8192;
		case Canvas.KEY_NUM8:
			return 4224;
		case Canvas.KEY_NUM9:
			return 2048;
		}
		int i = 0;
		try {
			// If getGameAction throws, i stays 0 and the key maps to the default flag.
			i = canvas.getGameAction(keyCode);
		} catch (Exception e) {
		}

		switch (i) {
		case Canvas.UP:
			return 256;
		case Canvas.LEFT:
			return 64;
		case Canvas.RIGHT:
			return 32;
		case Canvas.DOWN:
			return 128;
		case Canvas.FIRE:
			return 16777232;
		case Canvas.GAME_A:
			return 8;
		case Canvas.GAME_B:
			return 4;
		case Canvas.GAME_C:
			return 2;
		case Canvas.GAME_D:
			return 1;
		default:
			return 33554432;
		}
	}

    /**
	 * All bits of flag must be held, so multi-bit flags need every bit.
	 */
    public static boolean isInputActive(int flag) {
		if ((activeInputs & flag) == flag) {
			return true;
		}
		return false;
	}

    private static boolean isInputPending(int flag) {
		if ((leftKeyCode & flag) == flag) {
			return true;
		}
		return false;
	}

    private static void addInputFlag(int flag) {
		rightKeyCode |= flag;
	}

    private static void removeInputFlag(int flag) {
		activeInputs &= ~flag;
	}

    public static void handleCommandPriority(Command c) {
		if (c != null) {
			int type = c.getPriority();
			if (type == leftSoftkeyType) {
				addInputFlag(20971520);
			} else {
				if (type == cancelPriority) {
					addInputFlag(10485760);
				}
			}
		}
	}

    private static void setSoftLabels(int flags) {
		// Exactly one of bits 1, 4 or 16 picks a left label. Any other combination leaves the left
		// side empty.
		switch (flags & 21) {
		case 1:
			leftLabelChars = okChars;
			leftKeyTile = 0;
			break;
		case 4:
			leftLabelChars = changeChars;
			leftKeyTile = 0;
			break;
		case 16:
			leftLabelChars = bagChars;
			leftKeyTile = 3;
			break;
		default:
			leftLabelChars = emptyLabel;
			leftKeyTile = -1;
			break;
		}
		switch (flags & 10) {
		case 2:
			rightLabelChars = backChars;
			rightKeyTile = 1;
			break;
		case 8:
			rightLabelChars = pauseChars;
			rightKeyTile = 2;
			break;
		default:
			rightLabelChars = emptyLabel;
			rightKeyTile = -1;
			break;
		}
		// Bit 32 overrides both sides with a blank label that is still pressable.
		if ((flags & 32) == 32) {
			leftLabelChars = rightLabelChars = " ".toCharArray();
			leftKeyTile = rightKeyTile = -1;
		}
		labelWidth = loadingBar.getWidth();
	}

    private static void updateTileSprites(int dt) {
		// Rows may be null, but entries within a row may not.
		for (int i = 0; i < tileSprites.length; i++) {
			if (tileSprites[i] == null) {
				continue;
			}
			for (int j = 0; j < tileSprites[i].length; j++) {
				tileSprites[i][j].update(dt);
			}
		}
	}

    private static void initTileSprites() {
		if (tileSprites == null) {
			tileSprites = new Sprite[2][];
		}

		// The sprite is rebuilt only when id 126 is not already active. Any previous sprite is
		// deactivated before 126 is activated.
		if (tileSetSprite == null || tileSetSprite.id != 126) {
			if (tileSetSprite != null) {
				tileSprites[0] = null;
				unloadGroup(tileSetSprite.id, 0);
				tileSetSprite = null;
			}

			loadGroup(126, 0);
			tileSetSprite = new Sprite(126, 0);
			showLoadingScreen();

			int count = clipCounts[126];
			tileSprites[0] = new Sprite[count];
			for (int i = 0; i < count; i++) {
				tileSprites[0][i] = new Sprite(126, 0);
				tileSprites[0][i].setAnim(i, true);
			}
			showLoadingScreen();
		}
	}

    /**
	 * actors needs at least as many slots as there are on-screen items. The tail is nulled
	 * so entries from earlier frames do not remain, and only the first n are sorted.
	 */
    private static void collectVisibleActors(ActorList list) {
		int n = 0;
		for (int i = 0; i < list.count; i++) {
			MapObject actor = list.items[i];
			if (actor != null && actor.isOnScreen()) {
				actors[n++] = actor;
			}
		}

		for (int i = n; i < actors.length; i++) {
			actors[i] = null;
		}

		if (n > 0) {
			sortEntities(actors, 0, n - 1, n);
		}
	}


    // Quicksort of entities[low..high]; end bounds the forward scan.
    private static final void sortEntities( MapObject[] entities, int low, int high, int end ) {
		while ( true ) {
			int left = low;
			int right = high + 1;
			MapObject pivot = entities[low];
			while ( true ) {
				// The end bound stops the scan when the pivot is the largest element; the backward
				// scan stops at the pivot itself.
				if ( ++left < end && entities[left].compareDepth( pivot ) < 0 ) {
					continue;
				}
				do {
					right--;
				} while ( entities[right].compareDepth( pivot ) > 0 );
				if ( left < right ) {
					MapObject swap = entities[left];
					entities[left] = entities[right];
					entities[right] = swap;
				}
				if ( left > right ) {
					MapObject swap = entities[low];
					entities[low] = entities[right];
					entities[right] = swap;
					if ( low < right ) {
						sortEntities( entities, low, right, end );
					}
					// The right part is handled by looping instead of recursing.
					if ( left < high ) {
						low = left;
						break;
					}
					return;
				}
			}
		}
	}

    private static boolean isVisibleActor( MapObject entity ) {
		for ( int i = 0; i < actors.length; i++ ) {
			MapObject current = actors[i];
			// the list ends at the first empty slot
			if ( current == null ) {
				return false;
			}
			if ( current == entity ) {
				return true;
			}
		}
		return false;
	}

    /**
	 * Needs bitValues to have at least values.length entries.
	 */
    private static int toBitMask( boolean[] values ) {
		int length = values.length;
		int mask = 0;
		for ( int i = 0; i < length; i++ ) {
			int bit = bitValues[i];
			if ( values[i] ) {
				mask |= bit;
			}
		}
		return mask;
	}

    /**
	 * Returns 2^bits - 1, e.g. 3 gives 7; 0 gives 0, and 32 shifts the bit out so the result is -1
	 * with every bit set.
	 */
    private static int lowBitsMask( int bits ) {
		int count = bits;
		int mask = 1;
		for ( int i = 0; i < count; i++ ) {
			mask <<= 1;
		}
		return mask - 1;
	}

    private static Object[] handleMenu( int id, int action, Object[] args, Object[] state ) {
		switch ( action ) {
			case 0: {
				int size = 2 + sectionSizes[0];
				Object[] menuState = new Object[size];
				System.arraycopy( args, 0, menuState, 0, 2 );
				menuState[5] = args[2];
				int[] params = ( int[] ) menuState[1];
				String[] labels;
				String[] titles;
				if ( params[2] < 0 ) {
					labels = ( String[] ) buildMenuLabels( 0, 0, menuState );
					titles = ( String[] ) buildMenuLabels( 0, 1, menuState );
				} else {
					labels = null;
					titles = null;
				}
				menuState[3] = labels;
				menuState[4] = titles;
				int visibleMask = params[1];
				String title = titles == null ? null : titles[0];
				String subtitle = titles == null ? null : titles[1];
				initDialog( 1 );
				// An int mask covers only the first 32 labels; without labels the menu is empty.
				int limit = labels == null ? 0 : Math.min( labels.length, 32 );
				// count the labels whose bit is set in the visibility mask
				int visibleCount = 0;
				for ( int i = 0; i < limit; i++ ) {
					int bit = bitValues[i];
					if ( ( visibleMask & bit ) == bit ) {
						visibleCount++;
					}
				}
				Object[] items = new Object[visibleCount];
				int[] itemIds = new int[visibleCount];
				int next = 0;
				for ( int i = 0; i < limit; i++ ) {
					int bit = bitValues[i];
					if ( ( visibleMask & bit ) == bit ) {
						items[next] = labels[i];
						itemIds[next++] = i;
					}
				}
				messageLines = items;
				validIds = itemIds;
				selectedLine = 0;
				setDialogText( title, subtitle );
				layoutDialog();
				int selected;
				// Falls to validIds.length when the stored id params[3] is not
				// among the visible items.
				for ( selected = 0; selected < validIds.length && params[3] != validIds[selected]; selected++ ) {
				}
				scrollToLine( selected );
				state = menuState;
				break;
			}
			case 1: {
				state[2] = args[0];
				int[] bounds = ( int[] ) state[2];
				setDialogBounds( bounds[0], bounds[1], bounds[2], bounds[3], bounds[4] );
				break;
			}
			case 2:
				paintDialog( ( Graphics ) args[0] );
				break;
			case 3:
				( ( int[] ) state[1] )[3] = validIds[selectedLine];
				break;
			default:
				break;
		}
		return state;
	}

    private static void selectByName( String name ) {
		currentArchiveIndex = 0;

		if ( !"multi".equals( name ) ) {
			for ( int i = 0; i < archiveNames.length; i++ ) {
				if ( archiveNames[i].equals( name ) ) {
					currentArchiveIndex = i;
					break;
				}
			}
		}

		else {
			// "multi" maps to -1; an unknown name falls back to archive 0.
			currentArchiveIndex = -1;
		}


		// Cached data may hold entries of the previous archive under 0xFF ids, so the whole cache
		// is dropped.
		byteCache.clear();
	}

    static byte[] loadResource( int uid ) {
		if ( ( uid & 0x1F000000 ) == 0x6000000 ) {
			uid = aliasTargets[uid & 0x7FFF];
		}
		byte[] data = null;
		Integer key = new Integer( uid );

		Object cached = byteCache.get( key );
		if ( cached instanceof byte[] )
			data = ( byte[] ) cached;

		if ( data == null ) {
			DataInputStream stream = openResource( uid );
			if ( stream != null ) {
				try {
					// A filled entryBytes means the archive entry was already read whole;
					// cachedLength >= 0 means a cached array of known size.
					if ( entryBytes != null ) {
						data = entryBytes;
						stream.close();
					}

					else if ( cachedLength >= 0 ) {

						data = readBytes( stream, cachedLength );
					}

					else {
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						int bytesRead;
						while ( ( bytesRead = stream.read( copyBuffer ) ) != -1 ) {
							out.write( copyBuffer, 0, bytesRead );
						}
						data = out.toByteArray();
						out.close();
						stream.close();
					}
					if ( data != null )
						byteCache.put( key, data );
				} catch ( IOException e ) {
				}
			}
		}

		if ( discardCache ) {
			byteCache.remove( key );
		}
		return data;
	}

    public static DataInputStream openResource( int uid ) {
		DataInputStream result = null;
		try {
			if ( ( uid & 0x1F000000 ) == 0x6000000 ) {
				uid = aliasTargets[uid & 0x7FFF];
			}
			// Reset before any lookup: loadResource reads entryBytes and cachedLength
			// right after this call to choose how to drain the stream.
			cachedLength = -1;
			entryBytes = null;

			Integer key = new Integer( uid );
			byte[] data = null;

			// Ids of type 0x1000000 never read from the cache; the discardCache removal below
			// still applies.
			if ( ( uid & 0x1F000000 ) != 0x1000000 ) {
				data = ( byte[] ) byteCache.get( key );
			}
			if ( discardCache ) {
				byteCache.remove( key );
			}

			if ( data != null ) {
				cachedLength = data.length;
				result = new DataInputStream( new ByteArrayInputStream( data ) );
			}

			else if ( ( uid & 0x20000000 ) != 0 ) {
				// Bits 16 to 23 name the archive and the low 15 bits the entry; archive 0xFF means
				// the archive of the current name.
				int comp = ( uid >>> 16 ) & 0xFF;
				int cmd = uid & 0x7FFF;

				if ( comp == 0xFF )
					comp = languageArchiveIds[currentArchiveIndex] & 0x7FFF;

				if ( comp != openArchiveId ) {

					openArchive( comp );
				}

				int index = 0;
				for ( ; index < entryIds.length; index++ ) {

					if ( ( entryIds[index] & 0x7FFF ) == cmd )
						break;
				}

				int entryOffset = entryOffsets[index];
				int entryLength = entryOffsets[index + 1] - entryOffset;

				// the archive stream only reads forward, so reopen it to go back
				if ( entryOffset < archivePos )
					openArchive( comp );

				int skip = ( entryOffset - archivePos );
				if ( skip > 0 )
					readBytes( archiveStream, skip );

				// A zero-length entry becomes one zero byte, which readString turns into an empty
				// string.
				if ( entryLength == 0 ) {
					entryBytes = new byte[1];
				}

				else {

					entryBytes = readBytes( archiveStream, entryLength );
				}

				result = new DataInputStream( new ByteArrayInputStream( entryBytes ) );
				// Tracks the bytes consumed so the next read can skip forward or must reopen.
				archivePos += skip + entryLength;
			}

			else {
				String path = new StringBuffer().append( "/" ).append( Integer.toHexString( uid & 0x7FFF ) ).toString();
				InputStream stream = path.getClass().getResourceAsStream( path );
				if ( stream == null )
					return null;

				result = new DataInputStream( stream );
			}
		} catch ( IOException e ) {
			result = null;
		}
		return result;
	}

    public static void closeStream( DataInputStream in )
			throws IOException {
		in.close();
	}

    // Reads the header of an archive: its entry ids and the offsets of their data.
    private static void openArchive( int uid ) {
		try {
			if ( archiveStream != null ) {
				archiveStream.close();
			}
			openArchiveId = uid & 0x7FFF;
			archiveStream = openResource( openArchiveId );
			int header = archiveStream.readUnsignedShort();
			boolean sequentialIds = ( header & 0x8000 ) != 0;
			boolean wideOffsets = ( header & 0x4000 ) != 0;
			int count = archiveStream.readUnsignedShort();
			entryIds = new int[count];
			entryOffsets = new int[count + 1];
			// Header is two shorts (flags, count), then count offsets of two bytes each and a
			// closing four-byte end offset, so count 3 starts at 4 + 6 + 4 = 14; wide offsets and
			// per-entry ids each add two bytes per entry.
			archivePos = 4 + ( count << 1 ) + 4;
			if ( wideOffsets ) {
				archivePos += count << 1;
			}
			int firstId = 0;
			if ( sequentialIds ) {
				firstId = archiveStream.readUnsignedShort();
				archivePos += 2;
			}
			for ( int i = 0; i < count; i++ ) {
				if ( sequentialIds ) {
					entryIds[i] = firstId + i;
				} else {
					entryIds[i] = archiveStream.readUnsignedShort();
					archivePos += 2;
				}
				// Entry ids carry the archive number in bits 16 and up plus the 0x20000000 marker,
				// the same form openResource decodes.
				entryIds[i] |= openArchiveId << 16 | 0x20000000;
				entryOffsets[i] = wideOffsets ? archiveStream.readInt() : archiveStream.readUnsignedShort();
			}
			// The extra offset marks the end of the last entry, so each length is the next offset
			// minus this one.
			entryOffsets[count] = archiveStream.readInt();
		} catch ( IOException e ) {
		}
	}

    public static String readString( int uid ) {
		// With showDebugText on, entries of the current archive show their id instead of
		// their text.
		if ( showDebugText && ( uid & 0x20000000 ) != 0 && ( ( uid >> 16 ) & 0xFF ) == 0xFF )
			return String.valueOf( uid );

		if ( uid == 0 || uid == 0x7FFF ) {
			return null;
		}
		try {
			Integer key = new Integer( uid );
			Object cached = byteCache.get( key );
			if ( cached instanceof String )
				return ( String ) cached;

			byte[] data = ( byte[] ) cached;
			if ( data == null )
				data = loadResource( uid );


			// Strings replace the bytes in byteCache; loadResource accepts only byte[] entries, so
			// a cached String is read again from the archive there.
			String result = ( data.length == 1 && data[0] == 0 ) ? "" : new String( data, "UTF-8" );

			if ( discardCache ) {
				byteCache.remove( key );
			}

			else {
				byteCache.put( key, result );
			}
			return result;
		} catch ( Exception e ) {
			return null;
		}
	}

    private static int[] resolveIds( int uid ) {
		if ( ( uid & 0x1F000000 ) == 0x5000000 ) {
			try {
				DataInputStream in = openResource( uid );
				int[] result = readIntArray2( in );
				in.close();
				return ( result );
			} catch ( Exception e ) {
			}
		}

		if ( ( uid & 0x1F000000 ) == 0x8000000 ) {

			// The returned array is entryIds itself and is replaced by the next openArchive.
			openArchive( uid );

			return entryIds;
		}

		int[] result = new int[] { uid };
		return result;
	}

    private static byte[][] loadAll( int[] ids ) {
		byte[][] result = new byte[ids.length][];
		loadedCount = 0;
		while ( loadedCount < ids.length ) {
			// Polls every 100 ms while loading is paused; loadedCount stays readable as
			// progress.
			while ( loadingPaused ) {
				long delay = 100L;
				try {
					Thread.sleep( delay );
				} catch ( InterruptedException e ) {
				}
			}
			result[loadedCount] = loadResource( ids[loadedCount] );
			// Yields every fifth resource so other threads run during long loads.
			if ( loadedCount % 5 == 0 ) {
				Thread.yield();
			}
			loadedCount++;
		}
		return result;
	}

    private static void preload( int[] ids ) {
		// 0xFF7FFF covers the archive number (bits 16 to 23) and the entry number (low 15 bits) of
		// an archive id.
		quickSort( ids, 0, ids.length - 1, 16744447 );
		loadAll( ids );
	}

    private static void evict( int uid ) {
		byteCache.remove( new Integer( uid ) );
	}

    public static boolean hasLoadedSets() {
		if ( loadedSets != null ) {
			return true;
		}
		return false;
	}

    public static boolean isGroupLoaded( int set, int group ) {
		if ( loadedSets[set] ) {
			return groupLoaded[set][0];
		}
		return false;
	}

    public static void loadGroup( int set, int group ) {
		loadSet( set );
		if ( !groupLoaded[set][0] ) {
			groupLoaded[set][0] = true;
			// bit set of the resources still to load: size, count, then the bits
			byte[] pending = new byte[34];
			writeShort( pending, 0, ( short ) 236 );
			int[] ids = null;
			// Pass 0 gathers the missing resources and preloads them together; pass 1 hands each
			// layer its data.
			for ( int pass = 0; pass < 2; pass++ ) {
				for ( int index = 0; index < 403; index++ ) {
					if ( testBit( groupMasks[set][0], index ) ) {
						short slot = slotIndices[index];
						Sprite2 sprite = getPartImage( index, true );
						byte layer = slotFlags[index];
						// Each layer of a sprite owns bit layer + 24 of loadedLayers; layers
						// already loaded are skipped.
						if ( ( sprite.loadedLayers & 1 << layer + 24 ) == 0 ) {
							if ( pass == 0 ) {
								if ( sprite.imageData == null ) {
									int added = 0;
									int byteIndex = 4 + slot / 8;
									byte bits = pending[byteIndex];
									// Only a newly set bit raises the count, so slots shared by
									// several sprites are loaded once.
									if ( !testBit( pending, slot ) ) {
										pending[byteIndex] = ( byte ) ( bits | 1 << slot % 8 );
										added = 1;
									}
									writeShort( pending, 2, ( short ) ( readUnsignedShort2( pending ) + added ) );
								} else {
									sprite.setLayer( null, layer );
								}
							} else {
								sprite.setLayer( loadResource( resourceIdFor( slot ) ), layer );
							}
						}
					}
				}
				if ( pass == 0 ) {
					ids = new int[readUnsignedShort2( pending )];
					int next = 0;
					for ( int slot = 0; slot < 236; slot++ ) {
						if ( testBit( pending, slot ) ) {
							ids[next++] = resourceIdFor( slot );
						}
					}
					preload( ids );
				} else {
					for ( int i = 0; i < ids.length; i++ ) {
						// Ids with bit 0x40000000 stay cached after the layers take their data;
						// all others are evicted.
						if ( ( ids[i] & 0x40000000 ) == 0 ) {
							evict( ids[i] );
						}
					}
				}
			}
		}
	}

    private static void unloadGroup( int set, int group ) {
		if ( loadedSets[set] ) {
			boolean unloaded;
			if ( groupLoaded[set][0] ) {
				groupLoaded[set][0] = false;
				for ( int index = 0; index < 403; index++ ) {
					Sprite2 sprite = getPartImage( index, false );
					if ( sprite != null ) {
						// keep the sprite while any other loaded group still uses it
						boolean inUse = false;
						for ( int other = 0; other < 133 && !inUse; other++ ) {
							if ( loadedSets[other] ) {
								for ( int g = 0; g < groupCounts[other]; g++ ) {
									if ( groupLoaded[other][g] && testBit( groupMasks[other][g], index ) ) {
										inUse = true;
										break;
									}
								}
							}
						}
						if ( !inUse ) {
							byte layer = slotFlags[index];
							sprite.loadedLayers &= ~( 1 << layer + 24 );
							if ( !sprite.hasLoadedLayers() ) {
								sprite.imageData = null;
							}
							if ( !sprite.hasLoadedLayers() ) {
								setSprite( index, null );
							}
						}
					}
				}
				unloaded = true;
			} else {
				unloaded = false;
			}
			if ( unloaded ) {
				boolean anyLoaded = false;
				for ( int g = 0; g < groupCounts[set]; g++ ) {
					if ( groupLoaded[set][g] ) {
						anyLoaded = true;
						break;
					}
				}
				// Once no group of the set is loaded, the set's tables are released and loadSet
				// reads them again next time.
				if ( !anyLoaded && loadedSets[set] ) {
					loadedSets[set] = false;
					stringTable[set] = null;
					animationFrames[set] = null;
					animationTimings[set] = null;
					clipLengths[set] = null;
					clipData[set] = null;
					clipTimings[set] = null;
					groupLoaded[set] = null;
					groupMasks[set] = null;
				}
				return;
			}
		}
	}

    // Width in the high half, height in the low half; swapped when flag 4 is set.
    static int getSpriteSize( int index ) {
		Sprite2 sprite = getPartImage( index, false );
		int width;
		int height;
		if ( ( slotFlags[index] & 4 ) == 0 ) {
			width = sprite.getWidth();
			height = sprite.getHeight();
		} else {
			width = sprite.getHeight();
			height = sprite.getWidth();
		}
		// A 20 x 10 sprite gives 0x0014000A.
		return width << 16 | height;
	}

    private static void loadSet( int set ) {
		try {
			if ( !loadedSets[set] ) {
				loadedSets[set] = true;
				DataInputStream stream = openResource( set + 50332181 );
				// The set file is evicted at once so its bytes do not stay in the cache.
				evict( set + 50332181 );
				short animationCount = stream.readShort();
				entryCounts[set] = animationCount;
				stringTable[set] = new byte[animationCount];
				animationFrames[set] = new short[animationCount][];
				animationTimings[set] = new int[animationCount][];
				for ( int i = 0; i < animationCount; i++ ) {
					byte frameCount = stream.readByte();
					stringTable[set][i] = frameCount;
					animationFrames[set][i] = new short[frameCount];
					animationTimings[set][i] = new int[frameCount];
					for ( int j = 0; j < frameCount; j++ ) {
						animationFrames[set][i][j] = stream.readShort();
						// Two shorts packed into one int: the first in the high half, the second
						// unsigned in the low half.
						animationTimings[set][i][j] = stream.readShort() << 16 | 0xffff & stream.readShort();
					}
				}
				short clipCount = stream.readShort();
				clipCounts[set] = clipCount;
				clipLengths[set] = new short[clipCount];
				clipData[set] = new short[clipCount][];
				clipTimings[set] = new int[clipCount][];
				for ( int i = 0; i < clipCount; i++ ) {
					byte frameCount = stream.readByte();
					clipLengths[set][i] = ( short ) frameCount;
					clipData[set][i] = new short[frameCount];
					clipTimings[set][i] = new int[frameCount];
					for ( int j = 0; j < frameCount; j++ ) {
						clipData[set][i][j] = stream.readShort();
						// Stored clip timings are ten times the value read.
						clipTimings[set][i][j] = 10 * stream.readShort();
					}
				}
				byte groupCount = stream.readByte();
				groupCounts[set] = groupCount;
				groupLoaded[set] = new boolean[groupCount];
				groupMasks[set] = new byte[groupCount][];
				for ( int i = 0; i < groupCount; i++ ) {
					byte[][] masks = groupMasks[set];
					int bitCount = stream.readUnsignedShort();
					// Bytes 0-1 hold the bit count, then readFully fills a two-byte field and the
					// mask bits from offset 2; 10 bits read 2 + 2 = 4 bytes into offsets 2 to 5.
					byte[] mask = new byte[bitCount + 4];
					writeShort( mask, 0, ( short ) bitCount );
					stream.readFully( mask, 2, 2 + ( bitCount + 7 ) / 8 );
					masks[i] = mask;
				}
				stream.close();
			}
			return;
		} catch ( Exception e ) {
			return;
		}
	}

    private static void setSprite( int index, Sprite2 sprite ) {
		slots[slotIndices[index]] = sprite;
	}

    static Sprite2 getPartImage( int index, boolean create ) {
		Sprite2 sprite = slots[slotIndices[index]];
		if ( create && sprite == null ) {
			sprite = new Sprite2();
			setSprite( index, sprite );
		}
		return sprite;
	}

    static byte getSpriteFlags( int index ) {
		return slotFlags[index];
	}

    // Finds the group the slot falls into and builds its archive resource id.
    private static int resourceIdFor( int slot ) {
		int group = 0;
		// Walks the group sizes until the slot fits; with sizes 100 and 136, slot 120 falls in
		// group 1, and the slot itself, not the remainder, is added.
		for ( int rest = slot; rest >= slotGroupSizes[group]; rest -= slotGroupSizes[group], group++ ) {
		}
		return 571015834 + ( group << 16 ) + slot;
	}

    public static int mixBits( int value, int key ) {

		return ( key ^ ( value & 4 | ( value << ( key >> 2 ) ) & 2 | ( value >> ( key >> 2 ) ) & 1 ) );
	}


    private static final int ACTION_BACK = 1;

    private final static int F_DEMO = 2;

    private static void runStateMachine(int newState)
    {
        // The body runs again only while the resolved state is still ACTION_BACK; a normal pop
        // leaves the loop after one pass.
        do
        {
            if (freeMemoryPending) {
                freeMemory();
            }

            // The exit switch below looks at screenState, which still holds the state being left,
            // because screenState is only assigned after the loop.
            int selectedItem = 0;
            switch (screenState) {
                case 25:
                    // Leaving state 25 stores the options that screen changed.
                    saveSettings();
                    break;
                case 32:
                    // Leaving a confirmation clears its text and resets the targets, so the next
                    // confirmation starts from 0 and ACTION_BACK.
                    demoMenuTexts[0] = null;
                    confirmState = 0;
                    cancelState = ACTION_BACK;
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
                        selectedItem = top >>> 16;
                        // States of 100 and up are game states, so a popped game state drops the
                        // menu sprite.
                        if (newState >= 100) {
                            currentSpriteSheet = null;
                        }
                        break;
                    }
                case 6:
                    confirmState = 7;
                    cancelState = 8;
                    demoMenuTexts[0] = readString(570360108);
                    newState = 32;
                    break;
                case 14:
                    // blank flash
                    if (frames != null && frameIndex < frames.length) {
                        // Each pass renders the next frame, or a black screen when the frame is
                        // null, into a new full-screen image with the sprite anchored top-centre
                        // 12 px down (17 is HCENTER | TOP).
                        Sprite2 overlay = new Sprite2(loadResource(587137515));
                        Image image = Image.createImage(screenWidth, screenHeight);
                        Graphics g = image.getGraphics();
                        if (frames[frameIndex] != null) {
                            frames[frameIndex].draw(g, 0, 0);
                        } else {
                            g.setColor(0);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                        }
                        overlay.draw(g, screenWidth >> 1, 12, 17, 0);
                        displaySprite = currentSpriteSheet = new Sprite2(image);
                        frameIndex++;
                    } else {
                        frames = null;
                        frameIndex = 0;
                        displaySprite = null;
                        newState = 18;
                    }
                    break;
                case 34:
                    currentText = demoUrl;
                    demoMenuTexts[0] = gameOverText;
                    confirmState = 38;
                    // dialogLineCount is set to 1, which equals ACTION_BACK, so cancelling this
                    // confirmation pops the stack.
                    cancelState = dialogLineCount;
                    newState = 32;
                    break;
                case 36: // credits
                    currentText = upsellUrl;
                    demoMenuTexts[0] = readString(570360313);
                    confirmState = 38;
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
                int flags;
                // 408 has bit 8 set and 432 does not, so on screens under 250 px the label row is
                // docked at the bottom (screenHeight minus one text line) and on taller ones at
                // menuTop.
                if (screenHeight < 250) {
                    flags = 408;
                } else {
                    flags = 432;
                }

                switch (newState) {
                    case 4:
                        currentLayout = handleMenu(0, 0, new Object[]{
                                            languageArchiveIds,
                                            new int[]{lowBitsMask(languageArchiveIds.length),
                                                      lowBitsMask(languageArchiveIds.length),
                                                      -1,
                                                      selectedItem},
                                            null},
                                            null);
                        placeMenu(centerX, menuTop, 0, 240);
                        softKeys = 1;
                        break;
                    case 9:
                        {
                            dialogVisible = false;
                            int height = logoImage.getHeight();
                            frames = new Sprite2[3];
                            frames[0] = new Sprite2(logoImage, 0, 29, height);
                            frames[1] = new Sprite2(logoImage, 0, 39, height);
                            frames[2] = logoImage;
                            logoTimer = 0;
                            // The addition binds before the shift, so this is half of screen width
                            // plus logo width, e.g. (240 + 100) >> 1 = 170, the distance the logo
                            // travels.
                            logoTravel = screenWidth + logoImage.getWidth() >> 1;
                            // bounceRange is the gap above the logo when it is vertically centred,
                            // so the bounce never lifts it off the screen.
                            bounceRange = (screenHeight - height) / 2;
                            logoBaseX = (screenWidth - logoImage.getWidth()) / 2;
                            logoBaseY = bounceRange;
                            playSound(184549735, false);
                            break;
                        }
                    case 10:
                        logoTimer = 0;
                        logoX = logoBaseX;
                        logoY = logoBaseY;
                        startRepeatTimer();
                        break;
                    case 11:
                        displaySprite = logoImage;
                        setTimer(1, 800);
                        break;
                    case 12:
                        showProgressDialog(readString(570360290));
                        // The dialog sits one text line plus 10 px below the logo.
                        setDialogBounds(centerX, logoBaseY + logoImage.getHeight() + textRenderer.getLineHeight() + 10, logoImage.getWidth(), 10, 16);
                        loadPending = true;
                        break;
                    case 13:
                        logoTimer = 0;
                        dialogVisible = false;
                        setTimer(1, 1000);
                        stopSound();
                        playSound(184549817, false);
                        break;
                    case 14:
                        if (displaySprite != null) {
                            showImageDialog(displaySprite);
                            setDialogBounds(centerX, menuTop, 0, 0, 240);
                        }
                        break;
                    case 18:
                        {
                            int itemMask = toBitMask(new boolean[]{true,
                                                          featureFlags[F_DEMO],
                                                          featureFlags[0],
                                                          false,
                                                          true,
                                                          true,
                                                          true,
                                                          featureFlags[1],
                                                          true});
                            if (featureFlags[F_DEMO])
                            {
                                currentLayout = handleMenu(0, 0, new Object[]
                                {
                                    new int[]{-3, 570360189, 570360207,
                                              0,
                                              570360115, 570360074, 570360142,
                                              0,
                                              570360101
                                    },
                                    new int[] {itemMask, itemMask, -2, selectedItem},
                                    new int[] {570360258, 32767}
                                }
                                , null);
                            }
                            else
                            {
                                currentLayout = handleMenu(0, 0, new Object[]
                                {
                                    new int[]{570360199, -3, 570360207,
                                              0,
                                              570360115, 570360074, 570360142,
                                              0,
                                              570360101},
                                    new int[] {itemMask, itemMask, -2, selectedItem},
                                    new int[] {570360258, 32767}
                                }
                                , null);
                            }
                            // The item lists differ only in their first two entries; in demo mode
                            // the -3 item comes first.
                            placeMenu(centerX, ((flags & 8) != 0) ? (screenHeight - textRenderer.getLineHeight()) : menuTop, 0, flags);
                            currentSpriteSheet = null;
                            if (scrollArrow == null)
                            {
                                scrollArrow = new Sprite2(loadResource(33554925), 9);
                            }
                            currentText = null;
                            softKeys = 3;
                            // The main menu is a root, so the back stack is emptied here.
                            stackTop = 0;
                            break;
                        }
                    case 19:
                        {
                            int itemMask = toBitMask(new boolean[]{true, true});
                            currentLayout = handleMenu(0, 0, new Object[] {
                                                new int[]{570360240, 570360253},
                                                new int[] {itemMask, itemMask, -2, selectedItem},
                                                new int[] {570360081, 32767}},
                                                null);
                            placeMenu(centerX, ((flags & 8) != 0) ? (screenHeight - textRenderer.getLineHeight()) : menuTop, 0, flags);
                            softKeys = 1;
                            break;
                        }
                    case 20:
                        {
                            int itemMask = toBitMask(new boolean[]{true, true, true, true, true, true, true, true, true});
                            currentLayout = handleMenu(0, 0, new Object[]{
                                                       new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0},
                                                       new int[]{itemMask, itemMask, -2, selectedItem},
                                                       new int[]{0, 32767}},
                                                   null);
                            placeMenu(centerX,
                            (flags & 8) != 0 ? (screenHeight - textRenderer.getLineHeight()) : menuTop,
                            0, flags);
                            softKeys = 1;
                            break;
                        }
                    case 25:
                        openOptionsMenu(-5, selectedItem);
                        softKeys = 4;
                        break;
                    case 27:
                        {
                            String info = readString(570360190);
                            showTextDialog(formatString(info + readString(570360089),
                                    new String[]{readString(570360216), readString(570360174), readString(570360159),
                                    readString(570360234), readString(570360193), readString(570360246),
                                    readString(570360239)}), null);
                            int anchor = 32;
                            int y = menuTop;
                            // Screens under 200 px tall dock the text at the bottom with flag 8
                            // instead of 32.
                            if (screenHeight < 200)
                            {
                                anchor = 8;
                                y = screenHeight - textRenderer.getLineHeight();
                            }
                            setDialogBounds(0, y, 0, menuTop, 0x100 | anchor);
                            break;
                        }
                    case 28: // version
                        {
                            String info = formatString(readString(570360324),
                                    new String[]{readString(570360116), appVersion, readString(570360291),
                                    readString(570360171), readString(570360112),
                                    "$Name: STRANDED2_20090517-0211_J $"});
                            if (cheatsEnabled) {
                                // The extra line is only appended when cheats are enabled.
                                info = info + "\n\n" + readString(570360153);
                            }
                            showTextDialog(info, null);
                            int anchor = 32;
                            int y = menuTop;
                            if (screenHeight < 200)
                            {
                                anchor = 8;
                                y = screenHeight - textRenderer.getLineHeight();
                            }
                            setDialogBounds(0, y, 0, menuTop, 0x100 | anchor);
                            break;
                        }
                    case 29:
                        // In demo mode each start takes one from leftOffset and stores it as a
                        // single byte, so values above 127 would not survive the cast.
                        if (featureFlags[F_DEMO] && topOffset > 0) {
                            leftOffset--;
                            writeRecordStore(3, 1, new byte[] {(byte) leftOffset});
                        }

                        stackTop = 0;
                        activeInputs = 0;
                        break;
                    case 31:
                        currentLayout =
                            handleMenu(0, 0, new Object[]{
                                             new int[]{570360186, 570360115, 570360074, 570360258},
                                             new int[]{31, 31, -3, selectedItem},
                                             new int[]{570360250, 32767}},
                                         null);
                        placeMenu(centerX, screenHeight - textRenderer.getLineHeight(), 0, 408);
                        stopSound();
                        currentTrack = -1;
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
                            currentLayout = handleMenu(
                                0, 0, new Object[]{
                                    new int[]{570360155, 570360287},
                                    new int[] {3, 3, -6, selectedItem},
                                    new int[]{-1, -2}
                                }, null);
                            // Only the startup question (confirmState 7) uses the narrower
                            // placement.
                            if (confirmState != 7)
                            {
                                placeMenu(centerX, (flags & 8) != 0 ? (screenHeight - textRenderer.getLineHeight()) : menuTop, 0, flags);
                            }
                            else
                            {
                                placeMenu(centerX, menuTop, screenWidth / 3, 176);
                            }

                            softKeys = 1;
                            break;
                        }
                    case 33:
                        {
                            // The games left and the time limit of a game, in seconds.
                            String[] args = {String.valueOf(leftOffset), String.valueOf(rightOffset)};
                            showTextDialog(formatString(replaceAll(demoInfoText, "|", "\n"), args), readString(570360283));
                            setDialogBounds(centerX, menuTop, 0, 0, 240);
                            softKeys = 1;
                            break;
                        }
                    case 34:
                        showTextDialog(formatString(replaceAll(demoUpgradeUrl, "|", "\n"), new String[]{demoUrl}), null);
                        setDialogBounds(centerX, menuTop, 0, 0, 240);
                        stackTop = 0;
                        softKeys = 1;
                        break;
                    case 35:
                        showTextDialog(replaceAll(pendingLevelName, "|", "\n"), readString(570360311));
                        setDialogBounds(centerX, menuTop, 0, 0, 240);
                        stackTop = 0;
                        softKeys = 3;
                        break;
                    case 37:
                        showTextDialog(replaceAll(replaceAll(readString(570360339), "|", "\n"), "%0s", currentText), null);
                        setDialogBounds(centerX, menuTop, 0, 0, 240);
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
        // screenState changes only after the new screen is fully set up.
        screenState = newState;
    }

    private static void updateState(int elapsed)
	{
        // Any active input skips the intro animation straight to the loading screen.
        boolean busy = (leftKeyCode != 0);
        int prevDialogType = dialogType;
        boolean menuPressed      = isInputPending(8388608);
        boolean actionPressed    = isInputPending(16777216);
        int next = 0;
        logoX = logoBaseX;
        logoY = logoBaseY;

        if (screenState >= 100)
        {
            updateGame(elapsed);

            // Game states leave by setting requestedState.
            next = requestedState;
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
                else if (screenState == 18)
                {
                    demoMenuTexts[0]  = readString(570360304);
                    confirmState     = 40;
                    next          = 32;

                    pushStackEntry();
				}
                else if (screenState == 35)
                {
                    // Leaving state 35 drops the game objects and the demo timers before returning
                    // to the main menu.
                    next            = 18;
                    requestedState      = 18;
                    endingBackground       = null;
                    endingAnim          = null;
                    endingLogo      = null;
                    endingStep       = -1;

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

                switch (screenState)
				{
                    case 18:
                        if (layoutIndex == 570360199 || layoutIndex == 570360189)
                        {
                            // Without a save a new game starts directly, and startLevel 1 tells
                            // state 29 to reset progress.
                            if (!featureFlags[F_DEMO] && hasSaveData())
                            {
                                next = 19;
                            }
                            else if (featureFlags[F_DEMO])
                            {
                                next = 33;
                            }
                            else
                            {
                                next    = 29;
                                startLevel = 1;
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
                            else if (featureFlags[F_DEMO] && layoutIndex == -3)
                            {
                                dialogLineCount = 1;
                                next = 34;
                            }
                            else
                            {
                                demoMenuTexts[0]  = readString(570360304);
                                confirmState     = 40;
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
                            startLevel = 1;
                            confirmState = 29;
                            cancelState = ACTION_BACK;
                            demoMenuTexts[0] = readString(570360226);
                            next = 32;
                        }
                        else if (layoutIndex == 570360240)
                        {
                            next    = 29;
                            startLevel = -1;
                        }
                        break;

                    case 20:
                        next        = 29;
                        // The selected row index is passed on as the slot for state 29.
                        startLevel = (byte) menuFlags;
                        break;

                    case 25:
                        if (layoutIndex == 570360125 || layoutIndex == 570360225)
                        {
                            boolean soundFlag = false;

                            if (layoutIndex == 570360125)
                            {
                                if (!soundOn)
                                {
                                    soundFlag = true;
                                }
                                soundOn = !soundOn;
                                if (soundOn)
                                {
                                    musicOn = false;
                                    vibrationOn      = false;
                                }
                                musicOn = false;
                            }
                            else if (layoutIndex == 570360225)
                            {
                                if (!musicOn)
                                {
                                    soundFlag = true;
                                }
                                musicOn = !musicOn;
                                if (musicOn)
                                {
                                    soundOn = false;
                                    vibrationOn       = false;
                                }
                                // After the second option is toggled both flags end up equal;
                                // toggling the first one always clears musicOn.
                                soundOn = musicOn;
                            }

                            // toggleSoundOrVibration(false) flips audioOn, so this brings audioOn
                            // back in line with whether either option is on and starts or stops
                            // the sound to match.
                            if (!soundOn && !musicOn && audioOn
                                    || (soundOn || musicOn) && !audioOn)
                            {
                                toggleSoundOrVibration(false);
                            }
                            else if (audioOn && soundOn
                            		&& musicOn
                            		|| soundFlag)
                            {
                                // Clearing audioOn first makes the following call flip it back
                                // to true and play a sound again, which restarts it.
                                audioOn = false;
                                toggleSoundOrVibration(false);
                            }
                        }

                        // This item enables the pointer state and then switches both options and
                        // audioOn off.
                        if (layoutIndex == 570360336)
                        {
                            toggleSoundOrVibration(true);

                            audioOn = false;
                            soundOn   = false;
                            musicOn   = false;
                        }

                        openOptionsMenu(-5, menuFlags);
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
                            if (featureFlags[F_DEMO])
                            {
                                pendingLevelName = levelName;
                                confirmState = 35;
                            }
                            else
                            {
                                confirmState = 18;
                            }
                            next = 32;
                        }
                        else
				{
                            currentSpriteSheet = null;
                            if (pauseReturnState != -1)
                            {
                                next       = pauseReturnState;
                                pauseReturnState = -1;
                            }
                            else
                            {
                                next = 101;
                            }
                        }
                        removeInputFlag(-1);
                        break;

                    default:
                        break;
				}

                // The entry is pushed while screenState is still the screen being left, so back
                // returns there with its selection; the targets set in the switch below are never
                // pushed.
                if (next != 0)
                {
                    pushStackEntry();
                }

                switch (screenState)
                {
                    case 4:
                        selectByName(archiveNames[((int[]) currentLayout[1])[3]]);
                        next = 5;
                        break;

                    case 32:
                        // The second item confirms and goes to confirmState; anything else goes to
                        // cancelState.
                        next = (layoutIndex == 570360287) ? confirmState : cancelState;
                        dialogConfirmed = (layoutIndex == 570360287);

                        // A confirmed return to the main menu discards the running game state.
                        if (confirmState == 18 && dialogConfirmed)
                        {
                            releaseGameState();
                        }
                        break;

                    case 33:
                        startLevel = 0;
                        next = 29;
                        break;

                    case 34:
                        next = 40;
                        break;

                    case 35:
                        currentText      = demoUrl;
                        demoMenuTexts[0] = gameOverText;
                        next        = 38;
                        break;

                    default:
                        break;
                }
            }

            switch (screenState)
            {
                case 2:
                    screenState = 3;
                    break;

                case 3: // initialize archive indexes
                    try {
                        DataInputStream in = openResource(538247430);
                        // The index resource is an int count followed by that many ints, then an
                        // unsigned byte count of entries, each made of two UTF strings and an int.
                        aliasTargets = new int[in.readInt()];
                        for (int i = 0; i < aliasTargets.length; ++i) {
                            aliasTargets[i] = in.readInt();
                        }
                        int count = in.readUnsignedByte();
                        archiveNames = new String[count];
                        itemDescriptions = new String[count];
                        languageArchiveIds = new int[count];
                        for (int i = 0; i < count; ++i) {
                            archiveNames[i] = in.readUTF();
                            itemDescriptions[i] = in.readUTF();
                            languageArchiveIds[i] = in.readInt();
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
                            saveSlot(0);
                        }

                        if (!hasRecordStore(1)) {
                            saveSlot(1);
                        }

                        if (!hasRecordStore(2)) {
                            saveSlot(2);
                        }
                    } catch (Exception ignored) {
                    }

                    initDialog(0);
                    dialogFont = textRenderer = new TextRenderer(-65536L);
                    // Without a selected archive the archive chooser (state 4) comes first.
                    next = (currentArchiveIndex == -1) ? 4 : 5;
                    break;

                case 5:
                    loadResources();
                    loadDemoProperties();
                    // The settings are read once the demo properties are known: store 3 holds
                    // the demo's games left.
                    loadSlot(0);
                    next = 6;
                    break;

                case 7:
                case 8:
                    // States 7 and 8 are the two answers to the question set up in state 6; both
                    // copy the answer into both options and audioOn.
                    audioOn = dialogConfirmed;
                    if (dialogConfirmed)
                    {
                        vibrationOn = false;
                    }
                    if (dialogConfirmed)
                    {
                        soundOn = true;
                        musicOn = true;
                    }
                    else
                    {
                        soundOn = false;
                        musicOn = false;
                    }
                    next = 9;
                    break;

                case 9:
                    {
                        // Each tick adds at most 200 ms, so one long stall cannot jump past the
                        // bounce animation.
                        logoTimer += Math.min(elapsed, 200);
                        if (busy)
                        {
                            next = 12;
                            break;
                        }
                        if (logoTimer > 1500)
                        {
                            next = 10;
                            break;
                        }
                        // logo bounces while sliding in from the right
                        int phase = logoTimer % 500 - 250;
                        // phase runs from -250 to 249 and repeats every 500 ms, and 62500 is 250
                        // squared, so logoY is bounceRange at each bounce edge and 0 mid-bounce.
                        logoY = bounceRange * (phase * phase) / 62500;
                        // At progress 0 this gives screenWidth, just off the right edge, and at
                        // 1500 it gives screenWidth - logoTravel; with a 240 px screen and a 100
                        // px logo that is 240 - 170 = 70, the same as logoBaseX.
                        logoX = screenWidth - logoTravel + logoTravel * (1500 - logoTimer) / 1500;
                        displaySprite = frames[0];
                        break;
                    }

                case 10:
                    if (busy)
                    {
                        next = 12;
                        break;
                    }
                    if (tickTimer(1, elapsed))
                    {
                        logoTimer++;
                    }
                    if (frames != null && logoTimer < frames.length)
                    {
                        displaySprite = frames[logoTimer];
                        break;
                    }
                    next = 11;
                    break;

                case 11:
                    if (!busy && !tickTimer(1, elapsed))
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
                    if (loadPending)
                    {
                        loadGameAssets();
                        loadPending = false;
                        break;
                    }
                    if (loadComplete)
                    {
                        loadPercent = 100;
                        break;
                    }
                    // The +1 keeps the divisor non-zero when totalItems is 0 and keeps the bar
                    // below 100 until loadComplete; 3 loaded plus loadedCount 1 of 9 items gives
                    // 400 / 10 = 40.
                    loadPercent = Math.min(100, (loadedItems + loadedCount) * 100 / (totalItems + 1));
                    break;

                case 13:
                    if (!busy && !tickTimer(1, elapsed))
                    {
                        logoTimer += elapsed;
                        break;
                    }
                    logoImage = null;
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
                    // startLevel 1 means a new game, so progress is reset before the game starts at
                    // state 100.
                    if (startLevel == 1)
                    {
                        clearSaveData();
                    }
                    currentSpriteSheet = null;

                    stopSound();
                    playTrack(currentTrack);
                    next = 100;
                    break;

                case 38:
                    pendingText = currentText;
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
            handleMenu(0, 3, new Object[]{new int[]{elapsed}}, currentLayout);
        }
        updateDialog(elapsed);
    }

    private static void pushStackEntry()
    {
        // low 16 bits: state, high bits: selected item
        stateStack[stackTop++] = screenState | ((int[]) currentLayout[1])[3] << 16;
    }

    private static void toggleSoundOrVibration(boolean enable)
    {
        boolean wasHeld = audioOn;
        boolean wasSet = vibrationOn;
        // With enable false audioOn flips; with enable true it keeps its old value.
        audioOn = !enable && !wasHeld || true & enable & wasHeld;
        vibrationOn = enable && !wasSet || true & !enable & wasSet;
        // This assignment decides vibrationOn: it ends true only when enabling while it was false,
        // and false in every other case.
        vibrationOn = enable && !wasSet || true & enable & !wasSet;
        // Only a false-to-true change of vibrationOn stops the sound and vibrates.
        if (enable && !wasSet) {
            stopSound();
            vibrate(800);
            return;
        }
        // Disabling while held only stops the sound; otherwise one of the two sounds starts,
        // chosen by musicOn.
        if (!enable) {
            if (wasHeld) {
                stopSound();
                return;
            }
            if (musicOn) {
                playSound(184549817, false);
                return;
            }
            playSound(184549735, false);
        }
    }


    private static void loadResources()
    {
        loadAll(resolveIds(622133507));
        logoImage = new Sprite2(getSpriteBytes(33554902));
        evict(33554902);
        okChars = readString(570360306).toCharArray();
        backChars = readString(570360156).toCharArray();
        changeChars = readString(570360325).toCharArray();
        bagChars = readString(570360113).toCharArray();
        pauseChars = readString(570360338).toCharArray();
        dialogFont = textRenderer = new TextRenderer(144116807328858580L);
        if (!hasLoadedSets())
        {
            if (!hasLoadedSets())
            {
                try
                {
                    // Read the offset table and size the per-entry caches.
                    DataInputStream stream = openResource(50332180);
                    evict(50332180);
                    slotGroupSizes = new short[12];
                    for (int i = 0; i < slotGroupSizes.length; i++)
                    {
                        slotGroupSizes[i] = stream.readShort();
                    }
                    slots = new Sprite2[236];
                    slotIndices = new short[403];
                    slotFlags = new byte[403];
                    // Each record is a short followed by a byte, so this read order must match the
                    // resource layout.
                    for (int slot = 0; slot < slotIndices.length; slot++)
                    {
                        slotIndices[slot] = stream.readShort();
                        slotFlags[slot] = stream.readByte();
                    }
                    // These 133-entry arrays are parallel and indexed by the same entry number.
                    loadedSets = new boolean[133];
                    entryCounts = new short[133];
                    stringTable = new byte[133][];
                    animationFrames = new short[133][][];
                    animationTimings = new int[133][][];
                    clipCounts = new short[133];
                    clipLengths = new short[133][];
                    clipData = new short[133][][];
                    clipTimings = new int[133][][];
                    groupCounts = new byte[133];
                    groupLoaded = new boolean[133][];
                    groupMasks = new byte[133][][];
                    stream.close();
                }
                catch (Exception e) { }
            }
            loadGroup(115, 0);
            loadingSpinner = new Sprite(115, 0);
            loadingSpinner.setAnim(0, true);
            int[] ids = resolveIds(134217737);
            for (int i = 0; i < ids.length; i++)
            {
                // Sets bits 24 and 25 of every id before preloading; the other bits are kept.
                ids[i] |= 3 << 24;
            }
            preload(ids);
        }
    }

    /** Updates the loading progress shown on screen; a negative value keeps the last one. */
    private static void setLoadProgress(int p)
    {
        // A negative value repeats the last progress.
        if (p >= 0)
        {
            loadedItems = p;
        }
        loadPercent = loadedItems;
        repaintNow();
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

    public static void loadGameAssets()
    {
        // Stays false for the whole build.
        loadComplete = false;
        try
        {
            setLoadProgress(0);
            int[] resourceTiles = resolveIds(622133508);
            int[] messages = resolveIds(622133504);
            try
            {
                // If any load throws, the later loads and the indexTable sizing are skipped, but
                // the build still continues.
                GameData.load(421);
                GameData.load(453);
                GameData.load(299);
                GameData.load(268);
                GameData.load(343);
                // One row per Catalog group, each as long as that group.
                indexTable = new short[GameData.groups.length][];
                for (int i = 0; i < GameData.groups.length; i++)
                {
                    indexTable[i] = new short[GameData.groups[i].length];
                }
            }
            catch (Exception e) { }
            // 48 fixed steps, plus one per primary and secondary id, plus four extra. With 10 and
            // 5 ids this is 67.
            totalItems = 48 + GameData.primaryIds.length;
            totalItems += GameData.secondaryIds.length;
            int[] extraSteps = { 0, 0, 0, 0 };
            totalItems += extraSteps.length;
            setLoadProgress(15);
            loadAll(resourceTiles);
            discardCache = true;
            frames = new Sprite2[messages.length];
            for (int g = 0; g < messages.length; g++)
            {
                // An id of 0 leaves that frames slot null.
                if (messages[g] != 0)
                {
                    frames[g] = new Sprite2(getSpriteBytes(messages[g]));
                }
                setLoadProgress(45);
            }
            discardCache = false;
            readString(570360281);
            for (int k = 0; k < GameData.primaryIds.length; k++)
            {
                loadSet(GameData.primaryIds[k]);
            }
            // Every entry is loaded before any is activated.
            for (int k = 0; k < GameData.secondaryIds.length; k++)
            {
                loadSet(GameData.secondaryIds[k]);
            }
            for (int k = 0; k < GameData.primaryIds.length; k++)
            {
                loadGroup(GameData.primaryIds[k], 0);
                setLoadProgress(60);
            }
            for (int k = 0; k < GameData.secondaryIds.length; k++)
            {
                loadGroup(GameData.secondaryIds[k], 0);
                setLoadProgress(75);
            }
            setLoadProgress(100);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Set even when the build threw, so anything waiting on it always goes on.
        loadComplete = true;
    }

    /**
     * Builds menu text: kind 0 turns the ids in args[0] into item labels,
     * kind 1 turns the two ids in args[5] into a pair of labels.
     */
    private static Object[] buildMenuLabels(int id, int kind, Object[] args)
    {
        if (kind == 0)
        {
            int[] settings = (int[]) args[1];
            int mode = settings[2];
            int[] itemIds = (int[]) args[0];
            String[] itemLabels = new String[itemIds.length];
            for (int i = 0; i < itemLabels.length; i++)
            {
                String label = null;
                // Mode -1 takes labels from itemDescriptions by position; -5 builds three on/off
                // labels from the flags. Any slot left null falls back to the id in itemIds.
                if (mode == -1)
                {
                    label = itemDescriptions[i];
                }
                else if (mode == -5)
                {
                    if (i == 0)
                    {
                        label = readString(570360125) + " " + (soundOn ?
                                                               readString(570360144) : readString(570360302));
                    }
                    else if (i == 1)
                    {
                        label = readString(570360336) + " " + (vibrationOn ?
                                                               readString(570360144) : readString(570360302));
                    }
                    else if (i == 2)
                    {
                        label = readString(0) + " " + (musicOn ? readString(570360144) :
                                                       readString(570360302));
                    }
                }
                if (label == null)
                {
                    // A negative id indexes demoMenuTexts with the sign dropped: -3 reads
                    // demoMenuTexts[3].
                    label = (itemIds[i] >= 0) ? readString(itemIds[i]) : demoMenuTexts[-itemIds[i]];
                }
                itemLabels[i] = label;
            }
            return itemLabels;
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
            String firstLabel = (first >= 0) ? readString(first) : demoMenuTexts[-first];
            String secondLabel = (second >= 0) ? readString(second) : demoMenuTexts[-second];
            return new String[] { firstLabel, secondLabel };
        }
        return null;
    }

    private static Object[] placeMenu(int x, int y, int index, int flags)
    {
        return handleMenu(0, 1, new Object[]
        {
            new int[] { x, y, index, 0, flags }
        }, currentLayout);
    }

    private static void openOptionsMenu(int mode, int selection)
    {
        int itemMask = toBitMask(new boolean[] { true, !noVibration, false });
        // The first two ids match the labels buildMenuLabels builds for mode -5, which is passed as
        // the third value below; the 0 entry becomes readString(0) for the third toggle.
        int[] itemIds = { 570360125, 570360336, 0 };
        currentLayout = handleMenu(0, 0, new Object[]
        {
            itemIds, new int[] { itemMask, itemMask, -5, selection }, null
        }, null);
        int flags;
        if (screenHeight < 250)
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
        placeMenu(centerX, (flags & 8) != 0 ? screenHeight - textRenderer.getLineHeight() : menuTop, 0, flags);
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
        fillColorRect(g, color, x + 2, y + 1, width - 2 - 2, height - 1 - 1);
    }

    private static void initDialog(int type)
    {
        dialogType = type;
        dialogVisible = false;
        dialogLeft = 0;
        dialogTop = 0;
        dialogWidth = screenWidth;
        dialogHeight = screenHeight;
        dialogFlags = 0;
        contentSprite = null;
        messageLines = null;
        wrappedText = null;
        loadPercent = 0;
        // Clears both title lines.
        setDialogText((String) null, null);
    }

    private static void setDialogText(String topLine, String bottomLine)
    {
        topLineChars = (bottomLineChars = null);
        if (topLine != null)
        {
            topLineChars = topLine.toCharArray();
        }
        if (bottomLine != null)
        {
            bottomLineChars = bottomLine.toCharArray();
        }
    }

    private static void showTextDialog(String text, String title)
    {
        initDialog(2);
        messageLines = new String[]
        {
            text
        };
        setDialogText(title, null);
        layoutDialog();
        // Created once and reused as the scroll arrows for later dialogs.
        if (scrollArrow == null)
        {
            scrollArrow = new Sprite2(loadResource(33554925), 9);
        }
    }

    private static void showProgressDialog(String text)
    {
        initDialog(3);
        setDialogText(text, null);
        layoutDialog();
    }

    private static void showImageDialog(Sprite2 sprite)
    {
        initDialog(4);
        contentSprite = sprite;
        layoutDialog();
        // updateDialog advances timer 0 by the elapsed time while the dialog stays type 4.
        setTimer(0, 2000);
    }

    private static void layoutDialog()
    {
        String text = null;
        switch (dialogType)
        {
            case 1:
                StringBuffer sb = new StringBuffer(500);
                for (int i = 0; i < messageLines.length; i++)
                {
                    // \013 marks each line as centred for paintDialog.
                    sb.append('\013').append(messageLines[i]).append('\n');
                }
                text = sb.toString();
                break;
            case 2:
                text = (String) messageLines[0];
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
        if (text != null)
        {
            wrapDialogText(text);
        }
        dialogVisible = true;
    }

    private static void wrapDialogText(String dialog)
    {
        if (dialog != null)
        {
            // Wraps at the current width; the dialog is resized only afterwards.
            int maxVisible = (wrappedText = dialogFont.wrap(dialog, getInnerWidth()))[1].length;
            // Can be zero when the title lines leave less than one line height inside the frame.
            visibleLines = Math.min(maxVisible, getInnerHeight() / dialogFont.getLineHeight());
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
                          (visibleLines * dialogFont.getLineHeight()) + 3 + 3);
        }
    }

    private static void scrollToLine(int itemIn)
    {
        if (dialogType == 1)
        {
            selectedLine = itemIn;
            // Wraps around both ends: with 5 lines, -1 becomes 4 and 5 becomes 0. The index is
            // compared with wrapped-line positions, so each message is treated as one wrapped
            // line. An empty messageLines makes the modulo throw ArithmeticException.
            selectedLine = ((selectedLine + messageLines.length) % messageLines.length);
            // Shifts the window by the least amount that keeps the selection visible.
            if (selectedLine < firstLine)
            {
                firstLine = selectedLine;
            }
            else if (selectedLine >= firstLine + visibleLines)
            {
                firstLine = (selectedLine - visibleLines + 1);
            }
        }
    }

    private static void updateDialog(int elapsed)
    {
        if (!dialogVisible)
        {
            return;
        }
        boolean moved = leftKeyCode != 0;
        boolean up = isInputPending(256);
        boolean down = isInputPending(128);
        // Accumulates time for the 500 ms blink cycle of lines starting with \003.
        tickCounter += elapsed;
        switch (dialogType)
        {
            case 1:
                if (up)
                {
                    scrollToLine(selectedLine - 1);
                    break;
                }
                else if (down)
                {
                    scrollToLine(selectedLine + 1);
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
                if (timerActive[0] || !moved)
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
        int left = dialogLeft;
        int top = dialogTop;
        int width = dialogWidth;
        int height = dialogHeight;
        int topLineY = top;
        int bottomLineY = top;
        int lineHeight = dialogFont.getLineHeight() + 2;
        int availableWidth = width;
        int heightPad = 0;
        if (bottomLineChars != null)
        {
            // The bottom title line sits one line height above the dialog and the top one above
            // that. With dialogTop 100 and line height 14 they draw at 86 and 72, and the frame
            // starts at 69.
            bottomLineY = top - lineHeight;
            availableWidth = Math.max(width, dialogFont.getWidth(bottomLineChars));
            heightPad = lineHeight;
        }
        if (topLineChars != null)
        {
            topLineY = bottomLineY - lineHeight;
            availableWidth = Math.max(availableWidth, dialogFont.getWidth(topLineChars));
            heightPad += lineHeight;
        }
        int widthPad = availableWidth - width;
        // The frame widens to the widest title line, growing equally on both sides, and is clamped
        // to the screen.
        int frameX = Math.max(0, left - widthPad / 2 - 3);
        int frameY = Math.max(0, topLineY - 3);
        int frameWidth = Math.min(screenWidth, width + widthPad + 3 + 3);
        int frameHeight = Math.min(screenHeight, height + heightPad + 3 + 3);
        if (dialogType != 3)
        {
            // Type 6 clears its area only when currentSpriteSheet is null; type 3 draws no frame at
            // all.
            if (dialogType == 6 && currentSpriteSheet == null)
            {
                g.setClip(frameX, frameY, frameWidth, frameHeight);
                fillScreen(g, 0);
            }
            else if (dialogType != 6)
            {
                drawPanel(g, frameX, frameY, frameWidth, frameHeight, 1996488704);
                g.setClip(frameX, frameY, frameWidth, frameHeight);
            }
        }
        if (topLineChars != null)
        {
            dialogFont.drawChars(g, topLineChars, centerX, topLineY);
        }
        if (bottomLineChars != null)
        {
            dialogFont.drawChars(g, bottomLineChars, centerX, bottomLineY);
        }
        switch (dialogType)
        {
            case 1:
            {
                int barX = left;
                if ((screenState == 32 && confirmState == 7) ||
                        screenState == 4)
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
                g.fillRect(barX + 3, top + 3 + ((selectedLine - firstLine) *
                                                    dialogFont.getLineHeight()), getInnerWidth(), dialogFont.getLineHeight());
                break;
            }
            case 2:
            case 5:
                break;
            case 3:
                g.setColor(0);
                g.fillRect(left, top, width - 1, height - 1);
                g.setColor(15906560);
                g.drawRect(left, top, width - 1, height - 1);
                // The inner bar is inset 2 px and scaled by loadPercent: width 200 at 50% fills 96
                // px.
                g.fillRect(left + 2, top + 2, (width * loadPercent / 100) - 4,
                           height - 4);
                dialogShown = true;
                return;
            case 4:
                contentSprite.draw(g, left, top);
                if (!timerActive[0])
                {
                    int promptX = centerX;
                    // The prompt starts at two-thirds of the screen height, e.g. 213 on a 320 px
                    // screen.
                    int promptY = (screenHeight << 1) / 3;
                    drawPanel(g, 0, promptY - 10, screenWidth, textRenderer.getLineHeight() * (featureFlags[2] ? 4 : 3), 1996488704);
                    if (featureFlags[2])
                    {
                        textRenderer.drawString(g, readString(570360283), promptX, promptY, 1 | 16);
                        promptY += textRenderer.getLineHeight() * 3 / 2;
                    }
                    textRenderer.drawString(g, readString(570360292), promptX, promptY, 1 | 16);
                    setSoftLabels(32);
                }
            // Type 4 falls through to here on purpose, so its prompt is the last thing drawn and
            // the wrapped-text code below never runs for it.
            default:
                return;
        }
        int textX = left;
        if (wrappedText != null)
        {
            if ((screenState == 32 && confirmState == 7) ||
                    screenState == 4)
            {
                g.setColor(15906560);
                g.drawRect(left, top, width - 1, height - 1);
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
                g.fillRect(left + width - 3 - 4 + 1, top + 3 +
                           (scrollOffsetY * 100 * firstLine) / (scrollRange - 1) / 100,
                           scrollWidth, scrollHandleHeight);
            }
            else
            {
                textX += 2;
            }
            int wrappedY = top + 3;
            for (int i = firstLine; i < firstLine + visibleLines; i++)
            {
                boolean visible = true;
                int anchor = 20;
                int start = 0;
                int startX = textX + 3;
                char[] chars = wrappedText[0];
                char[] lineStarts = wrappedText[1];
                char[] lineLengths = wrappedText[2];
                // Leading control characters: \003 blinks the line, \013 centres it, \f aligns it right.
                do
                {
                    boolean isText = false;
                    switch (chars[lineStarts[i] + start])
                    {
                        case '\003':
                            visible = (tickCounter % 500) < 250;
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
                            isText = true;
                            break;
                    }
                    if (isText)
                    {
                        break;
                    }
                    start++;
                }
                while (true);
                if (visible)
                {
                    dialogFont.drawClipped(g, chars, lineStarts[i] + start,
                                        lineLengths[i] - start,
                                        startX, wrappedY, textX, top, width, height, anchor);
                }
                wrappedY += dialogFont.getLineHeight();
            }
            if (scrollRange > 1)
            {
                // Arrows show only when more lines lie above or below.
                if (firstLine > 0)
                {
                    scrollArrow.draw(g, textX + width - 4 - 10, top - 1);
                }
                if (firstLine < scrollRange - 1)
                {
                    scrollArrow.drawTransformed(g, textX + width - 4 - 10, top + height - 5, 3);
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
        int linesHeight = dialogFont.getLineHeight() + 2;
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
        // 8, 512 and 128 steer the vertical one. alignResult must hold two ints.
        alignSpan(dialogLeft, dialogWidth, screenWidth, (dialogFlags & 16)
                  != 0, (dialogFlags & 2) != 0, (dialogFlags & 256)
                  != 0, (dialogFlags & 64) != 0);
        dialogLeft = alignResult[0];
        dialogWidth = alignResult[1];
        alignSpan(dialogTop, dialogHeight, screenHeight, (dialogFlags & 32)
                  != 0, (dialogFlags & 8) != 0, (dialogFlags & 512)
                  != 0, (dialogFlags & 128) != 0);
        dialogTop = alignResult[0];
        dialogHeight = alignResult[1];
        layoutDialog();
    }

    private static void setDialogSize(int key, int loc)
    {
        alignFixed(dialogLeft, dialogWidth, key, (dialogFlags & 16)
                   != 0, (dialogFlags & 2) != 0, (dialogFlags & 64)
                   != 0);
        dialogLeft = alignResult[0];
        dialogWidth = alignResult[1];
        alignFixed(dialogTop, dialogHeight, loc, (dialogFlags & 32)
                   != 0, (dialogFlags & 8) != 0, (dialogFlags & 128)
                   != 0);
        dialogTop = alignResult[0];
        dialogHeight = alignResult[1];
        // Clearing the flags makes the alignment apply once; a later call keeps the size as it
        // stands.
        dialogFlags = 0;
    }

    /**
     * Writes a position and size for one axis into alignResult. The given position is the anchor: the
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
        alignResult[0] = isMedicine;
        alignResult[1] = npmonster;
    }

    /**
     * Acts only when the fit flag is set. The size becomes content, and the position moves by half
     * the difference when centred, or is replaced by size - content when right-aligned. Position 20,
     * size 200 and content 150 with centring give 45 and 150.
     */
    private static void alignFixed(int pos, int size, int content, boolean centre, boolean right, boolean fit)
    {
        if (fit)
        {
            if (centre)
            {
                pos += (size - content) / 2;
            }
            else if (right)
            {
                pos = (size - content);
            }
            size = content;
        }
        alignResult[0] = pos;
        alignResult[1] = size;
    }

}
