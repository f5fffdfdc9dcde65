/*
 * Confirm button of an export dialog: closes it, then starts the exporter's background export with
 * the format, track and path it already holds.
 */
package com.garverix.export;

import android.view.View;

import com.garverix.view.ConfirmDialog;

final class ExportConfirmClickListener implements android.view.View.OnClickListener {
	private ExportFormatCallback owner;
	private final ConfirmDialog dialog;

	ExportConfirmClickListener(ExportFormatCallback owner, ConfirmDialog dialog) {
		this.owner = owner;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		dialog.dismiss();

		owner.exporter.exportInBackground(
				owner.exporter.format,
				owner.exporter.track,
				owner.exporter.exportPath);
	}
}
