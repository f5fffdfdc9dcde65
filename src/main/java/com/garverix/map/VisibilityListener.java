package com.garverix.map;

/**
 * Callback for visibility changes.
 */
public interface VisibilityListener {

	/**
	 * Receives the new visibility state.
	 */
	void onVisibilityChanged(boolean visible);
}
