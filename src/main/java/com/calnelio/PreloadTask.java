/*
 * Runs the background preload loop for a GridLoader, sharing state with it through the loader's
 * fields and its monitor. Each round waits until a position is set and no cancel or shutdown is
 * pending. It then walks the policy's offsets twice: first decoding thumbnails, then decoding
 * full-size bitmaps for the offsets the policy marks. Every decoded bitmap is wrapped in a
 * BitmapHolder and posted to the loader's handler as a DecodeTask tagged with the current
 * generation. A LoadCompleteTask follows only when both passes finish uncancelled, and
 * finishPreload closes the round under the loader lock.
 */
package com.calnelio;

import android.graphics.Bitmap;
import android.os.Process;

final class PreloadTask implements Runnable {
    final GridLoader loader;

    PreloadTask(final GridLoader loader) {
        this.loader = loader;
    }

    /**
     * loadThumb is true for tasks from the thumbnail pass and false for tasks from the full-size
     * pass.
     */
    private Runnable createTask(final int base, final int offset, final boolean loadThumb, final BitmapHolder bmpHolder, final int gen) {
        return new DecodeTask(this, gen, base, offset, bmpHolder, loadThumb);
    }

    @Override
    public final void run() {
        // loader线程
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        while (true) {
            // 等待新的loader载入
            synchronized (loader) {
                // The loop lets the round start only when a position is set and no cancel is
                // pending; a done flag ends the thread instead. Setting idle and notifying before
                // wait lets a thread blocked on the loader monitor see that this worker has
                // parked.
                while (loader.cancelRequested || loader.done || loader.currentPosition == -1) {
                    if (loader.done) {
                        // 释放锁
                        return;
                    }
                    // 自动释放锁，变成等待状态，等待前请总是设置好标志位
                    loader.idle = true;
                    loader.notify();
                    try {
                        loader.wait();
                    } catch (InterruptedException e) {
                    } // 直到获取锁
                    // 被激活
                    loader.idle = false;
                }
            }

            int count = loader.imageList.getCount();
            int[] sequence = loader.preloadPolicy.getOffsets();
            boolean cancelled = false;

            // load thumbnails in memory from high priority to low priority
            for (int i = 0; i < sequence.length; i++) {
                if (loader.cancelRequested) {
                    cancelled = true;
                    break;
                }

                // The position is read again for each item, so a currentPosition changed in the
                // middle of a pass takes effect from the next item. Example: position 0 with
                // offset -2 gives index -2, which the range check skips.
                int offset = sequence[i];
                int base = loader.currentPosition;
                int index = base + offset;

                if (index < 0 || index >= count || !loader.preloadPolicy.shouldLoad(base, offset)) {
                    continue;
                }

                BitmapHolder holder;
                Runnable task;

                ImageItem imgDesc = loader.imageList.getItem(index);
                if (imgDesc == null) {
                    continue;
                }

                if (loader.cancelRequested) {
                    cancelled = true;
                    break;
                }

                Bitmap bmp = imgDesc.thumbBitmap();
                // A cancel that arrives during decoding recycles the fresh bitmap, since no task
                // will be posted for it.
                if (loader.cancelRequested && bmp != null) {
                    bmp.recycle();
                    cancelled = true;
                    break;
                }

                // 准备回收图形的holder
                holder = new BitmapHolder(bmp, imgDesc.getRotation());
                task = createTask(loader.currentPosition, offset, true, holder, loader.generation);
                loader.handler.postTask(task, 0);
            }

            // A cancel during the thumbnail pass skips both the full-size pass and the completion
            // notice.
            if (!cancelled) {
                boolean completed = true;

                // load full size bitmaps in memory from high priority to low priority
                for (int i = 0; i < sequence.length; i++) {
                    if (loader.cancelRequested) {
                        completed = false;
                        break;
                    }

                    int offset = sequence[i];
                    int index = loader.currentPosition + offset;

                    if (index < 0 || index >= count || !loader.preloadPolicy.needsFullSize(offset)) {
                        continue;
                    }

                    BitmapHolder holder;
                    Runnable task;

                    ImageItem imgDesc = loader.imageList.getItem(index);
                    // Placeholder items get no full-size decode.
                    if (imgDesc == null || imgDesc instanceof PlaceholderItem) {
                        continue;
                    }

                    if (loader.cancelRequested) {
                        completed = false;
                        break;
                    }

                    Bitmap bmp = imgDesc.fullSizeBitmap(loader.preloadPolicy.getMaxSize(), 3145728, false, true);
                    if (loader.cancelRequested && bmp != null) {
                        bmp.recycle();
                        completed = false;
                        break;
                    }

                    holder = new BitmapHolder(bmp, imgDesc.getRotation());
                    task = createTask(loader.currentPosition, offset, false, holder, loader.generation);
                    loader.handler.postTask(task, 0);
                }

                if (completed) {
                    loader.handler.postTask(new LoadCompleteTask(this, loader.generation), 0);
                }
            }

            synchronized (loader) {
                loader.finishPreload();
            }
        }
    }
}
