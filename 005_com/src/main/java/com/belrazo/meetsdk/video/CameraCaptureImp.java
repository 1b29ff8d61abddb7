/*
 * Turns the provider's camera start and stop into operations that report through callbacks.
 * switchOnCamera and switchOffCamera send the request to IAVProvider and keep the callback.
 * setLocalVideoTrack completes it later: a non-null track finishes a switch-on and null finishes a
 * switch-off. onCameraError fails a pending switch-on, and every public operation first checks
 * that the provider's component is valid.
 */
package com.belrazo.meetsdk.video;

import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.CameraCapture;
import com.belrazo.meetsdk.VideoTrack;
import com.belrazo.meetsdk.error.SessionErrorImp;
import com.belrazo.util.Log;

public class CameraCaptureImp implements CameraCapture {

    private static final String TAG = CameraCaptureImp.class.getSimpleName();

    private MxVideoProviderImp videoProvider;
    /**
     * This stays Front until switchOnCamera stores the requested source.
     */
    private VideoCaptureSource captureSource = VideoCaptureSource.Front;
    private VideoTrack localVideoTrack;

    /**
     * Only one callback is held for each direction. A second switchOnCamera before the track
     * arrives replaces the first callback, which is then never called.
     */
    private ApiCallback<Void> pendingSwitchOnCallback;
    private ApiCallback<Void> pendingSwitchOffCallback;

    public CameraCaptureImp(MxVideoProviderImp videoComponent) {
        videoProvider = videoComponent;
    }

    @Override
    public VideoCaptureSource getCaptureSource() {
        if (!videoProvider.isComponentValid())
            return null;

        return captureSource;
    }

    @Override
    public VideoTrack getLocalVideoTrack() {
        if (!videoProvider.isComponentValid())
            return null;

        return localVideoTrack;
    }

    public void setLocalVideoTrack(VideoTrack localVideoTrack) {
        this.localVideoTrack = localVideoTrack;

        // Each waiting callback is cleared once it is called, so it fires only once.
        if (null != localVideoTrack && null != pendingSwitchOnCallback) {
            pendingSwitchOnCallback.onCompleted(null);
            pendingSwitchOnCallback = null;
        }

        if (null == localVideoTrack && null != pendingSwitchOffCallback) {
            pendingSwitchOffCallback.onCompleted(null);
            pendingSwitchOffCallback = null;
        }
    }

    @Override
    public void switchOnCamera(VideoCaptureSource captureSource, ApiCallback<Void> callback) {
        if (!videoProvider.isComponentValid()) {
            if (null != callback)
                callback.onFailed(SessionErrorImp.getError(260));

            Log.e(TAG, "Video component not valid");
            return;
        }

        // The source is stored before the start request, so getCaptureSource reports it even if
        // starting later fails.
        this.captureSource = captureSource;
        pendingSwitchOnCallback = callback;
        videoProvider.getAvProvider().startMyVideo(this.captureSource.getValue());
    }

    @Override
    public void switchOffCamera(ApiCallback<Void> callback) {
        if (!videoProvider.isComponentValid()) {
            if (null != callback)
                callback.onFailed(SessionErrorImp.getError(260));

            Log.e(TAG, "Video component not valid");
            return;
        }

        // Switching off is refused when there is no local track, for example before the switch-on
        // track has arrived.
        if (null == localVideoTrack) {
            if (null != callback)
                callback.onFailed(SessionErrorImp.getError(1284));

            Log.e(TAG, "Video camera has not been turned on");
            return;
        }

        pendingSwitchOffCallback = callback;
        videoProvider.getAvProvider().stopMyVideo();
    }

    /**
     * Both arguments are ignored: any camera error fails a pending switch-on with id 1283 and
     * leaves a pending switch-off in place.
     */
    public void onCameraError(int error, int errorType) {
        if (null != pendingSwitchOnCallback) {
            pendingSwitchOnCallback.onFailed(SessionErrorImp.getError(1283));
            pendingSwitchOnCallback = null;
        }
    }
}
