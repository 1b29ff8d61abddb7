/*
 * Lazily created, process-wide helper that queues Runnables onto the main thread's Looper; post
 * appends to the queue, while postImmediately puts the task at the front so it runs before
 * messages already queued.
 */
package com.belrazo.binder.dsjava;

import android.os.Handler;
import android.os.Looper;

public class HandlerOnUIThread {
    private static HandlerOnUIThread instance = null;
    private Handler handler = null;
    
    private HandlerOnUIThread() {
        handler = new Handler(Looper.getMainLooper());
    }
    
    public synchronized static HandlerOnUIThread getInstance() {
        if(instance == null) {
            instance = new HandlerOnUIThread();
        }
        return instance;
    }
    
    public void post(final Runnable r) {
        handler.post(r);
    }
    
    public void postImmediately(final Runnable r) {
        handler.postAtFrontOfQueue(r);
    }
}
