package com.calnelio;

/**
 * Told by GridViewSpecial about scrolling, taps, D-pad clicks and finished layouts.
 */
public interface GridViewListener {
    /** The scroll position as a fraction from 0 (top) to 1 (bottom). */
    void onScroll(float fraction);

    void onImageClicked(int index);

    /**
     * Called only while the grid is running, after cell size, columns and rows are recomputed.
     */
    void onLayoutComplete(boolean changed);

    /**
     * A confirmed single tap; a D-pad centre or Enter with a selection goes to onImageClicked.
     */
    void onImageTapped(int index);
}
