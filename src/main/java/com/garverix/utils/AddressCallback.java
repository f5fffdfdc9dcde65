/*
 * Callback that AddressResolver.requestAddress stores to receive a resolved address string.
 */
package com.garverix.utils;

public interface AddressCallback {
	void onAddressResolved(String addr);
}
