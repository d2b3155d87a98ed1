/*
 * Stand-in for the game server, written from what the client sends and reads: one board game for
 * the board/card screen (GameScreen), five-in-a-row (五子棋, code 10002) on the 11x11 points of the
 * client's 10003 board picture. Command words are the client's /qpa words (qp[n] = its
 * commandNames[n]); the table words are the lobby's PLY.
 *
 * Start, to each of the two players: SPR (stone sprites 12001 empty, 12002 black, 12003 white
 * from /qpb 12100), BRD 6|10003, CEL 0|121, CEL 3 (the points, rows 1..11, columns 1..11), CEL 2
 * (all empty and selectable), CLK, ACT (resign 2, ask a draw 8, ask to take back 16), PLY 5|0|1|60
 * (a 60 s clock per move), then TRN 1 + SEL 2 to black, TRN 0 to white.
 * A move MOV cell: the stone to both (CEL 2), TRN 0 to the mover, TRN 1 + SEL 2 to the other; a
 * move that is not allowed gets TRN back. ACT 8/16 asks the other (ASK 1|0 draw, ASK 1|1 take back),
 * whose ASK 2|kind|yes decides; the asker gets a notice. ACT 2 resigns, QTO (own clock out) loses,
 * and a turn with no move for the clock plus 15 s loses too. Five in a row wins, a full board is a
 * draw. End: PLY 6|0 to both, about 2 s later PLY 7 with the result (see Room.end).
 * A robot on the other side plays next to the stones, blocking a four and taking a five, and answers
 * requests by itself.
 * Chinese chess (10001) is the subclass Chess, made by create().
 */
package server;

import java.util.Vector;

class Board {
    static final int N = 11;
    static final int LIMIT = 60;

    Room room;
    Table t;
    String[] q;
    Player[] side = new Player[2];  // black, white
    int[] cells = new int[N * N];   // 0 empty, 1 black, 2 white
    Vector moves = new Vector();    // Integer cell, in order
    int turn;                       // side to move
    long turnStart;
    Player asker;
    int askKind;                    // 0 draw, 1 take back
    long robotDue;

    Board(Room room, Table t) {
        this.room = room;
        this.t = t;
        this.q = room.s.qp;
    }

    static boolean playable(GameServer s, String code) {
        return (code.equals("10002") || code.equals("10001")) && s.qp != null;
    }

    /** Five-in-a-row (10002) or Chinese chess (10001, Chess.java) for the table. */
    static Board create(Room room, Table t) {
        return room.code.equals("10001") ? new Chess(room, t) : new Board(room, t);
    }

    /** The name of side me (0 moves first) in the result texts. */
    String colour(int me) {
        return me == 0 ? "黑" : "白";
    }

    /** Words the client sends from the board screen. */
    static boolean isWord(GameServer s, String w) {
        return s.qp != null && (w.equals(s.qp[13]) || w.equals(s.qp[7]) || w.equals(s.qp[24]) || w.equals(s.qp[20]));
    }

    void send(Player p, String line) {
        if (p.conn != null) {
            room.s.send(p.conn, line);
        }
    }

    void both(String line) {
        send(side[0], line);
        send(side[1], line);
    }

    static String ln(String head, int[] f) {
        StringBuffer sb = new StringBuffer(head);
        for (int i = 0; i < f.length; i++) {
            sb.append(GameServer.FS).append(f[i]);
        }
        return sb.toString();
    }

    /** The two sides: the first two players seated, in a random order. */
    void pickSides() {
        int k = 0;
        for (int i = 0; i < t.seats.length; i++) {
            if (t.seats[i] != null && k < 2) {
                side[k++] = t.seats[i];
            }
        }
        if (room.s.random.nextInt(2) == 0) {
            Player p = side[0];
            side[0] = side[1];
            side[1] = p;
        }
    }

    void start() {
        pickSides();
        for (int i = 0; i < 2; i++) {
            Player p = side[i];
            if (p.conn == null) {
                continue;
            }
            // the points of the 10003 picture: x = 19 + 14c, y = 20 + fontHeight/2 - 1 + 16r
            int y0 = 20 + p.conn.fontHeight / 2 - 1 - 7;
            send(p, ln(q[22] + " 12001", new int[] {0, 1, 12100, 3}));
            send(p, ln(q[8] + " 6", new int[] {10003}));
            send(p, ln(q[9] + " 0", new int[] {N * N}));
            send(p, ln(q[9] + " 3", new int[] {1, 1, 0, N * N - 1, 12, y0, 12 + 14 * (N - 1), 0, 14, 16}));
            send(p, ln(q[9] + " 2", new int[] {0, N * N - 1, 1, 12001, 6, 1, 8, 1}));
            send(p, ln(q[21] + " 136", new int[] {1, 0}));
            send(p, GameServer.ln(q[7] + " 0", new Object[] {"0", "2", "0", "认输", "8", "0", "求和", "16", "0", "悔棋"}));
            send(p, ln(room.s.w[12] + " 5", new int[] {0, 1, LIMIT}));
        }
        turn = 0;
        startTurn();
    }

    void startTurn() {
        turnStart = System.currentTimeMillis();
        send(side[1 - turn], q[12] + " 0");
        send(side[turn], q[12] + " 1");
        send(side[turn], ln(q[10] + " 2", new int[] {near()}));
        if (side[turn].robot != null) {
            robotDue = turnStart + Math.max(800, room.s.robotSecs * 1000 / 60 + room.s.random.nextInt(1500));
        }
    }

    /** An empty point next to the last stone (the centre first), where the cursor starts. */
    int near() {
        int last = moves.size() == 0 ? N * N / 2 : ((Integer) moves.lastElement()).intValue();
        int best = -1;
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] == 0 && (best < 0 || dist(i, last) < dist(best, last))) {
                best = i;
            }
        }
        return best < 0 ? last : best;
    }

    static int dist(int a, int b) {
        return Math.max(Math.abs(a % N - b % N), Math.abs(a / N - b / N));
    }

    /** MOV, ACT, ASK, QTO from a seated player (clients and the robot alike). */
    void command(Player p, String[] a) {
        int me = p == side[0] ? 0 : p == side[1] ? 1 : -1;
        if (me < 0) {
            return;
        }
        String w = a[0];
        if (w.equals(q[13])) {
            int cell = Room.parse(a[1]);
            if (me != turn || a.length != 2 || cell < 0 || cell >= cells.length || cells[cell] != 0) {
                send(p, q[12] + (me == turn ? " 1" : " 0"));
                return;
            }
            place(cell, me + 1);
            if (five(cell)) {
                finish(p, (me == 0 ? "黑" : "白") + "方五子连珠");
            } else if (moves.size() == cells.length) {
                finish(null, "棋盘下满");
            } else {
                turn = 1 - me;
                startTurn();
            }
        } else if (w.equals(q[7])) {
            int id = Room.parse(a[1]);
            if (id == 2) {
                finish(side[1 - me], colour(me) + "方认输");
            } else if ((id == 8 || id == 16) && asker == null && (id == 8 || moves.size() > 0)) {
                asker = p;
                askKind = id == 8 ? 0 : 1;
                Player o = side[1 - me];
                if (o.robot != null) {
                    // the robot thinks it over: a draw once the board fills up, a take-back half the time
                    answer(o, askKind == 0 ? moves.size() > 60 : room.s.random.nextInt(2) == 0);
                } else {
                    send(o, ln(q[24] + " 1", new int[] {askKind}));
                }
            }
        } else if (w.equals(q[24])) {
            if (a[1].equals("2") && a.length > 3 && asker != null && asker != p && Room.parse(a[2]) == askKind) {
                answer(p, a[3].equals("1"));
            }
        } else if (w.equals(q[20])) {
            if (me == turn) {
                finish(side[1 - me], colour(me) + "方超时");
            }
        }
    }

    void answer(Player by, boolean yes) {
        Player a = asker;
        asker = null;
        send(a, GameServer.ln(q[3] + " 0", new Object[] {"提 示", "对方" + (yes ? "同意" : "不同意") + (askKind == 0 ? "和棋" : "悔棋")}));
        if (!yes) {
            return;
        }
        if (askKind == 0) {
            finish(null, "双方同意和棋");
            return;
        }
        takeBack(a);
    }

    /** Takes back a's last stone, and the other's reply to it if there is one. */
    void takeBack(Player a) {
        // take back the asker's last stone, and the other's reply to it if there is one
        int mine = a == side[0] ? 1 : 2;
        int n = 0;
        while (moves.size() > 0 && n < 2) {
            int cell = ((Integer) moves.lastElement()).intValue();
            boolean own = cells[cell] == mine;
            moves.removeElementAt(moves.size() - 1);
            cells[cell] = 0;
            both(ln(q[9] + " 2", new int[] {cell, cell, 1, 12001, 6, 1, 4, 0}));
            n++;
            if (own) {
                break;
            }
        }
        if (moves.size() > 0) {
            int last = ((Integer) moves.lastElement()).intValue();
            both(ln(q[9] + " 2", new int[] {last, last, 4, 1}));
        }
        turn = a == side[0] ? 0 : 1;
        startTurn();
    }

    void place(int cell, int colour) {
        if (moves.size() > 0) {
            int last = ((Integer) moves.lastElement()).intValue();
            both(ln(q[9] + " 2", new int[] {last, last, 4, 0}));
        }
        cells[cell] = colour;
        moves.addElement(new Integer(cell));
        both(ln(q[9] + " 2", new int[] {cell, cell, 1, 12001 + colour, 6, 0, 4, 1}));
    }

    /** The longest line through cell of cell's colour in direction (dx, dy), both ways. */
    int run(int cell, int colour, int dx, int dy) {
        int n = 1;
        for (int sgn = -1; sgn <= 1; sgn += 2) {
            int x = cell % N + sgn * dx;
            int y = cell / N + sgn * dy;
            while (x >= 0 && x < N && y >= 0 && y < N && cells[y * N + x] == colour) {
                n++;
                x += sgn * dx;
                y += sgn * dy;
            }
        }
        return n;
    }

    static final int[][] DIRS = {{1, 0}, {0, 1}, {1, 1}, {1, -1}};

    boolean five(int cell) {
        for (int d = 0; d < 4; d++) {
            if (run(cell, cells[cell], DIRS[d][0], DIRS[d][1]) >= 5) {
                return true;
            }
        }
        return false;
    }

    void finish(Player winner, String why) {
        for (int i = 0; i < 2; i++) {
            side[i].state = side[i] == winner ? 1 : winner == null ? 0 : 2;
        }
        t.note = why;
        room.end(t, winner);
    }

    void tick(long now) {
        if (now - turnStart > (LIMIT + 15) * 1000L) {
            finish(side[1 - turn], (turn == 0 ? "黑" : "白") + "方超时");
            return;
        }
        if (side[turn].robot == null || now < robotDue) {
            return;
        }
        robotDue = Long.MAX_VALUE;
        command(side[turn], new String[] {q[13], "" + robotMove()});
        if (t.game == this && asker == null && moves.size() > 70 && room.s.random.nextInt(10) == 0) {
            Player o = side[turn];
            if (o.conn != null) {
                asker = side[1 - turn];
                askKind = 0;
                send(o, ln(q[24] + " 1", new int[] {0}));
            }
        }
    }

    /** Takes a five, blocks a five, then fours and open threes, else lengthens lines next to the stones. */
    int robotMove() {
        int me = turn + 1;
        int best = N * N / 2;
        int bestScore = moves.size() == 0 ? Integer.MAX_VALUE : -1;
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] != 0 || (moves.size() > 0 && dist(i, nearestStone(i)) > 2)) {
                continue;
            }
            int score = room.s.random.nextInt(5);
            for (int d = 0; d < 4; d++) {
                score += worth(i, me, d, 5) + worth(i, 3 - me, d, 4);
            }
            if (score > bestScore) {
                bestScore = score;
                best = i;
            }
        }
        return best;
    }

    /** What a stone of colour at the empty cell i makes in direction d (weight 5 own, 4 other's). */
    int worth(int i, int colour, int d, int weight) {
        cells[i] = colour;
        int n = run(i, colour, DIRS[d][0], DIRS[d][1]);
        int open = 0;
        for (int sgn = -1; sgn <= 1; sgn += 2) {
            int x = i % N;
            int y = i / N;
            while (x >= 0 && x < N && y >= 0 && y < N && cells[y * N + x] == colour) {
                x += sgn * DIRS[d][0];
                y += sgn * DIRS[d][1];
            }
            if (x >= 0 && x < N && y >= 0 && y < N && cells[y * N + x] == 0) {
                open++;
            }
        }
        cells[i] = 0;
        int v = n >= 5 ? 20000 : n == 4 && open > 0 ? (open == 2 ? 2000 : 400) : n == 3 && open == 2 ? 300 : n * n * (open + 1);
        return v * weight;
    }

    /** The nearest stone to cell. */
    int nearestStone(int cell) {
        int best = -1;
        for (int k = 0; k < moves.size(); k++) {
            int m = ((Integer) moves.elementAt(k)).intValue();
            if (best < 0 || dist(m, cell) < dist(best, cell)) {
                best = m;
            }
        }
        return best;
    }
}
