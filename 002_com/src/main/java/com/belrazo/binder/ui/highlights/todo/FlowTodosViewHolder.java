package com.belrazo.binder.ui.highlights.todo;

import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.AbsTodo;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.DateFormatUtil;
import com.belrazo.binder.ui.widget.BaseViewHolder;

/**
 * Binds one to-do row with the binder name header, due date, completion checkbox and to-do name.
 * A progress bar shows until the bind gets as far as the to-do.
 */
public class FlowTodosViewHolder extends BaseViewHolder implements View.OnClickListener {
    public interface OnActionListener {
        void onItemClick(View v, AbsTodo todo, boolean completed);

        void onBinderClick(View v, AbsTodo todo);
    }

    private FlowTodosAdapter adapter;
    private OnActionListener listener;

    private final ViewGroup headerView;
    private final TextView binderNameView;
    private final TextView dueDateView;

    private final ViewGroup todoView;
    private final CheckBox checkBox;
    private final TextView flowNameView;

    private final LinearLayout itemLayout;
    private final ProgressBar progressBar;

    private final Space space;

    public FlowTodosViewHolder(View itemView, FlowTodosAdapter adapter) {
        super(itemView);
        this.adapter = adapter;

        // Most views may be missing from the inflated layout, so each one is null-checked before
        // use. binderNameView is the exception: it gets its click listener right away.
        itemLayout = (LinearLayout) itemView.findViewById(R.id.layout_flow_todo_item);
        if (itemLayout != null) {
            itemLayout.setVisibility(View.VISIBLE);
        }

        binderNameView = (TextView) itemView.findViewById(R.id.tv_binder_name);
        // Clicks here go through onClick, which reads the to-do stored as this view's tag during
        // bind.
        binderNameView.setOnClickListener(this);

        flowNameView = (TextView) itemView.findViewById(R.id.tv_flow_todo_name);
        checkBox = (CheckBox) itemView.findViewById(R.id.chk_task_completed);
        dueDateView = (TextView) itemView.findViewById(R.id.tv_flow_todo_due_date);

        headerView = (ViewGroup) itemView.findViewById(R.id.item_header);
        todoView = (ViewGroup) itemView.findViewById(R.id.item_todo);
        progressBar = (ProgressBar) itemView.findViewById(R.id.progress);

        space = (Space) itemView.findViewById(R.id.space);

    }

    @Override
    public void onBindViewHolder(int position) {
        // Holders are recycled, so the row is first reset to its loading state. Without this, a
        // bind that stops early (no adapter or item) would leave the previous row's
        // content showing.
        if (headerView != null) {
            headerView.setVisibility(View.GONE);
        }
        if (todoView != null) {
            todoView.setVisibility(View.GONE);
        }
        if (space != null) {
            space.setVisibility(View.GONE);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        if (adapter == null) {
            return;
        }

        AbsTodo todo = adapter.getItem(position);
        if (todo == null) {
            return;
        }

        UserBinder binder = null;
        if (adapter.getDataProvider() != null) {
            binder = adapter.getDataProvider().fetchUserBinder(todo.getBinderId());
        }
        // binder stays null when the adapter has no data provider, and is passed to
        // getDisplayTitle as is.
        String binderTitle = BinderUtil.getDisplayTitle(binder);
        if (binderNameView != null) {
            binderNameView.setText(binderTitle);
            // onClick reads this tag back to pass the to-do to onBinderClick.
            binderNameView.setTag(todo);
        }

        // A due date of 0 or less means no date. The text is then cleared so a recycled row drops
        // the old date.
        long dueDate = todo.getDueDate();
        if (dueDate > 0) {
            if (dueDateView != null) {
                dueDateView.setText(AndroidUtils.formatDueDate(dueDate));
            }
            // A date that is today or already past gets the danger color. Any later date gets the
            // normal date color.
            if (DateUtils.isToday(dueDate) || DateFormatUtil.isPassed(dueDate))
                dueDateView.setTextColor(ApplicationDelegate.getColor(R.color.mxColorDanger));
            else
                dueDateView.setTextColor(ApplicationDelegate.getColor(R.color.flow_date_color));
        } else {
            if (dueDateView != null) {
                dueDateView.setText("");
            }
        }

        if (checkBox != null) {
            // The checkbox only shows the completed state; taps are not meant to toggle it.
            checkBox.setClickable(false);
            checkBox.setChecked(todo.isCompleted());
            // The background is tinted with the current branding color on every bind.
            Drawable background = ApplicationDelegate.getDrawable(R.drawable.ic_cb_inactive);
            AndroidUtils.tint(background, OrgBranding.getInstance().getBrandingColor());
            checkBox.setBackgroundDrawable(background);
        }

        if (flowNameView != null) {
            flowNameView.setText(todo.getName());
        }

        // Content replaces the progress bar only once a to-do is present.
        if (headerView != null) {
            headerView.setVisibility(View.VISIBLE);
        }
        if (todoView != null) {
            todoView.setVisibility(View.VISIBLE);
        }

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        // Show the space on the second-to-last item.
        if (adapter != null && position == (adapter.getItemCount() - 2)
                && space != null) {
            // With getItemCount() of 10, only position 8 shows the space. Every other row keeps it
            // hidden from the reset at the top.
            space.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(View v, int position) {
        // Row clicks always report completed as false. The to-do comes from adapter.getItem and is
        // passed on unchecked.
        if (listener != null) {
            AbsTodo t = adapter.getItem(position);
            listener.onItemClick(v, t, false);
        }
    }

    public void setOnItemClickListener(OnActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_binder_name && listener != null) {
            listener.onBinderClick(v, (AbsTodo) v.getTag());
        }
    }
}
