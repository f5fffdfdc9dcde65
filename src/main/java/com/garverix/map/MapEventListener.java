/*
 * Callback notified when the map resets and when an index changes.
 */
package com.garverix.map;

/**
 * 地图事件接口
 */

public interface MapEventListener {
	void onReset();

	void onIndexChanged(int index);
}
