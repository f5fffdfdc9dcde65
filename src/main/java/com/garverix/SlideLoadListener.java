/*
 * Image load listener for the slideshow. It asks for one bitmap at most 480 in size, no neighbour
 * offsets, no full-size image, and always loads. When the image arrives, a PictureFlipRunnable is
 * posted on slideHandler to run no earlier than finishTime, so a fast load still waits for the
 * slide's time to end.
 */
package com.garverix;

import com.calnelio.BitmapHolder;

final class SlideLoadListener implements com.calnelio.ImageLoadListener {
	final PictureViewActivity activity;
	private final long finishTime;
	private final int picPosition;
	private final boolean manualTriggered;

	public final int getMaxSize() {
		return 480;
	}

	public final boolean shouldLoad(int cur, int offset) {
		return true;
	}

	public final boolean needsFullSize(int offset) {
		return false;
	}

	public final int[] getOffsets() {
		return PictureViewActivity.NO_STEP;
	}

	public final void onImageLoaded(int index, int offset, BitmapHolder holder, boolean isThumbnail) {
		// Remaining wait, never negative: with finishTime 3000 ms from now the delay is 3000, and
		// a finishTime already passed gives 0.
		long timeDelay = Math.max(0L, finishTime - System.currentTimeMillis());
		com.calnelio.DelayedExecutor photoHandler = activity.slideHandler;
		// Uses the position and manual-start flag fixed at construction, not index or offset.
		PictureFlipRunnable runnable = new PictureFlipRunnable(this, holder,
				picPosition, manualTriggered);
		photoHandler.postTask(runnable, timeDelay);
	}

	SlideLoadListener(PictureViewActivity activity, long finishTime, int picPosition,
			boolean manualTriggered) {
		this.activity = activity;
		this.finishTime = finishTime;
		this.picPosition = picPosition;
		this.manualTriggered = manualTriggered;
	}
}
