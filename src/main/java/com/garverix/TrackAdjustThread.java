package com.garverix;

import android.database.Cursor;
import android.os.Handler;

import com.garverix.data.TrackInfo;
import com.garverix.data.TrackMark;
import com.garverix.map.OffsetAdjuster;

import java.util.ArrayList;

/**
 * Adjusts the marks of the selected track that have no map coordinates yet
 * (calibration_longitude=0) through the map offset, reporting what 1 (arg1 done of arg2) after
 * each mark and what 2 at the end to the list's handler.
 */
final class TrackAdjustThread extends Thread {

	private TrackListActivity activity;

	TrackAdjustThread(TrackListActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// The selected track is read once, at thread start. A selection change after that does not
		// affect this run.
		TrackInfo info = activity.tracks.get(activity.adapter.getSelectedPosition());
		OffsetAdjuster adjuster = App.getInstance().getTrackRecorder().getMapHelper();
		ArrayList<TrackMark> marks = new ArrayList<TrackMark>();
		Cursor cur = App.getInstance().getDataManager().query(
				"select * from t_mark_info where track_time=? and calibration_longitude=0",
				new String[] { info.getTrackTime() });
		// All marks are read before any is updated, since the updates change what the query
		// selects.
		if (cur != null) {
			while (cur.moveToNext()) {
				marks.add(TrackMark.fromCursor(cur));
			}
			cur.close();
		}
		TrackListActivity.logMessage("adjust marks:" + marks.size());
		for (int i = 0; i < marks.size(); i++) {
			TrackMark mark = marks.get(i);
			double[] adjusted = adjuster.adjustCoords(mark.getLongitude(), mark.getLatitude());
			// A null result leaves the mark unsaved, but the mark still counts toward the progress
			// below.
			if (adjusted != null) {
				mark.setMapLongitude(adjusted[0]);
				mark.setMapLatitude(adjusted[1]);
				TrackMark.update(mark);
			}
			// The handler is read again for each mark. If the list drops it mid-run, progress
			// reports stop while the adjusting goes on.
			Handler handler = activity.handler;
			if (handler != null) {
				// arg1 counts marks handled, updated or not. The third of five sends (3, 5).
				handler.sendMessage(handler.obtainMessage(1, i + 1, marks.size()));
			}
		}
		Handler handler = activity.handler;
		if (handler != null) {
			// Sent even when no mark matched, so a list that still has its handler always gets the
			// end message.
			handler.sendEmptyMessage(2);
		}
	}
}
