package com.garverix.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.os.Parcelable;

import com.garverix.App;
import com.garverix.TrackDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * One mark of a track, a row of t_mark_info. Type: 0 point, 1 start, 2 end, 3 photo, 4 pause,
 * 5 resume, 6 way mark. Photo, way and extend marks add the address and remark of their own
 * table.
 */
public class TrackMark implements Parcelable {
	protected int id;
	protected String trackTime;
	/** The mark time, "yyyy-MM-dd HH:mm:ss". */
	protected String name;
	protected double longitude;
	protected double latitude;
	/** Map-offset corrected coordinates; 0 while unset. */
	protected double mapLongitude;
	protected double mapLatitude;
	protected float accuracy;
	protected float speed;
	protected double altitude;
	/** Track distance in metres when the mark was taken. */
	protected float distance;
	protected int type;
	protected String address = "";
	/** 0 none, 1 resolved, 2 failed, 3 query running, 4 no network. */
	protected int addressStatus;
	protected String remark = "";

	public TrackMark() {
	}

	/**
	 * Reads the fields in the order writeToParcel writes them. A new field must go at the same
	 * place in both, and in WayMark's title, which follows.
	 */
	protected TrackMark(Parcel in) {
		id = in.readInt();
		trackTime = in.readString();
		name = in.readString();
		longitude = in.readDouble();
		latitude = in.readDouble();
		mapLongitude = in.readDouble();
		mapLatitude = in.readDouble();
		accuracy = in.readFloat();
		speed = in.readFloat();
		altitude = in.readDouble();
		distance = in.readFloat();
		type = in.readInt();
		address = in.readString();
		addressStatus = in.readInt();
		remark = in.readString();
	}

	/** Reads the columns of t_mark_info and of the mark tables that the cursor holds. */
	protected void readColumns(Cursor c) {
		int i;
		// Each column is read only when the cursor has it. A cursor over a mark table alone fills
		// only id, track_time, address, status and remark, and leaves the other fields as they
		// were.
		if ((i = c.getColumnIndex("id")) >= 0) id = c.getInt(i);
		if ((i = c.getColumnIndex("track_time")) >= 0) trackTime = c.getString(i);
		if ((i = c.getColumnIndex("mark_time")) >= 0) name = c.getString(i);
		if ((i = c.getColumnIndex("longitude")) >= 0) longitude = c.getDouble(i);
		if ((i = c.getColumnIndex("latitude")) >= 0) latitude = c.getDouble(i);
		if ((i = c.getColumnIndex("calibration_longitude")) >= 0) mapLongitude = c.getDouble(i);
		if ((i = c.getColumnIndex("calibration_latitude")) >= 0) mapLatitude = c.getDouble(i);
		if ((i = c.getColumnIndex("accuracy")) >= 0) accuracy = c.getFloat(i);
		if ((i = c.getColumnIndex("speed")) >= 0) speed = c.getFloat(i);
		if ((i = c.getColumnIndex("altitude")) >= 0) altitude = c.getDouble(i);
		if ((i = c.getColumnIndex("distance")) >= 0) distance = c.getFloat(i);
		if ((i = c.getColumnIndex("mark_type")) >= 0) type = c.getInt(i);
		if ((i = c.getColumnIndex("address")) >= 0) address = c.getString(i);
		if ((i = c.getColumnIndex("address_status")) >= 0) addressStatus = c.getInt(i);
		if ((i = c.getColumnIndex("remark")) >= 0) remark = c.getString(i);
	}

	/** Copies the t_mark_info fields of mark. */
	protected void copyFrom(TrackMark mark) {
		// Address, status and remark are not copied, so the copy keeps its own.
		id = mark.id;
		trackTime = mark.trackTime;
		name = mark.name;
		longitude = mark.longitude;
		latitude = mark.latitude;
		mapLongitude = mark.mapLongitude;
		mapLatitude = mark.mapLatitude;
		accuracy = mark.accuracy;
		speed = mark.speed;
		altitude = mark.altitude;
		distance = mark.distance;
		type = mark.type;
	}

	/**
	 * Reads the row of table for this mark (its id in its track) into this mark; false if there is
	 * none. The track is matched too, so a mark read from a backup never takes another track's row.
	 */
	protected boolean loadRow(String table) {
		Cursor c = db().query("select * from " + table + " where id=? and track_time=?",
				new String[] { String.valueOf(id), trackTime });
		// A null cursor counts as no row.
		if (c == null) {
			return false;
		}
		try {
			if (!c.moveToFirst()) {
				return false;
			}
			readColumns(c);
			return true;
		} finally {
			// Closed in finally so the cursor is released on both returns.
			c.close();
		}
	}

	/** Values of the address, status and remark columns shared by the mark tables. */
	public ContentValues extraValues() {
		ContentValues v = new ContentValues();
		v.put("id", id);
		v.put("track_time", trackTime);
		// A null address or remark is stored as "", so these columns never get null from here.
		v.put("address", address == null ? "" : address);
		v.put("address_status", addressStatus);
		v.put("remark", remark == null ? "" : remark);
		return v;
	}

	static TrackDatabase db() {
		return App.getInstance().getDataManager();
	}

	public static TrackMark fromCursor(Cursor c) {
		TrackMark mark = new TrackMark();
		mark.readColumns(c);
		return mark;
	}

	/** The t_mark_info values of the mark, without its id. */
	public ContentValues markValues() {
		// The id is left out so the database assigns one on insert. SqliteExporter.addMarkInfo
		// puts it back to keep the mark's id in a backup.
		ContentValues v = new ContentValues();
		v.put("track_time", trackTime);
		v.put("mark_time", name);
		v.put("longitude", longitude);
		v.put("latitude", latitude);
		v.put("calibration_longitude", mapLongitude);
		v.put("calibration_latitude", mapLatitude);
		v.put("accuracy", accuracy);
		v.put("speed", speed);
		v.put("altitude", altitude);
		v.put("distance", distance);
		v.put("mark_type", type);
		return v;
	}

	/** Inserts the t_mark_info row and sets the new id on the mark. */
	public static void insert(TrackMark mark) {
		// The new row id becomes the mark's id. WayMark.insert relies on this before it writes its
		// t_way_mark row under the same id.
		mark.id = (int) db().insert("t_mark_info", mark.markValues());
	}

	/** Writes the mark's t_mark_info row. */
	public static void update(TrackMark mark) {
		// Matches by id only, unlike loadRow, which also matches track_time.
		db().update("t_mark_info", mark.markValues(), "id=?", new String[] { String.valueOf(mark.id) });
	}

	/** The last pause mark (type 4) of the track, or null. */
	public static TrackMark findPauseMark(String trackTime) {
		// The highest id is taken as the latest mark; limit 1 keeps only that row.
		return findLast("select * from t_mark_info where track_time=? and mark_type=4 order by id desc limit 1",
				trackTime);
	}

	/**
	 * Where the last mark of the recording track was taken: its map-adjusted position if adjusted
	 * (null when it has none), else its raw position. Null without a mark.
	 */
	public static Location getLastLocation(boolean adjusted) {
		TrackInfo track = App.getInstance().getTrackRecorder().getRecordingTrack();
		if (track == null) {
			return null;
		}
		TrackMark mark = findLast("select * from t_mark_info where track_time=? order by id desc limit 1",
				track.getTrackTime());
		if (mark == null) {
			return null;
		}
		// Built from the raw fix so accuracy, speed, altitude and time stay when the adjusted
		// coordinates replace the position.
		Location loc = mark.getLocation();
		if (adjusted) {
			// Both at 0 means unset, so an adjusted position of exactly 0,0 is reported as none.
			if (mark.mapLatitude == 0 && mark.mapLongitude == 0) {
				return null;
			}
			loc.setLatitude(mark.mapLatitude);
			loc.setLongitude(mark.mapLongitude);
		}
		return loc;
	}

	private static TrackMark findLast(String sql, String trackTime) {
		Cursor c = db().query(sql, new String[] { trackTime });
		if (c == null) {
			return null;
		}
		try {
			// Only the first row is read; the queries here ask for one.
			return c.moveToFirst() ? fromCursor(c) : null;
		} finally {
			c.close();
		}
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTrackTime() {
		return trackTime;
	}

	public void setTrackTime(String trackTime) {
		this.trackTime = trackTime;
	}

	/** Sets the mark time, "yyyy-MM-dd HH:mm:ss". */
	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** The mark time in pattern. */
	public String formatTime(String pattern) {
		return TrackInfo.formatTime(name, pattern);
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public String getLatitudeText() {
		return TrackInfo.formatLatitude(latitude);
	}

	public String getLongitudeText() {
		return TrackInfo.formatLongitude(longitude);
	}

	public double getMapLongitude() {
		return mapLongitude;
	}

	public void setMapLongitude(double mapLongitude) {
		this.mapLongitude = mapLongitude;
	}

	public double getMapLatitude() {
		return mapLatitude;
	}

	public void setMapLatitude(double mapLatitude) {
		this.mapLatitude = mapLatitude;
	}

	public float getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(float accuracy) {
		this.accuracy = accuracy;
	}

	public float getSpeed() {
		return speed;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public double getAltitude() {
		return altitude;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	public float getDistance() {
		return distance;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getAddressStatus() {
		return addressStatus;
	}

	public void setAddressStatus(int addressStatus) {
		this.addressStatus = addressStatus;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	/** The raw fix of the mark, timed at the mark time. */
	public Location getLocation() {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(latitude);
		loc.setLongitude(longitude);
		loc.setAccuracy(accuracy);
		loc.setSpeed(speed);
		loc.setAltitude(altitude);
		// Without a mark time the location keeps time 0.
		if (name != null) {
			try {
				// A new formatter each call, since SimpleDateFormat is not thread-safe. It parses
				// in the device's default time zone.
				loc.setTime(new SimpleDateFormat(TrackInfo.TIME_PATTERN).parse(name).getTime());
			} catch (ParseException e) {
				// The time stays unset.
			}
		}
		return loc;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id);
		out.writeString(trackTime);
		out.writeString(name);
		out.writeDouble(longitude);
		out.writeDouble(latitude);
		out.writeDouble(mapLongitude);
		out.writeDouble(mapLatitude);
		out.writeFloat(accuracy);
		out.writeFloat(speed);
		out.writeDouble(altitude);
		out.writeFloat(distance);
		out.writeInt(type);
		out.writeString(address);
		out.writeInt(addressStatus);
		out.writeString(remark);
	}

	public static final Parcelable.Creator<TrackMark> CREATOR = new Parcelable.Creator<TrackMark>() {
		@Override
		public TrackMark createFromParcel(Parcel in) {
			return new TrackMark(in);
		}

		@Override
		public TrackMark[] newArray(int size) {
			return new TrackMark[size];
		}
	};
}
