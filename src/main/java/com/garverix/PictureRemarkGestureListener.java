package com.garverix;

import android.content.SharedPreferences;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Double tap edits the remark; scroll and single taps are consumed so nothing else handles them.
 */
final class PictureRemarkGestureListener extends GestureDetector.SimpleOnGestureListener {

    private PictureViewActivity activity;

    PictureRemarkGestureListener(PictureViewActivity paramPictureViewActivity) {
        this(paramPictureViewActivity, (byte) 0);
    }

    private PictureRemarkGestureListener(PictureViewActivity activity2, byte paramByte) {
        this.activity = activity2;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent paramMotionEvent) {

        // The prompt flag is cleared once, on the first double tap after it was set.
        if (this.activity.sysPrefs.getBoolean("PictureViewDoubleRemarkPrompt", false)) {
            SharedPreferences.Editor localEditor = this.activity.sysPrefs.edit();
            localEditor.putBoolean("PictureViewDoubleRemarkPrompt", false);
            localEditor.commit();
        }
        activity.editRemark();
        // Returning true consumes the gesture.
        return true;
    }

    @Override
    public final boolean onScroll(MotionEvent paramMotionEvent1,
            MotionEvent paramMotionEvent2, float paramFloat1,
            float paramFloat2) {

        return true;
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent paramMotionEvent) {

        return true;
    }

    @Override
    public final boolean onSingleTapUp(MotionEvent paramMotionEvent) {

        return true;
    }

}
