package com.belrazo.binder.ui.widget;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import java.util.Locale;

/**
 * Highlights the words of a search in a text: each occurrence of each word (case ignored) gets
 * the highlight's background and text colors.
 */
public class WordToSpan {

    private int backgroundHighlight = Color.YELLOW;
    private int colorHighlight = Color.BLACK;
    private CharSequence highlighted = "";

    public WordToSpan setBackgroundHIGHLIGHT(int color) {
        this.backgroundHighlight = color;
        return this;
    }

    public WordToSpan setColorHIGHLIGHT(int color) {
        this.colorHighlight = color;
        return this;
    }

    /**
     * @param keywords the words, separated by white space
     */
    public WordToSpan setHighlight(String text, String keywords) {
        if (text == null) {
            text = "";
        }
        SpannableString spannable = new SpannableString(text);
        if (!TextUtils.isEmpty(keywords)) {
            String lower = text.toLowerCase(Locale.getDefault());
            for (String word : keywords.trim().split("\\s+")) {
                if (word.isEmpty()) {
                    continue;
                }
                String key = word.toLowerCase(Locale.getDefault());
                int index = lower.indexOf(key);
                while (index >= 0) {
                    spannable.setSpan(new BackgroundColorSpan(backgroundHighlight), index, index + key.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new ForegroundColorSpan(colorHighlight), index, index + key.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    index = lower.indexOf(key, index + key.length());
                }
            }
        }
        highlighted = spannable;
        return this;
    }

    /**
     * Shows the text of the last setHighlight in the view.
     */
    public void into(TextView view) {
        view.setText(highlighted);
    }
}
