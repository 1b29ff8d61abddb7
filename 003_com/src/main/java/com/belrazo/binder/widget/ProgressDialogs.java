package com.belrazo.binder.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * The one progress dialog shown while a request runs: show puts it up (replacing one already
 * up), dismiss takes it down. Both may be called from any thread; the work is done on the main
 * thread.
 */
public class ProgressDialogs {
    private static ProgressDialog dialog;

    public static void show(Context context) {
        show(context, null, false);
    }

    public static void show(Context context, boolean cancelable) {
        show(context, null, cancelable);
    }

    public static void show(Context context, String message) {
        show(context, message, false);
    }

    public static void show(final Context context, final String message, final boolean cancelable) {
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                dismissNow();
                ProgressDialog d = new ProgressDialog(context);
                d.setIndeterminate(true);
                d.setCancelable(cancelable);
                if (message != null) {
                    d.setMessage(message);
                }
                d.show();
                dialog = d;
            }
        });
    }

    public static void dismiss() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                dismissNow();
            }
        });
    }

    private static void dismissNow() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                try {
                    dialog.dismiss();
                } catch (IllegalArgumentException e) {
                    // its window is already gone with its activity
                }
            }
            dialog = null;
        }
    }

    private static void runOnMain(Runnable r) {
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            r.run();
        } else {
            new android.os.Handler(android.os.Looper.getMainLooper()).post(r);
        }
    }
}
