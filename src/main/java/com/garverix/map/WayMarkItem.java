/*
 * Map item for a WayMark whose look follows its overlay's focus: the focused item gets the
 * selected state and a shifted outline. All items draw the overlay's one default drawable and
 * share its one shifted flag, so the shift is tracked once per overlay rather than per item.
 */
package com.garverix.map;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.garverix.data.WayMark;

public final class WayMarkItem extends OverlayItem {

	private WayMark wayMark = null;
	private WayMarkOverlay overlay = null;

	public WayMarkItem(GeoPoint point, String title, String snippet, WayMarkOverlay owner) {
		super(point, title, snippet);
		overlay = owner;
	}

	/**
	 * Moves left, top and right 5, 10 and 5 pixels away from zero when isShifted, and back toward
	 * zero otherwise; bottom is kept.
	 */
	private static void shiftBounds(Rect r, boolean isShifted) {
		int x = 5;
		int y = 10;
		if (isShifted) {
			r.left = (r.left > 0) ? r.left + x : r.left - x;
			r.top = (r.top > 0) ? r.top + y : r.top - y;
			r.right = (r.right > 0) ? r.right + x : r.right - x;
		} else {
			r.left = (r.left > 0) ? r.left - x : r.left + x;
			r.top = (r.top > 0) ? r.top - y : r.top + y;
			r.right = (r.right > 0) ? r.right - x : r.right + x;
		}
	}

	public final WayMark getWayMark() {
		return wayMark;
	}

	public final void setWayMark(WayMark wayMark) {
		this.wayMark = wayMark;
	}

	@Override
	public final Drawable getMarker(int stateBitset) {
		Drawable marker = overlay.getDefaultMarker();
		OverlayItem focused = overlay.getFocus();

		// Null when the overlay was built without a marker.
		if (marker == null) {
			return null;
		}
		Rect bounds = marker.getBounds();
		if (focused == null) {
			if (overlay.isShifted()) {
				// The flag is set before shiftBounds reads it, so false moves the edges back and
				// true moves them out.
				overlay.setShifted(false);
				shiftBounds(bounds, overlay.isShifted());
			}
			setState(marker, 0);
		} else if (focused.equals(this)) {
			if (overlay.isShifted() == false) {
				overlay.setShifted(true);
				shiftBounds(bounds, overlay.isShifted());
			}
			setState(marker, ITEM_STATE_SELECTED_MASK);
		} else {
			// Another item has focus; a shift left on the shared drawable is undone here.
			if (overlay.isShifted()) {
				overlay.setShifted(false);
				shiftBounds(bounds, overlay.isShifted());
			}
			setState(marker, 0);
		}
		return marker;
	}

	@Override
	public final void setMarker(Drawable marker) {
		super.setMarker(marker);
	}

}
