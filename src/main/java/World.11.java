import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class World {

	private static String textValue;
	private static int selectedIndex = -1;
	private static boolean[] flags;
	private static GameFont mainFont;
	private static GameFont menuFont;
	private static GameFont textFont;
	private static int previousState = -1;
	private static int loadStep;
	private static int loadTotal;
	private static int frameCounter;
	private static int oldPlayerHash = "old_player".hashCode();
	private static int offsetX;
	private static int offsetY;
	private static int[][][] animFrames;
	private static int[] layerOrder;
	private static MapObject focusObject;
	private static Hashtable actorGroups;
	public static boolean dirtyFlag;
	private static int[] tempPoint;
	private static ActorList activeSprites;
	public static ActorList deadList;
	private static Hashtable resourceCache;
	public static Hashtable cacheTable;
	private static Vector entries;
	public static int[] cameraPos;
	public static byte[] dataBuffer;
	private static int[][] mapGrid;
	private static GameScreen canvas;
	public static Thread[] workerThreads;
	public static Display display;
	public static int screenHeight;
	public static int screenWidth;
	private static Image backBuffer;
	private static Thread logicThread;
	private static Player gamePlayer;
	private static byte[] cosTable;
	private static byte[] sqrtTable;
	private static Random random;
	private static boolean[] timerActive;
	private static int[] timerValues;
	private static int[] timerReloads;
	private static Stack clipStack;
	private static int frameInputs;
	private static int queuedInputs;
	public static int activeInputs;
	private static int leftKeyCode;
	private static int rightKeyCode;
	private static int backKeyCode;
	private static boolean swapSoftKeys;
	private static Command leftCommand;
	private static Command rightCommand;
	private static char[] softKeyLeft;
	private static char[] softKeyRight;
	private static char[] okWord;
	private static char[] prevWord;
	private static char[] nextWord;
	private static char[] backWord;
	private static char[] cancelWord;
	private static GameFont cachedSoftKeyFont;
	private static int softKeyLeftAlign;
	private static int softKeyRightAlign;
	private static int leftSoftkeyType;
	private static int cancelPriority;
	private static final char[] emptyLabel = new char[0];
	private static int softKeyMaxWidth;
	private static Sprite[][] cursorSprites;
	private static Sprite activeCmdI;
	private static MapObject[] activeLayers;
	private static int[] aliasTable;
	private static short[] countTable;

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

	public static int[][] readIntArray2D2(DataInputStream is) throws IOException {
		int[][] arr = new int[is.readShort()][];
		for (int i = 0; i < arr.length; i++) {
			arr[i] = readIntArray2(is);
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
				int baseId = aliasTable[index];
				int topId = aliasTable[index + 2];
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
		int hi = v[0] >> 5;
		int lo = v[1] >> 5;
		int n = hi * hi + lo * lo;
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
					int step = (result + 1 + n / result) >> 1;
					result = (step + 1 + n / step) >> 1;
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
		boolean neg = false;
		boolean neg2 = false;
		if (deg < 0) {
			neg2 = true;
			deg = -deg;
		}
		while (deg >= 360) {
			deg -= 360;
		}
		if (deg > 180) {
			neg = true;
			deg = 360 - deg;
		}
		if (deg > 90 && deg <= 180) {
			deg = 180 - deg;
		}
		// An angle of exactly 90 uses the full 256 directly because the table holds only 0..89.
		int v = 256;
		if ((deg = deg * 90 / 90) < 90) {
			if (cosTable == null) {
				cosTable = new byte[] { 0, 4, 8, 13, 17, 22, 26, 31, 35, 40, 44, 48, 53, 57, 61, 66, 70, 74, 79, 83, 87,
						91, 95, 100, 104, 108, 112, 116, 120, 124, -128, -125, -121, -117, -113, -110, -106, -102, -99,
						-95, -92, -89, -85, -82, -79, -75, -72, -69, -66, -63, -60, -58, -55, -52, -49, -47, -44, -42,
						-39, -37, -35, -33, -30, -28, -26, -24, -23, -21, -19, -18, -16, -14, -13, -12, -10, -9, -8, -7,
						-6, -5, -4, -4, -3, -2, -2, -1, -1, -1, -1, -1, -1 };
			}
			v = unsignedByte(cosTable[deg]);
		}
		if (neg) {
			v = -v;
		}
		if (neg2) {
			v = -v;
		}
		// The shift by 2 scales the table's 0..256 up to 0..1024.
		return v << 2;
	}

	/**
	 * Maps a stored byte to 0..255.
	 */
	private static int unsignedByte(byte b) {
		int ret = b;
		if (b < 0) {
			ret += 256;
		}
		return ret;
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
		int low = 0;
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
			int midValue = arr[left] & mask;
			while (end > start) {
				for (; (arr[start] & mask) <= midValue && start <= right && end > start; start++) {
				}
				for (; (arr[end] & mask) > midValue && end >= left && end >= start; end--) {
				}
				if (end > start) {
					int tmp = arr[start];
					arr[start] = arr[end];
					arr[end] = tmp;
				}
			}
			int tmp = arr[left];
			arr[left] = arr[end];
			arr[end] = tmp;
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
		int n = 0;
		RecordStore rs = null;
		boolean ret = false;
		try {
			rs = RecordStore.openRecordStore(recordStoreName(slot), false);
			n = rs.getNumRecords();
		} catch (Exception ignored) {
		}

		closeStore(rs);

		if (n != 0) {
			ret = true;
		}
		return ret;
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
		int i = keyToFlag(key);
		if (isPressed) {
			int dir = 1;
			int dir2 = -1;
			if (swapSoftKeys) {
				dir = -1;
				dir2 = 1;
			}
			boolean softKey = false;
			int side = 0;
			// Soft keys match their code under either sign. A soft-key press sets no input flags
			// at all.
			if (key == leftKeyCode || key == -leftKeyCode) {
				softKey = true;
				side = dir;
			} else if (key == rightKeyCode || key == -rightKeyCode) {
				softKey = true;
				side = dir2;
			}

			if (softKey) {
				Command command = leftCommand;
				char[] label = softKeyLeft;
				if (side == -1) {
					command = rightCommand;
					label = softKeyRight;
				}
				// a soft key without a label does nothing
				if (label != emptyLabel) {
					handleCommandPriority(command);
				}
				return;
			}
			if (key == backKeyCode) {
				addInputFlag(10485760);
				return;
			}
			// These two bits are only queued and never held in activeInputs.
			if (i != 4194304 && i != 2097152) {
				activeInputs |= i;
			}
			addInputFlag(i);
			return;
		}
		// A release clears held bits only. Bits already queued for the frame stay queued.
		removeInputFlag(i);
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
		if ((frameInputs & flag) == flag) {
			return true;
		}
		return false;
	}

	private static void addInputFlag(int flag) {
		queuedInputs |= flag;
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
			softKeyLeft = cancelWord;
			softKeyLeftAlign = 0;
			break;
		case 4:
			softKeyLeft = okWord;
			softKeyLeftAlign = 0;
			break;
		case 16:
			softKeyLeft = nextWord;
			softKeyLeftAlign = 3;
			break;
		default:
			softKeyLeft = emptyLabel;
			softKeyLeftAlign = -1;
			break;
		}
		switch (flags & 10) {
		case 2:
			softKeyRight = prevWord;
			softKeyRightAlign = 1;
			break;
		case 8:
			softKeyRight = backWord;
			softKeyRightAlign = 2;
			break;
		default:
			softKeyRight = emptyLabel;
			softKeyRightAlign = -1;
			break;
		}
		// Bit 32 overrides both sides with a blank label that is still pressable.
		if ((flags & 32) == 32) {
			softKeyLeft = softKeyRight = " ".toCharArray();
			softKeyLeftAlign = softKeyRightAlign = -1;
		}
		softKeyMaxWidth = cachedSoftKeyFont.getWidth();
	}

	private static void updateActors(int dt) {
		// Rows may be null, but entries within a row may not.
		for (int i = 0; i < cursorSprites.length; i++) {
			if (cursorSprites[i] == null) {
				continue;
			}
			for (int j = 0; j < cursorSprites[i].length; j++) {
				cursorSprites[i][j].advance(dt);
			}
		}
	}

	private static void initCursor() {
		if (cursorSprites == null) {
			cursorSprites = new Sprite[2][];
		}

		// The sprite is rebuilt only when id 126 is not already active. Any previous sprite is
		// deactivated before 126 is activated.
		if (activeCmdI == null || activeCmdI.id != 126) {
			if (activeCmdI != null) {
				cursorSprites[0] = null;
				deactivate(activeCmdI.id, 0);
				activeCmdI = null;
			}

			activate(126, 0);
			activeCmdI = new Sprite(126, 0);
			resetGame2();

			int count = countTable[126];
			cursorSprites[0] = new Sprite[count];
			for (int i = 0; i < count; i++) {
				cursorSprites[0][i] = new Sprite(126, 0);
				cursorSprites[0][i].init(i, true);
			}
			resetGame2();
		}
	}

	/**
	 * activeLayers needs at least as many slots as there are on-screen items. The tail is nulled
	 * so entries from earlier frames do not remain, and only the first n are sorted.
	 */
	private static void collectActiveLayers(ActorList layers) {
		int n = 0;
		for (int i = 0; i < layers.count; i++) {
			MapObject e = layers.items[i];
			if (e != null && e.isOnScreen()) {
				activeLayers[n++] = e;
			}
		}

		for (int i = n; i < activeLayers.length; i++) {
			activeLayers[i] = null;
		}

		if (n > 0) {
			sortObjects(activeLayers, 0, n - 1, n);
		}
	}
}
