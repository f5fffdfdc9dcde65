/*
 * Itemized map overlay over an in-memory list of WayMarkItem objects, all drawn with one marker.
 * After each change to the list it calls populate, so that ItemizedOverlay reads size and
 * createItem again. It also holds the shifted flag the items share and records the tapped index.
 */
package com.garverix.map;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public final class WayMarkOverlay extends ItemizedOverlay {
	private ArrayList items = new ArrayList();
	private Drawable defaultMarker = null;
	private boolean shifted = false;
	/**
	 * -1 until an item is tapped or an index is set.
	 */
	private int selectedIndex = -1;

	public WayMarkOverlay(Drawable marker) {
		// boundCenterBottom sets the drawable's bounds so that its bottom centre sits on each
		// item's point.
		super(ItemizedOverlay.boundCenterBottom(marker));
		defaultMarker = marker;
		items.clear();
		populate();
	}

	public WayMarkOverlay() {
		// With no marker, every WayMarkItem.getMarker returns null, and populate is not called
		// here.
		super(null);
	}

	public final void clearItems() {
		items.clear();
		// The focus index is cleared so that it can't refer to an item that is gone.
		super.setLastFocusedIndex(-1);
		populate();
	}

	public final void removeItem(int i) {
		// The index is into items, which is also createItem's index. The focus index is cleared
		// as in clearItems, so it cannot point past the end of the shorter list.
		items.remove(i);
		super.setLastFocusedIndex(-1);
		populate();
	}

	public final void addItem(WayMarkItem item) {
		// Appended, so an item's index is its order among the items still present.
		items.add(item);
		populate();
	}

	public final void setShifted(boolean shifted) {
		this.shifted = shifted;
	}

	public final Drawable getDefaultMarker() {
		return defaultMarker;
	}

	public final void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	public final boolean isShifted() {
		return shifted;
	}

	public final int getSelectedIndex() {
		return selectedIndex;
	}

	@Override
	protected final OverlayItem createItem(int i) {
		return (WayMarkItem) items.get(i);
	}

	@Override
	public final void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);
	}

	@Override
	protected final boolean onTap(int index) {
		// Only stores the index; returning true marks the tap as handled.
		selectedIndex = index;
		return true;
	}

	@Override
	public final void setDrawFocusedItem(boolean drawFocusedItem) {
		super.setDrawFocusedItem(drawFocusedItem);
	}

	@Override
	public final void setLastFocusedIndex(int lastFocusedIndex) {
		super.setLastFocusedIndex(lastFocusedIndex);
	}

	@Override
	public final int size() {
		return (items != null) ? items.size() : 0;
	}
}
