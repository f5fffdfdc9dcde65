/*
 * Handles gestures on the full-screen picture. A single tap sets view mode 1, and a confirmed
 * single tap hides the toolbar, shows the controls and schedules their auto-hide. A double tap
 * toggles zoom, and scrolling pans only while zoomed in.
 */
package com.garverix;

import android.content.res.Configuration;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

final class PictureImageGestureListener extends GestureDetector.SimpleOnGestureListener {

    private PictureViewActivity    activity;

    @Override
    public final boolean onSingleTapUp(MotionEvent e) {
        // GestureDetector also calls this for the first tap of a double tap, so the mode is set to
        // 1 before onDoubleTap runs.
        activity.setViewMode(1);
        return true;
    }
    
    @Override
    public final boolean onSingleTapConfirmed(MotionEvent e) {
        if (activity.toolbar.isShowing())
            activity.toolbar.hide(true);
        activity.showControls();
        activity.scheduleAutoHide();
        return true;
    }

    @Override
    public final boolean onDown(MotionEvent e) {
        return super.onDown(e);
    }

    @Override
    public final boolean onDoubleTap(MotionEvent e) {
        // Above 2x a double tap resets the zoom, and otherwise it zooms at the tap: at 2.5 it
        // resets, at 1.5 it zooms in.
        if (activity.imageView.getScale() > 2.0F) {
            // The remark is refreshed only in portrait and only when photos are loaded.
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                    && activity.photos != null) {
                activity.updateRemark(activity.photos.getMark(activity.currentIndex));
            }
            activity.zoomButtons.setVisible(false);
            activity.imageView.resetZoom();
            activity.zoomButtons.setVisible(true);
        } else {
            // The remark and footer are hidden before zooming in, and they are shown again only on
            // the reset path or from ZoomControlListener.
            activity.remarkArea.setVisibility(View.GONE);
            activity.footerArea.setVisibility(View.GONE);
            activity.zoomButtons.setVisible(false);
            activity.imageView.zoomAt(e.getX(), e.getY());
            activity.zoomButtons.setVisible(true);
        }
        return true;
    }

    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        ImageViewTouch imageView = activity.imageView;
        // The view pans only above 1x. distanceX and distanceY are the previous position minus the
        // current one, so they are negated to move the image with the finger.
        if (imageView.getScale() > 1.0f) {
            imageView.scrollByDelta(-distanceX, -distanceY);
        }
        return true;
    }

    PictureImageGestureListener(PictureViewActivity activity) {
        this.activity = activity;
    }
}
