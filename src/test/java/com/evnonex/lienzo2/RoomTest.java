/*
 * Tests the canvas screen's live link to the room through the local server. Strokes drawn go out
 * as start, pts and end messages, the partner's messages change the shared CoupleCanvas, and the
 * status text follows the connection as it drops and returns. openCanvas and drawLine are also
 * used by the other test classes. Pixels are read from renderBitmap(100, 100) at normalised
 * positions times 100.
 */
package com.evnonex.lienzo2;

import static com.evnonex.lienzo2.LiveRoom.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Jobs 4, 5 and 10: drawing to the room, the partner's drawing live, and reconnecting. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoomTest {
    @Rule public final LiveRoom.Server room = new LiveRoom.Server();

    /**
     * Opens the canvas with the room code as its "code" extra, then waits (up to 10 s through
     * await) for the status to read "En vivo", so callers start with a joined socket.
     */
    static CanvasActivity openCanvas(String code) throws InterruptedException {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CanvasActivity.class);
        CanvasActivity a = Robolectric.buildActivity(CanvasActivity.class, i.putExtra("code", code))
                .setup().get();
        await(() -> "En vivo".equals(status(a)));
        return a;
    }

    static String status(CanvasActivity a) {
        return ((TextView) a.findViewById(R.id.txt_status)).getText().toString();
    }

    /** A stroke across the middle of the view, from a quarter to three quarters of its width. */
    static void drawLine(View v) {
        float y = v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
        // Sends down, move and up at x = width * (k + 1) / 4, that is at 1/4, 1/2 and 3/4 of the
        // width, at half the height. Before each event the main looper's clock moves 60 ms on, so
        // delayed work the view posts can run between events, while event times differ by only k
        // ms.
        for (int k = 0; k < 3; k++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + k, actions[k], v.getWidth() * (k + 1) / 4f, y, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void drawingSendsStartPtsAndEndInTheSwatchColour() throws Exception {
        LiveRoom.Peer peer = new LiveRoom.Peer("ROOMA");
        CanvasActivity a = openCanvas("ROOMA");
        a.findViewById(R.id.swatch_blue).performClick();
        drawLine(a.findViewById(R.id.canvas));

        JSONObject start = peer.next("start");
        assertEquals(0xFF1E88E5, start.getInt("c"));
        assertEquals(0, start.getInt("e"));
        // Trace: start carries x 0.25 from the down event. The second-to-last number of the pts
        // list is the move's x, 0.5. end repeats the stroke id s and the colour, and holds four
        // numbers.
        assertEquals(0.25, start.getDouble("x"), 0.01);
        JSONArray pts = peer.next("pts").getJSONArray("p");
        assertEquals(0.5, pts.getDouble(pts.length() - 2), 0.01);
        JSONObject end = peer.next("end");
        assertEquals(start.getString("s"), end.getString("s"));
        assertEquals(4, end.getJSONArray("p").length());
        assertEquals(0xFF1E88E5, end.getInt("c"));
    }

    @Test public void partnerDrawingSyncAndClearChangeTheCanvasAndStatus() throws Exception {
        LiveRoom.Peer peer = new LiveRoom.Peer("ROOMB");
        // An earlier stroke reaches the later joiner through sync.
        peer.send("{\"t\":\"end\",\"s\":\"p_1\",\"c\":" + 0xFFE53935 + ",\"w\":6,\"e\":0,\"p\":[0.1,0.2,0.9,0.2]}");
        CanvasActivity a = openCanvas("ROOMB");
        // The app joins after the server stored that stroke, so its sync holds one stroke from
        // (0.1, 0.2) to (0.9, 0.2). At 100 by 100 that line crosses pixel (50, 20).
        await(() -> CoupleCanvas.get().strokeCount() == 1);
        assertEquals(0xFFE53935, CoupleCanvas.get().renderBitmap(100, 100).getPixel(50, 20));

        // Asking for a sync again switches the status to the sync_live text.
        RoomHub.sendSync();
        await(() -> a.getString(R.string.sync_live).equals(status(a)));

        peer.send("{\"t\":\"start\",\"s\":\"p_2\",\"c\":" + 0xFF2E9E4F + ",\"w\":6,\"e\":0,\"x\":0.2,\"y\":0.7}");
        peer.send("{\"t\":\"pts\",\"s\":\"p_2\",\"p\":[0.5,0.7]}");
        // The live stroke so far runs from x 0.2 to 0.5 at y 0.7, so pixel (35, 70) lies on it.
        // The end message extends it to 0.8, so (70, 70) turns green only once end is handled. The
        // count stays 2, so an end with the same id s adds no stroke.
        await(() -> CoupleCanvas.get().strokeCount() == 2
                && CoupleCanvas.get().renderBitmap(100, 100).getPixel(35, 70) == 0xFF2E9E4F);
        peer.send("{\"t\":\"end\",\"s\":\"p_2\",\"c\":" + 0xFF2E9E4F + ",\"w\":6,\"e\":0,\"p\":[0.2,0.7,0.8,0.7]}");
        await(() -> CoupleCanvas.get().renderBitmap(100, 100).getPixel(70, 70) == 0xFF2E9E4F);
        assertEquals(2, CoupleCanvas.get().strokeCount());

        peer.send("{\"t\":\"clear\"}");
        await(() -> CoupleCanvas.get().strokeCount() == 0);
        assertFalse(CoupleCanvas.get().hasContent());
    }

    @Test public void closedConnectionShowsReconnectingAndConnectsAgain() throws Exception {
        CanvasActivity a = openCanvas("ROOMC");
        // onPresence records the thread it runs on. Stopping the server must bring at least one
        // presence call, and that call must arrive on the main looper's thread.
        Thread[] toldOn = new Thread[1];
        RoomHub.Listener l = new RoomHub.Listener() {
            @Override public void onSync() { }
            @Override public void onPresence(String text) { toldOn[0] = Thread.currentThread(); }
        };
        RoomHub.get().addListener(l);
        room.server.stop(1000);
        await(() -> "Reconectando…".equals(status(a)));
        RoomHub.get().removeListener(l);
        assertEquals(Looper.getMainLooper().getThread(), toldOn[0]);
        // After the restart, 2.5 s of looper time are run so a reconnect scheduled on the main
        // looper can fire. await then needs one connection and the live status again.
        room.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        await(() -> room.connections() == 1 && "En vivo".equals(status(a)));
    }

    @Test public void theLeftSocketClosingLaterDoesNotReconnect() throws Exception {
        CanvasActivity a = openCanvas("ROOMJ");
        // Leaves ROOMJ and joins ROOMK. The real sleeps and 2.5 s of looper time give the closed
        // ROOMJ socket's late close a chance to trigger a reconnect, yet exactly one connection
        // must remain and the status must stay live.
        RoomHub.disconnect();
        RoomHub.connect(a, "ROOMK");
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        Thread.sleep(300);
        await(() -> room.connections() == 1);
        assertEquals("En vivo", status(a));

        // Leaving while a socket still tries to open must not keep the next join from connecting.
        RoomHub.disconnect();
        // With the server down, the first ROOML socket cannot open and is left at once. The join
        // after the restart must still produce exactly one connection.
        room.server.stop(1000);
        RoomHub.connect(a, "ROOML");
        RoomHub.disconnect();
        room.start();
        RoomHub.connect(a, "ROOML");
        await(() -> room.connections() == 1);
    }
}
