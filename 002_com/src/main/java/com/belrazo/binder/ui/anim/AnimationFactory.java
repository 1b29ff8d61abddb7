package com.belrazo.binder.ui.anim;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;

/**
 * View animations built in code.
 */
public class AnimationFactory {

    /**
     * Shows the view, fades it in and then out again, starting after the given delay (ms).
     */
    public static void fadeInThenOut(final View v, long delay) {
        if (v == null) {
            return;
        }
        v.setVisibility(View.VISIBLE);
        AnimationSet animation = new AnimationSet(true);
        Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(500);
        Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(500);
        fadeOut.setStartOffset(500);
        animation.addAnimation(fadeIn);
        animation.addAnimation(fadeOut);
        animation.setStartOffset(delay);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) {
            }

            @Override
            public void onAnimationEnd(Animation a) {
                v.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }
        });
        v.startAnimation(animation);
    }
}
