/*
 * Holds the icon and text views of one track list row together with the owning activity; the
 * fields are package-visible, so code in this package sets and reads them directly.
 */
package com.garverix;

import android.widget.ImageView;
import android.widget.TextView;

final class TrackListViewHolder {

	private TrackListActivity activity;
	ImageView typeIcon;
	TextView titleText;
	TextView subtitleText;
	TextView remarkText;
	TextView addressText;
	TextView timeText;
	TextView distanceText;
	TextView distanceUnitText;

	TrackListViewHolder( TrackListActivity activity) {
		this.activity = activity;
	}

}
