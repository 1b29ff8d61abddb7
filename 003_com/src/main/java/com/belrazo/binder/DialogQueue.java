package com.belrazo.binder;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

/**
 * class to wrap the dialog queue
 */
public class DialogQueue {
    private DialogQueue() {
    }

    private List<DialogFragment> shownDialogs;
    private List<DialogFragment> pendingDialogs;

    public static DialogQueue create() {
        return new DialogQueue();
    }

    /**
     * With a dialog pending, every shown dialog is dismissed first, then only the first pending
     * dialog is shown and the rest are discarded. dismissAllowingStateLoss keeps the dismissal from failing after the
     * fragment state has been saved.
     */
    public void showDialogs(FragmentManager fm) {
        if (pendingDialogs != null && !pendingDialogs.isEmpty()) {
            // need to dismiss all the shown dialogs before
            // show the pending dialog
            while (shownDialogs != null && !shownDialogs.isEmpty()) {
                DialogFragment f = shownDialogs.remove(0);
                if (f != null) {
                    f.dismissAllowingStateLoss();
                }
                f = null;
            }
            DialogFragment f = pendingDialogs.remove(0);
            if (f != null) {
                String tag = null;
                Bundle bundle = f.getArguments();
                if (bundle != null) {
                    // The tag comes from the "tag" argument; a dialog without arguments is shown
                    // with a null tag.
                    tag = bundle.getString("tag");
                }
                f.show(fm, tag);
                if (shownDialogs == null) {
                    shownDialogs = new ArrayList<DialogFragment>();
                }
                shownDialogs.add(f);
            }
            f = null;
            // remove all the other dialogs.
            pendingDialogs.clear();
        }
    }

    /**
     * Adds the dialog to show at the next showDialogs.
     */
    public void enqueue(DialogFragment dlg) {
        if (pendingDialogs == null) {
            pendingDialogs = new ArrayList<DialogFragment>();
        }
        pendingDialogs.add(dlg);
    }

    /**
     * After release both lists are null, so showDialogs does nothing.
     */
    public void release() {
        if (shownDialogs != null) {
            shownDialogs.clear();
            shownDialogs = null;
        }
        if (pendingDialogs != null) {
            pendingDialogs.clear();
            pendingDialogs = null;
        }
    }
}
