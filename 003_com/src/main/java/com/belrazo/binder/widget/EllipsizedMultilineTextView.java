package com.belrazo.binder.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text view whose text may run over its lines and is then cut with an ellipsis at the end of the
 * last line shown.
 */
public class EllipsizedMultilineTextView extends TextView {

    public EllipsizedMultilineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEllipsize(TextUtils.TruncateAt.END);
    }
}
