/*
 * Forwards an incoming intent to MXSchemeHandler only when its data URI uses the app's custom
 * scheme; other intents are dropped.
 */
package com.belrazo.binder.ui.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

public class MXSchemeHelper {

    public static String scheme = "belrazo";
    private MXSchemeHelper() {

    }

    public static void execute(Context context, Intent intent) {
        if (!isSchemeMatch(intent)) {
            return;
        }
        MXSchemeHandler.process(context, intent);
    }


    private static boolean isSchemeMatch(Intent intent) {
        if (intent == null) {
            return false;
        }
        Uri uri = intent.getData();
        if (uri == null) {
            return false;
        }

        if (!TextUtils.isEmpty(scheme)) {
            return (scheme.equalsIgnoreCase(uri.getScheme()));
        }

        return false;
    }
}
