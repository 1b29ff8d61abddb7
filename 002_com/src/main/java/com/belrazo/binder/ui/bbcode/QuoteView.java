/*
 * Layout that shows quoted tokens as a single text view. The tokens are joined into text, indented
 * by 10 density-scaled pixels and ellipsized at the end. A stored color, if one was set, is
 * applied when the tokens are set.
 */
package com.belrazo.binder.ui.bbcode;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.LeadingMarginSpan;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.ui.util.UIDevice;

import java.util.List;

public class QuoteView extends LinearLayout {
    TextView textView;
    Context context;
    /**
     * 0 means unset, so a fully transparent color of 0 is never applied.
     */
    private int textColor = 0;

    public QuoteView(Context context) {
        super(context);
        initViews(context);
    }

    public QuoteView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QuoteView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        this.context = context;
        // Created in code and added as the only child, whichever constructor is used.
        textView = new TextView(context);
        addView(textView);
    }

    public void setTokens(List<Tokenizer.Token> tokens) {
        String content = Tokenizer.Token.toText(tokens);
        SpannableString commonSpan = new SpannableString(content);
        // 10 scaled by density, for example 20 px at density 2.0.
        LeadingMarginSpan leadingMarginSpan = new LeadingMarginSpan.Standard(
                (int) (UIDevice.getDensity(context) * 10f));
        // Covers the whole text, so every paragraph is indented.
        commonSpan.setSpan(leadingMarginSpan, 0, commonSpan.length(), Spannable.SPAN_PARAGRAPH);
        textView.setText(commonSpan);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        // setTextColor only stores the color, so it must be called before setTokens to take
        // effect.
        if (textColor != 0) {
            textView.setTextColor(textColor);
        }
    }

    public void setTextColor(int color) {
        textColor = color;
    }
}
