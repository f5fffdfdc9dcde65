/*
 * Drives the tracks page of the main screen through Robolectric. Tracks are recorded by starting
 * the recorder from the title-bar bubble, feeding fixes through Launch and stopping it again, with
 * real sleeps because a track's start time counts whole seconds. The page is reached through the
 * tracks tab as the embedded activity "TRACKS". Its rows, dialogs and embedded info pages are read
 * after idling the main looper. Results are checked against t_track_info and the related mark
 * tables. The static helpers are shared with the export tests, which call record, tracksPage,
 * latestDialog, text, count and waitFor.
 */
package com.garverix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;

/**
 * The tracks page from the main screen: the list of finished tracks, browsing and deleting a
 * track, and the track info page with its statistics tab.
 */
@RunWith(RobolectricTestRunner.class)
public class TracksPageTest {
	/**
	 * A fresh main screen for each test, with external storage mounted first so recording and
	 * files work.
	 */
	private MainActivity main;

	@Before
	public void start() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		main = Launch.mainScreen();
	}

	/**
	 * Records a track northwards from the Drum Tower in Beijing (inside the map-offset table) through
	 * the bubble, with a camera photo from the mark bubble when asked, then stops and saves it.
	 */
	static void record(MainActivity main, int fixes, double step, boolean photo) throws Exception {
		// The left title button opens the bubble whose on item starts recording; runServices lets
		// the started services run.
		main.findViewById(R.id.bt_titlebar_left).performClick();
		main.toolbarPanel.findView(R.id.rl_toolbar_on).performClick();
		Launch.runServices();
		for (int i = 0; i < fixes; i++) {
			// Each fix moves step degrees north: with step 0.001, four fixes span 0.003 degrees,
			// about 333 m; with 0.004 they span about 1.3 km.
			Launch.fix(39.94 + i * step, 116.39, 5, 3);
		}
		if (photo) {
			// The photo mark is taken from the journey tab's bubble; the camera is answered by
			// writing an 8 by 8 JPEG to the path the intent asked for and returning RESULT_OK.
			main.findViewById(R.id.bt_tab_journey).performClick();
			main.findViewById(R.id.bt_titlebar_right).performClick();
			main.toolbarPanel.findView(R.id.rl_toolbar_photomark).performClick();
			Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
			Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			FileOutputStream out = new FileOutputStream(output.getPath());
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
			// Back to the map tab, so the recorder is stopped from the same screen as in a run
			// without a photo.
			main.findViewById(R.id.bt_tab_map).performClick();
		}
		// The track's clock and its start time (the track's id) run on real seconds.
		Thread.sleep(1100);
		// Stopping through the off item finishes the track, which makes it show up in the list.
		main.findViewById(R.id.bt_titlebar_left).performClick();
		main.toolbarPanel.findView(R.id.rl_toolbar_off).performClick();
		Launch.runServices();
	}

	static TrackListActivity tracksPage(MainActivity main) {
		main.findViewById(R.id.bt_tab_tracks).performClick();
		// The tracks page is the embedded activity registered as "TRACKS" in main's local activity
		// manager.
		return (TrackListActivity) main.getLocalActivityManager().getActivity("TRACKS");
	}

	/** The list laid out as on screen, so its rows exist. */
	static ListView list(Activity page) {
		return list(page, R.id.lv_tracklist);
	}

	static ListView list(Activity page, int id) {
		ListView list = (ListView) page.findViewById(id);
		// Idling the main looper lets posted layout and adapter work run before the rows are read.
		ShadowLooper.idleMainLooper();
		return list;
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static Dialog latestDialog() {
		// Idles first, so a dialog posted by the last click is shown before the latest one is
		// taken.
		ShadowLooper.idleMainLooper();
		return ShadowDialog.getLatestDialog();
	}

	static Cursor tracks() {
		// Only rows with status 3 are read, the ones the list shows; newest start_time first, so
		// the cursor's order matches the rows.
		return App.getInstance().getDataManager().query(
				"select * from t_track_info where status=3 order by start_time desc");
	}

	static int count(String fromWhere) {
		// Takes a from-and-where clause without select, such as a table name or "t_mark_info where
		// track_time='...'".
		return App.getInstance().getDataManager().count(fromWhere);
	}

	@After
	public void stopRecorder() {
		Launch.stopRecorder();
	}

	@Test
	public void listShowsFinishedTracksNewestFirst() throws Exception {
		TrackListActivity page = tracksPage(main);
		// With no finished track the empty text shows and the list is hidden; detail then only
		// shows a toast and stays on the page.
		assertEquals(View.VISIBLE, page.findViewById(R.id.tv_tracklist_notrack).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.lv_tracklist).getVisibility());
		page.findViewById(R.id.rl_tracklist_toolbar_detail).performClick();
		assertEquals(main.getString(R.string.tracklist_select_track), ShadowToast.getTextOfLatestToast());
		assertEquals(PageType.TRACKS, main.getCurrentPage());

		// Recording is started from the map tab, as record expects.
		main.findViewById(R.id.bt_tab_map).performClick();
		record(main, 4, 0.001, false);
		record(main, 4, 0.004, false);
		// A third track is still recording: it is not listed.
		main.findViewById(R.id.bt_titlebar_left).performClick();
		main.toolbarPanel.findView(R.id.rl_toolbar_on).performClick();
		Launch.runServices();
		tracksPage(main);

		assertEquals(View.GONE, page.findViewById(R.id.tv_tracklist_notrack).getVisibility());
		ListView list = list(page);
		assertEquals(2, list.getCount());
		Cursor c = tracks();
		for (int i = 0; i < 2; i++) {
			assertTrue(c.moveToNext());
			View row = list.getChildAt(i);
			float distance = c.getFloat(c.getColumnIndex("distance"));
			long duration = c.getLong(c.getColumnIndex("duration_time"));
			assertEquals(c.getString(c.getColumnIndex("name")), text(row, R.id.tv_tracklist_name));
			// start_time is stored as yyyy-MM-dd HH:mm:ss and shown with the app's date format
			// plus HH:mm.
			java.util.Date start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(c.getString(c.getColumnIndex("start_time")));
			assertEquals(new SimpleDateFormat(App.getDateFormat() + " HH:mm").format(start), text(row, R.id.tv_tracklist_time));
			// Distance is stored in metres; above 1000 it is shown in km, so 1334 m is shown as
			// 1.33 km.
			assertEquals(String.format("%.2f", distance > 1000 ? distance / 1000 : distance),
					text(row, R.id.tv_tracklist_distance));
			assertEquals(distance > 1000 ? " km" : " m", text(row, R.id.tv_tracklist_distance_unit));
			assertTrue(duration > 0);
			// Duration in seconds is shown as minutes and two-digit seconds: 75 becomes 1:15.
			assertEquals(String.format("%d:%02d", duration / 60, duration % 60), text(row, R.id.tv_tracklist_durationtime));
			// Metres per second times 3.6 gives km/h: 10 m/s is shown as 36.00.
			assertEquals(String.format("%.2f", distance / duration * 3.6f), text(row, R.id.tv_tracklist_avespeed));
			// A track that was never edited shows the icon of activity type 0.
			assertEquals(R.drawable.sport0, shadowOf(((ImageView) row.findViewById(R.id.iv_tracklist_activitytype))
					.getDrawable()).getCreatedFromResId());
		}
		c.close();
		// The newer track spans about 1.3 km and the older about 333 m, so they use different
		// units.
		assertEquals(" km", text(list.getChildAt(0), R.id.tv_tracklist_distance_unit));
		assertEquals(" m", text(list.getChildAt(1), R.id.tv_tracklist_distance_unit));
	}

	/** Runs the main looper until the condition holds, for the app's own worker threads. */
	static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// At most 400 tries 25 ms apart, about ten seconds; the final assertion fails if the
		// condition never held.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void browseATrackThenDeleteItWithItsMarks() throws Exception {
		record(main, 4, 0.001, false);
		TrackListActivity page = tracksPage(main);
		// Browsing a track switches main to the map page and the recorder to browse mode on the
		// newest track.
		page.findViewById(R.id.rl_tracklist_toolbar_browse).performClick();
		TrackControl recorder = App.getInstance().getTrackRecorder();
		assertEquals(PageType.MAP, main.getCurrentPage());
		assertEquals(RecordMode.MODE_BROWSE, recorder.getMode());
		Cursor c = tracks();
		assertTrue(c.moveToFirst());
		String time = c.getString(c.getColumnIndex("start_time"));
		c.close();
		assertEquals(time, recorder.getBrowseTrack().getTrackTime());
		// The track has marks, so the delete below is shown to remove them as well.
		assertTrue(count("t_mark_info where track_time='" + time + "'") > 0);

		// Deleting from the tracks page while the track is browsed asks with the track's name,
		// then clears the track, its marks and their extensions.
		tracksPage(main).findViewById(R.id.rl_toolbar_delete).performClick();
		Dialog confirm = latestDialog();
		assertTrue(text(confirm.getWindow().getDecorView(), R.id.tv_confirm_message).contains(
				recorder.getBrowseTrack().getName()));
		confirm.findViewById(R.id.bt_confirm_positive).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(0, count("t_track_info"));
		assertEquals(0, count("t_mark_info"));
		assertEquals(0, count("t_mark_extend"));
		// With the browsed track gone, the recorder returns to GPS monitoring.
		assertEquals(RecordMode.MODE_GPS_MONITORING, recorder.getMode());
		assertEquals(View.VISIBLE, page.findViewById(R.id.tv_tracklist_notrack).getVisibility());
	}

	@Test
	public void trackInfoEditsAndShowsStatisticsOfTheTappedTrack() throws Exception {
		record(main, 4, 0.001, false);
		record(main, 4, 0.004, false);
		TrackListActivity page = tracksPage(main);
		ListView list = list(page);
		// Row 1 is the older track, because the list puts the newest first.
		list.performItemClick(list.getChildAt(1), 1, 0);
		assertEquals(PageType.TRACKINFO, main.getCurrentPage());
		TrackInfoActivity info = (TrackInfoActivity) main.getLocalActivityManager().getActivity("TRACKINFO");
		Activity edit = info.getLocalActivityManager().getActivity("BaseInfo");
		Cursor c = tracks();
		c.moveToPosition(1);
		String older = c.getString(c.getColumnIndex("start_time"));
		com.garverix.data.TrackInfo shown = com.garverix.data.TrackInfo.fromCursor(c);
		c.close();
		assertEquals(shown.formatStartTime(App.getDateFormat() + " HH:mm"), text(edit.getWindow().getDecorView(), R.id.tv_trackedit_time));
		// On the last row only the left switcher shows; it steps to the newer track above.
		assertEquals(View.VISIBLE, info.findViewById(R.id.bt_trackinfo_switcher_left).getVisibility());
		assertEquals(View.INVISIBLE, info.findViewById(R.id.bt_trackinfo_switcher_right).getVisibility());

		((EditText) edit.findViewById(R.id.et_trackedit_name)).setText("Morning run");
		((EditText) edit.findViewById(R.id.et_trackedit_remark)).setText("Along the river");
		edit.findViewById(R.id.ll_trackedit_type).performClick();
		Dialog picker = latestDialog();
		ListView types = (ListView) picker.findViewById(R.id.lv_activitytype_list);
		// The picker is laid out tall enough that every type has a row to click.
		types.measure(480, 2000);
		types.layout(0, 0, 480, 2000);
		// Position 1 is saved as activity type 2 and shown with the activity_type2 text, as the
		// next assertions require.
		types.performItemClick(types.getChildAt(1), 1, 1);
		// Picking a type closes the picker.
		assertFalse(picker.isShowing());
		assertEquals(main.getString(R.string.activity_type2), text(edit.getWindow().getDecorView(), R.id.tv_trackedit_type));
		edit.findViewById(R.id.bt_trackedit_save).performClick();
		assertEquals(1, count("t_track_info where start_time='" + older
				+ "' and name='Morning run' and remark='Along the river' and activity_type=2"));

		// The statistics tab shows the same texts as TrackInfo's formatters, read from that
		// track's row before the edit.
		info.findViewById(R.id.bt_switcher_statistics).performClick();
		View stats = info.getLocalActivityManager().getActivity("Statistics").getWindow().getDecorView();
		assertEquals(shown.getDistanceText(), text(stats, R.id.tv_journey_distance));
		assertEquals(shown.getDurationText(), text(stats, R.id.tv_journey_durationtime));
		assertEquals(shown.getMovingTimeText(), text(stats, R.id.tv_journey_movingtime));
		assertEquals(shown.getMaxSpeedText(), text(stats, R.id.tv_journey_maxspeed));
		assertEquals(shown.getAverageSpeedText(), text(stats, R.id.tv_journey_averagespeed));
		assertEquals(shown.getMaxAltitudeText(), text(stats, R.id.tv_journey_maxaltitude));
		assertEquals(shown.getMinAltitudeText(), text(stats, R.id.tv_journey_minaltitude));

		info.findViewById(R.id.bt_switcher_baseinfo).performClick();
		// Stepping left loads the newer track, which shows type 0 and its own name; it is the
		// first row, so left is hidden.
		info.findViewById(R.id.bt_trackinfo_switcher_left).performClick();
		assertEquals(main.getString(R.string.activity_type0), text(edit.getWindow().getDecorView(), R.id.tv_trackedit_type));
		assertFalse("Morning run".equals(((EditText) edit.findViewById(R.id.et_trackedit_name)).getText().toString()));
		assertEquals(View.INVISIBLE, info.findViewById(R.id.bt_trackinfo_switcher_left).getVisibility());

		// The title's left button returns to the list, which now shows the saved name on row 1.
		info.findViewById(R.id.bt_titlebar_left).performClick();
		assertEquals(PageType.TRACKS, main.getCurrentPage());
		assertEquals("Morning run", text(list(page).getChildAt(1), R.id.tv_tracklist_name));
	}

	@Test
	public void unsavedEditsAreAskedAboutBeforeTheInfoPageLeavesTheTrack() throws Exception {
		record(main, 4, 0.001, false);
		record(main, 4, 0.004, false);
		ListView list = list(tracksPage(main));
		// Opens the newest track, row 0, so the right switcher leads to the older one.
		list.performItemClick(list.getChildAt(0), 0, 0);
		TrackInfoActivity info = (TrackInfoActivity) main.getLocalActivityManager().getActivity("TRACKINFO");
		Activity edit = info.getLocalActivityManager().getActivity("BaseInfo");
		EditText name = (EditText) edit.findViewById(R.id.et_trackedit_name);
		String first = name.getText().toString();
		name.setText("Lost");
		// An unsaved name change makes the switcher ask before leaving the track.
		info.findViewById(R.id.bt_trackinfo_switcher_right).performClick();
		Dialog ask = latestDialog();
		assertEquals(main.getString(R.string.trackedit_save_prompt), text(ask.getWindow().getDecorView(), R.id.tv_confirm_message));
		// No drops the edit but still moves on, as the visible left switcher on the older track
		// shows.
		ask.findViewById(R.id.bt_confirm_negative).performClick();
		assertEquals(0, count("t_track_info where name='Lost'"));
		assertEquals(View.VISIBLE, info.findViewById(R.id.bt_trackinfo_switcher_left).getVisibility());

		((EditText) edit.findViewById(R.id.et_trackedit_remark)).setText("Kept");
		// With an unsaved remark, the title's left button stays on the info page until the
		// question is answered.
		info.findViewById(R.id.bt_titlebar_left).performClick();
		assertEquals(PageType.TRACKINFO, main.getCurrentPage());
		// Yes saves the remark and then leaves for the list; the name in the query is the one
		// shown before the dropped edit.
		latestDialog().findViewById(R.id.bt_confirm_positive).performClick();
		assertEquals(PageType.TRACKS, main.getCurrentPage());
		assertEquals(1, count("t_track_info where remark='Kept' and name='" + first + "'"));
	}

	@Test
	public void aBrokenBackupIsReported() throws Exception {
		TrackListActivity page = tracksPage(main);
		// A file with the backup extension that is not a zip archive.
		java.nio.file.Files.write(new File(App.getTracksDirectory(), "broken.ot").toPath(), "no zip".getBytes());
		page.findViewById(R.id.bt_titlebar_right).performClick();
		Activity screen = org.robolectric.Robolectric.buildActivity(com.garverix.export.TrackImportActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		// The import screen lists the file by its name.
		assertEquals("broken.ot", text(list(screen, R.id.lv_trackimport_tracklist).getChildAt(0), R.id.tv_importfile_name));
		screen.findViewById(R.id.ll_importfile_import).performClick();
		Dialog dialog = latestDialog();
		String failed = main.getString(R.string.import_failed_unzip);
		// The import fails at unpacking, reports it in the dialog and adds no track.
		waitFor(() -> failed.equals(text(dialog.getWindow().getDecorView(), R.id.tv_import_status)));
		assertEquals(0, count("t_track_info"));
		dialog.findViewById(R.id.bt_import_finish).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
	}
}
