package com.garverix;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.garverix.utils.LogCategory;

/**
 * The track database: owns the DatabaseHelper and one shared connection that every thread uses.
 */
public class TrackDatabase {
	private static final String DATABASE_NAME = "garverix.db";
	private final Context context;
	private DatabaseHelper helper;
	private SQLiteDatabase database;

	public TrackDatabase(Context context) {
		this.context = context;
	}

	/** Opens (creating or upgrading as needed) the database. */
	public synchronized void init() {
		// Later calls keep the first connection. synchronized, so two threads can't create two
		// helpers.
		if (database == null) {
			helper = new DatabaseHelper(this, context, DATABASE_NAME);
			database = helper.getWritableDatabase();
		}
	}

	public static void logDebug(String message) {
		App.getInstance().getLogger().debug(LogCategory.App, "TrackDatabase " + message);
	}

	/** Creates the track tables and their indexes in another database, such as a backup file. */
	public void createTables(SQLiteDatabase other) {
		// Needs init() first, since helper is set only there. Every other method here likewise
		// uses database, which exists only after init().
		helper.onCreate(other);
	}

	/** Runs a select; null when sql is null or cannot be run. */
	public Cursor query(String sql) {
		return query(sql, null);
	}

	/** Runs a select with ? parameters; null when sql is null or cannot be run. */
	public Cursor query(String sql, String[] args) {
		if (sql == null) {
			return null;
		}
		try {
			// The caller owns the returned cursor and has to close it.
			return database.rawQuery(sql, args);
		} catch (SQLException e) {
			logDebug("query failed: " + e.getMessage());
			return null;
		}
	}

	/** Counts the rows of a "table where ..." fragment; 0 when it cannot be run. */
	public int count(String fromWhere) {
		// fromWhere is appended to the SQL text as it stands, with no ? parameters, for example
		// "t_mark_info where track_time='x'".
		Cursor cursor = query("select count(*) from " + fromWhere);
		if (cursor == null) {
			return 0;
		}
		try {
			// A failed query and a cursor with no row both give 0.
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		} finally {
			cursor.close();
		}
	}

	/** Inserts a row; returns its row id, or -1 on failure. */
	public long insert(String table, ContentValues values) {
		try {
			return database.insertOrThrow(table, null, values);
		} catch (SQLException e) {
			logDebug("insert into " + table + " failed: " + e.getMessage());
			return -1;
		}
	}

	/** Updates the rows matching where (with ? parameters); returns how many changed. */
	public int update(String table, ContentValues values, String where, String[] args) {
		// Unlike query and insert, update and delete catch nothing, so an SQLException reaches the
		// caller.
		return database.update(table, values, where, args);
	}

	/** Deletes the rows matching where (with ? parameters); returns how many went. */
	public int delete(String table, String where, String[] args) {
		return database.delete(table, where, args);
	}
}
