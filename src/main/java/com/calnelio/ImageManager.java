package com.calnelio;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

/**
 * Facts about pictures and the media store.
 */
public final class ImageManager {
    private ImageManager() {
    }

    /** Whether the item is a still image, by its MIME type. */
    public static boolean isImage(ImageItem image) {
        String mimeType = image.getMimeType();
        // A null type is not an image; only the "image/" prefix counts, so "video/mp4" gives
        // false.
        return mimeType != null && mimeType.startsWith("image/");
    }

    /** Whether the media scanner is scanning the external volume now. */
    public static boolean isMediaScannerScanning(ContentResolver resolver) {
        boolean result = false;
        Cursor cursor = null;
        try {
            cursor = resolver.query(MediaStore.getMediaScannerUri(),
                    new String[] { MediaStore.MEDIA_SCANNER_VOLUME }, null, null, null);
        } catch (UnsupportedOperationException ex) {
            // no media provider: nothing is scanning
        }
        if (cursor != null) {
            // Exactly one row means a scan is running; only a scan of the external volume gives
            // true.
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                result = "external".equals(cursor.getString(0));
            }
            // Closed on every path that obtained a cursor.
            cursor.close();
        }
        return result;
    }

    /**
     * Names a list of images by the media bucket that holds it; it travels in a parcel.
     */
    public static final class ImageListParam implements Parcelable {
        /**
         * Parcelable requires this static CREATOR field to rebuild the object.
         */
        public static final Parcelable.Creator CREATOR = new ImageListParamCreator();

        final String bucketId;

        ImageListParam(Parcel in) {
            // Reads the fields in the order writeToParcel writes them; a change to one needs the
            // same change to the other.
            bucketId = in.readString();
        }

        @Override
        public int describeContents() {
            // Holds no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(bucketId);
        }
    }
}
