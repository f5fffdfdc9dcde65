package com.calnelio;

import android.content.ContentResolver;

import com.garverix.data.PictureDataSource;

/**
 * Loads the pictures around one position of a list on its own thread (PreloadTask): thumbnails
 * first, then full images, in the order the listener gives. Each new request cancels the one
 * before; results reach the listener through the request's DelayedExecutor.
 */
public final class GridLoader {
    /**
     * Starts true so no pass runs before the first loadImage; volatile because it is set and read
     * on different threads.
     */
    volatile boolean cancelRequested = true;
    boolean done = false;
    boolean idle = false;
    int currentPosition = -1;
    PictureDataSource imageList;
    ImageLoadListener preloadPolicy;
    int generation = 0;
    DelayedExecutor handler;

    private Thread thread;

    public GridLoader(ContentResolver resolver) {
        thread = new Thread(new PreloadTask(this));
        thread.setName("GridLoader");
        thread.start();
    }

    /** Cancels the running pass and waits until the worker has stopped. */
    private synchronized void cancelAndWait() {
        cancelRequested = true;
        // wait() gives up this lock while waiting, so the worker can take it to report that it is
        // idle. An interrupt only leads to another check.
        while (!idle) {
            try {
                wait();
            } catch (InterruptedException ex) {
                // checks again
            }
        }
    }

    /** Starts loading around the given position; results of earlier requests are dropped. */
    public synchronized void loadImage(int position, ImageLoadListener listener, PictureDataSource list,
            DelayedExecutor executor) {
        // The old pass must have stopped before the fields it reads are replaced.
        cancelAndWait();
        currentPosition = position;
        preloadPolicy = listener;
        imageList = list;
        handler = executor;
        // Bumped before the pass is allowed to start, so tasks still queued from the old pass are
        // dropped by DecodeTask.
        generation++;
        cancelRequested = false;
        // Wakes the worker waiting on this lock.
        notify();
    }

    /** Stops the running pass without waiting for it. */
    public synchronized void cancelAll() {
        // Does not bump generation, so tasks the pass has already posted are still delivered.
        cancelRequested = true;
    }

    /** Stops the worker thread for good. */
    public void release() {
        synchronized (this) {
            cancelAndWait();
            // Set only once no pass is running; notify wakes the worker so that it sees the flag.
            done = true;
            notify();
        }
        // The join happens after the lock is given up, so the worker can still take it while
        // ending.
        try {
            thread.join();
        } catch (InterruptedException ex) {
            // the thread ends on its own
        }
        thread = null;
    }

    /** Called by the worker, holding this lock, when a pass has ended. */
    void finishPreload() {
        // -1 means no pass is running.
        currentPosition = -1;
    }
}
