/*
 * Wraps a native video engine behind one Java object: a static instance is made after the shared
 * library loads, holds an int handle from native code, and passes that handle to each later native
 * call. Control calls from the app go to native methods, some of them after argument checks. These
 * calls cover joining and leaving, the camera, rosters and remote video requests. The onAV...
 * event methods take raw values, turn status integers into MXAVVideoStatus, and forward them to
 * the current sink, dropping the event when no sink is set. releaseInst ends the session, destroys
 * the native object and clears the instance, so getInst returns null until createInst runs again.
 */
package com.belrazo.mxvideo;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import com.belrazo.util.MXServerLogTracer;
import com.belrazo.util.OnServerLogListener;

public class MXAVProvider implements IAVProvider
{
    /**
     * Zero means there is no native object: the constructor throws rather than finish with zero,
     * and Release sets the field back to zero after destroying the object.
     */
    private int mNativeProviderHandle = 0;
    private IAVProviderSink mProviderSink;

    // For Load SO file
    private  static  final String MXVIDEO_SO = "mxvideo";// Name of so library
    private  static final String TAG = MXAVProvider.class.getSimpleName();
    /**
     * Set only after System.loadLibrary returns, so a failed load leaves it false and the next
     * call tries to load again.
     */
    private static boolean gIsLibraryLoaded = false;

    /**
     * The single instance returned by getInst; null before createInst and after releaseInst.
     */
    private static MXAVProvider g_inst;
    /**
     * Loads the library first because the constructor calls native code. If an instance already
     * exists, the given context and sink are ignored and the old instance stays. A constructor
     * failure propagates as an exception, so a normal return is always true.
     */
    public static boolean createInst(Context context, IAVProviderSink pSink) throws Exception
    {
        loadSharedLibrary();

        if (g_inst == null)
            g_inst = new MXAVProvider(context, pSink);
        return (g_inst != null) ? true : false;
    }
    public static MXAVProvider getInst()
    {
        return g_inst;
    }

    public static void releaseInst() {
        if (g_inst != null) {
            g_inst.Release();
        }
        g_inst = null;
    }

    public static void loadSharedLibrary() {
        if (!gIsLibraryLoaded) {
            Log.w(TAG, "System.loadLibrary");
            System.loadLibrary(MXVIDEO_SO);
            gIsLibraryLoaded = true;
        }
    }

    private MXAVProvider(Context context, IAVProviderSink pSink) throws Exception
    {
        mProviderSink = pSink;
        // mServerLogTracer is declared at the end of the class, but field initializers run before
        // this constructor body, so it is already set when passed here.
        mNativeProviderHandle = CreateNativeAVProvider(context, context.getPackageName(), mServerLogTracer);
        // A zero handle means native creation failed; throwing here leaves g_inst null in
        // createInst.
        if (0 == mNativeProviderHandle) {
            throw new Exception("Can't Create Native AVProvider");
        }
    }

    /**
     * The sink is cleared first so any event arriving during leaveVideo is dropped by the null
     * checks. leaveVideo must run before DestroyNativeAVProvider because it still uses the handle.
     */
    private void Release() {
        mProviderSink = null;
        leaveVideo();
        DestroyNativeAVProvider(mNativeProviderHandle);
        mNativeProviderHandle = 0;
    }

    /**
     * Replaces the sink that receives the onAV... events; passing null makes each of them return
     * without forwarding.
     */
    public void setSink(IAVProviderSink sink) {
        mProviderSink = sink;
    }

    @Override
    public void setOnServerLogListener(OnServerLogListener listener) {
        mServerLogTracer.setOnServerLogListener(listener);
    }

    @Override
    public boolean joinVideo(MXAVVideoConfConfig cfg, MXNetworkProxy proxyCfg) {
        Log.d(TAG, "joinVideo cfg.serverAddr=" + cfg.serverAddr);
        return NJoinVideo(mNativeProviderHandle, cfg, proxyCfg);
    }

    @Override
    public boolean leaveVideo() {
        Log.d(TAG, "leaveVideo");
        return NLeaveVideo(mNativeProviderHandle);
    }

    @Override
    public boolean previewCapture(long pwindow) {
        Log.d(TAG, "previewCapture");
        return false;
    }

    @Override
    public boolean startMyVideo(int camerId) {
        Log.d(TAG, "startMyVideo");
        return  NStartMyVideo(mNativeProviderHandle, camerId);
    }

    @Override
    public boolean stopMyVideo() {
        Log.d(TAG, "stopMyVideo");
        return  NStopMyVideo(mNativeProviderHandle);
    }

    @Override
    public boolean pauseMyVideo() {
        return NPauseMyVideo(mNativeProviderHandle);
    }

    @Override
    public boolean resmueMyVideo() {
        return  NResumeMyVideo(mNativeProviderHandle);
    }

    @Override
    public boolean isMyVideoStarted() {
        Log.d(TAG, "isMyVideoStarted");
        return NIsMyVideoStarted(mNativeProviderHandle);
    }

    @Override
    public boolean requestVideo(String rosterID, MXAVMeetVideoQuality videoQuality, ViewGroup attachedView) {
        // A null rosterID throws NullPointerException at isEmpty rather than returning false; an
        // empty ID or a null view returns false without reaching native code.
        if (rosterID.isEmpty() || attachedView == null) {
            Log.e(TAG, "requestVideo failed: rosterID is empty or attachedView is null");
            return false;
        }
        return NRequestVideo(mNativeProviderHandle, rosterID, videoQuality, attachedView);
    }

    @Override
    public boolean unRequestVideo(String rosterID, ViewGroup attachedView) {
        if (rosterID.isEmpty() || attachedView == null) {
            Log.e(TAG, "requestVideo failed: rosterID is empty or attachedView is null");
            return false;
        }
        return NUnRequestVideo(mNativeProviderHandle, rosterID, attachedView);
    }

    @Override
    public MXAVVideoStatus getVideoStatus() {
        // The native value is used as an ordinal of MXAVVideoStatus. With N constants, any value
        // of N or more is logged and mapped to kAVVideoStatusUnspecified instead of indexing past
        // the array.
        int videoStatus = NGetVideoStatus(mNativeProviderHandle);
        if (videoStatus >= MXAVVideoStatus.values().length) {
            Log.e(TAG, "getVideoStatus videoStatus is " + videoStatus + " and MXAVVideoStatus.values().length is " + MXAVVideoStatus.values().length);
            return MXAVVideoStatus.kAVVideoStatusUnspecified;
        }

        return MXAVVideoStatus.values()[videoStatus];
    }

    @Override
    public boolean setSpotlight(String rosterID) {
        return NSetSpotlight(mNativeProviderHandle, rosterID);
    }

    @Override
    public boolean appRosterJoined(MXRoster roster) {
        // A null roster is rejected before logging and before the native call.
        if (roster == null)
            return false;
        Log.d(TAG, "appRosterJoined roster=" + roster);
        return NAppRosterJoined(mNativeProviderHandle, roster);
    }

    @Override
    public boolean appRosterUpdated(MXRoster roster) {
        if (roster == null)
            return false;

        Log.d(TAG, "appRosterUpdated");
        return NAppRosterUpdated(mNativeProviderHandle, roster);
    }

    @Override
    public boolean appRosterLeft(MXRoster roster) {
        Log.d(TAG, "appRosterLeave");

        if (roster == null) {
            Log.e(TAG, "Invalid roster=" + roster);
            return false;
        }

        return NAppRosterLeft(mNativeProviderHandle, roster);
    }

    @Override
    public int getCurrentCameraType() {
        // Returns the int the native side reports as the current camera id, with no mapping done
        // here.
        return NGetGetCurrentCameraId(mNativeProviderHandle);
    }

    @Override
    public boolean setCurrentCameraType(int cameraId) {
        return NSetCurrentCameraId(mNativeProviderHandle, cameraId);
    }

    /**
     * Status arrives as an ordinal. With a sink set and status in 0..N-1 for N MXAVVideoStatus
     * constants, a value of 1 becomes values()[1] and is forwarded; any other value is logged and
     * dropped.
     */
    public void onAVStatusNotification(int status, boolean broadcasted) {
        Log.d(TAG, "onAVStatusNotification status=" + status + " broadcasted=" + broadcasted);

        // Checked before the range test, so events that arrive after Release or setSink(null) are
        // dropped.
        if (mProviderSink == null)
            return;

        if (status < 0 || status >= MXAVVideoStatus.values().length) {
            Log.e(TAG, "onAVStatusNotification, invalid status=" + status);
            return;
        }

        MXAVVideoStatus avStatus = MXAVVideoStatus.values()[status];
        mProviderSink.onAVStatusNotification(avStatus, broadcasted);
    }

    /**
     * Passes code and codetype through unchanged; no range check is applied, unlike the status
     * event.
     */
    public void onAVStatusErrorNotification(int code, int codetype) {
        Log.d(TAG, "onAVStatusErrorNotification code=" + code + " codetype=" + codetype);

        if (mProviderSink == null)
            return;

        mProviderSink.onAVStatusErrorNotification(code, codetype);
    }


    /**
     * The remaining event methods follow one pattern: log, return if no sink is set, and otherwise
     * forward the arguments exactly as received.
     */
    public void onAVVideoBroadcasted(boolean broadcasted, String rosterID) {
        Log.d(TAG, "onAVVideoBroadcasted broadcasted=" + broadcasted + " rosterID=" + rosterID);

        if (mProviderSink == null)
            return;

        mProviderSink.onAVVideoBroadcasted(broadcasted, rosterID);
    }

    public void onAVVideoBlockedStatus(boolean isBlocked, String rosterID) {
        Log.d(TAG, "onAVVideoBlockedStatus isBlocked=" + isBlocked + " rosterID=" + rosterID);
        if (mProviderSink == null)
            return;

        mProviderSink.onAVVideoBlockedStatus(isBlocked, rosterID);
    }

    public void onAVVideoSizeChanged(int width, int height, String rosterID) {
        Log.d(TAG, "onAVVideoSizeChanged width=" + width +" height="+height+ " rosterID=" + rosterID);
        if (mProviderSink == null)
            return;

        mProviderSink.onAVVideoSizeChanged(width, height, rosterID);
    }

    public void onAVVideoActiveSpeakerChanged(String rosterID) {
        Log.d(TAG, "onAVVideoActiveSpeakerChanged rosterID=" + rosterID);
        if (mProviderSink == null)
            return;

        mProviderSink.onAVVideoActiveSpeakerChanged(rosterID);
    }

    public void onAVVideoSpotlightChanged(String rosterID) {
        Log.d(TAG, "onAVVideoSpotlightChanged rosterID=" + rosterID);
        if (mProviderSink == null)
            return;

        mProviderSink.onAVVideoSpotlightChanged(rosterID);
    }

    public void onAVVideoSelfVideoEnabled(boolean isEnabled) {
        Log.d(TAG, "onAVVideoSelfVideoEnabled isEnabled=" + isEnabled);
        if (mProviderSink == null)
            return;

        mProviderSink.onAVVideoSelfVideoEnabled(isEnabled);
    }

    /////////////////////////////////////////////////////////////////////
    private native int CreateNativeAVProvider(Object context, String packageName, Object trace);
    /**
     * Receives the handle returned by CreateNativeAVProvider; Release calls it once and then
     * zeroes the field.
     */
    private native void DestroyNativeAVProvider(int nativeProviderHandle);

    /**
     * Each N... method takes the handle as its first argument and is bound from the mxvideo
     * library that loadSharedLibrary loads. An instance exists only after that load, so calls made
     * through the instance always find the library loaded.
     */
    private native boolean NJoinVideo(int nativeProviderHandle, MXAVVideoConfConfig cfg, MXNetworkProxy proxyCfg);
    private  native  boolean NLeaveVideo(int nativeProviderHandle);
    private native boolean NPreviewCatpure(int nativeProviderHandle, long pWindow);
    private native boolean NStartMyVideo(int nativeProviderHandle, int cameraId);
    private native boolean NStopMyVideo(int nativeProviderHandle);
    private native boolean NPauseMyVideo(int nativeProviderHandle);
    private native boolean NResumeMyVideo(int nativeProviderHandle);
    private native boolean NIsMyVideoStarted(int nativeProviderHandle);
    
    private native boolean NRequestVideo(int nativeProviderHandle, String rosterID, MXAVMeetVideoQuality videoQuality, ViewGroup viewGroup);
    private native boolean NUnRequestVideo(int nativeProviderHandle, String rosterID, ViewGroup viewGroup);
    private native boolean NSetSpotlight(int nativeProviderHandle, String rosterID);

    private native boolean NAppRosterJoined(int nativeProviderHandle, MXRoster xRoster);
    private native boolean NAppRosterUpdated(int nativeProviderHandle, MXRoster xRoster);
    private native boolean NAppRosterLeft(int nativeProviderHandle, MXRoster xRoster);

    private native boolean NToogleCamera(int nativeProviderHandle);
    private native  int NGetGetCurrentCameraId(int nativeProviderHandle);
    private native boolean NSetCurrentCameraId(int nativeProviderHandle, int camerId);

    private  native int NGetVideoStatus(int nativeProviderHandle);

    // For server log
    private MXServerLogTracer mServerLogTracer = new MXServerLogTracer();
    private OnServerLogListener mServerLogListener;

}
