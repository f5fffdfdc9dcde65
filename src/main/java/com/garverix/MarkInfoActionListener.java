/*
 * Handles the main button of the mark info dialog: it asks the activity to save the remark, then
 * dismisses the dialog.
 */
package com.garverix;

import android.view.View;

import com.garverix.view.ConfirmDialog;

final class MarkInfoActionListener implements View.OnClickListener {

    private final ConfirmDialog dialog;
    private MarkInfoActivity activity;

    MarkInfoActionListener(MarkInfoActivity activity, ConfirmDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    public final void onClick(View view) {
        this.activity.saveRemark();
        this.dialog.dismiss();
    }
}
