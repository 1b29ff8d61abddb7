package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A badge that shows a count, or a red dot with no count.
 */
public class BadgeView extends ExtBadgeView {

    public BadgeView(Context context) {
        super(context);
    }

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BadgeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Shows the badge empty (a dot), or hides it.
     */
    public void showRedDot(boolean show) {
        setText("");
        setVisibility(show ? VISIBLE : GONE);
    }
}
