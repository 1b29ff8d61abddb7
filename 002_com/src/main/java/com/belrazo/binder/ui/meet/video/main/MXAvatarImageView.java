/*
 * Draws a participant's name, with a host or presenter tag, as centered white text over the image.
 * setRoster builds the text and invalidates the view. onDraw paints the image first and then the
 * text on top, sizing the text from the current width.
 */
package com.belrazo.binder.ui.meet.video.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.belrazo.binder.ui.meet.video.MXVideoRoster;

public class MXAvatarImageView extends AppCompatImageView {
    private static Typeface mediumTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);

    private Paint paint;
    private String text;


    public MXAvatarImageView(Context context) {
        super(context);
        setupPaint();
    }

    public MXAvatarImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setupPaint();
    }

    public MXAvatarImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupPaint();
    }

    private void setupPaint() {
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(mediumTypeface);
        final float scale = getResources().getDisplayMetrics().density;
        // This 9dp size holds only until the first draw, which replaces it.
        paint.setTextSize(9 * scale);   // dp

        text = "";
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int xPos = getWidth() / 2;
        // Scales the text with the view width, so a view 320 px wide gets 320 / 160 * 9 = 18 px.
        paint.setTextSize(getWidth() /160f * 9);    // Size in pixel directly.
        // ascent is negative and descent positive, so subtracting their average moves the baseline
        // until the middle of the text sits at the vertical center.
        int yPos = (int) ((getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2)) ;
        canvas.drawText(text, xPos, yPos, paint);
    }

    public void setRoster(MXVideoRoster roster) {
        text = roster.getName();
        if (roster.isHost()) {
            if (roster.isPresenter())
                text += " (Host, Presenter)";
            else
                text += " (Host)";
        }
        else if (roster.isPresenter()) {
            text += " (Presenter)";
        }
        invalidate();
    }
}
