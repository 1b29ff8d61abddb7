package com.belrazo.binder.sdk;

/**
 * Told the public link of a meet's recording.
 */
public interface OnRequestMeetRecordingUrlCallback {
    void onRequestUrlSuccess(String url);
}
