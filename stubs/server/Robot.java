/*
 * Stand-in for the game server, written from what the client sends and reads: the robot player.
 * With --robot (or GameServer.setRobots(true)) a robot sits down next to a client that is alone
 * at a table, gets ready, and plays by the same messages a client sends, at a pace set by
 * --robot-secs (about the time it needs for a race game):
 *  - race games (Link, zoo, digger, diamonds): HTY 1|seat|progress now and then; it either
 *    reaches 100 (HTY 1|seat|100, STS 2|n|0) or gives up on the way (STS 2|0|1);
 *  - Tetris: one piece every little while, HTY 1|shape|rot|x|y as the client's well locks it,
 *    from the same seeded piece order; when its well is full, STS 2|;
 *  - bubbles: a shot (HTY 1|angle|0) and its landing cell (HTY 2|col|row); a full column, STS 2|.
 * About one game in four it plays badly. It ignores what it is sent.
 */
package server;

import java.util.Random;

class Robot {
    /** Tetris pieces as the client lays them out: per rotation four cells, x then y, 1..4. */
    static final String[][] SHAPES = {
        {"12223242", "21222324", "12223242", "21222324"}, {"11122122", "11122122", "11122122", "11122122"},
        {"21122232", "21222332", "11213122", "21222312"}, {"31122232", "21222333", "11213112", "21313233"},
        {"11213132", "13212223", "11122232", "21222331"}, {"12212231", "11122223", "12212231", "11122223"},
        {"11212232", "12132122", "11212232", "12132122"}
    };

    Room room;
    Table t;
    Player p;
    Random rnd = new Random();
    boolean good;
    long next;
    int loseAt;
    byte[][] well;              // Tetris: rows 0..21, columns 0..11, border cells 10
    Random pieces;
    int shape;
    int[] depth;                // bubbles: filled rows per column, from the top

    void start(Room room, Table t, Player p) {
        this.room = room;
        this.t = t;
        this.p = p;
        good = rnd.nextInt(4) != 0;
        loseAt = good ? 1000 : 20 + rnd.nextInt(70);
        next = System.currentTimeMillis() + 2000 + interval();
        p.choice = rnd.nextInt(4);
        if (room.code.equals("10301")) {
            well = new byte[22][12];
            for (int i = 0; i < 22; i++) {
                well[i][0] = 10;
                well[i][11] = 10;
            }
            for (int k = 0; k < 12; k++) {
                well[0][k] = 10;
                well[21][k] = 10;
            }
            pieces = new Random(t.seedA);
            shape = Math.abs(pieces.nextInt()) % 7;
        } else if (room.code.equals("10302")) {
            depth = new int[7];
        }
    }

    long interval() {
        int ms = room.s.robotSecs * 1000 / (room.code.equals("10301") ? 80 : 30);
        return Math.max(300, ms / 2 + rnd.nextInt(ms + 1));
    }

    void tick(long now) {
        if (now < next || p.state != 0) {
            return;
        }
        next = now + interval();
        if (room.race()) {
            race();
        } else if (well != null) {
            tetris();
        } else if (depth != null) {
            bubbles();
        }
    }

    void send(String[] a) {
        room.fromPlayer(t, p, a);
    }

    void race() {
        int v = Math.min(100, p.progress + 2 + rnd.nextInt(5));
        if (v >= loseAt) {
            send(new String[] {"STS", "2", "0", "1"});
        } else if (v >= 100) {
            send(new String[] {"HTY", "1", "" + p.seat, "100"});
            send(new String[] {"STS", "2", "" + (1 + rnd.nextInt(5)), "0"});
        } else {
            send(new String[] {"HTY", "1", "" + p.seat, "" + v});
        }
    }

    static boolean fits(byte[][] b, int s, int r, int x, int y) {
        for (int i = 0; i < 4; i++) {
            int cx = x + SHAPES[s][r].charAt(2 * i) - '0';
            int cy = y + SHAPES[s][r].charAt(2 * i + 1) - '0';
            if (cx < 1 || cx > 10 || cy < 1 || cy > 20 || b[cy][cx] > 0) {
                return false;
            }
        }
        return true;
    }

    /** Drops the piece at (x, 0) and locks it in b; returns the landing y, or -1. */
    static int drop(byte[][] b, int s, int r, int x) {
        int y = -1;
        if (fits(b, s, r, x, 0)) {
            y = 0;
            while (fits(b, s, r, x, y + 1)) {
                y++;
            }
            for (int i = 0; i < 4; i++) {
                b[y + SHAPES[s][r].charAt(2 * i + 1) - '0'][x + SHAPES[s][r].charAt(2 * i) - '0'] = (byte) (s + 1);
            }
            for (int row = 20; row >= 1; row--) {
                int n = 0;
                for (int k = 1; k <= 10; k++) {
                    n += b[row][k] > 0 ? 1 : 0;
                }
                if (n == 10) {
                    for (int m = row; m > 1; m--) {
                        System.arraycopy(b[m - 1], 1, b[m], 1, 10);
                    }
                    for (int k = 1; k <= 10; k++) {
                        b[1][k] = 0;
                    }
                    row++;
                }
            }
        }
        return y;
    }

    /** Stack height summed over the columns plus four per covered hole: lower is better. */
    static int badness(byte[][] b) {
        int v = 0;
        for (int k = 1; k <= 10; k++) {
            boolean top = false;
            for (int row = 1; row <= 20; row++) {
                if (b[row][k] > 0 && !top) {
                    top = true;
                    v += 21 - row;
                } else if (b[row][k] == 0 && top) {
                    v += 4;
                }
            }
        }
        return v;
    }

    static byte[][] copy(byte[][] b) {
        byte[][] c = new byte[b.length][];
        for (int i = 0; i < b.length; i++) {
            c[i] = (byte[]) b[i].clone();
        }
        return c;
    }

    void tetris() {
        if (!fits(well, shape, 0, 3, 0)) {
            send(new String[] {"STS", "2", ""});
            return;
        }
        int bestR = 0;
        int bestX = 3;
        int best = Integer.MAX_VALUE;
        boolean careless = !good && rnd.nextInt(3) != 0;
        for (int r = 0; r < 4; r++) {
            for (int x = -3; x <= 9; x++) {
                byte[][] b = copy(well);
                if (drop(b, shape, r, x) < 0) {
                    continue;
                }
                int v = careless ? rnd.nextInt(1000) : badness(b);
                if (v < best) {
                    best = v;
                    bestR = r;
                    bestX = x;
                }
            }
        }
        int y = drop(well, shape, bestR, bestX);
        send(new String[] {"HTY", "1", "" + shape, "" + bestR, "" + bestX, "" + y});
        shape = Math.abs(pieces.nextInt()) % 7;
    }

    void bubbles() {
        int col = rnd.nextInt(7);
        if (good) {
            for (int k = 0; k < 7; k++) {
                if (depth[k] < depth[col]) {
                    col = k;
                }
            }
        }
        int row = depth[col]++;
        send(new String[] {"HTY", "1", "" + (90 + (3 - col) * 18), "0"});
        send(new String[] {"HTY", "2", "" + col, "" + row});
        if (row >= 9) {
            send(new String[] {"STS", "2", ""});
        }
    }
}
