/*
 * Runnable that hides both switcher views of the mark info page; INVISIBLE keeps their layout
 * space.
 */
package com.garverix;

import android.view.View;

final class MarkInfoHideTask implements Runnable
{
	private MarkInfoActivity activity = null;

	MarkInfoHideTask(MarkInfoActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.leftSwitcher.setVisibility(View.INVISIBLE);
		activity.rightSwitcher.setVisibility(View.INVISIBLE);
	}
}
