package com.garverix.utils;

import android.os.Bundle;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * Saves the body of the APK download reply to its file, posting the progress (message 4 with
 * DownSize and TotalSize) to the UpgradeManager's handler.
 */
final class ApkDownloader {
	private UpgradeManager upgradeManager;
	private volatile File file = null;
	private volatile long fileSize = 0;

	ApkDownloader(UpgradeManager pOwner) {
		upgradeManager = pOwner;
	}

	/** Sets the file the next download reply is saved to. */
	void start(File target) {
		fileSize = 0;
		file = target;
	}

	/** Bytes saved by the last download. */
	long getFileSize() {
		return fileSize;
	}

	/**
	 * Runs on the request thread. A read that breaks off part way leaves the part in the file and
	 * suspends the download.
	 */
	DownloadResult save(HttpResponse response) {
		// The target is taken and cleared, so one start serves one reply. A second reply without a
		// new start is refused.
		File target = file;
		file = null;
		fileSize = 0;
		HttpEntity entity = response.getEntity();
		if (target == null || response.getStatusLine().getStatusCode() != 200 || entity == null) {
			UpgradeManager.logError("download refused:" + response.getStatusLine());
			return DownloadResult.DOWNLOAD_FAIL;
		}
		// Negative when the server sends no length; the service then shows no progress bar.
		long total = entity.getContentLength();
		OutputStream out;
		try {
			target.getParentFile().mkdirs();
			out = new FileOutputStream(target);
		} catch (IOException e) {
			UpgradeManager.logError("download file:" + e.getMessage());
			return DownloadResult.DOWNLOAD_FAIL;
		}
		DownloadResult result = DownloadResult.DOWNLOAD_SUCCESS;
		try {
			InputStream in = entity.getContent();
			byte[] buffer = new byte[8192];
			long reported = 0;
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
				fileSize += count;
				// Progress goes out at least 64 KiB apart. With 8 KiB reads, a 200 KiB file
				// reports at 64, 128 and 192 KiB, then 200 KiB at the end.
				if (fileSize - reported >= 65536) {
					reported = fileSize;
					postProgress(total);
				}
			}
			// The final size is posted only after a complete read.
			postProgress(total);
		} catch (IOException e) {
			UpgradeManager.logError("download broken:" + e.getMessage());
			result = DownloadResult.DOWNLOAD_SUSPEND;
		} finally {
			try {
				out.close();
			} catch (IOException e) {
				UpgradeManager.logError("download close:" + e.getMessage());
				// A failed close turns even a complete or broken-off read into a failure.
				result = DownloadResult.DOWNLOAD_FAIL;
			}
		}
		return result;
	}

	private void postProgress(long total) {
		Message msg = upgradeManager.handler.obtainMessage(4);
		Bundle bundle = new Bundle();
		bundle.putLong("DownSize", fileSize);
		bundle.putLong("TotalSize", total);
		msg.setData(bundle);
		upgradeManager.handler.sendMessage(msg);
	}
}
