/*
 * Text view that refits its text through ViewUtil.resizeText on each text change and each size
 * change, using the size it was inflated with as the default and a styleable minimum.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.belrazo.binder.ui.util.ViewUtil;
import com.belrazo.common.framework.R;

public class ResizingTextTextView extends AppCompatTextView {

    private final int minTextSize;
    private final int defaultTextSize;

    public ResizingTextTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // getTextSize returns pixels as a float; the cast drops the fraction.
        defaultTextSize = (int) getTextSize();
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ResizingText);
        // Without resizing_text_min_size in the layout, the minimum equals the default size.
        minTextSize = (int) a
                .getDimension(R.styleable.ResizingText_resizing_text_min_size, defaultTextSize);
        a.recycle();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before,
                                 int lengthAfter) {
        super.onTextChanged(text, start, before, lengthAfter);
        // Runs on every edit, so the size is recomputed as text is typed or replaced in code.
        refitText();

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        refitText();
    }

    private void refitText() {
        ViewUtil.resizeText(this, defaultTextSize, minTextSize);
    }

}
