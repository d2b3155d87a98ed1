/*
 * Stand-in for the game server, written from what the client sends and reads: a game room
 * (GAM + room login, tables and seats, the start and end of a game, and the relay of the players'
 * game messages). Replies are built from the room's state and the request.
 *
 * Tables are 1-based, seats 0-based, as the client counts them. In the mini-games a player's id
 * is its seat. A game starts when at least two players sit at a table and all of them are ready
 * (a lone client plays with a robot, see Robot.java). The start is STS 1 then PLY 5 (Link, Match
 * and Puzzle take STS 1 only before they are on the game screen); a player who ends sends STS 2
 * (third field 0 = finished first, else lost), which goes to the others; when the game is decided
 * every player gets PLY 7 with the result. The board room 10002 plays five-in-a-row (Board.java),
 * 10001 Chinese chess (Chess.java); other board and card rooms have tables but no game.
 *
 * Chat (L8): in the chat room (18000) and among those not seated, the room's lines; at a table,
 * the table's lines. A new line goes to everyone there at once; a poll gets what it missed.
 */
package server;

import java.util.Vector;

/** A seat holder: a client's connection or a robot. */
class Player {
    Account acct;
    GameServer.Conn conn;       // null for a robot
    Robot robot;                // null for a client
    int seat;
    boolean ready;
    int state;                  // during a game: 0 playing, 1 finished first, 2 lost
    int progress;               // last HTY 1 value in the race games
    int choice;                 // STS 3 value (the digger's pick)
}

/** Chat lines of one place (a room, or a table), numbered from 0; the last 50 are kept. */
class ChatLog {
    Vector lines = new Vector();    // String: uid|header|to|kind|content|time
    int first;

    void add(String rec) {
        lines.addElement(rec);
        if (lines.size() > 50) {
            lines.removeElementAt(0);
            first++;
        }
    }

    int end() {
        return first + lines.size();
    }
}

class Table {
    int no;
    Player[] seats;
    boolean playing;
    long started;
    int seedA;
    int seedB;
    long robotDue;              // when the robot sits down or gets ready, 0 = nothing due
    Account robotAcct;          // this table's robot, made when first needed
    Board game;                 // the board game being played, null for the mini-games
    String note;                // why the game ended, for the result text
    String later;               // the result, sent when laterDue comes (board games)
    long laterDue;
    ChatLog chat = new ChatLog();

    Table(int no, int seatCount) {
        this.no = no;
        seats = new Player[seatCount];
    }

    int count(boolean robots) {
        int n = 0;
        for (int i = 0; i < seats.length; i++) {
            if (seats[i] != null && (seats[i].robot != null) == robots) {
                n++;
            }
        }
        return n;
    }

    int seated() {
        return count(true) + count(false);
    }
}

class Room {
    static final int TABLES = 12;

    GameServer s;
    int row;
    int zoneIndex;
    String code;
    String zone;
    String title;
    int port;
    Vector members = new Vector();  // Conn in the room
    Table[] tables;
    ChatLog chat = new ChatLog();   // for those not seated at a table (everyone in the chat room)

    Room(GameServer s, int row, int z, int port) {
        this.s = s;
        this.row = row;
        this.zoneIndex = z;
        this.code = Lobby.GAMES[row][0];
        this.zone = code.equals("18000") ? "大厅" : Lobby.ZONES[z][0];
        this.title = code.equals("18000") ? "聊天室" : Lobby.ZONES[z][1];
        this.port = port;
        int seatCount = Integer.parseInt(Lobby.GAMES[row][2]);
        tables = new Table[seatCount == 0 ? 0 : TABLES];
        for (int i = 0; i < tables.length; i++) {
            tables[i] = new Table(i + 1, seatCount);
        }
    }

    /** Tetris and bubbles: two wells side by side, the first to top out loses. */
    boolean duel() {
        return code.equals("10301") || code.equals("10302");
    }

    /** Link, zoo, digger, diamonds: a race to 100, each player on its own board. */
    boolean race() {
        return code.equals("10303") || code.equals("10304") || code.equals("10308") || code.equals("10309");
    }

    boolean chat() {
        return code.equals("18000");
    }

    /** Rooms where a game can start (and a robot sits down). */
    boolean playable() {
        return race() || duel() || Board.playable(s, code);
    }

    static boolean isBoardWord(GameServer s, String t) {
        return Board.isWord(s, t);
    }

    // ------------------------------------------------------------ entry

    static void command(GameServer s, GameServer.Conn c, String[] a) {
        String t = a[0];
        if (t.equals("GAM")) {
            // GAM ip|port|code: the room whose port this is, else the first room of that game
            c.target = null;
            for (int i = 0; i < s.rooms.size() && a.length > 3; i++) {
                Room r = (Room) s.rooms.elementAt(i);
                if (r.code.equals(a[3]) && (c.target == null || a[2].equals("" + r.port))) {
                    c.target = r;
                }
            }
            if (c.target == null) {
                s.log("  (no room for this GAM)");
            }
        } else if (t.equals(s.w[4])) {
            Room r = c.target != null ? c.target : c.portRoom;
            if (r == null) {
                s.send(c, s.w[4] + " 2" + GameServer.FS + "请先选择房间");
            } else {
                r.login(c, a);
            }
        } else if (c.room == null && c.acct != null && Board.isWord(s, t)) {
            // (socket mode: resigning goes out on the lobby connection) the account's room link
            for (int i = 0; i < s.conns.size(); i++) {
                GameServer.Conn o = (GameServer.Conn) s.conns.elementAt(i);
                if (o.acct == c.acct && o.room != null) {
                    command(s, o, a);
                    return;
                }
            }
        } else if (c.room == null || c.acct == null) {
            s.log("  (not in a room: ignored)");
        } else if (t.equals(s.w[12])) {
            c.room.seatCommand(c, a);
        } else if (t.equals(s.w[8])) {
            c.room.chatCommand(c, a);
        } else if (t.equals("STS") || t.equals("HTY") || t.equals("MGT")) {
            Player p = c.room.playerOf(c);
            Table tb = p == null ? null : c.room.tableOf(p);
            if (tb != null && tb.playing) {
                c.room.fromPlayer(tb, p, a);
            } else {
                s.log("  (no game running: ignored)");
            }
        } else if (Board.isWord(s, t)) {
            Player p = c.room.playerOf(c);
            Table tb = p == null ? null : c.room.tableOf(p);
            if (tb != null && tb.game != null) {
                tb.game.command(p, a);
            }
        }
    }

    /** L4 uid|pwd|0|1: L4 1|uid|nick|pwd|timeLimit (6 fields), then the tables. */
    void login(GameServer.Conn c, String[] a) {
        Account acct = s.lobby.account(a[1]);
        if (acct == null || acct.robot || !acct.pwd.equals(a[2])) {
            s.send(c, s.w[4] + " 2" + GameServer.FS + (acct == null || acct.robot ? "PK号" + a[1] + "不存在" : "密码错误，请重新输入"));
            return;
        }
        s.lobby.loggedIn(c, acct);
        for (int i = members.size() - 1; i >= 0; i--) {
            GameServer.Conn m = (GameServer.Conn) members.elementAt(i);
            if (m != c && m.acct == acct) {
                leave(m);   // an older connection of the same account gives its place up
            }
        }
        if (c.room != null && c.room != this) {
            c.room.leave(c);
        }
        if (!members.contains(c)) {
            members.addElement(c);
        }
        c.room = this;
        s.send(c, GameServer.ln(s.w[4] + " 1", new Object[] {"" + acct.uid, acct.nick, acct.pwd, "0"}));
        if (!chat()) {
            // PLY 1|tables|seats|room type (1 = the item room, where Link drops extra pieces)
            s.send(c, GameServer.ln(s.w[12] + " 1", new Object[] {"" + tables.length, "" + tables[0].seats.length, "" + zoneIndex}));
            for (int i = 0; i < tables.length; i++) {
                if (tables[i].seated() > 0) {
                    s.send(c, tableLine(tables[i]));
                }
            }
        }
    }

    /** Leaves the seat (a running game counts as lost) and the room. */
    void leave(GameServer.Conn c) {
        Player p = playerOf(c);
        if (p != null) {
            stand(tableOf(p), p);
        }
        members.removeElement(c);
        c.room = null;
    }

    // ------------------------------------------------------------ lines

    String seatLine(int action, Table t, Player p) {
        return GameServer.ln(s.w[12] + " 3", new Object[] {"" + action, "" + p.acct.uid, "" + p.acct.avatar,
            "" + p.acct.stat(code)[3], "" + t.no, "" + p.seat, p.acct.nick});
    }

    /** PLY 2|table|status|(uid|avatar|score|seat|ready|name)*, status 1 = playing. */
    String tableLine(Table t) {
        StringBuffer sb = new StringBuffer(s.w[12] + " 2" + GameServer.FS + t.no + GameServer.FS + (t.playing ? 1 : 0));
        for (int i = 0; i < t.seats.length; i++) {
            Player p = t.seats[i];
            if (p != null) {
                sb.append(GameServer.FS).append(p.acct.uid).append(GameServer.FS).append(p.acct.avatar)
                    .append(GameServer.FS).append(p.acct.stat(code)[3]).append(GameServer.FS).append(i)
                    .append(GameServer.FS).append(p.ready ? 1 : 0).append(GameServer.FS).append(p.acct.nick);
            }
        }
        return sb.toString();
    }

    /** The fields back into one line, as the client wrote it. */
    static String line(String[] a) {
        StringBuffer sb = new StringBuffer(a[0]).append(' ').append(a[1]);
        for (int i = 2; i < a.length; i++) {
            sb.append(GameServer.FS).append(a[i]);
        }
        return sb.toString();
    }

    void toRoom(String line) {
        for (int i = 0; i < members.size(); i++) {
            s.send((GameServer.Conn) members.elementAt(i), line);
        }
    }

    /** To the clients seated at the table, except one (or none). */
    void toTable(Table t, Player except, String line) {
        for (int i = 0; i < t.seats.length; i++) {
            if (t.seats[i] != null && t.seats[i] != except && t.seats[i].conn != null) {
                s.send(t.seats[i].conn, line);
            }
        }
    }

    Player playerOf(GameServer.Conn c) {
        for (int i = 0; i < tables.length; i++) {
            for (int k = 0; k < tables[i].seats.length; k++) {
                if (tables[i].seats[k] != null && tables[i].seats[k].conn == c) {
                    return tables[i].seats[k];
                }
            }
        }
        return null;
    }

    Table tableOf(Player p) {
        for (int i = 0; i < tables.length; i++) {
            if (tables[i].seats[p.seat] == p) {
                return tables[i];
            }
        }
        return null;
    }

    // ------------------------------------------------------------ seats

    /** PLY 4|2|t|s sit, PLY 4|1|t|s stand up, PLY 4|3|t|s ready, PLY 4|4 leave the room. */
    void seatCommand(GameServer.Conn c, String[] a) {
        if (!a[1].equals("4") || a.length < 3) {
            s.log("  (not handled)");
            return;
        }
        Player p = playerOf(c);
        if (a[2].equals("2")) {
            int t = a.length > 3 ? parse(a[3]) - 1 : -1;
            int seat = a.length > 4 ? parse(a[4]) : -1;
            if (t < 0 || t >= tables.length || seat < 0 || seat >= tables[t].seats.length
                    || tables[t].seats[seat] != null || tables[t].playing || (p != null && tableOf(p).playing)) {
                s.send(c, s.w[12] + " 4" + GameServer.FS + "0");
                return;
            }
            if (p != null) {
                stand(tableOf(p), p);
            }
            p = new Player();
            p.acct = c.acct;
            p.conn = c;
            sit(tables[t], p, seat);
            s.send(c, s.w[12] + " 4" + GameServer.FS + "1");
        } else if (a[2].equals("1")) {
            if (p != null) {
                stand(tableOf(p), p);
            }
        } else if (a[2].equals("3")) {
            Table t = p == null ? null : tableOf(p);
            if (t != null && !t.playing && !p.ready) {
                p.ready = true;
                toRoom(seatLine(3, t, p));
                tryStart(t);
            }
        } else if (a[2].equals("4")) {
            leave(c);
        }
    }

    void sit(Table t, Player p, int seat) {
        p.seat = seat;
        p.ready = false;
        t.seats[seat] = p;
        toRoom(seatLine(2, t, p));
        if (p.robot == null && t.seated() == 1 && playable()) {
            t.robotDue = System.currentTimeMillis() + 1500;
        }
    }

    /** Frees the seat; in a running game the player has lost. Robots leave a table without clients. */
    void stand(Table t, Player p) {
        t.seats[p.seat] = null;
        toRoom(seatLine(1, t, p));
        if (t.playing && p.state == 0) {
            p.state = 2;
            t.note = p.acct.nick + "离开了";
            int[] st = p.acct.stat(code);
            st[1]++;
            st[3] = Math.max(0, st[3] - 5);
            if (t.count(false) > 0) {
                checkEnd(t);
            }
        }
        if (t.count(false) == 0) {
            t.playing = false;
            t.game = null;
            t.robotDue = 0;
            t.laterDue = 0;
            for (int i = 0; i < t.seats.length; i++) {
                if (t.seats[i] != null) {
                    Player r = t.seats[i];
                    t.seats[i] = null;
                    toRoom(seatLine(1, t, r));
                }
            }
        }
    }

    // ------------------------------------------------------------ a game

    void tryStart(Table t) {
        if (t.playing || t.seated() < 2) {
            return;
        }
        for (int i = 0; i < t.seats.length; i++) {
            if (t.seats[i] != null && !t.seats[i].ready) {
                return;
            }
        }
        if (!playable()) {
            toTable(t, null, GameServer.ln(s.w[3] + " 0", new Object[] {"提 示", "这个游戏在本服务器上还不能玩，请到象棋、五子棋或小游戏的房间。"}));
            return;
        }
        t.playing = true;
        t.note = null;
        t.started = System.currentTimeMillis();
        t.seedA = 1 + s.random.nextInt(99999);
        t.seedB = 1 + s.random.nextInt(99999);
        toRoom(tableLine(t));
        for (int i = 0; i < t.seats.length; i++) {
            Player p = t.seats[i];
            if (p == null) {
                continue;
            }
            p.state = 0;
            p.progress = 0;
            p.choice = 0;
            if (p.conn != null && (race() || duel())) {
                s.send(p.conn, startLine(t, p));
                s.send(p.conn, s.w[12] + " 5");
            }
        }
        if (!race() && !duel()) {
            t.game = Board.create(this, t);
            t.game.start();
            return;
        }
        for (int i = 0; i < t.seats.length; i++) {
            if (t.seats[i] != null && t.seats[i].robot != null) {
                t.seats[i].robot.start(this, t, t.seats[i]);
            }
        }
    }

    /**
     * STS 1 as each game reads it: Tetris and bubbles take the seed at [2] and the opponent's level
     * at [4] (so seed|seat|level); the race games take two seeds, then seat|level of every other
     * player.
     */
    String startLine(Table t, Player p) {
        StringBuffer sb = new StringBuffer("STS 1" + GameServer.FS + t.seedA);
        if (!duel()) {
            sb.append(GameServer.FS).append(t.seedB);
        }
        for (int i = 0; i < t.seats.length; i++) {
            Player o = t.seats[i];
            if (o != null && o != p) {
                sb.append(GameServer.FS).append(o.seat).append(GameServer.FS).append(o.acct.avatar);
                if (duel()) {
                    break;
                }
            }
        }
        return sb.toString();
    }

    /** A game message from a player at a playing table (clients and robots alike). */
    void fromPlayer(Table t, Player p, String[] a) {
        String tag = a[0];
        if (tag.equals("STS")) {
            if (a[1].equals("3")) {
                p.choice = a.length > 2 ? parse(a[2]) : 0;
            } else if (a[1].equals("2") && p.state == 0) {
                // STS 2|combo|0 = finished first; STS 2|0|1 and Tetris/bubbles' STS 2| = lost
                p.state = a.length > 3 && a[3].equals("0") ? 1 : 2;
                if (p.state == 1) {
                    p.progress = 100;
                }
                toTable(t, p, line(a));
                checkEnd(t);
            }
        } else if (tag.equals("HTY")) {
            if (race() && a[1].equals("1") && a.length > 3) {
                p.progress = Math.max(0, parse(a[3]));
            }
            toTable(t, p, line(a));
        } else if (tag.equals("MGT")) {
            if (a[1].equals("2") && a.length > 3 && a[3].equals("null")) {
                // an item thrown at "someone": a random other player still playing gets it, and
                // both the thrower and the others see it fly
                Vector to = new Vector();
                for (int i = 0; i < t.seats.length; i++) {
                    if (t.seats[i] != null && t.seats[i] != p && t.seats[i].state == 0) {
                        to.addElement(t.seats[i]);
                    }
                }
                if (to.size() > 0) {
                    a[3] = "" + ((Player) to.elementAt(s.random.nextInt(to.size()))).seat;
                    toTable(t, null, line(a));
                }
            } else {
                toTable(t, p, line(a));
            }
        }
    }

    /** The game is decided when someone finished first, or when one or none is still playing (that one wins). */
    void checkEnd(Table t) {
        int playing = 0;
        Player winner = null;
        for (int i = 0; i < t.seats.length; i++) {
            Player p = t.seats[i];
            if (p != null && p.state == 0) {
                playing++;
            } else if (p != null && p.state == 1) {
                winner = p;
            }
        }
        if (winner == null && playing == 1) {
            for (int i = 0; i < t.seats.length; i++) {
                if (t.seats[i] != null && t.seats[i].state == 0) {
                    winner = t.seats[i];
                    winner.state = 1;
                }
            }
        }
        if (winner != null || playing == 0) {
            end(t, winner);
        }
    }

    /**
     * Scores, PLY 7 to the players, and the table again as it stands (PLY 5 cleared theirs). A
     * board game first shows its end animation (PLY 6|0) and gets PLY 7 about 2 s later.
     */
    void end(Table t, Player winner) {
        boolean board = t.game != null;
        t.playing = false;
        t.game = null;
        Vector order = new Vector();
        for (int i = 0; i < t.seats.length; i++) {
            Player p = t.seats[i];
            if (p == null) {
                continue;
            }
            int k = 0;
            while (k < order.size() && rankKey((Player) order.elementAt(k)) >= rankKey(p)) {
                k++;
            }
            order.insertElementAt(p, k);
        }
        StringBuffer text = new StringBuffer("本局结束");
        StringBuffer lines = new StringBuffer();
        for (int k = 0; k < order.size(); k++) {
            Player p = (Player) order.elementAt(k);
            int[] st = p.acct.stat(code);
            String result;
            int delta;
            if (p == winner) {
                st[0]++;
                delta = 10 * (order.size() - 1);
                result = "胜";
            } else if (winner != null) {
                st[1]++;
                delta = -Math.min(5, st[3]);
                result = "负";
            } else {
                st[2]++;
                delta = 0;
                result = "平";
            }
            st[3] += delta;
            text.append('\n').append("第").append(k + 1).append("名 ").append(p.acct.nick);
            if (race()) {
                text.append(' ').append(p.progress).append('%');
            }
            text.append(' ').append(result).append(" 积分").append(delta >= 0 ? "+" : "").append(delta);
            lines.append(p.acct.uid).append('\n').append(p.choice).append('\n').append(p.progress).append('\n');
        }
        if (t.note != null) {
            text.append('\n').append(t.note);
        }
        text.append('\n').append("用时").append((System.currentTimeMillis() - t.started) / 1000).append("秒");
        // the digger reads id/speed/score lines up to a blank line, then the text
        String result = code.equals("10308") ? lines.toString() + "\n" + text : text.toString();
        if (board) {
            toTable(t, null, s.w[12] + " 6" + GameServer.FS + "0");
            t.later = s.w[12] + " 7" + GameServer.FS + result;
            t.laterDue = System.currentTimeMillis() + 2000;
        } else {
            toTable(t, null, s.w[12] + " 7" + GameServer.FS + result);
        }
        for (int i = 0; i < t.seats.length; i++) {
            if (t.seats[i] != null) {
                t.seats[i].ready = false;
                if (t.seats[i].robot != null) {
                    t.robotDue = System.currentTimeMillis() + 2000;
                }
            }
        }
        toRoom(tableLine(t));
        for (int i = 0; i < tables.length; i++) {
            if (tables[i] != t && tables[i].seated() > 0) {
                toTable(t, null, tableLine(tables[i]));
            }
        }
    }

    static int rankKey(Player p) {
        return (p.state == 1 ? 2000 : p.state == 0 ? 1000 : 0) + p.progress;
    }

    static int parse(String v) {
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // ------------------------------------------------------------ chat

    /** A player at a table chats with the table, everyone else with the room. */
    ChatLog scope(GameServer.Conn c) {
        Player p = playerOf(c);
        return p == null ? chat : tableOf(p).chat;
    }

    /** L8 1 with the lines of c's place it has not had yet (the last ten on coming in), or null. */
    String newLines(GameServer.Conn c) {
        ChatLog log = scope(c);
        if (c.chatLog != log) {
            c.chatLog = log;
            c.chatSeen = Math.max(log.first, log.end() - 10);
        }
        c.chatSeen = Math.max(c.chatSeen, log.first);
        if (c.chatSeen >= log.end()) {
            return null;
        }
        StringBuffer sb = new StringBuffer(s.w[8] + " 1");
        for (int i = c.chatSeen; i < log.end(); i++) {
            sb.append(GameServer.FS).append(log.lines.elementAt(i - log.first));
        }
        c.chatSeen = log.end();
        return sb.toString();
    }

    /**
     * L8 1 poll: the new lines. L8 2: who is here, as id|name|avatar. L8 3|to|kind|content (to 0 =
     * everyone here, kind 0 = phrase number, else text with /NN faces): the line goes to everyone
     * here, the sender too, as uid|name|to|kind|content|time; to one player only if to is a uid.
     */
    void chatCommand(GameServer.Conn c, String[] a) {
        ChatLog log = scope(c);
        if (a[1].equals("1")) {
            String l = newLines(c);
            if (l != null) {
                s.send(c, l);
            }
        } else if (a[1].equals("2")) {
            StringBuffer sb = new StringBuffer(s.w[8] + " 2");
            for (int i = 0; i < members.size(); i++) {
                GameServer.Conn m = (GameServer.Conn) members.elementAt(i);
                if (m.acct != null && scope(m) == log) {
                    sb.append(GameServer.FS).append(m.acct.uid).append(GameServer.FS).append(m.acct.nick)
                        .append(GameServer.FS).append(m.acct.avatar);
                }
            }
            s.send(c, sb.toString());
        } else if (a[1].equals("3") && a.length > 4 && a[4].length() > 0 && (!a[3].equals("0") || parse(a[4]) > 0)) {
            GameServer.Conn to = null;
            if (!a[2].equals("0")) {
                for (int i = 0; i < members.size(); i++) {
                    GameServer.Conn m = (GameServer.Conn) members.elementAt(i);
                    if (m.acct != null && a[2].equals("" + m.acct.uid) && scope(m) == log) {
                        to = m;
                    }
                }
                if (to == null) {
                    s.send(c, s.w[8] + " 3" + GameServer.FS + "1" + GameServer.FS + "对方已经不在这里了");
                    return;
                }
            }
            String time = Lobby.now("HH:mm");
            String rec = GameServer.ln("" + c.acct.uid, new Object[] {c.acct.nick + (to == null ? "" : "对" + to.acct.nick)
                + "说(" + time + "):", a[2], a[3].equals("0") ? "0" : "1", a[4], time});
            if (to != null) {
                s.send(to, s.w[8] + " 1" + GameServer.FS + rec);
                s.send(c, s.w[8] + " 1" + GameServer.FS + rec);
                return;
            }
            log.add(rec);
            for (int i = 0; i < members.size(); i++) {
                GameServer.Conn m = (GameServer.Conn) members.elementAt(i);
                String l = m.acct != null && scope(m) == log ? newLines(m) : null;
                if (l != null) {
                    s.send(m, l);
                }
            }
        } else {
            s.log("  (not handled)");
        }
    }

    // ------------------------------------------------------------ lists, time

    /** L9 10: the other players at my table (or the room's first ones) as name|id|suffix. */
    static String players(GameServer s, GameServer.Conn c) {
        StringBuffer sb = new StringBuffer(s.w[9] + " 10");
        Room r = c.room;
        Player me = r == null ? null : r.playerOf(c);
        Table t = me == null ? null : r.tableOf(me);
        int n = 0;
        for (int i = 0; t != null && i < t.seats.length && n < 4; i++) {
            if (t.seats[i] != null && t.seats[i] != me) {
                sb.append(GameServer.FS).append(t.seats[i].acct.nick).append(GameServer.FS).append(t.seats[i].acct.uid)
                    .append(GameServer.FS).append("(").append(i + 1).append("号座)");
                n++;
            }
        }
        if (n == 0 && c.acct != null) {
            sb.append(GameServer.FS).append(c.acct.nick).append(GameServer.FS).append(c.acct.uid).append(GameServer.FS).append("(自己)");
        }
        return sb.toString();
    }

    /** Robots: one sits down next to a lone client, gets ready, plays, and leaves with it. */
    void tick(long now) {
        for (int i = 0; i < tables.length; i++) {
            Table t = tables[i];
            if (t.laterDue != 0 && now >= t.laterDue) {
                t.laterDue = 0;
                toTable(t, null, t.later);
            }
            if (t.game != null) {
                t.game.tick(now);
                continue;
            }
            if (t.playing) {
                for (int k = 0; k < t.seats.length && t.playing; k++) {
                    if (t.seats[k] != null && t.seats[k].robot != null) {
                        t.seats[k].robot.tick(now);
                    }
                }
                continue;
            }
            if (t.robotDue == 0 || now < t.robotDue) {
                continue;
            }
            t.robotDue = 0;
            if (!s.robots || t.count(false) == 0) {
                continue;
            }
            Player r = null;
            int free = -1;
            for (int k = t.seats.length - 1; k >= 0; k--) {
                if (t.seats[k] == null) {
                    free = k;
                } else if (t.seats[k].robot != null) {
                    r = t.seats[k];
                }
            }
            if (r == null && t.seated() == 1 && free >= 0) {
                r = new Player();
                if (t.robotAcct == null) {
                    t.robotAcct = s.lobby.robotAccount();
                }
                r.acct = t.robotAcct;
                r.robot = new Robot();
                sit(t, r, free);
                t.robotDue = now + 1500;
            } else if (r != null && !r.ready) {
                r.ready = true;
                toRoom(seatLine(3, t, r));
                tryStart(t);
            }
        }
    }
}
