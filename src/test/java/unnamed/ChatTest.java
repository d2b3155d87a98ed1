/*
 * Tests chat from the phone's side while a SecondClient acts as a second logged-in player. That
 * client sends lines into the room and collects what the server relays, so each test can confirm
 * that the phone's message actually went out. The server, the client and the phone's screen are
 * shared, so the tests must run in @Order, each starting where the last one stopped.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Canvas;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Chat in the chat room (game code 18000), at a table and in a game, with a second player in the room. */
@TestMethodOrder(OrderAnnotation.class)
class ChatTest {

    static server.GameServer server;
    static SecondClient other;

    @BeforeAll
    static void boughtTime() throws Exception {
        server = startServer();
        // Robots are on so that sitDownAndStart in the last test has an opponent.
        server.setRobots(true, 0);
        other = new SecondClient(server.getHttpPort(), "second-phone");
        other.registerGuest();
        startAsGuestWithPlayTime(server.getHttpPort());
    }

    /** The chat lines on the phone's screen: header and the content as drawn (phrase text or emoticon numbers). */
    static String lines() {
        // Joins the two fields' printed forms, so one contains() call can match either the header
        // or the drawn content.
        return Ui.field("messages") + " " + Ui.field("messageSpans");
    }

    /** Whether the other player's chat lines bring the phone's line to everyone, kind and content as given. */
    static boolean heard(String kind, String content) throws Exception {
        return heard(kind, content, 40);
    }

    static boolean heard(String kind, String content, int polls) throws Exception {
        // Fields are set off by FS on both sides. After "0" comes the kind, "0" for a phrase
        // number or "1" for text, and then the content. The separators on both ends keep "1" from
        // matching inside "12".
        String f = SecondClient.FS + "0" + SecondClient.FS + kind + SecondClient.FS + content + SecondClient.FS;
        // Lines already received are checked before each wait. Each miss sleeps 250 ms and polls,
        // so 40 polls give up after about 10 s.
        for (int i = 0; i < polls; i++) {
            for (String l : other.received) {
                // Only the chat word followed by " 1" counts, so other relayed lines containing
                // the same fields are ignored.
                if (l.startsWith(other.w[8] + " 1") && l.contains(f)) {
                    return true;
                }
            }
            Thread.sleep(250);
            other.poll();
        }
        return false;
    }

    @Test
    @Order(1)
    void chatRoomPhraseEmoticonTextAndTheOthersLines() throws Exception {
        // The other player enters room 18000 and speaks before the phone does, so only the phone's
        // entry poll can bring that line in.
        other.send("GAM 127.0.0.1" + SecondClient.FS + "0" + SecondClient.FS + "18000" + SecondClient.CR
                + other.line(4, other.uid, other.pwd, "0", "1") + other.line(8, "3", "0", "1", "早上好"));
        press(RIGHT);
        press(FIRE);
        press(FIRE);
        waitFor("the chat room's zone list", () -> GameCanvas.screenId == 30);
        press(FIRE);
        waitFor("the chat room", () -> GameCanvas.screenId == 7);
        // the poll on entering brings the line said before
        waitFor("the other player's line", () -> lines().contains("早上好"));
        press(LEFT_SOFT);
        press(FIRE);
        assertEquals(8, GameCanvas.screenId);
        press(Canvas.KEY_NUM2);
        assertTrue(heard("0", "2"), "phrase 2");
        press(LEFT_SOFT);
        press(DOWN);
        press(FIRE);
        assertEquals(9, GameCanvas.screenId);
        press(RIGHT);
        press(FIRE);
        assertTrue(heard("1", "/01"), "emoticon 1");
        press(LEFT_SOFT);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        Ui.type("你好");
        Ui.command("表 情");
        // The emoticon is appended to the typed text, which is why the line goes out as "你好/01".
        press(FIRE);
        Ui.command("发 送");
        assertTrue(heard("1", "你好/01"), "text with emoticon 1");
        // The phone's own line is drawn as text followed by emoticon number 1.
        waitFor("the phone's own lines", () -> lines().contains("[你好, 1]"));
    }

    @Test
    @Order(2)
    void emptyTextIsRefusedWithItsMessage() throws Exception {
        press(LEFT_SOFT);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        Ui.command("发 送");
        assertTrue(Phone.current() instanceof GameCanvas);
        assertEquals("发送信息不能为空!", Ui.dialog());
        // Only 8 polls, about 2 s, are used here, since the check expects nothing to arrive.
        assertFalse(heard("1", "", 8), "an empty line went out");
        press(FIRE);
        assertNull(Ui.dialog());
    }

    @Test
    @Order(3)
    void tableChatReachesThoseInTheRoom() throws Exception {
        // The other player moves to room 10002, the room the phone's table chat happens in.
        other.send("GAM 127.0.0.1" + SecondClient.FS + "0" + SecondClient.FS + "10002" + SecondClient.CR
                + other.line(4, other.uid, other.pwd, "0", "1"));
        press(RIGHT_SOFT);
        waitFor("the chat tab", () -> GameCanvas.screenId == 26);
        press(RIGHT_SOFT);
        press(LEFT);
        press(FIRE);
        press(RIGHT);
        press(FIRE);
        waitFor("the zone list", () -> GameCanvas.screenId == 30);
        press(FIRE);
        waitFor("the tables and their help", () -> GameCanvas.screenId == 2 && GameCanvas.nextScreen == 12);
        press(FIRE);
        press(LEFT_SOFT);
        press(DOWN);
        press(FIRE);
        waitFor("the table chat", () -> GameCanvas.screenId == 7);
        press(LEFT_SOFT);
        press(FIRE);
        press(Canvas.KEY_NUM1);
        assertTrue(heard("0", "1"), "phrase 1");
        press(RIGHT_SOFT);
        assertEquals(2, GameCanvas.screenId);
    }

    @Test
    @Order(4)
    void inGameChatAndBackToTheGame() throws Exception {
        sitDownAndStart();              // with the robot
        // the game's menu: its first entry is 聊 天
        press(LEFT_SOFT);
        press(FIRE);
        assertEquals(6, GameCanvas.screenId);
        press(LEFT_SOFT);
        press(FIRE);
        press(Canvas.KEY_NUM3);
        // Key 3 sends quickChatPhrases[2]: number keys count from 1, while the array counts from
        // 0.
        waitFor("my line in the game chat", () -> lines().contains(GameText.quickChatPhrases[2]));
        press(LEFT_SOFT);
        press(UP);
        press(FIRE);
        assertEquals(3, GameCanvas.screenId);
    }
}
