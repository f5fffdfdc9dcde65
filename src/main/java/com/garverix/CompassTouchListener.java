/*
 * Turns a drag on the compass image into a rotation. onTouch records the touched view as the
 * activity's contentView and passes the event to a GestureDetector. onScroll acts only while that
 * view is imageViews[1]. It converts the current finger position to coordinates centred on the
 * dial, with y pointing up, gets an angle from TrackCompassActivity.getAngle, and rotates the
 * image. The other gesture callbacks do nothing and return false.
 */
package com.garverix;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

final class CompassTouchListener implements GestureDetector.OnGestureListener, View.OnTouchListener {

    private float           radius;
    private double          angle;
    private float           offsetX;
    private float           offsetY;
    private float           touchX;
    private float           touchY;
    private double          angleOffset;
    private double          angleBase;
    private GestureDetector detector;
    private TrackCompassActivity activity;

    @Override
    public final boolean onDown(MotionEvent event) {
        return false;
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        return false;
    }

    @Override
    public final void onLongPress(MotionEvent event) {
    }

    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        if (activity.imageViews[1] == activity.contentView) {
            this.offsetY = radius - e1.getY();
            this.offsetX = e1.getX() - radius;
            // Subtracting from radius flips y so that up is positive: with radius 164, a touch at
            // (264, 64) gives touchX 100 and touchY 100.
            this.touchY = radius - e2.getY();
            this.touchX = e2.getX() - radius;

            angle = TrackCompassActivity.getAngle(touchX, touchY);
            TrackCompassActivity.rotateDegreeImage(activity, (float) angle);
        }

        return false;
    }

    @Override
    public final void onShowPress(MotionEvent event) {
    }

    @Override
    public final boolean onSingleTapUp(MotionEvent event) {
        return false;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        activity.contentView = view;
        
        // contentView is cleared on ACTION_UP before the detector sees the event, so any scroll
        // the detector reports for it no longer matches imageViews[1].
        if (event.getAction() == MotionEvent.ACTION_UP &&  activity.contentView == activity.imageViews[1])
            activity.contentView = null;
        
        return detector.onTouchEvent(event);
    }

    CompassTouchListener(TrackCompassActivity activity) {
        this.activity = activity;
        // The same 164 is used for both axes, so the dial centre is taken as (164, 164) in view
        // coordinates.
        radius = 164F;
        angle = 0.0d;
        angleOffset = 0.0d;
        angleBase = 0.0d;
        detector = new GestureDetector(this);
    }
}
