import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class World
  {
  	private static int currentState;
  	private static int counter;

  	private static String lastText;

  	private static boolean flagA;
  	private static boolean[] flags;

  	private static boolean loaded;

  	private static Sprite2 activeMenu, backSprite, backdrop, cursorSelect, barCap;
  	private static Sprite2[] frameList;
  	private static Sprite[] buildingSlots = new Sprite[2];

  	private static int fadeStep;

  	public static int selectedIndex = -1;

  	public static boolean[] unlockedFlags;

  	/**
  	 * String.hashCode is fixed by the language, so this value is the same on every run and can go
  	 * into saves as an owner tag in motionData[4].
  	 */
  	public static final int playerHash = "player".hashCode();
  	private static Hashtable itemIndex;

  	private static int[][][] mapLayers;

  	private static Vector pendingEvents;
  	private static Vector activeFlags;
  	private static int[] activeScript2;

  	private static int[] blockIndex;

  	public static byte[] paletteData;

  	private static Sprite altCursorSprite;

  	private static boolean hasDialog;

  	private static boolean hasCutscene;
  	public static boolean cutsceneActive;

  	private static Music cachedScene;

  	private static boolean hardMode;
  	private static boolean alarmOn;

  	private static int[] spriteFlags;

  	private static int[][] activeScript;

  	public static MapObject activeSpriteA;
  	private static MapObject companionActor;

  	private static Hashtable activeSprites;

  	public static boolean hitFlag;
  	public static boolean dirtyFlag, bossActive;

  	public static MapObject cursorActor;

  	public static int bossTimer, bossCooldown;

  	private static int lastIndex;

  	private static boolean dashFlag;

  	public static MapObject playerActor;
  	public static ActorList activeActors;

  	private static ActorList activeLayers;

  	private static MapObject activeLayer;
  	private static MapObject activeUnit;

  	private static Hashtable cache, actorGroups;

  	public static Hashtable animationMap;
  	public static Hashtable cacheTable;

  	private static Vector entries;

  	public static boolean fastForward;
  	private static int[] goalCounts;

  	private static Vector iconQueue;

  	private static int blockId;

  	public static int activeButton;
  	private static int tileSetIndex;

  	public static byte[] tileMap;
  	public static int mapHeight;

  	private static int phase;

  	private static boolean isAlerted;

  	private static int bonusScore;

  	private static int endX;

  	private static boolean pendingSound;
  	private static byte difficulty;

  	private static boolean[] spriteVisible;
  	private static boolean isSaved;
  	private static boolean hintShown;

  	private static byte lastInput;

  	public static short[] itemCounts;

  	private static byte[] saveBytes;

  	private static boolean[] blockedFlags, seenFlags;

  	private static short[][] frameTable;

  	private static short[] attackPower;
  	private static short[] defense;
  	private static short[] speed;
  	private static short[] heights;

  	private static MapObject bossSprite;

  	public static byte alphaLevel;

  	private static byte phaseCode;

  	private static int phaseTimer2;

  	private static Sprite2 backgroundLayer, endSprite;

  	private static Sprite animController;

  	private static byte[] saveData;

  	static byte[][] stringTable;

  	private static final byte terrainAt(final int x, final int y)
  	{
  		if (!isInBounds(x, y)) return -1;
  		// tileMap is stored column by column: cell (x, y) is byte x * mapHeight + y, so with
  		// mapHeight 20 the cell (2, 3) is byte 43. The byte is read unsigned, and 255 means no
  		// tile.
  		return terrainOf(tileMap[x * mapHeight + y] & 0xFF);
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
  		return elevationOf(tileMap[x * mapHeight + y] & 0xFF);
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

  		if ((tile = tileMap[x * mapHeight + y] & 0xFF) != 255)
  			return GameData.tileInfo[tileSetIndex][tile * 3 + 2];
  		else return -1;
  	}

  	public static final boolean isPassable(final int tile)
  	{
  		final byte flagBits;

  		if ((flagBits = terrainOf(tile)) != -1 && (flagBits & 1) == 0 && elevationOf(tile) == 5) return true;
  		return false;
  	}

  	public static final int findNeighbor(final int x, final int y, final int dir)
  	{
  		final byte n1;

  		// Only three directions are handled: 2 checks y + 1, 4 checks x + 1 and 6 checks y - 1.
  		// Any other dir returns -1. A neighbor is refused when its terrain bit 0 is set or bits 3
  		// to 6 (0x78) are all set.
  		if (dir == 2 && (n1 = terrainAt(x, y + 1)) != -1 && (n1 & 1) == 0 && (n1 & 0x78) != 120 && elevationAt(x, y) == 5 && elevationAt(x, y + 1) == 5) return getTile(x, y + 1);

  		final byte n2;

  		// Stepping to x + 1 is also allowed from a cell whose tile is 9, 19 or 21, even when its
  		// elevation is not 5.
  		if (dir == 4 && (n2 = terrainAt(x + 1, y)) != -1 && (n2 & 1) == 0 && (n2 & 0x78) != 120 && (elevationAt(x, y) == 5 || getTile(x, y) == 9 || getTile(x, y) == 19 || getTile(x, y) == 21) && elevationAt(x + 1, y) == 5) return getTile(x + 1, y);

  		final byte n3;

  		if (dir == 6 && (n3 = terrainAt(x, y - 1)) != -1 && (n3 & 1) == 0 && (n3 & 0x78) != 120 && elevationAt(x, y) == 5 && elevationAt(x, y - 1) == 5) return getTile(x, y - 1);

  		return -1;
  	}

  	private static final void recordEvent(int id, final int amount, final boolean notify)
  	{
  		// The cast keeps the count a short, so totals past 32767 wrap to negative.
  		itemCounts[id] += (short) amount;

  		if (id == 0) playerActor.refreshAnimation();

  		// lastIndex is set only while it is -1, so it keeps the first of items 16, 17 or 18 that
  		// is recorded.
  		if (lastIndex == -1 && (id == 16 || id == 17 || id == 18)) lastIndex = id;

  		// A tracked flag turns on once its item count is positive, and it is never cleared here.
  		for (int i = 0; i < blockedFlags.length; ++i) if (!blockedFlags[i] && itemCounts[GameData.trackedItems[i]] > 0) blockedFlags[i] = true;

  		// With notify set, the count still changes, but no notice and no progress icons are
  		// queued.
  		if (notify) return;

  		final int n;

  		if ((n = id * 6) != -1)
  		{
  			String s1 = readString(GameData.itemInfo[n]);
  			// Gaining 3 shows "+ name(3)". A single item shows no count.
  			if (amount > 1) s1 = s1 + "(" + amount + ")";
  			addNotice("+ " + s1);
  		}

  		// Every entry whose slot 3 is this item queues an icon with "count/goal" text and whether
  		// the goal is met. For example, 3 of 5 gives "3/5" and false.
  		for (int i = 0; i < entries.size(); ++i)
  			if (((int[]) entries.elementAt(i))[3] == id)
  			{
  				final int v3 = ((int[]) entries.elementAt(i))[4];
  				final short v4 = itemCounts[id];
  				final int v5 = v3;
  				final Object[] array2 = {new StringBuffer().append(v4).append("/").append(v5).toString(), new Boolean(v4 >= v5)};

  				iconQueue.addElement(array2);
  			}
  	}

  	private static final void processUnit(final MapObject unit)
  	{
  		if (unit.kind == 1)
  		{
  			// A producer whose countdown in motionData[6] is exactly 0 yields the item in column 4
  			// of its producerTable row. Setting the countdown to -1 keeps it from yielding again.
  			if (unit.flags[7] && unit.motionData[6] == 0)
  			{
  				final MapObject mapObject = unit;
  				int index;

  				for (index = 0; index < GameData.producerTable.length / 10; ++index)
  					if (GameData.producerTable[1 + index * 10] == mapObject.attributes[7]) break;

  				if (index < GameData.producerTable.length)
  				{
  					recordEvent(GameData.producerTable[4 + index * 10], 1, false);
  					unit.motionData[6] = -1;
  				}

  				return;
  			}

  			if (unit.scripts[0] != null)
  			{
  				final MapObject mapObject = unit;
  				activeUnit = unit;
  				final byte attribute = unit.attributes[7];

  				// Units whose type has 0 in column 1 turn to face the player before the dialog.
  				// Directions 0, 2, 4 and 6 use animation columns 2, 3, 4 and 5.
  				if (mapObject.kind == 1 && GameData.unitTypes[unit.attributes[7]][1] == 0)
  					switch (toAxisDirection(compassDirection(mapObject.getCellY(), mapObject.getCellX(), playerActor.getCellY(), playerActor.getCellX())))
  					{
  					case 4:
  						mapObject.sprite.playAnimation(GameData.unitTypes[attribute][4], false);
  						break;

  					case 0:
  						mapObject.sprite.playAnimation(GameData.unitTypes[attribute][2], false);
  						break;

  					case 2:
  						mapObject.sprite.playAnimation(GameData.unitTypes[attribute][3], false);
  						break;

  					case 6:
  						mapObject.sprite.playAnimation(GameData.unitTypes[attribute][5], false);
  						break;
  					}

  				// A script is queued only once, even when the unit is used again.
  				if (!activeFlags.contains(activeUnit.scripts[0])) activeFlags.addElement(activeUnit.scripts[0]);

  				hasDialog = true;

  				setSoftLabels(1);

  				return;
  			}
  		}
  		else if (unit.kind == 4)
  		{
  			recordEvent(unit.motionData[0], 1, false);

  			final MapObject mapObject2 = unit;
  			if (mapObject2.kind == 1) unregisterSprite(mapObject2.motionData[4]);

  			if (activeButton != -1 && mapObject2.attributes[0] == activeButton) removeActor(mapObject2, true);

  			final Enumeration elements = actorGroups.elements();
  			// The pickup leaves only the first group that holds it.
  			while (elements.hasMoreElements())
  			{
  				final Vector obj;
  				if ((obj = (Vector) elements.nextElement()).contains(mapObject2))
  				{
  					obj.removeElement(mapObject2);
  					break;
  				}
  			}

  			// If activeLayer pointed at the picked-up object, it falls back to playerActor.
  			if (unit == activeLayer) activeLayer = playerActor;

  			return;
  		}
  		else
  		{
  			if (unit.kind == 8)
  			{
  				if (unit.spriteId == 69) recordEvent(6, 1, false);
  				else recordEvent(29, 1, false);

  				removeActor(unit, true);

  				return;
  			}

  			if (unit.spriteId == 87 || unit.spriteId == 88 || unit.spriteId == 10)
  			{
  				cursorActor = unit;
  				dirtyFlag = true;
  				bossCooldown = -1;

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

  				final int v9 = unit.variant; int v10;

  				switch (v9)
  				{
  				case 40:
  					v10 = 31;
  					break;

  				case 41:
  					v10 = 32;
  					break;

  				case 42:
  					v10 = 33;
  					break;

  				case 45:
  					v10 = 40;
  					break;

  				case 46:
  					v10 = 41;
  					break;

  				case 47:
  					v10 = 42;
  					break;

  				case 48:
  					v10 = 55;
  					break;

  				case 49:
  					v10 = 56;
  					break;

  				case 50:
  					v10 = 57;
  					break;

  				default:
  					v10 = -1;
  					break;
  				}

  				recordEvent(v10, 1, false);
  				unit.sprite.setFrame(1);

  				// The opened object is stored under the current activeButton together with its
  				// position, and saveGame writes this map out.
  				final Integer key = new Integer(activeButton);

  				Vector list;

  				if (animationMap.containsKey(key)) list = (Vector) animationMap.get(key);
  				else
  				{
  					final Hashtable animationMap = World.animationMap;
  					list = new Vector();
  					animationMap.put(key, list);
  				}

  				list.addElement(new int[]{unit.posX, unit.posY, unit.spriteId, unit.spriteId});
  			}
  		}
  	}

  	private static final void resetGame()
  	{
  		phaseCode = 0;
  		phaseTimer2 = 0;
  		backgroundLayer = new Sprite2(loadResource(570753310));
  		endSprite = null;
  		animController = null;

  		startPhaseA(false);

  		handleCommand(109);

  		currentState = 109;
  	}

  	private static final void trySpawnEnemy(final int[] data)
  	{
  		// Nothing spawns unless the target tile is passable, no spawn is running, activeSpriteA is
  		// null and the player is standing still.
  		if (isPassable(data[2]) && !bossActive && activeSpriteA == null && playerActor.velX == 0 && playerActor.velY == 0)
  		{
  			bossActive = true;
  			bossTimer = 0;
  			playerActor.applyAnimation(true);

  			final MapObject mapObject;

  			(mapObject = MapObject.createAtPixel(6, playerActor.posX, playerActor.posY)).motionData[6] = 0;
  			mapObject.attributes[1] = mapObject.attributes[2] = 0;
  			mapObject.flags[1] = false;
  			mapObject.resetSprite(61);
  			mapObject.motionData[0] = (mapObject.motionData[1] = (mapObject.motionData[2] = (mapObject.motionData[3] = (mapObject.motionData[4] = (mapObject.motionData[5] = 0)))));
  			mapObject.playMoveAnim();
  			mapObject.motionData[5] = 70000;

  			// The launch follows the player's facing in attributes[1]: 0 gives a negative Y speed,
  			// 2 a positive X, 4 a positive Y and anything else a negative X. The cross axis gets a
  			// random spread within 20000 either way.
  			if (playerActor.attributes[1] == 0)
  			{
  				mapObject.motionData[3] = randomRange(-20000, 20000);
  				mapObject.motionData[4] = -60000;
  			}
  			else if (playerActor.attributes[1] == 2)
  			{
  				mapObject.motionData[3] = 80000;
  				mapObject.motionData[4] = randomRange(-20000, 20000);
  			}
  			else if (playerActor.attributes[1] == 4)
  			{
  				mapObject.motionData[3] = randomRange(-20000, 20000);
  				mapObject.motionData[4] = 60000;
  			}
  			else
  			{
  				mapObject.motionData[3] = -80000;
  				mapObject.motionData[4] = randomRange(-20000, 20000);
  			}

  			mapObject.motionData[0] = playerActor.posX;
  			mapObject.motionData[1] = playerActor.posY;
  			mapObject.motionData[2] = 24576;

  			addActor(bossSprite = mapObject, true);

  			activeLayer = bossSprite;
  			// -1 means no spawn entry was chosen, and it stays -1 when the roll misses.
  			alphaLevel = -1;

  			// Spawn rows have 8 values: column 1 is difficulty, 2 is weight, 3 is mode, and 6 is
  			// the owner button or -1 for any. Mode 1 rows count only in hard mode, mode 0 rows
  			// only outside it, and other values in both.
  			int n4 = 0;

  			// total weight of the spawn entries that match owner, difficulty and mode
  			for (int i = 0; i < GameData.spawnTable.length / 8; ++i)
  				if ((GameData.spawnTable[(i << 3) + 6] == -1 || GameData.spawnTable[(i << 3) + 6] == activeButton) && GameData.spawnTable[(i << 3) + 1] == difficulty && (GameData.spawnTable[(i << 3) + 3] != 1 && !hardMode || GameData.spawnTable[(i << 3) + 3] != 0 && hardMode))
  					n4 += GameData.spawnTable[(i << 3) + 2];

  			// The roll range is the total weight scaled by 100/60, so about 60% of rolls land on
  			// an entry. With weights 10 and 20 the total is 30 and the roll spans 0 to 50. Rolls
  			// up to 10 pick the first entry, because <= sends a roll on a boundary to the earlier
  			// one. Rolls 11 to 29 pick the second, and 30 or more pick nothing.
  			final int n5;

  			// weighted pick; rolls past the total spawn nothing
  			if ((n5 = randomRange(0, n4 * 100 / 60)) < n4)
  				for (int n6 = 0, j = 0; j < GameData.spawnTable.length / 8; ++j)
  					if ((GameData.spawnTable[(j << 3) + 6] == -1 || GameData.spawnTable[(j << 3) + 6] == activeButton) && GameData.spawnTable[(j << 3) + 1] == difficulty && (GameData.spawnTable[(j << 3) + 3] != 1 && !hardMode || GameData.spawnTable[(j << 3) + 3] != 0 && hardMode))
  					{
  						if (n5 <= n6 + GameData.spawnTable[(j << 3) + 2])
  						{
  							alphaLevel = (byte) j;
  							break;
  						}

  						n6 += GameData.spawnTable[(j << 3) + 2];
  					}
  		}
  	}

  	public static final MapObject createUnit(final int n, final int attr1, final int cellX, final int cellY)
  	{
  		final byte b = GameData.unitTypes[n][0];

  		final MapObject mapObject;
  		(mapObject = MapObject.createAtCell(1, cellX, cellY)).attributes[7] = (byte) n;
  		mapObject.attributes[2] = -1;
  		mapObject.attributes[3] = -1;
  		mapObject.attributes[4] = -1;
  		mapObject.attributes[0] = (byte) attr1;
  		mapObject.motionData[7] = -1;
  		mapObject.resetSprite(b);

  		int i = 0;

  		boolean b2;

  		while (true)
  		{
  			// A type is a producer when some producerTable row of 10 values has it in column 1.
  			// variant keeps that row's index.
  			if (i >= GameData.producerTable.length / 10)
  			{
  				b2 = false;
  				break;
  			}
  			if (GameData.producerTable[1 + i * 10] == n)
  			{
  				b2 = true;
  				break;
  			}
  			++i;
  		}

  		// Types 0 and 8 and producers get no overlay.
  		if (n != 0 && !b2 && n != 8) mapObject.initOverlay();

  		if (b2)
  		{
  			mapObject.flags[7] = true;

  			for (int j = 0; j < GameData.producerTable.length / 10; ++j)
  			{
  				if (GameData.producerTable[1 + j * 10] == n)
  				{
  					mapObject.variant = j;
  					break;
  				}
  			}

  		}

  		// motionData[6] is the countdown that processUnit checks for 0. Producers start from
  		// column 6 of their row, type 34 from 400 and type 36 from 10. Everything else gets -1, so
  		// it never fires.
  		if (b2)
  		{
  			final short n2 = GameData.producerTable[6 + mapObject.variant * 10];
  			mapObject.motionData[6] = n2;
  		}
  		else if (mapObject.attributes[7] == 34)
  		{
  			mapObject.motionData[6] = 400;
  		}
  		else if (mapObject.attributes[7] == 36)
  		{
  			mapObject.motionData[6] = 10;
  		}
  		else
  		{
  			mapObject.motionData[6] = -1;
  		}

  		if (n == 37)
  		{
  			mapObject.setSize(GameData.spriteMetrics[12][1], GameData.spriteMetrics[12][2]);
  			// The metric is shifted left by 10 to match anchorY's scale, so a value of 8 moves the
  			// anchor by 8192.
  			mapObject.anchorY -= GameData.spriteMetrics[12][3] << 10;
  		}

  		mapObject.selectAnimation();

  		return mapObject;
  	}

  	public static final MapObject createProjectile(final int spriteId, final int posX, final int posY)
  	{
  		final MapObject bossSprite;
  		(bossSprite = MapObject.createAtPixel(8, posX, posY)).resetSprite(spriteId);
  		bossSprite.attributes[1] = 0;
  		bossSprite.motionData[0] = posX;
  		bossSprite.motionData[1] = posY;

  		// cursorActor must be non-null here, as processUnit leaves it.
  		if (cursorActor.spriteId == 10) bossSprite.motionData[2] = 73728;
  		else bossSprite.motionData[2] = 122880;

  		int randomRange;

  		// The angle, in degrees, points away from the player: 315 to 360 when the player is to the
  		// left, 180 to 225 otherwise. Adding 90 turns the sine into the X component, so the speeds
  		// are 15000 times cos and sin.
  		if (playerActor.posX < posX) randomRange = randomRange(315, 360);
  		else randomRange = randomRange(180, 225);

  		bossSprite.motionData[3] = mulFixed(15000, sinFixed(randomRange + 90));
  		bossSprite.motionData[4] = mulFixed(15000, sinFixed(randomRange));
  		bossSprite.motionData[5] = 20000;

  		return bossSprite;
  	}

  	/**
  	 * Writes the whole world state to one byte stream and hands it to saveSlot. The field order is
  	 * the file format: a reader has to consume the same fields in exactly this order. Modes 0 and
  	 * 1 go to slot 1, modes 2 and 3 to slot 2.
  	 */
  	private static final void saveGame(final int n)
  	{
  		// Any exception, including one from saveSlot, is dropped and the method returns normally.
  		try
  		{
  			final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
  			final DataOutputStream dataOutputStream;
  			(dataOutputStream = new DataOutputStream(outputStream)).writeByte(blockId);
  			dataOutputStream.writeByte(activeButton);

  			writeShortArray(itemCounts, dataOutputStream);
  			writeShortArray(attackPower, dataOutputStream);
  			writeShortArray(defense, dataOutputStream);
  			writeShortArray(speed, dataOutputStream);
  			writeShortArray(heights, dataOutputStream);

  			writeBooleanArray(seenFlags, dataOutputStream);

  			// A null frameTable is written as count 0, the same bytes as an empty table.
  			if (frameTable == null)
  			{
  				dataOutputStream.writeByte(0);
  			}
  			else
  			{
  				dataOutputStream.writeByte(frameTable.length);
  				for (int i = 0; i < frameTable.length; ++i) writeShortArray(frameTable[i], dataOutputStream);

  			}

  			writeByteArray(saveBytes, dataOutputStream);
  			writeBooleanArray(blockedFlags, dataOutputStream);
  			writeBooleanArray(spriteVisible, dataOutputStream);

  			dataOutputStream.writeBoolean(isAlerted);
  			dataOutputStream.writeInt(phase);
  			dataOutputStream.writeInt(bonusScore);
  			dataOutputStream.writeBoolean(hardMode);
  			dataOutputStream.writeBoolean(pendingSound);
  			dataOutputStream.writeInt(endX);
  			dataOutputStream.writeBoolean(isSaved);
  			dataOutputStream.writeBoolean(hintShown);
  			dataOutputStream.writeBoolean(alarmOn);
  			dataOutputStream.writeBoolean(dashFlag);
  			writeIntArray(spriteFlags, dataOutputStream);
  			dataOutputStream.writeByte(difficulty);
  			dataOutputStream.writeBoolean(fastForward);
  			writeIntArray(goalCounts, dataOutputStream);
  			dataOutputStream.writeByte(lastInput);

  			// Counts, and for the later maps the keys too, go through writeByte, which keeps only
  			// the low 8 bits. A map with more than 255 entries, or a key above 255, does not read
  			// back as written. itemIndex keys and values are written as full ints.
  			dataOutputStream.writeByte(itemIndex.size());

  			Enumeration enumeration = itemIndex.keys();

  			while (enumeration.hasMoreElements())
  			{
  				final Integer n2 = (Integer) enumeration.nextElement();
  				final Integer n3 = (Integer) itemIndex.get(n2);
  				dataOutputStream.writeInt(n2);
  				dataOutputStream.writeInt(n3);
  			}

  			dataOutputStream.writeByte(cacheTable.size());

  			enumeration = cacheTable.keys();

  			while (enumeration.hasMoreElements())
  			{
  				final Integer n4 = (Integer) enumeration.nextElement();
  				final int[] array = (int[]) cacheTable.get(n4);
  				dataOutputStream.writeInt(n4);
  				writeIntArray(array, dataOutputStream);
  			}

  			dataOutputStream.writeByte(cache.size());

  			enumeration = cache.keys();

  			while (enumeration.hasMoreElements())
  			{
  				final Integer n5 = (Integer) enumeration.nextElement();
  				final Vector obj = (Vector) cache.get(n5);
  				dataOutputStream.writeByte(n5);
  				dataOutputStream.writeByte(obj.size());

  				for (int j = 0; j < obj.size(); ++j) writeShortArray((short[]) obj.elementAt(j), dataOutputStream);

  			}

  			dataOutputStream.writeByte(animationMap.size());

  			enumeration = animationMap.keys();

  			while (enumeration.hasMoreElements())
  			{
  				final Integer n6 = (Integer) enumeration.nextElement();
  				final Vector obj2 = (Vector) animationMap.get(n6);
  				dataOutputStream.writeByte(n6);
  				dataOutputStream.writeByte(obj2.size());

  				for (int k = 0; k < obj2.size(); ++k) writeIntArray((int[]) obj2.elementAt(k), dataOutputStream);

  			}

  			// This zero byte is always written, so a reader must skip one byte before the entry
  			// count.
  			dataOutputStream.writeByte(0);
  			dataOutputStream.writeByte(entries.size());

  			enumeration = entries.elements();

  			while (enumeration.hasMoreElements()) writeIntArray((int[]) enumeration.nextElement(), dataOutputStream);


  			// Only modes 0 and 1 save scripts. Only the first row of each script is written, and
  			// scripts whose first value is negative are left out.
  			if (n == 0 || n == 1)
  			{
  				final Vector obj3 = new Vector();
  				enumeration = activeFlags.elements();
  				int[][] array3;

  				while (enumeration.hasMoreElements()) if ((array3 = (int[][]) enumeration.nextElement())[0][0] >= 0) obj3.addElement(array3);

  				dataOutputStream.writeByte(obj3.size());
  				enumeration = obj3.elements();

  				while (enumeration.hasMoreElements())
  				{
  					array3 = (int[][]) enumeration.nextElement();
  					writeIntArray(array3[0], dataOutputStream);
  				}

  				final Vector obj4 = new Vector();
  				enumeration = pendingEvents.elements();

  				while (enumeration.hasMoreElements()) if ((array3 = (int[][]) enumeration.nextElement())[0][0] >= 0) obj4.addElement(array3);


  				dataOutputStream.writeByte(obj4.size());
  				enumeration = obj4.elements();

  				while (enumeration.hasMoreElements())
  				{
  					array3 = (int[][]) enumeration.nextElement();
  					writeIntArray(array3[0], dataOutputStream);
  				}
  			}

  			Enumeration enumeration2;
  			// Modes 0, 1 and 3 keep every tracked sprite. Mode 2 keeps only those whose
  			// motionData[4] equals playerHash.
  			if (n == 0 || n == 1 || n == 3)
  			{
  				dataOutputStream.writeByte(activeSprites.size());
  				enumeration2 = activeSprites.elements();
  			}
  			else
  			{
  				// only the player's own sprites are kept
  				final Vector obj5 = new Vector();
  				enumeration = activeSprites.elements();
  				MapObject obj6;

  				while (enumeration.hasMoreElements()) if ((obj6 = (MapObject) enumeration.nextElement()).motionData[4] == playerHash) obj5.addElement(obj6);

  				enumeration2 = obj5.elements();
  				dataOutputStream.writeByte(obj5.size());
  			}

  			while (enumeration2.hasMoreElements()) dataOutputStream.write(((MapObject) enumeration2.nextElement()).serialize());

  			dataOutputStream.writeByte(actorGroups.size());
  			enumeration2 = actorGroups.keys();

  			while (enumeration2.hasMoreElements())
  			{
  				final Integer n7 = (Integer) enumeration2.nextElement();
  				final Vector obj7 = (Vector) actorGroups.get(n7);
  				dataOutputStream.writeByte(n7);
  				final Vector obj8 = new Vector();

  				// Only members of kind 4 are saved, each as spriteId, item id, posX and posY.
  				// Other kinds in the group are dropped.
  				for (int l = 0; l < obj7.size(); ++l)
  				{
  					final MapObject mapObject;
  					if ((mapObject = (MapObject) obj7.elementAt(l)).kind == 4)
  						obj8.addElement(new int[]{mapObject.spriteId, mapObject.motionData[0], mapObject.posX, mapObject.posY});
  				}

  				dataOutputStream.writeByte(obj8.size());

  				for (int l = 0; l < obj8.size(); ++l) writeIntArray((int[]) obj8.elementAt(l), dataOutputStream);

  			}

  			dataOutputStream.close();
  			// saveData holds the bytes only while saveSlot runs and is cleared right after.
  			saveData = outputStream.toByteArray();
  			saveSlot(n == 2 || n == 3 ? 2 : 1);
  			saveData = null;
  			outputStream.close();
  		}
  		catch (Exception ex)
  		{
  		}
  	}
  }
