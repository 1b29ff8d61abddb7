/*
 * Auto-complete text field that adds emoji handling and limits completion to the text after the
 * last '@' before the cursor. performFiltering cuts the query down to that '@' segment and passes
 * it to the mention listener. replaceText then splices the chosen suggestion in after the same
 * '@'. Every key listener and input connection goes through one emoji helper, and input
 * connections are also wrapped to report delete presses to an optional listener.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.support.text.emoji.widget.EmojiEditTextHelper;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.text.TextUtils;
import android.text.method.KeyListener;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

public class EmojiconAutoMentionedTextView extends AppCompatAutoCompleteTextView {
    private EmojiEditTextHelper emojiHelper;
    private OnAutoMentionedListener autoMentionedListener;
    private OnDelKeyEventListener delKeyEventListener;
    public EmojiconAutoMentionedTextView(Context context) {
        super(context);
        initInput();
    }

    public EmojiconAutoMentionedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initInput();
    }

    public EmojiconAutoMentionedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initInput();
    }


    /**
     * Created on first use so that initInput, setKeyListener and onCreateInputConnection all share
     * one helper, whichever runs first.
     */
    private EmojiEditTextHelper getEmojiEditTextHelper() {
        if(emojiHelper == null) {
            emojiHelper = new EmojiEditTextHelper(this);
        }
        return emojiHelper;
    }

    private void initInput() {
        int defaultInputType = this.getInputType();
        // Toggle the auto-complete flag of the input type
        defaultInputType ^= EditorInfo.TYPE_TEXT_FLAG_AUTO_COMPLETE;
        this.setInputType(defaultInputType);

        final KeyListener listener = getEmojiEditTextHelper().getKeyListener(getKeyListener());
        // super is called here to skip this class's setKeyListener override, which would wrap the
        // listener in the emoji helper a second time.
        super.setKeyListener(listener);
    }

    @Override
    public void setKeyListener(KeyListener keyListener) {
        super.setKeyListener(getEmojiEditTextHelper().getKeyListener(keyListener));
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection inputConnection = super.onCreateInputConnection(outAttrs);
        // The delete-reporting wrapper sits directly on the platform connection, and the emoji
        // helper wraps that. The mutable flag true lets the wrapper's target be replaced later.
        return getEmojiEditTextHelper().onCreateInputConnection(new DeleteKeyInputConnection(inputConnection, true), outAttrs);
    }


    public static interface OnAutoMentionedListener {
        void onPerformFiltering(CharSequence text);
    }

    public void setOnAutoMentionedListener(OnAutoMentionedListener listener) {
        autoMentionedListener = listener;
    }

    public static interface OnDelKeyEventListener {
        void onDeleteClick();
    }

    @Override
    protected void replaceText(CharSequence text) {
        String result = super.getText().toString();
        int pos = getSelectionStart();
        // Example: with text "hi @jo" and the cursor at 6, atPos is 3. The range 4–6 is replaced
        // by the trimmed suggestion plus a space, giving "hi @John ". With no '@' before the
        // cursor, or an empty suggestion, the default replacement runs.
        int atPos = result.substring(0, pos).lastIndexOf('@');
        if (atPos != -1 && !TextUtils.isEmpty(text)) {
            StringBuilder builder = new StringBuilder(result);
            builder.replace(atPos + 1, pos, text.toString().trim() + " ");
            super.replaceText(builder);
        } else {
            super.replaceText(text);
        }

    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        String result = text.toString();
        int pos = getSelectionStart();
        // Example: for "hi @jo" with the cursor at 6, the query becomes "@jo", '@' included. The
        // listener and the filter both get that string. With no '@' before the cursor, the
        // dropdown is closed and no filtering runs.
        int atPos = result.substring(0, pos).lastIndexOf('@');
        if (atPos != -1) {
            result = result.substring(atPos, pos);
            if (autoMentionedListener != null) {
                autoMentionedListener.onPerformFiltering(result);
            }
            super.performFiltering(result, keyCode);
        } else {
            dismissDropDown();
        }
    }

    public void setDelKeyEventListener(OnDelKeyEventListener delKeyEventListener) {
        this.delKeyEventListener = delKeyEventListener;
    }

    private class DeleteKeyInputConnection extends InputConnectionWrapper {
        public DeleteKeyInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // Only ACTION_DOWN is counted, so a press-and-release pair reports one delete.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                    if (delKeyEventListener != null)
                        delKeyEventListener.onDeleteClick();
                }
            }
            return super.sendKeyEvent(event);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // Deleting one character before the cursor counts as a delete key press
            if (beforeLength == 1 && afterLength == 0) {
                if (delKeyEventListener != null)
                    delKeyEventListener.onDeleteClick();
            }

            // The listener has already run by this point, so it sees the text before the character
            // is removed; the same holds for sendKeyEvent.
            return super
                    .deleteSurroundingText(beforeLength, afterLength);
        }

    }
}
