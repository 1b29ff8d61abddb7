package com.belrazo.mxvideo.capture;

/**
 * One capture size of the camera and the frame rate it is captured at, as
 * MXVideoRawCapDevice.getCameraCapability reports it.
 */
public class MXCameraCapability {
    public int width;
    public int height;
    public int fps;
}
