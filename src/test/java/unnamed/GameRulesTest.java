/*
 * Checks single mini-game rules with no network. One emulated phone is started once, and the
 * canvas's connection is replaced by a NetworkTask whose enqueue only records each outgoing
 * command in the shared sent vector. Each test builds its game through begin, feeds it server
 * lines with dispatchCommand, presses keys, and reads the game's fields by name through Ui.get and
 * Ui.num. The tests rely on back returning the canvas to the main menu with no active game after
 * each one. begin clears sent, so every assertion on what was sent covers only the current game.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.Phone.moveTo;
import static unnamed.Phone.rgb;
import static unnamed.Ui.get;
import static unnamed.Ui.num;

import java.util.Vector;
import javax.microedition.lcdui.Image;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules the mini games rest on, with the game made by the canvas's createScreen and run on its
 * game screen (the canvas ticks and paints it), fed the server's lines as the transport does and
 * keys as a user presses them. No server: what the game sends is kept.
 */
class GameRulesTest {

    static GameCanvas canvas;
    /**
     * Every command handed to the connection, with its parts joined by '|'. It is a Vector because
     * the game may add to it while the test thread reads it.
     */
    static final Vector sent = new Vector();

    @BeforeAll
    static void start() throws Exception {
        // Port 0 gives the phone no server to reach, which is why the connection is replaced
        // below.
        Phone.start(0);
        canvas = (GameCanvas) Phone.current();
        // Waiting for the main menu first puts the splash behind the tests, and it is the screen
        // that back returns to.
        Phone.waitFor("the main menu", () -> GameCanvas.screenId == 12);
        // run, close and clearQueue do nothing, so no thread or socket is opened. enqueue records
        // the line and always reports success, so the game never sees a failed send.
        canvas.connection = new NetworkTask() {
            public void run() {
            }

            public void close() {
            }

            public void clearQueue() {
            }

            public boolean enqueue(String[] parts) {
                sent.addElement(String.join("|", parts));
                return true;
            }
        };
    }

    /** The game as the zone screen makes it, the start line while still at the tables, then PLY 5's screen. */
    static SpriteCanvas begin(int code, String[] start) throws Exception {
        // Cleared first so that checks such as sent.firstElement() see only this game's commands.
        sent.removeAllElements();
        // Slot and seat count are set before createScreen, so the game is made for a two-seat
        // table with us in slot 0.
        canvas.currentSlot = 0;
        canvas.board.seatCount = 2;
        // The code picks the game: 10301 gives a TetrisScreen, 10302 a BattleScreen, 10303 a
        // LinkGame and 10304 a PuzzleGame in the tests below.
        SpriteCanvas g = canvas.createScreen((short) code);
        g.start();
        // activeGame is set before the start line is dispatched, so that the line reaches this
        // game.
        canvas.activeGame = g;
        canvas.dispatchCommand(start);
        canvas.switchScreen(3);
        return g;
    }

    @AfterEach
    void back() {
        // Both steps return the canvas to where begin expects it. No finished game is left
        // receiving later commands or key presses.
        canvas.switchScreen(12);
        canvas.activeGame = null;
    }

    /** Phone.waitUntil with 5 s, telling what the game sent when it times out. */
    static void waitUntil(String what, Phone.Check check) throws Exception {
        // On a timeout the message gains the recorded commands, for example "the shot lands, sent
        // [STS 3]".
        try {
            Phone.waitUntil(what, 5000, check);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ", sent " + sent);
        }
    }

    /**
     * The opponent's well is drawn into its own image: its background is the mirrored half of the
     * stage picture 26 (drawn at x = width - 95, the well's left edge being at 95), and it fills
     * as the opponent's pieces come in; two full rows clear at once.
     */
    @Test
    void tetrisWellsShowTheirBackgroundAndClearFullRows() throws Exception {
        TetrisScreen g = (TetrisScreen) begin(10301, new String[] {"STS", "1", "12345", "1", "3"});
        // Index 1 is the opponent's well image. Index 0 would be our own.
        Image well = ((Image[]) get(g, "boardImages"))[1];
        Image back = g.getImages()[26];
        // x0 is the well x at which the mirrored picture starts. With a 120-wide picture, x0 = 25,
        // and well x 45 must match picture column 119 - 20 = 99.
        int x0 = back.getWidth() - 95;
        // Samples every 20 pixels within the well's first 70 columns, only where the mirrored
        // picture covers. Picture row 10 is compared with well image row 2.
        for (int x = Math.max(0, x0); x < 70 && x < x0 + back.getWidth(); x += 20) {
            assertEquals(rgb(back, back.getWidth() - 1 - (x - x0), 10), rgb(well, x, 2), "at " + x);
        }

        // The model behind the opponent's well, whose board holds the filled cells.
        BlockGame b = ((BlockGame[]) get(g, "wells"))[1];
        for (int x = 0; x <= 8; x += 2) {
            // the O piece at (x, 18) fills columns x+1, x+2 of rows 19 and 20
            canvas.dispatchCommand(new String[] {"HTY", "1", "1", "0", "" + x, "18"});
        }
        // Both full rows are counted by a single clear, so the count is 2 rather than two separate
        // clears of 1.
        assertEquals(2, b.getLinesCleared());
        for (int k = 1; k <= 10; k++) {
            // Nothing was stacked above rows 19 and 20. A sum of 0 therefore shows both rows left
            // empty, with no cells falling into them.
            assertEquals(0, b.board[19][k] + b.board[20][k]);
        }
    }

    /**
     * Item 4 aimed at us shortens our aim time for five of our own shots, whatever the opponent
     * fires meanwhile; the item flies in from the opponent's row 3 and its flight ends.
     */
    @Test
    void bubbleItemFourCountsOnlyOurShots() throws Exception {
        final BattleScreen g = (BattleScreen) begin(10302, new String[] {"STS", "1", "12345", "0", "3"});
        // applied when our next shot lands, then the opponent fires four times
        canvas.dispatchCommand(new String[] {"MGT", "2", "4", "0", "3"});
        // Four rounds of shot lines for both seats arrive before our own FIRE. Item 4's count must
        // not move for the opponent's lines.
        for (int i = 0; i < 4; i++) {
            canvas.dispatchCommand(new String[] {"HTY", "1", "90", "0"});
            canvas.dispatchCommand(new String[] {"HTY", "2", "3", "4"});
        }
        Phone.press(Phone.FIRE);
        // The queue and state are read under the game's monitor in the check, so they are not seen
        // halfway through a change.
        final Vector queue = (Vector) get(g, "incomingMessages");
        final byte[] state = (byte[]) get(g, "playerState");
        waitUntil("the opponent's shots", () -> {
            synchronized (g) {
                // Done once no incoming message waits and seat 1's state is back at 0.
                return queue.isEmpty() && state[1] == 0;
            }
        });
        // 7000 is the shortened aim time still in force after these shots.
        assertEquals(7000, num(g, "boostLimit"));
        final Vector effects = (Vector) get(g, "effects");
        // effects empties once the item's flight animation has ended.
        waitUntil("the item's flight over", () -> effects.isEmpty());
    }

    /**
     * A shot that touches the last cell of an odd row from its right sticks below it: odd rows have
     * no column 6. Here the cell (row 3, column 5) rises into place just as the shot passes it.
     */
    @Test
    void bubbleBesideTheEndOfAnOddRowSticksBelowIt() throws Exception {
        final BattleScreen g = (BattleScreen) begin(10302, new String[] {"STS", "1", "12345", "0", "3"});
        // Index 0 is our own field.
        byte[][] grid = ((byte[][][]) get(g, "grid"))[0];
        // Rows 0 to 2 get colours 1 + c. Even rows fill columns 0 to 6 and odd rows 0 to 5, since
        // 7 - (r & 1) is 6 for r = 1. Every row from 3 down is empty.
        for (int r = 0; r < 10; r++) {
            for (int c = 0; c < 7; c++) {
                grid[r][c] = (byte) (r < 3 && c < 7 - (r & 1) ? 1 + c : 0);
            }
        }
        int[] angle = (int[]) get(g, "angle");
        // One press per step until the angle reads 64. RIGHT lowers the angle and LEFT raises it.
        while (angle[0] != 64) {
            Phone.press(angle[0] > 64 ? Phone.RIGHT : Phone.LEFT);
        }
        // The incoming block and the shot are set up under the game's monitor, so the game sees
        // both on the same frame.
        synchronized (g) {
            // a block in the incoming row's column 5, five rows below row 3, fired with the shot
            ((byte[][]) get(g, "incoming"))[0][5] = 1;
            ((int[]) get(g, "incomingRow"))[0] = 8;
            ((boolean[]) get(g, "incomingActive"))[0] = true;
            Phone.press(Phone.FIRE);
        }
        // Any line starting "HTY 2" means the shot has landed and been reported.
        waitUntil("the shot lands", () -> sent.toString().contains("HTY 2"));
        assertTrue(sent.contains("HTY 2|6|4"), sent.toString());
    }

    /** A pair is joined by a path of at most two bends through empty cells, else refused. */
    @Test
    void linkJoinsTilesWithAtMostTwoBends() throws Exception {
        // The link game's start line has one more field than the two above.
        final LinkGame g = (LinkGame) begin(10303, new String[] {"STS", "1", "12345", "678", "1", "5"});
        // The first command the game sends after its start line.
        assertEquals("STS 3", sent.firstElement());
        // phase 1 with state 0 means the board is dealt and the game is waiting for a pick.
        waitUntil("the board dealt", () -> g.phase == 1 && num(g, "state") == 0);
        final int[][] b = (int[][]) get(g, "board");
        // (1,1) right to (2,1), down to (2,3), right to (3,3): two bends
        plant(b, new int[] {1, 1, 3, 3}, new int[] {2, 1, 2, 2, 2, 3});
        // moveTo steps the cursor to (1,1) and FIRE selects it. The second tile is reached by
        // moving the selection coordinates.
        moveTo(g, "cursorX", "cursorY", 1, 1);
        Phone.press(Phone.FIRE);
        moveTo(g, "selectedX", "selectedY", 3, 3);
        Phone.press(Phone.FIRE);
        // Removed tiles turn negative. state returns to 0 once the removal has finished.
        waitUntil("the pair joined", () -> b[1][1] < 0 && b[3][3] < 0 && num(g, "state") == 0);
        assertTrue(sent.lastElement().toString().startsWith("HTY 1|0|"), sent.toString());

        // (1,1) to (3,4) only by right, down, right, down: three bends
        plant(b, new int[] {1, 1, 3, 4}, new int[] {2, 1, 2, 2, 3, 2, 3, 3});
        moveTo(g, "cursorX", "cursorY", 1, 1);
        Phone.press(Phone.FIRE);
        moveTo(g, "selectedX", "selectedY", 3, 4);
        Phone.press(Phone.FIRE);
        // A refused pair gives no event to wait for, so the test allows a fixed half second.
        Thread.sleep(500);
        // Both tiles keep type 7 and the game is idle again, so the three-bend pair was refused.
        assertEquals(7, b[1][1]);
        assertEquals(7, b[3][4]);
        assertEquals(0, num(g, "state"));
    }

    /** Every cell a tile of type 9 to 14 (no two of a kind side by side), the pair 7, and the empty cells. */
    static void plant(int[][] b, int[] pair, int[] empty) {
        // Done under the board's monitor, so the game does not read a half-planted board.
        synchronized (b) {
            for (int x = 0; x < 8; x++) {
                for (int y = 0; y < 8; y++) {
                    // Horizontal neighbours differ by 1 mod 6 and vertical ones by 2 mod 6, so no
                    // two neighbours match. For example (0,0) is 9, (1,0) is 10 and (0,1) is 11.
                    b[x][y] = 9 + (x + 2 * y) % 6;
                }
            }
            b[pair[0]][pair[1]] = 7;
            b[pair[2]][pair[3]] = 7;
            for (int i = 0; i < empty.length; i += 2) {
                // Empty cells are marked with -1, the negative value the tests treat as cleared.
                b[empty[i]][empty[i + 1]] = -1;
            }
        }
    }

    /**
     * With four items held, a matched pair of item 1 goes and the item joins the first pair that
     * really matches.
     */
    @Test
    void linkItemOneWithAFullHandJoinsARealPair() throws Exception {
        final LinkGame g = (LinkGame) begin(10303, new String[] {"STS", "1", "12345", "678", "1", "5"});
        waitUntil("the board dealt", () -> g.phase == 1 && num(g, "state") == 0);
        final int[][] b = (int[][]) get(g, "board");
        // The pair (1,1) and (1,3) is joined straight through the empty (1,2). Both tiles then
        // become 16, which this test uses as item 1.
        plant(b, new int[] {1, 1, 1, 3}, new int[] {1, 2});
        b[1][1] = b[1][3] = 16;
        // Two item 3s are added to the items already held, to make the hand full.
        Vector items = (Vector) get(g, "pendingItems");
        items.addElement(Integer.valueOf(3));
        items.addElement(Integer.valueOf(3));
        // A snapshot of the board, so the tiles that went can be told afterwards.
        int[][] was = new int[8][];
        for (int x = 0; x < 8; x++) {
            was[x] = (int[]) b[x].clone();
        }
        moveTo(g, "cursorX", "cursorY", 1, 1);
        Phone.press(Phone.FIRE);
        moveTo(g, "selectedX", "selectedY", 1, 3);
        Phone.press(Phone.FIRE);
        waitUntil("the pair gone", () -> b[1][1] < 0 && b[1][3] < 0 && num(g, "state") == 0);
        Vector gone = new Vector();
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                // A cell that is empty now but held a tile other than 16 was removed by the item.
                if (b[x][y] < 0 && was[x][y] >= 0 && was[x][y] != 16) {
                    gone.addElement(Integer.valueOf(was[x][y]));
                }
            }
        }
        // The item removed exactly one pair, and both of its tiles were of the same type.
        assertEquals(2, gone.size(), "" + gone);
        assertEquals(gone.firstElement(), gone.lastElement());
    }

    /** Item 3 from another player whites out the board, the second time as long as the first. */
    @Test
    void linkFlashesForEachItemThree() throws Exception {
        final LinkGame g = (LinkGame) begin(10303, new String[] {"STS", "1", "12345", "678", "1", "5"});
        // The same line is sent twice, so the second flash follows the same item as the first.
        String[] flash = {"MGT", "2", "1", "0", "3", "0"};
        canvas.dispatchCommand(flash);
        assertTrue(((Boolean) get(g, "flashing")).booleanValue());
        // A wider limit than waitUntil's 5 s, since the whiteout lasts a while.
        Phone.waitUntil("the flash over", 15000, () -> !((Boolean) get(g, "flashing")).booleanValue());
        canvas.dispatchCommand(flash);
        // One second into the second flash, it must still be on.
        Thread.sleep(1000);
        assertTrue(((Boolean) get(g, "flashing")).booleanValue());
    }

    /** A chat line that comes while a game runs is kept once, though the game hands it on as well. */
    @Test
    void aChatLineDuringAGameIsKeptOnce() throws Exception {
        begin(10303, new String[] {"STS", "1", "12345", "678", "1", "5"});
        Vector lines = (Vector) get(canvas, "messages");
        int before = lines.size();
        // The chat command's name comes from the canvas's own command table, entry 8.
        String chat = ((String[]) get(canvas, "commandNames"))[8];
        canvas.dispatchCommand(new String[] {chat, "1", "2", "bot:", "0", "1", "hi", "0"});
        // Exactly one new line, not one from the canvas plus one handed on by the game.
        assertEquals(before + 1, lines.size());
    }

    /** A swap that lines up three of a kind clears them, scores 3 and reports the progress. */
    @Test
    void zooSwapClearsThreeInARow() throws Exception {
        final PuzzleGame g = (PuzzleGame) begin(10304, new String[] {"STS", "1", "12345", "678", "1", "5"});
        assertEquals("STS 3", sent.firstElement());
        waitUntil("the board shown", () -> g.phase == 1 && ((Boolean) get(g, "inputEnabled")).booleanValue());
        int[][] grid = (int[][]) get(g, "grid");
        // no two equal neighbours, then three 6s: (0,0), (1,0) and (2,1) below the gap at (2,0)
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                // Values 0 to 5 with no equal neighbours, by the same spacing as in plant.
                grid[x][y] = (x + 2 * y) % 6;
            }
        }
        grid[0][0] = 6;
        grid[1][0] = 6;
        grid[2][1] = 6;
        // FIRE picks (2,1), and UP swaps it with (2,0). That puts a 6 at (2,0) next to (0,0) and
        // (1,0).
        moveTo(g, "cursorX", "cursorY", 2, 1);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP);
        // The report of three points from this swap.
        waitUntil("three points", () -> sent.contains("HTY 1|0|3"));
    }
}
