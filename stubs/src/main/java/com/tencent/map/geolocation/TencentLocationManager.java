// Stand-in for the Tencent location SDK, which no registry serves: no location source is
// reachable here, so no fix is ever reported.
package com.tencent.map.geolocation;

import android.content.Context;

public final class TencentLocationManager {
    /** The SDK's result code for a request that could not start: no location source. */
    private static final int ERROR_NO_SOURCE = 2;

    private static TencentLocationManager instance;

    private TencentLocationManager() {
    }

    public static synchronized TencentLocationManager getInstance(Context context) {
        if (instance == null) {
            instance = new TencentLocationManager();
        }
        return instance;
    }

    public void setCoordinateType(int coordinateType) {
    }

    public int requestLocationUpdates(TencentLocationRequest request, TencentLocationListener listener) {
        return ERROR_NO_SOURCE;
    }

    public void removeUpdates(TencentLocationListener listener) {
    }
}
