package com.belrazo.binder.animation;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewFlipper;

/**
 * Slides a ViewFlipper to one of its children.
 */
public class FlipperAnimator {

    public enum Direction {
        LEFT_RIGHT,
        RIGHT_LEFT
    }

    public static void flip(ViewFlipper flipper, Direction direction, int childIndex, long duration) {
        float from = direction == Direction.LEFT_RIGHT ? -1.0f : 1.0f;
        Animation in = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, from, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        Animation out = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -from,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        in.setDuration(duration);
        out.setDuration(duration);
        flipper.setInAnimation(in);
        flipper.setOutAnimation(out);
        flipper.setDisplayedChild(childIndex);
    }
}
