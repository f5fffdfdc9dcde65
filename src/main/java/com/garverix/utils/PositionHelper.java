package com.garverix.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the network that address look-ups need is switched on and connected.
 */
public class PositionHelper {
	private final Context context;

	public PositionHelper(Context context) {
		this.context = context;
	}

	private NetworkInfo getActiveNetwork() {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No connectivity service counts as no network.
		return manager == null ? null : manager.getActiveNetworkInfo();
	}

	/** True when the active network is connected. */
	public boolean isNetworkAvailable() {
		NetworkInfo info = getActiveNetwork();
		return info != null && info.isConnected();
	}

	/** True when a network is switched on and available, connected or still connecting. */
	public boolean isEnabled() {
		NetworkInfo info = getActiveNetwork();
		// Available does not mean connected, so this can be true while isNetworkAvailable is
		// false.
		return info != null && info.isAvailable();
	}
}
