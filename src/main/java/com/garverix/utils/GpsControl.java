/*
 * Turns GPS fixes into a running distance and moving time, and reports them, with the GPS state,
 * to one GpsMonitorListener. startMonitor reads thresholds from shared preferences and registers
 * the location and GPS status listeners built in the constructor. stopMonitor removes them, and
 * close also clears the totals and the counter. The static locationChanged compares each fix with
 * the previous fix and with an anchor fix. Distance joins the total only once a fix is both
 * minDistance away from the anchor and minTime later, and the anchor then moves to that fix.
 */
package com.garverix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.garverix.App;

public final class GpsControl {
	LocationManager locationManager;
	
	private GpsState gpsStatus = GpsState.DISABLED;
	GpsCounter counter;
	
	private final int defaultMinDistance = 5; // meters
	private final int defaultMinTime = 2000;  // millisecond
	private final int defaultMinAccuracy = 200; // meters
	private final int noValue = -1;
	private final int pollDelay = 3000;
	/**
	 * Number of repeated or flagged fixes in a row before the status falls back to SEARCHING.
	 */
	private final int maxStaleCount = 4;
	private final int maxRetries = 4;
	
	int minTime;
	int minDistance;
	int minAccuracy;

	GpsMonitorListener listener;
	Handler handler;

	/**
	 * Metres committed each time the anchor moves; callers can also set it through
	 * setAccumulatedDistance.
	 */
	float accumulatedDistance;
	/**
	 * Provisional metres from the anchor, shown on top of the total until the anchor moves; it is
	 * cleared when the anchor is set and on resume.
	 */
	float tempDistance;

	long lastStartTime;

	boolean paused;
	/**
	 * Consecutive stale fixes; it is reset once a fix passes both stale checks.
	 */
	int staleCount;
	/**
	 * Sum of the time gaps between moving fixes, in ms; it is reported in whole seconds by integer
	 * division, so 2999 ms gives 2.
	 */
	long elapsedMillis;
	
	boolean moving;
	
	private SharedPreferences prefs;
	
	Location lastLocation;
	Location anchorLocation;

	private LocationListener locationListener; 
	private GpsStatus.Listener gpsStatusListener;
	Runnable pollTask;
	
	public GpsControl(Context context) {
		pollTask = new PollRunnable(this);
		locationListener = new GpsLocationListener(this);
		gpsStatusListener = new GpsStatusListener(this);
		
		logDebug("GpsControl");
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		handler = new Handler();
		
		lastStartTime = 0;
		
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Preferences hold these values as strings: a missing key, or text such as "abc" that fails
	 * parseInt, yields defaultValue.
	 */
	private static int readIntPref(SharedPreferences prefs, String id, int defaultValue) {
		String prefStr = prefs.getString(id, null);
		int retVal = defaultValue;
		if (prefStr != null) {
			try {
				retVal = Integer.parseInt(prefStr);
			} catch (NumberFormatException nfe) {
				// ignore
			}
		}
		return retVal;
	}

	// handles a new fix reported by the location listener
	static void locationChanged(GpsControl control, Location location) {
		logDebug("locChanged");
		if (location != null) {
			// Without both a previous fix and an anchor, as after start, resetDistance or resume,
			// the fix skips every check and becomes the anchor below.
			if (control.lastLocation != null && control.anchorLocation != null) {
				if (control.lastLocation.getTime() == location.getTime()) {
					logDebug("location time not change.");
					control.staleCount++;
					// The test is equality, so SEARCHING is set once, when the count reaches 4;
					// later stale fixes only keep counting.
					if (control.staleCount == control.maxStaleCount) {
						control.setStatus(GpsState.SEARCHING);
						control.moving = false;
					}
					return;
				}
				if (location.getAccuracy() == 6666.0F) {
					logDebug("Accuracy is 6666.0");
					control.staleCount++;
					if (control.staleCount == control.maxStaleCount) {
						control.setStatus(GpsState.SEARCHING);
						control.moving = false;
					}
					return;
				}
				control.staleCount = 0;
				control.setStatus(GpsState.FIXED);
				// A drop from positive speed to zero signals a stop, and processing goes on.
				// Otherwise, a fix at least 28 m/s faster than the previous one is dropped without
				// updating lastLocation: with a previous speed of 2.0 and a new speed of 30.0, the
				// new fix is dropped.
				if (control.lastLocation.getSpeed() > 0.0F && location.getSpeed() == 0.0F) {
					control.listener.onStopped();
				} else if (location.getSpeed() - 28.0F >= control.lastLocation.getSpeed()) {
					logWarning("Speed too big! speed:" + location.getSpeed());
					return;
				}
				// Inaccurate fixes are reported with the committed total only; while paused, they
				// also become the anchor and the last fix.
				if (location.getAccuracy() > control.minAccuracy) {
					control.listener.onLocation(location, control.accumulatedDistance, control.elapsedMillis / 1000L, false);
					logDebug("locChanged->Accuracy > mMinAccuracy(:" + location.getAccuracy() + ")");
					if (control.paused) {
						control.anchorLocation = location;
						control.lastLocation = location;
					}
					return;
				}
				float distance = location.distanceTo(control.anchorLocation);
				logDebug("locChanged->distance:" + distance + ", mTmpDistance:" + control.tempDistance);
				// tempDistance only grows, and only in steps of at least 1 m: with tempDistance at
				// 3.5, a distance of 4.2 leaves it at 3.5, and 4.6 raises it.
				if (distance >= 1.0 && distance >= control.tempDistance + 1.0) {
					control.tempDistance = distance;
				}
				// Time is counted only between fixes that show both distance from the anchor and a
				// nonzero speed, and never while paused.
				if (distance > 0.0F && location.getSpeed() != 0.0F) {
					control.moving = true;
					if (!control.paused) {
						control.elapsedMillis += location.getTime() - control.lastLocation.getTime();
					}
				} else {
					control.moving = false;
				}
				control.lastLocation = location;
				// not far or long enough from the anchor yet: report without moving the anchor
				if (distance < control.minDistance || location.getTime() < control.anchorLocation.getTime() + control.minTime) {
					if (control.paused) {
						control.listener.onLocation(location, control.accumulatedDistance, control.elapsedMillis / 1000L, false);
						return;
					}
					control.listener.onLocation(location, control.tempDistance + control.accumulatedDistance, control.elapsedMillis / 1000L, false);
					return;
				}
				// Both thresholds are met, so the whole anchor distance is committed and the code
				// falls through to move the anchor. With the defaults of 5 m and 2000 ms, an
				// anchor at time 0 and a fix at 2500 ms that is 6 m away add 6 to the total.
				if (!control.paused) {
					control.accumulatedDistance = distance + control.accumulatedDistance;
				}
			}
			control.anchorLocation = location;
			control.lastLocation = location;
			control.tempDistance = 0.0F;
			// A fix that reaches this point from the anchored path has already passed the accuracy
			// check, so only a first fix can be reported with stableFlag false.
			if (location.getAccuracy() > control.minAccuracy) {
				control.listener.onLocation(location, control.accumulatedDistance, control.elapsedMillis / 1000L, false);
				logDebug("locChanged->Accuracy > mMinAccuracy(:" + location.getAccuracy() + ") \uff5e\uff5e\uff5e\uff5e\uff5e");
			} else {
				control.listener.onLocation(location, control.accumulatedDistance, control.elapsedMillis / 1000L, true);
			}
		}
	}

	static void changeStatus(GpsControl control, GpsState newStatus) {
		control.setStatus(newStatus);
	}

	/**
	 * The listener hears only real changes, so startMonitor must set it before any status change
	 * arrives.
	 */
	private void setStatus(GpsState newStatus) {
		if (newStatus != gpsStatus) {
			logDebug("gpsStatusChaged->status:" + newStatus + ", mGpsStatus:" + gpsStatus);
			this.gpsStatus = newStatus;
			listener.onStatusChanged(gpsStatus);
		}
	}

	// polls faster while a fix is held
	static void schedulePoll(GpsControl control) {
		// Removing the task first keeps at most one poll pending.
		control.handler.removeCallbacks(control.pollTask);
		if (control.isFixed()) {
			control.handler.postDelayed(control.pollTask, 1500L);
		} else {
			control.handler.postDelayed(control.pollTask, control.pollDelay);
		}
	}
	
	static void logDebug(String msg) {
		App.getInstance().getLogger().debug(LogCategory.GpsControl, msg);
	}
	
	static void logWarning(String msg) {
		App.getInstance().getLogger().warning(LogCategory.GpsControl, msg);
	}

	public final int startMonitor(GpsMonitorListener gpsMonitorListener) {
		logDebug("startMonitor->mGpsStatus:" + gpsStatus);

		// Monitoring is already running in any state other than DISABLED, so this returns 0
		// without registering again.
		if (gpsStatus != GpsState.DISABLED) {
			return 0;
		}

		if (!hasGpsDevice()) {
			logWarning("startMonitor->Gps device not exist!");
			return -1;
		}

		this.listener = gpsMonitorListener;
		// The state is set directly, so the listener is not told of this first SEARCHING state.
		gpsStatus = GpsState.SEARCHING;
		
		if (counter == null) {
			counter = new GpsCounter(this);
		}
		
		// Thresholds are read again on every start, so a preference change takes effect from the
		// next start.
		minTime = readIntPref(prefs, "pref_min_timeinterval_key", defaultMinTime);
		minDistance = readIntPref(prefs, "pref_min_distanceinterval_key", defaultMinDistance);
		minAccuracy = readIntPref(prefs, "pref_min_accuracy_key", defaultMinAccuracy);
		
		logDebug("startMonitor->mMinTime:" + minTime + ", mMinDistance:" + minDistance + ", mMinAccuracy" + minAccuracy);

		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, locationListener);
		locationManager.addGpsStatusListener(gpsStatusListener);
		return 0;
	}

	public final void stopMonitor() {
		logDebug("stopMonitor->mGpsStatus:" + gpsStatus);
		if (gpsStatus != GpsState.DISABLED) {
			handler.removeCallbacks(pollTask);
			locationManager.removeGpsStatusListener(gpsStatusListener);
			locationManager.removeUpdates(locationListener);
			gpsStatus = GpsState.DISABLED;
		}
	}

	public final void setAccumulatedDistance(float distance) {
		accumulatedDistance = distance;
	}

	public final void setElapsedTime(long elapsed) {
		elapsedMillis = elapsed;
	}

	/**
	 * Resuming drops the anchor and the provisional distance, so the next fix becomes a fresh
	 * anchor and ground covered while paused is never added.
	 */
	public final void setPaused(boolean b) {
		if (paused != b) {
			if (b == false) {
				anchorLocation = null;
				tempDistance = 0;
			}
			paused = b;
		}
	}

	public final Location getLastLocation() {
		if (!hasGpsDevice()) {
			return null;
		}
		return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	}

	public final boolean hasGpsDevice() {
		try {
			return (locationManager.getProvider(LocationManager.GPS_PROVIDER) != null);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
	
	public final boolean isGpsEnabled() {
		if (!hasGpsDevice()) {
			return false;
		}
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public final boolean isFixed() {
		return gpsStatus == GpsState.FIXED;
	}

	public final boolean isMonitoring() {
		return gpsStatus != GpsState.DISABLED;
	}

	public final void resetDistance() {
		logDebug("resetDistance");
		accumulatedDistance = 0;
		elapsedMillis = 0;
		// Clearing both fixes makes the next fix take the first-fix path in locationChanged.
		anchorLocation = null;
		lastLocation = null;
	}

	public final long getElapsedSeconds() {
		return elapsedMillis / 1000;
	}

	public final int getMinAccuracy() {
		return minAccuracy;
	}

	public final GpsCounter getCounter() {
		return counter;
	}

	public final void close() {
		logDebug("close");
		stopMonitor();
		resetDistance();
		counter = null;
	}
	

	/** True while the latest fixes show movement (a distance and a speed above zero). */
	public final boolean hasSpeed() {
		return moving;
	}
}
