/*
 * Checks the lock-screen canvas, which takes its room from RoomStore rather than an intent extra,
 * against the local room server and a peer. Its eraser and swatches behave like the canvas
 * screen's, but clear acts at once with a toast instead of a dialog.
 */
package com.evnonex.lienzo2;

import static com.evnonex.lienzo2.LiveRoom.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 12: the lock-screen canvas. */
@RunWith(RobolectricTestRunner.class)
public class LockedTest {
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule public final LiveRoom.Server room = new LiveRoom.Server();

    @Test public void drawsClearsAtOnceAndCloses() throws Exception {
        LiveRoom.Peer peer = new LiveRoom.Peer("ROOME");
        RoomStore.save(app, "ROOME", "");
        LockedActivity l = Robolectric.buildActivity(LockedActivity.class).setup().get();
        // Two connections: the peer's and the one the lock screen opens for the saved room.
        await(() -> room.connections() == 2);

        l.findViewById(R.id.btn_eraser).performClick();
        RoomTest.drawLine(l.findViewById(R.id.canvas));
        assertEquals(1, peer.next("start").getInt("e"));
        l.findViewById(R.id.swatch_orange).performClick();
        RoomTest.drawLine(l.findViewById(R.id.canvas));
        JSONObject start = peer.next("start");
        assertEquals(0, start.getInt("e"));
        assertEquals(0xFFFB8C00, start.getInt("c"));

        // There is no dialog: the stroke count is zero right after the click. The looper is idled
        // before the peer is expected to receive clear, so the send can run.
        l.findViewById(R.id.btn_clear).performClick();
        assertEquals(0, CoupleCanvas.get().strokeCount());
        assertEquals(l.getString(R.string.confirm_clear_done), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        peer.next("clear");

        l.findViewById(R.id.btn_close).performClick();
        assertTrue(l.isFinishing());
    }

    @Test public void joinsOnlyWithASavedRoomAndOnlyOnce() throws Exception {
        // With no saved room the lock screen does not connect. After the canvas has joined ROOMF,
        // a second lock screen must reuse that connection. The 500 ms real wait gives a second
        // socket time to appear before the count is read.
        Robolectric.buildActivity(LockedActivity.class).setup();
        assertFalse(RoomHub.isConnected());
        RoomStore.save(app, "ROOMF", "");
        RoomTest.openCanvas("ROOMF");
        Robolectric.buildActivity(LockedActivity.class).setup();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, room.connections());
    }
}
