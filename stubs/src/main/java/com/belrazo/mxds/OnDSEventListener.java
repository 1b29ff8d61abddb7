// Stand-in for the native desktop-share engine (the mxds library), which no registry serves: the
// events MXDSProvider reports about its screen-share conference.
package com.belrazo.mxds;

public interface OnDSEventListener {
    void OnDSStarting();

    void OnDSStarted();

    void OnDSStopped();

    void OnDSAttendeeSize(int width, int height);

    void OnDSError(int errorCode, int type);
}
