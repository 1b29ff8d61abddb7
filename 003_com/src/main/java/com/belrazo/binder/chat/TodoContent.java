package com.belrazo.binder.chat;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.util.AppUtils;

public class TodoContent extends LinearLayout {
    private TextView contentView;
    private Space spacer;
    /**
     * Kept from construction for the dp conversion and the color lookups.
     */
    private Context context;

    public TodoContent(Context context) {
        super(context);
        init(context);
    }

    public TodoContent(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TodoContent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        // Inflated without a parent and then added, so the root's XML layout attributes are not
        // applied and it gets the default params from addView.
        View v = inflate(context, R.layout.layout_todo_content, null);
        super.addView(v);
        bindViews(v);
    }

    private void bindViews(View v) {
        spacer = (Space) v.findViewById(R.id.spacer);
        contentView = (TextView) v.findViewById(R.id.tv_todo_content);
    }

    public void setSpacerVisible(boolean visible) {
        if (spacer != null) {
            spacer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Adds a right margin to the content text and sets its color to black.
     */
    public void applyCheckboxLayout() {
        // The cast requires the text view's parent in the layout to be a LinearLayout.
        LayoutParams layoutParams = (LayoutParams) contentView.getLayoutParams();
        layoutParams.rightMargin = AppUtils.dpToPx(context, 5.0F);
        contentView.setLayoutParams(layoutParams);

        // Both layout methods set black text, so only the margin differs between them.
        contentView.setTextColor(context.getResources().getColor(R.color.color_black));
    }

    public void resetCheckboxLayout() {
        LayoutParams layoutParams = (LayoutParams) contentView.getLayoutParams();
        layoutParams.rightMargin = 0;
        contentView.setLayoutParams(layoutParams);

        contentView.setTextColor(context.getResources().getColor(R.color.color_black));
    }

    public void setCompleted(boolean isCompleted) {
        // Only the left drawable is set; the zeros clear the other three sides.
        contentView.setCompoundDrawablesWithIntrinsicBounds(isCompleted ? R.drawable.todo_checkbox_finished : R.drawable.todo_checkbox, 0, 0, 0);

        TextPaint tp = contentView.getPaint();
        // Only the strike-through bit is ORed in or masked out, so the paint's other flags, such
        // as antialiasing, are kept.
        int flag = isCompleted ? (tp.getFlags() | Paint.STRIKE_THRU_TEXT_FLAG)
                : (tp.getFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        tp.setFlags(flag);
    }

    public void setTodoContent(String content) {
        contentView.setText(content);
    }
}
