/*
 * Keeps the three map overlays (photo, way and point) and their popups consistent when focus moves
 * between items. Each branch first hides its own popup if it is showing and clears the map state's
 * selection flag. If an item gained focus, the branch also hides the location popup, clears focus
 * on the other overlays, shows this overlay's popup and selects the matching mark by id.
 */
package com.garverix;

import android.view.View;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;
import com.garverix.data.PhotoMark;
import com.garverix.map.MarkExtendItem;
import com.garverix.map.WayMarkItem;

final class MapFocusChangeListener implements ItemizedOverlay.OnFocusChangeListener {

	private TrackMapActivity activity;

	MapFocusChangeListener( TrackMapActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onFocusChanged( ItemizedOverlay itemizedOverlay, OverlayItem item) {
		// Overlays are matched by identity against the activity's fields; an overlay that matches
		// none of the three is ignored.
		if ( itemizedOverlay == activity.photoOverlay) {
			//隐藏 trackPopupView
			if ( activity.trackPopupView != null && activity.trackPopupView.isShown()) {
				activity.trackPopupView.setVisibility( View.GONE);
				activity.mapView.invalidate();
				activity.mapState.setSelectionActive( false);
			}
			// A null item means focus left this overlay, so only the hiding step above runs.
			if ( item != null) {
				if ( activity.locationPopupView != null && activity.locationPopupView.isShown()) {
					activity.locationPopupView.setVisibility( View.GONE);
				}
				// The argument names the overlay that keeps focus: 0 photo, 1 way, 2 point,
				// matching the branch.
				activity.clearFocusExcept( 0);
				item.getMarker( OverlayItem.ITEM_STATE_PRESSED_MASK);
				activity.centerOnPoint( item.getPoint());
				
				// The mark is read from photoMarks at the map state's photo index, not from the
				// focused item, so it reflects whatever index the map state currently holds.
				PhotoMark mark = (PhotoMark) activity.photoMarks.get(activity.mapState.getPhotoIndex());
				TrackMapActivity.selectMarkIndexById( activity, mark.getId());
				TrackMapActivity.showPhotoPopup( activity, item.getPoint());
			}
		}
		else if ( itemizedOverlay == activity.wayOverlay) {
			if ( activity.wayPopupView != null && activity.wayPopupView.isShown()) {
				activity.wayPopupView.setVisibility( View.GONE);
				activity.mapView.invalidate();
				activity.mapState.setSelectionActive( false);
			}
			if ( item != null) {
				if ( activity.locationPopupView != null && activity.locationPopupView.isShown()) {
					activity.locationPopupView.setVisibility( View.GONE);
				}
				WayMarkItem wayItem = (WayMarkItem) item;
				activity.clearFocusExcept( 1);
				TrackMapActivity.showWayPopup( activity, item.getPoint(), wayItem);
				TrackMapActivity.selectMarkIndexById( activity, wayItem.getWayMark().getId());
			}
		}
		else if ( itemizedOverlay == activity.pointOverlay) {
			if ( activity.promatPopupView != null && activity.promatPopupView.isShown()) {
				activity.promatPopupView.setVisibility( View.GONE);
				activity.mapState.setSelectionActive( false);
				// Unlike the other branches, the point popup is also removed from the map view,
				// and the map is not invalidated here.
				activity.mapView.removeView( activity.promatPopupView);
			}
			if ( item != null) {
				if ( activity.locationPopupView != null && activity.locationPopupView.isShown()) {
					activity.locationPopupView.setVisibility( View.GONE);
				}
				activity.clearFocusExcept( 2);
				MarkExtendItem mextItem = (MarkExtendItem) item;
				TrackMapActivity.showPromatPopup( activity, item.getPoint(), mextItem);
				TrackMapActivity.selectMarkIndexById( activity, mextItem.getMarkExtend().getId());
			}
		}
	}

}
