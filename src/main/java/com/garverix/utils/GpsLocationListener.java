/*
 * Passes only location fixes on to the GpsControl; status changes and provider enable or disable
 * events are ignored.
 */
package com.garverix.utils;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Hands each GPS fix to its GpsControl.
 */
final class GpsLocationListener implements LocationListener {
	private final GpsControl control;

	GpsLocationListener(GpsControl control) {
		this.control = control;
	}

	@Override
	public void onLocationChanged(Location location) {
		// The control is passed in explicitly, because locationChanged is static.
		GpsControl.locationChanged(control, location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
