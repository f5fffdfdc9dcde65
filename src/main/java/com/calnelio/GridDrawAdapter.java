package com.calnelio;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Draws the cells of GridViewSpecial: the thumbnail (null while it is missing) and the
 * decoration above it.
 */
public interface GridDrawAdapter {
    void drawImage(Canvas canvas, Bitmap bitmap, int left, int top, int width, int height);

    void drawDecoration(Canvas canvas, ImageItem image, int left, int top, int width);

    /**
     * Asked once for every drawn cell; false skips drawDecoration.
     */
    boolean needsDecoration();
}
