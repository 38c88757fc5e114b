/*
 * Entry screen that either makes a new room code or takes one typed in, saves it through RoomStore
 * with an empty name, and then hands over to CanvasActivity. Both buttons end in openCanvas, which
 * calls NuestroNotifService.ensureRunning first and finishes this activity so that Back does not
 * return here.
 */
package com.evnonex.lienzo2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/** Bienvenida: crear una sala (genera código) o entrar con uno, y luego abre el lienzo. */
public class WelcomeActivity extends Activity {

    private EditText inputCode;
    private TextView txtCreated;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_welcome);

        inputCode = findViewById(R.id.input_code);
        txtCreated = findViewById(R.id.txt_created);
        Button btnCreate = findViewById(R.id.btn_create);
        Button btnJoin = findViewById(R.id.btn_join);

        btnCreate.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // One tap makes one room: the button stays off until the canvas opens.
                v.setEnabled(false);
                final String code = RoomStore.newCode();
                RoomStore.save(WelcomeActivity.this, code, "");
                txtCreated.setVisibility(View.VISIBLE);
                txtCreated.setText(getString(R.string.code_created, code)
                        + "\n" + getString(R.string.code_created_hint));
                // The 1.6 s delay leaves the new code on screen before the canvas replaces this
                // activity.
                btnCreate.postDelayed(new Runnable() {
                    @Override public void run() { openCanvas(code); }
                }, 1600);
            }
        });

        btnJoin.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Locale.ROOT makes upper-casing the same under every device locale. For example "
                // ab3cd " becomes "AB3CD" and passes, while "ab" fails the 3–12 length check and
                // shows err_code.
                String code = inputCode.getText().toString().trim().toUpperCase(Locale.ROOT);
                if (!code.matches("[A-Z0-9]{3,12}")) { toast(R.string.err_code); return; }
                RoomStore.save(WelcomeActivity.this, code, "");
                openCanvas(code);
            }
        });
    }

    private void openCanvas(String code) {
        NuestroNotifService.ensureRunning(this);
        Intent go = new Intent(this, CanvasActivity.class);
        // The code travels as the "code" extra as well as in RoomStore.
        go.putExtra("code", code);
        startActivity(go);
        finish();
    }

    private void toast(int res) { Toast.makeText(this, res, Toast.LENGTH_SHORT).show(); }
}
