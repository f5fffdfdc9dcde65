package com.garverix;

import com.garverix.view.ViewEventListener;

final class PictureViewCallback implements ViewEventListener {
	private PictureViewExtendActivity activity;

	PictureViewCallback(PictureViewExtendActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void hideMenuItem() {
		activity.menuItem.setVisible(false);
	}

	@Override
	public final void onSlideStateChanged() {
		// When slideState is 2 the toolbar is hidden.
		if (activity.slideState == 2) {
			this.activity.toolbarHelper.setShowing(false);
		}
	}

}
