/*
 * Single-method callback that receives the index of a chosen item.
 */
package com.garverix.map;

public interface OnIndexSelectedListener {
	void onIndexSelected(int index);
}
