/*
 * A canvas view that turns touches into strokes on the shared CoupleCanvas and repaints whenever
 * CoupleCanvas reports a change. Touch points are scaled to 0..1 of the view size before they go
 * to beginStroke, addPoint and finishStroke. onDraw asks CoupleCanvas to render everything at the
 * current size, so the view itself holds only the brush settings and the stroke in progress.
 */
package com.evnonex.lienzo2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/** Dibuja local y reproduce los trazos remotos (registrado en {@link CoupleCanvas}). */
public class SharedDrawingView extends View implements CoupleCanvas.Listener {

    private final Paint paint = new Paint();
    /**
     * The stroke being drawn by the finger; it is non-null only between ACTION_DOWN and ACTION_UP
     * or ACTION_CANCEL.
     */
    private CoupleCanvas.Stroke local;
    private boolean eraser = false;
    private int color = Color.BLACK;
    private float widthDp = 6f;

    public SharedDrawingView(Context ctx) { super(ctx); init(); }
    public SharedDrawingView(Context ctx, AttributeSet a) { super(ctx, a); init(); }

    private void init() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setAntiAlias(true);
        CoupleCanvas.get().addListener(this);
    }

    /**
     * Picking a color leaves eraser mode, while setEraser leaves the color as it is for when
     * eraser mode is switched off.
     */
    public void setColor(int c) { color = c; eraser = false; }
    public void setEraser(boolean e) { eraser = e; }
    public void setWidthDp(float w) { widthDp = w; }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        CoupleCanvas.get().removeListener(this);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        CoupleCanvas.get().addListener(this);
        invalidate();
    }

    @Override public void onChanged() { invalidate(); }

    @Override public boolean onTouchEvent(MotionEvent e) {
        // Keeps a scrolling parent from taking over the drag.
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        // Math.max(1, …) avoids dividing by zero before layout, and clamping pins drags past the
        // edge: x = 750 on a 500 px view gives 1.5, which is stored as 1.
        float nx = clamp(e.getX() / Math.max(1, getWidth()));
        float ny = clamp(e.getY() / Math.max(1, getHeight()));
        // getAction() is not masked, so events for extra fingers go to the default branch, and
        // moves record only the first pointer.
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                local = CoupleCanvas.get().beginStroke(color, widthDp, eraser, nx, ny);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (local != null) CoupleCanvas.get().addPoint(local, nx, ny);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A gesture the system cancels ends its stroke just as lifting the finger does.
                if (local != null) {
                    CoupleCanvas.get().finishStroke(local);
                    local = null;
                }
                invalidate();
                return true;
            default:
                return super.onTouchEvent(e);
        }
    }

    private float clamp(float v) { return Math.max(0f, Math.min(1f, v)); }

    public boolean hasContent() { return CoupleCanvas.get().hasContent(); }

    public Bitmap getBitmap() {
        return CoupleCanvas.get().renderBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()));
    }

    @Override protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
            CoupleCanvas.get().render(canvas, getWidth(), getHeight());
        } catch (Throwable t) {
            Log.e("NLienzo", "draw error", t);
        }
    }
}
