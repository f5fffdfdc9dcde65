/*
 * Handles UpgradeManager's messages on the handler thread, chosen by message code. Code 1 passes
 * the parsed upgrade info to the upgrade listener, and code 2 either retries or gives up after a
 * communication error. Code 3 records a download result and resumes the request queue, and code 4
 * forwards download progress. For code 2, obj holds the command name; for code 3, it holds a
 * DownloadResult.
 */
package com.garverix.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import org.json.JSONException;
import org.json.JSONObject;

final class UpgradeHandler extends Handler {
	private UpgradeManager upgradeManager;
	
	UpgradeHandler(UpgradeManager pOwner) {
		super();
		upgradeManager = pOwner;
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			JSONObject upgradeInfo = (JSONObject) msg.obj;

			String newVersion = null;
			String newApk = null;
			String remark = null;
			boolean displayAD = true;
			try {
				// The version fields are read only when NewAPK is present; otherwise the listener
				// gets a null version, file and remark. A NewAPK without NewVer throws, the error
				// is logged, and the listener is not called.
				if (upgradeInfo.has("NewAPK")) {
					newVersion = upgradeInfo.getString("NewVer");
					newApk = upgradeInfo.getString("NewAPK");
					remark = upgradeInfo.has("VersionRemark") ? upgradeInfo.getString("VersionRemark") : null;
				}
				
				// DisplayAD defaults to true when absent.
				displayAD = upgradeInfo.has("DisplayAD") ? upgradeInfo.getBoolean("DisplayAD") : true;

				if (upgradeManager.upgradeListener != null) {
					upgradeManager.upgradeListener.onUpgradeInfo(newVersion, newApk, remark, displayAD);
				}
			} catch (JSONException e) {
				UpgradeManager.logError("JSONException:" + e.getMessage());
			}
			break;

		case 2:
			UpgradeManager.logDebug("COMM_ERROR->mCurCommTimes:" + upgradeManager.commTimes);
			// Once a download is suspended, upgrade errors schedule no retry.
			if (msg.obj.equals("CMD_UPGRADE") && upgradeManager.upgradeState == UpgradeState.DOWNLOAD_SUSPEND) {
				break;
			}
			// The retry delay is commTimes × 30 s. From the reset value of 1, the first error
			// waits 30 s and raises commTimes to 2, so the next error gives up.
			if (upgradeManager.commTimes < 2) {
				upgradeManager.handler.postDelayed(upgradeManager.retryRunnable, upgradeManager.commTimes * 30000);
				upgradeManager.commTimes += 1;
				if (msg.obj.equals("CMD_UPGRADE")) {
					upgradeManager.upgradeState = UpgradeState.COMM_ERROR;
				}
			} else {
				// 重试都失败
				upgradeManager.commTimes = 1; // reset
				if (msg.obj.equals("CMD_UPGRADE")) {
					upgradeManager.onUpgradeFailed();
				} else if (msg.obj.equals("CMD_REGISTER")) {
					if (upgradeManager.upgradeListener != null) {
						upgradeManager.upgradeListener.onRegisterFailed();
					}
					
					upgradeManager.finishRegister();
				}
			}
			break;
		case 3:
			DownloadResult result = (DownloadResult) msg.obj;
			UpgradeManager.logDebug("DOWNLOAD_RESULT->result:" + result);
			
			// Success and failure both end the upgrade; a suspend also cancels any pending retry.
			switch (result) {
				case DOWNLOAD_SUCCESS:
				case DOWNLOAD_FAIL:
					upgradeManager.upgradeState = UpgradeState.NOT_UPGRADE;
					upgradeManager.requestQueue.resumeRequest();
					break;
				case DOWNLOAD_SUSPEND:
					upgradeManager.upgradeState = UpgradeState.DOWNLOAD_SUSPEND;
					upgradeManager.handler.removeCallbacks(upgradeManager.retryRunnable);
					upgradeManager.requestQueue.resumeRequest();
					break;
			}
			
			if (upgradeManager.downloadListener != null) {
				upgradeManager.downloadListener.onDownloadResult(result, upgradeManager.downloader.getFileSize());
			}
			break;
		case 4:
			if (upgradeManager.downloadListener != null) {
				Bundle bundle = msg.getData();
				// Missing DownSize or TotalSize keys read as 0 through Bundle.getLong.
				upgradeManager.downloadListener.onDownloadProgress(bundle.getLong("DownSize"), bundle.getLong("TotalSize"));
			}
			break;
		}
		super.handleMessage(msg);
	}
}
