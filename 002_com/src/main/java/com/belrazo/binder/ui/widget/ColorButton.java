/*
 * A radio button that also draws a filled circle in filledColor at its centre, whose radius grows
 * with strokeSize. As an Observer it takes new stroke sizes from Integer notifications and ignores
 * other data.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;

import com.belrazo.common.framework.R;

import java.util.Observable;
import java.util.Observer;

public class ColorButton extends AppCompatRadioButton implements Observer {

    /**
     * Measured out of 20. At 20 the circle reaches the half-width less the button margin, and
     * smaller values shrink it proportionally.
     */
    private int strokeSize = 4;
    private int filledColor;

    public ColorButton(Context context) {
        super(context);
    }

    public ColorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getStrokeSize() {
        return strokeSize;
    }

    public void setStrokeSize(int strokeSize) {
        if (this.strokeSize != strokeSize) {
            this.strokeSize = strokeSize;
            super.invalidate();
        }
    }

    public int getFilledColor() {
        return filledColor;
    }

    public void setFilledColor(int color) {
        // Unlike setStrokeSize, this does not invalidate, so the new colour appears on the next
        // redraw.
        filledColor = color;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        int _size_x = this.getWidth();
        int _size_y = this.getHeight();

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(filledColor);
        paint.setStyle(Paint.Style.FILL);

        // Example: width 100, margin 10 and strokeSize 4 give (50 - 10) * 4 / 20 = 8. The
        // half-width uses integer division, so width 101 also uses 50.
        float radio = (_size_x / 2 - ColorButton.this.getResources().getDimension(R.dimen.page_detail_button_margin)) * ((float) strokeSize)
                / ((float) 20);
        canvas.drawCircle((float) (_size_x / 2), (float) (_size_y / 2), radio, paint);
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof Integer) {
            setStrokeSize((Integer) data);
        }
    }
}
