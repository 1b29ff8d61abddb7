/*
 * Starts the open-in flow for view intents from other apps: it stores the intent's URI as the
 * pending shared item and opens OpenInFragment for a result under the caller's request code.
 */
package com.belrazo.binder.ui.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UIDevice;

import java.util.Arrays;

public class OpenInHelper {
    private static final String TAG = OpenInHelper.class.getSimpleName();
    public static String APP_SCHEME = "belrazo";

    private OpenInHelper() {

    }

    public static void selectBinder(Activity context, int requestCode, Intent i) {

        if (!isExternalViewIntent(i)) {
            return;
        }

        Uri openInUri = i.getData();
        // An ACTION_VIEW intent without data does nothing.
        if (openInUri != null) {
            ApplicationDelegate.getInstance().setOpenInUris(Arrays.asList(openInUri));
            UIDevice.showAdaptiveUIForResult(context, requestCode, Navigator.getActivity(Navigator.STACK_ACTIVITY), OpenInFragment.class.getName(), null);
        }
    }

    /**
     * True only for ACTION_VIEW intents whose URI scheme is not APP_SCHEME; a null intent or an
     * app-scheme link gives false.
     */
    private static boolean isExternalViewIntent(Intent i) {
        if (i == null) {
            return false;
        }
        // Check if the intent is from external app or self(MXSchemeHandler)
        Uri uri = i.getData();
        if (uri != null) {
            String scheme = uri.getScheme();
            if (scheme != null && APP_SCHEME.equals(scheme)) {
                return false;
            }
        }
        return (i != null && Intent.ACTION_VIEW.equals(i.getAction()));
    }
}
