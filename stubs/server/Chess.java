/*
 * Stand-in for the game server, written from what the client sends and reads: Chinese chess
 * (中国象棋, code 10001) for the board/card screen (GameScreen), on the 9x10 points of the client's
 * 10001 board picture (x = 22 + 17c, y = 20 + fontHeight/2 + 1 + 18r). The same flow as Board
 * (five-in-a-row), whose sending, requests and end it uses.
 *
 * Each player sees the own side at the bottom: cell = square for red, 89 - square for black
 * (square = row * 9 + column, row 0 = black's back rank). Start, to each of the two players: SPR
 * (pieces 11001..11007 red, 11008..11014 black: king, advisor, elephant, horse, chariot, cannon,
 * soldier, from /qpb 11100 and 11101), BRD 6|10001, CEL 0|90, CEL 3 (the points, rows 1..10,
 * columns 1..9), CEL 2 (all two-step cells, type 3, enabled), CEL 1 (the 32 pieces), CLK and AVT
 * (a game clock per side), ACT (resign 2, ask a draw 8, ask to take back 16, the game's info 32),
 * PLY 5|0|0|600 (ten minutes each), then TRN 1 + SEL 2 (the own king) to red, TRN 0 to black.
 * A move MOV from|to (cells): a legal move goes to both (CEL 2, the moved piece blinks), TRN 0 to
 * the mover, TRN 1 to the other (SEL 2 on the first turn); any other gets the mark cleared and TRN
 * back. The side to move with no legal move has lost. ACT 32 sends the four info sections (INF 0)
 * and shows them (INF 1). A robot on the other side takes what it can and answers requests.
 */
package server;

class Chess extends Board {
    static final int LIMIT = 600;
    static final int[] VALUE = {1000, 2, 2, 4, 9, 4, 1};
    static final String[] NAME = {"帅", "仕", "相", "马", "车", "炮", "兵"};
    static final int[] BACK = {4, 3, 2, 1, 0, 1, 2, 3, 4};

    int[] sq = new int[90];             // 0 empty, 1..7 red kind+1, 8..14 black kind+1
    long[] left = {LIMIT * 1000L, LIMIT * 1000L};
    boolean[] selected = new boolean[2];

    Chess(Room room, Table t) {
        super(room, t);
    }

    String colour(int me) {
        return me == 0 ? "红" : "黑";
    }

    static int side(int piece) {
        return piece == 0 ? -1 : (piece - 1) / 7;
    }

    static int kind(int piece) {
        return (piece - 1) % 7;
    }

    /** The cell a square has on the screen of side i (each sees the own side at the bottom). */
    static int cell(int i, int square) {
        return i == 0 ? square : 89 - square;
    }

    static int picture(int piece) {
        return piece == 0 ? 0 : 11000 + piece;
    }

    void start() {
        for (int c = 0; c < 9; c++) {
            sq[c] = 8 + BACK[c];
            sq[81 + c] = 1 + BACK[c];
        }
        sq[19] = sq[25] = 8 + 5;
        sq[64] = sq[70] = 1 + 5;
        for (int c = 0; c < 9; c += 2) {
            sq[27 + c] = 8 + 6;
            sq[54 + c] = 1 + 6;
        }
        pickSides();
        for (int i = 0; i < 2; i++) {
            Player p = side[i];
            if (p.conn == null) {
                continue;
            }
            int y0 = 20 + p.conn.fontHeight / 2 + 1 - 8;
            send(p, ln(q[22] + " 11001", new int[] {0, 2, 11100, 2, 11101, 14}));
            send(p, ln(q[8] + " 6", new int[] {10001}));
            send(p, ln(q[9] + " 0", new int[] {90}));
            send(p, ln(q[9] + " 3", new int[] {1, 1, 0, 89, 14, y0, 14 + 17 * 8, 0, 17, 18}));
            send(p, ln(q[9] + " 2", new int[] {0, 89, 1, 0, 5, 0, 6, 3, 8, 1}));
            StringBuffer sb = new StringBuffer(q[9] + " 1" + GameServer.FS + "32");
            for (int s = 0; s < 90; s++) {
                if (sq[s] != 0) {
                    sb.append(GameServer.FS).append(cell(i, s)).append(GameServer.FS).append(1).append(GameServer.FS).append(1)
                        .append(GameServer.FS).append(picture(sq[s]));
                }
            }
            send(p, sb.toString());
            send(p, ln(q[21] + " 0", new int[] {2, 176}));
            send(p, ln(q[25] + " " + (20001 + p.acct.avatar % 12), new int[] {20001 + side[1 - i].acct.avatar % 12}));
            send(p, GameServer.ln(q[7] + " 0", new Object[] {"0", "2", "0", "认输", "8", "0", "求和", "16", "0", "悔棋", "32", "0", "棋局"}));
            send(p, ln(room.s.w[12] + " 5", new int[] {0, 0, LIMIT}));
        }
        turn = 0;
        startTurn();
    }

    void startTurn() {
        turnStart = System.currentTimeMillis();
        send(side[1 - turn], q[12] + " 0");
        send(side[turn], q[12] + " 1");
        if (!selected[turn]) {
            selected[turn] = true;
            send(side[turn], ln(q[10] + " 2", new int[] {85}));
        }
        if (side[turn].robot != null) {
            robotDue = turnStart + 1000 + room.s.random.nextInt(2000);
        }
    }

    void command(Player p, String[] a) {
        int me = p == side[0] ? 0 : p == side[1] ? 1 : -1;
        if (me < 0) {
            return;
        }
        if (a[0].equals(q[7]) && Room.parse(a[1]) == 32) {
            info(p);
        } else if (!a[0].equals(q[13])) {
            super.command(p, a);
        } else {
            int from = a.length == 3 ? Room.parse(a[1]) : -1;
            int to = a.length == 3 ? Room.parse(a[2]) : -1;
            from = from < 0 || from > 89 ? -1 : cell(me, from);
            to = to < 0 || to > 89 ? -1 : cell(me, to);
            if (me != turn || from < 0 || to < 0 || !legal(me, from, to)) {
                if (from >= 0) {
                    send(p, ln(q[9] + " 2", new int[] {cell(me, from), cell(me, from), 5, 0}));
                }
                send(p, q[12] + (me == turn ? " 1" : " 0"));
                return;
            }
            move(from, to);
            if (!canMove(1 - me)) {
                finish(p, colour(me) + "方" + (inCheck(1 - me) ? "将死对方" : "困毙对方"));
            } else {
                left[me] -= System.currentTimeMillis() - turnStart;
                turn = 1 - me;
                startTurn();
            }
        }
    }

    /** Moves a piece and shows it to both: the mover's mark cleared, the piece blinking where it lands. */
    void move(int from, int to) {
        if (moves.size() > 0) {
            int[] last = (int[]) moves.lastElement();
            for (int i = 0; i < 2; i++) {
                send(side[i], ln(q[9] + " 2", new int[] {cell(i, last[1]), cell(i, last[1]), 4, 0}));
            }
        }
        moves.addElement(new int[] {from, to, sq[to], sq[from]});
        sq[to] = sq[from];
        sq[from] = 0;
        for (int i = 0; i < 2; i++) {
            send(side[i], ln(q[9] + " 2", new int[] {cell(i, from), cell(i, from), 1, 0, 5, 0}));
            send(side[i], ln(q[9] + " 2", new int[] {cell(i, to), cell(i, to), 1, picture(sq[to]), 5, 0, 4, 1}));
        }
    }

    void takeBack(Player a) {
        // take back the asker's last move, and the other's reply to it if there is one
        int mine = a == side[0] ? 0 : 1;
        for (int n = 0; n < 2 && moves.size() > 0; n++) {
            int[] m = (int[]) moves.lastElement();
            moves.removeElementAt(moves.size() - 1);
            sq[m[0]] = sq[m[1]];
            sq[m[1]] = m[2];
            for (int i = 0; i < 2; i++) {
                send(side[i], ln(q[9] + " 2", new int[] {cell(i, m[0]), cell(i, m[0]), 1, picture(sq[m[0]]), 5, 0, 4, 0}));
                send(side[i], ln(q[9] + " 2", new int[] {cell(i, m[1]), cell(i, m[1]), 1, picture(sq[m[1]]), 5, 0, 4, 0}));
            }
            if (side(sq[m[0]]) == mine) {
                break;
            }
        }
        turn = mine;
        startTurn();
    }

    /** ACT 32: the game's four info sections (INF 0 each), then INF 1 to show them. */
    void info(Player p) {
        int me = p == side[0] ? 0 : 1;
        String br = "1";
        Object[] a = {"对局", "0", "红方 " + side[0].acct.nick, br, "0", "黑方 " + side[1].acct.nick, br,
            "0", "已走" + moves.size() + "步，轮到" + (turn == 0 ? "红方" : "黑方"), br};
        Object[] b = new Object[14 * 3];
        for (int k = 0; k < 7; k++) {
            b[6 * k] = "" + (11001 + k);
            b[6 * k + 1] = "";
            b[6 * k + 2] = "0";
            b[6 * k + 3] = "0";
            b[6 * k + 4] = " " + NAME[k] + " 子力" + VALUE[k % 7] % 1000;
            b[6 * k + 5] = br;
        }
        Object[] c = {"计时", "0", "我方剩余" + left[me] / 1000 + "秒", br, "0", "对方剩余" + left[1 - me] / 1000 + "秒", br};
        Object[] d = new Object[1 + 3 * Math.max(1, Math.min(moves.size(), 12))];
        d[0] = "最近着法";
        d[1] = "0";
        d[2] = "还没有走棋";
        d[3] = br;
        for (int k = 0; k < 12 && k < moves.size(); k++) {
            int[] m = (int[]) moves.elementAt(moves.size() - 1 - k);
            int piece = m[3];
            d[1 + 3 * k] = "0";
            d[2 + 3 * k] = (moves.size() - k) + ". " + NAME[kind(piece)] + " " + (m[0] % 9 + 1) + "," + (m[0] / 9 + 1)
                + " - " + (m[1] % 9 + 1) + "," + (m[1] / 9 + 1) + (m[2] != 0 ? " 吃" + NAME[kind(m[2])] : "");
            d[3 + 3 * k] = br;
        }
        send(p, GameServer.ln(q[23] + " 0", a));
        Object[] b2 = new Object[1 + b.length];
        b2[0] = "子力";
        System.arraycopy(b, 0, b2, 1, b.length);
        send(p, GameServer.ln(q[23] + " 0", b2));
        send(p, GameServer.ln(q[23] + " 0", c));
        send(p, GameServer.ln(q[23] + " 0", d));
        send(p, q[23] + " 1");
    }

    void tick(long now) {
        if (now - turnStart > left[turn] + 15000) {
            finish(side[1 - turn], colour(turn) + "方超时");
            return;
        }
        if (side[turn].robot == null || now < robotDue) {
            return;
        }
        robotDue = Long.MAX_VALUE;
        int[] m = robotSquares();
        command(side[turn], new String[] {q[13], "" + cell(turn, m[0]), "" + cell(turn, m[1])});
    }

    /** The legal move that takes most, avoiding pieces left en prise, a little at random. */
    int[] robotSquares() {
        int[] best = null;
        int bestScore = Integer.MIN_VALUE;
        for (int from = 0; from < 90; from++) {
            if (side(sq[from]) != turn) {
                continue;
            }
            for (int to = 0; to < 90; to++) {
                if (!legal(turn, from, to)) {
                    continue;
                }
                int score = room.s.random.nextInt(3) + (sq[to] == 0 ? 0 : 10 * VALUE[kind(sq[to])]);
                int piece = sq[from];
                int taken = sq[to];
                sq[to] = piece;
                sq[from] = 0;
                if (attacked(to, 1 - turn)) {
                    score -= 8 * VALUE[kind(piece)];
                }
                if (inCheck(1 - turn)) {
                    score += 3;
                }
                sq[from] = piece;
                sq[to] = taken;
                if (score > bestScore) {
                    bestScore = score;
                    best = new int[] {from, to};
                }
            }
        }
        return best;
    }

    // ------------------------------------------------------------ rules

    boolean canMove(int s) {
        for (int from = 0; from < 90; from++) {
            if (side(sq[from]) == s) {
                for (int to = 0; to < 90; to++) {
                    if (legal(s, from, to)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** A move of side s's piece that the rules allow and that leaves its king safe. */
    boolean legal(int s, int from, int to) {
        if (side(sq[from]) != s || !reaches(from, to)) {
            return false;
        }
        int piece = sq[from];
        int taken = sq[to];
        sq[to] = piece;
        sq[from] = 0;
        boolean ok = !inCheck(s);
        sq[from] = piece;
        sq[to] = taken;
        return ok;
    }

    boolean inCheck(int s) {
        int king = -1;
        for (int i = 0; i < 90; i++) {
            if (sq[i] == 1 + 7 * s) {
                king = i;
            }
        }
        return king < 0 || attacked(king, 1 - s) || facing();
    }

    /** The two kings on one file with nothing between. */
    boolean facing() {
        int red = -1;
        int black = -1;
        for (int i = 0; i < 90; i++) {
            if (sq[i] == 1) {
                red = i;
            } else if (sq[i] == 8) {
                black = i;
            }
        }
        return red >= 0 && black >= 0 && red % 9 == black % 9 && count(black, red) == 0;
    }

    boolean attacked(int square, int by) {
        for (int i = 0; i < 90; i++) {
            if (side(sq[i]) == by && reaches(i, square)) {
                return true;
            }
        }
        return false;
    }

    int count(int a, int b) {
        int n = 0;
        int dr = sign(b / 9 - a / 9);
        int dc = sign(b % 9 - a % 9);
        for (int i = a + dr * 9 + dc; i != b; i += dr * 9 + dc) {
            n += sq[i] != 0 ? 1 : 0;
        }
        return n;
    }

    static int sign(int v) {
        return v > 0 ? 1 : v < 0 ? -1 : 0;
    }

    /** The piece at from may go to to by its way of moving (own pieces and kings aside). */
    boolean reaches(int from, int to) {
        int piece = sq[from];
        if (piece == 0 || from == to || side(sq[to]) == side(piece)) {
            return false;
        }
        int s = side(piece);
        int r = from / 9;
        int c = from % 9;
        int dr = to / 9 - r;
        int dc = to % 9 - c;
        int ar = Math.abs(dr);
        int ac = Math.abs(dc);
        boolean palace = to % 9 >= 3 && to % 9 <= 5 && (s == 0 ? to / 9 >= 7 : to / 9 <= 2);
        boolean ownHalf = s == 0 ? to / 9 >= 5 : to / 9 <= 4;
        switch (kind(piece)) {
        case 0:
            return palace && ar + ac == 1;
        case 1:
            return palace && ar == 1 && ac == 1;
        case 2:
            return ownHalf && ar == 2 && ac == 2 && sq[from + dr / 2 * 9 + dc / 2] == 0;
        case 3:
            if (ar == 2 && ac == 1) {
                return sq[from + dr / 2 * 9] == 0;
            }
            return ar == 1 && ac == 2 && sq[from + dc / 2] == 0;
        case 4:
            return (ar == 0 || ac == 0) && count(from, to) == 0;
        case 5:
            return (ar == 0 || ac == 0) && count(from, to) == (sq[to] == 0 ? 0 : 1);
        default:
            int ahead = s == 0 ? -1 : 1;
            boolean crossed = s == 0 ? r <= 4 : r >= 5;
            return (dr == ahead && dc == 0) || (crossed && dr == 0 && ac == 1);
        }
    }
}
