package com.belrazo.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 *  This is used to globally access thread pools in the SDK.
 *
 */
public final class AppExecutors {

    /**
     * Only network work runs in parallel, on up to three threads.
     */
    private static final int THREAD_COUNT = 3;

    /**
     * Single thread, so disk tasks run one at a time in the order they were submitted.
     */
    private final Executor diskIO;

    private final Executor networkIO;

    /**
     * Posts work to the main looper. None of these executors is shut down here.
     */
    private final Handler mainHandler;

    private AppExecutors(Executor diskIO, Executor networkIO, Handler mainHandler) {
        this.diskIO = diskIO;
        this.networkIO = networkIO;
        this.mainHandler = mainHandler;
    }

    // Singleton Holder
    private static final class Nested {
        // static fields are initialized while the class is loaded, which happens when it is used for the first time.
        // so this is lazy & thread safe, and keeps overhead low for non-usage scenarios.
        private static final AppExecutors INSTANCE = new AppExecutors(Executors.newSingleThreadExecutor(),
                Executors.newFixedThreadPool(THREAD_COUNT),
                new Handler(Looper.getMainLooper()));
    }

    /**
     * Executor for IO works
     */
    public static Executor diskIO() {
        return Nested.INSTANCE.diskIO;
    }

    /**
     * Executor for Network works
     */
    public static Executor networkIO() {
        return Nested.INSTANCE.networkIO;
    }

    /**
     * Handler for Main thread UI works
     */
    public static Handler mainHandler() {
        return Nested.INSTANCE.mainHandler;
    }

}
