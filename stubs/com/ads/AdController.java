package com.ads;

import android.content.Context;

/**
 * Stand-in for the ad SDK's controller, which cannot be had: no network and no offers. The points
 * earned are 0 (nothing paid).
 */
public class AdController {
	public AdController(Context context) {
	}

	public int getPoints() {
		return 0;
	}
}
