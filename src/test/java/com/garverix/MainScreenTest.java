/*
 * Checks the main screen's navigation, title-bar bubbles, first-run help and the More and Settings
 * screens on an app freshly launched before each test through Launch.mainScreen. Pages are
 * embedded activities held by the LocalActivityManager under their PageType names; assertShows
 * checks both the current page type and that the page's window is the one placed in the content
 * frame. Bubbles are read back as the latest PopupWindow's content and dialogs as ShadowDialog's
 * latest, while More, Settings and the log viewer are built by hand from the intents the app
 * starts. stopRecorder runs after each test because the track and mark tests leave recordings
 * running.
 */
package com.garverix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garverix.utils.LogActivity;
import com.garverix.view.HelpDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The main screen: pages, the title bar's bubbles, the first-run help. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private MainActivity main;
	/**
	 * The app's recorder, read once; tests check its mode and tracks after taps.
	 */
	private TrackControl recorder;
	/**
	 * Found once; its buttons and title are looked up inside it.
	 */
	private View titleBar;

	@Before
	public void start() {
		main = Launch.mainScreen();
		recorder = App.getInstance().getTrackRecorder();
		titleBar = main.findViewById(R.id.tb_main_titlebar);
	}

	private void tab(int id) {
		main.findViewById(id).performClick();
	}

	private String title() {
		return ((TextView) titleBar.findViewById(R.id.tv_titlebar_title)).getText().toString();
	}

	private void back() {
		// A down and an up are both sent, as a real key press gives.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** Taps a title-bar button and returns the bubble it opens. */
	private View bubble(int button) {
		titleBar.findViewById(button).performClick();
		// Popups opened anywhere in the app are recorded on the application's shadow, so the
		// latest is the bubble just opened.
		return shadowOf(App.getInstance()).getLatestPopupWindow().getContentView();
	}

	private static boolean shown(View bubble, int id) {
		// Reads only the view's own visibility; a hidden parent would not make this false.
		return bubble.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The page's own window is the one shown between the title bar and the tabs. */
	private void assertShows(PageType type, Class<?> page) {
		assertEquals(type, main.getCurrentPage());
		Activity shown = main.getLocalActivityManager().getActivity(type.name());
		assertSame(page, shown.getClass());
		// The page's decor view must be the frame's first child, so a page that was started but
		// not put in view fails here.
		assertSame(shown.getWindow().getDecorView(), ((ViewGroup) main.findViewById(R.id.fl_main_content)).getChildAt(0));
	}

	@After
	public void stopRecorder() {
		Launch.stopRecorder();
	}

	@Test
	public void tabsTitleBarAndBackMoveBetweenPagesAndBackOnTheMapAsksToExit() {
		tab(R.id.bt_tab_marks);
		assertShows(PageType.MARKS, MarkActivity.class);
		assertEquals("Marks", title());
		tab(R.id.bt_tab_tracks);
		assertShows(PageType.TRACKS, TrackListActivity.class);
		// Marks shows a title, while Tracks hides the whole title bar.
		assertEquals(View.GONE, titleBar.getVisibility());
		// Back returns to the previous page, not to the map.
		back();
		assertShows(PageType.MARKS, MarkActivity.class);
		// On Marks, the title bar's left button leads to Tracks.
		titleBar.findViewById(R.id.bt_titlebar_left).performClick();
		assertShows(PageType.TRACKS, TrackListActivity.class);
		tab(R.id.bt_tab_compass);
		assertShows(PageType.COMPASS, TrackCompassActivity.class);
		assertEquals("Compass", title());
		tab(R.id.bt_tab_journey);
		assertShows(PageType.JOURNEY, JourneyActivity.class);
		tab(R.id.bt_tab_map);
		assertShows(PageType.MAP, TrackMapActivity.class);
		assertEquals("Map", title());

		// On the map, back asks to exit instead of leaving.
		back();
		Dialog exit = ShadowDialog.getLatestDialog();
		assertTrue(exit.isShowing());
		assertEquals(main.getString(R.string.main_exit_confirm), text(exit.getWindow().getDecorView(), R.id.tv_confirm_message));
		exit.findViewById(R.id.bt_confirm_negative).performClick();
		// Declining closes the dialog and keeps the activity; confirming finishes it.
		assertFalse(exit.isShowing());
		assertFalse(main.isFinishing());
		back();
		exit = ShadowDialog.getLatestDialog();
		exit.findViewById(R.id.bt_confirm_positive).performClick();
		assertFalse(exit.isShowing());
		assertTrue(main.isFinishing());
	}

	@Test
	public void trackBubbleStartsPausesResumesShowsDetailStopsAndExitsBrowse() {
		View bubble = bubble(R.id.bt_titlebar_left);
		assertEquals("Start", text(bubble, R.id.tv_toolbar_on_text));
		// Before recording, the bubble offers only Start.
		assertFalse(shown(bubble, R.id.rl_toolbar_off) || shown(bubble, R.id.rl_toolbar_trackdetail)
				|| shown(bubble, R.id.rl_toolbar_exitbrowse));
		bubble.findViewById(R.id.rl_toolbar_on).performClick();
		// No Launch.runServices follows this start, so only the recorder's own state is checked.
		assertTrue(recorder.isRecording());

		bubble = bubble(R.id.bt_titlebar_left);
		assertEquals("Pause", text(bubble, R.id.tv_toolbar_on_text));
		assertTrue(shown(bubble, R.id.rl_toolbar_off) && shown(bubble, R.id.rl_toolbar_trackdetail));
		assertFalse(shown(bubble, R.id.rl_toolbar_exitbrowse));
		// The same item pauses and then resumes, its label following each step.
		bubble.findViewById(R.id.rl_toolbar_on).performClick();
		assertTrue(recorder.isPaused());
		bubble = bubble(R.id.bt_titlebar_left);
		assertEquals("Resume", text(bubble, R.id.tv_toolbar_on_text));
		bubble.findViewById(R.id.rl_toolbar_on).performClick();
		assertFalse(recorder.isPaused());

		// Track detail opens the track-info page filled with the recording track's name; back then
		// returns to the map.
		bubble(R.id.bt_titlebar_left).findViewById(R.id.rl_toolbar_trackdetail).performClick();
		assertEquals(PageType.TRACKINFO, main.getCurrentPage());
		assertEquals(recorder.getRecordingTrack().getName(),
				text(TrackEditActivity.getInstance().getWindow().getDecorView(), R.id.et_trackedit_name));
		back();
		assertEquals(PageType.MAP, main.getCurrentPage());

		String name = recorder.getRecordingTrack().getName();
		// Stopping switches to browsing the track just ended, matched by its name.
		bubble(R.id.bt_titlebar_left).findViewById(R.id.rl_toolbar_off).performClick();
		assertFalse(recorder.isRecording());
		assertEquals(RecordMode.MODE_BROWSE, recorder.getMode());
		assertEquals(name, recorder.getBrowseTrack().getName());

		bubble = bubble(R.id.bt_titlebar_left);
		assertEquals("Start", text(bubble, R.id.tv_toolbar_on_text));
		assertFalse(shown(bubble, R.id.rl_toolbar_off));
		// While browsing, the bubble offers Start, exit-browse and detail, but not stop.
		assertTrue(shown(bubble, R.id.rl_toolbar_exitbrowse) && shown(bubble, R.id.rl_toolbar_trackdetail));
		bubble.findViewById(R.id.rl_toolbar_exitbrowse).performClick();
		assertEquals(RecordMode.MODE_GPS_MONITORING, recorder.getMode());
		// Exiting browse returns to monitoring and drops the browsed track.
		assertNull(recorder.getBrowseTrack());
	}

	@Test
	public void markBubbleOpensListsAndAddsMarksWhileRecording() throws Exception {
		tab(R.id.bt_tab_compass);
		View bubble = bubble(R.id.bt_titlebar_right);
		// Without a recording, waymark and photomark are disabled.
		assertFalse(bubble.findViewById(R.id.rl_toolbar_waymark).isEnabled()
				|| bubble.findViewById(R.id.rl_toolbar_photomark).isEnabled());
		bubble.findViewById(R.id.rl_toolbar_marklist).performClick();
		assertEquals(PageType.MARKS, main.getCurrentPage());
		bubble = bubble(R.id.bt_titlebar_right);
		// The mark-list item is hidden while the marks page is shown.
		assertFalse(shown(bubble, R.id.rl_toolbar_marklist));
		bubble.findViewById(R.id.rl_toolbar_tracklist).performClick();
		assertEquals(PageType.TRACKS, main.getCurrentPage());

		tab(R.id.bt_tab_map);
		bubble(R.id.bt_titlebar_left).findViewById(R.id.rl_toolbar_on).performClick();
		// The start goes through a service start, run here, then one fix is fed; after these the
		// mark items are enabled.
		Launch.runServices();
		Launch.fix(31.2, 121.4, 5, 1);
		tab(R.id.bt_tab_journey);
		bubble = bubble(R.id.bt_titlebar_right);
		assertTrue(bubble.findViewById(R.id.rl_toolbar_waymark).isEnabled());
		bubble.findViewById(R.id.rl_toolbar_waymark).performClick();
		Dialog remark = ShadowDialog.getLatestDialog();
		// Waymark opens the remark editor, which is closed unused.
		assertTrue(remark instanceof RemarkEditDialog && remark.isShowing());
		remark.dismiss();

		bubble(R.id.bt_titlebar_right).findViewById(R.id.rl_toolbar_photomark).performClick();
		Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The output is a file Uri because Launch.MediaProvider answers the conversion the Intent
		// asks for and keeps the file's Uri.
		String photo = camera.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath();
		// Photos go under the recording track's own directory.
		assertTrue(photo.startsWith(TrackControl.getTrackDir(recorder.getRecordingTrack())));
		// A small JPEG is written at that path in the camera's place before RESULT_OK is returned;
		// the app then stores one photo mark.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90,
				new FileOutputStream(photo));
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(1, App.getInstance().getDataManager().count("t_photo_mark"));
	}

	@Test
	public void mapHelpClosesOnTheSecondTapAndIsNotShownAgain() {
		// The map's help dialog opens by itself on a first launch.
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help instanceof HelpDialog && help.isShowing());
		View page = ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
		// The first tap only toasts how to close; the second closes it.
		page.performClick();
		assertEquals(main.getString(R.string.help_map_dismiss), ShadowToast.getTextOfLatestToast());
		assertTrue(help.isShowing());
		page.performClick();
		assertFalse(help.isShowing());
		// Closing writes false under this key in the SysParam preferences, which the next launch
		// reads.
		assertFalse(main.getSharedPreferences("SysParam", 0).getBoolean("R.layout.track_map_help", true));

		// ShadowDialog is reset so a dialog from the first launch cannot pass as one from the
		// second; none appears.
		ShadowDialog.reset();
		Launch.mainScreen();
		assertNull(ShadowDialog.getLatestDialog());
	}

	private MoreActivity openMore() {
		tab(R.id.bt_tab_more);
		// More runs as its own activity, so it is built from the intent the tab started.
		return Robolectric.buildActivity(MoreActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	@Test
	public void moreOpensSettingsAboutWithItsVersionAndTheLogViewerOnlyInDebugMode() throws Exception {
		MoreActivity more = openMore();
		// The log row stays hidden until debug mode is on.
		assertEquals(View.GONE, more.findViewById(R.id.more_log).getVisibility());
		more.findViewById(R.id.more_setting).performClick();
		assertEquals(SettingActivity.class.getName(),
				shadowOf(more).getNextStartedActivity().getComponent().getClassName());
		more.findViewById(R.id.more_about).performClick();
		Dialog about = ShadowDialog.getLatestDialog();
		assertEquals("Version 2.0", text(about.getWindow().getDecorView(), R.id.tv_about_version));
		about.findViewById(R.id.bt_about_ok).performClick();
		assertFalse(about.isShowing());

		// The external storage is Robolectric's temporary folder here; the app writes its own log there.
		File sdcard = Environment.getExternalStorageDirectory();
		// A CoomixSetting file holding DEBUG=ON turns debug mode on; More is opened afresh so the
		// log row becomes usable.
		Files.write(new File(sdcard, "CoomixSetting").toPath(), "DEBUG=ON\n".getBytes());
		more = openMore();
		more.findViewById(R.id.more_log).performClick();
		LogActivity log = Robolectric.buildActivity(LogActivity.class, shadowOf(more).getNextStartedActivity())
				.setup().get();
		ListView files = (ListView) log.findViewById(R.id.lv_log_files);
		// The viewer lists exactly one log file, the app's own.
		assertEquals(1, files.getCount());
		assertEquals("PorterApp.log", text(files.getAdapter().getView(0, null, files), R.id.log_filename));
	}

	/** Taps the setting's row; a list setting then gets its choice at index tapped in its dialog. */
	private static void set(SettingActivity settings, String key, int choice) {
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are matched to the preference by identity; the loop does not stop at the match,
			// so it clicks every row that holds it.
			if (list.getAdapter().getItem(i) == settings.findPreference(key)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			}
		}
		ShadowLooper.idleMainLooper();
		// Pass -1 for a setting with no choice dialog, such as a checkbox, which the row tap alone
		// toggles.
		if (choice >= 0) {
			// A list setting's choices are the latest AlertDialog's list, and choice is an index
			// into it.
			ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
			choices.performItemClick(choices.getAdapter().getView(choice, null, choices), choice, choice);
		}
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void settingsApplyAtOnceGpsOnesRestartTheMonitor() {
		MoreActivity more = openMore();
		more.findViewById(R.id.more_setting).performClick();
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class,
				shadowOf(more).getNextStartedActivity()).setup().get();

		set(settings, "pref_min_timeinterval_key", 2);
		// The interval change reaches the GPS through a service start; afterwards the newest GPS
		// request asks for 5000 ms at choice index 2.
		Launch.runServices();
		List<LocationRequest> requests = shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE))
				.getLocationRequests(LocationManager.GPS_PROVIDER);
		assertEquals(5000, requests.get(requests.size() - 1).getIntervalMillis());

		set(settings, "pref_map_left_dialog_key", 2);
		View map = TrackMapActivity.getInstance().getWindow().getDecorView();
		// Left-panel choice index 2 shows Distance.
		assertEquals("Distance", text(map, R.id.map_tv_left_dialog_name));
		View panel = map.findViewById(R.id.map_tv_left_dialog_name);
		assertTrue(panel.isShown());
		set(settings, "pref_map_check_box_anonymous", -1);
		assertFalse(panel.isShown());
	}

	@Test
	public void trialAndAdPointsStayAsWritten() {
		// no trial days: the map shows the points earned, which the ad stand-in leaves at 0
		assertFalse(main.getSharedPreferences("SysParam", 0).contains("TrialDays"));
		View map = TrackMapActivity.getInstance().getWindow().getDecorView();
		// isShown checks the whole parent chain, so the point area is really visible on the map
		// page.
		assertTrue(map.findViewById(R.id.ll_point_area).isShown());
		assertEquals("0", text(map, R.id.tv_points));
	}
}
