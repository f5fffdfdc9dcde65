/*
 * Single click listener for MarkActivity's toolbar. For each button ID it decides whether to act
 * here, whether to forward the click to the page for the current view mode, and whether to hide
 * the toolbar afterwards. Settings and photo mark are handled here; listed page buttons are
 * forwarded to PictureViewActivity or PictureListActivity.
 */
package com.garverix;

import android.content.Intent;
import android.view.View;

final class ToolbarClickListener implements View.OnClickListener {

	private MarkActivity activity;

	public final void onClick(View v) {
		// When true, the toolbar is hidden at the end of the click.
		Boolean restoreToolbar = true;
		// only these buttons are passed on to the current page
		boolean forwardToPage = true;

		switch (v.getId()) {
		case R.id.rl_toolbar_setting:
			Intent settingIntent = new Intent();
			settingIntent.setClass(activity, com.garverix.SettingActivity.class);
			activity.startActivity(settingIntent);
			restoreToolbar = true;
			forwardToPage = false;
			break;
		case R.id.rl_toolbar_photomark:
			MainActivity.getInstance().openPhotoMark();
			restoreToolbar = false;
			forwardToPage = false;
			break;
		// These are forwarded and the toolbar stays showing, so the page decides what happens
		// next.
		case R.id.rl_toolbar_delete:
		case R.id.rl_toolbar_share:
		case R.id.rl_toolbar_rightrotate:
		case R.id.rl_toolbar_leftrotate:
		case R.id.rl_toolbar_mode:
			restoreToolbar = false; // let the activity handle it
			break;
		case R.id.rl_toolbar_slide:
		case R.id.rl_toolbar_note:
		case R.id.rl_toolbar_returnmap:
		case R.id.rl_toolbar_save:
			restoreToolbar = true;
			break;
		default:
			restoreToolbar = true;
			forwardToPage = false;
		}

		if (forwardToPage) {
			// In WayMark, MarkInfo or any other mode, forwarded clicks are dropped.
			switch (activity.getViewMode()) {
			case Picture:
				PictureViewActivity.getInstance().onToolbarAction(v);
				break;
			case PictureGird:
				PictureListActivity.getInstance().onToolbarClick(v);
				break;
			default:
				break;
			}
		}

		if (restoreToolbar) {
			activity.toolbar.hide(true);
		}
	}

	ToolbarClickListener(MarkActivity activity) {
		this.activity = activity;
	}
}
