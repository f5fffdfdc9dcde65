/*
 * Passes each touch to the wrapped listener, ignoring its result, then to the activity's
 * gestureDetector. It always returns true, so the view keeps receiving the gesture.
 */
package com.garverix;

import android.view.MotionEvent;
import android.view.View;

final class WrappedTouchListener implements View.OnTouchListener {

    private PictureViewActivity activity;
    private final View.OnTouchListener listener;

    public final boolean onTouch(View view, MotionEvent event) {
        listener.onTouch(view, event);
        activity.gestureDetector.onTouchEvent(event);
        return true;
    }

    WrappedTouchListener(PictureViewActivity activity, View.OnTouchListener listener) {
        this.activity = activity;
        this.listener = listener;
    }
}
