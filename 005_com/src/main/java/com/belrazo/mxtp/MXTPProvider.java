/*
 * Holds one lazily created provider that loads the mxtp native library and forwards session join
 * and leave to native code, while tracking whether a join was made. createInstance loads the
 * library and builds the instance. releaseInstance leaves the session before dropping the
 * instance, and getInstance returns null before creation or after release.
 */
package com.belrazo.mxtp;

public class MXTPProvider
{
    /**
     * The only instance of MXTPProvider
     */
    private static MXTPProvider sInstance = null;
    private static boolean sLibraryLoaded;
    private boolean mJoined;

    public static void loadSharedLibrary(){
        // While an instance exists the load is skipped, and the flag below also stops a second
        // load after a release.
        if (sInstance == null)
        {
            if (!sLibraryLoaded) {
                System.loadLibrary("mxtp");
                sLibraryLoaded = true;
            }
        }
    }

    public static boolean createInstance() {
        loadSharedLibrary();

        if (sInstance == null) {
            sInstance = new MXTPProvider();
        }
        // Returns true on every path; a failed library load surfaces as a thrown error instead.
        return true;
    }

    public static MXTPProvider getInstance() {
        return sInstance;
    }

    public static void releaseInstance() {
        if (sInstance != null) {
            sInstance.leaveSession();
        }
        sInstance = null;
    }

    public boolean isJoined() {
        return mJoined;
    }

    public void joinSession(MXTPConfConfig tpConfig, String nativeLibraryPath) {
        NJoinSession(tpConfig, nativeLibraryPath);
        // The flag is set after the native call whatever boolean NJoinSession returns.
        mJoined = true;
    }

    public void leaveSession()
    {
        NLeaveSession();
        mJoined = false;
    }

    private native boolean NJoinSession(MXTPConfConfig conf, String native_lib_path);

    private native boolean NLeaveSession();

    /**
     * Private constructor
     */
    private MXTPProvider() {

    }
}
