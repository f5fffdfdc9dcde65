/*
 * On a tap in the way mark list, marks the tapped row as selected in the adapter. It then opens
 * the mark info screen with a navigation listener bound to this handler.
 */
package com.garverix;

import android.view.View;
import android.widget.AdapterView;

final class WayMarkItemClickListener implements
		AdapterView.OnItemClickListener {
	final WayMarkListActivity activity;

	WayMarkItemClickListener(WayMarkListActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onItemClick(AdapterView parent, View view,
			int position, long id) {
		this.activity.adapter
				.setSelection(position);

		MarkInfoActivity.start(this.activity, new MarkInfoNavListener(this));
	}
}
