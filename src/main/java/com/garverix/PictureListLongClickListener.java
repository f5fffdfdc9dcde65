package com.garverix;

import android.view.View;

final class PictureListLongClickListener implements View.OnLongClickListener {
	private PictureListActivity activity;

	PictureListLongClickListener(PictureListActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onLongClick(View v) {
		PictureListActivity.logMessage("onLongClick");
		if (activity.isSelectMode()) {
			activity.clearSelection();
		} else {
			PictureListActivity.startSelectMode(activity);
			if (activity.getCurrentItem() != null)
				PictureListActivity.selectItem(activity,
						activity.getCurrentItem());
		}
		return false;
	}
}
