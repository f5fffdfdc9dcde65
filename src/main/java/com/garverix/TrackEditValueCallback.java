/*
 * Receives the activity type chosen during track editing. It stores the type and sets typeChanged
 * only when the type differs from the track's saved type. It updates the icon and text by adding
 * the type to fixed resource id bases, and it returns 0.
 */
package com.garverix;

import com.garverix.view.EditCallback;

final class TrackEditValueCallback implements EditCallback {

	private TrackEditActivity activity;

	TrackEditValueCallback(TrackEditActivity activity) {
		this.activity = activity;
	}

	@Override
	public final int onItemSelected(Object value, Object data) {
		this.activity.activityType = ((Integer) value).intValue();
		if (this.activity.activityType != this.activity.trackInfo
				.getActivityType())
			this.activity.typeChanged = true;
		else {
			this.activity.typeChanged = false;
		}
		this.activity.typeIcon
				.setImageResource(2130837672 + this.activity.activityType);
		this.activity.typeText.setText(2131230855
				+ this.activity.activityType);
		return 0;
	}
}
