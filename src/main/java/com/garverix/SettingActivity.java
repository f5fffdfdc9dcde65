/*
 * Builds the settings screen from the setting_preferences XML and hooks change listeners onto nine
 * of its entries. The three keys for minimum time interval, distance interval and accuracy share
 * one SettingChangeListener. The three map dialog entries, the auto-address entry, the anonymous
 * check box and keep-screen-on share one DisplayChangeListener. Both listeners are created at
 * field initialisation with this activity, so they exist before onCreate runs.
 */
package com.garverix;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class SettingActivity extends PreferenceActivity {
    private String tag = "SettingActivity";
    private Preference.OnPreferenceChangeListener intervalListener = new SettingChangeListener(this);
    private Preference.OnPreferenceChangeListener displayListener = new DisplayChangeListener(this);

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The preferences must be inflated before any findPreference call, because the lookups
        // below search the inflated hierarchy.
        addPreferencesFromResource(R.xml.setting_preferences);

        // The keys here must match the XML exactly as written, because each lookup result is used
        // without a null check.
        findPreference("pref_min_timeinterval_key")
                .setOnPreferenceChangeListener(intervalListener);
        findPreference("pref_min_distanceinterval_key")
                .setOnPreferenceChangeListener(intervalListener);
        findPreference("pref_min_accuracy_key")
                .setOnPreferenceChangeListener(intervalListener);

        Preference pAutoAddress = findPreference("pref_mark_atuo_getaddress_key");
        Preference pMapLeft = findPreference("pref_map_left_dialog_key");
        Preference pMapCenter = findPreference("pref_map_center_dialog_key");
        Preference pMapRight = findPreference("pref_map_right_dialog_key");
        Preference pMapAno = findPreference("pref_map_check_box_anonymous");
        Preference pKeepscrren = findPreference("pref_keep_screen_on_key");

         // Every display-related change from these six entries goes to the single displayListener
         // instance.
         pMapLeft.setOnPreferenceChangeListener(displayListener);
         pMapCenter.setOnPreferenceChangeListener(displayListener);
         pMapRight.setOnPreferenceChangeListener(displayListener);
         pAutoAddress.setOnPreferenceChangeListener(displayListener);
         pMapAno.setOnPreferenceChangeListener(displayListener);
         pKeepscrren.setOnPreferenceChangeListener(displayListener);
    }
}
