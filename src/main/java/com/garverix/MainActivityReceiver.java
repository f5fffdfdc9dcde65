/*
 * Lets the main activity react to four broadcast actions: GPS status changes, connectivity
 * changes, the registration response and an upgrade offer. It works directly on the activity's
 * fields (app, preferences, handler, adRunnable and the upgrade fields). Registration results are
 * written to preferences and committed first, and only then is the ad shown or hidden.
 */
package com.garverix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.garverix.view.ConfirmDialog;

final class MainActivityReceiver extends BroadcastReceiver {

    final MainActivity activity;

    MainActivityReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context paramContext, Intent paramIntent) {
        String str = paramIntent.getAction();
        MainActivity.logMessage("mainReceiver:" + str);
        if (str.equals("garverix.intent.action.GPS_STATUS_CHANGED")) {
            this.activity.updateGpsStatus();
        } else if (str.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            // Ads are shown only when the position helper reports a network, and losing the
            // network hides them.
            if (this.activity.app.getPositionHelper().isNetworkAvailable()) {
                this.activity.showAd();
                this.activity.onNetworkConnected();
            } else {
                MainActivity.hideAd();
            }
        } else if (str
                .equals("intent.extra.garverix.REGISTER_PESPOND")) {
            // A missing RegSuccess extra counts as success, because the default is true.
            boolean regSuccess = paramIntent.getBooleanExtra(
                    "RegSuccess", true);
            SharedPreferences.Editor localEditor = this.activity.preferences
                    .edit();

            MainActivity.logMessage("REGISTER_RESPOND->regSuccess:"
                    + regSuccess);

            // Success clears the failure record, stamps today's date as RegisterDate and stores
            // whether the response asks to show ads.
            if (regSuccess) {
                localEditor.putString("RegFailDate", "");
                localEditor.putInt("RegFailTimes", 0);
                localEditor.putString("RegisterDate",
                        App.formatNow("yyyy-MM-dd"));
                localEditor.putBoolean("DisplayAD",
                        paramIntent.getBooleanExtra("ShowAD", false));
            }else{
                MainActivity.logMessage("RegFailDate:"
                        + this.activity.preferences
                                .getString("RegFailDate", ""));
                // A failure is counted at most once per day, and not at all when the response asks
                // for ads. Example: RegFailTimes 29 with yesterday's RegFailDate gives i = 30, so
                // ads are turned on and adRunnable is scheduled one second later, and RegFailTimes
                // stays at 29.
                if (!paramIntent.getBooleanExtra("ShowAD", false)&&
                        !activity.preferences.getString("RegFailDate", "").equals(App.formatNow("yyyy-MM-dd"))) {
                    int i = 1 + activity.preferences.getInt("RegFailTimes", 0);
                    MainActivity.logMessage("register fail times:" + i);
                    localEditor.putString("RegFailDate",
                            App.formatNow("yyyy-MM-dd"));
                    if (i >= 30) {
                        localEditor.putBoolean("DisplayAD", true);
                        // Removing first leaves only one pending adRunnable if this branch runs
                        // more than once.
                        activity.handler.removeCallbacks(activity.adRunnable);
                        activity.handler.postDelayed(activity.adRunnable, 1000L);
                    }else{
                        localEditor.putInt("RegFailTimes", i);
                    }
                }
            }

            // Edits are committed synchronously before the ad state changes below. A failed
            // registration toggles nothing here apart from the 30-failure case.
            localEditor.commit();
            if (regSuccess)
                if (paramIntent.getBooleanExtra("ShowAD", false))
                    this.activity.showAd();
                else
                    MainActivity.hideAd();
        } else if (str
                .equals("intent.extra.garverix.UPGRADE_CONFIRM")) {
            activity.upgradeVersion = paramIntent.getStringExtra("Version");
            activity.upgradeUri = paramIntent.getStringExtra("Uri");
            String remark = paramIntent.getStringExtra("VersionRemark");
            ConfirmDialog dialog = ConfirmDialog.create(
                    "UPGRAGE_CONFIRM", this.activity);
            if (dialog != null) {
                dialog.setTitle(activity
                        .getResources().getString(R.string.main_upgrade_title)
                        + "V" + activity.upgradeVersion);
                // A null or empty remark falls back to the generic upgrade text.
                if ((remark == null) || (remark.length() == 0)) {
                    dialog.setMessage(activity
                            .getResources().getString(
                                    R.string.main_upgrade_content));
                } else {
                    dialog.setMessage(remark);
                }
                dialog.setPositiveButton( R.string.pub_update, 
                        new UpgradeClickListener(this, dialog));
                dialog.setNegativeButton( R.string.pub_later,
                        new PostponeUpgradeClickListener(this, dialog));
                dialog.show();
            }
        }
    }
}
