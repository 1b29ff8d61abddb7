package com.belrazo.binder.sdk;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.impl.MxBinderSdkImpl;
import com.belrazo.isdk.util.ILogger;
import com.belrazo.util.Log;

/**
 * A Provider helper for getting the MxBinderSdk implementation.
 * <p>Package: com.belrazo.binder.sdk
 */
public final class SdkProvider {
    /**
     * Volatile so that a thread seeing a non-null reference also sees a fully built instance in
     * the double-checked lock below.
     */
    private static volatile MxBinderSdk instance;

    static {
        // Runs when the class loads, so the native core is present before getSdk can build an
        // instance.
        System.loadLibrary("mxisdkcore");
    }

    /**
     * Gets a shared instance of MxBinderSdk interface
     *
     * @return The instance of MxBinderSdk interface
     */
    public static MxBinderSdk getSdk() {
        if (instance == null) {
            // Locks on the interface class. The second null check stops a thread that waited here
            // from building another instance.
            synchronized (MxBinderSdk.class) {
                if (instance == null) {
                    instance = new MxBinderSdkImpl();
                    // Each logger level forwards its tag and message unchanged to the matching Log
                    // method.
                    instance.setLogger(new ILogger() {
                        /**
                         * Delegates the invocation to the logging framework
                         *
                         * @param tag     The tag of the log message
                         * @param message The description of the log message
                         */
                        public final void d(String tag, String message) {
                            Log.d(tag, message);
                        }

                        /**
                         * Delegates the invocation to the logging framework
                         *
                         * @param tag     The tag of the log message
                         * @param message The detail description of the log message
                         */
                        public final void w(String tag, String message) {
                            Log.w(tag, message);
                        }

                        /**
                         * Delegates the invocation to the logging framework
                         *
                         * @param tag     The tag of the log message
                         * @param message The detail description of the log message
                         */
                        public final void e(String tag, String message) {
                            Log.e(tag, message);
                        }
                    });
                }
            }
        }
        return instance;
    }
}
