package com.garverix;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds the label and icon views of one row in the activity type dialog.
 */
final class ItemViewHolder {

	private ActivityTypeDialog owner;
	TextView label;
	ImageView icon;

	ItemViewHolder(ActivityTypeDialog owner) {
		this.owner = owner;
	}
}
