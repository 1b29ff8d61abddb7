/*
 * Declares camera control for the local video feed: which camera is in use, the local track, and
 * camera on and off switching, with each switch's result reported through an ApiCallback.
 */
package com.belrazo.meetsdk;

public interface CameraCapture {


    enum VideoCaptureSource {
        Back(0),
        Front(1);

        private int value;

        private VideoCaptureSource(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    VideoCaptureSource getCaptureSource();

    VideoTrack getLocalVideoTrack();

    void switchOnCamera(VideoCaptureSource src, ApiCallback<Void> callback);

    void switchOffCamera(ApiCallback<Void> callback);
}
