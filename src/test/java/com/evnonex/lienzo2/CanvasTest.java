/*
 * Drives the canvas screen under Robolectric against a local room server, with a second socket
 * client in room ROOMD, and checks what each button does on screen and what reaches the other
 * member. setUp joins the peer before opening the canvas, so the peer is already in the room when
 * the app's strokes and clear are relayed. openCanvas returns only once the status reads live. The
 * room rule restarts the server for each test and afterwards disconnects the hub and empties the
 * shared canvas, so every test starts blank. Native graphics mode lets saved bitmaps be decoded
 * and their pixels read.
 */
package com.evnonex.lienzo2;

import static com.evnonex.lienzo2.LiveRoom.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6-9 and 15, and the palette and eraser: the actions of the canvas screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasTest {
    @Rule public final LiveRoom.Server room = new LiveRoom.Server();
    private LiveRoom.Peer peer;
    private CanvasActivity a;

    @Before public void setUp() throws Exception {
        peer = new LiveRoom.Peer("ROOMD");
        a = RoomTest.openCanvas("ROOMD");
    }

    /**
     * Clicks clear, answers the confirmation dialog with the given button, then runs the main
     * looper so work the answer posts (such as sending clear) has happened before the caller
     * asserts.
     */
    private void answerClear(int button) {
        a.findViewById(R.id.btn_clear).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void clearAsksAndClearsBothScreens() throws Exception {
        RoomTest.drawLine(a.findViewById(R.id.canvas));
        // The negative answer must keep the stroke. Only the positive answer below must empty the
        // canvas and make the room relay a clear to the peer.
        answerClear(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(CoupleCanvas.get().hasContent());
        answerClear(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, CoupleCanvas.get().strokeCount());
        peer.next("clear");
    }

    @Test public void eraserAndSwatchesChangeTheStroke() throws Exception {
        a.findViewById(R.id.btn_eraser).performClick();
        RoomTest.drawLine(a.findViewById(R.id.canvas));
        JSONObject start = peer.next("start");
        // After the eraser button, the stroke's start message carries e=1 and width 6 * 2.2 = 13.2
        // (within 0.01). Picking a swatch afterwards must switch back to e=0 with that swatch's
        // colour value.
        assertEquals(1, start.getInt("e"));
        assertEquals(6 * 2.2, start.getDouble("w"), 0.01);
        a.findViewById(R.id.swatch_purple).performClick();
        RoomTest.drawLine(a.findViewById(R.id.canvas));
        start = peer.next("start");
        assertEquals(0, start.getInt("e"));
        assertEquals(0xFF8E24AA, start.getInt("c"));
    }

    @Test public void saveWritesAPngThroughMediaStore() throws Exception {
        ShadowContentResolver resolver = shadowOf(a.getContentResolver());
        a.findViewById(R.id.btn_save).performClick();
        // With nothing drawn, saving only shows a toast and inserts nothing into the media store.
        assertEquals(a.getString(R.string.dibuja_algo), ShadowToast.getTextOfLatestToast());
        assertTrue(resolver.getInsertStatements().isEmpty());

        a.findViewById(R.id.swatch_green).performClick();
        RoomTest.drawLine(a.findViewById(R.id.canvas));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Registers a stream for the media URI with id 1, which the first insert is expected to
        // get, so the PNG bytes written there can be decoded below.
        resolver.registerOutputStream(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), png);
        a.findViewById(R.id.btn_save).performClick();
        assertEquals("cerca_ROOMD.png", resolver.getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        Bitmap saved = BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
        // drawLine runs through the vertical middle from a quarter to three quarters of the width,
        // so the centre pixel of the saved image must carry the green swatch's value.
        assertEquals(0xFF2E9E4F, saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2));
        assertEquals(a.getString(R.string.saved_ok), ShadowToast.getTextOfLatestToast());
    }

    @Test public void tapOnCodeCopiesIt() {
        // The code button puts the room code on the clipboard as plain text and confirms with a
        // toast.
        a.findViewById(R.id.btn_code).performClick();
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ROOMD", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(a.getString(R.string.copied), ShadowToast.getTextOfLatestToast());
    }

    @Test public void leaveForgetsTheRoomAndOpensWelcome() throws Exception {
        // A room is saved first so the test can see that leaving removes it.
        RoomStore.save(a, "ROOMD", "");
        a.findViewById(R.id.btn_leave).performClick();
        assertNull(RoomStore.code(a));
        assertFalse(RoomHub.isConnected());
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
        // After leaving, only the peer's socket stays open, so the server's connection count falls
        // to 1.
        await(() -> room.connections() == 1);
    }

    @Test public void asksForNotificationsOnlyWhenNotGranted() {
        // The canvas opened in setUp asks for the notification permission because it is not yet
        // granted. Once it is granted, a second canvas for the same room asks for nothing.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Intent i = new Intent(a, CanvasActivity.class).putExtra("code", "ROOMD");
        CanvasActivity b = Robolectric.buildActivity(CanvasActivity.class, i).setup().get();
        assertNull(shadowOf(b).getLastRequestedPermission());
    }

    @Test public void withoutCodeClosesAtOnce() {
        // Without a "code" extra the canvas finishes during setup.
        assertTrue(Robolectric.buildActivity(CanvasActivity.class).setup().get().isFinishing());
    }
}
