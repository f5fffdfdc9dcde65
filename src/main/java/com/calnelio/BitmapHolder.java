package com.calnelio;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * A bitmap together with the rotation it is to be shown with.
 */
public final class BitmapHolder {
    private Bitmap bitmap;
    private final int rotation;

    public BitmapHolder(Bitmap bitmap, int rotation) {
        this.bitmap = bitmap;
        // Remainder keeps the sign, so -90 stays -90 and 450 becomes 90; the quarter-turn test
        // below still works for negatives.
        this.rotation = rotation % 360;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /** Turns the bitmap about its centre and moves it back to the origin. */
    public Matrix getRotateMatrix() {
        Matrix matrix = new Matrix();
        if (rotation != 0) {
            int cx = bitmap.getWidth() / 2;
            int cy = bitmap.getHeight() / 2;
            matrix.preTranslate(-cx, -cy);
            matrix.postRotate(rotation);
            // Turning about the origin leaves the picture centred on it; this moves it back so its
            // shown top-left sits at (0, 0). A 100x50 bitmap at 90 shows as 50x100 with its centre
            // at (25, 50).
            matrix.postTranslate(getWidth() / 2, getHeight() / 2);
        }
        return matrix;
    }

    private boolean isOrientationChanged() {
        // True for 90 and 270 as well as -90 and -270, e.g. 270 / 90 = 3, which is odd.
        return (rotation / 90) % 2 != 0;
    }

    /** The height as shown, after the rotation. */
    public int getHeight() {
        return isOrientationChanged() ? bitmap.getWidth() : bitmap.getHeight();
    }

    /** The width as shown, after the rotation. */
    public int getWidth() {
        return isOrientationChanged() ? bitmap.getHeight() : bitmap.getWidth();
    }

    public void release() {
        // A second call does nothing.
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
