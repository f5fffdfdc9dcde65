package com.garverix.map;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * MarkerOverlay is an itemized overlay which shows marker items.
 */
public final class MarkerOverlay extends ItemizedOverlay {
    private ArrayList              items           = new ArrayList();
    private OnIndexSelectedListener listener        = null;
    private boolean                focusEnabled    = false;
    private Drawable               marker          = null;

    /**
     * Instantiates a new MarkerOverlay.
     */
    public MarkerOverlay() {
        // A null default marker means items need their own drawable from getMarker.
        super(null);
    }

    /**
     * Instantiates a new MarkerOverlay.
     * 
     * @param marker the marker drawable
     */
    public MarkerOverlay(Drawable marker) {
        super(ItemizedOverlay.boundCenterBottom(marker));

        this.marker = marker;
        items.clear();
        // populate must follow every change to items so the base class reads the current count and
        // items.
        populate();
    }

    /**
     * Removes the item.
     * 
     * @param index the index
     */
    public final void removeItem(int index) {
        items.remove(index);
        // Resets focus so no index points past the end of the shorter list.
        super.setLastFocusedIndex(-1);
        populate();
    }

    /**
     * Adds the item.
     * 
     * @param item the item
     */
    public final void addItem(OverlayItem item) {
        items.add(item);
        populate();
    }

    public final void setListener(OnIndexSelectedListener listener) {
        this.listener = listener;
    }

    public final void setFocusEnabled(boolean focusEnabled) {
        this.focusEnabled = focusEnabled;
    }

    public final boolean isFocusEnabled() {
        return focusEnabled;
    } 

    public final void clearItems() {
        items.clear();
        // Resets focus so no index points into the emptied list.
        super.setLastFocusedIndex(-1);
        populate();
    }
    
    public final Drawable getMarker() {
        return marker;
    }
    
    @Override
    protected final OverlayItem createItem(int i) {
        return (OverlayItem) items.get(i);
    }

    @Override
    public final void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // This is where we draw the whole overlay. It will call our
        // createItem() method, draw the marker for every item. This is where
        // the shadow gets drawn too if the parameter is true.
        super.draw(canvas, mapView, shadow);
    }

    @Override
    protected final boolean onTap(int index) {
        // setListener must be called first; a tap with no listener throws.
        listener.onIndexSelected(index);
        return true;
    }
    
    @Override
    public final void setDrawFocusedItem(boolean wantDrawFocus) {
        super.setDrawFocusedItem(wantDrawFocus);
    }
    
    @Override
    public final void setLastFocusedIndex(int lastFocusIndex) {
        super.setLastFocusedIndex(lastFocusIndex);
    }

    /**
     * Size.
     * @return the number of items hold by this overlay
     */
    public final int size() {
        return items != null ? items.size() : 0;
    }

}
