/*
 * Stand-in for the game server, written from what the client sends and reads (PollingTransport,
 * NetworkConnection, NetworkHelper and the GameCanvas command handlers). It is no rebuild of a real
 * server: it keeps accounts, sessions, friends and tables in memory and answers only what the
 * client's jobs need, building every reply from its state and the request.
 *
 * Network (127.0.0.1 only):
 *  - HTTP gateway (--port, default 18080; --http-port N adds more ports, e.g. 9339 for direct mode):
 *    POST .../MGSProxy.dll polling protocol, GET .../mobile.asp?PK= ping, GET .../lgsip address,
 *    POST .../wml2xmb/servlet/Testsevlet pages, GET /admin?kick=uid or ?timeout=uid.
 *  - socket lobby (--socket-port, default 10000; -1 = off): one reply frame per request frame, none
 *    for the login-packet frame. Each room listens on socket-port+1+k (the game list says so).
 *  - socket pages (--page-port, default -1 = off; the client's socket mode uses 8421): requests
 *    and pages as 4-byte length + bytes, on one kept connection.
 *  - --robot: robot players (Robot.java, Board.java) keep a lone client company at a table;
 *    --robot-secs N: about how long a robot takes for a race game.
 * Command words come from the resource /pub, as the client reads them.
 */
package server;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public class GameServer {
    static final char FS = '\u001c';
    static final char CR = '\r';

    /** One endpoint: an HTTP session (SID) or one TCP socket. */
    static class Conn {
        int sid;                // HTTP session id, 0 for sockets
        Socket socket;          // null for HTTP sessions
        Room portRoom;          // room whose port the socket came in on
        Room target;            // room chosen by GAM (HTTP) or by the port (socket)
        Room room;              // room logged into
        Account acct;
        String device = "";
        int fontHeight = 12;    // from the login packet; the board screen's points depend on it
        StringBuffer out = new StringBuffer();
        long lastSeen = System.currentTimeMillis();
        int lastSeq = -1;
        byte[] lastReply;
        String closing;         // "L10"/"L13": send this and end
        int chatSeen;           // chat log cursor in the room
        ChatLog chatLog;        // the log chatSeen counts in
        String prev = "";       // tag of the line handled before this one
        Account guest;          // guest account registered on this connection

        String name() {
            return (socket == null ? "s" + sid : "k" + sid) + (acct == null ? "" : "/" + acct.uid);
        }
    }

    // options
    int httpPort = 18080;
    Vector extraHttpPorts = new Vector();
    int socketPort = 10000;
    int pagePort = -1;
    boolean robots;
    int robotSecs = 120;
    int sessionTimeout = 120;
    boolean quiet;

    String[] w;                 // command words L0..L14 from /pub
    String[] qp;                // board words from /qpa (null if missing)
    final Random random = new Random();
    Lobby lobby;
    Vector rooms = new Vector();
    Hashtable sessions = new Hashtable();   // Integer sid -> Conn
    Hashtable deadSessions = new Hashtable(); // Integer sid -> word sent to a late request
    Vector conns = new Vector();            // every live Conn (sessions and sockets)
    int nextId = 1;
    Vector listeners = new Vector();
    Vector accepted = new Vector();         // every open accepted socket (HTTP keeps them open)
    volatile boolean running;

    public GameServer(String[] args) throws IOException {
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (a.equals("--port")) {
                httpPort = Integer.parseInt(args[++i]);
            } else if (a.equals("--http-port")) {
                extraHttpPorts.addElement(new Integer(args[++i]));
            } else if (a.equals("--socket-port")) {
                socketPort = Integer.parseInt(args[++i]);
            } else if (a.equals("--page-port")) {
                pagePort = Integer.parseInt(args[++i]);
            } else if (a.equals("--robot")) {
                robots = true;
            } else if (a.equals("--robot-secs")) {
                robotSecs = Integer.parseInt(args[++i]);
            } else if (a.equals("--session-timeout")) {
                sessionTimeout = Integer.parseInt(args[++i]);
            } else if (a.equals("-q")) {
                quiet = true;
            } else {
                throw new IllegalArgumentException("unknown option " + a
                        + " (--port N, --http-port N, --socket-port N|-1, --page-port N|-1, --robot, --robot-secs N, --session-timeout N, -q)");
            }
        }
        w = readWords("/pub", true);
        qp = readWords("/qpa", false);
        lobby = new Lobby(this);
    }

    /** The 3-letter words are read like the client does: one UTF string cut in 3-char slots. */
    static String[] readWords(String res, boolean pub) throws IOException {
        InputStream in = GameServer.class.getResourceAsStream(res);
        if (in == null) {
            if (pub) {
                throw new IOException("resource " + res + " not on the class path");
            }
            return null;
        }
        String s = new DataInputStream(in).readUTF();
        in.close();
        String[] words = new String[s.length() / 3 + (pub ? 1 : 0)];
        for (int i = 0; i < words.length; i++) {
            words[i] = pub && i == 14 ? "OPR" : s.substring(3 * i, 3 * i + 3);
        }
        return words;
    }

    public static void main(String[] args) throws IOException {
        GameServer s = new GameServer(args);
        s.start();
        System.out.println("game server stand-in: http " + s.getHttpPort() + ", socket " + s.getSocketPort()
                + (s.pagePort >= 0 ? ", pages " + s.pagePort : "") + (s.robots ? ", robots on" : ""));
        while (s.running) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public void start() throws IOException {
        running = true;
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        ServerSocket http = new ServerSocket(httpPort, 50, lo);
        httpPort = http.getLocalPort();
        listen(http, 0, null);
        for (int i = 0; i < extraHttpPorts.size(); i++) {
            listen(new ServerSocket(((Integer) extraHttpPorts.elementAt(i)).intValue(), 50, lo), 0, null);
        }
        // Room ports are socket-port+1+k; they must stay below 32768 (the client reads a short).
        int count = lobby.roomCount();
        if (socketPort < 0) {
            lobby.makeRooms(10001);
        } else {
            int base = socketPort;
            for (int tries = 0; ; tries++) {
                if (socketPort == 0) {
                    base = 20000 + random.nextInt(12000 - count);
                }
                Vector bound = new Vector();
                try {
                    for (int k = 0; k <= count; k++) {
                        bound.addElement(new ServerSocket(base + k, 50, lo));
                    }
                } catch (IOException e) {
                    for (int k = 0; k < bound.size(); k++) {
                        ((ServerSocket) bound.elementAt(k)).close();
                    }
                    if (socketPort != 0 || tries > 20) {
                        throw e;
                    }
                    continue;
                }
                socketPort = base;
                lobby.makeRooms(base + 1);
                for (int k = 0; k <= count; k++) {
                    listen((ServerSocket) bound.elementAt(k), 1, k == 0 ? null : (Room) rooms.elementAt(k - 1));
                }
                break;
            }
        }
        if (pagePort >= 0) {
            ServerSocket ps = new ServerSocket(pagePort, 50, lo);
            pagePort = ps.getLocalPort();
            listen(ps, 2, null);
        }
        Thread ticker = new Thread("ticker") {
            public void run() {
                while (running) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                    tick();
                }
            }
        };
        ticker.setDaemon(true);
        ticker.start();
    }

    /** Robot players on or off (the option --robot), and their pace (--robot-secs). */
    public synchronized void setRobots(boolean on, int secs) {
        robots = on;
        if (secs > 0) {
            robotSecs = secs;
        }
    }

    public int getHttpPort() {
        return httpPort;
    }

    public int getSocketPort() {
        return socketPort;
    }

    public int getPagePort() {
        return pagePort;
    }

    public void stop() {
        running = false;
        for (int i = 0; i < listeners.size(); i++) {
            try {
                ((ServerSocket) listeners.elementAt(i)).close();
            } catch (IOException e) {
            }
        }
        // as when the process ends: kept-alive HTTP connections close too
        Object[] open = accepted.toArray();
        for (int i = 0; i < open.length; i++) {
            try {
                ((Socket) open[i]).close();
            } catch (IOException e) {
            }
        }
        synchronized (this) {
            for (int i = 0; i < conns.size(); i++) {
                Socket s = ((Conn) conns.elementAt(i)).socket;
                try {
                    if (s != null) {
                        s.close();
                    }
                } catch (IOException e) {
                }
            }
        }
    }

    /** kind 0 = HTTP, 1 = socket, 2 = socket pages. */
    private void listen(final ServerSocket ss, final int kind, final Room room) {
        listeners.addElement(ss);
        Thread t = new Thread("accept " + ss.getLocalPort()) {
            public void run() {
                while (running) {
                    final Socket s;
                    try {
                        s = ss.accept();
                    } catch (IOException e) {
                        break;
                    }
                    accepted.addElement(s);
                    Thread h = new Thread() {
                        public void run() {
                            try {
                                if (kind == 0) {
                                    serveHttp(s);
                                } else if (kind == 2) {
                                    servePages(s);
                                } else {
                                    serveSocket(s, room);
                                }
                            } catch (IOException e) {
                            } finally {
                                accepted.removeElement(s);
                                try {
                                    s.close();
                                } catch (IOException e) {
                                }
                            }
                        }
                    };
                    h.setDaemon(true);
                    h.start();
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    void log(String s) {
        if (!quiet) {
            System.out.println(s.replace(FS, '|').replace(CR, '/'));
        }
    }

    // ---------------------------------------------------------------- framing

    /** writeUTF text, XOR from byte 2 with the low length byte (the high one when that is 0). */
    static byte[] frame(String text) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        new DataOutputStream(bo).writeUTF(text);
        byte[] b = bo.toByteArray();
        byte key = b[1] == 0 ? b[0] : b[1];
        for (int i = 2; i < b.length; i++) {
            b[i] ^= key;
        }
        return b;
    }

    /** Modified UTF-8 bytes b[off..off+len) XORed with key. */
    static String unframe(byte[] b, int off, int len, byte key) throws IOException {
        byte[] t = new byte[len + 2];
        t[0] = (byte) (len >> 8);
        t[1] = (byte) len;
        for (int i = 0; i < len; i++) {
            t[i + 2] = (byte) (b[off + i] ^ key);
        }
        return new DataInputStream(new ByteArrayInputStream(t)).readUTF();
    }

    /** Same split as NetworkTask.splitString with the tag in front. */
    static String[] split(String tag, String data) {
        Vector v = new Vector();
        v.addElement(tag);
        int p = 0;
        int q;
        while ((q = data.indexOf(FS, p)) >= 0) {
            v.addElement(data.substring(p, q));
            p = q + 1;
        }
        v.addElement(data.substring(p));
        String[] a = new String[v.size()];
        v.copyInto(a);
        return a;
    }

    /** head, then each field after a FS. */
    static String ln(String head, Object[] f) {
        StringBuffer sb = new StringBuffer(head);
        for (int i = 0; i < f.length; i++) {
            sb.append(FS).append(f[i]);
        }
        return sb.toString();
    }

    void send(Conn c, String line) {
        if (c != null) {
            c.out.append(line).append(CR);
        }
    }

    /** Every CR-ended line of text goes to handle(); a trailing unended piece is dropped. */
    void handleText(Conn c, String text) {
        int p;
        while ((p = text.indexOf(CR)) >= 0) {
            String line = text.substring(0, p);
            text = text.substring(p + 1);
            if (line.length() >= 4) {
                log("<" + c.name() + " " + line);
                if (c.acct != null) {
                    c.acct.lastActive = System.currentTimeMillis();
                }
                try {
                    handle(c, split(line.substring(0, 3), line.substring(4)));
                } catch (RuntimeException e) {
                    log("! " + e);
                }
                c.prev = line.substring(0, 3);
            }
        }
    }

    /** Takes the pending lines (at most ~60000 bytes, whole lines) for one reply. */
    String drain(Conn c) {
        if (c.acct != null && c.acct.pending.length() > 0) {
            c.out.append(c.acct.pending);
            c.acct.pending.setLength(0);
        }
        String s = c.out.toString();
        int cut = s.length();
        if (s.length() > 20000) {
            int bytes = 0;
            int last = 0;
            for (int i = 0; i < s.length() && bytes < 60000; i++) {
                char ch = s.charAt(i);
                bytes += ch >= 1 && ch < 0x80 ? 1 : ch < 0x800 ? 2 : 3;
                if (ch == CR && bytes < 60000) {
                    last = i + 1;
                }
            }
            cut = bytes < 60000 ? s.length() : last;
        }
        c.out.delete(0, cut);
        String r = s.substring(0, cut);
        if (r.length() > 0) {
            log(">" + c.name() + " " + r);
        }
        return r;
    }

    boolean hasOutput(Conn c) {
        return c.out.length() > 0 || (c.acct != null && c.acct.pending.length() > 0);
    }

    // ---------------------------------------------------------------- dispatch

    void handle(Conn c, String[] a) {
        String t = a[0];
        if (t.equals(w[0])) {
            // login packet: L0 port|4|device|...
            if (a.length > 8) {
                c.fontHeight = Math.max(0, Math.min(40, Room.parse(a[8])));
            }
            if (a.length > 3) {
                c.device = a[3];
                if (c.acct == null) {
                    c.acct = (Account) lobby.lastLogin.get(c.device);
                }
            }
        } else if (t.equals("LVE") || t.equals(w[1]) || t.equals(w[7])) {
            // keep-alive; the version check is answered only with the guest registration that
            // follows it (Lobby.register), as its answer makes the client re-send that registration
        } else if (t.equals("END")) {
            endConn(c, "END");
        } else if (t.equals("GAM") || t.equals(w[12]) || t.equals("STS") || t.equals("HTY") || t.equals("MGT")
                || (t.equals(w[4]) && a.length >= 5) || (qp != null && Room.isBoardWord(this, t))) {
            roomCommand(c, a);
        } else if (t.equals(w[8]) && (c.room != null) && !a[1].equals("7") && !a[1].equals("8")) {
            roomCommand(c, a);
        } else {
            lobby.handle(c, a);
        }
    }

    void roomCommand(Conn c, String[] a) {
        Room.command(this, c, a);
    }

    /** Ends a session or socket: leaves its room and forgets it. */
    void endConn(Conn c, String why) {
        if (c.room != null) {
            c.room.leave(c);
        }
        conns.removeElement(c);
        if (c.sid != 0 && c.socket == null) {
            sessions.remove(new Integer(c.sid));
            deadSessions.put(new Integer(c.sid), why);
        }
        if (c.acct != null && findConn(c.acct) == null) {
            c.acct.logout();
        }
    }

    Conn findConn(Account a) {
        for (int i = 0; i < conns.size(); i++) {
            Conn c = (Conn) conns.elementAt(i);
            if (c.acct == a) {
                return c;
            }
        }
        return null;
    }

    /** Admin: the account's connections get L10 (kick) or L13 (timeout) and end. */
    public synchronized int disconnect(int uid, boolean timeout) {
        int n = 0;
        for (int i = 0; i < conns.size(); i++) {
            Conn c = (Conn) conns.elementAt(i);
            if (c.acct != null && c.acct.uid == uid) {
                c.closing = timeout ? w[13] : w[10];
                send(c, c.closing + " ");
                n++;
            }
        }
        return n;
    }

    synchronized void tick() {
        long now = System.currentTimeMillis();
        Enumeration e = sessions.elements();
        Vector old = new Vector();
        while (e.hasMoreElements()) {
            Conn c = (Conn) e.nextElement();
            if (now - c.lastSeen > sessionTimeout * 1000L) {
                old.addElement(c);
            }
        }
        for (int i = 0; i < old.size(); i++) {
            Conn c = (Conn) old.elementAt(i);
            log("session " + c.name() + " timed out");
            endConn(c, w[13]);
        }
        for (int i = 0; i < rooms.size(); i++) {
            ((Room) rooms.elementAt(i)).tick(now);
        }
    }

    // ---------------------------------------------------------------- HTTP

    static String readLine(InputStream in) throws IOException {
        StringBuffer sb = new StringBuffer();
        int b;
        while ((b = in.read()) >= 0 && b != '\n') {
            if (b != '\r') {
                sb.append((char) b);
            }
        }
        return b < 0 && sb.length() == 0 ? null : sb.toString();
    }

    void serveHttp(Socket s) throws IOException {
        InputStream in = new BufferedInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        while (true) {
            String req = readLine(in);
            if (req == null) {
                return;
            }
            if (req.length() == 0) {
                continue;
            }
            Hashtable h = new Hashtable();
            String line;
            while ((line = readLine(in)) != null && line.length() > 0) {
                int p = line.indexOf(':');
                if (p > 0) {
                    h.put(line.substring(0, p).trim().toLowerCase(), line.substring(p + 1).trim());
                }
            }
            byte[] body = readBody(in, h);
            String[] rl = req.split(" ");
            String target = rl.length > 1 ? rl[1] : "/";
            if (target.startsWith("http://")) {
                int p = target.indexOf('/', 7);
                target = p < 0 ? "/" : target.substring(p);
            }
            String query = "";
            int q = target.indexOf('?');
            if (q >= 0) {
                query = target.substring(q + 1);
                target = target.substring(0, q);
            }
            int status = 200;
            byte[] reply;
            if (target.endsWith("/MGSProxy.dll")) {
                reply = poll(body);
            } else if (target.endsWith("/mobile.asp")) {
                reply = lobby.ping(param(query, "PK")).getBytes("UTF-8");
            } else if (target.endsWith("/lgsip")) {
                reply = lgsip().getBytes("UTF-8");
            } else if (target.endsWith("/wml2xmb/servlet/Testsevlet")) {
                reply = page(body);
            } else if (target.equals("/admin")) {
                String kick = param(query, "kick");
                String tmo = param(query, "timeout");
                int n = kick != null ? disconnect(Integer.parseInt(kick), false)
                        : tmo != null ? disconnect(Integer.parseInt(tmo), true) : -1;
                reply = (n < 0 ? "admin?kick=uid or admin?timeout=uid\n" : n + " connection(s)\n").getBytes("UTF-8");
            } else {
                status = 404;
                reply = "not found\n".getBytes("UTF-8");
            }
            boolean close = "close".equalsIgnoreCase((String) h.get("connection")) || req.endsWith("HTTP/1.0");
            String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\n"
                    + "Content-Type: application/octet-stream\r\nContent-Length: " + reply.length + "\r\n"
                    + (close ? "Connection: close\r\n" : "") + "\r\n";
            out.write(head.getBytes("ISO-8859-1"));
            out.write(reply);
            out.flush();
            if (close) {
                return;
            }
        }
    }

    static byte[] readBody(InputStream in, Hashtable h) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        String len = (String) h.get("content-length");
        if (len != null) {
            byte[] b = new byte[Integer.parseInt(len)];
            new DataInputStream(in).readFully(b);
            return b;
        }
        if ("chunked".equalsIgnoreCase((String) h.get("transfer-encoding"))) {
            while (true) {
                String sz = readLine(in);
                int n = Integer.parseInt(sz.split(";")[0].trim(), 16);
                if (n == 0) {
                    while ((sz = readLine(in)) != null && sz.length() > 0) {
                    }
                    break;
                }
                byte[] b = new byte[n];
                new DataInputStream(in).readFully(b);
                bo.write(b);
                readLine(in);
            }
        }
        return bo.toByteArray();
    }

    static String param(String query, String name) {
        String[] ps = query.split("&");
        for (int i = 0; i < ps.length; i++) {
            if (ps[i].startsWith(name + "=")) {
                return ps[i].substring(name.length() + 1);
            }
        }
        return null;
    }

    /** The lobby socket address, masked the way syncKeyRecord unmasks it. */
    String lgsip() {
        int ip = 127 | (1 << 24);
        return (ip ^ 0x4f1c8d) + ":" + ((socketPort < 0 ? 10000 : socketPort) ^ 0x4f1c8d);
    }

    /** One PollingTransport request: seq(2) + XORed text [+ 0x01 in a session]. */
    byte[] poll(byte[] body) throws IOException {
        if (body.length < 2) {
            return frame("");
        }
        int seq = ((body[0] & 255) << 8) | (body[1] & 255);
        byte key = body[1] == 0 ? body[0] : body[1];
        String text = null;
        try {
            if (body.length > 2 && body[body.length - 1] == 1) {
                String t = unframe(body, 2, body.length - 3, key);
                if (sidOf(t) >= 0) {
                    text = t;
                }
            }
            if (text == null) {
                text = unframe(body, 2, body.length - 2, key);
            }
        } catch (IOException e) {
            log("! bad request body");
            return frame("");
        }
        int sid = sidOf(text);
        if (sid >= 0) {
            text = text.substring(0, text.lastIndexOf("&SID="));
        }
        synchronized (this) {
            Conn c;
            String head = "";
            if (sid < 0) {
                c = new Conn();
                c.sid = nextId++;
                sessions.put(new Integer(c.sid), c);
                conns.addElement(c);
                head = "SID " + c.sid + CR;
            } else {
                c = (Conn) sessions.get(new Integer(sid));
                if (c == null) {
                    // a session this server does not hold: timed out (L13) or never known (L10)
                    String why = (String) deadSessions.get(new Integer(sid));
                    if (why != null && !why.equals(w[13])) {
                        return frame("");
                    }
                    deadSessions.put(new Integer(sid), "END");
                    log(">s" + sid + " " + (why == null ? w[10] : w[13]));
                    return frame((why == null ? w[10] : w[13]) + " " + CR);
                }
                if (seq == c.lastSeq && c.lastReply != null) {
                    return c.lastReply;  // a resend of a request already answered
                }
            }
            c.lastSeen = System.currentTimeMillis();
            handleText(c, text);
            byte[] reply = frame(head + drain(c));
            c.lastSeq = seq;
            c.lastReply = reply;
            if (c.closing != null) {
                endConn(c, "END");
            }
            return reply;
        }
    }

    /** n of a trailing "&SID=n" after the last CR, else -1. */
    static int sidOf(String t) {
        int p = t.lastIndexOf("&SID=");
        if (p < 0 || p < t.lastIndexOf(CR)) {
            return -1;
        }
        try {
            return Integer.parseInt(t.substring(p + 5));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** NetworkHelper page request: writeUTF(url); reply: 4-byte length + page. */
    byte[] page(byte[] body) throws IOException {
        String url = body.length >= 2 ? new DataInputStream(new ByteArrayInputStream(body)).readUTF() : "";
        byte[] p;
        synchronized (this) {
            p = Pages.page(this, url);
        }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bo);
        d.writeInt(p.length);
        d.write(p);
        return bo.toByteArray();
    }

    /** NetworkHelper's socket mode: [int length][UTF-8 address] in, [int length][page] out, repeated. */
    void servePages(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        while (running) {
            int n;
            try {
                n = in.readInt();
            } catch (IOException e) {
                return;
            }
            if (n < 0 || n > 4096) {
                return;
            }
            byte[] b = new byte[n];
            in.readFully(b);
            byte[] p;
            synchronized (this) {
                p = Pages.page(this, new String(b, "UTF-8"));
            }
            out.writeInt(p.length);
            out.write(p);
            out.flush();
        }
    }

    // ---------------------------------------------------------------- sockets

    void serveSocket(Socket s, Room room) throws IOException {
        Conn c = new Conn();
        c.socket = s;
        c.portRoom = room;
        c.target = room;
        synchronized (this) {
            c.sid = nextId++;
            conns.addElement(c);
        }
        DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
        OutputStream out = s.getOutputStream();
        boolean first = true;
        try {
            while (running) {
                int hi;
                s.setSoTimeout(200);
                try {
                    hi = in.read();
                } catch (SocketTimeoutException e) {
                    // room sockets are asynchronous: pushes go out whenever there are any
                    if (room != null) {
                        synchronized (this) {
                            if (hasOutput(c)) {
                                out.write(frame(drain(c)));
                            }
                            if (c.closing != null) {
                                break;
                            }
                        }
                    }
                    continue;
                }
                if (hi < 0) {
                    break;
                }
                s.setSoTimeout(30000);
                int lo = in.read();
                if (lo < 0) {
                    break;
                }
                byte[] b = new byte[(hi << 8) | lo];
                in.readFully(b);
                String text = unframe(b, 0, b.length, (byte) (lo != 0 ? lo : hi));
                synchronized (this) {
                    if (!conns.contains(c)) {
                        break;
                    }
                    handleText(c, text);
                    // the lobby socket gets exactly one frame per request frame, none for the
                    // login packet; room sockets get frames only when there is something
                    if (room == null ? !first : hasOutput(c)) {
                        out.write(frame(drain(c)));
                    }
                    if (c.closing != null) {
                        break;
                    }
                }
                first = false;
            }
        } finally {
            synchronized (this) {
                if (conns.contains(c)) {
                    endConn(c, "END");
                }
            }
        }
    }
}
