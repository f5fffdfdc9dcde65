/*
 * Forwards an index selected on a map overlay to the map activity, which shows the photo mark at
 * that position.
 */
package com.garverix;

import com.garverix.map.OnIndexSelectedListener;

final class MapItemTapForwarder implements OnIndexSelectedListener {

	private final TrackMapActivity activity;

	MapItemTapForwarder( final TrackMapActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onIndexSelected( int position) {
		activity.showPhotoMark( position);
	}

}
