/*
 * Edit field that asks ViewUtil.resizeText to fit its text whenever the text or the view size
 * changes, passing its starting text size and a minimum size read from the ResizingText styleable.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import com.belrazo.binder.ui.util.ViewUtil;
import com.belrazo.common.framework.R;

public class ResizingTextEditText extends AppCompatEditText {
    private final int minTextSize;
    private final int defaultTextSize;

    public ResizingTextEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Captured after super has applied the XML attributes, and truncated to whole pixels, so
        // 42.5 becomes 42.
        defaultTextSize = (int) getTextSize();
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ResizingText);
        // Falls back to the default size when resizing_text_min_size is absent, so minimum and
        // default are then equal.
        minTextSize = (int) a.getDimension(R.styleable.ResizingText_resizing_text_min_size,
                defaultTextSize);
        a.recycle();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before,
                                 int lengthAfter) {
        super.onTextChanged(text, start, before, lengthAfter);
        resizeText();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resizeText();
    }

    private void resizeText() {
        ViewUtil.resizeText(this, defaultTextSize, minTextSize);
    }
}
