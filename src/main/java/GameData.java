import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * The game's static tables, read from five resources by {@link #load(int)} and dropped again by
 * {@link #releaseResource(int)}. Each resource holds its tables one after another, in the order
 * below, each written in the format of the World reader named (all big-endian, counts are signed
 * 16-bit):
 * <pre>
 * 421 ("/1a5") sprite sets and HUD: groups readShortArray2D, primaryIds readIntArray2,
 *                 secondaryIds readIntArray2, frameResourceIds readIntArray2,
 *                 hudIconPositions readShortArray
 * 453 ("/1c5") items: itemTable readIntArray2, itemOrder readShortArray, itemIds readShortArray,
 *                 itemStats readShortArray
 * 299 ("/12b") maps: levelTable readIntArray2, warpTable readByteArrays, tileInfo readByteArrays,
 *                 spriteMetrics readByteArrays
 * 268 ("/10c") actors: unitTypes readByteArrays, talkerSlots readIntArray2, producerTable
 *                 readShortArray, attrCounts, motionCounts, pathCounts, scriptCounts, flagCounts,
 *                 textCounts readByteArray each, dirTable readByteArrays
 * 343 ("/157") scripts and text: blockOffsets readIntArray2, recordSizes readByteArray,
 *                 helpEntries readIntArray2D
 * </pre>
 * Formats: readByteArray = short n, n bytes; readShortArray = short n, n shorts; readIntArray2 =
 * short n, n ints; readByteArrays / readShortArray2D = short rows, then each row as readByteArray /
 * readShortArray; readIntArray2D = short rows, then each row as short n and n ints (n = 0 gives a
 * null row).
 */
public class GameData {

    // 421: sprite sets and HUD
    static short[][] groups;
    static int[] primaryIds;
    static int[] secondaryIds;
    static int[] frameResourceIds;
    static short[] hudIconPositions;

    // 453: items
    static int[] itemTable;
    static short[] itemOrder;
    static short[] itemIds;
    static short[] itemStats;

    // 299: maps
    static int[] levelTable;
    static byte[][] warpTable;
    static byte[][] tileInfo;
    static byte[][] spriteMetrics;

    // 268: actors
    static byte[][] unitTypes;
    static int[] talkerSlots;
    static short[] producerTable;
    static byte[] attrCounts;
    static byte[] motionCounts;
    static byte[] pathCounts;
    static byte[] scriptCounts;
    static byte[] flagCounts;
    static byte[] textCounts;
    static byte[][] dirTable;

    // 343: scripts and text
    static int[] blockOffsets;
    static byte[] recordSizes;
    static int[][] helpEntries;

    /**
     * Reads the whole resource of the id and sets that id's tables; any other id is read but sets
     * nothing. If a read fails, the tables already read for that id stay replaced.
     */
    static void load(int id) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(World.loadResource(id)));
        try {
            // Each case must read its tables in the order DataGen wrote them; one table read out
            // of order shifts every later one in the resource.
            switch (id) {
            case 421:
                groups = World.readShortArray2D(in);
                primaryIds = World.readIntArray2(in);
                secondaryIds = World.readIntArray2(in);
                frameResourceIds = World.readIntArray2(in);
                hudIconPositions = World.readShortArray(in);
                break;
            case 453:
                itemTable = World.readIntArray2(in);
                itemOrder = World.readShortArray(in);
                itemIds = World.readShortArray(in);
                itemStats = World.readShortArray(in);
                break;
            case 299:
                levelTable = World.readIntArray2(in);
                warpTable = World.readByteArrays(in);
                tileInfo = World.readByteArrays(in);
                spriteMetrics = World.readByteArrays(in);
                break;
            case 268:
                unitTypes = World.readByteArrays(in);
                talkerSlots = World.readIntArray2(in);
                producerTable = World.readShortArray(in);
                attrCounts = World.readByteArray(in);
                motionCounts = World.readByteArray(in);
                pathCounts = World.readByteArray(in);
                scriptCounts = World.readByteArray(in);
                flagCounts = World.readByteArray(in);
                textCounts = World.readByteArray(in);
                dirTable = World.readByteArrays(in);
                break;
            case 343:
                blockOffsets = World.readIntArray2(in);
                recordSizes = World.readByteArray(in);
                // Rows written with count 0 come back null, so each row may be null.
                helpEntries = World.readIntArray2D(in);
                break;
            }
        } finally {
            // Closed in finally, also when a read fails.
            in.close();
        }
    }

    /**
     * Only drops the references to the id's tables, which read null until load runs again; tables
     * of other ids stay, and an unknown id changes nothing.
     */
    static void releaseResource(int id) {
        switch (id) {
        case 421:
            groups = null;
            primaryIds = null;
            secondaryIds = null;
            frameResourceIds = null;
            hudIconPositions = null;
            break;
        case 453:
            itemTable = null;
            itemOrder = null;
            itemIds = null;
            itemStats = null;
            break;
        case 299:
            levelTable = null;
            warpTable = null;
            tileInfo = null;
            spriteMetrics = null;
            break;
        case 268:
            unitTypes = null;
            talkerSlots = null;
            producerTable = null;
            attrCounts = null;
            motionCounts = null;
            pathCounts = null;
            scriptCounts = null;
            flagCounts = null;
            textCounts = null;
            dirTable = null;
            break;
        case 343:
            blockOffsets = null;
            recordSizes = null;
            helpEntries = null;
            break;
        }
    }
}
