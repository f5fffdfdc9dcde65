/*
 * Takes the text from a remark entry, stores it as one mark's address, saves the mark and releases
 * the address query. It first looks for the mark at the list position recorded when the callback
 * was built. If that position is out of range or now holds a different id, the activity's
 * findMarkIndex searches for it instead, and a negative index skips the update.
 */
package com.garverix;

import com.garverix.data.MarkExtend;
import com.garverix.data.PhotoMark;
import com.garverix.data.WayMark;
import com.garverix.map.MarkExtendItem;
import com.garverix.map.WayMarkItem;

/**
 * Writes a looked-up address to whichever of its three mark kinds is non-null, checked in order
 * extend, photo, way.
 */
final class MarkRemarkCallback implements RemarkListener {

	private TrackMapActivity activity;
	private final int position;
	private final WayMark wayMark;
	private final MarkExtend extend;
	private final PhotoMark photoMark;
	private final AddressQuery listener;
	
	MarkRemarkCallback(TrackMapActivity activity, int position, MarkExtend extend, PhotoMark photoMark, WayMark wayMark, AddressQuery listener) {
		this.activity = activity;
		this.position = position;
		this.extend = extend;
		this.photoMark = photoMark;
		this.wayMark = wayMark;
		this.listener = listener;
	}

	@Override
	public final void onRemarkEntered(String remark) {
		// Null or whitespace-only text gives address status 2, and any other text gives 1. For
		// example "  " gives 2, while " Home " gives 1 and is stored as "Home".
		int addressStatus = ((remark == null) || remark.trim().equals("")) ? 2 : 1;

		TrackMapActivity.writeDebugLog("position=" + position + " " + remark);

        if (extend != null) {
		    // The recorded position is used only when the overlay exists, the position is in range
		    // and the item there has the same id; if the list changed since then, a search takes
		    // over.
		    int index = ((activity.pointOverlay != null) && (position < activity.pointOverlay.size()) &&
		        (((MarkExtendItem) activity.pointOverlay.getItem(position)).getMarkExtend().getId() == extend.getId())) ?
			    position : activity.findMarkIndex(extend);
		    if (index >= 0) {
			    MarkExtend item = ((MarkExtendItem) activity.pointOverlay.getItem(index)).getMarkExtend();
		        item.setAddressStatus(addressStatus);
		        // Addresses are stored trimmed; a null address stays null.
		        item.setAddress((remark == null) ? remark : remark.trim());
			    ((MarkExtendItem) activity.pointOverlay.getItem(index)).setMarkExtend(item);
			    // The overlay item is updated before the save, so the map and the stored row hold
			    // the same address.
			    MarkExtend.save(activity, item);
		    }
        } else if (photoMark != null) {
		    // Photo marks sit in a plain list, so changing the item in place is enough and nothing
		    // is set back.
		    int index = ((activity.photoMarks != null) && (position < activity.photoMarks.size()) &&
		        (photoMark.getId() == ((PhotoMark) activity.photoMarks.get(position)).getId())) ?
			    position : activity.findMarkIndex(photoMark);
		    if (index >= 0) {
			    PhotoMark item = (PhotoMark) activity.photoMarks.get(index);
		        item.setAddressStatus(addressStatus);
		        item.setAddress((remark == null) ? remark : remark.trim());

		        PhotoMark.save(activity, item);
		    }
		} else if (wayMark != null) {
		    int index = ((activity.wayOverlay != null) && (position < activity.wayOverlay.size()) &&
		        (((WayMarkItem) activity.wayOverlay.getItem(position)).getWayMark().getId() == wayMark.getId())) ?
			    position : activity.findMarkIndex(wayMark);
		    if (index >= 0) {
			    WayMark item = ((WayMarkItem) activity.wayOverlay.getItem(index)).getWayMark();
		        item.setAddressStatus(addressStatus);
		        item.setAddress((remark == null) ? remark : remark.trim());
			    ((WayMarkItem) activity.wayOverlay.getItem(index)).setWayMark(item);
			    WayMark.save(activity, item);
		    }
		}
		// The query is released whichever kind of mark was updated, and also when no mark was
		// found.
		if (listener != null) listener.release();
	}
}
