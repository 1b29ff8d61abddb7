/*
 * Reacts to the empty-title dialog being cancelled by putting focus back on the holder's title
 * editor and reopening the keyboard, so a title can be entered.
 */
package com.belrazo.binder.ui.flow;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;

class TodoTitleAlertListener implements MXAlertDialog.OnAlertDialogListener {
    final TodoTitleAlert alert;

    TodoTitleAlertListener(TodoTitleAlert alert){
        this.alert = alert;
    }

    @Override
    public void onCancelled() {
        alert.holder.mTaskNameEd.requestFocus();
        AndroidUtils.showSoftKeyboard(alert.view.getContext(), alert.view);
    }
}
