package com.belrazo.binder.image;

import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * A {@link BitmapDrawable} that keeps track of the task that should populate it with an actual
 * image.
 */

public class AsyncDrawable extends BitmapDrawable {

    /**
     * Weak reference, so the drawable does not keep a finished or abandoned task alive.
     */
    private WeakReference<AsyncTask<Object, Void, BitmapDrawable>> taskRef =
            new WeakReference<AsyncTask<Object, Void, BitmapDrawable>>(null);

    public AsyncTask<Object, Void, BitmapDrawable> getTask() {
        return taskRef.get();
    }
}
