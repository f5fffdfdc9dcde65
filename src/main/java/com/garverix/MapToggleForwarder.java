/*
 * Toggles the location popup. Becoming visible opens it at the activity's current latitude and
 * longitude, passing the GPS control's last location. Becoming hidden hides the popup only if it
 * is showing, then redraws the map and clears the selection flag.
 */
package com.garverix;

import android.view.View;

import com.garverix.map.VisibilityListener;

final class MapToggleForwarder implements VisibilityListener {

	private TrackMapActivity activity;

	MapToggleForwarder( final TrackMapActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onVisibilityChanged( boolean visible) {
		if ( visible) {
			TrackMapActivity.openLocationPopup( activity, TrackMapActivity.toGeoPoint( activity.currentLatitude, activity.currentLongitude), activity.gpsControl.getLastLocation());
		}
		else if ( activity.locationPopupView != null && activity.locationPopupView.isShown()) {
			activity.locationPopupView.setVisibility( View.GONE);
			activity.mapView.invalidate();
			activity.mapState.setSelectionActive( false);
		}
	}

}
