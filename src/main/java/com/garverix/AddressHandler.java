package com.garverix;

import android.os.Handler;
import android.os.Message;

import org.json.JSONObject;

/**
 * Hands the outcome of an AddressQuery to its remark callback on the UI thread: message 1 holds
 * the address object of the reply and gives its text, message 2 (failure) gives null.
 */
final class AddressHandler extends Handler {

	private AddressQuery owner;

	AddressHandler(AddressQuery owner) {
		this.owner = owner;
	}

	@Override
	public void handleMessage(Message msg) {
		String address = null;
		if (msg.what == 1) {
			address = com.garverix.utils.AddressHandler.formatAddress((JSONObject) msg.obj);
		}
		AddressQuery.logInfo("address result " + msg.what + ": " + address);
		if (owner.addressCallback != null) {
			owner.addressCallback.onRemarkEntered(address);
		}
	}
}
