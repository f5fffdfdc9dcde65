package com.garverix;

import android.view.View;

import com.garverix.view.ConfirmDialog;

/**
 * Closes the dialog before reporting confirmation to the list activity.
 */
final class TrackListDismissClick implements View.OnClickListener
{
	private TrackListActivity curActivity = null;
	private final ConfirmDialog curDialog;

	TrackListDismissClick(TrackListActivity paramTrackListActivity,
			ConfirmDialog paramConfirmDialog)
	{
		curActivity = paramTrackListActivity;
		curDialog = paramConfirmDialog;
	}

	@Override
	public final void onClick(View view)
	{
		curDialog.dismiss();
		TrackListActivity.startAdjust(curActivity);
	}
}
