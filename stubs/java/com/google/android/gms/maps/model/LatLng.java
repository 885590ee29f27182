// Plain stand-in for Google Maps (com.google.android.gms.maps), which no registry serves for the
// support library: only the members the app calls, keeping markers, map type and camera in memory.
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        // Stored as given; Google Maps clamps latitude and wraps longitude.
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
