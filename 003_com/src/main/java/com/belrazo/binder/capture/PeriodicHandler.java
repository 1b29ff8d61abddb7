package com.belrazo.binder.capture;

import android.os.Handler;
import android.os.Looper;

public class PeriodicHandler extends Handler {

    private class TickRunnable implements Runnable {
        @Override
        public void run() {
            if (listener != null) {
                listener.onTick();
            }
            postDelayed(this, intervalMs);
        }
    }

    public interface TickListener {
        void onTick();
    }

    private TickRunnable ticker;
    private TickListener listener;
    private int intervalMs;

    public PeriodicHandler() {
        super(Looper.getMainLooper());
    }

    public void start(TickListener listener, int intervalMs) {
        if (ticker != null)
            stop();
        this.listener = listener;
        this.intervalMs = intervalMs;
        if (ticker == null) {
            ticker = new TickRunnable();
        }
        post(ticker);
    }

    public void stop() {
        removeCallbacks(ticker);
        ticker = null;
    }

}
