// Plain stand-in for Google Maps (com.google.android.gms.maps), which no registry serves for the
// support library: only the members the app calls, keeping markers, map type and camera in memory.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resourceId) {
        // Loads no bitmap, unlike Google Maps; keeps only the id.
        return new BitmapDescriptor(resourceId);
    }
}
