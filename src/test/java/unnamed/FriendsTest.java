/*
 * Walks the friends screens by key presses while a SecondClient plays the other person. It sends
 * the server lines a second phone would send and reads what the server relays back. Tests share
 * the logged-in phone and its screen state, so they run in @Order and each one starts where the
 * previous one stopped. Checks read private fields through Ui, the record store "c" that holds
 * notes, and the emulator's SMS outbox.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.Phone.*;

import javax.microedition.rms.RecordStore;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.cldc.sms.Connection;

/**
 * My friends (screens 21, 22, 23), notes and friend requests between the phone and a second
 * player, and the SMS invite.
 */
@TestMethodOrder(OrderAnnotation.class)
class FriendsTest {

    static SecondClient other;
    static String me;

    @BeforeAll
    static void boughtTime() throws Exception {
        server.GameServer server = startServer();
        other = new SecondClient(server.getHttpPort(), "second-phone");
        other.registerGuest();
        startAsGuestWithPlayTime(server.getHttpPort());
        // Our own user id, needed when the other client addresses replies and notes to us.
        me = (String) Ui.field("userId");
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        press(FIRE);
        waitFor("my friends", () -> GameCanvas.screenId == 21);
    }

    static ListMenu list(String name) {
        return (ListMenu) Ui.field(name);
    }

    /** FIRE until the dialogs are gone (the first of several feedback texts shows twice, as handleDialogKey counts). */
    static void closeDialogs() throws Exception {
        // At most 4 presses, so a dialog that never closes fails at the assertion instead of
        // looping forever.
        for (int i = 0; i < 4 && GameCanvas.nextScreen == 7; i++) {
            press(FIRE);
        }
        assertEquals(0, GameCanvas.nextScreen);
    }

    static String otherRow() {
        return "游客" + other.uid + " (" + other.uid + ")";
    }

    static void awaitDialog(String text) throws Exception {
        waitFor("the dialog " + text, () -> text.equals(Ui.dialog()));
    }

    /** The notes the other player fetches (L8 8), as its reply lines. */
    static String otherNotes() throws Exception {
        // The reply lines are joined with commas, so a single contains() finds a note's text.
        return String.join(",", other.send(other.line(8, "8", other.uid, "0")));
    }

    @Test
    @Order(1)
    void exactSearchThenAddAcceptedByTheOther() throws Exception {
        press(FIRE);
        press(FIRE);
        Ui.type(0, other.uid);
        Ui.command("确 定");
        waitFor("the search results", () -> GameCanvas.screenId == 22);
        assertEquals("游客" + other.uid, list("searchList").getLabel(0));
        press(FIRE);
        press(DOWN);
        press(FIRE);
        awaitDialog("请求已成功发送，需要对方确认");
        // Waits until the server relays our friend request to the other client before it answers.
        String ask = other.await(other.w[14] + " 8");
        assertNotNull(ask);
        // The other client's reply to our request, with our id and its own; the dialog that
        // follows shows it as accepted.
        other.send(other.line(14, "8", "1", me, other.uid));
        press(FIRE);
        awaitDialog("游客" + other.uid + "(" + other.uid + ")同意了你的好友请求");
        closeDialogs();
        assertEquals(otherRow(), list("friendList").getLabel(1));
    }

    @Test
    @Order(2)
    void addingAFriendAgainShowsTheAlertAndSendsNothing() throws Exception {
        press(FIRE);
        press(FIRE);
        assertEquals("该玩家已经是你的好友了", Ui.dialog());
        Thread.sleep(2000);
        // After 2 s the other client must still have seen no new request line.
        assertFalse(other.poll().toString().contains(other.w[14] + " 8"));
        press(FIRE);
        press(RIGHT_SOFT);
        assertEquals(21, GameCanvas.screenId);
    }

    @Test
    @Order(3)
    void onlineAndAdvancedSearchFindTheOther() throws Exception {
        press(FIRE);
        press(DOWN);
        press(FIRE);
        waitFor("the online players", () -> GameCanvas.screenId == 22);
        assertEquals("游客" + other.uid, list("searchList").getLabel(0));
        press(RIGHT_SOFT);
        press(FIRE);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        Ui.type(0, "游客" + other.uid);
        Ui.command("确 定");
        waitFor("the players found", () -> GameCanvas.screenId == 22);
        assertEquals("游客" + other.uid, list("searchList").getLabel(0));
        press(RIGHT_SOFT);
    }

    @Test
    @Order(4)
    void searchWithoutMatchSaysSo() throws Exception {
        press(FIRE);
        press(FIRE);
        Ui.type(0, "99999");
        Ui.command("确 定");
        awaitDialog("没有满足条件的用户");
        press(FIRE);
        assertEquals(21, GameCanvas.screenId);
    }

    @Test
    @Order(5)
    void friendDetailsShowThePlayerCard() throws Exception {
        // The other client updates its profile, leaving every field empty except the last, the
        // signature.
        other.send(other.line(6, "2", other.uid, "", other.pwd, "", "", "", "", "", "", "", "嗨"));    // a one-character signature
        press(DOWN);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        waitFor("the player card", () -> GameCanvas.nextScreen == 11);
        assertEquals("PK号:" + other.uid, ((java.util.Vector[]) Ui.field("activeLists"))[0].elementAt(0));
        // The one-character signature should show as exactly one line on the card.
        assertArrayEquals(new String[] {"嗨"}, (String[]) Ui.get(Ui.field("chatList"), "lines"));
        press(FIRE);
    }

    @Test
    @Order(6)
    void messageToAFriendBecomesTheirNote() throws Exception {
        press(FIRE);
        press(FIRE);
        Ui.type("周末一起玩");
        Ui.command("发 送");
        awaitDialog("留言成功");
        press(FIRE);
        assertTrue(otherNotes().contains("周末一起玩"));
    }

    @Test
    @Order(7)
    void notesAreKeptReadAndAnswered() throws Exception {
        other.send(other.line(8, "7", other.uid, me, "", "第一条") + other.line(8, "7", other.uid, me, "", "第二条/02"));
        press(RIGHT);
        // Two notes arrive as two ids and, as the following check shows, as two records in store
        // "c".
        waitFor("two notes", () -> Ui.field("noteRecordIds") != null && ((int[]) Ui.field("noteRecordIds")).length == 2);
        RecordStore c = RecordStore.openRecordStore("c", false);
        assertEquals(2, c.getNumRecords());
        c.closeRecordStore();
        int first = ((int[]) Ui.field("noteRecordIds"))[0];
        press(FIRE);
        assertEquals(23, GameCanvas.screenId);
        c = RecordStore.openRecordStore("c", false);
        // Opening a note sets the first byte of its record to 1.
        assertEquals(1, c.getRecord(first)[0]);
        c.closeRecordStore();
        press(LEFT_SOFT);
        press(FIRE);
        Ui.type("收到");
        Ui.command("发 送");
        awaitDialog("留言成功");
        press(FIRE);
        assertTrue(otherNotes().contains("收到"));
    }

    @Test
    @Order(8)
    void notesAreDeletedOneThenFromTheEndThenAll() throws Exception {
        press(LEFT_SOFT);
        press(DOWN);
        press(FIRE);
        awaitDialog("删除此留言？");
        press(LEFT_SOFT);
        assertEquals(1, ((int[]) Ui.field("noteRecordIds")).length);
        RecordStore c = RecordStore.openRecordStore("c", false);
        assertEquals(1, c.getNumRecords());
        c.closeRecordStore();
        // more notes than the list shows; the last one is deleted until one is left
        ListMenu notes = list("messageList");
        // Sends visibleRows more notes, so the list holds one more note than it can show and has
        // to scroll.
        int rows = Ui.num(notes, "visibleRows");
        for (int i = 0; i < rows; i++) {
            other.send(other.line(8, "7", other.uid, me, "", "又一条"));
        }
        press(RIGHT);
        waitFor("more notes than the list shows", () -> ((int[]) Ui.field("noteRecordIds")).length == rows + 1);
        // The DOWN presses move the selection to the last note before deleting starts.
        for (int i = 0; i < rows; i++) {
            press(DOWN);
        }
        for (int left = rows; left > 0; left--) {
            press(LEFT_SOFT);
            press(DOWN);
            press(DOWN);
            press(FIRE);
            awaitDialog("删除此留言？");
            press(LEFT_SOFT);
            // Each deletion removes exactly one note, so the count goes from rows down to 1.
            assertEquals(left, ((int[]) Ui.field("noteRecordIds")).length);
        }
        assertTrue(Ui.num(notes, "topIndex") <= notes.getSelected(), "the selected note stays in the list's window");
        press(LEFT_SOFT);
        press(UP);
        press(FIRE);
        awaitDialog("删除所有留言？");
        press(LEFT_SOFT);
        assertTrue(list("messageList").isEmpty());
        // Deleting every note removes store "c" entirely rather than leaving it empty.
        assertFalse(java.util.Arrays.asList(RecordStore.listRecordStores()).contains("c"));
    }

    @Test
    @Order(9)
    void friendIsDeleted() throws Exception {
        press(LEFT);
        press(FIRE);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        awaitDialog("删 除" + otherRow() + "?");
        press(LEFT_SOFT);
        awaitDialog("删除成功");
        press(FIRE);
        assertEquals(0, ((int[]) Ui.field("friendIds")).length);
        // Deleting ourselves from the other client's side must be answered with its delete reply,
        // word 9 and subtype 2.
        assertEquals(other.w[9] + " 2", other.send(other.line(9, "2", other.uid)).get(0));
    }

    @Test
    @Order(10)
    void requestFromTheOtherIsViewedRefusedThenAccepted() throws Exception {
        // The other client asks to be our friend; the dialog names the asker.
        other.send(other.line(14, "1", other.uid, me));
        awaitDialog("游客" + other.uid + "(导航键查看)");
        press(FIRE);
        waitFor("the asking player's card", () -> GameCanvas.nextScreen == 11);
        press(FIRE);
        // Leaving the card shows the request again, so it can still be answered.
        assertEquals("游客" + other.uid + "(导航键查看)", Ui.dialog());
        press(RIGHT_SOFT);
        assertNull(Ui.dialog());
        assertSame(Ui.field("pageVectors"), Ui.field("activeLists"), "the friends page shows again, not the card");
        // The right soft key refuses the request, and the other client receives a refusal line.
        assertTrue(other.await(other.w[14] + " 9").contains("拒绝"));
        other.send(other.line(14, "1", other.uid, me));
        awaitDialog("游客" + other.uid + "(导航键查看)");
        // The second time the left soft key accepts, and our friend list refills with one entry.
        press(LEFT_SOFT);
        assertTrue(other.await(other.w[14] + " 9").contains("同意"));
        waitFor("the friend list again", () -> ((int[]) Ui.field("friendIds")).length == 1);
        assertEquals(otherRow(), list("friendList").getLabel(1));
    }

    @Test
    @Order(11)
    void smsInviteGoesOutAsTyped() throws Exception {
        press(RIGHT_SOFT);
        waitFor("the lobby", () -> GameCanvas.screenId == 0);
        press(FIRE);
        press(RIGHT);
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        Ui.type(0, "13800138000");
        Ui.command("确 定");
        // The emulator's SMS Connection records sent messages in outbox, so the test can match the
        // address and text.
        waitFor("the invite in the outbox", () -> Connection.outbox.contains("sms://13800138000 好友推荐"));
        Ui.command("取 消");
        assertTrue(Phone.current() instanceof GameCanvas);
        // Cancelling afterwards returns to the lobby, screen 0, on the canvas.
        assertEquals(0, GameCanvas.screenId);
    }
}
