/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), a map renderer and service that
 * no registry serves. Written from the callers in this project; only the members they use.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

/**
 * One item of an ItemizedOverlay: a point with a title, a snippet and an optional own marker.
 */
public class OverlayItem {
    /** State bit of an item being pressed. */
    public static final int ITEM_STATE_PRESSED_MASK = 1;
    /** State bit of an item being selected. */
    public static final int ITEM_STATE_SELECTED_MASK = 2;
    /** State bit of an item having focus. */
    public static final int ITEM_STATE_FOCUSED_MASK = 4;

    private final GeoPoint point;
    private final String title;
    private final String snippet;
    private Drawable marker = null;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        this.point = point;
        this.title = title;
        this.snippet = snippet;
    }

    public GeoPoint getPoint() {
        return point;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    /**
     * The item's own marker, or null to use the overlay's default marker.
     */
    public Drawable getMarker(int stateBitset) {
        return marker;
    }

    public void setMarker(Drawable marker) {
        this.marker = marker;
    }

    /**
     * Puts a drawable into the pressed / selected / focused state given by the item state bits.
     */
    public static void setState(Drawable drawable, int stateBitset) {
        int[] states = new int[3];
        int count = 0;
        if ((stateBitset & ITEM_STATE_PRESSED_MASK) != 0) {
            states[count++] = android.R.attr.state_pressed;
        }
        if ((stateBitset & ITEM_STATE_SELECTED_MASK) != 0) {
            states[count++] = android.R.attr.state_selected;
        }
        if ((stateBitset & ITEM_STATE_FOCUSED_MASK) != 0) {
            states[count++] = android.R.attr.state_focused;
        }
        int[] result = new int[count];
        System.arraycopy(states, 0, result, 0, count);
        drawable.setState(result);
    }
}
