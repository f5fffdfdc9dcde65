/*
 * Click handler whose only action is to dismiss the confirmation dialog it was built with. Nothing
 * else is changed.
 */
package com.garverix;

import android.view.View;

import com.garverix.view.ConfirmDialog;

final class DialogDismissListener implements View.OnClickListener {
	private PictureListActivity activity;
	private final ConfirmDialog dialog;

	DialogDismissListener(PictureListActivity activity, ConfirmDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		dialog.dismiss();
	}
}
