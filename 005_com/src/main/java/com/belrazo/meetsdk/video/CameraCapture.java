package com.belrazo.meetsdk.video;

import com.belrazo.meetsdk.ApiCallback;

/**
 * It provides the camera capture feature for the Video sharing
 */
public interface CameraCapture {
    /**
     * Source Type
     */
    enum E_AVVideoCaptureSource {
        /**
         * getValue returns the number passed here, 0 for back and 1 for front, not the ordinal.
         * The two match now only because of the declaration order.
         */
        kAVVideoCaptureSourceBack(0),// Select the back camera;
        kAVVideoCaptureSourceFront(1);// Select the front camera;

        ///< Source Type
        private int mValue;

        E_AVVideoCaptureSource(int value) {
            mValue = value;
        }

        /**
         * Reordering the constants changes ordinal() but never this value.
         */
        public int getValue() {
            return mValue;
        }
    }

    /**
     * Start the video sharing.
     *
     * @param captureSource The source which should be capture
     * @param callback      the callback
     */
    void turnOnVideo(E_AVVideoCaptureSource captureSource, ApiCallback<Void> callback);

    /**
     * Stop the video sharing.
     *
     * @param callback the callback
     */
    void turnOffVideo(ApiCallback<Void> callback);

    /**
     * Get the local video track.
     *
     * @return the VideoTrack object
     */
    VideoTrack getLocalVideoTrack();

    /**
     * Get the capturing source
     *
     * @return E_AVVideoCaptureSource object
     */
    E_AVVideoCaptureSource getCaptureSource();
}
