/*
 * Stores the url and scroll offset of one back-history entry; the constructor keeps only url, and
 * the screen and name passed to it are dropped.
 */
package unnamed;

/**
 * One entry of GameScreen2's back history: the page's url, linked through next to the entry
 * below it on the stack.
 */
public class HistoryItem {

    public HistoryItem next;
    public String url;
    public int scrollOffset;

    public HistoryItem(GameScreen2 screen, String url, String name) {
        this.url = url;
    }

    /** Only stored; nothing reads it back yet. */
    public void setScrollOffset(int offset) {
        scrollOffset = offset;
    }
}
