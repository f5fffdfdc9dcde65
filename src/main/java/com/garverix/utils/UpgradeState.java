package com.garverix.utils;

/**
 * Where the upgrade stands: nothing going on, an APK download queued, waiting to retry after a
 * communication error, or a download that stopped before its end.
 */
public enum UpgradeState {
	/**
	 * checkUpgrade resets to NOT_UPGRADE; download sets DOWNLOADING.
	 */
	NOT_UPGRADE, DOWNLOADING, COMM_ERROR, DOWNLOAD_SUSPEND
}
