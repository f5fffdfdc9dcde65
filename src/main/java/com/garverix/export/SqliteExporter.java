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
 * the five track tables with the columns of the track database. Export creates it and writes one
 * track into it inside a transaction; import opens it and reads it back.
 */
final class SqliteExporter {

	/** Backups made by this app; the value of soft_type. */
	private static final int softType = 1;
	/** Schema version of the track tables, as in DatabaseHelper. */
	private static final int dbVersion = 5;

	private static final String[] createSql = {
			"CREATE TABLE [t_backup_info] ([backup_time] TIMESTAMP NULL,"
					+ "[soft_type] INTEGER NOT NULL,[db_version] INTEGER NOT NULL,"
					+ "[soft_version] INTEGER NOT NULL)",
			"CREATE TABLE [t_track_info] ([start_time] TIMESTAMP PRIMARY KEY NOT NULL,"
					+ "[duration_time] INTEGER DEFAULT '0' NOT NULL,[name] VARCHAR(60) NULL,"
					+ "[remark] TEXT NULL,[status] INTEGER DEFAULT '0' NOT NULL,"
					+ "[activity_type] INTEGER DEFAULT '0' NOT NULL,[distance] FLOAT DEFAULT '0' NULL,"
					+ "[moving_time] INTEGER DEFAULT '0' NOT NULL,"
					+ "[max_speed] FLOAT DEFAULT '65535' NOT NULL,"
					+ "[max_altitude] DOUBLE DEFAULT '65535' NOT NULL,"
					+ "[min_altitude] DOUBLE DEFAULT '65535' NOT NULL,[soft_code] INTEGER DEFAULT '0' NULL)",
			"CREATE TABLE [t_mark_info] ([id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
					+ "[track_time] TIMESTAMP NOT NULL,[mark_time] TIMESTAMP NOT NULL,"
					+ "[longitude] DOUBLE NOT NULL,[latitude] DOUBLE NOT NULL,"
					+ "[calibration_longitude] DOUBLE NULL,[calibration_latitude] DOUBLE NULL,"
					+ "[accuracy] FLOAT NOT NULL,[speed] FLOAT NOT NULL,[altitude] DOUBLE NOT NULL,"
					+ "[distance] FLOAT NOT NULL,[mark_type] int DEFAULT '0' NOT NULL)",
			"CREATE TABLE [t_photo_mark] ([id] INTEGER NOT NULL PRIMARY KEY,"
					+ "[track_time] TIMESTAMP NOT NULL,[photo_type] INTEGER NOT NULL,"
					+ "[photo_path] VARCHAR(256) NOT NULL,[address] TEXT NOT NULL,"
					+ "[address_status] INTEGER NOT NULL,[remark] TEXT NOT NULL)",
			"CREATE TABLE [t_mark_extend] ([id] INTEGER NOT NULL PRIMARY KEY,"
					+ "[track_time] TIMESTAMP NOT NULL,[address] TEXT NOT NULL,"
					+ "[address_status] INTEGER NOT NULL,[remark] TEXT NOT NULL)",
			"CREATE TABLE [t_way_mark] ([id] INTEGER NOT NULL PRIMARY KEY,"
					+ "[track_time] TIMESTAMP NOT NULL,[name] VARCHAR(30) NOT NULL,"
					+ "[address] TEXT NOT NULL,[address_status] INTEGER NOT NULL,"
					+ "[remark] TEXT NOT NULL)" };

	private SQLiteDatabase db = null;

	/**
	 * Creates a new backup database in file, replacing an old file, and begins the transaction
	 * that finish() commits. Returns 0, or -1 when it cannot be created.
	 */
	final int open(File file) {
		try {
			if (file.exists()) {
				file.delete();
			}
			db = SQLiteDatabase.openOrCreateDatabase(file, null);
			for (String sql : createSql) {
				db.execSQL(sql);
			}
			db.beginTransaction();
			return 0;
		} catch (SQLException e) {
			TrackExporter.logInfo("SqliteExporter->create failed:" + e.getMessage());
			close();
			return -1;
		}
	}

	/**
	 * Opens the backup database at path. Returns 0, or -1 when it cannot be opened.
	 */
	final int open(String path) {
		try {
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
		db.update("t_backup_info", v, null, null);
	}

	final int addTrack(TrackInfo track) {
		ContentValues v = new ContentValues();
		v.put("start_time", track.getTrackTime());
		v.put("duration_time", track.getDuration());
		v.put("name", track.getName());
		v.put("remark", track.getDescription());
		v.put("status", TrackInfo.getStatusCode(track.getStatus()));
		v.put("activity_type", track.getActivityType());
		v.put("distance", track.getDistance());
		v.put("moving_time", track.getMovingTime());
		v.put("max_speed", track.getMaxSpeed());
		v.put("max_altitude", track.getMaxAltitude());
		v.put("min_altitude", track.getMinAltitude());
		v.put("soft_code", track.getSoftCode());
		return insert("t_track_info", v);
	}

	/** Values of the address, status and remark columns, keyed by the mark's id. */
	private static ContentValues extraValues(TrackMark mark) {
		ContentValues v = new ContentValues();
		v.put("id", mark.getId());
		v.put("track_time", mark.getTrackTime());
		v.put("address", mark.getAddress() == null ? "" : mark.getAddress());
		v.put("address_status", mark.getAddressStatus());
		v.put("remark", mark.getRemark() == null ? "" : mark.getRemark());
		return v;
	}

	final int addPhotoMark(PhotoMark mark) {
		ContentValues v = extraValues(mark);
		v.put("photo_type", mark.getPhotoType());
		v.put("photo_path", mark.getPhotoPath());
		return insert("t_photo_mark", v);
	}

	final int addWayMark(WayMark mark) {
		ContentValues v = extraValues(mark);
		v.put("name", mark.getTitle() == null ? "" : mark.getTitle());
		return insert("t_way_mark", v);
	}

	final int addMarkExtend(MarkExtend mark) {
		return insert("t_mark_extend", extraValues(mark));
	}

	/** Writes the mark under its own id, which the photo, way and extend rows refer to. */
	final int addMarkInfo(TrackMark mark) {
		ContentValues v = new ContentValues();
		v.put("id", mark.getId());
		v.put("track_time", mark.getTrackTime());
		v.put("mark_time", mark.getName());
		v.put("longitude", mark.getLongitude());
		v.put("latitude", mark.getLatitude());
		v.put("calibration_longitude", mark.getMapLongitude());
		v.put("calibration_latitude", mark.getMapLatitude());
		v.put("accuracy", mark.getAccuracy());
		v.put("speed", mark.getSpeed());
		v.put("altitude", mark.getAltitude());
		v.put("distance", mark.getDistance());
		v.put("mark_type", mark.getType());
		return insert("t_mark_info", v);
	}

	/** Commits what was written since open(File). */
	final void finish() {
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
		db = null;
	}
}
