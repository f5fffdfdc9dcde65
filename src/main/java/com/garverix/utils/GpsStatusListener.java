package com.garverix.utils;

import android.location.GpsSatellite;
import android.location.GpsStatus;

/**
 * Turns GPS engine events into the fixed state and the satellite counts of its GpsControl.
 */
final class GpsStatusListener implements GpsStatus.Listener {
	private final GpsControl control;

	GpsStatusListener(GpsControl control) {
		this.control = control;
	}

	@Override
	public void onGpsStatusChanged(int event) {
		switch (event) {
		case GpsStatus.GPS_EVENT_FIRST_FIX:
			GpsControl.changeStatus(control, GpsState.FIXED);
			// Polling starts only with the first fix.
			GpsControl.schedulePoll(control);
			break;
		case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
			// Satellites used in the fix count as fixed, the other visible ones as lost.
			GpsStatus status = control.locationManager.getGpsStatus(null);
			int used = 0;
			int lost = 0;
			for (GpsSatellite satellite : status.getSatellites()) {
				if (satellite.usedInFix()) {
					used++;
				} else {
					lost++;
				}
			}
			// Both counts are set before the listener is called, so it sees them together.
			control.counter.setFixCount(used);
			control.counter.setLostCount(lost);
			control.listener.onCounterChanged(control.counter);
			break;
		default:
			break;
		}
	}
}
