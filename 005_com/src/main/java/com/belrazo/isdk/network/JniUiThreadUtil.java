/*
 * Moves five long values from any calling thread onto the Android main thread and hands them to a
 * native callback there. postMessage queues a Runnable on a Handler bound to the main Looper. When
 * that Runnable runs, it calls onPostMessage, which passes the values unchanged to the native
 * onUIPostMessage. Each message is delivered once, in the order the Handler runs posted Runnables.
 */
package com.belrazo.isdk.network;

import android.os.Handler;
import android.os.Looper;

public class JniUiThreadUtil {

    private final Handler mHandler;

    public JniUiThreadUtil() {
        this.mHandler = new Handler(Looper.getMainLooper());
    }

    void onPostMessage(final long userdata, final long lparam, final long wparam, final long result, final long msgid) {
        onUIPostMessage(userdata, lparam, wparam, result, msgid);
    }

    public void postMessage(final long userdata, final long lparam, final long wparam, final long result, final long msgid) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onPostMessage(userdata, lparam, wparam, result, msgid);
            }
        });
    }


    private native void onUIPostMessage(long userdata, long lparam, long wparam, long result, long msgid);
}
