package com.calnelio;

import android.os.Handler;
import android.os.Message;

/**
 * Runs the tasks of a GridLoader, and of the slideshow, on the thread that created it, after a
 * delay; all of them go as message 1, so removeMessages(1) drops every pending one.
 */
public final class DelayedExecutor extends Handler {
    /**
     * Every task shares this code, so removing messages of this code cancels all pending tasks
     * together.
     */
    private static final int RUN_TASK = 1;

    /** Made for the loader whose results it delivers. */
    public DelayedExecutor(GridLoader loader) {
        super();
    }

    public void postTask(Runnable task, long delayMs) {
        sendMessageDelayed(obtainMessage(RUN_TASK, task), delayMs);
    }

    @Override
    public void handleMessage(Message msg) {
        // Messages with any other code are ignored.
        if (msg.what == RUN_TASK) {
            ((Runnable) msg.obj).run();
        }
    }
}
