package com.garverix;

import android.content.Context;

import com.garverix.listener.EventListener;

/**
 * Stores the seek index in the map state, ignoring seeks before the state exists.
 */
final class MapSeekView extends EventListener {

	private TrackMapActivity activity;

	MapSeekView( TrackMapActivity activity, Context context) {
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
