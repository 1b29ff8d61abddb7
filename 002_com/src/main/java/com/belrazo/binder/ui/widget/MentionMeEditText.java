/*
 * Edit field whose non-empty text is passed through MentionMeUtil.wrapText before being stored;
 * empty text is set unchanged.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.belrazo.binder.ui.util.MentionMeUtil;

public class MentionMeEditText extends AutoMentionedTextView implements ClearFocusInterface {

    public MentionMeEditText(Context context) {
        super(context);
    }

    public MentionMeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MentionMeEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // TextView routes its setText overloads into this two-argument form, so overriding it
        // covers every way text is set.
        if (text.length() != 0) {
            text = MentionMeUtil.wrapText(text);
        }
        super.setText(text, type);
    }
}
