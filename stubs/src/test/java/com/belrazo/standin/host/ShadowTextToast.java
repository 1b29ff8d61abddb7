/*
 * Host set-up (tests only): a Robolectric shadow of Toast's text toasts. Robolectric's toast keeps
 * only the text, so getView() is null whatever the program targets; a device gives a text toast
 * of a program that targets an SDK below 30 (R) its view, a layout holding the TextView
 * android.R.id.message, which the program's code looks up to centre its tips. This shadow gives
 * the toast that view when the manifest's target is below 30, as the device would. Set in
 * robolectric.properties.
 */
package com.belrazo.standin.host;

import android.content.Context;
import android.os.Build;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@Implements(Toast.class)
public class ShadowTextToast extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, int resId, int duration) {
        return makeText(context, context.getResources().getString(resId), duration);
    }

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        if (context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.R) {
            LinearLayout layout = new LinearLayout(context);
            TextView message = new TextView(context);
            message.setId(android.R.id.message);
            message.setText(text);
            layout.addView(message);
            toast.setView(layout);
        }
        return toast;
    }
}
