/*
 * Handles the HTTP reply to an address lookup. On a 200 response it reads the whole body, parses
 * it as JSON, takes the address object nested under location, and posts it to the owner's handler
 * as message code 1. A request marker other than SERVER_RESPONSE, a null response, a non-200
 * status, or a read or JSON failure calls the owner's cancelRequest instead. The method returns 1
 * on every path.
 */
package com.garverix;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

import com.garverix.utils.HttpRequest;
import com.garverix.utils.ResponseHandler;

final class AddressResponseHandler implements ResponseHandler {

	private AddressQuery owner;
	
	AddressResponseHandler(AddressQuery owner) {
		this.owner = owner;
	}

	@Override
	public final int handleResponse(String threadName, HttpRequest request, HttpResponse httpResponse) {
		if (request != HttpRequest.SERVER_RESPONSE) {
			AddressQuery.logInfo("httpResponse-> Comm error");
			owner.cancelRequest();
			return 1;
		}
		if (httpResponse == null) {
			AddressQuery.logInfo("httpResponse->Response is null");
			owner.cancelRequest();
		}
		else {
			AddressQuery.logInfo("httpResponse->StatusCode:" + httpResponse.getStatusLine().getStatusCode());
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = httpResponse.getEntity();
				try {
					// Lines are joined with no separator, so line breaks in the body are dropped;
					// each line is also logged as it is read.
					BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
					String line = reader.readLine();
					StringBuffer sb = new StringBuffer();
					while (line != null) {
						AddressQuery.logInfo(line);
						sb.append(line);
						line = reader.readLine();
					}					
					reader.close();

			        JSONObject jResult = new JSONObject(sb.toString());
					// JSONObject.get throws JSONException when location or address is missing, and
					// the catch below turns that into a cancel.
					JSONObject address = (JSONObject) ((JSONObject) jResult.get("location")).get("address");
			
					// With no handler set, the parsed address is dropped and the request is not
					// cancelled.
					if (owner.handler != null) owner.handler.sendMessage(owner.handler.obtainMessage(1, address));
				} catch (IllegalStateException e) {
			        AddressQuery.logError("IllegalStateException->" + e.getMessage());
					owner.cancelRequest();
				} catch (IOException e) {
			        AddressQuery.logError("IOException->" + e.getMessage());
					owner.cancelRequest();
				} catch (JSONException e) {
			        AddressQuery.logError("JSONException->" + e.getMessage());
					owner.cancelRequest();
				}
			} else owner.cancelRequest();
		}
		return 1;
	}
}
