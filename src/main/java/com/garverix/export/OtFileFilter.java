/*
 * Accepts a file when its lowercased name contains ".ot" anywhere, so "a.OT", "a.ot.bak" and
 * "x.otf" all pass; the stored activity is never read.
 */
package com.garverix.export;

import java.io.File;
import java.io.FilenameFilter;

final class OtFileFilter implements FilenameFilter {

	/** 文件管理界面 */
	private TrackImportActivity activity;

	OtFileFilter(TrackImportActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean accept(File dir, String filename) {

		String str = filename.toLowerCase();
		if (str.contains(".ot")) {
			return true;
		} else {
			return false;
		}
	}

}
