/*
 * Tells the shared image loader how to fill the picture viewer. It caps bitmaps at 2048, asks for
 * the STEP_DIRECTIONS neighbour offsets, and wants full size only at offset 0. Results for a
 * position that is no longer current are released. Thumbnails are cached in bitmapSource under cur
 * plus offset. Only the offset-0 result reaches the image view and zoom controls.
 */
package com.garverix;

import android.view.View;

import com.calnelio.BitmapHolder;

final class ImageLoadCallback implements com.calnelio.ImageLoadListener {

	private PictureViewActivity activity;

	public final int getMaxSize() {
		return 2048;
	}

	/**
	 * Skips a load when a bitmap is already cached: with cur 4 and offset -1, position 3 is
	 * checked.
	 */
	public final boolean shouldLoad(int cur, int offset) {
		return !activity.bitmapSource.hasBitmap(offset + cur);
	}

	public final boolean needsFullSize(int offset) {
		return offset == 0;
	}

	public final int[] getOffsets() {
		return PictureViewActivity.STEP_DIRECTIONS;
	}

	public final void onImageLoaded(int cur, int offset, BitmapHolder holder, boolean isThumbnail) {
		PictureViewActivity.logDebug("imageLoaded->pos:" + cur + ", offset:" + offset
				+ ", isThumb:" + isThumbnail + ", mCurrentPosition:" + activity.currentIndex);

		// The user has moved to another photo, so this result is dropped and its bitmap released.
		if (cur != activity.currentIndex) {
			holder.release();
			return;
		}
		if (isThumbnail) {
			activity.bitmapSource.putBitmap(offset + cur, holder.getBitmap());
		}
		if (offset == 0) {
			// A null bitmap for the current photo shows missingView, and the holder is still
			// handed to the image view.
			if (holder.getBitmap() == null) {
				activity.missingView.setVisibility(View.VISIBLE);
			} else {
				if (activity.missingView.isShown()) {
					activity.missingView.setVisibility(View.GONE);
				}

				PictureViewActivity.logDebug("isThumb:" + isThumbnail + ", width:"
						+ holder.getBitmap().getWidth() + ", height:" + holder.getBitmap().getHeight());
			}
			activity.imageView.setImageBitmapResetBase(holder, isThumbnail);
			activity.updateZoomControls();
		}
	}

	ImageLoadCallback(PictureViewActivity activity) {
		this.activity = activity;
	}
}
