/*
 * Counts the time elapsed since a base timestamp on the elapsedRealtime clock and reports it to a
 * listener as hours, minutes and seconds. start and stop set running, and syncTicking then posts
 * or removes a self-reposting handler message, so while running the split is recalculated about
 * once a second. Each recalculation goes through updateFromElapsed and splitTime, which store the
 * parts and call the listener. Static helpers format such parts as clock strings.
 */
package com.belrazo.binder.util;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.util.Formatter;
import java.util.Locale;

public class ElapsedTimer {
    public interface TimeListener {
        void onTimeChanged(long hours, long minutes, long seconds);
    }

    private TimeListener listener;

    private long baseTime;
    private long hours;
    private long minutes;
    private long seconds;

    private boolean running;
    private boolean ticking;

    private String format;
    private Object[] formatArgs = new Object[1];
    private StringBuilder formatBuilder;
    private StringBuilder builder = new StringBuilder(8);

    /**
     * Built with the no-argument Handler constructor, so ticks run on the looper of the thread
     * that creates the timer. Each tick reposts message 2 only while ticking is still true.
     */
    private Handler tickHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (ticking) {
                updateFromElapsed(SystemClock.elapsedRealtime());
                sendMessageDelayed(Message.obtain(this, 2), 1000);
            }
        }
    };

    private ElapsedTimer() {
        setFormat(null);
        reset();
    }

    public static ElapsedTimer create() {
        return new ElapsedTimer();
    }

    private void reset() {
        baseTime = SystemClock.elapsedRealtime();
        updateFromElapsed(baseTime);
    }

    public void setListener(TimeListener listener) {
        this.listener = listener;
        if (this.listener != null) {
            this.listener.onTimeChanged(hours, minutes, seconds);
        }
    }

    public void setFormat(String format) {
        this.format = format;
        if (format != null && formatBuilder == null) {
            formatBuilder = new StringBuilder(format.length() * 2);
        }
    }

    /**
     * A base time later than now gives negative milliseconds; splitTime then leaves hours and
     * minutes at zero and reports negative seconds.
     */
    public void setBaseTime(long baseTime) {
        this.baseTime = baseTime;
        updateFromElapsed(SystemClock.elapsedRealtime());
    }

    public long getBaseTime() {
        return baseTime;
    }

    public void start() {
        running = true;
        syncTicking();
    }

    public void stop() {
        running = false;
        syncTicking();
    }

    public static String formatHms(StringBuilder sb, long h, long m, long s) {
        if (sb == null) {
            sb = new StringBuilder(8);
        } else {
            sb.setLength(0);
        }
        Formatter format = new Formatter(sb, Locale.getDefault());
        // Hours appear only when positive: 1, 2, 5 gives 1:02:05, while 0, 5, 7 gives 05:07.
        if (h > 0) {
            return format.format("%1$d:%2$02d:%3$02d", h, m, s).toString();
        }

        return format.format("%1$02d:%2$02d", m, s).toString();
    }

    public static String formatMs(StringBuilder sb, long m, long s) {
        if (sb == null) {
            sb = new StringBuilder(8);
        } else {
            sb.setLength(0);
        }

        Formatter format = new Formatter(sb, Locale.getDefault());
        // Puts a line break before the colon, so 3 minutes 4 seconds yields 3, a newline, then
        // :04.
        return format.format("%1$d\n:%2$02d", m, s).toString();
    }

    private synchronized void updateFromElapsed(long now) {
        long millis = now - baseTime;
        // Integer division drops partial seconds, so 59999 ms counts as 59 seconds.
        splitTime(millis / 1000);
    }

    private void splitTime(long seconds) {
        hours = minutes = this.seconds = 0;

        // Example: 3725 seconds gives 1 hour with 125 seconds left, then 2 minutes and 5 seconds.
        if (seconds >= 3600) {
            hours = seconds / 3600;
            seconds -= hours * 3600;
        }

        if (seconds >= 60) {
            minutes = seconds / 60;
            seconds -= minutes * 60;
        }

        this.seconds = seconds;
        if (listener != null) {
            listener.onTimeChanged(hours, minutes, this.seconds);
        }
    }

    private void syncTicking() {
        boolean flag = running;

        // Acting only on a change keeps repeated start calls from queuing several tick messages.
        // Starting also refreshes the values at once instead of a second later.
        if (flag != ticking) {
            if (flag) {
                updateFromElapsed(SystemClock.elapsedRealtime());
                tickHandler.sendMessageDelayed(Message.obtain(tickHandler, 2), 1000);
            } else {
                tickHandler.removeMessages(2);
            }
            ticking = flag;
        }
    }
}
