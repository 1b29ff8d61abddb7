/*
 * Moves messages posted from any thread onto the Android main thread and hands each one to a
 * native handler there. postMessage wraps the four values in a Runnable and queues it on a Handler
 * bound to the main Looper. When that Runnable runs, it calls onPostMessageAtUiThread with the
 * same values, and messages run in the order they were posted.
 */
package com.belrazo.mxvideo;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class MXJniUtils {

    public void postMessage(final long srcObj, final long msg, final long wParam, final long lParam) {
        Log.d("MXVideoJniUtils", "postMessage srcObj="+srcObj + " msg=" + msg);
        HandlerOnUIThread.getInstance().post(new Runnable() {
            @Override
            public void run() {
                Log.d("MXVideoJniUtils", "postMessage msg="+msg + " srcObj=" + srcObj + " wParam=" + wParam + " lParam=" + lParam);
                onPostMessageAtUiThread(srcObj, msg, wParam, lParam);
            }
        });
    }

    private native void onPostMessageAtUiThread(long srcObj, long msg, long wParam, long lParam);

    private static class HandlerOnUIThread {
        private Handler m_handler;
        private static HandlerOnUIThread m_instance = null;

        private HandlerOnUIThread() {
            m_handler = new Handler(Looper.getMainLooper());
        }

        /**
         * Synchronized so that concurrent first callers build one Handler. The Handler binds to
         * the main Looper, not to the caller's thread.
         */
        public static synchronized HandlerOnUIThread getInstance() {
            if (m_instance == null) {
                m_instance = new HandlerOnUIThread();
            }
            return m_instance;
        }

        public void post(Runnable task) {
            m_handler.post(task);
        }
    }
}
