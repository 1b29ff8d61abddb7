/*
 * Runs after being posted by the title focus handler. It shows the "title is required" dialog only
 * if the holder's mNeedAlert is still true, and the dialog's listener returns focus to the title.
 */
package com.belrazo.binder.ui.flow;

import android.view.View;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.common.framework.R;

class TodoTitleAlert implements Runnable {
    final View view;
    final BaseFlowDetailsViewHolder holder;

    TodoTitleAlert(BaseFlowDetailsViewHolder holder, View view) {
        this.holder = holder;
        this.view = view;
    }

    @Override
    public void run() {
        if (holder.mNeedAlert) {
            MXAlertDialog.showAlert(view.getContext(),
                    ApplicationDelegate.getString(R.string.To_Do_title_is_required), R.string.OK,
                    new TodoTitleAlertListener(this));
        }
        // Resets the flag whether or not the dialog was shown, so one suppression skips only one
        // alert.
        holder.mNeedAlert = true;
    }

}
