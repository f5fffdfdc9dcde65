/*
 * Drives the main screen's COMPASS and JOURNEY pages under Robolectric and checks the text their
 * views show. The heading comes from a shadow orientation sensor, the satellite count from a
 * simulated GNSS status, and positions and speeds from Launch.fix. Each assertion reads a view
 * through text, which looks the page up by its tag in the main screen's LocalActivityManager. The
 * recorder that the journey test starts is stopped after every test.
 */
package com.garverix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.garverix.data.TrackInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** The COMPASS page (heading, satellites, speed, position) and the JOURNEY page (live figures, the track's). */
@RunWith(RobolectricTestRunner.class)
public class MapCompassJourneyTest {

	/**
	 * The page is looked up by its tag, so it must have been created first, which the tab click
	 * does; an unknown tag or an id that is not a TextView fails here.
	 */
	private static String text(MainActivity main, String page, int id) {
		return ((TextView) main.getLocalActivityManager().getActivity(page).findViewById(id)).getText().toString();
	}

	@After
	public void stopRecorder() {
		// Runs after every test, pass or fail, so a recording started in one test does not carry
		// into the next.
		Launch.stopRecorder();
	}

	@Test
	public void compassShowsHeadingSatellitesSpeedAndPosition() throws InterruptedException {
		ShadowSensorManager sensors = shadowOf((SensorManager) App.getInstance().getSystemService(Context.SENSOR_SERVICE));
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		// The sensor is added before the main screen starts, so it is already in the manager when
		// the compass page is created.
		sensors.addSensor(orientation);
		MainActivity main = Launch.mainScreen();
		main.findViewById(R.id.bt_tab_compass).performClick();
		// Before any fix arrives, the speed shows the placeholder "--".
		assertEquals("--", text(main, "COMPASS", R.id.compass_tv_speed));

		// An azimuth of 135 degrees is 180 - 135 = 45 degrees east of south, hence the
		// south-by-east label followed by 45.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation)
				.setValues(new float[] { 135, 0, 0 }).build());
		assertEquals(main.getString(R.string.speed_south_by_east) + " 45" + main.getString(R.string.speed_angle),
				text(main, "COMPASS", R.id.copass_tv_orientation));

		GnssStatus.Builder satellites = new GnssStatus.Builder();
		for (int i = 1; i <= 5; i++) {
			// Satellites 1 to 5 are added, but only 1 to 4 have usedInFix set (the eighth
			// argument). The shown count of 4 therefore means the page counts satellites used in
			// the fix, not satellites in view.
			satellites.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30, 45, 90, true, true, i <= 4, false, 0, false, 0);
		}
		shadowOf((LocationManager) App.getInstance().getSystemService(Context.LOCATION_SERVICE))
				.simulateGnssStatus(satellites.build());
		// Two fixes are sent, and the expected latitude is the second one's, so the page shows the
		// latest fix.
		Launch.fix(39.899, 116.400, 5, 2);
		Launch.fix(39.900, 116.400, 5, 2);
		assertEquals("4", text(main, "COMPASS", R.id.compass_tv_statellite));
		assertEquals(TrackInfo.formatSpeed(2), text(main, "COMPASS", R.id.compass_tv_speed));
		assertEquals(TrackInfo.formatLatitude(39.900), text(main, "COMPASS", R.id.compass_tv_latitude));
		assertEquals(TrackInfo.formatLongitude(116.400), text(main, "COMPASS", R.id.compass_tv_longitude));

		// The dial's redraw thread ends with the page.
		Thread redraw = ((CompassView) main.getLocalActivityManager().getActivity("COMPASS")
				.findViewById(R.id.speed_compass)).thread;
		// Destroying the child activity with finish set ends the page; join then waits at most 1 s
		// for the redraw thread to stop.
		main.getLocalActivityManager().destroyActivity("COMPASS", true);
		redraw.join(1000);
		assertFalse(redraw.isAlive());
	}

	@Test
	public void journeyShowsLiveFiguresAndTheRecordedTrack() {
		MainActivity main = Launch.mainScreen();
		main.findViewById(R.id.bt_titlebar_left).performClick();
		// The left title button opens the bubble, and its 'on' item starts recording; runServices
		// lets the started service work run before any fixes are sent.
		main.toolbarPanel.findView(R.id.rl_toolbar_on).performClick();
		Launch.runServices();
		main.findViewById(R.id.bt_tab_journey).performClick();
		Launch.fix(39.900, 116.400, 5, 2);
		// Going by the assertions, the arguments are latitude, longitude, accuracy, speed and
		// altitude. Speed 3 shows as 10.80 (3 × 3.6), altitude 60 as 60.00 and accuracy 4 as 4.
		Launch.fix(39.901, 116.400, 4, 3, 60);
		assertEquals("10.80", text(main, "JOURNEY", R.id.tv_journey_speed));
		assertEquals("60.00", text(main, "JOURNEY", R.id.tv_journey_altitude));
		assertEquals("4", text(main, "JOURNEY", R.id.tv_journey_accuracy));
		// Distance and maximum speed are compared with the recording track's own formatting,
		// because both depend on the path between the two fixes.
		TrackInfo track = App.getInstance().getTrackRecorder().getRecordingTrack();
		assertEquals(track.getDistanceText(), text(main, "JOURNEY", R.id.tv_journey_distance));
		assertEquals(track.getMaxSpeedText(), text(main, "JOURNEY", R.id.tv_journey_maxspeed));
	}
}
