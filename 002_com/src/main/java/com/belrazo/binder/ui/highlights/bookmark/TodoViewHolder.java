/*
 * Binds a bookmarked to-do feed to a row showing a read-only completion checkbox, the to-do's name
 * and its due date. onBindViewHolder makes the item layout visible, reads the to-do from the
 * original feed and sets the checkbox from its completed state. It then tints the inactive
 * checkbox drawable with the organization's branding color and formats the due date, coloring it
 * as danger when the date is today or has passed.
 */
package com.belrazo.binder.ui.highlights.bookmark;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.DateFormatUtil;
import com.belrazo.binder.ui.vo.DecoratedFeed;

class TodoViewHolder extends BookmarksViewHolder {
    private final LinearLayout itemLayout;
    private final TextView nameView;
    private final TextView dueDateView;
    private final CheckBox checkBox;

    TodoViewHolder(Context context, View itemView, BookmarksAdapter adapter) {
        super(context, itemView, R.layout.partial_todo_details, adapter);
        this.checkBox = (CheckBox)(Object)itemView.findViewById(R.id.chk_task_completed);
        // The checkbox is not clickable, so tapping it cannot change its state; setChecked in
        // onBindViewHolder is the only place here that sets it.
        this.checkBox.setClickable(false);
        this.nameView = (TextView)itemView.findViewById(R.id.tv_flow_todo_name);
        this.dueDateView = (TextView)itemView.findViewById(R.id.tv_flow_todo_due_date);
        this.itemLayout = (LinearLayout)itemView.findViewById(R.id.layout_flow_todo_item);
    }

    @Override
    public void onBindViewHolder(int position) {
        super.onBindViewHolder(position);
        DecoratedFeed feed1 = mAdapter.getItem(position);
        if(feed1 == null) {
            return;
        }

        // Made visible before the original feed is checked, so the layout shows even when the bind
        // stops at the null feed below.
        if(this.itemLayout != null) {
            this.itemLayout.setVisibility(View.VISIBLE);
        }

        BinderFeed feed = feed1.getOriginalFeed();
        if(feed == null) {
            return;
        }
        BinderTodo todo = feed.getTodo();
        this.checkBox.setChecked(todo.isCompleted());

        // The tinted inactive drawable is set as the background on every bind, so the checkbox
        // follows the current branding color.
        Drawable checkboxDrawable = ApplicationDelegate.getDrawable(R.drawable.ic_cb_inactive);
        AndroidUtils.tint(checkboxDrawable, OrgBranding.getInstance().getBrandingColor());
        this.checkBox.setBackgroundDrawable(checkboxDrawable);

        nameView.setText(todo.getName());
        long dueDate = todo.getDueDate();
        // A due date of zero or less means none is set, and the text is cleared. A date earlier
        // today, or any date that has passed, is formatted and colored with mxColorDanger; a later
        // date uses flow_date_color.
        if(dueDate > 0L) {
            dueDateView.setText(AndroidUtils.formatDueDate(dueDate));
            if(DateUtils.isToday(dueDate) || DateFormatUtil.isPassed(dueDate)) {
                dueDateView.setTextColor(ApplicationDelegate.getColor(R.color.mxColorDanger));
            } else {
                dueDateView.setTextColor(ApplicationDelegate.getColor(R.color.flow_date_color));
            }
        } else {
            dueDateView.setText("");
        }
    }
}
