/*
 * List fragment that defers dialog work to onResume: every queued dismissal is run with state loss
 * allowed, then at most one queued dialog is shown, all before the normal resume. Both queues are
 * cleared and dropped in onDestroy.
 */
package com.belrazo.binder.browser2;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.List;

public class DialogQueueFragment extends BaseListFragment {
    private List<DialogFragment> showQueue;
    private List<DialogFragment> dismissQueue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        // Dismissals run before any show, so a dismissed dialog is gone before the next one
        // appears.
        if (dismissQueue != null) {
            DialogFragment df = null;
            while (!dismissQueue.isEmpty()) {
                df = dismissQueue.remove(0);
                if (df != null) {
                    df.dismissAllowingStateLoss();
                }
            }
            df = null;
        }

        // Only the head of showQueue is shown; the rest of the queue is cleared without being
        // shown.
        if (showQueue != null && !showQueue.isEmpty()) {
            DialogFragment df = showQueue.remove(0);
            if (df != null) {
                df.show(getFragmentManager(), null);
            }
            showQueue.clear();
        }

        super.onResume();
    }

    @Override
    public void onDestroy() {
        if (dismissQueue != null) {
            dismissQueue.clear();
            dismissQueue = null;
        }
        if (showQueue != null) {
            showQueue.clear();
            showQueue = null;
        }

        super.onDestroy();
    }
}
