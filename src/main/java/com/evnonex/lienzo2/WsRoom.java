package com.evnonex.lienzo2;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

/* Cliente WebSocket a la sala: primitivas send(json)/onMessage.
   Acá no hay estado del lienzo. */
public class WsRoom {

    private static final String BASE = System.getProperty("lienzo.room", "wss://canvas-room.example");

    public interface Listener {
        void onMessage(JSONObject msg);
        void onOpen();
        void onClosed();
        void onFailure(String reason);
    }

    private final String code;
    private final Listener listener;
    private OkHttpClient client;
    private WebSocket ws;
    private volatile boolean closed = false;

    public WsRoom(String code, Listener listener) {
        this.code = code;
        this.listener = listener;
    }

    public void connect() {
        // Once close() has run, connect() does nothing, because closed is never reset.
        if (closed) return;
        client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS) // sin timeout de lectura: el WS queda vivo
                .pingInterval(20, TimeUnit.SECONDS)
                .build();
        Request req = new Request.Builder().url(BASE + "/ws?c=" + code).build();
        // Listener callbacks run on OkHttp's threads, not on the caller's.
        ws = client.newWebSocket(req, new WebSocketListener() {
            @Override public void onOpen(WebSocket w, Response r) {
                // This can come before newWebSocket has returned, so send() must find the socket.
                ws = w;
                if (listener != null) listener.onOpen();
            }
            @Override public void onMessage(WebSocket w, String text) {
                if (listener == null) return;
                // Bad JSON, or an exception thrown by the listener, drops that message without any
                // callback.
                try { listener.onMessage(new JSONObject(text)); } catch (Exception ignored) {}
            }
            @Override public void onClosing(WebSocket w, int code, String reason) {
                // OkHttp reports onClosed only once this side has answered the server's close.
                w.close(1000, null);
            }
            @Override public void onClosed(WebSocket w, int code, String reason) {
                // A socket closed on purpose reports nothing: the hub may already use a new one.
                if (listener != null && !closed) listener.onClosed();
            }
            @Override public void onFailure(WebSocket w, Throwable t, Response r) {
                // The reason passed on can still be null; "?" only covers a null throwable.
                if (listener != null && !closed) listener.onFailure(t == null ? "?" : t.getMessage());
            }
        });
    }

    public void send(JSONObject o) {
        // A local copy means the field is read once, so the checked value is the one used.
        WebSocket ws = this.ws;
        if (ws != null) try { ws.send(o.toString()); } catch (Exception ignored) {}
    }

    public void close() {
        closed = true;
        try { WebSocket ws = this.ws; if (ws != null) ws.close(1000, "chau"); } catch (Exception ignored) {}
        // Shutting down the dispatcher pool lets OkHttp's threads end after close.
        try { OkHttpClient client = this.client; if (client != null) client.dispatcher().executorService().shutdown(); } catch (Exception ignored) {}
    }
}
