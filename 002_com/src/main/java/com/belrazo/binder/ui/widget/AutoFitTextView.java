package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * AutoFitTextView is a text view that shrinks the text size and spreads the
 * text over several lines to fit within the view size.
 */
public class AutoFitTextView extends TextView {
    private static float minTextSize = 15;
    private static float maxTextSize = 50;
    // Attributes
    private TextPaint textPaint;
    // To know when to keep the text size
    private float minFitSize;
    private float startTextSize;

    public AutoFitTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        textPaint = new TextPaint();
        textPaint.set(this.getPaint());
        startTextSize = this.getTextSize();
        // A starting size at or below the 15px floor is raised to 50px, so the loop has room to
        // shrink.
        if (startTextSize <= minTextSize) {
            startTextSize = maxTextSize;
        }
        minFitSize = minTextSize;
    }

    private void fitTextToBounds(String text, int boundWidth, int boundHeight) {
        if (boundWidth > 0 && boundHeight > 0) {
            final int availWidth = boundWidth - getPaddingLeft() - getPaddingRight();
            final int availHeight = boundHeight - getPaddingBottom() - getPaddingTop();
            int realWidth = availWidth;

            // get multiplier and extra
            float lineSpacingMultiplier = 1.0f;
            float lineSpacingExtra = 0.0f;
            // Line spacing is only read on API levels above 16. Older versions use multiplier 1
            // and extra 0.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                lineSpacingMultiplier = this.getLineSpacingMultiplier();
                lineSpacingExtra = this.getLineSpacingExtra();
            }

            float testSize = startTextSize;
            // set the text to init size to avoid errors
            textPaint.setTextSize(testSize);
            // init line == 1
            int necessaryLines = 1;
            int maxLines = 1;
            // Each pass either stops because the text fits, widens the width budget to more lines,
            // or shrinks the size by 1px. For example, with availWidth 200, availHeight 120 and
            // fontHeight 40, the text gets 3 lines and a 600px budget. A 650px text then shrinks
            // until it is under 600px or the size reaches the floor.
            while (testSize > minFitSize) {
                int textWidth = (int) this.textPaint.measureText(text);
                int fontHeight = round((this.textPaint.getFontMetricsInt(null))
                        * lineSpacingMultiplier + lineSpacingExtra);
                // check whether this size fit
                if (textWidth < realWidth) {
                    break;
                } else {
                    // if it not fix in one line check it in several
                    necessaryLines = (availHeight / fontHeight);
                    if (necessaryLines > maxLines) {
                        maxLines = necessaryLines;
                        realWidth = availWidth * necessaryLines;
                    } else {
                        testSize--;// if the width not fit decreases the
                        // size of text
                        if (testSize <= minFitSize) {
                            testSize = minFitSize;
                            break;
                        }
                        textPaint.setTextSize(testSize);
                    }
                }
            }

            // Multi-line mode is only switched on here and never switched back off.
            if (necessaryLines >= 2) {
                // Autofit in more than one line
                setSingleLine(false);
                setMaxLines(necessaryLines);
            }

            // Text size setted.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, testSize);
        }
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start,
            final int before, final int after) {
        super.onTextChanged(text, start, before, after);

        // Before layout the width and height are 0, so fitting is skipped; onSizeChanged runs it
        // once a size exists.
        fitTextToBounds(text.toString(), getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w != oldw || h != oldh) {
            fitTextToBounds(getText().toString(), w, h);
        }
    }

    // rounds to the nearest int using 24-bit fixed-point arithmetic
    public static int round(float value) {
        // Scales by 2^24, adds half a unit (2^23) and shifts back, so halves round up. For
        // example, 2.5 gives 3 and 2.4 gives 2.
        long lx = (long) (value * 16777216);
        return (int) ((lx + (long) 0x800000) >> 24);
    }
}
