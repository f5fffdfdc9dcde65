package com.garverix;

import android.view.View;

import com.garverix.view.ConfirmDialog;

final class DismissClickListener2 implements View.OnClickListener {

    private MainActivityReceiver activity;
    private final ConfirmDialog dialog;

    /**
     * Only closes the dialog; the stored receiver is not used here.
     */
    public final void onClick(View v) {
        dialog.dismiss();
    }

    DismissClickListener2(MainActivityReceiver receiver, ConfirmDialog dialog) {
        activity = receiver;
        this.dialog = dialog;
    }
}
