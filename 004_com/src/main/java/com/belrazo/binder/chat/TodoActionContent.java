package com.belrazo.binder.chat;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.R;

public class TodoActionContent extends LinearLayout {

    private TextView actionText;
    private View spacerView;

    public TodoActionContent(Context context) {
        super(context);
        init(context);
    }

    public TodoActionContent(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TodoActionContent(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        init(context);
    }

    private void init(Context context) {
        // Passing this as parent attaches the inflated layout to this view and returns this, so
        // the lookups search within it.
        View root = View.inflate(context, R.layout.layout_todo_action_content, this);
        bindViews(root);
    }

    public void setSpacerVisible(boolean visible) {
        if (spacerView != null) {
            spacerView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void bindViews(View root) {
        spacerView = root.findViewById(R.id.spacer);
        actionText = (TextView) root.findViewById(R.id.tv_todo_content);
    }

    public void setComment(String comment) {
        applyStyle(1);
        // A comment of done is shown as "done" with quote marks; a null comment becomes the text
        // null inside quotes.
        actionText.setText("\"" + comment + "\"");
    }

    public void setAction(String action) {
        applyStyle(0);
        actionText.setText(action);
    }

    public void setAction(int resId) {
        applyStyle(0);
        actionText.setText(resId);
    }

    /**
     * Style 1 sets a normal typeface, while 0 and any other value change nothing, so after
     * setComment a later setAction keeps the normal typeface.
     */
    private void applyStyle(int style) {
        switch (style) {
            case 1:
                actionText.setTypeface(null, Typeface.NORMAL);
                break;
            case 0:
            default:
                break;
        }
    }
}
