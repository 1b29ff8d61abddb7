/*
 * Hands an SMS body, and optionally a recipient number, to an SMS app on the device by building an
 * Intent and starting it. On KitKat and later, a non-empty number produces an ACTION_SENDTO smsto:
 * intent. With no number, it produces a plain-text ACTION_SEND aimed at the default SMS package
 * when one exists. Earlier releases use an ACTION_VIEW intent with the mms-sms type. When no app
 * can handle the intent, the ActivityNotFoundException is logged instead of thrown.
 */
package com.belrazo.binder.ui.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.text.TextUtils;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.util.Log;

/**
 * Send SMS message by calling App installed on the device.
 */
public class LocalSMSClient {
    private static final String TAG = "LocalSMSClient";

    /**
     * Private constructor, because the class is used only through its static methods.
     */
    private LocalSMSClient() {
    }

    /**
     * Passes no recipient, so on KitKat and later the text goes out as an ACTION_SEND share
     * instead of an addressed message.
     */
    public static void send(Context ctx, String text) {
        send(ctx, text, null);
    }

    public static void send(Context ctx, String text, String number) {
        Intent smsIntent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // TextUtils.isEmpty treats both null and "" as no number, so both take the share
            // branch.
            if (!TextUtils.isEmpty(number)) {
                Uri uri = Uri.parse("smsto:" + number);
                smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
                smsIntent.putExtra("sms_body", text);
            } else {
                // The default SMS package is looked up through the application context, not
                // through ctx.
                String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(ApplicationDelegate.getContext());
                smsIntent = new Intent(Intent.ACTION_SEND);
                smsIntent.setType("text/plain");
                smsIntent.putExtra(Intent.EXTRA_TEXT, text);

                if (defaultSmsPackageName != null) // Can be null in case that there is no default, then the user would be able to choose
                {
                    smsIntent.setPackage(defaultSmsPackageName);
                }
            }
        } else
        {
            try {
                smsIntent = new Intent(Intent.ACTION_VIEW);
                smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                smsIntent.putExtra("sms_body", text);
                smsIntent.setType("vnd.android-dir/mms-sms");
                if (!TextUtils.isEmpty(number)) {
                    smsIntent.setData(Uri.parse("sms:" + number));
                    smsIntent.putExtra("address", number);
                }
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "LocalSMSClient", "send()", e);
            }
        }
        if (smsIntent != null) {
            // NEW_TASK is needed because ctx may be a non-Activity context, such as the
            // application context.
            smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                ctx.startActivity(smsIntent);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "LocalSMSClient", "send()", e);
            }
        }
    }

    /**
     * Always builds the ACTION_VIEW form with address and sms_body extras, whatever the SDK level.
     * The number is concatenated as-is, so a null number gives the URI sms:null.
     */
    public static void sendSMSTo(Context ctx, String text, String number) {
        try {
            Intent smsIntent = new Intent(Intent.ACTION_VIEW);
            smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            smsIntent.putExtra("address", number);
            smsIntent.putExtra("sms_body", text);
            smsIntent.setData(Uri.parse("sms:" + number));
            smsIntent.setType("vnd.android-dir/mms-sms");
            ctx.startActivity(smsIntent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "LocalSMSClient", "send()", e);
        }
    }
}
