/*
 * Inflates a row holding a spacer and one text view and exposes setters for them. A comment and an
 * action are both written to the same text view, so whichever setter runs last decides the text.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.common.framework.R;

public class TodoActionContent extends LinearLayout {
    private View spacerView;
    private TextView contentText;

    public TodoActionContent(Context context) {
        super(context);
        inflateLayout(context);
    }

    public TodoActionContent(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    public TodoActionContent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout(context);
    }

    private void inflateLayout(Context context) {
        // With this as the parent, inflate adds the layout's views to this view and returns it, so
        // the lookups search its children.
        View root = inflate(context, R.layout.layout_todo_action_content, this);
        bindViews(root);
    }

    private void bindViews(View root) {
        spacerView = root.findViewById(R.id.spacer);
        contentText = (TextView) root.findViewById(R.id.tv_todo_content);
    }

    /**
     * Hiding uses GONE, so the spacer takes no space.
     */
    public void showSpacer(boolean show) {
        if (spacerView != null) {
            spacerView.setVisibility(show ? VISIBLE : GONE);
        }
    }

    public void setComment(String comment) {
        contentText.setText(comment);
    }

    public void setAction(String action) {
        contentText.setText(action);
    }

    /**
     * The int goes to TextView.setText(int), which reads it as a string resource ID.
     */
    public void setAction(int action) {
        contentText.setText(action);
    }

    public void setTextColor(int color) {
        if (contentText != null) {
            contentText.setTextColor(color);
        }
    }
}
