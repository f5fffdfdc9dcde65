/*
 * Exercises photo marks end to end under Robolectric. The camera is played by writing a
 * single-colour 640x480 JPEG to the capture intent's output, which the app turns into a mark while
 * a track records. recordTwoPhotos runs before each test and leaves two photo marks, red then
 * blue, with their paths kept in photos in that order. The tests then work through the marks
 * page's grid, its viewer and the map's photo bubble. They press controls through control, which
 * first brings hidden controls back, and wait on loader threads with waitFor. The shared helpers
 * and the finish shadows come from MarksWayMarkTest.
 */
package com.garverix;

import static com.garverix.MarksWayMarkTest.answer;
import static com.garverix.MarksWayMarkTest.bubble;
import static com.garverix.MarksWayMarkTest.count;
import static com.garverix.MarksWayMarkTest.find;
import static com.garverix.MarksWayMarkTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.graphics.Point;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import com.calnelio.GridViewSpecial;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Photo marks taken with the camera while recording, the marks page's photo grid and the picture
 * viewer (also opened from the map's photo bubble).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { MarksWayMarkTest.ChildFinish.class, MarksWayMarkTest.GroupFinish.class,
		MarksPhotoTest.RealZoomButtons.class })
public class MarksPhotoTest {
	/** Host set-up: Robolectric's own ZoomButtonsController shadow skips the constructor; the real one runs. */
	@Implements(ZoomButtonsController.class)
	public static class RealZoomButtons {
	}

	private MainActivity main;
	// Paths of the pictures taken, in order: index 0 is the red one and index 1 the blue.
	private final ArrayList<String> photos = new ArrayList<String>();

	private View view(int id) {
		return find(main.getWindow().getDecorView(), id);
	}

	private String text(int id) {
		return MarksWayMarkTest.text(main, id);
	}

	/** The marks bubble's photo mark; the test plays the camera, which writes a 640x480 picture. */
	private void takePhoto(int color) throws Exception {
		bubble(main, R.id.bt_titlebar_right, R.id.rl_toolbar_photomark);
		// The shadow holds the camera request instead of starting anything; its action must be
		// image capture.
		ShadowActivity.IntentForResult camera = shadowOf((Activity) main).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		// Each picture is a single colour, so the two files differ.
		picture.eraseColor(color);
		try (FileOutputStream file = new FileOutputStream(output.getPath())) {
			picture.compress(Bitmap.CompressFormat.JPEG, 90, file);
		}
		// Delivering RESULT_OK for the camera request is what makes the app save the mark; idling
		// lets that run.
		shadowOf((Activity) main).receiveResult(camera.intent, Activity.RESULT_OK, null);
		ShadowLooper.idleMainLooper();
		photos.add(output.getPath());
	}

	/**
	 * The loader threads work and the main thread runs what they post, until done (5 s at most).
	 * The main thread's clock moves on too: the slideshow times its steps by the wall clock, which
	 * Robolectric leaves running while the looper's clock stands.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Each round sleeps 10 ms for the loader threads and moves the looper clock 100 ms. After
		// 500 rounds it ends quietly, leaving the failure to the next assertion.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
	}

	/** The viewer shows the picture at full size. */
	private static void waitForPicture(PictureViewActivity viewer) throws InterruptedException {
		// A width of 640 means the full picture rather than a reduced copy such as the 80-wide
		// grid thumbnail.
		waitFor(() -> viewer.imageView.getDrawable() != null
				&& viewer.imageView.getDrawable().getIntrinsicWidth() == 640);
	}

	private static void touch(View view, int action, float x, float y) {
		touch(view, action, x, y, 0);
	}

	/** A touch event delay ms after now. */
	private static void touch(View view, int action, float x, float y, long delay) {
		// The down time is now and the event time is now plus delay, so a series of events can
		// carry the timing a gesture needs, as in the double tap below.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + delay, action, x, y, 0));
	}

	private static void tapAt(View view, float x, float y) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
		// One second of looper time lets any delayed tap handling run.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/** Taps a control; hidden controls come back as for the user: a tap on the picture, or Menu on the grid. */
	private void control(int id) {
		// In picture mode, a tap on the picture brings the controls back; elsewhere, the Menu key
		// is sent down and then up.
		if (!view(id).isShown() && MarkActivity.getInstance().getViewMode() == ViewMode.Picture) {
			tapAt(view(R.id.rootLayout), 160, 160);
		} else if (!view(id).isShown()) {
			main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
			main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		}
		assertTrue(view(id).isShown());
		tap(main, id);
	}

	private GridViewSpecial grid() throws InterruptedException {
		GridViewSpecial grid = (GridViewSpecial) view(R.id.grid);
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		// Drawn again while waiting, as the screen redraws: a refresh of the list restarts the grid.
		waitFor(() -> {
			grid.draw(canvas);
			// The grid is ready once every cell's bitmap has loaded.
			return java.util.Arrays.stream(grid.bitmaps).allMatch(java.util.Objects::nonNull);
		});
		return grid;
	}

	@Before
	public void recordTwoPhotos() throws Exception {
		// External storage is marked mounted before the main screen opens.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		main = Launch.mainScreen();
		MarksWayMarkTest.startRecording(main);
		// A fix comes before each picture to give its mark a position; the second fix moves the
		// latitude by 0.001.
		Launch.fix(31.2, 121.4, 5, 1);
		tap(main, R.id.bt_tab_marks);
		tap(main, R.id.bt_switcher_photo);
		takePhoto(Color.RED);
		Launch.fix(31.201, 121.4, 5, 1);
		takePhoto(Color.BLUE);
	}

	@After
	public void stopRecorder() {
		Launch.stopRecorder();
	}

	@Test
	public void cameraPictureBecomesAPhotoMarkOnlyWhileRecording() throws Exception {
		// Both marks are type 3 and lie above latitude 31.1, where this run's fixes were.
		assertEquals(2, count("select count(*) from t_photo_mark p join t_mark_info m on m.id=p.id"
				+ " where m.mark_type=3 and m.latitude>31.1"));
		assertTrue(new File(photos.get(1)).length() > 0);
		assertEquals("Total 2 pictures", text(R.id.tv_picturelist_title));
		assertEquals(2, TrackMapActivity.getInstance().photoOverlay.size());

		tap(main, R.id.bt_tab_map);
		// Stopping recording disables the photo-mark item in the bubble.
		bubble(main, R.id.bt_titlebar_left, R.id.rl_toolbar_off);
		tap(main, R.id.bt_tab_marks);
		tap(main, R.id.bt_titlebar_right);
		assertFalse(main.toolbarPanel.findView(R.id.rl_toolbar_photomark).isEnabled());
		main.dismissToolbarPanel();
		tap(main, R.id.bt_switcher_photo);
		shadowOf((Activity) main).clearNextStartedActivities();
		// From the grid the photo-mark item still answers, but with a not-recording toast and no
		// camera request, and the count stays 2.
		control(R.id.rl_toolbar_photomark);
		assertNull(shadowOf((Activity) main).getNextStartedActivityForResult());
		assertEquals(main.getString(R.string.main_mark_not_recording), ShadowToast.getTextOfLatestToast());
		assertEquals(2, count("select count(*) from t_photo_mark"));
	}

	@Test
	public void photoGridShowsSelectsDeletesSharesAndPlays() throws Exception {
		GridViewSpecial grid = grid();
		// The thumbnails are the 640x480 pictures at one eighth size: 80 by 60.
		assertEquals(80, grid.bitmaps[0].getWidth());
		assertEquals(60, grid.bitmaps[1].getHeight());

		// The second cell's tap opens the viewer on it.
		float cell = grid.getWidth() / 2f;
		// cell is half the grid's width, so x = cell + 20 lands in the second cell, which opens
		// the viewer at 2/2.
		tapAt(grid, cell + 20, 40);
		assertSame(ViewMode.Picture, MarkActivity.getInstance().getViewMode());
		assertEquals("2/2", text(R.id.tv_pictureview_position));
		// Back returns from the viewer to the grid.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();
		assertSame(ViewMode.PictureGird, MarkActivity.getInstance().getViewMode());

		// Slideshow from the grid's toolbar.
		grid = grid();
		// The slideshow loads the second picture into slideShowViews[1] and moves currentIndex to
		// 1. After one round, viewMode becomes 1 and the slideshow container is hidden.
		control(R.id.rl_toolbar_slide);
		PictureViewActivity show = PictureViewActivity.getInstance();
		waitFor(() -> show.slideShowViews[1].getDrawable() != null);
		assertEquals(View.VISIBLE, view(R.id.slideShowContainer).getVisibility());
		assertNotNull(show.slideShowViews[1].getDrawable());
		waitFor(() -> show.currentIndex == 1);
		assertEquals(1, show.currentIndex);
		// After one round the slideshow stops on the normal view.
		waitFor(() -> show.viewMode == 1);
		assertEquals(View.GONE, view(R.id.slideShowContainer).getVisibility());
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();

		// A long press selects the first cell, a tap adds the second; share and delete take both.
		grid = grid();
		// A press held for 1 s of looper time is a long press and selects the first cell; the tap
		// after it adds the second.
		touch(grid, MotionEvent.ACTION_DOWN, 40, 40);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		touch(grid, MotionEvent.ACTION_UP, 40, 40);
		tapAt(grid, cell + 20, 40);
		PictureListActivity list = PictureListActivity.getInstance();
		assertEquals(2, list.selectedItems.size());
		control(R.id.rl_toolbar_share);
		// Share starts a chooser that wraps an ACTION_SEND_MULTIPLE intent carrying both pictures.
		Intent chooser = shadowOf((Activity) main).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
		assertEquals(2, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
		control(R.id.rl_toolbar_delete);
		answer(R.id.bt_confirm_positive);
		assertEquals(0, count("select count(*) from t_photo_mark"));
		// Deleting both removes the rows and the first picture's file, and the grid shows its
		// empty text.
		assertFalse(new File(photos.get(0)).exists());
		assertEquals(main.getString(R.string.picturegrid_nopicture), text(R.id.no_pictures_text));
	}

	@Test
	public void viewerZoomsPansStepsTurnsNotesSharesDeletesAndReturnsToTheMap() throws Exception {
		GridViewSpecial grid = grid();
		tapAt(grid, 40, 40);
		PictureViewActivity viewer = PictureViewActivity.getInstance();
		waitForPicture(viewer);
		assertEquals("1/2", text(R.id.tv_pictureview_position));
		assertEquals(MarksWayMarkTest.markTime(3, 0), text(R.id.tv_pictureview_date));

		control(R.id.next_image);
		assertEquals("2/2", text(R.id.tv_pictureview_position));
		control(R.id.prev_image);
		assertEquals("1/2", text(R.id.tv_pictureview_position));
		waitForPicture(viewer);

		// Double tap zooms in, a drag pans the zoomed picture.
		View root = view(R.id.rootLayout);
		// Two taps 150 ms apart, each 50 ms long, form a double tap that zooms past scale 1.
		touch(root, MotionEvent.ACTION_DOWN, 160, 160, 0);
		touch(root, MotionEvent.ACTION_UP, 160, 160, 50);
		touch(root, MotionEvent.ACTION_DOWN, 160, 160, 150);
		touch(root, MotionEvent.ACTION_UP, 160, 160, 200);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(viewer.imageView.getScale() > 1f);
		float[] before = new float[9];
		viewer.imageView.getImageMatrix().getValues(before);
		touch(root, MotionEvent.ACTION_DOWN, 200, 200);
		touch(root, MotionEvent.ACTION_MOVE, 150, 180);
		touch(root, MotionEvent.ACTION_UP, 150, 180);
		float[] after = new float[9];
		viewer.imageView.getImageMatrix().getValues(after);
		// Matrix value 2 is the x translation, and dragging 50 px to the left lowers it.
		assertTrue(after[2] < before[2]);

		control(R.id.rl_toolbar_rightrotate);
		// Turning right writes ORIENTATION_ROTATE_90 into the first picture's EXIF data.
		assertEquals(ExifInterface.ORIENTATION_ROTATE_90, new ExifInterface(photos.get(0))
				.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));

		// Note mode shows the remark, which the note item edits.
		control(R.id.rl_toolbar_note);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_remark)).setText("harbour");
		answer(R.id.bt_save);
		// The remark is saved to exactly one photo row and shown in the remark area. The mode item
		// then hides and shows that area.
		assertEquals(1, count("select count(*) from t_photo_mark where remark=?", "harbour"));
		assertEquals("harbour", text(R.id.tv_pictureview_remark));
		control(R.id.rl_toolbar_mode);
		assertEquals(View.GONE, view(R.id.ll_pictureview_remarkarea).getVisibility());
		control(R.id.rl_toolbar_mode);
		assertEquals(View.VISIBLE, view(R.id.ll_pictureview_remarkarea).getVisibility());

		control(R.id.rl_toolbar_share);
		Intent share = shadowOf((Activity) main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// Share from the viewer sends the current picture's file as a single stream.
		assertEquals(Uri.fromFile(new File(photos.get(0))), share.getParcelableExtra(Intent.EXTRA_STREAM));

		control(R.id.rl_toolbar_delete);
		answer(R.id.bt_confirm_positive);
		assertEquals(1, count("select count(*) from t_photo_mark"));
		// After the first picture is deleted, the viewer holds the remaining one, at 1/1.
		assertEquals("1/1", text(R.id.tv_pictureview_position));

		control(R.id.rl_toolbar_returnmap);
		assertSame(PageType.MAP, main.getCurrentPage());
		// Returning to the map leaves it on photo index 0, the one picture left.
		assertEquals(0, TrackMapActivity.getInstance().getMapState().getPhotoIndex());
	}

	@Test
	public void mapPhotoBubbleOpensTheViewer() throws Exception {
		tap(main, R.id.bt_tab_map);
		TrackMapActivity map = TrackMapActivity.getInstance();
		map.mapView.draw(new Canvas(Bitmap.createBitmap(320, 400, Bitmap.Config.ARGB_8888)));
		// photoOverlay item 1 is the second picture; a tap 5 px above it opens its bubble.
		Point at = map.mapView.getProjection().toPixels(map.photoOverlay.getItem(1).getPoint(), null);
		tapAt(map.mapView, at.x, at.y - 5);
		tap(main, R.id.track_iv_photo);
		Intent intent = shadowOf((Activity) main).getNextStartedActivity();
		// The thumbnail's click only records the intent, so the viewer is built from that intent
		// directly.
		PictureViewExtendActivity viewer = Robolectric.buildActivity(PictureViewExtendActivity.class, intent)
				.setup().get();
		waitForPicture(viewer);
		assertEquals("2/2", ((TextView) viewer.findViewById(R.id.tv_pictureview_position)).getText().toString());
		assertEquals(640, viewer.imageView.getDrawable().getIntrinsicWidth());

		// Hidden after a while, the viewer's own toolbar comes back with a tap on the picture; its
		// mode item switches to picture mode.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		// After 3 s of looper time, the viewer's toolbar has hidden itself. A tap on the picture
		// brings it back, while the main screen's toolbar stays hidden.
		assertFalse(viewer.popupToolbar.isShowing());
		tapAt(viewer.findViewById(R.id.rootLayout), 160, 160);
		assertTrue(viewer.popupToolbar.isShowing());
		assertFalse(main.getToolbar().isShowing());
		// The mode item hides the remark area, offers note mode, and stores NoteMode as false in
		// the SysParam preferences.
		viewer.findViewById(R.id.rl_toolbar_mode).performClick();
		assertEquals(View.GONE, viewer.findViewById(R.id.ll_pictureview_remarkarea).getVisibility());
		assertEquals(main.getString(R.string.main_toolbar_notemode),
				((TextView) viewer.findViewById(R.id.tv_toolbar_mode_text)).getText().toString());
		assertFalse(viewer.getSharedPreferences("SysParam", 0).getBoolean("NoteMode", true));
	}
}
