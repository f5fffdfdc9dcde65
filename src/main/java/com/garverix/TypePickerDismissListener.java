/*
 * On dismiss, clears the picker's item list and calls refreshItems; a null list skips both.
 */
package com.garverix;

import android.content.DialogInterface;

final class TypePickerDismissListener implements DialogInterface.OnDismissListener {

	private ActivityTypeDialog picker;

	TypePickerDismissListener( ActivityTypeDialog picker) {
		this.picker = picker;
	}

	@Override
	public final void onDismiss( DialogInterface dialog) {
		if ( picker.items != null) {
			picker.items.clear();
			picker.refreshItems();
		}
	}

}
