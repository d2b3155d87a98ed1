/*
 * Holds one doubly linked entry: key, value, size and an expiry timestamp.
 */
package unnamed;

public class ListNode {

    public ListNode next;
    public ListNode prev;
    public Object key;
    public Object value;
    public int size;
    public long expiresAt;
}
