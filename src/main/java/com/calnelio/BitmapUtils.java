package com.calnelio;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Bitmap helpers.
 */
public final class BitmapUtils {
    private BitmapUtils() {
    }

    /**
     * Returns the bitmap turned by the given degrees; the source is recycled when a new bitmap
     * replaces it. Without memory for the copy the source is returned unturned.
     */
    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        // Multiples of 360, 0 included, return the same bitmap untouched; null returns null.
        if (degrees % 360 != 0 && bitmap != null) {
            Matrix m = new Matrix();
            m.setRotate(degrees, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
            try {
                Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                // The source is recycled only when a distinct bitmap came back; if createBitmap
                // returned the source itself, recycling it would ruin the result.
                if (rotated != bitmap) {
                    bitmap.recycle();
                    bitmap = rotated;
                }
            } catch (OutOfMemoryError ex) {
                // keeps the unturned bitmap
            }
        }
        return bitmap;
    }
}
