/*
 * Hides the list toolbar on any touch while it is showing. Returning false lets the view still
 * handle the touch normally.
 */
package com.garverix;

import android.view.MotionEvent;
import android.view.View;

final class PictureListTouchListener implements View.OnTouchListener {
	private PictureListActivity activity;

	PictureListTouchListener(PictureListActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onTouch(View view, MotionEvent event) {
		if (activity.toolbar.isShowing())
			activity.toolbar
					.hide(true);
		return false;
	}
}
