/*
 * An ItemizedOverlay over a list of MarkExtendItem objects. A tap stores the tapped index in
 * selectedIndex instead of notifying anyone, so callers read it back with getSelectedIndex. Every
 * add, remove or clear is followed by populate so the base class re-reads the size and asks
 * createItem for each item. Remove and clear also reset the base class's focus index to -1.
 */
package com.garverix.map;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * SelectableMarkerOverlay - ItemizedOverlay which remembers the index of the
 * tapped item
 */
public final class SelectableMarkerOverlay extends ItemizedOverlay {
    private ArrayList items   = new ArrayList();
    /**
     * -1 means no selection; onTap and setSelectedIndex overwrite it, and removing items does not
     * change it.
     */
    private int       selectedIndex = -1;
    private Drawable  marker  = null;
    private boolean selectionPending = false;
    
    public SelectableMarkerOverlay() {
        super(null);
    }

    public SelectableMarkerOverlay(Drawable marker) {
        // boundCenterBottom sets the drawable's bounds so its bottom centre sits on the item's
        // point.
        super(ItemizedOverlay.boundCenterBottom(marker));

        this.marker = marker;
        items.clear();
        populate();
    }

    /**
     * Lets callers anchor other drawables the same way as the default marker.
     */
    public static Drawable withBottomBounds(Drawable drawable){
        return ItemizedOverlay.boundCenterBottom(drawable);
    }
    
    public final int getSelectedIndex() {
        return selectedIndex;
    }
    
    public final void removeItem(int index) {
        // Like every list change, this is followed by populate so the base class stays in sync;
        // the base class keeps its focus index otherwise, which may then lie past the list's end.
        items.remove(index);
        super.setLastFocusedIndex(-1);
        populate();
    }

    /**
     * Without populate the base class would keep the old item count and never draw the new item.
     */
    public final void addItem(MarkExtendItem item) {
        items.add(item);
        populate();
    }

    public final void clearItems() {
        items.clear();
        // The focus index is reset first so no index is left pointing into the emptied list.
        super.setLastFocusedIndex(-1);
        populate();
    }

    public final void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }
    
    public final void clearSelectionPending() {
        selectionPending = false;
    }

    @Override
    protected final OverlayItem createItem(int i) {
        // The cast holds because addItem is the only way items enter the list.
        return (MarkExtendItem) items.get(i);
    }

    @Override
    public final void draw(Canvas canvas, MapView mapView, boolean shadow) {
        super.draw(canvas, mapView, shadow);
    }

    @Override
    protected final boolean onTap(int index) {
        // Returning true consumes the tap, so overlays below this one do not receive it.
        this.selectedIndex = index;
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

    public final int size() {
        // The list is created with the field, so in practice this returns its size.
        return items != null ? items.size() : 0;
    }

}
