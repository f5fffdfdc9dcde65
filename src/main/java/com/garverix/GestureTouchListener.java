/*
 * Passes every touch to the activity's sideGestureDetector and always returns true, so the view
 * consumes the whole touch sequence whatever the detector does.
 */
package com.garverix;

import android.view.MotionEvent;
import android.view.View;

final class GestureTouchListener implements View.OnTouchListener {

	GestureTouchListener(PictureViewActivity activity) {
		this.activity = activity;
	}

	public final boolean onTouch(View view, MotionEvent event) {
		activity.sideGestureDetector.onTouchEvent(event);
		return true;
	}

	private PictureViewActivity activity;
}
