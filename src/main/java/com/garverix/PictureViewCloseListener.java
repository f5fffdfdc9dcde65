/*
 * Reacts to a view opening or closing over the picture. Opening hides the zoom buttons. Closing in
 * mode 2 shows the toolbar, and otherwise shows the controls and schedules their auto-hide when at
 * least one photo is loaded; with null or no photos nothing is shown.
 */
package com.garverix;

import com.garverix.view.ViewEventListener;

final class PictureViewCloseListener implements ViewEventListener {

    private PictureViewActivity activity;

    public final void onClose() {
        PictureViewActivity.logDebug("onClose->mMode:" + activity.viewMode);
        if (activity.viewMode == 2)
            activity.toolbar.show(false);
        else if (activity.photos != null && activity.photos.getCount() > 0) {
            activity.showControls();
            activity.scheduleAutoHide();
        }
    }

    public final void onOpen() {
        activity.zoomButtons.setVisible(false);
    }

    PictureViewCloseListener(PictureViewActivity activity) {
        this.activity = activity;
    }
}
