/*
 * Runnable that, when run, passes its stored bitmap and generation number to the presenter's grid
 * view through deliverBitmap.
 */
package com.calnelio;

import android.graphics.Bitmap;

final class BitmapDeliveryTask implements Runnable {
    private GridPresenter presenter;
    private final ImageItem item;
    private final Bitmap bitmap;
    /**
     * Generation value captured at creation and passed unchanged to deliverBitmap alongside the
     * bitmap.
     */
    private final int generation;

    BitmapDeliveryTask(final GridPresenter presenter, final ImageItem item, final Bitmap bitmap, final int generation) {
        this.presenter = presenter;
        this.item = item;
        this.bitmap = bitmap;
        this.generation = generation;
    }

    @Override
    public final void run() {
        presenter.gridView.deliverBitmap(bitmap, generation);
    }
}
