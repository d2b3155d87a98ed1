/*
 * Stand-in for the game server, written from what the client sends and reads: the page service
 * (NetworkHelper). Filled in with issue 9.
 */
package server;

class Pages {
    static byte[] page(GameServer s, String url) {
        s.log("page " + url);
        return new byte[0];
    }
}
