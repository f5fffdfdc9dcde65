/*
 * Caches the altitude and speed of the latest location fix and pushes each fix to whichever
 * compass and map screens currently exist. A static field holds one registered object: each
 * constructor call registers itself and clearInstance drops it, so getInstance returns null before
 * any construction or after clearing. updateLocation reads each screen's getInstance again before
 * using it and skips a screen that is absent.
 */
package com.garverix;

import android.location.Location;
import android.util.Log;

public final class CommunicationControl {
	
	//register of the instance
	private static CommunicationControl instance = null;
	
	private double altitude = 0;
	private float speed = 0;
	
	public CommunicationControl() {
		instance = this;
	}

	public static CommunicationControl getInstance() {
		return instance;
	}
	
	public static void clearInstance() {
		instance = null;
	}
	
	public final void updateLocation( Location location, int satelliteCount, double distance, boolean isGPS) {
		
		// A null location leaves the cached values unchanged and refreshes no screen.
		if ( location != null) {
			altitude = (int) location.getAltitude();
			speed = location.getSpeed();
			Log.e( "CommunicationControl", "altitude=" + altitude + " speed=" + speed + " distance=" + distance);
			
			if ( TrackCompassActivity.getInstance() != null) {
				TrackCompassActivity.getInstance().updateField( 1);
			}
			if ( TrackMapActivity.getInstance() != null) {
				TrackMapActivity.getInstance().updateInfoPanel( -1, null, null);
			}
			if ( TrackCompassActivity.getInstance() != null) {
				TrackCompassActivity.getInstance().updateField( 2);
				TrackCompassActivity.getInstance().updateField( 6);
				TrackCompassActivity.getInstance().updateField( 5);
				TrackCompassActivity.getInstance().updateField( 0);
			}
			if ( TrackMapActivity.getInstance() != null) {
				TrackMapActivity.getInstance().onLocationUpdate( location, satelliteCount, isGPS);
				TrackMapActivity.getInstance().updateInfoPanel( -1, null, null);
			}
		}
	}
}
