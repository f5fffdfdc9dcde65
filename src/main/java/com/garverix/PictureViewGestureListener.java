/*
 * Handles gestures in the picture viewer. A double tap clears the PictureViewDoubleRemarkPrompt
 * preference if it is set and opens remark editing. Scrolls and single taps are consumed with no
 * action.
 */
package com.garverix;

import android.content.SharedPreferences;
import android.view.GestureDetector;
import android.view.MotionEvent;

final class PictureViewGestureListener extends GestureDetector.SimpleOnGestureListener {

    private PictureViewActivity activity;

    PictureViewGestureListener(PictureViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent e) {

        // The preference is written only when the flag is true, so later double taps skip the
        // commit.
        if (this.activity.sysPrefs.getBoolean("PictureViewDoubleRemarkPrompt", false)) {
            SharedPreferences.Editor editor = this.activity.sysPrefs.edit();
            editor.putBoolean("PictureViewDoubleRemarkPrompt", false);
            editor.commit();
        }
        activity.editRemark();
        return true;
    }

    @Override
    public final boolean onScroll(MotionEvent e1,
            MotionEvent e2, float distanceX,
            float distanceY) {

        return true;
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent e) {

        return true;
    }

    @Override
    public final boolean onSingleTapUp(MotionEvent e) {

        return true;
    }

}
