package com.belrazo.binder.sdk;

import android.os.Bundle;

/**
 * A callback when a meet is started
 */

public interface OnStartMeetListener {
    /**
     * This callback will be invoked when a meet starts
     */
    void onStartMeetDone(String binderId, String topic, Bundle extras);
}
