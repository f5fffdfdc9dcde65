/*
 * Handles the confirm button of the delete prompt. It deletes the file at the adapter's selected
 * position, resets the selection to row 0 and rescans the tracks directory. It then shows either
 * the list or the empty text and dismisses the prompt.
 */
package com.garverix.export;

import android.view.View;
import android.widget.Toast;

import com.garverix.App;
import com.garverix.R;
import com.garverix.view.ConfirmDialog;

import java.io.File;

final class DeleteConfirmListener implements View.OnClickListener {

	/* 文件管理界面 */
	private TrackImportActivity activity;

	/** 确认对话框 */
	private final ConfirmDialog dialog;

	/**
	 * 构造方法
	 */
	DeleteConfirmListener(TrackImportActivity activity,
			ConfirmDialog dialog) {
		
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View view) {
		
		// When storage is not writable, a toast appears and the prompt stays open, because
		// dismiss() is never reached.
		if (!App
				.isExternalStorageWritable()) {
			Toast.makeText(activity, R.string.pub_storer_invalid,
					Toast.LENGTH_SHORT).show();
			return;
		}

		if (activity.trackFiles == null
				|| activity.trackFiles.length == 0)
			return;

		// 删除文件
		File file = activity.trackFiles[activity.fileAdapter.getSelectedPosition()];

		// The result of delete() is ignored, so a file that could not be deleted is listed again
		// after the refresh.
		file.delete();

		// 刷新文件列表
		activity.fileAdapter.setSelectedPosition(0);
		// refreshFiles leaves the old array in place when storage is not mounted, so the deleted
		// file would still be listed.
		activity.refreshFiles();
		activity.fileAdapter.notifyDataSetChanged();
		
		if (activity.trackFiles != null && activity.trackFiles.length != 0) {
			activity.emptyText.setVisibility(View.GONE);
			activity.trackList.setVisibility(View.VISIBLE);
		} else {
			activity.emptyText.setVisibility(View.VISIBLE);
			activity.trackList.setVisibility(View.GONE);
		}

		dialog.dismiss();
	}

}
