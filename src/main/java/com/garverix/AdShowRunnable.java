package com.garverix;

/**
 * Shows the main screen's ad banner; posted once ads are switched on after repeated registration
 * failures.
 */
final class AdShowRunnable implements Runnable {

	private final MainActivity activity;

	AdShowRunnable(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.showAd();
	}
}
