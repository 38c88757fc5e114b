package com.evnonex.lienzo2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;

/** Envoltorios para llamadas a APIs nuevas, usadas tras comprobar la versión. */
final class ApiCompat {
    /**
     * Each wrapper calls an API newer than the minimum, so callers must check Build.VERSION first:
     * 26 for builder and channel, 23 for permissions, and 29 or later for the typed
     * startForeground.
     */
    private ApiCompat() { }

    static Notification.Builder newBuilder(Context ctx, String channelId) {
        return new Notification.Builder(ctx, channelId);
    }

    static NotificationChannel newChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    static void startForeground(NuestroNotifService svc, int id, Notification n, int type) {
        svc.startForeground(id, n, type);
    }

    static int checkPermission(CanvasActivity a, String perm) {
        return a.checkSelfPermission(perm);
    }

    static void requestPermissions(CanvasActivity a, String[] perms, int code) {
        a.requestPermissions(perms, code);
    }
}
