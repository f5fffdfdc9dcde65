/*
 * Stores the tapped row as the adapter's selected position; import and delete later use that
 * position to index trackFiles.
 */
package com.garverix.export;

import android.view.View;
import android.widget.AdapterView;

final class FileItemClickListener implements AdapterView.OnItemClickListener {

	/* 文件管理界面*/
	private TrackImportActivity activity;

	FileItemClickListener(TrackImportActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onItemClick(AdapterView parent, View view, int position,
			long id) {
		
		activity.fileAdapter.setSelectedPosition(position);
	}
}
