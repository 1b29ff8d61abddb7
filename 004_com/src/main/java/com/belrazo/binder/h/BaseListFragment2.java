/*
 * List fragment that queues dialogs requested while it is not resumed. On resume it first
 * dismisses everything in pendingDialogs and then shows the head of the dialogs queue. onDestroy
 * drops both lists.
 */
package com.belrazo.binder.h;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The type Base list fragment 2.
 */
public class BaseListFragment2 extends BaseListFragment {
    /**
     * enqueueDialog creates this list on first use; it is null until the first dialog is queued.
     */
    private List<DialogFragment> dialogs;
    private List<DialogFragment> pendingDialogs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        if (pendingDialogs != null) {
            while (!pendingDialogs.isEmpty()) {
                DialogFragment dlg = pendingDialogs.remove(0);
                if (dlg != null)
                    dlg.dismissAllowingStateLoss();
            }
        }
        if (dialogs != null && !dialogs.isEmpty()) {
            // Only the first queued dialog is shown and the rest are cleared unshown. For example,
            // three dialogs queued while paused give one on screen.
            DialogFragment dlg = dialogs.remove(0);
            if (dlg != null)
                dlg.show(getFragmentManager(), null);
            dialogs.clear();
        }

        super.onResume();
    }

    @Override
    public void onDestroy() {
        if (pendingDialogs != null) {
            pendingDialogs.clear();
            pendingDialogs = null;
        }
        if (dialogs != null) {
            dialogs.clear();
            dialogs = null;
        }
        super.onDestroy();
    }

    private void enqueueDialog(DialogFragment dialog) {
        if (dialogs == null)
            dialogs = new ArrayList<DialogFragment>();
        dialogs.add(dialog);
    }

    /**
     * Show or queue dialog.
     *
     * @param dialog the dialog
     */
    @Deprecated
    protected void showOrQueueDialog(DialogFragment dialog) {
        if (dialog == null)
            return;

        // A null dialog is ignored. While the fragment is not resumed, the dialog waits in the
        // queue for onResume.
        if (super.isResumed()) {
            dialog.show(getFragmentManager(), null);
        } else {
            enqueueDialog(dialog);
        }
    }

}
