package com.garverix;

import android.view.View;

/**
 * Click handler on the more screen that builds a new about dialog on each tap and shows it.
 */
final class MoreDialogClickListener implements View.OnClickListener {

	private MoreActivity activity;
	
	MoreDialogClickListener(MoreActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
        final AboutDialog dlg = new AboutDialog(activity);
        dlg.show();
	}	
}
