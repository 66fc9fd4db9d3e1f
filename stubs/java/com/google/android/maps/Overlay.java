/*
 * Stand-in for the map library's overlay (not served): something drawn over the map that may
 * answer a tap.
 */
package com.google.android.maps;

public abstract class Overlay {
    public boolean onTap(GeoPoint point, MapView mapView) {
        return false;
    }
}
