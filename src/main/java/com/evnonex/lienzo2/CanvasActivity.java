package com.evnonex.lienzo2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.OutputStream;

/** Lienzo compartido de la sala. */
public class CanvasActivity extends Activity implements RoomHub.Listener {
    private SharedDrawingView draw;
    private TextView txtStatus;
    private Button btnCode;
    private String code;
    private boolean leaving = false;

    /**
     * Paired by index with SWATCH_COLORS, so both arrays must keep the same length and order.
     */
    private static final int SWATCH_IDS[] = {
            R.id.swatch_black, R.id.swatch_pink, R.id.swatch_red,
            R.id.swatch_blue, R.id.swatch_green, R.id.swatch_orange,
            R.id.swatch_purple };
    private static final int SWATCH_COLORS[] = {
            0xFF000000, // negro
            0xFFFF4D8C, // rosa
            0xFFE53935, // rojo
            0xFF1E88E5, // azul
            0xFF2E9E4F, // verde
            0xFFFB8C00, // naranja
            0xFF8E24AA  // violeta
    };

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_canvas);

        // Without a room code there is nothing to join, so the activity closes before touching any
        // view.
        code = getIntent().getStringExtra("code");
        if (code == null || code.isEmpty()) {
            finish(); return;
        }

        draw = findViewById(R.id.canvas);
        txtStatus = findViewById(R.id.txt_status);
        btnCode = findViewById(R.id.btn_code);
        btnCode.setText(code);

        // paleta
        for (int i = 0; i < SWATCH_IDS.length; i++) {
            final int col = SWATCH_COLORS[i];
            ImageButton b = findViewById(SWATCH_IDS[i]);
            // Picking a colour also leaves eraser mode.
            b.setOnClickListener(v -> { draw.setColor(col); draw.setEraser(false); });
        }
        // borrador
        findViewById(R.id.btn_eraser).setOnClickListener(
                v -> draw.setEraser(true));
        // borrar
        findViewById(R.id.btn_clear).setOnClickListener(v -> confirmClear());
        // guardar PNG
        findViewById(R.id.btn_save).setOnClickListener(v -> savePng());
        // salir
        findViewById(R.id.btn_leave).setOnClickListener(v -> leave());
        // tocar el código lo copia
        btnCode.setOnClickListener(v -> {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("codigo", code));
            toast(R.string.copied);
        });

        txtStatus.setText(R.string.canvas_status_connecting);
        RoomHub.connect(this, code);
        RoomHub.get().addListener(this);

        // Notificación persistente del servicio
        NuestroNotifService.ensureRunning(this);

        askNotificationPermission();
    }

    private void askNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; earlier versions grant it
        // at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ApiCompat.checkPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                ApiCompat.requestPermissions(this,
                        new String[] { android.Manifest.permission.POST_NOTIFICATIONS }, 100);
            }
        }
    }

    // ----- RoomHub.Listener -----
    @Override public void onPresence(String status) {
        // Hub callbacks are moved onto the UI thread before the view is touched.
        runOnUiThread(() -> txtStatus.setText(status));
    }
    @Override public void onSync() {
        runOnUiThread(() -> txtStatus.setText(R.string.sync_live));
    }

    private void confirmClear() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.confirm_clear)
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.si, (d, w) -> {
                    // The clear goes both to the room and to the local model; clearing only one
                    // would leave the two screens out of step.
                    RoomHub.sendClear();
                    CoupleCanvas.get().clearAll();
                }).show();
    }

    private void savePng() {
        // There is nothing to save while the canvas has no drawn content.
        if (!draw.hasContent()) { toast(R.string.dibuja_algo); return; }
        try {
            Bitmap out = draw.getBitmap();
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Images.Media.DISPLAY_NAME, "cerca_" + code + ".png");
            cv.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            // RELATIVE_PATH exists only from API 29; earlier versions store the file in the
            // default images location.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                cv.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Cerca");
            Uri uri = getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            if (uri != null) {
                try (OutputStream os = getContentResolver().openOutputStream(uri)) {
                    // PNG is lossless, so the quality value 100 is ignored.
                    if (os != null) out.compress(Bitmap.CompressFormat.PNG, 100, os);
                }
                toast(R.string.saved_ok);
            }
        } catch (Exception e) { Log.e("NLienzo", "save fail", e); }
    }

    private void leave() {
        // Disconnecting and clearing the stored code makes MainActivity and BootReceiver treat the
        // app as having no room afterwards.
        leaving = true;
        RoomHub.disconnect();
        RoomStore.clear(this);
        startActivity(new Intent(this, WelcomeActivity.class));
        finish();
    }

    private void toast(int resId) { Toast.makeText(this, resId, Toast.LENGTH_SHORT).show(); }

    @Override protected void onDestroy() {
        super.onDestroy();
        // La sala sigue conectada; solo se quita el listener.
        RoomHub.get().removeListener(this);
    }
}
