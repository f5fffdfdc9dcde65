package com.garverix.data;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A start, end, pause or resume mark (types 1, 2, 4, 5) with its t_mark_extend row (address and
 * remark) of the same id; the row is written the first time the mark is saved.
 */
public class MarkExtend extends TrackMark {
	/**
	 * Broadcast with the mark under "Mark", and CHANGE_TYPE 0 from insert or 1 from save.
	 */
	public static final String MARK_EXTEND_CHANGED = "garverix.intent.action.MARK_EXTEND_CHANGED";

	public MarkExtend() {
	}

	/**
	 * Reads only the TrackMark fields; this class adds none to the parcel.
	 */
	private MarkExtend(Parcel in) {
		super(in);
	}

	/** A mark extend from a cursor over t_mark_extend. */
	public static MarkExtend fromCursor(Cursor c) {
		MarkExtend mark = new MarkExtend();
		mark.readColumns(c);
		return mark;
	}

	/** The extend of a mark: its t_mark_extend row, or an empty one when none is stored yet. */
	public static MarkExtend forMark(TrackMark trackMark) {
		MarkExtend mark = new MarkExtend();
		mark.copyFrom(trackMark);
		mark.loadRow("t_mark_extend");
		return mark;
	}

	public static void insert(Context context, MarkExtend mark) {
		// Adds the row without looking for an existing one; save is the call that works whether or
		// not the row exists.
		db().insert("t_mark_extend", mark.extraValues());
		TrackInfo.notifyChange(context, MARK_EXTEND_CHANGED, "Mark", mark, 0);
	}

	/** Writes the address and remark of the mark, adding its row when there is none yet. */
	public static void save(Context context, MarkExtend mark) {
		// update returns the number of rows it changed; 0 means the mark has no row yet.
		if (db().update("t_mark_extend", mark.extraValues(), "id=?",
				new String[] { String.valueOf(mark.id) }) == 0) {
			db().insert("t_mark_extend", mark.extraValues());
		}
		// Sent as an update (1) even when the row was just inserted.
		TrackInfo.notifyChange(context, MARK_EXTEND_CHANGED, "Mark", mark, 1);
	}

	public static final Parcelable.Creator<MarkExtend> CREATOR = new Parcelable.Creator<MarkExtend>() {
		@Override
		public MarkExtend createFromParcel(Parcel in) {
			return new MarkExtend(in);
		}

		@Override
		public MarkExtend[] newArray(int size) {
			return new MarkExtend[size];
		}
	};
}
