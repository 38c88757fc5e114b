package com.evnonex.lienzo2;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** Mide igual a su lado más corto → siempre cuadrado. Con protección ante excepciones. */
public class SquareView extends FrameLayout {
    public SquareView(Context ctx) { super(ctx); }
    public SquareView(Context ctx, AttributeSet a) { super(ctx, a); }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        try {
            int w = MeasureSpec.getSize(widthSpec);
            int h = MeasureSpec.getSize(heightSpec);
            // The smaller side is used when both sizes are known; otherwise the non-zero one is
            // used. For example, 1080x1500 gives 1080, and 0x0 falls back to 300.
            int size = (w > 0 && h > 0) ? Math.min(w, h) : Math.max(w, h);
            if (size <= 0) size = 300;
            setMeasuredDimension(size, size);
            // Children get the same exact spec for width and height; measureChildren takes off the
            // padding of each side.
            int cw = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
            measureChildren(cw, cw);
        } catch (Throwable t) {
            setMeasuredDimension(300, 300);
        }
    }
}
