/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), a map renderer and service that
 * no registry serves. Written from the callers in this project; only the members they use.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * An overlay of items that the subclass supplies through size() and createItem(int). It keeps the
 * items read by populate(), draws each item's marker at its point, hit-tests taps against the
 * markers and keeps one focused item.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    /**
     * Told when the focused item of an overlay changes (also to none).
     */
    public interface OnFocusChangeListener {
        void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus);
    }

    private final Drawable defaultMarker;
    private final ArrayList<Item> items = new ArrayList<Item>();
    private Item focus = null;
    private int lastFocusedIndex = -1;
    private boolean drawFocusedItem = true;
    private OnFocusChangeListener focusListener = null;
    private final Point itemPoint = new Point();

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    /**
     * Sets the drawable's bounds from its intrinsic size so that its bottom centre lies on the
     * item's point.
     */
    protected static Drawable boundCenterBottom(Drawable drawable) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        drawable.setBounds(-width / 2, -height, width - width / 2, 0);
        return drawable;
    }

    /**
     * Reads the subclass's items again: size() of them through createItem(int).
     */
    protected final void populate() {
        items.clear();
        int count = size();
        for (int i = 0; i < count; i++) {
            items.add(createItem(i));
        }
        if (focus != null && !items.contains(focus)) {
            focus = null;
        }
        lastFocusedIndex = focus == null ? -1 : items.indexOf(focus);
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    public final Item getItem(int position) {
        return items.get(position);
    }

    public Item getFocus() {
        return focus;
    }

    /**
     * Focuses an item (null for none) and tells the focus listener. Focusing the item that already
     * has focus at the last focused index is no change.
     */
    public void setFocus(Item item) {
        int index = item == null ? -1 : items.indexOf(item);
        if (item == focus && index == lastFocusedIndex) {
            return;
        }
        focus = item;
        lastFocusedIndex = index;
        if (focusListener != null) {
            focusListener.onFocusChanged(this, item);
        }
    }

    protected void setLastFocusedIndex(int lastFocusedIndex) {
        this.lastFocusedIndex = lastFocusedIndex;
    }

    /**
     * Whether the focused item is drawn by this overlay (the default) or left to the caller.
     */
    public void setDrawFocusedItem(boolean drawFocusedItem) {
        this.drawFocusedItem = drawFocusedItem;
    }

    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        this.focusListener = listener;
    }

    /**
     * Draws every item's marker at the item's pixel, in item order; the shadow pass draws nothing.
     */
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // This stub draws nothing in the shadow pass, unlike the Maps add-on, which draws each
        // marker's shadow there.
        if (shadow) {
            return;
        }
        Projection projection = mapView.getProjection();
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            if (item == focus && !drawFocusedItem) {
                continue;
            }
            Drawable marker = markerOf(item);
            if (marker == null) {
                continue;
            }
            projection.toPixels(item.getPoint(), itemPoint);
            canvas.save();
            canvas.translate(itemPoint.x, itemPoint.y);
            marker.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Handles a tap on the item at index; returns true when consumed. False by default.
     */
    protected boolean onTap(int index) {
        return false;
    }

    /**
     * Finds the top-most item whose marker covers the tapped pixel; a hit calls onTap(index) and
     * then focuses the item, a miss clears the focus.
     */
    @Override
    public boolean onTap(GeoPoint point, MapView mapView) {
        Projection projection = mapView.getProjection();
        Point tap = projection.toPixels(point, null);
        for (int i = items.size() - 1; i >= 0; i--) {
            Item item = items.get(i);
            Drawable marker = markerOf(item);
            if (marker == null) {
                continue;
            }
            projection.toPixels(item.getPoint(), itemPoint);
            Rect bounds = marker.getBounds();
            if (bounds.contains(tap.x - itemPoint.x, tap.y - itemPoint.y)) {
                boolean handled = onTap(i);
                setFocus(item);
                return handled;
            }
        }
        setFocus(null);
        return false;
    }

    private Drawable markerOf(Item item) {
        int state = item == focus ? OverlayItem.ITEM_STATE_FOCUSED_MASK : 0;
        Drawable marker = item.getMarker(state);
        return marker != null ? marker : defaultMarker;
    }
}
