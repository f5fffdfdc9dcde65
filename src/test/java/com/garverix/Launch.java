package com.garverix;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;

import java.io.File;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Collectors;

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
		// Cleared, so a launch never reuses the previous test's service controller.
		service = null;
		// Registered as "media" before the splash, ready for the camera intent's file conversion.
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Looper time for the splash to start the main screen, which it posts to run later.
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
			// Starts of other services are taken off the queue and dropped.
			if (!GarveRixService.class.getName().equals(intent.getComponent().getClassName())) {
				continue;
			}
			// One instance, as on a device: the first start creates it, later ones go to it with
			// their own intent.
			if (service == null) {
				service = Robolectric.buildService(GarveRixService.class, intent).create();
			} else {
				service.withIntent(intent);
			}
			// Every start gets flags 0 and startId 1.
			service.startCommand(0, 1);
		}
		// Runs what the service starts posted.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Pauses a recording the test left running, which ends the recorder's one-second Timer thread,
	 * and lets requests still being sent (5 s at most) answer within this test, not into the next
	 * one's database; each test class that starts or recovers a recording calls it after every test.
	 */
	public static void stopRecorder() {
		TrackControl recorder = App.getInstance().getTrackRecorder();
		if (recorder.isRecording()) {
			recorder.pauseRecord();
		}
		// At most 50 waits of 100 ms (5 s) while any RequestChain thread is RUNNABLE; after that
		// it stops waiting.
		for (int i = 0; i < 50 && requestChains().stream().anyMatch(t -> t.getState() == Thread.State.RUNNABLE); i++) {
			LockSupport.parkNanos(100_000_000L);
		}
		// Delivers the answers those threads posted to the main looper.
		ShadowLooper.idleMainLooper();
	}

	/** The app's request threads (RequestChain), whichever test started them. */
	public static Set<Thread> requestChains() {
		// Matched by name only, so threads left from earlier tests are included.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("RequestChain"))
				.collect(Collectors.toSet());
	}

	/** Three seconds pass, then the GPS reports a fix at lat / lon (degrees), altitude 50 m. */
	public static Location fix(double lat, double lon, float accuracy, float speed) {
		return fix(lat, lon, accuracy, speed, 50);
	}

	/** Three seconds pass, then the GPS reports a fix taken at that moment. */
	public static Location fix(double lat, double lon, float accuracy, float speed, double altitude) {
		// Fixes come 3 s apart on the app's clock, and timers due in that span run first.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(accuracy);
		location.setSpeed(speed);
		location.setAltitude(altitude);
		// Both clocks have been moved on by the idle above, so time and elapsed time agree.
		location.setTime(ShadowSystem.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		ShadowLocationManager gps = shadowOf((LocationManager) App.getInstance()
				.getSystemService(Context.LOCATION_SERVICE));
		gps.simulateLocation(location);
		// Runs what the app posted while handling the fix.
		ShadowLooper.idleMainLooper();
		return location;
	}

	/**
	 * Host set-up: the device's media provider, which scans a file a camera intent's EXTRA_OUTPUT
	 * names (Intent.maybeConvertFileToContentUri); Robolectric has none. It only answers that call,
	 * leaving the output as the file's Uri.
	 */
	public static class MediaProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// Any call is answered with the file Uri of the path passed as arg.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Other operations are never served.
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
