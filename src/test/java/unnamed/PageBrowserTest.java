/*
 * Walks a guest through the lobby's page browser, served pages by the in-process server. The pet
 * entry first hits the play-time check and the recharge screen, and only after the purchase does
 * the browser load the page named pet. The tests run in order and share state: focus, scroll
 * position, the typed value, the toggle and the history each carry into the next test. The helpers
 * wrap key sequences and wait on the canvas's menu (the browser) until its current page has the
 * expected name and no load is running. The last test stops the server so the first page cannot
 * load, and checks that the empty browser can still be left.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.Phone.softKey;

import javax.microedition.lcdui.TextBox;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The pet page in the page browser (lobby tab 聊天室, entry 宠物), against the stand-in's page
 * service: open it behind the paid-time check, scroll, type, toggle, follow the link, go back,
 * leave; then a first page that cannot be loaded.
 */
@TestMethodOrder(OrderAnnotation.class)
class PageBrowserTest {

    static server.GameServer server;
    /**
     * Kept once at start so the helpers and lambdas read the same canvas.
     */
    static GameCanvas canvas;

    @BeforeAll
    static void start() throws Exception {
        server = Phone.startServer();
        Phone.start(server.getHttpPort());
        canvas = Ui.canvas;
        Phone.loginAsGuest();
    }

    /**
     * The browser lives in the canvas's menu field, which is null once it is closed, as the ninth
     * test's lobby check expects.
     */
    static GameScreen2 browser() {
        return canvas.menu;
    }

    static void waitForPage(String name) throws Exception {
        // touchMode is off on the recharge screen and in the lobby, so it marks the browser as
        // shown; waiting for the static loading flag to clear means the page has been read before
        // any field is asserted.
        Phone.waitFor("the page " + name, () -> canvas.touchMode && browser() != null
                && browser().currentPage != null && name.equals(browser().currentPage.name) && !GameScreen2.loading);
    }

    /** The lobby's second tab, its entry 宠物 (the last), FIRE. */
    static void firePetEntry() throws Exception {
        Phone.press(Phone.FIRE);
        // Screen 26 is the tab's list; one DOWN from the first entry reaches the pet entry.
        Phone.waitFor("the tab page", () -> GameCanvas.screenId == 26);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
    }

    /** The browser's menu (left soft key), its entry 游戏界面, which leaves the browser. */
    static void pickMenuGameScreen() throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
    }

    /** FIRE on the input opens the text box; the text, then its soft key 提交 (the release goes to the canvas). */
    static void type(String text) throws Exception {
        Phone.press(Phone.FIRE);
        Phone.waitFor("the text box", () -> Phone.current() instanceof TextBox);
        Ui.type(text);
        softKey(Phone.RIGHT_SOFT);                  // 提交
        Phone.waitFor("the browser", () -> Phone.current() == canvas);
    }

    @Test
    @Order(1)
    void petPageOpensOnlyAfterPlayTimeIsBought() throws Exception {
        Phone.press(Phone.RIGHT);
        firePetEntry();
        Phone.waitFor("the recharge screen", () -> GameCanvas.screenId == 32);
        assertFalse(canvas.touchMode);
        Phone.payOnTheRechargeScreen();
        firePetEntry();
        waitForPage("pet");
        assertEquals("我的宠物", browser().currentPage.title);
        // The focus starts on the first item that can take it.
        assertEquals(2, browser().currentPage.focusItem);              // the input
    }

    @Test
    @Order(2)
    void downMovesTheFocusThenScrollsToTheEndAndUpComesBack() throws Exception {
        PageView view = browser().mainFrame;
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        // Each of the two DOWN presses moves the focus one item, from the input at 2 to the link
        // at 4.
        assertEquals(4, view.framePage.focusItem);                     // the link 喂食
        assertEquals(0, view.scrollOffset);
        // A press scrolls a line; the font decides how many lines the page has, so the presses
        // are counted from it, at least two more than it needs.
        int presses = (view.framePage.contentHeight - view.height) / Page.font.getHeight() + 3;
        for (int i = 0; i < presses; i++) {
            Phone.press(Phone.DOWN);
        }
        // scrollOffset carries 10 fraction bits, so shifting by 10 gives whole pixels; at the end
        // it must equal the content height minus the view height, the furthest the page scrolls.
        assertEquals(view.framePage.contentHeight - view.height, view.scrollOffset >> 10);
        assertTrue(view.scrollOffset > 0);
        // Two presses more than were spent going down, so the scroll returns to the top and the
        // focus also climbs back to the input.
        for (int i = 0; i < presses + 2; i++) {
            Phone.press(Phone.UP);
        }
        assertEquals(0, view.scrollOffset);
        assertEquals(2, view.framePage.focusItem);
    }

    @Test
    @Order(3)
    void textTypedIntoTheInputIsKeptUnderItsName() throws Exception {
        type("Tom");
        // The value is stored under the input's name, petname; the null default makes the check
        // fail if nothing was stored.
        assertEquals("Tom", Page.getString("petname", null));
    }

    @Test
    @Order(4)
    void fireSwitchesTheOptionOn() throws Exception {
        Phone.press(Phone.DOWN);
        // DOWN moves the focus from the input (item 2) to the option (item 3).
        Phone.press(Phone.FIRE);
        assertTrue(browser().currentPage.isToggleOn("bath"));
        // Each item has six ints in itemData, and the sixth holds its flags; a negative value
        // means the top bit of that flags word is set.
        assertTrue(browser().currentPage.itemData[3 * 6 + 5] < 0);    // drawn filled (bit 15)
    }

    @Test
    @Order(5)
    void theLinkAsksForItsAddressWithTheValuesFilledIn() throws Exception {
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        waitForPage("feed");
        // The link's placeholders were filled from the user id, the name typed earlier and the
        // toggle's on state; the URL is the failure message.
        assertTrue(browser().currentPage.url.endsWith("/pet_feed.php?pk=" + canvas.userId + "&name=Tom&bath=1"),
                browser().currentPage.url);
    }

    @Test
    @Order(6)
    void rightSoftKeyGoesBackToThePetPage() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        waitForPage("pet");
        // Going back popped the only history entry, leaving none, and restored the pet page's
        // focus on the input.
        assertNull(browser().historyStack);
        assertEquals(2, browser().currentPage.focusItem);
    }

    @Test
    @Order(7)
    void theTextBoxSoftKeyDoesNotGoBackAPage() throws Exception {
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        waitForPage("feed");
        Phone.press(Phone.FIRE);                                       // 回宠物首页
        // Two history entries are expected: the first pet page and the feed page that its link
        // opened.
        Phone.waitFor("the pet page after the feed page", () -> browser().historyStack != null
                && browser().historyStack.next != null && "pet".equals(browser().currentPage.name));
        type("Max");
        // The pause gives the text box's soft-key release time to reach the browser before the
        // page is checked.
        Thread.sleep(500);
        assertEquals("pet", browser().currentPage.name);
        assertEquals("Max", Page.getString("petname", null));
    }

    @Test
    @Order(8)
    void tapOnTheBackLabelGoesBack() throws Exception {
        // Ten pixels in from the right edge and five up from the bottom, where the back label is
        // drawn.
        Phone.tap(canvas.getWidth() - 10, canvas.getHeight() - 5);     // on 返回, bottom right
        waitForPage("feed");
    }

    @Test
    @Order(9)
    void menuGameScreenReturnsToTheLobby() throws Exception {
        pickMenuGameScreen();
        Phone.waitFor("the lobby", () -> GameCanvas.screenId == 0 && !canvas.touchMode && canvas.menu == null);
        // The "" default comes back because the stored values are dropped when the browser closes.
        assertEquals("", Page.getString("petname", ""));               // values end with the browser
    }

    @Test
    @Order(10)
    void aFirstPageThatCannotBeLoadedLeavesAnEmptyBrowserTheUserCanLeave() throws Exception {
        server.stop();
        // The lobby reaches its network error without a key press once the server is stopped.
        Phone.waitFor("the lobby's network error", () -> GameCanvas.nextScreen == 7);
        Phone.press(Phone.FIRE);
        firePetEntry();
        // The browser is showing but no page view was made, since the first page failed to load.
        Phone.waitFor("the empty browser", () -> canvas.touchMode && browser() != null && browser().isShowing());
        assertNull(browser().mainFrame);
        pickMenuGameScreen();
        Phone.waitFor("the lobby", () -> GameCanvas.screenId == 0 && !canvas.touchMode);
    }
}
