/*
 * Runs the activity's pending action with false as its flag, then dismisses the dialog, so the
 * action starts before the dialog closes.
 */
package com.garverix;

import android.view.View;

import com.garverix.view.ConfirmDialog;

final class MarkInfoSecondActionListener implements View.OnClickListener {

    private final ConfirmDialog dialog;
    private MarkInfoActivity activity;

    MarkInfoSecondActionListener(MarkInfoActivity activity, ConfirmDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    public final void onClick(View view) {
        this.activity.performPendingAction(false);
        this.dialog.dismiss();
    }
}
