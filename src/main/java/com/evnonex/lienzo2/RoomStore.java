/*
 * Keeps the room code and display name in one private SharedPreferences file and makes new room
 * codes.
 */
package com.evnonex.lienzo2;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

/** Guarda el código de sala y el nombre en SharedPreferences. */
public final class RoomStore {

    private static final String PREFS = "nuestro_lienzo";
    private static final String KEY_CODE = "code";
    private static final String KEY_NAME = "name";

    private static final SecureRandom RANDOM = new SecureRandom();

    private RoomStore() {}

    public static String code(Context ctx) {
        // null means no room has been saved, unlike name, which defaults to an empty string.
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_CODE, null);
    }

    public static String name(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_NAME, "");
    }

    public static void save(Context ctx, String code, String name) {
        SharedPreferences.Editor editor = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        editor.putString(KEY_CODE, code)
                .putString(KEY_NAME, name == null ? "" : name)
                .apply();
    }

    public static void clear(Context ctx) {
        // Removes everything in the file, code and name alike.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }

    public static String newCode() {
        // Six picks from 31 symbols (uppercase letters without I, L and O, plus digits 2–9) give
        // 31^6 = 887,503,681 codes, and each one fits the join pattern in WelcomeActivity.
        final String chars = "ABCDEFGHJKMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return sb.toString();
    }
}
