// A small stand-in for the Neshan map SDK (neshan-android-sdk:mobile-sdk, org.neshan.*), written
// from this app's calls.
package org.neshan.core;

/**
 * A geographic position, longitude first.
 */
public class LngLat {

    private final double longitude;
    private final double latitude;

    public LngLat(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }
}
