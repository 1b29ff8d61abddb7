/*
 * Renders quoted text as a styled, selectable TextView that it adds inside the view's first child,
 * which must be a FrameLayout. Each constructor calls init, which posts the TextView creation to
 * the view's queue; setTokens also posts its work, so text is applied after the TextView exists as
 * long as construction came first. The text color from setTextColor is only read when the
 * setTokens runnable runs, so it must be set before then.
 */
package com.belrazo.binder.ui.bbcode;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.LeadingMarginSpan;
import android.text.style.QuoteSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.util.UIDevice;

import java.util.List;

public class QuoteView extends LinearLayout {
    TextView textView;
    List<Tokenizer.Token> tokens;
    Context context;
    /**
     * Recorded by inflate so the instance keeps the layout it came from.
     */
    int layoutResId;
    /**
     * Read from the QuoteView styleable attributes; -1 when the attribute is absent.
     */
    int buttonId;
    /**
     * A value of 0 means "no override": setTokens skips setTextColor when it is 0, so color 0
     * itself can never be applied.
     */
    private int textColor = 0;

    public QuoteView(Context context) {
        super(context);
        init(context, null);
    }

    public QuoteView(Context context, List<Attachment> attachmentList) {
        super(context);
        init(context, attachmentList);
    }

    public QuoteView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QuoteView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.QuoteView,
                0, 0);

        // The finally block recycles the TypedArray even if reading the attribute throws.
        try {
            buttonId = a.getResourceId(R.styleable.QuoteView_buttonId, -1);
        } finally {
            a.recycle();
        }
        init(context, null);
    }

    /**
     * The parent supplies layout params only; attachToRoot is false, so the caller must add the
     * returned view itself, and the layout's root element must be a QuoteView or the cast fails.
     */
    static QuoteView inflate(ViewGroup parent, int layoutResId) {
        QuoteView quoteView = (QuoteView) LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        quoteView.layoutResId = layoutResId;
        return quoteView;
    }

    /**
     * The work is posted rather than run inline because children inflated from XML are added only
     * after the constructor returns; by the time the runnable runs, getChildAt(0) can see the
     * FrameLayout.
     */
    private void init(final Context context, final List<Attachment> attachmentList) {
        this.post(new Runnable() {
            @Override
            public void run() {
                QuoteView.this.context = context;
                textView = new TextView(context);
                LinearLayout.LayoutParams textViewParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                textView.setLayoutParams(textViewParam);
                textView.setTextIsSelectable(true);
                textView.setVisibility(VISIBLE);
                FrameLayout parentLayout = (FrameLayout)getChildAt(0);
                parentLayout.addView(textView);

            }
        });
    }

    public void setTokens(final List<Tokenizer.Token> tokens) {
        this.post(new Runnable() {
            @Override
            public void run() {
                QuoteView.this.tokens = tokens;
                String text = Tokenizer.Token.join(tokens);
                SpannableString spanString = new SpannableString(text);
                // Both spans cover the whole string as one paragraph, so the quote bar and margin
                // apply to every line.
                spanString.setSpan(new QuoteSpan(getResources().getColor(R.color.mxCommon8)), 0, spanString.length(), Spannable.SPAN_PARAGRAPH);
                // The margin is 10dp converted to pixels; at a density of 2.0 that is 20px,
                // truncated by the int cast.
                spanString.setSpan(new LeadingMarginSpan.Standard((int) (10 * UIDevice.getDensity(context))), 0, spanString.length(), Spannable.SPAN_PARAGRAPH);
                textView.setText(spanString);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                if(textColor != 0) {
                    textView.setTextColor(textColor);
                }
            }
        });
    }

    /**
     * Only stored here; it takes effect the next time a setTokens runnable runs.
     */
    public void setTextColor(int color) {
        textColor = color;
    }
}
