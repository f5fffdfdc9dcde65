package com.garverix;

import android.preference.Preference;

/**
 * Applies the display settings at once: the map's info panels and their visibility and the
 * screen wake lock. The automatic address is read each time a mark is added, so it needs nothing
 * here. Always accepts the new value.
 */
final class DisplayChangeListener implements Preference.OnPreferenceChangeListener {

	private SettingActivity activity;

	DisplayChangeListener(SettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		TrackMapActivity map = TrackMapActivity.getInstance();
		TrackControl recorder = App.getInstance().getTrackRecorder();
		if (key.equals("pref_keep_screen_on_key")) {
			recorder.refreshWakeLock((Boolean) newValue);
		} else if (map != null) {
			if (key.equals("pref_map_left_dialog_key")) {
				map.updateInfoPanel(0, (String) newValue, recorder.getBrowseTrack());
			} else if (key.equals("pref_map_center_dialog_key")) {
				map.updateInfoPanel(1, (String) newValue, recorder.getBrowseTrack());
			} else if (key.equals("pref_map_right_dialog_key")) {
				map.updateInfoPanel(2, (String) newValue, recorder.getBrowseTrack());
			} else if (key.equals("pref_map_check_box_anonymous")) {
				map.setInfoPanelVisible(!(Boolean) newValue);
			}
		}
		return true;
	}
}
