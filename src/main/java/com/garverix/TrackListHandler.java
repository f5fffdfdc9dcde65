/*
 * Handles progress from a track adjustment job. Message 1 writes a percentage into the progress
 * dialog. Message 2 closes the dialog, reloads the tracks, makes the selected track the browse
 * track and switches to the map page; it does nothing if no dialog exists.
 */
package com.garverix;

import android.os.Handler;
import android.os.Message;

final class TrackListHandler extends Handler {
	
	private TrackListActivity activity;
	
	TrackListHandler( TrackListActivity activity) {
		this.activity = activity;
	}
	
    @Override
    public final void handleMessage( Message msg) {
    	switch( msg.what) {
    	case 1: {
    		if ( activity.progressDialog != null) {
				// arg1 counts done items and arg2 the total, computed in float: arg1 3 of arg2 12
				// gives 25%.
				activity.progressDialog.setMessage( activity.getString( R.string.tracklist_adjusting) + "  " + (int) ( msg.arg1 * 100.0f / msg.arg2) + "%");
    		}
    		break;
    	}
    	case 2: {
    		if ( activity.progressDialog != null) {
    			
    			activity.progressDialog.dismiss();
    			TrackListActivity.clearProgressDialog(activity);
    			// Tracks are reloaded before the selected entry is read, so the browse track comes
    			// from the refreshed list.
    			activity.loadTracks();
    			
    			App.getInstance().getTrackRecorder().setBrowseTrack( activity.tracks.get( activity.adapter.getSelectedPosition()));
    			MainActivity.getInstance().showPage( PageType.MAP);
    		}
    		break;
    	}
    	}
    }
}
