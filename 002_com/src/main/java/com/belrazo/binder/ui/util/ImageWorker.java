package com.belrazo.binder.ui.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;

import com.belrazo.binder.ui.drawable.AsyncDrawable;
import com.belrazo.binder.ui.drawable.RoundedDrawable;
import com.belrazo.binder.ui.imagecache.ImageCache;
import com.belrazo.util.Log;

import java.lang.ref.WeakReference;

/**
 * This class wraps up loading a bitmap into an ImageView on a background thread,
 * backed by an ImageCache.
 */
public abstract class ImageWorker {
    private static final String TAG = ImageWorker.class.getSimpleName();

    /**
     * When true, finished results are dropped in onPostExecute instead of being shown.
     */
    private boolean exitTasksEarly = false;

    protected boolean mPauseWork = false;

    protected Resources mResources;

    /**
     * Guards mPauseWork. Paused tasks wait on this lock until setPauseWork(false) or their own
     * cancellation wakes them.
     */
    private final Object workLock = new Object();

    private ImageCache imageCache;

    private ImageCache.ImageCacheParams cacheParams;

    private SparseArray<Bitmap> pendingBitmaps = new SparseArray<>();

    protected ImageWorker(Context context) {
        mResources = context.getResources();
    }

    /**
     * Add a cache to the worker.
     *
     * @param cacheParams The cache parameters to use for the image cache.
     */
    public void addImageCache(ImageCache.ImageCacheParams cacheParams) {
        // Unlike the other overload, this does not start disk cache initialisation.
        this.cacheParams = cacheParams;
        imageCache = new ImageCache(this.cacheParams);
    }

    /**
     * Add a cache to the worker.
     *
     * @param context The context to use.
     * @param diskCacheDirectoryName See {@link ImageCache.ImageCacheParams#ImageCacheParams(android.content.Context, String)}.
     */
    public void addImageCache(Context context, String diskCacheDirectoryName) {
        this.cacheParams = new ImageCache.ImageCacheParams(context, diskCacheDirectoryName);
        imageCache = new ImageCache(this.cacheParams);

        // Initialize disk cache on background thread
        new CacheAsyncTask().execute(1);
    }

    public void setExitTasksEarly(boolean val) {
        exitTasksEarly = val;
        // Also unpauses, so tasks blocked in the wait loop wake up and finish instead of staying
        // stuck.
        setPauseWork(false);
    }

    protected ImageCache getImageCache() {
        return imageCache;
    }

    /**
     * Cancels any pending work attached to the provided ImageView.
     */
    public static void cancelWork(ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        if (bitmapWorkerTask != null) {
            // cancel(true) also interrupts the thread running doInBackground.
            bitmapWorkerTask.cancel(true);
        }
    }

    /**
     * Returns true if the current work has been canceled or if there was no work in
     * progress on this image view.
     * Returns false if the work in progress deals with the same data. The work is not
     * stopped in that case.
     */
    public static boolean cancelPotentialWork(Object data, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            final Object bitmapData = bitmapWorkerTask.data;
            // A task whose data is still null, meaning it has not started doInBackground, is
            // always cancelled. Only a task with equal data is kept.
            if (bitmapData == null || !bitmapData.equals(data)) {
                bitmapWorkerTask.cancel(true);
            } else {
                // The same work is already in progress.
                return false;
            }
        }

        // No task associated with the ImageView, or an existing task was cancelled
        return true;
    }

    /**
     * @param imageView Any imageView
     * @return Retrieve the currently active work task (if any) associated with this imageView.
     *         null if there is no such task.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        // The running task is found through the drawable the view currently shows; both
        // AsyncDrawable and RoundedDrawable carry one.
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return (BitmapWorkerTask) asyncDrawable.getAsyncTask();
            }
            if (drawable instanceof RoundedDrawable) {
                final RoundedDrawable roundedDrawable = (RoundedDrawable) drawable;
                return (BitmapWorkerTask) roundedDrawable.getAsyncTask();
            }
        }

        return null;
    }

    /**
     * The actual AsyncTask that will asynchronously process the image.
     */
    private class BitmapWorkerTask extends AsyncTask<Object, Void, BitmapDrawable> {
        private Object data;
        private WeakReference<ImageView> imageViewRef;
        ImageWorker imageWorker;

        @Override
        protected BitmapDrawable doInBackground(Object... params) {
            Log.d(TAG, "doInBackground - starting work");

            // cancelPotentialWork compares against this field, so it stays null until the task
            // starts running.
            data = params[0];

            // Used as the cache key; null data becomes the key "null".
            final String dataString = String.valueOf(data);
            Bitmap bitmap = null;
            BitmapDrawable drawable = null;

            // Wait here if work is paused and the task is not cancelled
            synchronized (imageWorker.workLock) {
                // Re-checks after every wake-up. The interrupt from cancel(true) is swallowed, so
                // the loop exits through isCancelled.
                while (imageWorker.mPauseWork && !isCancelled()) {
                    try {
                        imageWorker.workLock.wait();
                    } catch (InterruptedException e) {}
                }
            }

            if (bitmap == null && !isCancelled() && getAttachedImageView() != null
                    && !imageWorker.exitTasksEarly) {
            }

            if (bitmap != null) {
                if (AndroidUtils.isHoneycomb()) {
                    // Running on Honeycomb or newer, so wrap in a standard BitmapDrawable
                    drawable = new BitmapDrawable(imageWorker.mResources, bitmap);
                }

                if (imageWorker.imageCache != null) {
                    imageWorker.imageCache.addBitmapToCache(dataString, drawable);
                }
                Log.d(TAG, "###", String.format("The bitmap of %d bytes added to memory cache", bitmap.getByteCount()));
            }

            return drawable;
        }

        @Override
        protected void onPostExecute(BitmapDrawable value) {
            // Drop the result if the task was cancelled or told to exit early
            if (isCancelled() || imageWorker.exitTasksEarly) {
                value = null;
            }

            final ImageView imageView = getAttachedImageView();
            if (value != null && imageView != null) {
                // Also forces the view visible if it was hidden.
                imageView.setImageDrawable(value);
                if (imageView.getVisibility() != View.VISIBLE) {
                    imageView.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        protected void onCancelled(BitmapDrawable value) {
            super.onCancelled(value);
            synchronized (imageWorker.workLock) {
                // Wakes a task that was cancelled while paused so it can leave the wait loop.
                imageWorker.workLock.notifyAll();
            }
        }

        /**
         * Returns the ImageView associated with this task as long as the ImageView's task still
         * points to this task as well. Returns null otherwise.
         */
        private ImageView getAttachedImageView() {
            // The view is held weakly so a pending task does not keep it alive. Null is returned
            // once the view is collected or has been bound to a newer task.
            final ImageView imageView = imageViewRef.get();
            final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
            if (this == bitmapWorkerTask) {
                return imageView;
            }

            return null;
        }
    }

    /**
     * Pause any ongoing background work. This can be used as a temporary
     * measure to improve performance. For example background work could
     * be paused when a ListView or GridView is being scrolled using a
     * {@link android.widget.AbsListView.OnScrollListener} to keep
     * scrolling smooth.
     * <p/>
     * If work is paused, be sure setPauseWork(false) is called again
     * before your fragment or activity is destroyed (for example during
     * {@link android.app.Activity#onPause()}), or there is a risk the
     * background thread will never finish.
     */
    public void setPauseWork(boolean pauseWork) {
        synchronized (workLock) {
            mPauseWork = pauseWork;
            // Waiting tasks are woken only on resume; pausing needs no notification.
            if (!mPauseWork) {
                workLock.notifyAll();
            }
        }
    }

    protected class CacheAsyncTask extends AsyncTask<Object, Void, Void> {

        // 0: clear, 1: init disk cache, 2: flush, 3: close
        @Override
        protected Void doInBackground(Object... params) {
            // Unknown codes are ignored. A non-Integer argument fails this cast.
            switch ((Integer)params[0]) {
                case 0:
                    clearCacheInternal();
                    break;
                case 1:
                    initDiskCacheInternal();
                    break;
                case 2:
                    flushCacheInternal();
                    break;
                case 3:
                    closeCacheInternal();
                    break;
                default:
                    break;
            }
            return null;
        }
    }

    protected void initDiskCacheInternal() {
        if (imageCache != null) {
            imageCache.initDiskCache();
        }
    }

    protected void clearCacheInternal() {
        if (imageCache != null) {
            imageCache.clearCache();
        }
    }

    protected void flushCacheInternal() {
        if (imageCache != null) {
            imageCache.flush();
        }
    }

    protected void closeCacheInternal() {
        if (imageCache != null) {
            imageCache.close();
            // Later cache operations become no-ops, and tasks stop adding to the cache.
            imageCache = null;
        }
    }

    public void clearCache() {
        // Cache commands run as separate AsyncTasks. execute() uses a serial executor by default
        // on Honeycomb and later, so they run in call order.
        new CacheAsyncTask().execute(0);
    }

    public void flushCache() {
        new CacheAsyncTask().execute(2);
    }

    public void closeCache() {
        new CacheAsyncTask().execute(3);
    }
}
