/*
 * A multi-value auto-complete field that replaces emoji in its text with inline image spans
 * through EmojiconHandler. Emoji size, alignment and the system-default flag are read from the
 * Emojicon styleable attributes on inflation, or taken from the text size for code-built views.
 * The spans are reapplied whenever the text or the emoji size changes.
 */
package com.belrazo.binder.ui.emoji;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatMultiAutoCompleteTextView;
import android.text.style.DynamicDrawableSpan;
import android.util.AttributeSet;

import com.belrazo.binder.R;

import io.github.rockerhieu.emojicon.EmojiconHandler;

@SuppressWarnings("unused")
public class EmojiconMultiAutoCompleteTextView extends AppCompatMultiAutoCompleteTextView {
    private int emojiconSize;
    private int emojiconAlignment;
    private int textSize;
    private boolean useSystemDefault = false;

    /**
     * Without attributes, alignment stays 0, which is DynamicDrawableSpan.ALIGN_BOTTOM, and emoji
     * use the text size.
     */
    public EmojiconMultiAutoCompleteTextView(Context context) {
        super(context);
        emojiconSize = (int) getTextSize();
        textSize = (int) getTextSize();
    }

    public EmojiconMultiAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public EmojiconMultiAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Emojicon);
        // The current text size in pixels is the fallback emoji size.
        emojiconSize = (int) a.getDimension(R.styleable.Emojicon_emojiconSize, getTextSize());
        emojiconAlignment = a.getInt(R.styleable.Emojicon_emojiconAlignment, DynamicDrawableSpan.ALIGN_BASELINE);
        useSystemDefault = a.getBoolean(R.styleable.Emojicon_emojiconUseSystemDefault,false);
        a.recycle();
        textSize = (int) getTextSize();
        // Reassigning the text makes onTextChanged run with the loaded attributes; text set by the
        // superclass constructor was processed before these fields held their values.
        setText(getText());
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        refreshEmojis();
    }

    /**
     * The new size is applied to the existing text at once, not only to later edits.
     */
    public void setEmojiconSize(int pixels) {
        emojiconSize = pixels;
        refreshEmojis();
    }

    private void refreshEmojis() {
        EmojiconHandler.addEmojis(getContext(), getText(), emojiconSize, emojiconAlignment, textSize, useSystemDefault);
    }

    /**
     * Does not refresh the text, so the change shows only after the next text or size change.
     */
    public void setUseSystemDefault(boolean useSystemDefault) {
        this.useSystemDefault = useSystemDefault;
    }
}
