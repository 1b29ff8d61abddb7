/*
 * Maps an integer presence status to a string resource and to a resolved color, and formats a
 * timestamp as a date, using the application context from ApplicationDelegate.
 */
package com.belrazo.mepsdk.util;

import android.support.annotation.ColorInt;
import android.support.annotation.StringRes;
import android.text.format.DateUtils;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.common.framework.R;

public final class PresenceUtil {

    private PresenceUtil() {}

    @StringRes
    public static int status2Text(int status) {
        // Statuses 100, 200 and 400 each get their own string; every other value, including
        // negatives, falls to Presence_Offline.
        switch (status) {
            case 100:
                return R.string.Presence_Available;
            case 200:
                return R.string.Presence_Busy;
            case 400:
                return R.string.Presence_OOO;
            default:
                return R.string.Presence_Offline;
        }
    }

    @ColorInt
    public static int status2Color(int status) {
        int colorRes;

        // There is no case for 400 here, so it shares the grey default with every unknown status;
        // the resource id is then resolved to a color int.
        switch (status) {
            case 100:
                colorRes = R.color.mxGreen;
                break;
            case 200:
                colorRes = R.color.mxDarkYellow;
                break;
            default:
                colorRes = R.color.mxGrey40;
                break;
        }

        return ApplicationDelegate.getColor(colorRes);
    }

    public static String formatDate(long timestamp) {
        return DateUtils.formatDateTime(ApplicationDelegate.getContext(), timestamp,
                DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    }

}
