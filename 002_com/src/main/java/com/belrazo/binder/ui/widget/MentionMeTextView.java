/*
 * Read-only text view that runs any non-empty text through MentionMeUtil.wrapText before display
 * and leaves empty text as it is.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.widget.TextView;

import com.belrazo.binder.ui.util.MentionMeUtil;

public class MentionMeTextView extends AppCompatTextView {

    public MentionMeTextView(Context context) {
        super(context);
    }

    public MentionMeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MentionMeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // The length check keeps empty strings away from wrapText; whatever wrapText returns
        // replaces the text handed to the superclass.
        if(text.length() != 0) {
            text = MentionMeUtil.wrapText(text);
        }
        super.setText(text, type);
    }
}
