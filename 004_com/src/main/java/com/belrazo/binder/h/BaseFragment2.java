/*
 * Base fragment that holds back work until it is resumed. Dialogs shown while not resumed go into
 * a DialogQueue, which is created in onCreate and given the fragment manager in onResume. Objects
 * in pendingActions are replayed through onPendingAction after each resume.
 */
package com.belrazo.binder.h;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.belrazo.binder.DialogQueue;

import java.util.ArrayList;

/**
 * The type Base fragment 2.
 */
public abstract class BaseFragment2 extends BaseFragment {
    /**
     * runPendingActions replays these in order and then empties the list, so each action runs
     * once.
     */
    private ArrayList<Object> pendingActions = new ArrayList<Object>();
    private DialogQueue dialogQueue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so it exists before the first onResume; onDestroy releases it.
        dialogQueue = DialogQueue.create();
    }

    @Override
    public void onResume() {
        // Queued dialogs get the fragment manager before super.onResume runs.
        dialogQueue.showDialogs(getFragmentManager());
        super.onResume();
        runPendingActions();
    }

    @Override
    public void onDestroy() {
        dialogQueue.release();
        super.onDestroy();
    }

    /**
     * Show dialog.
     *
     * @param dialog the dialog
     */
    @Deprecated
    public void showDialog(DialogFragment dialog) {
        showDialogWithTag(dialog, null);
    }

    /**
     * Show dialog with tag.
     *
     * @param dialog the dialog
     * @param tag    the tag
     */
    @Deprecated
    protected void showDialogWithTag(DialogFragment dialog, String tag) {
        if (dialog == null)
            return;

        // A resumed fragment shows the dialog at once. Otherwise any tag is stored under the "tag"
        // argument key, because no show call can carry it, and the dialog is queued for the next
        // onResume.
        if (super.isResumed()) {
            dialog.show(getFragmentManager(), tag);
        } else {
            if (tag != null) {
                Bundle args = dialog.getArguments();
                if (args == null) {
                    args = new Bundle();
                    dialog.setArguments(args);
                }
                args.putString("tag", tag);
            }
            dialogQueue.enqueue(dialog);
        }
    }

    /**
     * Run pending actions.
     */
    protected void runPendingActions() {
        for (Object action : pendingActions) {
            onPendingAction(action);
        }
        // The list is cleared only after the loop, so onPendingAction must not add to
        // pendingActions while it runs; that would throw ConcurrentModificationException.
        pendingActions.clear();
    }

    /**
     * On pending action.
     *
     * @param action the action
     */
    protected void onPendingAction(Object action) {
    }

}
