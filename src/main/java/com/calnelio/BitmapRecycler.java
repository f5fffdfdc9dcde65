package com.calnelio;

import android.graphics.Bitmap;

/**
 * Takes back a bitmap that an image view no longer shows.
 */
public interface BitmapRecycler {
    /**
     * Receives the bitmap just replaced on screen; the view no longer holds it.
     */
    void recycleBitmap(Bitmap bitmap);
}
