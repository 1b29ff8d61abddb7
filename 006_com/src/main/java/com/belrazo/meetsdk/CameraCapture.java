/*
 * Declares camera control: turning the camera on for a back or front source or turning it off,
 * each reported through a callback, and reading the current source and the local track.
 */
package com.belrazo.meetsdk;

public interface CameraCapture {

    public enum VideoCaptureSource {
        Back(0),
        Front(1);

        private int mValue;

        private VideoCaptureSource(int value) {
            this.mValue = value;
        }

        public final int getValue() {
            return this.mValue;
        }

    }

    void switchOnCamera(VideoCaptureSource source, ApiCallback<Void> callback);
    void switchOffCamera(ApiCallback<Void> callback);

    VideoCaptureSource getCaptureSource();
    VideoTrack getLocalVideoTrack();
}
