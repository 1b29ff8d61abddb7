package com.belrazo.binder.ui.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

/**
 * Keeps one app-wide progress dialog in static fields. Every show overload leads to the
 * five-argument show, which dismisses any current dialog, refuses a finishing activity, records
 * the context and builds and shows a new ProgressHUD. update changes the current message, and
 * dismiss and destory tear the dialog down. ProgressHUD is a Dialog with a message, an optional
 * sub-message and an animated spinner.
 */
public class MXProgressHUD {
    private static final String TAG = "MXProgressHUD";

    /**
     * The single dialog in use. dismiss sets it to null after closing a dialog that was showing.
     */
    protected static ProgressHUD progressDlg;
    /**
     * The context that last showed the dialog. destory only acts when it is given this same
     * context.
     */
    protected static Context context = null;

    public static void show(Context context, CharSequence message) {
        show(context, message, true, null);
    }

    public static void show(Context context, CharSequence message, CharSequence subMessage) {
        show(context, message, subMessage, true, null);
    }

    /**
     * Does nothing when no dialog exists.
     */
    public static void update(CharSequence message) {
        if (progressDlg == null) {
            return;
        }
        progressDlg.setMessage(message);
    }

    public static void show(Context context, CharSequence message, boolean indeterminate) {
        show(context, message, indeterminate, null);
    }

    public static void show(Context context, CharSequence message,
                            boolean indeterminate, DialogInterface.OnCancelListener cancelListener) {
        show(context, message, null, indeterminate, cancelListener);
    }

    public static void show(Context context, CharSequence message, CharSequence subMessage,
                            boolean indeterminate, DialogInterface.OnCancelListener cancelListener) {
        // A null context returns before dismiss, so any current dialog stays up.
        if (context == null) {
            return;
        }

        // Only one dialog is kept, so any earlier one is closed first.
        dismiss();

        if (context instanceof Activity) {
            Activity a = (Activity) context;
            if (a.isFinishing()) {
                // The earlier dialog is already dismissed at this point. A finishing activity
                // clears the remembered context and gets no new dialog.
                MXProgressHUD.context = null;
                Log.w(TAG, "{} destroyed", a);
                return;
            }
        }

        if (context != MXProgressHUD.context) {
            MXProgressHUD.context = context;
        }
        progressDlg = ProgressHUD.createDefault(context, message, false, indeterminate, cancelListener);
        progressDlg.setMessage(message);
        // The sub-message is set only when non-empty. Otherwise the submessage view keeps whatever
        // visibility the layout gives it.
        if (!TextUtils.isEmpty(subMessage)) {
            progressDlg.setSubMessage(subMessage);
        }
        progressDlg.show();
    }

    public static void show(Context context) {
        show(context, null);
    }

    public static void show(Context context, boolean indeterminate) {
        show(context, null, indeterminate, null);
    }

    public static void show(Context context, boolean indeterminate,
                            DialogInterface.OnCancelListener cancelListener) {
        show(context, null, indeterminate, cancelListener);
    }

    /**
     * Returns true only when a dialog that was showing is closed. A dialog that exists but is not
     * showing stays referenced, and false is returned. Any throwable is logged, and false is
     * returned.
     */
    public static boolean dismiss() {
        try {
            if (progressDlg == null) {
                return false;
            }

            if (!progressDlg.isShowing()) {
                return false;
            }

            progressDlg.dismiss();
            progressDlg = null;

            return true;
        } catch (Throwable e) {
            Log.e(TAG, "dismiss() {}", e);
            return false;
        }
    }

    /**
     * Only the context that last showed the dialog can close it and clear the stored reference.
     */
    public static void destory(Context context) {
        if (MXProgressHUD.context == context) {
            dismiss();
            MXProgressHUD.context = null;
        }
    }

    public static boolean isShowing() {
        return progressDlg != null && progressDlg.isShowing();
    }

    protected static class ProgressHUD extends Dialog implements
            DialogInterface.OnDismissListener, DialogInterface.OnShowListener,
            DialogInterface.OnCancelListener {
        private boolean animationEnabled;

        public ProgressHUD(Context context) {
            super(context);

            init();
        }

        public ProgressHUD(Context context, int theme) {
            super(context, theme);

            init();
        }

        /**
         * The dialog registers itself for show, dismiss and cancel, and its own handlers are
         * empty. Animation starts enabled.
         */
        private void init() {
            super.setOnDismissListener(this);
            super.setOnShowListener(this);
            super.setOnCancelListener(this);
            setAnimationEnabled(true);
        }

        private static ProgressHUD create(Context context,
                                          CharSequence message, boolean determinate,
                                          boolean cancelable, DialogInterface.OnCancelListener cancelListener, boolean needAnimation, float msgSize) {

            return createWithSize(context, message, determinate, cancelable, cancelListener, needAnimation, msgSize, 0, 0);
        }

        /**
         * A width or height of 0 keeps the window's default size in that dimension, and create
         * always passes 0 for both. A messageSize above 0 is applied in sp.
         */
        private static ProgressHUD createWithSize(Context context,
                                                  CharSequence message, boolean determinate,
                                                  boolean cancelable, DialogInterface.OnCancelListener cancelListener,
                                                  boolean needAnimation, float messageSize,
                                                  int width, int height) {
            ProgressHUD dialog = new ProgressHUD(context, R.style.ProgressHUD);
            dialog.setAnimationEnabled(needAnimation);
            dialog.setTitle("");
            dialog.setContentView(R.layout.progress_hud);
            TextView messageTxt = (TextView) dialog.findViewById(R.id.message);

            if (messageSize > 0) {
                messageTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, messageSize);
            }

            TextView subTextView = (TextView) dialog.findViewById(R.id.submessage);

            dialog.setMessage(message);
            dialog.setCancelable(cancelable);
            // This Dialog setter replaces the cancel listener that init registered. A null
            // listener leaves none.
            dialog.setOnCancelListener(cancelListener);

            dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();

            if (width > 0) {
                lp.width = width;
            }
            if (height > 0) {
                lp.height = height;
            }

            dialog.getWindow().setAttributes(lp);

            return dialog;
        }

        private static ProgressHUD createDefault(Context context,
                                                 CharSequence message, boolean determinate,
                                                 boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
            return create(context, message, determinate, cancelable, cancelListener, true, 0.0f);
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);

            ImageView spinner = (ImageView) findViewById(R.id.spinnerImageView);
            if (!isAnimationEnabled()) {
                spinner.setVisibility(View.GONE);
                return;
            }

            spinner.setVisibility(View.VISIBLE);
            // The spinner's background must be an AnimationDrawable, or this cast fails.
            AnimationDrawable imageAnimation = (AnimationDrawable) spinner.getBackground();
            imageAnimation.start();
        }

        /**
         * Does nothing until the content view supplies the message view. A non-empty message makes
         * the spacing view match the spinner's visibility, so a gap appears only beside a visible
         * spinner. An empty message hides both the message and the spacing.
         */
        public void setMessage(CharSequence message) {
            TextView messageTxt = (TextView) findViewById(R.id.message);
            if (messageTxt == null) {
                return;
            }

            int spinnerVisibility = findViewById(R.id.spinnerImageView)
                    .getVisibility();
            if (!TextUtils.isEmpty(message)) {
                findViewById(R.id.spacing).setVisibility(spinnerVisibility);
                messageTxt.setVisibility(View.VISIBLE);
                messageTxt.setText(message);
            } else {
                findViewById(R.id.spacing).setVisibility(View.GONE);
                messageTxt.setVisibility(View.GONE);
            }

        }

        /**
         * The sub-message view is made visible even when the text is empty.
         */
        public void setSubMessage(CharSequence message){
            TextView subTextView = (TextView) findViewById(R.id.submessage);
            subTextView.setText(message);
            subTextView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onShow(DialogInterface dialog) {
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
        }

        @Override
        public void onCancel(DialogInterface dialog) {
        }

        public boolean isAnimationEnabled() {
            return animationEnabled;
        }

        public void setAnimationEnabled(boolean animationEnabled) {
            this.animationEnabled = animationEnabled;
        }
    }
}
