/*
 * Holds process-wide static state for the binder model layer: one shared MxBinderSdk instance,
 * plus an application Context and a user-agent string that callers set and read. getBinderSdk
 * builds the instance through createBinderSdk the first time it is needed, and that step also
 * routes native log output into the app's Log.
 */
package com.belrazo.binder.model;

import android.content.Context;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.impl.MxBinderSdkImpl;
import com.belrazo.mxtracer.MXLogLevel;
import com.belrazo.mxtracer.MXTracer;
import com.belrazo.mxtracer.OnNativeLogListener;
import com.belrazo.util.Log;

public class SdkFactory {
    private static volatile MxBinderSdk binderSdk;
    private static Context context;

    private static String userAgent;

    private SdkFactory() {

    }

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context mContext) {
        context = mContext;
    }

    /**
     * Builds a new MxBinderSdkImpl on every call and replaces the shared instance, so calling it
     * directly discards whatever getBinderSdk handed out before.
     */
    public static MxBinderSdk createBinderSdk() {
        MxBinderSdk sdk;
        synchronized (MxBinderSdk.class) {
            sdk = new MxBinderSdkImpl();
            MXTracer.setNativeLogListener(new OnNativeLogListener() {
                @Override
                public void onOutputLocalLog(String tag, MXLogLevel level, String msg) {
                    // Only Info, Warn and Error are forwarded, and Info is written at debug level;
                    // any other level falls through the switch and is dropped.
                    switch (level) {
                        case Info:
                            Log.d(tag, msg);
                            break;
                        case Warn:
                            Log.w(tag, msg);
                            break;
                        case Error:
                            Log.e(tag, msg);
                            break;
                    }
                }
            });
            binderSdk = sdk;
        }
        return sdk;
    }

    public static MxBinderSdk getBinderSdk() {
        if (binderSdk == null) {
            binderSdk = createBinderSdk();
        }
        return binderSdk;
    }

    public static String getUserAgent() {
        return userAgent;
    }

    public static void setUserAgent(String useragent) {
        userAgent = useragent;
    }
}
