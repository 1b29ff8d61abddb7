// Stand-in for the Tencent map SDK, which no registry serves: a plain map that keeps what the
// code puts on it and draws nothing.
package com.tencent.mapsdk.raster.model;

public final class LatLng {
    private final double latitude;
    private final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
