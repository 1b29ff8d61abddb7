package com.belrazo.binder.sdk;

/**
 * Told when ending a meet succeeded or failed.
 */
public interface OnEndMeetListener {
    void onMeetEnded(String meetId);

    void onMeetEndFailed(int errorCode, String errorMessage);
}
