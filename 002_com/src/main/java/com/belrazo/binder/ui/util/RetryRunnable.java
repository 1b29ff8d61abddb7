/*
 * Runs the retry for RetryConfirmListener. It reads the listener's retryListener when run rather
 * than when posted, and skips the call when that listener is null.
 */
package com.belrazo.binder.ui.util;

/**
 * A runnable to retry {@link AndroidUtils.OnAlertDialogListener}.
 */
class RetryRunnable implements Runnable {
    final RetryConfirmListener confirmListener;

    RetryRunnable(RetryConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    @Override
    public void run() {
        final AndroidUtils.OnAlertDialogListener retryListener = confirmListener.retryListener;
        if (retryListener != null) {
            retryListener.onRetry();
        }
    }
}
