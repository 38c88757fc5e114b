/*
 * Keeps one WebSocket to a drawing room and turns its messages into calls on CoupleCanvas. connect
 * stores the room code and the saved name and opens a WsRoom. Once it is open, a join message goes
 * out. Incoming messages and closes are posted to the main looper, and each close or failure
 * schedules a new attempt 2.5 s later until disconnect sets closed. Outgoing messages also pass
 * through the main handler, and UI code registers Listeners for sync and presence text.
 */
package com.evnonex.lienzo2;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Conexión WebSocket con el servidor de salas + reconexión + presencia. Singleton.
 */
public final class RoomHub {

    /**
     * Both callbacks run on the main looper; onSync fires after a full sync has been handed to
     * CoupleCanvas.
     */
    public interface Listener {
        void onSync();
        void onPresence(String text);
    }

    private static RoomHub INSTANCE;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private WsRoom ws;
    /**
     * The room currently joined; doConnect reads it for every new socket, reconnects included.
     */
    private String code = "";
    private String name = "";
    /**
     * Set by doConnect until the socket opens or closes, so overlapping attempts don't create a
     * second WsRoom.
     */
    private boolean connecting = false;
    /**
     * Set by close() and cleared by connect(); while it is true, doConnect and scheduled
     * reconnects do nothing.
     */
    private volatile boolean closed = false;
    private final List<Listener> listeners = new ArrayList<>();

    private RoomHub() {}

    public static RoomHub get() {
        if (INSTANCE == null) INSTANCE = new RoomHub();
        return INSTANCE;
    }

    public static void connect(Context ctx, String roomCode) {
        RoomHub h = get();
        // A socket that is open or retrying for this room is kept; a second one would join twice.
        if (isConnected() && roomCode.equals(h.code)) return;
        h.code = roomCode;
        h.name = RoomStore.name(ctx);
        h.closed = false;
        h.doConnect();
    }

    public static void disconnect() {
        if (INSTANCE != null) INSTANCE.close();
    }

    public static boolean isConnected() {
        return INSTANCE != null && INSTANCE.ws != null && !INSTANCE.closed;
    }

    private void close() {
        // closed is set before the socket is closed so that onClosed or onFailure from this close
        // do not schedule a reconnect. Pending reconnect runnables are also removed, and
        // connecting is reset because this socket reports nothing more.
        closed = true;
        connecting = false;
        handler.removeCallbacksAndMessages(null);
        if (ws != null) { ws.close(); ws = null; }
    }

    private void doConnect() {
        if (connecting || closed) return;
        connecting = true;
        ws = new WsRoom(code, roomListener);
        ws.connect();
    }

    private void scheduleReconnect() {
        if (closed) return;
        // Each close schedules one retry, and if that attempt closes too, its own close schedules
        // the next, so attempts repeat every 2500 ms until disconnect.
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                if (closed) return;
                // Cleared so the guard in doConnect lets this retry through.
                connecting = false;
                doConnect();
            }
        }, 2500);
    }

    /**
     * Does nothing when there is no socket. Otherwise the write is posted to the main looper, so
     * sends leave in call order, and ws is checked again at run time because disconnect may have
     * cleared it. Errors from the write are dropped.
     */
    public void send(final JSONObject o) {
        if (ws == null) return;
        handler.post(new Runnable() {
            @Override public void run() {
                try {
                    if (ws != null) ws.send(o);
                } catch (Exception ignored) {}
            }
        });
    }

    public void addListener(Listener l) {
        // Adding the same listener twice is ignored, so it is called once per event.
        if (!listeners.contains(l)) listeners.add(l);
    }

    public void removeListener(Listener l) { listeners.remove(l); }

    /**
     * Asks the room to clear; with no socket the message is dropped, and the local canvas is not
     * cleared by this call.
     */
    public static void sendClear() {
        JSONObject o = new JSONObject();
        try { o.put("t", "clear"); } catch (Exception ignored) {}
        get().send(o);
    }

    public static void sendSync() {
        JSONObject o = new JSONObject();
        try { o.put("t", "sync"); } catch (Exception ignored) {}
        get().send(o);
    }

    private final WsRoom.Listener roomListener = new WsRoom.Listener() {
        @Override public void onOpen() {
            // Cleared once open so that a later close can start a new attempt.
            connecting = false;
            JSONObject join = new JSONObject();
            try { join.put("t", "join"); join.put("name", name); } catch (Exception ignored) {}
            // disconnect() may have cleared ws on the main thread meanwhile.
            WsRoom w = ws;
            if (w != null) w.send(join);
        }

        @Override public void onMessage(final JSONObject m) {
            // Parsing and every listener call run on the main looper, in the order the messages
            // arrived.
            handler.post(new Runnable() {
                @Override public void run() { handleMessage(m); }
            });
        }

        private void handleMessage(JSONObject m) {
            if (m == null) return;
            // Unknown or missing types match no case and are ignored; a parse error is logged and
            // drops only this message.
            String type = m.optString("t");
            try {
                switch (type) {
                    case "sync": {
                        // Each stroke holds s id (default "s" plus its index), c color, w width in
                        // dp, e eraser flag (1 means eraser) and p, a flat float array; e.g.
                        // {"s":"a","w":4,"p":[0.1,0.2,0.3,0.4]} gives a black 4 dp stroke with
                        // four floats.
                        JSONArray sarr = m.optJSONArray("strokes");
                        List<CoupleCanvas.Stroke> list = new ArrayList<>();
                        if (sarr != null) {
                            for (int i = 0; i < sarr.length(); i++) {
                                JSONObject s = sarr.getJSONObject(i);
                                CoupleCanvas.Stroke st = new CoupleCanvas.Stroke();
                                st.id = s.optString("s", "s" + i);
                                st.color = s.optInt("c", Color.BLACK);
                                st.widthDp = (float) s.optDouble("w", 6.0);
                                st.eraser = s.optInt("e", 0) == 1;
                                JSONArray parr = s.optJSONArray("p");
                                if (parr != null) {
                                    for (int j = 0; j < parr.length(); j++)
                                        st.pts.add((float) parr.getDouble(j));
                                }
                                list.add(st);
                            }
                        }
                        // The parsed list is handed over whole; a missing strokes array yields an
                        // empty list.
                        CoupleCanvas.get().remoteSync(list);
                        for (Listener l : listeners) {
                            // Each call is guarded so one throwing listener doesn't stop the
                            // others.
                            try { l.onSync(); } catch (Throwable ignored) {}
                        }
                        break;
                    }
                    case "start": {
                        // Missing fields fall back to black, 6 dp, not an eraser, and point (0,
                        // 0).
                        CoupleCanvas.get().remoteStart(
                                m.optString("s"), m.optInt("c", Color.BLACK),
                                (float) m.optDouble("w", 6.0), m.optInt("e", 0),
                                (float) m.optDouble("x", 0.0), (float) m.optDouble("y", 0.0));
                        NuestroNotifService.onPartnerDrawingActivity();
                        break;
                    }
                    case "pts": {
                        List<Float> flat = new ArrayList<>();
                        JSONArray parr = m.optJSONArray("p");
                        if (parr != null) {
                            for (int i = 0; i < parr.length(); i++)
                                flat.add((float) parr.optDouble(i));
                        }
                        // A pts message with no points is not forwarded, but it still counts as
                        // partner activity.
                        if (!flat.isEmpty())
                            CoupleCanvas.get().remotePts(m.optString("s"), flat);
                        NuestroNotifService.onPartnerDrawingActivity();
                        break;
                    }
                    case "end": {
                        List<Float> flat = new ArrayList<>();
                        JSONArray parr = m.optJSONArray("p");
                        if (parr != null) {
                            for (int i = 0; i < parr.length(); i++)
                                flat.add((float) parr.optDouble(i));
                        }
                        // Unlike pts, end is forwarded even when p is empty or missing, and it
                        // carries the final color, width and eraser flag.
                        CoupleCanvas.get().remoteEnd(
                                m.optString("s"), flat,
                                m.optInt("c", Color.BLACK), (float) m.optDouble("w", 6.0),
                                m.optInt("e", 0));
                        NuestroNotifService.onPartnerDrawingActivity();
                        break;
                    }
                    case "clear": {
                        CoupleCanvas.get().clearAll();
                        NuestroNotifService.onPartnerDrawingActivity();
                        break;
                    }
                    case "presence": {
                        // Every presence message, whatever it holds, sets the text to "En vivo".
                        for (Listener l : listeners) l.onPresence("En vivo");
                        break;
                    }
                }
            } catch (Exception e) {
                Log.e("NLienzo", "hub msg", e);
            }
        }

        @Override public void onClosed() {
            // Like messages, this is handled on the main looper. connecting is reset so a
            // reconnect is possible. A reconnect is scheduled only if disconnect() was not
            // requested.
            handler.post(new Runnable() {
                @Override public void run() {
                    connecting = false;
                    if (!closed) {
                        for (Listener l : listeners) l.onPresence("Reconectando…");
                        scheduleReconnect();
                    }
                }
            });
        }

        @Override public void onFailure(String err) {
            // A failure is handled just like a close.
            onClosed();
        }
    };
}
