/*
 * Handles the positive button of a delete confirmation. It gathers the items to delete, then
 * removes each item's photo mark and its adapter entry. It then refreshes the list, passing
 * whether the media scanner is still running, and closes the dialog last.
 */
package com.garverix;

import android.view.View;

import com.calnelio.ImageManager;
import com.garverix.data.PhotoMark;
import com.garverix.data.PictureItem;
import com.garverix.view.ConfirmDialog;

import java.util.ArrayList;
import java.util.HashSet;

final class DeleteConfirmClickListener implements View.OnClickListener {
	private PictureListActivity activity;
	private final ConfirmDialog dialog;

	DeleteConfirmClickListener(PictureListActivity activity,
			ConfirmDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		ArrayList<PictureItem> dels = new ArrayList<PictureItem>();

		// In selection mode every selected item is deleted; otherwise only the item currently
		// shown is deleted.
		if (activity.isSelectionMode()) {
			// The selection is copied before leaving selection mode, so the deletions below work
			// from a fixed list.
			for (PictureItem pi : (HashSet<PictureItem>) activity.selectedItems) {
				dels.add(pi);
			}
			activity.exitSelectionMode();
		} else {
			PictureItem pi = activity.getCurrentItem();
			dels.add(pi);
		}

		for (PictureItem pi : dels) {
			PhotoMark
					.delete(activity,
							pi.getMark());
			activity.photoAdapter.remove(pi);
		}
		activity.refreshContent(false, ImageManager.isMediaScannerScanning(activity
				.getContentResolver()));

		dialog.dismiss();
	}
}
