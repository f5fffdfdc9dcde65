/*
 * Click handler that closes two dialogs in turn: first the clicked confirm dialog, then the remark
 * edit dialog behind it, without calling saveRemark.
 */
package com.garverix;

import android.view.View;

import com.garverix.view.ConfirmDialog;

final class DualDismissClickListener implements View.OnClickListener {

    private RemarkEditDialog owner;
	private final ConfirmDialog dialog;

    DualDismissClickListener(RemarkEditDialog owner, ConfirmDialog dialog) {
        this.owner = owner;
		this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
    	dialog.dismiss();
    	owner.dismiss();
    }
}
