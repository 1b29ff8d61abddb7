/*
 * Singleton that opens the ring screen for an incoming meet and records the last ring call.
 * startRing checks three guards in order: the ring-call feature flag, that the binder is a meet,
 * and that the user is not its owner. It then picks the UC or NORMAL ring type from the meet and
 * navigates.
 */
package com.belrazo.binder.ui.meet.ring;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.sdk.MXUIFeatureCustomizeConfigure;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.util.Log;

public class RingManager {
    private static final String TAG = "RingManager";
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile RingManager instance;
    /**
     * volatile so a value set on one thread is seen by getLastRingCall on another; null until set.
     */
    private volatile UserBinder lastRingCall;

    private RingManager() {
    }

    public static RingManager getInstance() {
        // The outer check skips locking once the instance exists; the inner one, under the lock,
        // stops two threads from both constructing it.
        if (instance == null) {
            synchronized (RingManager.class) {
                if (instance == null) {
                    instance = new RingManager();
                }
            }
        }

        return instance;
    }

    /**
     * start to ring for the given meet
     *
     * @param meet
     */
    public void startRing(UserBinder meet) {
        if (!MXUIFeatureCustomizeConfigure.getInstance().getMeetFlags().ringCallEnabled) {
            Log.w(TAG, "startRing: ring call is disabled!");
            return;
        }

        if ((meet == null) || !meet.isMeet()) {
            Log.w(TAG, "startRing: not a meet");
            return;
        }

        if (meet.isOwner()) {
            Log.w(TAG, "startRing: you are meet host");
            return;
        }

        //navigate
        RingType ringType = meet.isUCMeet() ? RingType.UC : RingType.NORMAL;
        Navigator.navigateToRing(ApplicationDelegate.getContext(), meet, ringType);
    }

    public UserBinder getLastRingCall() {
        return lastRingCall;
    }

    public void setLastRingCall(UserBinder meet) {
        Log.i(TAG, "setLastRingCall: meet={}", meet);
        this.lastRingCall = meet;
    }

    public enum RingType {
        NORMAL,
        UC
    }
}
