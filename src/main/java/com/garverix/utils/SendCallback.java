package com.garverix.utils;

import android.os.Handler;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads an address lookup reply for an AddressResolver: the address object of a status 200 reply
 * goes to its handler as the result, anything else as an error.
 */
final class SendCallback implements ResponseHandler {
	private AddressResolver resolver;

	SendCallback(AddressResolver resolver) {
		this.resolver = resolver;
	}

	@Override
	public final int handleResponse(String command, HttpRequest httpRequest, HttpResponse httpResponse) {
		// The outcome is tested first, so a null response never reaches getStatusLine.
		if (httpRequest != HttpRequest.SERVER_RESPONSE || httpResponse.getStatusLine().getStatusCode() != 200) {
			AddressResolver.logWarning("httpResponse->no address reply");
			resolver.sendErrorMessage();
			return 1;
		}
		try {
			JSONObject reply = new JSONObject(EntityUtils.toString(httpResponse.getEntity(), "UTF-8"));
			// A reply without location or address throws JSONException and is reported as an
			// error.
			JSONObject address = reply.getJSONObject("location").getJSONObject("address");
			Handler handler = resolver.resultHandler;
			// Without a handler, the address is dropped.
			if (handler != null) {
				handler.sendMessage(handler.obtainMessage(1, address));
			}
		} catch (IOException e) {
			AddressResolver.logWarning("IOException->" + e.getMessage());
			resolver.sendErrorMessage();
		} catch (JSONException e) {
			AddressResolver.logWarning("JSONException->" + e.getMessage());
			resolver.sendErrorMessage();
		}
		// Always 1: a lookup is never retried, and the queue moves on either way.
		return 1;
	}
}
