/*
 * Reacts to the picture view opening and closing. Opening hides the zoom buttons, and closing
 * hides the popup toolbar only when the view mode equals 2.
 */
package com.garverix;

import com.garverix.view.ViewEventListener;

final class PictureViewCallback implements ViewEventListener {
	private PictureViewExtendActivity activity;

	PictureViewCallback(PictureViewExtendActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onOpen() {
		activity.zoomButtons.setVisible(false);
	}

	@Override
	public final void onClose() {
		if (activity.viewMode == 2) {
			this.activity.popupToolbar.hide(false);
		}
	}

}
