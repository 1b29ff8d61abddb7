/*
 * Repeating timer on the main thread: startTimer runs the listener once right away and then every
 * interval milliseconds, and stopTimer ends the cycle.
 */
package com.belrazo.binder.dsjava;

import android.os.Handler;
import android.os.Looper;

public class UITimer extends Handler {

    private TickRunnable task;
    private OnTimerListener listener;
    
    private class TickRunnable implements Runnable {

        @Override
        public void run() {
            if(listener != null) {
                listener.onTimer();
            }
            // A tick reschedules itself only while it is still the current task, so after
            // stopTimer or a restart, an old runnable that is already running does not post itself
            // again.
            if (task == this) {
                postDelayed(this, interval);
            }
        }
    }
    
    public interface OnTimerListener {
        public void onTimer();
    }

    private int interval;

    public UITimer() {
        super(Looper.getMainLooper());
    }

    public void startTimer(OnTimerListener listener, int duration) {
        if (this.task != null) {
            stopTimer();
        }

        this.listener = listener;
        this.interval = duration;
        if(this.task == null) {
            this.task = new TickRunnable();
        }
        this.post(task);
    }

    public void stopTimer() {
        removeCallbacks(task);
        task = null;
    }

}
