/*
 * Forwards map events to the activity: a reset re-runs its zoom handling, and an index change goes
 * to getNextMark, whose returned mark is discarded.
 */
package com.garverix;

import com.garverix.map.MapEventListener;

final class MapSelectForwarder implements MapEventListener {

	private TrackMapActivity activity;

	MapSelectForwarder( final TrackMapActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onReset() {
		activity.onZoomChanged();
	}

	@Override
	public final void onIndexChanged( int position) {
		activity.getNextMark( position);
	}

}
