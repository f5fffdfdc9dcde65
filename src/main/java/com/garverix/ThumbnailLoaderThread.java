/*
 * Loads thumbnails one after another for ImageLoader, coordinating only through the loader's
 * fields. Each pass loads currentPath and substitutes a missing-picture bitmap when loading fails.
 * It then takes the next pending path and sends the bitmap with arg1 0. When no path is pending,
 * it sends the bitmap with arg1 1, clears the thread and ends.
 */
package com.garverix;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

final class ThumbnailLoaderThread extends Thread {

    private ImageLoader loader;

    ThumbnailLoaderThread(ImageLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        while (true) {
            // When loadingThumb is set, the pass waits two seconds before loading.
            if (loader.loadingThumb)
                try {
                    sleep(2000L);
                } catch (InterruptedException e) {
                }
            Bitmap bitmap = loader.loadThumbnail(loader.currentPath);
            if (bitmap == null) {
                // The fallback bitmap is decoded once and cached on the loader.
                if (loader.thumbBitmap == null)
                    loader.thumbBitmap = BitmapFactory.decodeResource(loader.context.getResources(),
                            R.drawable.ic_missing_thumbnail_picture);
                bitmap = loader.thumbBitmap;
            }
            
            // No pending request left: report the last bitmap and stop
            if (loader.pendingPath == null) {
                if (loader.owner.handler != null)
                    loader.owner.handler.sendMessage(loader.owner.handler.obtainMessage(2, 1,
                            0, bitmap));
                loader.clearThread();
                return;
            }
            loader.currentPath = loader.pendingPath;
            loader.loadingThumb = loader.pendingThumb;
            loader.clearPending();

            // Without a handler there is nowhere to send results, so the loop exits and the thread
            // is cleared.
            if (loader.owner.handler == null)
                break;
            loader.owner.handler.sendMessage(loader.owner.handler.obtainMessage(2, 0, 0,
                    bitmap));
        }

        loader.clearThread();
    }
}
