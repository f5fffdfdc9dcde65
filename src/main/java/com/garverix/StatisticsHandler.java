/*
 * Refreshes the statistics screen with the recording track on each message, but only while a track
 * is being recorded and the recorder is not in browse mode. Any other message is dropped without
 * reaching the base handler.
 */
package com.garverix;

import android.os.Handler;
import android.os.Message;

final class StatisticsHandler extends Handler {

	private TrackStatisticsActivity activity;
	
	StatisticsHandler( final TrackStatisticsActivity activity) {
		this.activity = activity;
	}	
	
	@Override
	public final void handleMessage( Message msg) {
		if ( activity.trackManager != null && activity.trackManager.isRecording() 
				&& activity.trackManager.getMode() != RecordMode.MODE_BROWSE) {
			activity.showTrackInfo( activity.trackManager.getRecordingTrack());
			super.handleMessage( msg);
		}
	}

}
