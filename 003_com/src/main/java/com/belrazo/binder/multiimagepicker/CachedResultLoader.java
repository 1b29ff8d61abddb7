/*
 * Caches the latest result of a background load and closes any Closeable result once it is
 * replaced, cancelled or reset. deliverResult swaps the cached value before handing it on.
 * onStartLoading sends the cache again and reloads when the cache is empty or the content changed.
 * onReset stops any load and releases the cache.
 */
package com.belrazo.binder.multiimagepicker;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.io.Closeable;
import java.io.IOException;

public abstract class CachedResultLoader<D> extends AsyncTaskLoader<D> {

    public static final String TAG = CachedResultLoader.class.getSimpleName();

    private D result;

    public CachedResultLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(D data) {
        // A result that arrives after reset has no consumer, so it is closed here and not cached.
        if (isReset()) {
            if (data != null) {
                releaseResult(data);
            }
            return;
        }

        D oldResult = result;
        result = data;

        if (isStarted()) {
            super.deliverResult(data);
        }

        // The identity check keeps a value delivered twice, as onStartLoading does with the cache,
        // from being closed while it is still in use.
        if (oldResult != null && oldResult != data) {
            releaseResult(oldResult);
        }
    }

    private void releaseResult(D data) {
        if (data instanceof Closeable) {
            try {
                ((Closeable) data).close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onStartLoading() {
        if (result != null) {
            deliverResult(result);
        }

        // A load is started both for a first start with no cache and for a change flagged while
        // the loader was stopped.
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
        cancelLoad();
    }

    @Override
    public void onCanceled(D data) {
        super.onCanceled(data);

        releaseResult(data);
    }

    @Override
    protected void onReset() {
        super.onReset();

        onStopLoading(); // 终止异步查询

        if (result != null) {
            releaseResult(result);
            result = null;
        }
    }

}
