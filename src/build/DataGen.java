import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/*
 * DataGen: writes the game's binary resources (the files that World.openResource reads from the
 * classpath root) from the plain text sources in src/data. Run from the project root:
 *     java src/build/DataGen.java src/data target/classes
 * (pom.xml runs it in phase process-resources). Nothing binary is committed.
 *
 * Where things go (all big-endian, formats as World reads them):
 *  - a plain resource id (bit 29 clear) is the classpath file "/" + hex(id & 0x7FFF), e.g.
 *    0x020001D6 -> "/1d6";
 *  - an archive id (bit 29 set) is entry (id & 0x7FFF) of archive (id >> 16 & 0xFF), which is the
 *    classpath file "/" + hex(archive); archive 0xFF = every language archive of the index.
 *    Archive file: u16 flags (bit 14 = s32 offsets), u16 N, N x (u16 id, u16|s32 offset), s32 end
 *    offset, data (offsets absolute; ids ascending).
 *  - the language index (entry 262 of archive 0x15) is built from the `language` and `alias`
 *    lines: s32 n, n x s32 alias target, u8 L, L x (UTF name, UTF description, s32 archive).
 *
 * Source files in src/data (all UTF-8; blank lines and lines starting with '#' are skipped):
 *
 * 1. strings.txt: "<id> <text>", the id hex (0x21FF0100) or decimal; the text is everything after
 *    the first space, kept as it is (no escapes, no trimming) and stored as plain UTF-8 in entry
 *    (id & 0x7FFF) of every language archive.
 *
 * 2. sprites.txt: the sprite sets ("/214" part table, set files "/215".."/299", part images in
 *    archives 9..20 = "/9".."/14", entry 666 + slot). Set s (0..132) draws part s = slot s, one
 *    image of the set's size and colour, anchored at its bottom centre; the tile set 126 draws
 *    tile i (animation i = map tile i) from part/slot 133 + i, anchored at its bottom centre too
 *    (tiles are drawn at the tile's bottom centre). Every set has `anims` animations of 2 frames
 *    (the part, then the part 1 px higher), 250 ms each; tile animations have one frame.
 *      groups g0 .. g11          12 group sizes (slots per part archive), sum >= 236
 *      anims N                   animations per set (default 32)
 *      frames S A N              animation A of set S has N frames (default 2)
 *      size W H                  default part size of a set (default 16 16)
 *      set S W H COLOUR          part size and colour of set S
 *      tiles N W H               tile count of set 126 (N <= 103) and tile size (24 24)
 *      tile I COLOUR             colour of tile I (default: a fixed palette)
 *
 * 3. every other *.txt (sorted by name; later definitions of the same file or entry replace
 *    earlier ones with a warning): resources written from typed values. A header line starts a
 *    resource; the value lines after it append to it, in order:
 *      res ID                    the resource with the id the code uses (decoded as above),
 *                                e.g. `res 0x030001A5` -> "/1a5", `res 0x25150103` -> archive 0x15
 *                                entry 259, `res 0x22FF01EB` -> entry 0x1EB of the language archives
 *      file HEXNAME              the plain classpath file "/HEXNAME", e.g. `file 1a5`
 *      entry ARCHIVE ENTRY       entry ENTRY of archive ARCHIVE (numbers)
 *    Value lines (numbers: decimal or 0x hex, may be negative; one line may hold many values):
 *      bytes v ..                one byte each          shorts v ..   two bytes each (s16/u16)
 *      ints v ..                 four bytes each        hex 0a ff ..  raw bytes in hex
 *      zeros N                   N zero bytes
 *      list8 v ..                s16 count, then a byte each     (World readByteArray)
 *      list16 v ..               s16 count, then an s16 each     (readShortArray)
 *      list32 v ..               s16 count, then an s32 each     (readIntArray2, type-5 id lists)
 *      utf TEXT                  writeUTF: u16 length + modified UTF-8
 *      text TEXT                 plain UTF-8, no length
 *        (TEXT = the rest of the line after one space; escapes \n \t \\ and backslash-u + 4 hex digits)
 *      png W H [BG]              the resource is a W x H PNG filled with BG (default transparent);
 *                                drawing lines may follow:
 *      rect X Y W H COLOUR       a filled rectangle
 *      label X Y W H COLOUR TEXT TEXT centred in the box, in the default font
 *      midi BPM PROGRAM NOTE:LEN ..  a one-track MIDI file (type 0, 96 ticks a beat); NOTE is a
 *                                MIDI key (60 = middle C) or r (rest), LEN in sixteenths
 *    Standalone lines (no header needed; they write their own resources):
 *      font IMAGEID METRICSID SIZE [FIRST LAST]  the bitmap font of TextRenderer: a PNG of white
 *                                glyphs with a dark outline (SansSerif, SIZE px, chars FIRST..LAST,
 *                                default 32..255, 16 columns) and its metrics (u16 first, u16 count,
 *                                u8 cell w, u8 cell h, u8 columns, u8 advance per char)
 *    Index lines (any generic file): `language NAME ARCHIVE DESCRIPTION..` (one per language, in
 *    list order) and `alias ID ..` (appends alias targets: type-6 id i -> target i).
 *    COLOUR = RRGGBB (opaque) or AARRGGBB, hex.
 *
 *    Examples for the game content: the GameData tables are plain files read by
 *    World.loadResource(id): `res 421` (= `file 1a5`), `res 453` ("/1c5"), `res 299` ("/12b"),
 *    `res 268` ("/10c"), `res 343` ("/157"); a table read by readShortArray is one `list16` line,
 *    readIntArray2 one `list32` line, readByteArrays / readShortArray2D `shorts ROWS` and then one
 *    `list8` / `list16` line per row, readIntArray2D `shorts ROWS` and one `list32` per row (an
 *    empty `list32` is a null row). Maps and event blocks are `res MAPID` / `res BLOCKID` followed
 *    by their typed values; map tile values index the tiles of sprites.txt (`tiles`).
 *    Names taken by the front end (frontend.txt, sprites.txt): files 5 9..12 15 16 17 167 174 175
 *    179 180 182 186 189 1b1 1b9 1d4 1d6 1ed 214..299; archive 0x15 entries 256 257 259 260 262;
 *    language entry 0x1EB (logo); archive 5 entry 286 (ending background).
 *
 * Extension points: a source file with its own format gets a method here and a line in
 * readSource (like readStrings / readSprites); it puts its output with putFile / putEntry /
 * putResource. Everything else goes through the generic format (readGeneric).
 */
public class DataGen {

    /** Plain classpath files by hex name. */
    static final Map<String, byte[]> files = new TreeMap<>();
    /** Archive entries by archive number, then entry number; archive 0xFF = language archives. */
    static final Map<Integer, TreeMap<Integer, byte[]>> archives = new TreeMap<>();
    static final List<String[]> languages = new ArrayList<>();
    static final List<Integer> aliases = new ArrayList<>();
    static final int LANGUAGE = 0xFF;

    public static void main(String[] args) throws Exception {
        // Headless mode lets the image and font drawing run without a display.
        System.setProperty("java.awt.headless", "true");
        File src = new File(args.length > 0 ? args[0] : "src/data");
        File out = new File(args.length > 1 ? args[1] : "target/classes");
        File[] sources = src.listFiles((d, n) -> n.endsWith(".txt"));
        // Sorting by name fixes which definition comes later and replaces the other.
        Arrays.sort(sources);
        // strings first, so a resource of another source on the same entry wins (e.g. the logo)
        for (File f : sources) if (f.getName().equals("strings.txt")) readSource(f);
        for (File f : sources) if (!f.getName().equals("strings.txt")) readSource(f);
        writeAll(out);
    }

    static void readSource(File f) throws IOException {
        List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
        switch (f.getName()) {
            case "strings.txt": readStrings(f.getName(), lines); break;
            case "sprites.txt": readSprites(f.getName(), lines); break;
            // add special formats here, e.g. case "maps.txt": readMaps(lines); break;
            default: readGeneric(f.getName(), lines); break;
        }
    }

    // ---------------------------------------------------------------- output

    static void putFile(String where, String name, byte[] data) {
        // Names are lower-cased so "1A5" and "1a5" are one file; the key is also the output file
        // name.
        if (files.put(name.toLowerCase(), data) != null) System.err.println("DataGen: " + where + ": file /" + name + " defined again");
    }

    static void putEntry(String where, int archive, int entry, byte[] data) {
        TreeMap<Integer, byte[]> a = archives.computeIfAbsent(archive, k -> new TreeMap<>());
        // Entries keep only their low 15 bits, the same mask putResource and readStrings apply to
        // ids.
        if (a.put(entry & 0x7FFF, data) != null)
            System.err.println("DataGen: " + where + ": archive " + Integer.toHexString(archive) + " entry " + (entry & 0x7FFF) + " defined again");
    }

    /** Puts data where the code finds resource id. */
    static void putResource(String where, int id, byte[] data) {
        // Ids whose bits 24..28 equal 6 are aliases, resolved through the index's alias list, so
        // they cannot hold data.
        if ((id & 0x1F000000) == 0x06000000) throw new IllegalArgumentException(where + ": alias id " + Integer.toHexString(id) + " names no data");
        // Bit 29 selects an archive in bits 16..23; e.g. 0x25150103 is archive 0x15, entry 0x103 =
        // 259.
        if ((id & 0x20000000) != 0) putEntry(where, (id >>> 16) & 0xFF, id & 0x7FFF, data);
        else putFile(where, Integer.toHexString(id & 0x7FFF), data);
    }

    static void writeAll(File out) throws IOException {
        out.mkdirs();
        if (languages.isEmpty()) throw new IllegalStateException("DataGen: no `language` line");
        // the index: entry 262 of archive 0x15
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(aliases.size());
        for (int a : aliases) d.writeInt(a);
        // The language count is one byte, so the list holds at most 255 languages.
        d.writeByte(languages.size());
        for (String[] l : languages) {
            // Per language: name, description, then archive, as the index format has them; l[1] is
            // the archive and l[2] the description.
            d.writeUTF(l[0]);
            d.writeUTF(l[2]);
            d.writeInt(num(l[1]));
        }
        // The index is put before the archives turn into files, so archive 0x15 carries it.
        putEntry("index", 0x15, 262, b.toByteArray());
        // language entries into each language archive
        TreeMap<Integer, byte[]> lang = archives.remove(LANGUAGE);
        for (String[] l : languages) {
            int a = num(l[1]) & 0x7FFF;
            if (lang != null) for (Map.Entry<Integer, byte[]> e : lang.entrySet()) {
                // putIfAbsent lets an entry put straight into one language's archive win over the
                // shared string of the same number.
                archives.computeIfAbsent(a, k -> new TreeMap<>()).putIfAbsent(e.getKey(), e.getValue());
            }
        }
        for (Map.Entry<Integer, TreeMap<Integer, byte[]>> a : archives.entrySet()) {
            // An archive becomes a plain file named by its hex number, so it and a `file` of the
            // same name replace each other with a warning.
            putFile("archives", Integer.toHexString(a.getKey()), archive(a.getValue()));
        }
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            Files.write(new File(out, f.getKey()).toPath(), f.getValue());
        }
        System.out.println("DataGen: " + files.size() + " files written to " + out);
    }

    static byte[] archive(TreeMap<Integer, byte[]> entries) throws IOException {
        int n = entries.size();
        long total = 0;
        for (byte[] e : entries.values()) total += e.length;
        // The narrow header is 8 + 4n bytes, so if header plus data stay within 0xFFFF, every
        // offset fits a u16, the end offset too; e.g. 100 entries holding 65000 bytes give 65408,
        // still narrow.
        boolean wide = 8 + 4L * n + total > 0xFFFF;
        // Header = u16 flags, u16 N, N × (u16 id + u16 or s32 offset), then the s32 end offset;
        // e.g. 3 narrow entries give 20, the offset of the first entry.
        int header = 4 + n * (wide ? 6 : 4) + 4;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(wide ? 0x4000 : 0);
        d.writeShort(n);
        int off = header;
        for (Map.Entry<Integer, byte[]> e : entries.entrySet()) {
            d.writeShort(e.getKey());
            // Offsets count from the start of the archive file, not from the data; ids come out
            // ascending because the map is a TreeMap.
            if (wide) d.writeInt(off); else d.writeShort(off);
            off += e.getValue().length;
        }
        d.writeInt(off);
        for (byte[] e : entries.values()) d.write(e);
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- strings.txt

    static void readStrings(String name, List<String> lines) {
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            // With CRLF files every text would otherwise end in '\r'.
            if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
            if (line.isBlank() || line.startsWith("#")) continue;
            int sp = line.indexOf(' ');
            String id = sp < 0 ? line : line.substring(0, sp);
            // The text is kept exactly, trailing spaces included; a line holding only an id stores
            // an empty text.
            String text = sp < 0 ? "" : line.substring(sp + 1);
            // Strings go to the shared language pseudo-archive; writeAll copies them into every
            // language archive.
            putEntry(name + ":" + (i + 1), LANGUAGE, num(id) & 0x7FFF, text.getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------- sprites.txt

    static final int SETS = 133, SLOTS = 236, PARTS = 403, TILE_SET = 126, FIRST_TILE = 133;
    static final int[] TILE_PALETTE = {0xFF4C9A3C, 0xFF5A5A5A, 0xFF2F6FD0, 0xFFD8C27A, 0xFF7A4E24, 0xFF2E7D32,
            0xFF9E9E9E, 0xFFB0413E, 0xFF8BC34A, 0xFF3A3A6A, 0xFFE0E0E0, 0xFF6D4C41};

    static void readSprites(String name, List<String> lines) throws IOException {
        int[] groups = {20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 16};
        int anims = 32, defW = 16, defH = 16, tiles = 64, tileW = 24, tileH = 24;
        int[][] sets = new int[SETS][];
        TreeMap<Integer, Integer> tileColours = new TreeMap<>(), frameCounts = new TreeMap<>();
        for (int i = 0; i < lines.size(); i++) {
            String[] t = words(lines.get(i));
            if (t.length == 0) continue;
            String where = name + ":" + (i + 1);
            switch (t[0]) {
                case "groups": for (int g = 0; g < 12; g++) groups[g] = num(t[1 + g]); break;
                case "anims": anims = num(t[1]); break;
                case "size": defW = num(t[1]); defH = num(t[2]); break;
                case "set": sets[num(t[1])] = new int[] {num(t[2]), num(t[3]), colour(t[4])}; break;
                case "tiles": tiles = num(t[1]); tileW = num(t[2]); tileH = num(t[3]); break;
                case "tile": tileColours.put(num(t[1]), colour(t[2])); break;
                // The key is set × 1000 + animation, so animation numbers must stay below 1000.
                case "frames": frameCounts.put(num(t[1]) * 1000 + num(t[2]), num(t[3])); break;
                default: throw new IllegalArgumentException(where + ": unknown line " + t[0]);
            }
        }
        // SLOTS = 133 sets + 103 tiles, so the second test is exactly tiles > 103; the group sizes
        // must cover every slot or groupOf runs off the array.
        if (Arrays.stream(groups).sum() < SLOTS || FIRST_TILE + tiles > SLOTS) throw new IllegalArgumentException(name + ": groups or tiles out of range");
        // part table "/214": group sizes, then per part its slot and transform
        short[] slotOfPart = new short[PARTS];
        // Parts 0 .. 132 + tiles use the slot of the same number; every later part points at slot
        // 0.
        for (int p = 0; p < PARTS; p++) slotOfPart[p] = (short) (p < FIRST_TILE + tiles ? p : 0);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        for (int g : groups) d.writeShort(g);
        // Each part: s16 slot, then a transform byte, always 0 here.
        for (int p = 0; p < PARTS; p++) { d.writeShort(slotOfPart[p]); d.writeByte(0); }
        putResource(name, 0x03000214, b.toByteArray());
        // slot images: slot s < 133 is set s's part, slot 133 + i is tile i
        int[][] size = new int[SLOTS][];
        for (int s = 0; s < SETS; s++) {
            int[] spec = sets[s] != null ? sets[s] : new int[] {defW, defH, setColour(s)};
            size[s] = spec;
            // Slot s goes to archive 9 + its group, entry 666 + s; with groups of 20, slot 45 is
            // group 2, archive 11 ("/b").
            putEntry(name, 9 + groupOf(groups, s), 666 + s, png(image(spec[0], spec[1], spec[2], true)));
        }
        for (int i = 0; i < tiles; i++) {
            int s = FIRST_TILE + i;
            int c = tileColours.getOrDefault(i, TILE_PALETTE[i % TILE_PALETTE.length]);
            size[s] = new int[] {tileW, tileH, c};
            putEntry(name, 9 + groupOf(groups, s), 666 + s, png(image(tileW, tileH, c, false)));
        }
        // set files "/215".."/299"
        for (int s = 0; s < SETS; s++) {
            b = new ByteArrayOutputStream();
            d = new DataOutputStream(b);
            boolean tileSet = s == TILE_SET;
            int n = tileSet ? tiles : anims;
            // frames: n parts each with its offset (x in the high short, y in the low one)
            if (tileSet) {
                d.writeShort(tiles);
                for (int i = 0; i < tiles; i++) part(d, FIRST_TILE + i, size[FIRST_TILE + i], 0);
            } else {
                d.writeShort(2);
                part(d, s, size[s], 0);
                part(d, s, size[s], -1);
            }
            // animations: frame index and time (in 10 ms)
            d.writeShort(n);
            for (int a = 0; a < n; a++) {
                // Tile animation a is one frame, tile a, shown for 50 × 10 ms = 500 ms.
                if (tileSet) { d.writeByte(1); d.writeShort(a); d.writeShort(50); }
                else {
                    int frames = frameCounts.getOrDefault(s * 1000 + a, 2);
                    d.writeByte(frames);
                    // Frames alternate between frame 0 and the raised frame 1, 25 × 10 ms = 250 ms
                    // each; more than 2 frames repeat the pair.
                    for (int f = 0; f < frames; f++) { d.writeShort(f & 1); d.writeShort(25); }
                }
            }
            // one group: a bit for each part the set draws
            byte[] mask = new byte[(PARTS + 7) / 8];
            if (tileSet) for (int i = 0; i < tiles; i++) mask[(FIRST_TILE + i) / 8] |= 1 << (FIRST_TILE + i) % 8;
            else mask[s / 8] |= 1 << s % 8;
            d.writeByte(1);
            d.writeShort(PARTS);
            // The number of parts set in the mask: every tile for the tile set, otherwise the one
            // part.
            d.writeShort(tileSet ? tiles : 1);
            d.write(mask);
            // 0x215 + 132 = 0x299, the last set file.
            putResource(name, 0x03000215 + s, b.toByteArray());
        }
    }

    static void part(DataOutputStream d, int part, int[] size, int dy) throws IOException {
        d.writeByte(1);
        d.writeShort(part);
        // Anchor at the bottom centre: a 16 × 16 part is drawn from (-8, -16), its raised frame
        // (dy = -1) from (-8, -17).
        d.writeShort(-(size[0] / 2));
        d.writeShort(-size[1] + dy);
    }

    static int groupOf(int[] groups, int slot) {
        int g = 0;
        // Subtracts group sizes until the slot fits in one; e.g. slot 45 with groups of 20 goes
        // 45, 25, 5 and gives group 2.
        for (int rest = slot; rest >= groups[g]; rest -= groups[g], g++) { }
        return g;
    }

    static int setColour(int s) {
        // Stepping the hue by 0.618034 of a turn per set keeps consecutive sets' colours apart;
        // alpha is forced opaque.
        return Color.HSBtoRGB((s * 0.618034f) % 1f, 0.6f, 0.9f) | 0xFF000000;
    }

    static BufferedImage image(int w, int h, int argb, boolean border) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            // Only set parts get the 1 px black border; tiles are filled edge to edge.
            boolean edge = border && (x == 0 || y == 0 || x == w - 1 || y == h - 1);
            img.setRGB(x, y, edge ? 0xFF000000 : argb);
        }
        return img;
    }

    // ---------------------------------------------------------------- generic format

    static void readGeneric(String name, List<String> lines) throws IOException {
        String where = null;
        Integer id = null;
        String file = null;
        int[] entry = null;
        ByteArrayOutputStream cur = null;
        DataOutputStream d = null;
        BufferedImage img = null;
        // One pass past the last line feeds a synthetic "res-end", which flushes the last
        // resource; a real "res-end" line in a file also stops reading that file there.
        for (int i = 0; i <= lines.size(); i++) {
            String line = i < lines.size() ? lines.get(i) : "res-end";
            if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
            String[] t = words(line);
            if (t.length == 0) continue;
            String at = name + ":" + (i + 1);
            try {
                String k = t[0];
                if (k.equals("res") || k.equals("file") || k.equals("entry") || k.equals("res-end")) {
                    if (where != null) {
                        // A png line makes the image the whole resource; typed values written to
                        // it before are dropped.
                        byte[] data = img != null ? png(img) : cur.toByteArray();
                        if (id != null) putResource(where, id, data);
                        else if (file != null) putFile(where, file, data);
                        else putEntry(where, entry[0], entry[1], data);
                    }
                    if (k.equals("res-end")) break;
                    where = at;
                    id = k.equals("res") ? num(t[1]) : null;
                    file = k.equals("file") ? t[1] : null;
                    entry = k.equals("entry") ? new int[] {num(t[1]), num(t[2])} : null;
                    cur = new ByteArrayOutputStream();
                    d = new DataOutputStream(cur);
                    img = null;
                    continue;
                }
                // These lines are accepted anywhere, even inside a resource, and do not end it.
                if (k.equals("language")) { languages.add(new String[] {t[1], t[2], rest(line, 3)}); continue; }
                if (k.equals("alias")) { for (int j = 1; j < t.length; j++) aliases.add(num(t[j])); continue; }
                if (k.equals("font")) { font(at, t); continue; }
                if (where == null) throw new IllegalArgumentException("value before any res/file/entry line");
                switch (k) {
                    case "bytes": for (int j = 1; j < t.length; j++) d.writeByte(num(t[j])); break;
                    case "shorts": for (int j = 1; j < t.length; j++) d.writeShort(num(t[j])); break;
                    case "ints": for (int j = 1; j < t.length; j++) d.writeInt(num(t[j])); break;
                    case "hex": for (int j = 1; j < t.length; j++) d.writeByte(Integer.parseInt(t[j], 16)); break;
                    case "zeros": d.write(new byte[num(t[1])]); break;
                    // The count is the number of values on this one line, so a list cannot span
                    // lines; an empty list8 writes count 0.
                    case "list8": d.writeShort(t.length - 1); for (int j = 1; j < t.length; j++) d.writeByte(num(t[j])); break;
                    case "list16": d.writeShort(t.length - 1); for (int j = 1; j < t.length; j++) d.writeShort(num(t[j])); break;
                    case "list32": d.writeShort(t.length - 1); for (int j = 1; j < t.length; j++) d.writeInt(num(t[j])); break;
                    case "utf": d.writeUTF(unescape(rest(line, 1))); break;
                    case "text": d.write(unescape(rest(line, 1)).getBytes(StandardCharsets.UTF_8)); break;
                    case "png":
                        // The default background 0 has alpha 0, so the image starts transparent.
                        img = image(num(t[1]), num(t[2]), t.length > 3 ? colour(t[3]) : 0, false);
                        break;
                    // rect and label draw on the image of the last png line, so a png line must
                    // come first in the resource.
                    case "rect": {
                        Graphics2D g = img.createGraphics();
                        g.setColor(new Color(colour(t[5]), true));
                        g.fillRect(num(t[1]), num(t[2]), num(t[3]), num(t[4]));
                        g.dispose();
                        break;
                    }
                    case "label": {
                        Graphics2D g = img.createGraphics();
                        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
                        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 11));
                        g.setColor(new Color(colour(t[5]), true));
                        FontMetrics m = g.getFontMetrics();
                        String s = rest(line, 6);
                        // x centres the text width in the box; the baseline is box top + (box
                        // height - text height) / 2 + ascent.
                        g.drawString(s, num(t[1]) + (num(t[3]) - m.stringWidth(s)) / 2,
                                num(t[2]) + (num(t[4]) - m.getHeight()) / 2 + m.getAscent());
                        g.dispose();
                        break;
                    }
                    case "midi": d.write(midi(t)); break;
                    default: throw new IllegalArgumentException("unknown line " + k);
                }
            } catch (RuntimeException e) {
                // Every error is rethrown with file and line, the cause kept.
                throw new IllegalArgumentException("DataGen: " + at + ": " + e.getMessage(), e);
            }
        }
    }

    /** A type-0 MIDI file: tempo, program, then each note for LEN sixteenths (96 ticks a beat). */
    static byte[] midi(String[] t) throws IOException {
        int bpm = num(t[1]), program = num(t[2]);
        ByteArrayOutputStream tr = new ByteArrayOutputStream();
        // Tempo is microseconds per beat in three bytes; 120 bpm gives 500000 (0x07A120).
        int us = 60000000 / bpm;
        tr.write(new byte[] {0, (byte) 0xFF, 0x51, 3, (byte) (us >> 16), (byte) (us >> 8), (byte) us});
        tr.write(new byte[] {0, (byte) 0xC0, (byte) program});
        int wait = 0;
        for (int j = 3; j < t.length; j++) {
            String[] nl = t[j].split(":");
            // At 96 ticks a beat a sixteenth is 24 ticks.
            int ticks = num(nl[1]) * 24;
            // Rests only add to the delta before the next note-on, or before the end-of-track
            // event.
            if (nl[0].equals("r")) { wait += ticks; continue; }
            int key = num(nl[0]);
            varLen(tr, wait);
            // Note-on on channel 0 at velocity 100; the note-off follows after the note's length.
            tr.write(new byte[] {(byte) 0x90, (byte) key, 100});
            varLen(tr, ticks);
            tr.write(new byte[] {(byte) 0x80, (byte) key, 0});
            wait = 0;
        }
        varLen(tr, wait);
        tr.write(new byte[] {(byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeBytes("MThd");
        d.writeInt(6);
        // Format 0, one track, 96 ticks per beat.
        d.writeShort(0);
        d.writeShort(1);
        d.writeShort(96);
        d.writeBytes("MTrk");
        d.writeInt(tr.size());
        d.write(tr.toByteArray());
        return b.toByteArray();
    }

    /**
     * MIDI variable-length number: 7 bits a byte, high bit set on all but the last; 200 becomes
     * 0x81 0x48, 0 a single 0 byte. buf holds four bytes, so v must stay below 2^28.
     */
    static void varLen(ByteArrayOutputStream o, int v) {
        int buf = v & 0x7F;
        while ((v >>= 7) > 0) buf = (buf << 8) | 0x80 | (v & 0x7F);
        while (true) {
            o.write(buf & 0xFF);
            if ((buf & 0x80) != 0) buf >>= 8; else break;
        }
    }

    /** The bitmap font: white glyphs with a 1 px dark outline, and the metrics TextRenderer reads. */
    static void font(String where, String[] t) throws IOException {
        int imageId = num(t[1]), metricsId = num(t[2]), size = num(t[3]);
        int first = t.length > 4 ? num(t[4]) : 32, last = t.length > 5 ? num(t[5]) : 255;
        int count = last - first + 1, columns = 16;
        Font f = new Font(Font.SANS_SERIF, Font.PLAIN, size);
        Graphics2D g0 = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        g0.setFont(f);
        FontMetrics m = g0.getFontMetrics();
        int cw = 0;
        // Two extra pixels per cell leave room for the 1 px outline on each side; the height below
        // adds 2 for the same reason.
        for (int c = first; c <= last; c++) cw = Math.max(cw, m.charWidth((char) c) + 2);
        int ch = m.getAscent() + m.getDescent() + 2;
        g0.dispose();
        int rows = (count + columns - 1) / columns;
        BufferedImage img = new BufferedImage(cw * columns, ch * rows, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(f);
        // Seven header bytes, then one advance per char; cell width, cell height and advances are
        // single bytes, so they must stay below 256.
        byte[] metrics = new byte[7 + count];
        metrics[0] = (byte) (first >> 8); metrics[1] = (byte) first;
        metrics[2] = (byte) (count >> 8); metrics[3] = (byte) count;
        metrics[4] = (byte) cw; metrics[5] = (byte) ch; metrics[6] = (byte) columns;
        for (int i = 0; i < count; i++) {
            String s = String.valueOf((char) (first + i));
            // The +1 keeps the glyph one pixel inside its cell, clear of the outline.
            int x = i % columns * cw + 1, y = i / columns * ch + 1 + m.getAscent();
            // The clip keeps outline pixels from spilling into neighbouring cells.
            g.setClip(i % columns * cw, i / columns * ch, cw, ch);
            g.setColor(new Color(0x202020));
            // The glyph drawn dark at all eight 1 px offsets, then white on top, makes the
            // outline.
            for (int dx = -1; dx <= 1; dx++) for (int dy = -1; dy <= 1; dy++) if (dx != 0 || dy != 0) g.drawString(s, x + dx, y + dy);
            g.setColor(Color.WHITE);
            g.drawString(s, x, y);
            // Advance = glyph width + 1, capped at the cell width.
            metrics[7 + i] = (byte) Math.min(cw, m.charWidth(first + i) + 1);
        }
        g.dispose();
        // Both ids go through putResource, so either may be a plain file or an archive entry, but
        // never an alias.
        putResource(where, imageId, png(img));
        putResource(where, metricsId, metrics);
    }

    // ---------------------------------------------------------------- helpers

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    static String[] words(String line) {
        String s = line.strip();
        return s.isEmpty() || s.startsWith("#") ? new String[0] : s.split("\\s+");
    }

    /** The line after its first n words and the single space that follows them. */
    static String rest(String line, int n) {
        int p = 0;
        while (p < line.length() && line.charAt(p) == ' ') p++;
        for (int w = 0; w < n; w++) {
            while (p < line.length() && line.charAt(p) != ' ') p++;
            if (w < n - 1) while (p < line.length() && line.charAt(p) == ' ') p++;
        }
        return p < line.length() ? line.substring(p + 1) : "";
    }

    static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A trailing backslash is kept as it is.
            if (c != '\\' || i + 1 >= s.length()) { b.append(c); continue; }
            char e = s.charAt(++i);
            if (e == 'n') b.append('\n');
            else if (e == 't') b.append('\t');
            else if (e == 'u') { b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
            else b.append(e);
        }
        return b.toString();
    }

    static int num(String s) {
        boolean neg = s.startsWith("-");
        if (neg) s = s.substring(1);
        // Parsing as long lets 0xFFFFFFFF through; the cast wraps it to -1, while 0x21FF0100 stays
        // as it is.
        long v = s.startsWith("0x") || s.startsWith("0X") ? Long.parseLong(s.substring(2), 16) : Long.parseLong(s);
        // A sign may come before hex too: -0x10 is -16.
        return (int) (neg ? -v : v);
    }

    static int colour(String s) {
        int v = (int) Long.parseLong(s, 16);
        // Up to 6 digits means opaque, "FF0000" becomes 0xFFFF0000; 8 digits keep their own alpha.
        return s.length() <= 6 ? v | 0xFF000000 : v;
    }
}
