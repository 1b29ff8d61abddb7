/*
 * Declares screen sharing: three ways to end it (quit, force, or host force), each reporting
 * through a callback, a Fragment factory to show the share, and stop or disconnect events.
 */
package com.belrazo.meetsdk;

import android.support.v4.app.Fragment;

public interface ScreenShareProvider {
    public static interface OnScreenShareEventListener {
        void onScreenShareStopped(ScreenShareProvider screenShareMgr);
        void onScreenShareDisconnected(ScreenShareProvider screenShareMgr, SessionError error);
    }
    void quitShare(ApiCallback<Void>callback);
    void forceEndShare(ApiCallback<Void>callback);
    void forceEndShareByHost(ApiCallback<Void>callback);

    Fragment createScreenShareFragment();
}
