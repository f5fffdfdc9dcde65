/*
 * Dispatches clicks on TrackImportActivity. Import opens a BackupImportDialog for the selected
 * file. Delete opens a confirmation wired to DeleteConfirmListener and DismissClickListener. The
 * title-bar left button finishes the activity.
 */
package com.garverix.export;

import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.garverix.App;
import com.garverix.R;
import com.garverix.view.ConfirmDialog;

final class ImportActivityClickListener implements View.OnClickListener {
	
	private TrackImportActivity activity;

	ImportActivityClickListener(TrackImportActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		
		BackupImportDialog impDialog;
		ConfirmDialog confirmDialog;

		switch (view.getId()) {

		case R.id.ll_importfile_import:

			// Import checks for writable storage before opening the dialog; delete checks only
			// after the user confirms, in DeleteConfirmListener.
			if (!App.isExternalStorageWritable()) {
				Toast.makeText(activity, R.string.pub_storer_invalid,
						Toast.LENGTH_SHORT).show();
				return;
			}

			// With a null or empty trackFiles there is nothing to import, so the click is ignored.
			if (activity.trackFiles == null
					|| activity.trackFiles.length == 0)
				return;

			// The selected position indexes trackFiles directly, and a null result from create
			// means no dialog is shown.
			impDialog = BackupImportDialog.create(activity, activity.trackFiles[activity.fileAdapter
					.getSelectedPosition()]);
			if (impDialog != null) {
				impDialog.show();
			}

			break;

		case R.id.ll_importfile_delete:

			if (activity.trackFiles == null
					|| activity.trackFiles.length == 0)
				return;

			confirmDialog = ConfirmDialog
					.create("File_DELETE_CONFIRM", activity);
			if (confirmDialog != null) {
				confirmDialog.setTitle(R.string.pub_confirm);
				confirmDialog.setMessage(R.string.import_delete_confirm);
				confirmDialog.setMessageGravity(Gravity.CENTER);
				confirmDialog.setPositiveButton(R.string.pub_confirm,
						new DeleteConfirmListener(activity, confirmDialog));
				confirmDialog.setNegativeButton(R.string.pub_cancel,
						new DismissClickListener(activity, confirmDialog));
				confirmDialog.show();
			}

			break;

		case R.id.bt_titlebar_left:

			this.activity.finish();
			break;

		default:
			break;
		}
	}
}
