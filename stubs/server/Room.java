/*
 * Stand-in for the game server, written from what the client sends and reads: a game room
 * (tables, seats, game relay). Filled in with issue 6.
 */
package server;

import java.util.Vector;

class Room {
    GameServer s;
    int row;
    String code;
    String zone;
    String title;
    int port;
    Vector members = new Vector();

    Room(GameServer s, int row, int z, int port) {
        this.s = s;
        this.row = row;
        this.code = Lobby.GAMES[row][0];
        this.zone = code.equals("18000") ? "大厅" : Lobby.ZONES[z][0];
        this.title = code.equals("18000") ? "聊天室" : Lobby.ZONES[z][1];
        this.port = port;
    }

    static boolean isBoardWord(GameServer s, String t) {
        return false;
    }

    static void command(GameServer s, GameServer.Conn c, String[] a) {
        s.log("  (room: not yet)");
    }

    static String players(GameServer s, GameServer.Conn c) {
        return s.w[9] + " 10";
    }

    void leave(GameServer.Conn c) {
        members.removeElement(c);
        c.room = null;
    }

    void tick(long now) {
    }
}
