package com.belrazo.binder.ui.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UIDevice;

import java.util.Arrays;

public class OpenInHelper {
    public static String APP_SCHEME = "belrazo";

    private OpenInHelper() {

    }

    /**
     * Opens a new page for selecting the binder that the viewed content is opened in.
     */
    public static void selectBinder(Activity activity, int reqCode, Intent intent) {
        if (isViewIntent(intent)) {
            Uri uri = intent.getData();
            if (uri != null) {
                // Only the intent's single data URI is kept. It is stored on ApplicationDelegate
                // rather than in the picker's arguments.
                ApplicationDelegate.getInstance().setOpenInUris(
                        Arrays.<Uri>asList(uri));

                UIDevice.showAdaptiveUIForResult(activity, reqCode, Navigator.getActivity(Navigator.STACK_ACTIVITY), OpenInFragment.class.getName(), null);
            }
        }
    }

    /**
     * True only for ACTION_VIEW intents. A null intent, or data using the app's own "belrazo" or
     * "belrazo-sso-login" scheme, gives false, so those links never reach the picker.
     */
    private static boolean isViewIntent(Intent intent) {
        if (intent == null) {
            return false;
        }
        Uri uri = intent.getData();
        if (uri != null) {
            String scheme = uri.getScheme();
            if (scheme != null && (APP_SCHEME.equals(scheme) || scheme.equals("belrazo-sso-login"))) {
                return false;
            }
        }

        return (intent != null) && Intent.ACTION_VIEW.equals(intent.getAction());
    }
}
