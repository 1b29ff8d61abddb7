/*
 * Lazily created singleton that wraps a `Handler` bound to the main looper, so any thread can
 * queue `Runnable`s onto the UI thread, either at the end of its queue or at its front.
 */
package com.belrazo.binder.dsjava;

import android.os.Handler;
import android.os.Looper;

public class HandlerOnUIThread {
    private Handler m_handler = null;

    private HandlerOnUIThread() {
        m_handler = new Handler(Looper.getMainLooper());
    }

    private static HandlerOnUIThread m_instance = null;

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized HandlerOnUIThread getInstance() {
        if (m_instance == null) {
            m_instance = new HandlerOnUIThread();
        }

        return m_instance;
    }

    ////post to UIThread
    public void post(Runnable r) {
        m_handler.post(r);
    }

    //post to UIThread in the front
    public void postImmediately(Runnable r) {
        m_handler.postAtFrontOfQueue(r);
    }
}
