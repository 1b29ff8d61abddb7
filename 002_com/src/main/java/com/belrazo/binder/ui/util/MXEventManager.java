/*
 * Holds one process-wide FIFO queue of pending MXEventRunnable events, backed by a
 * ConcurrentLinkedQueue so threads can add and take events without locking.
 */
package com.belrazo.binder.ui.util;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MXEventManager {
    /**
     * 单一实例
     */
    private static volatile MXEventManager instance = new MXEventManager();

    public static MXEventManager getInstance() {
        return instance;
    }

    private ConcurrentLinkedQueue<MXEventRunnable> eventQueue = new ConcurrentLinkedQueue<>();

    public Queue<MXEventRunnable> getEventQueue() {
        return eventQueue;
    }

    public void addEvent(MXEventRunnable event) {
        eventQueue.add(event);
    }

    public MXEventRunnable removeEvent() {
        // Takes the oldest event, or returns null when the queue is empty; peekEvent returns it
        // without removing it.
        return eventQueue.poll();
    }

    public MXEventRunnable peekEvent() {
        return eventQueue.peek();
    }

    public boolean hasEvent() {
        return !eventQueue.isEmpty();
    }
}
