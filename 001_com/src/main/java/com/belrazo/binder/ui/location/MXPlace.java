package com.belrazo.binder.ui.location;

import java.io.Serializable;

/**
 * A place picked or found on the map: its title, address and coordinates, the distance from the
 * device (places sort nearest first) and the path of its map snapshot. Handed on in intents as
 * the "place" extra.
 */
public class MXPlace implements Serializable, Comparable<MXPlace> {

    private String title;
    private String address;
    private double latitude;
    private double longitude;
    private double distance;
    private String originalPath;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public void setOriginalPath(String originalPath) {
        this.originalPath = originalPath;
    }

    @Override
    public int compareTo(MXPlace other) {
        return Double.compare(distance, other.distance);
    }
}
