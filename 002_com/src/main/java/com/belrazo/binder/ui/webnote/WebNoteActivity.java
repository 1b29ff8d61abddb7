/*
 * Full-screen, auto-rotating activity that hosts the editor fragment tagged "WEditorFragment". On
 * back it syncs the editor model and, if the editor is dirty, asks the user to confirm discarding
 * the changes before leaving. Screen rotation is locked from the start of the back handling until
 * the activity closes or the dialog is answered.
 */
package com.belrazo.binder.ui.webnote;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

public class WebNoteActivity extends MXStackActivity {

    private static final String logTag = WebNoteActivity.class.getSimpleName();

    @Override
    protected boolean isFullScreen() {
        return true;
    }

    @Override
    protected boolean isAutoRotate() {
        return true;
    }

    @Override
    public void onBackPressed() {

        // Each exit path unlocks rotation: the clean path below, and the positive and negative
        // dialog handlers.
        AndroidUtils.lockScreenRotation(true, this);

        WEditorFragment fragment = (WEditorFragment) findFragmentByTag("WEditorFragment");
        if (fragment != null) {
            // The sync runs before isDirty is read so the flag reflects the latest editor content.
            fragment.updateModelSync();
            if (fragment.isDirty) {
                Log.d(logTag, "The editor is dirty.");
                AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(this);
                builder.setMessage(ApplicationDelegate.getString(R.string.discard_changes_confirm));
                builder.setPositiveButton(R.string.YES, this);
                builder.setNegativeButton(R.string.Cancel, this);
                super.showDialog(builder.create(), "discard_changes_confirm");
                // Returns with rotation still locked; the dialog handlers finish the job.
                return;
            } else {
                fragment.discardChanges();
            }
        }

        AndroidUtils.lockScreenRotation(false, this);
        superOnBackPressed();
    }

    /**
     * Lets the dialog handler close the activity without running the dirty check again in
     * onBackPressed.
     */
    public void superOnBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClickPositive(AlertDialogFragment fragment) {
        if ("discard_changes_confirm".equals(fragment.getTag())) {
            // Close Activity.
            superOnBackPressed();

            AndroidUtils.lockScreenRotation(false, this);

            WEditorFragment wEditorFragment = (WEditorFragment) findFragmentByTag("WEditorFragment");
            if (wEditorFragment != null) {
                wEditorFragment.discardChanges();
            }
        }
    }

    @Override
    public void onClickNegative(AlertDialogFragment fragment) {
        if ("discard_changes_confirm".equals(fragment.getTag())) {
            // Cancel only unlocks rotation and keeps the editor open with its changes.
            AndroidUtils.lockScreenRotation(false, this);
        }
    }
}
