/*
 * Adapts the shared permission flow to an MXListFragment host. Requests go through the fragment's
 * own requestPermissions, so results arrive at the fragment's onRequestPermissionsResult, and the
 * rationale dialog needs the fragment's activity.
 */
package com.belrazo.binder.ui.util.permission;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.belrazo.binder.ui.base.MXListFragment;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.common.framework.R;

class MXListFragmentPermissionHelper extends PermissionHelper<MXListFragment> {
    MXListFragmentPermissionHelper(@NonNull MXListFragment host) {
        super(host);
    }

    @Override
    void performRequest(int requestCode, @NonNull String[] permissions) {
        getHost().requestPermissions(permissions, requestCode);
    }

    @Override
    boolean shouldShowRationale(@NonNull String permission) {
        return getHost().shouldShowRequestPermissionRationale(permission);
    }

    @Override
    void showRationale(@NonNull String message) {
        FragmentActivity activity = getHost().getActivity();
        // A list fragment that is not attached has no activity, so no dialog is shown and the
        // rationale is dropped.
        if (activity == null) {
            return;
        }
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(activity);
        // The list fragment must implement AlertDialogFragment.OnClickListener, or the cast throws
        // ClassCastException.
        builder.setMessage(message)
                .setPositiveButton(R.string.Settings, (AlertDialogFragment.OnClickListener) getHost())
                .setNegativeButton(R.string.Dismiss);
        getHost().showDialog(builder.create(), DIALOG_TAG);
    }

    @Override
    FragmentActivity getActivity2() {
        // This is null while the fragment is detached, and the base class checks for that before
        // using it.
        return getHost().getActivity();
    }
}
