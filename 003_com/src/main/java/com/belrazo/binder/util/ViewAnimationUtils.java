/*
 * Slides a view vertically with its ViewPropertyAnimator over 400 ms. Hiding either happens at
 * once or ends with the listener setting the view GONE; showing makes it VISIBLE at once while it
 * moves.
 */
package com.belrazo.binder.util;

import android.animation.Animator;
import android.view.View;

public class ViewAnimationUtils {
    public static void slideOutView(final View view, int toYDelta, final int visibility) {
        Animator.AnimatorListener listener = new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Runs once the slide finishes, removing the view from layout.
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        };
        ViewAnimationUtils.animateTranslation(view, toYDelta, visibility, listener);
    }

    public static void animateTranslation(final View view, int toYDelta, int visibility,
            Animator.AnimatorListener listener) {
        if (view == null) {
            return;
        }
        if (visibility == View.GONE) {
            // A zero offset with GONE hides the view at once, with no animation and no listener
            // call.
            if (toYDelta == 0) {
                view.setVisibility(View.GONE);
            } else {
                long duration = 400;
                // translationY sets an absolute offset from the layout position, not an increment
                // on the current one.
                view.animate().translationY(toYDelta).setDuration(duration);
                view.animate().setListener(listener);
            }
        } else {
            long duration = 400;
            view.animate().translationY(toYDelta).setDuration(duration);
            // Clearing the listener stops one left by an earlier slide-out from setting the view
            // GONE after this slide-in. Any visibility other than GONE takes this path.
            view.animate().setListener(null);
            view.setVisibility(View.VISIBLE);
        }
    }
}
