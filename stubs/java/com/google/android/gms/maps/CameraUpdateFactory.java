// Plain stand-in for Google Maps (com.google.android.gms.maps), which no registry serves for the
// support library: only the members the app calls, keeping markers, map type and camera in memory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

    /**
     * Unlike Google Maps, this needs no initialised map first.
     */
    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(latLng, null);
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(null, zoom);
    }
}
