/*
 * Restarts the activity's auto-hide timer on every touch and returns false, leaving the touch
 * unconsumed.
 */
package com.garverix;

import android.view.MotionEvent;
import android.view.View;

final class ToolbarHideTouchListener implements View.OnTouchListener {

    private PictureViewActivity activity;

    public final boolean onTouch(View view, MotionEvent event) {
        activity.scheduleAutoHide();
        return false;
    }

    ToolbarHideTouchListener(PictureViewActivity activity) {
        this.activity = activity;
    }
}
