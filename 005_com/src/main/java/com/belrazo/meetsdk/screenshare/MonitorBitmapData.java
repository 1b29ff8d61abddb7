package com.belrazo.meetsdk.screenshare;

import android.graphics.Bitmap;

/**
 * Monitor's screen data
 */
public class MonitorBitmapData {

    /**
     * The captured bitmap
     */
    public Bitmap bmp;

    /**
     * The monitor
     */
    public MxScreenShareProvider.Monitor mon;
}
