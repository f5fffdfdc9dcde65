/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), a map renderer and service that
 * no registry serves. Written from the callers in this project; only the members they use.
 */
package com.google.android.maps;

import android.graphics.Canvas;

/**
 * Something drawn over the map, which may also take taps.
 */
public abstract class Overlay {

    /**
     * Draws the overlay; returns true to be drawn again soon. By default draws with the 3-argument
     * form and asks for no redraw.
     */
    public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
        draw(canvas, mapView, shadow);
        return false;
    }

    /**
     * Draws the overlay. Does nothing by default.
     */
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /**
     * Handles a tap at a point; returns true when the tap is consumed. False by default.
     */
    public boolean onTap(GeoPoint point, MapView mapView) {
        return false;
    }
}
