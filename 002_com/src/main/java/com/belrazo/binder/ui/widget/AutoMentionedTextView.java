/*
 * An auto-complete text view that suggests only for the @-mention being typed. Filtering runs on
 * the text from the last '@' before the cursor up to the cursor, and a chosen suggestion replaces
 * just that span rather than the whole field. A listener is told of each mention string as
 * filtering starts.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.belrazo.util.Log;

public class AutoMentionedTextView extends AppCompatAutoCompleteTextView {

    public interface OnAutoMentionedListener {
        void onPerformFiltering(CharSequence text);
    }

    private OnAutoMentionedListener listener;

    public AutoMentionedTextView(Context context) {
        super(context);
        init();
    }

    public AutoMentionedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoMentionedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // do nothing
    }

    public void setOnAutoMentionedListener(OnAutoMentionedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void replaceText(CharSequence text) {
        Log.d("AutoMentionedTextView", " replaceText(), " + text);
        String aTextStr = super.getText().toString();
        int aCursorPosition = getSelectionStart();
        String beforeCursorStr = aTextStr.substring(0, aCursorPosition);
        // Example: text "hi @jo" with the cursor at 6 and the choice "John" gives "hi @John ",
        // keeping the '@' and adding a trailing space. If there is no '@' before the cursor, or
        // the choice is empty, the default whole-text replacement runs.
        int aStartOfMentionPosition = beforeCursorStr.lastIndexOf('@');
        if (aStartOfMentionPosition != -1 && !TextUtils.isEmpty(text)) {
            StringBuilder aSb = new StringBuilder(aTextStr);
            aSb.replace(aStartOfMentionPosition + 1, aCursorPosition, (text.toString().trim() + " "));
            super.replaceText(aSb);
            return;
        }
        super.replaceText(text);
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        Log.d("AutoMentionedTextView", "performFiltering(), text = " + text + ", keyCode = " + keyCode);
        String aTextStr = text.toString();
        int aCursorPosition = getSelectionStart();
        // The mention passed on includes the '@', so "hi @jo" with the cursor at the end yields
        // "@jo". Without any '@' before the cursor, the drop-down is closed and no filtering runs.
        String beforeCursorStr = aTextStr.substring(0, aCursorPosition);
        int aStartOfMentionPosition = beforeCursorStr.lastIndexOf('@');
        if (aStartOfMentionPosition != -1) {
            String aMentionedStr = aTextStr.substring(aStartOfMentionPosition, aCursorPosition);
            if (listener != null) {
                listener.onPerformFiltering(aMentionedStr);
            }
            super.performFiltering(aMentionedStr, keyCode);
            return;
        }
        dismissDropDown();
    }
}
