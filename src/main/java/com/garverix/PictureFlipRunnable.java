/*
 * Runs one step of the picture slide show for a loaded image. It rotates through slideShowViews,
 * puts the bitmap on the next view, animates that view in and the old one out, and records the
 * image index. It then asks the activity to load the following photo after the slide interval. The
 * show stops by setting view mode 1 when a pass reaches anchorIndex with repeat off.
 */
package com.garverix;

import android.view.View;
import android.view.animation.Animation;

import com.calnelio.BitmapHolder;
import com.calnelio.ImageViewTouchBase;

final class PictureFlipRunnable implements Runnable {

    private final BitmapHolder image;
    private final int index;
    private final boolean animate;
    private SlideLoadListener owner;

    PictureFlipRunnable(SlideLoadListener owner, BitmapHolder image, int index, boolean animate) {
        this.owner = owner;
        this.image = image;
        this.index = index;
        this.animate = animate;
    }

    public final void run() {
        // The step does nothing once view mode is 1, the mode set below when the show ends.
        if (owner.activity.viewMode != 1) {
            int delayMs;
            if (this.image.getBitmap() != null) {
                ImageViewTouchBase outgoingView = this.owner.activity.slideShowViews[this.owner.activity.offset];
                PictureViewActivity pictureViewActivity = this.owner.activity;
                // offset wraps to 0 after the last view, so with three views it goes 0, 1, 2, 0.
                int nextImageViewIndex = pictureViewActivity.offset + 1;
                pictureViewActivity.offset = nextImageViewIndex;
                if (nextImageViewIndex == owner.activity.slideShowViews.length) {
                    owner.activity.offset = 0;
                }

                ImageViewTouchBase incomingView = owner.activity.slideShowViews[owner.activity.offset];
                incomingView.setVisibility(View.VISIBLE);
                incomingView.setImageBitmapResetBase(this.image, true);
                incomingView.bringToFront();

                int animationIndex;
                Animation animationIn;
                Animation animationOut;
                // A transitionType of -1 picks a random index into inAnimations on each step, and
                // the same index selects the matching out animation.
                if (owner.activity.transitionType == -1) {
                    // Random animation
                    animationIndex = owner.activity.random
                            .nextInt(owner.activity.inAnimations.length);
                } else {
                    animationIndex = owner.activity.transitionType;
                }
                animationIn = owner.activity.inAnimations[animationIndex];
                animationOut = owner.activity.outAnimations[animationIndex];

                incomingView.startAnimation(animationIn);
                incomingView.setVisibility(View.VISIBLE);
                outgoingView.setVisibility(View.INVISIBLE);

                outgoingView.startAnimation(animationOut);
                delayMs = owner.activity.slideIntervalMs;
            } else {
                // With no bitmap the views are left alone and the next photo is requested after 1
                // ms.
                delayMs = 1;
            }

            this.owner.activity.currentIndex = this.index;
            // Reaching anchorIndex on a step whose animate flag is false ends one pass. Without
            // repeat the show stops here; with shuffle the order is reshuffled before the show
            // continues.
            if ((this.owner.activity.currentIndex == this.owner.activity.anchorIndex) && (!this.animate)) {
                if (!this.owner.activity.repeatEnabled) {
                    this.owner.activity.setViewMode(1);
                    return;
                }
                if (this.owner.activity.shuffleEnabled) {
                    this.owner.activity.reshuffle();
                }
            }

            // The next index wraps by photo count, so index 9 of 10 photos loads index 0.
            this.owner.activity.loadImageAt(
                    (this.owner.activity.currentIndex + 1)
                            % this.owner.activity.photos.getCount(), delayMs, false);
        }
    }
}
