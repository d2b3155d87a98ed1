package unnamed;

import java.util.Hashtable;

public class TimedLruCache {

    private ListNode newest;
    private ListNode oldest;
    public Hashtable map;
    private int totalSize;
    private int maxSize;
    private int timeout;

    /**
     * i is the size budget compared against the summed entry sizes; j is stored as timeout.
     */
    public TimedLruCache(int i, int j) {
        maxSize = i;
        timeout = j;
        map = new Hashtable();
    }

    public void clear() {
        newest = null;
        oldest = null;
        map.clear();
        totalSize = 0;
    }

    /**
     * obj is the key, obj1 the value, i the entry's size and j its lifetime in milliseconds.
     * Hashtable rejects null keys and values with NullPointerException. An existing key keeps its
     * node, is moved to newest, and has its old size taken off first.
     */
    public void put(Object obj, Object obj1, int i, int j) {
        ListNode listnode = touchEntry(obj, false);
        if (listnode == null) {
            listnode = new ListNode();
            map.put(obj, listnode);
            if (newest == null) {
                newest = listnode;
                oldest = listnode;
            } else {
                listnode.prev = newest;
                newest.next = listnode;
                newest = listnode;
            }
        } else {
            totalSize -= listnode.kind;
        }
        listnode.key = obj;
        listnode.value = obj1;
        listnode.kind = i;
        // a non-positive lifetime means the entry never expires
        listnode.stamp = j <= 0 ? 0x7fffffffffffffffL : System.currentTimeMillis() + (long) j;
        totalSize += i;
        // evict the least recently used entries until the total size fits
        for (; totalSize > maxSize && oldest != null; touchEntry(oldest.key, true)) {
            totalSize -= oldest.kind;
        }

    }

    public Object get(Object obj) {
        ListNode listnode = touchEntry(obj, false);
        // Expiry is only checked on read. An entry is still valid during the millisecond equal to
        // its stamp.
        if (listnode != null && listnode.stamp < System.currentTimeMillis()) {
            totalSize -= listnode.kind;
            listnode = null;
            touchEntry(obj, true);
        }
        return listnode != null ? listnode.value : null;
    }

    /**
     * Unlinks the entry for the key; if remove is false it is relinked as the newest entry,
     * otherwise it is dropped from the map.
     */
    private ListNode touchEntry(Object obj, boolean flag) {
        ListNode listnode = (ListNode) map.get(obj);
        if (listnode != null) {
            if (listnode == oldest) {
                oldest = listnode.next;
            } else {
                listnode.prev.next = listnode.next;
            }
            if (listnode == newest) {
                newest = listnode.prev;
            } else {
                listnode.next.prev = listnode.prev;
            }
            if (flag) {
                map.remove(obj);
            } else {
                // newest is null here only when this node was the sole entry.
                if (newest != null) {
                    newest.next = listnode;
                }
                listnode.next = null;
                listnode.prev = newest;
                newest = listnode;
                if (oldest == null) {
                    oldest = listnode;
                }
            }
        }
        return listnode;
    }

}
