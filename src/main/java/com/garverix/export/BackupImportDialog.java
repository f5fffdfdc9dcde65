/*
 * Restores one track from a zip backup into the app database, showing progress in a dialog.
 * onCreate shows the progress layout and starts a BackupLoadThread. unzipDatabase extracts the
 * backup's database into backupDb. startImport rejects a track whose start time already exists,
 * opens zipFile for photos and sends message 1 to handler. importTrack then copies every mark and
 * its related rows, posting status messages to uiHandler. The static helpers take the dialog as an
 * argument and share its fields (backupDb, zipFile, track and the offset cache). backupDb must be
 * open before importTrack or importPhoto runs, and zipFile before unzipFile.
 */
package com.garverix.export;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garverix.App;
import com.garverix.R;
import com.garverix.TrackDatabase;
import com.garverix.data.MarkExtend;
import com.garverix.data.TrackMark;
import com.garverix.data.PhotoMark;
import com.garverix.data.TrackInfo;
import com.garverix.data.WayMark;
import com.garverix.map.OffsetAdjuster;
import com.garverix.utils.LogCategory;
import com.garverix.view.BaseDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

// 从备份中还原数据库文件
public final class BackupImportDialog extends BaseDialog {
	private final int stepOne = 1;
	private final int stepTwo = 2;
	private final int stepThree = 3;
	private final int stepFour = 4;
	private final int stepFive = 5;
	private final int defaultStep = stepOne;

	File backupFile = null;
	/**
	 * Source database opened by unzipDatabase; importTrack and importPhoto read from it, and
	 * releaseResources closes it and sets it to null.
	 */
	SqliteExporter backupDb = null;
	BackupLoadThread importThread;
	@SuppressLint("HandlerLeak")
	Handler uiHandler = new ImportHandler(this);
	private View.OnClickListener finishClickListener = new ImportDialogClickListener(this);
	TrackDatabase trackDb;

	View progressBar;
	ImageView importIcon;
	TextView importStatus;
	Button finishButton;
	TrackInfo track;
	/**
	 * Opened by startImport and read by unzipFile to extract photos; unzipDatabase uses its own
	 * local ZipFile instead.
	 */
	ZipFile zipFile = null;

	private BackupImportDialog(String id, Context context, File backupFile) {
		super(id, context);
		this.backupFile = backupFile;
	}

	/**
	 * Returns null when isOpen reports this fixed id as open, so callers must check the result
	 * before showing it.
	 */
	public static BackupImportDialog create(Context context, File backupFile) {
		String id = "BackupImportDialog";
		if (isOpen(id))
			return null;

		return new BackupImportDialog(id, context, backupFile);
	}

	/** Called when the dialog is first created. */
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.track_import_process);

		trackDb = App.getInstance().getDataManager();

		progressBar = findViewById(R.id.pb_import_progress);
		importIcon = (ImageView) findViewById(R.id.iv_import_icon);
		importStatus = (TextView) findViewById(R.id.tv_import_status);
		finishButton = (Button) findViewById(R.id.bt_import_finish);

		finishButton.setOnClickListener(finishClickListener);

		setOnDismissListener(new ImportDismissListener(this));

		// Icon and finish button stay hidden until showError reveals them.
		importIcon.setVisibility(View.GONE);
		finishButton.setVisibility(View.GONE);
		importStatus.setText(R.string.import_status_getbackupinfo);

		// Backup loading runs on its own thread rather than the UI thread.
		importThread = new BackupLoadThread(this);
		importThread.start();
	}

	int offsetMode;
	int softType;
	int dbVersion;
	String backupTime;
	int softVersion;
	/**
	 * Offset subtracted from each mark, reused until the mark's raw-minus-map difference changes;
	 * lastOffsetLat and lastOffsetLng hold that last difference in units of 1e-5 degrees.
	 */
	double offsetLat = 0;
	double offsetLng = 0;
	int lastOffsetLat = 0;
	int lastOffsetLng = 0;
	Looper looper;
	Handler handler;

	/**
	 * Copies the t_photo_mark row with id photoId into the app database under markId, extracting
	 * the image unless photoPathList already maps its zip path. Returns -1 when extraction fails,
	 * otherwise 0, including when no row exists and nothing is inserted.
	 */
	final int importPhoto(ArrayList<HashMap<String, String>> photoPathList,
			int photoId, int markId) {
		int result = 0;

		Cursor cursor = backupDb.query("select * from t_photo_mark where id="
				+ photoId);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				PhotoMark pm = PhotoMark.fromCursor(cursor);
				String filePath = null;
				boolean needUnzip = true;

				// Marks that share a photo path reuse one extracted file; if several entries
				// match, the last one wins.
				for (HashMap<String, String> map : photoPathList) {
					if (map.get("zipPath").equals(pm.getPhotoPath())) {
						filePath = map.get("Path");
						needUnzip = false;
					}
				}

				logInfo("photo unzip:" + needUnzip);

				if (needUnzip) {
					filePath = unzipFile(pm.getPhotoPath());
					if (filePath == null) {
						result = 1;
						logInfo("photo unzip error");
					} else {
						// Recorded so later marks with the same zip path skip extraction.
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("zipPath", pm.getPhotoPath());
						map.put("Path", filePath);
						photoPathList.add(map);

						PhotoMark.addToGallery(getContext().getContentResolver(), filePath);
					}
				}

				// 导入成功时更新照片的标记编号和路径
				if (result == 0) {
					// The new mark id links this photo row to the mark just inserted in the app
					// database.
					pm.setId(markId);
					pm.setPhotoPath(filePath);
					PhotoMark.insert(getContext(), pm);
				}
			}

			cursor.close();
		}

		if (result != 0) {
			result = -1;
		} else {
			result = 0;
		}

		return result;
	}

	/**
	 * Extracts every entry whose name contains "GarveRix" into the tracks directory, then opens
	 * the first extracted file and returns the result of open. Returns -1 when no entry matched or
	 * on a zip or I/O error.
	 */
	final int unzipDatabase() {
		try {
			String filename = backupFile.getPath();
			String location = App.getTracksDirectory();
			ArrayList<File> dbFiles = new ArrayList<File>();

			File fileFolder = new File(location);
			if (!fileFolder.exists()) {
				fileFolder.mkdir();
			}

			ZipFile zipFile = new ZipFile(filename);

			for (Enumeration<?> entries = zipFile.entries(); entries
					.hasMoreElements();) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				if (entry.getName().contains("GarveRix")) {
					String str = location + File.separator + entry.getName();
					File desFile = null;
					// Reinterprets the path's ISO-8859-1 bytes as GB2312 before building the
					// destination file.
					str = new String(str.getBytes("8859_1"), "GB2312");
					desFile = new File(str);

					// Skips any entry whose canonical path leaves the tracks directory. For
					// example, "../x/GarveRix.db" resolves beside that directory and fails the
					// prefix test.
					if (!isInsideFolder(fileFolder, desFile)) {
						logError("unzipDB->entry outside tracks directory:" + entry.getName());
						continue;
					}

					InputStream in = zipFile.getInputStream(entry);

					if (!desFile.exists()) {
						File parent = desFile.getParentFile();
						if (!parent.exists()) {
							parent.mkdirs();
						}
						desFile.createNewFile();
					}
					OutputStream out = new FileOutputStream(desFile);
					// The loop also stops when read returns -1 at end of stream.
					byte buffer[] = new byte[1024 * 1024];
					int realLength;
					try {
						while ((realLength = in.read(buffer)) > 0) {
							out.write(buffer, 0, realLength);
						}
					} finally {
						// Both streams are closed even if a write throws.
						in.close();
						out.close();
					}
					dbFiles.add(desFile);
				}
			}
			zipFile.close();

			// 备份中没有数据库文件
			if (dbFiles.isEmpty()) {
				logError("unzipDB->no database in backup");
				return -1;
			}

			backupDb = new SqliteExporter();
			// Only the first extracted file is opened; any others stay on disk.
			filename = dbFiles.get(0).getPath();

			logInfo("unzipDB:" + filename);
			dbFiles.clear();

			// 打开备份中的数据库文件
			return backupDb.open(filename);
		} catch (ZipException e) {
			logError("unzipDB->ZipException:" + e.getMessage());
		} catch (IOException e) {
			logError("unzipDB->IOException:" + e.getMessage());
		}

		return -1;
	}

	/**
	 * Compares canonical paths, so ".." segments and symlinks are resolved first. The appended
	 * separator stops a sibling such as "/tracks2" from matching "/tracks".
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String basePath = folder.getAbsoluteFile().getCanonicalPath();
		String path = file.getAbsoluteFile().getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return path.startsWith(prefix);
	}

	/**
	 * Extracts one entry, named by its path inside the zip, under the app directory and returns
	 * the written path. Returns null when zipFile is unset, extraction yields null or it fails. An
	 * existing file keeps its parent folder and extension but gets a timestamp name, e.g.
	 * "photos/a.jpg" becomes "photos/<yyyyMMddHHmmssSSS>.jpg".
	 */
	private String unzipFile(String filePath) {
		String ret = null;

		if (zipFile == null) {
			return null;
		}

		logInfo("unzipFile->filePath:" + filePath);
		File newFile = new File(App.getAppDirectory() + filePath);

		String newName = filePath;
		if (newFile.exists()) {
			// 更改文件名，保留扩展名（"目录名/yyyyMMddHHmmssSSS.ext"）
			int sidx = newFile.getName().lastIndexOf('.');
			String ext = "";
			if (sidx != -1) {
				ext = newFile.getName().substring(sidx); // start with '.'
			}

			newName = String.format("%s%s%s%s", newFile.getParentFile()
					.getName(), File.separator, App.formatNow("yyyyMMddHHmmssSSS"),
					ext);

			logInfo("unzipFile->file exist");
		}

		logInfo("unzipFile->newName:" + newName);

		try {
			File file = ZipUtils.extractEntry(zipFile, App.getAppDirectory(),
					filePath, newName);

			if (file != null) {
				ret = file.getPath();
			}
		} catch (ZipException e) {
			logError("unzipFile->ZipException:" + e.getMessage());
		} catch (IOException e) {
			logError("unzipFile->IOException:" + e.getMessage());
		}

		return ret;
	}

	/**
	 * Touches views, so it must run on the UI thread.
	 */
	final void showError(String error) {
		importStatus.setText(error);
		finishButton.setVisibility(View.VISIBLE);
		importIcon.setBackgroundResource(R.drawable.notification_error);
		importIcon.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
	}

	static void logInfo(String msg) {
		App.getInstance().getLogger()
				.info(LogCategory.Backup, msg);
	}

	static void logError(String err) {
		App.getInstance().getLogger()
				.error(LogCategory.Backup, err);
	}

	// 检查轨迹是否已存在，打开备份文件后通知导入线程
	static void startImport(BackupImportDialog dialog) {
		if (dialog.track != null) {
			// A stored track with the same start_time stops the import with an error. With track
			// null, nothing happens.
			if (dialog.trackDb.count("t_track_info where start_time='"
					+ dialog.track.getTrackTime() + "'") > 0) {
				dialog.showError(dialog.getContext().getString(
						R.string.import_failed_trackexist));
			} else {
				if (dialog.zipFile == null) {
					try {
						// On failure zipFile stays null, so later unzipFile calls return null and
						// any photo mark makes importTrack fail.
						dialog.zipFile = new ZipFile(dialog.backupFile);
					} catch (ZipException e) {
						logError("startImport->ZipException:" + e.getMessage());
					} catch (IOException e) {
						logError("startImport->IOException:" + e.getMessage());
					}
				}

				if (dialog.handler != null) {
					// With handler null, nothing is sent and the import does not start.
					dialog.handler.sendMessage(dialog.handler.obtainMessage(1));
				}
			}
		}
	}

	/**
	 * Closes and nulls backupDb and zipFile, so a second call skips them, and deletes the file at
	 * the tracks directory plus "GarveRix". A close error is ignored because the reference is
	 * dropped anyway.
	 */
	static void releaseResources(BackupImportDialog dialog) {
		if (dialog.backupDb != null) {
			dialog.backupDb.close();
			dialog.backupDb = null;
		}

		File file = new File(App.getTracksDirectory() + "GarveRix");
		if (file.exists()) {
			file.delete();
		}

		if (dialog.zipFile != null) {
			try {
				dialog.zipFile.close();
			} catch (IOException e) {
				// 关闭失败时忽略
			}
			dialog.zipFile = null;
		}
	}

	/**
	 * Inserts track, then walks t_mark_info in id order, inserting each mark and its type-specific
	 * row. The first failed photo mark ends the loop, and the track record is then deleted.
	 */
	static void importTrack(BackupImportDialog dialog) {
		int failed = 0;
		ArrayList<HashMap<String, String>> photoPathList = new ArrayList<HashMap<String, String>>();

		if (dialog.track != null) {
			if (dialog.uiHandler != null) {
				dialog.uiHandler.sendMessage(dialog.uiHandler.obtainMessage(4,
						dialog.getContext().getString(R.string.import_status_importing)));
			}

			dialog.track.setUserId(App.getInstance().getUserId());
			// The transaction runs on backupDb, the source being read, and is committed even when
			// a photo fails.
			dialog.backupDb.beginTransaction();
			TrackInfo.insert(dialog.getContext(), dialog.track);

			Cursor cursor = dialog.backupDb.query("select * from t_mark_info order by id asc");
			if (cursor != null) {
				int count = cursor.getCount();
				OffsetAdjuster mapOffset = App.getInstance().getTrackRecorder().getMapHelper();
				failed = 0;
				int index = 0;

				while (failed == 0 && cursor.moveToNext()) {
					index++;
					if (dialog.uiHandler != null) {
						dialog.uiHandler.sendMessage(dialog.uiHandler.obtainMessage(4,
								String.format("%s  %d%s",
										dialog.getContext().getString(R.string.import_status_importing),
										Integer.valueOf((int) (index * 100.0F / count)), "%")));
					}

					TrackMark mark = TrackMark.fromCursor(cursor);
					// Coordinates are corrected only when offsetMode is not 1.
					if (dialog.offsetMode != 1) {
						// 偏移量变化时重新获取当前位置的偏移
						int latOffset = (int) ((mark.getLatitude() - mark.getMapLatitude()) * 100000.0);
						int lngOffset = (int) ((mark.getLongitude() - mark.getMapLongitude()) * 100000.0);
						if (latOffset != dialog.lastOffsetLat || lngOffset != dialog.lastOffsetLng) {
							dialog.lastOffsetLat = latOffset;
							dialog.lastOffsetLng = lngOffset;

							// Index 0 holds the longitude offset and index 1 the latitude offset.
							// A null result resets both to 0, leaving coordinates unchanged.
							double[] offset = mapOffset.lookupOffset(mark.getLongitude(), mark.getLatitude());
							if (offset == null) {
								dialog.offsetLat = 0;
								dialog.offsetLng = 0;
								logError("offset is null");
							} else {
								dialog.offsetLat = offset[1];
								dialog.offsetLng = offset[0];
								logInfo("newOffset:" + latOffset + "," + lngOffset);
							}
						}

						mark.setLatitude(mark.getLatitude() - dialog.offsetLat);
						mark.setLongitude(mark.getLongitude() - dialog.offsetLng);
					}

					// 插入后标记编号变为新编号
					int oldId = mark.getId();
					TrackMark.insert(mark);

					// Types 1, 2, 4 and 5 copy an extend row, 3 a photo and 6 a way mark; other
					// types copy nothing more.
					if (mark.getType() != 0) {
						switch (mark.getType()) {
						case 1:
						case 2:
						case 4:
						case 5: {
							Cursor extendCursor = dialog.backupDb.query("select * from t_mark_extend where id=" + oldId);
							if (extendCursor != null) {
								if (extendCursor.moveToFirst()) {
									MarkExtend extend = MarkExtend.fromCursor(extendCursor);
									extend.setId(mark.getId());
									MarkExtend.insert(dialog.getContext(), extend);
								}
								extendCursor.close();
							}
							break;
						}
						case 3:
							// Setting failed ends the while loop after this mark.
							if (dialog.importPhoto(photoPathList, oldId, mark.getId()) < 0) {
								failed = 1;
								if (dialog.uiHandler != null) {
									dialog.uiHandler.sendMessage(dialog.uiHandler.obtainMessage(6, dialog.getContext().getString(R.string.import_failed_photomark)));
								}
							}
							break;
						case 6: {
							Cursor wayCursor = dialog.backupDb.query("select * from t_way_mark where id=" + oldId);
							if (wayCursor != null) {
								if (wayCursor.moveToFirst()) {
									WayMark wayMark = WayMark.fromCursor(wayCursor);
									wayMark.setId(mark.getId());
									WayMark.insert(dialog.getContext(), wayMark);
								}
								wayCursor.close();
							}
							break;
						}
						default:
							break;
						}
					}
				}

				cursor.close();
			}

			dialog.backupDb.setTransactionSuccessful();
			dialog.backupDb.endTransaction();
			photoPathList.clear();

			if (failed == 0) {
				if (dialog.uiHandler != null) {
					dialog.uiHandler.sendMessage(dialog.uiHandler.obtainMessage(5));
				}
			} else {
				TrackInfo.delete(dialog.getContext(), dialog.track);
			}
		}
	}

	/**
	 * Shows which track the backup holds and when it was made, then starts the import.
	 */
	static void showBackupInfo(BackupImportDialog dialog) {
		// Requires track to be set.
		dialog.importStatus.setText(dialog.getContext().getString(R.string.import_backup_info,
				dialog.track.getName(), dialog.backupTime));
		startImport(dialog);
	}

	/**
	 * Tells the track list that the imported track was added.
	 */
	static void onImportSuccess(BackupImportDialog dialog) {
		Intent intent = new Intent("garverix.intent.action.TRACK_CHANGED");
		intent.putExtra("Track", dialog.track);
		intent.putExtra("CHANGE_TYPE", 0);
		dialog.getContext().sendBroadcast(intent);
	}

	static void clearUiHandler(BackupImportDialog dialog) {
		// With uiHandler null, importTrack sends no progress or result messages, since each send
		// checks it.
		dialog.uiHandler = null;
	}

	static void clearImportThread(BackupImportDialog dialog) {
		dialog.importThread = null;
	}

	static void clearBackupFile(BackupImportDialog dialog) {
		dialog.backupFile = null;
	}
}
