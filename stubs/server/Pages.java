/*
 * Stand-in for the game server, written from what the client sends and reads: the page service
 * behind the client's page browser (NetworkHelper, Page). A request is the page address; the
 * answer is one page: int flags, int cache seconds, int colour, UTF name, UTF title, short item
 * count, then items (0 text, 1 link href+text, 2 input name+mode, 3 option name+text).
 *
 * Only the pet pages exist, built from the request and the pet kept with the account:
 *  - .../pet_index.php?pk=<uid>: the pet's state, an input for its name, an option to bathe it,
 *    and a link to feed it that carries both ($(petname), $(bath) are filled in by the client),
 *    then a care tip in short lines, so that the page scrolls on a 176x208 screen whatever the
 *    width the font gives the characters;
 *  - .../pet_feed.php?pk=<uid>&name=<text>&bath=<1|0|>: feeds it (and renames and bathes it),
 *    then says so, with a link back.
 * Anything else gets a page that says it is not here.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class Pages {
    static final int COLOUR = 0x3b281d;

    static byte[] page(GameServer s, String url) {
        s.log("page " + url);
        String path = url;
        String query = "";
        int q = url.indexOf('?');
        if (q >= 0) {
            path = url.substring(0, q);
            query = url.substring(q + 1);
        }
        String pk = arg(query, "pk");
        Account a = pk == null ? null : s.lobby.account(pk);
        String home = path.substring(0, path.lastIndexOf('/') + 1) + "pet_index.php?pk=" + pk;
        Pages p = new Pages();
        try {
            if (path.endsWith("/pet_index.php") || path.endsWith("/pet_feed.php")) {
                if (a == null || a.robot) {
                    p.head("none", "我的宠物");
                    p.text("PK号" + pk + "不存在，没有宠物。");
                } else if (path.endsWith("/pet_index.php")) {
                    p.head("pet", "我的宠物");
                    p.text("宠物：" + a.petName + "\n等级：" + (1 + a.petExp / 50) + "\n心情：" + mood(a) + "\n饥饿："
                        + hunger(a) + "/100\n清洁：" + a.petClean + "/100");
                    p.text("给宠物起个名字：");
                    p.input("petname", 0);
                    p.option("bath", "喂食后洗澡");
                    p.link(path.substring(0, path.lastIndexOf('/') + 1) + "pet_feed.php?pk=" + a.uid
                        + "&name=$(petname)&bath=$(bath)", "喂食");
                    p.text(a.petName + "已经陪了你" + (a.petExp / 10) + "顿饭。饿了要喂，脏了要洗，它高兴了才会长大。");
                    p.text("小提示：\n宠物每过一分钟就饿一点，\n饥饿到70它就饿坏了；\n不洗澡会越来越脏，\n清洁低于40它会不舒服。\n喂食时选上“喂食后洗澡”，\n就能顺便给它洗个澡。");
                } else {
                    String name = arg(query, "name");
                    boolean bath = "1".equals(arg(query, "bath"));
                    StringBuffer said = new StringBuffer();
                    if (name != null && name.trim().length() > 0 && !name.trim().equals(a.petName)) {
                        said.append("宠物改名叫").append(name.trim()).append("了。");
                        a.petName = name.trim();
                    }
                    int h = hunger(a);
                    if (h < 10) {
                        said.append(a.petName).append("还不饿，吃了两口就跑开了。");
                    } else {
                        said.append(a.petName).append("吃饱了。");
                        a.petExp += 10;
                    }
                    a.petHunger = Math.max(0, h - 40);
                    a.petFedAt = System.currentTimeMillis();
                    if (bath) {
                        a.petClean = 100;
                        said.append("洗过澡了。");
                    } else {
                        a.petClean = Math.max(0, a.petClean - 10);
                    }
                    p.head("feed", "喂食");
                    p.text(said.toString());
                    p.link(home, "回宠物首页");
                }
            } else {
                p.head("none", "提示");
                p.text("这里没有这个页面：\n" + url);
                if (a != null) {
                    p.link(home, "去我的宠物");
                }
            }
            return p.bytes();
        } catch (IOException e) {
            return new byte[0];
        }
    }

    /** Hunger grows one a minute from what it was at the last meal. */
    static int hunger(Account a) {
        return (int) Math.min(100, a.petHunger + (System.currentTimeMillis() - a.petFedAt) / 60000);
    }

    static String mood(Account a) {
        int h = hunger(a);
        return h >= 70 ? "饿坏了" : a.petClean < 40 ? "不舒服" : h < 50 ? "开心" : "一般";
    }

    /** The value of name in a query (as the client sent it, not unescaped), or null. */
    static String arg(String query, String name) {
        String[] ps = query.split("&");
        for (int i = 0; i < ps.length; i++) {
            if (ps[i].startsWith(name + "=")) {
                return ps[i].substring(name.length() + 1);
            }
        }
        return null;
    }

    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    DataOutputStream head = new DataOutputStream(bo);
    ByteArrayOutputStream items = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(items);
    int count;

    void head(String name, String title) throws IOException {
        head.writeInt(0);           // flags
        head.writeInt(0);           // not cached: every visit shows the pet as it is now
        head.writeInt(COLOUR);
        head.writeUTF(name);
        head.writeUTF(title);
    }

    void text(String t) throws IOException {
        out.writeByte(0);
        out.writeUTF(t);
        count++;
    }

    void link(String href, String t) throws IOException {
        out.writeByte(1);
        out.writeUTF(href);
        out.writeUTF(t);
        count++;
    }

    void input(String name, int mode) throws IOException {
        out.writeByte(2);
        out.writeUTF(name);
        out.writeByte(mode);
        count++;
    }

    void option(String name, String t) throws IOException {
        out.writeByte(3);
        out.writeUTF(name);
        out.writeUTF(t);
        count++;
    }

    byte[] bytes() throws IOException {
        head.writeShort(count);
        head.write(items.toByteArray());
        return bo.toByteArray();
    }
}
