package com.garverix;

import android.view.View;

/**
 * The track edit tab's type row opens the activity type picker; its save button stores the
 * edits.
 */
final class TrackEditClickListener implements View.OnClickListener {

	private TrackEditActivity activity;

	TrackEditClickListener(TrackEditActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		switch (view.getId()) {
		case R.id.ll_trackedit_type:
			new ActivityTypeDialog(activity, new TrackEditValueCallback(activity)).show();
			break;
		case R.id.bt_trackedit_save:
			activity.saveTrack();
			break;
		default:
			break;
		}
	}
}
