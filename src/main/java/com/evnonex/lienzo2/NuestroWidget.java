/*
 * Shows a thumbnail of the drawing on home-screen widgets. updatePreview saves the bitmap as a PNG
 * in the cache and pushes a smaller copy to every placed widget. onUpdate, called by the system,
 * rebuilds the widgets from that file alone, which is the only state the two paths share. Both
 * build their views in buildViews, which also makes a tap open MainActivity.
 */
package com.evnonex.lienzo2;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Widget con la miniatura del lienzo. updatePreview() guarda "widget/preview.png" en la caché
 * y refresca los widgets activos; onUpdate() solo lee ese PNG.
 */
public class NuestroWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        // Decoded once and reused for every id; null when no preview has been saved yet or it
        // cannot be read, and then the widget gets the plain background.
        Bitmap bmp = loadPreview(ctx);
        for (int id : ids) mgr.updateAppWidget(id, buildViews(ctx, bmp));
    }

    private static RemoteViews buildViews(Context ctx, Bitmap bmp) {
        RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.widget_view);
        if (bmp != null) views.setImageViewBitmap(R.id.widget_preview, bmp);
        else views.setInt(R.id.widget_preview, "setBackgroundColor", 0xFFFAFAFA);
        // FLAG_IMMUTABLE exists only from API 23 (M), so older devices get just
        // FLAG_UPDATE_CURRENT.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        Intent open = new Intent(ctx, MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, open, flags);
        views.setOnClickPendingIntent(R.id.widget_root, pi);
        views.setOnClickPendingIntent(R.id.widget_preview, pi);
        return views;
    }

    // Guarda la miniatura y la muestra en los widgets activos
    public static void updatePreview(Context ctx, Bitmap preview) {
        // Any failure here, a null preview included, returns before the widgets are touched, so
        // they keep their old image.
        try {
            File dir = new File(ctx.getCacheDir(), "widget");
            if (!dir.exists() && !dir.mkdirs()) return;
            File f = new File(dir, "preview.png");
            try (FileOutputStream o = new FileOutputStream(f)) {
                preview.compress(Bitmap.CompressFormat.PNG, 85, o);
            }
        } catch (Exception e) { return; }

        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, NuestroWidget.class));
        if (ids.length > 0) {
            // The full bitmap goes to disk, but widgets get a copy of at most 600 px per side, and
            // one RemoteViews serves all ids.
            RemoteViews views = buildViews(ctx, scaleForWidget(preview));
            for (int id : ids) mgr.updateAppWidget(id, views);
        }
    }

    // Reduce el bitmap (máx. 600px por lado) antes de pasarlo por el RemoteViews.
    private static Bitmap scaleForWidget(Bitmap src) {
        final int max = 600;
        int w = src.getWidth(), h = src.getHeight();
        if (w <= max && h <= max) return src;
        // One factor for both sides keeps the aspect ratio: a 2000x1000 source gives s = min(0.3,
        // 0.6) = 0.3 and a 600x300 result, while Math.max(1, …) keeps a very thin image at least 1
        // px wide.
        float s = Math.min((float) max / w, (float) max / h);
        int nw = Math.max(1, Math.round(w * s)), nh = Math.max(1, Math.round(h * s));
        return Bitmap.createScaledBitmap(src, nw, nh, true);
    }

    // Decodifica con inSampleSize (potencia de 2) para no cargar el PNG completo en memoria.
    private static Bitmap loadPreview(Context ctx) {
        try {
            File f = new File(ctx.getCacheDir(), "widget/preview.png");
            if (!f.exists()) return null;
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass fills only outWidth and outHeight and allocates no pixels.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getAbsolutePath(), o);
            final int maxDim = 900;
            // The sample doubles until both sides fit 900. A 2000x1500 file goes 1 → 2 (1000 is
            // still too wide) → 4, so it decodes at 500x375.
            int sample = 1;
            while (o.outWidth / sample > maxDim || o.outHeight / sample > maxDim) sample *= 2;
            o.inJustDecodeBounds = false;
            o.inSampleSize = sample;
            return BitmapFactory.decodeFile(f.getAbsolutePath(), o);
        } catch (Exception e) { return null; }
    }
}
