package com.garverix;

import android.content.Context;

import com.garverix.listener.RotationListener;

/**
 * Stores the seek index in the map state, ignoring seeks before the state exists.
 */
final class MapSeekView extends RotationListener {

	private TrackMapActivity activity;

	MapSeekView( TrackMapActivity activity, Context context) {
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
