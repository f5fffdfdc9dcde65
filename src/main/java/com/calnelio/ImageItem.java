package com.calnelio;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * One picture of a list: where it is, its type and rotation, and its decoded thumbnail or full
 * image.
 */
public interface ImageItem {
    Uri getUri();

    String getMimeType();

    boolean isReadOnly();

    /** Turns the picture by the given degrees; returns true when the stored rotation changed. */
    boolean rotate(int degrees);

    int getRotation();

    Bitmap thumbBitmap();

    /**
     * Decodes the whole picture so that its shorter side stays near targetSize and it holds at most
     * maxPixels pixels (-1 leaves either unconstrained).
     */
    Bitmap fullSizeBitmap(int targetSize, int maxPixels, boolean rotate, boolean useNative);
}
