/*
 * Click handler on the more screen that opens the log activity through an explicit intent that
 * carries no extras.
 */
package com.garverix;

import android.content.Intent;
import android.view.View;

import com.garverix.utils.LogActivity;

final class LogClickListener implements View.OnClickListener {

	private MoreActivity activity;
	
	LogClickListener(MoreActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
        Intent intent = new Intent(activity, LogActivity.class);
        activity.startActivity(intent);
	}
}
