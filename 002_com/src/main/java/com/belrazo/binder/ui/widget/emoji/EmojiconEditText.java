/*
 * An edit text that adds no behavior of its own: each of its three constructors passes context,
 * attributes and style unchanged to the emoji-aware AppCompat edit text.
 */
package com.belrazo.binder.ui.widget.emoji;

import android.content.Context;
import android.support.text.emoji.widget.EmojiAppCompatEditText;
import android.util.AttributeSet;

public class EmojiconEditText extends EmojiAppCompatEditText {
    public EmojiconEditText(Context context) {
        super(context);
    }

    public EmojiconEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiconEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
