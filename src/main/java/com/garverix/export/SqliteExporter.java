package com.garverix.export;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.garverix.App;
import com.garverix.data.MarkExtend;
import com.garverix.data.PhotoMark;
import com.garverix.data.TrackInfo;
import com.garverix.data.TrackMark;
import com.garverix.data.WayMark;

import java.io.File;

/**
 * The SQLite file of an OT backup: t_backup_info (when, by which app and schema it was made) and
 * the track database's own tables (made by its DatabaseHelper). Export creates it and writes one
 * track into it inside a transaction; import opens it and reads it back.
 */
final class SqliteExporter {

	/** Backups made by this app; the value of soft_type. */
	private static final int softType = 1;
	/** Schema version of the track tables, as in DatabaseHelper. */
	private static final int dbVersion = 5;

	private static final String backupInfoSql = "CREATE TABLE [t_backup_info] ([backup_time] TIMESTAMP NULL,"
			+ "[soft_type] INTEGER NOT NULL,[db_version] INTEGER NOT NULL,[soft_version] INTEGER NOT NULL)";

	private SQLiteDatabase db = null;

	/**
	 * Creates a new backup database in file, replacing an old file, and begins the transaction
	 * that finish() commits. Returns 0, or -1 when it cannot be created.
	 */
	final int open(File file) {
		try {
			// An old file is removed so the backup starts from an empty database.
			if (file.exists()) {
				file.delete();
			}
			db = SQLiteDatabase.openOrCreateDatabase(file, null);
			db.execSQL(backupInfoSql);
			App.getInstance().getDataManager().createTables(db);
			// The tables are made before the transaction begins. Only the rows written afterwards
			// wait for finish().
			db.beginTransaction();
			return 0;
		} catch (SQLException e) {
			TrackExporter.logInfo("SqliteExporter->create failed:" + e.getMessage());
			// The database stays referenced after closing until release().
			close();
			return -1;
		}
	}

	/**
	 * Opens the backup database at path. Returns 0, or -1 when it cannot be opened.
	 */
	final int open(String path) {
		try {
			// Opens an existing file only; a missing file fails here and gives -1.
			db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
			return 0;
		} catch (SQLException e) {
			BackupImportDialog.logError("SqliteExporter->open failed:" + e.getMessage());
			return -1;
		}
	}

	/** Runs a select; null when it cannot be run. */
	final Cursor query(String sql) {
		try {
			return db.rawQuery(sql, null);
		} catch (SQLException e) {
			BackupImportDialog.logError("SqliteExporter->query failed:" + e.getMessage());
			return null;
		}
	}

	private int insert(String table, ContentValues values) {
		try {
			// insertOrThrow is used so a failed insert reaches the catch and returns -1 instead of
			// passing silently.
			db.insertOrThrow(table, null, values);
			return 0;
		} catch (SQLException e) {
			TrackExporter.logInfo("SqliteExporter->insert into " + table + " failed:" + e.getMessage());
			return -1;
		}
	}

	/** Writes the backup info row: this app's soft type, the schema and the app's version. */
	final void writeHeader() {
		ContentValues v = new ContentValues();
		v.put("soft_type", softType);
		v.put("db_version", dbVersion);
		v.put("soft_version", App.getInstance().getVersionCode());
		insert("t_backup_info", v);
	}

	final void writeCreateTime(String time) {
		ContentValues v = new ContentValues();
		v.put("backup_time", time);
		// No where clause, so every row gets the time. It only has an effect after writeHeader has
		// added its row.
		db.update("t_backup_info", v, null, null);
	}

	final int addTrack(TrackInfo track) {
		return insert("t_track_info", track.toValues());
	}

	final int addPhotoMark(PhotoMark mark) {
		return insert("t_photo_mark", mark.photoValues());
	}

	final int addWayMark(WayMark mark) {
		return insert("t_way_mark", mark.wayValues());
	}

	final int addMarkExtend(MarkExtend mark) {
		return insert("t_mark_extend", mark.extraValues());
	}

	/** Writes the mark under its own id, which the photo, way and extend rows refer to. */
	final int addMarkInfo(TrackMark mark) {
		ContentValues v = mark.markValues();
		// markValues leaves the id out. It is added back so the photo, way and extend rows still
		// match their mark.
		v.put("id", mark.getId());
		return insert("t_mark_info", v);
	}

	/** Commits what was written since open(File). */
	final void finish() {
		// Without marking success first, endTransaction would roll every write back.
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	final void beginTransaction() {
		db.beginTransaction();
	}

	final void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	final void endTransaction() {
		db.endTransaction();
	}

	final void close() {
		if (db != null) {
			db.close();
		}
	}

	/** Drops the closed database. */
	final void release() {
		// Does not close. Call close() first, or the open database is no longer reachable.
		db = null;
	}
}
