/*
 * Stand-in for the room server (wss://canvas-room.example/ws?c=CODE), which is not part of this
 * project and can't be reached here. It serves the protocol that RoomHub, CoupleCanvas and WsRoom
 * use: per room code it keeps the members and the finished strokes, answers join and sync with
 * the room's canvas, relays start, pts, end and clear to the other members, and tells presence.
 * Start it with `mvn -q test-compile exec:java` (port 8765, or -Droom.port=N).
 */
package roomserver;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomServer extends WebSocketServer {

    private static final class Room {
        final Set<WebSocket> members = new HashSet<>();
        final Map<String, JSONObject> strokes = new LinkedHashMap<>();
    }

    private final Map<String, Room> rooms = new HashMap<>();

    public RoomServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    public static void main(String[] args) throws Exception {
        RoomServer server = new RoomServer(Integer.parseInt(args[0]));
        server.start();
        System.out.println("room server on ws://127.0.0.1:" + args[0]);
    }

    private Room roomOf(WebSocket conn) {
        String code = conn.getAttachment();
        return code == null ? null : rooms.computeIfAbsent(code, c -> new Room());
    }

    @Override public synchronized void onOpen(WebSocket conn, ClientHandshake handshake) {
        String query = handshake.getResourceDescriptor();
        int at = query.indexOf("c=");
        if (at < 0) { conn.close(1008, "no room"); return; }
        conn.setAttachment(query.substring(at + 2).split("&")[0]);
        roomOf(conn).members.add(conn);
    }

    @Override public synchronized void onMessage(WebSocket conn, String text) {
        try { handle(conn, text); } catch (JSONException ignored) { }
    }

    private void handle(WebSocket conn, String text) throws JSONException {
        Room room = roomOf(conn);
        if (room == null) return;
        JSONObject m = new JSONObject(text);
        switch (m.optString("t")) {
            case "join":
                conn.send(sync(room));
                presence(room);
                return;
            case "sync":
                conn.send(sync(room));
                return;
            case "end":
                JSONObject stroke = new JSONObject();
                for (String k : new String[] { "s", "c", "w", "e", "p" }) stroke.put(k, m.opt(k));
                room.strokes.put(m.optString("s"), stroke);
                break;
            case "clear":
                room.strokes.clear();
                break;
            case "start":
            case "pts":
                break;
            default:
                return;
        }
        for (WebSocket other : room.members) if (other != conn) other.send(text);
    }

    @Override public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Room room = roomOf(conn);
        try { if (room != null && room.members.remove(conn)) presence(room); } catch (JSONException ignored) { }
    }

    @Override public void onError(WebSocket conn, Exception ex) { }

    @Override public void onStart() { }

    private static String sync(Room room) throws JSONException {
        return new JSONObject().put("t", "sync")
                .put("strokes", new JSONArray(room.strokes.values())).toString();
    }

    private static void presence(Room room) throws JSONException {
        String msg = new JSONObject().put("t", "presence").put("n", room.members.size()).toString();
        for (WebSocket member : room.members) member.send(msg);
    }
}
