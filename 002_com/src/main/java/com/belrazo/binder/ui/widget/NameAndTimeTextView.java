/*
 * Draws a name and a time on one line, name on the left and time after it, and shortens the name
 * with an ellipsis when both do not fit. Attributes set the texts, colors, text size, margin and
 * maximum width. measureTexts turns the texts into pixel bounds, which onMeasure uses for the
 * wanted size and onDraw uses for placement. setValues replaces both texts and asks for a new
 * layout, while the color and bold setters take effect only on the next draw.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.common.framework.R;

public class NameAndTimeTextView extends View {

    private String nameText;
    private String timeText;

    private int nameTextColor;
    private int timeTextColor;

    private int textSize;
    private int margin;

    /**
     * Upper limit on the drawn width in pixels; onDraw applies it only when it is above 0.
     */
    private int maxWidth;

    private Paint paint;
    /**
     * Combined text width capped at maxWidth, reported by getRealWidth.
     */
    private int realWidth;
    private Rect nameBounds;
    private Rect timeBounds;
    private boolean nameBold = false;
    private boolean timeBold = false;

    /**
     * Extra 4 dp counted in the wanted width.
     */
    private int gap;

    public NameAndTimeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public NameAndTimeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public NameAndTimeTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(context, attrs, defStyleAttr);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // Only attributes present in the set are visited; missing ones keep the field default 0
        // for colors, text size, margin and maxWidth.
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.NameAndTimeTextView, defStyleAttr, 0);
        int n = ta.getIndexCount();
        for (int i = 0; i < n; i++) {
            int index = ta.getIndex(i);
            if (index == R.styleable.NameAndTimeTextView_nameText) {
                nameText = ta.getString(index);
            } else if (index == R.styleable.NameAndTimeTextView_nameTextColor) {
                nameTextColor = ta.getColor(index, Color.BLACK);
            } else if (index == R.styleable.NameAndTimeTextView_timeText) {
                timeText = ta.getString(index);
            } else if (index == R.styleable.NameAndTimeTextView_timeTextColor) {
                timeTextColor = ta.getColor(index, Color.BLACK);
            } else if (index == R.styleable.NameAndTimeTextView_textSize) {
                textSize = ta.getDimensionPixelSize(index, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
            } else if (index == R.styleable.NameAndTimeTextView_margin) {
                margin = ta.getDimensionPixelSize(index, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics()));
            } else if (index == R.styleable.NameAndTimeTextView_maxWidth) {
                maxWidth = ta.getDimensionPixelSize(index, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics()));
            }
        }
        ta.recycle();

        paint = new Paint();
        paint.setTextSize(textSize);

        nameBounds = new Rect();
        timeBounds = new Rect();

        gap = UIDevice.dip2px(getContext(), 4);
        measureTexts();
    }

    /**
     * Null texts become empty strings so later length and substring calls work, then bounds are
     * measured at the current text size. realWidth is the width of name, time, margin and gap
     * together, cut to maxWidth when larger.
     */
    private void measureTexts() {
        if (nameText == null)
            nameText = "";
        paint.getTextBounds(nameText, 0, nameText.length(), nameBounds);

        if (timeText == null)
            timeText = "";
        paint.getTextBounds(timeText, 0, timeText.length(), timeBounds);

        int textWidth = nameBounds.width() + timeBounds.width() + margin + gap;
        if (textWidth > maxWidth) {
            realWidth = maxWidth;
        } else {
            realWidth = textWidth;
        }
    }

    public void setNameTextBold(boolean bold) {
        this.nameBold = bold;
    }

    public void setTimeTextBold(boolean bold) {
        this.timeBold = bold;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Any mode other than EXACTLY, including AT_MOST, asks for the full content size plus
        // padding.
        if (widthMode != MeasureSpec.EXACTLY) {
            widthSize = nameBounds.width() + timeBounds.width() + margin + gap + getPaddingLeft() + getPaddingRight();
        }

        if (heightMode != MeasureSpec.EXACTLY) {
            heightSize = (nameBounds.height() > timeBounds.height() ? nameBounds.height() : timeBounds.height()) + getPaddingTop() + getPaddingBottom();
        }

        // Adds 4 dp to every measured height, even an exact one.
        setMeasuredDimension(widthSize, heightSize + UIDevice.dip2px(getContext(), 4));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setAntiAlias(true);
        // Re-measured on every draw because the truncation loop below overwrites nameBounds with
        // the bounds of the shortened text.
        measureTexts();
        int realWidth = getWidth();
        if (maxWidth > 0 && realWidth > maxWidth) {
            realWidth = maxWidth;
        }
        int textWidth = nameBounds.width() + timeBounds.width() + margin + gap;

        float baseY;
        if (textWidth > realWidth) {

            // Room left for the name after the time width, the margin and 4 px.
            int nameAvailableWidth = realWidth - timeBounds.width() - margin - 4;

            // shorten the name until it fits, appending an ellipsis
            String tempText;
            int length = nameText.length();
            int tempWidth;
            // Removes one character per pass, starting from the full name plus "...", until the
            // result fits; the shortest try is one character plus "...". An empty name yields just
            // "...", which is then not drawn.
            do {
                tempText = nameText.substring(0, length) + "...";
                paint.getTextBounds(tempText, 0, tempText.length(), nameBounds);
                tempWidth = nameBounds.width();
            } while (--length > 0 && tempWidth > nameAvailableWidth);

            if (!TextUtils.isEmpty(tempText) && !TextUtils.equals(tempText, "...")) {
                paint.setColor(nameTextColor);
                paint.setFakeBoldText(nameBold);
                // Centers the name vertically against a taller time. Bounds tops are negative
                // above the baseline, so height minus bottom gives the ascent; bounds -30..8 put
                // the baseline 30 px below the padding.
                if (timeBounds.height() > nameBounds.height())
                    baseY = getPaddingTop() + (timeBounds.height() - nameBounds.height()) / 2 + (nameBounds.height() - nameBounds.bottom);
                else
                    baseY = getPaddingTop() + (nameBounds.height() - nameBounds.bottom);
                canvas.drawText(tempText, 0, baseY, paint);
            }

            paint.setFakeBoldText(timeBold);
            paint.setColor(timeTextColor);
            baseY = getPaddingTop() + (timeBounds.height() - timeBounds.bottom);
            // The x position equals realWidth minus the time width minus 8, so the time sits near
            // the right edge; realWidth 300 and a time width of 80 place it at 212.
            canvas.drawText(timeText, nameAvailableWidth + margin - 4, baseY, paint);

        } else {
            if (!TextUtils.isEmpty(nameText)) {
                paint.setColor(nameTextColor);
                paint.setFakeBoldText(nameBold);
                if (timeBounds.height() > nameBounds.height()) {
                    baseY = getPaddingTop() + (timeBounds.height() - nameBounds.height()) / 2 + (nameBounds.height() - nameBounds.bottom);
                } else {
                    baseY = getPaddingTop() + (nameBounds.height() - nameBounds.bottom);
                }
                canvas.drawText(nameText, 0, baseY, paint);
            }

            paint.setColor(timeTextColor);
            paint.setFakeBoldText(timeBold);
            baseY = getPaddingTop() + (timeBounds.height() - timeBounds.bottom);
            // The time follows the name directly after the margin; the gap affects only the
            // measured width.
            canvas.drawText(timeText, nameBounds.width() + margin, baseY, paint);
        }
    }

    public void setValues(String nameText, String timeText) {
        this.nameText = nameText;
        this.timeText = timeText;
        measureTexts();
        requestLayout();
        invalidate();
    }

    public int getRealWidth() {
        return realWidth;
    }

    public void setTimeTextColor(int timeTextColor) {
        this.timeTextColor = timeTextColor;
    }

    public void setNameTextColor(int nameTextColor) {
        this.nameTextColor = nameTextColor;
    }
}
