/*
 * Serves one photo mark's picture file through ImageItem: the URI and MIME type come from the
 * path, the rotation is read from and written back to the file's EXIF orientation tag, and bitmaps
 * are decoded at a sample size from computeSampleSize. The rotation is cached lazily, and rotate
 * starts from getRotation, so its first call reads the tag before writing it.
 */
package com.garverix.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;

import com.calnelio.BitmapUtils;
import com.calnelio.ImageItem;

import java.io.File;
import java.io.IOException;

/**
 * The picture file of one photo mark: decoded straight from its path, turned by the orientation
 * stored in its EXIF data.
 */
public final class PictureItem implements ImageItem {
    /**
     * Thumbnails aim for about 96 px on the short side and at most 96 * 96 * 4 = 36864 pixels.
     */
    private static final int THUMBNAIL_SIZE = 96;

    private final PhotoMark mark;
    private final String path;
    /**
     * -1 means not read yet; once getRotation has run it holds 0, 90, 180 or 270 until rotate
     * changes it.
     */
    private int rotation = -1;

    PictureItem(PhotoMark mark) {
        this.mark = mark;
        this.path = mark.getPhotoPath();
    }

    public PhotoMark getMark() {
        return mark;
    }

    @Override
    public Uri getUri() {
        return Uri.fromFile(new File(path));
    }

    @Override
    public String getMimeType() {
        String name = path.toLowerCase();
        if (name.endsWith(".png")) {
            return "image/png";
        }
        if (name.endsWith(".gif")) {
            return "image/gif";
        }
        return "image/jpeg";
    }

    /** Only a JPEG file that can be written keeps a rotation. */
    @Override
    public boolean isReadOnly() {
        return !"image/jpeg".equals(getMimeType()) || !new File(path).canWrite();
    }

    @Override
    public boolean rotate(int degrees) {
        // Wraps into 0..359 even for negative turns: from 90, rotate(-180) gives ((-90 % 360) +
        // 360) % 360 = 270. Only 90, 180 and 270 have their own EXIF value; anything else writes
        // ORIENTATION_NORMAL.
        int newRotation = ((getRotation() + degrees) % 360 + 360) % 360;
        int orientation;
        switch (newRotation) {
        case 90:
            orientation = ExifInterface.ORIENTATION_ROTATE_90;
            break;
        case 180:
            orientation = ExifInterface.ORIENTATION_ROTATE_180;
            break;
        case 270:
            orientation = ExifInterface.ORIENTATION_ROTATE_270;
            break;
        default:
            orientation = ExifInterface.ORIENTATION_NORMAL;
        }
        // The tag is saved to the file before the cached angle changes, so a failed write leaves
        // the item at its old rotation and returns false.
        try {
            ExifInterface exif = new ExifInterface(path);
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(orientation));
            exif.saveAttributes();
        } catch (IOException ex) {
            return false;
        }
        // True only when the angle differs, so rotate(0) or rotate(360) returns false.
        boolean changed = newRotation != rotation;
        rotation = newRotation;
        return changed;
    }

    /** The clockwise degrees the picture is shown turned by, read once from the file. */
    @Override
    public int getRotation() {
        if (rotation < 0) {
            rotation = 0;
            try {
                // A file whose tag cannot be read stays at 0, and that 0 is cached like any other
                // value.
                switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
                default:
                    break;
                }
            } catch (IOException ex) {
                // no EXIF data: not turned
            }
        }
        return rotation;
    }

    @Override
    public Bitmap thumbBitmap() {
        return decode(THUMBNAIL_SIZE, THUMBNAIL_SIZE * THUMBNAIL_SIZE * 4);
    }

    @Override
    public Bitmap fullSizeBitmap(int targetSize, int maxPixels, boolean rotate, boolean useNative) {
        Bitmap bitmap = decode(targetSize, maxPixels);
        return rotate ? BitmapUtils.rotate(bitmap, getRotation()) : bitmap;
    }

    /** Decodes the file scaled down by a power of two (or a multiple of 8); null when it cannot be read. */
    private Bitmap decode(int minSideLength, int maxPixels) {
        // The first pass reads only the size and allocates no pixels; a missing or unreadable file
        // leaves the width or height at zero or below and gives null.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = computeSampleSize(options.outWidth, options.outHeight, minSideLength, maxPixels);
        options.inJustDecodeBounds = false;
        try {
            return BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError ex) {
            return null;
        }
    }

    /**
     * lowerBound is the smallest factor keeping w * h / size² within maxPixels, upperBound the
     * largest keeping both sides at least minSideLength; a negative argument drops that limit, and
     * when they conflict the pixel cap wins. For a 4000 x 3000 thumbnail: lowerBound =
     * ceil(sqrt(12000000 / 36864)) = 19, upperBound = min(41, 31) = 31, so initialSize is 31,
     * rounded below to 32.
     */
    private static int computeSampleSize(double w, double h, int minSideLength, int maxPixels) {
        int lowerBound = maxPixels < 0 ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxPixels));
        int upperBound = minSideLength < 0 ? 128
                : (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
        int initialSize;
        if (upperBound < lowerBound) {
            initialSize = lowerBound;
        } else if (maxPixels < 0 && minSideLength < 0) {
            initialSize = 1;
        } else if (minSideLength < 0) {
            initialSize = lowerBound;
        } else {
            initialSize = upperBound;
        }
        // Small factors round up to a power of two (3 becomes 4, 8 stays 8); larger ones round up
        // to a multiple of 8 (31 becomes 32).
        if (initialSize <= 8) {
            int size = 1;
            while (size < initialSize) {
                size <<= 1;
            }
            return size;
        }
        return (initialSize + 7) / 8 * 8;
    }
}
