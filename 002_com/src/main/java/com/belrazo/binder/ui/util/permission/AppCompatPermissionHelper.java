/*
 * Adapts the shared permission flow to a plain AppCompatActivity host. Requests and rationale
 * checks go through ActivityCompat with the activity itself, and the rationale appears as a
 * RetionalDialogFragment on the support fragment manager.
 */
package com.belrazo.binder.ui.util.permission;

import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

class AppCompatPermissionHelper extends PermissionHelper<AppCompatActivity> {
    public AppCompatPermissionHelper(AppCompatActivity host) {
        super(host);
    }

    public FragmentManager getFragmentManager() {
        return getHost().getSupportFragmentManager();
    }

    @Override
    public void performRequest(int requestCode, @NonNull String... permissions) {
        // The activity is the requester, so the system delivers the answer to the activity's
        // onRequestPermissionsResult, and the activity must pass it on to this helper.
        ActivityCompat.requestPermissions(getHost(), permissions, requestCode);
    }

    @Override
    public boolean shouldShowRationale(@NonNull String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(getHost(), permission);
    }

    @Override
    void showRationale(@NonNull String message) {
        DialogFragment dialogFragment =
                (DialogFragment) RetionalDialogFragment.newInstance(message);
        // Shown under its own tag rather than DIALOG_TAG.
        dialogFragment.show(getFragmentManager(), "RetionalDialogFragment");
    }

    @Override
    FragmentActivity getActivity2() {
        return getHost();
    }

}
