/*
 * Wraps a native audio/video engine behind IAVProvider and keeps one process-wide instance.
 * createInst loads the mxvideo library, and the constructor then asks native code for a provider
 * handle, passing the app's native library directory and a MXServerLogTracer that carries
 * server-log callbacks; a zero handle makes construction throw. Each request method forwards to a
 * native call with that handle, while the public on* methods relay events to the current
 * IAVProviderSink. releaseInst clears the sink, leaves video and destroys the native provider, so
 * getInst returns null until createInst runs again.
 */
package com.belrazo.mxvideo;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import com.belrazo.util.MXServerLogTracer;
import com.belrazo.util.OnServerLogListener;

public class MXAVProvider implements IAVProvider {
    private final static String MXVIDEO_SO = "mxvideo";
    private final static String TAG = MXAVProvider.class.getSimpleName();

    /**
     * Target for relayed events; it may be null, and each on* method checks for that before
     * forwarding.
     */
    private IAVProviderSink mProviderSink;
    private int mNativeProviderHandle = 0; // native provider handle, 0 when not created or released

    // serverLogging callback
    private OnServerLogListener mServerLogListener;

    /**
     * The single instance returned by getInst; null before createInst and after releaseInst.
     */
    private static MXAVProvider g_inst;
    private static boolean gIsLibraryLoaded = false;
    /**
     * One tracer per provider, created by the field initializer before the constructor body runs,
     * so it already exists when passed to CreateNativeAVProvider.
     */
    private MXServerLogTracer mServerLogTracer = new MXServerLogTracer();

    /**
     * If the constructor throws, g_inst stays null and the exception propagates, so a true result
     * always means an instance exists. Later calls keep the existing instance and ignore context
     * and pSink.
     */
    public static boolean createInst(Context context, IAVProviderSink pSink) throws Exception {
        loadSharedLibrary();
        if (g_inst == null) {
            g_inst = new MXAVProvider(context, pSink);
        }
        return g_inst != null;
    }

    public static MXAVProvider getInst()
    {
        return g_inst;
    }

    /**
     * With no instance this only reassigns null; otherwise Release tears down native state before
     * the reference is dropped.
     */
    public static void releaseInst() {
        if (g_inst != null) {
            g_inst.Release();
        }
        g_inst = null;
    }

    /**
     * Replaces the event target; null stops event delivery because every relay checks the sink
     * first.
     */
    public void setSink(IAVProviderSink sink) {
        mProviderSink = sink;
    }

    /**
     * System.loadLibrary runs at most once; a failed load throws before the flag is set, so a
     * later call tries again.
     */
    public static void loadSharedLibrary()
    {
        if(gIsLibraryLoaded == false )
        {
            Log.w(TAG, "System.loadLibrary");
            System.loadLibrary(MXVIDEO_SO);
            gIsLibraryLoaded = true;
        }
    }

    @Override
    public void setOnServerLogListener(final OnServerLogListener listener) {
        // Only the tracer's listener changes; the tracer itself stays the object handed to native
        // code at construction.
        mServerLogTracer.setOnServerLogListener(listener);
    }

    private MXAVProvider(Context context, IAVProviderSink pSink) throws Exception {
        mProviderSink = pSink;
        // Native code receives the application context, the directory holding the app's native
        // libraries, and the tracer for server-log callbacks.
        mNativeProviderHandle = CreateNativeAVProvider(context, context.getApplicationInfo().nativeLibraryDir, mServerLogTracer);

        // Zero is the not-created value, so a failed native creation throws here and createInst
        // leaves g_inst unset.
        if (mNativeProviderHandle == 0) {
            throw new Exception( "Can't Create Native AVProvider" );
        }
    }

    /**
     * Events that arrive during teardown are dropped by the null sink checks. leaveVideo runs
     * while the handle is still valid, and the handle is zeroed only after the native provider is
     * destroyed.
     */
    private void Release() {
        // clear it, to make sure no function can be called.
        mProviderSink = null;

        leaveVideo();

        DestroyNativeAVProvider(mNativeProviderHandle);
        mNativeProviderHandle = 0;
    }

    @Override
    public boolean joinVideo(IMXAVConfig.MXAVVideoConfConfig confConfig, IMXAVConfig.MXNetworkProxy proxyCfg) {
        Log.d(TAG, "joinVideo cfg.serverAddr=" + confConfig.serverAddr);
        return NJoinVideo(mNativeProviderHandle, confConfig, proxyCfg);
    }

    @Override
    public boolean leaveVideo() {
        Log.d(TAG, "leaveVideo");
        return NLeaveVideo(mNativeProviderHandle);
    }

    @Override
    public boolean previewCapture(long window) {
        Log.d(TAG, "previewCapture");
        return false;
    }

    @Override
    public boolean startMyVideo(int camerId) {
        Log.d(TAG, "startMyVideo");
        return NStartMyVideo(mNativeProviderHandle, camerId);
    }

    @Override
    public boolean stopMyVideo() {
        Log.d(TAG, "stopMyVideo");
        return NStopMyVideo(mNativeProviderHandle);
    }


    @Override
    public boolean pauseMyVideo() {
      return   NPauseMyVideo(mNativeProviderHandle);
    }

    @Override
    public boolean resmueMyVideo() {
       return   NResumeMyVideo(mNativeProviderHandle);
    }

    @Override
    public boolean isMyVideoStarted() {
        Log.d(TAG, "isMyVideoStarted");
        return NIsMyVideoStarted(mNativeProviderHandle);
    }

    @Override
    public boolean requestVideo(final String rosterID, final IMXAVConfig.MXAVMeetVideoQuality videoQuality, final ViewGroup attachedView) {
        // An empty rosterID or a null view returns false before any native call; a null rosterID
        // would instead throw NullPointerException from isEmpty.
        if (rosterID.isEmpty() || attachedView == null) {
            Log.e(TAG, "requestVideo failed: rosterID is empty or attachedView is null");
            return false;
        }

        return NRequestVideo(mNativeProviderHandle, rosterID, videoQuality, attachedView);
    }

    @Override
    public boolean unRequestVideo(final String rosterID, final ViewGroup attachedView) {
        // Applies the same precondition as requestVideo before the native call.
        if (rosterID.isEmpty() || attachedView == null) {
            Log.e(TAG, "requestVideo failed: rosterID is empty or attachedView is null");
            return false;
        }

        return NUnRequestVideo(mNativeProviderHandle, rosterID, attachedView);
    }

    @Override
    public IMXAVConfig.MXAVVideoStatus getVideoStatus() {
        // Native code reports the status as a MXAVVideoStatus ordinal.
        final int videoStatus = NGetVideoStatus(mNativeProviderHandle);
        // Any code outside the ordinal range, for example -1 or a value equal to values().length,
        // maps to kAVVideoStatusUnspecified instead of throwing ArrayIndexOutOfBoundsException.
        if (videoStatus < 0 || videoStatus >= IMXAVConfig.MXAVVideoStatus.values().length) {
            Log.e(TAG, "getVideoStatus videoStatus is " + videoStatus +
                    " and MXAVVideoStatus.values().length is " + IMXAVConfig.MXAVVideoStatus.values().length);
            return IMXAVConfig.MXAVVideoStatus.kAVVideoStatusUnspecified;
        }

        // An in-range code is read as an ordinal, so code 0 yields the first declared constant,
        // and reordering MXAVVideoStatus changes the mapping.
        return IMXAVConfig.MXAVVideoStatus.values()[videoStatus];
    }

    @Override
    public boolean setSpotlight(final String rosterID) {
        return NSetSpotlight(mNativeProviderHandle, rosterID);
    }

    @Override
    public boolean appRosterJoined(final IMXAVConfig.MXRoster roster) {
        // A null roster returns false with no logging and no native call; appRosterUpdated behaves
        // the same.
        if (roster == null) {
            return false;
        }
        Log.d(TAG, "appRosterJoined roster=" + roster);
        return NAppRosterJoined(mNativeProviderHandle, roster);
    }

    @Override
    public boolean appRosterUpdated(final IMXAVConfig.MXRoster roster) {
        if (roster == null) {
            return false;
        }
        Log.d(TAG, "appRosterUpdated");
        return NAppRosterUpdated(mNativeProviderHandle, roster);
    }

    @Override
    public boolean appRosterLeft(final IMXAVConfig.MXRoster roster) {
        Log.d(TAG, "appRosterLeave");
        // Unlike the joined and updated cases, a null roster here is also logged as an error.
        if (roster == null) {
            Log.e(TAG, "Invalid roster=" + roster);
            return false;
        }
        return NAppRosterLeft(mNativeProviderHandle, roster);
    }

    @Override
    public int getCurrentCameraType() {
        // Reports the camera id held by native code, the same kind of value that
        // setCurrentCameraType sends.
        return NGetGetCurrentCameraId(mNativeProviderHandle);
    }

    @Override
    public boolean setCurrentCameraType(int cameraId) {
       return NSetCurrentCameraId(mNativeProviderHandle,cameraId);
    }

    /**
     * Uses the same ordinal range check as getVideoStatus, but an out-of-range status is logged
     * and dropped instead of being mapped to unspecified. With no sink the event is only logged.
     */
    public void onAVStatusNotification(int status, boolean group) {
        Log.d(TAG, "onAVStatusNotification status=" + status + " broadcasted=" + group);
        if (mProviderSink != null) {
            if (status < 0 || status >= IMXAVConfig.MXAVVideoStatus.values().length) {
                Log.e(TAG, "onAVStatusNotification, invalid status=" + status);
            } else {
                final IMXAVConfig.MXAVVideoStatus avStatus = IMXAVConfig.MXAVVideoStatus.values()[status];
                mProviderSink.onAVStatusNotification(avStatus, group);
            }
        }
    }

    /**
     * Both integers pass through without any range check, unlike status notifications.
     */
    public void onAVStatusErrorNotification(int code, int codetype) {
        Log.d(TAG, "onAVStatusErrorNotification code=" + code + " codetype=" + codetype);
        if (mProviderSink != null) {
            mProviderSink.onAVStatusErrorNotification(code, codetype);
        }
    }

    /**
     * This relay and the ones after it log the event, then forward it unchanged only when a sink
     * is set, so events after Release or setSink(null) are logged but lost.
     */
    public void onAVVideoBroadcasted(boolean broadcasted, String rosterid) {
        Log.d(TAG, "onAVVideoBroadcasted broadcasted=" + broadcasted + " rosterID=" + rosterid);
        if (mProviderSink != null) {
            mProviderSink.onAVVideoBroadcasted(broadcasted, rosterid);
        }
    }

    public void onAVVideoBlockedStatus(boolean isblocked, String rosterid) {
        Log.d(TAG, "onAVVideoBlockedStatus isBlocked=" + isblocked + " rosterID=" + rosterid);
        if (mProviderSink != null) {
            mProviderSink.onAVVideoBlockedStatus(isblocked, rosterid);
        }
    }

    public void onAVVideoSizeChanged(int width, int height, String rosterid) {
        Log.d(TAG, "onAVVideoSizeChanged width=" + width + " height=" + height + " rosterID=" + rosterid);
        if (mProviderSink != null) {
            mProviderSink.onAVVideoSizeChanged(width, height, rosterid);
        }
    }

    public void onAVVideoActiveSpeakerChanged(String rosterid) {
        Log.d(TAG, "onAVVideoActiveSpeakerChanged rosterID=" + rosterid);
        if (mProviderSink != null) {
            mProviderSink.onAVVideoActiveSpeakerChanged(rosterid);
        }
    }

    public void onAVVideoSpotlightChanged(String rosterid) {
        Log.d(TAG, "onAVVideoSpotlightChanged rosterID=" + rosterid);
        if (mProviderSink != null) {
            mProviderSink.onAVVideoSpotlightChanged(rosterid);
        }
    }

    public void onAVVideoSelfVideoEnabled(boolean isEnabled) {
        Log.d(TAG, "onAVVideoSelfVideoEnabled isEnabled=" + isEnabled);
        if (mProviderSink != null) {
            mProviderSink.onAVVideoSelfVideoEnabled(isEnabled);
        }
    }

    /**
     * Returns the provider handle as an int; zero means failure, which the constructor turns into
     * an exception.
     */
    private native int CreateNativeAVProvider(Object context, String nativeLibraryDir, Object serverLogTracer);

    /**
     * Called from Release, after which the handle is reset to zero.
     */
    private native void DestroyNativeAVProvider(int providerHandle);

    private native boolean NJoinVideo(int providerHandle, IMXAVConfig.MXAVVideoConfConfig confCfg, IMXAVConfig.MXNetworkProxy proxyCfg);

    private native boolean NLeaveVideo(int providerHandle);

    private native boolean NPreviewCatpure(int providerHandle, long pwindow);

    private native boolean NStartMyVideo(int providerHandle, int cameraId);

    private native boolean NStopMyVideo(int providerHandle);

    private native boolean NPauseMyVideo(int providerHandle);

    private native boolean NResumeMyVideo(int providerHandle);

    private native boolean NIsMyVideoStarted(int providerHandle);

    private native boolean NRequestVideo(int providerHandle, String rosterid, IMXAVConfig.MXAVMeetVideoQuality videoQuality, ViewGroup attachedView);

    private native boolean NUnRequestVideo(int providerHandle, String rosterid, ViewGroup attachedView);

    private native boolean NSetSpotlight(int providerHandle, String rosterid);

    private native boolean NAppRosterJoined(int providerHandle, IMXAVConfig.MXRoster roster);

    private native boolean NAppRosterUpdated(int providerHandle, IMXAVConfig.MXRoster roster);

    private native boolean NAppRosterLeft(int providerHandle, IMXAVConfig.MXRoster roster);

    private native boolean NToogleCamera(int providerHandle);

    private native int NGetGetCurrentCameraId(int providerHandle);

    private native boolean NSetCurrentCameraId(int providerHandle,int  cameraId );

    /**
     * Returns a MXAVVideoStatus ordinal that getVideoStatus validates before use.
     */
    private native int NGetVideoStatus(int providerHandle);
}
