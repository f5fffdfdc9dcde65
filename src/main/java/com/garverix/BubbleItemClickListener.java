package com.garverix;

import android.content.Intent;
import android.location.Location;
import android.view.View;

import com.garverix.data.TrackInfo;

/**
 * Handles the items of the track and mark bubbles opened from the title bar; the way mark, photo
 * mark and track list items go on to the map tab's MarkInfoButton.
 */
final class BubbleItemClickListener implements View.OnClickListener {

	private final MainActivity activity;

	BubbleItemClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		activity.dismissToolbarPanel();
		TrackControl recorder = activity.trackRecorder;
		switch (view.getId()) {
		case R.id.rl_toolbar_on:
			if (!recorder.isRecording()) {
				recorder.startRecord();
			} else if (recorder.isPaused()) {
				recorder.resumeRecord();
			} else {
				recorder.pauseRecord();
			}
			activity.updateRecordState();
			break;
		case R.id.rl_toolbar_off: {
			// The track keeps its name and remark; the current fix is its end point.
			Location location = recorder.getCurrentLocation();
			TrackInfo track = recorder.getRecordingTrack();
			recorder.stopRecord(true, location == null ? 0 : (int) location.getAccuracy(),
					track.getName(), track.getDescription(), location);
			activity.updateRecordState();
			break;
		}
		case R.id.rl_toolbar_trackdetail: {
			// A browsed track is shown as the browse track, otherwise the recording track.
			Intent intent = new Intent(activity, TrackInfoActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if (recorder.getMode() == RecordMode.MODE_BROWSE) {
				intent.putExtra("UpdateTrack", true);
			} else {
				intent.putExtra("NewTrack", true);
			}
			activity.showPage(PageType.TRACKINFO, intent);
			break;
		}
		case R.id.rl_toolbar_exitbrowse:
			recorder.refreshMode();
			activity.updateRecordState();
			break;
		case R.id.rl_toolbar_marklist:
			activity.showPage(PageType.MARKS);
			break;
		default:
			activity.markButton.onClick(view);
		}
	}
}
