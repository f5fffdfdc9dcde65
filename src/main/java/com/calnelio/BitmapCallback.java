/*
 * Callback contract with one method that hands a Bitmap to its implementer.
 */
package com.calnelio;

import android.graphics.Bitmap;

public interface BitmapCallback {
    void onBitmapLoaded(Bitmap bitmap);
}
