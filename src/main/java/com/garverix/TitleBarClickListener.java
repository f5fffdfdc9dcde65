/*
 * Routes clicks by view ID to TrackListActivity's static actions. The title bar's right button
 * imports and its left button opens a track or the map. The toolbar items open track info, browse,
 * export or delete. One listener serves both bars, and unknown IDs are ignored.
 */
package com.garverix;

import android.view.View;

final class TitleBarClickListener implements View.OnClickListener {

    private TrackListActivity   activity;


    public final void onClick(View v) {
        switch (v.getId()) {

        case R.id.bt_titlebar_right:
            TrackListActivity.importTrack(activity);
            break;
        case R.id.bt_titlebar_left:
            TrackListActivity.openTrackOrMap();
            break;
        
        case R.id.rl_tracklist_toolbar_detail:
            TrackListActivity.openTrackInfo(activity);
            break;
        case R.id.rl_tracklist_toolbar_browse:
            TrackListActivity.browseTrack(activity);
            break;
        case R.id.rl_tracklist_toolbar_export:
            TrackListActivity.exportTrack(activity);
            break;
        case R.id.rl_toolbar_delete:
            TrackListActivity.deleteTrack(activity);
        }
    }

    TitleBarClickListener(TrackListActivity activity) {
        this.activity = activity;
    }
}
