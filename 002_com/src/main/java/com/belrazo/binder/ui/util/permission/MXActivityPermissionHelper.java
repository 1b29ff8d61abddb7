/*
 * Adapts the shared permission flow to an MXActivity host. Requests and rationale checks go
 * through ActivityCompat with the activity, and the rationale is an AlertDialogFragment shown
 * through the host's showDialog under DIALOG_TAG.
 */
package com.belrazo.binder.ui.util.permission;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;

import com.belrazo.binder.ui.base.MXActivity;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.common.framework.R;

class MXActivityPermissionHelper extends PermissionHelper<MXActivity> {
    MXActivityPermissionHelper(@NonNull MXActivity host) {
        super(host);
    }

    @Override
    void performRequest(int requestCode, @NonNull String[] permissions) {
        ActivityCompat.requestPermissions(getHost(), permissions, requestCode);
    }

    @Override
    boolean shouldShowRationale(@NonNull String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(getHost(), permission);
    }

    @Override
    void showRationale(@NonNull String message) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getHost());
        // The host is cast to AlertDialogFragment.OnClickListener, so it must implement that
        // interface or this throws ClassCastException. The negative button gets no listener.
        builder.setMessage(message)
                .setPositiveButton(R.string.Settings, (AlertDialogFragment.OnClickListener) getHost())
                .setNegativeButton(R.string.Dismiss);
        getHost().showDialog(builder.create(), DIALOG_TAG);
    }

    @Override
    FragmentActivity getActivity2() {
        return getHost();
    }
}
