package com.belrazo.binder.chat;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.belrazo.binder.AppContext;
import com.belrazo.binder.R;
import com.belrazo.binder.util.UiUtils;

public class TodoContent extends LinearLayout {
    /**
     * Kept from construction to convert dp values and read colors in the style methods.
     */
    private Context context;
    private Space spacer;
    private TextView contentView;

    public TodoContent(Context context) {
        super(context);
        inflateLayout(context);
    }

    public TodoContent(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    public TodoContent(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflateLayout(context);
    }

    private void inflateLayout(Context context) {
        this.context = context;
        // Inflated without a parent and then added, so the layout root becomes this view's single
        // child.
        View root = View.inflate(context, R.layout.layout_todo_content, null);
        super.addView(root);
        bindViews(root);
    }

    private void bindViews(View root) {
        spacer = (Space) root.findViewById(R.id.spacer);
        contentView = (TextView) root.findViewById(R.id.tv_todo_content);
    }

    public void setSpacerVisible(boolean visible) {
        if (spacer != null) {
            spacer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void applyActiveStyle() {
        // framework text appearance style id
        contentView.setTextAppearance(AppContext.getContext(), 16973890);
        // The cast requires the text view's parent to be a LinearLayout, or a ClassCastException
        // is thrown.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) (contentView.getLayoutParams());
        params.rightMargin = UiUtils.dpToPx(context, 5f);
        contentView.setLayoutParams(params);
        // The color is set after the text appearance so it overrides any color the appearance
        // sets.
        contentView.setTextColor(context.getResources().getColor(R.color.belrazo_blue));
    }

    public void applyInactiveStyle() {
        // framework text appearance style id
        contentView.setTextAppearance(AppContext.getContext(), 16973892);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) (contentView.getLayoutParams());
        params.rightMargin = 0;
        contentView.setLayoutParams(params);
        contentView.setTextColor(context.getResources().getColor(R.color.gray_dark));
    }

    public void setCompleted(boolean completed) {
        // Completed items show the finished checkbox on the left, with no drawable on the other
        // sides.
        contentView.setCompoundDrawablesWithIntrinsicBounds(completed ?
                        R.drawable.todo_checkbox_finished : R.drawable.todo_checkbox,
                0, 0, 0);
        // Only the strike-through bit changes and other paint flags are kept: OR adds it when
        // completed, AND with its complement clears it.
        contentView.getPaint().setFlags(completed ?
                contentView.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG :
                contentView.getPaint().getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
    }

    public void setTodoContent(String content) {
        contentView.setText(content);
    }
}
