/*
 * Runs after the to-do title loses focus while blank, and shows a "title is required" alert with
 * an OK button whose dismissal goes to AlertCancelListener.
 */
package com.belrazo.binder.ui.flow.todo;

import android.view.View;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.common.framework.R;

class EmptyTitleAlertTask implements Runnable {
    final View view;
    final TodoFlowViewHolder holder;

    EmptyTitleAlertTask(TodoFlowViewHolder holder, View view) {
        this.holder = holder;
        this.view = view;
    }

    @Override
    public void run() {
        // When the holder's flag is false, the alert is skipped for this run only, because the
        // next line sets the flag back to true.
        if (holder.mNeedAlert) {
            MXAlertDialog.showAlert(view.getContext(),
                    ApplicationDelegate.getString(R.string.To_Do_title_is_required), R.string.OK,
                    new AlertCancelListener(this));
        }
        holder.mNeedAlert = true;
    }
}
