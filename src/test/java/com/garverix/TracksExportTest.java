/*
 * Records one track with a photo mark, reads its name and start time, and drives the tracks page's
 * export dialog for KML, KMZ and OT backup. The exported files are then checked in the tracks
 * folder. The export runs off the main thread, so finish polls the dialog's status text through
 * waitFor before closing it. Import tests export a backup first, delete the track from the list,
 * then build the import screen from the intent the title bar started. They check what the import
 * dialog reports and what ends up in the database and on disk.
 */
package com.garverix;

import static com.garverix.TracksPageTest.count;
import static com.garverix.TracksPageTest.latestDialog;
import static com.garverix.TracksPageTest.text;
import static com.garverix.TracksPageTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;

import com.garverix.export.TrackImportActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Export of a recorded track from the tracks page as KML, KMZ and OT backup, and the import of a
 * backup from the tracks folder.
 */
@RunWith(RobolectricTestRunner.class)
public class TracksExportTest {
	/**
	 * The main screen and its embedded tracks page; every export and delete is clicked on the
	 * page.
	 */
	private MainActivity main;
	private TrackListActivity page;
	/**
	 * The name and start_time of the recorded track: they name the exported files and identify the
	 * track after an import.
	 */
	private String name;
	private String time;
	/**
	 * The folder that exports are written to and imports are listed from.
	 */
	private File dir;

	@Before
	public void recordATrackWithAPhoto() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		main = Launch.mainScreen();
		// Four fixes 0.001 degrees apart going north, plus a camera photo, so the track has a
		// photo mark to be packed.
		TracksPageTest.record(main, 4, 0.001, true);
		page = TracksPageTest.tracksPage(main);
		// Only one track is finished at this point, so the first row of the newest-first cursor is
		// the one just recorded.
		Cursor c = TracksPageTest.tracks();
		c.moveToFirst();
		name = c.getString(c.getColumnIndex("name"));
		time = c.getString(c.getColumnIndex("start_time"));
		c.close();
		dir = new File(App.getTracksDirectory());
	}

	/** Picks the format in the export dialog and presses OK. */
	private Dialog export(int format) {
		// Returns the dialog without waiting: callers either wait for its result, answer a replace
		// question that may appear on top of it, or dismiss it.
		page.findViewById(R.id.rl_tracklist_toolbar_export).performClick();
		Dialog dialog = latestDialog();
		dialog.findViewById(format).performClick();
		dialog.findViewById(R.id.bt_export_ok).performClick();
		return dialog;
	}

	/** Waits for the export's result, checks it succeeded and closes the dialog. */
	private void finish(Dialog dialog) throws Exception {
		String success = main.getString(R.string.tracklist_export_success);
		// Polls the status text for about ten seconds at most, running the looper between tries so
		// results posted by the worker are shown.
		waitFor(() -> success.equals(text(dialog.getWindow().getDecorView(), R.id.tv_export_status)));
		// The same OK button that started the export now closes the dialog.
		dialog.findViewById(R.id.bt_export_ok).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
	}

	private static List<String> entries(File file) throws Exception {
		List<String> names = new ArrayList<String>();
		ZipFile zip = new ZipFile(file);
		for (ZipEntry entry : Collections.list(zip.entries())) {
			names.add(entry.getName());
		}
		zip.close();
		// Entry names are sorted so the comparison does not depend on the order in which the
		// archive was written.
		Collections.sort(names);
		return names;
	}

	/** The first column of the query's first row. */
	private static String first(String sql) {
		Cursor c = App.getInstance().getDataManager().query(sql);
		// A query with no rows fails here as an assertion instead of failing inside getString.
		assertTrue(c.moveToFirst());
		String value = c.getString(0);
		c.close();
		return value;
	}

	private static String photoPath() {
		return first("select photo_path from t_photo_mark");
	}

	@After
	public void stopRecorder() {
		Launch.stopRecorder();
	}

	@Test
	public void exportsKmlKmzAndBackupIntoTheTracksFolder() throws Exception {
		// Only the photo's bare file name is kept, because the archives store it without the
		// device folder.
		String photo = new File(photoPath()).getName();
		finish(export(R.id.rb_exportformat_kml));
		finish(export(R.id.rb_exportformat_kmz));
		finish(export(R.id.rb_exportformat_otf));

		String kml = new String(Files.readAllBytes(new File(dir, name + ".kml").toPath()), "UTF-8");
		assertTrue(kml.contains("<name>" + name + "</name>"));
		assertTrue(kml.contains("#ICON_PHOTOMARK"));
		// Coordinates are written longitude first: the recorded 116.39 east and 39.94 north,
		// followed by an altitude of 50.0.
		assertTrue(kml.contains("<coordinates>116.39,39.94,50.0"));
		assertTrue(kml.contains("#ICON_END"));
		// A KMZ holds the photo next to a KML named GarveRix.kml; the OT backup keeps the photo
		// under a folder named after the yyyy-MM-dd part of start_time, next to an entry named
		// GarveRix.
		assertEquals(List.of(photo, "GarveRix.kml"), entries(new File(dir, name + ".kmz")));
		assertEquals(List.of(time.substring(0, 10) + "/" + photo, "GarveRix"), entries(new File(dir, name + ".ot")));
		// The intermediate files used to build the archives must not be left behind in the tracks
		// folder.
		assertFalse(new File(dir, "GarveRix.kml").exists());
		assertFalse(new File(dir, "GarveRix").exists());
	}

	@Test
	public void anExistingFileIsReplacedOnlyWhenConfirmedAndAMissingCardIsReported() throws Exception {
		File kml = new File(dir, name + ".kml");
		// A file with the export's name already exists, so the export has to ask before replacing
		// it.
		Files.write(kml.toPath(), "old".getBytes());
		Dialog dialog = export(R.id.rb_exportformat_kml);
		Dialog ask = latestDialog();
		// The question is the file name followed by the replace text.
		assertEquals(name + ".kml" + main.getString(R.string.tracklist_export_iscover),
				text(ask.getWindow().getDecorView(), R.id.tv_confirm_message));
		// No leaves the old content untouched, but the export dialog stays open, so it is
		// dismissed before the next try.
		ask.findViewById(R.id.bt_confirm_negative).performClick();
		assertEquals("old", new String(Files.readAllBytes(kml.toPath())));
		dialog.dismiss();
		ShadowLooper.idleMainLooper();

		dialog = export(R.id.rb_exportformat_kml);
		// Yes lets the export go on, and finish then waits for success as usual.
		latestDialog().findViewById(R.id.bt_confirm_positive).performClick();
		finish(dialog);
		// The new content begins with an XML declaration, which shows the file was replaced and
		// not appended to.
		assertTrue(new String(Files.readAllBytes(kml.toPath())).startsWith("<?xml"));

		// With the card removed, the export shows a toast and writes nothing; there is no status
		// to wait for, so the dialog is dismissed at once.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		export(R.id.rb_exportformat_otf).dismiss();
		assertEquals(main.getString(R.string.main_sdcard_notexist), ShadowToast.getTextOfLatestToast());
		assertFalse(new File(dir, name + ".ot").exists());
	}

	/** Deletes the track from the list, then opens the import screen from the title bar. */
	private TrackImportActivity deleteAndOpenImport() {
		// The track is deleted first, so the import does not clash with a track that is still
		// stored.
		page.findViewById(R.id.rl_toolbar_delete).performClick();
		latestDialog().findViewById(R.id.bt_confirm_positive).performClick();
		assertEquals(0, count("t_track_info"));
		page.findViewById(R.id.bt_titlebar_right).performClick();
		// The title bar's right button starts the import screen through main, so it is built from
		// that started intent.
		return Robolectric.buildActivity(TrackImportActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/** Imports the selected backup and waits until the dialog shows the status; Done closes it. */
	private void importShows(TrackImportActivity screen, int status, Runnable check) throws Exception {
		// Each call taps import for the selected file and opens a new dialog; check runs while
		// that dialog still shows the status.
		screen.findViewById(R.id.ll_importfile_import).performClick();
		Dialog dialog = latestDialog();
		String expected = main.getString(status);
		waitFor(() -> expected.equals(text(dialog.getWindow().getDecorView(), R.id.tv_import_status)));
		check.run();
		dialog.findViewById(R.id.bt_import_finish).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
	}

	/** Every mark's raw and map position, in the order of the marks. */
	private static String markPositions() {
		// One string holds each mark's four coordinates, ordered by id, so the values before
		// export and after import can be compared as a whole.
		return first("select group_concat(latitude || ',' || longitude || ',' || calibration_latitude"
				+ " || ',' || calibration_longitude, ';') from (select * from t_mark_info order by id)");
	}

	@Test
	public void aBackupBringsBackTheTrackItsMarksAndPhotosOnce() throws Exception {
		finish(export(R.id.rb_exportformat_otf));
		int marks = count("t_mark_info");
		String positions = markPositions();
		File photo = new File(photoPath());
		byte[] picture = Files.readAllBytes(photo.toPath());
		TrackImportActivity screen = deleteAndOpenImport();
		// The photo is removed from disk so that only the backup can restore it.
		assertTrue(photo.delete());

		importShows(screen, R.string.import_success, () -> {
			// The track comes back under its original start time and name, with as many marks as
			// before.
			assertEquals(1, count("t_track_info where start_time='" + time + "' and name='" + name + "'"));
			assertEquals(marks, count("t_mark_info where track_time='" + time + "'"));
			assertEquals(positions, markPositions());
			// The restored photo mark points at the same path, and the file is written there
			// again.
			assertEquals(photo.getPath(), photoPath());
			assertTrue(photo.exists());
			// The tracks list reappears, so the import also refreshes the page.
			assertEquals(View.GONE, page.findViewById(R.id.tv_tracklist_notrack).getVisibility());
		});
		// The restored photo is byte-for-byte the picture that was exported.
		assertArrayEquals(picture, Files.readAllBytes(photo.toPath()));
		// Importing the same backup again is refused because the track exists, and the unchanged
		// mark count shows nothing was added twice.
		importShows(screen, R.string.import_failed_trackexist, () -> assertEquals(marks, count("t_mark_info")));

		// Deleting the file from the import screen removes it from disk and leaves the list's
		// empty text showing.
		screen.findViewById(R.id.ll_importfile_delete).performClick();
		latestDialog().findViewById(R.id.bt_confirm_positive).performClick();
		assertFalse(new File(dir, name + ".ot").exists());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_trackimport_nofile).getVisibility());
	}

	@Test
	public void aBackupWithoutItsPhotoIsRefusedAndLeavesNoTrack() throws Exception {
		finish(export(R.id.rb_exportformat_otf));
		File ot = new File(dir, name + ".ot");
		File copy = new File(dir, "copy.zip");
		// Rebuilds the backup with only its GarveRix entry, dropping the photo folder, and puts
		// the copy in place of the original file.
		ZipFile in = new ZipFile(ot);
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(copy));
		out.putNextEntry(new ZipEntry("GarveRix"));
		out.write(in.getInputStream(in.getEntry("GarveRix")).readAllBytes());
		out.close();
		in.close();
		assertTrue(copy.renameTo(ot));

		// The import reports the missing photo mark and is refused.
		importShows(deleteAndOpenImport(), R.string.import_failed_photomark, () -> { });
		// The refusal leaves neither a track nor any of its marks behind.
		assertEquals(0, count("t_track_info"));
		assertEquals(0, count("t_mark_info"));
	}
}
