package com.garverix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Test helper: starts the app as Android does (splash, then the main screen) and plays the host's
 * part: it runs the services the app starts and delivers GPS fixes through the LocationManager.
 */
public final class Launch {
	private static ServiceController<GarveRixService> service;

	private Launch() {
	}

	/** Splash, then MainActivity as the splash starts it; the services it starts are run. */
	public static MainActivity mainScreen() {
		service = null;
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		runServices();
		return main;
	}

	/** Runs every GarveRixService start the app has asked for since the last call, in order. */
	public static void runServices() {
		Intent intent;
		while ((intent = shadowOf(App.getInstance()).getNextStartedService()) != null) {
			if (!GarveRixService.class.getName().equals(intent.getComponent().getClassName())) {
				continue;
			}
			if (service == null) {
				service = Robolectric.buildService(GarveRixService.class, intent).create();
			} else {
				service.withIntent(intent);
			}
			service.startCommand(0, 1);
		}
		ShadowLooper.idleMainLooper();
	}

	/** Three seconds pass, then the GPS reports a fix at lat / lon (degrees). */
	public static Location fix(double lat, double lon, float accuracy, float speed) {
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(accuracy);
		location.setSpeed(speed);
		location.setAltitude(50);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		ShadowLocationManager gps = shadowOf((LocationManager) App.getInstance()
				.getSystemService(Context.LOCATION_SERVICE));
		gps.simulateLocation(location);
		ShadowLooper.idleMainLooper();
		return location;
	}
}
