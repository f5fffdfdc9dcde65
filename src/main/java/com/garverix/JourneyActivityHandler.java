/*
 * Refreshes the journey screen's track info on each message, but only while the activity's tracker
 * exists, is recording and is not in browse mode. In every other case the message is dropped.
 */
package com.garverix;

import android.os.Handler;
import android.os.Message;

final class JourneyActivityHandler extends Handler {

    private JourneyActivity activity;

    JourneyActivityHandler(JourneyActivity activity) {
        this.activity = activity;
    }

    public final void handleMessage(Message msg) {
        if ((this.activity.tracker != null)
                && (this.activity.tracker.isRecording())
                    && (this.activity.tracker.getMode() != RecordMode.MODE_BROWSE)) {
            this.activity.showTrackInfo(this.activity.tracker
                    .getRecordingTrack());
            super.handleMessage(msg);
        }
    }
}
