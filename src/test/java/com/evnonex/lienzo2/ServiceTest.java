/*
 * Tests the foreground notification service, the home-screen widget and the boot receiver through
 * Robolectric, with a local room server and, where needed, a peer socket. The service controller
 * is kept in a field so tearDown destroys any service a test created. The room rule then
 * disconnects the hub and clears the shared canvas. notification and target read back what the
 * service last posted and which component its PendingIntents start.
 */
package com.evnonex.lienzo2;

import static com.evnonex.lienzo2.LiveRoom.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Jobs 11, 13 and 14: the notification service, the home-screen widget and the start after boot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServiceTest {
    private static final String RED_END =
            "{\"t\":\"end\",\"s\":\"p_1\",\"c\":" + 0xFFE53935 + ",\"w\":40,\"e\":0,\"p\":[0.1,0.5,0.9,0.5]}";
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule public final LiveRoom.Server room = new LiveRoom.Server();
    private ServiceController<NuestroNotifService> service;

    @After public void tearDown() {
        if (service != null) service.destroy();
    }

    private Notification notification() {
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    private static String target(PendingIntent pi) {
        return shadowOf(pi).getSavedIntent().getComponent().getClassName();
    }

    @Test public void startPostsNotificationAndJoinsOnce() throws Exception {
        RoomStore.save(app, "ROOMG", "");
        // startCommand(0, 1) delivers one start with start id 1 to the created service.
        service = Robolectric.buildService(NuestroNotifService.class).create().startCommand(0, 1);
        assertEquals("nuestro_lienzo_lock", notification().getChannelId());
        // A minimum-importance channel is hidden from the lock screen.
        assertEquals(NotificationManager.IMPORTANCE_LOW, app.getSystemService(NotificationManager.class)
                .getNotificationChannel("nuestro_lienzo_lock").getImportance());
        // A second start must not open another socket: the count is 1 when first reached and again
        // after 300 ms of real time.
        service.startCommand(0, 2);
        await(() -> room.connections() == 1);
        Thread.sleep(300);
        await(() -> room.connections() == 1);
    }

    @Test public void partnerActivityRefreshesNotificationAtMostEach400ms() throws Exception {
        RoomStore.save(app, "ROOMH", "");
        service = Robolectric.buildService(NuestroNotifService.class).create().startCommand(0, 1);
        LiveRoom.Peer peer = new LiveRoom.Peer("ROOMH");
        // Two connections: the service's socket for the saved room and the peer's.
        await(() -> room.connections() == 2);

        // A relayed clear makes the service post a notification with big text. Its tap target is
        // the lock-screen canvas, and its first action, "Abrir app", starts MainActivity.
        peer.send("{\"t\":\"clear\"}");
        await(() -> notification().extras.containsKey(Notification.EXTRA_BIG_TEXT));
        Notification n = notification();
        assertEquals(LockedActivity.class.getName(), target(n.contentIntent));
        assertEquals("Abrir app", n.actions[0].title.toString());
        assertEquals(MainActivity.class.getName(), target(n.actions[0].actionIntent));

        // RED_END is a width-40 stroke across y 0.5. After it arrives the notification still shows
        // big text, and the picture appears only once 400 ms of looper time have run, so the
        // refresh is not posted at once.
        peer.send(RED_END);
        await(() -> CoupleCanvas.get().hasContent());
        assertTrue(notification().extras.containsKey(Notification.EXTRA_BIG_TEXT));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNotNull(notification().extras.getParcelable(Notification.EXTRA_PICTURE));
    }

    @Test public void canvasChangesReachPlacedAndLaterWidgets() throws Exception {
        // Checks that NuestroWidget is the receiver registered for widget updates in this package.
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName());
        assertEquals(NuestroWidget.class.getName(),
                app.getPackageManager().queryBroadcastReceivers(update, 0).get(0).activityInfo.name);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // A widget placed before anything is drawn shows a flat background colour instead of a
        // picture.
        int empty = widgets.createWidget(NuestroWidget.class, R.layout.widget_view);
        ImageView emptyPreview = widgets.getViewFor(empty).findViewById(R.id.widget_preview);
        assertEquals(0xFFFAFAFA, ((ColorDrawable) emptyPreview.getBackground()).getColor());

        // With the service created but not started, a stroke put straight into CoupleCanvas
        // through remoteEnd must be rendered to cache/widget/preview.png and shown by the widget
        // that is already placed.
        service = Robolectric.buildService(NuestroNotifService.class).create();
        CoupleCanvas.get().remoteEnd("p_1", java.util.Arrays.asList(0.1f, 0.5f, 0.9f, 0.5f), 0xFFE53935, 40, 0);
        File png = new File(app.getCacheDir(), "widget/preview.png");
        assertEquals(0xFFE53935, BitmapFactory.decodeFile(png.getPath()).getPixel(300, 300));
        ImageView placed = widgets.getViewFor(empty).findViewById(R.id.widget_preview);
        assertEquals(0xFFE53935, ((BitmapDrawable) placed.getDrawable()).getBitmap().getPixel(300, 300));

        // A widget added after the change must show the same picture at once, without a further
        // canvas change.
        int later = widgets.createWidget(NuestroWidget.class, R.layout.widget_view);
        Bitmap shown = ((BitmapDrawable) ((ImageView) widgets.getViewFor(later)
                .findViewById(R.id.widget_preview)).getDrawable()).getBitmap();
        assertEquals(0xFFE53935, shown.getPixel(300, 300));

        // Clicking the widget's root view opens MainActivity.
        widgets.getViewFor(later).findViewById(R.id.widget_root).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void bootStartsTheServiceOnlyWithASavedRoom() {
        // Without a saved room, boot completes without starting a service. With a room saved,
        // MY_PACKAGE_REPLACED sent straight to BootReceiver still starts nothing, while
        // BOOT_COMPLETED then starts NuestroNotifService.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        RoomStore.save(app, "ROOMI", "");
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED)
                .setComponent(new ComponentName(app, BootReceiver.class)));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NuestroNotifService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
