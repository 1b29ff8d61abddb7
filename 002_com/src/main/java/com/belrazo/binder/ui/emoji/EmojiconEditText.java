/*
 * A text field that swaps emoji in its text for inline image spans through EmojiconHandler. Size,
 * alignment and the system-default flag come from the Emojicon styleable attributes when the view
 * is inflated, or from the text size when it is built in code. The spans are rebuilt on every text
 * change and on each size change.
 */
package com.belrazo.binder.ui.emoji;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatEditText;
import android.text.style.DynamicDrawableSpan;
import android.util.AttributeSet;

import com.belrazo.binder.R;

import io.github.rockerhieu.emojicon.EmojiconHandler;

@SuppressWarnings("unused")
public class EmojiconEditText extends AppCompatEditText {
    private int emojiconSize;
    private int emojiconAlignment;
    private int textSize;
    private boolean useSystemDefault = false;

    /**
     * Built in code, alignment stays 0, which is DynamicDrawableSpan.ALIGN_BOTTOM, and the emoji
     * size matches the text size in pixels.
     */
    public EmojiconEditText(Context context) {
        super(context);
        emojiconSize = (int) getTextSize();
        textSize = (int) getTextSize();
    }

    public EmojiconEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public EmojiconEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Emojicon);
        // Without the attribute, emoji are sized to the current text size.
        emojiconSize = (int) a.getDimension(R.styleable.Emojicon_emojiconSize, getTextSize());
        emojiconAlignment = a.getInt(R.styleable.Emojicon_emojiconAlignment, DynamicDrawableSpan.ALIGN_BASELINE);
        useSystemDefault = a.getBoolean(R.styleable.Emojicon_emojiconUseSystemDefault,false);
        a.recycle();
        textSize = (int) getTextSize();
        // Setting the same text again fires onTextChanged now that the attribute values are
        // loaded; the superclass constructor can set text while these fields still hold their
        // defaults.
        setText(getText());
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        refreshEmojis();
    }

    public void setEmojiconSize(int pixels) {
        this.emojiconSize = pixels;
        refreshEmojis();
    }

    private void refreshEmojis() {
        EmojiconHandler.addEmojis(getContext(), getText(), emojiconSize, emojiconAlignment, textSize, useSystemDefault);
    }

    /**
     * Nothing is redrawn here, so the flag only takes effect on the next text change or size
     * change.
     */
    public void setUseSystemDefault(boolean useSystemDefault) {
        this.useSystemDefault = useSystemDefault;
    }
}
