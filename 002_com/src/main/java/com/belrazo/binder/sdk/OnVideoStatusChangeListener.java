package com.belrazo.binder.sdk;

/**
 * Told when the user's video joins or leaves a meet.
 */
public interface OnVideoStatusChangeListener {
    void onVideoJoined();

    void onVideoLeft();
}
