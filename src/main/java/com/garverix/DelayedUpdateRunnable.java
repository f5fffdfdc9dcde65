/*
 * Hides the picture viewer's controls when run, by calling hideControls.
 */
package com.garverix;

final class DelayedUpdateRunnable implements Runnable {

    private PictureViewActivity activity;

    public final void run() {
        activity.hideControls();
    }

    DelayedUpdateRunnable(PictureViewActivity activity) {
        this.activity = activity;
    }
}
