package com.ads;

import android.content.Context;

/**
 * Stand-in for the ad SDK's controller, which cannot be had: no network and no offers. The points
 * earned are 0 (nothing paid) unless a test sets them.
 */
public class AdController {
	private int points = 0;

	public AdController(Context context) {
	}

	public int getPoints() {
		return points;
	}

	public void setPoints(int points) {
		this.points = points;
	}
}
