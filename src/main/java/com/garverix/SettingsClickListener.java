/*
 * Click handler on the more screen that opens the settings activity through an explicit intent
 * that carries no extras.
 */
package com.garverix;

import android.content.Intent;
import android.view.View;

final class SettingsClickListener implements View.OnClickListener {

	private MoreActivity activity;
	
	SettingsClickListener(MoreActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
        Intent intent = new Intent(activity, SettingActivity.class);
        activity.startActivity(intent);
	}
}
