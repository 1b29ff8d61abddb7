/*
 * Applies a theme style overlay to a context. The overlay is applied at once, and a main-thread
 * task later applies it to the activity's decor view theme as well.
 */
package com.belrazo.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;

public class ThemeUtils {
    public ThemeUtils() {
    }

    public static void applyThemeOverlay(@NonNull Context context, @StyleRes int style) {
        // Passing true forces the style's attributes to replace any values the theme already has.
        context.getTheme().applyStyle(style, true);
        Handler handler = new Handler(Looper.getMainLooper());
        // Posted to the main looper so it runs after the current main-thread work. Non-activity
        // contexts get only the immediate change.
        handler.post(() -> {
            if (context instanceof Activity) {
                Resources.Theme theme = getWindowDecorViewTheme((Activity) context);
                if (theme != null) {
                    theme.applyStyle(style, true);
                }
            }

        });
    }

    @Nullable
    private static Resources.Theme getWindowDecorViewTheme(@NonNull Activity activity) {
        Window window = activity.getWindow();
        if (window != null) {
            View view = window.peekDecorView();
            if (view != null) {
                Context context = view.getContext();
                if (context != null) {
                    return context.getTheme();
                }
            }
        }

        return null;
    }
}
