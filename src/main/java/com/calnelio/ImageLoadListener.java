package com.calnelio;

/**
 * Steers one preload pass of GridLoader: which offsets around the position to load and in which
 * order, which of them to decode, how large, and where the results go.
 */
public interface ImageLoadListener {
    /** The longest side the full image is decoded for. */
    int getMaxSize();

    /** Whether the thumbnail at base + offset is wanted. */
    boolean shouldLoad(int base, int offset);

    /** Whether the full image at the given offset is wanted. */
    boolean needsFullSize(int offset);

    /** The offsets to load, highest priority first. */
    int[] getOffsets();

    /** Runs on the handler's thread; the listener then owns the holder. */
    void onImageLoaded(int base, int offset, BitmapHolder holder, boolean isThumbnail);
}
