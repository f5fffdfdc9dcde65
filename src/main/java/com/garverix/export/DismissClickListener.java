/*
 * Handles the cancel button of the delete prompt by only dismissing the dialog; the activity it
 * stores is never read.
 */
package com.garverix.export;

import android.view.View;

import com.garverix.view.ConfirmDialog;

final class DismissClickListener implements View.OnClickListener {

	/* 文件管理界面 */
	private TrackImportActivity activity;

	/** 确认对话框 */
	private final ConfirmDialog dialog;

	/**
	 * 构造方法
	 */
	DismissClickListener(TrackImportActivity activity,
			ConfirmDialog dialog) {
		
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View view) {
		dialog.dismiss();
	}

}
