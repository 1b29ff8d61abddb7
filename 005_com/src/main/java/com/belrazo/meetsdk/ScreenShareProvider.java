package com.belrazo.meetsdk;

import android.support.v4.app.Fragment;

/**
 * Interface to define a provider for all screen share related actions
 */
public interface ScreenShareProvider {
    /**
     * The listener interface to receive screen share events.
     */
    interface OnScreenShareEventListener {

        /**
         * Fired when a screen share is stopped by the sharer.
         *
         * @param provider The ScreenShareProvider
         */
        void onScreenShareStopped(ScreenShareProvider provider);

        /**
         * Fired when screen share disconnected, contains error in parameter
         *
         * @param provider  The stopped ScreenShareProvider
         * @param errorCode The error
         */
        void onScreenShareDisconnected(ScreenShareProvider provider, SessionError errorCode);
    }

    /**
     * Stop current screen share from the session.
     *
     * @param callback Will receive the execution result.
     */
    void quitShare(ApiCallback<Void> callback);

    /**
     * Force end current screen share.
     *
     * @param callback Will receive the execution result.
     */
    void forceEndShare(ApiCallback<Void> callback);

    /**
     * Creates the fragment of screen share.
     *
     * @return The fragment for screen share presenter view
     */
    Fragment createScreenShareFragment();
}
