/*
 * Stops the current recording with false, zero and empty arguments, dismisses the confirm dialog,
 * and then has the main activity refresh its record state.
 */
package com.garverix;

import android.view.View;

import com.garverix.view.ConfirmDialog;

final class TrackDiscardClickListener implements View.OnClickListener {

	private final ConfirmDialog dialog;
	private TrackEditActivity activity;

	TrackDiscardClickListener(TrackEditActivity activity, ConfirmDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;

	}

	@Override
	public final void onClick(View view) {
		App.getInstance().getTrackRecorder().stopRecord(false, 0, "", "", null);
		this.dialog.dismiss();
		MainActivity.getInstance().updateRecordState();
	}

}
