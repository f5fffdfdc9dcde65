package com.garverix;

import com.garverix.data.PhotoMark;
import com.garverix.view.EditCallback;

/**
 * Saves the edited remark onto the target photo mark; a null target saves nothing. Always
 * returns 0.
 */
final class PhotoMarkSaveCallback implements EditCallback {

	private PictureViewActivity activity;

	PhotoMarkSaveCallback( PictureViewActivity activity) {
		this.activity = activity;
	}

	@Override
	public final int onItemSelected( Object content, Object target) {
		
		if ( target != null) {
			PhotoMark mark = (PhotoMark) target;
			mark.setRemark( (String) content);
			PhotoMark.save( activity, mark);
		}
		return 0;
	}

}
