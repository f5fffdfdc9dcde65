package com.garverix.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A way mark (type 6): its t_mark_info row plus the t_way_mark row with the same id, which holds
 * the title (column name), the remark and the address.
 */
public class WayMark extends TrackMark {
	public static final String WAY_MARK_CHANGED = "garverix.intent.action.WAY_MARK_CHANGED";
	private String title = "";

	public WayMark() {
		// The way mark type. copyFrom replaces it with the copied mark's type.
		type = 6;
	}

	private WayMark(Parcel in) {
		super(in);
		title = in.readString();
	}

	@Override
	protected void readColumns(Cursor c) {
		super.readColumns(c);
		// In t_way_mark the "name" column holds the title. t_mark_info keeps the mark time as
		// mark_time, so the two do not clash in a join.
		int i = c.getColumnIndex("name");
		if (i >= 0) title = c.getString(i);
	}

	/** A way mark from a cursor over t_way_mark, joined with t_mark_info or not. */
	public static WayMark fromCursor(Cursor c) {
		WayMark mark = new WayMark();
		mark.readColumns(c);
		// A row of the mark's own table lacks the t_mark_info columns (time, position ...).
		if (c.getColumnIndex("mark_type") < 0) {
			// Uses the id and track_time just read from the way row.
			mark.loadRow("t_mark_info");
		}
		return mark;
	}

	/** The way mark of a t_mark_info mark, with its t_way_mark row when there is one. */
	public static WayMark fromTrackMark(TrackMark trackMark) {
		WayMark mark = new WayMark();
		mark.copyFrom(trackMark);
		// The result is not checked. Without a t_way_mark row, title, address and remark stay ""
		// and status stays 0.
		mark.loadRow("t_way_mark");
		return mark;
	}

	/** The t_way_mark row of the mark. */
	public ContentValues wayValues() {
		ContentValues v = extraValues();
		v.put("name", title == null ? "" : title);
		return v;
	}

	/**
	 * Stores the mark: a mark without an id first gets its t_mark_info row; then its t_way_mark
	 * row is added.
	 */
	public static void insert(Context context, WayMark mark) {
		// An id of 0 means no t_mark_info row yet. It must be inserted first, because wayValues
		// reads the id it sets.
		if (mark.id == 0) {
			TrackMark.insert(mark);
		}
		db().insert("t_way_mark", mark.wayValues());
		// The last argument is 0 here, 1 in save and 2 in delete.
		TrackInfo.notifyChange(context, WAY_MARK_CHANGED, "Mark", mark, 0);
	}

	/** Writes the title, remark and address of the mark. */
	public static void save(Context context, WayMark mark) {
		db().update("t_way_mark", mark.wayValues(), "id=?", new String[] { String.valueOf(mark.id) });
		TrackInfo.notifyChange(context, WAY_MARK_CHANGED, "Mark", mark, 1);
	}

	/** Removes the mark's t_way_mark and t_mark_info rows. */
	public static void delete(Context context, WayMark mark) {
		String[] args = new String[] { String.valueOf(mark.id) };
		// The way row is removed before the t_mark_info row it refers to.
		db().delete("t_way_mark", "id=?", args);
		db().delete("t_mark_info", "id=?", args);
		TrackInfo.notifyChange(context, WAY_MARK_CHANGED, "Mark", mark, 2);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeString(title);
	}

	public static final Parcelable.Creator<WayMark> CREATOR = new Parcelable.Creator<WayMark>() {
		@Override
		public WayMark createFromParcel(Parcel in) {
			return new WayMark(in);
		}

		@Override
		public WayMark[] newArray(int size) {
			return new WayMark[size];
		}
	};
}
