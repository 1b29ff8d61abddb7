/*
 * Links an MXAlertDialog confirm dialog to AndroidUtils.OnAlertDialogListener. Confirming posts a
 * RetryRunnable to a Handler on the current thread's Looper, so onRetry runs after the dialog
 * callback returns. Cancelling does nothing.
 */
package com.belrazo.binder.ui.util;

import android.os.Handler;

/**
 * A listener to retry something when {@link MXAlertDialog.OnConfirmDialogListener} is confirmed.
 */
final class RetryConfirmListener implements MXAlertDialog.OnConfirmDialogListener {
    final AndroidUtils.OnAlertDialogListener retryListener;

    RetryConfirmListener(AndroidUtils.OnAlertDialogListener retryListener) {
        this.retryListener = retryListener;
    }

    @Override
    public void onConfirmed() {
        new Handler().post(new RetryRunnable(this));
    }

    @Override
    public void onCancelled() {
        // noop
    }
}
