/*
 * Cancel button of an export confirmation: logs the cancel and cancels the dialog, so no export
 * starts.
 */
package com.garverix.export;

import android.view.View;

import com.garverix.view.ConfirmDialog;

final class CancelClickListener implements android.view.View.OnClickListener {
	private ExportFormatCallback owner;
	private final ConfirmDialog dialog;

	CancelClickListener(ExportFormatCallback owner, ConfirmDialog dialog) {
		this.owner = owner;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		TrackExporter.logInfo("exportTrack->export cancel.");

		// cancel also fires the dialog's cancel listener before dismissing.
		dialog.cancel();
	}
}
