/*
 * Looks up a longitude/latitude correction in a SQLite table shipped as an app asset, and applies
 * it to coordinates. open copies the asset to the app's database path when the file is missing,
 * then opens it read-write. queryNearest finds the row nearest to a point in microdegrees.
 * lookupOffset and adjustCoords query synchronously. queryOffset starts at most one
 * OffsetQueryThread at a time, and no more often than every 20 seconds. adjustLocation and
 * getOffset use the lonOffset and latOffset fields.
 */
package com.garverix.map;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.location.Location;

import com.garverix.App;
import com.garverix.utils.LogCategory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@SuppressWarnings("unused")
public final class OffsetAdjuster {

	/**
	 * a and b hold the key longitude and latitude in microdegrees, unique as a pair; c and d hold
	 * the latitude and longitude offsets.
	 */
	private static final String createTableSql = "CREATE TABLE [t_data] (" + "[id] INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT,"
			+ "[name] text NULL," + "[a] int  NOT NULL," + "[b] int  NOT NULL," + "[c] int  NOT NULL," + "[d] int  NOT NULL)";

	private static final String createIndexSql = "CREATE UNIQUE INDEX [data_index] ON [t_data]([a]  ASC,[b]  ASC)";

	private final static String dbDirectory = "/data/data/com.garverix/databases/";
	private final static String assetName = "data";
	private final static String dbFileName = "data";

	private final static boolean verbose = false;
	/**
	 * Milliseconds that must pass between started background queries.
	 */
	private final static int minQueryInterval = 20000;

	static void logInfo(String log) {
		App.getInstance().getLogger().info(LogCategory.MapAdjust, log);
	}

	static void logError(String log) {
		App.getInstance().getLogger().error(LogCategory.MapAdjust, log);
	}

	private SQLiteDatabase db = null;
	private File dbFile = null;

	public OffsetAdjuster() {
	}

	/**
	 * Returns null without an open database. Only rows within one degree (1000000) on both axes
	 * qualify, and the least summed difference wins, e.g. for lon 116397000 a row with a =
	 * 116400000 differs by 3000. The caller closes the cursor.
	 */
	Cursor queryNearest(int lon, int lat) {
		if (db == null) {
			return null;
		}

		String queryNearest = "select * from t_data where " + "(abs(a - " + lon + ") < 1000000) and " + "(abs(b - " + lat
				+ ") < 1000000) " + "order by (abs(a - " + lon + ") +" + "abs(b - " + lat + ")) limit 1";

		return db.rawQuery(queryNearest, null);
	}

	/**
	 * Overwrites the database file from the asset. A failure partway can leave a truncated file,
	 * which open deletes so that a later open copies again.
	 */
	private static void copyAssetDb(Context c) throws IOException {
		InputStream in = c.getAssets().open(assetName);
		OutputStream out = new FileOutputStream(c.getDatabasePath(dbFileName));
		byte[] buffer = new byte[5 * 1024];
		int length;
		while ((length = in.read(buffer)) > 0) {
			out.write(buffer, 0, length);
		}
		out.flush();
		out.close();
		in.close();
	}

	/**
	 * Returns 0 on success and -1 if the copy or the open fails. An existing file is opened as it
	 * is.
	 */
	public final int open(Context c) {
		logInfo("openAdjustDB");
		File file = c.getDatabasePath(dbFileName);
		if (!file.exists()) {
			logInfo("openAdjustDB->db not exist!");

			try {
				File d = file.getParentFile();
				// On a fresh install the databases directory may not exist yet, and
				// FileOutputStream fails without it.
				if (!d.exists()) {
					d.mkdirs();
				}
				logInfo("start copy db");
				copyAssetDb(c);
				logInfo("copy db finished.");
			} catch (IOException e) {
				logError("openAdjustDB->copyDataBase:" + e.getMessage());
				file.delete();
				return -1;
			}
		}
		try {
			// When the open fails, db stays null, so the lookups then return null.
			db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		} catch (SQLiteException e) {
			logError("openAdjustDB:" + e.getMessage());
			return -1;
		}
		return 0;
	}

	/**
	 * Coordinates of the pending background query in microdegrees.
	 */
	int lonE6 = 0;
	int latE6 = 0;
	OffsetQueryThread queryThread = null;
	/**
	 * Degrees, subtracted by adjustLocation and returned by getOffset; zero until assigned.
	 */
	double lonOffset = 0;
	double latOffset = 0;
	private long lastQueryTime = 0;

	public final boolean queryOffset(Location location) {
		if (location == null) {
			return false;
		}

		double lon = location.getLongitude();
		double lat = location.getLatitude();

		// Only one background query runs at a time; onQueryFinished clears this to allow the next.
		if (queryThread != null) {
			return false;
		}

		logInfo("queryOffset->lon:" + lon + ", lat:" + lat);

		long now = System.currentTimeMillis();

		/* 间隔时间太短，就直接返回 */
		if (Math.abs(now - lastQueryTime) < minQueryInterval) {
			logInfo("queryOffset->Query tnterval too short.");
			return false;
		}

		// Recorded before the thread starts, so even a query that finds nothing holds off new ones
		// for 20 s unless resetQueryTime is called.
		lastQueryTime = now;

		queryThread = new OffsetQueryThread(this);

		// Written before start(), which makes them visible to the new thread.
		lonE6 = (int) (lon * 1E6);
		latE6 = (int) (lat * 1E6);

		queryThread.start();

		return true;
	}

	/**
	 * A new array on each call, longitude first.
	 */
	public final double[] getOffset() {
		double[] offset = new double[2];
		offset[0] = lonOffset;
		offset[1] = latOffset;
		return offset;
	}

	/*
	 * 根据经纬度查询校正信息。
	 */
	public final double[] lookupOffset(double lon, double lat) {
		// Returns null without a database, {0, 0} when no row lies within a degree, and otherwise
		// the row's offsets. The locals shadow the fields, which stay unchanged.
		double[] offset = null;
		double lonOffset = 0;
		double latOffset = 0;
		int lonE6 = (int) (lon * 1E6);
		int latE6 = (int) (lat * 1E6);

		Cursor c = queryNearest(lonE6, latE6);

		if (c != null) {
			if (c.moveToFirst() == true) {
				// Column d is the longitude offset and c the latitude offset, in microdegrees,
				// e.g. 6000 becomes 0.006 degrees.
				lonOffset = c.getInt(c.getColumnIndex("d")) / 1E6;
				latOffset = c.getInt(c.getColumnIndex("c")) / 1E6;
				offset = new double[2];
				offset[0] = lonOffset;
				offset[1] = latOffset;
				logInfo("queryAndReturnOffset->[" + lon + "," + lat + "] lonOffset:" + lonOffset + ", latOffset:" + latOffset);
			} else {
				offset = new double[2];
				offset[0] = 0;
				offset[1] = 0;
				logError("queryAndReturnOffset->[" + lon + "," + lat + "] not found offset");
			}
			c.close();
		}

		return offset;
	}

	public final Location adjustLocation(Location location) {
		if (location == null) {
			return null;
		}
		double lon = location.getLongitude();
		double lat = location.getLatitude();
		// Works on a copy, so the caller's Location keeps its coordinates.
		Location updatedLocation = new Location(location);
		
		lon -= lonOffset;
		lat -= latOffset;
		
		updatedLocation.setLongitude(lon);
		updatedLocation.setLatitude(lat);
		return updatedLocation;
	}
	
	public final void resetQueryTime(){
		// With zero, the next interval check passes and queryOffset can start at once.
		lastQueryTime = 0;
	}

	/**
	 * Called by the query thread when it ends, so that the next queryOffset can start another.
	 */
	static void onQueryFinished(OffsetAdjuster adjuster) {
		adjuster.queryThread = null;
	}
	
	/*
	 * 根据经纬度查询校正信息并直接返回校正后的经纬度。
	 */
	public final double[] adjustCoords(double longitudeValue, double latitudeValue) {
		// Returns the input minus the offset, the input unchanged when no row is near, or null
		// without a database.
		double[] r = null;
		double lonOffset = 0;
		double latOffset = 0;
		int lonE6 = (int) (longitudeValue * 1E6);
		int latE6 = (int) (latitudeValue * 1E6);

		if (db == null) {
			logError("directAdjustLoc->mDB is null");
			return null;
		}

		Cursor c = queryNearest(lonE6, latE6);
		if (c != null) {
			if (c.moveToFirst() == true) {
				lonOffset = c.getInt(c.getColumnIndex("d")) / 1E6;
				latOffset = c.getInt(c.getColumnIndex("c")) / 1E6;
				logInfo("queryAndAdjustLoc->[" + longitudeValue + "," + latitudeValue + "] lonOffset:" + lonOffset + ", latOffset:"
						+ latOffset);
				r = new double[2];
				r[0] = longitudeValue - lonOffset;
				r[1] = latitudeValue - latOffset;
			} else {
				logError("queryAndAdjustLoc->[" + longitudeValue + "," + latitudeValue + "] not found offset");
				r = new double[2];
				r[0] = longitudeValue;
				r[1] = latitudeValue;
			}
			c.close();
		}
		return r;
	}

	public final void close() {
		logInfo("====free");
		// A second call only nulls dbFile again, since db is already null.
		if (db != null) {
			db.close();
			db = null;
		}
		dbFile = null;
	}
}
