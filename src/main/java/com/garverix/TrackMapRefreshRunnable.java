package com.garverix;

/**
 * Refreshes the zoom control when posted.
 */
final class TrackMapRefreshRunnable implements Runnable {

	private TrackMapActivity activity;

	TrackMapRefreshRunnable( TrackMapActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.zoomControl.showZoomIfMarkPanelHidden();
	}

}
