/*
 * Dismisses the confirm dialog it holds when clicked; the picture view activity is kept on the
 * object, and no other action follows.
 */
package com.garverix;

import android.view.View;

import com.garverix.view.ConfirmDialog;

final class PictureViewDismissClickListener implements View.OnClickListener {
	
	private PictureViewActivity activity;
	private final ConfirmDialog dialog;
	
	PictureViewDismissClickListener( PictureViewActivity activity, final ConfirmDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public final void onClick( View view) {
        dialog.dismiss();
	}

}
