/*
 * Closes the ring screen when the microphone-unavailable alert shown by AcceptPermissionListener
 * is cancelled, reaching the activity through that listener.
 */
package com.belrazo.binder.ui.meet.ring;

import com.belrazo.binder.ui.util.MXAlertDialog;

class AlertCancelListener implements MXAlertDialog.OnAlertDialogListener {
    final AcceptPermissionListener listener;
    AlertCancelListener(AcceptPermissionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCancelled() {
        listener.activity.finish();
    }
}
