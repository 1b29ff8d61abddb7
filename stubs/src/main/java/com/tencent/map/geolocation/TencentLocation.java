// Stand-in for the Tencent location SDK, which no registry serves: no location source is
// reachable here, so no fix is ever reported.
package com.tencent.map.geolocation;

public interface TencentLocation {
    double getLatitude();

    double getLongitude();

    String getAddress();
}
