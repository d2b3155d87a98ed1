/*
 * Covers a guest with no play time. The chat tab's entry leads to the recharge screen, where a
 * purchase whose SMS is not allowed leaves nothing sent and no balance. An allowed one sends a
 * single message carrying the user id and buys about 72000 seconds, after which the same entry
 * opens the zone list. Both tests share one session in order.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.Phone.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.cldc.sms.Connection;

/** The paid play-time check with no time bought, and the purchase on the recharge screen. */
@TestMethodOrder(OrderAnnotation.class)
class PlayTimeTest {

    @BeforeAll
    static void guest() throws Exception {
        start(startServer().getHttpPort());
        loginAsGuest();
    }

    @Test
    @Order(1)
    void noTimeGivesTheRechargeScreenWhoseRefusedPurchaseStaysThere() throws Exception {
        press(RIGHT);
        press(FIRE);
        waitFor("the chat tab", () -> GameCanvas.screenId == 26);
        press(FIRE);
        waitFor("the recharge screen", () -> GameCanvas.screenId == 32);
        // Sends have not been allowed yet, so this purchase sends nothing and the screen stays.
        press(LEFT_SOFT);
        assertEquals(32, GameCanvas.screenId);
        assertEquals(0L, Ui.field("elapsedTime"));
        assertTrue(Connection.outbox.isEmpty());
        // FIRE leaves the recharge screen for the lobby without buying.
        press(FIRE);
        waitFor("the lobby", () -> GameCanvas.screenId == 0);
    }

    @Test
    @Order(2)
    void purchaseBuysTimeThatOpensTheCheckedFeature() throws Exception {
        press(FIRE);
        press(FIRE);
        waitFor("the recharge screen", () -> GameCanvas.screenId == 32);
        payOnTheRechargeScreen();
        // The first message in the outbox carries the user id inside the SMS address.
        assertEquals("sms://0000 DG#APP-ID-PLACEHOLDER-" + Ui.field("userId") + "##123456-10003", Connection.outbox.elementAt(0));
        long balance = ((Long) Ui.field("elapsedTime")).longValue();
        // 72000 seconds were bought, and up to ten may be charged before the read.
        assertTrue(balance > 71990 && balance <= 72000, "balance " + balance);
        // The stored copy may lag the field by one second.
        assertTrue(Math.abs(Ui.storedBalance() - balance) <= 1, "stored " + Ui.storedBalance());
        press(FIRE);
        press(FIRE);
        waitFor("the chat room's zone list", () -> GameCanvas.screenId == 30);
    }
}
