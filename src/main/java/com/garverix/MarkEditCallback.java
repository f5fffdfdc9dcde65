/*
 * Receives the edited remark text from an edit dialog and applies it to the mark passed as data.
 * It sets the remark, saves the mark through the mark's own class, and asks the map activity to
 * update that mark.
 */
package com.garverix;

import com.garverix.data.MarkExtend;
import com.garverix.data.PhotoMark;
import com.garverix.data.TrackMark;
import com.garverix.data.WayMark;
import com.garverix.view.EditCallback;

final class MarkEditCallback implements EditCallback {
	private TrackMapActivity mapActivity;

	MarkEditCallback(TrackMapActivity mapActivity) {
		this.mapActivity = mapActivity;
	}

	@Override
	public final int onItemSelected(Object obj, Object data) {
		String result = obj.toString();
		TrackMark mark = (TrackMark) data;
		
		// Type code 3 is handled as a PhotoMark and type code 6 as a WayMark. Any other type is
		// cast to MarkExtend.
		switch(mark.getType())
		{
		case 3:
			PhotoMark pm = (PhotoMark) mark;
			pm.setRemark(result);
			PhotoMark.save(mapActivity, pm);
			this.mapActivity.updatePhotoMark(pm);
			break;
		case 6:
			WayMark wm = (WayMark)mark;
			wm.setRemark(result);
			WayMark.save(mapActivity, wm);
			this.mapActivity.updateWayMark(wm);
			break;
		default:
			MarkExtend me = (MarkExtend) mark;
			me.setRemark(result);
			MarkExtend.save(mapActivity, me);
			this.mapActivity.updateMarkExtend(me);		
			break;
		}	
		return 0;
	}
}
