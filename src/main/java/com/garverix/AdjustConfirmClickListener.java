/*
 * Handles the confirm button of a dialog by closing the dialog first and then starting the adjust
 * flow of the track list activity.
 */
package com.garverix;

import android.view.View;

import com.garverix.view.ConfirmDialog;

final class AdjustConfirmClickListener implements View.OnClickListener
{
	private TrackListActivity curActivity = null;
	private final ConfirmDialog curDialog;

	AdjustConfirmClickListener(TrackListActivity activity,
			ConfirmDialog dialog)
	{
		curActivity = activity;
		curDialog = dialog;
	}

	@Override
	public final void onClick(View view)
	{
		curDialog.dismiss();
		TrackListActivity.startAdjust(curActivity);
	}
}
