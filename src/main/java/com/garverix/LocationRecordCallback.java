/*
 * When an item is chosen, the data map's "Location" and "Time" entries become a way mark on the
 * activity's trackRecorder, using the remark as its text. Null data records nothing, and the
 * method always returns 0.
 */
package com.garverix;

import android.location.Location;

import java.util.HashMap;

import com.garverix.view.EditCallback;

final class LocationRecordCallback implements EditCallback {

    private MainActivity activity;

    public final int onItemSelected(Object remark, Object data) {
        if (data != null) {
            HashMap dict = (HashMap)data;
            Location pos = (Location)dict.get("Location");
            String dateString = (String)dict.get("Time");
            // A null remark becomes an empty string; the last argument is always empty.
            activity.trackRecorder.insertWayMark(pos, dateString, remark == null ? "" : (String)remark, "");
        }
        return 0;
    }

    LocationRecordCallback(MainActivity activity) {
        this.activity = activity;
    }
}
