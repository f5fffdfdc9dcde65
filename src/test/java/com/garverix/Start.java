package com.garverix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;


/**
 * The start (not a test): runs the app as Android does, under Robolectric. Robolectric creates App
 * from the manifest, then the launcher SplashActivity; the splash is let pass, the activity it
 * starts is followed to MainActivity, and what the main screen shows is printed.
 * Run: mvn -q test-compile exec:exec
 */
public final class Start {

	public static void main(String[] args) {
		// JUnitCore drives the nested class, so Robolectric's runner builds the app before
		// launch() runs.
		Result result = new JUnitCore().run(Launch.class);
		for (Failure failure : result.getFailures()) {
			failure.getException().printStackTrace();
		}
		// The exit code is 0 only when the launch ran without a failure.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** Robolectric's runner hosts the app; its one method is the launch. */
	@RunWith(RobolectricTestRunner.class)
	public static class Launch {
		@Test
		public void launch() {
			App app = App.getInstance();
			System.out.println("Application: " + app.getClass().getName() + " " + app.getVersionName());
			SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
			System.out.println("Launcher: " + splash.getClass().getSimpleName());
			// Lets 2 s of the splash's posted work run before the next started activity is read.
			ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
			Intent next = shadowOf(splash).getNextStartedActivity();
			System.out.println("Splash finished: " + splash.isFinishing() + ", opens "
					+ next.getComponent().getClassName());
			// The main screen is built from the very intent the splash sent.
			MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
			// Gives the main screen 500 ms of posted work before its state is printed.
			ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
			System.out.println("Main screen page: " + main.getCurrentPage());
			System.out.println("Title: " + text(main, R.id.tv_titlebar_title));
			System.out.println("GPS: " + text(main, R.id.tv_main_gps));
			System.out.println("Record state: " + app.getTrackRecorder().getMode());
		}

		private static CharSequence text(MainActivity main, int id) {
			TextView view = (TextView) main.findViewById(id);
			// A missing view prints "(none)" instead of stopping the launch.
			return view == null ? "(none)" : view.getText();
		}
	}
}
