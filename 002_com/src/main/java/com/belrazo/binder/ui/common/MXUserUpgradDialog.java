/*
 * Keeps one shared progress dialog in static fields. Every show overload leads into the
 * five-argument one, which first dismisses any current dialog, then builds a centered ProgressHUD
 * with a spinner, message and submessage and shows it. update changes the current message, and
 * destory closes the dialog only for the Context that opened it. ProgressHUD inflates
 * progress_hud, starts its frame animation when its window gains focus, and shows or hides the
 * message and its spacer according to whether the text is empty.
 */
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

public class MXUserUpgradDialog {
    private static final String TAG = "MXUserUpgradDialog";

    /**
     * At most one dialog is tracked at a time; context records which Context opened it, so destory
     * called with any other Context leaves it alone.
     */
    protected static ProgressHUD progressDlg = null;
    protected static Context context = null;

    public static void show(Context context, CharSequence text) {
        MXUserUpgradDialog.show(context, text, true, null);
    }

    public static void show(Context context, CharSequence text, CharSequence submessage) {
        MXUserUpgradDialog.show(context, text, submessage, true, null);
    }

    public static void update(CharSequence text) {
        // Does nothing if no dialog has been created.
        if (progressDlg == null) return;
        progressDlg.setMessage(text);
    }

    public static void show(Context mContext, CharSequence text, boolean cancelable) {
        show(mContext, text, cancelable, null);
    }

    public static void show(Context mContext, CharSequence text, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        show(mContext, text, null, cancelable, cancelListener);
    }

    public static void show(Context mContext, CharSequence text, CharSequence submessage, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        // A null Context does nothing at all, and any current dialog stays open.
        if (mContext == null) return;
        // Dismissal happens before the finishing check, so a request from a finishing activity
        // still closes the old dialog.
        dismiss();
        if (mContext instanceof Activity && ((Activity)mContext).isFinishing()) {
            // drop the show request since the activity has been destroyed
            context = null;
            Log.w(TAG, "{} destroyed", mContext);
            return;
        }

        if (mContext != context) {
            context = mContext;
        }
        // Always built with animation on, the layout's text size and no fixed width or height.
        progressDlg = ProgressHUD.createAnimatedHud(mContext, text, false, cancelable, cancelListener);
        progressDlg.setMessage(text);
        if (TextUtils.isEmpty(submessage))
            progressDlg.setSubMessage(submessage);
        // The submessage view is set and made visible even when the submessage is null or empty.
        progressDlg.setSubMessage(submessage);
        progressDlg.show();
    }

    public static void show(Context mContext) {
        MXUserUpgradDialog.show(mContext, (CharSequence) null);
    }

    public static void show(Context mContext, boolean cancelable) {
        MXUserUpgradDialog.show(mContext, null, cancelable, null);
    }

    public static void show(Context mContext, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        MXUserUpgradDialog.show(mContext, null, cancelable, cancelListener);
    }

    /**
     * Returns true only when a showing dialog was closed. If the dialog exists but is not showing,
     * or dismiss throws, the reference is kept and false is returned; the exception is logged.
     */
    public static boolean dismiss() {
        try {
            if (progressDlg == null)
                return false;
            if (!progressDlg.isShowing())
                return false;

            progressDlg.dismiss();
            progressDlg = null;
        } catch (Throwable ex) {
            Log.e(TAG, "dismiss() {}", ex);
            return false;
        }
        return true;
    }

    public static void destory(Context mContext) {
        // The comparison is by reference: only the Context that opened the dialog closes it here,
        // and then the owner is cleared.
        if (context == mContext) {
            MXUserUpgradDialog.dismiss();
            context = null;
        }
    }

    public static boolean isShowing() {
        if (progressDlg != null && progressDlg.isShowing())
            return true;
        else
            return false;
    }

    /**
     * Registers itself as its own show, dismiss and cancel listener with empty handlers;
     * createHudWithSize then replaces the cancel listener with the caller's.
     */
    protected static class ProgressHUD extends Dialog implements DialogInterface.OnDismissListener, DialogInterface.OnShowListener, DialogInterface.OnCancelListener {
        private boolean animationEnabled;

        public ProgressHUD(Context context) {
            super(context);
            init();
        }

        public ProgressHUD(Context context, int theme) {
            super(context, theme);
            init();
        }

        private void init() {
            this.setOnDismissListener(this);
            this.setOnShowListener(this);
            this.setOnCancelListener(this);
            this.setAnimationEnabled(true);
        }

        private static ProgressHUD createHud(Context context, CharSequence text, boolean indeterminate, boolean cancelable, OnCancelListener cancelListener,
                boolean animationEnabled, float textSizeInSp) {
            return createHudWithSize(context, text, indeterminate, cancelable, cancelListener, animationEnabled, textSizeInSp, 0, 0);
        }

        private static ProgressHUD createHudWithSize(Context context, CharSequence text, boolean indeterminate, boolean cancelable, OnCancelListener cancelListener,
                boolean animationEnabled, float textSizeInSp, int width, int height) {
            ProgressHUD progressDialog = new ProgressHUD(context, R.style.ProgressHUD);
            progressDialog.setAnimationEnabled(animationEnabled);
            progressDialog.setTitle("");
            progressDialog.setContentView(R.layout.progress_hud);

            TextView tv = (TextView)progressDialog.findViewById(R.id.message);
            // A size of 0 or less keeps the text size set in the layout.
            if (textSizeInSp > 0) {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeInSp);
            }
            // submessage
            TextView sv = (TextView)progressDialog.findViewById(R.id.submessage);

            // set text
            progressDialog.setMessage(text);
            progressDialog.setCancelable(cancelable);
            progressDialog.setOnCancelListener(cancelListener);
            // Gravity is set on the window's attribute object, lp refers to that same object, and
            // setAttributes applies gravity and size together.
            progressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
            WindowManager.LayoutParams lp = progressDialog.getWindow().getAttributes();

            // Zero keeps the theme's size and positive pixel values override it; createHud always
            // passes 0 and 0.
            if (width > 0) {
                lp.width = width;
            }
            if (height > 0) {
                lp.height = height;
            }

            progressDialog.getWindow().setAttributes(lp);
            return progressDialog;
        }

        private static ProgressHUD createAnimatedHud(Context context, CharSequence text, boolean indeterminate, boolean cancelable, OnCancelListener cancelListener) {
            return createHud(context, text, indeterminate, cancelable, cancelListener, true, 0);
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);

            // Runs on every focus change, not only the first; the spinner's background must be an
            // AnimationDrawable or the cast fails.
            ImageView imageView = (ImageView)findViewById(R.id.spinnerImageView);

            if (isAnimationEnabled() == false) {
                imageView.setVisibility(View.GONE);
                return;
            }
            imageView.setVisibility(View.VISIBLE);

            AnimationDrawable spinner = (AnimationDrawable)imageView.getBackground();
            spinner.start();
        }

        public void setMessage(CharSequence message) {
            TextView msg = (TextView)findViewById(R.id.message);
            // Returns quietly if the content view has no message view yet.
            if(msg == null) return;

            // The spacer copies the spinner's visibility, so the gap appears only when the spinner
            // is shown.
            int vis = findViewById(R.id.spinnerImageView).getVisibility();

            if (!TextUtils.isEmpty(message)) {
                findViewById(R.id.spacing).setVisibility(vis);
                msg.setVisibility(View.VISIBLE);
                msg.setText(message);
            } else {
                findViewById(R.id.spacing).setVisibility(View.GONE);
                msg.setVisibility(View.GONE);
            }
        }

        public void setSubMessage(CharSequence submessage) {
            // Unlike setMessage, the submessage view is made visible even for empty text.
            TextView smsg = (TextView)findViewById(R.id.submessage);
            smsg.setText(submessage);
            smsg.setVisibility(View.VISIBLE);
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

        /**
         * Read in onWindowFocusChanged: init sets it to true, and createHudWithSize then sets the
         * caller's value.
         */
        public boolean isAnimationEnabled() {
            return animationEnabled;
        }

        public void setAnimationEnabled(boolean animationEnabled) {
            this.animationEnabled = animationEnabled;
        }
    }
}
