/*
 * Runs the MAP page of the main screen under Robolectric. Tests record with the title-bar bubbles,
 * feed fixes through Launch.fix, tap the map, and read back its overlays, popups, toasts and the
 * database. open binds main, map and db, which every helper uses, so each test calls it first. Map
 * taps go through the real projection after a drawn frame. Work done on other threads (address
 * lookups, thumbnail loading, track adjusting) is waited for with await, which runs the main
 * looper while it polls. For the address test, an HTTP server is started on the app's configured
 * port and stopped afterwards.
 */
package com.garverix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garverix.data.TrackInfo;
import com.garverix.data.WayMark;
import com.garverix.map.LocationOverlay;
import com.garverix.map.TrackPathOverlay;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** The MAP page: live recording, browsing, the map's controls, marks, their addresses and the map offset. */
@RunWith(RobolectricTestRunner.class)
public class MapPageTest {
	/**
	 * All three fields are set by open and are null until then.
	 */
	private MainActivity main;
	private TrackMapActivity map;
	private TrackDatabase db;

	private void open() {
		main = Launch.mainScreen();
		map = TrackMapActivity.getInstance();
		db = App.getInstance().getDataManager();
	}

	/** Opens a title-bar button's bubble and taps one of its items. */
	private void bubble(int button, int item) {
		// The button opens the toolbar bubble and the item is then found inside it. runServices
		// lets any service work the item starts, such as recording, run before the next step.
		main.findViewById(button).performClick();
		main.toolbarPanel.findView(item).performClick();
		Launch.runServices();
	}

	private void tab(int id) {
		main.findViewById(id).performClick();
		// Moves the main looper's clock 2 s so the page switch, and the work it posts, can finish.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private String shown(int id) {
		return text(map.getWindow().getDecorView(), id);
	}

	/**
	 * Returns column 0 of the first row. The query must return at least one row, and the cursor is
	 * closed before the value is returned.
	 */
	private String first(String sql) {
		Cursor cursor = db.query(sql, null);
		cursor.moveToFirst();
		String value = cursor.getString(0);
		cursor.close();
		return value;
	}

	/** Waits for another thread's work (an HTTP reply, the adjusting) to reach the screen. */
	private static void await(Callable<Boolean> done) throws Exception {
		// Polls at most 100 times, each time sleeping 100 ms and then running the main looper's
		// due tasks, so about 10 s in all. On timeout it ends quietly, and the assertion after it
		// reports the failure.
		for (int i = 0; i < 100 && !done.call(); i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
	}

	/** Records a track: a start, a pause and resume, a way mark "bridge" and a photo, then stops. */
	private void record() throws Exception {
		// The left bubble's 'on' item is pressed three times: start, pause, resume. The fix at
		// 39.902 with speed 0 arrives while recording is paused.
		bubble(R.id.bt_titlebar_left, R.id.rl_toolbar_on);
		Launch.fix(39.900, 116.400, 5, 2);
		Launch.fix(39.901, 116.400, 5, 2);
		bubble(R.id.bt_titlebar_left, R.id.rl_toolbar_on);
		Launch.fix(39.902, 116.400, 5, 0);
		bubble(R.id.bt_titlebar_left, R.id.rl_toolbar_on);
		Launch.fix(39.903, 116.401, 5, 2);
		Launch.fix(39.904, 116.402, 5, 2);
		tab(R.id.bt_tab_marks);
		bubble(R.id.bt_titlebar_right, R.id.rl_toolbar_waymark);
		// The way-mark dialog is the latest one shown; its remark is set to "bridge" and saved.
		Dialog remark = ShadowDialog.getLatestDialog();
		((TextView) remark.findViewById(R.id.et_remark)).setText("bridge");
		remark.findViewById(R.id.bt_save).performClick();
		Launch.fix(39.905, 116.403, 5, 2);
		bubble(R.id.bt_titlebar_right, R.id.rl_toolbar_photomark);
		// This step plays the camera. The first file listed in the recording track's directory is
		// taken as the picture's target, a 64x48 JPEG is written to it, and RESULT_OK is then
		// delivered for the started camera request.
		File dir = new File(TrackControl.getTrackDir(App.getInstance().getTrackRecorder().getRecordingTrack()));
		FileOutputStream out = new FileOutputStream(dir.listFiles()[0]);
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		Launch.fix(39.906, 116.404, 5, 2);
		tab(R.id.bt_tab_map);
		// The 'off' item stops recording, and 5 s of looper time lets the work the stop posts run.
		bubble(R.id.bt_titlebar_left, R.id.rl_toolbar_off);
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
	}

	/** The screen draws a frame of the map, then the user taps dy pixels below the point. */
	private void tap(GeoPoint point, int dy) {
		// A 320x400 frame is drawn first so the map view has a drawn state; toPixels then gives
		// the point's position on screen.
		map.mapView.draw(new Canvas(Bitmap.createBitmap(320, 400, Bitmap.Config.ARGB_8888)));
		Point at = map.mapView.getProjection().toPixels(point, null);
		// A DOWN and an UP at the same spot make a tap. dy shifts the tap vertically: the tests
		// use -5 to hit a mark and 100 to tap away from it.
		map.mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at.x, at.y + dy, 0));
		map.mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at.x, at.y + dy, 0));
		ShadowLooper.idleMainLooper();
	}

	private void browseFirstTrack() {
		tab(R.id.bt_tab_tracks);
		main.getLocalActivityManager().getActivity("TRACKS").findViewById(R.id.rl_tracklist_toolbar_browse).performClick();
	}

	/** The mark info screen that the bubble's expander starts, as Android would start it. */
	private View markInfo(View popup, int expander) {
		popup.findViewById(expander).performClick();
		// The expander's click only records the intent with the shadow. Building the activity from
		// that intent and calling setup runs its create, start and resume.
		return Robolectric.buildActivity(MarkInfoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get()
				.getWindow().getDecorView();
	}

	private int pathPoints() {
		// Returns the point count of the first path overlay, or 0 when the map has no path
		// overlay.
		for (Object overlay : map.overlays) {
			if (overlay instanceof TrackPathOverlay) {
				return ((TrackPathOverlay) overlay).getPointCount();
			}
		}
		return 0;
	}

	private static String titles(ItemizedOverlay overlay) {
		// Joins the item snippets with single spaces; an empty overlay gives an empty string.
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < overlay.size(); i++) {
			titles.append(overlay.getItem(i).getSnippet()).append(' ');
		}
		return titles.toString().trim();
	}

	private GeoPoint center() {
		// The geo point under the map view's middle pixel, used to see where the map is centred.
		return map.mapView.getProjection().fromPixels(map.mapView.getWidth() / 2, map.mapView.getHeight() / 2);
	}

	@After
	public void stopRecorder() {
		Launch.stopRecorder();
	}

	@Test
	public void liveRecordingDrawsPathPositionAndStartMark() {
		open();
		View prompt = map.findViewById(R.id.lin_map_prompt);
		// Starting recording shows the prompt on the map.
		bubble(R.id.bt_titlebar_left, R.id.rl_toolbar_on);
		assertEquals(View.VISIBLE, prompt.getVisibility());

		Launch.fix(39.900, 116.400, 5, 2);
		Launch.fix(39.901, 116.401, 5, 2);
		Launch.fix(39.902, 116.402, 5, 2);
		// A tap 100 px below the start mark, away from it, hides the prompt.
		tap(map.pointOverlay.getItem(0).getPoint(), 100);
		assertFalse(prompt.getVisibility() == View.VISIBLE);
		assertTrue(pathPoints() >= 3);
		// The location overlay is last in the list, so it is drawn over the path and the marks.
		assertTrue(map.overlays.get(map.overlays.size() - 1) instanceof LocationOverlay);
		assertEquals(main.getString(R.string.track_trakc_start), titles(map.pointOverlay));
		// Exactly one start mark (mark_type 1) has a calibrated latitude that, times 1E6, is
		// within 1 of the drawn point's. So the map draws calibrated coordinates, not raw ones.
		assertEquals(1, db.count("t_mark_info where mark_type=1 and abs(calibration_latitude * 1E6 - "
				+ map.pointOverlay.getItem(0).getPoint().getLatitudeE6() + ") < 1"));
	}

	@Test
	public void browsingARecordedTrackShowsItsPathAndMarksUntilLeft() throws Exception {
		open();
		record();
		// Exiting browse clears all three mark overlays and the path, so their total is 0.
		bubble(R.id.bt_titlebar_left, R.id.rl_toolbar_exitbrowse);
		assertEquals(main.getString(R.string.track_exit_browse), ShadowToast.getTextOfLatestToast());
		assertEquals(0, map.pointOverlay.size() + map.photoOverlay.size() + map.wayOverlay.size() + pathPoints());

		browseFirstTrack();
		// Ten seconds of looper time let the track loader finish drawing the browsed track.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertEquals(PageType.MAP, main.getCurrentPage());
		// The point marks come in recording order: start, pause, resume, end. These match the
		// three presses of the 'on' item and the stop in record.
		assertEquals(main.getString(R.string.track_trakc_start) + " " + main.getString(R.string.tracklist_export_pausemark)
				+ " " + main.getString(R.string.tracklist_export_resumemark) + " " + main.getString(R.string.track_trakc_end),
				titles(map.pointOverlay));
		assertEquals(1, map.photoOverlay.size());
		assertEquals(1, map.wayOverlay.size());
		// record sends seven fixes, one of them while paused, and at least six must be on the
		// path.
		assertTrue(pathPoints() >= 6);
	}

	@Test
	public void zoomFollowMapModeHiddenMarksAndInfoPanel() {
		// Marks are switched off in the preference before the page opens, so the point overlay is
		// never added to the map.
		App.getInstance().getSharedPreferences("SysParam", 0).edit().putBoolean("map_show_mark_on_off", false).commit();
		open();
		assertFalse(map.overlays.contains(map.pointOverlay));
		bubble(R.id.bt_titlebar_left, R.id.rl_toolbar_on);
		Launch.fix(39.900, 116.400, 5, 2);
		Launch.fix(39.901, 116.400, 5, 2);
		// The next-mark button still answers with its toast while the marks are hidden.
		map.findViewById(R.id.bt_mark_next).performClick();
		assertEquals(main.getString(R.string.track_next_mark), ShadowToast.getTextOfLatestToast());

		TrackInfo track = App.getInstance().getTrackRecorder().getRecordingTrack();
		// The info panel's three slots use the choices at indexes 0, 2 and 3. Each shows the
		// choice's name followed by the recording track's duration, distance or the speed of the
		// last fix.
		String[] names = main.getResources().getStringArray(R.array.pref_map_show_dialog_choices);
		assertEquals(names[0] + track.getDurationText(), shown(R.id.map_tv_left_dialog_name) + shown(R.id.map_tv_left_dialog_values));
		assertEquals(names[2] + track.getDistanceText(), shown(R.id.map_tv_center_dialog_name)
				+ shown(R.id.map_tv_center_dialog_vlaues) + shown(R.id.map_tv_center_dialog_unit));
		assertEquals(names[3] + TrackInfo.formatSpeed(2), shown(R.id.map_tv_right_dialog_name)
				+ shown(R.id.map_tv_right_dialog_values) + shown(R.id.map_tv_right_dialog_unit));

		int zoom = map.mapView.getZoomLevel();
		// One zoom in followed by two zoom outs leaves the level one below where it started.
		map.findViewById(R.id.bt_zoom_up).performClick();
		assertEquals(zoom + 1, map.mapView.getZoomLevel());
		map.findViewById(R.id.bt_zoom_down).performClick();
		map.findViewById(R.id.bt_zoom_down).performClick();
		assertEquals(zoom - 1, map.mapView.getZoomLevel());

		// After menu item 2 the map centres on each new fix. 39.950 is 39950000 in E6 units, plus
		// the offset 1404, giving 39951404 within 30.
		shadowOf(main).clickMenuItem(2);
		Launch.fix(39.950, 116.450, 5, 2);
		assertEquals(39951404, center().getLatitudeE6(), 30);
		tap(TrackMapActivity.toGeoPoint(map.currentLatitude, map.currentLongitude), 0);
		// The location bubble's centre toggle reports centring on. The next fix at 116.470 then
		// puts the centre at 116470000 + 6243 = 116476243.
		map.locationPopupView.findViewById(R.id.map_bt_loc_center_on_off).performClick();
		assertEquals(main.getString(R.string.track_base_center_on), ShadowToast.getTextOfLatestToast());
		Launch.fix(39.960, 116.470, 5, 2);
		assertEquals(116476243, center().getLongitudeE6(), 30);

		// Menu item 1 switches to satellite view. The start mark is then drawn at the raw
		// 39900000, without the 1404 added in map view.
		shadowOf(main).clickMenuItem(1);
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertTrue(map.mapView.isSatellite());
		assertEquals(39900000, map.pointOverlay.getItem(0).getPoint().getLatitudeE6());
	}

	@Test
	public void tappingAMarkShowsItsBubbleStepsOpensAndEditsIt() throws Exception {
		open();
		record();
		// A tap 5 px above the photo mark opens its bubble, which is added to the map view.
		tap(map.photoOverlay.getItem(0).getPoint(), -5);
		assertSame(map.mapView, map.trackPopupView.getParent());
		String time = first("select mark_time from t_mark_info where mark_type=3");
		// The stored time, written as yyyy-MM-dd HH:mm:ss, is shown in the app's date format
		// followed by hours and minutes.
		assertEquals(new SimpleDateFormat(App.getDateFormat() + " HH:mm").format(
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time)), text(map.trackPopupView, R.id.track_tv_time));
		// With no remark set, the address line shows the remark hint.
		assertEquals(main.getString(R.string.markinfo_remark_hint), text(map.trackPopupView, R.id.track_tv_address));
		ImageView thumb = (ImageView) map.trackPopupView.findViewById(R.id.track_iv_photo);
		// The thumbnail loads off the main thread; its width of 64 matches the picture that record
		// wrote.
		await(() -> thumb.getDrawable() != null);
		assertEquals(64, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());

		// Stepping back from the photo mark reaches the way mark recorded just before it.
		map.findViewById(R.id.bt_mark_prev).performClick();
		assertSame(map.mapView, map.wayPopupView.getParent());
		assertEquals("bridge", text(map.wayPopupView, R.id.map_tv_way_address));
		// Editing the remark updates the open bubble, the t_way_mark row and the mark info screen
		// alike.
		map.wayPopupView.findViewById(R.id.map_lin_way_edit).performClick();
		Dialog remark = ShadowDialog.getLatestDialog();
		((TextView) remark.findViewById(R.id.et_remark)).setText("old bridge");
		remark.findViewById(R.id.bt_save).performClick();
		assertEquals("old bridge", text(map.wayPopupView, R.id.map_tv_way_address));
		assertEquals("old bridge", first("select remark from t_way_mark"));
		assertEquals("old bridge", text(markInfo(map.wayPopupView, R.id.map_lin_way_expander), R.id.et_markinfo_remark));
	}

	@Test
	public void theRightTitleButtonOpensThePositionBubble() {
		open();
		main.findViewById(R.id.bt_titlebar_right).performClick();
		// Without a fix, the right button only shows a toast and the position bubble stays
		// unattached.
		assertEquals(main.getString(R.string.main_insertmark_notfix), ShadowToast.getTextOfLatestToast());
		assertNull(map.locationPopupView.getParent());

		Launch.fix(39.900, 116.400, 5, 2);
		main.findViewById(R.id.bt_titlebar_right).performClick();
		assertSame(map.mapView, map.locationPopupView.getParent());
		assertEquals(TrackInfo.formatLatitude(39.900), text(map.locationPopupView, R.id.map_tv_loc_latitude));
		assertEquals(TrackInfo.formatLongitude(116.400), text(map.locationPopupView, R.id.map_tv_loc_longitude));
	}

	@Test
	public void aMarksAddressComesFromTheAddressServer() throws Exception {
		open();
		// No address server runs yet, so the start mark's lookup fails and leaves address_status
		// 2.
		bubble(R.id.bt_titlebar_left, R.id.rl_toolbar_on);
		Launch.fix(39.908, 116.397, 5, 2);
		await(() -> db.count("t_mark_extend where address_status=2") == 1);
		assertEquals(1, db.count("t_mark_extend where address_status=2"));

		// The server listens on the port of the app's configured server address, so the app's
		// lookups reach it.
		LocalServer server = new LocalServer(URI.create(main.getString(R.string.server_address)).getPort(),
				"stubs/localserver/none", LocalServer.DEFAULT_PLACES);
		server.start();
		try {
			String where = "Chang'an Avenue, Beijing, China";
			Launch.fix(39.909, 116.397, 5, 2);
			// Pressing 'on' during recording pauses it and adds a mark; this time the lookup
			// succeeds with status 1.
			bubble(R.id.bt_titlebar_left, R.id.rl_toolbar_on);
			await(() -> db.count("t_mark_extend where address_status=1") == 1);
			assertEquals(where, first("select address from t_mark_extend where address_status=1"));

			// The first tap, about one map height above the mark, lands away from it. The second,
			// 5 px above the mark, opens the start mark's bubble.
			tap(map.pointOverlay.getItem(0).getPoint(), 5 - map.mapView.getHeight());
			tap(map.pointOverlay.getItem(0).getPoint(), -5);
			View screen = markInfo(map.promatPopupView, R.id.map_lin_promat_expander);
			// The start mark keeps its failed lookup, so its info screen shows the error text.
			assertEquals(main.getString(R.string.track_popup_get_address_error), text(screen, R.id.tv_markinfo_address));
			ConnectivityManager manager = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo connected = manager.getActiveNetworkInfo();
			// With no active network, the query button opens the no-network dialog. The saved
			// network info is put back before the retry.
			shadowOf(manager).setActiveNetworkInfo(null);
			screen.findViewById(R.id.iv_markinfo_queryaddr).performClick();
			assertEquals(main.getString(R.string.no_network),
					text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_confirm_title));
			shadowOf(manager).setActiveNetworkInfo(connected);
			screen.findViewById(R.id.iv_markinfo_queryaddr).performClick();
			// The retried lookup produces a second status-1 row, and the open screen shows the
			// address.
			await(() -> db.count("t_mark_extend where address_status=1") == 2);
			assertEquals(where, text(screen, R.id.tv_markinfo_address));
		} finally {
			// Stopped in finally so the port is freed even when an assertion fails.
			server.stop();
		}
	}

	@Test
	public void theOffsetTableCalibratesFixesAndOldTracks() throws Exception {
		open();
		bubble(R.id.bt_titlebar_left, R.id.rl_toolbar_on);
		Launch.fix(39.900, 116.400, 5, 2);
		GeoPoint start = map.pointOverlay.getItem(0).getPoint();
		// The offset table moves 39.900, 116.400 to 39901404, 116406243 in E6 units, adding 1404
		// and 6243.
		assertEquals(39901404, start.getLatitudeE6());
		assertEquals(116406243, start.getLongitudeE6());
		bubble(R.id.bt_titlebar_left, R.id.rl_toolbar_off);
		bubble(R.id.bt_titlebar_left, R.id.rl_toolbar_exitbrowse);

		ContentValues old = new ContentValues();
		// Setting soft_code 3 on every track and zeroing calibration on every mark makes the track
		// need adjusting, so browsing it asks first.
		old.put("soft_code", 3);
		db.update("t_track_info", old, null, null);
		ContentValues unadjusted = new ContentValues();
		unadjusted.put("calibration_latitude", 0);
		unadjusted.put("calibration_longitude", 0);
		db.update("t_mark_info", unadjusted, null, null);
		browseFirstTrack();
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.tracklist_adjust_prompt), text(prompt.getWindow().getDecorView(), R.id.tv_confirm_message));
		// Confirming starts the adjusting with a progress dialog, and the page turns to MAP when
		// the adjusting ends.
		prompt.findViewById(R.id.bt_confirm_positive).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		await(() -> main.getCurrentPage() == PageType.MAP);
		assertTrue(text(progress.getWindow().getDecorView(), R.id.tv_backup_process).endsWith("100%"));
		// Every mark has a calibrated longitude again. The start mark is then drawn at the same
		// 39901404 as when it was recorded.
		assertEquals(0, db.count("t_mark_info where calibration_longitude=0"));
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertEquals(39901404, map.pointOverlay.getItem(0).getPoint().getLatitudeE6());
	}

	/** A track: start, way mark a, a fix, way mark b, a fix. Browsing it, the loader has drawn only the start when: */
	@Test
	public void aLoadingTrackKeepsItsMarksThroughAModeSwitchAndADeletionAndCloses() {
		open();
		bubble(R.id.bt_titlebar_left, R.id.rl_toolbar_on);
		Launch.fix(39.900, 116.400, 5, 2);
		tab(R.id.bt_tab_marks);
		bubble(R.id.bt_titlebar_right, R.id.rl_toolbar_waymark);
		// The way-mark dialog is saved with its remark left unchanged.
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_save).performClick();
		Launch.fix(39.901, 116.400, 5, 2);
		bubble(R.id.bt_titlebar_right, R.id.rl_toolbar_waymark);
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_save).performClick();
		Launch.fix(39.902, 116.400, 5, 2);
		tab(R.id.bt_tab_map);
		bubble(R.id.bt_titlebar_left, R.id.rl_toolbar_off);
		bubble(R.id.bt_titlebar_left, R.id.rl_toolbar_exitbrowse);
		browseFirstTrack();
		// Only 400 ms of looper time pass, so the loader is still working when the next step
		// comes.
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		// the map mode changes, which draws the track again;
		shadowOf(main).clickMenuItem(1);
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		// Both way marks arrive after the mode switch redraws the track.
		assertEquals(2, map.wayOverlay.size());

		bubble(R.id.bt_titlebar_left, R.id.rl_toolbar_exitbrowse);
		browseFirstTrack();
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		// way mark b is deleted, so a, with a smaller id, still comes and b does not;
		WayMark b = new WayMark();
		// The largest id among mark_type 6 rows is b, the later way mark.
		b.setId(Integer.parseInt(first("select max(id) from t_mark_info where mark_type=6")));
		WayMark.delete(main, b);
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertEquals(1, map.wayOverlay.size());

		// the page closes while the loader's next run is queued.
		TrackMapController loader = ReflectionHelpers.getField(map, "markLoader");
		// A message with code 4 is queued, and the loader is released before the looper runs it.
		// The test passes if idling throws nothing.
		loader.sendMessage(loader.obtainMessage(4, null));
		loader.release();
		ShadowLooper.idleMainLooper();
	}
}
