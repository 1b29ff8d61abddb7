/*
 * Loads the mxcrash native library once and keeps one process-wide instance whose constructor
 * passes a log directory to native code through NInitCrashLog. getInstance always loads the
 * library first and builds the instance only on its first call, so later calls ignore their
 * context and directory.
 */
package com.belrazo.crash;

import android.content.Context;
import android.util.Log;

public class MXNativeCrashLogger {

    private final static String TAG = MXNativeCrashLogger.class.getSimpleName();

    private static boolean sLibraryLoaded;
    private static MXNativeCrashLogger sInstance = null;

    private String mLogDir;

    private native int NInitCrashLog(String dir);

    public static void loadSharedLibrary()
    {
        if(!sLibraryLoaded)
        {
            Log.w(TAG,"System.loadLibrary");
            System.loadLibrary("mxcrash");
            sLibraryLoaded = true;
        }
    }

    public static boolean getInstance(final Context context, String logDir)
    {
        loadSharedLibrary();

        if (sInstance == null)
        {
            sInstance = new MXNativeCrashLogger(context, logDir);
        }

        // True whenever control gets here, because a failed library load or native call throws
        // rather than leaving sInstance null.
        return sInstance != null;
    }

    private MXNativeCrashLogger(final Context context, String logDir) {

        Log.d(TAG, "logDir=" + logDir);

        // Set the Log dir.
        mLogDir = logDir;

        NInitCrashLog(mLogDir);
    }
}
