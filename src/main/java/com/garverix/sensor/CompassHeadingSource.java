package com.garverix.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Compass heading source for the map's position marker: listens to the orientation sensor while
 * registered. The heading is in degrees from north (0..360), or -1 while no compass reading is
 * available.
 */
public final class CompassHeadingSource implements SensorEventListener {

	/**
	 * The most recently constructed source.
	 */
	private static CompassHeadingSource instance = null;

	private SensorManager sensorManager = null;
	private float compassHeading = -1;

	public CompassHeadingSource(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// Each new source replaces the last, so getInstance returns the newest, registered or not,
		// and null before any is made.
		instance = this;
	}

	public static CompassHeadingSource getInstance() {
		return instance;
	}

	/**
	 * Starts listening to the orientation sensor; without one the heading stays -1.
	 */
	public final void register() {
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		if (sensor != null) {
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
		}
	}

	/**
	 * Stops listening; the heading is unknown again.
	 */
	public final void unregister() {
		sensorManager.unregisterListener(this);
		// Reset so a stale heading is not reported while nothing listens.
		compassHeading = -1;
	}

	public final float getCompassHeading() {
		return compassHeading;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Keeps readings of other sensors out, should this listener be registered for more than
		// one.
		if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			// For the orientation sensor, values[0] is the azimuth in degrees from magnetic north.
			compassHeading = event.values[0];
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
