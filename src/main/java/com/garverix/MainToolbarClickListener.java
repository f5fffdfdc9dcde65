/*
 * Handles the two title bar buttons of the main activity. On the mark list page the left button
 * closes that list; elsewhere it opens a bubble panel of track actions that reflects the recorder
 * state: pause or resume while recording, start when idle, and exit browse only in browse mode. On
 * the map page the right button inserts a mark directly; elsewhere it opens a bubble panel of mark
 * actions. A new panel replaces the one held in the activity's toolbarPanel field, so only one
 * panel is open at a time.
 */
package com.garverix;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garverix.view.BubblePanel;

final class MainToolbarClickListener implements View.OnClickListener {

    private MainActivity activity;

    MainToolbarClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_titlebar_left: {
                if (activity.getCurrentPage() == PageType.MARKS) {
                    activity.closeMarkList();
                    break;
                }
                // Dismissing the previous panel first stops repeated taps from stacking panels on
                // screen.
                if (activity.toolbarPanel != null) {
                    activity.toolbarPanel.dismiss();
                    activity.toolbarPanel = null;
                }

                activity.toolbarPanel = new BubblePanel(view);
                activity.toolbarPanel.setLayout(R.layout.track_toolbar);
                activity.toolbarPanel.setOnItemClickListener(activity.toolbarListener);

                View exitBrowseView = activity.toolbarPanel.findView(R.id.rl_toolbar_exitbrowse);
                View trackDetailView = activity.toolbarPanel.findView(R.id.rl_toolbar_trackdetail);
                ImageView onIconView = (ImageView) activity.toolbarPanel.findView(R.id.iv_toolbar_on);
                TextView onTextView = (TextView) activity.toolbarPanel.findView(R.id.tv_toolbar_on_text);
                View offView = activity.toolbarPanel.findView(R.id.rl_toolbar_off);
                // While recording, a paused recorder offers resume and a running one offers pause;
                // both show the stop entry and the track detail.
                if (activity.trackRecorder.isRecording()) {
                    if (activity.trackRecorder.isPaused()) {
                        onIconView.setBackgroundResource(R.drawable.bubbling_onoff_on);
                        onTextView.setText(R.string.main_toolbar_resume);
                    } else {
                        onIconView.setBackgroundResource(R.drawable.bubbling_pause);
                        onTextView.setText(R.string.main_toolbar_pause);
                    }
                    offView.setVisibility(View.VISIBLE);
                    trackDetailView.setVisibility(View.VISIBLE);
                } else{
                    onIconView.setBackgroundResource(R.drawable.bubbling_onoff_on);
                    onTextView.setText(R.string.main_toolbar_on);
                    offView.setVisibility(View.GONE);
                    // When the recorder is idle but the location is fixed, the track info is
                    // refreshed from the last known location before the panel appears.
                    if (activity.locationStatus.isFixed()) {
                        MainActivity.refreshTrackInfo(activity, App.getInstance().getLocationManager().getLastLocation());
                    }
                }
                // Outside browse mode, track detail is hidden only when not recording, so a
                // recording in progress keeps it visible.
                if (activity.trackRecorder.getMode() == RecordMode.MODE_BROWSE) {
                    exitBrowseView.setVisibility(View.VISIBLE);
                } else {
                    exitBrowseView.setVisibility(View.GONE);
                    if (!activity.trackRecorder.isRecording()) {
                        trackDetailView.setVisibility(View.GONE);
                    }
                }
                activity.toolbarPanel.show();
                // Sets the prompt flag for this button once the panel is showing.
                activity.promptHelper.initFlag("TrackInfoButton_Click_Prompt");
                break;
            }
            case R.id.bt_titlebar_right: {
                if (activity.getCurrentPage() == PageType.MAP) {
                    if (TrackMapActivity.getInstance() != null) {
                        // A negative result from insertMark means no mark was inserted, so the
                        // adding-mark state is set only when the insert succeeds.
                        if (TrackMapActivity.getInstance().insertMark() >= 0) {
                            TrackMapActivity.getInstance().getMapState().setAddingMark(true);
                        }
                    }
                    break;
                }
                if (activity.toolbarPanel != null) {
                    activity.toolbarPanel.dismiss();
                    activity.toolbarPanel = null;
                }

                activity.toolbarPanel = new BubblePanel(view);
                activity.toolbarPanel.setLayout(R.layout.mark_toolbar);

                // The mark toolbar is synced with the map's mark state only while a map activity
                // instance exists; otherwise the layout's defaults stay.
                if (TrackMapActivity.getInstance() != null) {
                    activity.updateMarkToolbar(TrackMapActivity.getInstance().getMapState().getMarkState());
                }
                activity.toolbarPanel.setOnItemClickListener(activity.toolbarListener);
                // On the mark list page, the entry that opens the mark list is hidden.
                if (activity.getCurrentPage() == PageType.MARKS) {
                    activity.toolbarPanel.findView(R.id.rl_toolbar_marklist).setVisibility(View.GONE);
                }
                activity.toolbarPanel.show();
            }
        }
    }
}
