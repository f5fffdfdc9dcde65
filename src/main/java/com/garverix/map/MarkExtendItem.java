/*
 * Map item carrying a MarkExtend record. While the item holds its owner's focus, its drawable gets
 * the selected state and a shifted outline; otherwise it is restored. Whether the drawable is
 * shifted is read from its current bounds against the size recorded at the first setMarker.
 */
package com.garverix.map;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.garverix.data.MarkExtend;

public final class MarkExtendItem extends OverlayItem {

	private MarkExtend markExtend = null;
	private SelectableMarkerOverlay owner = null;
	/**
	 * Recomputed from the bounds on every getMarker call, so the drawable's size, not the old
	 * value, decides whether a shift is in place.
	 */
	private boolean shifted = false;

	private Drawable marker = null;
	/**
	 * Size at the first setMarker; bounds both wider and taller than this mean the drawable is
	 * shifted.
	 */
	private int markerWidth = 0;
	private int markerHeight = 0;

	public MarkExtendItem(GeoPoint point, String title, String snippet, SelectableMarkerOverlay owner) {
		super(point, title, snippet);
		this.owner = owner;
	}

	/**
	 * Moves left, top and right away from zero when isShifted and back toward zero otherwise,
	 * while bottom stays. Example: (-10,-20,10,0) becomes (-15,-30,15,0), which is 30x30 instead
	 * of 20x20; unshifting restores it.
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

	public final MarkExtend getMarkExtend() {
		return markExtend;
	}

	public final void setMarkExtend(MarkExtend markExtend) {
		this.markExtend = markExtend;
	}

	/**
	 * 根据焦点状态切换Marker的选中状态，并相应移动其绘制边界。
	 */
	@Override
	public final Drawable getMarker(int stateBitset) {
		OverlayItem focused = owner.getFocus();

		if (marker == null) {
			// Null until setMarker has given this item a drawable.
			return null;
		}

		Rect bounds = marker.getBounds();
		// 判断该Marker原来的尺寸是否被更改过，以决定是否移动marker的绘制位置。
		shifted = (bounds.width() > markerWidth && bounds.height() > markerHeight);

		if (focused == null) {
			if (shifted) {
				shifted = false;
				shiftBounds(bounds, false);
			}
			setState(marker, 0);
		} else if (focused.equals(this)) {
			if (shifted == false) {
				shifted = true;
				shiftBounds(bounds, true);
			}
			setState(marker, ITEM_STATE_SELECTED_MASK);
		} else {
			if (shifted) {
				// Still shifted from an earlier focus; the owner is notified before the shift is
				// undone.
				owner.clearSelectionPending();
				shifted = false;
				shiftBounds(bounds, false);
			}
			setState(marker, 0);
		}

		return marker;
	}

	@Override
	public final void setMarker(Drawable marker) {
		this.marker = marker;

		// 记录各个mark的原始尺寸。
		if (markerWidth == 0 && markerHeight == 0) {
			Rect bounds = marker.getBounds();
			markerWidth = bounds.width();
			markerHeight = bounds.height();
		}

		super.setMarker(marker);
	}

}
