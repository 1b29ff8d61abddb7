package com.belrazo.binder;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Posted runnables run on the main thread, whatever thread calls post.
 */
public class MainThreadExecutor implements Executor {

    private static MainThreadExecutor instance = null;
    private Handler handler = null;

    private MainThreadExecutor() {
        handler = new Handler(Looper.getMainLooper());
    }

    public static synchronized MainThreadExecutor getInstance() {
        if (instance == null) {
            instance = new MainThreadExecutor();
        }
        return instance;

    }


    public void post(Runnable task) {
        handler.post(task);
    }

    @Override
    public void execute(Runnable task) {
        post(task);
    }

    /**
     * The task runs before any messages already queued on the main looper.
     */
    public void postAtFrontOfQueue(Runnable task) {
        handler.postAtFrontOfQueue(task);
    }

    /**
     * Queues the task only while the main looper accepts work; once it is quitting the task is
     * dropped and false is returned.
     */
    public boolean postIfReady(Runnable task) {
        return handler.post(task);
    }

}
