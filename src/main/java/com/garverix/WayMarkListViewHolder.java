/*
 * Holds the text and icon views of one way mark list row, plus a reference to the owning activity.
 */
package com.garverix;

import android.widget.ImageView;
import android.widget.TextView;

final class WayMarkListViewHolder {

    private WayMarkListActivity activity;
    TextView timeText;
    TextView addressText;
    TextView nameText;
    TextView distanceText;
    TextView distanceUnitText;
    ImageView typeIcon;

    WayMarkListViewHolder(WayMarkListActivity activity) {
        this.activity = activity;
    }
}
