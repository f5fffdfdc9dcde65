/*
 * Click handler for an exit button in a confirm dialog: it dismisses the dialog and then finishes
 * the main activity, so the dialog is closed before its activity goes away.
 */
package com.garverix;

import android.view.View;

import com.garverix.view.ConfirmDialog;

final class DialogExitClickListener implements View.OnClickListener {

    private MainActivity activity;
	private final ConfirmDialog dialog;

    DialogExitClickListener(MainActivity activity, ConfirmDialog dialog) {
        this.activity = activity;
		this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
    	dialog.dismiss();
    	activity.finish();
    }
}
