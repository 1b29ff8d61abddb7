package com.belrazo.binder;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Queues dialogs to be shown later with a given FragmentManager.
 */
public class DialogQueue {

	// queued dialog will be shown on restore
	private List<DialogFragment> queuedDialogs;

	// dialogs dismissed before the next one is shown
	private List<DialogFragment> dismissibleDialogs;

	private DialogQueue() {
		// use factory method below
	}

	public static DialogQueue create() {
		return new DialogQueue();
	}

	/**
	 * Show the dialog with given fragmentManager.
	 */
	public void showNext(FragmentManager fragmentManager) {
		// only show the one from the front of the queue
		if (queuedDialogs != null && !queuedDialogs.isEmpty()) {
			// dismiss dialogs, must do this before show next. The state-loss variant lets
			// dismissal go through even after the host has saved its instance state.
			while (dismissibleDialogs != null && !dismissibleDialogs.isEmpty()) {
				DialogFragment fdlg = dismissibleDialogs.remove(0);
				if (fdlg != null) {
					fdlg.dismissAllowingStateLoss();
				}
			}
			// the rest of the queue is dropped
			DialogFragment fdlg = queuedDialogs.remove(0);
			// A null entry still uses up the slot, so nothing is shown. The show tag comes from
			// the "tag" argument and is null when that is absent.
			if (fdlg != null) {
				String tag = null;
				Bundle ag = fdlg.getArguments();
				if (ag != null) {
					tag = ag.getString("tag");
				}
				fdlg.show(fragmentManager, tag);
				if (dismissibleDialogs == null) {
					dismissibleDialogs = new ArrayList<DialogFragment>();
				}
				dismissibleDialogs.add(fdlg);
			}
			// Everything behind the shown dialog is discarded, so after two enqueue calls only the
			// first dialog appears.
			queuedDialogs.clear();
		}
	}

	/**
	 * Remove all queued dialogs.
	 */
	public void clear() {
		if (dismissibleDialogs != null) {
			dismissibleDialogs.clear();
			dismissibleDialogs = null;
		}
		if (queuedDialogs != null) {
			queuedDialogs.clear();
			queuedDialogs = null;
		}
	}

	/**
	 * Add the dlg to the queue. The dlg will be shown the next time
	 * showNext() is called.
	 */
	public void enqueue(DialogFragment dlg) {
		// Created lazily, including after clear() has set it to null.
		if (queuedDialogs == null) {
			queuedDialogs = new ArrayList<DialogFragment>();
		}

		queuedDialogs.add(dlg);
	}

}
