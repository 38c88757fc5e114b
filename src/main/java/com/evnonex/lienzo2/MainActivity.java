package com.evnonex.lienzo2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Router: si ya hay código de sala, arranca el servicio de notificación y va directo al
 * lienzo compartido; si no, abre la bienvenida.
 */
public class MainActivity extends Activity {
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        String code = RoomStore.code(this);
        Intent i;
        if (code != null && !code.isEmpty()) {
            NuestroNotifService.ensureRunning(this);
            i = new Intent(this, CanvasActivity.class);
            i.putExtra("code", code);
        } else {
            i = new Intent(this, WelcomeActivity.class);
        }
        // NEW_TASK allows the start from outside an existing task, such as the notification.
        // CLEAR_TOP drops activities above an existing target.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        // The router finishes so Back never returns to it.
        finish();
    }
}
