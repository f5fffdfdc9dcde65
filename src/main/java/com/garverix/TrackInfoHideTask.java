/*
 * Runnable that hides both switcher views of the track info page, keeping their layout space.
 */
package com.garverix;

import android.view.View;

final class TrackInfoHideTask implements Runnable
{
	private TrackInfoActivity curActivity = null;

	TrackInfoHideTask(TrackInfoActivity activity)
	{
		curActivity = activity;
	}

	@Override
	public final void run()
	{
		curActivity.leftSwitcher.setVisibility(View.INVISIBLE);
		curActivity.rightSwitcher.setVisibility(View.INVISIBLE);
	}
}
