/*
 * Listener for the picture viewer's zoom buttons. Whenever the buttons become visible, the zoom
 * controls are refreshed. Each zoom step scales the image. In portrait, zooming past 1x hides the
 * remark and footer, and coming back to 1x or below shows them again. The buttons are then shown
 * and updated.
 */
package com.garverix;

import android.content.res.Configuration;
import android.view.View;
import android.widget.ZoomButtonsController;

final class ZoomControlListener implements ZoomButtonsController.OnZoomListener {

	private PictureViewActivity activity;
	
	public final void onVisibilityChanged(boolean visible) {
		if (visible) {
			activity.updateZoomControls();
		}
	}

	public final void onZoom(boolean zoomIn) {
		if (zoomIn) {
			activity.imageView.zoomIn();
		} else {
			activity.imageView.zoomOut();
		}
		// Above 1x the remark and footer are hidden; at 1x or below they are shown again.
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Hiding the buttons only when the areas changed means the final setVisible(true)
			// shows them again after the layout has changed.
			boolean areasToggled = false;
			if (activity.imageView.getScale() > 1.0F) {
				if (activity.remarkArea.isShown()) {
					activity.remarkArea.setVisibility(View.GONE);
					activity.footerArea.setVisibility(View.GONE);
					areasToggled = true;
				}
			} else if (!activity.remarkArea.isShown()) {
				activity.remarkArea.setVisibility(View.VISIBLE);
				activity.footerArea.setVisibility(View.VISIBLE);
				areasToggled = true;
			}
			if (areasToggled) {
				activity.zoomButtons.setVisible(false);
			}
		}
		activity.zoomButtons.setVisible(true);
		activity.updateZoomControls();
	}

	ZoomControlListener(PictureViewActivity activity) {
		this.activity = activity;
	}
}
