package com.calnelio;

/**
 * Links the thumbnail loader to the grid view that its bitmaps are delivered to.
 */
final class GridPresenter {
    /**
     * Handed to ThumbnailLoader.getBitmap with each request, so results can find their way back to
     * this view.
     */
    final GridViewSpecial gridView;

    GridPresenter(GridViewSpecial gridView) {
        this.gridView = gridView;
    }
}
