/*
 * Builds page bytes by hand in the format Page reads: a header of ints and UTF strings, an item
 * count, then each item's kind byte followed by its own strings and bytes. The bytes are placed in
 * Page's static cache under the URL, so resolvePage reads them without any server. The tests check
 * the fields read for each item kind; that truncated bytes or a fragment naming another page give
 * no page; that an expired entry frees its cache room; how the focus moves; the heights layout
 * gives; and how stored input and toggle values fill a link's $(name).
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import javax.microedition.lcdui.Canvas;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The page bytes as NetworkHelper hands them over: how Page reads them, lays the
 * items out, and fills a link's $(name) from the stored values. The bytes reach Page through its
 * cache, where a fetched page would be.
 */
class PageTest {

    /**
     * One browser serves every test, built on the canvas the phone shows; with no server, pages
     * can only come from the cache.
     */
    static GameScreen2 browser;

    @BeforeAll
    static void start() throws Exception {
        Phone.start(0);                                      // the phone's fonts
        browser = new GameScreen2((GameCanvas) Phone.current());
    }

    /** Header: flags, cache seconds 0, colour 0x3b281d, name, title; then the items. */
    static byte[] page(int flags, String name, String title, Object[][] items) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(flags);
        out.writeInt(0);
        out.writeInt(0x3b281d);
        out.writeUTF(name);
        out.writeUTF(title);
        // The count goes as a short. After each item's kind byte, Strings go as writeUTF (a
        // two-byte length, then the text) and Integers as one byte, so {2, "n", 1} writes 2, the
        // UTF string "n", then 1.
        out.writeShort(items.length);
        for (Object[] item : items) {
            out.writeByte((Integer) item[0]);
            for (int i = 1; i < item.length; i++) {
                if (item[i] instanceof String) {
                    out.writeUTF((String) item[i]);
                } else {
                    out.writeByte((Integer) item[i]);
                }
            }
        }
        return bytes.toByteArray();
    }

    static Page load(String url, byte[] bytes) {
        Page.pageCache.put(url.indexOf('#') < 0 ? url : url.substring(0, url.indexOf('#')), bytes, bytes.length, 60000);
        return browser.resolvePage(url, null);
    }

    /**
     * Kinds used: 0 text, 1 link (href, label), 2 input (name, a type byte), 3 option (name,
     * label). The type byte gives the flags asserted below: 1 digits only, 2 URL.
     */
    static final Object[][] ITEMS = {
        {0, "text"}, {1, "http://h/next?v=$(n)", "link"}, {2, "n", 1}, {3, "o", "option"}, {2, "u", 2}};

    @Test
    void eachItemKindIsReadWithItsFields() throws Exception {
        Page p = load("http://h/kinds", page(0x100, "kinds", "", ITEMS));
        assertEquals(0x100, p.pageFlags);
        assertEquals(0x3b281d, p.backgroundColor);
        assertNull(p.title);                                  // empty title: none drawn
        // A page registers itself in its own children map under its name.
        assertSame(p, p.children.get("kinds"));
        // Text takes no focus; a link holds its href, an input and an option their names.
        assertEquals(Arrays.asList(null, "http://h/next?v=$(n)", "n", "o", "u"), Arrays.asList(p.items));
        // In the flags word, 256 marks an input and 512 an option; 16384 is digits only and 32768
        // a URL; the low bits count the inputs from 0.
        assertEquals(0, p.itemData[1 * 6 + 5]);                           // link
        assertEquals(256 | 16384 | 0, p.itemData[2 * 6 + 5]);             // input, digits only, input 0
        assertEquals(512, p.itemData[3 * 6 + 5]);                         // option
        // The 0xffff mask is needed because the URL bit makes the read value negative.
        assertEquals(256 | 32768 | 1, p.itemData[4 * 6 + 5] & 0xffff);   // input, URL, input 1
        assertEquals(Arrays.asList("n", "u"), Arrays.asList(p.inputNames).subList(0, 2));
    }

    @Test
    void badBytesOrAnotherNameGiveNoPage() throws Exception {
        byte[] bytes = page(0, "pet", "我的宠物", ITEMS);
        // Dropping the last byte leaves the final item incomplete, so the whole page is rejected.
        assertNull(load("http://h/short", Arrays.copyOf(bytes, bytes.length - 1)));
        assertNotNull(load("http://h/named#pet", bytes));
        // The fragment names feed while the page is named pet, so no page comes back.
        assertNull(load("http://h/other#feed", bytes));
        // A bare fragment has nothing cached under its empty base, so no page comes back.
        assertNull(browser.resolvePage("#pet", null));
    }

    @Test
    void aPageReadAfterItsLifetimeLeavesItsRoomInTheCache() throws Exception {
        // Each 页 takes three bytes in UTF-8, so 6000 of them make 18000; two such pages cannot
        // both fit, so the later load succeeds only if the expired entry's room was freed.
        byte[] big = page(0, "big", "", new Object[][] {{0, new String(new char[6000]).replace((char) 0, '页')}});   // 18000 of the 30000 bytes
        Page.pageCache.put("http://h/old", big, big.length, 1);
        // The pause lets the lifetime of 1 run out before the read.
        Thread.sleep(10);
        assertNull(browser.resolvePage("http://h/old", null));   // expired, and no server here
        assertNotNull(load("http://h/new", big));
    }

    @Test
    void downMovesTheFocusOnFromALinkThatIsItemZero() throws Exception {
        browser.showPage(load("http://h/links", page(0, "k", "", new Object[][] {{1, "a", "A"}, {1, "b", "B"}})));
        // A tick after showing the page and another after the key let the browser act on each
        // before the focus is read.
        browser.tick();
        browser.keyPressed(Canvas.DOWN, Phone.DOWN);
        browser.tick();
        assertEquals(1, browser.currentPage.focusItem);
    }

    @Test
    void itemsStandTwoPixelsApartAndTextWraps() throws Exception {
        Page p = load("http://h/layout", page(0, "l", "t", new Object[][] {
            {0, "a\nb"}, {2, "n", 0}, {0, "一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十"}}));
        int fh = Page.font.getHeight();
        // Four pixels plus eight character widths.
        p.layoutWidth = 4 + 8 * Page.font.charWidth('一');                 // 8 characters just fit
        p.layout(null);
        // The input starts two pixels below the text's two lines, and its box is a line plus 4
        // high.
        assertEquals(2 * fh, p.itemData[0 * 6 + 4]);                      // a line per '\n'
        assertEquals(2 * fh + 2, p.itemData[1 * 6 + 2]);
        assertEquals(fh + 4, p.itemData[1 * 6 + 4]);                      // the input box
        // 30 characters at 8 a line need 4 lines, the last holding 6.
        assertEquals(4 * fh, p.itemData[2 * 6 + 4]);                      // 30 characters, 8 a line
        assertEquals(3 * fh + 4 + 4 * fh + 6, p.contentHeight);
    }

    @Test
    void aLinkCarriesTheStoredValuesUpToItsFirstSpace() throws Exception {
        Page p = load("http://h/values", page(0, "v", "", ITEMS));
        // The value is stored as given, with no escaping of & or the space.
        Page.saveInput("n", "T&m x");
        p.setToggle("o", true);
        assertTrue(p.itemData[3 * 6 + 5] < 0);                            // drawn filled
        // The option on gives 1 and a name with no value gives an empty string.
        assertEquals("h?a=T&m x&b=1&c=", Page.substituteValues("h?a=$(n)&b=$(o)&c=$(none)"));
        p.setToggle("o", false);
        assertFalse(p.isToggleOn("o"));
        // navigate cuts the link at its first space, so " target" is dropped; the option now off
        // gives 0, and the link waits in pendingLink.
        new PageView(browser, p).navigate("h?b=$(o) target");
        assertEquals("h?b=0", browser.pendingLink);
    }
}
