/*
 * Keeps at most one progress HUD dialog at a time in static state, and locks the host activity's
 * orientation while it is visible. Every show call first dismisses the current HUD, records the
 * context as hostContext and builds a fresh HudDialog. The dialog's show and dismiss callbacks
 * read hostContext and the dismissed flag to lock and unlock orientation. dismissHud(false) keeps
 * the lock for a HUD about to be replaced. dismiss2, cancel and dismissHud(true) set the flag that
 * allows the unlock.
 */
package com.belrazo.binder.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.util.AndroidUtils;

public class ProgressHud {
    /**
     * The HUD shown now, or null; set by showHud and cleared only by a dismiss that succeeds.
     */
    protected static HudDialog currentDialog;

    /**
     * Shows a cancelable HUD with the given message.
     */
    public static void show(Context context, CharSequence message) {
        showHud(context, message, true, null);
    }

    /**
     * Shows a HUD with the given message.
     * 
     * Used if cancelable needs to be set to true/false
     * 
     */
    public static void showCancelable(Context context, CharSequence message, boolean cancelable) {
        showHud(context, message, cancelable, null);
    }

    /**
     * Dismisses any HUD currently shown and shows a new one, unless the given activity is finishing.
     * 
     * used by both show()& showCancelable()
     */
    public static void showHud(Context context, CharSequence message, boolean cancelable,
            DialogInterface.OnCancelListener cancelListener) {
        if (context == null) {
            return;
        }
        // Dismisses with the flag off, so the old HUD's dismiss callback leaves the orientation
        // lock in place for the new one.
        dismissHud(false);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // A finishing activity gets no HUD, and hostContext is cleared so later callbacks find
            // no host.
            if (activity.isFinishing()) {
                hostContext = null;
                Log.w("MXProgressHUD", activity + " destroyed");
                return;
            }
        }
        if (context != hostContext) {
            hostContext = context;
        }
        // The spinner is on, and the text size and window size stay as the layout sets them.
        currentDialog = HudDialog.buildDefault(context, message, false, cancelable, cancelListener);

        currentDialog.setMessage(message);
        currentDialog.show();
        return;
    }

    public static void showEmpty(Context context) {
        show(context, null);
    }

    public static void showNoMessage(Context context, boolean cancelable) {
        showHud(context, null, cancelable, null);
    }

    /**
     * This method can be used to dismiss the dialog shown
     */
    public static boolean dismissHud(boolean lockOrientation) {
        // The argument only decides whether the dialog's onDismiss unlocks orientation: true
        // unlocks, false keeps the lock.
        dismissed = lockOrientation;
        try {
            if (currentDialog != null && currentDialog.isShowing()) {
                currentDialog.dismiss();
                currentDialog = null;
                return true;
            }
        } catch (Throwable t) {
            // Any failure is logged and reported as false, and currentDialog keeps its value.
            Log.e("MXProgressHUD", "dismiss()", t);
        }
        return false;
    }

    /**
     * Same as dismissHud(true): it sets the flag so that dismissal unlocks orientation.
     */
    public static boolean dismiss2() {
        dismissed = true;
        try {
            if (currentDialog != null && currentDialog.isShowing()) {
                currentDialog.dismiss();
                currentDialog = null;
                return true;
            }
        } catch (Throwable t) {
            Log.e("MXProgressHUD", "dismiss()", t);
        }
        return false;
    }

    public static void onContextDestroyed(Context context) {
        if (hostContext == context) {
            // After a successful dismiss, this also unlocks orientation directly; dismissed is
            // always true right after dismiss2.
            if (dismiss2() && context instanceof Activity) {
                if (dismissed) {
                    AndroidUtils.lockOrientation(false, (Activity) context);
                }
            }

            // Cleared whether or not a HUD was showing, so later HUD callbacks skip orientation
            // work.
            hostContext = null;
        }
    }
    
    public static boolean isShowing() {
        return (currentDialog!=null && currentDialog.isShowing());
    }
    
    /**
     * The context of the latest shown HUD; the dialog callbacks cast it to Activity.
     */
    protected static Context hostContext;
    /**
     * Read by HudDialog.onDismiss when that runs; true lets the dismissal unlock orientation.
     */
    protected static boolean dismissed = false;

    protected static class HudDialog extends Dialog implements DialogInterface.OnDismissListener,
            DialogInterface.OnShowListener, DialogInterface.OnCancelListener {
        /**
         * Decides whether onWindowFocusChanged shows and starts the spinner; build overrides
         * setup's default of true.
         */
        private boolean spinning;

        public HudDialog(Context context, int theme) {
            super(context, theme);
            setup();
        }

        private void setup() {
            super.setOnDismissListener(this);
            super.setOnShowListener(this);
            super.setOnCancelListener(this);
            setSpinning(true);
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            // Runs on every focus change, and while spinning it calls start on the spinner's
            // background, which must be an AnimationDrawable.
            final ImageView spinner = (ImageView) findViewById(R.id.spinnerImageView);
            if (!isSpinning()) {
                spinner.setVisibility(View.GONE);
                return;
            }
            spinner.setVisibility(View.VISIBLE);
            ((AnimationDrawable) spinner.getBackground()).start();
        }

        /**
         * Sets the message shown in the dialog
         * 
         * @param message The message to be shown
         */
        public void setMessage(CharSequence message) {
            TextView t = (TextView) findViewById(R.id.message);
            if (t == null)
                return;
            // The spacing view copies the spinner's visibility, so the gap between spinner and
            // text appears only when both are shown.
            int spinnerVis = findViewById(R.id.spinnerImageView).getVisibility();
            if (!TextUtils.isEmpty(message)) {
                findViewById(R.id.spacing).setVisibility(spinnerVis);
                t.setVisibility(View.VISIBLE);
                t.setText(message);
            } else {
                findViewById(R.id.spacing).setVisibility(View.GONE);
                t.setVisibility(View.GONE);
            }
        }

        private static HudDialog buildSimple(Context context, CharSequence message,
                boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener,
                boolean spinning, float messageTextSizeInSp) {
            return build(context, message, indeterminate, cancelable, cancelListener, spinning,
                    messageTextSizeInSp, 0, 0);
        }

        private static HudDialog build(Context context, CharSequence message,
                boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener,
                boolean spinning, float messageTextSizeInSp, int widthInPx, int heightInPx) {
            HudDialog dialog = new HudDialog(context, R.style.ProgressHUD);
            dialog.setSpinning(spinning);
            dialog.setTitle("");
            dialog.setContentView(R.layout.progress_hud);
            TextView t = (TextView) dialog.findViewById(R.id.message);
            // A size of 0 or less keeps the layout's text size.
            if (messageTextSizeInSp > 0) {
                t.setTextSize(TypedValue.COMPLEX_UNIT_SP, messageTextSizeInSp);
            }
            dialog.setMessage(message);
            dialog.setCancelable(cancelable);
            dialog.setOnCancelListener(cancelListener);
            dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            // A width or height of 0 or less leaves that layout parameter as it is; buildSimple
            // always passes 0 for both.
            if (widthInPx > 0) {
                lp.width = widthInPx;
            }
            if (heightInPx > 0) {
                lp.height = heightInPx;
            }
            dialog.getWindow().setAttributes(lp);
            return dialog;
        }

        private static HudDialog buildDefault(Context context, CharSequence message,
                boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
            return buildSimple(context, message, indeterminate, cancelable, cancelListener, true,
                    0);
        }

        /**
         * Locks the host's orientation each time a HUD appears; does nothing when hostContext is
         * null.
         */
        public void onShow(DialogInterface dialog) {
            Activity host = (Activity) hostContext;
            if (host == null) {
                return;
            }
            AndroidUtils.lockOrientation(true, host);
        }

        public void onDismiss(DialogInterface dialog) {
            Activity host = (Activity) hostContext;
            if (host == null) {
                return;
            }
            // Without the flag, orientation stays locked, which is how a replaced HUD keeps the
            // lock for the next one.
            if (dismissed) {
                AndroidUtils.lockOrientation(false, host);
            }
        }

        public void onCancel(DialogInterface dialog) {
        }

        @Override
        public void cancel() {
            // A cancel counts as a full dismissal, so onDismiss will unlock orientation.
            dismissed = true;
            super.cancel();
        }

        public boolean isSpinning() {
            return spinning;
        }

        public void setSpinning(boolean spinning) {
            this.spinning = spinning;
        }
    }
}
