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
     * sizeLimit is the size budget compared against the summed entry sizes; lifetime is stored
     * as timeout.
     */
    public TimedLruCache(int sizeLimit, int lifetime) {
        maxSize = sizeLimit;
        timeout = lifetime;
        map = new Hashtable();
    }

    public void clear() {
        newest = null;
        oldest = null;
        map.clear();
        totalSize = 0;
    }

    /**
     * The lifetime is in milliseconds.
     * Hashtable rejects null keys and values with NullPointerException. An existing key keeps its
     * node, is moved to newest, and has its old size taken off first.
     */
    public void put(Object key, Object value, int size, int lifetime) {
        ListNode node = touchEntry(key, false);
        if (node == null) {
            node = new ListNode();
            map.put(key, node);
            if (newest == null) {
                newest = node;
                oldest = node;
            } else {
                node.prev = newest;
                newest.next = node;
                newest = node;
            }
        } else {
            totalSize -= node.size;
        }
        node.key = key;
        node.value = value;
        node.size = size;
        // a non-positive lifetime means the entry never expires
        node.expiresAt = lifetime <= 0 ? 0x7fffffffffffffffL : System.currentTimeMillis() + lifetime;
        totalSize += size;
        // evict the least recently used entries until the total size fits
        for (; totalSize > maxSize && oldest != null; touchEntry(oldest.key, true)) {
            totalSize -= oldest.size;
        }

    }

    public Object get(Object key) {
        ListNode node = touchEntry(key, false);
        // Expiry is only checked on read. An entry is still valid during the millisecond equal to
        // its stamp.
        if (node != null && node.expiresAt < System.currentTimeMillis()) {
            totalSize -= node.size;
            node = null;
            touchEntry(key, true);
        }
        return node != null ? node.value : null;
    }

    /**
     * Unlinks the entry for the key; if remove is false it is relinked as the newest entry,
     * otherwise it is dropped from the map.
     */
    private ListNode touchEntry(Object key, boolean remove) {
        ListNode node = (ListNode) map.get(key);
        if (node != null) {
            if (node == oldest) {
                oldest = node.next;
            } else {
                node.prev.next = node.next;
            }
            if (node == newest) {
                newest = node.prev;
            } else {
                node.next.prev = node.prev;
            }
            if (remove) {
                map.remove(key);
            } else {
                // newest is null here only when this node was the sole entry.
                if (newest != null) {
                    newest.next = node;
                }
                node.next = null;
                node.prev = newest;
                newest = node;
                if (oldest == null) {
                    oldest = node;
                }
            }
        }
        return node;
    }

}
