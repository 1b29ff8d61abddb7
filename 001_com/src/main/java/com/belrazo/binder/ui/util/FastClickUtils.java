/*
 * Reports whether this call comes within 1000 ms of the previous one; a single static timestamp is
 * shared by every caller.
 */
package com.belrazo.binder.ui.util;

public class FastClickUtils {
    private static long lastClickTime;

    public static boolean isFastClick() {
        boolean flag = false;
        long curClickTime = System.currentTimeMillis();
        if ((curClickTime - lastClickTime) <= 1000) {
            flag = true;
        }
        lastClickTime = curClickTime;
        return flag;
    }
}
