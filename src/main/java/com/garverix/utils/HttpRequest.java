package com.garverix.utils;

/**
 * How a queued request ended: the server answered (its response is handed on) or it could not be
 * reached (no response).
 */
public enum HttpRequest {
	/**
	 * With COMM_ERROR the response is null, so check this before touching the response.
	 */
	SERVER_RESPONSE, COMM_ERROR
}
