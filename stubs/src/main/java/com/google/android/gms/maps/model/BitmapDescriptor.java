// Stand-in for Google Play services Maps, which no registry serves here: a plain map that keeps
// what the code puts on it and draws nothing.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
