/*
 * Switches the status bar between dark and light icons by toggling SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
 * on the activity's decor view. Both methods do nothing below API 23 or when the activity, window
 * or decor view is null.
 */
package com.belrazo.binder.ui.util;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;

public class StatusBarUtil {
    /**
     * 将状态栏的icon、文字颜色设置成深色(6.0及以上)
     */
    public static void changeToLightStatusBar(Activity activity) {
        if (Build.VERSION.SDK_INT < 23) return;
        if (activity == null) return;
        Window window = activity.getWindow();
        if (window == null) return;
        View decor = window.getDecorView();
        if (decor == null) return;
        // ORing keeps every other system UI flag already set; cancelLightStatusBar clears only
        // this bit with AND NOT.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /**
     * 将状态栏的icon、文字颜色设置成浅色(6.0以下的颜色都是白色)
     */
    public static void cancelLightStatusBar(Activity activity) {
        if (Build.VERSION.SDK_INT < 23) return;
        if (activity == null) return;
        Window window = activity.getWindow();
        if (window == null) return;
        View decor = window.getDecorView();
        if (decor == null) return;
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() & (~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR));
    }
}
