/*
 * Package-private set of request kinds used within this package.
 */
package com.garverix.utils;

enum HttpMethod {
	POST, GET, DOWNLAD
}
