/*
 * Handles the delete confirmation in MarkInfoActivity. It chooses the photo-mark or way-mark
 * delete path from the activity's state, and it also closes the activity when neither navigation
 * button is visible.
 */
package com.garverix;

import android.view.View;
import android.widget.Toast;

import com.garverix.data.PhotoMark;
import com.garverix.data.WayMark;
import com.garverix.view.ConfirmDialog;

/**
 * Deletes the shown photo mark or way mark, then closes the dialog.
 */
final class MarkInfoDeleteListener implements View.OnClickListener {

    private final ConfirmDialog dialog;
    private MarkInfoActivity activity;

    MarkInfoDeleteListener(MarkInfoActivity activity, ConfirmDialog dialog) {

        this.activity = activity;
        this.dialog = dialog;

    }

    public final void onClick(View view) {
        if (this.activity.isPhotoMark()) {
            // Photo marks need writable external storage. Without it a toast is shown and the
            // dialog stays open, because the method returns before dismiss.
            if (App.isExternalStorageWritable()) {
                PhotoMark.delete(this.activity, this.activity.photoMark);
            } else {
                Toast.makeText(this.activity, R.string.pub_storer_invalid, Toast.LENGTH_SHORT)
                        .show();
                return;
            }
        } else if (this.activity.isWayMark()) {
            WayMark.delete(this.activity, this.activity.wayMark);
        }

        // When both the left and right buttons are hidden, the activity is closed as well as the
        // dialog.
        if ((!this.activity.leftButtonVisible)
                && (!this.activity.rightButtonVisible)) {
            this.activity.closeActivity();
        }
        this.dialog.dismiss();
    }
}
