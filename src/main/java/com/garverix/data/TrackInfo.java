/*
 * Holds one t_track_info row and moves it between a Cursor, ContentValues and a Parcel, keyed by
 * the start time text, which update and delete match on. The static insert, update and delete
 * write through the app's TrackDatabase and then broadcast TRACK_CHANGED with the track and a
 * change type by way of notifyChange, which the mark classes reuse for their own actions. The
 * other methods turn the stored metres, seconds and m/s into display texts, showing "--" for a
 * figure that is not known yet.
 */
package com.garverix.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.garverix.App;
import com.garverix.TrackDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One recorded track: a row of t_track_info, keyed by its start time, with its figures and their
 * display texts.
 */
public class TrackInfo implements Parcelable {
	public static final String TRACK_CHANGED = "garverix.intent.action.TRACK_CHANGED";
	/** Stored in the max/min columns while no value is known. */
	static final double UNSET = 65535;
	/**
	 * Stored start and mark times use this pattern; formatTime parses with it, and TrackMark uses
	 * it to time its locations.
	 */
	static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

	private String startTime;
	private long duration;
	private String name;
	private String remark;
	private RecordStatus status = RecordStatus.RECORDING;
	private int activityType;
	private float distance;
	private long movingTime;
	/**
	 * The maxima and minima start at UNSET so their text getters show "--" until a real value is
	 * set.
	 */
	private float maxSpeed = (float) UNSET;
	private double maxAltitude = UNSET;
	private double minAltitude = UNSET;
	private int softCode;
	private int accuracy;
	private int userId;

	public TrackInfo() {
	}

	/** Resets the figures of a new track: nothing measured, recording. */
	public void initDefaults() {
		// Leaves the start time, name, activity type and soft code as they are; only the measured
		// figures, the status and the remark are reset.
		duration = 0;
		distance = 0;
		movingTime = 0;
		maxSpeed = (float) UNSET;
		maxAltitude = UNSET;
		minAltitude = UNSET;
		status = RecordStatus.RECORDING;
		remark = "";
	}

	public static int defaultTrackType() {
		return 0;
	}

	public static int getStatusCode(RecordStatus status) {
		return status.getCode();
	}

	public static TrackInfo fromCursor(Cursor c) {
		TrackInfo t = new TrackInfo();
		// getColumnIndexOrThrow makes every column below required: a cursor lacking one of them
		// throws IllegalArgumentException.
		t.startTime = c.getString(c.getColumnIndexOrThrow("start_time"));
		t.duration = c.getLong(c.getColumnIndexOrThrow("duration_time"));
		t.name = c.getString(c.getColumnIndexOrThrow("name"));
		t.remark = c.getString(c.getColumnIndexOrThrow("remark"));
		t.status = RecordStatus.fromCode(c.getInt(c.getColumnIndexOrThrow("status")));
		t.activityType = c.getInt(c.getColumnIndexOrThrow("activity_type"));
		t.distance = c.getFloat(c.getColumnIndexOrThrow("distance"));
		t.movingTime = c.getLong(c.getColumnIndexOrThrow("moving_time"));
		t.maxSpeed = c.getFloat(c.getColumnIndexOrThrow("max_speed"));
		t.maxAltitude = c.getDouble(c.getColumnIndexOrThrow("max_altitude"));
		t.minAltitude = c.getDouble(c.getColumnIndexOrThrow("min_altitude"));
		t.softCode = c.getInt(c.getColumnIndexOrThrow("soft_code"));
		return t;
	}

	/** The row's values, as stored in t_track_info (and in a backup's). */
	public ContentValues toValues() {
		// The same twelve columns that fromCursor reads; a column added to one side must be added
		// to the other and to the parcel as well.
		ContentValues v = new ContentValues();
		v.put("start_time", startTime);
		v.put("duration_time", duration);
		v.put("name", name);
		v.put("remark", remark);
		v.put("status", status.getCode());
		v.put("activity_type", activityType);
		v.put("distance", distance);
		v.put("moving_time", movingTime);
		v.put("max_speed", maxSpeed);
		v.put("max_altitude", maxAltitude);
		v.put("min_altitude", minAltitude);
		v.put("soft_code", softCode);
		return v;
	}

	static TrackDatabase db() {
		// Every database call in this class goes through the App singleton's data manager.
		return App.getInstance().getDataManager();
	}

	/** Sends action with the changed item under key and CHANGE_TYPE 0 add, 1 update, 2 delete. */
	static void notifyChange(Context context, String action, String key, Parcelable item, int changeType) {
		Intent intent = new Intent(action);
		intent.putExtra(key, item);
		intent.putExtra("CHANGE_TYPE", changeType);
		context.sendBroadcast(intent);
	}

	public static void insert(Context context, TrackInfo track) {
		// The broadcast is sent whatever the insert returned.
		db().insert("t_track_info", track.toValues());
		notifyChange(context, TRACK_CHANGED, "Track", track, 0);
	}

	public static void update(Context context, TrackInfo track) {
		// Matched by start_time, so a track whose startTime was changed after loading updates the
		// row with the new time, or none, rather than its own.
		db().update("t_track_info", track.toValues(), "start_time=?", new String[] { track.startTime });
		notifyChange(context, TRACK_CHANGED, "Track", track, 1);
	}

	/** Deletes the track row and every mark of the track. */
	public static void delete(Context context, TrackInfo track) {
		String[] args = new String[] { track.startTime };
		TrackDatabase db = db();
		// Each mark table is matched by track_time equal to the track's start time; the photo, way
		// and extend rows go first, then t_mark_info, then the track row itself.
		db.delete("t_photo_mark", "track_time=?", args);
		db.delete("t_way_mark", "track_time=?", args);
		db.delete("t_mark_extend", "track_time=?", args);
		db.delete("t_mark_info", "track_time=?", args);
		db.delete("t_track_info", "start_time=?", args);
		notifyChange(context, TRACK_CHANGED, "Track", track, 2);
	}

	/** The start time ("yyyy-MM-dd HH:mm:ss"), which is also the track's id. */
	public String getTrackTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	/** The start time in pattern; the stored text when it cannot be read. */
	public String formatStartTime(String pattern) {
		return formatTime(startTime, pattern);
	}

	static String formatTime(String time, String pattern) {
		// A null time gives an empty string, not an exception.
		if (time == null) {
			return "";
		}
		try {
			// Parses with TIME_PATTERN and reformats in pattern; a text in another shape comes
			// back unchanged through the ParseException branch.
			Date date = new SimpleDateFormat(TIME_PATTERN).parse(time);
			return new SimpleDateFormat(pattern).format(date);
		} catch (ParseException e) {
			return time;
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The track's remark. */
	public String getDescription() {
		return remark;
	}

	public void setDescription(String remark) {
		this.remark = remark;
	}

	public RecordStatus getStatus() {
		return status;
	}

	public void setStatus(RecordStatus status) {
		this.status = status;
	}

	public int getActivityType() {
		return activityType;
	}

	public void setActivityType(int activityType) {
		this.activityType = activityType;
	}

	/** Version code of the app that recorded the track. */
	public int getSoftCode() {
		return softCode;
	}

	public void setSoftCode(int softCode) {
		this.softCode = softCode;
	}

	/** Accuracy given when the track was stopped; it is not stored. */
	public void setAccuracy(int accuracy) {
		this.accuracy = accuracy;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	/** Distance in metres. */
	public float getDistance() {
		return distance;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}

	/** Duration in seconds. */
	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	/** Time spent moving, in seconds. */
	public long getMovingTime() {
		return movingTime;
	}

	public void setMovingTime(long movingTime) {
		this.movingTime = movingTime;
	}

	/** Maximum speed in m/s; 65535 while unknown. */
	public float getMaxSpeed() {
		return maxSpeed;
	}

	public void setMaxSpeed(float maxSpeed) {
		this.maxSpeed = maxSpeed;
	}

	public double getMaxAltitude() {
		return maxAltitude;
	}

	public void setMaxAltitude(double maxAltitude) {
		this.maxAltitude = maxAltitude;
	}

	public double getMinAltitude() {
		return minAltitude;
	}

	public void setMinAltitude(double minAltitude) {
		this.minAltitude = minAltitude;
	}

	/** Average speed over the duration, in km/h; 0 while the duration is 0. */
	public float getAverageSpeed() {
		// distance / duration is float division, then m/s times 3.6 gives km/h: 5000 m over 1800 s
		// is 2.78 m/s, that is 10.0 km/h.
		return duration == 0 ? 0 : distance / duration * 3.6f;
	}

	/** Average speed over the moving time, in km/h; 0 while the moving time is 0. */
	public float getAverageMovingSpeed() {
		return movingTime == 0 ? 0 : distance / movingTime * 3.6f;
	}

	public String getDistanceText() {
		return formatDistance(distance);
	}

	public String getDurationText() {
		return formatDuration(duration);
	}

	public String getMovingTimeText() {
		return formatDuration(movingTime);
	}

	public String getMaxSpeedText() {
		// 65535 is exact in float, so a maxSpeed still at UNSET equals UNSET here and shows "--".
		return maxSpeed == UNSET ? "--" : formatSpeed(maxSpeed);
	}

	public String getAverageSpeedText() {
		// A zero duration shows "--" rather than "0.00 km/h".
		return duration == 0 ? "--" : String.format("%.2f km/h", getAverageSpeed());
	}

	public String getAverageMovingSpeedText() {
		return movingTime == 0 ? "--" : String.format("%.2f km/h", getAverageMovingSpeed());
	}

	public String getMaxAltitudeText() {
		return maxAltitude == UNSET ? "--" : formatAltitude(maxAltitude);
	}

	public String getMinAltitudeText() {
		return minAltitude == UNSET ? "--" : formatAltitude(minAltitude);
	}

	/** Seconds as "m:ss", or "h:mm:ss" from one hour on. */
	static String formatDuration(long seconds) {
		// 3725 s gives h = 1, m = 125 / 60 = 2, s = 5, so "1:02:05"; 125 s gives h = 0 and so
		// "2:05".
		long h = seconds / 3600;
		long m = seconds % 3600 / 60;
		long s = seconds % 60;
		return h == 0 ? String.format("%d:%02d", m, s) : String.format("%d:%02d:%02d", h, m, s);
	}

	/** Metres as "x.xx m", or "x.xx km" above 1000 m. */
	public static String formatDistance(double metres) {
		// Exactly 1000 m still shows as "1000.00 m"; 1500 m shows "1.50 km". The decimal separator
		// follows the default locale.
		return metres > 1000 ? String.format("%.2f km", metres / 1000) : String.format("%.2f m", metres);
	}

	/** A speed in m/s as "x.xx km/h". */
	public static String formatSpeed(float metresPerSecond) {
		return String.format("%.2f km/h", metresPerSecond * 3.6f);
	}

	public static String formatAltitude(double metres) {
		return String.format("%.1f m", metres);
	}

	public static String formatLatitude(double degrees) {
		// The sign becomes the hemisphere letter: -33.5 shows as "S 33.500000°", and 0 as "N".
		return String.format("%s %.6f°", degrees < 0 ? "S" : "N", Math.abs(degrees));
	}

	public static String formatLongitude(double degrees) {
		return String.format("%s %.6f°", degrees < 0 ? "W" : "E", Math.abs(degrees));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The field order here is the parcel format; createFromParcel must read the same order,
		// and the status travels as its code.
		out.writeString(startTime);
		out.writeLong(duration);
		out.writeString(name);
		out.writeString(remark);
		out.writeInt(status.getCode());
		out.writeInt(activityType);
		out.writeFloat(distance);
		out.writeLong(movingTime);
		out.writeFloat(maxSpeed);
		out.writeDouble(maxAltitude);
		out.writeDouble(minAltitude);
		out.writeInt(softCode);
	}

	public static final Parcelable.Creator<TrackInfo> CREATOR = new Parcelable.Creator<TrackInfo>() {
		@Override
		public TrackInfo createFromParcel(Parcel in) {
			TrackInfo t = new TrackInfo();
			// Read in writeToParcel's order; an unknown status code becomes RECORD_END.
			t.startTime = in.readString();
			t.duration = in.readLong();
			t.name = in.readString();
			t.remark = in.readString();
			t.status = RecordStatus.fromCode(in.readInt());
			t.activityType = in.readInt();
			t.distance = in.readFloat();
			t.movingTime = in.readLong();
			t.maxSpeed = in.readFloat();
			t.maxAltitude = in.readDouble();
			t.minAltitude = in.readDouble();
			t.softCode = in.readInt();
			return t;
		}

		@Override
		public TrackInfo[] newArray(int size) {
			return new TrackInfo[size];
		}
	};
}
