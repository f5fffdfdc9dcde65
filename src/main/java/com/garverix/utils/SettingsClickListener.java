package com.garverix.utils;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.garverix.view.ConfirmDialog;

/**
 * Opens the system's network settings from the address lookup's "no network" prompt and closes
 * the prompt.
 */
final class SettingsClickListener implements View.OnClickListener {

	private AddressResolver resolver;
	private final ConfirmDialog dialog;

	SettingsClickListener(AddressResolver resolver, ConfirmDialog dialog) {
		this.resolver = resolver;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		AddressResolver.logDebug("open network settings");
		Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
		// NEW_TASK lets startActivity work from a context that is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		dialog.getContext().startActivity(intent);
		// Closed after starting settings, so the prompt is gone on return.
		dialog.dismiss();
	}
}
