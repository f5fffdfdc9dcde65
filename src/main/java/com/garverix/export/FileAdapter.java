/*
 * Reads activity.trackFiles on every call rather than keeping its own list, so rows follow
 * whatever array the activity holds when the list is redrawn. The selected index lives here, and
 * setSelectedPosition redraws every row so only one row is highlighted.
 */
package com.garverix.export;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garverix.R;

/**
 * Lists the backup files of the import screen by name and marks the selected one, which the
 * import and delete buttons act on; the first file starts selected.
 */
final class FileAdapter extends BaseAdapter {

	private TrackImportActivity activity;
	private LayoutInflater inflater;
	/**
	 * Not bounded by getCount(): an index past the end leaves no row highlighted.
	 */
	private int selectedPosition = 0;

	FileAdapter(TrackImportActivity activity, Context context) {
		this.activity = activity;
		this.inflater = LayoutInflater.from(context);
	}

	final int getSelectedPosition() {
		return selectedPosition;
	}

	final void setSelectedPosition(int position) {
		selectedPosition = position;
		notifyDataSetChanged();
	}

	@Override
	public final int getCount() {
		// A null array counts as empty, so getItem and getView are not asked for a row.
		return activity.trackFiles == null ? 0 : activity.trackFiles.length;
	}

	@Override
	public final Object getItem(int index) {
		return activity.trackFiles[index];
	}

	@Override
	public final long getItemId(int index) {
		// The position doubles as the id.
		return index;
	}

	@Override
	public final View getView(int index, View restoredView, ViewGroup parent) {
		if (restoredView == null) {
			// A recycled row gets its text and background set again below, so it keeps nothing
			// from the file it showed before.
			restoredView = inflater.inflate(R.layout.track_import_item, null);
		}
		TextView name = (TextView) restoredView.findViewById(R.id.tv_importfile_name);
		name.setText(activity.trackFiles[index].getName());
		restoredView.setBackgroundResource(index == selectedPosition ? R.color.list_item_selected
				: R.color.list_item_normal);
		return restoredView;
	}
}
