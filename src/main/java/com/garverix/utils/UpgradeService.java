package com.garverix.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.garverix.App;
import com.garverix.R;

import java.io.File;

/**
 * Runs the upgrade check and the registration ("intent.extra.garverix.CHECK_UPGRADE") and
 * downloads a new version ("intent.extra.garverix.UPGRADE" with Version and Uri) into the app's
 * folder, showing the progress as a notification and opening the installer when it is complete.
 * The outcomes go to the main screen as the broadcasts "intent.extra.garverix.UPGRADE_CONFIRM"
 * (Version, Uri, VersionRemark) and, for a failed registration, "intent.extra.garverix.REGISTER_PESPOND"
 * (RegSuccess and ShowAD false).
 */
public final class UpgradeService extends Service implements UpgradeManager.UpgradeListener,
		UpgradeManager.DownloadListener {
	private UpgradeManager upgradeManager;
	private NotificationManager notificationManager;
	private String version;
	private File apkFile;

	@Override
	public void onCreate() {
		super.onCreate();
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		upgradeManager = new UpgradeManager(this);
		upgradeManager.upgradeListener = this;
		upgradeManager.downloadListener = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// An intent without an action does nothing.
		String action = intent == null ? null : intent.getAction();
		UpgradeManager.logDebug("onStartCommand:" + action);
		if ("intent.extra.garverix.UPGRADE".equals(action)) {
			version = intent.getStringExtra("Version");
			// Version "2.1" gives GarveRix2.1.apk in the app folder; a file of that name is
			// overwritten.
			apkFile = new File(App.getAppDirectory(), "GarveRix" + version + ".apk");
			upgradeManager.download(intent.getStringExtra("Uri"), apkFile);
			// A total of 0 shows the text without a progress bar.
			showProgress(R.string.upgrade_downloading, 0, 0);
		} else if ("intent.extra.garverix.CHECK_UPGRADE".equals(action)) {
			upgradeManager.checkUpgrade();
		}
		// Not restarted after being killed, so a broken-off download is not resumed.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		upgradeManager.release();
		super.onDestroy();
	}

	@Override
	public void onUpgradeInfo(String version, String apk, String remark, boolean displayAD) {
		UpgradeManager.logDebug("upgrade info:" + version + " " + apk + " DisplayAD:" + displayAD);
		// Without an APK address, nothing is broadcast.
		if (apk == null) {
			return;
		}
		Intent confirm = new Intent("intent.extra.garverix.UPGRADE_CONFIRM");
		confirm.putExtra("Version", version);
		confirm.putExtra("Uri", apk);
		confirm.putExtra("VersionRemark", remark);
		sendBroadcast(confirm);
	}

	/** The registration was refused, or the server could not be reached on any try. */
	@Override
	public void onRegisterFailed() {
		Intent respond = new Intent("intent.extra.garverix.REGISTER_PESPOND");
		respond.putExtra("RegSuccess", false);
		respond.putExtra("ShowAD", false);
		sendBroadcast(respond);
	}

	@Override
	public void onDownloadProgress(long downSize, long totalSize) {
		showProgress(R.string.upgrade_downloading, downSize, totalSize);
	}

	/**
	 * A complete APK is handed to the installer; otherwise the notification says the download
	 * failed.
	 */
	@Override
	public void onDownloadResult(DownloadResult result, long fileSize) {
		UpgradeManager.logDebug("download " + result + " size:" + fileSize);
		if (result == DownloadResult.DOWNLOAD_SUCCESS) {
			// All progress notices share id 2, so this removes the one shown.
			notificationManager.cancel(2);
			Intent install = new Intent(Intent.ACTION_VIEW);
			install.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
			install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(install);
		} else {
			showProgress(R.string.upgrade_download_fail, 0, 0);
		}
		// Stops after either outcome; onDestroy then releases the manager and every queued
		// request.
		stopSelf();
	}

	private void showProgress(int textId, long downSize, long totalSize) {
		Notification.Builder builder = new Notification.Builder(this).setSmallIcon(R.drawable.icon)
				.setContentTitle(getString(R.string.app_name) + " V" + version).setContentText(getString(textId));
		if (totalSize > 0) {
			// Multiplied before dividing, in long: 300000 of 1200000 bytes gives 25.
			builder.setProgress(100, (int) (downSize * 100 / totalSize), false);
		}
		notificationManager.notify(2, builder.build());
	}
}
