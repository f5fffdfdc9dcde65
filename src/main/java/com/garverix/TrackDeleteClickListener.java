/*
 * Deletes the selected track after the user confirms. When external storage is not writable, it
 * only shows a toast and the dialog stays open.
 */
package com.garverix;

import android.view.View;
import android.widget.Toast;

import com.garverix.data.TrackInfo;
import com.garverix.view.ConfirmDialog;

final class TrackDeleteClickListener implements View.OnClickListener {
	
	private TrackListActivity activity;
	private final ConfirmDialog dialog;
	
	TrackDeleteClickListener( TrackListActivity activity, final ConfirmDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public final void onClick( View view) {
		if ( !App.isExternalStorageWritable()) {
			Toast.makeText( activity, R.string.pub_storer_invalid, Toast.LENGTH_SHORT).show();
		}
		else {
			TrackControl control = App.getInstance().getTrackRecorder();
			int idx = activity.adapter.getSelectedPosition();
			TrackInfo track = activity.tracks.get( idx);
			// Tracks are matched by track time. If the recorder is browsing the track being
			// deleted, refreshMode runs first, so browse mode does not keep pointing at a deleted
			// track.
			if ( control.getMode() == RecordMode.MODE_BROWSE && track.getTrackTime().equals( control.getBrowseTrack().getTrackTime())) {
				control.refreshMode();
			}
			TrackInfo.delete( activity, track);
			
			activity.tracks.remove( idx);
			// Keeps the selection inside the shrunken list. For example, with 3 tracks and the
			// last one (index 2) deleted, the size becomes 2, so the selection moves to 1;
			// deleting the only track sets it to -1.
			if ( activity.tracks.size() <= activity.adapter.getSelectedPosition()) {
				activity.adapter.setSelectedPosition( activity.tracks.size() - 1);
			}
			activity.adapter.notifyDataSetChanged();
			dialog.dismiss();
		}
	}

}
