/*
 * Plays each mini game end to end against a server robot, in order, within one guest session. play
 * enters a room by its icon and sits down, checking which game class starts. result waits for the
 * result screen, 10, and checks its text. leave returns to the lobby with the right soft key. swap
 * and run search a grid for a swap that makes a line of three, for the zoo and diamond games.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import static unnamed.Ui.get;
import static unnamed.Ui.num;

import javax.microedition.lcdui.Canvas;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The six mini games as a user plays them against the stand-in's robot: from the lobby through
 * the game grid, the zone, a table and seat and 同意开始 to the game screen, a few moves with the
 * game's keys, the result, and again or leave. Each test starts and ends in the lobby.
 */
@TestMethodOrder(OrderAnnotation.class)
class MiniGamesTest {

    static GameCanvas canvas;

    @BeforeAll
    static void start() throws Exception {
        // The server runs in the same process, and the robots are set before the phone connects.
        server.GameServer server = Phone.startServer();
        // A quick robot: a race game is over in about ten seconds.
        server.setRobots(true, 3);
        Phone.startAsGuestWithPlayTime(server.getHttpPort());
        canvas = Ui.canvas;
    }

    /** From the lobby to the running game: table 1's first seat, ready; the robot sits down too. */
    static SpriteCanvas play(int icon, Class game) throws Exception {
        Phone.enterRoom(icon);
        Phone.sitDownAndStart();
        // The running game must be of the class this room's icon stands for.
        assertEquals(game, canvas.activeGame.getClass());
        return canvas.activeGame;
    }

    /** The result screen with the server's text. */
    static void result(long ms) throws Exception {
        Phone.waitUntil("the result", ms, () -> GameCanvas.screenId == 10);
        // The result text is read from the lines of the canvas's input box.
        String[] lines = (String[]) get(get(canvas, "inputBox"), "lines");
        assertTrue(String.join("", lines).contains("本局结束"), String.join("/", lines));
    }

    static void leave() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the lobby", () -> GameCanvas.screenId == 0);
    }

    @Test
    @Order(1)
    void seatRepliesShowWhoSitsAndARefusal() throws Exception {
        Phone.enterRoom(12);
        final int[][] seats = canvas.seatUserIds;
        // Room 12 holds twelve tables.
        assertEquals(12, seats.length);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the own seat and the robot's, ready", 10000,
                () -> seats[0][0] == Integer.parseInt(canvas.userId) && seats[0][1] > 0 && canvas.seatLocked[0][1] == 1);
        assertEquals(0, canvas.seatLocked[0][0]);
        assertEquals(0, canvas.currentSlot);
        // A seat the server refuses (PLY 4|0): the notice, and no seat is held any more.
        canvas.dispatchCommand(new String[] {"PLY", "4", "0"});
        assertEquals(7, GameCanvas.nextScreen);
        // -1 means no seat is held any more.
        assertEquals(-1, canvas.currentSlot);
        Phone.press(Phone.FIRE);
        assertEquals(0, GameCanvas.nextScreen);
        Phone.leaveTheTables();
    }

    @Test
    @Order(2)
    void tetrisMovesRotatesDropsWithMusicThenAgainAndQuit() throws Exception {
        TetrisScreen g = (TetrisScreen) play(12, TetrisScreen.class);
        Phone.waitFor("the game's music", () -> canvas.soundOn);
        // KEY_NUM0 toggles the sound each time it is pressed.
        Phone.press(Canvas.KEY_NUM0);
        assertFalse(canvas.soundOn);
        Phone.press(Canvas.KEY_NUM0);
        assertTrue(canvas.soundOn);

        BlockGame well = ((BlockGame[]) get(g, "wells"))[0];
        int x = well.posX;
        int turn = well.rotation;
        Phone.press(Phone.LEFT);
        assertTrue(well.posX < x, "moved left from " + x + " to " + well.posX);
        Phone.press(Phone.UP);
        // UP turns the piece one step, wrapping from 3 to 0.
        assertEquals((turn + 1) % 4, well.rotation);
        Phone.press(Phone.FIRE);
        int cells = 0;
        for (int k = 1; k <= 10; k++) {
            // Row 20, columns 1 to 10, is the floor row the hard drop lands on.
            cells += well.board[20][k] > 0 ? 1 : 0;
        }
        assertTrue(cells > 0, "the dropped piece lies on the floor");
        // Dropping every piece at once fills the well to the top (unless the robot's fills first).
        for (int i = 0; i < 60 && GameCanvas.screenId == 3; i++) {
            Phone.press(Phone.FIRE);
        }
        result(20000);

        Phone.press(Phone.LEFT_SOFT);   // again
        // The left soft key goes straight back to the tables, screen 2, and the next game follows
        // on its own.
        assertEquals(2, GameCanvas.screenId);
        Phone.waitFor("the next game", () -> GameCanvas.screenId == 3);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(7, GameCanvas.nextScreen);
        Phone.press(Phone.FIRE);        // 现在退出将强行扣分,您确定要退出游戏吗？
        Phone.waitFor("the tables", () -> GameCanvas.screenId == 2);
        // Leaving the game turns its music off.
        assertFalse(canvas.soundOn);
        leave();
    }

    @Test
    @Order(3)
    void bubblesAimAndShootUntilAWellIsFull() throws Exception {
        BattleScreen g = (BattleScreen) play(13, BattleScreen.class);
        int[] angle = (int[]) get(g, "angle");
        int a = angle[0];
        Phone.press(Phone.LEFT);
        assertTrue(angle[0] > a, "LEFT turns the launcher left: " + angle[0]);
        byte[][] grid = ((byte[][][]) get(g, "grid"))[0];
        // Counts our filled cells in the 7 columns before the shot.
        int before = 0;
        for (int r = 0; r < grid.length; r++) {
            for (int c = 0; c < 7; c++) {
                before += grid[r][c] > 0 ? 1 : 0;
            }
        }
        final int start = before;
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the bubble lands", 5000, () -> {
            int n = 0;
            for (int r = 0; r < grid.length; r++) {
                for (int c = 0; c < 7; c++) {
                    n += grid[r][c] > 0 ? 1 : 0;
                }
            }
            // The count changes when the bubble sticks or when a match clears some.
            return n != start;
        });
        // Up to 150 shots, stopping once the game screen is left.
        for (int i = 0; i < 150 && GameCanvas.screenId == 3; i++) {
            Phone.press(Phone.FIRE);
        }
        result(20000);
        leave();
    }

    @Test
    @Order(4)
    void linkJoinsTwoTilesAndTheRaceEnds() throws Exception {
        LinkGame g = (LinkGame) play(14, LinkGame.class);
        Phone.waitUntil("the board dealt", 5000, () -> g.phase == 1 && num(g, "state") == 0);
        int[][] b = (int[][]) get(g, "board");
        // Two equal tiles side by side, or both on the same edge (joined round the outside).
        int[] pair = null;
        for (int i = 0; i < 64 && pair == null; i++) {
            for (int k = i + 1; k < 64 && pair == null; k++) {
                // Cell i lies at x = i % 8, y = i / 8. For example, i = 9 is (1,1) and k = 10 is
                // (2,1), which are side by side.
                int x1 = i % 8, y1 = i / 8, x2 = k % 8, y2 = k / 8;
                boolean next = Math.abs(x1 - x2) + Math.abs(y1 - y2) == 1;
                boolean edge = x1 == x2 && (x1 == 0 || x1 == 7) || y1 == y2 && (y1 == 0 || y1 == 7);
                if (b[x1][y1] == b[x2][y2] && (next || edge)) {
                    pair = new int[] {x1, y1, x2, y2};
                }
            }
        }
        Phone.moveTo(g, "cursorX", "cursorY", pair[0], pair[1]);
        Phone.press(Phone.FIRE);
        Phone.moveTo(g, "selectedX", "selectedY", pair[2], pair[3]);
        Phone.press(Phone.FIRE);
        final int[] p = pair;
        // Cleared tiles turn negative.
        Phone.waitUntil("both tiles gone", 3000, () -> b[p[0]][p[1]] < 0 && b[p[2]][p[3]] < 0);
        result(30000);
        leave();
    }

    /** A swap of two neighbours that lines up three equal values (0..6), as x, y, key. */
    static int[] swap(int[][] g) {
        // Each cell is tried with its right neighbour (d = 0) and its lower one (d = 1), and the
        // first swap making a line is returned. At x = 7 with d = 0, x2 = 8 is skipped.
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                for (int d = 0; d < 2; d++) {
                    int x2 = x + 1 - d, y2 = y + d;
                    if (x2 > 7 || y2 > 7) {
                        continue;
                    }
                    // The swap is tried on a copy of the rows, so the game's grid is untouched.
                    int[][] h = new int[8][];
                    for (int i = 0; i < 8; i++) {
                        h[i] = (int[]) g[i].clone();
                    }
                    h[x][y] = g[x2][y2];
                    h[x2][y2] = g[x][y];
                    // Checked at both swapped cells, since either may complete the line.
                    if (run(h, x, y) || run(h, x2, y2)) {
                        return new int[] {x, y, d == 0 ? Phone.RIGHT : Phone.DOWN};
                    }
                }
            }
        }
        return null;
    }

    static boolean run(int[][] h, int x, int y) {
        // Counts the run of v through (x, y) both ways, including the cell itself. With 6, 6, 6 at
        // x = 0 to 2 in one row, across is 3.
        int v = h[x][y];
        int across = 1, down = 1;
        for (int i = x - 1; i >= 0 && h[i][y] == v; i--) across++;
        for (int i = x + 1; i < 8 && h[i][y] == v; i++) across++;
        for (int i = y - 1; i >= 0 && h[x][i] == v; i--) down++;
        for (int i = y + 1; i < 8 && h[x][i] == v; i++) down++;
        // Only values 0 to 6 count, so cells outside that range never form a line.
        return v >= 0 && v <= 6 && (across >= 3 || down >= 3);
    }

    /** Zoo and diamonds: FIRE on a cell, then the arrow towards its neighbour swaps them. */
    static void swapForPoints(SpriteCanvas g) throws Exception {
        // Waits for the board first and then for input, so the key presses are not lost.
        Phone.waitUntil("the board shown", 5000, () -> num(g, "phase") == 1);
        Phone.waitUntil("input taken", 5000, () -> ((Boolean) get(g, "inputEnabled")).booleanValue());
        int[] s = swap((int[][]) get(g, "grid"));
        Phone.moveTo(g, "cursorX", "cursorY", s[0], s[1]);
        Phone.press(Phone.FIRE);
        // The arrow key returned by swap sends the picked cell towards its neighbour.
        Phone.press(s[2]);
        Phone.waitUntil("points", 3000, () -> num(g, "score") > 0);
    }

    @Test
    @Order(5)
    void zooSwapsForPointsAndTheRaceEnds() throws Exception {
        swapForPoints(play(15, PuzzleGame.class));
        result(30000);
        leave();
    }

    @Test
    @Order(6)
    void diggerChoosesADiggerDigsDownAndTheRaceEnds() throws Exception {
        GameScreen3 g = (GameScreen3) play(16, GameScreen3.class);
        // DOWN moves the digger choice from 0 to 1, and FIRE confirms it.
        Phone.press(Phone.DOWN);
        assertEquals(1, g.selectedIndex);
        Phone.press(Phone.FIRE);
        // Six DOWN presses dig, and more than one step must be counted.
        for (int i = 0; i < 6; i++) {
            Phone.press(Phone.DOWN);
        }
        assertTrue(g.stepCount > 1, "rows dug: " + g.stepCount);
        result(30000);
        leave();
    }

    @Test
    @Order(7)
    void diamondsSwapForPointsAndTheRaceEnds() throws Exception {
        swapForPoints(play(17, MatchGame.class));
        result(30000);
        leave();
    }
}
