package com.calnelio;

/**
 * Hands one decoded bitmap to the loader's listener, unless the loader has moved on to a newer
 * request, in which case the bitmap is released.
 */
final class DecodeTask implements Runnable {
    private final PreloadTask task;
    private final int generation;
    private final int base;
    private final int offset;
    private final BitmapHolder holder;
    private final boolean isThumb;

    DecodeTask(PreloadTask task, int generation, int base, int offset, BitmapHolder holder, boolean isThumb) {
        this.task = task;
        this.generation = generation;
        this.base = base;
        this.offset = offset;
        this.holder = holder;
        this.isThumb = isThumb;
    }

    @Override
    public void run() {
        // The generation is taken when the task is posted; loadImage bumps it, so a result of an
        // older request is released instead of delivered.
        if (generation == task.loader.generation) {
            // From here on the listener owns the holder and must release it.
            task.loader.preloadPolicy.onImageLoaded(base, offset, holder, isThumb);
        } else {
            holder.release();
        }
    }
}
