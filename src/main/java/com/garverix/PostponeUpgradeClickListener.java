/*
 * Closes the given ConfirmDialog on click and does nothing else, whereas UpgradeClickListener also
 * starts the upgrade service.
 */
package com.garverix;

import android.view.View;

import com.garverix.view.ConfirmDialog;

final class PostponeUpgradeClickListener implements View.OnClickListener {

    private MainActivityReceiver receiver;
    private final ConfirmDialog dialog;

    public final void onClick(View v) {
        dialog.dismiss();
    }

    PostponeUpgradeClickListener(MainActivityReceiver receiver, ConfirmDialog dialog) {
        this.receiver = receiver;
        this.dialog = dialog;
    }
}
