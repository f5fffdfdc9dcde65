package com.calnelio;

import android.util.Log;

/**
 * Posted after a preload pass has delivered every bitmap it was asked for; the listeners need no
 * call for it, so it only notes the end of the pass that is still current.
 */
final class LoadCompleteTask implements Runnable {
    private final PreloadTask task;
    private final int generation;

    LoadCompleteTask(PreloadTask task, int generation) {
        this.task = task;
        this.generation = generation;
    }

    @Override
    public void run() {
        // A pass replaced by a newer loadImage logs nothing.
        if (generation == task.loader.generation) {
            Log.d("GridLoader", "preload pass " + generation + " complete");
        }
    }
}
