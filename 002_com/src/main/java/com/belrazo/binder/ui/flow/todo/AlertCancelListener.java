/*
 * Reacts to dismissal of the blank-title alert by putting focus back on the task name field and
 * then queuing ScrollToTopTask.
 */
package com.belrazo.binder.ui.flow.todo;

import android.os.Handler;
import android.support.v7.widget.AppCompatAutoCompleteTextView;

import com.belrazo.binder.ui.util.MXAlertDialog;

class AlertCancelListener implements MXAlertDialog.OnAlertDialogListener {
    final EmptyTitleAlertTask emptyTitleTask;

    AlertCancelListener(EmptyTitleAlertTask task) {
        this.emptyTitleTask = task;
    }

    @Override
    public void onCancelled() {
        ((AppCompatAutoCompleteTextView) emptyTitleTask.holder.mTaskNameEd).requestFocus();
        // The Handler is bound to the current thread's looper, so ScrollToTopTask runs there 300
        // ms later and reaches the view and holder through this listener.
        new Handler().postDelayed(new ScrollToTopTask(this), 300);
    }
}
