/*
 * Relays messages from native code onto the Android main thread. postMessage wraps its four long
 * values in a Runnable and posts it through a lazily created singleton Handler bound to the main
 * Looper. The Runnable passes the same values back to native onPostMessageAtUiThread, so the
 * native side gets them on the UI thread in the order they were posted.
 */
package com.belrazo.binder.jni;

import android.os.Handler;
import android.os.Looper;

public class MXJniUtils {

    private static class MainThreadPoster {
        private Handler handler = null;
        private static MainThreadPoster instance = null;

        private MainThreadPoster() {
            handler = new Handler(Looper.getMainLooper());
        }

        /**
         * Synchronized, so two threads that both make the first call still create only one
         * Handler.
         */
        public static synchronized MainThreadPoster getInstance() {
            if (instance == null)
                instance = new MainThreadPoster();
            return instance;
        }

        public void post(Runnable r) {
            handler.post(r);
        }

    }

    public void postMessage(final long srcObj, final long msg, final long wParam,
            final long lParam) {
        MainThreadPoster.getInstance().post(new Runnable() {
            @Override
            public void run() {
                onPostMessageAtUiThread(srcObj, msg, wParam, lParam);
            }
        });
    }

    /**
     * Implemented in native code; only the Runnable from postMessage calls it, so it always runs
     * on the main thread.
     */
    private native void onPostMessageAtUiThread(final long srcObj, final long msg,
            final long wParam, final long lParam);

}
