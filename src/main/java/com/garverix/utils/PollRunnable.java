package com.garverix.utils;

/**
 * Re-reads the last known GPS fix and queues the next poll; a fix that has not changed counts as
 * stale in GpsControl.
 */
final class PollRunnable implements Runnable {
	private final GpsControl control;

	PollRunnable(GpsControl control) {
		this.control = control;
	}

	@Override
	public void run() {
		GpsControl.locationChanged(control, control.getLastLocation());
		// Each run queues the next, so one run keeps the polling going.
		GpsControl.schedulePoll(control);
	}
}
