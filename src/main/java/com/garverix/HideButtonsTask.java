package com.garverix;

import android.view.animation.AlphaAnimation;

/**
 * Fades the mark info screen's previous / next switchers over 500 ms, then has MarkInfoHideTask
 * hide them.
 */
final class HideButtonsTask implements Runnable {
    private final MarkInfoActivity activity;

    HideButtonsTask(MarkInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.handler.removeCallbacks(activity.hideTask);
        AlphaAnimation fade = new AlphaAnimation(1.0f, 0.0f);
        fade.setDuration(500L);
        if (activity.leftSwitcher.isShown()) {
            activity.leftSwitcher.startAnimation(fade);
        }
        if (activity.rightSwitcher.isShown()) {
            activity.rightSwitcher.startAnimation(fade);
        }
        activity.handler.postDelayed(activity.hideTask, 500L);
    }
}
