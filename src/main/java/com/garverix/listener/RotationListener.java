package com.garverix.listener;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * Watches how the device is held while registered and hands on its rotation from the natural
 * position in quarter turns counter-clockwise (0..3, numbered as the display rotations are: 1 is
 * the right side up, 2 upside down, 3 the left side up).
 */
public abstract class RotationListener extends OrientationEventListener {

	/**
	 * The byte argument is the sensor rate (SensorManager.SENSOR_DELAY_*).
	 */
	public RotationListener(Context context, byte rate) {
		// The byte rate widens to the int the system listener takes.
		super(context, rate);
	}

	public abstract void onRotationChanged(int index);

	public final void register() {
		enable();
	}

	public final void unregister() {
		disable();
	}

	/**
	 * Degrees clockwise from the natural position (90 is the left side up) become the nearest
	 * quarter turn counter-clockwise.
	 */
	@Override
	public void onOrientationChanged(int degrees) {
		// Unknown, for example while lying flat, is never passed on.
		if (degrees != ORIENTATION_UNKNOWN) {
			// Adding 45 rounds to the nearest quarter and % 4 folds 4 back to 0. For example, 90
			// gives 315/90 = 3, 270 gives 1, 180 gives 2, 20 gives 4 % 4 = 0, and 46 gives 3.
			onRotationChanged(((360 - degrees + 45) / 90) % 4);
		}
	}
}
