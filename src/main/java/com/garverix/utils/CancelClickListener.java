/*
 * Closes the lookup's prompt through cancel(), so no lookup is started.
 */
package com.garverix.utils;

import android.view.View;

import com.garverix.view.ConfirmDialog;

/**
 * Closes the address lookup's "no network" prompt without a lookup.
 */
final class CancelClickListener implements View.OnClickListener {

	private AddressResolver resolver;
	private final ConfirmDialog dialog;

	CancelClickListener(AddressResolver resolver, ConfirmDialog dialog) {
		this.resolver = resolver;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		AddressResolver.logDebug("network setting cancelled");
		// cancel() rather than dismiss(), so the dialog's cancel listener, if it has one, runs
		// before it closes.
		dialog.cancel();
	}
}
