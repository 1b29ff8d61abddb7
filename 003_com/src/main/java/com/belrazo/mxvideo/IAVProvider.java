/*
 * Declares what an audio/video provider offers the app: joining and leaving a video session,
 * controlling the local video, choosing camera and rotation, and passing roster join, update and
 * leave events. It also sets the container view, UI margins and window mode. A session typically
 * runs joinVideo, then startMyVideo and the roster calls while joined, then leaveVideo. Most calls
 * return a boolean whose meaning each implementation decides.
 */
package com.belrazo.mxvideo;

import android.view.ViewGroup;

import com.belrazo.mxtp.NetworkProxy;
import com.belrazo.mxtracer.MXLogLevel;
import com.belrazo.mxtracer.OnNativeLogListener;
import com.belrazo.util.OnServerLogListener;

/** interface to AV Provider
 *
 *
 */
public interface IAVProvider {

    public void setDeviceRotation(int rotation);

    public int getCurrentCameraType();

    public boolean setCurrentCameraType(int cameraType);

    public boolean startMyVideo(int videoSize); 

    public boolean stopMyVideo();      

    public boolean pauseMyVideo();

    public boolean resmueMyVideo();

    public boolean isMyVideoStarted();

    public boolean joinVideo(MXAVConfig.MXVideoConfConfig cfg, MXAVConfig.MXNetworkProxy proxy, ViewGroup container);

    /**
     * The second join form takes another module's config and proxy types, so an implementation can
     * map them onto the first form.
     */
    public boolean joinVideo(IMXAVConfig.VideoConfig cfg, NetworkProxy proxy);

    public boolean leaveVideo();

    public boolean requestVideo(String rosterId, AVProvider.VideoQuality quality, ViewGroup attachedView, Object reserved);

    public boolean unRequestVideo(String rosterId, ViewGroup attachedView, Object reserved);

    public boolean setSpotlight(String rosterId);

    public void setOnServerLogListener(OnServerLogListener listener);

    public void setNativeLogLevel(MXLogLevel level);

    public void setOnNativeLogListener(OnNativeLogListener listener);

    public boolean appRosterJoined(MXAVConfig.MXRoster roster);

    public boolean appRosterUpdated(MXAVConfig.MXRoster roster);

    public boolean appRosterLeft(MXAVConfig.MXRoster roster);

    public boolean updateContainer(ViewGroup container);

    public boolean previewCapture(long reserved);

    public void onUIContainerChanged(int bottomMargin);

    /**
     * Each mode carries an explicit integer from 0 to 2, which getValue hands to the
     * implementation, so reordering the constants does not change the values.
     */
    enum E_AVVideoWindowMode {
        kAVVideoWindowModeNormal(0),
        kAVVideoWindowModePresenting(1),
        kAVVideoWindowModeThumbs(2);

        private int mValue;

        E_AVVideoWindowMode(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public void setVideoWindowMode(E_AVVideoWindowMode mode);
}
