/*
 * Listens for photo mark change broadcasts and refreshes the remark shown by the picture viewer;
 * any other action is ignored. Change type 0 reloads the remark of the photo shown now. Change
 * type 1 uses the mark carried in the intent, but only when its id matches the current photo's
 * mark.
 */
package com.garverix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garverix.data.PhotoMark;

final class PhotoMarkReceiver extends BroadcastReceiver {

    private PictureViewActivity activity;

    PhotoMarkReceiver(PictureViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent != null) {
            if (!intent.getAction().equals("garverix.intent.action.PHOTO_MARK_CHANGED")) return;

            PictureViewActivity.logDebug("PhotoMark.PHOTO_MARK_CHANGED");
            PhotoMark mark = intent.getParcelableExtra("Mark");

            // A missing CHANGE_TYPE extra reads as -1, which matches no case, so nothing changes.
            switch (intent.getIntExtra("CHANGE_TYPE", -1)) {
                case 0:
                    activity.updateRemark(activity.photos.getMark(activity.currentIndex));
                    break;
                case 1:
                PhotoMark curMark = activity.photos.getMark(activity.currentIndex);
                    if (mark.getId() == curMark.getId()) {
                        activity.updateRemark(mark);
                    }
                    break;
                }
        }
    }
}
