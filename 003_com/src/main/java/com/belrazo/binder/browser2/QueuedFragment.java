/*
 * Fragment that registers its FragmentManager with the shared QueueManager on each resume and
 * unregisters on destroy. After resuming, it passes pending actions to runPendingAction in list
 * order, then empties the list.
 */
package com.belrazo.binder.browser2;

import android.os.Bundle;

import com.belrazo.binder.QueueManager;

import java.util.ArrayList;

public abstract class QueuedFragment extends BaseFragment {
    private QueueManager manager;
    private ArrayList<Object> pendingActions = new ArrayList<Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        manager = QueueManager.getInstance();
    }

    @Override
    public void onResume() {
        // Registration comes before super.onResume and before any pending action runs.
        manager.register(getFragmentManager());
        super.onResume();
        runPendingActions();
    }

    @Override
    public void onDestroy() {
        manager.unregister();
        super.onDestroy();
    }

    protected void runPendingActions() {
        for (Object action : pendingActions) {
            runPendingAction(action);
        }
        pendingActions.clear();
    }

    protected void runPendingAction(Object action) {
    }
}
