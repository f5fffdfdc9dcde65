/*
 * Leaves the splash screen. It starts the main activity, then finishes the splash activity so that
 * Back does not return to it.
 */
package com.garverix;

import android.content.Intent;

final class SplashRunnable implements Runnable {

	private SplashActivity activity;
	
	SplashRunnable(SplashActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.startActivity(new Intent(activity, MainActivity.class));
		activity.finish();
	}
}
