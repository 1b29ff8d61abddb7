package com.belrazo.binder.multiimagepicker;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loader that keeps its last result, so a restarted client gets it at once without a new
 * background load.
 */
public abstract class CachingAsyncLoader<D> extends AsyncTaskLoader<D> {
    public static final String TAG = CachingAsyncLoader.class.getSimpleName();

    public CachingAsyncLoader(Context context) {
        super(context);
    }

    private D result;

    @Override
    public void deliverResult(D data) {
        // A result can still arrive after a reset. It is released, but it is also stored and only
        // handed on while the loader is started.
        if (isReset()) {
            // An async query came in while the loader is reset
            if (data != null) {
                releaseResult(data);
            }
        }
        result = data;

        // If the Loader is in a started state, have the superclass
        // deliver the results to the client.
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    private void releaseResult(D data) {
        // Nothing to release.
    }

    @Override
    protected void onStartLoading() {
        // The cached result is delivered first. A reload follows only if the content changed or
        // nothing is cached yet.
        if (result != null) {
            deliverResult(result);
        }
        if (takeContentChanged() || result == null) {
            forceLoad();
        }
    }

    @Override
    public void forceLoad() {
        super.forceLoad();
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    public void onCanceled(D data) {
        super.onCanceled(data);

        // Release the query
        releaseResult(data);
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        // Clearing the cache means the next start always runs a fresh load.
        if (result != null) {
            releaseResult(result);
            result = null;
        }
    }

}
