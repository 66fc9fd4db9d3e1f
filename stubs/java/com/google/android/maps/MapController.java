/*
 * Stand-in for the map library's controller (not served): moves the centre and zoom of its map.
 */
package com.google.android.maps;

public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void setCenter(GeoPoint point) {
        mapView.center = point;
        mapView.invalidate();
    }

    public int setZoom(int zoomLevel) {
        // Clamped to 1 to 21 here, whereas the real maximum zoom level depends on the map.
        mapView.zoomLevel = Math.max(1, Math.min(21, zoomLevel));
        mapView.invalidate();
        return mapView.zoomLevel;
    }
}
