package com.calnelio;

import android.content.ContentResolver;
import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * Decodes the grid's thumbnails one at a time on its own thread, in the order they were asked
 * for, turned as each picture is to be shown, and posts each to the grid view's thread.
 */
public final class ThumbnailLoader implements Runnable {
    private final ArrayList<ImageItem> items = new ArrayList<ImageItem>();
    private final ArrayList<Integer> serials = new ArrayList<Integer>();
    private GridPresenter target;
    private Thread thread;
    private boolean done = false;

    public ThumbnailLoader(ContentResolver resolver) {
    }

    /** Queues the item's thumbnail; serial tells the grid which request it answers. */
    synchronized void getBitmap(GridPresenter presenter, ImageItem item, int serial) {
        if (done) {
            return;
        }
        target = presenter;
        items.add(item);
        serials.add(serial);
        if (thread == null) {
            thread = new Thread(this);
            thread.setName("ThumbnailLoader");
            thread.start();
        }
        notify();
    }

    /** Drops every request that has not started yet. */
    synchronized void clearQueue() {
        items.clear();
        serials.clear();
    }

    /** Ends the worker thread once its current decode is done. */
    public void stop() {
        Thread worker;
        synchronized (this) {
            done = true;
            clearQueue();
            notify();
            worker = thread;
            thread = null;
        }
        if (worker != null) {
            try {
                worker.join();
            } catch (InterruptedException ex) {
                // the thread ends on its own
            }
        }
    }

    @Override
    public void run() {
        while (true) {
            ImageItem item;
            int serial;
            GridPresenter presenter;
            synchronized (this) {
                while (!done && items.isEmpty()) {
                    try {
                        wait();
                    } catch (InterruptedException ex) {
                        // checks again
                    }
                }
                if (done) {
                    return;
                }
                item = items.remove(0);
                serial = serials.remove(0);
                presenter = target;
            }
            Bitmap bitmap = BitmapUtils.rotate(item.thumbBitmap(), item.getRotation());
            presenter.gridView.post(new BitmapDeliveryTask(presenter, item, bitmap, serial));
        }
    }
}
