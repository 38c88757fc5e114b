package com.evnonex.lienzo2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;

import roomserver.RoomServer;

/** The room server stand-in on the port that lienzo.room names, and a second phone in a room. */
final class LiveRoom {
    static final int PORT = Integer.parseInt(System.getProperty("lienzo.room").replaceAll(".*:", ""));

    /** Runs the stand-in for each test; afterwards leaves the room and empties the canvas. */
    static final class Server extends ExternalResource {
        RoomServer server;

        void start() throws Exception {
            server = new RoomServer(PORT);
            server.start();
            await(LiveRoom::canConnect);
        }

        int connections() { return server.getConnections().size(); }

        @Override protected void before() throws Exception { start(); }

        @Override protected void after() {
            RoomHub.disconnect();
            CoupleCanvas.get().clearAll();
            try { server.stop(1000); } catch (InterruptedException ignored) { }
        }
    }

    private static boolean canConnect() {
        try (java.net.Socket s = new java.net.Socket("127.0.0.1", PORT)) { return true; }
        catch (Exception e) { return false; }
    }

    /** Runs the main looper until the condition holds, at most 10 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.nanoTime() < end);
            Thread.sleep(20);
        }
    }

    /** The partner's phone: a plain socket that has joined the room and records what it receives. */
    static final class Peer extends WebSocketListener {
        final LinkedBlockingQueue<JSONObject> got = new LinkedBlockingQueue<>();
        final WebSocket ws;

        Peer(String code) throws InterruptedException {
            ws = new OkHttpClient().newWebSocket(new Request.Builder()
                    .url(System.getProperty("lienzo.room") + "/ws?c=" + code).build(), this);
            send("{\"t\":\"join\",\"name\":\"\"}");
            next("sync");
        }

        void send(String json) { ws.send(json); }

        @Override public void onMessage(WebSocket w, String text) {
            try { got.add(new JSONObject(text)); } catch (Exception ignored) { }
        }

        /** The next message of the given type, skipping others. */
        JSONObject next(String type) throws InterruptedException {
            while (true) {
                JSONObject m = got.poll(10, TimeUnit.SECONDS);
                assertTrue("no " + type, m != null);
                if (type.equals(m.optString("t"))) return m;
            }
        }
    }
}
