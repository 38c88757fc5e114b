package com.evnonex.lienzo2;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Modelo único del lienzo compartido: trazos locales y remotos. El widget y la notificación
 * se pintan desde renderBitmap().
 *
 * Protocolo: "t":"start" | "pts" | "end".
 * Cada trazo se identifica por "devid_seq". Los puntos locales se mandan en lote cada
 * ~50 ms y completos al terminar el trazo.
 */
public final class CoupleCanvas {
    public interface Listener { void onChanged(); }

    /**
     * Points are flat x,y pairs, so a list of size 6 holds three points. sentIdx counts the floats
     * already sent in a pts or end message.
     */
    public static final class Stroke {
        String id;          // "devid_seq"
        int color;
        float widthDp;
        boolean eraser;
        final List<Float> pts = new ArrayList<>(); // x1,y1,x2,y2... normalizados 0..1
        int sentIdx = 0;
    }

    private static final CoupleCanvas INSTANCE = new CoupleCanvas();
    public static CoupleCanvas get() { return INSTANCE; }

    /**
     * Random per process and below 0xFFFFF, so at most five hex digits. Ids such as "1a2b3_7" keep
     * strokes from different devices apart.
     */
    private static final String DEV_ID =
            Integer.toHexString((int) (Math.random() * 0xFFFFF));
    private long seq = 1;

    private final List<Stroke> strokes = new ArrayList<>();
    private final Map<String, Stroke> liveRemote = new HashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    private long lastLocalSend = 0;

    private CoupleCanvas() {}

    /**
     * A duplicate registration is ignored.
     */
    public void addListener(Listener l) { if (!listeners.contains(l)) listeners.add(l); }
    public void removeListener(Listener l) { listeners.remove(l); }

    private void notifyChanged() {
        for (Listener l : listeners) {
            // A failing listener is skipped so the rest are still notified.
            try { l.onChanged(); } catch (Throwable ignored) {}
        }
    }

    /** Comienza un trazo local. El borrador es 2.2 veces más grueso. */
    public Stroke beginStroke(int color, float widthDp, boolean eraser,
                              float nx, float ny) {
        Stroke s = new Stroke();
        s.id = DEV_ID + "_" + (seq++);
        // Eraser width example: 10 dp becomes 22 dp.
        s.color = color; s.widthDp = eraser ? widthDp * 2.2f : widthDp; s.eraser = eraser;
        s.pts.add(nx); s.pts.add(ny);
        strokes.add(s);
        sendLocal("start", s, false);
        notifyChanged();
        return s;
    }

    /** Agrega un punto al trazo local. Manda en lote cada ~50 ms. */
    public void addPoint(Stroke s, float nx, float ny) {
        if (s == null) return;
        s.pts.add(nx); s.pts.add(ny);
        long now = System.currentTimeMillis();
        // The 50 ms window is shared by all strokes through lastLocalSend. Points added inside the
        // window wait for a later batch or for end.
        if (now - lastLocalSend >= 50 && (s.pts.size() > s.sentIdx)) {
            sendLocal("pts", s, false);
            lastLocalSend = now;
        }
        notifyChanged();
    }

    /** Cierra y publica el trazo local completo. */
    public void finishStroke(Stroke s) {
        if (s == null) return;
        // end carries the full point list, so a receiver that missed batches still ends up with
        // the whole stroke.
        sendLocal("end", s, true);
        notifyChanged();
    }

    private void sendLocal(String type, Stroke s, boolean includeAll) {
        try {
            JSONObject msg = new JSONObject();
            msg.put("t", type);
            msg.put("s", s.id);
            switch (type) {
                case "start":
                    msg.put("c", s.color);
                    msg.put("w", s.widthDp);
                    msg.put("e", s.eraser ? 1 : 0);
                    msg.put("x", s.pts.get(0));
                    msg.put("y", s.pts.get(1));
                    break;
                case "pts":
                    List<Float> nuevos = new ArrayList<>(
                            s.pts.subList(s.sentIdx, s.pts.size()));
                    // An empty batch sends nothing and leaves sentIdx unchanged.
                    if (nuevos.isEmpty()) return;
                    msg.put("p", new JSONArray(nuevos));
                    break;
                case "end":
                    msg.put("c", s.color);
                    msg.put("w", s.widthDp);
                    msg.put("e", s.eraser ? 1 : 0);
                    msg.put("p", new JSONArray(s.pts));
                    break;
            }
            // start does not advance sentIdx, so the first pts batch begins at index 0 and repeats
            // the start point.
            if (type.equals("pts") || type.equals("end")) s.sentIdx = s.pts.size();
            RoomHub.get().send(msg);
        } catch (Exception ignored) {}
    }

    // ----- Recepción remota -----

    public void remoteStart(String id, int color, float widthDp, int eraserFlag,
                             float nx, float ny) {
        Stroke s = new Stroke();
        s.id = id; s.color = color; s.widthDp = widthDp;
        s.eraser = (eraserFlag == 1);
        s.pts.add(nx); s.pts.add(ny);
        liveRemote.put(id, s);
        strokes.add(s);
        notifyChanged();
    }

    public void remotePts(String id, List<Float> newPts) {
        Stroke s = liveRemote.get(id);
        // Points for a stroke whose start was not seen, or that has already ended, are dropped.
        if (s == null) return;
        s.pts.addAll(newPts);
        notifyChanged();
    }

    public void remoteEnd(String id, List<Float> allPts, int color,
                           float widthDp, int eraserFlag) {
        // end replaces all points. If start never arrived, the stroke is created here. A repeated
        // end for the same id appends another copy, because the id is no longer live.
        Stroke inc = liveRemote.remove(id);
        if (inc == null) {
            inc = new Stroke(); inc.id = id;
            strokes.add(inc);
        }
        inc.color = color; inc.widthDp = widthDp; inc.eraser = (eraserFlag == 1);
        inc.pts.clear();
        inc.pts.addAll(allPts);
        notifyChanged();
    }

    public void remoteSync(List<Stroke> incoming) {
        // Replaces everything, including a local stroke still being drawn; that stroke's later
        // points and end are still sent but no longer drawn here.
        strokes.clear();
        liveRemote.clear();
        if (incoming != null) {
            for (Stroke s : incoming) {
                if (s != null) strokes.add(s);
            }
        }
        notifyChanged();
    }

    public void clearAll() {
        strokes.clear();
        liveRemote.clear();
        notifyChanged();
    }

    public boolean hasContent() {
        // Needs at least 4 floats, meaning two points, in a non-eraser stroke; eraser strokes
        // alone never count.
        for (Stroke s : strokes) if (!s.eraser && s.pts.size() >= 4) return true;
        return false;
    }

    public int strokeCount() { return strokes.size(); }

    // ----- Render (usado por el widget y la notificación) -----

    public void render(Canvas c, int w, int h) {
        Paint p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setAntiAlias(true);
        // Canvas density is in dpi, so 480 gives a scale of 3 and 4 dp draws as 12 px. With no
        // density set, the system display density is used.
        float density = c.getDensity() > 0
                ? c.getDensity() / (float) DisplayMetrics.DENSITY_DEFAULT
                : Resources.getSystem().getDisplayMetrics().density;

        for (Stroke s : strokes) {
            // The eraser paints white, which matches the white background laid down by
            // renderBitmap.
            p.setColor(s.eraser ? Color.WHITE : s.color);
            p.setStrokeWidth(s.widthDp * density);
            Path path = new Path();
            boolean first = true;
            // The i + 1 bound skips a trailing unpaired float. A single-point stroke only moves
            // the path and draws nothing.
            for (int i = 0; i + 1 < s.pts.size(); i += 2) {
                float x = clamp01(s.pts.get(i)) * w;
                float y = clamp01(s.pts.get(i + 1)) * h;
                if (first) { path.moveTo(x, y); first = false; }
                else path.lineTo(x, y);
            }
            c.drawPath(path, p);
        }
    }

    public Bitmap renderBitmap(int w, int h) {
        // createBitmap rejects zero or negative sizes, hence the minimum of 1.
        Bitmap b = Bitmap.createBitmap(Math.max(1, w), Math.max(1, h),
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.WHITE);
        render(c, Math.max(1, w), Math.max(1, h));
        return b;
    }

    private static float clamp01(float v) { return Math.max(0f, Math.min(1f, v)); }
}
