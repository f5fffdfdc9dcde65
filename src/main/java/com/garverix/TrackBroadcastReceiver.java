/*
 * Receives the app's internal broadcasts and routes each one by its action string to screens
 * reached through static getInstance accessors. Each accessor is null-checked, because the screen
 * may not exist when the broadcast arrives. GPS status changes update the map's location state,
 * and losing the fix clears the speed field and the map info panel. Satellite counts refresh the
 * compass satellite field. Photo mark, way mark and mark extend changes are applied to the map
 * according to CHANGE_TYPE. Deleting the track being recorded ends map browsing, and a picture
 * rotation reloads its preview. The fields keep their last values between calls on the same
 * receiver object.
 */
package com.garverix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garverix.data.MarkExtend;
import com.garverix.data.PhotoMark;
import com.garverix.data.TrackInfo;
import com.garverix.data.WayMark;
import com.garverix.utils.GpsState;
import com.garverix.utils.LogCategory;

public class TrackBroadcastReceiver extends BroadcastReceiver {

    private String action = null;
    private int satelliteCount = 0;
    private double lastValue = 0;

    private float speed = 0;
    private float bearing = 0;
    private static void logMessage(String message) {
        App.getInstance().getLogger().debug(LogCategory.MainActivity, message);
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is kept in a field and compared against each known action string in turn; the
        // first match handles the broadcast.
        action = intent.getAction();
        logMessage("action=" + action);

        if (action.equals("garverix.intent.action.GPS_STATUS_CHANGED")) {
            GpsState gpsState = (GpsState) intent
                    .getSerializableExtra("GPS_STATUS");
            logMessage(gpsState.equals(GpsState.FIXED)+"==========");

            if (TrackMapActivity.getInstance() != null) {
                // The map receives true only when the reported state is FIXED; every other
                // GpsState counts as not fixed.
                TrackMapActivity.getInstance().updateLocationInfo(
                        gpsState.equals(GpsState.FIXED));
            }

            if (!gpsState.equals(GpsState.FIXED)) {
                // On losing the fix, speed is zeroed, and compass field 1 is refreshed;
                // updateField(1) itself shows "--" when there is no fixed location.
                speed = 0;

                // field 1: speed
                if (TrackCompassActivity.getInstance() != null) {
                    TrackCompassActivity.getInstance().updateField(1);
                }

                if (TrackMapActivity.getInstance() != null) {
                    // -1 with two nulls is what this path passes to clear the map info panel.
                    TrackMapActivity.getInstance().updateInfoPanel(-1, null,
                            null);
                }
            }
        } else if (action.equals("garverix.intent.action.LOCATION_CHANGED")) {
            // location updates need no handling here
        } else if (action.equals("garverix.intent.action.SATELLITE_CHANGED")) {
            // A missing extra yields 0; that value still passes the >= 0 check below and refreshes
            // the field.
            satelliteCount = intent.getIntExtra("SATELLITE_USED", 0);
            logMessage("statellitCount=" + satelliteCount);
            // field 3: satellite count
            if (satelliteCount >= 0
                    && TrackCompassActivity.getInstance() != null) {
                TrackCompassActivity.getInstance().updateField(3);
            }
        } else if (action.equals("garverix.intent.action.PHOTO_MARK_CHANGED")) {
            // A missing CHANGE_TYPE defaults to -1, which matches no case, so the mark is ignored.
            int chgType = intent.getIntExtra("CHANGE_TYPE", -1);
            PhotoMark mark = (PhotoMark) intent
                    .getParcelableExtra("Mark");
            logMessage("markType:" + (mark != null ? mark.getType() : null) + " chgType=" + chgType);
            if (mark != null) {
                if (TrackMapActivity.getInstance() != null) {
                    switch (chgType) {
                        // Type 0 adds the mark and then updates it, but only while the map is in
                        // record mode; otherwise nothing happens.
                        case 0:
                            if (TrackMapActivity.getInstance()
                                    .isRecordMode()) {
                                TrackMapActivity.getInstance().addPhotoMark(mark);
                                TrackMapActivity.getInstance().updatePhotoMark(mark);
                            }
                            break;
                        case 1:
                            TrackMapActivity.getInstance().updatePhotoMark(mark);
                            break;
                        // Type 2 removes the mark. If the main screen is on the MAP page, the map
                        // then shows the mark returned by getNextMark(-1). Being the last case, it
                        // needs no break.
                        case 2:
                            TrackMapActivity.getInstance().removePhotoMark(mark);
                            if (MainActivity.getInstance() != null) {
                                if ((MainActivity.getInstance().getCurrentPage() == PageType.MAP)) {
                                    TrackMapActivity.getInstance().showMarkInfo(
                                            TrackMapActivity.getInstance()
                                                    .getNextMark(-1));
                                }
                            }
                    }
                }
            }
        } else if (action.equals("garverix.intent.action.WAY_MARK_CHANGED")) {
            int chgType = intent.getIntExtra("CHANGE_TYPE", -1);
            WayMark mark = (WayMark) intent.getParcelableExtra("Mark");
            logMessage("markType:" + (mark != null ? mark.getType() : null) + " chgType=" + chgType);
            if (mark != null) {
                if (TrackMapActivity.getInstance() != null) {
                    switch (chgType) {
                        // The way mark codes mirror the photo mark branch: 0 adds and updates in
                        // record mode, 1 updates, and 2 removes and reselects.
                        case 0:
                            if (TrackMapActivity.getInstance()
                                    .isRecordMode()) {
                                TrackMapActivity.getInstance().addWayMark(mark);
                                TrackMapActivity.getInstance().updateWayMark(mark);
                            }
                            break;
                        case 1:
                            TrackMapActivity.getInstance().updateWayMark(mark);
                            break;
                        case 2:
                            TrackMapActivity.getInstance().removeWayMark(mark);
                            if (MainActivity.getInstance() != null) {
                                if ((MainActivity.getInstance().getCurrentPage() == PageType.MAP)) {
                                    TrackMapActivity.getInstance().showMarkInfo(
                                            TrackMapActivity.getInstance()
                                                    .getNextMark(-1));
                                }
                            }
                    }
                }
            }
        } else if (action.equals("garverix.intent.action.MARK_EXTEND_CHANGED")) {
            int chgType = intent.getIntExtra("CHANGE_TYPE", -1);
            MarkExtend mark = (MarkExtend) intent
                    .getParcelableExtra("Mark");
            if (mark != null) {
                if (TrackMapActivity.getInstance() != null) {
                    switch (chgType) {
                        // Only type 1, an update, is acted on for mark extensions; all other codes
                        // are dropped.
                        case 1:
                            TrackMapActivity.getInstance().updateMarkExtend(
                                    mark);
                    }
                }
            }
        } else if (action.equals("garverix.intent.action.TRACK_CHANGED")) {
            logMessage("TrackInfo.TRACK_CHANGED");
            TrackInfo info = (TrackInfo) intent
                    .getParcelableExtra("Track");
            int chgType = intent.getIntExtra("CHANGE_TYPE", -1);
            switch (chgType) {
                // Type 2 ends browsing only when the changed track's time equals the recorder's
                // current track time. Other tracks and other codes are ignored.
                case 2:
                    if ((info.getTrackTime().equals(App.getInstance().getTrackRecorder()
                            .getCurTrackTime()))
                            && (TrackMapActivity.getInstance() != null)) {
                        TrackMapActivity.getInstance().exitBrowse();
                    }
                    break;
            }
        } else if (intent.getAction().equals("garverix.intent.action.PICTURE_ROTATED")) {
            // A missing Index extra is passed to the map as -1.
            int index = intent.getIntExtra("Index", -1);
            if (TrackMapActivity.getInstance() != null) {
                TrackMapActivity.getInstance().loadPhotoPreview(index);
            }

        } else {
            // Actions with no matching branch, including unknown ones, are only logged at info
            // level.
            App.getInstance()
                    .getLogger()
                    .info(LogCategory.MainActivity,
                            "broad cast reveiver null and void.");
        }
    }
}
