package com.garverix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

/**
 * Keeps the track list in step with the track change broadcasts it is registered for: the list is
 * read again, the selection is kept inside it and the empty text follows.
 */
final class TrackChangeReceiver extends BroadcastReceiver {

	private TrackListActivity activity;

	TrackChangeReceiver(TrackListActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// A list page on its way out has dropped its adapter.
		if (activity.adapter != null) {
			TrackListActivity.logMessage("TrackChangeReceiver:" + intent.getIntExtra("CHANGE_TYPE", -1));
			activity.loadTracks();
			// size is taken after the reload, so the clamping below uses the new list.
			int size = activity.tracks.size();
			// A selection past the end moves to the last track; a list that was empty selects its
			// first track.
			if (activity.adapter.getSelectedPosition() >= size) {
				// With an empty list this sets -1, the same value the next check reads as no
				// selection.
				activity.adapter.setSelectedPosition(size - 1);
			} else if (activity.adapter.getSelectedPosition() == -1 && size > 0) {
				activity.adapter.setSelectedPosition(0);
			}
			if (size == 0) {
				activity.noTrackView.setVisibility(View.VISIBLE);
				activity.listView.setVisibility(View.GONE);
			} else {
				activity.noTrackView.setVisibility(View.GONE);
				activity.listView.setVisibility(View.VISIBLE);
			}
			activity.adapter.notifyDataSetChanged();
		}
	}
}
