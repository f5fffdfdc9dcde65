package com.garverix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps the photo grid in step with the storage card and the media scanner, and with photo marks
 * that are added, changed, deleted or turned.
 */
final class PictureChangeReceiver extends BroadcastReceiver {
    private final PictureListActivity activity;

    PictureChangeReceiver(PictureListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Each action maps to one pair of refresh flags: unmount or eject gives (true, false),
        // scanner start gives (false, true), and scanner end or mount gives (false, false). Other
        // actions are ignored.
        if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action) || Intent.ACTION_MEDIA_EJECT.equals(action)) {
            activity.refreshContent(true, false);
        } else if (Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)) {
            activity.refreshContent(false, true);
        } else if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)
                || Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
            activity.refreshContent(false, false);
        } else if ("garverix.intent.action.PHOTO_MARK_CHANGED".equals(action)
                || "garverix.intent.action.PICTURE_ROTATED".equals(action)) {
            // The list is read once per data source, so a new one is read from the database.
            activity.photoAdapter = null;
            // The first flag follows the storage state, so a mark change while storage is not
            // writable refreshes like an unmount.
            activity.refreshContent(!App.isExternalStorageWritable(), false);
        }
    }
}
