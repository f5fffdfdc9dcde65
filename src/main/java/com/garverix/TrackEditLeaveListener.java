package com.garverix;

import android.view.View;

import com.garverix.view.ConfirmDialog;

/**
 * Answers the save question of the track edit tab: closes it, then saves (or drops) the edits
 * and leaves.
 */
final class TrackEditLeaveListener implements View.OnClickListener {

	private TrackEditActivity activity;
	private final ConfirmDialog dialog;
	/**
	 * True for the save answer, false for the drop answer; handed to leave as it is.
	 */
	private final boolean save;

	TrackEditLeaveListener(TrackEditActivity activity, ConfirmDialog dialog, boolean save) {
		this.activity = activity;
		this.dialog = dialog;
		this.save = save;
	}

	@Override
	public final void onClick(View view) {
		// Closed first, so the dialog is gone whatever leave does next.
		dialog.dismiss();
		TrackEditActivity.leave(activity, save);
	}
}
