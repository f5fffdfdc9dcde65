package com.garverix;

import android.content.Context;

import com.garverix.listener.RotationListener;

/**
 * Stores the device rotation in the map state, ignoring rotations before the state exists.
 */
final class MapRotationListener extends RotationListener {

	private TrackMapActivity activity;

	MapRotationListener( TrackMapActivity activity, Context context) {
		super( context, (byte) 0);
		this.activity = activity;
	}

	@Override
	public final void onRotationChanged( int index) {
		if ( activity.mapState != null) {
			activity.mapState.setOrientationMode( index);
		}
	}

}
