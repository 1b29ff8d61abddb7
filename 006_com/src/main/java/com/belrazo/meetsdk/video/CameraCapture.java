/*
 * Declares camera capture control: turning video on from a chosen source, off again, and reading
 * the current source and local track.
 */
package com.belrazo.meetsdk.video;

import com.belrazo.meetsdk.ApiCallback;

public interface CameraCapture {

    enum CaptureSource {
        kAVVideoCaptureSourceBack(0),
        kAVVideoCaptureSourceFront(1);

        /**
         * Integer code for the source; back is 0 and front is 1.
         */
        private int value;
        CaptureSource(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    };

    CaptureSource getCaptureSource();
    VideoTrack getLocalVideoTrack();
    void turnOnVideo(CaptureSource source, ApiCallback<Void> cb);
    void turnOffVideo(ApiCallback<Void> cb);

}
