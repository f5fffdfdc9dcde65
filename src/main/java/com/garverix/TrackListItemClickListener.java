package com.garverix;

import android.view.View;
import android.widget.AdapterView;

/**
 * Stores the tapped row as the selection before opening, since openTrackInfo reads it.
 */
final class TrackListItemClickListener implements AdapterView.OnItemClickListener {
	
	private TrackListActivity activity;

	TrackListItemClickListener( TrackListActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onItemClick( AdapterView<?> parent, View cell, int index, long position) {
    	activity.adapter.setSelectedPosition( index);
        TrackListActivity.openTrackInfo(activity);
	}

}
