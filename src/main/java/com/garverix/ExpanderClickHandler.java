/*
 * Drives the mark info panel opened from an expander view. The previous and next callbacks call
 * the map activity's getNextMark with -1 or 1 and show the mark it returns. onActivityCreated
 * picks the mark from the expander's view id: the photo mark at the map state's photo index, the
 * selected way overlay item, or the selected point overlay item.
 */
package com.garverix;

import android.view.View;

import com.garverix.data.TrackMark;
import com.garverix.map.MarkExtendItem;
import com.garverix.map.WayMarkItem;

final class ExpanderClickHandler implements ExpanderListener {

	private TrackMapActivity activity;
	private final View view;

	ExpanderClickHandler( TrackMapActivity activity, View view) {
		this.activity = activity;
		this.view = view;
	}

	@Override
	public final void onPreviousMark() {
		TrackMark mark = activity.getNextMark( -1);
		activity.showMarkInfo( mark);
	}

	@Override
	public final void onNextMark() {
		TrackMark mark = activity.getNextMark( 1);
		activity.showMarkInfo( mark);
	}

	@Override
	public final void onActivityCreated() {

		TrackMark mark = null;
		// A view id outside these three cases shows no mark.
		switch (view.getId()) {
		case R.id.track_lin_expander: {
				mark = (TrackMark) activity.photoMarks.get( activity.mapState.getPhotoIndex());
				activity.showMarkInfo( mark);
				break;
			}
		case R.id.map_lin_way_expander: {
				WayMarkItem item = (WayMarkItem) activity.wayOverlay.getItem( activity.wayOverlay.getSelectedIndex());
				mark = item.getWayMark();
				activity.showMarkInfo( mark);
				break;
			}
		case R.id.map_lin_promat_expander: {
				MarkExtendItem item = (MarkExtendItem) activity.pointOverlay.getItem( activity.pointOverlay.getSelectedIndex());
				mark = item.getMarkExtend();
				activity.showMarkInfo( mark);
				break;
			}
		}
	}
}
