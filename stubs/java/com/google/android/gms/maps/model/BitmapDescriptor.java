// Plain stand-in for Google Maps (com.google.android.gms.maps), which no registry serves for the
// support library: only the members the app calls, keeping markers, map type and camera in memory.
package com.google.android.gms.maps.model;

/** A marker icon, kept as the drawable resource it comes from. */
public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * Google Maps' BitmapDescriptor exposes no resource id.
     */
    public int getResourceId() {
        return resourceId;
    }
}
