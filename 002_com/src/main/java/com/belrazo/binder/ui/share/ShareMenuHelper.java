/*
 * Static helpers for a share link: one hands the text to the system share sheet, and the other
 * copies the link to the clipboard and confirms it with a toast.
 */
package com.belrazo.binder.ui.share;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.TextUtils;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.util.ClipboardUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

public class ShareMenuHelper {
    private static final String TAG = "ShareMenuHelper";

    /**
     * The new-task flag is needed because the intent starts from the application context rather
     * than an activity. When no app can receive the text, the error is only logged.
     */
    public static void sharePlainText(String url) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, url);
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ApplicationDelegate.getContext().startActivity(sendIntent);
        } catch (ActivityNotFoundException ex) {
            Log.e(TAG, "cannot share this text");
        }
    }

    /**
     * An empty link does nothing, and no toast is shown.
     */
    public static void copyLink(String link) {
        if (TextUtils.isEmpty(link)) {
            return;
        }
        ClipboardUtil.copyToClipboard(ApplicationDelegate.getContext(), link);
        UIDevice.showLongToast(ApplicationDelegate.getContext(), R.string.This_share_link_has_been_copied_to_clipboard);
    }
}
