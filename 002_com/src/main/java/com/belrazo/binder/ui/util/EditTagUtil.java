package com.belrazo.binder.ui.util;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.util.Linkify;

/**
 * Marks the text of an edited message, and links its web addresses.
 */
public class EditTagUtil {

    private static final String EDITED_LABEL = "(edited)";

    /**
     * The text followed by a small grey "(edited)".
     */
    public static SpannableStringBuilder getEditTagString(SpannableStringBuilder text) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        builder.append(' ');
        int start = builder.length();
        builder.append(EDITED_LABEL);
        builder.setSpan(new ForegroundColorSpan(Color.GRAY), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new RelativeSizeSpan(0.8f), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    /**
     * The text with its web addresses made links; its other spans stay.
     */
    public static SpannableStringBuilder setUrlSpan(CharSequence text) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        Linkify.addLinks(builder, Linkify.WEB_URLS);
        return builder;
    }
}
