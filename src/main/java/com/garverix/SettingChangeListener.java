/*
 * Any preference change makes the background service restart GPS monitoring, and returning true
 * lets the new value be stored.
 */
package com.garverix;

import android.preference.Preference;

final class SettingChangeListener implements Preference.OnPreferenceChangeListener
{
	private SettingActivity curActivity = null;

	SettingChangeListener(SettingActivity activity)
	{
		curActivity = activity;
	}

	@Override
	public final boolean onPreferenceChange(Preference preference,
			Object newValue)
	{
		GarveRixService.sendAction(App.getInstance(),
				"intent.garverix.restart.gps.monitor");
		return true;
	}
}
