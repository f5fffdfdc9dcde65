package com.garverix;

import android.view.View;

import com.garverix.view.ConfirmDialog;

/**
 * The track edit tab's type row opens the activity type picker; its save button stores the
 * edits, and its discard button asks before the recording track is stopped and thrown away.
 */
final class TrackEditClickListener implements View.OnClickListener {

	private TrackEditActivity activity;

	TrackEditClickListener(TrackEditActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		// Clicks from any other view fall to the default case and do nothing.
		switch (view.getId()) {
		case R.id.ll_trackedit_type:
			new ActivityTypeDialog(activity, new TrackEditValueCallback(activity)).show();
			break;
		case R.id.bt_trackedit_save:
			activity.saveTrack();
			break;
		case R.id.bt_trackedit_discard: {
			ConfirmDialog dlg = ConfirmDialog.create("TRACKEDIT_DISCARD_CONFIRM", activity);
			// When create gives no dialog, no question is asked and the track is left as it is.
			if (dlg != null) {
				dlg.setTitle(R.string.pub_confirm);
				dlg.setMessage(R.string.trackedit_discard_prompt);
				// Stopping and dropping the track happens only in the yes listener, after the
				// question was answered.
				dlg.setPositiveButton(R.string.pub_yes, new TrackDiscardClickListener(activity, dlg));
				dlg.setNegativeButton(R.string.pub_no, new DismissClickListener(MainActivity.getInstance(), dlg));
				dlg.show();
			}
			break;
		}
		default:
			break;
		}
	}
}
