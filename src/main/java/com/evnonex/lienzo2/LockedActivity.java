package com.evnonex.lienzo2;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

/**
 * Lienzo compartido que se abre desde la notificación, también con la pantalla bloqueada:
 * paleta, borrador y borrar todo.
 */
public class LockedActivity extends Activity implements RoomHub.Listener {
    private SharedDrawingView draw;

    /**
     * Same swatches as CanvasActivity; keep both pairs of arrays in step.
     */
    private static final int SWATCH_IDS[] = {
            R.id.swatch_black, R.id.swatch_pink, R.id.swatch_red,
            R.id.swatch_blue, R.id.swatch_green, R.id.swatch_orange,
            R.id.swatch_purple };
    private static final int SWATCH_COLORS[] = {
            0xFF000000, 0xFFFF4D8C, 0xFFE53935, 0xFF1E88E5,
            0xFF2E9E4F, 0xFFFB8C00, 0xFF8E24AA };

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        // Any failure during setup closes the activity instead of crashing over the lock screen.
        try { init(); } catch (Throwable t) { Log.e("NLienzo", "LockedActivity error", t); finish(); }
    }

    @SuppressWarnings("deprecation")
    private void init() {
        // Mostrar sobre la pantalla de bloqueo en versiones viejas y mantener la pantalla encendida.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            // From API 27 this flag is deprecated, hence the version guard.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_locked);
        draw = findViewById(R.id.canvas);

        findViewById(R.id.btn_close).setOnClickListener(v -> finish());
        for (int i = 0; i < SWATCH_IDS.length; i++) {
            final int col = SWATCH_COLORS[i];
            ImageButton b = findViewById(SWATCH_IDS[i]);
            b.setOnClickListener(v -> { draw.setColor(col); draw.setEraser(false); });
        }
        findViewById(R.id.btn_eraser).setOnClickListener(v -> draw.setEraser(true));
        // Unlike CanvasActivity, this clears at once with no confirmation dialog, in both the room
        // and the local model.
        findViewById(R.id.btn_clear).setOnClickListener(v -> {
            RoomHub.sendClear();
            CoupleCanvas.get().clearAll();
            Toast.makeText(this, R.string.confirm_clear_done, Toast.LENGTH_SHORT).show();
        });

        // Conectar a la sala para ver y mandar los trazos en vivo
        String code = RoomStore.code(this);
        // Without a stored code, no room connection or listener is set up.
        if (code != null && !code.isEmpty()) {
            RoomHub.connect(this, code);
            RoomHub.get().addListener(this);
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        RoomHub.get().removeListener(this);
    }

    // La pantalla bloqueada no muestra status de presencia
    @Override public void onPresence(String status) {}
    @Override public void onSync() {}
}
