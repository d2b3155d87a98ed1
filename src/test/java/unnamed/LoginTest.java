/*
 * Runs one guest session against a local server as an ordered chain, with each test starting on
 * the screen the last one left. The chain goes from login to the lobby, through the four tabs, to
 * the profile, signature and avatar jobs from the options menu, and then the news. savedOk handles
 * the dialog every save reply brings up and returns to the lobby. newsLineTops reads the news
 * box's text rows from screen pixels.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import static unnamed.Phone.option;
import static unnamed.Phone.softKey;
import static unnamed.Ui.field;

import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Guest login from the main menu to the lobby, its tabs, the options menu's profile jobs and the news. */
@TestMethodOrder(OrderAnnotation.class)
class LoginTest {

    static GameCanvas canvas;

    @BeforeAll
    static void start() throws Exception {
        // The phone is pointed at the HTTP port of the server started here.
        Phone.start(Phone.startServer().getHttpPort());
        canvas = Ui.canvas;
    }

    /** The save reply's dialog says so, and FIRE closes it. */
    static void savedOk() throws Exception {
        // The reply's dialog is a layer, so it shows in nextScreen while screenId stays the lobby.
        Phone.waitFor("the save reply's dialog", () -> GameCanvas.nextScreen == 7);
        assertEquals("资料更新成功", field("dialogText"));
        Phone.press(Phone.FIRE);
        // Both must be 0: no layer open, and the lobby underneath.
        Phone.waitFor("the lobby", () -> GameCanvas.nextScreen == 0 && GameCanvas.screenId == 0);
    }

    @Test
    @Order(1)
    void guestLoginReachesTheLobbyLoggedIn() throws Exception {
        Phone.loginAsGuest();
        // A guest's display name is 游客 followed by the user id the login gave.
        assertEquals("游客" + canvas.userId, field("displayName"));
        // logged in: the left soft key opens the options menu
        Phone.optionsMenuOpensAndCloses();
    }

    @Test
    @Order(2)
    void eachTabOpensItsPageAndRightSoftReturns() throws Exception {
        // Each pass moves one tab right from where the last one returned, so tab n opens page 25 +
        // n, from 26 to 29.
        for (int tab = 1; tab <= 4; tab++) {
            Phone.press(Phone.RIGHT);
            Phone.press(Phone.FIRE);
            int page = 25 + tab;
            Phone.waitFor("tab page " + page, () -> GameCanvas.screenId == page);
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitFor("the lobby", () -> GameCanvas.screenId == 0);
        }
        // Four LEFT presses lead back from the last tab to the game grid entry.
        for (int tab = 4; tab > 0; tab--) {
            Phone.press(Phone.LEFT);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor("the game grid", () -> GameCanvas.screenId == 1);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the lobby", () -> GameCanvas.screenId == 0);
    }

    @Test
    @Order(3)
    void editProfileIsSavedAndShownNextTime() throws Exception {
        // The options menu's first entry opens the profile form.
        option(0);
        Phone.waitFor("the profile form", () -> Phone.current() instanceof Form);
        Form form = (Form) Phone.current();
        assertEquals("PK号:" + canvas.userId, form.getTitle());
        // Ui.type with an index types into that item of the form.
        Ui.type(0, "阿明");
        ((ChoiceGroup) form.get(1)).setSelectedIndex(1, true);   // 男
        Ui.type(2, "上海");
        softKey(Phone.RIGHT_SOFT);                                  // 确 定
        savedOk();
        // Reopening the form shows the saved values. The cancel afterwards returns without sending
        // anything.
        option(0);
        Phone.waitFor("the profile form", () -> Phone.current() instanceof Form);
        form = (Form) Phone.current();
        assertEquals("阿明", ((TextField) form.get(0)).getString());
        assertTrue(((ChoiceGroup) form.get(1)).isSelected(1));
        assertEquals("上海", ((TextField) form.get(2)).getString());
        softKey(Phone.LEFT_SOFT);                                   // 取 消
        Phone.waitFor("the canvas", () -> Phone.current() == canvas);
    }

    @Test
    @Order(4)
    void signatureIsSavedAndShownNextTime() throws Exception {
        option(1);
        Phone.waitFor("the signature box", () -> Phone.current() instanceof TextBox);
        Ui.type("一起来下棋");
        softKey(Phone.RIGHT_SOFT);                                  // 确 定
        savedOk();
        option(1);
        Phone.waitFor("the signature box", () -> Phone.current() instanceof TextBox);
        assertEquals("一起来下棋", ((TextBox) Phone.current()).getString());
        softKey(Phone.LEFT_SOFT);                                   // 取 消
        Phone.waitFor("the canvas", () -> Phone.current() == canvas);
    }

    @Test
    @Order(5)
    void avatarPickedOnTheGridIsSaved() throws Exception {
        // From the first cell, two RIGHT presses land on the third avatar.
        option(2);
        Phone.waitFor("the avatar grid", () -> GameCanvas.screenId == 15);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        savedOk();
        // After the save, the canvas's level field reads 3.
        assertEquals(3, field("level"));
    }

    /** The first row of each text line in the news box (the view from x 20, y 35, on its 0xd4cbc4 fill). */
    static List<Integer> newsLineTops() {
        // For example, ink in rows 40 to 48, a blank row 49 and ink again from row 50 give tops 40
        // and 50.
        List<Integer> tops = new ArrayList<>();
        boolean inLine = false;
        // Only rows 35 to 161 and columns 20 to 155 are scanned, the inside of the news box.
        for (int y = 35; y < 162; y++) {
            boolean ink = false;
            for (int x = 20; x < 156; x++) {
                ink |= Phone.pixel(x, y) != 0xD4CBC4;
            }
            // A top is recorded only where an inked row follows a blank one, so each text line
            // counts once.
            if (ink && !inLine) {
                tops.add(y);
            }
            inLine = ink;
        }
        return tops;
    }

    @Test
    @Order(6)
    void starShowsTheMarqueeNewsLineUnderLine() throws Exception {
        Phone.press(Canvas.KEY_STAR);
        Phone.waitFor("the news text on the screen", () -> GameCanvas.nextScreen == 8 && newsLineTops().size() > 1);
        List<Integer> tops = newsLineTops();
        // Consecutive lines are one small-font height plus 1 pixel apart.
        assertEquals(GameCanvas.smallFont.getHeight() + 1, tops.get(1) - tops.get(0), "lines a font height and 1 apart");
        Phone.press(Phone.FIRE);
        Phone.waitFor("the news closed", () -> GameCanvas.nextScreen == 0);
    }
}
