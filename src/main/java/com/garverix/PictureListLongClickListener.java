/*
 * A long press toggles the picture list's selection mode. On entering the mode, the item currently
 * shown, if there is one, is selected first.
 */
package com.garverix;

import android.view.View;

final class PictureListLongClickListener implements View.OnLongClickListener {
	private PictureListActivity activity;

	PictureListLongClickListener(PictureListActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onLongClick(View v) {
		PictureListActivity.logEvent("onLongClick");
		if (activity.isSelectionMode()) {
			activity.exitSelectionMode();
		} else {
			activity.enterSelectionMode();
			if (activity.getCurrentItem() != null)
				activity.toggleSelection(
						activity.getCurrentItem());
		}
		// Returning false leaves the long click unconsumed.
		return false;
	}
}
