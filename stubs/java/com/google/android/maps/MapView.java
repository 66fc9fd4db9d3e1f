/*
 * Stand-in for the map library's renderer (not served): draws no map tiles, only keeps the centre,
 * the zoom level and the overlays so that what the app puts on the map can be read back.
 */
package com.google.android.maps;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
    GeoPoint center = new GeoPoint(0, 0);
    int zoomLevel = 1;
    private final MapController controller = new MapController(this);
    private final List<Overlay> overlays = new ArrayList<Overlay>();

    /**
     * The API key is ignored here, whereas the real MapView needs a valid key before it loads
     * tiles.
     */
    public MapView(Context context, String apiKey) {
        super(context);
    }

    public void setBuiltInZoomControls(boolean on) {
        // No zoom controls are drawn.
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }
}
