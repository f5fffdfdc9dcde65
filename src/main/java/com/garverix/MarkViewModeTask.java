package com.garverix;

import android.content.Intent;

/**
 * Switches the marks page to a view mode once the current call has returned, so that an
 * embedded activity that starts or finishes another is not re-entered.
 */
final class MarkViewModeTask implements Runnable {
    private final MarkActivity activity;
    private final ViewMode mode;
    private final Intent intent;

    MarkViewModeTask(MarkActivity activity, ViewMode mode, Intent intent) {
        this.activity = activity;
        this.mode = mode;
        this.intent = intent;
    }

    @Override
    public void run() {
        // Mode and intent are fixed at construction, so later changes to either never reach this
        // switch.
        activity.showView(mode, intent);
    }
}
