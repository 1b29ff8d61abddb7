package com.belrazo.binder.ui.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Counts the time since a base (in {@link SystemClock#elapsedRealtime()} milliseconds) and tells
 * its listener once a second, on the main thread, in hours, minutes and seconds.
 */
public class Chronometer {

    public interface OnChronometerTickListener {
        void onChronometerTick(long hours, long minutes, long seconds);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnChronometerTickListener listener;
    private long base;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            dispatchTick();
            handler.postDelayed(this, 1000);
        }
    };

    public static Chronometer createInstance() {
        return new Chronometer();
    }

    private Chronometer() {
        base = SystemClock.elapsedRealtime();
    }

    public void setOnChronometerTickListener(OnChronometerTickListener listener) {
        this.listener = listener;
    }

    public void setBase(long base) {
        this.base = base;
    }

    public long getBase() {
        return base;
    }

    public void start() {
        if (running) {
            return;
        }
        running = true;
        handler.post(tick);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }

    /**
     * Stops, and counts from now again.
     */
    public void reset() {
        stop();
        base = SystemClock.elapsedRealtime();
    }

    private void dispatchTick() {
        if (listener == null) {
            return;
        }
        long seconds = Math.max(0, (SystemClock.elapsedRealtime() - base) / 1000);
        listener.onChronometerTick(seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }
}
