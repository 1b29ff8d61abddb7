/*
 * Builds Material Snackbars with white message text, a custom background drawable and 8 dp side
 * and bottom margins at a chosen gravity. The show overloads style and display the bar at once,
 * while the make overloads only build and style it, leaving show() to the caller. Each path wraps
 * the message in a SpannableString with one white ForegroundColorSpan over its whole length. The
 * progress variant swaps the bar's content for an inflated layout that holds the text.
 */
package com.belrazo.binder.ui.util;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.common.framework.R;

public class SnackbarUtil {
    public static Snackbar show(@NonNull View view, @StringRes int resId, int duration) {
        // Resolves the string resource through the view's context before delegating.
        return show(view, view.getContext().getResources().getString(resId), duration);
    }

    public static Snackbar show(@NonNull View view, @NonNull String message, int duration) {
        SpannableString snackbarText = new SpannableString(message);
        // The span covers the full length, so the whole message is white whatever the theme's text
        // color.
        snackbarText.setSpan(new ForegroundColorSpan(Color.WHITE), 0, snackbarText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        final Snackbar snackbar = Snackbar.make(view, snackbarText, duration);
        // Default placement is bottom, centered horizontally.
        return showSnackbar(snackbar, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }

    public static Snackbar show(@NonNull View view, @NonNull String message, int duration, int gravity) {
        SpannableString snackbarText = new SpannableString(message);
        snackbarText.setSpan(new ForegroundColorSpan(Color.WHITE), 0, snackbarText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        final Snackbar snackbar = Snackbar.make(view, snackbarText, duration);
        return showSnackbar(snackbar, gravity);
    }

    private static Snackbar showSnackbar(@NonNull Snackbar snackbar, int gravity) {
        // Layout and background are applied before show so the bar first appears already
        // positioned.
        applyGravity(snackbar, gravity);
        snackbar.show();
        return snackbar;
    }

    public static Snackbar make(@NonNull View view, @StringRes int resId, int duration) {
        return make(view, view.getContext().getResources().getString(resId), duration);
    }

    public static Snackbar make(@NonNull View view, @NonNull String message, int duration) {
        SpannableString snackbarText = new SpannableString(message);
        snackbarText.setSpan(new ForegroundColorSpan(Color.WHITE), 0, snackbarText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        final Snackbar snackbar = Snackbar.make(view, snackbarText, duration);
        // Styled the same way as show, but not displayed; callers must call show() on the returned
        // bar.
        applyGravity(snackbar, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        return snackbar;
    }

    public static Snackbar make(@Nullable Context context, @NonNull View view, @NonNull String message, int duration, boolean withProgressBar) {
        if (withProgressBar) {
            SpannableString snackbarText = new SpannableString(message);
            snackbarText.setSpan(new ForegroundColorSpan(Color.WHITE), 0, snackbarText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            final Snackbar snackbar = Snackbar.make(view, snackbarText, duration);
            // This path does not go through applyGravity, so the bar keeps its own layout params
            // and gets neither the margins nor the custom background.
            return applyProgressLayout(context, snackbar, snackbarText, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, withProgressBar);
        } else {
            SpannableString snackbarText = new SpannableString(message);
            snackbarText.setSpan(new ForegroundColorSpan(Color.WHITE), 0, snackbarText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            final Snackbar snackbar = Snackbar.make(view, snackbarText, duration);
            return applyGravity(snackbar, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        }
    }

    private static Snackbar applyGravity(@NonNull Snackbar snackbar, int gravity) {
        ViewGroup.LayoutParams layoutParams = snackbar.getView().getLayoutParams();
        // Only width and height are copied from the current params, so every other layout setting
        // is replaced; the top margin stays 0.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(layoutParams.width, layoutParams.height);
        params.gravity = gravity;
        int margin = dpToPx(8);
        params.bottomMargin = margin;
        params.leftMargin = margin;
        params.rightMargin = margin;
        snackbar.getView().setLayoutParams(params);
        snackbar.getView().setBackgroundResource(R.drawable.snackbar_background);
        return snackbar;
    }


    private static Snackbar applyProgressLayout(@Nullable Context context, @NonNull Snackbar snackbar, @NonNull CharSequence text, int gravity, boolean withProgressBar) {
        if (withProgressBar) {
            Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();

            // Hides the bar's own first child and clears its background and padding, so only the
            // inflated view added at index 0 shows.
            layout.getChildAt(0).setVisibility(View.GONE);
            layout.setBackground(null);

            // Falls back to the bar's own context when context is null.
            View snackView = LayoutInflater.from(context != null ? context : layout.getContext()).inflate(R.layout.layout_snackbar_with_progress, null);
            TextView textView = (TextView) snackView.findViewById(R.id.text);
            textView.setText(text);
            layout.setPadding(0, 0, 0, 0);
            layout.addView(snackView, 0);
        } else {
            applyGravity(snackbar, gravity);
        }
        return snackbar;
    }

    private static int dpToPx(float dp) {
        // Rounds to the nearest pixel: at density 2.0, 8 dp becomes 16 px; at 1.5 it becomes 12
        // px.
        return Math.round(dp * ApplicationDelegate.getContext().getResources().getDisplayMetrics().density);
    }

}
