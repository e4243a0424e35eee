/**
 * A list of MapObjects in items[0 .. count-1], in the order added. Callers read items and count
 * directly, and empty the list by setting count to 0. An object is held at most once.
 */
public class ActorList {

    public MapObject[] items = new MapObject[16];
    public int count;

    public ActorList() {
    }

    /** The same as ActorList(); the byte (always 0 at the callers) changes nothing. */
    public ActorList(byte kind) {
    }

    /** Appends obj unless the list already holds it. */
    public void add(MapObject obj) {
        if (contains(obj)) {
            return;
        }
        if (count == items.length) {
            // Doubles the array when full; it starts at 16, so never from zero.
            MapObject[] grown = new MapObject[count * 2];
            System.arraycopy(items, 0, grown, 0, count);
            items = grown;
        }
        items[count++] = obj;
    }

    /** Takes obj out, keeping the order of the others. */
    public void remove(MapObject obj) {
        for (int i = 0; i < count; i++) {
            // Objects are matched by identity (==), not equals, here and in contains.
            if (items[i] == obj) {
                System.arraycopy(items, i + 1, items, i, count - i - 1);
                // Clears the freed last slot so the array keeps no reference to a removed object.
                items[--count] = null;
                return;
            }
        }
    }

    public boolean contains(MapObject obj) {
        for (int i = 0; i < count; i++) {
            if (items[i] == obj) {
                return true;
            }
        }
        return false;
    }
}
