package com.garverix.view;

/**
 * Receives the value chosen or edited in a dialog together with the data the dialog was opened
 * with.
 */
public interface EditCallback {
	/**
	 * The meaning of the returned int is left to the dialog that calls it.
	 */
	int onItemSelected(Object value, Object data);
}
