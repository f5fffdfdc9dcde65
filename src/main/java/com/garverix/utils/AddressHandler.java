package com.garverix.utils;

import android.os.Handler;
import android.os.Message;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Hands the outcome of an AddressResolver lookup to its callback on the UI thread: message 1 holds
 * the address object of the reply, message 2 is an error. Either way the progress dialog closes.
 */
public final class AddressHandler extends Handler {

	private AddressResolver resolver;

	AddressHandler(AddressResolver resolver) {
		this.resolver = resolver;
	}

	/**
	 * Makes one line of text of a reply's address object (keys country, region, city, county,
	 * street, street_number, premises): largest part first and unseparated for Chinese, smallest
	 * part first and comma separated otherwise. Missing keys, and a part equal to the one before it
	 * (a city that is also its region), are skipped.
	 */
	public static String formatAddress(JSONObject address) {
		String[] keys = { "country", "region", "city", "county", "street", "street_number", "premises" };
		// The device's country, not its language, picks the order. In a non-Chinese locale, {city
		// "Paris", region "Paris", country "France"} gives "Paris, France".
		String country = Locale.getDefault().getCountry().toUpperCase();
		boolean chinese = country.equals("CN") || country.equals("TW");
		StringBuilder text = new StringBuilder();
		String last = "";
		for (int i = 0; i < keys.length; i++) {
			String part = address.optString(chinese ? keys[i] : keys[keys.length - 1 - i], "").trim();
			// Only the part just before is compared, so the same text in parts that are not next
			// to each other is kept twice.
			if (part.length() == 0 || part.equals(last)) {
				continue;
			}
			if (!chinese && text.length() > 0) {
				text.append(", ");
			}
			text.append(part);
			last = part;
		}
		return text.toString();
	}

	@Override
	public void handleMessage(Message msg) {
		// Cleared after dismissing so that a later message does not dismiss the dialog a second
		// time.
		if (resolver.progressDialog != null) {
			resolver.progressDialog.dismiss();
			resolver.progressDialog = null;
		}
		// Stays null for message 2 or any other code, so the callback gets null on error.
		String address = null;
		if (msg.what == 1) {
			address = formatAddress((JSONObject) msg.obj);
		}
		AddressResolver.logDebug("address result " + msg.what + ": " + address);
		if (resolver.callback != null) {
			resolver.callback.onAddressResolved(address);
		}
	}
}
