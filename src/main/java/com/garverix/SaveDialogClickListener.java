/*
 * Confirm button of the save prompt. It closes the prompt, saves the remark, then closes the
 * remark edit dialog, so the save runs while the edit dialog is still open.
 */
package com.garverix;

import android.view.View;

import com.garverix.view.ConfirmDialog;

final class SaveDialogClickListener implements View.OnClickListener {

    private RemarkEditDialog owner;
	private final ConfirmDialog dialog;

    SaveDialogClickListener(RemarkEditDialog owner, ConfirmDialog dialog) {
        this.owner = owner;
		this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
    	dialog.dismiss();
    	RemarkEditDialog.saveRemark(owner);
    	owner.dismiss();
    }
}
