package com.garverix;

import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;

/**
 * Cancels any pending hide, fades the visible switchers over 500 ms, then hides them once the fade
 * has ended.
 */
final class TrackInfoFadeTask implements Runnable
{
	private TrackInfoActivity curActivity = null;

	TrackInfoFadeTask(TrackInfoActivity paramTrackInfoActivity)
	{
		curActivity = paramTrackInfoActivity;
	}

	@Override
	public final void run()
	{
		// Removing first keeps repeated fades from stacking extra hide callbacks.
		curActivity.handler.removeCallbacks(curActivity.hideSwitcherTask);
		AnimationSet localAnimationSet = new AnimationSet(true);
		AlphaAnimation localAlphaAnimation = new AlphaAnimation(1.0F, 0.0F); // 透明度
		localAlphaAnimation.setDuration(500L);
		localAnimationSet.addAnimation(localAlphaAnimation);
		if (curActivity.leftSwitcher.isShown())
		{
			curActivity.leftSwitcher.startAnimation(localAnimationSet);
		}
		if (curActivity.rightSwitcher.isShown())
		{
			curActivity.rightSwitcher.startAnimation(localAnimationSet);
		}
		curActivity.handler.postDelayed(curActivity.hideSwitcherTask, 500L);
	}
}
