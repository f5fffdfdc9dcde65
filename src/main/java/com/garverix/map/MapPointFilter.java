/*
 * Checks GeoPoints against the map view by turning them into screen pixels through the projection
 * taken from the MapView at construction. It answers three questions: whether a point lies inside
 * the view, whether it lies near the centre, and whether it is far enough from the last accepted
 * point. The view size is cached, and resetViewSize zeroes it so the next check reads it again.
 * lastPoint is shared by isFarEnoughFromLast and clearLastPoint. tmpStartPixel is reused as
 * scratch by every check.
 */
package com.garverix.map;

import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;

/**
 * MapPointFilter
 */
public final class MapPointFilter {
    private GeoPoint lastPoint = null;
    private Point tmpStartPixel = new Point();
    private Point tmpEndPixel = new Point();
    /**
     * A point counts as close only when both its x and its y difference are at most this many
     * pixels.
     */
    private final int MIN_PIXEL_DISTANCE = 5;
    private Projection projection = null;
    private MapView mapView = null;
    private int viewWidth, viewHeight;
    
    public MapPointFilter(MapView mapView) {
        this.mapView = mapView;
        this.projection = mapView.getProjection();
        this.viewWidth = mapView.getWidth();
        this.viewHeight = mapView.getHeight();
    }
    
    public final void resetViewSize() {
        // Zero marks the size as unknown, so the next isOnScreen or isNearCenter call reloads it
        // from the MapView.
        viewWidth = viewHeight = 0;
    }

    // 判断是否在屏幕上
    public final boolean isOnScreen(GeoPoint currentPoint) {
        // The size is read lazily because the MapView can still report 0 at construction, before
        // layout.
        if (viewWidth == 0 || viewHeight == 0) {
            viewWidth = mapView.getWidth();
            viewHeight = mapView.getHeight();
        }

        projection.toPixels(currentPoint, tmpStartPixel);

        // The bounds are inclusive, so a point at exactly x == width or y == height counts as on
        // screen.
        return tmpStartPixel.x >= 0 
                && tmpStartPixel.x <= viewWidth
                && tmpStartPixel.y >= 0 
                && tmpStartPixel.y <= viewHeight;
    }

    /**
     * True when the point lies in the middle half of the view, that is less than a quarter of the
     * view's width and height from its centre.
     */
    public final boolean isNearCenter(GeoPoint currentPoint) {
        if (viewWidth == 0 || viewHeight == 0) {
            viewWidth = mapView.getWidth();
            viewHeight = mapView.getHeight();
        }

        projection.toPixels(currentPoint, tmpStartPixel);

        // With a width of 480, the centre is 240 and a quarter is 120, so x from 120 to 360
        // passes; y is checked the same way against the height.
        return Math.abs(tmpStartPixel.x - viewWidth / 2) <= viewWidth / 4
                && Math.abs(tmpStartPixel.y - viewHeight / 2) <= viewHeight / 4;
    }

    public final void clearLastPoint() {
        lastPoint = null;
    }
    
    /**
     * A point is stored as lastPoint only when it is accepted, so after clearLastPoint the next
     * call always returns true. With lastPoint at pixel (100,100), a point at (104,103) returns
     * false and keeps the old point, while (106,100) returns true and becomes lastPoint.
     */
    public final boolean isFarEnoughFromLast(GeoPoint currentPoint) {
        if (lastPoint != null) {
            projection.toPixels(currentPoint, tmpStartPixel);
            projection.toPixels(lastPoint, tmpEndPixel);

            // too close: the last point is kept
            if (Math.abs(tmpEndPixel.x - tmpStartPixel.x) <= MIN_PIXEL_DISTANCE
                    && Math.abs(tmpEndPixel.y - tmpStartPixel.y) <= MIN_PIXEL_DISTANCE) {
                return false;
            }
        }
        lastPoint = currentPoint;
        return true;
    }
}
