/*
 * Fades both switcher buttons of the track info page out over half a second, then hides them.
 */
package com.garverix;

import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;

final class TrackInfoFadeTask implements Runnable
{
	private TrackInfoActivity curActivity = null;

	TrackInfoFadeTask(TrackInfoActivity activity)
	{
		curActivity = activity;
	}

	@Override
	public final void run()
	{
		// Cancels any pending hide first so only the one posted below runs, 500 ms later when the
		// fade has finished.
		curActivity.handler.removeCallbacks(curActivity.hideSwitcherTask);
		AnimationSet fadeSet = new AnimationSet(true);
		AlphaAnimation fade = new AlphaAnimation(1.0F, 0.0F); // 透明度
		fade.setDuration(500L);
		fadeSet.addAnimation(fade);
		if (curActivity.leftSwitcher.isShown())
		{
			curActivity.leftSwitcher.startAnimation(fadeSet);
		}
		if (curActivity.rightSwitcher.isShown())
		{
			curActivity.rightSwitcher.startAnimation(fadeSet);
		}
		curActivity.handler.postDelayed(curActivity.hideSwitcherTask, 500L);
	}
}
