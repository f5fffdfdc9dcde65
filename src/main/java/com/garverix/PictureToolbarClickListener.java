/*
 * Routes clicks on the picture viewer's toolbar buttons to the activity, the main activity or the
 * map. Afterwards it hides the popup toolbar, unless the pressed button keeps it open.
 */
package com.garverix;

import android.view.View;

final class PictureToolbarClickListener implements View.OnClickListener {
	private PictureViewExtendActivity activity;

	PictureToolbarClickListener(PictureViewExtendActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		// Buttons whose case clears this flag keep the popup toolbar visible after the click.
		boolean autohide = true;

		switch (v.getId()) {
		case R.id.rl_toolbar_back: {
			activity.finish();
			break;
		}
		case R.id.rl_toolbar_delete:
		case R.id.rl_toolbar_slide:
		case R.id.rl_toolbar_note: {
			activity.onToolbarAction(v);
			break;
		}
		case R.id.rl_toolbar_share:
		case R.id.rl_toolbar_leftrotate:
		case R.id.rl_toolbar_rightrotate:
		case R.id.rl_toolbar_mode: {
			autohide = false;
			activity.onToolbarAction(v);
			break;
		}
		case R.id.rl_toolbar_photomark: {
			autohide = false;
			MainActivity.getInstance().openPhotoMark();
			break;
		}
		case R.id.rl_toolbar_returnmap: {
			// Focuses the map on the photo mark of the current picture before closing. This is
			// skipped when no photo list is loaded.
			if (activity.photos != null)
				TrackMapActivity.getInstance().focusPhotoMark(
						activity.photos.getMark(activity.currentIndex).getId());
			activity.finish();
			break;
		}
		}
		if (autohide)
			this.activity.popupToolbar.hide(true);
	}
}
