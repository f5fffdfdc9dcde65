/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), a map renderer and service that
 * no registry serves. Written from the callers in this project; only the members they use. It
 * fetches and draws no map tiles: it draws its overlays on a plain background and places its
 * child views at geographical points.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A map in spherical Mercator (256 pixel tiles, world width 256 * 2^zoom) around a centre point.
 * Dragging pans; a tap is handed to the overlays, top-most first, until one consumes it.
 */
public class MapView extends ViewGroup {

    /**
     * Where the centre reticle is drawn (the stand-in draws none).
     */
    public enum ReticleDrawMode {
        DRAW_RETICLE_OVER, DRAW_RETICLE_UNDER, DRAW_RETICLE_NEVER
    }

    /**
     * Places a child view at a geographical point, moved by (x, y) pixels and aligned to the point
     * by Gravity bits (BOTTOM | CENTER_HORIZONTAL puts the child's bottom centre on it).
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public GeoPoint point;
        public int x;
        public int y;
        public int alignment;

        public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
            super(width, height);
            this.point = point;
            this.x = x;
            this.y = y;
            this.alignment = alignment;
        }
    }

    private static final int MIN_ZOOM = 1;
    /**
     * This stub always reports 21 as the maximum zoom, whereas the add-on's getMaxZoomLevel gives
     * the maximum for the point at the map's current centre.
     */
    private static final int MAX_ZOOM = 21;
    private static final double MAX_LATITUDE = 85.05112878;
    private static final double EARTH_CIRCUMFERENCE = 40075016.686;
    private static final long REDRAW_DELAY = 100;

    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private final Projection projection = new MercatorProjection();
    private double centerLatitude = 0;
    private double centerLongitude = 0;
    private int zoomLevel = MIN_ZOOM;
    private boolean satellite = false;
    private ReticleDrawMode reticleDrawMode = ReticleDrawMode.DRAW_RETICLE_UNDER;

    private final int touchSlop;
    private float downX, downY, lastX, lastY;
    private boolean dragging = false;

    public MapView(Context context, AttributeSet attrs) {
        // This constructor checks neither the context nor an API key attribute, whereas the
        // add-on's MapView can only be created inside a MapActivity and needs an API key.
        super(context, attrs);
        setWillNotDraw(false);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public MapController getController() {
        return controller;
    }

    /**
     * The projection of this view; it always computes from the view's current centre, zoom and
     * size.
     */
    public Projection getProjection() {
        return projection;
    }

    /**
     * The overlays, in drawing order (the last is drawn on top and is tapped first).
     */
    public List<Overlay> getOverlays() {
        return overlays;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public int getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public boolean isSatellite() {
        return satellite;
    }

    public void setSatellite(boolean satellite) {
        this.satellite = satellite;
        invalidate();
    }

    public void setReticleDrawMode(ReticleDrawMode mode) {
        this.reticleDrawMode = mode;
    }

    void moveCenter(double latitude, double longitude) {
        centerLatitude = clampLatitude(latitude);
        centerLongitude = longitude;
        onMapMoved();
    }

    void scrollCenter(int dx, int dy) {
        double world = worldSize();
        double x = lonToX(centerLongitude, world) + dx;
        double y = latToY(centerLatitude, world) + dy;
        centerLatitude = yToLat(y, world);
        centerLongitude = xToLon(x, world);
        onMapMoved();
    }

    int changeZoom(int level) {
        zoomLevel = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
        onMapMoved();
        return zoomLevel;
    }

    private void onMapMoved() {
        requestLayout();
        invalidate();
    }

    private double worldSize() {
        return 256.0 * (1L << zoomLevel);
    }

    private static double clampLatitude(double latitude) {
        return Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
    }

    private static double lonToX(double longitude, double world) {
        return (longitude + 180.0) / 360.0 * world;
    }

    private static double latToY(double latitude, double world) {
        double sin = Math.sin(Math.toRadians(clampLatitude(latitude)));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
    }

    private static double xToLon(double x, double world) {
        return x / world * 360.0 - 180.0;
    }

    private static double yToLat(double y, double world) {
        double n = Math.PI - 2 * Math.PI * y / world;
        return clampLatitude(Math.toDegrees(Math.atan(Math.sinh(n))));
    }

    /**
     * Mercator arithmetic from the view's centre, zoom and size.
     */
    private final class MercatorProjection implements Projection {

        @Override
        public Point toPixels(GeoPoint in, Point out) {
            if (out == null) {
                out = new Point();
            }
            double world = worldSize();
            double x = lonToX(in.getLongitudeE6() / 1E6, world) - lonToX(centerLongitude, world) + getWidth() / 2.0;
            double y = latToY(in.getLatitudeE6() / 1E6, world) - latToY(centerLatitude, world) + getHeight() / 2.0;
            out.set((int) Math.round(x), (int) Math.round(y));
            return out;
        }

        @Override
        public GeoPoint fromPixels(int x, int y) {
            double world = worldSize();
            double worldX = lonToX(centerLongitude, world) + x - getWidth() / 2.0;
            double worldY = latToY(centerLatitude, world) + y - getHeight() / 2.0;
            return new GeoPoint((int) Math.round(yToLat(worldY, world) * 1E6),
                    (int) Math.round(xToLon(worldX, world) * 1E6));
        }

        @Override
        public float metersToEquatorPixels(float meters) {
            return (float) (meters * worldSize() / EARTH_CIRCUMFERENCE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Point anchor = new Point();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            int left = 0;
            int top = 0;
            ViewGroup.LayoutParams params = child.getLayoutParams();
            if (params instanceof LayoutParams) {
                LayoutParams mapParams = (LayoutParams) params;
                if (mapParams.point != null) {
                    projection.toPixels(mapParams.point, anchor);
                    left = anchor.x;
                    top = anchor.y;
                }
                left += mapParams.x;
                top += mapParams.y;
                switch (mapParams.alignment & Gravity.HORIZONTAL_GRAVITY_MASK) {
                case Gravity.CENTER_HORIZONTAL:
                    left -= width / 2;
                    break;
                case Gravity.RIGHT:
                    left -= width;
                    break;
                default:
                    break;
                }
                switch (mapParams.alignment & Gravity.VERTICAL_GRAVITY_MASK) {
                case Gravity.CENTER_VERTICAL:
                    top -= height / 2;
                    break;
                case Gravity.BOTTOM:
                    top -= height;
                    break;
                default:
                    break;
                }
            }
            child.layout(left, top, left + width, top + height);
        }
    }

    /**
     * A plain background (darker in satellite mode), then each overlay in order; an overlay that
     * asks to be drawn again gets the next frame soon.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(satellite ? Color.rgb(0x4A, 0x5D, 0x4A) : Color.rgb(0xF2, 0xEF, 0xE6));
        long when = System.currentTimeMillis();
        boolean again = false;
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            again |= overlay.draw(canvas, this, false, when);
        }
        if (again) {
            postInvalidateDelayed(REDRAW_DELAY);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            downX = lastX = x;
            downY = lastY = y;
            dragging = false;
            return true;
        case MotionEvent.ACTION_MOVE:
            if (!dragging && (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop)) {
                dragging = true;
            }
            if (dragging) {
                scrollCenter(Math.round(lastX - x), Math.round(lastY - y));
                lastX = x;
                lastY = y;
            }
            return true;
        case MotionEvent.ACTION_UP:
            if (!dragging) {
                dispatchTap(projection.fromPixels(Math.round(x), Math.round(y)));
            }
            dragging = false;
            return true;
        default:
            return true;
        }
    }

    private void dispatchTap(GeoPoint point) {
        List<Overlay> current = new ArrayList<Overlay>(overlays);
        for (int i = current.size() - 1; i >= 0; i--) {
            if (current.get(i).onTap(point, this)) {
                break;
            }
        }
        invalidate();
    }
}
