package com.belrazo.binder.ui.base;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;

import com.belrazo.util.Log;

import java.lang.reflect.Method;

/**
 * On Android 5.0 and 5.1 a WebView created with a wrapped context can't find the WebView package's
 * own resources (its dialogs and pickers crash); adding that package's APK to the context's assets
 * mends it.
 */
public class WebViewResourceHelper {

    private static final String TAG = "WebViewResourceHelper";
    private static final String WEBVIEW_PACKAGE = "com.google.android.webview";

    /**
     * Returns true when the WebView package's resources were added to the context's assets.
     */
    public static boolean addChromeResourceIfNeeded(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            return false;
        }
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(WEBVIEW_PACKAGE, 0);
            AssetManager assets = context.getResources().getAssets();
            Method addAssetPath = AssetManager.class.getMethod("addAssetPath", String.class);
            addAssetPath.invoke(assets, info.sourceDir);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "addChromeResourceIfNeeded()", e);
            return false;
        }
    }
}
