package com.belrazo.util;

/**
 * Runs a task on the IO executor and reports its result on the main thread.
 */
public final class ThreadHelper {

    private ThreadHelper() {
    }

    public abstract static class Task<T> implements Runnable {

        private volatile boolean mCancelled;

        public abstract T doInBackground() throws Throwable;

        public abstract void onSuccess(T result);

        public abstract void onCancel();

        public abstract void onFail(Throwable t);

        public void cancel() {
            mCancelled = true;
        }

        public boolean isCancelled() {
            return mCancelled;
        }

        @Override
        public void run() {
            if (mCancelled) {
                AppExecutors.mainHandler().post(this::onCancel);
                return;
            }
            try {
                final T result = doInBackground();
                AppExecutors.mainHandler().post(() -> {
                    if (mCancelled) {
                        onCancel();
                    } else {
                        onSuccess(result);
                    }
                });
            } catch (final Throwable t) {
                AppExecutors.mainHandler().post(() -> onFail(t));
            }
        }
    }

    public static <T> void executeByIo(Task<T> task) {
        AppExecutors.diskIO().execute(task);
    }
}
