package com.garverix;

import android.view.View;

/**
 * One click handler for the remark edit dialog's save and cancel buttons, told apart by view id.
 * Save stores the remark, and cancel hands over to the dialog's confirmSave.
 */
final class SaveCancelClickListener implements View.OnClickListener {

    private RemarkEditDialog owner;

    SaveCancelClickListener(RemarkEditDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_save:
                RemarkEditDialog.saveRemark(owner);
                break;
            case R.id.bt_cancel:
            	owner.confirmSave();
                break;
        }
    }
}
