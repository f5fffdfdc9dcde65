package com.garverix.utils;

import android.content.Context;
import android.os.Handler;

import com.garverix.App;
import com.garverix.R;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the upgrade server: posts the registration (CMD_REGISTER) and the upgrade check
 * (CMD_UPGRADE) to its /upgrade address as JSON {Command, Package, Version, VersionCode}, queues the
 * APK download, and hands the outcomes to its listeners on the thread that created it.
 */
public final class UpgradeManager {

	/** Outcome of the upgrade check and of the registration. */
	interface UpgradeListener {
		void onUpgradeInfo(String version, String apk, String remark, boolean displayAD);

		void onRegisterFailed();
	}

	/** Progress and end of the APK download. */
	interface DownloadListener {
		void onDownloadResult(DownloadResult result, long fileSize);

		void onDownloadProgress(long downSize, long totalSize);
	}

	UpgradeListener upgradeListener = null;
	DownloadListener downloadListener = null;
	final ApkDownloader downloader;
	/**
	 * Counts tries. Reset to 1 when a reply is read or a download starts.
	 */
	volatile int commTimes = 1;
	final Handler handler;
	final RetryRunnable retryRunnable;
	volatile UpgradeState upgradeState = UpgradeState.NOT_UPGRADE;
	final RequestSender requestQueue;
	private final String serverUrl;

	UpgradeManager(Context context) {
		handler = new UpgradeHandler(this);
		retryRunnable = new RetryRunnable(this);
		downloader = new ApkDownloader(this);
		requestQueue = new RequestSender(new ResponseDispatcher(this));
		serverUrl = context.getString(R.string.server_address) + "/upgrade";
	}

	static void logError(String message) {
		App.getInstance().getLogger().error(LogCategory.App, "Upgrade " + message);
	}

	static void logDebug(String message) {
		App.getInstance().getLogger().debug(LogCategory.App, "Upgrade " + message);
	}

	/**
	 * Queues the registration and the upgrade check, unless requests are still queued.
	 */
	void checkUpgrade() {
		// A non-empty queue means a check or a download is running; queuing another would
		// duplicate it.
		if (!requestQueue.requests.isEmpty()) {
			return;
		}
		upgradeState = UpgradeState.NOT_UPGRADE;
		try {
			// The queue is in order, so the registration always goes before the check.
			requestQueue.post("CMD_REGISTER", serverUrl, command("CMD_REGISTER"));
			requestQueue.post("CMD_UPGRADE", serverUrl, command("CMD_UPGRADE"));
		} catch (JSONException e) {
			logError("JSONException:" + e.getMessage());
		}
	}

	/** Queues the download of the APK at uri into target. */
	void download(String uri, File target) {
		upgradeState = UpgradeState.DOWNLOADING;
		commTimes = 1;
		downloader.start(target);
		// Sent as CMD_UPGRADE, so the reply reaches handleUpgrade, which tells a download from a
		// check by the head's method.
		requestQueue.download("CMD_UPGRADE", uri);
	}

	/** Stops all requests; no listener is called afterwards. */
	void release() {
		upgradeListener = null;
		downloadListener = null;
		// The pending retry is removed before cancelling, so it cannot send again.
		handler.removeCallbacks(retryRunnable);
		requestQueue.cancel();
	}

	/**
	 * The check or download failed on every try: a download ends as failed, a check is given up.
	 */
	void onUpgradeFailed() {
		// A download ends through message 3 like any other result. A check drops its head request
		// so the queue goes on.
		if (downloadAtHead()) {
			handler.sendMessage(handler.obtainMessage(3, DownloadResult.DOWNLOAD_FAIL));
		} else {
			upgradeState = UpgradeState.NOT_UPGRADE;
			requestQueue.resumeRequest();
		}
	}

	/** The registration is over: the queue moves on. */
	void finishRegister() {
		requestQueue.resumeRequest();
	}

	/**
	 * Runs on the request thread. A reply refusing the registration (RegSuccess false) goes to the
	 * listener as a failed registration; a reply that cannot be read counts as a communication error
	 * and holds the request for a retry.
	 */
	static int handleRegister(UpgradeManager manager, HttpRequest httpRequest, HttpResponse httpResponse) {
		JSONObject reply = readReply(httpRequest, httpResponse);
		if (reply == null) {
			manager.handler.sendMessage(manager.handler.obtainMessage(2, "CMD_REGISTER"));
			// 0 holds the request at the head; message 2 names the command to retry.
			return 0;
		}
		// A readable reply resets the try count.
		manager.commTimes = 1;
		// A reply without RegSuccess counts as refused.
		if (!reply.optBoolean("RegSuccess", false)) {
			final UpgradeManager owner = manager;
			// Posted to the handler's thread. The listener is read at run time, so a release in
			// between suppresses the call.
			manager.handler.post(new Runnable() {
				@Override
				public void run() {
					if (owner.upgradeListener != null) {
						owner.upgradeListener.onRegisterFailed();
					}
				}
			});
		}
		return 1;
	}

	/**
	 * Runs on the request thread: the reply to the check goes to the handler as upgrade info; the
	 * APK reply is saved, and the download stays at the head of the queue until the handler has its
	 * result.
	 */
	int handleUpgrade(HttpRequest httpRequest, HttpResponse httpResponse) {
		// A download that could not reach the server falls through to readReply, gets null and is
		// retried like a check.
		if (httpRequest == HttpRequest.SERVER_RESPONSE && downloadAtHead()) {
			// Saved on this thread before the handler learns the result. The 0 keeps the download
			// at the head until then.
			handler.sendMessage(handler.obtainMessage(3, downloader.save(httpResponse)));
			return 0;
		}
		JSONObject reply = readReply(httpRequest, httpResponse);
		if (reply == null) {
			handler.sendMessage(handler.obtainMessage(2, "CMD_UPGRADE"));
			return 0;
		}
		commTimes = 1;
		handler.sendMessage(handler.obtainMessage(1, reply));
		return 1;
	}

	private boolean downloadAtHead() {
		RequestSender.Request head = requestQueue.requests.peekFirst();
		// DOWNLAD is the enum's spelling.
		return head != null && head.method == HttpMethod.DOWNLAD;
	}

	private JSONObject command(String name) throws JSONException {
		App app = App.getInstance();
		JSONObject params = new JSONObject();
		params.put("Command", name);
		params.put("Package", app.getPackageName());
		params.put("Version", app.getVersionName());
		params.put("VersionCode", app.getVersionCode());
		return params;
	}

	private static JSONObject readReply(HttpRequest httpRequest, HttpResponse httpResponse) {
		if (httpRequest != HttpRequest.SERVER_RESPONSE || httpResponse.getStatusLine().getStatusCode() != 200) {
			logError("no reply");
			return null;
		}
		try {
			return new JSONObject(EntityUtils.toString(httpResponse.getEntity(), "UTF-8"));
		} catch (IOException e) {
			logError("IOException:" + e.getMessage());
		} catch (JSONException e) {
			logError("JSONException:" + e.getMessage());
		}
		return null;
	}
}
