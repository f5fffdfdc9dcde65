/*
 * Closes the about dialog when its OK button is clicked. Clicks from any other view are ignored.
 */
package com.garverix;

import android.view.View;

final class AboutDialogClickListener implements View.OnClickListener {
	private AboutDialog aboutDialog;

	AboutDialogClickListener(AboutDialog aboutDialog) {
		this.aboutDialog = aboutDialog;
	}

	@Override
	public final void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_about_ok:
			aboutDialog.dismiss();
			break;
		}
	}
}
