/*
 * Click handler that dismisses the given confirm dialog and nothing more, which leaves the main
 * activity as it was.
 */
package com.garverix;

import android.view.View;

import com.garverix.view.ConfirmDialog;

final class DismissClickListener implements View.OnClickListener {

    private MainActivity activity;
	private final ConfirmDialog dialog;

    DismissClickListener(MainActivity activity, ConfirmDialog dialog) {
        this.activity = activity;
		this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
    	dialog.dismiss();
    }
}
