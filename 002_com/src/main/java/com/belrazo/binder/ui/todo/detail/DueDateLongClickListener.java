/*
 * A long press on the due date opens a popup anchored to the fragment's dueDateText, with a single
 * Remove item handled by ClearDueDateMenuListener. bindDueDate turns long press on only for a set
 * due date.
 */
package com.belrazo.binder.ui.todo.detail;

import android.view.View;
import android.widget.PopupMenu;

import com.belrazo.common.framework.R;

class DueDateLongClickListener implements View.OnLongClickListener {
    final TodoDetailFragment fragment;

    DueDateLongClickListener(TodoDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onLongClick(View v) {
        PopupMenu popup = new PopupMenu(fragment.getContext(), fragment.dueDateText);
        popup.getMenu().add(R.string.Remove);
        popup.setOnMenuItemClickListener(new ClearDueDateMenuListener(this));
        popup.show();
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }

}
