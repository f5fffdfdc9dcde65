/*
 * Builds the launcher splash under Robolectric and lets it hand over to the next activity. It then
 * builds MainActivity from the intent the splash started, and checks that the main screen opens on
 * the map page, shows the GPS searching text and leaves the recorder in GPS monitoring mode.
 */
package com.garverix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The start: the launcher splash passes on to the main screen, which opens on the MAP page. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashMovesOnToTheMapPage() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Runs everything the splash posted on the main looper within two seconds of virtual time,
		// so its delayed start of the next activity has run before the started intent is read.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		// The main screen is built from the splash's own intent, so whatever that intent carries
		// reaches MainActivity as it would on a device.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertEquals(PageType.MAP, main.getCurrentPage());
		assertTrue(TrackMapActivity.getInstance() != null);
		assertEquals(main.getString(R.string.main_gps_searching),
				((TextView) main.findViewById(R.id.tv_main_gps)).getText().toString());
		assertEquals(RecordMode.MODE_GPS_MONITORING, App.getInstance().getTrackRecorder().getMode());
	}
}
