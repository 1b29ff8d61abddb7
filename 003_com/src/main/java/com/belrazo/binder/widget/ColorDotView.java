/*
 * Draws its color as a filled rounded square whose side is the smaller of the view's width and
 * height.
 */
package com.belrazo.binder.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class ColorDotView extends View {

    private int filledColor;
    private boolean selected;

    public ColorDotView(Context ctx) {
        super(ctx);
    }

    public int getFilledColor() {
        return filledColor;
    }

    public void setFilledColor(int filledColor) {
        // Does not invalidate, so the new color appears on the next redraw.
        this.filledColor = filledColor;
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        int w = getWidth();
        int h = getHeight();
        // Cuts both sides to the shorter one, anchored top-left: an 80x60 view draws a 60x60
        // square at (0,0).
        if(w > h) {
            w = h;
        } else if(w < h) {
            h = w;
        }

        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(filledColor);
        p.setStyle(Paint.Style.FILL);
        RectF r = new RectF();
        r.set(0, 0, w, h);

        float corner = 15.0f;
        c.drawRoundRect(r, corner, corner, p);
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        invalidate();
    }
}
