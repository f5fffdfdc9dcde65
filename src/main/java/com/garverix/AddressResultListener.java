package com.garverix;

import android.view.View;

import com.garverix.data.TrackMark;
import com.garverix.utils.AddressCallback;

/**
 * Takes the looked-up address into the mark shown on the mark info screen (status 1, or 2 when
 * none was found), stores the mark and shows the result.
 */
final class AddressResultListener implements AddressCallback {
    private final MarkInfoActivity activity;

    AddressResultListener(MarkInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAddressResolved(String address) {
        TrackMark mark = null;
        if (activity.isMarkExtend()) {
            mark = activity.markExtend;
        } else if (activity.isPhotoMark()) {
            mark = activity.photoMark;
        } else if (activity.isWayMark()) {
            mark = activity.wayMark;
        }
        if (mark == null) {
            return;
        }
        if (address != null) {
            mark.setAddress(address);
            mark.setAddressStatus(1);
            activity.addressText.setText(address);
            activity.queryAddressIcon.setVisibility(View.GONE);
        } else {
            mark.setAddressStatus(2);
            activity.addressText.setText(R.string.track_popup_get_address_error);
            activity.queryAddressIcon.setVisibility(View.VISIBLE);
        }
        activity.saveMark();
    }
}
