/*
 * Confirm action of a delete dialog. It deletes the current photo mark, closes the dialog and
 * removes the entry from the activity's photo list. Then it either leaves the viewer or shows the
 * photo now at the current position.
 */
package com.garverix;

import android.view.View;

import com.garverix.data.PhotoMark;
import com.garverix.view.ConfirmDialog;

final class DeleteMarkClickListener implements View.OnClickListener {

    private PictureViewActivity activity;
    private final ConfirmDialog dialog;

    public final void onClick(View v) {
        PhotoMark mark = activity.photos.getMark(activity.currentIndex);
        // With no mark at the current index nothing happens and the dialog stays open.
        if (mark != null) {
            PhotoMark.delete(dialog.getContext(), mark);
            dialog.dismiss();
            activity.photos.remove(activity.currentIndex);
            // When the last photo is removed, the activity finishes unless the main page is MARKS,
            // in which case the mark list is shown instead.
            if (activity.photos.getCount() == 0) {
                if (MainActivity.getInstance().getCurrentPage() != PageType.MARKS) {
                    activity.finish();
                } else {
                    MainActivity.getInstance().showMarkList();
                }
            } else {
                // Deleting the final item steps back one: with 3 photos, deleting index 2 leaves a
                // count of 2, so the index becomes 1.
                if (activity.currentIndex == activity.photos.getCount()) {
                    activity.currentIndex = activity.currentIndex - 1;
                }
                // Cached bitmaps are keyed by position (cur plus offset in ImageLoadCallback), and
                // positions shift after a removal, so the view and cache are cleared before
                // setImage reloads.
                activity.imageView.clear();
                activity.bitmapSource.clear();
                activity.setImage(activity.currentIndex, true);
            }
        }
    }

    DeleteMarkClickListener(PictureViewActivity activity, ConfirmDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }
}
