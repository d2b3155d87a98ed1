/*
 * Stand-in for the game server, written from what the client sends and reads: the lobby part
 * (accounts, login, registration, profile, friends, notes, news, coins, game list). Every reply
 * is built from the state kept here and the request.
 */
package server;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds all lobby state in memory: accounts sit in a Hashtable keyed by Integer uid, starting with
 * a fixed demo account, and new ones are numbered from 10001. Each Account carries its profile,
 * per-game stats, friends, pending friend requests, unread notes and a buffer of lines queued for
 * its next reply. Lobby.handle dispatches on the request's first token by comparing it with
 * entries of the server's word table s.w, and ignores everything except login and registration
 * until the connection has an account. Replies are built as FS-separated strings and passed to
 * s.send, while friend requests and their answers are appended to the other account's pending
 * buffer instead. gameList walks s.rooms in the same row-and-zone order that makeRooms filled it,
 * so the two must stay in step.
 */
class Account {
    int uid;
    String nick;
    String pwd;
    String sex = "0";           // "1" = male
    String birthday = "20000101";
    String city = "";
    String sign = "";
    int avatar = 1;
    int coins = 100;
    boolean robot;
    long onlineMs;
    long loginAt;
    long lastActive;            // last request (socket-mode lobby connections close after each batch)
    Vector friends = new Vector();      // Integer uid
    Vector requests = new Vector();     // Integer uid of players asking to be friends
    Vector notes = new Vector();        // String[] {fromUid, fromNick, text, time}, not fetched yet
    StringBuffer pending = new StringBuffer(); // lines for the account's next reply
    Hashtable stats = new Hashtable();  // String code -> int[] {win, loss, draw, score}
    String petName = "小白";            // the pet page's pet
    int petHunger = 40;                 // at petFedAt
    long petFedAt = System.currentTimeMillis();
    int petClean = 70;
    int petExp;

    void login() {
        if (loginAt == 0) {
            loginAt = System.currentTimeMillis();
        }
    }

    void logout() {
        if (loginAt != 0) {
            onlineMs += System.currentTimeMillis() - loginAt;
            loginAt = 0;
        }
    }

    int onlineSecs() {
        return (int) ((onlineMs + (loginAt == 0 ? 0 : System.currentTimeMillis() - loginAt)) / 1000);
    }

    int[] stat(String code) {
        int[] s = (int[]) stats.get(code);
        if (s == null) {
            s = new int[4];
            stats.put(code, s);
        }
        return s;
    }

    int totalScore() {
        int n = 0;
        java.util.Enumeration e = stats.elements();
        while (e.hasMoreElements()) {
            n += ((int[]) e.nextElement())[3];
        }
        return n;
    }

    int rank() {
        return 1 + totalScore() / 100;
    }
}

class Lobby {
    /** Rows in the client's fixed icon order: code, name, seats per table. */
    static final String[][] GAMES = {
        {"10001", "中国象棋", "2"}, {"10002", "五子棋", "2"}, {"10003", "围棋", "2"}, {"10004", "黑白棋", "2"},
        {"10005", "梭哈", "4"}, {"10006", "斗地主", "3"}, {"10007", "拱猪", "4"}, {"10008", "三打一", "4"},
        {"10009", "锄大地", "4"}, {"10010", "21点", "4"}, {"10011", "炸金花", "4"}, {"10012", "中国麻将", "4"},
        {"10301", "俄罗斯方块", "2"}, {"10302", "泡泡龙", "2"}, {"10303", "连连看", "4"}, {"10304", "动物园", "4"},
        {"10308", "钻地小子", "4"}, {"10309", "钻石迷情", "4"}, {"18000", "聊天室", "0"}
    };
    static final String[][] ZONES = {{"一区", "新手房"}, {"二区", "道具房"}};
    static final int PAGE = 5;

    GameServer s;
    Hashtable accounts = new Hashtable();   // Integer uid -> Account
    Hashtable guests = new Hashtable();     // device -> guest Account
    Hashtable lastLogin = new Hashtable();  // device -> Account last logged in from it
    Vector news = new Vector();             // String[] {id, title, text}
    int nextUid = 10001;
    long started = System.currentTimeMillis();

    Lobby(GameServer s) {
        this.s = s;
        news.addElement(new String[] {"1", "欢迎", "欢迎来到游戏大厅。本服务器是本地测试用的替身，帐号和好友只保存在内存里。"});
        news.addElement(new String[] {"2", "在线", null});
        // one ready account besides the guests, to switch user to: PK号 10000, 密码 888888
        Account demo = new Account();
        demo.uid = 10000;
        demo.nick = "演示";
        demo.pwd = "888888";
        demo.sex = "1";
        demo.city = "北京";
        demo.sign = "我是演示帐号";
        demo.avatar = 3;
        accounts.put(new Integer(demo.uid), demo);
    }

    int roomCount() {
        return (GAMES.length - 1) * ZONES.length + 1;
    }

    /** One Room per game row and zone (one for the chat room), numbered from firstPort. */
    void makeRooms(int firstPort) {
        int k = 0;
        for (int row = 0; row < GAMES.length; row++) {
            int zones = GAMES[row][0].equals("18000") ? 1 : ZONES.length;
            for (int z = 0; z < zones; z++) {
                s.rooms.addElement(new Room(s, row, z, firstPort + k++));
            }
        }
    }

    /** An account for a robot player; nobody can log in with it. */
    Account robotAccount() {
        Account a = newAccount("机器人", "");
        a.nick = "机器人" + a.uid;
        a.robot = true;
        a.avatar = 1 + s.random.nextInt(10);
        a.sex = "" + s.random.nextInt(2);
        return a;
    }

    static String now(String fmt) {
        return new SimpleDateFormat(fmt).format(new Date());
    }

    Account account(String uid) {
        try {
            return (Account) accounts.get(new Integer(Integer.parseInt(uid.trim())));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    Account newAccount(String nick, String pwd) {
        Account a = new Account();
        a.uid = nextUid++;
        a.nick = nick;
        a.pwd = pwd;
        accounts.put(new Integer(a.uid), a);
        return a;
    }

    boolean online(Account a) {
        return !a.robot && (s.findConn(a) != null || System.currentTimeMillis() - a.lastActive < 60000);
    }

    String ping(String uid) {
        synchronized (s) {
            Account a = uid == null ? null : account(uid);
            s.log("ping PK=" + uid + (a == null ? " (unknown)" : ""));
            return a == null ? "NO" : "OK";
        }
    }

    void handle(GameServer.Conn c, String[] a) {
        String t = a[0];
        String[] w = s.w;
        if (t.equals(w[4])) {
            login(c, a);
        } else if (t.equals(w[5])) {
            register(c, a);
        } else if (c.acct == null) {
            s.log("  (not logged in: ignored)");
        } else if (t.equals(w[6]) && a[1].equals("2")) {
            saveProfile(c, a);
        } else if (t.equals(w[9])) {
            if (a[1].equals("1") && a.length > 2) {
                Account p = account(a[2]);
                if (p != null) {
                    s.send(c, profile(p, a.length > 3 ? a[3] : "0"));
                }
            } else if (a[1].equals("2")) {
                s.send(c, friendList(c.acct));
            } else if (a[1].equals("10")) {
                s.send(c, Room.players(s, c));
            } else if (a[1].equals("11")) {
                s.send(c, w[9] + " 11" + GameServer.FS + "1" + GameServer.FS + c.acct.uid + GameServer.FS + c.acct.coins);
            }
        } else if (t.equals(w[11]) && a[1].equals("1")) {
            s.send(c, w[11] + " 1" + GameServer.FS + newsText(a.length > 2 ? a[2] : ""));
        } else if (t.equals(w[8])) {
            notes(c, a);
        } else if (t.equals(w[14])) {
            social(c, a);
        } else {
            s.log("  (not handled)");
        }
    }

    // ------------------------------------------------------------ login, registration, profile

    /** L4 uid|pwd: L4 1|uid|nick|pwd and the game list, or L4 2|reason. */
    void login(GameServer.Conn c, String[] a) {
        Account acct = account(a[1]);
        String pwd = a.length > 2 ? a[2] : "";
        if (acct == null || acct.robot || !acct.pwd.equals(pwd)) {
            c.acct = null;
            lastLogin.remove(c.device);
            s.send(c, s.w[4] + " 2" + GameServer.FS + (acct == null || acct.robot ? "PK号" + a[1] + "不存在" : "密码错误，请重新输入"));
            return;
        }
        loggedIn(c, acct);
        s.send(c, GameServer.ln(s.w[4] + " 1", new Object[] {"" + acct.uid, acct.nick, acct.pwd}));
        s.send(c, gameList());
    }

    void loggedIn(GameServer.Conn c, Account acct) {
        if (c.acct != null && c.acct != acct && c.room != null) {
            c.room.leave(c);
        }
        c.acct = acct;
        acct.login();
        if (c.device.length() > 0) {
            lastLogin.put(c.device, acct);
        }
    }

    /** L5 nick|pwd|sex|birthday||referrer|avatar|city|: L5 1|uid|nick|pwd + game list + profile. */
    void register(GameServer.Conn c, String[] a) {
        String nick = a[1].trim();
        String pwd = a.length > 2 ? a[2] : "";
        boolean guest = nick.equals("游客");
        if (nick.length() == 0 || nick.length() > 5 || pwd.length() < 6) {
            s.send(c, s.w[5] + " 0" + GameServer.FS + (nick.length() == 0 ? "昵称不能为空" : nick.length() > 5 ? "昵称不能超过五个字符" : "密码至少6位"));
            return;
        }
        // a guest registration from the same device gets the same account back
        Account acct = guest ? (Account) guests.get(c.device) : null;
        if (guest && acct != null && c.guest == acct) {
            // the client re-sends it on the version check's answer: it is done already
            s.log("  (guest already registered on this connection)");
            return;
        }
        if (guest && s.w[1].equals(c.prev)) {
            versionCheck(c);
        }
        if (acct == null) {
            acct = newAccount(nick, pwd);
            if (guest) {
                acct.nick = nick + acct.uid;
                guests.put(c.device, acct);
            }
            String sex = a.length > 3 ? a[3] : "";
            acct.sex = sex.equals("1") || sex.equals("男") ? "1" : "0";
            if (a.length > 4 && a[4].length() == 8) {
                acct.birthday = a[4];
            }
            if (a.length > 7 && a[7].length() > 0) {
                acct.avatar = Math.max(1, Math.min(10, Integer.parseInt(a[7])));
            }
            if (a.length > 8) {
                acct.city = a[8];
            }
            Account ref = a.length > 6 ? account(a[6]) : null;
            if (ref != null) {
                ref.coins += 100;
            }
        }
        loggedIn(c, acct);
        c.guest = guest ? acct : null;
        s.send(c, GameServer.ln(s.w[5] + " 1", new Object[] {"" + acct.uid, acct.nick, acct.pwd}));
        s.send(c, gameList());
        s.send(c, profile(acct, "0"));
        // the friend list too, as a login sends for it (L9 2): the friends screen and the add
        // check (isAlreadyFriend) read it
        s.send(c, friendList(acct));
    }

    /**
     * Answer to the version check (L1): L1 7|4 cache versions (the client needs it before L1 4/6,
     * and it marks the client logged in), L1 4|(title|id)* the marquee news, L1 6|tip* lobby tips.
     */
    void versionCheck(GameServer.Conn c) {
        s.send(c, GameServer.ln(s.w[1] + " 7", new Object[] {"1", "1", "1", "1"}));
        StringBuffer sb = new StringBuffer(s.w[1] + " 4");
        for (int i = 0; i < news.size(); i++) {
            String[] n = (String[]) news.elementAt(i);
            sb.append(GameServer.FS).append(n[1]).append(GameServer.FS).append(n[0]);
        }
        s.send(c, sb.toString());
        s.send(c, GameServer.ln(s.w[1] + " 6", TIPS));
    }

    static final String[] TIPS = {"左右键选择栏目，确定键进入。", "左软键打开个人菜单：资料、签名、头像、切换用户。", "按*键查看底部滚动的公告。"};

    /**
     * L9 1 with 16 fields (code "0") or the 20-field stats card for a game code:
     * 16: id nick avatar sex city sign rank level wins online score coins birthday 0
     * 20: id nick avatar sex city sign rank level online coins gameLevel score code win loss draw birthday 0
     */
    String profile(Account p, String code) {
        String level = p.rank() + "级";
        if (code.equals("0") || code.length() == 0) {
            int wins = 0;
            java.util.Enumeration e = p.stats.elements();
            while (e.hasMoreElements()) {
                wins += ((int[]) e.nextElement())[0];
            }
            return GameServer.ln(s.w[9] + " 1", new Object[] {"" + p.uid, p.nick, "" + p.avatar, p.sex, p.city, p.sign,
                "" + p.rank(), level, "" + wins, "" + p.onlineSecs(), "" + p.totalScore(), "" + p.coins, p.birthday, "0"});
        }
        int[] st = p.stat(code);
        return GameServer.ln(s.w[9] + " 1", new Object[] {"" + p.uid, p.nick, "" + p.avatar, p.sex, p.city, p.sign,
            "" + p.rank(), level, "" + p.onlineSecs(), "" + p.coins, "" + (1 + st[3] / 50), "" + st[3], code,
            "" + st[0], "" + st[1], "" + st[2], p.birthday, "0"});
    }

    /**
     * L6 2|uid|nick|pwd|newPwd|sex||||avatar|city|sign: empty fields stay unchanged; a request with
     * only the signature field sets it (even to empty). L6 3 on success, L6 4|reason otherwise.
     */
    void saveProfile(GameServer.Conn c, String[] a) {
        Account p = c.acct;
        String[] f = new String[13];
        for (int i = 0; i < f.length; i++) {
            f[i] = i < a.length ? a[i] : "";
        }
        if (!f[4].equals(p.pwd)) {
            s.send(c, s.w[6] + " 4" + GameServer.FS + "密码错误，资料未保存");
            return;
        }
        if (f[5].length() > 0 && f[5].length() < 6) {
            s.send(c, s.w[6] + " 4" + GameServer.FS + "新密码至少6位");
            return;
        }
        boolean signOnly = (f[3] + f[5] + f[6] + f[10] + f[11]).length() == 0;
        if (f[3].length() > 0) {
            p.nick = f[3];
        }
        if (f[5].length() > 0) {
            p.pwd = f[5];
        }
        if (f[6].length() > 0) {
            p.sex = f[6].equals("1") ? "1" : "0";
        }
        if (f[10].length() > 0) {
            p.avatar = Math.max(1, Math.min(10, Integer.parseInt(f[10])));
        }
        if (f[11].length() > 0) {
            p.city = f[11];
        }
        if (signOnly || f[12].length() > 0) {
            p.sign = f[12];
        }
        s.send(c, s.w[6] + " 3");
    }

    /** L2 4|count|rows: code|name|level|seats|cells|(zone|title|key|ip|port|unit|players|capacity)*. */
    String gameList() {
        StringBuffer sb = new StringBuffer(s.w[2] + " 4" + GameServer.FS + GAMES.length);
        int k = 0;
        for (int row = 0; row < GAMES.length; row++) {
            String code = GAMES[row][0];
            boolean fixed = code.startsWith("103") || code.equals("18000");
            int zones = code.equals("18000") ? 1 : ZONES.length;
            sb.append(GameServer.FS).append(code).append(GameServer.FS).append(GAMES[row][1]).append(GameServer.FS)
                .append(fixed ? 0 : 36 + row).append(GameServer.FS).append(GAMES[row][2]).append(GameServer.FS).append(zones);
            for (int z = 0; z < zones; z++) {
                Room r = (Room) s.rooms.elementAt(k++);
                sb.append(GameServer.FS).append(r.zone).append(GameServer.FS).append(r.title).append(GameServer.FS).append("0")
                    .append(GameServer.FS).append("127.0.0.1").append(GameServer.FS).append(r.port).append(GameServer.FS).append("人")
                    .append(GameServer.FS).append(r.members.size()).append(GameServer.FS).append(100);
            }
        }
        return sb.toString();
    }

    String newsText(String id) {
        for (int i = 0; i < news.size(); i++) {
            String[] n = (String[]) news.elementAt(i);
            if (n[0].equals(id)) {
                if (n[2] != null) {
                    return n[2];
                }
                int online = 0;
                for (int j = 0; j < s.conns.size(); j++) {
                    if (((GameServer.Conn) s.conns.elementAt(j)).acct != null) {
                        online++;
                    }
                }
                return "现在" + now("HH:mm") + "，在线连接 " + online + " 个，注册帐号 " + accounts.size()
                    + " 个，服务器已运行 " + (System.currentTimeMillis() - started) / 60000 + " 分钟。";
            }
        }
        StringBuffer sb = new StringBuffer("没有编号为" + id + "的公告。现有公告：");
        for (int i = 0; i < news.size(); i++) {
            String[] n = (String[]) news.elementAt(i);
            sb.append(' ').append(n[0]).append('.').append(n[1]);
        }
        return sb.toString();
    }

    // ------------------------------------------------------------ friends and notes

    /** L9 2|(id|avatar|name|online)*. */
    String friendList(Account p) {
        StringBuffer sb = new StringBuffer(s.w[9] + " 2");
        for (int i = 0; i < p.friends.size(); i++) {
            Account f = (Account) accounts.get(p.friends.elementAt(i));
            sb.append(GameServer.FS).append(f.uid).append(GameServer.FS).append(f.avatar).append(GameServer.FS).append(f.nick)
                .append(GameServer.FS).append(online(f) ? "1" : "0");
        }
        return sb.toString();
    }

    /** L8 7|uid|toId||text: a note kept for the receiver (L8 7|1, or L8 7|0). L8 8|uid|0: my notes. */
    void notes(GameServer.Conn c, String[] a) {
        String[] w = s.w;
        if (a[1].equals("7")) {
            Account to = a.length > 3 ? account(a[3]) : null;
            String text = a.length > 5 ? a[5] : "";
            if (to == null || to.robot || text.length() == 0) {
                s.send(c, w[8] + " 7" + GameServer.FS + "0");
                return;
            }
            to.notes.addElement(new String[] {"" + c.acct.uid, c.acct.nick, text, now("yyyy-MM-dd HH:mm")});
            s.send(c, w[8] + " 7" + GameServer.FS + "1");
        } else if (a[1].equals("8")) {
            // (no|name|fromId|type|0|text|time|0)*: flag 0 = a new note, which the client keeps
            StringBuffer sb = new StringBuffer(w[8] + " 8");
            for (int i = 0; i < c.acct.notes.size(); i++) {
                String[] n = (String[]) c.acct.notes.elementAt(i);
                sb.append(GameServer.FS).append(i + 1).append(GameServer.FS).append(n[1]).append(GameServer.FS).append(n[0])
                    .append(GameServer.FS).append(0).append(GameServer.FS).append(0).append(GameServer.FS).append(n[2])
                    .append(GameServer.FS).append(n[3]).append(GameServer.FS).append(0);
            }
            c.acct.notes.removeAllElements();
            s.send(c, sb.toString());
        } else {
            s.log("  (not handled)");
        }
    }

    /** OPR 1 add, 2 delete, 7 search, 8 answer a friend request, 12 coins after a purchase. */
    void social(GameServer.Conn c, String[] a) {
        Account me = c.acct;
        String sub = a[1];
        if (sub.equals("1")) {
            Account to = a.length > 3 ? account(a[3]) : null;
            String no = to == null ? "PK号" + (a.length > 3 ? a[3] : "") + "不存在" : to == me ? "不能加自己为好友"
                : to.robot ? "机器人不能加为好友" : me.friends.contains(new Integer(to.uid)) ? "对方已经是你的好友了" : null;
            if (no != null) {
                s.send(c, s.w[14] + " 1" + GameServer.FS + "0" + GameServer.FS + no);
                return;
            }
            if (!to.requests.contains(new Integer(me.uid))) {
                to.requests.addElement(new Integer(me.uid));
                // the request reaches the other player with its next reply, now or at its next login
                to.pending.append(s.w[14] + " 8" + GameServer.FS + me.uid + GameServer.FS + "0" + GameServer.FS + me.nick + GameServer.CR);
            }
            s.send(c, s.w[14] + " 1" + GameServer.FS + "1");
        } else if (sub.equals("2")) {
            Account f = a.length > 3 ? account(a[3]) : null;
            if (f == null || !me.friends.contains(new Integer(f.uid))) {
                s.send(c, s.w[14] + " 2" + GameServer.FS + "0" + GameServer.FS + "该玩家不是你的好友");
                return;
            }
            me.friends.removeElement(new Integer(f.uid));
            f.friends.removeElement(new Integer(me.uid));
            s.send(c, s.w[14] + " 2" + GameServer.FS + "1");
        } else if (sub.equals("7")) {
            s.send(c, search(me, a));
        } else if (sub.equals("8") && a.length > 3) {
            Account from = account(a[3]);
            if (from == null || !me.requests.contains(new Integer(from.uid))) {
                s.log("  (no such request)");
                return;
            }
            me.requests.removeElement(new Integer(from.uid));
            boolean yes = a[2].equals("1");
            if (yes) {
                if (!me.friends.contains(new Integer(from.uid))) {
                    me.friends.addElement(new Integer(from.uid));
                }
                if (!from.friends.contains(new Integer(me.uid))) {
                    from.friends.addElement(new Integer(me.uid));
                }
            }
            from.pending.append(s.w[14] + " 9" + GameServer.FS + me.nick + "(" + me.uid + ")" + (yes ? "同意" : "拒绝") + "了你的好友请求"
                + GameServer.CR);
            if (yes) {
                from.pending.append(friendList(from)).append(GameServer.CR);
            }
        } else if (sub.equals("12")) {
            if (a.length > 3 && a[2].equals("" + me.uid) && a[3].equals(me.pwd)) {
                me.coins += 2000;
            }
        } else {
            s.log("  (not handled)");
        }
    }

    /**
     * OPR 7|name|id|sex|minAge|maxAge|city|online|page: OPR 7|pages|page|(id|name|avatar|online)*,
     * PAGE a page, or OPR 7 alone when nobody matches. Empty fields match anything.
     */
    String search(Account me, String[] a) {
        String[] f = new String[9];     // f[1..8] = the fields after the sub-command
        for (int i = 0; i < f.length; i++) {
            f[i] = i + 1 < a.length ? a[i + 1].trim() : "";
        }
        int year = Integer.parseInt(now("yyyy"));
        Vector hits = new Vector();
        java.util.Enumeration e = accounts.elements();
        while (e.hasMoreElements()) {
            Account p = (Account) e.nextElement();
            int age = year - Integer.parseInt(p.birthday.substring(0, 4));
            if (p.robot || p == me || (f[2].length() > 0 && !f[2].equals("" + p.uid))
                    || (f[1].length() > 0 && p.nick.indexOf(f[1]) < 0) || (f[3].length() > 0 && !f[3].equals(p.sex))
                    || (f[4].length() > 0 && age < Room.parse(f[4])) || (f[5].length() > 0 && age > Room.parse(f[5]))
                    || (f[6].length() > 0 && p.city.indexOf(f[6]) < 0)
                    || (f[7].length() > 0 && f[7].equals("1") != online(p))) {
                continue;
            }
            int k = 0;
            while (k < hits.size() && ((Account) hits.elementAt(k)).uid < p.uid) {
                k++;
            }
            hits.insertElementAt(p, k);
        }
        if (hits.size() == 0) {
            return s.w[14] + " 7";
        }
        int pages = (hits.size() + PAGE - 1) / PAGE;
        int page = Math.max(0, Math.min(pages - 1, Room.parse(f[8])));
        StringBuffer sb = new StringBuffer(s.w[14] + " 7" + GameServer.FS + pages + GameServer.FS + page);
        for (int i = page * PAGE; i < hits.size() && i < (page + 1) * PAGE; i++) {
            Account p = (Account) hits.elementAt(i);
            sb.append(GameServer.FS).append(p.uid).append(GameServer.FS).append(p.nick).append(GameServer.FS).append(p.avatar)
                .append(GameServer.FS).append(online(p) ? 1 : 0);
        }
        return sb.toString();
    }
}
