package com.belrazo.binder.sdk;

/**
 * Told when a chat's view is swiped aside, with the margin left on the right.
 */
public interface OnSwipeActionListener {
    void onSwipe(int marginRight);
}
