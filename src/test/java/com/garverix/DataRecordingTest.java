/*
 * Drives recording end to end through a few private helpers. move and moves feed fixes through
 * Launch.fix, which first advances the main looper 3 s, so each fix comes 3 s and about 11 m after
 * the last. bubble taps the title bar's left button and an item of the track bubble, then runs the
 * service starts the tap queued. Assertions read the pages' TextViews, the first notification's
 * text, and rows counted or selected straight from the DataManager. Tests that need stored rows at
 * startup write them with storeTrack or storeMark before Launch.mainScreen, and stopRecorder runs
 * after each test so no recording's timer thread carries over.
 */
package com.garverix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.GpsStatus;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.garverix.shadows.ShadowGpsStatusLocationManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * GPS monitoring and track recording on the running app: the main screen's track bubble starts,
 * pauses, resumes and stops a track; fixes come through the LocationManager; what the pages show
 * and what t_track_info / t_mark_info hold is checked. The recorder's one-second TrackTimerTask runs
 * on a java.util.Timer thread in real time, so where a tick must pass a test calls its run().
 */
@RunWith(RobolectricTestRunner.class)
public class DataRecordingTest {
	/**
	 * Set by each test from Launch.mainScreen; every helper that reads the main screen goes
	 * through it.
	 */
	private MainActivity main;
	/**
	 * Latitude of the last fix fed; each move adds 0.0001 degree, and a test can add more by hand
	 * to force a jump.
	 */
	private double lat = 30.0;

	/**
	 * Runs after every test, including those that only recover a stored track, because startup
	 * alone can leave a recording running (see unfinishedTrackIsPickedUpAtTheNextStart).
	 */
	@After
	public void stopRecorder() {
		Launch.stopRecorder();
	}

	/** The GPS reports a fix about 11 m north of the last one. */
	private void move(float accuracy, float speed, double altitude) {
		lat += 0.0001;
		// Longitude stays 120.0, so each step is a straight move north of about 11.09 m; five
		// steps give the 55.43 m asserted later.
		Launch.fix(lat, 120.0, accuracy, speed, altitude);
	}

	private void moves(int count, float speed) {
		// Speeds run speed, speed+1, and so on, so moves(5, 3) feeds 3 to 7 m/s, each fix at
		// accuracy 10 and altitude 50.
		for (int i = 0; i < count; i++) {
			move(10, speed + i, 50);
		}
	}

	/** Title bar's left button, then an item of the track bubble. */
	private void bubble(int item) {
		main.findViewById(R.id.bt_titlebar_left).performClick();
		main.toolbarPanel.findView(item).performClick();
		// The bubble's start, pause and stop go through a GarveRixService start, which Robolectric
		// only records; without this the database and notification would not yet change.
		Launch.runServices();
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private static String journey(int id) {
		return ((TextView) JourneyActivity.getInstance().findViewById(id)).getText().toString();
	}

	private static int count(String fromWhere) {
		return App.getInstance().getDataManager().count(fromWhere);
	}

	private static int marks(int type) {
		// mark_type values as the assertions pin them: 1 for the first fix after start, 0 for each
		// later fix, 2 for the end, 4 for a pause, 5 for a resume.
		return count("t_mark_info where mark_type=" + type);
	}

	/** A column of the only (or first) stored track. */
	private static String stored(String column) {
		Cursor c = App.getInstance().getDataManager().query("select " + column + " from t_track_info");
		try {
			// Returns null when the table is empty; with several rows only the first returned is
			// read, in no order the query fixes.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * Writes a track row before the app starts, so startup recovery has something to find;
	 * duration_time is set equal to moving_time, and max_altitude is not written.
	 */
	private static void storeTrack(String start, int status, float distance, long movingTime, float maxSpeed,
			double minAltitude) {
		ContentValues v = new ContentValues();
		v.put("start_time", start);
		v.put("name", "Morning");
		v.put("status", status);
		v.put("distance", distance);
		v.put("moving_time", movingTime);
		v.put("duration_time", movingTime);
		v.put("max_speed", maxSpeed);
		v.put("min_altitude", minAltitude);
		v.put("soft_code", 8);
		App.getInstance().getDataManager().insert("t_track_info", v);
	}

	/**
	 * A mark row with fixed times, place and a distance of 300; only the type varies, to seed the
	 * marks a paused track already has.
	 */
	private static void storeMark(int type) {
		ContentValues v = new ContentValues();
		v.put("track_time", "2024-05-01 08:00:00");
		v.put("mark_time", "2024-05-01 08:10:00");
		v.put("longitude", 120.0);
		v.put("latitude", 30.0);
		v.put("accuracy", 10);
		v.put("speed", 0);
		v.put("altitude", 50);
		v.put("distance", 300);
		v.put("mark_type", type);
		App.getInstance().getDataManager().insert("t_mark_info", v);
	}

	private String notificationText() {
		List<Notification> all = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
		// null means no notification is posted; only the first notification's EXTRA_TEXT is read.
		return all.isEmpty() ? null : all.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	private TrackControl recorder() {
		return App.getInstance().getTrackRecorder();
	}

	// ---- the jobs ----

	@Test
	public void gpsStatusTurnsFixedAndFixesReachTheMapAndJourneyPages() {
		main = Launch.mainScreen();
		// Before any fix the status reads searching; two fixes turn it to fixed.
		assertEquals(main.getString(R.string.main_gps_searching), text(R.id.tv_main_gps));
		moves(2, 2);
		assertEquals(main.getString(R.string.main_gps_fixed), text(R.id.tv_main_gps));
		// The map's right panel shows the last fix's speed in km/h: moves(2, 2) ends at 3 m/s, and
		// 3 × 3.6 = 10.80.
		assertEquals("10.80", ((TextView) TrackMapActivity.getInstance().findViewById(R.id.map_tv_right_dialog_values)).getText()
				.toString());

		main.findViewById(R.id.bt_tab_journey).performClick();
		move(12, 5, 80);
		// 5 m/s × 3.6 = 18.00 km/h; altitude and accuracy show as fed, accuracy as a whole number.
		assertEquals("18.00", journey(R.id.tv_journey_speed));
		assertEquals("80.00", journey(R.id.tv_journey_altitude));
		assertEquals("12", journey(R.id.tv_journey_accuracy));
	}

	@Test
	public void startWritesTheTrackAndStartMarkThenPointsAndFiguresGrow() {
		main = Launch.mainScreen();
		main.findViewById(R.id.bt_tab_journey).performClick();
		bubble(R.id.rl_toolbar_on);
		// Starting writes the track row at once, with max_speed 65535 for not yet set, but no mark
		// until a fix arrives.
		assertEquals(1, count("t_track_info where status=0 and max_speed=65535"));
		assertEquals(0, count("t_mark_info"));
		assertEquals(main.getString(R.string.trackctl_recording), notificationText());

		move(10, 2, 50);
		assertEquals(1, marks(1));
		moves(5, 3);
		assertEquals(5, marks(0));
		// Five further fixes at about 11.09 m each give 5 × 11.09 ≈ 55.43 m; the first fix adds no
		// distance.
		assertEquals("55.43 m", journey(R.id.tv_journey_distance));
		assertNotEquals("0:00", journey(R.id.tv_journey_movingtime));
		// The fastest fix so far is 7 m/s (25.2 km/h), yet 18.00 km/h is expected, so the maximum
		// is not the raw reported speed; likewise max altitude is 54.0 m after a 70 m fix.
		assertEquals("18.00 km/h", journey(R.id.tv_journey_maxspeed));
		assertEquals("50.0 m", journey(R.id.tv_journey_minaltitude));
		move(10, 9, 70);
		assertEquals("54.0 m", journey(R.id.tv_journey_maxaltitude));
		assertEquals("22.32 km/h", journey(R.id.tv_journey_maxspeed));
	}

	@Test
	public void pauseAndResumeAddTheirMarksAndFreezeTheFigures() {
		main = Launch.mainScreen();
		main.findViewById(R.id.bt_tab_journey).performClick();
		bubble(R.id.rl_toolbar_on);
		moves(3, 2);
		// A second tap on the same item pauses: one type-4 mark and status 1.
		bubble(R.id.rl_toolbar_on);
		assertEquals(1, marks(4));
		assertEquals("1", stored("status"));
		assertEquals(main.getString(R.string.trackctl_recordpause), notificationText());
		String distance = journey(R.id.tv_journey_distance);
		String moving = journey(R.id.tv_journey_movingtime);
		long duration = recorder().getRecordingTrack().getDuration();
		// A timer tick while paused must leave the duration unchanged.
		new TrackTimerTask(recorder()).run();
		// Fixes while paused add no distance, moving time or type-0 marks; the count stays at the
		// 2 from before the pause.
		moves(3, 4);
		assertEquals(distance, journey(R.id.tv_journey_distance));
		assertEquals(moving, journey(R.id.tv_journey_movingtime));
		assertEquals(duration, recorder().getRecordingTrack().getDuration());
		assertEquals(2, marks(0));

		main.findViewById(R.id.bt_titlebar_left).performClick();
		assertEquals(main.getString(R.string.main_toolbar_resume), ((TextView) main.toolbarPanel
				.findView(R.id.tv_toolbar_on_text)).getText().toString());
		// Resuming first sets status 2; the type-5 mark and status 0 come only with the next fix.
		main.toolbarPanel.findView(R.id.rl_toolbar_on).performClick();
		assertEquals("2", stored("status"));
		moves(2, 3);
		assertEquals(1, marks(5));
		assertEquals("0", stored("status"));
		assertNotEquals(distance, journey(R.id.tv_journey_distance));
		new TrackTimerTask(recorder()).run();
		// Once resumed, a tick adds to the duration again.
		assertTrue(recorder().getRecordingTrack().getDuration() > duration);
	}

	@Test
	public void stopAndSaveEndsTheTrackAndBrowsesIt() {
		main = Launch.mainScreen();
		bubble(R.id.rl_toolbar_on);
		moves(3, 2);
		// Stopping saves the track: status 3, one type-2 end mark, and the recorder switches to
		// browsing it.
		bubble(R.id.rl_toolbar_off);
		assertEquals("3", stored("status"));
		// Three fixes give two steps of about 11.09 m: 22.17.
		assertEquals("22.17", stored("round(distance, 2)"));
		assertEquals(1, marks(2));
		assertEquals(RecordMode.MODE_BROWSE, recorder().getMode());
		main.findViewById(R.id.bt_titlebar_left).performClick();
		assertEquals(View.VISIBLE, main.toolbarPanel.findView(R.id.rl_toolbar_exitbrowse).getVisibility());
		assertEquals(main.getString(R.string.main_track_stoped), ShadowToast.getTextOfLatestToast());
		assertEquals(null, notificationText());
		moves(2, 2);
		// Start mark, two point marks and the end mark make 4; the two fixes after stopping add
		// none.
		assertEquals(4, count("t_mark_info"));
	}

	@Test
	public void stopAndDiscardDeletesTheTrack() {
		main = Launch.mainScreen();
		bubble(R.id.rl_toolbar_on);
		moves(3, 2);
		// The track-detail item opens the track-info page, which holds the discard button.
		bubble(R.id.rl_toolbar_trackdetail);
		assertEquals(PageType.TRACKINFO, main.getCurrentPage());
		TrackEditActivity.getInstance().findViewById(R.id.bt_trackedit_discard).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_confirm_positive).performClick();
		// The confirmation's effects run on the main looper, so it is drained before the checks.
		ShadowLooper.idleMainLooper();
		assertEquals(0, count("t_track_info"));
		assertEquals(0, count("t_mark_info"));
		assertEquals(PageType.MAP, main.getCurrentPage());
		assertEquals(RecordMode.MODE_GPS_MONITORING, recorder().getMode());
		assertEquals(null, notificationText());
	}

	@Test
	public void unfinishedTrackIsPickedUpAtTheNextStart() {
		// Status 0 with 1500 m and 120 s moving time: a recording left unfinished.
		storeTrack("2024-05-01 08:00:00", 0, 1500, 120, 5, 65535);
		main = Launch.mainScreen();
		assertEquals(RecordMode.MODE_RECORDING, recorder().getMode());
		assertEquals(main.getString(R.string.trackctl_recording), notificationText());
		main.findViewById(R.id.bt_tab_journey).performClick();
		assertEquals("1.50 km", journey(R.id.tv_journey_distance));
		assertEquals("2:00", journey(R.id.tv_journey_movingtime));
		moves(3, 2);
		// Three fixes 3 s apart add two 11.09 m steps and 6 s: 1522 m shows as 1.52 km, 126 s as
		// 2:06.
		assertEquals("1.52 km", journey(R.id.tv_journey_distance));
		assertEquals("2:06", journey(R.id.tv_journey_movingtime));
		// The first fix after recovery makes a start mark carrying the stored distance.
		assertEquals(1, count("t_mark_info where mark_type=1 and distance=1500"));
	}

	// ---- the rules they rest on ----

	@Test
	public void fixesLessAccurateThanTheSettingAddNothingToTheTrack() {
		main = Launch.mainScreen();
		main.findViewById(R.id.bt_tab_journey).performClick();
		bubble(R.id.rl_toolbar_on);
		// Accuracy 300 and 201 are dropped and 200 is accepted, so under the setting in effect a
		// fix must be at most 200.
		move(300, 2, 50);
		move(201, 2, 50);
		assertEquals(0, count("t_mark_info"));
		move(200, 2, 50);
		assertEquals(1, marks(1));
		moves(2, 2);
		String distance = journey(R.id.tv_journey_distance);
		// A 0.01-degree jump (about 1.1 km) at accuracy 500 adds neither distance nor a mark; the
		// count stays at start plus two.
		lat += 0.01;
		move(500, 2, 50);
		assertEquals(distance, journey(R.id.tv_journey_distance));
		assertEquals(3, count("t_mark_info"));
	}

	@Test
	public void unsetMaxAndMinStay65535AndAreNotFedIntoTheFigures() {
		storeTrack("2024-05-01 08:00:00", 0, 0, 0, 65535, 65535);
		main = Launch.mainScreen();
		main.findViewById(R.id.bt_tab_journey).performClick();
		// A stored 65535 shows as -- rather than a figure.
		assertEquals("--", journey(R.id.tv_journey_maxspeed));
		// storeTrack never writes max_altitude, yet it reads 65535.
		assertEquals("65535", stored("max_altitude"));
		moves(5, 2);
		// 14.40 km/h is 4 m/s and the minimum becomes the fixes' 50 m, so neither 65535
		// placeholder survives as a maximum or minimum.
		assertEquals("14.40 km/h", journey(R.id.tv_journey_maxspeed));
		assertEquals("50.0 m", journey(R.id.tv_journey_minaltitude));
	}

	@Test
	public void anEndedTrackIsNotRecoveredAndAPausedOneComesBackPaused() {
		// An ended track (status 3) and a paused one (status 1); recovery takes the paused one, as
		// the track time asserted next shows.
		storeTrack("2024-05-01 08:00:00", 3, 900, 60, 4, 40);
		storeTrack("2024-05-02 08:00:00", 1, 300, 30, 4, 40);
		main = Launch.mainScreen();
		assertEquals("2024-05-02 08:00:00", recorder().getRecordingTrack().getTrackTime());
		assertEquals(RecordMode.MODE_RECORD_PAUSE, recorder().getMode());
		assertEquals(main.getString(R.string.trackctl_recordpause), notificationText());
		main.findViewById(R.id.bt_tab_journey).performClick();
		// A track recovered paused takes no fixes: distance stays at the stored 300 m and no mark
		// is written.
		moves(3, 2);
		assertEquals("300.00 m", journey(R.id.tv_journey_distance));
		assertEquals(0, count("t_mark_info"));
	}

	@Test
	public void aTrackWaitingToResumeGetsItsResumeMarkAtTheNextFix() {
		// Status 2 with start and pause marks stored: a track resumed but not yet given its resume
		// mark.
		storeTrack("2024-05-01 08:00:00", 2, 300, 30, 4, 40);
		storeMark(1);
		storeMark(4);
		main = Launch.mainScreen();
		assertEquals(RecordMode.MODE_RECORDING, recorder().getMode());
		move(10, 2, 50);
		assertEquals(1, marks(5));
		assertEquals("0", stored("status"));
	}

	@Test
	public void pausingBeforeTheFirstFixAddsNoMarksAndResumesAtOnce() {
		main = Launch.mainScreen();
		bubble(R.id.rl_toolbar_on);
		// Pausing before any fix writes no pause mark, and resuming goes straight to status 0, not
		// 2.
		bubble(R.id.rl_toolbar_on);
		assertEquals("1", stored("status"));
		bubble(R.id.rl_toolbar_on);
		assertEquals("0", stored("status"));
		move(10, 2, 50);
		assertEquals(1, count("t_mark_info"));
		assertEquals(1, marks(1));
	}

	@Test
	public void stoppingWhilePausedTurnsThePauseMarkIntoTheEndMark() {
		main = Launch.mainScreen();
		bubble(R.id.rl_toolbar_on);
		moves(3, 2);
		bubble(R.id.rl_toolbar_on);
		// Keeps the pause mark's id to show that stopping rewrites that row as the end mark
		// instead of adding one.
		Cursor c = App.getInstance().getDataManager().query("select id from t_mark_info where mark_type=4");
		c.moveToFirst();
		int pauseId = c.getInt(0);
		c.close();
		bubble(R.id.rl_toolbar_off);
		assertEquals(0, marks(4));
		assertEquals(1, count("t_mark_info where mark_type=2 and id=" + pauseId));
		// Start mark, two point marks and the converted end mark make 4.
		assertEquals(4, count("t_mark_info"));
	}

	@Test
	public void withoutNewFixesTheStatusFallsBackToSearching() {
		main = Launch.mainScreen();
		move(10, 2, 50);
		ShadowGpsStatusLocationManager gps = Shadow.extract(App.getInstance()
				.getSystemService(Context.LOCATION_SERVICE));
		for (GpsStatus.Listener listener : gps.getGpsStatusListeners()) {
			// Every GPS status listener the app registered is told of a first fix.
			listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
		}
		ShadowLooper.idleMainLooper();
		assertEquals(main.getString(R.string.main_gps_fixed), text(R.id.tv_main_gps));
		// Ten seconds of main-looper time with no new fix is enough for the status to fall back to
		// searching.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertEquals(main.getString(R.string.main_gps_searching), text(R.id.tv_main_gps));
	}
}
