package com.belrazo.binder.ui.todo.detail;

import android.view.MenuItem;
import android.widget.PopupMenu;

/**
 * Any item of the popup clears the due date by sending 0, which bindDueDate treats as unset.
 */
class ClearDueDateMenuListener implements PopupMenu.OnMenuItemClickListener {
    final DueDateLongClickListener listener;

    ClearDueDateMenuListener(DueDateLongClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        TodoDetailFragment fragment = listener.fragment;
        fragment.mPresenter.setDueDate(0L);
        return true;
    }
}
