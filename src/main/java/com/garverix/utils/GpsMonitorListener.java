/*
 * Receives GpsControl's status changes, its reported fixes with running totals, and its stops.
 */
package com.garverix.utils;

import android.location.Location;

public interface GpsMonitorListener {
	void onStatusChanged(GpsState newStatus);
	
	/**
	 * stableFlag is true only when the fix became the new anchor within minAccuracy.
	 */
	void onLocation(Location location, float totalDistance, long totalSeconds, boolean stableFlag);
	
	void onStopped();
	
	void onCounterChanged(GpsCounter counter);
}
