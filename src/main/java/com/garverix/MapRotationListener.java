package com.garverix;

import android.content.Context;

import com.garverix.listener.EventListener;

/**
 * Stores the device rotation in the map state, ignoring rotations before the state exists.
 */
final class MapRotationListener extends EventListener {

	private TrackMapActivity activity;

	MapRotationListener( TrackMapActivity activity, Context context) {
		super( context, (byte) 0);
		this.activity = activity;
	}

	@Override
	public final void onSeek( int index) {
		if ( activity.mapState != null) {
			activity.mapState.setOrientationMode( index);
		}
	}

}
