/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), a map renderer and service that
 * no registry serves. Written from the callers in this project; only the members they use.
 */
package com.google.android.maps;

import android.graphics.Point;

/**
 * Converts between geographical points and screen pixels of a map view, as the view stands now.
 */
public interface Projection {

    /**
     * Screen pixel of a point; fills and returns out, or a new Point when out is null.
     */
    Point toPixels(GeoPoint in, Point out);

    /**
     * Geographical point under a screen pixel.
     */
    GeoPoint fromPixels(int x, int y);

    /**
     * Number of pixels that a distance in metres spans at the equator at the current zoom.
     */
    float metersToEquatorPixels(float meters);
}
