package com.belrazo.binder.ui.todo.detail;

import android.view.MenuItem;
import android.widget.PopupMenu;

/**
 * Any item of the popup clears the reminder by sending 0, which bindReminder shows as the Remind
 * me placeholder.
 */
class ClearReminderMenuListener implements PopupMenu.OnMenuItemClickListener {
    final ReminderLongClickListener listener;

    ClearReminderMenuListener(ReminderLongClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        TodoDetailFragment fragment = listener.fragment;
        fragment.mPresenter.setRemindMe(0L);
        return true;
    }
}
