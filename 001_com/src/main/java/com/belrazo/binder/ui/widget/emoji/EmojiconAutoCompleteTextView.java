/*
 * An auto-complete text field that reruns emoji span replacement over its own text after every
 * change. The size, alignment and system-default flag come from the Emojicon styleable attributes,
 * together with the text size in pixels recorded when the view is built. The context-only
 * constructor reads no attributes. There both sizes are the current text size and the alignment
 * stays 0. setEmojiconSize reapplies the spans at once. setUseSystemDefault only takes effect on
 * the next text change.
 */
package com.belrazo.binder.ui.widget.emoji;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;

import com.belrazo.binder.R;

import io.github.rockerhieu.emojicon.EmojiconHandler;

public class EmojiconAutoCompleteTextView extends AppCompatAutoCompleteTextView
{
    private int emojiconAlignment;
    private int emojiconSize;
    private int textSizePx;
    private boolean useSystemDefault = false;

    public EmojiconAutoCompleteTextView(Context context)
    {
        super(context);
        // Without attributes, emojiconAlignment keeps its field default of 0 rather than the
        // styleable default of 1 used in loadAttributes.
        emojiconSize = (int) getTextSize();
        textSizePx = (int) getTextSize();
    }

    public EmojiconAutoCompleteTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        loadAttributes(attrs);
    }

    public EmojiconAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        loadAttributes(attrs);
    }

    private void loadAttributes(AttributeSet attrs)
    {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.Emojicon);
        emojiconSize = (int) typedArray.getDimension(R.styleable.Emojicon_emojiconSize, getTextSize());
        // When the attribute is absent, the alignment falls back to 1.
        emojiconAlignment = typedArray.getInt(R.styleable.Emojicon_emojiconAlignment, 1);
        useSystemDefault = typedArray.getBoolean(R.styleable.Emojicon_emojiconUseSystemDefault, false);
        typedArray.recycle();
        // textSizePx is captured once here, so a later setTextSize does not reach updateEmojis.
        textSizePx = (int) getTextSize();
        // Setting the current text again fires onTextChanged, so any text present at inflation
        // gets emoji spans with the attribute values just loaded.
        setText(getText());
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter)
    {
        // Each change, however small, rescans the whole editable text instead of only the changed
        // range.
        updateEmojis();
    }

    public void setEmojiconSize(int pixels)
    {
        emojiconSize = pixels;
        // The existing text is redrawn at the new size right away instead of waiting for the next
        // edit.
        updateEmojis();
    }

    private void updateEmojis()
    {
        EmojiconHandler.addEmojis(getContext(), getText(), emojiconSize, emojiconAlignment, textSizePx, useSystemDefault);
    }

    public void setUseSystemDefault(boolean useSystemDefault)
    {
        this.useSystemDefault = useSystemDefault;
    }
}
