/*
 * Tests the entry screens without a room server. MainActivity routes on whether RoomStore holds a
 * code, and WelcomeActivity creates or joins a room, saves the code and opens the canvas. RoomHub
 * is driven through static calls, so tearDown disconnects it after every test so that no
 * connection carries into the next one.
 */
package com.evnonex.lienzo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1-3: the router, creating a room and joining one. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After public void tearDown() { RoomHub.disconnect(); }

    @Test public void withoutRoomOpensWelcome() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        // With no saved room the router starts no service. With one, it starts NuestroNotifService
        // and passes the code to the canvas as the "code" extra.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test public void withRoomStartsServiceAndOpensCanvas() {
        RoomStore.save(app, "ABC234", "");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(CanvasActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("ABC234", next.getStringExtra("code"));
        assertEquals(NuestroNotifService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test public void createSavesShowsAndOpensCanvasLater() {
        WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        w.findViewById(R.id.btn_create).performClick();
        String code = RoomStore.code(app);
        // Created codes have six characters from A-Z and 2-9, without I, L and O.
        assertTrue(code.matches("[A-HJKMNP-Z2-9]{6}"));
        TextView created = w.findViewById(R.id.txt_created);
        assertEquals(View.VISIBLE, created.getVisibility());
        assertEquals(w.getString(R.string.code_created, code) + "\n"
                + w.getString(R.string.code_created_hint), created.getText().toString());
        // The canvas opens only after a delay: nothing starts at once. After 1600 ms of looper
        // time the canvas intent carries the new code and the welcome screen finishes.
        assertNull(shadowOf(w).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        Intent next = shadowOf(w).getNextStartedActivity();
        assertEquals(code, next.getStringExtra("code"));
        assertTrue(w.isFinishing());
    }

    @Test public void joinTrimsUpperCasesAndRejectsBadCodes() {
        WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        EditText input = w.findViewById(R.id.input_code);
        // Each of these inputs (blank, two letters, one with a hyphen, and one of thirteen
        // letters) must give the error toast, save no code and open no screen.
        for (String bad : new String[] { "  ", "ab", "AB-12C", "ABCDEFGHJKMNP" }) {
            input.setText(bad);
            w.findViewById(R.id.btn_join).performClick();
            assertEquals(w.getString(R.string.err_code), ShadowToast.getTextOfLatestToast());
            assertNull(RoomStore.code(app));
            assertNull(shadowOf(w).getNextStartedActivity());
        }
        // Spaces are trimmed and letters upper-cased. The accepted "AB12C" has five characters and
        // contains a 1, so joining is not held to the six-character pattern that created codes
        // follow.
        input.setText("  ab12c ");
        w.findViewById(R.id.btn_join).performClick();
        assertEquals("AB12C", RoomStore.code(app));
        Intent next = shadowOf(w).getNextStartedActivity();
        assertEquals(CanvasActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("AB12C", next.getStringExtra("code"));
    }
}
