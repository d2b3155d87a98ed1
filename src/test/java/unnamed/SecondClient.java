/*
 * Plays a second phone against the server over HTTP. send puts a fixed login line before the
 * caller's text, frames and XORs it, posts it, and decodes the reply into lines. Those lines are
 * returned and also queued in received for await. After a reply line "SID n", every request
 * carries &SID=n and one extra trailing byte.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A second player for the tests, talking to the stand-in through the client's own HTTP protocol
 * (PollingTransport's framing): each request is seq + XORed text, each reply len + XORed text.
 */
final class SecondClient {
    static final char FS = '\u001c', CR = '\r';
    /**
     * Entries 0 to 13 are three-character pieces of the UTF string in resource /pub. That string
     * needs at least 42 characters, or substring throws.
     */
    final String[] w = new String[15];
    final int port;
    final String device;
    /**
     * seq starts at 256 and restarts at 257 whenever a reply brings a session id.
     */
    int sid = -1, seq = 256;
    String uid, pwd;
    final List<String> received = new ArrayList<>();

    SecondClient(int port, String device) throws Exception {
        this.port = port;
        this.device = device;
        InputStream in = GameCanvas.class.getResourceAsStream("/pub");
        String s = new DataInputStream(in).readUTF();
        in.close();
        for (int i = 0; i < 15; i++) {
            w[i] = i == 14 ? "OPR" : s.substring(3 * i, 3 * i + 3);
        }
    }

    /** A line: word k + " " + sub, then the fields after FS. */
    String line(int k, String sub, String... f) {
        StringBuilder b = new StringBuilder(w[k]).append(' ').append(sub);
        for (String x : f) b.append(FS).append(x);
        return b.append(CR).toString();
    }

    /** One request; returns the reply lines (SID lines taken here). */
    List<String> send(String text) throws Exception {
        String login = w[0] + " 10003" + FS + "4" + FS + device + "W" + FS + "2" + FS + "176" + FS + "208" + FS + "12" + FS + "14" + FS + "USP15" + CR;
        String body = sid < 0 ? login + text : login + text + "&SID=" + sid;
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        new DataOutputStream(bo).writeUTF(body);
        byte[] t = bo.toByteArray();
        // seq overwrites the two writeUTF length bytes below, so the text's length is never sent.
        // With a session, the array is one byte longer than t.
        byte[] req = new byte[t.length + (sid < 0 ? 0 : 1)];
        req[0] = (byte) (seq >> 8);
        req[1] = (byte) seq;
        // The key is seq's low byte, or its high byte when the low one is zero. For example, seq
        // 256 gives bytes 01 00 and key 01, while seq 258 gives key 02.
        byte key = req[1] != 0 ? req[1] : req[0];
        for (int i = 2; i < t.length; i++) req[i] = (byte) (t[i] ^ key);
        if (sid >= 0) req[req.length - 1] = 1;
        seq++;
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/MGSProxy.dll").openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/octet-stream");
        OutputStream o = c.getOutputStream();
        o.write(req);
        o.close();
        InputStream in = c.getInputStream();
        ByteArrayOutputStream rb = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) rb.write(b);
        in.close();
        byte[] r = rb.toByteArray();
        // The reply's writeUTF length stays in clear and serves as the key in the same way. For
        // example, a 300-byte text starts 01 2C, so every later byte is XORed with 2C.
        byte k = r[1] != 0 ? r[1] : r[0];
        for (int i = 2; i < r.length; i++) r[i] ^= k;
        String text2 = new DataInputStream(new java.io.ByteArrayInputStream(r)).readUTF();
        List<String> lines = new ArrayList<>();
        for (String l : text2.split("\r")) {
            // The SID line is taken here and not returned. Pieces shorter than four characters are
            // dropped.
            if (l.startsWith("SID ")) {
                sid = Integer.parseInt(l.substring(4).trim());
                seq = 257;
            } else if (l.length() >= 4) {
                lines.add(l);
            }
        }
        received.addAll(lines);
        return lines;
    }

    /** Registers a guest account (as the main menu's first login does). */
    void registerGuest() throws Exception {
        for (String l : send(w[1] + " PKZoo_Nokia_Series60_Chs" + FS + device + CR + line(5, "游客", "123456", "女", "", "", "", "1", "中国", ""))) {
            // uid and pwd come from fields 1 and 3 of a reply line that starts with word 5 and "
            // 1". If no such line comes, they keep their old values.
            if (l.startsWith(w[5] + " 1")) {
                String[] f = l.split("" + FS);
                uid = f[1];
                pwd = f[3];
            }
        }
    }

    /** A keep-alive; the server's pending lines come back. */
    List<String> poll() throws Exception {
        return send("LVE " + CR);
    }

    /** The first received line starting with prefix (polling until it comes), or null. */
    String await(String prefix) throws Exception {
        // The loop gives about ten seconds of 250 ms waits and keep-alives before returning null.
        // A match is removed, so awaiting the same prefix again needs a later line.
        for (int i = 0; i < 40; i++) {
            for (String l : received) if (l.startsWith(prefix)) { received.remove(l); return l; }
            Thread.sleep(250);
            poll();
        }
        return null;
    }
}
