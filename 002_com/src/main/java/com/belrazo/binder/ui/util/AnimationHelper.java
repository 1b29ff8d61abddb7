/*
 * Slides a view along X or Y with its ViewPropertyAnimator and pairs the slide with a visibility
 * change. Hiding leaves the view on screen until the slide ends, then a listener sets GONE.
 * Showing sets VISIBLE at once and clears any listener left from an earlier hide. Each view has
 * one animator, so a later call replaces the listener set by an earlier one.
 */
package com.belrazo.binder.ui.util;

import android.animation.Animator;
import android.view.View;

public class AnimationHelper {

    /**
     * Length of each slide in milliseconds.
     */
    public static final int DURATION = 400;

    private AnimationHelper() {
    }

    public static void translateX(View view, int endX, int targetVisibility) {
        if (null == view)
            return;

        // An endX of zero skips the animation and only applies targetVisibility.
        if (endX != 0) {
            if (targetVisibility == View.GONE) {
                view.animate().translationX(endX).setDuration(DURATION);
                // The listener is set on the same animator in the same frame, so it fires when
                // this slide ends.
                view.animate().setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // For gone, after animation end, set visibility.
                        view.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            } else {
                // Showing ignores endX and slides back to offset 0. For example, endX 300 with
                // VISIBLE animates from the current offset to 0.
                view.animate().translationX(0).setDuration(DURATION);
                // Clears a hide listener from an earlier call, or the view would be set GONE when
                // this slide ends.
                view.animate().setListener(null);
                view.setVisibility(View.VISIBLE);
            }
        } else {
            view.setVisibility(targetVisibility);
        }
    }

    public static void translateY(View view, int endY, int targetVisibility) {
        // This default listener hides the view at the end. It only runs when targetVisibility is
        // GONE and endY is nonzero.
        translateY(view, endY, targetVisibility, new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // For gone, after animation end, set visibility.
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    public static void translateY(View view, int endY, int targetVisibility, Animator.AnimatorListener listener) {
        if (null == view)
            return;

        // Unlike translateX, a zero offset only short-cuts the hide case, and showing slides to
        // endY rather than back to 0.
        if (targetVisibility == View.GONE) {
            if (endY == 0) {
                view.setVisibility(View.GONE);
            } else {
                view.animate().translationY(endY).setDuration(DURATION);
                view.animate().setListener(listener);
            }
        } else {
            view.animate().translationY(endY).setDuration(DURATION);
            view.animate().setListener(null);
            view.setVisibility(View.VISIBLE);
        }
    }
}
