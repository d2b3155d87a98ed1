/*
 * Drives the client in the emulator through network failures against an in-process game server, in
 * a fixed order because each test starts from the screen the one before left. The server first
 * ends the guest's session, once plainly and once as a timeout, and the test checks the alert text
 * and which screen remains. Then the server is stopped, and the star key's news request must end
 * on the network error. Last, a raw socket takes the stopped server's port and answers the first
 * request with two zero bytes and every later one with an empty 204, until the client drops the
 * request and shows its error dialog.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The server ends the session (disconnect, timeout), then stops mid-session: the messages the user gets;
 * then a gateway on its port answers without data.
 */
@TestMethodOrder(OrderAnnotation.class)
class NetworkErrorTest {

    /**
     * Started once for all tests and stopped in the third; after that only the test's own gateway
     * socket listens on its HTTP port.
     */
    static server.GameServer server;

    @BeforeAll
    static void start() throws Exception {
        server = Phone.startServer();
        Phone.start(server.getHttpPort());
        Phone.loginAsGuest();
    }

    /** The alert with this text shows; its OK returns to the canvas. */
    static void alert(String text) throws Exception {
        // Any Alert is waited for first, so the text is compared only once the client has switched
        // screens.
        Phone.waitFor("the alert", () -> Phone.current() instanceof Alert);
        assertEquals(text, ((Alert) Phone.current()).getString());
        Phone.softKey(Phone.RIGHT_SOFT);
        // Waiting for the canvas keeps the next test's key presses from landing on the alert.
        Phone.waitFor("the canvas", () -> Phone.current() == Ui.canvas);
    }

    @Test
    @Order(1)
    void serverDisconnectShowsTheLobbyAndSaysSo() throws Exception {
        Phone.press(Phone.FIRE);
        Phone.waitFor("the game grid", () -> GameCanvas.screenId == 1);
        // The return value 1 shows that one session of this user was ended; false here and true in
        // the next test choose between the disconnect and the timeout cases.
        assertEquals(1, server.disconnect(Integer.parseInt(Ui.canvas.userId), false));
        alert("服务器中断了连接");
        // The disconnect leaves the game grid for screen 0, the lobby that loginAsGuest also waits
        // for.
        assertEquals(0, GameCanvas.screenId);
    }

    @Test
    @Order(2)
    void serverTimeoutShowsTheGameGridAndSaysSo() throws Exception {
        Phone.readNews();               // the session is open again (a new one after the server ended it)
        assertEquals(1, server.disconnect(Integer.parseInt(Ui.canvas.userId), true));
        alert("服务器超时");
        // Unlike the disconnect, the timeout leaves the client on screen 1, the game grid.
        assertEquals(1, GameCanvas.screenId);
    }

    @Test
    @Order(3)
    void serverStoppedMidSessionGivesTheNetworkError() throws Exception {
        Phone.readNews();
        server.stop();
        Phone.press(Canvas.KEY_STAR);
        // nextScreen 7 is the lobby's network error state; PageBrowserTest waits for the same
        // value.
        Phone.waitFor("the network error", () -> GameCanvas.nextScreen == 7);
        assertEquals("网络繁忙,请稍候再试", Ui.field("dialogText"));
    }

    /**
     * A gateway on the stopped server's port answers the first request (no lines), then each with
     * 204: a request sent once and resent five times so is dropped, and the user is told.
     */
    @Test
    @Order(4)
    void aRequestAnsweredSixTimesWithoutDataIsDroppedAndSaysSo() throws Exception {
        // FIRE closes the network error the previous test left, as it does in PageBrowserTest
        // before the browser is opened again.
        Phone.press(Phone.FIRE);
        AtomicInteger served = new AtomicInteger();
        ServerSocket gateway = new ServerSocket(server.getHttpPort(), 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (true) {
                try (Socket s = gateway.accept()) {
                    InputStream in = s.getInputStream();
                    String head = "";
                    // Reads the request head one byte at a time up to the blank line; if the
                    // stream ends first, read returns -1 and the loop stops with what it has.
                    for (int b; !head.endsWith("\r\n\r\n") && (b = in.read()) >= 0; ) {
                        head += (char) b;
                    }
                    // The whole body is consumed before the answer, its size taken from a
                    // case-insensitive Content-Length match; with no such header zero bytes are
                    // read, and "content-length: 12" reads 12.
                    Matcher m = Pattern.compile("(?i)content-length: *(\\d+)").matcher(head);
                    new DataInputStream(in).readFully(new byte[m.find() ? Integer.parseInt(m.group(1)) : 0]);
                    // getAndIncrement makes only the first request get the 200 with a two-byte
                    // zero body; every later request gets a 204 with no body. ISO-8859-1 turns
                    // each char into one byte, so the two \0 become two zero bytes.
                    s.getOutputStream().write((served.getAndIncrement() == 0 ? "HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\n\0\0"
                            : "HTTP/1.1 204 No Content\r\n\r\n").getBytes("ISO-8859-1"));
                } catch (IOException e) {
                    // An IOException, from a failed read or from accept, ends the loop; as a
                    // daemon the thread never keeps the JVM alive.
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
        Phone.press(Canvas.KEY_STAR);       // answered: the count of failures starts again
        // served == 1 proves the first request got its 200; the canvas's menuState returning to 0
        // shows the client has handled that answer.
        Phone.waitFor("the answer", () -> served.get() == 1 && Ui.num(Ui.canvas, "menuState") == 0);
        // This press gets only 204 replies, so the request and its five resends all come back
        // without data before the dialog appears.
        Phone.press(Canvas.KEY_STAR);
        Phone.waitFor("the error", () -> "收到错误的响应".equals(Ui.dialog()));
    }
}
