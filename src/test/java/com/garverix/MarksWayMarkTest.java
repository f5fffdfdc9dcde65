package com.garverix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garverix.data.TrackMark;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import localserver.LocalServer;

import java.net.URI;

/**
 * The marks page's way-mark list and mark info, on a track recorded through the title-bar bubble
 * with two way marks added from the compass page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { MarksWayMarkTest.ChildFinish.class, MarksWayMarkTest.GroupFinish.class })
public class MarksWayMarkTest {
	/**
	 * Host set-up: as on a device, an embedded activity has its parent and its finish() goes to the
	 * parent's finishFromChild; Robolectric's own shadow answers no parent and only marks it finished.
	 */
	@Implements(Activity.class)
	public static class ChildFinish extends ShadowActivity {
		/**
		 * The activity this shadow stands in for, used to read its parent and to pass it to the
		 * parent.
		 */
		@RealObject
		private Activity activity;

		/**
		 * Reads the parent from the activity's own field, so an activity embedded in a group
		 * reports that group instead of null.
		 */
		@Implementation
		@Override
		protected Activity getParent() {
			return ReflectionHelpers.getField(activity, "mParent");
		}

		/**
		 * An embedded activity hands its finish to the parent's finishFromChild, so the group
		 * decides what closes; an activity with no parent is only marked finished.
		 */
		@Implementation
		@Override
		protected void finish() {
			if (getParent() != null) {
				getParent().finishFromChild(activity);
			} else {
				super.finish();
			}
		}
	}

	/** Host set-up: the same for activity groups, whose getCurrentActivity stays the real one. */
	@Implements(ActivityGroup.class)
	public static class GroupFinish extends ChildFinish {
	}

	private MainActivity main;

	/** Any view of the main screen, the embedded pages' windows included. */
	static View find(View view, int id) {
		// Depth-first: the first match in child order wins, and null means no view in the tree has
		// the id.
		if (view.getId() == id) {
			return view;
		}
		// The instanceof test sits in the loop condition, so a leaf view ends the search at once.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static String text(MainActivity main, int id) {
		// Throws if no view has the id, which fails the test at the lookup.
		return ((TextView) find(main.getWindow().getDecorView(), id)).getText().toString();
	}

	/** Taps the view, then lets the main thread run what the tap posted. */
	static void tap(MainActivity main, int id) {
		find(main.getWindow().getDecorView(), id).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Opens the title bar's bubble (left: track, right: marks) and taps its item. */
	static void bubble(MainActivity main, int button, int item) {
		tap(main, button);
		// The bubble's items are looked up through toolbarPanel, not the window's view tree.
		main.toolbarPanel.findView(item).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Taps the button of the dialog on top. */
	static void answer(int button) {
		// Only the latest dialog is reached; any dialog beneath it stays untouched.
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	static void startRecording(MainActivity main) {
		bubble(main, R.id.bt_titlebar_left, R.id.rl_toolbar_on);
		Launch.runServices();
	}

	private void wayMark(String remark) {
		bubble(main, R.id.bt_titlebar_right, R.id.rl_toolbar_waymark);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_remark)).setText(remark);
		answer(R.id.bt_save);
	}

	private String text(int id) {
		return text(main, id);
	}

	private ListView list() {
		// Measured and laid out at an exact 480 by 800 on every call so the list builds its row
		// views from the current adapter; without a layout getChildAt finds no rows.
		ListView list = (ListView) find(main.getWindow().getDecorView(), R.id.lv_waymarklist);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	private String row(int position, int id) {
		// The position is a child index, so it matches the adapter position only while every row
		// fits in the 800-pixel height.
		return ((TextView) list().getChildAt(position).findViewById(id)).getText().toString();
	}

	/** The first number of the query's first row. */
	static int count(String sql, String... args) {
		Cursor c = App.getInstance().getDataManager().query(sql, args);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	private static int storedRemark(String remark) {
		return count("select count(*) from t_way_mark where remark=?", remark);
	}

	/** The time of the n-th mark of the type, as the marks page shows it. */
	static String markTime(int type, int n) {
		// Ordered by id, so n is the zero-based n-th mark of that type in the order it was stored.
		Cursor c = App.getInstance().getDataManager().query("select * from t_mark_info where mark_type=?"
				+ " order by id", new String[] { String.valueOf(type) });
		c.moveToPosition(n);
		// Formatted with the app's date format plus " HH:mm" so it compares with the page text
		// without fixing the time the test runs at.
		String time = TrackMark.fromCursor(c).formatTime(App.getDateFormat() + " HH:mm");
		c.close();
		return time;
	}

	private void openMark(int position) {
		list().performItemClick(list().getChildAt(position), position, 0);
		ShadowLooper.idleMainLooper();
	}

	@Before
	public void recordTwoWayMarks() {
		// Storage reads as mounted before the main screen is built.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		main = Launch.mainScreen();
		startRecording(main);
		// The first fix; the second is 0.001° of latitude further north.
		Launch.fix(31.2, 121.4, 5, 1);
		// Both way marks are added from the compass page.
		tap(main, R.id.bt_tab_compass);
		wayMark("bridge");
		// 0.001° north of the first fix; the pages show this gap as 110.87, with accuracy 4 and
		// altitude 62.50.
		Launch.fix(31.201, 121.4, 4, 1, 62.5);
		wayMark("tower");
	}

	@After
	public void stopRecorder() {
		// Runs after every test, so each test starts with the recorder stopped.
		Launch.stopRecorder();
	}

	@Test
	public void wayMarkListShowsTheTrackAndSwitchesToThePhotoGrid() throws Exception {
		tap(main, R.id.bt_tab_marks);
		// One row per way mark, in the order they were added.
		assertEquals(2, list().getCount());
		assertEquals("bridge", row(0, R.id.tv_waymark_remark));
		assertEquals("tower", row(1, R.id.tv_waymark_remark));
		assertEquals("110.87", row(1, R.id.tv_waymark_distance));
		// Compared with the stored type-6 mark, formatted the page's way, because the time depends
		// on when the test runs.
		assertEquals(markTime(6, 0), row(0, R.id.tv_waymark_time));

		tap(main, R.id.bt_switcher_photo);
		assertSame(ViewMode.PictureGird, MarkActivity.getInstance().getViewMode());
		// No photo was taken on this track, so the grid shows its empty text.
		assertEquals(main.getString(R.string.picturegrid_nopicture), text(R.id.no_pictures_text));

		tap(main, R.id.bt_switcher_waymark);
		assertSame(ViewMode.WayMark, MarkActivity.getInstance().getViewMode());
		// A mark added while the list is shown is appended as the last row.
		wayMark("gate");
		assertEquals(3, list().getCount());
		assertEquals("gate", row(2, R.id.tv_waymark_remark));

		// A new track is the current one: its list starts empty.
		tap(main, R.id.bt_tab_map);
		bubble(main, R.id.bt_titlebar_left, R.id.rl_toolbar_off);
		Thread.sleep(1000); // a track is known by its start time in whole seconds
		startRecording(main);
		tap(main, R.id.bt_tab_marks);
		// The new track has no way marks yet, so the empty-list text is shown.
		assertEquals(View.VISIBLE, find(main.getWindow().getDecorView(), R.id.tv_waymarklist_notmark).getVisibility());
	}

	@Test
	public void markInfoShowsEditsStepsAndDeletes() {
		tap(main, R.id.bt_tab_marks);
		openMark(1);
		assertSame(ViewMode.MarkInfo, MarkActivity.getInstance().getViewMode());
		assertEquals(markTime(6, 1), text(R.id.tv_markinfo_time));
		assertEquals("110.87", text(R.id.tv_markinfo_distance));
		assertEquals("62.50", text(R.id.tv_markinfo_altitude));
		assertEquals("4", text(R.id.tv_markinfo_accuracy));
		assertEquals("N 31.201000°", text(R.id.tv_markinfo_latitude));
		assertEquals("E 121.400000°", text(R.id.tv_markinfo_longitude));
		assertEquals("tower", text(R.id.et_markinfo_remark));
		EditText remark = (EditText) find(main.getWindow().getDecorView(), R.id.et_markinfo_remark);
		// The remark stays read-only until the lock icon is tapped.
		assertFalse(remark.isFocusable());
		tap(main, R.id.iv_markinfo_readonly);
		assertTrue(remark.isFocusable());

		// An edit, then Previous asks first; the second answer drops the edit.
		remark.setText("tower, north side");
		tap(main, R.id.bt_markinfo_switcher_left);
		assertEquals(main.getString(R.string.markinfo_save_confirm),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm_message)).getText());
		// Dropping the edit still moves to the previous mark; the first mark's distance is 0.00.
		answer(R.id.bt_confirm_second);
		assertEquals("bridge", text(R.id.et_markinfo_remark));
		assertEquals("0.00", text(R.id.tv_markinfo_distance));
		tap(main, R.id.bt_markinfo_switcher_right);
		// On the last mark the Next button is hidden.
		assertEquals(View.INVISIBLE, find(main.getWindow().getDecorView(), R.id.bt_markinfo_switcher_right)
				.getVisibility());

		// Edit again; Back asks, Yes saves and closes.
		remark.setText("tower, north side");
		// Only the key-down is sent; that is enough to raise the save question.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();
		answer(R.id.bt_confirm_positive);
		// Saving replaces the stored remark instead of adding a second one.
		assertEquals(0, storedRemark("tower"));
		assertEquals(1, storedRemark("tower, north side"));
		assertSame(ViewMode.WayMark, MarkActivity.getInstance().getViewMode());
		assertEquals("tower, north side", row(1, R.id.tv_waymark_remark));

		// Delete the first mark: the next one is shown.
		openMark(0);
		tap(main, R.id.rl_toolbar_delete);
		answer(R.id.bt_confirm_positive);
		assertEquals(0, storedRemark("bridge"));
		// After deleting the first mark, the next one takes its place.
		assertEquals("tower, north side", text(R.id.et_markinfo_remark));

		// Return to the map from the marks page: the mark info closes on the mark, selected in the list.
		tap(main, R.id.rl_toolbar_returnmap);
		assertSame(ViewMode.WayMark, MarkActivity.getInstance().getViewMode());
		assertNull(MarkInfoActivity.getInstance());
		// One way mark is left after the delete.
		assertEquals(1, list().getCount());

		// Back with no edits closes it as well, and lets go of it.
		tap(main, R.id.bt_tab_marks);
		openMark(0);
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Down and up are both sent; with no edits no question is asked.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();
		assertSame(ViewMode.WayMark, MarkActivity.getInstance().getViewMode());
		assertNull(MarkInfoActivity.getInstance());
	}

	@Test
	public void markInfoQueriesTheAddressFromTheServer() throws Exception {
		tap(main, R.id.bt_tab_marks);
		openMark(0);
		// The server listens on the port of the app's server address, so the address query reaches
		// it.
		LocalServer server = new LocalServer(URI.create(main.getString(R.string.server_address)).getPort(), "/nonexistent",
				LocalServer.DEFAULT_PLACES);
		server.start();
		try {
			tap(main, R.id.iv_markinfo_queryaddr);
			// Polls for up to 200 × 20 ms = 4 s, until the query icon is no longer visible,
			// running the main looper each pass so the reply's posted result is applied.
			for (int i = 0; i < 200 && find(main.getWindow().getDecorView(), R.id.iv_markinfo_queryaddr)
					.getVisibility() == View.VISIBLE; i++) {
				Thread.sleep(20);
				ShadowLooper.idleMainLooper();
			}
		} finally {
			// Stopped even when the wait throws, so a later test can use the port.
			server.stop();
		}
		String address = text(R.id.tv_markinfo_address);
		assertTrue(address, address.contains("Shanghai"));
		// The shown address is stored on the mark with address_status 1.
		assertEquals(1, count("select count(*) from t_way_mark where address=? and address_status=1", address));
	}
}
