/*
 * Buys play time as a new guest, then sets the canvas's elapsedTime to 1000 seconds, under the
 * half hour that brings up the warning screen (31). The first test checks that the warning's left
 * soft key goes to recharge and that FIRE goes on to the zone list. The second watches the balance
 * fall once a second in the chat room, with its stored copy following.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.Phone.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The check with under 30 minutes left. Time is only bought (72000 s) and spent a second at a
 * time: the test buys it through the recharge screen, then stands for the hours played since by
 * leaving 1000 s of it.
 */
@TestMethodOrder(OrderAnnotation.class)
class PlayTimeWarningTest {

    @BeforeAll
    static void guest() throws Exception {
        startAsGuestWithPlayTime(startServer().getHttpPort());
        // Set straight on the canvas once the purchase is done; the charge counts down from this
        // value.
        Ui.canvas.elapsedTime = 1000;
    }

    @Test
    @Order(1)
    void underHalfAnHourWarnsThenGoesOnOrToRecharge() throws Exception {
        long balance = ((Long) Ui.field("elapsedTime")).longValue();
        // Up to ten seconds may have been charged since it was set.
        assertTrue(balance > 990 && balance <= 1000, "balance " + balance);
        press(RIGHT);
        press(FIRE);
        press(FIRE);
        waitFor("the warning", () -> GameCanvas.screenId == 31);
        press(LEFT_SOFT);
        // The left soft key moves to recharge at once, so no wait is needed.
        assertEquals(32, GameCanvas.screenId);
        // FIRE leaves recharge for the lobby without buying.
        press(FIRE);
        waitFor("the lobby", () -> GameCanvas.screenId == 0);
        press(FIRE);
        press(FIRE);
        waitFor("the warning", () -> GameCanvas.screenId == 31);
        // FIRE on the warning goes on as if time were enough.
        press(FIRE);
        waitFor("the chat room's zone list", () -> GameCanvas.screenId == 30);
    }

    @Test
    @Order(2)
    void timeIsChargedPerSecondWhileLoggedIn() throws Exception {
        press(FIRE);
        waitFor("the chat room", () -> GameCanvas.screenId == 7);
        long before = ((Long) Ui.field("elapsedTime")).longValue();
        Thread.sleep(3500);
        long after = ((Long) Ui.field("elapsedTime")).longValue();
        // 3.5 seconds cover 3 or 4 whole-second charges, depending on where the next charge falls.
        assertTrue(after <= before - 3 && after >= before - 4, before + " -> " + after);
        assertTrue(Math.abs(Ui.storedBalance() - after) <= 1, "stored " + Ui.storedBalance());
    }
}
