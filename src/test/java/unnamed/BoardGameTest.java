/*
 * Drives the board screen with key presses against a local server whose robots play the other
 * seat. Private state such as turn mode, cells and selection is read through Ui and reflection.
 * All tests share one canvas and one running session, so they must run in @Order, and each starts
 * on the screen the previous one left. Later tests also feed raw command lines straight into
 * dispatchCommand to reach cases the server does not produce.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import javax.microedition.lcdui.Canvas;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The board/card screen (GameScreen, made by createScreen for the board and card codes) as a user
 * plays it against the stand-in's robot: five-in-a-row (10002) and Chinese chess (10001).
 */
@TestMethodOrder(OrderAnnotation.class)
class BoardGameTest {

    /**
     * Set once in start; activeGame on it changes as games begin, so helpers read it fresh every
     * time.
     */
    static GameCanvas canvas;

    @BeforeAll
    static void start() throws Exception {
        server.GameServer server = Phone.startServer();
        // A slow robot (about 5 s a stone) leaves time to try keys while the turn is the robot's.
        server.setRobots(true, 300);
        Phone.startAsGuestWithPlayTime(server.getHttpPort());
        canvas = Ui.canvas;
    }

    /** An int field of the running board screen. */
    static int field(String name) throws Exception {
        // Reads from canvas.activeGame at call time, so it follows whichever board is currently
        // running.
        return Ui.num(canvas.activeGame, name);
    }

    /** getCellValue (the cell's picture) or isCellMarked of the running board screen. */
    static Object cell(String method, int index) throws Exception {
        // getDeclaredMethod with setAccessible reaches these GameScreen methods whatever their
        // access level.
        Method m = GameScreen.class.getDeclaredMethod(method, new Class[] {int.class});
        m.setAccessible(true);
        return m.invoke(canvas.activeGame, new Object[] {new Integer(index)});
    }

    static int picture(int index) throws Exception {
        return ((Integer) cell("getCellValue", index)).intValue();
    }

    static boolean marked(int index) throws Exception {
        return ((Boolean) cell("isCellMarked", index)).booleanValue();
    }

    static boolean ownTurn() {
        try {
            // A failed read, for example before a board exists, counts as not our turn, so
            // waitUntil keeps polling instead of failing.
            return field("boardMode") == 1;
        } catch (Exception e) {
            return false;
        }
    }

    static int stones() throws Exception {
        int n = 0;
        // Scans the 121 cells of the 11 x 11 five-in-a-row board and counts both stone pictures.
        for (int i = 0; i < 121; i++) {
            n += picture(i) == 12002 || picture(i) == 12003 ? 1 : 0;
        }
        return n;
    }

    /** A server line the stand-in never sends, as the transport hands it on: word n of the board's table, then the fields. */
    static void feed(int word, String... fields) throws Exception {
        String[] line = new String[fields.length + 1];
        // Looks the word up in the board's own commandNames table, so the test does not hard-code
        // command names.
        line[0] = ((String[]) Ui.get(canvas.activeGame, "commandNames"))[word];
        System.arraycopy(fields, 0, line, 1, fields.length);
        canvas.dispatchCommand(line);
    }

    /** Phone.waitUntil with the board games' 20 s (the slow robot's moves). */
    static void waitUntil(String what, Phone.Check check) throws Exception {
        Phone.waitUntil(what, 20000, check);
    }

    @Test
    @Order(1)
    void fiveInARowIsPlayedFromTheLobbyToItsResult() throws Exception {
        Phone.enterRoom(1);             // five-in-a-row, right of chess
        Phone.sitDownAndStart();
        assertTrue(canvas.activeGame instanceof GameScreen);
        // The board picture shows between two rows of points: it is drawn off-screen only.
        final int y = 20 + GameCanvas.fontHeight / 2 - 1 - 7 + 14;
        waitUntil("the board on the screen", () -> Phone.pixel(22, y) == 0xF8E8B0);

        waitUntil("the own turn", BoardGameTest::ownTurn);
        // Counted on our turn; after our stone and the robot's reply there must be exactly two
        // more.
        int before = stones();
        final int at = field("selectedCell");
        Phone.press(Phone.FIRE);
        waitUntil("the own stone", () -> picture(at) == 12002 || picture(at) == 12003);
        // Until the robot has moved, the arrows and FIRE do nothing.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        // An unchanged selectedCell shows that RIGHT was ignored while the turn belonged to the
        // robot.
        assertEquals(at, field("selectedCell"));
        waitUntil("the own turn again", BoardGameTest::ownTurn);
        assertEquals(before + 2, stones());

        Phone.press(Phone.RIGHT_SOFT);  // the server's actions: 认输 first
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);        // 您确定要认输吗？
        // Resigning should end the game, with the result shown as screen 10.
        Phone.waitFor("the result", () -> GameCanvas.screenId == 10);
    }

    @Test
    @Order(2)
    void theBoardsMenuOpensChatAndLeavesTheTable() throws Exception {
        Phone.press(Phone.LEFT_SOFT);   // again: the board stays up until the next game starts
        // A negative backgroundType together with a non-negative boardMode is what the test takes
        // as the next game having started.
        waitUntil("the next game's first turn", () -> field("backgroundType") < 0 && field("boardMode") >= 0);
        Phone.press(Canvas.KEY_NUM9);
        assertEquals(6, GameCanvas.screenId);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, GameCanvas.screenId);
        // The left soft key opens 聊天/个人信息/对手信息/离开 and leaves it open.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(3, GameCanvas.screenId);
        // The menu stays open: screenId is still 3 and nextScreen is 1. Three DOWNs then reach the
        // fourth entry.
        assertEquals(1, GameCanvas.nextScreen);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);        // 离开
        // Choosing to leave opens the confirm dialog, screen 7; the next FIRE accepts it.
        assertEquals(7, GameCanvas.nextScreen);
        Phone.press(Phone.FIRE);        // 现在退出会扣分，您确定吗？
        Phone.waitFor("the tables", () -> GameCanvas.screenId == 2);
    }

    @Test
    @Order(3)
    void aSeatsMenuOnAPagesLastTableStaysOnTheScreen() throws Exception {
        // currentTable is zero-based, so 7 selects the eighth table, which is the last row of the
        // first page.
        while (Ui.num(canvas, "currentTable") < 7) {
            Phone.press(Phone.DOWN);    // table 8, the last row of the first page
        }
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);        // sits down
        // seatUserIds[7] is that table's row of seats, and we wait until our own id appears in the
        // selected seat.
        Phone.waitFor("the own seat", () -> canvas.seatUserIds[7][Ui.num(canvas, "currentSeat")] == Integer.parseInt(canvas.userId));
        Phone.press(Phone.FIRE);        // its menu: 查看信息/加为好友
        assertEquals(5, GameCanvas.nextScreen);
        // The menu box must end at or above y 208.
        assertTrue(GameCanvas.menuY + GameCanvas.menuBoxHeight <= 208, "menu ends at " + (GameCanvas.menuY + GameCanvas.menuBoxHeight));
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    @Order(4)
    void chessMovesTakeTwoFiresAndWrongOnesAreRefused() throws Exception {
        Phone.leaveTheTables();
        Phone.enterRoom(0);             // Chinese chess
        Phone.sitDownAndStart();
        waitUntil("the own turn", BoardGameTest::ownTurn);
        // Each side sees its own king at the bottom, cell 85 (row 10, column 5), selected.
        assertEquals(85, field("selectedCell"));
        int king = picture(85);
        Phone.press(Phone.FIRE);
        assertTrue(marked(85));
        Phone.press(Phone.FIRE);
        assertFalse(marked(85));
        // Two points up: no king's move. The server clears the mark and gives the turn back.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        // Two rows up on a board 9 cells wide: 85 - 2 * 9 = 67.
        assertEquals(67, field("selectedCell"));
        Phone.press(Phone.FIRE);
        // After the refusal the mark is gone and the turn is ours again, with the king and the
        // empty point unchanged.
        waitUntil("the refusal", () -> !marked(85) && ownTurn());
        assertEquals(king, picture(85));
        assertEquals(0, picture(67));
        // The left cannon (cell 64) three points to the right.
        final int cannon = picture(64);
        // Three LEFTs go from 67 to 64. FIRE selects the cannon, three RIGHTs come back to 67, and
        // FIRE moves it there.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        waitUntil("the cannon's move", () -> picture(67) == cannon && picture(64) == 0);
    }

    @Test
    @Order(5)
    void theGamesInfoSectionsScrollAndGoBackToTheBoard() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);  // 认输 求和 悔棋 棋局
        // Three DOWNs select the fourth action, which opens the info screen, 16.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the info sections", () -> GameCanvas.screenId == 16);
        // Scrolling is only possible when the content is taller than the list, so the test first
        // waits for that.
        Phone.waitFor("more sections than one page", () -> GameScreen.scrollExtent > GameScreen.listHeight);
        Phone.press(Phone.DOWN);
        // Scrolling down makes the offset negative, and UP brings it back to exactly 0.
        assertTrue(GameScreen.scrollOffset < 0);
        Phone.press(Phone.UP);
        assertEquals(0, GameScreen.scrollOffset);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, GameCanvas.screenId);
    }

    /** A notice of status 3 asks: its own text shows, and the right soft key answers it. */
    @Test
    @Order(6)
    void aNoticeThatAsksShowsItsText() throws Exception {
        // Word 3 carries status "3", a title and the body; the body must be what ends up in
        // dialogBody.
        feed(3, "3", "提 示", "再来一局？");
        assertEquals("再来一局？", Ui.get(canvas.activeGame, "dialogBody"));
        Phone.press(Phone.RIGHT_SOFT);
        // Answering with the right soft key puts uiState back to 0.
        assertEquals(0, field("uiState"));
    }

    /** A next game on other cells (five-in-a-row's 11 x 11 after chess's 9 x 10): the arrows walk its own cells. */
    @Test
    @Order(7)
    void aNextGameOnOtherCellsIsWalkedByThem() throws Exception {
        waitUntil("the own turn", BoardGameTest::ownTurn);
        // These lines describe a new board in the server's own field layout and are fed exactly as
        // the transport would pass them on.
        feed(9, "0", "121");
        feed(9, "3", "1", "1", "0", "120", "12", "20", "152", "0", "14", "16");
        feed(9, "2", "0", "120", "1", "0", "6", "1", "8", "1");
        feed(19, "5", "0", "1", "60");
        feed(12, "1");
        feed(10, "2", "60");
        Phone.press(Phone.DOWN);
        // 71 is one 11-cell row below 60; with chess's 9-cell rows the same press would land on a
        // different cell.
        assertEquals(71, field("selectedCell"));
    }
}
