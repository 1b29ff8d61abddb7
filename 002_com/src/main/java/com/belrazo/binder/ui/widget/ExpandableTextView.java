package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;

/**
 * A text view that shows at most three lines of a long text, ending in "more" to expand it; the
 * expanded text ends in "less" to shrink it again.
 */
public class ExpandableTextView extends AppCompatTextView {

    public interface OnExpandListener {
        void onExpand(ExpandableTextView view);

        void onShrink(ExpandableTextView view);
    }

    private static final int MAX_LINES_SHRUNK = 3;
    private static final String ELLIPSIS = "\u2026 ";
    private static final String MORE = "more";
    private static final String LESS = " less";

    // Not initialized here: TextView's constructor calls setText before the field initializers run.
    private CharSequence originalText;
    private BufferType bufferType;
    private boolean expanded;
    private boolean settingText;
    private int laidOutWidth;
    private OnExpandListener expandListener;

    public ExpandableTextView(Context context) {
        super(context);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setExpandListener(OnExpandListener listener) {
        this.expandListener = listener;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (!settingText) {
            originalText = text == null ? "" : text;
            bufferType = type;
            expanded = false;
        }
        super.setText(text, type);
        if (!settingText && laidOutWidth > 0) {
            applyState();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != laidOutWidth) {
            laidOutWidth = w;
            post(new Runnable() {
                @Override
                public void run() {
                    applyState();
                }
            });
        }
    }

    private void applyState() {
        int width = laidOutWidth - getPaddingLeft() - getPaddingRight();
        if (width <= 0 || originalText == null) {
            return;
        }
        TextPaint paint = getPaint();
        Layout layout = new StaticLayout(originalText, paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
        if (layout.getLineCount() <= MAX_LINES_SHRUNK) {
            setInternalText(originalText);
            return;
        }
        SpannableStringBuilder builder;
        if (expanded) {
            builder = new SpannableStringBuilder(originalText);
            appendToggle(builder, LESS);
        } else {
            int lineStart = layout.getLineStart(MAX_LINES_SHRUNK - 1);
            int end = layout.getLineEnd(MAX_LINES_SHRUNK - 1);
            float toggleWidth = paint.measureText(ELLIPSIS + MORE);
            // Give back characters until the last line leaves room for the toggle.
            while (end > lineStart && paint.measureText(originalText, lineStart, end) + toggleWidth > width) {
                end--;
            }
            builder = new SpannableStringBuilder(originalText.subSequence(0, end));
            while (builder.length() > 0 && (builder.charAt(builder.length() - 1) == '\n'
                    || builder.charAt(builder.length() - 1) == ' ')) {
                builder.delete(builder.length() - 1, builder.length());
            }
            builder.append(ELLIPSIS);
            appendToggle(builder, MORE);
        }
        setMovementMethod(LinkMovementMethod.getInstance());
        setInternalText(builder);
    }

    private void appendToggle(SpannableStringBuilder builder, String label) {
        int start = builder.length();
        builder.append(label);
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                expanded = !expanded;
                applyState();
                if (expandListener != null) {
                    if (expanded) {
                        expandListener.onExpand(ExpandableTextView.this);
                    } else {
                        expandListener.onShrink(ExpandableTextView.this);
                    }
                }
            }
        }, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void setInternalText(CharSequence text) {
        settingText = true;
        super.setText(text, bufferType);
        settingText = false;
    }
}
