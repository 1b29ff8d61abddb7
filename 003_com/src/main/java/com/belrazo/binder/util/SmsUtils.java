package com.belrazo.binder.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the messaging app with a text ready to send.
 */
public class SmsUtils {
    public static void sendSms(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        intent.putExtra("sms_body", text);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (AppUtils.canResolveIntent(context, intent)) {
            context.startActivity(intent);
        }
    }
}
