package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Lobby options 切换用户: PK号 and password; the stand-in's ready account is 10000 / 888888. */
@TestMethodOrder(OrderAnnotation.class)
class SwitchUserTest {

    static String guest;

    @BeforeAll
    static void start() throws Exception {
        Phone.start(Phone.startServer().getHttpPort());
        LoginTest.canvas = (GameCanvas) Phone.current();
        Phone.loginAsGuest();
        guest = LoginTest.canvas.userId;
    }

    /** Options menu entry 切换用户, the form filled in, then its 登 陆 command. */
    static void switchTo(String pk, String password) throws Exception {
        LoginTest.option(3);
        Phone.waitFor("the login form", () -> Phone.current() instanceof Form);
        Form form = (Form) Phone.current();
        assertEquals("登 陆", form.getTitle());
        ((TextField) form.get(0)).setString(pk);
        ((TextField) form.get(1)).setString(password);
        LoginTest.softKey(Phone.RIGHT_SOFT);                        // 登 陆
    }

    @Test
    @Order(1)
    void switchingLogsTheOtherAccountInAndReturnsToTheLobby() throws Exception {
        switchTo("10000", "888888");
        Phone.waitFor("the lobby as 10000", () -> GameCanvas.screenId == 0 && LoginTest.canvas.userId.equals("10000"));
        assertNotEquals("10000", guest);
        assertEquals("演示", LoginTest.field("nickname2"));
        assertEquals("我是演示帐号", LoginTest.field("originalMessage"));
        // still logged in: the options menu opens
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the options menu", () -> GameCanvas.nextScreen == 1);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the menu closed", () -> GameCanvas.nextScreen == 0);
    }

    @Test
    @Order(2)
    void wrongPasswordIsRefusedWithTheServersText() throws Exception {
        switchTo(guest, "000000");
        Phone.waitFor("the refusal", () -> GameCanvas.nextScreen == 7);
        assertEquals("密码错误，请重新输入", LoginTest.field("profileSignature"));
        assertEquals("10000", LoginTest.canvas.userId);
    }
}
