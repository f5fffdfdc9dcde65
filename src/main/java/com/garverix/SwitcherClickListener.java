/*
 * Maps the two switcher buttons to ViewMode.WayMark and ViewMode.PictureGird. setViewMode is
 * called only when the mode would change, so tapping the active button does nothing, and other
 * view IDs are ignored.
 */
package com.garverix;

import android.view.View;

import com.views.ViewClickListener;

final class SwitcherClickListener implements ViewClickListener {

	private MarkActivity activity;

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.bt_switcher_waymark:
			if (activity.getViewMode() != ViewMode.WayMark) {
				activity.setViewMode(ViewMode.WayMark);
			}
			break;
		case R.id.bt_switcher_photo:
			if (activity.getViewMode() != ViewMode.PictureGird) {
				activity.setViewMode(ViewMode.PictureGird);
			}
			break;
		}
	}

	SwitcherClickListener(MarkActivity activity) {
		this.activity = activity;
	}
}
