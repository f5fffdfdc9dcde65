/*
 * Builds a JSON reverse-geocoding request for a latitude and longitude and posts it through a
 * RequestSender whose response handler is built around this object. The caller's RemarkListener is
 * kept in addressCallback for that handler to answer. If positioning is disabled, the listener
 * gets null at once and nothing is sent. A JSONException logs the error and sends message 2 to the
 * handler through cancelRequest. release cancels the sender and nulls both sender and handler, so
 * requestAddress must not follow release.
 */
package com.garverix;

import android.os.Handler;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import com.garverix.utils.LogCategory;
import com.garverix.utils.RequestSender;

public final class AddressQuery {
	Handler handler;

	private final int stateIdle = 1;
	private final int stateRunning = 2;
	private final int stateDone = 3;

	private RequestSender locator = null;
	RemarkListener addressCallback = null;

	public AddressQuery() {
		locator = new RequestSender(new AddressResponseHandler(this));
		handler = new AddressHandler(this);
	}

	public void release() {
		if (locator != null) {
			locator.cancel();
			locator = null;
		}
		handler = null;
	}

	public void requestAddress(double latitude, double longitude, RemarkListener callback) {
		this.addressCallback = callback;

		if (!App.getInstance().getPositionHelper().isEnabled()) {
			addressCallback.onRemarkEntered(null);
		} else {
			JSONObject params = new JSONObject();
			try {
				params.put("version", "1.1.0");
				params.put("host", "maps.google.com");
				params.put("request_address", true);
				// The country code is upper-cased before comparing: CN gives zh_CN, TW gives
				// zh_TW, and any other country, such as US or DE, gives en_US.
				if (Locale.getDefault().getCountry().toUpperCase().equals("CN")) {
					params.put("address_language", "zh_CN");
				} else if (Locale.getDefault().getCountry().toUpperCase().equals("TW")) {
					params.put("address_language", "zh_TW");
				} else {
					params.put("address_language", "en_US");
				}

				JSONObject location = new JSONObject();
				location.put("longitude", longitude);
				location.put("latitude", latitude);
				params.put("location", location);

				// The URL is the server_address string resource plus "/loc/json"; "GetAddress" is
				// the name passed with the request.
				locator.post("GetAddress", App.getInstance().getString(R.string.server_address) + "/loc/json", params);
			} catch (JSONException e) {
				cancelRequest();
				logError("getAddr->JSONException:" + e.getMessage());
			}
		}
	}

	static void logInfo(String message) {
		App.getInstance().getLogger().info(LogCategory.GetAddress, message);
	}

	static void logError(String message) {
		App.getInstance().getLogger().error(LogCategory.GetAddress, message);
	}

	/**
	 * After release the handler is null, so this call does nothing.
	 */
	void cancelRequest() {
		if (handler != null)
			handler.sendMessage(handler.obtainMessage(2));
	}
}
