package com.garverix.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import java.io.File;

/**
 * A photo mark (type 3): its t_mark_info row plus the t_photo_mark row with the same id.
 */
public class PhotoMark extends TrackMark {
	public static final String PHOTO_MARK_CHANGED = "garverix.intent.action.PHOTO_MARK_CHANGED";
	private int photoType;
	private String photoPath = "";

	public PhotoMark() {
		// Only the no-argument constructor sets the type; the parcel constructor takes it from the
		// parcel.
		type = 3;
	}

	private PhotoMark(Parcel in) {
		super(in);
		// Read in the order writeToParcel writes: the TrackMark fields, then photoType, then
		// photoPath.
		photoType = in.readInt();
		photoPath = in.readString();
	}

	@Override
	protected void readColumns(Cursor c) {
		super.readColumns(c);
		int i;
		// A column the cursor lacks leaves the field as it was, so cursors over either table can
		// be read.
		if ((i = c.getColumnIndex("photo_type")) >= 0) photoType = c.getInt(i);
		if ((i = c.getColumnIndex("photo_path")) >= 0) photoPath = c.getString(i);
	}

	/** Clears the photo fields: no address looked up, no remark. */
	public void initDefaults() {
		photoType = 0;
		photoPath = "";
		address = "";
		addressStatus = 0;
		remark = "";
	}

	/** A photo mark from a cursor over t_photo_mark, joined with t_mark_info or not. */
	public static PhotoMark fromCursor(Cursor c) {
		PhotoMark mark = new PhotoMark();
		mark.readColumns(c);
		// A row of the mark's own table lacks the t_mark_info columns (time, position ...).
		if (c.getColumnIndex("mark_type") < 0) {
			mark.loadRow("t_mark_info");
		}
		return mark;
	}

	/** The photo mark of a t_mark_info mark, with its t_photo_mark row when there is one. */
	public static PhotoMark fromTrackMark(TrackMark trackMark) {
		PhotoMark mark = new PhotoMark();
		mark.copyFrom(trackMark);
		mark.loadRow("t_photo_mark");
		return mark;
	}

	/** The t_photo_mark row of the mark. */
	public ContentValues photoValues() {
		// The columns MarkExtend writes to t_mark_extend, plus the two photo columns.
		ContentValues v = extraValues();
		v.put("photo_type", photoType);
		// A null path is stored as "".
		v.put("photo_path", photoPath == null ? "" : photoPath);
		return v;
	}

	/**
	 * Stores the mark: a mark without an id first gets its t_mark_info row; then its t_photo_mark
	 * row is added.
	 */
	public static void insert(Context context, PhotoMark mark) {
		// An id of 0 means there is no t_mark_info row yet; that row is written before the
		// t_photo_mark one.
		if (mark.id == 0) {
			TrackMark.insert(mark);
		}
		db().insert("t_photo_mark", mark.photoValues());
		TrackInfo.notifyChange(context, PHOTO_MARK_CHANGED, "Mark", mark, 0);
	}

	/** Writes the photo path, address and remark of the mark. */
	public static void save(Context context, PhotoMark mark) {
		// Only updates: a mark with no t_photo_mark row gets none here.
		db().update("t_photo_mark", mark.photoValues(), "id=?", new String[] { String.valueOf(mark.id) });
		TrackInfo.notifyChange(context, PHOTO_MARK_CHANGED, "Mark", mark, 1);
	}

	/** Deletes the mark's rows and its picture file. */
	public static void delete(Context context, PhotoMark mark) {
		String[] args = new String[] { String.valueOf(mark.id) };
		// Both rows share the mark's id.
		db().delete("t_photo_mark", "id=?", args);
		db().delete("t_mark_info", "id=?", args);
		// A null or empty path removes no file. A failed file delete still sends the broadcast.
		if (mark.photoPath != null && mark.photoPath.length() > 0) {
			new File(mark.photoPath).delete();
		}
		TrackInfo.notifyChange(context, PHOTO_MARK_CHANGED, "Mark", mark, 2);
	}

	/** Makes the picture at path known to the gallery. */
	public static void addToGallery(ContentResolver resolver, String path) {
		ContentValues v = new ContentValues();
		// DATA carries the file path; the title is the file name.
		v.put(MediaStore.Images.Media.DATA, path);
		v.put(MediaStore.Images.Media.TITLE, new File(path).getName());
		// Always registered as image/jpeg, whatever the file's extension.
		v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
	}

	public int getPhotoType() {
		return photoType;
	}

	public String getPhotoPath() {
		return photoPath;
	}

	public void setPhotoPath(String photoPath) {
		this.photoPath = photoPath;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Must stay in the order the parcel constructor reads.
		super.writeToParcel(out, flags);
		out.writeInt(photoType);
		out.writeString(photoPath);
	}

	public static final Parcelable.Creator<PhotoMark> CREATOR = new Parcelable.Creator<PhotoMark>() {
		@Override
		public PhotoMark createFromParcel(Parcel in) {
			return new PhotoMark(in);
		}

		@Override
		public PhotoMark[] newArray(int size) {
			return new PhotoMark[size];
		}
	};
}
