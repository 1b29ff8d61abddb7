package com.belrazo.binder.sdk;

import android.graphics.Bitmap;

/**
 * SDK host can supply a watermark Bitmap.
 * Implement this interface and set to {@link MXUICustomizer#setFetchWatermarkBitmapCallback(FetchWatermarkBitmapCallback)}
 * to customize.
 */
public interface FetchWatermarkBitmapCallback {
    /**
     * Called on the callback stored in MXUICustomizer. The host decides which Bitmap to return.
     */
    Bitmap fetchWatermark();
}
