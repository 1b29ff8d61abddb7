/*
 * A long press on the reminder opens a popup anchored to the fragment's reminderText, with a
 * single Remove item handled by ClearReminderMenuListener. bindReminder turns long press on only
 * for a nonzero reminder.
 */
package com.belrazo.binder.ui.todo.detail;

import android.view.View;
import android.widget.PopupMenu;

import com.belrazo.common.framework.R;

class ReminderLongClickListener implements View.OnLongClickListener {
    final TodoDetailFragment fragment;

    ReminderLongClickListener(TodoDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onLongClick(View v) {
        PopupMenu popup = new PopupMenu(fragment.getContext(), fragment.reminderText);
        popup.getMenu().add(R.string.Remove);
        popup.setOnMenuItemClickListener(new ClearReminderMenuListener(this));
        popup.show();
        return true;
    }
}
