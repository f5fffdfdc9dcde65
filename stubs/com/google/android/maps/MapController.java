/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), a map renderer and service that
 * no registry serves. Written from the callers in this project; only the members they use.
 */
package com.google.android.maps;

/**
 * Moves and zooms the map of one MapView. Moves take effect at once (no animation).
 */
public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    /**
     * Moves the map centre to a point.
     */
    public void animateTo(GeoPoint point) {
        mapView.moveCenter(point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6);
    }

    /**
     * Puts the map centre on a point.
     */
    public void setCenter(GeoPoint point) {
        mapView.moveCenter(point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6);
    }

    /**
     * Pans the map by a number of pixels; positive x shows more to the east, positive y more to the
     * south.
     */
    public void scrollBy(int x, int y) {
        mapView.scrollCenter(x, y);
    }

    /**
     * Sets the zoom level (clamped to the supported range) and returns the new level.
     */
    public int setZoom(int zoomLevel) {
        return mapView.changeZoom(zoomLevel);
    }

    /**
     * One level closer; false when already at the closest.
     */
    public boolean zoomIn() {
        int before = mapView.getZoomLevel();
        return mapView.changeZoom(before + 1) != before;
    }

    /**
     * One level further; false when already at the furthest.
     */
    public boolean zoomOut() {
        int before = mapView.getZoomLevel();
        return mapView.changeZoom(before - 1) != before;
    }
}
