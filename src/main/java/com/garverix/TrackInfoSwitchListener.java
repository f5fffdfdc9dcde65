/*
 * Switches TrackInfoActivity between its BaseInfo and Statistics tabs when a switcher button is
 * clicked. Clicking the tab already shown, or any other view, does nothing.
 */
package com.garverix;

import android.view.View;

import com.views.ViewClickListener;

final class TrackInfoSwitchListener implements ViewClickListener {

    private TrackInfoActivity activity;

    TrackInfoSwitchListener(TrackInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (view.getId()) {
            default:
                return;
            case R.id.bt_switcher_baseinfo:
                if (this.activity.getCurrentTab() != TrackInfoTab.BaseInfo) {
                    this.activity.showTab(TrackInfoTab.BaseInfo);
                    return;
                }
                break;
            case R.id.bt_switcher_statistics:
                if (this.activity.getCurrentTab() != TrackInfoTab.Statistics) {
                    // The Statistics tab opens when no TrackEditActivity exists or when that
                    // activity reports statistics available. Otherwise the switcher is checked
                    // back to the base info button.
                    if ((TrackEditActivity.getInstance() == null)
                            || (TrackEditActivity.getInstance().isStatisticsAvailable())) {
                        this.activity.showTab(TrackInfoTab.Statistics);
                        return;
                    }
                    this.activity.tabSwitcher.check(R.id.bt_switcher_baseinfo);
                    return;
                }
                break;
        }
    }
}
