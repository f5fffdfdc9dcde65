package com.calnelio;

import android.graphics.Bitmap;

/**
 * Hands a decoded bitmap to the grid view on the handler thread, tagged with the generation it was
 * loaded for.
 */
final class BitmapDeliveryTask implements Runnable {
    private GridPresenter presenter;
    private final ImageItem item;
    private final Bitmap bitmap;
    private final int generation;

    BitmapDeliveryTask(final GridPresenter adapter, final ImageItem container, final Bitmap bmp, final int gen) {
        presenter = adapter;
        item = container;
        bitmap = bmp;
        generation = gen;
    }

    @Override
    public final void run() {
        // The generation is passed along so the view can match the bitmap to its current load.
        presenter.gridView.deliverBitmap(bitmap, generation);
    }
}
