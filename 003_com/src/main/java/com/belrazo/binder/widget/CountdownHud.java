/*
 * Shows a non-cancelable, centered dialog as soon as it is constructed, and uses the inherited
 * countdown to write the remaining whole seconds into it. The dialog is dismissed when the
 * countdown ends. The timer runs only after start() is called, so until then the dialog shows no
 * text.
 */
package com.belrazo.binder.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import com.belrazo.binder.R;

public class CountdownHud extends CountDownTimer {

    /**
     * Registers itself as its own show and dismiss listener, both empty, and takes an Activity
     * context as its owner.
     */
    private static class CountdownDialog extends Dialog implements DialogInterface.OnDismissListener,
            DialogInterface.OnShowListener {

        public CountdownDialog(Context context, int theme) {
            super(context, theme);
            attachOwner(context);
        }

        private void attachOwner(Context context) {
            if (context instanceof Activity) {
                super.setOwnerActivity((Activity) context);
            }
            super.setOnDismissListener(this);
            super.setOnShowListener(this);
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
        }

        /**
         * Sets the message shown in the dialog
         *
         * @param message The message to be shown
         */
        public void setMessage(CharSequence message) {
            TextView t = (TextView) findViewById(R.id.message);
            // Does nothing when the content has no message view.
            if (t != null) {
                t.setText(message);
            }
        }

        public void onShow(DialogInterface dialog) {
        }

        public void onDismiss(DialogInterface dialog) {
        }

        public static CountdownDialog create(Context context, CharSequence message,
                boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
            CountdownDialog dialog = new CountdownDialog(context, R.style.ProgressHUD);
            dialog.setTitle("");
            dialog.setContentView(R.layout.progress_hud_countdown);
            // Called after setContentView, because setMessage finds the text view by id in the
            // inflated layout.
            dialog.setMessage(message);
            dialog.setCancelable(cancelable);
            dialog.setOnCancelListener(cancelListener);
            dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
            // Gravity was written straight into the window attributes; the same object now gets a
            // 0.2 dim and is pushed back with setAttributes.
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.dimAmount = 0.2f;
            dialog.getWindow().setAttributes(lp);
            return dialog;
        }
    }

    private CountdownDialog dialog;

    /**
     * 
     * @param context The context the countdown dialog is shown in.
     * @param millisInFuture The number of millis in the future from the call to {@link #start()}
     *            until the countdown is done and {@link #onFinish()} is called.
     * @param countDownInterval The interval along the way to receive
     *            {@link #onTick(long)} callbacks.
     */
    public CountdownHud(Context context, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        dialog = CountdownDialog.create(context, null, false, false, null);
        dialog.show();

    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Integer division drops the fraction, so 2999 ms left shows "2".
        long seconds = millisUntilFinished / 1000;
        // Ticks that arrive after the dialog was dismissed some other way are ignored.
        if (dialog != null && dialog.isShowing()) {
            dialog.setMessage(String.valueOf(seconds));
        }
    }

    @Override
    public void onFinish() {
        if (dialog != null && dialog.isShowing()) {
            // An IllegalArgumentException from dismiss is swallowed, and the field keeps the
            // dismissed dialog.
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                // ignored
            }
        }
    }
}
