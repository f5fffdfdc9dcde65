/*
 * Dismisses the confirm dialog it was built with when clicked and does nothing else, so cancelling
 * leaves the track list and its selection as they were.
 */
package com.garverix;

import android.view.View;

import com.garverix.view.ConfirmDialog;

final class DialogCancelClickListener implements View.OnClickListener {

	private TrackListActivity activity;
	private final ConfirmDialog dialog;
	
	DialogCancelClickListener( TrackListActivity activity, final ConfirmDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public final void onClick( View v) {
        dialog.dismiss();
	}

}
