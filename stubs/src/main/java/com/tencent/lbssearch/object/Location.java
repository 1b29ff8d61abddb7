// Stand-in for the Tencent web-service search SDK, which no registry serves: its server is not
// reachable here, so each request ends in onFailure.
package com.tencent.lbssearch.object;

public class Location {
    public float lat;
    public float lng;

    public Location lat(float lat) {
        this.lat = lat;
        return this;
    }

    public Location lng(float lng) {
        this.lng = lng;
        return this;
    }
}
