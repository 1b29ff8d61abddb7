package com.belrazo.binder.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.R;

public class TodoActionContent extends LinearLayout {
    private TextView actionText;
    private View spacer;

    public TodoActionContent(Context context) {
        super(context);
        initView(context);
    }

    public TodoActionContent(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public TodoActionContent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        // Passing this as the root attaches the inflated layout directly to this view.
        View v = inflate(context, R.layout.layout_todo_action_content, this);
        bindViews(v);
    }

    public void setSpacerVisible(boolean visible) {
        if (spacer != null) {
            spacer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void bindViews(View v) {
        spacer = v.findViewById(R.id.spacer);
        actionText = (TextView) v.findViewById(R.id.tv_todo_content);
    }

    public void setComment(String comment) {
        // Wraps the comment in double quotes, e.g. hi shows as "hi".
        actionText.setText("\"" + comment + "\"");
    }

    public void setAction(String action) {
        actionText.setText(action);
    }

    public void setAction(int action) {
        // This overload treats the int as a string resource id, not as a number to print.
        actionText.setText(action);
    }
}
