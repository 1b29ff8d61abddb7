/*
 * Pill-shaped counter badge built on a text view: counts become text, and text that is null, empty
 * or "0" hides the view while hideOnNull is on. Each layout pass that changes its bounds rebuilds
 * the background as two layered rounded rectangles, with the outer one in the stroke color and the
 * inner fill inset by the stroke width.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.belrazo.common.framework.R;

/**
 * Badge text view.
 * <p>
 * stroke_color: Sets the stroke color on this badge. Defaults to 0 for no stroke.
 * stroke_width: Sets the stroke width on this badge. No effect if
 * stroke_color is not set. Defaults to 0.
 */
public class ExtBadgeView extends AppCompatTextView {
    private int badgeCount;
    /**
     * The fill color starts as the danger color and is replaced by the color of a plain
     * ColorDrawable background whenever the background is rebuilt.
     */
    private int backgroundColor = 0;
    private int strokeColor = 0;
    private int strokeWidth = 0;
    private boolean hideOnNull = true;

    public ExtBadgeView(Context context) {
        this(context, null);
    }

    public ExtBadgeView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public ExtBadgeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.ExtBadgeView);
        strokeColor = arr.getColor(R.styleable.ExtBadgeView_mx_stroke_color, 0);
        strokeWidth = arr.getDimensionPixelSize(R.styleable.ExtBadgeView_mx_stroke_width, 0);
        arr.recycle();
        backgroundColor = getResources().getColor(R.color.mxColorDanger);
        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        setGravity(Gravity.CENTER);
        setMaxLines(1);
        setSingleLine(true);
        // strokeWidth is in pixels but is added to the dp value with integer division, so a 3 px
        // stroke gives 2 + 1 = 3 dp of side padding.
        setPadding(dpToPx(2 + strokeWidth / 2), 0, dpToPx(2 + strokeWidth / 2), 0);
        setHideOnNull(true);
        // This sets the text to "0", so a new badge starts out GONE.
        setBadgeCount(0);
    }

    private int dpToPx(float dp) {
        float density = getContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5
        // + 0.5 = 5 px.
        return (int)(dp * density + 0.5f);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int height = getHeight();
        // The background is rebuilt only when the bounds changed, and half the height makes the
        // ends fully round: a badge 20 px tall gets a radius of 10.
        if (changed) {
            setBackground(height / 2);
        }
    }

    public void setBackground(int cornerRadius) {
        Drawable drawable = getBackground();
        // Only a plain ColorDrawable, such as one set through setBackgroundColor, is read back
        // here; the LayerDrawable built below is not.
        if (drawable instanceof ColorDrawable) {
            backgroundColor = ((ColorDrawable) drawable).getColor();
        }
        GradientDrawable strokeGD = new GradientDrawable();
        strokeGD.setShape(GradientDrawable.RECTANGLE);
        strokeGD.setCornerRadius(cornerRadius);
        if (strokeColor != 0) strokeGD.setColor(strokeColor);
        GradientDrawable colorGD = new GradientDrawable();
        colorGD.setShape(GradientDrawable.RECTANGLE);
        colorGD.setColor(backgroundColor);
        colorGD.setCornerRadius(cornerRadius);
        Drawable[] arr = new Drawable[] {
                strokeGD, colorGD
        };
        LayerDrawable ld = new LayerDrawable(arr);
        if (strokeWidth != 0) {
            // Insetting the fill layer leaves a ring of strokeWidth pixels of the stroke layer
            // showing; with zero width the fill covers the stroke layer completely.
            ld.setLayerInset(1, strokeWidth, strokeWidth, strokeWidth, strokeWidth);
        }
        super.setBackgroundDrawable(ld);
    }

    public boolean isHideOnNull() {
        return hideOnNull;
    }

    public void setHideOnNull(boolean hide) {
        hideOnNull = hide;
        // Re-applying the current text reruns the visibility check in setText under the new flag.
        setText(getText());
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        if (isHideOnNull()
                && ((text == null) || TextUtils.isEmpty(text) || text.toString().equalsIgnoreCase("0"))) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
        }
        super.setText(text, type);
    }

    public void setBadgeCount(int count) {
        badgeCount = count;
        // badgeCount keeps the raw count, but the text stops at "999+", so a count of 1200 shows
        // "999+".
        if (count > 999) {
            setText("999+");
        } else {
            setText(String.valueOf(count));
        }
    }

    public Integer getBadgeCount() {
        return badgeCount;
    }

}
