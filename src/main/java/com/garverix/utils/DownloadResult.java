package com.garverix.utils;

/**
 * How an APK download ended: the whole file saved, refused or not writable, or broken off part way.
 */
public enum DownloadResult {
	/**
	 * SUSPEND leaves the partly written file on disk.
	 */
	DOWNLOAD_SUCCESS, DOWNLOAD_FAIL, DOWNLOAD_SUSPEND
}
