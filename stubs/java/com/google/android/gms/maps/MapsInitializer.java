// Plain stand-in for Google Maps (com.google.android.gms.maps), which no registry serves for the
// support library: only the members the app calls, keeping markers, map type and camera in memory.
package com.google.android.gms.maps;

import android.content.Context;

/**
 * Unlike Google Maps, initialize returns nothing here.
 */
public final class MapsInitializer {

    /** The stand-in map needs no services, so there is nothing to prepare. */
    public static void initialize(Context context) {
    }
}
