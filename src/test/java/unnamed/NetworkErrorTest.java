package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The server ends the session (disconnect, timeout), then stops mid-session: the messages the user gets. */
@TestMethodOrder(OrderAnnotation.class)
class NetworkErrorTest {

    static server.GameServer server;

    @BeforeAll
    static void start() throws Exception {
        server = Phone.startServer();
        Phone.start(server.getHttpPort());
        Phone.loginAsGuest();
    }

    /** The alert with this text shows; its OK returns to the canvas. */
    static void alert(String text) throws Exception {
        Phone.waitFor("the alert", () -> Phone.current() instanceof Alert);
        assertEquals(text, ((Alert) Phone.current()).getString());
        Phone.softKey(Phone.RIGHT_SOFT);
        Phone.waitFor("the canvas", () -> Phone.current() == Ui.canvas);
    }

    @Test
    @Order(1)
    void serverDisconnectShowsTheLobbyAndSaysSo() throws Exception {
        Phone.press(Phone.FIRE);
        Phone.waitFor("the game grid", () -> GameCanvas.screenId == 1);
        assertEquals(1, server.disconnect(Integer.parseInt(Ui.canvas.userId), false));
        alert("服务器中断了连接");
        assertEquals(0, GameCanvas.screenId);
    }

    @Test
    @Order(2)
    void serverTimeoutShowsTheGameGridAndSaysSo() throws Exception {
        Phone.readNews();               // the session is open again (a new one after the server ended it)
        assertEquals(1, server.disconnect(Integer.parseInt(Ui.canvas.userId), true));
        alert("服务器超时");
        assertEquals(1, GameCanvas.screenId);
    }

    @Test
    @Order(3)
    void serverStoppedMidSessionGivesTheNetworkError() throws Exception {
        Phone.readNews();
        server.stop();
        Phone.press(Canvas.KEY_STAR);
        Phone.waitFor("the network error", () -> GameCanvas.nextScreen == 7);
        assertEquals("网络繁忙,请稍候再试", Ui.field("profileSignature"));
    }
}
