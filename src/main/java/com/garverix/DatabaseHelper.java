/*
 * Creates and migrates the SQLite schema for tracks and their marks, at schema version 5. A fresh
 * database gets five tables and two indexes in onCreate. An older one is brought up in onUpgrade,
 * whose cases fall through so that every step from the old version onward runs in order. Both
 * paths use the same table SQL strings, so changing one changes new installs and upgrades alike.
 */
package com.garverix;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * One row per track, keyed by its start time; 65535 is the default for the speed and altitude
	 * extremes.
	 */
	private final String trackInfoTableSql = 
        "CREATE TABLE [t_track_info]" +
        " ([start_time] TIMESTAMP  PRIMARY KEY NOT NULL," +
        "[duration_time] INTEGER DEFAULT '0' NOT NULL," +
        "[name] VARCHAR(60)  NULL," +
        "[remark] TEXT  NULL," +
        "[status] INTEGER DEFAULT '0' NOT NULL," +
        "[activity_type] INTEGER DEFAULT '0' NOT NULL," +
        "[distance] FLOAT DEFAULT '0' NULL," +
		"[moving_time] INTEGER DEFAULT '0' NOT NULL," +
		"[max_speed] FLOAT DEFAULT '65535' NOT NULL," +
		"[max_altitude] DOUBLE DEFAULT '65535' NOT NULL," +
		"[min_altitude] DOUBLE DEFAULT '65535' NOT NULL," +
        "[soft_code] INTEGER DEFAULT '0' NULL)";
	/**
	 * Mark rows refer to their track by track_time, and the mark index covers lookups by track and
	 * mark type.
	 */
	private final String markInfoTableSql = 
	    "CREATE TABLE [t_mark_info]" +
	    " ([id] INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT," +
	    "[track_time] TIMESTAMP  NOT NULL," +
	    "[mark_time] TIMESTAMP  NOT NULL," +
	    "[longitude] DOUBLE  NOT NULL," +
	    "[latitude] DOUBLE  NOT NULL," +
		"[calibration_longitude] DOUBLE  NULL," +
		"[calibration_latitude] DOUBLE  NULL," +
		"[accuracy] FLOAT  NOT NULL," +
	    "[speed] FLOAT  NOT NULL," +
	    "[altitude] DOUBLE  NOT NULL," +
	    "[distance] FLOAT  NOT NULL," +
		"[mark_type] int DEFAULT '0' NOT NULL)";
	private final String markIndexSql = 
	    "CREATE INDEX [index_mark] ON [t_mark_info]([track_time]  ASC,[mark_type]  ASC)";
	/**
	 * The photo, extend and way mark tables each store an address together with an address_status.
	 */
	private final String photoMarkTableSql = 
	    "CREATE TABLE [t_photo_mark]" +
	    " ([id] INTEGER  NOT NULL PRIMARY KEY," +
	    "[track_time] TIMESTAMP  NOT NULL," +
	    "[photo_type] INTEGER  NOT NULL," +
	    "[photo_path] VARCHAR(256)  NOT NULL," +
	    "[address] TEXT  NOT NULL," +
	    "[address_status] INTEGER  NOT NULL," +
	    "[remark] TEXT  NOT NULL)";
	private final String photoMarkIndexSql = 
	    "CREATE INDEX [index_photomark] ON [t_photo_mark]([track_time]  ASC)";
    private final String markExtendTableSql = 
	    "CREATE TABLE [t_mark_extend]" +
	    " ([id] INTEGER  NOT NULL PRIMARY KEY," +
	    "[track_time] TIMESTAMP  NOT NULL," +
	    "[address] TEXT  NOT NULL," +
	    "[address_status] INTEGER  NOT NULL," +
	    "[remark] TEXT  NOT NULL)";
    private final String wayMarkTableSql = 
	    "CREATE TABLE [t_way_mark]" +
	    " ([id] INTEGER  NOT NULL PRIMARY KEY," +
	    "[track_time] TIMESTAMP  NOT NULL," +
	    "[name] VARCHAR(30)  NOT NULL," +
	    "[address] TEXT  NOT NULL," +
	    "[address_status] INTEGER  NOT NULL," +
	    "[remark] TEXT  NOT NULL)";

	private TrackDatabase owner;

	public DatabaseHelper(TrackDatabase owner, Context context, String name) {
		// This version number is what the framework compares with the stored one to decide whether
		// onUpgrade runs and from which oldVersion.
		super(context, name, null, 5);
		this.owner = owner;
	}

	@Override
	public final void onCreate(SQLiteDatabase database) {
		TrackDatabase.logDebug("onCreate");
        database.execSQL(trackInfoTableSql);
        database.execSQL(markInfoTableSql);
        database.execSQL(photoMarkTableSql);
        database.execSQL(markExtendTableSql);
        database.execSQL(wayMarkTableSql);

        // The indexes come after the tables, since CREATE INDEX needs its table to exist.
        database.execSQL(markIndexSql);
        database.execSQL(photoMarkIndexSql);
	}

	@Override
	public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		TrackDatabase.logDebug("onUpgrade");
		// There is no break between cases. An old version of 2, for example, runs cases 2, 3 and
		// 4: the calibration columns, both indexes, the extend table, the track statistics columns
		// and the way mark table.
		switch (oldVersion) {
			case 1:
                database.execSQL("alter table t_track_info add soft_code INTEGER DEFAULT '0' NULL");
			case 2:
                // Here the calibration columns get a default of 0, while a freshly created table
                // declares them with no default.
                database.execSQL("alter table t_mark_info add calibration_longitude DOUBLE DEFAULT '0' NULL");
                database.execSQL("alter table t_mark_info add calibration_latitude DOUBLE DEFAULT '0' NULL");

                database.execSQL(markIndexSql);
                database.execSQL(photoMarkIndexSql);
			case 3:
				database.execSQL(markExtendTableSql);
			case 4:
				// Columns added here are nullable, whereas a fresh t_track_info declares them NOT
				// NULL; existing rows take the DEFAULT values.
				database.execSQL("alter table t_track_info add moving_time INTEGER DEFAULT '0' NULL");
				database.execSQL("alter table t_track_info add max_speed FLOAT DEFAULT '65535' NULL");
				database.execSQL("alter table t_track_info add max_altitude DOUBLE DEFAULT '65535' NULL");
				database.execSQL("alter table t_track_info add min_altitude DOUBLE DEFAULT '65535' NULL");
				database.execSQL(wayMarkTableSql);
			// Any other old version matches no step and leaves the schema unchanged.
			default: break;
		}
	}
}
