/*
 * Only dismisses the mark info dialog and leaves the activity untouched.
 */
package com.garverix;

import android.view.View;

import com.garverix.view.ConfirmDialog;

final class MarkInfoDismissListener implements View.OnClickListener {

    private final ConfirmDialog dialog;
    private MarkInfoActivity activity;

    MarkInfoDismissListener(MarkInfoActivity activity, ConfirmDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    public final void onClick(View view) {
        this.dialog.dismiss();
    }
}
