/*
 * Parses one page record into parallel per-item arrays, lays the items out one under another, and
 * paints them. The constructor must run first. layout needs layoutWidth set, and it must run
 * before paintItems, because paintItems reads the y, width and height that layout writes into
 * itemData. A static table of values by name is shared by every Page: inputs, options and link
 * substitution all read and write it, so text typed on one page can fill a link on another.
 * clearCache empties that table together with the cached page bytes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One page of the page browser, read from the bytes the page service returns through
 * NetworkHelper.sendRequest (big-endian, strings as in DataInputStream.readUTF):
 * int flags, int cache seconds, int text colour, UTF name, UTF title, short item count, then per
 * item a kind byte and: 0 text: UTF text; 1 link: UTF href, UTF text; 2 input: UTF name, byte mode
 * (0 any, 1 numeric, 2 url); 3 option: UTF name, UTF text.
 * Each item has six shorts in itemData: flags, x, y, width, height, action; the action holds the
 * type in 0xf00 (0 link, 256 input, 512 option, 768 an Activatable in itemActions) and, for an
 * input, the mode in 0xc000 and the input's index in 0xff, for an option its state in 0x8000.
 * Input values and option states are kept by name for all pages, until clearCache.
 */
public class Page {

    /** /0.png to /8.png, loaded by GameScreen2.loadImages. */
    public static Image[] images;
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /** Page bytes by url, kept for the seconds the page asks; holds at most 30000 bytes. */
    public static TimedLruCache pageCache = new TimedLruCache(30000, 0);
    /**
     * Static, so one table for every page: inputs store their text here, options store "1" or "0",
     * and substituteValues reads both.
     */
    private static Hashtable values = new Hashtable();

    /** This page under its own name, so "url#name" finds it. */
    public Hashtable children = new Hashtable();
    /** 0x100 hides the scroll bar, 0x20000000 empties the page cache, 0x40000000 the history. */
    public int flags, pageFlags;
    public String url, name, title;
    // This format has no title image and no window of its own: they keep their defaults.
    public Image titleImage;
    public boolean customWindow;
    public int windowX, windowY, windowWidth, windowHeight;
    public Object[] inputNames;
    /** Set by GameScreen2.showInputBox to the input being edited. */
    public int inputIndex;
    public short[] itemData;
    /** The href of a link, the name of an input or option; null for text, which takes no focus. */
    public Object[] items, itemActions;
    public short focusItem = -1;
    public int contentHeight, wrapTop, layoutWidth;
    /** PageView sets it as the current colour before paintItems, which draws text in it. */
    public int backgroundColor;
    public boolean scrollToFocus;
    /** The text shown for each item; null for an input, which shows its value. */
    private String[] labels;

    /**
     * Takes the page from the cache or asks the page service for it; a failed request or bad
     * bytes throw, which GameScreen2.createPage turns into null.
     */
    public Page(String url, GameScreen2 screen) throws Exception {
        this.url = url;
        // Only a cache miss touches the network; a hit parses the stored bytes exactly as if they
        // had just arrived.
        byte[] data = (byte[]) pageCache.get(url);
        boolean cached = data != null;
        if (!cached) {
            // Without the reset an empty reply would hand back the last page's bytes.
            NetworkHelper.reset();
            data = NetworkHelper.sendRequest(url, null);
            if (data == null) {
                throw new IOException(url);
            }
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        // Both fields start from the same int; only flags is read in this class.
        flags = pageFlags = in.readInt();
        int maxAge = in.readInt();
        backgroundColor = in.readInt();
        name = in.readUTF();
        title = in.readUTF();
        if (title.length() == 0) {
            title = null;
        }
        // readShort is signed. Each item takes six shorts, so a count of 3 gives an itemData of
        // 18.
        int count = in.readShort();
        itemData = new short[count * 6];
        items = new Object[count];
        itemActions = new Object[count];
        labels = new String[count];
        inputNames = new Object[count];
        int inputCount = 0;
        for (int i = 0; i < count; i++) {
            byte kind = in.readByte();
            // Kind 0 reads no name, which leaves items[i] null; every other kind reads its href or
            // name first.
            if (kind != 0) {
                items[i] = in.readUTF();
            }
            if (kind == 2) {
                // Packs type, mode and index into one short. For example, mode 1 on the third
                // input (inputCount 2) gives 256 | 16384 | 2 = 16642. Mode 2 sets bit 15, so the
                // short is negative, but the masks used later still read the same bits.
                itemData[i * 6 + 5] = (short) (256 | in.readByte() << 14 | inputCount);
                inputNames[inputCount++] = items[i];
            } else {
                // Every kind except 2 reads a label here, so kind 0 text and kind 1 links share
                // this branch; only kind 3 also sets its action type.
                labels[i] = in.readUTF();
                if (kind == 3) {
                    itemData[i * 6 + 5] = 512;
                }
            }
        }
        children.put(name, this);
        // Only freshly fetched bytes are stored, so a cache hit never extends its own lifetime.
        // maxAge is in seconds: 60 becomes 60000 ms. Zero or less means the page is not cached.
        if (!cached && maxAge > 0) {
            pageCache.put(url, data, data.length, maxAge * 1000);
        }
    }

    public static String normalize(String url) {
        return url.trim();
    }

    public static void clearCache() {
        pageCache.clear();
        values.clear();
    }

    /**
     * Returns href with each "$(name)" replaced by the value stored under name, "" when there is
     * none; the values go in as they are, unescaped.
     */
    public static String substituteValues(String href) {
        // For "a$(x)b" with x stored as "1": pos 1, end 4, "a" and "1" are appended, and start
        // moves to 5. No further "$(" is found, so "b" is appended and the result is "a1b". A "$("
        // with no ')' after it ends the loop and is copied unchanged.
        StringBuffer sb = new StringBuffer();
        int start = 0;
        int pos;
        int end;
        while ((pos = href.indexOf("$(", start)) >= 0 && (end = href.indexOf(')', pos)) > 0) {
            sb.append(href.substring(start, pos)).append(getString(href.substring(pos + 2, end), ""));
            start = end + 1;
        }
        return sb.append(href.substring(start)).toString();
    }

    public static String getString(String name, String defaultValue) {
        String value = (String) values.get(name);
        return value == null ? defaultValue : value;
    }

    public static void saveInput(String name, String value) {
        values.put(name, value);
    }

    /** An option is on when "1" is stored under its name. */
    public boolean isToggleOn(String name) {
        // Any other stored value, or none at all, counts as off.
        return "1".equals(values.get(name));
    }

    /** Stores "1" or "0" and shows the state in bit 15 of every option of that name here. */
    public void setToggle(String name, boolean on) {
        values.put(name, on ? "1" : "0");
        // All items are scanned because several options on the page may share one name.
        for (int i = 0; i < items.length; i++) {
            if ((itemData[i * 6 + 5] & 0xf00) == 512 && name.equals(items[i])) {
                // Masks with 0x7fff to clear bit 15, then ORs in the new state. The result may be
                // a negative short, but & 0xf00 still yields 512 and paintItems still sees bit 15
                // after sign extension.
                itemData[i * 6 + 5] = (short) ((itemData[i * 6 + 5] & 0x7fff) | (on ? 0x8000 : 0));
            }
        }
    }

    /**
     * One item under the other, 2 pixels apart, each layoutWidth - 4 wide: text wraps, an input is
     * one line in a box, an option's text starts a font height in, after its box.
     */
    public void layout(PageView view) {
        // Every item is layoutWidth - 4 wide. Text height comes from drawWrapped in measuring
        // mode. With a font height of 12 and three one-line texts, the tops are 0, 14 and 28, and
        // contentHeight is 42, which includes the last 2-pixel gap.
        int fh = font.getHeight();
        int y = 0;
        for (int i = 0; i < items.length; i++) {
            int w = layoutWidth - 4;
            int h = labels[i] == null ? fh + 4
                    : drawWrapped(null, labels[i], 0, 0, (itemData[i * 6 + 5] & 0xf00) == 512 ? w - fh : w);
            itemData[i * 6 + 2] = (short) y;
            itemData[i * 6 + 3] = (short) w;
            itemData[i * 6 + 4] = (short) h;
            y += h + 2;
        }
        contentHeight = y;
    }

    /**
     * Draws the items with the page's top left corner at x, y; links in dark blue, the rest in the
     * current colour, and a frame round the focused item.
     */
    public void paintItems(Graphics g, int x, int y) {
        int fh = font.getHeight();
        // The caller's colour is captured once and reset before each item, because link text and
        // the focus frame change it.
        int ink = g.getColor();
        g.setFont(font);
        for (int i = 0; i < items.length; i++) {
            int top = y + itemData[i * 6 + 2];
            int w = itemData[i * 6 + 3];
            int h = itemData[i * 6 + 4];
            int action = itemData[i * 6 + 5];
            g.setColor(ink);
            if (labels[i] == null) {
                g.drawRect(x, top, w - 1, h - 1);
                // An input has no label: its box shows the value stored under its name, or nothing
                // when none is stored.
                g.drawString(getString((String) items[i], ""), x + 2, top + 2, Graphics.TOP | Graphics.LEFT);
            } else if ((action & 0xf00) == 512) {
                // The box is fh - 5 square and 2 pixels in; when bit 15 is set, the fill sits 2
                // pixels further in, leaving the outline visible.
                g.drawRect(x + 2, top + 2, fh - 5, fh - 5);
                if ((action & 0x8000) != 0) {
                    g.fillRect(x + 4, top + 4, fh - 8, fh - 8);
                }
                drawWrapped(g, labels[i], x + fh, top, w - fh);
            } else {
                // Any labelled item with a non-null href, in practice a link, is drawn in the link
                // colour; plain text keeps the ink.
                if (items[i] != null) {
                    g.setColor(0x001d8a);
                }
                drawWrapped(g, labels[i], x, top, w);
            }
            if (i == focusItem) {
                g.setColor(0x674634);
                // The frame lies one pixel outside the item's box on every side.
                g.drawRect(x - 1, top - 1, w + 1, h + 1);
            }
        }
        // Restores the colour so that later drawing by the caller is unaffected.
        g.setColor(ink);
    }

    /**
     * Breaks s into lines no wider than w, at '\n' or between characters, and draws them from
     * x, y; with g null it only measures. Returns the height, one font height per line.
     */
    private static int drawWrapped(Graphics g, String s, int x, int y, int w) {
        int lines = 0;
        int start = 0;
        int width = 0;
        // The loop runs one step past the end and reads a sentinel '\n' there, which flushes the
        // last line. An empty string therefore still counts one line.
        for (int i = 0; i <= s.length(); i++) {
            char c = i < s.length() ? s.charAt(i) : '\n';
            int cw = c == '\n' ? 0 : font.charWidth(c);
            // The condition i > start puts at least one character on every line, even one wider
            // than w. Trace with w 10 and 4-pixel characters on "abcd": the width reaches 8, then
            // "c" would make 12, so "ab" is drawn and the width restarts at 4 for "c". The
            // sentinel then draws "cd", giving 2 lines.
            if (c == '\n' || (width + cw > w && i > start)) {
                if (g != null) {
                    g.drawSubstring(s, start, i - start, x, y + lines * font.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
                lines++;
                // A newline is skipped past, while a width break keeps the current character as
                // the first one of the next line.
                start = c == '\n' ? i + 1 : i;
                width = 0;
            }
            width += cw;
        }
        return lines * font.getHeight();
    }
}
