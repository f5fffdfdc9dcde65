/*
 * Handles an HTTP response, given its command name and request, and returns an int code.
 */
package com.garverix.utils;

import org.apache.http.HttpResponse;

public interface ResponseHandler {
	int handleResponse(String command, HttpRequest httpRequest, HttpResponse httpResponse);
}
