/*
 * Logs in as a guest, then uses the switch-user form to log in as the ready account and checks
 * that the lobby shows its name and signature. The second test relies on @Order to run as 10000.
 * It tries the guest's number with a wrong password and checks that the refusal leaves 10000
 * logged in.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Form;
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
        Phone.loginAsGuest();
        // The guest's number is kept for the wrong-password attempt.
        guest = Ui.canvas.userId;
    }

    /** Options menu entry 切换用户, the form filled in, then its 登 陆 command. */
    static void switchTo(String pk, String password) throws Exception {
        Phone.option(3);
        Phone.waitFor("the login form", () -> Phone.current() instanceof Form);
        assertEquals("登 陆", ((Form) Phone.current()).getTitle());
        // Text field 0 takes the number and field 1 the password.
        Ui.type(0, pk);
        Ui.type(1, password);
        Phone.softKey(Phone.RIGHT_SOFT);                            // 登 陆
    }

    @Test
    @Order(1)
    void switchingLogsTheOtherAccountInAndReturnsToTheLobby() throws Exception {
        switchTo("10000", "888888");
        Phone.waitFor("the lobby as 10000", () -> GameCanvas.screenId == 0 && Ui.canvas.userId.equals("10000"));
        assertNotEquals("10000", guest);
        assertEquals("演示", Ui.field("displayName"));
        assertEquals("我是演示帐号", Ui.field("signature"));
        // still logged in: the options menu opens
        Phone.optionsMenuOpensAndCloses();
    }

    @Test
    @Order(2)
    void wrongPasswordIsRefusedWithTheServersText() throws Exception {
        switchTo(guest, "000000");
        // nextScreen 7 is the dialog layer that Ui.dialog reads.
        Phone.waitFor("the refusal", () -> GameCanvas.nextScreen == 7);
        assertEquals("密码错误，请重新输入", Ui.field("dialogText"));
        assertEquals("10000", Ui.canvas.userId);
    }
}
