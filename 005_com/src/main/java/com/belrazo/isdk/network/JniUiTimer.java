/*
 * Repeating main-thread timer that calls a native callback with the pointer given at construction,
 * once per interval, until stopped. startTimer schedules a TimerRunnable. Each run calls
 * nativeOnTimer and then reposts itself, but only while it is still the current runnable. The
 * first tick comes after one full delay, not at once.
 */
package com.belrazo.isdk.network;

import android.os.Handler;
import android.os.Looper;

public class JniUiTimer extends Handler {

    private long mNativePointer = 0;
    private int mDelayMillis;
    private TimerRunnable mTimerRun;

    public JniUiTimer(long pointer) {
        super(Looper.getMainLooper());
        mNativePointer = pointer;
    }


    public void startTimer(int milliSecond) {
        // Stopping first removes any pending tick, so a restart never leaves two chains of ticks
        // running.
        if (mTimerRun != null)
            stopTimer();

        mDelayMillis = milliSecond;
        if (null == mTimerRun)
            mTimerRun = new TimerRunnable();
        this.postDelayed(mTimerRun, mDelayMillis);
    }
    public void stopTimer() {
        this.removeCallbacks(mTimerRun);
        mTimerRun = null;
    }
    private class TimerRunnable implements Runnable {
        @Override
        public void run() {
            nativeOnTimer(mNativePointer);

            // stopTimer nulls mTimerRun and startTimer replaces it, so a runnable that is already
            // running at that moment sees the mismatch and does not repost.
            if (mTimerRun == this)
                JniUiTimer.this.postDelayed(this, mDelayMillis);
        }
    }


    private native void nativeOnTimer(long nativePointer);
}
