package com.evnonex.lienzo2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/** Arranca el servicio de notificación tras reinicio si ya había código guardado. */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        try {
            // Only the boot broadcast starts anything here; other actions that reach this receiver
            // are ignored.
            if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
            String code = RoomStore.code(ctx);
            // Without a stored room code there is no room to follow, so no service is started.
            if (code == null || code.isEmpty()) return;
            Intent i = new Intent(ctx, NuestroNotifService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i);
            else ctx.startService(i);
        } catch (Exception ignored) {}
    }
}
