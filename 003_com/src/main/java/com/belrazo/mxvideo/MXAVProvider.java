/*
 * Wraps a native video engine from the mxvideo shared library behind the IAVProvider calls. One
 * process-wide instance is made by createInst, which loads the library first. Its constructor
 * creates the native provider and keeps the returned integer handle, and every later call passes
 * that handle to a native method. releaseInst clears the sink, leaves the session and destroys the
 * native provider, after which getInst returns null. onAVStatusNotification and
 * onAVVideoBroadcasted forward to the app sink only while one is set.
 */
package com.belrazo.mxvideo;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import com.belrazo.mxtp.NetworkProxy;
import com.belrazo.mxtracer.MXLogLevel;
import com.belrazo.mxtracer.OnNativeLogListener;
import com.belrazo.util.OnServerLogListener;

public class MXAVProvider implements IAVProvider, IAVProviderSink {

    /**
     * Set by createInst and cleared by releaseInst.
     */
    private static MXAVProvider g_inst = null;
    private static final String TAG = MXAVProvider.class.getSimpleName();

    /**
     * Handle to the native provider. It is 0 before construction succeeds and after Release.
     */
    private int     mNativeProviderHandle = 0;  
    private Object    mContext;
    private IAVProviderSink mProviderSink;
    private int mDeviceRotation = 0;

    /**
     * Set only after System.loadLibrary returns, so if loading throws, the flag stays false and
     * the next call tries again.
     */
    private static boolean gIsLibraryLoaded = false;
    private static final String MXVIDEO_SO = "mxvideo";

    /**
     * Loads the library before any native method is reached, then builds the instance only if none
     * exists. A second call keeps the first instance and ignores its new context, sink and
     * container. Constructor failures propagate as Exception and leave g_inst unchanged.
     */
    public static boolean createInst(Context context, IAVProviderSink sink, ViewGroup container) throws Exception{
        loadSharedLibrary();
        if(g_inst == null) {
            g_inst = new MXAVProvider(context, sink, container);
        }
        if(g_inst != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * For callers that give no container: the native provider has none until updateContainer.
     */
    public static boolean createInst(Context context, IAVProviderSink sink) throws Exception {
        return createInst(context, sink, null);
    }

    public static MXAVProvider getInst() {        
        return g_inst;
    }

    /**
     * Releases the native provider before dropping the reference. With no instance, it only sets
     * the field to null.
     */
    public static void releaseInst() {
        if(g_inst != null) {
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

    public Object getContext() {
        return mContext;
    }

    /**
     * Constructor 
     * @param context
     * @param sink
     * @param container
     * @throws Exception
     */
    private MXAVProvider(Context context, IAVProviderSink sink, ViewGroup container) throws Exception{
        // A null context is rejected before anything is stored, since its package name is needed
        // to create the native provider.
        if(context == null) {
            throw new Exception("Invalid Context");
        }
        mContext = context;
        mProviderSink = sink;

        Log.d(TAG, "MXAVProvider packageName=" + context.getPackageName());
        // Hands over the context, package name, container (null when the two-argument createInst
        // was used) and the fully qualified class name of MXJniUtils.
        mNativeProviderHandle = CreateNativeAVProvider(context, context.getPackageName(), container, MXJniUtils.class.getName());     
        // A zero handle means native creation failed. Throwing here keeps the half-built object
        // out of g_inst.
        if(mNativeProviderHandle == 0) {
            throw new Exception("Can't Create Native AVProvider");
        }
    }    

    private void Release() {
        //first to clear callback        
        mProviderSink = null;
        // leaveVideo runs while the handle is still valid. Any status callback it causes reaches
        // onAVStatusNotification but finds no sink to forward to.
        leaveVideo();

        DestroyNativeAVProvider(mNativeProviderHandle);
        // Zeroing the handle marks the native provider destroyed. Any method called afterwards
        // passes 0 to its native call.
        mNativeProviderHandle = 0;
    }

    /**
     * Replaces the listener that receives forwarded callbacks; null stops forwarding.
     */
    public void setSink(IAVProviderSink sink) {
        mProviderSink = sink;
    }

    @Override
    public boolean joinVideo(MXAVConfig.MXVideoConfConfig cfg, MXAVConfig.MXNetworkProxy proxy, ViewGroup container) {   
        // cfg must not be null, because serverAddr is read for the log before the native call.
        Log.d(TAG, "joinVideo cfg.serverAddr=" + cfg.serverAddr);
        return NJoinVideo(mNativeProviderHandle, cfg, proxy, container);                
    }

    @Override
    public boolean joinVideo(IMXAVConfig.VideoConfig cfg, NetworkProxy proxy) {
        MXAVConfig.MXVideoConfConfig confConfig = new MXAVConfig.MXVideoConfConfig();
        confConfig.meetId = cfg.tpConfig.meetId;
        confConfig.rosterId = cfg.tpConfig.rosterId;
        confConfig.token = cfg.tpConfig.token;
        confConfig.serverAddr = cfg.tpConfig.serverAddr;
        confConfig.tcpPort = cfg.tpConfig.tcpPort;
        confConfig.udpPort = cfg.tpConfig.udpPort;
        confConfig.isBroadcast = cfg.isBroadcast;
        confConfig.isPresenter = cfg.isPresenter;

        // A null proxy stays null rather than becoming an empty holder, so the native join
        // receives no proxy object.
        MXAVConfig.MXNetworkProxy proxyConfig = null;
        if (proxy != null) {
            proxyConfig = new MXAVConfig.MXNetworkProxy();
            proxyConfig.proxy = proxy.proxy;
            proxyConfig.port = proxy.port;
            proxyConfig.authorization = proxy.authorization;
            proxyConfig.name = proxy.name;
            proxyConfig.pass = proxy.pass;
            proxyConfig.socket5Enabled = proxy.socket5Enabled;
            proxyConfig.httpsEnabled = proxy.httpsEnabled;
            proxyConfig.httpEnabled = proxy.httpEnabled;
        }
        return joinVideo(confConfig, proxyConfig, null);
    }

    /**
     * Stand-in: this engine shows every roster's video in the one container it is given and takes
     * no request per roster.
     */
    @Override
    public boolean requestVideo(String rosterId, AVProvider.VideoQuality quality, ViewGroup attachedView, Object reserved) {
        return false;
    }

    @Override
    public boolean unRequestVideo(String rosterId, ViewGroup attachedView, Object reserved) {
        return false;
    }

    /**
     * Stand-in: this engine has no spotlight.
     */
    @Override
    public boolean setSpotlight(String rosterId) {
        return false;
    }

    /**
     * Stand-ins: this engine sends no log to the server or to the native log listener.
     */
    @Override
    public void setOnServerLogListener(OnServerLogListener listener) {
    }

    @Override
    public void setNativeLogLevel(MXLogLevel level) {
    }

    @Override
    public void setOnNativeLogListener(OnNativeLogListener listener) {
    }

    @Override
    public boolean leaveVideo() {
        Log.d(TAG, "leaveVideo");
        // The native result is returned as is. Release also calls this during teardown.
        return NLeaveVideo(mNativeProviderHandle);
    }

    @Override
    public boolean previewCapture(long reserved) {
        Log.d(TAG, "previewCapture");
        // Returns false without any native call.
        return false;
    }

    @Override
    public boolean startMyVideo(int videoSize) {
        Log.d(TAG, "startMyVideo");
        // videoSize is passed unchanged. MXAVConfig names sizes 0 to 2 as MX_VIDEOSIZE_90P, _180P
        // and _360P.
        return NStartMyVideo(mNativeProviderHandle, videoSize);
    }

    @Override
    public boolean stopMyVideo() {
        Log.d(TAG, "stopMyVideo");
        return NStopMyVideo(mNativeProviderHandle);
    }

    @Override
    public boolean pauseMyVideo() {
        return NPauseMyVideo(mNativeProviderHandle);
    }

    @Override
    public boolean resmueMyVideo() {
        return NResumeMyVideo(mNativeProviderHandle);
    }

    @Override
    public boolean isMyVideoStarted() {
        Log.d(TAG, "isMyVideoStarted");
        return NIsMyVideoStarted(mNativeProviderHandle);        
    }

    @Override
    public boolean appRosterJoined(MXAVConfig.MXRoster roster) {
        // A null roster returns false before logging or any native call.
        if(roster == null) return false;
        Log.d(TAG, "appRosterJoined roster=" + roster);
        return NAppRosterJoined(mNativeProviderHandle, roster);
    }

    @Override
    public boolean appRosterUpdated(MXAVConfig.MXRoster roster) {
        if(roster == null) return false;

        Log.d(TAG, "appRosterUpdated");
        return NAppRosterUpdated(mNativeProviderHandle, roster);
    }

    @Override
    public boolean appRosterLeft(MXAVConfig.MXRoster roster) {
        // Unlike join and update, leave logs before its null check and logs an error line for a
        // null roster.
        Log.d(TAG, "appRosterLeave");
        if(roster == null) {
            Log.e(TAG, "Invalid roster=" + roster);
            return false;
        }

        return NAppRosterLeft(mNativeProviderHandle, roster);
    }

    @Override
    public boolean updateContainer(ViewGroup container) {        
        return NUpdateContainer(mNativeProviderHandle, container);
    }

    @Override
    public void setDeviceRotation(int rotation) {
        // Caches the rotation before passing it on, so getDeviceRotation answers without a native
        // call.
        mDeviceRotation = rotation;
        NSetDeviceRotation(mNativeProviderHandle, rotation);
    }

    public int getDeviceRotation() {
        return mDeviceRotation;
    }

    @Override
    public int getCurrentCameraType() {
        // Read from the native provider on every call, not cached. MXAVConfig.CameraType uses -1,
        // 0 and 1.
        return NGetGetCurrentCameraId(mNativeProviderHandle);
    }

    @Override
    public boolean setCurrentCameraType(int cameraType) {
        return NSetCurrentCameraId(mNativeProviderHandle, cameraType);
    }

    @Override
    public void setVideoWindowMode(E_AVVideoWindowMode mode) {
        // A null mode is ignored. Otherwise its fixed integer from 0 to 2 goes to the native side,
        // e.g. kAVVideoWindowModeThumbs sends 2.
        if(mode != null) {
            NSetVideoWindowMode(mNativeProviderHandle, mode.getValue());
        }
    }

    @Override
    public void onUIContainerChanged(int thumbsBottomMargin) {
        Log.d(TAG, "onUIContainerChanged thumbsBottomMargin=" + thumbsBottomMargin);
        // The margin is passed through unchanged; only the log names it as a thumbnails margin.
        NOnUIContainerChanged(mNativeProviderHandle, thumbsBottomMargin);
    }

    @Override
    public void onAVStatusNotification(int status, long code, boolean started) {
        Log.d(TAG, "onAVStatusNotification status=" + status + " code=" + code + " broadcasted=" + started);
        // The null check lets callbacks arriving after Release or setSink(null) be logged and
        // dropped without failing.
        if (mProviderSink != null) {
            mProviderSink.onAVStatusNotification(status, code, started);
        }
    }   

    @Override
    public void onAVVideoBroadcasted(boolean started) {         
        if(mProviderSink != null) {
            mProviderSink.onAVVideoBroadcasted(started);
        }
    }

    /**
     * Each native method below takes the handle returned by CreateNativeAVProvider as its first
     * argument.
     */
    private native int    CreateNativeAVProvider(Object context, String packageName, ViewGroup container, String jniUtilsClassName);
    private native void   DestroyNativeAVProvider(int nativeProviderHandle);

    private native boolean NJoinVideo(int nativeProviderHandle, MXAVConfig.MXVideoConfConfig cfg, MXAVConfig.MXNetworkProxy proxy, ViewGroup container);
    private native boolean NLeaveVideo(int nativeProviderHandle);
    private native boolean NPreviewCatpure(int nativeProviderHandle, long reserved);

    private native boolean NStartMyVideo(int nativeProviderHandle, int videoSize);
    private native boolean NStopMyVideo(int nativeProviderHandle);
    private native boolean NPauseMyVideo(int nativeProviderHandle);
    private native boolean NResumeMyVideo(int nativeProviderHandle);    

    private native boolean NIsMyVideoStarted(int nativeProviderHandle);    

    private native boolean NAppRosterJoined(int nativeProviderHandle, MXAVConfig.MXRoster roster);
    private native boolean NAppRosterUpdated(int nativeProviderHandle, MXAVConfig.MXRoster roster);
    private native boolean NAppRosterLeft(int nativeProviderHandle, MXAVConfig.MXRoster roster);
    private native boolean NToogleCamera(int nativeProviderHandle);
    private native boolean NUpdateContainer(int nativeProviderHandle, ViewGroup container);

    private native void   NSetDeviceRotation(int nativeProviderHandle, int rotation);
    private native int    NGetGetCurrentCameraId(int nativeProviderHandle);
    private native boolean NSetCurrentCameraId(int nativeProviderHandle, int cameraId);

    private native void NOnUIContainerChanged(int nativeProviderHandle, int thumbsBottomMargin);
    private native void NSetVideoWindowMode(int nativeProviderHandle, int mode);
}
