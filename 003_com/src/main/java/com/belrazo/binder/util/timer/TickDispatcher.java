/*
 * The constructor starts a daemon Timer whose task calls tick. tick walks the listener Vector
 * while holding its lock, so adding, removing and ticking never overlap.
 */
package com.belrazo.binder.util.timer;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Calls every registered listener about once a second on a daemon timer thread.
 */
public class TickDispatcher {
    private Vector<TickListener> listeners = new Vector<TickListener>();
    private Timer timer = null;

    public TickDispatcher() {
        timer = new Timer("SecondTimer", true);

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                tick();
            }
        };
        // The first tick comes after a 1000 ms delay, then one follows every 1000 ms.
        timer.schedule(timerTask, 1000, 1000);
    }

    public void stop() {
        // After cancel no more ticks run, and since the Timer is created only in the constructor,
        // this dispatcher cannot be restarted.
        timer.cancel();
    }

    public void tick() {
        synchronized (listeners) {
            Iterator<TickListener> tickListenerIterator = listeners.iterator();
            while (tickListenerIterator.hasNext()) {
                TickListener listener = tickListenerIterator.next();
                // onTick runs on the timer thread while the lock is held, so a listener must not
                // add or remove listeners from inside it.
                listener.onTick();
            }
        }
    }

    public void addListener(TickListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener))
                listeners.add(listener);
        }
    }

    public void removeListener(TickListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }
}
