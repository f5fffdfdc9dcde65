/*
 * Closes the mark info dialog by calling cancel() rather than dismiss(), without acting on the
 * activity.
 */
package com.garverix;

import android.view.View;

import com.garverix.view.ConfirmDialog;

final class MarkInfoCancelListener implements View.OnClickListener {

    private final ConfirmDialog dialog;
    private MarkInfoActivity activity;

    MarkInfoCancelListener(MarkInfoActivity activity, ConfirmDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    public final void onClick(View view) {
        this.dialog.cancel();
    }
}
